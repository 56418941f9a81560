package com.lenovo.device.dolphin.sdk.callback;

/**
 * 日志监听
 */
public interface LoggerListener {

    /**
     * 日志回调
     *
     * @param level     日志等级
     * @param tag       日志tag
     * @param content   日志内容
     */
    void onLog(int level, String tag, String content);
}
