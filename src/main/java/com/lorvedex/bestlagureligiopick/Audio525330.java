/*
 * Drives a playlist screen for audio tracks: it lists the tracks in a RecyclerView, sends play,
 * pause, stop, skip and seek commands to AudioService as start intents, and mirrors the service's
 * state back into the seek bar, time labels, title and play/pause buttons. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers. onStop saves
 * an expandable playlist when the manager is idle, unbinds when bound and unregisters the
 * receivers, so service-dependent paths test audioService for null first. The playlist is either
 * built straight from resource arrays in onCreate or loaded and expanded by
 * Audio525330_PlaylistManager, whose broadcasts swap in the new Playlist and pass it to the
 * service. Shuffle and repeat modes are kept in shared preferences, and context-menu actions cover
 * the track-info dialogs, sharing, caching and setting ringtones once the write-settings and
 * storage permissions are held.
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
 * The activity is its own click listener for the control bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this same instance three times
 * when it creates the adapter, so the adapter's callbacks land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio525330 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Basic UI resources
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and attached to recyclerView. saveListState reads the first fully
     * visible row from it and stores it under listIndex, and restoreListPosition scrolls it back
     * to that row whenever refreshList rebuilds or rebinds the adapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means unset, which onCreate replaces with ArtworkUtils.getAppNameResId. The value is
     * later passed to ArtworkUtils.getAppName to build the default share text when no track text
     * is available.
     */
    int themeColor = -1;
    /**
     * Ringtone action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * -1 none. The same number is used as the permission request code, so
     * onRequestPermissionsResult maps the code straight back to the RingtoneManager type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending ringtone action applies to; set together with pendingPermissionType
     * and reset to -1 on cancel, denial or completion.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Data and services
    private Playlist playlist;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays null until the
     * binding completes and is set back to null in onDestroy, which is why the controls, receivers
     * and menu handlers check it before every use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. When it is null, the download and delete actions fall
     * back to starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Process-local broadcast manager obtained in onCreate; onStart registers the receivers on it
     * and onStop unregisters them, so broadcasts only reach this screen while it is started.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null check in onStart
     * keeps a receiver from being registered twice, and onStop sets it back to null after
     * unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Track accent color. Can be the theme color or a custom color
    private int accentColor = -1 & 0xDFFFFFFF;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it from the live dialog, onCreate restores it, and onPrepareDialog scrolls back to it, so a
     * recreated dialog reopens at the same place; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Tint for inactive indicators such as shuffle off and repeat off. applyTheme derives it from
     * accentColor through ThemeUtils.getInactiveColor when the theme defines a toolbar theme;
     * otherwise it is equal to accentColor.
     */
    private int tintColor = -1 & 0xDFFFFFFF;
    /**
     * Last toolbar color delivered to onToolbarSwatchReady, used as the background of the music
     * controls bar; -1 deliveries leave it unchanged.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; while
     * false, playTrackAt binds again after starting playback.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart from issuing a second bindService while one is already in flight; onStart and
     * playTrackAt set it, onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Callbacks for the AudioService binding. On connect the activity adopts the service's
     * playlist when the service already holds the same playlist, or gives the service its own
     * playlist when the service has none, then carries out any auto-play request that was waiting
     * for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Unwraps the service instance carried by the binder; updateSeekBar runs right away so
            // a track already playing or paused shows its position and title as soon as the screen
            // binds.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Blink the current time if paused
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Nothing is exchanged until both sides exist; when onCreate has not yet produced a
            // playlist, refreshList later handles auto-play instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service is already playing this playlist, the activity switches to
                    // the service's instance, so both sides share one object and the list
                    // highlights the service's current track and order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Start using the service's playlist
                        playlist = servicePlaylist;
                        // Clears startPosition and the pending resume flag, as playTrackAt also
                        // does before a new play command.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Update the adapter's data set
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // AudioService has no playlist (or an empty one). Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
                // consumed once and reset to -1, and autoPlayPending is cleared, so a later
                // reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // Don't do it again
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without a specific track, a pending auto-play starts from row 0.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redraws both indicators from the saved shuffle and repeat preferences now that the
            // service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Callbacks for the cache service binding. On connect it selects the shared cache file and
     * then merges this screen's own cache file into it, passing both names through unchanged.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525330_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A disconnect also drops the controller reference held in cacheConnection.
            cacheConnection = null;
        }
    };
    private AudioCacheController cacheConnection;
    /**
     * Looked up afresh by updateSeekBar and set to null in onStop, so position broadcasts arriving
     * between stop and the next updateSeekBar leave the bar untouched.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches checked both when the context menu is built and again when its selections
     * are handled; all start enabled, and shareMenuEnabled separately controls the share item in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; each blinker tick applies it to currentTimeView and then
     * flips it.
     */
    private boolean timeVisible = false;
    // Toggles the current time view on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applying the phase before inverting it makes successive ticks alternate between
                // visible and invisible; stopBlinking forces VISIBLE afterwards so the label is
                // never left hidden.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Last text passed to setTrackTitle. It is kept apart from the view so it can be saved in the
     * instance state and compared with the no_track string by updateSeekBar and the service
     * receiver.
     */
    private String statusText;
    /**
     * Created on the thread that constructs the activity, so runnables posted from track-info
     * callbacks run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource track types make the playlist expandable. Such a playlist is loaded
     * or expanded by the playlist manager, saved in onStop and reloaded in onRestart instead of
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to be played once both the playlist and the service are available; onCreate
     * starts it false and both auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be up; cleared by its OK button or by
     * cancelling, and saved so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * One reusable toast, so quick successive mode changes replace the shown text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Section texts of the track-info dialog, filled by showTrackInfo and the saved state;
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means dialog 3 has work to do; it is
     * saved as GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task fetching the info; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream URI in isNewBadHtml; restored from and written to the instance
     * state under the same key.
     */
    volatile String lastBadHtml;
    /**
     * Refresh item of the options menu, or null when the menu has not been created or the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;

    private static boolean enabled = true;

    /**
     * Shared checker used by isParentReachable to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once by
     * refreshList or by the service connection, whichever can act first.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service once per second while it plays. It reposts itself only while isPlaying()
     * is true, so a pause ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position yet; the bar is still given -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title it appends the non-empty artist, album and year
     * in parentheses, comma-separated, then the URI when it is shareable: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". Without a title it uses the URI alone,
     * and a null item gives an empty string; the result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artistCopyright = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches only insert a ", " between parts that are both present, so
                // no leading or doubled commas appear for any mix of missing fields.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added only for items that report a shareable URI, separated from the
                // title by one space.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                artistCopyright = title;
            } else {
                // An untitled item with no URI leaves the argument empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    artistCopyright = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, artistCopyright);
    }

    /**
     * Second step of the ringtone flow, after write-settings access: makes sure
     * WRITE_EXTERNAL_STORAGE is held, then maps type 1, 2 or 3 to the matching RingtoneManager
     * type for setAsRingtone. When the permission is missing it shows a rationale dialog or asks
     * the system directly, using type as the request code, and returns; onRequestPermissionsResult
     * then finishes with pendingTrackIndex.
     */
    private void requestSavePermissionThenSet(final int type, final int index) {
        // Stored first so the asynchronous dialog and permission callbacks can find the request
        // later.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path runs when the user has denied the permission before; OK asks the
            // system again, while Cancel, any other button or dismissing the dialog abandons the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    default:
                                    // default falls through into the negative case, so any button
                                    // other than OK clears the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is the request code, matching
                                        // cases 1 to 3 of onRequestPermissionsResult.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio525330.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                }
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            // No rationale needed: ask the system straight away and let onRequestPermissionsResult
            // carry on.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission already held: act at once. A type outside 1 to 3 does nothing here but still
        // clears the pending fields below.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds: one day in the usual case and 0 from onCreate when track info is involved. The
     * result comes back as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which starts a
     * fresh expansion.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent =
                new Intent("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.action.LOAD", null, this,
                        Audio525330_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525330_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * End point of a track-info fetch, which may be reached from a background callback. It clears
     * the task bookkeeping at once, then on the handler's thread removes progress dialog 3, fills
     * the trackInfo fields from the item and the stream metadata, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // UI work is posted rather than done inline so that a caller on a background thread never
        // touches dialogs directly.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // No metadata (null or the empty marker): only the item title is shown and the
                    // metadata section stays empty. With metadata, the stream's current song
                    // follows the title after a blank line, and status, listener counts and
                    // bitrate form the metadata section, one per line.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Break up the text
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are never known on this path, so onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-level static accessors that let other classes in the package reach these private
     * members and methods through an activity reference.
     */
    static void showTrackInfo(Audio525330 audio, AudioItem item, ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio525330 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio525330 audio) {
        audio.trackInfoTask = null;
    }

    static void clearPendingTrackItem(Audio525330 audio) {
        audio.pendingTrackInfoItem = null;
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional message. Lists are
     * shuffled only when the new mode is SHUFFLE; switching to SEQUENTIAL only sets the mode field
     * on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playerPlaylist;
        // Activity/browser-selected playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // AudioService playlist
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When equals reports the service list as the activity's, the shuffle already done
                // above covers it and it is not reordered a second time.
                if (playlist != null) {
                    // Only shuffle the service's playlist if it isn't the same as ours
                    if (!playerPlaylist.equals(playlist)) {
                        playerPlaylist.shuffle();
                    }
                } else {
                    // No activity playlist. Always shuffle the service's playlist.
                    playerPlaylist.shuffle();
                }
            }
        }
        // The indicator reflects the requested mode even when neither playlist exists, because the
        // mode is still saved.
        updateShuffleIndicator(shuffleMode);

        // Persist this change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is already stored when
                // getShuffleMode next reads the preference.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode reload the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView =
                findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while the activity playlist's field is set
     * directly; the indicator and the REPEAT_MODE preference follow, then the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // AudioService repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Activity/browser-selected playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ by tint only; ONE_TRACK switches
     * to the repeat-one icon with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    // The accent-color filter applied last is the one that stays in effect for
                    // ALL_TRACKS.
                    repeatView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether a live stream's metadata should be fetched; a null URI returns false.
     */
    private boolean isNewBadHtml(String newBad) {
        boolean isNew = false;
        if (newBad != null && !newBad.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back presses and outside
     * touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. The argument is ANDed with
     * isCurrentPlaylistPlaying, so while the service plays another playlist this screen always
     * offers play. Buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying &= isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * First step of the ringtone flow where WRITE_SETTINGS must be granted by the user: after
     * confirmation it opens the system screen that manages that access for this package with
     * request code 50. onActivityResult resumes the stored type and index if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestedType, final int index) {
        pendingPermissionType = requestedType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the intent to set the permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                };
        // Dismissing the dialog without a choice drops the pending request just like Cancel.
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Null or empty text is ignored so callers can pass an absent message.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // The toast is created once with empty text and reused for every later message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The total time view is found lazily and cached until onStop clears cached views; a missing
     * view is skipped silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets accentColor from the argument, or with -1 from the toolbar theme's text color (left
     * unchanged when no toolbar theme exists), derives tintColor from it, then tints play, pause,
     * previous, next and the title and time labels with the accent and both indicators with the
     * inactive tint. onCreate calls it with -1, and onToolbarSwatchReady calls it again with the
     * swatch color.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getAttrResourceId(this,
                            R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor =
                        (ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId)));
            }
        } else {
            this.accentColor = themeColor;
        }
        tintColor = this.accentColor;
        // The toolbar theme is looked up again because the inactive tint depends on it for both
        // the -1 and the explicit-color cases.
        int toolbarThemeId =
                ThemeUtils.getAttrResourceId(this,
                        R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch active modes to the accent.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Validates the request and hands the work to SetRingtoneService: external storage must be
     * mounted, a playlist must exist, the row must be valid and the item must not be a live
     * stream, and a ringtone (not notification or alarm sound) also needs telephony. Each failed
     * check shows a long toast naming the problem.
     */
    private void setAsRingtone(int position, int RingtoneManagerType) {
        // The ringtone file is written to external storage
        if (isExternalStorageMounted()) {
            // The file is written to external storage, so nothing else is checked while storage is
            // unmounted.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // No ringtone on a phone without telephony
                        if (!hasTelephony() &&
                                RingtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                            // A device without a phone radio cannot use a ringtone, but
                            // notification and alarm sounds still go ahead.
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Fire up the service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its result arrives at SetRingtoneReceiver.
                            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE",
                                    RingtoneManagerType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(RingtoneManagerType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(RingtoneManagerType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The current time view is cached on first use; it is also what the blinker and stopBlinking
     * act on.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the analytics event name "audio_event".
     */
    private static String getEventName() {
        String string = "Audio".toLowerCase() + "_event";
        return string;
    }

    /**
     * Plays one row: makes it current in the activity playlist, gives the whole playlist to the
     * service and sends the service's play action with TRACK_INDEX. The item is read through the
     * adapter, so nothing plays before refreshList has created the adapter, when the row is empty,
     * or before the service is connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Set the AudioService playlist in case shuffling
            // isn't on for both lists
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar look the view up again and overwrite
            // the title with the service's now-playing text.
            titleView = null;
            // If the binding has been lost, bind again with the same intent and let
            // onServiceConnected refresh the controls; otherwise refresh them now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types below.
     */
    private String getRingtoneTypeName(int RingtoneManagerType) {
        int type = -1;
        switch (RingtoneManagerType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + RingtoneManagerType);
        }
        return getString(type);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text still survives
     * in the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and a file exists at
     * the path the service reports for it.
     */
    private boolean isCachedFilePresent(String localFilename) {
        return audioCacheService != null && localFilename != null && localFilename.length() > 0
                && new File(audioCacheService.getItemPath(localFilename)).exists();
    }

    // Makes the service use the newly loaded playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service plays a different Playlist object that is the same logical playlist,
        // the new list's current index is moved onto the service's current track, e.g. service row
        // 3 now found at row 5 makes row 5 current. A service list for another playlist returns
        // early and leaves the service alone; otherwise the new list takes the service's playback
        // state and replaces its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds the activity's own object, the index work is skipped and
                // only the state and hand-over below apply.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is reused when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state copy runs whenever the service had a playlist, including the service
                // holding our own object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Publishes a playlist built from an expander with folder, modes and class name as id but no
     * tracks added here, then asks the playlist manager to expand the tracks from the four
     * resource arrays and save the result to the JSON file. Refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525330_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525330/playlist_13";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager reads this static slot when it expands, so it must be set before the service
        // is started.
        Audio525330_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525330_track_files);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525330_track_titles);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525330_track_descriptions);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525330_track_types);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525330_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, this only records the request for onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the saved scroll
     * position, then handles auto-play once the service is known. An AutoPlayTrack row plays only
     * when the service is stopped, or paused on another playlist, so a running session is not
     * interrupted; the request is dropped either way. Otherwise a pending auto-play starts row 0
     * under the same rule.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio525330));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or (paused and on a
                // different playlist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; list position and current track
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and because getSavedRepeatMode supplies OFF as its default, the
     * playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value with a SEQUENTIAL default, then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name does not match a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name does not match a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service is bound and holds the same playlist as this
     * screen, whether playing, paused or stopped; controls and broadcasts use it to ignore another
     * playlist's playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so it counts as available.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu expands it once the item is created.
     */
    private void showRefreshAction() {
        boolean notReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            notReady = false;
        } else {
            notReady = true;
        }
        startProgressWhenReady = notReady;
    }

    /**
     * Collapses the action view and cancels any deferred request, so a menu created later does not
     * show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resynchronizes the control bar with the service. For this playlist with a loaded track it
     * sets the bar's maximum and progress from the service, fills both time labels, restarts the
     * one-second polling while playing and attaches a seek listener. Without a service or for
     * another playlist it disables the bar, zeroes the labels, shows no_track, stops blinking and
     * redraws the list.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A bound service with this playlist but no track gets an enabled bar at 0 with the
            // labels untouched.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never shown or reads no_track, so an
                    // error message or a newer title stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position yet and is shown as 0:00, as is a duration of -1 below.
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the old one. Only user drags seek,
                // and only while the service still holds this playlist; the label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returning here skips the reset below, which is meant only for the no-service or
                // other-playlist case.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so rows drop any playing-state highlight.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the activity playlist through the manager's static slot, then asks the manager
     * service to save it to the JSON file; the slot must be filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.action.SAVE",
                null, this, Audio525330_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525330_playlist.json");
        Audio525330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs currentTimeView to be known. The label is forced visible so a blink stopped in its
     * hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
     * played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        String AnalyticsName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();

    }

    /**
     * Group ids encode the action and item ids carry the row index, and onContextItemSelected
     * reads both back. Track info (group 6) is offered only when the row has an item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioItem = playlist.getItem(i);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, i, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                contextMenu.add(1, i, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            contextMenu.add(2, i, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, i, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, i, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics title, read from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String AnalyticsActivityTitle =
                this.getString(R.string.Audio525330_activity_title);
        return AnalyticsActivityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String AnalyticsActivityType = "Audio";
        return AnalyticsActivityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detailActivity = false;
        return detailActivity;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = appHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is pending, the flow continues with the storage permission step; otherwise the pending
     * request is dropped. The superclass always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Return from Write Settings screen
            if (canWriteSettings()) {
                // Permission granted. Continue a pending request.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSavePermissionThenSet(pendingPermissionType,
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons; null views and unknown ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play always hands the activity playlist to the service and starts at the playlist's
        // current index, or 0 without a playlist, with PLAYER_TYPE 0.
        if (id == R.id.play) { // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                startService(intent);
                String AnalyticsName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) { // Pause
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) { // Stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) { // Skip backward
            // While the service holds this playlist, skips go to the service; otherwise only the
            // activity playlist's current index moves and the list is redrawn to show it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) { // Skip forward
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) { // Toggle shuffle
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) { // Toggle repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles the context menu built in onCreateItemContextMenu, switching on the group id with
     * the row index as item id. Groups 1 to 3 start the ringtone flow, 4 shares, 6 opens the info
     * progress dialog, 11 to 13 and 19 drive the cache, 14 to 18 control playback; other groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        // -1 is not a row index, so such items are left to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);
        Intent intent;
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Check for Settings.System.WRITE_SETTINGS
                    if (canWriteSettings()) {
                        // With write-settings access the flow skips straight to the storage
                        // permission step.
                        requestSavePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Rows outside the playlist give no item and show an error toast.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String artistCopyright = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the app name wrapped in
                            // listening_to.
                            if (artistCopyright.length() == 0) {
                                artistCopyright =
                                        getString(R.string.listening_to,
                                                ArtworkUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    artistCopyright);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item before showDialog lets onPrepareDialog for dialog 3
                        // start the matching fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that cannot be cached are skipped without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this row through AudioService once the
                        // download finishes, carrying the playlist id, the manager's action
                        // prefix, the title and a nested PendingIntent for reloading the saved
                        // playlist. Each PendingIntent gets a fresh IdGenerator request code so
                        // one does not replace the other.
                        int previousTrackRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent =
                                new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY", null, this,
                                        AudioService.class);
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", position);
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525330_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent =
                                Audio525330_PlaylistManager.newLoadIntent(this,
                                        "Audio525330_playlist.json");
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent
                                        .getService(this, IdGenerator.next(),
                                                playlistLoadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, previousTrackRequestCode,
                                        intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (audioCacheService !=
                                    null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            String AnalyticsName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Plain download without auto-play, by direct call or by intent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                            intent.putExtra(
                                    "com.lorvedex.bestlagureligiopick.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
                playTrackAt(position);
                String AnalyticsName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            case 16: // Pause
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Other rows, or the current row without the cache service, only reset their
                    // cache priority, and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // This track is the current one. Reset it to the beginning.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting uses the bound service when available, else a DELETE intent
                        // naming the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls, list and theme, restores dialog and refresh state from a saved bundle,
     * then obtains the playlist. A non-expandable playlist is built at once from resources; an
     * expandable one is requested from the playlist manager, which loads it and expands on a miss.
     * When the manager is already busy nothing new is requested and only the refresh state is
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525330_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its layout instead of overriding it.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView =
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor is only set here when still unset.
        if (themeColor == -1) {
            themeColor = ArtworkUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the values under the keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved pending item means a fetch was interrupted by recreation; it removes the age
            // limit on the playlist load below.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the resources decide whether the playlist is expandable.
        if (!Audio525330_PlaylistManager.isLoadingOrExpanding(this)) {
            // Look for any track types, which will mean the playlist is
            // expandable
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio525330_track_types,
                            R.array.Audio525330_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; limit its age unless track info is being shown
                long maxAge = !gettingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                // maxAge is 86,400,000 ms (one day) normally, and 0 while track info is pending or
                // shown.
                requestPlaylistLoad(maxAge);
            } else {
                // Never expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio525330/playlist_13";
                // Built from the resource arrays with no service round trip and shown at once.
                expander = expander.addTracks(this,
                        R.array.Audio525330_track_files,
                        R.array.Audio525330_track_titles,
                        R.array.Audio525330_track_descriptions,
                        R.array.Audio525330_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // Display the tracks
                refreshList();
            }
        } else {
            // Playlist is currently being loaded, expanded, or saved
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; a fresh start derives them from the
                // resources.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio525330_track_types,
                                R.array.Audio525330_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the refresh progress if the playlist is being expanded now
            if (Audio525330_PlaylistManager.isExpanding(this)) {
                // Expansion in progress shows the refresh progress now or when the menu is ready.
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ad
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyTheme use the toolbar theme's text color until the swatch color arrives.
        applyTheme(-1);
    }

    /**
     * Managed dialog ids: 2 is the track-info dialog, whose content view is kept in trackInfoView,
     * and 3 is an indeterminate progress dialog shown while info is fetched. Cancelling dialog 3
     * cancels the task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Stop fetching the track info (user backed out of dialog)
                        if (trackInfoTask != null) {
                            // Cancelling with interruption stops the background fetch; removing
                            // the dialog makes the next showDialog(3) create and prepare it anew.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar with the share icon, or removed when disabled.
     * The refresh item is kept only when needRefreshAction is set, and progress requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The menu item must be known before showRefreshAction can expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding itself is done in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items it does not consume go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, unless it reads no_track, plus its
            // current item's shareable URI; without a service track it uses the activity
            // playlist's current item, and with neither the app name.
            case R.id.share: {
                String type = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        type = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (type.length() > 0) {
                            type += " ";
                        }
                        type += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    type = buildNowPlayingText(audioItem);
                }
                // Use default text if nothing is playing
                if (type.length() == 0) {
                    type =
                            getString(R.string.listening_to,
                                    ArtworkUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, type);
                startActivity(intent);
                result = true;
                break;
            }
            // The list position is saved first because the expansion rebinds the adapter and
            // refreshList restores that position.
            case R.id.refresh:
                // Save the current list position
                saveListState();
                // Expand the playlist again
                startPlaylistExpand();
                String AnalyticsName = getEventName();
                String Name = getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.goto_current_track:
                // Scrolls only when the service holds this playlist and has a current row.
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Submenu entries pass a null message, so no toast appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries need a playlist; without one result stays false and the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedForConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the title, falling back to
     * track_has_no_title, and shows each of artist, album, year, metadata and description with
     * heading and divider only when its text is non-empty. For 3 it starts the fetch suited to the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Content is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set up the dialog
                    TextView textView =
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle
                                .length() > 0 ? trackInfoTitle : getString(
                                R.string.track_has_no_title));
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast metadata
                    heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the description is laid out;
                                // scrolling earlier could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The pending item is captured once so the branches below work on the same value.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Does this URI require an update?
                        if (isNewBadHtml(audioItem.uri)) {
                            // A live stream whose URI counts as new gets a metadata fetch;
                            // otherwise the dialog opens with the empty marker and shows only
                            // title and description.
                            pendingTrackInfoItem = audioItem;
                            Audio525330ItemListener listener = new Audio525330ItemListener(this, audioItem);
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-stream items get a fresh callback for the asset or network task.
                        pendingTrackInfoItem = audioItem;
                        Audio525330TrackInfoCallback listener = new Audio525330TrackInfoCallback(this, audioItem);
                        // Instantiate the correct task
                        if (audioItem.isAsset()) {
                            // Assets are opened under the playlist folder: folder "f" and URI
                            // "a.mp3" give "f/a.mp3", and a null or empty folder uses the URI
                            // alone.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + path : path;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened the fetch is abandoned and a
                                // fallback runnable is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio525330FallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Non-asset items go to NetworkInfoTask with their URI.
                            NetworkInfoTask task =
                                    new NetworkInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, an error toast runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio525330ErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
     * are checked; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle submenu - pick the correct menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used in requestSavePermissionThenSet. A granted
     * result calls setAsRingtone with the stored row; a denial does nothing further. Pending data
     * is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the ringtone.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the notification sound.
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the alarm sound.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear the pending data
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, refreshes ads and either re-expands an EXPANDED
     * playlist or reloads a SAVED one if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio525330_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than 24 hours old
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state for onCreate. The scroll offset is read from the live dialog
     * only while it shows; otherwise no offset key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is under way, so its absence tells
        // onCreate that none was.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, guarded by serviceBound and bindRequested, registers receivers for
     * service state, ringtone results and playlist manager events, and resyncs the controls. The
     * cache binding shares the audio guard, so it is only rebound alongside the audio service.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // First time in
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the START intent
                // carries PLAYER_TYPE 0.
                Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this,
                        AudioService.class);
                // Specify the media player type
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // Listen for service messages
        if (audioServiceReceiver == null) {
            // Playback events from AudioService: state, now-playing text, position, track change
            // and error.
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }
        // Listen for ringtone service
        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService.
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcasts.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Listen for state changes from playlist manager: loaded, saved, expanded, error
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcasts.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Make sure the UI reflects what the service is doing
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services if bound, unregisters receivers and drops cached views so
     * onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio525330_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both services are unbound under the audio flag, mirroring onStart binding them together.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping cached views makes updateSeekBar and the setters look them up again after
        // restart.
        titleView = null;
        seekBar = null;
        // Any refresh progress is hidden, including a request deferred until the menu exists.
        hideRefreshAction();
    }

    /**
     * -1 means no toolbar color, and the bar background stays as is. The themeColor parameter goes
     * to applyTheme, where -1 falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Do nothing if our playlist isn't the one being played
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // STATE_CHANGED updates the title, buttons, seek bar and blink, then redraws the list.
            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show the pause button
                        updatePlayButtons(true);
                        // Stop blinking; reset the seek bar
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Clear the seek bar, reset the text
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show the play button
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Set up the progress bar based on the audioService
                        updateSeekBar();
                        // Show the pause button
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the time on screen but blinks it until play or stop.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar is unknown, such as after
                // onStop.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track, in which case the new text is
                // shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves it alone.
                String message =
                        intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass reconciling cache records with files on disk and with playback; activity
     * must be set before execute. Pinned items lose the pin when caching is off or their file is
     * gone; downloaded items are pinned when the file exists and caching is on, else reset to
     * NONE. With the service bound it also restarts queued downloads, stops stale playing records
     * and mirrors the current track's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525330 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedData = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cache and auto-download policy are read once per pass.
                boolean keepFile = CachePolicy.isCacheEnabled();
                boolean startDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty(), and the mirroring step is skipped since servicePlaylist
                    // is false.
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changedData = false;
                    // isCancelled is checked on each row so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean currentFile = AudioItem.areSame(audioItem, currentItem);
                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned record keeps its pin only while caching is on and its file
                            // is present.
                            if (cacheItem.pinned) {
                                // Clear auto-play if the file no longer exists
                                if (!(keepFile && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    changedData = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes pinned when its file is kept, or is
                                // reset to NONE when it is not.
                                if (keepFile && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedData = true;
                            }
                            // state is read from the record fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only with auto-download on and only for
                            // cacheable, non-live items.
                            if (startDownload && state == CacheItem.CacheState.QUEUED) {
                                // Restart a queued download
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylist || !currentFile)) {
                                // A record marked PLAYING or STREAMING that is not the service's
                                // current track in this playlist is set to STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changedData = true;
                            }
                        }
                        // Mirror the service's state on its current track
                        if (servicePlaylist && currentFile) {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused: the record is left as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changedData = true;
                        }
                    }
                } else {
                    // Without the service only the pin and download reconciliation runs.
                    int count = activity.playlist.size();
                    changedData = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (keepFile && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(uri, false);
                            } else {
                                // Unpinned records other than DOWNLOADED need no change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFile && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedData = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService currentCacheService = activity.audioCacheService;
            }
            return changedData;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedData = (Boolean) result;
            // The list is redrawn only after a pass that completed without cancellation and
            // changed something.
            if (!isCancelled()) {
                // See if anything changed
                if (changedData) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            // Redraw
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's, takes
     * the saved modes, is synced into the service and shown; a failed load starts an expansion; an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isAudioServicePlaylist is computed before playlist is replaced, so it compares the
            // service with the old activity playlist, and a service with no playlist counts as
            // ours.
            if ("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // See if the player is currently pointing to this playlist
                boolean isAudioServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist()
                                        .isSamePlaylist(playlist));
                // Finish setting up the activity playlist
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // The manager hands the result over through its static slot.
                Playlist newPlaylist = Audio525330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so auto-play decisions see the
                    // service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update the indicators
                    Audio525330.this
                            .updateShuffleIndicator(getShuffleMode());
                    Audio525330.this
                            .updateRepeatIndicator(getRepeatMode());
                    // Save it.
                    savePlaylist();
                    // Repeats the hand-over when the service was on the old playlist or had none,
                    // even if syncServicePlaylist returned early.
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the display
                    updateSeekBar();
                    // Blink the current time if paused
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        // A paused session blinks its time again after the list is rebuilt.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                Audio525330.this.startPlaylistExpand();
            } else if ("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // See if the player is currently pointing to this playlist
                boolean isAudioServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist()
                                        .isSamePlaylist(playlist));
                // Finish setting up the activity playlist
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // Same setup as the loaded case, but the playlist is not saved again here.
                Playlist newPlaylist = Audio525330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update the indicators
                    Audio525330.this
                            .updateShuffleIndicator(getShuffleMode());
                    Audio525330.this
                            .updateRepeatIndicator(getRepeatMode());
                    // The refresh progress is hidden afterwards even when no playlist was
                    // delivered.
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // And we're done
                hideRefreshAction();
            } else if ("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING changes the UI; other error statuses are accepted without
                // action.
                String stats =
                        intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (stats != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(stats);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the refresh progress
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
