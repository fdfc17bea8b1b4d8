package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours of a theme style that a theme attribute (such as R.attr.toolbar_theme) names.
 */
public final class ThemeUtils {
    /** The screens' initial toolbar text colour. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /** The style id the attribute refers to, or 0 if the theme does not set it. */
    public static int resolveThemeAttr(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        return ctx.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    public static Context getThemedContext(Context ctx, int styleRes) {
        return new ContextThemeWrapper(ctx, styleRes);
    }

    /** The toolbar theme's text colour (textColorPrimary). */
    public static int getAccentColor(Context themed) {
        return getAccentColor(themed, DEFAULT_COLOR);
    }

    public static int getAccentColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
