package com.lorvedex.bestlagureligiopick;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad SDK is rebuilt, so it loads and shows nothing; the screens' ad container stays
 * empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a content ad into the container; loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; does nothing. */
    public static void refresh() {
    }
}
