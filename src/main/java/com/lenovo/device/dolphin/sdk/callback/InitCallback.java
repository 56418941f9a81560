/*
 * Receives the outcome of initialization: an InitResult on success, or a DolphinException.
 */
package com.lenovo.device.dolphin.sdk.callback;

import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.model.InitResult;

public interface InitCallback {

    void onSuccess(InitResult result);
    void onError(DolphinException e);
}
