/*
 * Sends intents straight to the Audio525314 and Audio525332 playlist managers and checks the local
 * broadcasts they send, in order, and the status they store. Both managers keep static state, such
 * as the pending and loaded playlists, so setUp clears the pending playlist before each test.
 * handle creates a manager, calls onHandleIntent on the test thread so the work finishes at once,
 * destroys the manager and then drains the main looper to deliver the broadcasts. listen records
 * broadcasts only for the five action suffixes under one prefix, and actions reduces the recorded
 * intents to their actions for comparison.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for the Audio525314 manager's actions and broadcasts, followed by action. or
     * broadcast.
     */
    private static final String P14 = "com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.";
    /**
     * Prefix for extra keys, used in the intents sent and in the broadcasts read back.
     */
    private static final String X = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.";
    private static final String FILE = "Audio525314_playlist.json";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The pending playlist is static, so without this reset a playlist set by an earlier test
        // would still be there.
        Audio525314_PlaylistManager.setPendingPlaylist(null);
    }

    /** Registers for the manager's broadcasts as the activities do (category DEFAULT). */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five suffixes are matched, so a broadcast with any other action does not
        // reach the list.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through a created manager as its worker thread would, then delivers the broadcasts. */
    private <T extends IntentService> T handle(Class<T> managerClass, Intent intent) {
        // The service is created but no start command is sent, so its worker queue stays idle and
        // onHandleIntent runs only through the direct call below.
        ServiceController<T> controller = Robolectric.buildService(managerClass, intent).create();
        T manager = controller.get();
        // onHandleIntent is reached through a cast to the concrete manager, and any manager class
        // other than these two fails that cast.
        if (manager instanceof Audio525314_PlaylistManager) {
            ((Audio525314_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Audio525332_PlaylistManager) manager).onHandleIntent(intent);
        }
        controller.destroy();
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void expandOfScreen314BroadcastsExpandedAndSavesTheFileALaterLoadReadsFresh() {
        listen(P14);
        // The pending playlist holds the id, folder and AUTOMATIC expand mode, and EXPAND fills it
        // from the resource arrays named in the intent.
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(app);
        pending.id = "com.lorvedex.bestlagureligiopick.Audio525314";
        pending.folder = "Audio525314/playlist_0";
        pending.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Audio525314_PlaylistManager.setPendingPlaylist(pending.build());

        Intent expand = new Intent(P14 + "action.EXPAND", null, app, Audio525314_PlaylistManager.class);
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio525314_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Audio525314_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio525314_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio525314_track_types);
        expand.putExtra(X + "FILENAME", FILE);
        // With this flag the manager is expected to write FILE after expanding and to broadcast
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        handle(Audio525314_PlaylistManager.class, expand);

        assertEquals(List.of(P14 + "broadcast.PLAYLIST_EXPANDED", P14 + "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals("com.lorvedex.bestlagureligiopick.Audio525314", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = Audio525314_PlaylistManager.getLoadedPlaylist();
        assertTrue(expanded.size() > 0);
        assertEquals(PlaylistStatus.SAVED, Audio525314_PlaylistManager.readStatus(app));

        received.clear();
        // With no pending playlist the LOAD below has to read FILE from storage, which the status
        // FRESH then confirms.
        Audio525314_PlaylistManager.setPendingPlaylist(null);
        Intent load = new Intent(P14 + "action.LOAD", null, app, Audio525314_PlaylistManager.class);
        load.putExtra(X + "FILENAME", FILE);
        handle(Audio525314_PlaylistManager.class, load);

        assertEquals(List.of(P14 + "broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(FILE, received.get(0).getStringExtra(X + "FILENAME"));
        assertEquals("com.lorvedex.bestlagureligiopick.Audio525314", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio525314_PlaylistManager.readStatus(app));
        Playlist loaded = Audio525314_PlaylistManager.getLoadedPlaylist();
        assertNotNull(loaded);
        assertEquals("Audio525314/playlist_0", loaded.folder);
        // The same size and the same URI at every index show that the saved file round-trips the
        // expanded items.
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItemUri(i), loaded.getItemUri(i));
        }
    }

    @Test
    public void loadWithoutASavedFileEndsNotFoundAndExpandWithoutAPendingPlaylistFails() {
        listen(P14);
        // Nothing in this test saves FILE, so LOAD is expected to end in PLAYLIST_NOT_LOADED with
        // status NOT_FOUND.
        handle(Audio525314_PlaylistManager.class, Audio525314_PlaylistManager.createLoadIntent(app, FILE));
        Intent expand = new Intent(P14 + "action.EXPAND", null, app, Audio525314_PlaylistManager.class);
        // setUp cleared the pending playlist, so EXPAND has nothing to expand and is expected to
        // broadcast ERROR with ERROR_EXPANDING.
        handle(Audio525314_PlaylistManager.class, expand);

        assertEquals(List.of(P14 + "broadcast.PLAYLIST_NOT_LOADED", P14 + "broadcast.ERROR"), actions());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals("ERROR_EXPANDING", received.get(1).getStringExtra(X + "STATUS"));

        // the new manager of screen 332 answers under its own prefix and status preferences
        received.clear();
        // The receiver from the first listen is still registered, but it matches only the other
        // prefix, so just the new manager's broadcasts are counted here.
        listen(Audio525332_PlaylistManager.getManagerPrefix());
        handle(Audio525332_PlaylistManager.class,
                Audio525332_PlaylistManager.buildLoadIntent(app, "Audio525332_playlist.json"));
        assertEquals(List.of(Audio525332_PlaylistManager.getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio525332_PlaylistManager.getLoadStatus(app));
    }
}
