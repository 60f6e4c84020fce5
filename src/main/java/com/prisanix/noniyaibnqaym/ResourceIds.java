package com.prisanix.noniyaibnqaym;

/**
 * Resource ids that views look up by name.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleable {

        /**
         * Attributes of both scrim layouts. Index 0 is the scrim drawable.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
