package com.lenovo.device.dolphin.sdk;

import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What the SDK's calls and callbacks give. */
public final class Outcomes {
    private Outcomes() {
    }

    /** Collects what a task's callback gets. */
    public static class Results implements DolphinCallback {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Object result, Object userData) {
            // Results and errors share one queue, so take() may return a DolphinException for the
            // caller to check.
            queue.add(result);
        }

        @Override
        public void onError(DolphinException e, Object userData) {
            queue.add(e);
        }

        /** The one result or error the callback got; fails if it fires again. */
        public Object take() throws Exception {
            // Returns null if nothing comes within 60 s; the caller sees that as a null result,
            // not a timeout failure.
            Object result = queue.poll(60, TimeUnit.SECONDS);
            // Waits 200 ms after the first outcome so that a second callback has time to arrive
            // and be caught.
            Thread.sleep(200);
            assertTrue("the callback fired again", queue.isEmpty());
            return result;
        }
    }

    public interface Call {
        void run() throws Exception;
    }

    /**
     * Only DolphinException is caught: other exceptions, and the AssertionError from fail(), pass
     * through.
     */
    public static void assertError(DolphinException.ErrorCode expected, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + expected);
        } catch (DolphinException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }
}
