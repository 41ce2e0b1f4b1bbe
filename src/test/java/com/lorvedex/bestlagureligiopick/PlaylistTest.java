/*
 * Checks how playlists are built, expanded, saved, parcelled and walked, all under Robolectric
 * with the real app resources and assets. Shipped string arrays go through PlaylistExpander,
 * either through its fields plus addTracks or through expand. expand also reads M3U lists from
 * assets and from a local HttpServer. PlaylistLoader writes a playlist to an app file and reads it
 * back. The navigation tests drive next and previous under each repeat mode, and a shuffled order
 * is recovered by the playOrder helper, which saves and restores the repeat mode and the current
 * index.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import com.lorvedex.bestlagureligiopick.Playlist.AdvanceReason;
import com.lorvedex.bestlagureligiopick.Playlist.PlaylistExpander;
import com.lorvedex.bestlagureligiopick.Playlist.PlaylistLoader;
import com.lorvedex.bestlagureligiopick.Playlist.RepeatMode;
import com.lorvedex.bestlagureligiopick.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenBuildsItsPlaylistFromTheShippedArrays() throws Exception {
        // The shipped type array for this screen needs no expansion, so the playlist is built from
        // the builder's folder and id fields through addTracks.
        assertFalse(Playlist.isExpandable(app, R.array.Audio525315_track_types, R.array.Audio525315_track_files));
        PlaylistExpander builder = new PlaylistExpander(app);
        builder.folder = "Audio525315/playlist_1";
        builder.id = "Screen";
        Playlist p = builder.addTracks(app, R.array.Audio525315_track_files, R.array.Audio525315_track_titles,
                R.array.Audio525315_track_descriptions, R.array.Audio525315_track_types).build();

        assertEquals(2, p.size());
        assertEquals("Track 2", p.getItem(1).title);
        assertTrue(p.getItem(1).isAsset());
        // A newly built playlist has no current track, shown as index -1.
        assertEquals(-1, p.getCurrentIndex());
        // Opening the asset at folder plus item URI throws if the file is not shipped, which fails
        // the test; this ties the arrays to the assets.
        app.getAssets().open(p.folder + "/" + p.getItemUri(1)).close();
    }

    @Test
    public void managerExpandsM3uEntriesFromAssetsAndHttp() throws Exception {
        // This screen's arrays hold an entry that needs expanding, so expand is used instead of
        // addTracks.
        assertTrue(Playlist.isExpandable(app, R.array.Audio525314_track_types, R.array.Audio525314_track_files));
        Resources res = app.getResources();
        Playlist p = new PlaylistExpander(app, "Screen", "Audio525314/playlist_0").expand(
                res.getStringArray(R.array.Audio525314_track_files),
                res.getStringArray(R.array.Audio525314_track_titles),
                res.getStringArray(R.array.Audio525314_track_descriptions),
                res.getStringArray(R.array.Audio525314_track_types)).build();
        // After expansion the list holds 3 items, and the third resolves to a plain file name
        // inside the asset folder.
        assertEquals(3, p.size());
        assertEquals("track3.wav", p.getItemUri(2));
        app.getAssets().open(p.folder + "/" + p.getItemUri(2)).close();

        // Port 0 lets the system choose a free port, which is read back through getAddress for the
        // URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // The header line and the blank line give no items, so 2 remain: the relative entry is
            // resolved against the list's directory (base plus /lists/song.mp3) and the absolute
            // URL is kept as it is.
            byte[] body = "#EXTM3U\nsong.mp3\n\nhttp://example.invalid/other.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] one = {"Radio"};
            Playlist remote = new PlaylistExpander(app, "Screen", "f").expand(
                    new String[] {base + "/lists/radio.m3u"}, one, one, new String[] {"m3u"}).build();
            assertEquals(2, remote.size());
            assertEquals(base + "/lists/song.mp3", remote.getItemUri(0));
            assertEquals("http://example.invalid/other.mp3", remote.getItemUri(1));
            // Items expanded from an HTTP list count as cacheable and have a URI that can be
            // shared.
            assertTrue(remote.getItem(0).isCacheable());
            assertTrue(remote.getItem(0).hasShareableUri());

            // A list that cannot be read, or a cancelled expansion, gives no playlist.
            assertNull(new PlaylistExpander(app, "Screen", "f").expand(
                    new String[] {base + "/missing.m3u"}, one, one, new String[] {"m3u"}).build());
            // cancel is called before expand, so the expansion yields no playlist even though the
            // list would load.
            PlaylistExpander cancelled = new PlaylistExpander(app, "Screen", "f");
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {base + "/lists/radio.m3u"}, one, one,
                    new String[] {"m3u"}).build());
        } finally {
            // The server is stopped in finally so that a failed assertion still releases the port.
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistOpensAndBuildsTheSame() throws Exception {
        // Repeat, shuffle, current index and playback state are all set before saving, so the
        // round trip checks each of them.
        Playlist p = playlist("a", "b", "c");
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        p.playbackState = AudioService.PlaybackState.Paused;
        PlaylistLoader saver = new PlaylistLoader(p);
        saver.save(app, "Audio525399_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.open(app, "Audio525399_playlist.json");
        // The loader reads back the timestamp the saver wrote, which shows both refer to one save.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist copy = loader.build(app);
        assertEquals(p, copy);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, copy.playbackState);
        // Equal play orders show the shuffled order itself survives the file, not just the set of
        // items.
        assertArrayEquals(playOrder(p), playOrder(copy));

        // A missing file throws, but a file holding broken JSON opens without throwing and is only
        // flagged through isFailed.
        assertThrows(FileNotFoundException.class, () -> new PlaylistLoader().open(app, "missing.json"));
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        PlaylistLoader broken = new PlaylistLoader();
        broken.open(app, "broken.json");
        assertTrue(broken.isFailed());
    }

    @Test
    public void audioItemTravelsInAParcel() {
        AudioItem item = new AudioItem("http://example.invalid/a.mp3", "A", "d", "artist", "album", "2001",
                AudioItem.TrackType.STREAM);
        Parcel parcel = Parcel.obtain();
        // After writing, the data position must go back to 0, or createFromParcel would read from
        // the end of the parcel.
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(copy, item));
        assertEquals("2001", copy.year);
        // A STREAM item is a live stream and is not cacheable, unlike the HTTP file items above.
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isCacheable());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With three items at index 2 and the default repeat mode, a manual next stays on the last
        // track, but an automatic next ends play at -1. previous from -1 goes to 0, and previous
        // at 0 stays at 0.
        Playlist p = playlist("a", "b", "c");
        p.setCurrentIndex(2);
        p.next(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(AdvanceReason.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats only on automatic advance (0 stays 0); a manual next still moves on to
        // 1.
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.next(AdvanceReason.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(AdvanceReason.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffledPlayOrderVisitsEveryTrackOnceAndKeepsTheDisplayOrder() {
        // Shuffling with index 3 current puts 3 first in play order. Sorting the order to 0..4
        // shows each track appears exactly once, while getItemUri(0) shows the display order is
        // unchanged.
        Playlist p = playlist("a", "b", "c", "d", "e");
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        int[] order = playOrder(p);
        assertEquals(3, order[0]);
        int[] sorted = order.clone();
        java.util.Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, sorted);
        assertEquals("a", p.getItemUri(0));

        // Without repeat, a manual next at the last track in play order stays put, and previous
        // steps back along the shuffled order, not the display order.
        p.setCurrentIndex(order[4]);
        p.next(AdvanceReason.MANUAL);
        assertEquals(order[4], p.getCurrentIndex());
        p.previous();
        assertEquals(order[3], p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(order[0]);
        p.previous();
        assertEquals(order[4], p.getCurrentIndex());

        // other is built under the same id and folder but with fewer items. It counts as the same
        // playlist yet is not equal, and null is never the same playlist.
        Playlist other = playlist("a", "b", "c", "d");
        assertTrue(p.isSamePlaylist(other));
        assertNotEquals(p, other);
        assertFalse(p.isSamePlaylist(null));
    }

    private static Playlist playlist(String... uris) {
        // No context is passed, each URI doubles as its title and description, and the type array
        // is empty.
        return new PlaylistExpander(null, "Screen", "f").expand(uris, uris, uris, new String[0]).build();
    }

    /** The items in play order, walking from the current one (which must be set) with repeat ALL_TRACKS. */
    private static int[] playOrder(Playlist p) {
        // The repeat mode and current index are saved here and restored at the end, so callers see
        // the playlist as it was.
        RepeatMode mode = p.repeatMode;
        int start = p.getCurrentIndex();
        // ALL_TRACKS makes the walk wrap past the last track; otherwise a manual next would stay
        // on it and repeat its index.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        int[] order = new int[p.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = p.getCurrentIndex();
            p.next(AdvanceReason.MANUAL);
        }
        // Restoring the mode first and then the index leaves both as they were before the walk.
        p.repeatMode = mode;
        p.setCurrentIndex(start);
        return order;
    }
}
