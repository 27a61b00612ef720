package com.obratix.pikatansikatanlondo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes for tinting the music controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a reference attribute of the context's theme points to, or 0 if it is not set.
     */
    public static int getResourceAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * A new theme with only the given style applied.
     */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour, used for active controls (white if the theme has none).
     */
    public static int getControlColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour of inactive indicators: the theme's control colour blended half and half with
     * the highlight, at half opacity.
     */
    public static int getIndicatorColor(Resources.Theme theme, int highlight) {
        int color = getControlColor(theme);
        return Color.argb(0x80,
                (Color.red(color) + Color.red(highlight)) / 2,
                (Color.green(color) + Color.green(highlight)) / 2,
                (Color.blue(color) + Color.blue(highlight)) / 2);
    }

    /**
     * The ARGB value of a colour attribute of the context's theme, or 0 if it is not set.
     */
    public static int getColorAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
