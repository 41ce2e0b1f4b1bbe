package com.lorvedex.bestlagureligiopick;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvedex.bestlagureligiopick.AudioService.PlaybackState;
import com.lorvedex.bestlagureligiopick.Playlist.AdvanceReason;
import com.lorvedex.bestlagureligiopick.Playlist.RepeatMode;
import com.lorvedex.bestlagureligiopick.Playlist.ShuffleMode;
import com.lorvedex.bestlagureligiopick.PlaylistAdapter.ContextMenuListener;
import com.lorvedex.bestlagureligiopick.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio525328 extends AndromoActivity implements View.OnClickListener, ItemClickListener,
        ContextMenuListener {

    // Analytics
    private static boolean analyticsEnabled = true;

    // Themes
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // MEMBER VARIABLES

    // Toolbar color
    private int toolbarColor;

    /**
     * Mirror of the text last put into the title view, kept even when the view is missing; several
     * checks compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved in the instance state.
     */
    private String statusText;

    // Audio service connection
    private AudioService audioService;
    /**
     * serviceBound is true while connected; serviceBinding marks a bind already requested so
     * onStart does not request a second one before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Audio cache service connection
    private AudioCacheService cacheService;
    /**
     * Tracks the cache connection; when cacheService is null, cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Playlist
    private PlaylistCacheTask playlistTask;

    // Track info dialog fields
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled; saved across recreation
     * so the dialog can be reshown with the same texts.
     */
    boolean showingTrackInfo;

    // Track info
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; the context menu sets it before showing
     * PROGRESS_DIALOG, and it is cleared when the fetch finishes, fails or is cancelled. It is
     * also saved as a parcelable across recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch; kept so cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it is read by isNewHtml from callback code that may run off the main
     * thread; it is compared with a live stream uri and saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides between loading from file and building in place, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the audio service are available; it
     * is cleared after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Kept separately from the RecyclerView so saveListState and restoreListIndex can read and set
     * the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh actions
    private MenuItem refreshItem;
    private boolean startProgressPending;
    /**
     * Decides whether the refresh action stays in the options menu; it is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. After syncing with the service it may be the same object the
     * service plays, so index and mode changes made here can affect playback.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController infoTask;

    // UI controls, widgets, and indicators
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Artwork
    int defaultImageRes = -1;

    // Variables for handling permissions
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default tint colours used until applyToolbarColors derives textColor and the dimmer
     * accentColor from the toolbar theme; accentColor marks inactive shuffle and repeat states.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    // Context menu
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Share
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    // Blinker variables
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Current screen orientation
    private int rotation = -1;

    // Track to start playing
    private int autoPlayTrack = -1;

    /**
     * Handles the audio service connection, reconciling the activity's playlist with whatever the
     * service is already playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set so the controls reflect the service's current state
            // and track.
            refreshControls();
            // A paused track of this playlist makes the current-time label blink, the same signal
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Check loaded playlist against playlist in player service
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(tempPlaylist)) {
                    playlist = tempPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }

                // Play current track if set
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the persisted modes now that the service may supply them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file and then merges in the per-activity cache file, which
            // mergeAndDeleteCache also removes.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio525328_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; stopBlinking stops
     * it and forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label and reposts itself every 1000 ms while the service is
     * playing; once playback stops it stops rescheduling, and refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position;
                position = audioService.getPosition();

                // A position of -1 means the service has no position yet, so the label shows 0:00
                // instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Static entry points taking the activity as an argument, for callers outside this class; they
     * forward to showTrackInfo or clear the track-info fields.
     */
    static void showTrackInfo(Audio525328 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    static void resetTrackInfoScroll(Audio525328 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio525328 audio) {
        audio.metadataTask = null;
    }

    static void clearPendingTrackItem(Audio525328 audio) {
        audio.pendingTrack = null;
    }

    /**
     * Builds share text from a track: the title, then album, artist and year in parentheses joined
     * by commas, then the uri if shareable. For title "Song", album "A", no artist and year "1999"
     * the text is "Song (A, 1999)". With no title the uri alone is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String name;

            name = item.title;
            if (name != null && name.length() > 0) {
                description = name;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Use the file name if the track has no name
                description = item.uri;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Records the request, then checks storage permission; when granted it dispatches straight to
     * startSetRingtone, otherwise it asks, using the type as request code so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog is shown first and the
            // system prompt is raised only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only OK continues to the permission prompt; Cancel, any other
                                // button and dismissal clear the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio525328.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        };

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the menu type 1, 2 or 3 to the RingtoneManager constant; the pending fields are
            // cleared because the request is handled now.
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the playlist JSON file, passing maxAgeMillis as
     * the maximum age; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.LOAD",
                null,
                this,
                Audio525328_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525328_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread because it may
     * be called from a fetch callback. The progress dialog is removed before the info dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio525328.this.removeDialog(PROGRESS_DIALOG);

                    // Extra stream details are used only when present and not the shared empty
                    // instance, compared by reference.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the track title, a
                        // blank line and the song title, for example "Radio" + newline + newline +
                        // "Song".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                item.title + newline + newline + shoutcastInfo.getSongTitle() :
                                item.title;

                        // A non-zero status selects the online text; listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for info shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio525328.this.showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer accent colour to mark it off; SHUFFLE tints
     * the current drawable with the full text colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffles each on
     * SHUFFLE, persists the choice under "PLAYLIST_MODE" and shows the message if one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist localPlaylist = null;
        Playlist tempPlaylist = null;

        if (playlist != null) {
            localPlaylist = playlist;
            localPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }

        }
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When the service holds a playlist equal to the local one it was shuffled just
                // above, so it is shuffled again only when it differs or no local playlist exists.
                if (localPlaylist == null || !tempPlaylist.equals(localPlaylist)) {
                    tempPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the accent colour to look inactive, ALL_TRACKS the full text colour, and ONE_TRACK
     * swaps in the repeat-one drawable in the text colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, persists it under
     * "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only while playing and while the service plays this playlist;
     * otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise the name is resolved
     * to a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream is fetched or shown with empty details.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Explains why write-settings access is needed; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes the pending request from
     * there.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Keep the service's playlist in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist tempPlaylist) {
        // Returns without touching the service when it plays a different playlist. Otherwise, if
        // the service's list differs from the activity's, the service's current track is located
        // in the new list, first by the service index when it still names the current item, then
        // by item and finally by uri, and that index is made current before the list is handed
        // over.
        if (audioService != null && tempPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(tempPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new playlist
                    int servicePosition = serviceList.getCurrentIndex();
                    // Example: the service is at index 4 but its item there no longer matches the
                    // playing item; the playing item is searched in tempPlaylist, and if it is
                    // found at 2, index 2 becomes current.
                    if (servicePosition == -1 ||
                        !AudioItem.areSame(serviceList.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            servicePosition = tempPlaylist.indexOf(serviceTrack);
                            if (servicePosition == -1) {
                                servicePosition = tempPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else
                            servicePosition = -1;
                    }
                    if (tempPlaylist.isValidIndex(servicePosition)) {
                        tempPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The new list takes over the service's playback state so the adapter can mark the
                // playing row.
                tempPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(tempPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A newTextColor of -1 means the colour is derived from the toolbar theme; the accent colour
     * is then the theme's inactive shade of the text colour, or equals the text colour if the
     * theme attribute is missing. All control icons and time labels are tinted afterwards.
     */
    private void applyToolbarColors(int newTextColor) {
        if (newTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context backgroundColor = ThemeUtils.getThemedContext(this, theme);
                textColor = ThemeUtils.getTextColor(backgroundColor);
            }
        }
        else {
            textColor = newTextColor;
        }

        accentColor = textColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context backgroundColor = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getInactiveColor(backgroundColor, textColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(textColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(textColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio; each failure shows a toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // canSetRingtone is false only on devices reporting no phone type, and only
                    // the ringtone type is refused there.
                    if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view on first use and skips the update if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the index as current on the playlist, takes the item from the adapter at the same
     * position, hands the playlist to the service and sends its play action with TRACK_INDEX.
     * Nothing happens when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int songIndex) {
        Playlist tempPlaylist = playlist;
        AudioItem item;

        if (tempPlaylist != null) {
            tempPlaylist.setCurrentIndex(songIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(songIndex) : null;
        if (item != null) {
            if (audioService != null) {
                Intent intent;
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                intent = new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", songIndex);
                startService(intent);

                // Nulling titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // If the connection was lost, the same play intent is used to bind again;
                // otherwise the controls are refreshed immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameRes);
    }

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Builds an expander describing the bundled folder and current modes, publishes it through the
     * manager's static current playlist before starting the service, and passes the resource array
     * ids and file name. The manager saves the result and replies with PLAYLIST_EXPANDED, which
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio525328_PlaylistManager.class);

        // List resources file into playlist
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525328/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio525328_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525328_track_files);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525328_track_titles);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525328_track_descriptions);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525328_track_types);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525328_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll row. A pending auto-play starts only if the service is stopped, or paused on
     * another playlist, so a paused track of this playlist is not restarted; the request is
     * consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio525328));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingTempPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingTempPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playingTempPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingTempPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preference file for shuffle and repeat modes under the keys "PLAYLIST_MODE" and
     * "REPEAT_MODE", separate from the activity-private file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored string is converted with valueOf, which throws IllegalArgumentException
            // for a name that is not a RepeatMode constant; a missing key yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key yields SEQUENTIAL; a stored name that is not a constant makes valueOf
            // throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity-private preferences, defaulting to the first row.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays the same playlist as this screen;
     * controls, seeking and service broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs an explicit user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE.
     */
    private boolean canSetRingtone()  {
        TelephonyManager tm;
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists the request is remembered in startProgressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when the item is absent so a later menu creation does not start
     * a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    // Restore state of play and pause buttons
    private void refreshControls() {
        // The seek bar is looked up again on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Active state: the service plays this playlist, so the seek bar is enabled and filled
            // from the service.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int duration, position;

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set song title
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags and only while this playlist is playing; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromTouch) {
                                if (fromTouch && audioService != null) {
                                    // Only seek while this playlist is playing
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: the seek bar is disabled and reset, times show 0:00, the title shows
                // the no-track text, blinking stops and the list is redrawn to drop any playing
                // marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current playlist and then asks the
     * manager to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.SAVE",
                null,
                this,
                Audio525328_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525328_playlist.json");
        Audio525328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, matching the cases in
     * onContextItemSelected. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Create context menu
            if (playlist.isValidIndex(position)) {
                AudioItem item;
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio, the same test startSetRingtone
                // repeats.
                if (ringtoneEnabled && canSetRingtone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestSettingsPermission; if access is now granted the pending request moves on to the
        // storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                    pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType,
                                              pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and sends its current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this playlist;
     * otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                        null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                                        playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes based on the persisted value.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; for example, from
                // OFF one tap gives ONE_TRACK with the repeating_current_song toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action; entries without a position
     * fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        int groupId = item.getGroupId();
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // Groups 1 to 3 need write-settings access first and then the storage permission; the
            // group number becomes the pending type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Builds a plain-text send intent from the track description, falling back to the app
            // name; a missing playlist or item shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(position);

                        if (songItem != null) {
                            String summary;

                            summary = describeTrack(songItem);
                            if (summary.length() == 0) {
                                summary = getString(R.string.listening_to,
                                        ArtworkUtils.getAppName(this, defaultImageRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, summary);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Cache audio and play it when done
            case 11: {
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(position);

                    if (songItem != null) {
                        if (songItem.isCacheable() && !songItem.type.isLiveStream()) {
                            Intent resultIntent;
                            // Each PendingIntent gets its own request code from IdGenerator so
                            // intents differing only in extras are not merged into one.
                            int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String writeTo = songItem.title;
                            int songIndex = position;
                            Intent intent = new Intent(
                                    "com.lorvedex.bestlagureligiopick.audio.action.PLAY",
                                    null, Audio525328.this, AudioService.class
                            );
                            intent.putExtra(
                                    "com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                                    songIndex
                            );
                            intent.putExtra(
                                    "com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE",
                                    0
                            );
                            if (playlistCopy != null) {
                                intent.putExtra(
                                        "com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID",
                                        playlistCopy.id
                                );
                            }
                            intent.putExtra(
                                    "com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio525328_PlaylistManager.getPrefix()
                            );
                            if (writeTo != null && !writeTo.isEmpty()) {
                                intent.putExtra(
                                        "com.lorvedex.bestlagureligiopick.extra.TITLE",
                                        writeTo
                                );
                            }
                            resultIntent =
                                    Audio525328_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio525328_playlist.json");
                            intent.putExtra(
                                    "com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            resultIntent,
                                            0
                                    )
                            );

                            PendingIntent resultPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            intent,
                                            0
                                    );

                            if (resultPendingIntent != null) {
                                // When bound, the download is requested directly; otherwise a
                                // DOWNLOAD intent carrying the same completion PendingIntent
                                // starts the cache service.
                                if (cacheService != null) {
                                    cacheService.downloadItem(
                                            songItem.uri,
                                            false,
                                            true,
                                            resultPendingIntent
                                    );
                                } else {
                                    Intent cacheIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", songItem.uri);
                                    cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        Audio525328.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
            }
                break;
            // Cache audio
            case 12: {
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(position);

                    if (songItem != null) {
                        if (songItem.isCacheable() && !songItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", songItem.uri);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                cacheService.queueDownload(songItem.uri);
                            }
                        }
                    }
                }
            }
                break;
            // Group 13 cancels a download, and only while the cache service is bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem songItem = playlist.getItem(position);

                    if (songItem != null) {
                        cacheService.cancelDownload(songItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the row is the current track of the playlist the service
            // is playing, with resume and start position reset first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        Intent intent = null;

                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 17 stops under the same current-track condition as group 16.
            case 17:
                if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        Intent intent = null;

                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            // Group 18 rewinds the current track to 0 if this row is playing and sets the row's
            // cache priority to 0; the list is redrawn when either step ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean onFile = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(
                                    playlist.getItemUri(position),
                                    0
                            );
                        }
                        onFile = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPriority(
                                playlist.getItemUri(position),
                                0
                        );
                        onFile = true;
                    }
                    if (onFile) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(position);

                    if (songItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", songItem.uri);
                            this.startService(intent);
                        } else {
                            cacheService.deleteItem(songItem.uri);
                        }
                    }
                }
                break;
            // Group 6 only records the track and shows the progress dialog; onPrepareDialog starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(position);

                    if (songItem != null) {
                        pendingTrack = songItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The player controls are inflated from the stub before the buttons are looked up, and the
     * list is set up before any path that calls refreshAdapter. Saved state is restored before the
     * playlist is loaded because it selects the maximum age passed to the loader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar
        setToolbarTitle(R.string.Audio525328_activity_title);

        // Player view
        ViewStub playerStub = findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(-1);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultImageRes == -1) {
            defaultImageRes = ArtworkUtils.getAppNameResId(this);
        }

        // Restore state
        boolean expandPlaylist = false;
        // An info dialog that was showing, or a fetch that was under way, forces the playlist to
        // be reloaded with maximum age 0 instead of one day.
        if (savedInstanceState != null) {
            boolean flag = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            expandPlaylist = expandPlaylist || flag;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                expandPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play if passed via intent
        int trackIndex = -1;
        // A launching intent may name a track to play once the playlist and service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayTrack = trackIndex;
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist, and the refresh animation is resumed if it is
        // expanding.
        if (Audio525328_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio525328_track_types,
                                R.array.Audio525328_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio525328_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525328_track_types,
                    R.array.Audio525328_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist from file
                loadPlaylist(!showingTrackInfo && !expandPlaylist ? 86400000L : 0L);
            }
            else {
                // Build the bundled playlist
                Playlist.PlaylistExpander tempExpander =
                        new Playlist.PlaylistExpander(this);
                tempExpander.folder = "Audio525328/playlist_11";
                tempExpander = tempExpander.addTracks(this,
                        R.array.Audio525328_track_files,
                        R.array.Audio525328_track_titles,
                        R.array.Audio525328_track_descriptions,
                        R.array.Audio525328_track_types);
                tempExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tempExpander.shuffleMode = getShuffleMode();
                tempExpander.repeatMode = getRepeatMode();
                tempExpander.id = getClass().getName();
                playlist = tempExpander.build();

                refreshAdapter();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen orientation
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * The track info dialog view is inflated once and kept in trackInfoView; its OK and cancel
     * handlers clear showingTrackInfo so it is not reshown after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                AlertDialog.Builder builder;
                AlertDialog alertDialog;

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                alertDialog = builder.create();
                dialog = alertDialog;
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears its state only when a
                // fetch is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            Audio525328.this.removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is kept and pinned to the toolbar only when shareVisible; the refresh item is
     * kept only when needRefreshAction, and a deferred animation request is replayed once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem item = null;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Remove share item if it is hidden
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                // Start animation if it was requested before
                // onCreateOptionsMenu() was called
                startRefreshAnimation();
            }
        }
        // Remove refresh action if list cannot be refreshed
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference so no later callback uses it.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist tempPlaylist;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position before re-expanding the playlist so the list
            // returns to the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track: {
                // Scrolls to the current track only while the service plays this playlist and an
                // index is set; otherwise a toast explains there is no current track.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
            }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat menu entries act only when a playlist is loaded.
            case R.id.repeat_mode_off:
                tempPlaylist = playlist;
                if (tempPlaylist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                tempPlaylist = playlist;
                if (tempPlaylist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                tempPlaylist = playlist;
                if (tempPlaylist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            }
                result = true;
                break;
            // Share prefers the service's now-playing text and the current item's shareable uri;
            // without a track it describes the playlist's current item, and if the result is still
            // empty it uses the app name.
            case R.id.share: {
                String description = "";
                result = true;

                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null &&
                        name.length() > 0 &&
                        !name.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ArtworkUtils.getAppName(this, defaultImageRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
            }
                break;
        }

        if (!result) {
            // If we did not handle the event in this class,
            // call the superclass implementation
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * List position and playback state are saved on every pause so restoreListIndex can return to
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list position and player state
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills each section of the track info dialog from the stored texts, hiding heading, divider
     * and text together when a value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        titleView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View headingView;
                    View lineView;
                    TextView textView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by item kind: live streams get stream metadata unless their uri
            // equals lastBadHtml, assets are read from the bundled folder, and other items are
            // fetched over the network. Without a pending item an error toast is posted.
            case PROGRESS_DIALOG:
                final AudioItem item = pendingTrack;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            Audio525328ItemListener listener = new Audio525328ItemListener(this, item);
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // A stream whose uri equals lastBadHtml is not fetched again; the
                            // dialog opens with empty stream details.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        Audio525328TrackInfoCallback listener = new Audio525328TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String assetPath;
                                AssetFileDescriptor fd;

                                assetPath = item.uri;
                                // The asset path is prefixed by the folder, for example
                                // "Audio525328/playlist_11" + "/" + "track.mp3"; an empty folder
                                // leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : "Audio525328/playlist_11";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio525328FallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            NetworkInfoTask task = new NetworkInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio525328ErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(
                        mode == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem =
                        submenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestRingtonePermission; the pending
     * request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                        String[] permissions,
                                        int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return, an expandable playlist is refreshed from the manager's last status: EXPANDED
     * triggers a new expansion and SAVED a reload accepting a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio525328_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info texts and flags so onCreate can rebuild the dialog; the scroll offset
     * is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service at the same time, guarded
     * by the audio binding flags, then registers the three local receivers and refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs even before the connections arrive, showing the idle state until onServiceConnected
        // refreshes again.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, and unbinds both services only when the audio service is bound.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio525328_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are nulled so lookups after restart find the current views, and the refresh
        // animation is collapsed.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged; the text colour is applied
     * either way, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int newTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(newTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, apply the persisted modes, sync the service and refresh the list;
     * LOADED also saves the playlist back. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the previous playlist; true also when the service has no playlist.
                boolean playingTempPlaylist = (audioService != null &&
                                               (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist;

                tempPlaylist = Audio525328_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    if (playingTempPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    // A paused track of the new playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand playlist if it was not found on disk
                expandPlaylist();
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingTempPlaylist = (audioService != null &&
                                               (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist;

                tempPlaylist = Audio525328_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // Update playlist
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingTempPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR_EXPANDING status stops the refresh animation; valueOf throws for a
                // status name that is not a PlaylistStatus constant.
                String statusText;
                statusText = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Audio service event receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                // Preparing shows the new title and resets the position, Stopped resets everything
                // and blanks the title, Playing refreshes the controls, Paused starts the blinker.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows a track, so the no-track
                        // placeholder stays as it is.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    position = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder; a non-empty text received while
                // stopped is replaced by an empty title unless the placeholder is showing.
                String text = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks up to date
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * and it is read from the background thread.
         */
        Audio525328 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = AudioItem.areSame(track, currentItem);
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: a pinned track whose cached file was deleted is
                                // unpinned and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, items still QUEUED are queued again if
                                // they can be cached and are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // record unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and download reconciliation runs;
                    // playback states are left alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only for a completed run that changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
