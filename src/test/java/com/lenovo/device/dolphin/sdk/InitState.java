package com.lenovo.device.dolphin.sdk;

import com.lenovo.device.dolphin.sdk.model.InitResult;

import java.lang.reflect.Field;

/**
 * The licence check stays in force, so tests that need the engines set Dolphin's init state
 * themselves.
 */
public final class InitState {
    private InitState() {
    }

    public static void set(InitResult result) throws Exception {
        Field field = Dolphin.class.getDeclaredField("mInitResult");
        field.setAccessible(true);
        // Sets the private mInitResult of the singleton; every test that sets it puts back None in
        // its tear-down.
        field.set(Dolphin.getInstance(), result);
    }
}
