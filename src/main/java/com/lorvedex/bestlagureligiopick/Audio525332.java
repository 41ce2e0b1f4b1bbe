/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloaded copies, lists the tracks through PlaylistAdapter, and keeps a bottom bar of play,
 * pause, previous, next, shuffle, repeat, seek bar and time labels in step with the service. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Audio525332_PlaylistManager. That manager's results arrive as local broadcasts, and
 * syncServicePlaylist hands the result to the service. Broadcasts from the audio service update
 * the controls only while the service holds this activity's playlist. Bindings and receivers are
 * set up in onStart and released in onStop, while shuffle and repeat modes are persisted in shared
 * preferences and read back on every query.
 */
package com.lorvedex.bestlagureligiopick;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons, and as the tap and long-press listener for
 * playlist rows through the two PlaylistAdapter interfaces; each context-menu entry uses its group
 * id to select the action and its item id to carry the row position.
 */
public class Audio525332 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 as an unset marker; onCreate replaces it with the result of
     * ArtworkUtils.getAppNameResId, and the share paths pass it back to ArtworkUtils.getAppName
     * for fallback text.
     */
    int themeColor = -1;
    /**
     * Receives the pageIndex value from onToolbarSwatchReady and is used as the background color
     * of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists; several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * survives recreation through the saved instance state.
     */
    private String statusText;

    /* Members for maintaining control of the media player. */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested blocks onStart from
     * binding again while a connection is still pending, and onStop clears both so the next
     * onStart binds afresh.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When set, track 0 is played once the service and playlist are both ready; onServiceConnected
     * and refreshAdapter consume it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /* Members for maintaining control of the audio cache. */
    private boolean cacheBound;
    /**
     * Held from the cache binder; while it is null, the cache actions in the context menu fall
     * back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so that a running reconciliation stops at its next
     * cancellation check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController currentReceiverTask;

    /* Members for saving and restoring track information. */
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * handlers reset it, and onCreate uses it to force a fresh playlist load after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track-info text, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo when the dialog is prepared; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    /* Members for getting track information. */
    AudioItem pendingItem;
    /**
     * The background fetch started for the progress dialog (id 3); cancelling that dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask loadTask;
    /**
     * Compared with a live stream's uri in hasNewBadHtml: a matching uri skips the metadata fetch
     * and shows the dialog with empty stream info. It is volatile so that writes from other
     * threads are visible.
     */
    volatile String lastBadHtml;

    /* Members for managing the playlist. */
    private boolean playlistExpandable;
    /**
     * Set during a configuration-change retain callback and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a request to show loading progress on the refresh menu item made before the menu
     * existed; onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    /* View elements that require referencing or updating. */
    protected RecyclerView recyclerView;
    /**
     * Used both for the recycler's layout and to read and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    private android.view.MenuItem refreshItem;

    /* Members for requesting permissions. */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Member variables for autoplay feature */
    private int autoPlayTrack = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private android.widget.Toast toast = null;

    /* Members to save icon color */
    private int defaultIconColor = -536870913;
    private int tintColor = -536870913;

    /* Members to manage playlist options. */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /* Controls for the media player */
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private android.widget.TextView titleView;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.SeekBar seekBar;

    /* Blinking current time. */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the visibility of the current-time label, not the title, so the elapsed time
     * blinks while playback is paused; showTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; the
     * track-info paths post dialog work through it from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's per-uri entries with the playlist and with what the audio
     * service is playing, off the main thread. It returns whether any entry changed so the list
     * can be redrawn. The activity field must be assigned before execution, because every callback
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525332 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean built by doInBackground; the list is redrawn only when something
            // changed, the task was not cancelled and the recycler still exists.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The cache policy is read once per run, so every item in one pass is judged
                // against the same two settings.
                final boolean keepCached = CachePolicy.isCacheEnabled();
                final boolean autoDownloadQueued = CachePolicy.isAutoDownloadEnabled();

                // There are two passes. With an audio service, playing and streaming marks are
                // also corrected; without one, only the pinning of downloaded files is adjusted.
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used; every later
                    // use of isCurrentItem is combined with playingThisPlaylist, so its value does
                    // not matter in that case.
                    final AudioItem currentItem =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked on each row so that cancel(true) from onStop ends a long
                        // playlist scan early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = AudioItem.areSame(item, currentItem);

                        boolean isPresent = activity.cacheService.isItemPresent(uri);
                        if (isPresent) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file still exists on disk; otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                if (!(keepCached && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the entry fetched at the top of this row.
                            final CacheItem.CacheState state = cacheItem.state;
                            // Entries still marked QUEUED are resubmitted when auto-download is
                            // on, but only for cacheable items that are not live streams.
                            if ((autoDownloadQueued) && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on anything other than the service's
                                // current item of this playlist is stale and is downgraded to
                                // STOPPED.
                                if ((!playingThisPlaylist) || (!isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped service leaves the mark as it
                        // is.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only pinning is adjusted; rows whose entry needs
                    // no change skip the changed flag through continue.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.isItemPresent(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                    // A pinned entry with a usable file needs no update, so this
                                    // row leaves changed untouched.
                                    continue;
                                }
                                activity.cacheService.setItemPinned(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // States other than pinned or DOWNLOADED are left alone when no
                                // service is bound.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed into the Object result passed to onPostExecute.
            return changed;
        }
    }

    /**
     * Sets the selected track
     * @param index the track to select
     */
    private void playTrack(int index) {
        // The selection is moved on the activity's playlist before the item is looked up, so it
        // changes even if the method returns early below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; with no adapter, or no item at that index, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service is given this playlist with a zero start position and no pending resume
            // before the play intent, so playback begins at the start of the chosen track in this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio525332.this, audioService.getClass());
            // The index travels as an extra so the service can pick the track from the playlist it
            // was just given.
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
            startService(intent);

            /* Set title to null so the controls update. */
            titleView = null;

            // When already bound, the controls are refreshed at once. Otherwise the same intent is
            // bound, bindRequested keeps onStart from binding again, and onServiceConnected
            // refreshes the controls.
            if (serviceBound) {
                refreshControls();
            } else {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Event handler for the seek bar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user act. The service seeks only while it holds this playlist, but
            // the time label follows the thumb in either case.
            if (fromUser && (audioService != null)) {
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }
    };

    /**
     * Sets the text of the current time view
     * @param t text to show
     */
    private void setCurrentTimeText(String t) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike the
        // title and seek bar references.
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    /**
     * Sets the text of the total time view
     * @param t text to show
     */
    private void setTotalTimeText(String t) {
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message directly.
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A scrollColor of -1 means the text color of the theme's toolbar_theme is used; any other
     * value is used as the icon and text color directly.
     */
    private void applyToolbarColors(int scrollColor) {
        // determine the default color for the controls and the text
        if (scrollColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            defaultIconColor = scrollColor;
        }

        // determine the tint for the shuffle and repeat icons
        tintColor = defaultIconColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), defaultIconColor);
        }

        // Every control is null-checked because the controls layout comes from a view stub that
        // may not have been inflated.
        final android.widget.ImageView play = (android.widget.ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final android.widget.ImageView pause = (android.widget.ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final android.widget.TextView titleText = (android.widget.TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }

        final android.widget.TextView timeText = (android.widget.TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(defaultIconColor);
        }

        final android.widget.ImageView prev = (android.widget.ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final android.widget.ImageView next = (android.widget.ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final android.widget.ImageView shuffleIndicator = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The indicators start in the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the active color according to the mode.
            shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final android.widget.ImageView repeatIndicator = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final android.widget.TextView totalTextView = (android.widget.TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(defaultIconColor);
        }
    }

    /**
     * SHUFFLE colors the indicator with the active color. SEQUENTIAL and any other value restore
     * the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE :
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL :
                default :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF, and any unlisted value, shows the repeat drawable in the inactive tint;
            // ONE_TRACK shows the repeat-one drawable, and ALL_TRACKS shows the repeat drawable,
            // both in the active color.
            switch (mode) {
                default :
                case OFF :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Service connection callback for audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; audioService is null-checked below
            // before the service is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // refreshControls runs before the playlist reconciliation below and copes with a null
            // service by showing the stopped layout.
            refreshControls();

            if (audioService != null) {
                // A service already paused on this playlist gets the blinking time label at once,
                // without waiting for a state broadcast.
                if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // If the service has no playlist, or an empty one, it receives this activity's
            // playlist. If it holds the same playlist, the activity adopts the service's instance
            // and hands it to the adapter so both share one current index and state. A different
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;

                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(p);
                    }
                }
                // Autoplay runs here at most once: an explicit track from the launch intent takes
                // priority over the pending play of track 0, and both flags are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Run after the playlist is settled so the indicators reflect the persisted modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Service connection callback for audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared "audio_cache.dat" cache is selected first; the per-activity cache file
            // name is then passed to mergeAndDeleteCache.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio525332" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            currentReceiverTask = null;
        }
    };

    /**
     * Updates the progress bar and the current time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run re-posts itself 1000 ms later only while the service is playing, so the
            // updater stops itself when playback stops or pauses.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int position = audioService.getPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to display strings for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * From API 23 the system setting Settings.System.canWrite decides; on older releases, writing
     * settings needs only a manifest permission, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean b;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            b = android.provider.Settings.System.canWrite(this);
        } else {
            b = true;
        }
        return b;
    }

    /**
     * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE hides the ringtone menu
     * entry and makes setRingtoneForTrack refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean b;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            b = true;
        } else {
            final int phoneType = telephonyManager.getPhoneType();
            b = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return b;
    }

    /**
     * External storage counts only when its state is exactly MEDIA_MOUNTED; read-only and other
     * states fail.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Saves the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult matches to resume the
     * flow. The negative button or a cancel clears the pending fields.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The type codes 1, 2 and 3 also serve as the permission request code, so
     * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog is shown first when the platform suggests
        // one; otherwise the request goes straight to the system prompt. With permission, the
        // sound is set immediately and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio525332.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            switch (type) {
                case 1 :
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2 :
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3 :
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the ringtone for the item specified by starting a service.
     * @param position index into the playlist
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtoneForTrack(int position, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid row, then the type rules. Each
        // failure shows a long toast and sends nothing.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be assigned, and ringtones are refused on devices without telephony;
        // notification and alarm sounds still go through there.
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The actual assignment happens in SetRingtoneService, which receives the item, the
            // playlist's asset folder and the RingtoneManager type.
            Intent intent = new Intent(Audio525332.this, SetRingtoneService.class);
            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Registered in onStart for state, position, now-playing text, track and error broadcasts from
     * the audio service. Every broadcast is ignored unless the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
                final String audioStateText =
                        intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws otherwise.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(audioStateText);

                switch (state) {
                    // While preparing, the title comes from the service, the pause button is
                    // shown, blinking stops, and the progress resets to zero.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing :
                        refreshControls();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;

                    // While paused, the play button returns and the time label starts blinking
                    // until another state calls showTitleBlink.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop clears the cached reference.
                    // The title is blanked unless it is null or already shows the no-track text.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            // do nothing
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so that rows reflect the current
                // item's new state.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped with some other text on
                // screen, the title is blanked instead of showing stale text.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Handles Audio525332_PlaylistManager results. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String statusExtra;

            if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is also true when the service
                // has no playlist at all, so a first load is handed to an idle service.
                boolean playingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are captured before the swap and copied onto the loaded
                // playlist, so a reload keeps the user's shuffle and repeat choices.
                final Playlist.RepeatMode repeatModeBeforeLoad = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeBeforeLoad = getShuffleMode();

                // The loaded playlist is taken from the manager's static slot; a null result
                // leaves the current playlist in place.
                final Playlist loadedPlaylist = Audio525332_PlaylistManager.takeLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeBeforeLoad;
                    playlist.shuffleMode = shuffleModeBeforeLoad;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same installation as for a loaded playlist, without an explicit save,
                // because the expand request already asks the manager to save. The refresh
                // progress is hidden whether or not a playlist arrived.
                boolean playingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatModeBeforeLoad = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeBeforeLoad = getShuffleMode();

                final Playlist loadedPlaylist = Audio525332_PlaylistManager.takeLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeBeforeLoad;
                    playlist.shuffleMode = shuffleModeBeforeLoad;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusExtra = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING triggers any action.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }

    /* Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a playlist that is neither the activity's nor the same list as
        // newPlaylist, the method returns and the service keeps its own.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.equals((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when its item matches the service's
                    // current item. Otherwise that item is searched in newPlaylist, first by item
                    // and then by uri, giving -1 when the service has no current item. For
                    // example, if index 3 no longer matches but the current item is found at 5,
                    // newPlaylist selects index 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service already had a playlist; in
                // every branch that does not return, the new list is then installed with a zero
                // start position.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops blinking and forces the time label visible; it does nothing until currentTimeView has
     * been looked up.
     */
    private void showTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525332_PlaylistManager.class);

        // The expander describes the playlist to build: asset folder, automatic expansion, current
        // modes, and this class's name as its id. It is placed in the manager's static slot before
        // the service starts so the manager can pick it up.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525332/playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio525332_PlaylistManager.setPendingPlaylist(expander.build());

        // The four resource arrays supply files, titles, descriptions and track types in parallel;
        // the file name and SAVE_AFTER_EXPANDING make the manager persist the result afterwards.
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525332_track_files);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525332_track_titles);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525332_track_descriptions);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525332_track_types);

        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525332" + "_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh progress shows until a PLAYLIST_EXPANDED broadcast, or an ERROR with
        // ERROR_EXPANDING, calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * maxAge is passed in milliseconds. onCreate uses 0 after recreation with a pending track-info
     * request and 86400000 (one day) otherwise. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.LOAD", null,
                this, Audio525332_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525332" + "_playlist.json");
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist to save is handed over through the manager's static slot before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.SAVE", null,
                this, Audio525332_PlaylistManager.class);

        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525332" + "_playlist.json");

        Audio525332_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created on first use, with this activity as its item, context-menu and other
     * listener; later calls only swap in the current playlist. The saved scroll position is
     * reapplied either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio525332));
        } else {
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist, so an active session on this playlist is not restarted. The autoplay
                // flags are cleared even when nothing was started.
                if (autoPlayTrack >= 0) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /* Saved playlist settings. */
    private SharedPreferences getPrefs() {
        // The preference file name is fixed, not derived from this class, so every caller using
        // the same name shares the saved shuffle and repeat modes.
        return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * A missing value defaults to SEQUENTIAL. A stored text that is not a constant name makes
     * valueOf throw. Null is returned only if the preferences object itself is null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeText);
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeText = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeText);
        }
        return null;
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist is updated
     * too but reshuffled only when it is not equal to the local one, so a shared instance is not
     * shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !audioServicePlaylist.equals(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode sees the new value immediately.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist's field is set
     * directly; the mode is then persisted like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins whenever preferences are available. The playlist, the service and
     * the SEQUENTIAL default are consulted only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Same order as getShuffleMode: saved preference first, then the playlist, the service, and
     * finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    /* List positioning. */
    private void saveListPosition() {
        // The first fully visible row is stored, or 0 when none is fully visible, in this
        // activity's private preferences, together with the playlist's playback state name and
        // current index.
        if (layoutManager == null) {
            return;
        }
        int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePosition == RecyclerView.NO_POSITION) {
            visiblePosition = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", visiblePosition);
                /* save the previous playback state and track */
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, defaulting to 0, if the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int visiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visiblePosition);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* Loading the playlist. */
    private void showRefreshAction() {
        // If the menu exists, the refresh item's action view is expanded to show progress;
        // otherwise the request is remembered and replayed by onCreateOptionsMenu.
        boolean visible;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            visible = false;
        } else {
            visible = true;
        }
        startProgressWhenReady = visible;
    }

    private void hideRefreshAction() {
        /* Show the refresh button again. */
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the reference.
     */
    private void refreshControls() {
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist, the controls mirror its track: the seek range is
            // the duration, the position and both time labels are set, and the progress updater
            // starts if playing.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when titleView was cleared (as
                    // playTrack does), statusText is null, or it shows the no-track text, so error
                    // messages stay visible.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleBlink();

                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons see the
     * intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Pause is visible only when the track is playing and the service holds this playlist; play is
     * visible otherwise, so when both buttons exist exactly one of them shows.
     */
    private void updatePlayPauseButtons(boolean isTrackPlaying) {
        final boolean playingThisPlaylist = isTrackPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Member vars for keeping track of orientation changes. */
    private int lastRotation = -1;

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A pageIndex other than -1 is used as the background color of the controls bar; scrollColor
     * is forwarded to applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int pageIndex, int scrollColor) {
        if (pageIndex != -1) {
            this.toolbarColor = pageIndex;
            final android.widget.LinearLayout controlsLayout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(scrollColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler gets its layout manager before any adapter, and saved state is restored before the
     * playlist-loading decision reads showingTrackInfo and resuming.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525332_activity_title);

        // The music_controls stub is inflated with the music_controls layout; if inflation returns
        // null, the stub is hidden.
        android.view.ViewStub bottomToolbarStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (bottomToolbarStub != null) {
            bottomToolbarStub.setLayoutResource(R.layout.music_controls);
            bottomToolbarStub.setInflatedId(-1);
            final android.view.View bottomToolbar = bottomToolbarStub.inflate();
            if (bottomToolbar == null) {
                bottomToolbarStub.setVisibility(android.view.View.GONE);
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

        final android.widget.ImageButton prev = (android.widget.ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final android.widget.ImageButton next = (android.widget.ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final android.widget.ImageButton shuffle = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final android.widget.ImageButton repeat = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ArtworkUtils.getAppNameResId(this);
        }

        boolean resuming = false;
        if (savedInstanceState != null) {
            // resuming becomes true if the track-info dialog was showing or an info fetch was
            // pending; either case forces a fresh playlist load below.
            showingTrackInfo = resuming = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resuming = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent is played once the service and playlist are
            // ready; -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built at once from resources. If the manager is busy, only the flags are
        // set, and refresh progress is shown while it expands.
        if (!Audio525332_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525332_track_types, R.array.Audio525332_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge;
                if (showingTrackInfo || resuming) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                /* The playlist is not expandable, so we'll build it and populate the adapter
                   here. */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio525332/playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio525332_track_files,
                        R.array.Audio525332_track_titles,
                        R.array.Audio525332_track_descriptions,
                        R.array.Audio525332_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525332_track_types, R.array.Audio525332_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio525332_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        /* Determine the rotation of the display. */
        final android.view.Display display = ((android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current display rotation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme colors; onToolbarSwatchReady may recolor the controls later.
        applyToolbarColors(-1);
    }

    /**
     * Share is either pinned as an action with its icon or removed. The refresh item is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is stored only while the
     * dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Play hands the playlist to the service and starts the current index, or 0 without a
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play :
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio525332.this, audioService.getClass());
                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                break;

            case R.id.pause :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio525332.this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio525332.this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;

            case R.id.prev :
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio525332.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next :
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio525332.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle :
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                break;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat :
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;

            default :
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty name, and an existing
     * file at the path the service reports.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Click handler for the items in the list view.
     *
     * @param position
     *            the current list index
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row is played through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the row. Track info (6) is added only for a real item, and the ringtone entry (1) only on
     * devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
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


    /**
     * An item id of -1 is passed to the superclass. Otherwise the group id picks the action, and
     * unknown groups also fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        Intent intent;
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 check write-settings access first; when it is granted the flow
            // continues to the storage-permission check, and when it is not the user is sent to
            // system settings.
            case 1 :
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2 :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3 :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4 :
                if (shareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedItem = playlist != null ? playlist.getItem(itemIndex) : null;
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            // The share text comes from describeItem; the app-name fallback
                            // applies only when that text is empty.
                            String trackName = describeItem(selectedItem);
                            if (trackName.length() == 0) {
                                String colorName = ArtworkUtils.getAppName(this, themeColor);
                                trackName = getString(R.string.listening_to, colorName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

            case 6 :
                if (playlist != null) {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (selectedItem != null) {
                        // The item is recorded before showDialog(3), because onPrepareDialog reads
                        // pendingItem to choose and start the info fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11 :
                if (playlist != null) {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(itemIndex) : null;
                    if ((selectedItem != null) && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the play PendingIntent and
                        // the reload PendingIntent from being merged with earlier ones. The play
                        // intent carries the index, playlist id, manager prefix and title, so it
                        // can be replayed once the download finishes.
                        final int actionRequestCode = IdGenerator.next();
                        final Playlist p = playlist;
                        final String t = selectedItem.title;
                        Intent i = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY", null,
                                Audio525332.this, AudioService.class);
                        i.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", itemIndex);
                        i.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            i.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", p.id);
                        }
                        i.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525332_PlaylistManager.getManagerPrefix());
                        if ((t != null) && !t.isEmpty()) {
                            i.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", t);
                        }
                        final Intent j = Audio525332_PlaylistManager.buildLoadIntent(this, "Audio525332" + "_playlist.json");
                        final PendingIntent k =
                                PendingIntent.getService(this, IdGenerator.next(), j, 0);
                        i.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT", k);
                        PendingIntent action =
                                PendingIntent.getService(this, actionRequestCode, i, 0);
                        // With a bound cache service the download is started directly with the
                        // play action; otherwise AudioCacheService is started with DOWNLOAD and
                        // the autoplay extras.
                        if (action == null) {
                            Toast
                                    .makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        } else if (cacheService != null) {
                            cacheService.downloadItem(selectedItem.uri, false, true, action);
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", selectedItem.uri);

                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", action);
                            startService(intent);
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12 :
                if (playlist != null) {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(itemIndex) : null;
                    if ((selectedItem != null) && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Queues a download without autoplay, through the bound service or a
                        // DOWNLOAD intent when unbound.
                        if (cacheService == null) {
                            intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13 :
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14 :
            case 15 :
                playTrack(itemIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the row is the service's current item of this
            // playlist.
            case 16 :
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio525332.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17 :
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                Audio525332.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18 :
                if (audioService != null) {
                    if (playlist == null) {
                        break;
                    }
                    boolean playlistChanged = false;
                    // For the service's current item, playback restarts from 0 and its cache
                    // priority is set to 0; for another row, only the priority changes, and only
                    // with a bound cache service. The list is redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getItemUri(itemIndex), 0);
                        }
                        playlistChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPriority(playlist.getItemUri(itemIndex), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19 :
                if (playlist != null) {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (selectedItem != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when unbound.
                        if (cacheService == null) {
                            intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;

            default :
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // If access is now granted and a request is pending, the ringtone flow resumes; otherwise
        // the pending request is dropped.
        switch (requestCode) {
            case 50 :
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the type code passed by setRingtoneWithPermission. On a grant the
        // matching sound is set for the saved row, and the pending fields are cleared afterwards
        // in every case, including denial.
        switch (requestCode) {
            case 1 :
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2 :
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3 :
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo.
            case 2 : {
                final android.view.LayoutInflater inflater =
                        android.view.LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3 : {
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog(3) builds a fresh one; with no task running, the dialog
                // stays registered.
                final android.app.ProgressDialog progress = new android.app.ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            default :
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        android.widget.TextView textView;

        // Each optional section (artist, album, year, stream info, description) shows heading,
        // line and text together when its string is non-empty, and hides all three otherwise; an
        // empty title shows the track_has_no_title string.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackTitle);
                    }
                }

                android.view.View textHeading, textLine;

                textHeading = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(android.view.View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog has laid out its
                        // text; scrolling earlier would be clamped against an unmeasured view.
                        final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(android.view.View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(android.view.View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata only for a uri other than lastBadHtml and
            // otherwise show empty info; assets are read from the APK; other items are fetched
            // over the network. With no pending item, an error toast is posted.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio525332ItemListener callback = new Audio525332ItemListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        loadTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio525332TrackInfoCallback callback = new Audio525332TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        loadTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // with folder "Audio525332/playlist_14" and uri "song.mp3", the file
                            // opened is "Audio525332/playlist_14/song.mp3".
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio525332FallbackRunnable(this, item));
                            }
                        }
                    } else {
                        NetworkInfoTask task = new NetworkInfoTask(callback);
                        loadTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio525332ErrorToast(this));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, once per start cycle; the flags block a second bind
        // until onStop resets them.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START",
                    null, Audio525332.this, AudioService.class);
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(Audio525332.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if not already present, and onStop
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null) {
            final android.content.IntentFilter audioFilter =
                    new android.content.IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final android.content.IntentFilter ringtoneFilter =
                    new android.content.IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final android.content.IntentFilter playlistFilter =
                    new android.content.IntentFilter("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls in line with whatever service state is already known before any
        // broadcast arrives.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio525332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are released under serviceBound, because onStart binds them together.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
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

        // The cached title and seek bar references are dropped so they are looked up again after
        // the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreScrollPosition in refreshAdapter
        // returns to the same rows.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and references are dropped before super.onDestroy.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's last status decides: EXPANDED triggers another
        // expansion, and SAVED reloads with a one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus loadStatus = Audio525332_PlaylistManager.getLoadStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the persisted modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        final android.view.MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final android.view.SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                android.view.MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final android.view.MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final android.view.SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default :
                    case OFF :
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                }
                android.view.MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Click handler for the action bar options menu.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The shuffle entries leave handled false, so they are also passed to the superclass; the
        // repeat entries count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                // Scrolls to the current track only when the service holds this playlist and an
                // index is selected; otherwise a toast reports no current track.
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio525332.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share :
                String trackName = "";
                // The share text prefers the service's now-playing text plus a shareable uri.
                // Without a service track it uses the playlist's current item, and it falls back
                // to the app name when still empty.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackName = describeItem(playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    String colorName = ArtworkUtils.getAppName(this, themeColor);
                    trackName = getString(R.string.listening_to, colorName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh :
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default :
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The title is followed by a parenthesized list of the non-empty artist, album and year values
     * (the local named shoutcast holds item.year), then the uri if it is shareable. A blank title
     * yields the uri alone. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)" inside the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String baseName = item.title;
            if ((baseName == null) || (baseName.length() <= 0)) {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackName = item.uri;
                }
            } else {
                trackName = baseName;
                String artist = item.artist;
                String album = item.album;
                String shoutcast = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);

                if (hasArtist || hasAlbum || hasShoutcast) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasShoutcast) {
                            trackName += ", " + shoutcast;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasShoutcast) {
                            trackName += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackName += shoutcast;
                    }
                    trackName += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Package-private static entry points that reach this activity's private track-info state from
     * outside an instance.
     */
    static void showTrackInfo(Audio525332 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio525332 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio525332 activity) {
        activity.loadTask = null;
    }

    static void clearPendingTrackItem(Audio525332 activity) {
        activity.pendingItem = null;
    }

    /**
     * Displays the track info dialog.
     * @param item
     *            The audio item for which to show track info.
     * @param info
     *            The stream information, or the empty instance if there is none
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared immediately; the dialog work is posted to the
        // main-thread handler, which first removes the progress dialog.
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String description;
                    // Without stream info, only the item's title is shown and the stream section
                    // is left empty. With info, the song title is appended after a blank line, and
                    // status, listeners, peak, maximum and bitrate lines are built from the info
                    // fields.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackTitle = item.title;
                        description = "";
                    } else {
                        final String EOL_DELIMITER = System.getProperty("line.separator");

                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + EOL_DELIMITER + EOL_DELIMITER + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackTitle = title;

                        description = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += EOL_DELIMITER;

                        description += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        description += EOL_DELIMITER;

                        description += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        description += EOL_DELIMITER;

                        description += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        description += EOL_DELIMITER;

                        description += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackShoutcast = description;

                    // Artist, album and year are blanked, so those sections are hidden when
                    // onPrepareDialog runs for dialog 2.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }
}
