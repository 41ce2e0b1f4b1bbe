package com.lorvedex.bestlagureligiopick;

import android.content.Context;

/** The app's name, which the screens share when no track text is known ("Listening to …"). */
public final class ArtworkUtils {
    private ArtworkUtils() {
    }

    /** The string resource of the app's label, or 0 if the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from {@link #getAppNameResId}; the package manager's label if that is 0. */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
