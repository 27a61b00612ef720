/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and
 * only hides the container reserved for a banner.
 */
package com.obratix.pikatansikatanlondo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad service stand-in.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Hides the banner container, if there is one.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing.
     */
    public static void resume() {
    }
}
