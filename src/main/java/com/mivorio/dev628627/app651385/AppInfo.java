package com.mivorio.dev628627.app651385;

import android.content.Context;

/**
 * The app's theme and name, for texts such as the share message.
 */
public final class AppInfo {

    /** The application theme's resource id; never -1, which callers use for "not read yet". */
    public static int getThemeId(Context ctx) {
        return ctx.getApplicationInfo().theme;
    }

    /** The application label; themeId is accepted for the callers and not needed. */
    public static String getAppName(Context ctx, int themeId) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
