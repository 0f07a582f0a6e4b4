package com.lorralio.najatatabo;

/**
 * The attribute arrays of this app's views.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /**
         * adjust (flags: 1 width, 2 height), heightRatio, ratioView (the limiting ancestor),
         * widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
