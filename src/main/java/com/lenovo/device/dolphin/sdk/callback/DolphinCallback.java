package com.lenovo.device.dolphin.sdk.callback;

import com.lenovo.device.dolphin.sdk.DolphinException;

/**
 * 统一回调接口
 * @param <T>   回调函数返回值类型
 */
public interface DolphinCallback<T> {

    /**
     * 回调成功
     */
    void onSuccess(T t, Object tag);

    /**
     * 回调失败
     */
    void onError(DolphinException e, Object tag);
}
