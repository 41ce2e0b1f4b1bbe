/*
 * Opens a playlist screen, picks Track info from the first track's context menu and checks the
 * dialog it shows. Tags for the first asset are planted in ShadowMediaMetadataRetriever under the
 * same offset-based key that the screen's retriever will produce. The shared helper waits on the
 * screen's TrackInfoTask, then reads the dialog: the title is expected to come from the playlist
 * and not from the file's title tag, while artist, album and year come from the tags. The two
 * tests differ only in screen class, asset folder and how the task is reached.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
/** The track-info fields whose writes were mended in the helpers of 330 and of 319 (written after 330). */
public class MendedTrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /**
     * Casts the view to TextView, so an id missing from the dialog ends in a NullPointerException
     * and not in a failed assertion.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void screen330ShowsTheTrackWithTheTagsOfItsFile() throws Exception {
        assertTrackInfo(Audio525330.class, "Audio525330/playlist_13", screen -> ((Audio525330) screen).trackInfoTask);
    }

    @Test
    public void screen319ShowsTheTrackWithTheTagsOfItsFile() throws Exception {
        assertTrackInfo(Audio525319.class, "Audio525319/playlist_4", screen -> ((Audio525319) screen).trackInfoTask);
    }

    /**
     * The function reaches the TrackInfoTask field of the given screen, so one body serves both
     * screen classes.
     */
    private void assertTrackInfo(Class<? extends Activity> screenClass, String folder,
                                 Function<Activity, TrackInfoTask> task) throws Exception {
        // Robolectric names a descriptor source by its descriptor, which differs per openFd: name it by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(folder + "/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        asset.close();
        // The title tag differs from the playlist title Track 1, so the assertion on the title
        // shows which of the two the dialog uses.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rapuh");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Opick");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Istighfar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");
        // setup takes the activity through create, start and resume before the menu is used.
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();

        // The first track's context menu, "Track info" (group 6, the track's position as item id)
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, R.string.audio_context_menu_track_info));
        // Blocks for up to ten seconds until the background metadata read ends, so the dialog
        // exists when the looper work runs afterwards.
        task.apply(screen).get(10, TimeUnit.SECONDS);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Opick", text(dialog, R.id.artist_text));
        assertEquals("Istighfar", text(dialog, R.id.album_text));
        assertEquals("2005", text(dialog, R.id.year_text));
        // The description is expected to come from the playlist's descriptions and not from any
        // tag.
        assertEquals("Silent placeholder", text(dialog, R.id.description_text));
    }
}
