/*
 * Drives screen Audio525314 the way a user reaches and uses it: it is opened from the launcher's
 * list, and AppHost runs the services it starts and binds. Each test opens the screen through
 * openFromLauncher, acts on rows, buttons or toolbar menu items, and calls host.run so queued work
 * finishes. It then checks the AudioService state, the recorded intents or the latest dialog. The
 * controller field holds the current screen, so a test can destroy or recreate it.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio525314Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and its own
     * running services.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Audio525314> controller;

    /** Opens screen 314 from the launcher, as a user does, and lets the app load its playlist. */
    private Audio525314 openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        String title = app.getString(R.string.Audio525314_activity_title);
        // Every row whose text equals the screen's title is clicked; a null view is enough for the
        // list's click handling.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric only records the start, so the screen is built here from the launcher's own
        // intent, extras included.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio525314.class, opened).setup();
        // Lets the screen's playlist load before any test touches its rows.
        host.run();
        return controller.get();
    }

    private AudioService playFirstTrack(Audio525314 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Child 0 is the first row laid out, which is position 0 while the list is scrolled to the
        // top.
        recycler.getChildAt(0).performClick();
        host.run();
        return host.service(AudioService.class);
    }

    @Test
    public void pauseThenNext() {
        Audio525314 screen = openFromLauncher();
        AudioService service = playFirstTrack(screen);
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // Next from a paused state is expected to move on to track 2 and resume playing.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void goToCurrentTrackScrollsThePlayingRowIntoView() throws Exception {
        String[] files = new String[40], titles = new String[40], types = new String[40];
        for (int i = 0; i < files.length; i++) {
            // The 40 entries reuse three asset files, i % 3 + 1 giving track1, track2, track3,
            // track1 and so on, while the titles run from Track 1 to Track 40.
            files[i] = "track" + (i % 3 + 1) + ".wav";
            titles[i] = "Track " + (i + 1);
            types[i] = "asset";
        }
        // The playlist is saved before the screen opens, so the screen lists these 40 tracks, as
        // the Track 40 check below shows.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(app, Audio525314.class.getName(),
                "Audio525314/playlist_0").expand(files, titles, new String[40], types).build())
                .save(app, "Audio525314_playlist.json");
        Audio525314 screen = openFromLauncher();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition only finds rows that are laid out, so row 39 is
        // scrolled in and laid out before it is clicked.
        recycler.scrollToPosition(39);
        host.run();
        recycler.findViewHolderForAdapterPosition(39).itemView.performClick();
        host.run();
        assertEquals("Track 40", host.service(AudioService.class).getCurrentItem().title);
        recycler.scrollToPosition(0);
        host.run();
        // Back at the top, row 39 has no holder, which proves it is off screen before the menu
        // item is tried.
        assertNull(recycler.findViewHolderForAdapterPosition(39));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        host.run();
        assertNotNull(recycler.findViewHolderForAdapterPosition(39));
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuOutliveTheScreen() {
        Audio525314 screen = openFromLauncher();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The first screen is fully torn down, so the second open builds a new activity and must
        // get the checked modes from stored state.
        controller.pause().stop().destroy();

        Audio525314 again = openFromLauncher();
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio525314 screen = openFromLauncher();
        // android.R.id.home is the toolbar's Up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audio525314 screen = openFromLauncher();
        AudioService service = playFirstTrack(screen);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the service's own now-playing
        // text.
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private static void chooseFromContextMenu(Audio525314 screen, int row, int entry) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(row).performLongClick();
        // The row's context menu comes up as an alert dialog whose list holds the entries' labels.
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each entry's label is compared with the string resource, and a match is clicked as a
            // list item.
            if (screen.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void theTrackInfoDialogShowsTheTagsOfAnAssetTrack() throws Exception {
        // Data sources built from file descriptors are keyed by their offset, so the metadata
        // added here matches the one the app builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio525314/playlist_0/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        asset.close();
        // No title tag is added, yet the dialog is expected to show Track 1, the row's title in
        // the playlist.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Opick");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Istighfar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");
        Audio525314 screen = openFromLauncher();

        chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // Waits up to 10 seconds for the background read; host.run then lets the main looper
        // deliver its result to the screen.
        screen.metadataTask.get(10, TimeUnit.SECONDS);
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Opick", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Istighfar", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2005", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void turningTheScreenWhileTrackInfoLoadsShowsTheTrackBeforeThePlaylistIsBack() {
        Audio525314 screen = openFromLauncher();
        chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);

        // recreate destroys the screen and builds a new one from its saved state, as turning the
        // device does.
        controller.recreate();
        Audio525314 turned = controller.get();
        // Android prepares the restored progress dialog again, before the playlist manager answers
        turned.onPrepareDialog(3, new ProgressDialog(turned));
        host.run();

        // After the restore, the dialog still shows the first row's track.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneService() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ringtone entry is exercised with write permission granted and external storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio525314 screen = openFromLauncher();

        chooseFromContextMenu(screen, 1, R.string.audio_context_menu_ringtone);

        // host.run is not called after the click, so this start is read from Robolectric's record
        // and SetRingtoneService itself never runs.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Row 1 is the playlist's second entry, so the item handed over is Track 2.
        AudioItem item = started.getParcelableExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Track 2", item.title);
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                started.getIntExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
