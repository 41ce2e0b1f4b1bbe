package com.lorvedex.bestlagureligiopick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does: launches the manifest's MAIN/LAUNCHER activity and prints what the screen
 * shows; with {@code -Dtap=<text>} it then taps the entry showing that text and prints the screen it opens.
 * Not a test (surefire runs it only when named): {@code mvn -q -B test -Dtest=RunApp -Dtap="Playlist 525314"}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void run() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest has no MAIN/LAUNCHER activity,
        // and launch then fails on it.
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String tap = System.getProperty("tap");
        // tap returns false when no visible view shows exactly that text, and then only the first
        // screen is printed.
        if (tap != null && tap(screen.getWindow().getDecorView(), tap)) {
            // If the tap started no activity, getNextStartedActivity gives null and launch fails
            // on it.
            launch(shadowOf(screen).getNextStartedActivity());
        }
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here: an intent without a component fails before anything
        // starts.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume and makes it visible, so
        // lists are filled before printing.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        System.out.println("== " + screen.getTitle() + " (" + type.getSimpleName() + ")");
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Taps the first view showing {@code text}: its list entry, or the view itself. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Walks up the parents so a text inside a list row fires the list's item click
            // listener, which a plain click on the text would not.
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    // The result is the list's answer, with no fallback to performClick, so a list
                    // without an item click listener reports false.
                    return list.performItemClick(child, position, list.getItemIdAtPosition(position));
                }
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
