package com.lorvedex.bestlagureligiopick;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours the playlist screens read from their theme, in particular from the toolbar theme ({@code R.attr.toolbar_theme}). */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to (e.g. the toolbar theme's style), or 0 if it refers to none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colour a theme attribute gives (e.g. {@code R.attr.colorPrimary}), or 0 if it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The context themed with the given style, as read by {@link #getTextColor} and {@link #getInactiveColor}. */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour: the colour of active controls on the toolbar. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour: the colour of inactive controls; the fallback if the theme has none. */
    public static int getInactiveColor(Context themed, int fallbackColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
