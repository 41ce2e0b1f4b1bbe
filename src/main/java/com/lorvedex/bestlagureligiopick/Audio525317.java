/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound playback
 * service and a bound download-cache service through intents and direct calls, and mirrors their
 * state in a control bar with a seek bar, time labels, a title and shuffle and repeat indicators.
 * The playlist is either built at once from resource arrays or, when expandable, loaded from or
 * expanded into a JSON file by a separate playlist manager service, which answers through local
 * broadcasts. Services are bound and receivers registered in onStart and released in onStop, so
 * the code that needs a service checks audioService and audioCacheService for null first.
 * Per-track context menu actions set system sounds behind two permission steps, share text, show
 * track info in managed dialogs and manage downloads; shuffle, repeat and list position are kept
 * in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and PlaylistAdapter reports
 * row taps and row context-menu requests to it by playlist position.
 */
public class Audio525317 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final int DEFAULT_COLOR = -536870913;
    private static final int COLOR_INVALID = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * waiting ringtone action. The value 50 keeps it apart from the group ids 1 to 3, which are
     * also passed to requestPermissions as request codes.
     */
    private static final int CHECK_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids pick the action in onContextItemSelected, while each menu item's own
     * id carries the playlist position of the row. Groups 1, 2 and 3 double as runtime permission
     * request codes, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_ON_DEMAND = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_SET_CURRENT_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_START_PLAYING_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Protected so the nested CacheSyncTask can reach them through its owner; the layout manager's
     * first fully visible row is what saveListPosition stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * List shown on screen. When the playback service already holds a playlist that isSamePlaylist
     * reports as matching, the service's instance is adopted here, so both sides then work on the
     * same object and its current index.
     */
    private Playlist playlist;
    /**
     * Refresh action whose action view is expanded to show progress; null before the menu is
     * created or when onCreateOptionsMenu removed the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh action once it is inflated; saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
     * set.
     */
    private boolean needRefreshAction;

    private Toast toast = null;
    private int defaultColor = DEFAULT_COLOR;
    private int accentColor = DEFAULT_COLOR;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested stops onStart from issuing a
     * second bind while one is still in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the track arrays describe a playlist that must go through the playlist manager
     * rather than be built directly; it gates the save in onStop and the reload in onRestart, and
     * survives recreation in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * All start as true; they decide which entries populateContextMenu adds and whether the
     * matching handlers in onContextItemSelected act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item as an always-visible toolbar action; when false onCreateOptionsMenu
     * removes the item altogether.
     */
    private boolean shareActionEnabled = true;
    /**
     * When true, track index 0 is played once both the service and the playlist are available;
     * onCreate clears it and each use clears it again.
     */
    private boolean autoPlayPending;
    private AudioCacheController cacheRequest;
    /**
     * Last text written to the title view. It is saved across recreation and compared against the
     * "no track" string to decide whether a new now-playing text should replace it or be blanked.
     */
    private String statusText;
    /**
     * Phase of the paused-state blink; each BlinkTimer tick applies the current value to the time
     * label and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * A stream URI remembered across recreation under "LastBad7Html". isNewHtml compares against
     * it, and a live stream whose URI equals it gets an empty info result instead of a new
     * metadata load.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean activityPaused;
    /**
     * pendingRequestCode holds the context menu group (1 to 3) and pendingRingtoneType the
     * playlist position of a sound action that is waiting on a permission; -1 in both means
     * nothing is waiting. Every path that ends the wait resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Created with the activity, so posted runnables run on the activity's main thread; track info
     * results and fallback runnables are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; its scroll view's offset is read back in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Background task fetching info for pendingInfoItem; cancelled when the wait dialog is
     * cancelled or the activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    private int displayRotation = -1;
    private int toolbarColor;

    /**
     * All three receivers are registered through this local manager, so they only get broadcasts
     * sent through it inside the process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binders in the two ServiceConnection callbacks and null until then; onDestroy
     * clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Views looked up lazily and cached; onStop drops seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Resource id of the app name, resolved once in onCreate; the share fallbacks pass it to
     * ArtworkUtils.getAppName.
     */
    int appNameId = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The first of
     * onServiceConnected or refreshPlaylistView that has both a playlist and a service resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Track info dialog state and text, kept both in fields and in the saved bundle so the dialog
     * can be shown again with the same content and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the wait dialog is up; saved under "GettingTrackInfo"
     * and, when restored in onCreate, makes the playlist load use a zero maximum age.
     */
    AudioItem pendingInfoItem;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids of the two managed dialogs built in onCreateDialog: the filled-in info dialog and the
     * indeterminate wait dialog shown while info loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_WAIT = 3;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525317_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // onCreate dereferences R.id.recycler without a null check, so audio_main must contain the
        // recycler view; the control bar stub and ad layout are optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires listeners, restores dialog and refresh state, then sets
        // up the playlist in one of three ways: ask the playlist manager to load the saved JSON
        // file, build the list directly from resource arrays, or, when the manager is already
        // busy, wait for its broadcast. The saved bundle is read before the playlist step because
        // showingTrackInfo and pendingInfoItem decide the load's maximum age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525317_activity_title);

        // The control bar layout replaces the stub in place; NO_ID leaves the inflated root with
        // the id from its own layout instead of taking one from the stub, and a null result hides
        // the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks keep buttons that were already cached; updatePlayPauseButtons later
        // toggles the visibility of these same references.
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Row changes never resize the list view itself, so fixed size lets the RecyclerView skip
        // relayout of its own bounds on adapter updates.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not resolved yet", so the lookup runs once per instance.
        if (appNameId == -1) {
            appNameId = ArtworkUtils.getAppNameResId(this);
        }

        boolean displayTrackInfo = false;

        // Restores the dialog and refresh state written by onSaveInstanceState. displayTrackInfo
        // becomes true when the info dialog was open or info was still loading, which later forces
        // a zero maximum age on the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            displayTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                displayTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written to the view at once so the control bar does not flash
            // the default text before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The index is only stored here; playback waits until a service connection or playlist
            // refresh can act on it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Any auto play of the first track is cleared for this instance; only an explicit
        // AutoPlayTrack index can start playback from the intent.
        autoPlayPending = false;

        // The manager is asked first whether it is already loading or expanding, so a recreated
        // activity does not start a second request for the same file.
        if (!Audio525317_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525317_track_types, R.array.Audio525317_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Use a one-day maximum age unless track info is being shown.
                long refreshTime = 86400000L;
                if (showingTrackInfo || displayTrackInfo) {
                    refreshTime = 0L;
                }
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. The manager answers with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver,
                // which onStart registers.
                requestPlaylistLoad(refreshTime);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays under
                // the asset folder "Audio525317/playlist_3", with the effective shuffle and repeat
                // modes, and shown straight away. The id is the class's fully qualified name, the
                // same id expandPlaylist gives the playlists it builds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio525317/playlist_3";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio525317_track_files,
                    R.array.Audio525317_track_titles, R.array.Audio525317_track_descriptions,
                    R.array.Audio525317_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getEffectiveShuffleMode();
                trackExpander.repeatMode = getEffectiveRepeatMode();
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Manager busy: on a fresh start the flags are recomputed from resources; after
            // recreation they were already restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525317_track_types, R.array.Audio525317_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio525317_PlaylistManager.isExpanding(this)) {
                // Restart refreshing
                showRefreshMenu();
            }
        }

        // Set up a volume control stream...
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Set up ads...
        //
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // COLOR_INVALID makes applyToolbarTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a primary colour.
        applyToolbarTheme(COLOR_INVALID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If the permission is now held, the stored group
        // and position go on to the storage permission step in applyRingtoneWithPermission;
        // otherwise the waiting action is dropped.
        if (requestCode == CHECK_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes every restorable field; the scroll offset is read from the live dialog view only
     * while the info dialog is marked as showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only written when a fetch is running, so onCreate can use its presence as the signal
        // that info was loading.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's playback state and current index
        // before the activity leaves the foreground.
        saveListPosition();

        activityPaused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // For expandable lists the manager's last status decides what happens on return: EXPANDED
        // starts a new expansion, SAVED reloads the file with a one-day maximum age, and other
        // statuses leave the current list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio525317_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        // Binds both services once, registers the three local receivers once, and refreshes the
        // controls, which show the stopped state until the audio service connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested guards against a second bind when onStart runs again before
        // onServiceConnected has fired.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts each service if it is not running; both connections complete
            // asynchronously through audioServiceConnection and cacheServiceConnection.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls the fields after
        // unregistering, so each start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, seek position, track change and error broadcasts
            // from the audio service all go to one receiver, which ignores them unless this
            // playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error replies from the playlist manager drive
            // how the list on screen is replaced.
            IntentFilter filter = new IntentFilter(
                "com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, cancels the sync
        // task, unbinds, unregisters receivers and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio525317_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // One flag covers both bindings because onStart binds the two services together under the
        // same guard.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes setTrackTitle and refreshPlayerControls look the views
        // up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress; a manager broadcast that arrives after the receivers are
        // gone would otherwise never collapse it.
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a running info fetch so its result is not delivered
        // to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A real swatch colour also tints the control bar background; the icons and texts are
        // re-tinted with the primary colour in every case.
        if (swatchColor != COLOR_INVALID) {
            toolbarColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed is shown now that the item can be
            // expanded.
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolling needs both the service to be playing this list and a current index;
                // otherwise a toast explains there is no current track.
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Repeat changes need a playlist; setRepeatMode also updates the service, the icon and
            // the stored preference.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list, so
                // refreshPlaylistView can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as an intent with the service's own stop action rather than a
                // direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Builds the share text in order: the service's now-playing title (unless it is
                // the "no track" text) plus the current item's URI when shareable; else a
                // description of this list's current item; else the app name. Example: title
                // "Song" with a shareable URI gives the listening_to text for "Song", a space and
                // the URI.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ArtworkUtils.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                boolean shuffleChecked = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
                int menuItemId = (shuffleChecked) ? R.id.shuffle_mode_on :
                    R.id.shuffle_mode_off;

                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // OFF and any unlisted mode keep the default repeat_mode_off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Handles clicks on context menu items.
     *
     * @param item <code>MenuItem</code> that was clicked
     *
     * @return <code>true</code> if the item was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // The three sound groups share one flow: with write-settings access the storage
                // permission step runs at once, otherwise the user is first sent to the system
                // write-settings screen and the action resumes in onActivityResult.
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, id);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, id);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Sharing a row uses describeItem; an empty description falls back to the app
                // name, and a missing playlist or item shows an error toast instead of sending.
                case CONTEXT_MENU_GROUP_SHARE_TRACK:
                    if (shareMenuEnabled) {
                        String msg;
                        Intent intent = null;
                        int errorId = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ArtworkUtils.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (errorId != -1) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The item is stored and the wait dialog shown; onPrepareDialog for that dialog
                // starts the actual fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO_WAIT);
                        }
                    }
                    break;
                // Both groups start playback of the chosen row through playTrackAt.
                case CONTEXT_MENU_GROUP_SET_CURRENT_TRACK:
                case CONTEXT_MENU_GROUP_START_PLAYING_TRACK:
                    playTrackAt(id);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // Play on demand only applies to cacheable items that are not live streams. The
                // play request is wrapped in a PendingIntent handed to the cache service, which
                // fires it once the download allows playback.
                case CONTEXT_MENU_GROUP_PLAY_ON_DEMAND:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate; with equal
                            // request codes and equal intents the system would hand back one
                            // shared PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525317_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
                            }

                            // A second PendingIntent lets the playback side ask the playlist
                            // manager to reload "Audio525317_playlist.json".
                            Intent loadIntent = Audio525317_PlaylistManager.createLoadIntent(this,
                                "Audio525317_playlist.json");
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set and the play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without auto play: a direct queueDownload call when bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Pause and stop only act when the row is the current track of the list the
                // service is playing. The service's start position and resume flag are cleared
                // before the intent is sent.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the service's current track the service seeks to 0 and the cache priority of
                // the item is set to 0; for other rows only the priority is set. The list is
                // redrawn when either happened.
                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean wasCurrent = false;
                        Playlist otherPlaylist = audioService.getPlaylist();
                        boolean playingInList = playlist.isSamePlaylist(otherPlaylist) && playlist.isCurrentIndex(id);
                        if (playingInList) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(id), 0);
                            }
                            wasCurrent = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(id), 0);
                            wasCurrent = true;
                        }
                        if (wasCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when bound or through a DELETE intent to the
                // cache service otherwise.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Prev and next go to the service when it is playing this list; otherwise only
                    // the local cursor moves and the rows are redrawn to show it.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                    // toast with the new state.
                    Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                    switch (currentRepeatMode) {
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
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrackAt(itemPosition);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        populateContextMenu(menu, position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connect the service reference is taken from the binder, controls are refreshed, the
     * paused blink resumes, the playlist is shared or adopted, and any pending auto play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder from AudioService must be a ServiceBinder; the service instance is read
            // through its serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();
            traceSeekBar();

            // A service already paused on this list resumes the title blink that a fresh activity
            // would not otherwise show.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this list; when it already
                // holds the same list, its instance replaces the local one so both share current
                // index and state, and the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        traceCacheState();

                        // Notify playlist adapter of updates to current item...
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                traceCacheState();

                // An explicit AutoPlayTrack index wins over autoPlayPending; either is consumed
                // here so a later refreshPlaylistView does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are set from the effective modes now that the service, one of their fallback
            // sources, is available.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony present when the type is TYPE_RINGTONE; the first failure shows a
     * toast naming the sound type. Passing all, the item, the playlist's asset folder and the type
     * go to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) :
                    null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(intent);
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
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each tick applies titleBlinkVisible to the current time label and flips it, so while paused
     * the time label alternates between visible and invisible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the time label visible, whatever phase the blink was in.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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
            case DIALOG_GET_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the fetch and removes the dialog so its
                        // next showing rebuilds it and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView v = trackInfoView.findViewById(R.id.title_text);
                        if (v != null) {
                            CharSequence title;
                            // An empty or null title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            }
                            else {
                                title = getString(R.string.track_has_no_title);
                            }
                            v.setText(title);
                        }

                        // Each optional section has a heading, a divider line and a text; all
                        // three are shown when the field has text and hidden with GONE otherwise,
                        // so empty sections take no space.
                        View showView = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        v = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (showView != null) {
                                showView.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoArtist);
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (showView != null) {
                                showView.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }

                        showView = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        v = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (showView != null) {
                                showView.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoAlbum);
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (showView != null) {
                                showView.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }

                        showView = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        v = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (showView != null) {
                                showView.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoYear);
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (showView != null) {
                                showView.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }

                        showView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        v = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (showView != null) {
                                showView.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoShoutcast);
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (showView != null) {
                                showView.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }

                        showView = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        v = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (showView != null) {
                                showView.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoDescription);
                                v.setVisibility(View.VISIBLE);

                                // The scroll offset is applied in a posted runnable because the
                                // scroll view has no laid-out content yet while the dialog is
                                // being prepared.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (showView != null) {
                                showView.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO_WAIT:
                // Picks the fetch by item kind: live streams load stream metadata from the URI
                // unless it matches lastBadHtml, assets are read through an asset file descriptor,
                // and anything else is fetched over the network. Each task's listener eventually
                // calls showTrackInfo.
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            Audio525317ItemListener listener = new Audio525317ItemListener(this, item);
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // A URI equal to lastBadHtml skips the metadata request and shows the
                            // dialog with an empty result.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;
                        Audio525317TrackInfoCallback listener = new Audio525317TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                // The asset path joins the playlist folder and item URI. Example:
                                // folder "Audio525317/playlist_3" and URI "track1.mp3" open
                                // "Audio525317/playlist_3/track1.mp3"; with no folder the URI is
                                // used as is.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetFilename;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + item.uri;
                                }
                                else {
                                    assetFilename = item.uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio525317FallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            NetworkInfoTask task = new NetworkInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, an error toast is posted instead.
                    if (handler != null) {
                        handler.post(new Audio525317ErrorToast(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when external storage is mounted read-write; the sound is copied out through
     * SetRingtoneService, which setRingtoneFor requires to be possible.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Write-settings access became a separate user grant in API 23; earlier versions hold it by
     * declaration, so true is returned there.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Counts a device as having telephony when no TelephonyManager is available or its phone type
     * is anything other than PHONE_TYPE_NONE; Wi-Fi-only devices report NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the group and position, then explains the request. OK opens the system write-settings
     * screen for this package with request code 50; cancel, negative or back clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                        startActivityForResult(intent, CHECK_WRITE_SETTINGS_PERMISSION);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Second permission step: without WRITE_EXTERNAL_STORAGE, either a rationale dialog is shown
     * first or the permission is requested at once, with the group as request code; with it, the
     * sound is set immediately and the pending state cleared.
     */
    private void applyRingtoneWithPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read when OK is pressed, still holding
                                    // the group stored at the top of this method.
                                    ActivityCompat.requestPermissions(Audio525317.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    listener, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(Audio525317.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps group to RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
            // TYPE_ALARM.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Builds a row's context menu only for a valid position. Each entry gets its action as the
     * group and the position as the item id, which onContextItemSelected relies on; the ringtone
     * entry also needs telephony.
     */
    private void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is the same list as this one; seek,
     * prev, next and the play/pause toggle depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves the cursor, then, if the adapter has an item at that position and the service is
     * known, hands this playlist to the service and sends a play intent for the index. The title
     * view reference is dropped so the next setTrackTitle looks it up again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the service has been lost, the play intent is reused to bind again; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, then restores
     * the saved scroll position. If an auto play request is pending and the service is stopped, or
     * paused on a different list, the requested track starts; a service busy with this list is
     * left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio525317));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;

            if (autoPlayTrack >= 0) {
                // See if the audio service is currently playing this list.
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The intent's index is consumed even when playback was not started, so it never
                // fires twice.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // See if the audio service is currently playing this list.
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // No auto play is pending, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's playback state name and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Preferences file shared by every audio screen using the name
     * "com.lorvedex.bestlagureligiopick.AudioActivity", holding the REPEAT_MODE and PLAYLIST_MODE
     * keys.
     */
    private SharedPreferences getSettingsPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored preference wins, and readSavedRepeatMode supplies OFF when none is stored; the
     * playlist, the service and finally OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    /**
     * Same order as the repeat mode: stored preference (SEQUENTIAL by default), then playlist,
     * then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // The shuffle mode lives under "PLAYLIST_MODE"; valueOf throws if the stored name is
            // not a ShuffleMode constant.
            String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, reshuffling each when
     * switching to SHUFFLE, then updates the icon, stores the mode and shows the toast if given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds an equal playlist it is not shuffled a second time after
                // the local one has just been shuffled.
                boolean samePlaylist = (playlist != null) ? servicePlaylist.equals(playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service, the playlist, the icon and the stored preference, in
     * that order; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the visible message instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * COLOR_INVALID takes the text colour of the toolbar theme as default; any other value is used
     * as given. accentColor is then the theme's inactive variant of it, and play, pause, prev,
     * next and time texts get the default colour while shuffle and repeat get the accent.
     */
    private void applyToolbarTheme(int color) {
        if (color == COLOR_INVALID) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, defaultColor keeps its previous value.
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                defaultColor = color;
            }
        }
        else {
            defaultColor = color;
        }
        accentColor = defaultColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), defaultColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(defaultColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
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
            totalView.setTextColor(defaultColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer accent colour; SHUFFLE keeps the current
     * drawable and tints it with the full default colour, so the tint alone marks the active
     * state.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the default colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists yet, so it is saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * While the service is playing, it refreshes the seek bar and current time and reschedules
     * itself every 1000 ms on the seek bar; once playback stops or the seek bar is gone, it stops
     * rescheduling. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
                    return;
                }
                traceSeekBar();
            }
        }
    };

    /**
     * The pause button is shown only while playing this activity's playlist; otherwise play is
     * shown, so the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerActive = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerActive) {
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
            if (playerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads the seek bar and fills the controls from the service when it is playing this list:
     * maximum set to the duration, position and times, title if none is set, progress updates when
     * playing, and a seek listener. Otherwise the bar is disabled, times reset to "0:00", the
     * title shows "no track" and the rows are redrawn.
     */
    private void refreshPlayerControls() {
        String time = "0:00";

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when there is no title view, no
                    // status text yet, or the "no track" text, so an error message already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    }
                    else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * Notification that the progress level has changed. Clients can use the fromUser parameter
                     * to distinguish user-initiated changes from those that occurred programmatically.
                     *
                     * @param seekBar  The SeekBar whose progress has changed
                     * @param progress The current progress level. This will be in the range 0..max where max
                     *                 was set by setMax(int). (The default value for max is 100.)
                     * @param fromUser True if the progress change was initiated by the user.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    /**
                     * Notification that the user has started a touch gesture.
                     *
                     * @param seekBar The SeekBar in which the touch gesture began
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * Notification that the user has finished a touch gesture.
                     *
                     * @param seekBar The SeekBar in which the touch gesture began
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * as "Audio525317_playlist.json" when done. A fresh playlist with the same folder, modes and
     * id is set as the manager's current playlist first; the result arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio525317_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio525317/playlist_3";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getEffectiveShuffleMode();
        playlistExpander.repeatMode = getEffectiveRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio525317_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio525317_track_files);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio525317_track_titles);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio525317_track_descriptions);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio525317_track_types);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
            "Audio525317_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * The maximum age in milliseconds tells the manager how old the saved file may be; its answer
     * arrives through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long refreshTime) {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.LOAD", null,
            this, Audio525317_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
            "Audio525317_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS",
            refreshTime);
        startService(intent);
    }

    /**
     * The list to save is handed over through the manager's static current playlist before the
     * SAVE intent starts the service.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.SAVE", null,
            this, Audio525317_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
            "Audio525317_playlist.json");
        Audio525317_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the file at the service's path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Gives the service a newly loaded playlist while keeping its position. If the service's list
     * is another object that represents the same list as newPlaylist, the index is carried over,
     * looked up by item and then by URI when the service's index does not point at its current
     * item. A service list that is not the same list is left in place.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 is not its current item; the
                    // current item is searched in newPlaylist, say found at 5, and 5 becomes the
                    // new current index. Not found by item or URI gives -1 and the index is left
                    // as it was.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied so the list shows the right row state
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean traceControlsRefresh() {
        return true;
    }

    private static boolean traceSeekBar() {
        return false;
    }

    private static boolean traceNowPlayingText() {
        return true;
    }

    private static boolean traceCacheState() {
        return false;
    }

    /**
     * Package-level entry points that let other classes in the package deliver track info results
     * and reset the info fields on a given activity.
     */
    static void showTrackInfo(Audio525317 audio, AudioItem item, ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio525317 audio) { audio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Audio525317 audio) { audio.infoTask = null; }
    static void clearPendingTrackItem(Audio525317 audio) { audio.pendingInfoItem = null; }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback. The owner field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525317 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;   // Return value.

            // Nothing is checked without a playlist and a bound cache service; the loop stops
            // early once the task is cancelled.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // matches as the current item.
                    AudioItem currentAudioItem = (samePlaylist) ?
                        owner.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioURI = audioItem.uri;

                            boolean isCurrentAudioItem = AudioItem.areSame(audioItem, currentAudioItem);

                            // Make sure cache entries reflect latest requirements...
                            if (owner.audioCacheService.isItemPresent(audioURI)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioURI);
                                // A pinned entry whose file is missing, or with caching disabled,
                                // is unpinned.
                                if (cacheItem.pinned) {
                                    // Make sure we don't have an item flagged as loaded if no file has been
                                    // cached or the cached file is missing.
                                    if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemPinned(audioURI, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure we don't have an item flagged as DOWNLOADED if no file
                                    // has been cached or the cached file is missing.
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(audioURI, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioURI,
                                            CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, QUEUED entries for cacheable, non-live
                                // items are queued again.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentAudioItem) {
                                        owner.audioCacheService.setItemStatus(audioURI, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrentAudioItem) {
                                // Make sure cache entry state matches state of corresponding audio service item.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(audioURI, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioURI, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(audioURI, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pinned and DOWNLOADED checks run;
                    // playback states are left as they are.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioURI = audioItem.uri;

                            // Make sure cache entries reflect latest requirements...
                            if (owner.audioCacheService.isItemPresent(audioURI)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioURI);
                                if (cacheItem.pinned) {
                                    // Make sure we don't have an item flagged as loaded if no file has been
                                    // cached or the cached file is missing.
                                    if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemPinned(audioURI, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure we don't have an item flagged as DOWNLOADED if no file
                                    // has been cached or the cached file is missing.
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(audioURI, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioURI,
                                            CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean updated = (Boolean)value;
            if (!isCancelled() && updated.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Replaces the list with the manager's result and keeps the service in step. LOADED and
         * EXPANDED adopt the manager's current playlist with the effective modes, sync it to the
         * service and refresh the view; LOADED also saves it and refreshes the controls, EXPANDED
         * also collapses the refresh progress. NOT_LOADED starts an expansion, and ERROR with
         * ERROR_EXPANDING collapses the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out before the local playlist is replaced, so it compares
                // the service's list with the list shown until now; a service with no list counts
                // as the same, and without a service it stays false.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    samePlaylist = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist otherPlaylist = Audio525317_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    savePlaylistToFile();

                    // Only true when audioService was non-null above, so the service is never
                    // dereferenced when it is missing.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    traceControlsRefresh();
                    refreshPlayerControls();
                    traceSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                    traceCacheState();
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    samePlaylist = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist otherPlaylist = Audio525317_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    traceCacheState();
                }
                hideRefreshMenu();
            }
            else if (!"com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status extra is not a PlaylistStatus constant; a missing
                // extra is skipped.
                String statusName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts about this activity's own list reach the handlers. STATE_CHANGED updates
         * buttons, blink and times by state and then redraws the rows; POSITION_CHANGED moves the
         * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState constant.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateName);
                switch (status) {
                    // Preparing shows the pause button ahead of playback and resets progress so
                    // the old track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        traceControlsRefresh();
                        refreshPlayerControls();

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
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
                        resetTitleBlink();
                        // A stopped service clears the title, unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
                else {
                    traceSeekBar();
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, the title is
                // blanked instead, unless it already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the title instead of showing the new text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            traceCacheState();
        }
    }

    /**
     * Once bound, the cache service is pointed at the shared "audio_cache.dat" file and then given
     * this screen's own "Audio525317_cache.dat" to merge and delete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525317_cache.dat");
            traceCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheRequest is dropped with the connection.
            cacheRequest = null;
            traceCacheState();
        }
    };

    /**
     * Expands the refresh action if the menu item exists; otherwise startProgressWhenReady records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean waitingForMenuItem = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForMenuItem = false;
        }
        startProgressWhenReady = waitingForMenuItem;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start progress for a
     * finished refresh.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Called when a fetch finishes: clears the fetch state, then on the handler's thread removes
     * the wait dialog, fills the info fields and shows the info dialog at the top of its scroll.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_WAIT);

                    // With a stream metadata result the title gets the song title after two line
                    // separators. Example: item "Radio One" and song "Tune" give "Radio One", two
                    // separators, "Tune". Status, listener counts and bitrate go into
                    // trackInfoShoutcast, with status 0 shown as offline.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String CRLF = System.getProperty("line.separator");

                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                            item.title + CRLF + CRLF + result.getSongTitle() :
                            item.title;

                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(CRLF);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners)).append(CRLF);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(CRLF);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(CRLF);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();

                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    else {
                        trackInfoTitle = item.title;

                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text from the item. A title with album, artist or item.year becomes "title (a,
     * b, c)" with only the present parts; for example title "Song", album "A" and year "1999" give
     * "Song (A, 1999)". A shareable URI is appended after a space; with no title the URI alone is
     * used. The result always goes through the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasShoutcast = (shoutcast != null) && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlayingText = title;
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", ";
                            nowPlayingText += artist;
                        }
                        if (hasShoutcast) {
                            nowPlayingText += ", ";
                            nowPlayingText += shoutcast;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasShoutcast) {
                            nowPlayingText += ", ";
                            nowPlayingText += shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        nowPlayingText += shoutcast;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }

                if (item.hasShareableUri()) {
                    String location = item.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += location;
                }
            }
            else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, nowPlayingText);
        return message;
    }
}
