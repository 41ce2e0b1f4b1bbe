package com.lorvedex.bestlagureligiopick;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout and toolbar, shows Up navigation to the parent screen and
 * loads the content ad a little after the screen is created. The analytics hooks feed no analytics service (none is
 * rebuilt), and no toolbar palette is extracted, so nothing here calls the palette hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds between onCreate and the onDelayedAdLoad call; 1000 means one second.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000L;

    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so onDestroy can remove exactly the callback that onCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view; called from {@link #onCreate}. */
    protected abstract void setContentView();

    /** Class names of the screens Up navigation may return to, the first the app declares wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether the screen shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's {@code toolbar} becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Called once, a little after the screen is created. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // When isToolbarEnabled is true, the layout must contain a Toolbar with id toolbar.
            // Otherwise no action bar is set and getSupportActionBar on the next line returns
            // null.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted on the main-thread handler, so onDelayedAdLoad runs on the UI thread after the
        // content view exists.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps onDelayedAdLoad from running on a destroyed screen
        // when it is closed within the first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The menu tail every screen calls after inflating its own items; the screens always pass {@code false}.
     *
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only while the arrow is shown. Any other item, or Up without a
        // reachable parent, goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                Intent parent = new Intent().setComponent(new ComponentName(this, className));
                // Class names that do not resolve to a declared activity are skipped, so the first
                // declared parent wins. If none resolves, the loop ends and the press falls
                // through to super.
                if (getPackageManager().resolveActivity(parent, 0) != null) {
                    // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of
                    // stacking a new one, and finish then removes this screen.
                    parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(parent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Answers whether a screen can navigate Up: the app has a home (launcher) screen other than this one. */
    public static class ParentChecker {
        /**
         * @param navigationStyle the navigation style the screen asks about; every screen asks for "material", the
         *                        only style this app has (the Up arrow in the toolbar), so it does not change the answer
         */
        public boolean isReachable(Context context, String navigationStyle) {
            // getLaunchIntentForPackage returns null when the package has no launcher activity. In
            // that case there is no parent and the answer is false.
            Intent home = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher screen compares equal to itself here, so it never shows an Up arrow.
            return home != null && home.getComponent() != null
                    && !home.getComponent().getClassName().equals(context.getClass().getName());
        }
    }
}
