package com.a.a.a.a;

/**
 * Stand-in for a settings library that can't be had: the type of the module preferences that
 * CameraModule.setPreferences takes. Nothing reads them.
 */
public class e {
    public static class g {
    }
}
