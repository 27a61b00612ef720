package com.obratix.pikatansikatanlondo;

/**
 * Resource ids used by the app's custom views.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Attributes: 0 fit flags, 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
