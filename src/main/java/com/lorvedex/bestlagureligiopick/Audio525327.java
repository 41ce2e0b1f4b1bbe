/*
 * Shows a playlist of audio tracks and drives playback through a bound audio service, keeping the
 * transport controls, seek bar, track title and shuffle and repeat indicators in step with that
 * service. The playlist is either built at once from resource arrays or loaded and expanded by a
 * playlist-manager service, which reports back through local broadcasts; the receiver adopts the
 * result and hands it to the audio service. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so broadcast
 * handling only happens between those two calls. Long-pressing a row offers track info (fetched by
 * background tasks behind a progress dialog), sharing, and setting the track as ringtone,
 * notification or alarm sound after write-settings and storage permission checks. Shuffle and
 * repeat modes are stored in shared preferences, and those stored values take precedence over the
 * values held by the playlist or the service.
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
 * Handles taps on the transport buttons itself and receives row taps and context-menu creation
 * from PlaylistAdapter, so the adapter only reports track indexes and all playback decisions are
 * made here.
 */
public class Audio525327 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; the only use shown is isParentReachable, which
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * These codes serve both as runtime-permission request codes and as the value kept in
     * pendingRequestCode; ensureStoragePermission and onRequestPermissionsResult map each one to
     * the matching RingtoneManager sound type.
     */
    private static final int SET_AS_RINGTONE_PERMISSION_REQUEST_ID = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST_ID = 2;
    private static final int SET_AS_ALARM_SOUND_PERMISSION_REQUEST_ID = 3;

    /**
     * Context-menu group ids: onContextItemSelected dispatches on the group id, while the menu
     * item id carries the track index the action applies to.
     */
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_ALARM_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;

    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_PLAY_GROUP = 14;
    private static final int CONTEXT_PLAY_NOW_GROUP = 15;
    private static final int CONTEXT_PAUSE_GROUP = 16;
    private static final int CONTEXT_STOP_GROUP = 17;
    private static final int CONTEXT_RESET_GROUP = 18;
    private static final int CONTEXT_DELETE_GROUP = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a different
     * namespace from the menu group ids, so the shared value 2 does not clash.
     */
    private static final int CONTEXT_TRACK_INFO_DIALOG_ID = 2;
    private static final int CONTEXT_TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises it and
     * continues the pending sound action from there.
     */
    private static final int REQUEST_RINGTONE_SETTINGS = 50;

    /**
     * -1 means not yet resolved; onCreate fills it from ArtworkUtils.getAppNameResId, and the
     * share actions pass it to ArtworkUtils.getAppName for the fallback share text.
     */
    int colorIndex = -1;

    /* Context menu options */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item to always show as a toolbar action with
     * its icon; when false the share item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Set only from onToolbarSwatchReady when it receives a real colour (not -1), and used as the
     * background of the music-controls bar.
     */
    private int toolbarColor;

    /**
     * Keys in the activity-private preferences from getPreferences, written by saveListPosition;
     * LIST_INDEX is also read back by restoreListPosition.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
     * so the track-info dialog, status text and refresh state survive recreation.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the shared "AudioActivity" preferences file from getPrefs; each stores an enum
     * constant name that loadShuffleMode and loadRepeatMode turn back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The playlist file name is passed to the playlist manager for load, save and expand; the
     * asset folder is given to the playlist expander and is also used to build asset paths when
     * reading track info.
     */
    private static final String PLAYLIST_FILENAME = "Audio525327_playlist.json";
    private static final String PLAYLIST_ASSET_FOLDER = "Audio525327/playlist_10";

    /**
     * Intent extra keys shared with the audio service and the cache service; both ends must use
     * the same strings for the extras to be found.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.lorvedex.bestlagureligiopick.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lorvedex.bestlagureligiopick.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME";

    /**
     * Null until onServiceConnected runs and again after onDestroy, which is why nearly every
     * method checks it before use.
     */
    private AudioService audioService;
    /**
     * Bound in onStart, and in playTrack when no binding exists yet; onServiceConnected is where
     * deferred autoplay finally runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service instance is taken from the binder's serviceRef, so the null checks below
            // cover the case where it is absent.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;
            // Refreshing at once makes the seek bar, times and title reflect whatever the service
            // is already doing when the activity attaches.
            updateControls();

            // Resume blinking for playlist
            if(audioService != null && isPlayingThisPlaylist() &&
               audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A paused track shows a blinking current-time label; this restarts the blink
                // after rebinding, since stopBlinking or a new activity instance would otherwise
                // leave it static.
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Check if the audio service has a playlist for us
            if(playlist != null && audioService != null)
            {
                // If the service already holds the same playlist, its copy is adopted because it
                // carries updated track durations; if the service holds nothing, the activity's
                // playlist is attached.
                Playlist svcPl = audioService.getPlaylist();

                // When the service holds a different, non-empty playlist, neither branch runs and
                // the service keeps playing its own list untouched.
                if(svcPl != null && svcPl.size() != 0)
                {
                    if(playlist.isSamePlaylist(svcPl))
                    {
                        // Update list with new track durations
                        playlist = svcPl;
                        // startPosition and the resume flag are reset every time the activity
                        // attaches or adopts a playlist, as in playTrack and the play button.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
                        if(adapter != null)
                        {
                            adapter.setPlaylist(svcPl);
                        }
                    }
                }
                else
                {
                    // Attach current playlist to audio service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // A specific track from the launching intent wins over the generic autoplay flag;
                // both are cleared afterwards so the start happens once even if the connection is
                // re-established.
                if(autoPlayTrack >= 0)
                {
                    // Start audio service and play from this track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Start audio service and play from track 0
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after the playlist is settled, using getShuffleMode and
            // getRepeatMode, which read the stored preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Bound alongside the audio service in onStart and unbound together with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is selected before the activity-specific cache file is merged and
            // deleted, and this happens on every connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525327_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // cacheBinder is cleared here, but audioCacheService keeps its reference.
            cacheBinder = null;
        }
    };

    private AudioCacheService audioCacheService;
    private AudioCacheController cacheBinder;
    private boolean cacheServiceBound;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded list, or built directly
     * in onCreate when the track list is not expandable.
     */
    private Playlist playlist;
    /**
     * State of the track-info dialog; all of it is saved to the Bundle so the dialog can be
     * rebuilt with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before the progress dialog is shown and is
     * cleared when results arrive, on cancel, on IO failure and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Marked volatile so that a write from another thread is seen here; hasNewHtml compares each
     * stream URI against it before starting a metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused, so a new message replaces the text of the previous toast instead
     * of queueing another one.
     */
    private Toast toast = null;

    /**
     * Null until onCreateOptionsMenu finds a refresh item; startRefreshProgress and
     * stopRefreshProgress do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;

    private boolean playlistExpandable;
    /**
     * progressWhenReady records a refresh-progress request made before the menu existed;
     * needRefreshAction decides whether the refresh item is kept in the menu.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * -1 means no track was requested; onCreate reads it from the launching intent's
     * "AutoPlayTrack" extra.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    private int activeColor = 0xdfffffff; // White 87% opacity
    private int inactiveColor = 0xdfffffff; // White 87% opacity
    /**
     * Mirrors the last text given to setTrackTitle; broadcasts compare it with the no_track string
     * to decide whether to blank the title, and it is saved in the Bundle.
     */
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBinding stops onStart from issuing a second bindService while a bind is already in
     * flight; serviceBound becomes true only once onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Background task that reconciles each playlist item's cache record with file presence, cache
     * policy and the service's playback state, returning whether any record changed. It reads all
     * its inputs through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio525327 activity;

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            // The Boolean returned by doInBackground is unboxed here; when it is true and the task
            // was not cancelled, every row is redrawn so the cache badges update.
            Boolean modified = (Boolean)resultObj;
            if(!isCancelled() && modified && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty, so a cancelled task never touches the list view.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Check that all cached items that are marked as not expired
            // are not expired, and all cached items that are marked as expired
            // are actually expired
            Playlist pl = activity.playlist;
            boolean keepCached;
            boolean removeQueued;
            boolean plActive;
            AudioItem curItem;
            int count;
            int i;
            AudioItem item;
            boolean active;
            boolean modified = false;
            String key;
            CacheItem cacheItem;
            CacheItem.CacheState state;

            // Without both a playlist and a bound cache service nothing is examined and the task
            // reports no change.
            if(pl != null && activity.audioCacheService != null)
            {
                // keepCached decides whether downloaded files may stay pinned; removeQueued
                // decides whether items still marked QUEUED are handed back to the download queue.
                keepCached = CachePolicy.isCacheEnabled();
                removeQueued = CachePolicy.isAutoDownloadEnabled();

                // With the audio service available, the loop also pushes the current item's live
                // playback state into its cache record; without it, only the pinning rules are
                // applied.
                if(activity.audioService != null)
                {
                    // curItem is an empty item when the service plays another playlist, so
                    // AudioItem.areSame is false for every row in that case.
                    plActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    curItem = plActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();

                    // Checking isCancelled on each pass lets onStop end a long scan early.
                    for(i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            key = item.uri;
                            active = AudioItem.areSame(item, curItem);
                            if(activity.audioCacheService.isItemPresent(key))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A pinned record stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned and counted as a
                                // change.
                                if(cacheItem.pinned)
                                {
                                    if(!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemPinned(key, false);
                                        modified = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned but downloaded record is pinned when it may be
                                    // kept and its file exists, otherwise reset to NONE. Example:
                                    // with caching disabled every downloaded record becomes NONE,
                                    // and modified is set either way.
                                    if(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemPinned(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // With auto-download on, a QUEUED record is re-queued only for
                                // cacheable items that are not live streams.
                                state = cacheItem.state;
                                if(removeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) &&
                                        (!plActive || !active))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // This runs whether or not the item has a cache record, so the current
                            // item is always given STREAMING, PLAYING or PAUSED according to the
                            // service.
                            if(plActive && active)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(key,
                                                                                  CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key,
                                                                                  CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service there is no playback state to mirror, so only the pin
                    // and download rules from the branch above are applied.
                    count = activity.playlist.size();
                    for(i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            key = item.uri;
                            if(activity.audioCacheService.isItemPresent(key))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(key);
                                if(cacheItem.pinned)
                                {
                                    // A pinned record that is still valid is skipped without
                                    // setting modified, so no redraw is triggered for it.
                                    if(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(key, false);
                                }
                                else
                                {
                                    // Unpinned records are touched only when DOWNLOADED; every
                                    // other state is left alone here.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemPinned(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService acs = activity.audioCacheService;
            }

            // Boxed to Boolean for onPostExecute; false when the task was cancelled early and
            // nothing changed.
            return modified;
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask loadTask;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, which
     * is the main thread; the track-info results are posted through it to touch dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for an item in the form "Title (album, artist, year) uri", wrapped in the
     * listening_to string. Example: title "Song", album "A", no artist, year "1999" and no
     * shareable URI gives "Song (A, 1999)". With no title the bare URI is used, and a null item
     * gives an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The local named shoutcast holds item.year.
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                // Parentheses are added only when at least one extra field is present, so a lone
                // title stays bare.
                if(hasAlbum || hasArtist || hasShoutcast)
                {
                    // Add album and artist
                    String artistInfo = title + " (";
                    if(hasAlbum)
                    {
                        artistInfo += album;
                        if(hasArtist)
                        {
                            artistInfo += ", " + artist;
                        }
                        if(hasShoutcast)
                        {
                            artistInfo += ", " + shoutcast;
                        }
                    }
                    else if(hasArtist)
                    {
                        artistInfo += artist;
                        if(hasShoutcast)
                        {
                            artistInfo += ", " + shoutcast;
                        }
                    }
                    else if(hasShoutcast)
                    {
                        artistInfo += shoutcast;
                    }
                    title = artistInfo + ")";
                }

                // The title is non-empty in this branch, so a space always separates it from the
                // appended URI.
                if(item.hasShareableUri())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                desc = title;
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                desc = item.uri;
            }
        }

        // Even an empty description is passed through the listening_to format string.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Remembers which sound action is waiting on a permission or settings answer; -1 means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index handed in as ringtoneType, and it is later
     * passed to setAsSound as that method's trackIndex.
     */
    private int pendingRingtoneType = -1;

    /**
     * Stores the pending action first, then checks storage permission: if the permission is
     * missing it shows a rationale dialog or asks the system, and the answer arrives in
     * onRequestPermissionsResult; if it is already granted the sound is set immediately. Callers
     * reach this only after canWriteSettings is true.
     */
    private void ensureStoragePermission(int requestCode, int ringtoneType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
           PackageManager.PERMISSION_GRANTED)
        {
            // When the rationale dialog is shown, OK issues the request using the stored
            // pendingRequestCode, while Cancel or dismissing the dialog clears both pending
            // fields.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show permissions rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch(which)
                                          {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(
                                                                  Audio525327.this,
                                                                  new String[]{Manifest.
                                                                               permission.
                                                                               WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              pendingRequestCode = -1;
                                              pendingRingtoneType = -1;
                                              break;
                                          default:
                                              pendingRequestCode = -1;
                                              pendingRingtoneType = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                      }
                                  });
                return;
            }
            // The pending fields are deliberately left set on this path, because
            // onRequestPermissionsResult reads pendingRingtoneType to know which track to use.
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
            return;
        }

        // Already have permission
        switch(requestCode)
        {
        // Each request code selects its RingtoneManager type; an unknown code does nothing and
        // just clears the pending state below.
        case SET_AS_RINGTONE_PERMISSION_REQUEST_ID:
            setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
        case SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST_ID:
            setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case SET_AS_ALARM_SOUND_PERMISSION_REQUEST_ID:
            setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared only on the immediate path; on the asynchronous paths the dialog handlers or
        // onRequestPermissionsResult clear them instead.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to reload the saved playlist file, accepting a saved copy
     * up to maxage milliseconds old. The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist afresh.
     */
    private void loadPlaylist(long maxage)
    {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.action.LOAD",
                                   null, this, Audio525327_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream. Artist, album and year are always cleared here, so
     * the dialog hides those sections and shows only the title, the stream lines and the
     * description.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // Compares by identity against the shared empty instance, so only a real metadata result
        // fills the stream block.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String br = System.getProperty("line.separator");
            // When the stream reports a song title it follows the item title after two line
            // separators. Example: "Radio" and "Song X" give "Radio", a blank line, then "Song X".
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                             (item.title + br + br + info.getSongTitle()) :
                             item.title;
            // A non-zero status counts as online; listener counts, peak, maximum and bitrate
            // follow, one per line.
            shoutcast = getString(
                                     info.status !=
                                     0 ? R.string.metadata_status_online :
                                     R.string.metadata_status_offline) + br +
                        getString(R.string.metadata_current_listeners,
                                  info.currentListeners, info.uniqueListeners) + br +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                        getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // These fields are set only from saved state or here, where they are blanked.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These static helpers take the activity explicitly, so code outside the instance can update
     * its track-info state through them.
     */
    static void showTrackInfo(Audio525327 activity, AudioItem item, ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio525327 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio525327 activity)
    {
        activity.currentTask = null;
    }

    static void clearPendingTrackItem(Audio525327 activity)
    {
        activity.pendingItem = null;
    }

    /**
     * Clears the task bookkeeping at once, then does the dialog work through handler so that it
     * runs on the main thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so onCreateDialog builds a fresh progress
                    // dialog the next time one is shown.
                    removeDialog(CONTEXT_TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, info);
                    // New content always opens scrolled to the top; only a recreated dialog
                    // restores the saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(CONTEXT_TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflated in onCreateDialog for the info dialog, and read by onPrepareDialog to fill it and
     * by onSaveInstanceState to capture its scroll offset.
     */
    View trackInfoView;

    /**
     * Shared preference file holding the shuffle and repeat modes; it is separate from the
     * activity-private getPreferences store used for list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * True only when the service is bound and is holding a playlist that isSamePlaylist considers
     * the same as this one; most controls and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint, while SHUFFLE keeps the current
     * drawable and uses the active tint; any other value gets the inactive tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton =
            findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int color;
            switch(mode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().
                                               getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().
                                               getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the icon,
     * stores the mode, and shows the message if one is given; menu-driven calls pass null for no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist svcPl = null;
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles immediately, so toggling the mode again produces a new
            // order.
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if(audioService != null)
        {
            svcPl = audioService.getPlaylist();
        }
        if(svcPl != null)
        {
            svcPl.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds an equal playlist it was already shuffled above, so it is
                // only reshuffled when it holds a different one.
                if(playlist == null || !svcPl.equals(playlist))
                {
                    // Service is playing different playlist or no playlist, reshuffle
                    svcPl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored as the enum name and written with commit, so a later getShuffleMode on
                // this thread reads the new value.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView =
            findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(mode)
            {
            case OFF:
                repeatView.setImageDrawable(getResources().
                                                getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            // Only ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the
            // plain repeat drawable and differ by tint.
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().
                                                getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().
                                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.
                                                  getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().
                                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so the next track transition uses the new mode, then the
     * playlist, the icon and the stored preference follow; the toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers back-press or touching outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                                       setMessage(message).
                                       setPositiveButton(android.R.string.ok,
                                         clickListener).
                                       setNegativeButton(android.R.string.cancel,
                                         clickListener).
                                       setOnCancelListener(cancelListener).
                                       create().
                                       show();
    }

    /**
     * Exactly one of play and pause is visible at a time; pause shows only when the caller says
     * playing and the service holds this playlist. Example: while the service plays another
     * playlist, play stays visible.
     */
    private void updatePlayPauseButtons(boolean fromPlaying)
    {
        boolean playing = (fromPlaying && isPlayingThisPlaylist());
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks for the file
     * at the path the cache service reports.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from the last one remembered in lastBadHtml; a null
     * URI is never treated as new.
     */
    private boolean hasNewHtml(String from)
    {
        return from != null && !from.equals(lastBadHtml);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 no write-settings grant exists, so the check is treated as passed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package, and onActivityResult re-checks the grant and continues with
     * ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch(which)
                                  {
                                  case DialogInterface.BUTTON_POSITIVE:
                                  {
                                      // Not-granted answers from the dialog clear the pending
                                      // state here, so onActivityResult is never reached with a
                                      // stale action.
                                      Intent intent = new Intent(Settings.
                                                                 ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                                      startActivityForResult(intent, REQUEST_RINGTONE_SETTINGS);
                                      break;
                                  }
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestCode = -1;
                                      pendingRingtoneType = -1;
                                      break;
                                  default:
                                      pendingRequestCode = -1;
                                      pendingRingtoneType = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingRingtoneType = -1;
                              }
                          });
    }

    // Attaches the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or without a new playlist.
        if(audioService != null && newPlaylist != null)
        {
            Playlist svcPl = audioService.getPlaylist();
            if(svcPl != null)
            {
                // When the service holds a different playlist from this activity, the new list is
                // attached only if it is the same playlist, so a foreign list playing in the
                // service is left alone.
                if(!svcPl.equals(playlist))
                {
                    if(!svcPl.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is reused if it still points at the item the service is
                    // playing; otherwise the current item is looked up in the new list, first by
                    // item and then by URI. Example: index 3 is stale but the item sits at 5 in
                    // the new list, so 5 is used.
                    int index = svcPl.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(svcPl.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so that controls reading it
                // stay consistent.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist, the new one is attached directly and playback
            // starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The view is looked up lazily and cached, so the call is a no-op while the layout lacks the
     * view.
     */
    private void setTotalTimeText(String total)
    {
        if(totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    /**
     * A textColor of -1 means the colour is taken from the toolbar theme; if the theme attribute
     * is missing, activeColor keeps its current value. The transport buttons, title and times get
     * the active colour, while the shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColors(int textColor)
    {
        if(textColor == -1)
        {
            int resolvedAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(resolvedAttr != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedAttr));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }
        // inactiveColor equals activeColor unless a toolbar theme exists to derive a dimmer
        // variant from.
        inactiveColor = activeColor;

        int resolvedAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(resolvedAttr != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolvedAttr),
                                                             activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon switch
        // them to the active tint when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * View references cached lazily by their setters; onStop clears some of them so they are
     * looked up again after restart.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * BlinkTimer runs this runnable on each tick, alternating the current-time label between
     * visible and invisible.
     */
    private boolean blinkState = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                // The label is shown when blinkState is true, then the state flips, so successive
                // ticks alternate.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service and reposts itself after 1000 ms while
     * the service is playing; it stops on its own once playback stops, and does nothing without a
     * service or seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and the label shows "0:00".
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time label is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the track in the local playlist, attaches that playlist to the service and starts
     * the service with a play action for the index. If the service is not yet bound, binding
     * starts and updateControls waits for onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so nothing plays until refreshPlaylistView has
        // installed one; an invalid index yields null and the call ends quietly.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if(trackItem != null && audioService != null)
        {
            // Start audio service and attach current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateControls replace the title with the
            // service's now-playing text.
            trackTitleView = null; // Force refresh
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when the view is missing, so it is still saved in the Bundle
        // and compared by the broadcast handlers.
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources in the playlist manager service: an empty playlist
     * configured with folder, modes and id is handed over as the manager's current list, together
     * with the resource array ids, and the manager saves the result when done. The result comes
     * back as PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, and both stop the refresh
     * progress.
     */
    private void expandPlaylist()
    {
        // Expand playlist
        Intent action = new Intent("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio525327_PlaylistManager.class);
        // The expander is seeded with the stored shuffle and repeat modes so the expanded list
        // matches the indicators.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = PLAYLIST_ASSET_FOLDER;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        // Set before startService because the intent carries only resource ids and the file name,
        // not the playlist itself.
        Audio525327_PlaylistManager.setCurrentPlaylist(pe.build());
        action.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio525327_track_files);
        action.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio525327_track_titles);
        action.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio525327_track_descriptions);
        action.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio525327_track_types);
        action.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        action.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(action);
        startRefreshProgress();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position, then performs any
     * pending autoplay once a playlist and the service are both available.
     */
    private void refreshPlaylistView()
    {
        if(playlistView == null)
        {
            // Activity has not yet initialized
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist so scroll state
        // and view holders are kept.
        if(playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                                                        this, playlist,
                                                        R.layout.audio_list_row_audio525327));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            boolean playlistMatch;
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a user's current playback is never interrupted. The requested track is cleared
            // either way.
            if(autoPlayTrack >= 0)
            {
                playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                   (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay request the method ends here and leaves
                // autoPlayPending untouched.
                if(!autoPlayPending)
                {
                    return;
                }
                playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                   (audioService.isPaused() && !playlistMatch))
                {
                    // Start audio service and play from track 0
                    playTrack(0);
                }
            }
            // Cleared once the decision is made, whether or not playback actually started.
            autoPlayPending = false;
        }
    }

    /**
     * Hands the playlist to the manager and asks it to write the playlist file; the playlist must
     * be set as current first because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.action.SAVE",
                                   null, this,
                                   Audio525327_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio525327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions; both branches leave
     * the activity unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist-manager results. Loaded and expanded playlists both get the stored modes,
     * are synced into the service and shown; only a loaded one is saved again here, since the
     * expand request already asks the manager to save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_LOADED"
                       .equals(action))
            {
                // Decided before the playlist field is replaced, comparing the service's list with
                // the old local one: the service is updated when it has no list or holds this same
                // playlist.
                boolean updateService = (audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist)));
                // Stored preferences override whatever modes were saved inside the playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio525327_PlaylistManager.getCurrentPlaylist();
                if(pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the new list
                    // before the view is refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the freshly loaded list back through the manager.
                    savePlaylist();
                    // Attaches the list again using the pre-load decision, which also covers a
                    // service that had no playlist.
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed and a paused playlist resumes blinking, matching
                    // what onServiceConnected does.
                    updateControls();

                    // Resume blinking for playlist
                    if(audioService != null && isPlayingThisPlaylist() &&
                       audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action))
            {
                // Load playlist was not able to reload previously saved playlist
                expandPlaylist();
            }
            else if("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action))
            {
                // Same adoption steps as for a loaded playlist, except no save is requested
                // because the expand request already asked the manager to save.
                boolean updateService = (audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio525327_PlaylistManager.getCurrentPlaylist();
                if(pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager returned no playlist, so the refresh spinner
                // cannot stay running.
                stopRefreshProgress();
            }
            else if("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action))
            {
            }
            else if("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.ERROR"
                            .equals(action))
            {
                String status = intent.getStringExtra(
                        "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, which is
                    // stopping the refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch(ps)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns audio-service broadcasts into UI updates for state changes, seek position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's events never change these controls.
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState constant; valueOf throws
                // NullPointerException if it is missing and IllegalArgumentException if it is
                // unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch(playbackState)
                {
                // Preparing shows the service's now-playing title and the pause button, stops any
                // blinking, and resets the position to 0:00 before the track starts.
                case Preparing:
                {
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped:
                {
                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    if(seekBar == null)
                    {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it already shows the no_track text.
                    if(statusText != null &&
                       !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                }
                // updateControls reads the new duration and restarts the one-second progress
                // updater.
                case Playing:
                {
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                // Pausing shows the play button and starts the blinking time label.
                case Paused:
                {
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                }
                default:
                    break;
                }

                // Every state change redraws all rows so each one's play, pause or stop indicator
                // matches the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates only when a seek bar is cached; the value is in the service's position
                // units, formatted by TimeFormat.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION",
                                                      0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; when the service is stopped, non-empty
                // text is blanked unless the title currently shows no_track, which is then
                // replaced. Example: stopped, status "Song A", new text "Song B", gives an empty
                // title.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Ignore now-playing text when stopped
                    if(statusText != null &&
                       !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                String s = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if(s != null)
                {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu does not exist
     * yet, progressWhenReady defers the request and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Start the progress once the menu item exists
            pending = true;
        }
        // Set false after a direct start so a later menu rebuild does not start it a second time.
        progressWhenReady = pending;
    }

    /**
     * Collapses the progress view if the menu exists and always clears any deferred request.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Requires the time label to be cached; the label is forced visible so that blinking never
     * stops halfway with the time hidden.
     */
    private void stopBlinking()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED, so read-only or missing storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyService =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null ||
               telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream, and that ringtones have a phone; each failure shows a
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * sound type, and does the work.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if(item != null)
                {
                    // Live streams have no file to copy, so they cannot become a sound.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder is passed along because track URIs may be relative to
                    // it.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM",
                                            item);
                    ringtoneIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                    ringtoneIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE",
                                            soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string for messages.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;
        switch(soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Negative indexes from the adapter are ignored; any other index goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if(trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid track; every entry uses the track index as its item
     * id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item itself could be read; other entries
                // depend on the enable flags and, for ringtone, on hasPhone.
                menu.add(CONTEXT_TRACK_INFO_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhone())
            {
                menu.add(CONTEXT_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(CONTEXT_NOTIFICATION_GROUP, trackIndex, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(CONTEXT_ALARM_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(CONTEXT_SHARE_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio525327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * -1 for toolbarColor means no swatch colour, so the controls bar keeps its background; an
     * iconColor of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = ((LinearLayout)findViewById(R.id.music_controls));
            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * After the write-settings screen closes, the grant is re-checked with canWriteSettings
     * instead of trusting resultCode; if granted and an action is pending it continues with the
     * storage check, otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_RINGTONE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Every request code, including REQUEST_RINGTONE_SETTINGS, is also passed to the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control taps: play attaches this playlist and starts the service at the current
     * index, pause and stop send service actions, prev and next go to the service when it plays
     * this playlist, and the indicators change the modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays another playlist or none, prev and next only move the
                // local selection and redraw the rows, leaving playback untouched.
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE according to the stored mode, not
                // the playlist's field.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch(getRepeatMode())
                {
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
    }

    /**
     * Handles long-press actions: the group id picks the action and the item id is the track
     * index. Track info, the three sound types, share, download and play, download, cancel
     * download, play, pause, stop, reset and delete each have their own branch; unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is not a track index, so such items are left to the base class.
        if(itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId == CONTEXT_TRACK_INFO_GROUP)
        {
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    // Only the item is recorded here; onPrepareDialog for the progress dialog
                    // starts the actual fetch.
                    pendingItem = selected;
                    showDialog(CONTEXT_TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        switch(groupId)
        {
        // Each sound type first needs the write-settings grant, then storage permission; both
        // paths carry the request id and the track index.
        case CONTEXT_RINGTONE_GROUP:
            if(ringtoneEnabled)
            {
                // With the grant already held, the flow goes straight to storage permission;
                // otherwise the settings request runs first and onActivityResult resumes the flow.
                if(canWriteSettings())
                {
                    ensureStoragePermission(SET_AS_RINGTONE_PERMISSION_REQUEST_ID, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(SET_AS_RINGTONE_PERMISSION_REQUEST_ID, itemId);
                }
            }
            break;
        case CONTEXT_NOTIFICATION_GROUP:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                {
                    ensureStoragePermission(SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST_ID, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST_ID, itemId);
                }
            }
            break;
        case CONTEXT_ALARM_GROUP:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                {
                    ensureStoragePermission(SET_AS_ALARM_SOUND_PERMISSION_REQUEST_ID, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(SET_AS_ALARM_SOUND_PERMISSION_REQUEST_ID, itemId);
                }
            }
            break;
        // Shares the same "listening to" text as the toolbar share action, falling back to the app
        // name when the text is empty.
        case CONTEXT_SHARE_GROUP:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        String text = describeItem(selected);
                        String shareText = text.length() == 0 ?
                                           getString(R.string.listening_to,
                                                     ArtworkUtils.getAppName(this, colorIndex)) :
                                           text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                {
                    startActivity(intent);
                }
            }
            break;
        // Builds a play intent wrapped in a PendingIntent for the cache service to fire once the
        // download finishes, with a second PendingIntent that reloads the playlist file for the
        // service.
        case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                // Only cacheable, non-live items can be downloaded.
                if(selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                {
                    // PendingIntents that differ only in extras are treated as one, so
                    // IdGenerator.next gives each its own request code and keeps a new tap from
                    // replacing another's intent.
                    int requestCode = IdGenerator.next();
                    Playlist pl = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY",
                                                   null, this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if(pl != null)
                    {
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio525327_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
                    }
                    // Lets the service rebuild this playlist from its file even if the activity is
                    // gone when playback starts.
                    Intent loadIntent = Audio525327_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(service != null)
                    {
                        // A bound cache service is called directly; otherwise the download is
                        // requested by a started intent carrying the same URI and autoplay intent.
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadItem(selected.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues a download without autoplay, either through the bound service or through a
        // started intent.
        case CONTEXT_DOWNLOAD_GROUP:
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                {
                    if(audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent(
                                "com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                    }
                    else
                    {
                        audioCacheService.queueDownload(selected.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the selection is ignored.
        case CONTEXT_CANCEL_DOWNLOAD_GROUP:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    audioCacheService.cancelDownload(selected.uri);
                }
            }
            break;
        // Both play groups simply start the chosen track.
        case CONTEXT_PLAY_GROUP:
        case CONTEXT_PLAY_NOW_GROUP:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_PAUSE_GROUP:
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            if(audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case CONTEXT_STOP_GROUP:
            if(audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // For the current track, playback seeks to 0 and its cache priority is reset; for any
        // other track only the priority is reset, which needs the cache service. Rows are redrawn
        // only if something changed.
        case CONTEXT_RESET_GROUP:
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                    {
                        audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                    }
                    changed = true;
                }
                else if(audioCacheService != null)
                {
                    audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy through the bound service, or through a started delete intent
        // when unbound.
        case CONTEXT_DELETE_GROUP:
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    if(audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent(
                                "com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                        startService(deleteIntent);
                    }
                    else
                    {
                        audioCacheService.deleteItem(selected.uri);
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
     * Inflates the controls, wires click listeners, sets up the list, restores saved dialog and
     * refresh state, reads the autoplay request, then either starts a playlist load, builds the
     * playlist directly, or follows an operation the manager already has in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Local broadcasts are used for every receiver this activity registers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525327_activity_title);
        // Inflating into the stub with NO_ID makes the inflated layout keep its own id, which
        // onToolbarSwatchReady later finds as a LinearLayout.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // A stub that inflates nothing is hidden instead.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; later code uses playlistView without checking
        // for null.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if(colorIndex == -1)
        {
            colorIndex = ArtworkUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // A saved pendingItem means a track-info fetch was interrupted, so it counts as pending
        // even if the dialog flag was false.
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved status text is shown at once so the title does not flash empty while the
            // service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // The "AutoPlayTrack" extra names a track to start; -1, the default, means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay always starts off; only a specific track from the intent triggers
        // autoplay here.
        autoPlayPending = false;

        // If the manager is idle, a fresh load or build starts here; if it is already loading or
        // expanding, its pending broadcast will deliver the playlist instead.
        if(!Audio525327_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable track lists go through the manager; others are built at once from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525327_track_types,
                                                       R.array.Audio525327_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day, so a saved file up to a day old is reused; while track
                // info is shown or pending, max age 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built from the resource arrays and shown
                // immediately, with no broadcast round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = PLAYLIST_ASSET_FOLDER;
                Playlist.PlaylistExpander loaded = pe.addTracks(this, R.array.Audio525327_track_files,
                                                                    R.array.Audio525327_track_titles,
                                                                    R.array.Audio525327_track_descriptions,
                                                                    R.array.Audio525327_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the restored flags are kept; on a first start they are recomputed
            // from resources.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio525327_track_types,
                                                                               R.array.Audio525327_track_files);
            }
            // Resumes the refresh spinner if an expansion begun earlier is still running.
            if(Audio525327_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once here.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the first colour pass come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their content is filled in onPrepareDialog, which runs each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case CONTEXT_TRACK_INFO_DIALOG_ID:
            // A new view is inflated each time the dialog is created, and trackInfoView always
            // points at the latest one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                                                   setTitle(R.string.track_info_dialog_title).
                                                   setView(trackInfoView).
                                                   setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                   {
                                                       // Closing the dialog by OK or by cancel clears
                                                       // showingTrackInfo, so it is not restored after
                                                       // recreation.
                                                       @Override
                                                       public final void onClick(DialogInterface d, int which)
                                                       {
                                                           showingTrackInfo = false;
                                                       }
                                                   }).
                                                   setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override
                                                       public final void onCancel(DialogInterface d)
                                                       {
                                                           showingTrackInfo = false;
                                                       }
                                                   }).
                                                   create();
            break;
        // An indeterminate spinner shown while track info is fetched.
        case CONTEXT_TRACK_INFO_PROGRESS_DIALOG_ID:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface d)
                {
                    // Cancelling aborts the running task and removes the dialog so the next
                    // request starts with a fresh one; with no task running, cancel does nothing
                    // more.
                    if(currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(CONTEXT_TRACK_INFO_PROGRESS_DIALOG_ID);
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

    /**
     * Inflates the options menu, applies the share-as-action setting, keeps or drops the refresh
     * item, and starts any deferred refresh progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to always show as an action with its icon.
        if(shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is found only when needRefreshAction is set; otherwise it is removed
        // and refreshMenuItem is nulled so progress calls skip it.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info task and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions; shuffle items return false and unhandled ids fall through, so
     * the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        // Jumping to the current track works only when the service plays this playlist and an
        // index is selected.
        case R.id.goto_current_track:
            if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                playlistView.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved first so the refreshed list reopens at the same row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Repeat items are reported handled only when a playlist exists.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Builds share text from the service's now-playing text plus a shareable URI, else from
        // the playlist's current item, else from the app name.
        case R.id.share:
        {
            String text = "";
            // The no_track placeholder is never shared as if it were a title.
            if(audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 &&
                   !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if(current != null && current.hasShareableUri())
                {
                    if(text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + current.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Used only when the service has no track but the playlist has a current
                // selection.
                text = describeItem(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ?
                               getString(R.string.listening_to, ArtworkUtils.getAppName(this, colorIndex)) :
                               text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback index are saved every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty and restores the
     * scroll offset; for the progress dialog, starts the right fetch task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the dialog only when it is meant to be showing and its view exists.
        if(id == CONTEXT_TRACK_INFO_DIALOG_ID)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, the stream block and description each follow the same rule:
                // heading, divider and text are visible together when the text is non-empty, and
                // gone otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the text height is
                        // known; the early return skips nothing, as this is the last section.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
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
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == CONTEXT_TRACK_INFO_PROGRESS_DIALOG_ID)
        {
            // A null pendingItem posts an error toast instead of starting a task.
            AudioItem item = pendingItem;
            if(item != null)
            {
                // Live streams get their metadata from the stream URI, unless that URI matches
                // lastBadHtml, in which case the dialog opens at once with empty stream info.
                if(item.type.isLiveStream())
                {
                    // The task is kept in currentTask so cancelling the progress dialog can abort
                    // it.
                    if(hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Audio525327ItemListener callback = new Audio525327ItemListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                Audio525327TrackInfoCallback callback = new Audio525327TrackInfoCallback(this, item);
                // Assets are read through a file descriptor opened from the app's assets; other
                // items are fetched from their URI over the network.
                if(item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Relative asset URIs are joined to the playlist folder. Example: folder
                        // "Audio525327/playlist_10" and uri "a.mp3" give
                        // "Audio525327/playlist_10/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // On an open failure the task state is cleared and a fallback runnable is
                        // posted for the item.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null)
                        {
                            handler.post(new Audio525327FallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                NetworkInfoTask task = new NetworkInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if(handler != null)
            {
                handler.post(new Audio525327ErrorToast(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                // OFF is the default check, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, sets the sound for the track index kept in pendingRingtoneType; a denial does
     * nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case SET_AS_RINGTONE_PERMISSION_REQUEST_ID:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST_ID:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_AS_ALARM_SOUND_PERMISSION_REQUEST_ID:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every result, including denials and unrelated codes.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, re-expands if the manager's last status was EXPANDED, or reloads a
     * saved file up to one day old if it was SAVED; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio525327_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state; the live scroll offset is read from the info dialog before
     * saving so a rotation keeps the reader's place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when present, so onCreate can tell whether a fetch was
        // interrupted.
        if(pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services once, registers the three local receivers, then refreshes
     * the controls; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // One check guards both binds, so the cache service is bound exactly when the audio
        // service is.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers every action AudioServiceReceiver tests for.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs even before the service connects and shows the stopped state until
        // onServiceConnected refreshes again.
        updateControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters receivers, clears cached views and stops the refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio525327_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Both connections are unbound under the audio connection's serviceBound flag, and both
        // flags are reset so onStart binds again.
        if(serviceBound)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are cleared so they are looked up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scrolls to the first row saved by saveListPosition, defaulting to the top; it is called
     * after each adapter refresh.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int firstVisibleItemIndex = prefs.getInt(LIST_INDEX, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // If no row is completely visible the result is -1, which is stored as 0.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemIndex == -1)
            {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_INDEX, firstVisibleItemIndex);

                    if(playlist != null)
                    {
                        // Playback state and current index are stored alongside the scroll
                        // position.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored; a stored name that is not an enum constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
               Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                                                            Playlist.ShuffleMode.SEQUENTIAL.name())) :
               null;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
               Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
               null;
    }

    /**
     * Order of precedence: stored preference, then the local playlist, then the service, then
     * SEQUENTIAL; because the preferences normally exist, the later fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Rebuilds the control state from the service: when it plays this playlist the seek bar is
     * enabled with the current duration, position and title, and progress updates are scheduled;
     * otherwise everything is reset to no_track and 0:00 and the rows are redrawn.
     */
    private void updateControls()
    {
        // The seek bar is looked up on every call, which also restores it after onStop cleared it.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title view is cached or the
                    // title is empty or no_track, so a title already shown is not overwritten.
                    if(trackTitleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // Total time
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, and the total time shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the one-second updater, which keeps reposting itself while playing.
                    if(audioService.isPlaying())
                    {
                        // Update progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; it holds no state of its own.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; the time label still
                        // follows the drag otherwise.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // The pause button appears only while the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Refresh controls
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redrawing the rows clears any stale playing indicators once the service no
                // longer plays this playlist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
