/*
 * Checks the two track info tasks against Robolectric's ShadowMediaMetadataRetriever, which
 * answers with the tags or the exception registered for a given data source. Each task is given
 * delivered::add as its callback. finish waits for the background work and then runs the
 * main-thread delivery, after which delivered holds the result.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<TrackInfo> delivered = new ArrayList<>();

    /** Waits for a task the test started and delivers its result as on the main thread. */
    private static void finish(TrackInfoTask<?, TrackInfo> task) throws Exception {
        // The timeout keeps a stuck task from hanging the run; get also rethrows a failure from
        // the background work.
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs the delivery the task posted there, so delivered is filled
        // only after this.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void readsTheTagsOfAShippedAsset() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio525314/playlist_0/track1.wav");
        // The source is built from the same descriptor, offset and length the task is given, so
        // the shadow finds the tags registered for it.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rapuh");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Opick");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Istighfar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");

        AssetInfoTask task = new AssetInfoTask(delivered::add);
        task.execute(asset);
        finish(task);

        TrackInfo info = delivered.get(0);
        assertEquals("Rapuh", info.title);
        assertEquals("Opick", info.artist);
        assertEquals("Istighfar", info.album);
        assertEquals("2005", info.year);
    }

    @Test
    public void aFileThatCannotBeReadGivesNull() throws Exception {
        String uri = "http://127.0.0.1:1/missing.mp3";
        // A URL source with empty headers is set to throw when it is opened, standing for a file
        // that cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<>()),
                new IllegalArgumentException("setDataSource failed"));

        NetworkInfoTask task = new NetworkInfoTask(delivered::add);
        task.execute(uri);
        finish(task);

        // A failed read still delivers exactly once, and the value delivered is null.
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }
}
