package com.obratix.pikatansikatanlondo;

import android.content.Context;

/**
 * Looks up the app's label.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource id of the app label (R.string.app_name if the manifest gives none).
     */
    public static int getDefaultLabel(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * The text of the label resource.
     */
    public static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
