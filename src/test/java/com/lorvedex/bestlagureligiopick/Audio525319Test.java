package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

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
public class Audio525319Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoDialogShowsTheTagsOfTheFileAndTheTracksDescription() throws Exception {
        // Robolectric names a descriptor source by its descriptor, which differs per openFd: name it by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio525319/playlist_4/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rapuh");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Opick");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Istighfar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");
        Audio525319 screen = Robolectric.buildActivity(Audio525319.class).setup().get();
        host.run();

        // The first track's context menu, "Track info" (group 6, the track's position as item id)
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, R.string.audio_context_menu_track_info));
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Opick", text(dialog, R.id.artist_text));
        assertEquals("Istighfar", text(dialog, R.id.album_text));
        assertEquals("2005", text(dialog, R.id.year_text));
        assertEquals("Silent placeholder", text(dialog, R.id.description_text));
    }
}
