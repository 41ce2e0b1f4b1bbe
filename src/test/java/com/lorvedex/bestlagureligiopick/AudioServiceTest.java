/*
 * Drives AudioService under Robolectric through start-command intents and checks the state
 * broadcasts, the current track, the foreground notification and how playback ends. setUp
 * registers every shipped wav asset with ShadowMediaPlayer as a 1000 ms source, records each state
 * broadcast in a shared list, builds a three-track asset playlist and gives it to a newly created
 * service. Commands go through send, which runs onStartCommand and then drains the main looper so
 * that the prepare callbacks and the local broadcasts arrive before any assertion. finishTrack
 * moves the looper clock by one track length to trigger completion. The states list carries over
 * from step to step within a test, so a test clears it before the step whose broadcasts it checks.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The notification's tap intent is expected to target this activity class, and
     * PlaylistExpander receives it as the playlist id.
     */
    private static final String SCREEN = "com.lorvedex.bestlagureligiopick.Audio525314";
    private static final String FOLDER = "Audio525314/playlist_0";
    private static final String[] FILES = {"track1.wav", "track2.wav", "track3.wav"};
    /**
     * Length in milliseconds given to each fake media source, and the amount finishTrack advances
     * the clock, so one call plays exactly one track to its end.
     */
    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the STATE extra of every broadcast in order of arrival, for example Preparing then
     * Playing for one play command.
     */
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The host's part: the media behind each asset. Robolectric names a file-descriptor source by its
        // descriptor, which differs per openFd, so the assets are told apart by their offsets in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key built here must equal the DataSource the service creates when it opens the same
        // asset, otherwise the shadow player holds no media info for it.
        for (String file : FILES) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new MediaInfo(DURATION, 0));
            // The descriptor can be closed once its offset and length have gone into the key.
            afd.close();
        }
        // LocalBroadcastManager delivers through the main looper, so entries appear only after
        // send or finishTrack has drained it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE"));
            }
        }, stateFilter());
        // Three titles, three null descriptions and the track type "asset" for every file, so each
        // item plays from the packaged assets and not from a stream.
        playlist = new Playlist.PlaylistExpander(app, SCREEN, FOLDER).expand(FILES,
                new String[] {"Track 1", "Track 2", "Track 3"}, new String[3],
                new String[] {"asset", "asset", "asset"}).build();
        // Only create runs here, and each start command arrives later through send with the intent
        // it carries.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * The filter includes CATEGORY_DEFAULT because IntentFilter matching needs every category of a
     * broadcast to be present in the filter.
     */
    private static IntentFilter stateFilter() {
        IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1, and the tests do not depend on the id.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The index is zero-based, so play(1) picks the second item, titled Track 2.
     */
    private void play(int trackIndex) {
        send(new Intent(service.getPlayAction()).putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                trackIndex));
    }

    private void finishTrack() {
        // Running the looper for DURATION milliseconds lets the shadow player's completion, which
        // is scheduled one track length after start, fire together with whatever the service does
        // in response.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
    }

    @Test
    public void boundServicePlaysAnAssetTrackPausesAndGoesToNext() {
        // The returned binder is expected to hold a reference back to this same service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(
                new Intent("com.lorvedex.bestlagureligiopick.audio.action.START"));
        assertSame(service, binder.serviceRef.get());

        assertEquals("com.lorvedex.bestlagureligiopick.audio.action.PLAY", service.getPlayAction());
        play(1);
        // Preparing and then Playing are expected to be the only two states for one play command,
        // because the list was empty beforehand.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        // An asset item is expected to count as local playback, not streaming.
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's content PendingIntent shows which screen a tap
        // opens and with which extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Clearing here means the next assertion sees only the broadcasts caused by the next
        // command.
        states.clear();
        // Next from index 1 is expected to move to index 2 and prepare that track again from the
        // start.
        send(new Intent(service.getNextAction()));
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 3", service.getCurrentItem().title);
    }

    @Test
    public void finishedTrackAdvancesByRepeatModeAndPlaybackStopsAfterTheLastWithRepeatOff() {
        // ONE_TRACK on the last track: after completion the index stays at 2 and playback keeps
        // going.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps around: completion of index 2, the last of three, is expected to go to
        // index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The wrap moved playback to index 0, so index 2 is played again to test completion of the
        // last track with repeat off.
        play(2);
        states.clear();
        finishTrack();
        // A Stopped broadcast is expected with no Preparing before it, then position -1 and
        // stopSelf from the service.
        assertEquals(Arrays.asList("Stopped"), states);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trackPickedWithShuffleOnStartsAPlayOrderInWhichEveryTrackPlaysOnce() {
        String[] titles = {"A", "B", "C", "D", "E", "F"};
        // Six items reuse the three files, so every item has media info, and six distinct titles
        // tell the plays apart.
        Playlist shuffled = new Playlist.PlaylistExpander(app, SCREEN, FOLDER).expand(
                new String[] {FILES[0], FILES[1], FILES[2], FILES[0], FILES[1], FILES[2]}, titles, new String[6],
                new String[] {"asset", "asset", "asset", "asset", "asset", "asset"}).build();
        // The mode is set on the field before setPlaylist, so an order can already exist before
        // the pick.
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // an order made before the pick: item 3 is not first
        service.setPlaylist(shuffled);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        List<String> played = new ArrayList<>();
        play(3);
        // The loop stops once playback ends and runs at most seven times, so a service that never
        // stops cannot hang the test, and a seventh play would break the sorted comparison.
        for (int i = 0; i <= titles.length && service.isPlaying(); i++) {
            played.add(service.getNowPlayingText());
            finishTrack();
        }
        assertEquals("D", played.get(0));
        // After sorting, equality with A to F shows that every item played exactly once in the
        // shuffled order.
        Collections.sort(played);
        assertEquals(Arrays.asList(titles), played);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void remoteTrackPlaysFromTheAudioCachesCopyElseStreams() throws IOException {
        String cachedUri = "http://example.invalid/cached.mp3";
        String otherUri = "http://example.invalid/other.mp3";
        // A 16-byte file in the app's files dir stands as the downloaded copy of the first URI.
        File copy = new File(app.getFilesDir(), "cached.mp3");
        Files.write(copy.toPath(), new byte[16]);
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setPath(cachedUri, copy.getPath());
        cache.setDownloaded(cachedUri, true);
        // The cache map is registered in a static registry by file name, so the finally block
        // removes it again so that later tests cannot see it.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // Media info is keyed by the local path for the cached URI and by the remote URI for the
        // other one, so each track prepares only from the source the test expects.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(otherUri), new MediaInfo(DURATION, 0));
        service.setPlaylist(new Playlist.PlaylistExpander(app, SCREEN, FOLDER).expand(
                new String[] {cachedUri, otherUri}, new String[] {"Cached", "Other"}, new String[2],
                new String[] {"file", "file"}).build());
        try {
            play(0);
            assertTrue(service.isPlaying());
            // The first URI is marked downloaded in the map, so it is expected to play from the
            // copy and not to stream.
            assertFalse(service.isStreaming());

            play(1);
            assertTrue(service.isPlaying());
            // The second URI has no entry in the map, so it is expected to stream.
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItThroughItsManagerAndPlaysTheAskedTrack() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, "Audio525314_playlist.json");
        // With no playlist the service has to use the extras of the play intent, including the
        // PendingIntent that loads the saved file.
        service.setPlaylist(null);
        Intent load = Audio525314_PlaylistManager.createLoadIntent(app, "Audio525314_playlist.json");
        send(new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY")
                .putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", 1)
                .putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", SCREEN)
                .putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio525314_PlaylistManager.getPrefix())
                .putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", "Track 2")
                .putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, 0)));
        // The text from the TITLE extra is expected to show straight away, before the playlist has
        // loaded.
        assertEquals("Track 2", service.getNowPlayingText());

        Intent sent = shadowOf(app).getNextStartedService();
        // filterEquals compares action, data, type, component and categories but ignores extras,
        // so this checks that the service fired the load PendingIntent.
        assertTrue(load.filterEquals(sent));
        Robolectric.buildService(Audio525314_PlaylistManager.class, sent).create().startCommand(0, 1);
        // Polls for up to five seconds, draining the main looper on each turn so that results
        // posted there by the manager reach the service.
        for (long end = System.currentTimeMillis() + 5000; !service.isPlaying() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }
}
