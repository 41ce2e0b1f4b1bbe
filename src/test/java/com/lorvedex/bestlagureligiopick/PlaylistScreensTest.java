package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Each playlist screen in the build, opened from the launcher with the player and the cache service behind it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    private static final String PACKAGE = "com.lorvedex.bestlagureligiopick.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String name : new String[] {"Audio525314", "Audio525315", "Audio525316", "Audio525317", "Audio525320",
                "Audio525321", "Audio525322"}) {
            screens.add(new Object[] {name});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private int startId;
    private String folder;

    public PlaylistScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The media behind the screen's assets ("playlist_K/trackN.wav" under its name); Robolectric names a
        // descriptor source by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String entry : app.getAssets().list(screen)) {
            folder = screen + "/" + entry.substring(0, entry.indexOf('/'));
            if (entry.endsWith(".wav")) {
                AssetFileDescriptor afd = app.getAssets().openFd(screen + "/" + entry);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength()), new MediaInfo(1000, 0));
                afd.close();
            }
        }
        // The two bindings every screen makes: the player with its START intent, the cache with a plain one.
        player = Robolectric.buildService(AudioService.class).create();
        bindable(new Intent(PACKAGE + "audio.action.START", null, app, AudioService.class), player.get());
        bindable(new Intent(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
    }

    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Runs what the screen started: the player's commands, and its playlist manager's work as its worker would. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (service.endsWith("_PlaylistManager")) {
                ServiceController<? extends Service> manager =
                        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create();
                Method handle = manager.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager.get(), intent);
                manager.destroy();
            }
        }
    }

    private int id(String type, String name) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    @Test
    public void opensFromTheLauncherShowsItsTracksAndPlaysTheFirstTapped() throws Exception {
        ListActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcher.getListView();
        String title = app.getString(id("string", screen + "_activity_title"));
        int row = -1;
        for (int i = 0; i < screens.getCount(); i++) {
            if (title.equals(screens.getItemAtPosition(i))) row = i;
        }
        assertTrue(title + " is listed", row != -1);
        shadowOf(screens).performItemClick(row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PACKAGE + screen, opened.getComponent().getClassName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(PACKAGE + screen).asSubclass(Activity.class), opened).setup();
        Activity activity = controller.get();
        runStartedServices();
        assertEquals("the player and the cache bound", 2, shadowOf(app).getBoundServiceConnections().size());

        // The shipped tracks: the screen's four track arrays, with any M3U entry expanded.
        Playlist shipped = new Playlist.PlaylistExpander(app, PACKAGE + screen, folder).addTracks(app,
                id("array", screen + "_track_files"), id("array", screen + "_track_titles"),
                id("array", screen + "_track_descriptions"), id("array", screen + "_track_types")).build();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < shipped.size(); i++) {
            expected.add(shipped.getItem(i).title);
        }
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(expected, shown);

        rows.getChildAt(0).performClick();
        runStartedServices();
        assertTrue(player.get().isPlaying());
        assertEquals(expected.get(0), player.get().getCurrentItem().title);
        assertEquals(expected.get(0), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        controller.pause().stop();
        assertEquals("both unbound", 2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
