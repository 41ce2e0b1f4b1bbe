/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives playback through
 * AudioService and downloads through AudioCacheService, both bound in onStart and unbound in
 * onStop. The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio525315_PlaylistManager service, whose answers come back as local broadcasts to
 * PlaylistManagerReceiver. Button taps and menu choices become intents sent to AudioService.
 * AudioServiceReceiver turns its state broadcasts into seek bar, title and play/pause updates.
 * Shuffle and repeat modes persist in shared preferences. Row context menus can set a track as
 * ringtone, notification or alarm sound after a permission flow.
 */
package com.lorvedex.bestlagureligiopick;

import android.Manifest;
import android.app.Activity;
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

import com.lorvedex.bestlagureligiopick.Playlist.RepeatMode;
import com.lorvedex.bestlagureligiopick.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons and, through the PlaylistAdapter listener interfaces,
 * row taps and row context-menu creation, so all three paths end in the same playTrack and
 * onContextItemSelected logic.
 */
public class Audio525315 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menus here use the group id for the action and the item id for the row position, so
     * this and the MENU_ITEM_* values must stay distinct from one another; onContextItemSelected
     * switches on the group id.
     */
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final String ACTIVITY_TYPE = "Audio";
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and it
     * is later used to build the fallback share text.
     */
    int appNameResId = -1;
    /**
     * These trackInfo* strings hold the text shown in the track info dialog (id 2);
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, saved while the dialog shows and reapplied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); a non-null value saved
     * in the state bundle tells onCreate that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Uri checked by hasNewHtml: a live stream whose uri equals this value skips the metadata
     * fetch. It is restored under the key "LastBad7Html", which must match onSaveInstanceState,
     * and declared volatile so writes from any thread are visible to others.
     */
    volatile String lastBadHtml;
    /**
     * Background task fetching info for pendingItem; kept so onDestroy and the progress dialog's
     * cancel handler can cancel it.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    private boolean pendingAutoPlay;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Whether the refresh action belongs in the options menu; set when the playlist can be
     * expanded and checked in onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu applies it once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item whose action view shows expansion progress; null when the menu was not
     * created or the item was removed.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once played so it is acted on only once.
     */
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource track list needs the playlist manager to expand it; decides whether
     * onStop saves, onRestart reloads and the refresh action appears.
     */
    private boolean playlistExpandable;
    private AudioCacheController pendingLoader;
    /**
     * Group ids for the row context menu actions; MENU_ITEM_SET_* and MENU_ITEM_SHARE are also
     * used to build menus in onCreateItemContextMenu.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_QUEUE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_CACHED = 15;
    private static final int MENU_ITEM_PAUSE_PLAYBACK = 16;
    private static final int MENU_ITEM_STOP_PLAYBACK = 17;
    private static final int MENU_ITEM_RESTART = 18;
    private static final int MENU_ITEM_DELETE_CACHED = 19;
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    /**
     * Bound cache service; null until cacheConnection connects, and code that uses it falls back
     * to startService intents with the AudioCacheService class while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Used both as the pending ringtone kind passed to requestStorageAccess and as the
     * runtime-permission request code, so onRequestPermissionsResult can tell which sound type to
     * set.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ringtone kind and row awaiting a permission answer; -1 means nothing pending, and every
     * denial or cancel path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values only; applyToolbarColors, called at the end of onCreate, replaces both
     * before icons are tinted.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Current phase of the blinking elapsed-time label, flipped on each blinkAnimator tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread and may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private static boolean ready = true;
    /**
     * Display rotation captured in onCreate; -1 if no default display was available.
     */
    private int rotation = -1;
    /**
     * Static, so one parent checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the helper reports "material" reachable for this
        // activity.
        return !helper.isReachable(this, "material") ? false : true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525315_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Does not call super, so no base-class handling of the leave hint happens on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a track info dialog was showing or a fetch was pending before
        // recreation; it then makes refreshPlaylist use a maximum age of 0 instead of one day.
        boolean trackInfoActive;
        Intent intent;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525315_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout instead
            // of taking one from the stub, which lets later lookups of R.id.music_controls find
            // it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View stubView = musicControlsStub.inflate();
            if (stubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseButtons can toggle them without repeated
        // lookups; missing buttons are skipped rather than failing.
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

        // The audio_main layout must contain R.id.recycler; the next line dereferences it without
        // a check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ArtworkUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Every key read here must match the key written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as an active track info view, so the playlist reload below
            // asks for a maximum age of 0.
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title right away so the controls bar does not flash empty text
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; refreshList and onServiceConnected only start track 0 when
        // this is true.
        pendingAutoPlay = false;

        // Three cases: the manager is idle and the list needs expanding, so load the saved file;
        // the manager is idle and the list is plain, so build it here; or the manager is already
        // busy, so only set flags and wait for its broadcast.
        if (!Audio525315_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio525315_track_types, R.array.Audio525315_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked number: 24L * 60 * 60 * 1000 = 86,400,000 ms, one day, handed to the
                // manager as the maximum age of the saved playlist file; 0 is passed instead when
                // track info was on screen.
                refreshPlaylist(showingTrackInfo || trackInfoActive ? 0L : 24L * 60 * 60 * 1000);
            } else {
                // The folder and id set here match those in expandPlaylist, so a playlist built
                // directly and one expanded by the manager carry the same id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio525315/playlist_1";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                    R.array.Audio525315_track_files,
                    R.array.Audio525315_track_titles,
                    R.array.Audio525315_track_descriptions,
                    R.array.Audio525315_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // The playlist is ready synchronously on this path, so the adapter is created at
                // once instead of on a PLAYLIST_LOADED broadcast.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525315_track_types, R.array.Audio525315_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before shows its progress in the refresh action, or
            // is queued until the menu exists.
            if (Audio525315_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme, since no
        // palette swatch exists yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container as onCreate once the base class signals a
        // delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a change made elsewhere takes effect when returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // serviceBinding blocks a second pair of binds while the first connection is still
            // pending; onStop resets it when it unbinds.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this,
                        AudioService.class);
                startIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                // Both services are bound together but only audioConnection sets serviceBound,
                // which onStop uses to decide whether to unbind both.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so start and stop stay paired and none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver newReceiver = new AudioServiceReceiver();
            audioServiceReceiver = newReceiver;
            if (newReceiver != null) {
                localBroadcastManager.registerReceiver(newReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver newReceiver = new SetRingtoneReceiver();
            setRingtoneReceiver = newReceiver;
            if (newReceiver != null) {
                localBroadcastManager.registerReceiver(newReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver newReceiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = newReceiver;
            if (newReceiver != null) {
                localBroadcastManager.registerReceiver(newReceiver, filter);
            }
        }

        // Runs before the service connects, so it normally shows the idle no-track state until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes the playlist back through the manager unless it is already saving or expanding,
        // to avoid overlapping file work.
        if (playlistExpandable) {
            if (!Audio525315_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            // Cancelling with interrupt stops the loop in doInBackground at its next isCancelled
            // check, and onPostExecute skips the adapter refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views forces setTrackTitle and updateSeekBar to look them up again
        // after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the progress action; onRestart or a later broadcast restores the right state.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a late result from showing dialogs on a destroyed activity;
        // pendingItem is cleared for the same reason.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the scroll position on every pause so refreshList can restore it, even if the
        // process is later killed.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED triggers a new expansion, SAVED a reload with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio525315_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    refreshPlaylist(24L * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back in onCreate; the scroll offset is captured only while
        // the track info dialog is showing and its scroll view exists.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set only during a configuration-change retain and cleared again in onPause.
        retainingConfig = true;

        Object builtInState = super.onRetainCustomNonConfigurationInstance();

        return builtInState;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color was found, so the controls bar keeps its background and only
        // the text and icon colors change.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // The music_controls root must be a LinearLayout, since the lookup is typed as one.
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If progress was requested before the menu existed, startProgressWhenReady carries that
        // request and showRefreshAction runs now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current mode each time the menu opens: SEQUENTIAL
        // checks shuffle_mode_off and any other shuffle mode checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemId;

                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleCheckItem = shuffleSubMenu.findItem(menuItemId);
                if (shuffleCheckItem != null) {
                    shuffleCheckItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuItemId;

                RepeatMode repeatMode = getRepeatMode();
                // ALL_TRACKS and ONE_TRACK get their own items; OFF and any other value check
                // repeat_mode_off.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatCheckItem = repeatSubMenu.findItem(menuItemId);
                if (repeatCheckItem != null) {
                    repeatCheckItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored by onCreateItemContextMenu; -1 marks a menu
        // item not built there, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent i = null;
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 is what
            // starts the background fetch.
            case MENU_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case MENU_ITEM_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // On API 23 and later writing system sounds needs the WRITE_SETTINGS grant
                    // first; with it the flow goes straight to the storage permission step,
                    // otherwise to the settings screen, and onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestStorageAccess(REQUEST_WRITE_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                }
                break;
            }
            case MENU_ITEM_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            }
            case MENU_ITEM_SET_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(REQUEST_WRITE_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                }
                break;
            }
            case MENU_ITEM_SHARE: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // Share text comes from buildNowPlayingText; an empty result is
                            // replaced by the "listening to" text with the app name.
                            if (message.length() == 0) {
                                String appName = ArtworkUtils.getAppName(this, appNameResId);
                                message = getString(R.string.listening_to, appName);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_CACHED: {
                playTrack(index);
                // eventName and getActivityTitleForAnalytics are called for their values only;
                // their results are not stored.
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded; anything
                    // else falls through with no action and no message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator because
                        // the platform treats PendingIntents that differ only in extras as the
                        // same, so a fixed code would reuse an earlier intent's extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525315_PlaylistManager.getActionPrefix());
                        if (trackTitle != null) {
                            if (!trackTitle.isEmpty()) {
                                playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", trackTitle);
                            }
                        }
                        // The PLAY intent carries a PendingIntent for a manager load of the saved
                        // playlist file, and the PLAY PendingIntent itself is handed to the cache
                        // service to fire once the download is done.
                        Intent loadIntent = Audio525315_PlaylistManager.createLoadIntent(this, "Audio525315_playlist.json");
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a DOWNLOAD intent with AUTOPLAY set, which starts the
                            // service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_RESTART: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Restarting the row that is current in the active playlist also seeks
                        // playback to 0; in both branches the item's cache priority is set to 0
                        // and the rows are redrawn.
                        if (isActive && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Live streams and non-cacheable items are skipped silently, matching the
                        // download-and-play rule.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    // Cancelling needs the bound service; unlike download and delete there is no
                    // startService fallback, so nothing happens while unbound.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_PAUSE_PLAYBACK: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop only apply when the row is the current track of the
                        // playlist the service is playing; for any other row no intent is built
                        // and nothing is sent.
                        if (isActive && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                }
                if (i != null) {
                    startService(i);
                }
                break;
            }
            case MENU_ITEM_STOP_PLAYBACK: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isActive && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                }
                if (i != null) {
                    startService(i);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, even when its guard left nothing to do.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle branches leave handled false, so super.onOptionsItemSelected still runs
            // after them.
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            // Repeat choices are handled only once a playlist exists; without one they pass to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, because expansion replaces the playlist and
                // refreshList restores the saved position.
                saveListState();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls only when the service is playing this playlist and it has a current
                // index; otherwise a toast says there is no current track.
                if (isPlaylistActive() && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;

                break;
            }
            case R.id.share: {
                String message = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's uri when it is shareable. Example: text "Song" and uri "u"
                // give the listening_to text for "Song", then a space, then "u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                message = getString(R.string.listening_to, title);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + audioItem.uri;
                        }
                    }
                } else {
                    // With no track in the service, the text is built from the playlist's current
                    // item instead.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (message.length() == 0) {
                    String appName = ArtworkUtils.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);

                handled = true;

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent so TRACK_INDEX
                    // refers to this list; with no playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to it as intents;
                // otherwise only the local playlist's current index moves and the rows are redrawn
                // to show the new selection.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
                    setPlaylistMode(newShuffleMode, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newShuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
                // toast for the new mode; any other value leaves the mode unchanged.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        RepeatMode newRepeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        RepeatMode newRepeatMode = RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Formats an item as title plus a parenthesised list of whichever of artist, album and year
     * are non-empty, joined by ", ", then appends the uri when shareable, and wraps the result in
     * the listening_to string. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". An item with no title uses its uri instead; a null item gives listening_to
     * with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        String message = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                // When artist, album and year are all empty the title is used without parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details = details + artist;

                        if (haveAlbum) {
                            details = details + ", " + album;
                        }

                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            details = details + album;

                            if (haveYear) {
                                details = details + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                details = details + year;
                            }
                        }
                    }
                    title = details + ")";
                }

                // local items also get their uri appended
                if (audioItem.hasShareableUri()) {
                    // The uri follows the title after a single space.
                    message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    message = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the dimmer accent tint; SHUFFLE
     * keeps the current drawable and uses the full icon color, so the tint alone shows that
     * shuffle is on.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the dim accent tint, ONE_TRACK swaps in the repeat-one drawable, and ALL_TRACKS
     * uses the plain drawable with the full icon color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument;
        // cancelling, such as with back, goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only when the service is bound, a playlist exists and Playlist.isSamePlaylist matches
     * the service's list; the transport buttons, the seek bar and the broadcast receiver all use
     * this to ignore playback of other lists.
     */
    private boolean isPlaylistActive() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(serviceList);
                if (sameList) {
                    result = true;
                }
            }
        }

        return result;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when the service is playing and
        // this playlist is the one it plays.
        boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);

                    contextMenu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularPhone()) {
                    contextMenu.add(MENU_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    contextMenu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(MENU_ITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the REQUEST_WRITE_STORAGE_* types, so the code chooses the sound
        // type; after granting, the row saved in pendingTrackIndex is used. The pending fields are
        // cleared afterwards whether or not permission was granted.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder infoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                infoDialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
                d = infoDialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // it is created afresh next time; with no task running the cancel does
                        // nothing extra.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = progressDialog;
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        AudioItem pendingAudioItem;

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleLabel = trackInfoView.findViewById(R.id.title_text);
                        if (titleLabel != null) {
                            // A missing or empty title shows the track_has_no_title text instead
                            // of a blank line.
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                titleLabel.setText(getString(R.string.track_has_no_title));
                            } else {
                                titleLabel.setText(trackInfoTitle);
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                        // For each of artist, album, year, stream info and description, an empty
                        // or null value hides the heading, divider and text together, so no empty
                        // section is left on screen.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting delays the scroll until the view has been laid out,
                                    // so the restored offset can apply to the filled-in text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                pendingAudioItem = pendingItem;
                if (pendingAudioItem != null) {
                    // Live streams load metadata from the stream uri unless hasNewHtml says the
                    // uri equals lastBadHtml, in which case the dialog shows the empty info set at
                    // once.
                    if (pendingAudioItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingAudioItem.uri)) {
                            pendingItem = pendingAudioItem;
                            AudioPlayerActivityBItemListener callback =
                                    new AudioPlayerActivityBItemListener(this, pendingAudioItem);
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{pendingAudioItem.uri});
                        } else {
                            ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                            showTrackInfo(pendingAudioItem, shoutcastInfo);
                        }
                    } else {
                        pendingItem = pendingAudioItem;
                        AudioPlayerActivityBTrackInfoCallback callback =
                                new AudioPlayerActivityBTrackInfoCallback(this, pendingAudioItem);
                        // Non-stream items split by source: a bundled asset is read through an
                        // asset file descriptor, anything else through NetworkInfoTask with the
                        // uri.
                        if (pendingAudioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String uri = pendingAudioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Audio525315/playlist_1" and uri "a.mp3" give
                                // "Audio525315/playlist_1/a.mp3"; a null or empty folder uses the
                                // uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a fallback runnable is posted to the main thread in place of a
                                // result.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioPlayerActivityBFallbackRunnable(this, pendingAudioItem));
                                }
                            }
                        } else {
                            NetworkInfoTask task = new NetworkInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{pendingAudioItem.uri});
                        }
                    }
                } else {
                    // Reaching dialog 3 without a pending item posts an error toast.
                    if (handler != null) {
                        handler.post(new AudioPlayerActivityBErrorToast(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Looks up the seek bar again each call because onStop nulls it. With no service or another
     * playlist playing, every control resets to the idle no-track state; otherwise max, progress
     * and both time labels follow the service, and a one-second progress poll starts while
     * playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // yet, nothing has been shown, or the no_track text is showing, so a newer
                    // broadcast title is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String currentTimeText;
                    // A position or duration of -1 from the service is shown as "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener object replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the active one; the
                        // elapsed label still follows the thumb otherwise.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageAccess(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        // Setting sounds requires mounted external storage; setRingtone checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the playlist index first, then reads the item through the adapter, so an adapter must
     * already be attached or nothing plays. It hands the playlist to the service, sends PLAY with
     * the index, and binds with that same intent if not yet bound; otherwise the seek bar is
     * refreshed now.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackNum);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", trackNum);
            startService(i);
            // Clearing the cached title view makes updateSeekBar treat the title as unset and take
            // the new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a logically different list, nothing changes. If it holds the same list as a different
     * object, the current index carries over: the service's index is kept when it still points at
     * the service's current item, otherwise the item is searched for by equality, then by uri.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the very playlist object this activity uses,
                // index carrying is skipped and only the playback state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so saveListState records the
                // right state later.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The stored preference wins; loadShuffleMode returns null only when no preferences object
     * exists, and only then do the playlist's mode, the service's mode and SEQUENTIAL serve in
     * that order.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private static String eventName() {
        // Gives "audio_event" for the ACTIVITY_TYPE of "Audio".
        String activityType = ACTIVITY_TYPE.toLowerCase();
        String eventName = activityType + "_event";

        return eventName;
    }

    /**
     * The manager reads the playlist stored with setCurrentPlaylist, so a new one with the same
     * folder, modes and id is stored before the EXPAND intent is sent. The intent names the four
     * resource arrays and the save file, and asks for a save after expanding; the result arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio525315_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525315/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio525315_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio525315_track_files);
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio525315_track_titles);
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio525315_track_descriptions);
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio525315_track_types);
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525315_playlist.json");
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }

    /**
     * Same order as getShuffleMode: preferences first, then the playlist, the service, and finally
     * OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the current one and
     * is synced with the service, not-loaded triggers an expansion, and an expansion error hides
     * progress. PLAYLIST_SAVED needs no reaction.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionType = intent.getAction();
            boolean useNewPlaylist = true;
            if ("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionType)) {
                // The new playlist is not pushed to the service when none is bound or when it
                // already plays a different list; this also keeps audioService.setPlaylist below
                // from running on a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useNewPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525315_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored shuffle and repeat modes before
                    // syncing, since modes in the saved file may differ from the user's current
                    // choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylistFile();
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isSeekBarUpdateEnabled();
                    updateSeekBar();
                    isSeekBarDebugEnabled();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            if ("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionType)) {
                expandPlaylist();
                return;
            }
            if ("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionType)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useNewPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525315_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isAutoStartEnabled();
                }
                // Progress is hidden even if no playlist came back from the expansion.
                hideRefreshAction();
                return;
            }
            if (!"com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionType)
                    && "com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.ERROR".equals(actionType)) {
                String statusCode = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Brings each playlist item's cache entry in line with the cache setting, the files on disk
     * and the service's playback. owner must be assigned before execute, since doInBackground
     * reads it without a null check, and it returns a Boolean telling whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525315 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist ownerPlaylist = owner.playlist;
            boolean anyChanges = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // autoDelete holds CachePolicy.isAutoDownloadEnabled; when it is true, entries in
                // the QUEUED state are queued for download again.
                boolean enabled = CachePolicy.isCacheEnabled();
                boolean autoDelete = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When this playlist is not the active one, currentItem comes from
                    // AudioItem.empty(), and the playback-state branch below also requires
                    // isActive.
                    AudioItem currentItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isSameTrack = AudioItem.areSame(audioItem, currentItem);
                            if (owner.audioCacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned DOWNLOADED entry is pinned when its file
                                // exists and caching is on, or reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(enabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemPinned(itemUri, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isSameTrack)) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone.
                            if (isActive && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(itemUri, newState);
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the pin and DOWNLOADED rules apply, since
                    // there is no playback to follow.
                    int numItems = owner.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (owner.audioCacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (enabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemPinned(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionType = intent.getAction();

            // Broadcasts about another playlist are dropped so its playback does not change this
            // screen's controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(actionType)) {
                String stateName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title with the pause button and restarts the elapsed
                    // time at 0:00; Stopped resets the seek bar and blanks a real title while
                    // leaving no_track; Playing resyncs everything through updateSeekBar; Paused
                    // freezes the blinking label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isSeekBarUpdateEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(actionType)) {
                // Positions update only while the seek bar is attached; after onStop nulls it they
                // are ignored.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isSeekBarDebugEnabled();
                return;
            }
            if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionType)) {
                isNowPlayingUpdateEnabled();
                String trackName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a real title on screen is blanked
                // instead of being replaced.
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }
                setTrackTitle(trackName);
                return;
            }
            if (!"com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(actionType)
                    && "com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(actionType)) {
                // Errors show in the title area; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionType = intent.getAction();

            if (!"com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(actionType)) {
                "com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(actionType);
            }
        }
    }

    /**
     * The manager reads the playlist stored by setCurrentPlaylist, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.SAVE", null, this,
            Audio525315_PlaylistManager.class);
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525315_playlist.json");
        Audio525315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings grant, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A textColor of -1 means take it from the toolbar theme; if the theme attribute is absent,
     * iconColor keeps its earlier value. accentColor is then the theme's inactive variant of
     * iconColor, or iconColor itself without a theme. Transport buttons and time labels use
     * iconColor; the shuffle and repeat indicators use accentColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }

        accentColor = iconColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        int tempColor;
        ImageView imageView;

        tempColor = iconColor;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tempColor, PorterDuff.Mode.SRC_IN);
        }

        tempColor = iconColor;
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tempColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        tempColor = iconColor;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tempColor);
        }

        tempColor = iconColor;
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tempColor);
        }

        tempColor = iconColor;
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tempColor, PorterDuff.Mode.SRC_IN);
        }

        tempColor = iconColor;
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tempColor, PorterDuff.Mode.SRC_IN);
        }

        tempColor = accentColor;
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tempColor, PorterDuff.Mode.SRC_IN);
        }

        tempColor = accentColor;
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tempColor, PorterDuff.Mode.SRC_IN);
        }

        tempColor = iconColor;
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tempColor);
        }
    }

    private boolean hasCellularPhone() {
        boolean result = true;

        // Without a TelephonyManager the device is assumed to have a phone; PHONE_TYPE_NONE means
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Records the pending type and row, then asks for confirmation. OK opens the system
     * write-settings page and onActivityResult picks up with REQUEST_WRITE_SETTINGS; negative,
     * cancel or any other button clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Records the pending request and checks the storage permission. If missing, it either
     * explains first in a dialog or asks directly, using the ringtone type as request code so
     * onRequestPermissionsResult can finish; if already granted, it sets the sound now and clears
     * the pending fields.
     */
    private void requestStorageAccess(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525315.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            // The request constants (1, 2, 3) differ from the platform's RingtoneManager types,
            // where TYPE_ALARM is 4, so each is mapped explicitly.
            switch (ringtoneType) {
                case REQUEST_WRITE_STORAGE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Rejects with a toast when storage is not mounted, there is no playlist, the index is out of
     * range, the item is a live stream, or a ringtone is requested on a device without a phone.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String status;

        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    boolean stream = audioItem.type.isLiveStream();
                    if (stream) {
                        status = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasCellularPhone();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            i.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            status = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        String name = getString(nameId);
        return name;
    }

    /**
     * statusText is stored even when no title view is found, so the text survives until the view
     * appears.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Blinking starts only once currentTimeView has been looked up by setCurrentTime; the label is
     * forced visible so it does not stay hidden after the previous blink phase.
     */
    private void startBlink() {
        if (blinkAnimator != null) {
            if (currentTimeView != null) {
                blinkAnimator.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlink() {
        if (blinkAnimator != null) {
            blinkAnimator.stop();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, a non-empty file name is given and the path it
     * resolves exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    private static boolean isSeekBarUpdateEnabled() {
        return true;
    }

    private static boolean isSeekBarDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Always false, so the setResumePending calls in onServiceConnected always pass false.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Each tick sets the elapsed-time label visible or invisible by blinkVisible and then flips
     * it, so the label alternates every tick.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position and reposts itself after 1000 ms while playing. The chain stops
     * once playback stops, the service is gone, or onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int seekPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarDebugEnabled();
            }
        }
    };

    /**
     * On connect, the seek bar and play state are brought up to date. If the service already holds
     * the same non-empty playlist, its instance replaces this activity's so both share one object;
     * if the service has none or an empty one, this playlist is handed over; a different non-empty
     * list is left alone. Then a pending autoplay request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the reference held by ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            isSeekBarDebugEnabled();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(isAutoStartEnabled());
                        isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(isAutoStartEnabled());
                }
                isAutoStartEnabled();

                // autoPlayTrack is used once and reset, so a later reconnect does not start the
                // track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service selects "audio_cache.dat", then mergeAndDeleteCache is called with
            // this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525315_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;

            pendingLoader = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Sends LOAD for the saved playlist file with the given maximum age in milliseconds; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void refreshPlaylist(long maxAge) {
        Intent i = new Intent("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.LOAD", null, this,
            Audio525315_PlaylistManager.class);
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525315_playlist.json");
        i.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and then given each new playlist, so the list keeps its view
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio525315));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                // A requested autoplay track starts only when the service is stopped or paused on
                // another list, so it never takes over playback of this list; the request is
                // consumed either way. Without a bound service it waits for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
                        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                            playTrack(0);
                        }
                        pendingAutoPlay = false;
                    }
                }
            }
        }
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getModePrefs();
        RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getModePrefs();
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences, the same file saveListState writes.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, along with the
            // playlist's playback state and current index; commit writes the file before
            // returning.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);

                    if (playlist != null) {
                        AudioService.PlaybackState serviceState = playlist.playbackState;
                        editor.putString("playerState", serviceState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing shuffle reshuffles at once. The service's playlist is shuffled too only
            // when it is a different object, so a shared instance adopted in onServiceConnected is
            // not shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored so getShuffleMode returns it on later starts.
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, the playlist through its field, and
            // the choice is stored for later starts.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private SharedPreferences getModePrefs() {
        // Modes live in a named preferences file, separate from the per-activity file that holds
        // the scroll position.
        SharedPreferences prefs = getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity",
            Activity.MODE_PRIVATE);
        return prefs;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows progress; if the menu is not built
            // yet the request is remembered in startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Package-level static accessors let other classes in the package call the private
     * showTrackInfo and clear the track info fields.
     */
    static void showTrackInfo(Audio525315 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio525315 audio) { audio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Audio525315 audio) { audio.pendingTask = null; }
    static void clearPendingTrackItem(Audio525315 audio) { audio.pendingItem = null; }

    /**
     * Clears the pending state at once, then on the main thread swaps the progress dialog for the
     * info dialog, filled from item and info and scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For info that is neither null nor the object ShoutcastInfo.empty() returns, the title gets
     * the stream's song title after a blank line, and the stream text lists online or offline
     * status, listener counts and bitrate, one per line. Artist, album and year are cleared, so
     * those sections are hidden in the dialog.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        if (info != null && info != ShoutcastInfo.empty()) {
            String blank = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + blank + blank + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            int statusResId;
            // Any non-zero status counts as online.
            if (info.status != 0) {
                statusResId = R.string.metadata_status_online;
            } else {
                statusResId = R.string.metadata_status_offline;
            }

            shoutcastText = getString(statusResId) + blank +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) + blank +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + blank +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + blank +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewHtml(String uri) {
        // False for a null uri or one equal to lastBadHtml; true otherwise.
        return uri != null && !uri.equals(lastBadHtml);
    }
}
