package com.zalnolio.camera;

/**
 * The app's resources under the names that its widgets read them by.
 */
public final class AppResources {
    private AppResources() {
    }

    /**
     * Lowercase like R's nested class, so widget code reads AppResources.styleable the way it
     * reads R.styleable.
     */
    public static final class styleable {
        private styleable() {
        }

        /**
         * The same array object R holds, not a copy.
         */
        public static final int[] PercentProgressView = R.styleable.PercentProgressView;
    }
}
