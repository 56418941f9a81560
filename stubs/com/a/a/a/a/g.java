package com.a.a.a.a;

/**
 * Stand-in for a settings library that can't be had: the camera settings in use, one flash mode
 * and one scene mode, either of which may be none.
 */
public class g {
    /** Scene modes. */
    public enum d {
        HDR
    }

    /** Flash modes. */
    public enum b {
        AUTO, ON
    }

    private final b flash;
    private final d scene;

    public g(b flash, d scene) {
        this.flash = flash;
        this.scene = scene;
    }

    /** Whether the scene mode in use is the one given. */
    public boolean a(d mode) {
        return mode == scene;
    }

    /** Whether the flash mode in use is the one given. */
    public boolean a(b mode) {
        return mode == flash;
    }
}
