/*
 * Activity that lists a playlist of audio tracks, drives playback through a bound AudioService and
 * keeps AudioCacheService entries in step with that list. onStart binds both services and
 * registers local receivers for player state, ringtone results and playlist manager events; onStop
 * saves, cancels, unbinds and unregisters them again. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by the Audio525329_PlaylistManager
 * service, whose broadcasts swap the new playlist in and hand it to the player. Most handlers
 * check isPlayingCurrent, so controls follow the service only while it holds this playlist. Track
 * info uses two managed dialogs: 3 shows progress while a task loads, and 2 shows the result;
 * their fields survive recreation through saved state.
 */
package com.lorvedex.bestlagureligiopick;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own button click listener and the playlist adapter's item-click and
 * context-menu listener; refreshList passes this activity three times when it creates the
 * PlaylistAdapter.
 */
public class Audio525329 extends AndromoActivity
                     implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // =============================================================================================
    // CONSTANTS
    // =============================================================================================

    private static String getAnalyticsEvent()
    {
        // Lower-cases the fixed type name, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // =============================================================================================
    // SETTINGS
    // =============================================================================================

    int themeColor = -1;                    // Theme color, or -1 for default
    private int toolbarColor;               // Toolbar swatch color
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a set-as-sound action waiting on a
     * permission, or -1 when none waits; always set and reset together with
     * pendingPermissionTrack.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that the waiting action applies to, or -1; onRequestPermissionsResult and
     * onActivityResult read it after the user answers.
     */
    private int pendingPermissionTrack = -1;

    // =============================================================================================
    // CHILD CLASSES
    // =============================================================================================

    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity whose playlist and bound services the task reads and updates; doInBackground
         * and onPostExecute reach all state through this field.
         */
        Audio525329 activity;


        // =========================================================================================
        // PRIVATE METHODS
        // =========================================================================================

        // Task methods

        @Override
        protected final Object doInBackground(Object ... params)
        {
            // If we don't have a playlist or the cache service is not available, we have nothing to do here.
            final Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    final AudioCacheService cache = activity.cacheService;
                }

                // A false result tells onPostExecute that nothing changed, so the list is not
                // redrawn.
                return false;
            }

            // Set each time a cache entry is pinned, unpinned or given a new status; returned so
            // onPostExecute can decide whether to redraw.
            boolean newState = false;
            // True only when the player service holds this same playlist; the current-item checks
            // below run only then.
            boolean casting = false;
            // pinEnabled comes from CachePolicy.isCacheEnabled and governs pinning and unpinning;
            // cacheEnabled comes from CachePolicy.isAutoDownloadEnabled and governs re-queueing of
            // QUEUED entries.
            final boolean pinEnabled = CachePolicy.isCacheEnabled();
            final boolean cacheEnabled = CachePolicy.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                casting = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, the current item is AudioItem.empty(); the
                // current-item branch below also needs casting, so it cannot run in that case.
                final AudioItem currentItem = (casting) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int itemCount = activity.playlist.size();
                // The loop checks isCancelled on each pass, so cancel(true) from onStop ends it
                // between items; null items are skipped.
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    final AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }

                    // Get the cache item for the current item. 
                    // We must get the item each time because it could have changed state outside of this loop.
                    final String itemUri = audioItem.uri;
                    final boolean isItemTheCurrentItem = AudioItem.areSame(audioItem, currentItem);
                    // Items without a cache entry skip the maintenance steps but still reach the
                    // current-item update below.
                    if (activity.cacheService.isItemPresent(itemUri))
                    {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                        if (cacheItem.pinned)
                        {
                            // If item is pinned, make sure it's still downloaded.
                            if (!pinEnabled || !activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setItemPinned(itemUri, false);
                                newState = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // If item is downloaded but not pinned, pin it if pinning is enabled and the file 
                            // still exists; otherwise reset its state.
                            if (pinEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setItemPinned(itemUri, true);
                            }
                            else
                            {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            newState = true;
                        }
                        // A QUEUED entry is queued for download again only when auto download is
                        // on and the item is cacheable and not a live stream.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                activity.cacheService.queueDownload(audioItem.uri);
                            }
                        }
                        // If the item is marked as playing or streaming, but is not the current playing item,
                        // change the cache state to STOPPED.
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        {
                            // Example: the service plays another playlist, so casting is false and
                            // every PLAYING or STREAMING entry here becomes STOPPED; with casting
                            // true only the current item keeps that state.
                            if (!casting || !isItemTheCurrentItem)
                            {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                newState = true;
                            }
                        }
                    }

                    // If necessary, update the cache item for the current playing item.
                    if (casting && isItemTheCurrentItem)
                    {
                        // The current item's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other player state it is left
                        // untouched.
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                            }
                            newState = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                            newState = true;
                        }
                    }
                }
            }
            // No audio service, so no current item; just maintain the cache.
            else
            {
                // Go through all items in the playlist, and if they are cached, make sure there are no 
                // pinned items left when pinning is disabled.
                final int itemCount = activity.playlist.size();
                // Without a player there is no current item, so only the pin and downloaded checks
                // run, with the same rules as in the branch above.
                for (int i = 0; i < itemCount && !isCancelled(); i++)
                {
                    final AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }

                    // Get the cache item for the current item. 
                    // We must get the item each time because it could have changed state.
                    final String itemUri = audioItem.uri;
                    if (activity.cacheService.isItemPresent(itemUri))
                    {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                        if (cacheItem.pinned)
                        {
                            // If item is pinned, make sure it's still downloaded.
                            if (!pinEnabled || !activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setItemPinned(itemUri, false);
                                newState = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // If item is downloaded but not pinned, pin it if pinning is enabled and the file 
                            // still exists; otherwise reset its state.
                            if (pinEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setItemPinned(itemUri, true);
                            }
                            else
                            {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            newState = true;
                        }
                    }
                }
            }

            return newState;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // If we finished the task without being cancelled, and necessary, update the audio list view.
            final Boolean isChanged = (Boolean)result;
            // The list is redrawn only when the task ran to completion, reported a change and the
            // list view exists; doInBackground always returns a boolean, so the cast to Boolean
            // holds.
            if (!isCancelled() && isChanged && activity.trackList != null)
            {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Make sure we get an action. If not, just quit.
            final String action = intent.getAction();
            if (action == null)
            {
                return;
            }
        }
    }

    /**
     * Registered through the local broadcast manager in onStart for the state, position,
     * now-playing, track and error actions, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        // =========================================================================================
        // PUBLIC METHODS
        // =========================================================================================

        @Override
        public void onReceive(final Context context, final Intent intent) 
        { 
            // Make sure we get an action. If not, just quit.
            final String action = intent.getAction();
            if (action == null)
            {
                return;
            }
            // Only react if the service is playing from this playlist.
            if (!isPlayingCurrent())
            {
                return;
            }

            // Handle state-changed.
            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action))
            {
                // A missing STATE extra makes valueOf throw NullPointerException and an unknown
                // name throws IllegalArgumentException, so the sender must supply a PlaybackState
                // name.
                final String stateString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                final int playerType = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state)
                {
                // Preparing shows the service's now-playing text and the pause button, stops the
                // blinking time, and resets the position to 0 and 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    hideTimeProgress();
                    // Set thumb back to zero.
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    // Put thumb back to zero.
                    if (seekBar == null)
                    {
                        // onStop nulls seekBar, so it is looked up again before the reset.
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    hideTimeProgress();

                    // The title is cleared unless it already shows the no_track text, which stays
                    // as is.
                    if (statusText != null && !statusText.equals((getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // updateControls reloads duration, position and title and restarts the
                    // progress timer.
                    updateControls();
                    updatePlayPauseButtons(true);
                    hideTimeProgress();
                    break;

                case Paused:
                    // Show play button.
                    updatePlayPauseButtons(false);

                    // Start track progress blinking.
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Call our adapter to respond to the state change.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                // Each state change, including the default case, redraws the list rows.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // Handle position-changed.
            else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action))
            {
                // Sync thumb progress with actual seek position.
                if (seekBar != null)
                {
                    // A missing position extra counts as 0; the value drives both the thumb and,
                    // through TimeFormat.format, the current-time text.
                    final int position = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            // Handle now-playing text changes.
            else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is replaced with an empty string
                // when the service is stopped and the title shows something other than no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                // Without a message the title is left unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        // =========================================================================================
        // PUBLIC METHODS
        // =========================================================================================

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a not-loaded result starts an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // =========================================================================================
        // PUBLIC METHODS
        // =========================================================================================

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Make sure we get an action. If not, just quit.
            final String action = intent.getAction();
            if (action == null)
            {
                return;
            }

            if ("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only load the new playlist into the service if the service is not playing another playlist.
                boolean loadNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Make a note of the current shuffle and repeat modes.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Modes are read before the swap so the loaded playlist keeps the shuffle and
                // repeat settings in force now. loadNewPlaylist, computed just above, also
                // compares against the old playlist; if the service holds a different one, it is
                // not replaced.
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Set the loaded playlist as our current playlist.
                final Playlist loadedPlaylist = Audio525329_PlaylistManager.getLastPlaylist();
                // A null last playlist leaves the current playlist, the list and the service
                // untouched.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Match the service's playlist with the loaded version.
                    syncPlaylistWithService(playlist);

                    // Update adapter and track list view after adjusting the current index.
                    refreshList();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Now that we're sure we have our correct playlist set up, save it.
                    savePlaylist();

                    // If a playlist is already playing, reload playback using the new playlist.
                    if (loadNewPlaylist)
                    {
                        // Reached only when the service had no playlist or the same one, so a
                        // session of a different playlist keeps playing.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // If we're already playing, start blinking the current time.
                    if (audioService != null && isPlayingCurrent())
                    {
                        // A paused session of this playlist gets its time blinking again after the
                        // reload.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start download and expand of playlist.
                expandPlaylist();
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only load the new playlist into the service if the service is not playing another playlist.
                boolean loadNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Make a note of the current shuffle and repeat modes.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Set the loaded playlist as our current playlist.
                final Playlist loadedPlaylist = Audio525329_PlaylistManager.getLastPlaylist();
                // The expanded result is applied like a loaded one, but no save is requested here;
                // the expand intent built in expandPlaylist already sets SAVE_AFTER_EXPANDING.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Match the service's playlist with the loaded version.
                    syncPlaylistWithService(playlist);

                    // Update adapter and track list view after adjusting the current index.
                    refreshList();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If a playlist is already playing, reload playback using the new playlist.
                    if (loadNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide refresh item and kill progress.
                hideRefreshItem();
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with PlaylistStatus.valueOf, which throws for a name
                // outside that enum; only ERROR_EXPANDING stops the refresh progress.
                final String statusString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            // Hide refresh item and kill progress.
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }



    // =============================================================================================
    // STATIC VARIABLES
    // =============================================================================================

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();


    // =============================================================================================
    // INSTANCE VARIABLES
    // =============================================================================================

    // ---------------------------------------------------------------------------------------------
    // PREFERENCES
    // ---------------------------------------------------------------------------------------------

    private boolean ringtoneEnabled = true;
    /**
     * These flags, together with ringtoneEnabled above, choose which context-menu entries are
     * added and which groups onContextItemSelected acts on; shareAsAction places share on the
     * toolbar. Nothing in this class sets them to false.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Last text passed to setTrackTitle, saved as StatusText; several handlers compare it with the
     * no_track string to decide whether to clear or refresh the title.
     */
    private String statusText;



    // ---------------------------------------------------------------------------------------------
    // Broadcast Receivers
    // ---------------------------------------------------------------------------------------------

    // Services
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only hear broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager broadcastManager;

    // ---------------------------------------------------------------------------------------------
    // Services
    // ---------------------------------------------------------------------------------------------

    private boolean serviceBound = false;
    /**
     * Taken from the binder in playerConnection and nulled in onDestroy; binding is asynchronous,
     * so handlers check it for null. serviceBound above turns true on connect and false on
     * disconnect or in onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheConnected follows the cache connection; cacheService keeps its reference after a
     * disconnect.
     */
    private boolean cacheConnected;
    /**
     * Set before bindService so onStart does not bind again while a connection is still on its
     * way; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;

    // ---------------------------------------------------------------------------------------------
    // Controls
    // ---------------------------------------------------------------------------------------------

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updateControls replaces it on each call and onStop nulls it, so other code checks it for
     * null before use.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Fetched lazily by setTrackTitle; playTrack and onStop null it, and updateControls treats
     * null as a title that still needs setting.
     */
    private TextView trackTitleView;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast, reused by showToast for the shuffle and repeat messages.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;


    // ---------------------------------------------------------------------------------------------
    // Track info dialog
    // ---------------------------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * Item whose info is loading: set before showDialog(3) and read by onPrepareDialog to start
     * the load. It is saved as GettingTrackInfo and cleared when the load finishes, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is meant to be shown; onPrepareDialog fills dialog 2 only when it
     * is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by hasNewHtml: an equal value skips the metadata load.
     * Saved and restored under the key LastBad7Html.
     */
    volatile String lastErrorMessage;
    /**
     * Texts that onPrepareDialog puts into dialog 2; a null or empty value hides that section's
     * heading, line and text. All of them are saved in onSaveInstanceState.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied when the description is
     * shown.
     */
    int trackInfoScrollY;


    // ---------------------------------------------------------------------------------------------
    // Playlist variables
    // ---------------------------------------------------------------------------------------------

    private Playlist playlist;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheController cacheSession;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists, and saved
     * across recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * through showRefreshItem.
     */
    private boolean startProgress;

    /**
     * Set from Playlist.isExpandable on the resource arrays; decides whether onRestart and onStop
     * talk to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Row to play once the service and list are ready, or -1; taken from the AutoPlayTrack intent
     * extra and reset after one use.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Which visibility the blinker applies on its next run.
     */
    private boolean blinkVisible = false;

    // ---------------------------------------------------------------------------------------------
    // Configuration variables
    // ---------------------------------------------------------------------------------------------

    private int lastRotation = -1;


    // ---------------------------------------------------------------------------------------------
    // Handlers
    // ---------------------------------------------------------------------------------------------

    private final Handler handler = new Handler();


    // ---------------------------------------------------------------------------------------------
    // Service Connections
    // ---------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() 
    {
        // Runs once a bindService call from onStart or playTrack completes; the binder is cast to
        // ServiceBinder and the service taken from its serviceRef, so any other binder type throws
        // ClassCastException.
        @Override 
        public final void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // Cast the binder and gain access to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateControls runs before the playlist is handed over, so it sees the service's
            // state as found on connect.
            updateControls();

            // If we're currently playing from this playlist, blink the track progress if paused.
            if (audioService != null && isPlayingCurrent())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // If we have a queued up playlist to play, do so now.
            if (playlist != null && audioService != null)
            {
                // If we don't have a persisted playlist already stored in player, just use 
                // the queued one.
                Playlist persistedPlaylist = audioService.getPlaylist();
                // There are three cases. An absent or empty service playlist is replaced by this
                // one; a service playlist that isSamePlaylist with this one replaces the local
                // object, so list and service share its index and state; any other service
                // playlist is left playing as is.
                if (persistedPlaylist == null || persistedPlaylist.size() == 0)
                {
                    // Register the playlist with the player.
                    audioService.setPlaylist(playlist);

                    // Reset source index.
                    audioService.startPosition = 0;

                    // startPosition 0 and setResumePending(false) are set together wherever this
                    // activity hands a playlist to the service.
                    audioService.setResumePending(false);
                }
                // If the media player's playlist is the same as the current playlist, use it instead.
                else if (playlist.isSamePlaylist(persistedPlaylist))
                {
                    playlist = persistedPlaylist;

                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    // Update the list view.
                    final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(persistedPlaylist);
                    }
                }



                // If auto play was requested, handle that now.
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack wins over autoPlayFirst, and both are cleared so a later
                    // reconnect does not replay; playTrack hands this playlist to the service even
                    // if another was playing.
                    playTrack(autoPlayTrack);

                    // Make sure we don't auto play the track again.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                // Otherwise, play the first track if requested.
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }


            // Update the shuffle indicator icon.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The icons refresh after the service is known because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateShuffleIcon(shuffleMode); 

            // Update the repeat indicator icon.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override 
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, which playTrack
            // relies on when deciding to rebind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override 
        public final void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // Cast the binder and gain access to the service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;

            // On every connection the cache service selects the shared audio_cache.dat file and is
            // given this screen's Audio525329_cache.dat to merge and delete.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio525329_cache.dat");
        }

        @Override 
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is not cleared, so cacheFileExists and the context-menu actions
            // still call it after a disconnect.
            cacheConnected = false;
            cacheSession = null;
        }
    };


    // =============================================================================================
    // OVERRIDDEN ANDROMO METHODS
    // =============================================================================================

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio525329_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor)
    {
        // -1 means no vibrant swatch: the control bar keeps its background, but applyThemeColors
        // still runs with the given text color.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantTextColor);
    }



    // =============================================================================================
    // IMPLEMENTATION OF ANDROMO METHODS
    // =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // applyThemeColors runs last, once every view it colors has been inflated and found.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio525329_activity_title);

        // Inflate music controls.
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // With NO_ID the inflated layout keeps the id its own root declares, and inflate
            // replaces the stub in the hierarchy.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            final View stubView = musicControlsStub.inflate();
            if (stubView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Controls
        if (playButton == null)
        {
            // Each button routes to onClick, which dispatches on the view id.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // List
        trackList = findViewById(R.id.recycler);
        // Later code calls trackList.getAdapter directly, so the list found here is expected for
        // the activity's whole life.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // If no theme color has been set, use the default one.
        if (themeColor == -1)
        {
            // The value is passed back to ArtworkUtils.getAppName when the share text needs its
            // fallback.
            themeColor = ArtworkUtils.getAppNameResId(this);
        }


        // True when a track-info load was under way at save time; together with showingTrackInfo
        // it picks the load age below.
        boolean restoreTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restore track info if it was displayed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore html to prevent duplicate loading for same item.
            lastErrorMessage = savedInstanceState.getString("LastBad7Html");

            // Restore the item if we were getting track info.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Keys match those written in onSaveInstanceState; a restored pendingItem is what
            // onPrepareDialog reads for dialog 3.
            restoreTrackInfo = pendingItem != null;

            // Restore track info fields.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the current status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved status back on the title view before the service reconnects.
                setTrackTitle(statusText);
            }

            // Restore options menu state.
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for passed in info from notification, intent, etc...
        final Intent intent = getIntent();
        if (intent != null)
        {
            // Get the auto play track index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Read but currently unused.
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load the playlist and create the adapter.
        if (!Audio525329_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists come from the playlist manager service; fixed ones are built
            // here straight from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525329_track_types, R.array.Audio525329_track_files);
            if (playlistExpandable)
            {
                // Flag to update menu in onCreateOptionsMenu().
                needRefresh = true;

                // Try to load playlist here. We set a flag to check again in onRestart().
                boolean atLeastOneTrack = !showingTrackInfo && !restoreTrackInfo;

                // 86400000 ms is 24 hours: with no info dialog showing or being restored, the load
                // accepts a saved playlist up to a day old; otherwise 0 is passed.
                requestPlaylistLoad((atLeastOneTrack) ? 86400000L : 0L);
            }
            else
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio525329/playlist_12";
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio525329_track_files, 
                        R.array.Audio525329_track_titles, R.array.Audio525329_track_descriptions, 
                        R.array.Audio525329_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // Folder and id match those set in expandPlaylist, so both paths produce playlists
                // with the same identity fields.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                // Create adapter.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is only recomputed on a fresh start;
            // after recreation it comes from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525329_track_types, R.array.Audio525329_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist is being expanded, show the refresh progress.
            if (Audio525329_PlaylistManager.isExpanding(this))
            {
                // The menu may not exist yet, in which case showRefreshItem only sets
                // startProgress.
                showRefreshItem();
            }
        }

        // Use the MUSIC audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads.
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get starting orientation. 
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the active color comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Managed dialogs: 2 shows track info, and 3 is the indeterminate progress shown while it
        // loads. onPrepareDialog runs on each showDialog, so content is filled there, not here.
        Dialog dialog;
        switch (dialogId)
        {
        case 2:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // fields.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Both OK and cancel clear the flag, so a later save records the
                            // dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancel the running track info task.
                    if (infoTask != null)
                    {
                        // The task is cancelled with interruption, its item dropped and the dialog
                        // removed, so the next showDialog(3) builds a new one.
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        default:
            // Other ids go to the superclass.
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share as an action, or remove it.
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // With shareAsAction, share is always on the toolbar with the share icon;
                // otherwise the item is removed.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Include the refresh option if the playlist can be refreshed.
        if (needRefresh)
        {
            // Save the refresh item so we can stop progress when it completes.
            refreshItem = menu.findItem(R.id.refresh);

            // Set the progress state.
            if (startProgress)
            {
                // startProgress holds a progress request made before this menu existed;
                // showRefreshItem now expands the item and clears the flag.
                showRefreshItem();
            }
        }
        else
        {
            // Without refresh support the stored item is dropped, so showRefreshItem and
            // hideRefreshItem leave the menu alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call via superclass to include app-specific options.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() 
    {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info task and drops the item and service references before the
        // superclass teardown.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls to the current track only when this playlist is the one playing and has a
            // current index; otherwise a toast is shown.
            if (isPlayingCurrent() && playlist.getCurrentIndex() != -1) {
                trackList.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share:
            // Share text comes from the service's track when it has one, else from the selected
            // list item, else a generic line naming the app.
            String nowPlaying = "";

            // If we have an audio playing, share what is playing.
            if (audioService != null && audioService.hasTrack())
            {
                // Get the now-playing string.
                String nowPlayingTitle = audioService.getNowPlayingText();
                // Now-playing text counts only when it is non-empty and not the no_track text.
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && 
                        !nowPlayingTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                }

                // If the now-playing item has a URL, append it to the sharing string.
                AudioItem audioItem = audioService.getCurrentItem();
                // Example: text "Song" gives the listening_to line for Song, then a space and the
                // item's uri; with no usable text only the uri is shared.
                if (audioItem != null && audioItem.hasShareableUri())
                {
                    // If we already have a string to share, add a space.
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            // Otherwise, share the currently selected item.
            else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    // buildNowPlayingText already wraps the item in the listening_to text.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // Get fallback now-playing string and use that instead if necessary.
            if (nowPlaying.length() == 0)
            {
                // ArtworkUtils.getAppName gets themeColor, which onCreate set from
                // ArtworkUtils.getAppNameResId.
                nowPlaying = getString(R.string.listening_to, ArtworkUtils.getAppName(this, themeColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);

            handled = true;
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // also sees them.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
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

        case R.id.stop:
            // Stop is sent as an intent to the service's own stop action; without a service
            // nothing is sent, but the item still counts as handled.
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list position and playlist state each time the activity leaves the foreground.
        super.onPause();

        // Save the current position in the list.
        saveListState();

        // Not in the process of retaining the instance.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set checked states on shuffle and repeat options.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If we have a playlist to expand, expand it or reload it depending on its status.
        if (playlistExpandable)
        {
            // Runs only for expandable playlists: EXPANDED status starts a new expansion, SAVED
            // starts a load accepting a saved playlist up to 86400000 ms (24 hours) old, and other
            // statuses do nothing.
            AdHelper.refresh();

            final PlaylistStatus status = Audio525329_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the track fields only while showingTrackInfo is set and the view
        // exists; each section is shown when its text is non-empty and hidden otherwise.
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Title.
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title text.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle 
                            : getString(R.string.track_has_no_title));
                }

                // Artist.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Example: trackArtist "" hides the artist heading, line and text; album, year,
                // shoutcast and description below follow the same rule.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album.
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year.
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info.
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                // trackShoutcast holds the multi-line listener summary built by showTrackInfo, or
                // is empty for items without stream details.
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description.
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until after this pass, once the new
                            // description text is in place.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (dialogId == 3)
        {
            // Dialog 3 starts loading info for pendingItem. Live streams use MetadataLoadTask with
            // Audio525329ItemListener; assets use AssetInfoTask and all others NetworkInfoTask,
            // both reporting to Audio525329TrackInfoCallback.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Only load stream info if it differs from the last loaded html.
                    if (hasNewHtml(item.uri))
                    {
                        // Only a uri different from lastErrorMessage starts a new metadata load;
                        // the task runs on that uri and is kept in infoTask so it can be
                        // cancelled.
                        pendingItem = item;
                        final Audio525329ItemListener listener = new Audio525329ItemListener(this, item);
                        final MetadataLoadTask task = new MetadataLoadTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A uri equal to lastErrorMessage skips loading and shows the empty info,
                    // which fills only title and description.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                final Audio525329TrackInfoCallback listener = new Audio525329TrackInfoCallback(this, item);
                if (item.isAsset())
                {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;

                    // Open the asset file descriptor and pass it to the task.
                    try
                    {
                        // Prepend the folder to the URI if we have one.
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "Audio525329/playlist_12" and uri "a.mp3" give
                        // "Audio525329/playlist_12/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd is evaluated before execute, so when it throws IOException the
                        // task never starts.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // The unstarted task and the item are dropped, and
                        // Audio525329FallbackRunnable is posted with the item instead.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio525329FallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                final NetworkInfoTask task = new NetworkInfoTask(listener);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            if (handler != null)
            {
                // Without a pending item no load starts; Audio525329ErrorToast is posted instead.
                handler.post(new Audio525329ErrorToast(this));
            }
        }
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState)
    {
        super.onSaveInstanceState(instanceState);

        // pendingItem is stored only when set; onCreate reads it back under GettingTrackInfo.
        if (pendingItem != null)
        {
            instanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save html so we don't load same track info if nothing changes.
        instanceState.putString("LastBad7Html", lastErrorMessage);

        // Save track info if it was displayed.
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while dialog 2 shows; otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackTitle);
        instanceState.putString("TrackInfoAlbum", trackAlbum);
        instanceState.putString("TrackInfoArtist", trackArtist);
        instanceState.putString("TrackInfoYear", trackYear);
        instanceState.putString("TrackInfoShoutcast", trackShoutcast);
        instanceState.putString("TrackInfoDescription", trackDescription);

        // Menu state is saved so onCreate can restore the refresh item and its pending progress.
        instanceState.putBoolean("StartProgressWhenActionReady", startProgress);

        instanceState.putBoolean("NeedRefreshAction", needRefresh);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // playerType is refreshed on each start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the music player service if we're not already bound to it.
        if (!serviceBound && !bindPending)
        {
            // bindPending blocks a second pair of binds while the first connection is still on its
            // way.
            bindPending = true;
            // The START action intent, with PLAYER_TYPE 0, is used to bind the player; the cache
            // service is bound with a plain intent through cacheConnection.
            final Intent playIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If we haven't yet, register the service state changed receiver.
        if (stateReceiver == null)
        {
            // Each receiver is created and registered only when absent, matching onStop, which
            // unregisters and nulls each one.
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        // If we haven't yet, register the ringtone receiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // If we haven't yet, register the playlist loader receiver.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the controls.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save any changes to an expandable playlist.
        if (playlistExpandable && !Audio525329_PlaylistManager.isSavingOrExpanding(this))
        {
            // An expandable playlist is saved unless the manager is already saving or expanding.
            savePlaylist();
        }

        // Stop any cache tasks.
        if (cacheTask != null)
        {
            // CacheSyncTask's loop checks isCancelled, so it stops between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player service.
        if (serviceBound)
        {
            // Both services are unbound only when the player connection completed; the two binds
            // from onStart are undone together.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister receivers.
        if (stateReceiver != null)
        {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Remove references to some of the views.
        trackTitleView = null;
        // Views fetched lazily are dropped; setTrackTitle and updateControls look them up again.
        seekBar = null;


        // Hide the refresh item when we're no longer in the foreground.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    // =============================================================================================
    // INTERFACE IMPLEMENTATIONS
    // =============================================================================================

    // -----------------------------------------------------------------------------------------
    // View.OnClickListener interface

    @Override
    public void onClick(View view)
    {
        // If the view is undefined, quit.
        if (view == null)
        {
            return;
        }

        // Handle specific control click results.
        final int id = view.getId();
        Intent intent;

        // Start playing the current item of the playlist.
        if (id == R.id.play)
        {
            // Play re-registers this playlist with the service even if another was playing, then
            // starts it at the list's current index, or at 0 without a playlist.
            if (audioService != null)
            {
                // Re-register the playlist with the player.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Build an intent to start the player.
                intent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());

                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", (playlist != null) ? 
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        // Pause the current item.
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
        }
        // Stop all playback.
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
        }
        // Attempt to go back to the previous item.
        else if (id == R.id.prev)
        {
            // If this playlist is being played, use the service.
            if (isPlayingCurrent())
            {
                // When this playlist is playing the service moves; otherwise only the playlist
                // selection moves and the list is redrawn.
                intent = new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
            // Otherwise, just move the selection in the list.
            else
            {
                // Make sure there is a playlist.
                if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Attempt to advance to the next item.
        else if (id == R.id.next)
        {
            // If this playlist is being played, use the service.
            if (isPlayingCurrent())
            {
                intent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
            // Otherwise, just move the selection in the list.
            else
            {
                // Make sure there is a playlist.
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
            switch(repeatMode)
            {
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
            default:
                break;
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // ItemClickListener interface

    @Override
    public final void onItemClick(int rowIndex)
    {
        // Make sure we've got something to work with.
        if (rowIndex < 0)
        {
            // Negative rows are ignored; any other row goes to playTrack, which acts only when the
            // adapter holds an item there.
            return;
        }

        // Initiate playback if necessary.
        playTrack(rowIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // -----------------------------------------------------------------------------------------
    // ContextMenuListener interface

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId)
    {
        // viewId is the row index and becomes each entry's item id; the group id picks the action
        // in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(viewId))
        {
            final AudioItem item = playlist.getItem(viewId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; the other entries still appear
                // under a generic header.
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                // Ringtone needs telephony as well as its flag.
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the storage permission and then sets the track as ringtone, notification or alarm sound.
     * Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4.
     */
    private void checkPermissionAndSetAs(final int ringtoneRequest, final int trackNumber)
    {
        // Remember the request and track, and check for the storage permission.
        pendingPermissionRequest = ringtoneRequest;
        // The pair is stored first because the rationale dialog and the system permission prompt
        // both answer later, through callbacks that read it.
        pendingPermissionTrack = trackNumber;
        // Any result other than 0 (PERMISSION_GRANTED) means storage write permission is missing.
        if (ContextCompat.checkSelfPermission(this, 
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) 
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    "android.permission.WRITE_EXTERNAL_STORAGE")) 
            {
                // Show an explanation to the user as to why the permission is needed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    switch(which)
                                    {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK requests the permission with the stored request code;
                                        // any other button, or cancelling, clears the pending
                                        // pair.
                                        ActivityCompat.requestPermissions(Audio525329.this, 
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
                                            pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }, 
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                            });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, 
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
                    ringtoneRequest);
            // The request code equals ringtoneRequest, so onRequestPermissionsResult's cases 1 to
            // 3 map it back to a sound type.
            return;
        }

        // Otherwise, just set the ringtone.
        switch(ringtoneRequest)
        {
        // This switch is reached only with permission already granted, and the pair is cleared
        // right after it; the permission paths above clear it in the dialog handlers or in
        // onRequestPermissionsResult.
        case 1:
            setAsRingtone(trackNumber, 1);
            break;
        case 2:
            setAsRingtone(trackNumber, 2);
            break;
        case 3:
            setAsRingtone(trackNumber, 4);
            break;
        default:
            break;
        }

        // Reset permission flags.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to grant permission to write system settings.
     */
    private void requestWriteSettingsPermission(final int ringtoneRequest, final int trackNumber)
    {
        // Stores the pair so onActivityResult, on request code 50, can resume through
        // checkPermissionAndSetAs after the user returns from the settings screen.
        pendingPermissionRequest = ringtoneRequest;
        pendingPermissionTrack = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Go to system settings to let the user grant permission.
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri opens the settings page for this app only.
                            permissionIntent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                            Audio525329.this.startActivityForResult(permissionIntent, 50);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Take action depending on which context menu item was selected.
        final int itemId = menuItem.getItemId();
        final int groupId = menuItem.getGroupId();

        // An id of -1 means no row, so the superclass handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId)
        {
        case 1:
            if (ringtoneEnabled)
            {
                // Groups 1 to 3 first need permission to write system settings; without it the
                // user is sent to settings and the action resumes in onActivityResult.
                if (canWriteSettings())
                {
                    checkPermissionAndSetAs(1, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetAs(2, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetAs(3, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        case 4:
            if (shareEnabled)
            {
                // Share builds text for the row's item and falls back to the generic listening
                // line when it comes back empty; a missing item or playlist toasts and sends
                // nothing.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem itemToShare = playlist.getItem(itemId);
                    if (itemToShare != null)
                    {
                        String nowPlaying = buildNowPlayingText(itemToShare);
                        if (nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.listening_to, 
                                    ArtworkUtils.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            if (playlist != null)
            {
                AudioItem itemToShowInfoFor = playlist.getItem(itemId);
                if (itemToShowInfoFor != null)
                {
                    // pendingItem must be set before showDialog(3), since onPrepareDialog reads it
                    // to start the load.
                    pendingItem = itemToShowInfoFor;
                    showDialog(3);
                }
            }
            break;

        // Downloads the item, then plays it. A PendingIntent for AudioService's PLAY action
        // carries the track index, playlist id, manager prefix, title, and a nested PendingIntent
        // that loads the playlist file.
        case 11:
            if (playlist != null)
            {
                // Initiate caching with playback immediately following the download.
                final AudioItem audio = playlist.getItem(itemId);
                if (audio != null && audio.isCacheable())
                {
                    // Do not download live streams.
                    if (audio.type.isLiveStream())
                    {
                        break;
                    }

                    // Each PendingIntent gets its own IdGenerator.next() request code, so it is
                    // not matched with an earlier one built from an equal intent.
                    final int pendingIntentId = IdGenerator.next();
                    final Playlist p = playlist;
                    final String title = audio.title;

                    final Intent innerIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY", null, 
                            this, AudioService.class);
                    innerIntent
                        .putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", itemId);
                    innerIntent
                        .putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                    if (p != null)
                    {
                        innerIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", 
                                p.id);
                    }
                    innerIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio525329_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        innerIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
                    }

                    // Build a pending intent that can be used to reload the playlist.
                    final Intent loadIntent = Audio525329_PlaylistManager.createLoadIntent(this, 
                            "Audio525329_playlist.json");
                    innerIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 
                                    0));

                    // Now, start the download and add the inner intent to its extras. 
                    // When the download is complete, the inner intent will be dispatched.
                    final PendingIntent pendingIntent = 
                            PendingIntent.getService(this, pendingIntentId, innerIntent, 0);
                    if (pendingIntent != null)
                    {
                        // With the cache service bound the download goes through it directly;
                        // otherwise a DOWNLOAD intent with the autoplay extras starts the service.
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(audio.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            final Intent cacheIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            if (playlist != null)
            {
                // Initiate caching for the specified index if necessary.
                final AudioItem itemToDownload = playlist.getItem(itemId);
                // Queues a download without autoplay; live streams are skipped by the break.
                if (itemToDownload != null && itemToDownload.isCacheable())
                {
                    if (itemToDownload.type.isLiveStream())
                    {
                        break;
                    }

                    // Start the download process.
                    if (cacheService != null)
                    {
                        cacheService.queueDownload(itemToDownload.uri);
                    }
                    else
                    {
                        final Intent cacheIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", 
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", itemToDownload.uri);
                        cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        case 13:
            // Cancelling a download needs a bound cache service; otherwise nothing happens.
            if (playlist != null && cacheService != null)
            {
                final AudioItem itemToPin = playlist.getItem(itemId);
                if (itemToPin != null)
                {
                    cacheService.cancelDownload(itemToPin.uri);
                }
            }
            break;

        case 14:
            // Groups 14 and 15 both play the row.
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pauses only when the service holds this playlist and the row is its current index;
            // startPosition and the resume flag are reset first.
            if (audioService != null && playlist != null)
            {
                final boolean isTheCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(itemId)) ? true : false;
                if (isTheCurrentTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            // Same check as group 16, but sends the stop action.
            if (audioService != null && playlist != null)
            {
                final boolean isTheCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(itemId)) ? true : false;
                if (isTheCurrentTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case 18:
            // Stop current track if playing, and tell cache service to cancel downloading for specified index.
            if (audioService != null && playlist != null)
            {
                boolean statesChanged = false;

                // If the current track is being played, stop it.
                final boolean isTheCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(itemId)) ? true : false;
                // For the current track the service only seeks to 0 rather than stopping. In both
                // branches the item's cache priority drops to 0 when the cache service is bound,
                // and only then is the list redrawn.
                if (isTheCurrentTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                    }
                    statesChanged = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                    statesChanged = true;
                }

                if (statesChanged)
                {
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            if (playlist != null)
            {
                final AudioItem itemToDelete = playlist.getItem(itemId);
                if (itemToDelete != null)
                {
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when not bound.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(itemToDelete.uri);
                    }
                    else
                    {
                        final Intent cacheIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE", 
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", itemToDelete.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, whether or not its action ran.
        return true;
    }


    // =========================================================================================
    // PRIVATE METHODS
    // =========================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // Request codes 1, 2 and 3 come from checkPermissionAndSetAs and map to sound types 1, 2
        // and 4; a first grant result of 0 means granted. The pending pair is reset afterwards in
        // every case, including codes passed to the superclass.
        switch (requestCode) 
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) 
            {
                setAsRingtone(pendingPermissionTrack, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) 
            {
                setAsRingtone(pendingPermissionTrack, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) 
            {
                setAsRingtone(pendingPermissionTrack, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset permission flags.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returns true if the app may write system settings.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions count as allowed.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used for the write-settings screen. With access now granted and a pair
        // pending, the action continues into the storage check; otherwise the pair is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                {
                    checkPermissionAndSetAs(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Every result, including code 50, also goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a confirmation dialog with OK and cancel buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener)
    {
        // OK and cancel share one click listener, which tells them apart by its which argument;
        // the cancel listener covers dismissal without a button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasNewHtml(String html)
    {
        // False for null or for a value equal to lastErrorMessage; while lastErrorMessage is null,
        // any non-null value counts as new.
        return (html != null && !html.equals(lastErrorMessage));
    }

    /**
     * Returns true if the cached file for the given name exists.
     */
    private boolean cacheFileExists(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise checks for a file
        // at the path getItemPath gives.
        return cacheService != null && fileName != null && fileName.length() > 0 
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestPlaylistLoad(long maxAge)
    {
        // Load the playlist from the service.
        final Intent loadIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.action.LOAD", 
                null, this, Audio525329_PlaylistManager.class);
        // Sends a LOAD request for Audio525329_playlist.json with the max age in milliseconds;
        // startService returns at once, and the manager runs the load separately.
        loadIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", 
                "Audio525329_playlist.json");
        loadIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Matches the service's playlist with a freshly loaded playlist and hands the loaded one to the service.
     */
    private void syncPlaylistWithService(final Playlist loadedPlaylist)
    {
        // Runs only with a service and a loaded playlist; every path past the early return ends
        // with the loaded playlist in the service and startPosition 0.
        if (audioService != null && loadedPlaylist != null)
        {
            final Playlist castPlaylist = audioService.getPlaylist();
            if (castPlaylist != null)
            {
                // When the service's playlist equals the current one, no index is matched; the
                // state copy below still runs.
                if (!castPlaylist.equals(playlist))
                {
                    // If the service plays another playlist, leave it alone.
                    if (!castPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        // A service playing another playlist is left alone, and the loaded
                        // playlist is not handed over.
                        return;
                    }

                    // Match up the service's playlist with the loaded playlist and adjust indexes accordingly.
                    int castIndex = castPlaylist.getCurrentIndex();
                    // Index order: the service's current index if its item is the one playing;
                    // else the loaded playlist's indexOf the playing item, then indexOfUri of its
                    // uri; no playing item gives -1. Example: the service index is 3 but the
                    // playing track sits at 5 in the loaded list, so 5 is used.
                    if (castIndex == -1 || !AudioItem.areSame(castPlaylist.getItem(castIndex), 
                            audioService.getCurrentItem()))
                    {
                        // Try to get the current item index from the currently playing item.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            castIndex = loadedPlaylist.indexOf(currentItem);
                            if (castIndex == -1)
                            {
                                castIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            castIndex = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the loaded playlist's own index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(castIndex))
                    {
                        loadedPlaylist.setCurrentIndex(castIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist that got this
                // far.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // With no service playlist, the loaded one is handed over directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshList()
    {
        // Redisplay track list if necessary, otherwise create a new adapter
        if (trackList == null)
        {
            // Nothing to do before onCreate has found the list.
            return;
        }

        if (trackList.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only swap the playlist.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525329));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the previously saved position.
        restoreScroll();

        // If there is something to autoplay, start it now.
        if (playlist != null && audioService != null) 
        {
            // Auto play from here starts only when the service is stopped, or paused on another
            // playlist, so an active session of this playlist is not restarted; the requests are
            // reset either way.
            if (autoPlayTrack >= 0)
            {
                boolean theCastPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !theCastPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // Reset auto play track so it doesn't play again.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean theCastPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !theCastPlaylist))
                {
                    playTrack(0);
                }
            }

            // Reset auto play first so it doesn't play again.
            autoPlayFirst = false;
        }
    }

    private void expandPlaylist()
    {
        // Build the expand request.
        final Intent expandIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Audio525329_PlaylistManager.class);
        // Unlike onCreate's fixed path, no tracks are added here. The built playlist carries
        // folder, modes and id into setLastPlaylist, and the track arrays go to the manager as
        // resource ids.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525329/playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio525329_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio525329_track_files);
        expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio525329_track_titles);
        expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio525329_track_descriptions);
        expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio525329_track_types);
        expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", 
                "Audio525329_playlist.json");
        // Asks the manager to save once expanded; the PLAYLIST_EXPANDED handler itself requests no
        // save.
        expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Show progress in the options menu.
        showRefreshItem();
    }

    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.action.SAVE", 
                null, this, Audio525329_PlaylistManager.class);
        saveIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", 
                "Audio525329_playlist.json");

        // The playlist travels through setLastPlaylist, set before the SAVE intent, which carries
        // only the file name.
        Audio525329_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private SharedPreferences getPrefs()
    {
        // Shared store for the shuffle and repeat modes; the list position uses the activity's own
        // getPreferences store instead.
        return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Save the mode in the current playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Setting SHUFFLE reshuffles every time, even when the playlist is already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Save the mode in the playlist of the audio service.
        Playlist castPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (castPlaylist != null)
        {
            castPlaylist.shuffleMode = shuffleMode;

            // Reshuffle the service's playlist unless its order already matches the current playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !castPlaylist.equals(playlist) : true))
            {
                // If the service holds this same playlist, it was shuffled just above, so it is
                // not shuffled twice.
                castPlaylist.shuffle();
            }
        }

        // Update the shuffle indicator icon.
        updateShuffleIcon(shuffleMode); 

        // Persist the shuffle state.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                final String shuffleModeStr = shuffleMode.name();
                edit.putString("PLAYLIST_MODE", shuffleModeStr);
                // commit writes synchronously; loadShuffleMode reads the stored name back.
                edit.commit();
            }
        }

        // Display the current state in a toast message if necessary.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Menu selections pass null and show no toast; only the indicator button passes a
            // message.
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
            // other mode set the shuffle drawable with the inactive tint.
            switch(shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Save the mode in the audio service.
        if (audioService != null)
        {
            // The mode goes to the service, the playlist, the indicator and the preferences, in
            // that order.
            audioService.setRepeatMode(repeatMode);
        }

        // Save the mode in the current playlist.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator icon.
        updateRepeatIcon(repeatMode); 

        // Persist the repeat state.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                final String repeatModeStr = repeatMode.name();
                edit.putString("REPEAT_MODE", repeatModeStr);
                edit.commit();
            }
        }

        // Display the current state in a toast message if necessary.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            // ONE_TRACK uses the repeat-one drawable; OFF and unknown modes get the inactive tint,
            // while ONE_TRACK and ALL_TRACKS get the active one.
            switch(repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference wins; playlist, service and SEQUENTIAL only apply when
        // loadShuffleMode returns null, which happens only without a preferences object.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        // A missing key yields SEQUENTIAL; a stored name outside ShuffleMode makes valueOf throw
        // IllegalArgumentException.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: the preference first, then playlist, service and OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        // A missing key yields OFF; an unknown stored name makes valueOf throw.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Restores the saved scroll position of the list.
     */
    private void restoreScroll()
    {
        // Reads listIndex from this activity's own preferences; a missing value means 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save the index of the first fully visible list item.
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int currentIndex = 0;
            // -1, meaning no fully visible row, is saved as 0.
            if (listIndex != -1)
            {
                currentIndex = listIndex;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        // Save the playlist state and current index.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so onPause returns with the position already
                    // stored.
                    edit.commit();
                }
            }
        }
    }

    private void hideTimeProgress()
    {
        // Stops the blinking and forces the time visible, but only once currentTimeView has been
        // looked up.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause shows only if isPlaying is true and the service holds this playlist. Example: a
        // true flag while another playlist plays still shows play.
        final boolean pendingPlaying = (isPlaying && isPlayingCurrent());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (pendingPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (pendingPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(final String currentTime)
    {
        // Looks the view up lazily; onStop does not clear it, so the lookup happens once.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void showRefreshItem()
    {
        // With the menu item present, its action view is expanded as progress and the request
        // cleared; without it, startProgress is set for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // startProgress is cleared even without a menu item, so a pending request is dropped.
        startProgress = false;
    }

    /**
     * Shows a toast message.
     */
    private void showToast(final String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        // One Toast is reused; each message replaces its text before it is shown.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText changes even when the view is missing, so saved state and later comparisons
        // see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Static wrappers that take the activity as a parameter and reach its private showTrackInfo
     * and its track-info fields.
     */
    static void showTrackInfo(Audio525329 activity, AudioItem item, ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio525329 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio525329 activity)
    {
        activity.infoTask = null;
    }

    static void clearPendingTrackItem(Audio525329 activity)
    {
        activity.pendingItem = null;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Remove references to pending task and item.
        infoTask = null;
        // Task and item are cleared at once, before the posted work runs.
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to handler, which was created with this activity, so the
            // UI steps run on that thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Fill in the track info fields.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // Stream details are used unless the info is null or is the
                        // ShoutcastInfo.empty() instance itself, compared by reference.
                        final String separator = System.getProperty("line.separator");

                        // Example: title "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves just the item title.
                        trackTitle = (info.getSongTitle().length() > 0) ?
                                item.title + separator + separator + info.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online; current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        trackShoutcast = 
                                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
                                    separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + 
                                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + 
                                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) + 
                                    separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // In this path artist, album and year are always blank, and the scroll starts
                    // at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set flag so dialog is restored after rotation.
                    showingTrackInfo = true;

                    // Show the dialog.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates control states if something is currently playing from the playlist.
     */
    private void updateControls()
    {
        // Look up a reference to the seek bar for updating progress.
        seekBar = findViewById(R.id.seekbar);
        // seekBar is looked up again on each call. While this playlist is playing the bar follows
        // the service; otherwise everything resets to 0:00 and no_track.
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                // Check if a track is loaded.
                if (audioService.hasTrack())
                {
                    // Set the maximum progress.
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if it has not been set yet.
                    if (trackTitleView == null || statusText == null || 
                            statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is refreshed only when the view was dropped, no status exists
                        // yet, or it reads no_track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0 and 0:00, and a duration of -1 likewise shows 0:00.
                    if (currentPosition != -1)
                    {
                        // Set the progress.
                        seekBar.setProgress(currentPosition);

                        // Set progress text.
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time.
                    final int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // If current track is playing, set the progress timer.
                    if (audioService.isPlaying())
                    {
                        // progressRunnable then ticks every 1000 ms while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; a user drag seeks only while this playlist
                // plays, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(
                            SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Set playback pointer to new position.
                            if (isPlayingCurrent())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) 
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) 
                    {
                    }
                });

                // Update button visibility.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reset the seekbar if nothing is playing from this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Shows no_track, which later handlers treat as the title to keep or replace.
                setTrackTitle(getString(R.string.no_track));
                hideTimeProgress();

                // Update the list view.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Show the track position and update progress if necessary.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms while the service reports playing and stops once it
            // pauses or stops; updateControls starts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Re-queue as long as we're playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips blinkVisible, so the current-time view alternates between visible and
            // invisible; nothing happens until currentTimeView has been found.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private String buildNowPlayingText(final AudioItem item)
    {
        // Example: title "T" with album "A", artist "B" and year "1999" gives "T (A, B, 1999)";
        // without album, "T (B, 1999)"; year only, "T (1999)"; no metadata, just "T". A shareable
        // uri follows after a space, and with no title the uri alone is used.
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Add song information to the now-playing string.
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Add parenthesis to enclose the metadata.
                    title += " (";

                    // Add album if necessary.
                    if (hasAlbum)
                    {
                        title += album;

                        // Add artist if necessary.
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    // Not adding album, but add artist if necessary.
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    // Tack on closing parenthesis.
                    title += ")";
                }

                // If the item has a URL, append it to the sharing string.
                if (item.hasShareableUri())
                {
                    // If we already have a string to share, add a space.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else
            {
                // Use the item's URL if there is no title.
                final String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // Whatever was built, including an empty string, is wrapped in the listening_to text.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Returns true if the audio service is playing from this playlist.
     */
    private boolean isPlayingCurrent()
    {
        // False without a service or playlist; otherwise whether the service's playlist
        // isSamePlaylist with this one.
        final boolean isPlayingCurrent = (audioService != null && playlist != null) ? 
                playlist.isSamePlaylist(audioService.getPlaylist()) : false;

        return isPlayingCurrent;
    }

    /**
     * Starts playing a specified track from the playlist.
     */
    private void playTrack(final int trackIndex)
    {
        // Set the current playlist index to the specified index.
        if (playlist != null)
        {
            // The selection moves even without a service; the play intent is sent only when the
            // adapter holds an item at that index and the service reference exists.
            playlist.setCurrentIndex(trackIndex);
        }

        // Find the specified item in the list adapter.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            // Register the playlist with the player.
            audioService.setPlaylist(playlist);

            // Reset source index.
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            // Build an intent to start playback.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
                    audioService.getClass());

            // Make sure the track is selected in the service.
            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", trackIndex);

            // Start playing this track.
            startService(playIntent);

            // Reset title view so updateControls will update it with track name.
            trackTitleView = null;

            // If the player service is not bound, bind it now.
            if (!serviceBound)
            {
                // serviceBound is false with audioService still set after a disconnect, since
                // onServiceDisconnected keeps the reference; the play intent is then reused to
                // bind again.
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            // If the player service is bound, just update the controls.
            else
            {
                updateControls();
            }
        }
    }

    private String getRingtoneTypeName(final int ringtoneType)
    {
        // Return a string description of the ringtone type.
        int typeResourceId;
        // Types 1, 2 and 4 map to the ringtone, notification and alarm names; any other type
        // throws IllegalArgumentException.
        switch(ringtoneType)
        {
        case 4:
            typeResourceId = R.string.alarm_sound;
            break;
        case 2:
            typeResourceId = R.string.notification_sound;
            break;
        case 1:
            typeResourceId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResourceId);
    }

    /**
     * Sets the track at the given index as ringtone, notification or alarm sound.
     */
    private void setAsRingtone(int selectedTrack, final int ringtoneType)
    {
        // Only proceed if we have an external storage mounted.
        if (isExternalStorageMounted())
        {
            // Make sure we have a playlist.
            if (playlist != null)
            {
                // Checks in order: storage mounted, a playlist, a valid index with an item, not a
                // live stream, and telephony for type 1; each failure shows its own toast and
                // stops.
                AudioItem audio = null;
                if (playlist.isValidIndex(selectedTrack))
                {
                    audio = playlist.getItem(selectedTrack);
                }

                if (audio != null)
                {
                    // No ringtones if it's streaming.
                    if (audio.type.isLiveStream())
                    {
                        Toast.makeText(
                                        this, 
                                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                                        Toast.LENGTH_LONG)
                               .show();
                        return;
                    }

                    // If we don't have a phone radio, make sure we don't allow ringtone to be set.
                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(
                                        this, 
                                        R.string.unable_to_set_ringtone_on_wifi, 
                                        Toast.LENGTH_LONG)
                               .show();
                        return;
                    }

                    // Otherwise, attempt to set the ringtone.
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder and the type are handed to
                    // SetRingtoneService as extras.
                    ringtoneIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", audio);
                    ringtoneIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // Otherwise, we don't have external storage mounted. 
        // This is required for setting ringtones.
        else
        {
            Toast.makeText(
                            this, 
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG)
                   .show();
        }
    }

    private void applyThemeColors(int vibrantTextColor)
    {
        // Build the active and inactive colors.
        if (vibrantTextColor == -1)
        {
            // -1 derives activeColor from the toolbar theme's text color; if that theme attribute
            // resolves to 0, activeColor keeps its previous value.
            final int index = ThemeUtils.getAttrResourceId(this, 
                    R.attr.toolbar_theme);
            if (index != 0)
            {
                final Context swatchColor = ThemeUtils.getThemedContext(this, index);
                final int accentColor = ThemeUtils.getTextColor(swatchColor);
                activeColor = accentColor;
            }
        }
        else
        {
            activeColor = vibrantTextColor;
        }
        // The inactive color starts equal to the active one and is then derived from it through
        // the toolbar theme when that theme exists.
        inactiveColor = activeColor;
        final int index = ThemeUtils.getAttrResourceId(this, 
                R.attr.toolbar_theme);
        if (index != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, index), activeColor);
        }

        // Play/pause buttons.
        final ImageView play = findViewById(R.id.play);
        // Play, pause, previous, next, title and times take the active color; shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon recolor them.
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title.
        final TextView title = findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeColor);
        }
        final TextView time = findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(activeColor);
        }

        // Previous/next buttons.
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat states.
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }


}
