/*
 * Runs one unit of work at most once, either queued through enqueue() and later run(), or
 * synchronously through execute(), with subclasses supplying the work in compute(). advanceState()
 * serialises every lifecycle step under stateLock and rejects reuse or work on a canceled task.
 * run() hands the outcome to the stored callback through deliverResult(), which stays silent once
 * the task is canceled. runWithAuthRetry() calls performRequest() and, on a token or IO failure,
 * refreshes the token through TokenManager and tries again once.
 */
package com.lenovo.device.dolphin.impl.task;

import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.DolphinTask;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;

import java.security.InvalidParameterException;

import okhttp3.OkHttpClient;

public abstract class BaseDolphinTask<T> implements DolphinTask, Runnable {
    // 0 = new, 1 = enqueued, 2 = executing synchronously, 3 = running, 4 = completed, 5 = canceled
    protected int state = 0;
    private Object stateLock = new Object();
    protected DolphinCallback callback;
    protected Object userData;

    protected abstract T compute() throws DolphinException;

    @Override
    public boolean isCanceled() {
        return state == 5;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Allowed moves: 1 and 2 only from 0, 3 only from 1, and 4 from any state but 5. A move to 5
     * is never checked, and asking for 0 always throws. Cancellation is checked before reuse, so a
     * canceled task reports TASK_IS_CANCELED rather than TASK_IS_CONSUMED. For example, calling
     * execute() after enqueue() finds state 1 and throws TASK_IS_CONSUMED.
     */
    protected void advanceState(int newState) throws DolphinException {
        synchronized (stateLock) {
            if (newState == 0) {
                throw new DolphinException(DolphinException.ErrorCode.UNKNOWN);
            } else if (newState == 1) {
                if (state == 5) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
                }

                if (state != 0) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CONSUMED);
                }
            } else if (newState == 2) {
                if (state == 5) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
                }

                if (state != 0) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CONSUMED);
                }
            } else if (newState == 3) {
                if (state == 5) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
                }

                if (state != 1) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CONSUMED);
                }
            } else if (newState == 4) {
                if (state == 5) {
                    throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
                }
            }

            state = newState;
        }
    }

    protected void onComplete() {

    }

    /**
     * A non-null result selects onSuccess, otherwise onError gets the exception. The callback is
     * copied to a local first so that a cancel() clearing the field between the check and the call
     * cannot leave a null to invoke. Exceptions thrown by the callback are printed, not
     * propagated.
     */
    protected void deliverResult(T result, DolphinException exception) {
        try {
            DolphinCallback dolphinCallback = callback;
            if (!isCanceled() && dolphinCallback != null) {
                if (result != null) {
                    dolphinCallback.onSuccess(result, userData);
                } else {
                    dolphinCallback.onError(exception, userData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If cancel() happened before this point, advanceState(3) throws TASK_IS_CANCELED. If it
     * happened during compute(), advanceState(4) throws instead. In both cases deliverResult()
     * sees the canceled state and calls nothing.
     */
    @Override
    public void run() {
        try {
            advanceState(3);
            T result = compute();
            advanceState(4);
            onComplete();
            deliverResult(result, null);
        } catch (DolphinException e) {
            deliverResult(null, e);
            e.printStackTrace();
        }
    }

    @Override
    public void enqueue(DolphinCallback dolphinCallback, Object userData) throws DolphinException {
        if (dolphinCallback == null) {
            LoggerImpl.getInstance().error(getClass().getSimpleName(),"dolphinCallback is null");
            throw new InvalidParameterException("dolphinCallback is null");
        }
        advanceState(1);
        callback = dolphinCallback;
        this.userData = userData;
    }

    @Override
    public T execute() throws DolphinException {
        advanceState(2);
        T result = compute();
        advanceState(4);
        return result;
    }

    @Override
    public void cancel() {
        callback = null;
        try {
            advanceState(5);
        } catch (DolphinException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only TOKEN_EXPIRED and IO_EXCEPTION trigger a single retry with the stored app credentials.
     * Any other code is rethrown unchanged, and an exception from the second attempt propagates as
     * is.
     */
    protected T runWithAuthRetry(OkHttpClient client) throws DolphinException {
        T result = null;
        try {
            result = performRequest();
        } catch (DolphinException ex) {
            if (ex.getErrorCode() == DolphinException.ErrorCode.TOKEN_EXPIRED
                    || ex.getErrorCode() == DolphinException.ErrorCode.IO_EXCEPTION) {
                boolean isSuccess = TokenManager.initToken(TokenManager.appId, TokenManager.appSecret);
                if (isSuccess) {
                    result = performRequest();
                } else {
                    throw new DolphinException(DolphinException.ErrorCode.AK_SK_OR_NETWORK_INVALID);
                }
            } else {
                throw ex;
            }
        }
        return result;
    }

    /**
     * This default returns null, so runWithAuthRetry() yields null unless a subclass overrides it.
     */
    protected T performRequest() throws DolphinException {
        return null;
    }

}
