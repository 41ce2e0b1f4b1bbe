/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, mirrors the bound
 * AudioService in the play/pause buttons, seek bar, time labels and title, and offers per-track
 * context actions such as setting a ringtone, sharing, showing track info and managing cached
 * downloads. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved through the Audio525323_PlaylistManager service, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Player commands mostly go to the service as startService intents, while state flows back through
 * the bound AudioService instance and its STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist.
 */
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every control button and, through the adapter
 * built in refreshTrackList, the row click and row context-menu listener, so all user input
 * arrives in onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio525323 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private boolean cacheBound;
    private Audio525323.CacheRefreshTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean isEnabled = true;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; onStop also
     * uses it to decide whether both connections get unbound.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so a second onStart, or playTrack, does not bind again
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    private boolean playlistExpandable;
    /**
     * Last text handed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string by the broadcast receiver and updatePlayerUi to decide whether the title may
     * be overwritten or blanked.
     */
    private String statusText;
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refreshNeeded is
     * false and the item is removed; showRefreshAction and hideRefreshAction check it before
     * touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved in the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the menu exists.
     */
    private boolean refreshSpinning;
    private AudioCacheService cacheService;
    private Playlist playlist;
    // if >= 0, play the track with this index after connecting to the player service
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheController pendingConnectionTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). fillTrackInfo writes these fields, onPrepareDialog
     * reads them, and onSaveInstanceState/onCreate carry them across recreation so the dialog can
     * be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is on screen; its OK button and cancel listener clear it, and
     * onSaveInstanceState uses it to decide whether to store the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; it is non-null from context action 6 until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track details; cancelling dialog 3 or destroying the activity
     * cancels it and clears the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewHtml; restored from and saved to the instance state under
     * the key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Stays -1 until onCreate fills it from ArtworkUtils.getAppNameResId; the share paths pass it
     * to ArtworkUtils.getAppName for the fallback share text.
     */
    int stationId = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Together with pendingRingtoneType this remembers a ringtone request across the permission
     * dialogs: this one holds the request type 1, 2 or 3 (ringtone, notification, alarm) and -1
     * when nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the track to use once permission is granted, not a
     * RingtoneManager type; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Starting tint for the controls; applyThemeColors replaces it, except when it is asked to use
     * the toolbar theme and no theme resource is found, in which case this value stays.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Toggled by each titleBlinker tick; its value decides whether that tick shows or hides the
     * current time.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; used to show dialogs and toasts after a track-info fetch.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Applies a ringtone, notification or alarm sound for one track once WRITE_EXTERNAL_STORAGE is
     * granted. If it already is, the work runs at once; otherwise the request is parked in the two
     * pending fields and finished in onRequestPermissionsResult, with an explanation dialog first
     * when Android says a rationale should be shown.
     */
    private void requestRingtonePermission(int type, int position) {

        // Stored before any branch so that the dialog listeners and the permission callback, which
        // run later, know which sound type and track to use.
        permissionRequestCode = type;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {

            // Type values follow the context menu group ids: 1 gives TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION, 3 TYPE_ALARM; any other value falls through and does nothing.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The synchronous path is finished, so the pending request is dropped to keep
            // onActivityResult from replaying it.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    // OK - ask for the permission again
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {

                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, so
                                    // onRequestPermissionsResult can map codes 1 to 3 back to the
                                    // sound type.
                                    ActivityCompat.requestPermissions(Audio525323.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel and any other button drop the pending request so
                                    // nothing fires later.
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },

                    // Cancel
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else {
                // Without a rationale the system prompt appears directly, again using the sound
                // type as the request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference whose get() can yield null; the
            // null checks below and across the activity cover that case.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlist is synchronised so the seek bar and title
            // reflect whatever the service is doing right now.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // keep blinking the time
                    startTitleBlink();
                }
            }

            // Playlist hand-over: an empty or absent service playlist gets this activity's list
            // with playback reset to the start; a playlist with the same identity is kept and
            // adopted locally so its current track and state survive; any other playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist loaded = audioService.getPlaylist();
                if (loaded == null || loaded.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(loaded)) {
                    // The service has the playlist we need -- preserve its state
                    playlist = loaded;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(loaded);
                    }
                }

                // A track requested through the AutoPlayTrack intent extra wins over a pending
                // refresh; either one starts playback once and then clears its flag so a reconnect
                // does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn after the sync because the modes may now come from the
            // service playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // On every connection the cache service is pointed at "audio_cache.dat" first and then
            // asked to merge and delete "Audio525323_cache.dat"; the two calls run in that order
            // on each reconnect.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio525323_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping pendingConnectionTask on disconnect keeps a stale controller from outliving
            // the connection.
            cacheBound = false;
            pendingConnectionTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time label between visible and invisible, so paused
            // playback shows a blinking time; the tick does nothing until the label has been
            // looked up.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position into the seek bar and the time label, then reposts itself
            // after 1000 ms only while the service reports playing, so the loop ends on its own
            // after a pause or stop.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 means the service has none; the label shows "0:00" in
                        // that case instead of a formatted time.
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio525323.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static package-level entry points that let code outside the instance reach the private
     * showTrackInfo and reset the fetch-state fields of a given activity.
     */
    static void showTrackInfo(Audio525323 audio, AudioItem item, ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoScroll(Audio525323 audio) { audio.trackInfoScrollY = 0; }

    static void clearTrackInfoTask(Audio525323 audio) { audio.pendingTask = null; }

    static void clearPendingTrackItem(Audio525323 audio) { audio.pendingItem = null; }

    private class AudioServiceReceiverBase {
    }

    /**
     * Receives player broadcasts on the local broadcast manager; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button, stops the blink and zeroes the seek bar
                    // and time so the new track starts from a clean display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time while nothing is playing
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change because the adapter shows per-track
                // playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekTo = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekTo);
                    setCurrentTime(TimeFormat.format(seekTo));
                }
            }

            else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string; a real text is still
                // replaced by "" when the service is stopped and the title is not no_track, which
                // keeps the title blank after playback ends.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null && !statusText.
                            equals(getString(R.string.no_track))) {
                        // Keep the title blank after playback stopped
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }

            else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // PlaylistAdapter.ContextMenuListener interface
    //
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Builds the long-press menu for one row. Each entry's item id is the row position and its
        // group id selects the action in onContextItemSelected (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share); an invalid position yields an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and telephony; the notification, alarm and share
        // entries depend only on their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // PlaylistAdapter.ItemClickListener interface
    //
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one item. With a title, any of album, artist and year are added in
     * parentheses, and the URI follows when the item has a shareable one; without a title the URI
     * alone is used. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)", then the result is put into the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Title (album, artist, year in any combination)
                if (hasAlbum || hasArtist || hasYear) {
                    // Only present parts are joined, each after ", " except the first: artist and
                    // year alone give "Song (Art, 1999)", year alone gives "Song (1999)".
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.hasShareableUri()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    nowPlaying = title;
                }
            }
            else {
                // With no title, the URI stands in; if that is empty too, nowPlaying stays "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * From API 23 (M) writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {

        boolean permitted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * Asks the user to allow writing system settings, needed before a sound can be assigned. The
     * type and track are parked in the pending fields; OK opens the system screen and the answer
     * is handled in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        permissionRequestCode = type;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            // OK - open the system settings screen
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {

                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package name.
                            intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                            startActivityForResult(intent, 50);
                            // The result is handled in onActivityResult()
                            break;

                        default:
                            // Cancel or any other button clears the parked request so a later
                            // settings result does nothing.
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },

            // Cancel
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Validates the request step by step and, if all checks pass, hands the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService. Each failed check shows its own
     * long toast: no external storage, no playlist, no item at the position, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void setAsRingtone(int position, int type) {

        AudioItem item = null;

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE requires telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                            // The work runs in SetRingtoneService; its RINGTONE_SET and ERROR
                            // broadcasts are delivered to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; TYPE_ALARM gives alarm_sound,
     * TYPE_RINGTONE ringtone and TYPE_NOTIFICATION notification_sound.
     */
    private String getRingtoneLabel(int type) {
        int stringId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    // Any other type throws, for example "Invalid type: 99".
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    //
    // UI event handlers
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; its
        // result code is not used, only whether canWriteSettings now passes.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With settings allowed, a parked request continues into the storage permission
                // step using the same type and track position.
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Super still runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by requestRingtonePermission; on a grant
        // the parked track position is applied with the matching RingtoneManager type, and a
        // denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared on every result, granted or not and for any request code,
        // so it can never fire twice.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View source) {

        // Handles the music control buttons; a null source is ignored.
        if (source == null) {
            return;
        }

        final int id = source.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and restarts from position 0, replacing
                // whatever playlist the service held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                // Without a playlist the index sent is 0; PLAYER_TYPE is always 0 on this path.
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        }

        else if (id == R.id.prev) {
            // If this playlist is playing, let the player change the track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            }
            else if (playlist != null) {
                // When the service is playing another playlist, previous and next only move this
                // playlist's cursor and redraw the rows; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            // If this playlist is playing, let the player change the track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click always flips between the two
            // modes and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        // This button cycles through three modes: off, single-track repeat and all-songs repeat.
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    //
    // Context menu item selection handler
    //
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Dispatches long-press actions. The item id carries the track index and the group id the
        // action, so each group case below reads the same index; groups not listed leave processed
        // false and go to super.
        boolean processed = true;
        int trackIndex = item.getItemId();

        // Id -1 means the item has no track index, so the framework handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

            // Ringtone, notification and alarm share one flow: if system settings may be written,
            // go straight to the storage permission step, otherwise ask for the settings grant
            // first; the group number doubles as the type passed on.
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: { // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            // Uses describeNowPlaying, falling back to the app name when its text
                            // is empty, and sends it through an ACTION_SEND chooser as plain text.
                            String nowPlaying = describeNowPlaying(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                    ArtworkUtils.getAppName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // The selected item is parked in pendingItem before dialog 3 opens,
                        // because onPrepareDialog(3) reads it to start the matching fetch task.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Download then play: only cacheable items that are not live streams qualify. A play
            // intent for AudioService, carrying the track index, playlist id, manager prefix,
            // title and a pending reload of the saved playlist, is wrapped in a PendingIntent and
            // given to the cache download so playback can start when the file is ready.
            case 11: { // download into the cache, then play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator because
                        // Android treats PendingIntents that differ only in extras as the same
                        // one, which would reuse an older intent's extras.
                        int requestCode = IdGenerator.next();
                        String title = selected.title;

                        Intent playIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio525323_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
                        }

                        // The reload intent lets the player reload "Audio525323_playlist.json"
                        // through the playlist manager; it is wrapped as its own PendingIntent
                        // with another fresh code.
                        Intent reloadIntent = Audio525323_PlaylistManager.createLoadIntent(this,
                            "Audio525323_playlist.json");
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                        PendingIntent showPlayerIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound the download is requested directly;
                        // otherwise the cache service is started with a DOWNLOAD intent carrying
                        // the same autoplay PendingIntent.
                        if (showPlayerIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selected.uri, false, true, showPlayerIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT",
                                    showPlayerIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same eligibility as above but without autoplay: the bound service queues the URI, or
            // the service is started with AUTOPLAY false.
            case 12: { // download into the cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13: { // cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the track at the given index.
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the pressed row
                // is its current track, so another row's menu cannot pause what is playing.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {

                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {

                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind seeks the current track to 0 when this row is playing, and whenever the cache
            // service is bound also sets the row's cache priority to 0; the rows are redrawn only
            // if one of those changes happened.
            case 18: { // rewind
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getItemUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPriority(playlist.getItemUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletion goes to the bound cache service, or starts it with a DELETE intent carrying
            // the item URI.
            case 19: { // delete from the cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            }

            default:
                processed = false;
                break;
        }

        if (!processed) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    //
    // Activity lifecycle events
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and list, restores saved state, then chooses how the playlist arrives:
        // loaded from the saved file by the manager, built at once from resources, or left to a
        // manager job already running. Ends by fixing volume keys to music, loading the content ad
        // and tinting the controls.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525323_activity_title);

        // The music controls live in a ViewStub and are inflated here before any button lookups,
        // since those buttons belong to the inflated layout.
        ViewStub placeHolder = findViewById(R.id.music_controls);
        if (placeHolder != null) {

            // Displays the music controls LinearLayout
            placeHolder.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking one
            // from the stub.
            placeHolder.setInflatedId(View.NO_ID);
            View controls = placeHolder.inflate();
            if (controls == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a listener.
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

        final ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list is looked up without a null check, so the layout must contain R.id.recycler.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (stationId == -1) {
            stationId = ArtworkUtils.getAppNameResId(this);
        }
        boolean showingTrack;

        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A track-info fetch in progress at save time counts as showing track info, which
            // makes the playlist reload below use a zero age limit.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the bar is not blank before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrack = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A position sent by the launcher in AutoPlayTrack is played once the playlist and the
            // service are both ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // Only when the playlist manager is neither loading nor expanding does the activity start
        // its own load; otherwise it waits for the running job's broadcast.
        if (!Audio525323_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio525323_track_types, R.array.Audio525323_track_files);

            // Load the current playlist
            if (playlistExpandable) {
                // Expandable playlists need the refresh menu item.
                refreshNeeded = true;
                // Reload the saved playlist at once while the track info is shown,
                // otherwise only if it is older than a day
                refreshPlaylistFromFile(!showingTrackInfo && !showingTrack ?
                    86400000L : 0L);
            }
            else {
                // No need to expand playlists containing only file items
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder here is also used to resolve asset paths for track info and is sent
                // to SetRingtoneService.
                expander.folder = "Audio525323/playlist_8";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio525323_track_files,
                    R.array.Audio525323_track_titles,
                    R.array.Audio525323_track_descriptions,
                    R.array.Audio525323_track_types);
                // The shuffle and repeat modes come from preferences so a rebuilt playlist keeps
                // the user's choices.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is the playlist id; expandPlaylist uses the same id.
                tracks.id = getClass().getName();

                playlist = tracks.build();
                refreshTrackList();
            }
        }
        else {
            // Without saved state the expandable flags must be computed here, since the restore
            // branch above did not run.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio525323_track_types,
                    R.array.Audio525323_track_files);
            }

            // If the refresh is already running, show progress in the refresh action.
            if (Audio525323_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Adjust audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call later.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // The current rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing white asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while
        // they are fetched; any other id goes to super.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            // Both closing paths clear showingTrackInfo so a recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes dialog 3 so the next request builds a fresh one; with no task
                        // running the cancel only closes it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown: for id 2 it fills the fields from the
        // trackInfo values, for id 3 it starts the fetch that will later replace dialog 3 with
        // dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is only filled while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) is made of a
                // heading, a divider and a text; all three are shown only for a non-empty value
                // and hidden with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // For a live stream, details are fetched with MetadataLoadTask only when isNewHtml
            // finds the URI different from lastHtml; otherwise the dialog shows the item with
            // empty Shoutcast data straight away.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio525323ItemListener callback = new Audio525323ItemListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Non-stream items read their details from the bundled asset when the item is an
                // asset, and through NetworkInfoTask otherwise.
                pendingItem = item;
                Audio525323TrackInfoCallback callback = new Audio525323TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder joined with the item URI, for
                        // example folder "Audio525323/playlist_8" and URI "a.mp3" give
                        // "Audio525323/playlist_8/a.mp3"; an empty or null folder leaves the URI
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // runnable built from this activity and the item is posted instead.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio525323FallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                NetworkInfoTask task = new NetworkInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch for, a runnable built from this activity is posted to the
            // handler.
            if (handler != null) {
                handler.post(new Audio525323ErrorToast(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stores the track-info dialog state, the title and the refresh flags; onCreate reads them
        // back with the same keys.
        super.onSaveInstanceState(state);

        // The item under fetch is stored only when present, so onCreate sees null when no fetch
        // was running.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type and title for this screen.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525323_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {

        // A white swatch leaves the controls background unchanged; any other colour tints the
        // music controls bar.
        if (primaryColor != Color.WHITE) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    private void applyThemeColors(int contentColor) {

        // -1 means: take the color from the toolbar theme
        if (contentColor == Color.WHITE) {
            // Looks up the toolbar theme; if none is found the text colour stays unresolved and
            // primaryColor keeps its previous value.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = contentColor;
            }
        }
        else {
            primaryColor = contentColor;
        }

        // Play, pause, prev, next, the title and both time labels use primaryColor, while the
        // shuffle and repeat indicators start from iconColor, a themed inactive variant; the
        // indicator methods later switch them to primaryColor when a mode is on.
        iconColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    //
    // AndromoActivity facade overrides
    //
    @Override
    protected void setContentView() {
        // Supplies the layout that AndromoActivity installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base class signals a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the player and cache services, registers the three local receivers and refreshes
        // the controls.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound in one step and only when no bind is active or pending;
        // bindRequested blocks repeats until onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this,
                AudioService.class);
            // PLAYER_TYPE is always 0 here.
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver for messages from the audio service
        if (audioServiceReceiver == null) {
            // The filter also lists TRACK_CHANGED, which the receiver's branches do not handle.
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and nulls the field, so a start/stop cycle never registers a receiver
            // twice.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for incoming intents from the ringtone setter service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for incoming intents from the playlist manager service
        if (playlistReceiver == null) {
            IntentFilter pmf = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmf.addAction("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmf.addAction("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmf.addAction("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmf.addAction("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.ERROR");
            pmf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, pmf);
            }
        }

        // Refreshes the controls from whatever service is already bound; a fresh bind refreshes
        // them again in onServiceConnected.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist is checked against the manager's status:
        // EXPANDED starts another expansion, SAVED reloads the file when it is older than a day,
        // and other states do nothing.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio525323_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The saved playlist is replaced if it is older than a day
                refreshPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The first fully visible row is saved on every pause so refreshTrackList can scroll back
        // to it.
        super.onPause();
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would race with this save.
        if (playlistExpandable &&
            !Audio525323_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
        }

        // A running cache refresh is cancelled because it reads activity fields that onStop
        // changes.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together under serviceBound; the flags are reset so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Don't receive any more broadcasts
        if (audioServiceReceiver != null) {
            // Receivers are removed and their fields nulled so onStart registers fresh ones and no
            // broadcast reaches a stopped activity.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are looked up again on the next
        // start.
        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A pending track-info fetch is cancelled before super runs, and the service reference is
        // dropped with it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // The share action stays always visible when enabled; otherwise it is removed from the
        // menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it; a progress request made before
        // the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ticks the submenu entry that matches the current shuffle mode; anything other than
        // SEQUENTIAL ticks the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default choice, so any repeat mode other than ONE_TRACK and
                // ALL_TRACKS ticks the off entry.
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items left with processed false, including both shuffle entries, are also passed to
        // super.
        int itemId = item.getItemId();
        boolean processed = false;

        switch (itemId) {

            case R.id.goto_current_track:
                // Jumps to the playing row only when the service holds this playlist and it has a
                // current index; otherwise it shows the no_current_track toast.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
                    trackList.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;

            // Refresh saves the scroll position first so the rebuilt list can return to it, then
            // starts a new expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist; with none, the item is left to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share: {

                String nowPlaying = "";

                // Share prefers the service's now-playing text (skipping the no_track string) plus
                // the current item's shareable URI, then the local playlist's current item, and
                // finally the app name, so the sent text is never empty.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeNowPlaying already wraps its result in listening_to.
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                        ArtworkUtils.getAppName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop goes to whichever playlist the service is playing and is marked handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    private void refreshPlaylistFromFile(long maxAgeMillis) {
        // Asks the playlist manager to load "Audio525323_playlist.json" if it is younger than
        // maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // second starts an expansion.
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.action.LOAD", null,
            this, Audio525323_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
            "Audio525323_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio525323_PlaylistManager.class);
        // Builds a playlist from the folder, modes and id but without tracks, and passes it as a
        // template through the manager's static pending slot together with the resource array ids
        // of the track data.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525323/playlist_8";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template is set before startService so the manager can find it when the EXPAND
        // intent is handled.
        Audio525323_PlaylistManager.setPendingPlaylist(expander.build());
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio525323_track_files);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio525323_track_titles);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio525323_track_descriptions);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio525323_track_types);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
            "Audio525323_playlist.json");
        // The manager is told to save after expanding, so the next start can load the file instead
        // of expanding again.
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, calls
        // hideRefreshAction.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The playlist goes through the manager's static pending slot before the SAVE intent
        // starts, the same hand-over expandPlaylist uses.
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.action.SAVE", null,
            this, Audio525323_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
            "Audio525323_playlist.json");
        Audio525323_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        // Points the list at the current playlist, creating the adapter on first use, restores the
        // saved scroll row, then runs any pending autoplay once both the playlist and the service
        // exist.
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            // The activity is passed three times: once as the context and once for each listener
            // interface.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio525323));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist": a service paused on this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when the condition fails, so it never
                // fires later.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh nothing plays; refreshPending is then left unchanged.
                if (!refreshPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private void restoreScrollPosition() {
        // Activity-private preferences hold the last saved first-visible row; 0 is used when none
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (trackLayoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Playback state and current index are stored next to the scroll row;
                        // commit writes synchronously before the pause finishes.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        // Marks the index as current and, when the adapter has an item there and a service exists,
        // gives the service this playlist and starts that track from the beginning.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // Without a live binding the same intent is used to bind, and the UI update is left to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view to show progress; without the item the request is
        // parked in refreshSpinning.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Show it once the options menu is created
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void attachPlaylistToService(Playlist newPlaylist) {
        // Gives a newly loaded playlist to the service while keeping its current track. If the
        // service holds a different object of the same identity, the index of the service's
        // current item is found in the new list, first by item and then by URI; a playlist with
        // another identity stops the method.
        if (audioService != null && newPlaylist != null) {
            Playlist loaded = audioService.getPlaylist();
            if (loaded != null) {
                // Callers set the playlist field to newPlaylist first, so this compares the
                // service's playlist with the new one itself.
                if (!loaded.equals(playlist)) {
                    if (!loaded.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = loaded.getCurrentIndex();
                    // The service playlist's index is trusted only when its item matches the item
                    // the service reports as current; otherwise the item is located in the new
                    // list. Example: the service plays "b.mp3" at index 3 and the new list has it
                    // at 5, so index 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever it held a playlist, so
                // the new list shows the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcast;
        // Shoutcast details are used only when metadata is present and is not the object returned
        // by ShoutcastInfo.empty().
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line, for example
            // "Radio" then "Song"; otherwise only the item title is used.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online or offline by status (non-zero is online), current and unique
            // listeners, peak listeners, max listeners and bitrate.
            shoutcast = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared to "", so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // The fetch state is cleared at once, and the dialog swap is posted to the handler because
        // it must run on the activity's thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed so the next fetch prepares a fresh
                    // one; the scroll offset resets before dialog 2 shows.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void resetProgressDisplay() {

        // Resets the seek bar and current time to zero, looking the seek bar up if its cached
        // reference was dropped.
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service exists, this activity has a playlist and the service's playlist
        // has the same identity; many UI paths depend on this check.
        return (audioService != null && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setCurrentTime(String timeStr) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The playing flag only counts when the service is playing this activity's playlist;
        // otherwise the play button shows.
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {

            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            // Starts titleBlinker, whose ticks toggle the current time label.
            titleBlinker.start();
        }
    }

    private void resetTitleBlink() {
        // Stops the blinker and leaves the label visible, which is only possible once the label
        // has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            // Stop the blinking timer
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the receivers still
        // see the latest title.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single Toast is created lazily and reused with new text, so messages replace each
            // other; empty or null text is ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Defaults to SEQUENTIAL; valueOf throws IllegalArgumentException if the stored name
            // is not a ShuffleMode constant.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        // The fallbacks (playlist, then service, then SEQUENTIAL) apply only when loadShuffleMode
        // returns null, which happens when the preferences object is null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {

            int color;

            // SEQUENTIAL is drawn with the inactive iconColor and SHUFFLE with primaryColor, so
            // the icon looks lit while shuffle is on.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {
            // Shuffling the local list reorders it right away.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist loaded = (audioService != null ? audioService.getPlaylist() : null);

        if (loaded != null) {
            loaded.shuffleMode = mode;
            // The service's list is shuffled only when it is a different object from the local
            // one, so a shared list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !loaded.equals(playlist))) {
                loaded.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The choice is persisted so getShuffleMode returns it after a restart; toasts
                // only appear for button presses, since the menu passes null.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Defaults to OFF; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {

            int color;

            // OFF uses the plain icon in the inactive colour; ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, both in primaryColor.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // Set the mode on both the audio service and the playlist
        if (audioService != null) {
            // The service gets the mode through setRepeatMode, the local playlist through its
            // field; then the indicator is redrawn and the mode persisted.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, so read-only or missing storage blocks setting a
        // sound.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // OK and Cancel share one click listener, which is why the listeners switch on the button
        // value; back or outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
            builder.create().show();
    }

    //
    // Path to cache items
    //
    private static boolean isFileCached(Audio525323 activity, String fileName) {

        boolean found = false;

        // Needs a bound cache service and a non-empty name; the file path comes from the service
        // and only its existence is checked.
        if (activity.cacheService != null && fileName != null && fileName.length() > 0) {
            File fullyQualified = new File(activity.cacheService.getItemPath(fileName));

            if (fullyQualified.exists()) {
                found = true;
            }
        }

        return found;
    }

    private boolean isNewHtml(String html) {
        // A null URI is never new; otherwise any value differing from lastHtml counts as new.
        return (html != null && !html.equals(lastHtml));
    }

    private void updatePlayerUi() {

        // The seek bar is looked up again on each call, since onStop nulls the field.
        if ((progressBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when no title is shown or
                    // it is the no_track string, so an error or custom title is kept.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionStr;

                    if (position != -1) {
                        progressBar.setProgress(position);
                        positionStr = TimeFormat.format(position);
                    }
                    else {
                        progressBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);

                    int duration = audioService.getDuration();
                    String durationStr = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTime(durationStr);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while the service is playing.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                // The listener is set again on each refresh; user drags seek the service only
                // while it still plays this playlist, and the time label follows the thumb either
                // way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service or another playlist playing, the controls are disabled and reset
                // to zeros with the no_track title, and the rows redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //
    // Broadcast receiver for ringtone-setting results
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Broadcast receiver for playlist manager
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // A loaded playlist replaces the local one and keeps the stored modes. playingSame is
            // computed before the swap, so the service is updated when it held no playlist or one
            // with the old playlist's identity.
            if ("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Pass the new playlist to the service if it plays this playlist or none
                boolean playingSame = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio525323_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Attaching runs before the list refresh so the service's current track is
                    // marked in the new list before the rows are drawn.
                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the file right away.
                    savePlaylist();

                    // Besides the identity-based attach above, a service found playing the old
                    // playlist gets the new instance directly.
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // keep blinking the time
                            startTitleBlink();
                        }
                    }
                }
            }

            else if ("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, the tracks are expanded from the resources
                // instead.
                expandPlaylist();
            }

            else if ("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as for a loaded playlist, without saving here because
                // expandPlaylist asked the manager to save after expanding.
                boolean playingSame = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio525323_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The refresh progress stops whether or not a playlist came back.
                hideRefreshAction();
            }

            else if ("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the refresh progress.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Refresh the cache status of the playlist items according to the settings
    // and the state of the player
    //
    final class CacheRefreshTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it must be assigned before
         * execute.
         */
        Audio525323 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Works on a background thread, so every step checks isCancelled and the result is a
            // Boolean telling onPostExecute whether any cache entry changed.
            Playlist current = activity.playlist;
            boolean itemUpdated = false;

            if (current != null && activity.cacheService != null) {
                // Cache enabled and auto download flags from CachePolicy drive the pin and queue
                // decisions below.
                boolean cacheAllowed = CachePolicy.isCacheEnabled();
                boolean autoRemove = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The currently playing item matters only when the service holds this
                    // playlist; otherwise AudioItem.empty() stands in.
                    AudioItem currentlyPlaying = (playlistPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    int lastIndex = activity.playlist.size();
                    for (int n = 0; n < lastIndex && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentlyPlaying = AudioItem.areSame(item, currentlyPlaying);

                        if (activity.cacheService.isItemPresent(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A pinned entry is unpinned when caching is off or its file no longer
                            // exists.
                            if (cacheItem.pinned) {
                                if (!(cacheAllowed && isFileCached(activity, cacheItem.fileName))) {
                                    activity.cacheService.setItemPinned(url, false);
                                    itemUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unpinned entry is pinned when its file exists
                                // and caching is allowed, otherwise reset to NONE.
                                if (cacheAllowed && isFileCached(activity, cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                itemUpdated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto download enabled, a QUEUED entry is queued again, but only
                            // for cacheable items that are not live streams.
                            if (autoRemove && state == CacheItem.CacheState.QUEUED) {
                                // Don't queue live streams
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playlistPlaying || !isCurrentlyPlaying)) {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the current item of this playlist.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                itemUpdated = true;
                            }
                        }

                        // Change the status of the current item according to the player state
                        if (playlistPlaying && isCurrentlyPlaying) {
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is skipped
                            // and does not count as a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            itemUpdated = true;
                        }
                    }
                }
                else {
                    // Without a service only the pin and DOWNLOADED rules apply; items that need
                    // no change are skipped so they do not count as updates.
                    int lastIndex = activity.playlist.size();
                    for (int n = 0; n < lastIndex && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.isItemPresent(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                if (cacheAllowed && isFileCached(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && isFileCached(activity, cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            itemUpdated = true;
                        }
                    }
                }
            }

            // The Boolean result is autoboxed, which onPostExecute unboxes.
            return itemUpdated;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // Rows are redrawn only for a run that was not cancelled, changed something, and still
            // has a list.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
