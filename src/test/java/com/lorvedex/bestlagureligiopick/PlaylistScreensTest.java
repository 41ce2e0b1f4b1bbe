/*
 * Runs one parameterized test for each of fifteen playlist screens, following the path a user
 * takes. It finds the screen's title in MainActivity's list, clicks it and builds the activity
 * from the intent that was started, then expects two service connections to be bound. The rows on
 * screen must equal the titles built from the screen's four resource arrays, and tapping the first
 * row must leave the shared AudioService Playing that track, with the title shown on screen.
 * Pausing and stopping the activity is expected to unbind both connections.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each playlist screen in the build, opened from the launcher as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    private static final String PACKAGE = "com.lorvedex.bestlagureligiopick.";

    /**
     * The name pattern puts the screen name in each run's label, so a failing screen can be
     * identified.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String name : new String[] {"Audio525314", "Audio525315", "Audio525316", "Audio525317", "Audio525319",
                "Audio525320", "Audio525321", "Audio525322", "Audio525323", "Audio525324", "Audio525327", "Audio525328",
                "Audio525329", "Audio525330", "Audio525332"}) {
            screens.add(new Object[] {name});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    public PlaylistScreensTest(String screen) {
        this.screen = screen;
    }

    /**
     * getIdentifier returns 0 for a name that does not exist, which fails later on the resource
     * lookup that uses it.
     */
    private int id(String type, String name) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** The screen's shipped tracks: its four track arrays, an M3U entry expanded from its assets folder. */
    private List<String> shippedTitles() throws Exception {
        String folder = app.getAssets().list(screen)[0];
        folder = screen + "/" + folder.substring(0, folder.indexOf('/'));  // Robolectric lists "playlist_K/file"
        // The playlist is built the way a screen builds it, with id package plus screen name and
        // the four arrays named after the screen.
        Playlist shipped = new Playlist.PlaylistExpander(app, PACKAGE + screen, folder).addTracks(app,
                id("array", screen + "_track_files"), id("array", screen + "_track_titles"),
                id("array", screen + "_track_descriptions"), id("array", screen + "_track_types")).build();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shipped.size(); i++) {
            titles.add(shipped.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void opensFromTheLauncherShowsItsTracksAndPlaysTheFirstTapped() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        String title = app.getString(id("string", screen + "_activity_title"));
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // There is no break, so if a title appears more than once the last matching row is
            // used.
            if (title.equals(list.getItemAtPosition(i))) row = i;
        }
        assertTrue(title + " is listed", row != -1);
        // The click passes no view and uses the row number as both position and id.
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PACKAGE + screen, opened.getComponent().getClassName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(PACKAGE + screen).asSubclass(Activity.class), opened).setup();
        host.run();
        // Exactly two connections are expected: the player and the cache service.
        assertEquals("the player and the cache bound", 2, shadowOf(app).getBoundServiceConnections().size());

        Activity activity = controller.get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        // getChildCount counts only the rows the RecyclerView has laid out, so this equality also
        // requires every shipped row to be on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        List<String> shipped = shippedTitles();
        assertEquals(shipped, shown);

        rows.getChildAt(0).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(shipped.get(0), player.getCurrentItem().title);
        assertEquals(shipped.get(0), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Stopping the activity is expected to release both bindings made when it started.
        controller.pause().stop();
        assertEquals("both unbound", 2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
