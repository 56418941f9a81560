package com.zalnolio.camera.app;

/**
 * Turns of the screen and the camera.
 */
public final class OrientationUtils {
    private OrientationUtils() {
    }

    /**
     * A turn clockwise, in quarter turns.
     */
    public enum Orientation {
        CLOCKWISE_0, CLOCKWISE_90, CLOCKWISE_180, CLOCKWISE_270;

        /**
         * The quarter turn nearest to the degrees, which may be negative or beyond a full turn.
         */
        public static Orientation fromValue(int degrees) {
            // For example, -45 becomes 315, and 315/90 = 3.5 rounds to 4, which wraps to
            // CLOCKWISE_0.
            int quarters = Math.round((((degrees % 360) + 360) % 360) / 90f) % 4;
            return values()[quarters];
        }
    }
}
