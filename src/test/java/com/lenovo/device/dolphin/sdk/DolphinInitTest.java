/*
 * Drives Dolphin.init on a Robolectric application and checks each way it fails. Missing storage
 * permissions are reported first. With permissions granted, the licence check refuses the token,
 * which leaves the SDK uninitialised, so even the local engine getter fails.
 */
package com.lenovo.device.dolphin.sdk;

import android.Manifest;
import android.app.Application;

import com.lenovo.device.dolphin.sdk.callback.InitCallback;
import com.lenovo.device.dolphin.sdk.model.InitResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DolphinInitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs init as the launcher screen does and gives the error its callback got. */
    private DolphinException.ErrorCode initError() throws Exception {
        // The future turns the callback into a blocking result: onError completes it with the
        // code, onSuccess fails it, and get waits at most 10 seconds, throwing TimeoutException if
        // neither callback fires.
        final CompletableFuture<DolphinException.ErrorCode> outcome = new CompletableFuture<>();
        Dolphin.getInstance().init(app, "", "", new InitCallback() {
            @Override
            public void onSuccess(InitResult result) {
                outcome.completeExceptionally(new AssertionError("init succeeded: " + result));
            }

            @Override
            public void onError(DolphinException e) {
                outcome.complete(e.getErrorCode());
            }
        });
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void initIsRefusedByTheLicenceCheck() throws Exception {
        // Granting internet and both storage permissions lets init get past its permission checks
        // to the licence check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);

        assertEquals(DolphinException.ErrorCode.TOKEN_INIT_FAILED, initError());
        assertFalse(Dolphin.getInstance().isInited());
        try {
            Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL);
            fail();
        } catch (DolphinException e) {
            assertEquals(DolphinException.ErrorCode.DOLPHIN_NOT_INIT, e.getErrorCode());
        }
    }

    @Test
    public void initChecksItsPermissionsAndArguments() throws Exception {
        assertEquals(DolphinException.ErrorCode.NO_READ_EXTERNAL_STORAGE_PERMISSION, initError());

        // Granting only read moves the failure on to the write check, so the read check runs
        // before the write check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(DolphinException.ErrorCode.NO_WRITE_EXTERNAL_STORAGE_PERMISSION, initError());

        try {
            // These null arguments make init throw InvalidParameterException at once, rather than
            // report through a callback.
            Dolphin.getInstance().init(app, "", null, null);
            fail();
        } catch (InvalidParameterException expected) {
        }
    }
}
