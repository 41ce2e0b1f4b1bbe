package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * API for managing playlists. This class contains the code needed to
 * load, expand and save playlists.
 *
 * <p>
 * The operations performed by this class usually have the potential to take
 * a long time, therefore most of the methods in this class are
 * <strong>asynchronous</strong>.
 * For each request to load, expand or save a playlist received by this
 * service, a message reporting the result of the request is sent to the local
 * broadcaster.
 * </p>
 */
public class Audio525327_PlaylistManager extends IntentService {

    private volatile   Playlist.PlaylistLoader playlistLoader;
    private volatile   Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private            LocalBroadcastManager broadcaster;
    private   volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and can be shared through the static
     * accessors.
     */
    private   static   Playlist currentPlaylist;

    public Audio525327_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio525327_PlaylistManager");
    }

    /**
     * Builds an intent asking the service to load the given playlist file,
     * with no limit on the playlist age.
     *
     * @param context the calling context
     * @param filename the playlist filename
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance. Every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Intercepts a CANCEL intent, the only one to stop the service.
     * Sets the cancelled flag so that any ongoing loading and expanding operation
     * can detect it and terminate, then stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Will stop the service only on CANCEL intent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
            // worker thread. That is why these fields are volatile. The flag is never set back to
            // false, so every later request in this service instance sees it.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it. stopSelf() with no
        // start id stops the service even if other intents are still waiting.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        /*
         * Makes sure that if the service is shut down by the system while
         * a playlist loading or creating is pending, the operation
         * will be cancelled.
         */
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null &&
               playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistBuilder != null &&
           playlistBuilder.isRunning()) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * Several messages are delivered by this service to the local broadcaster,
     * with the following action ids, to communicate the result of the request:
     *
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED,
     * BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can redeliver a null intent on restart, and it carries no request.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Records that a loading operation is in progress
            setStatus(PlaylistStatus.LOADING);
            // Gets the playlist filename and the max age
            // from the intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra gets one day (86400000 ms). createLoadIntent sends 0
            // instead, which disables the age check in loadPlaylist.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // If filename wasn't provided, sets error state and exits
            if(filename == null || "".equals(filename)) {
                // A null or empty filename never reaches the loader. The error broadcast carries
                // no filename when it was null.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Loads the playlist
            Playlist playlist = loadPlaylist(filename, maxAge);
            // If a loading or expanding operation was cancelled meanwhile,
            // saves the status to communicate to the calling activity that
            // it has been cancelled
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
               (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // If the playlist was loaded, we send a message on the
            // intent BROADCAST_PLAYLIST_LOADED
            if (playlist != null) {
                // This also sets currentPlaylist.
                broadcastPlaylistLoaded(filename, playlist);
            // Otherwise we send a message on the
            // intent BROADCAST_PLAYLIST_NOT_LOADED
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Records that an expanding operation is in progress
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            // Read once into a local so that the whole request works on one playlist, even if
            // setCurrentPlaylist() runs meanwhile.
            Playlist playlist = currentPlaylist;
            // Without a current playlist there is nothing to expand
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Extracts and caches the current playlist id, so that if something
            // goes wrong while expanding we still have it available for the
            // corresponding broadcast message
            final String playlistId = playlist.id;
            // Gets the id of the resources arrays containing urls, track titles and descriptions
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Gets the playlist filename
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, so saveAfterExpanding can be true; savePlaylist
            // then reports ERROR_SAVING.
            if(!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist newPlaylist = null;
            // If the current playlist expanding operation was just cancelled,
            // saving a CANCEL status to calling activity and sending a broadcast
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                // We get an instance of the PlaylistExpander class
                Resources appResources = getResources();
                if(appResources != null) {
                    playlistBuilder = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
                    if(playlistBuilder != null) {
                        final String[] files = appResources.getStringArray(filesId);
                        final String[] titles = appResources.getStringArray(titlesId);
                        final String[] descriptions = appResources.getStringArray(descriptionsId);
                        final String[] trackTypeNames = appResources.getStringArray(trackTypesId);

                        // Generates the playlist
                        newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypeNames).build();
                    }
                }
            }
            // If the current playlist expanding operation was just cancelled,
            // saving a CANCEL status to calling activity and sending a broadcast
            if((playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // If the playlist was generated correctly,
            // sends a message on the intent BROADCAST_PLAYLIST_EXPANDED
            if(newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(newPlaylist);
                if(saveAfterExpanding) {
                    // Saving comes after the EXPANDED broadcast, so receivers learn of the
                    // expansion before the SAVED or error broadcast.
                    savePlaylist(newPlaylist, filename);
                }
            // Otherwise we send an error message on the intent BROADCAST_ERROR
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // SAVE always writes the shared current playlist, not one passed in the intent. If
            // none is set, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Nothing to do here. See onStartCommand() above.
        }
    }

    /**
     * Loads the requested playlist file.
     *
     * @param filename the playlist filename
     * @param maxAge the max age the playlist is allowed
     * @return the loaded playlist, null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) {
            return null;
        }
        try {
            // Taken before open() so that the time spent reading the file does not count toward
            // the playlist age.
            final long accessTime = System.currentTimeMillis();
            // Loads metadata using the PlaylistLoader class
            playlistLoader.open(this, filename);
            // A failed open only records ERROR_LOADING and returns null. The caller then
            // broadcasts NOT_LOADED using that status.
            if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled loader returns null with the status still LOADING. The caller's cancel
            // check turns this into CANCELLED_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // If the playlist is older than allowed (or dated in the
                // future), it is reported as stale and not loaded
                final long age = accessTime - playlistLoader.timestamp;
                // Example: with accessTime 100000 and timestamp 40000 the age is 60000, so a
                // maxAge of 50000 marks the playlist STALE and it is not built. A timestamp later
                // than accessTime gives a negative age and is also STALE. A maxAge of 0 or less
                // turns the check off.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch(FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the playlist on local storage.
     *
     * @param playlist the playlist to save
     * @param filename the playlist filename
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        // Every failure path here both persists ERROR_SAVING and broadcasts it, so callers always
        // get a reply.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Hands the playlist to the loader
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Centralized point where we set the current playlist status to persist
     * it to SharedPreferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // Keeps the field used in broadcasts and the persisted copy used by readStatus() in step.
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * commit() writes synchronously, so readStatus() called from any context sees the new value as
     * soon as setStatus returns. This runs on the worker thread, so blocking here does not stall
     * the UI.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        // Stores the latest request to SharedPreferences
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status;

        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when nothing has been stored yet. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (prefs == null || !prefs.contains(Audio525327_PlaylistManager.PREFS_STATUS_KEY)) {
            return status;
        }
        final String statusName = prefs.getString(Audio525327_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);

        return status;
    }

    /**
     * Determines whether the playlist is expanding.
     *
     * @param context the calling context
     * @return true if the playlist is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any context even when
        // the service is not running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the playlist is loading or expanding.
     *
     * @return true if playlist is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the playlist is saving or expanding.
     *
     * @param context the calling service context
     * @return true if playlist is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /* ***************************************************************
     *
     * IntentService broadcast messages code for intents
     *
     * ***************************************************************
     */

    /**
     * Sends a broadcast message on the intent BROADCAST_PLAYLIST_LOADED
     * with the result of the playlist load operation.
     *
     * @param filename playlist filename
     * @param playlist playlist object loaded from file
     */
    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Assigned before sending, so receivers that call getCurrentPlaylist() get the playlist
        // this broadcast announces.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast message on the intent
     * BROADCAST_PLAYLIST_NOT_LOADED with the result of the
     * playlist load operation.
     *
     * @param filename playlist filename
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the reason loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast message on the intent BROADCAST_PLAYLIST_EXPANDED
     * with the result of the playlist expand operation.
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaces the playlist that was expanded, so later SAVE or EXPAND requests work on the
        // expanded one.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast message on the intent BROADCAST_PLAYLIST_SAVED
     * with the result of the playlist save operation.
     *
     * @param filename the filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast error message on the BROADCAST_ERROR intent
     * to report an error when handling the current operation.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, not from a parameter, so setStatus must be called
        // before this method to report the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /* ****************************************************************
     *
     * Messages API and constants
     *
     * ****************************************************************
     */

    // Keys used to save and read the service status
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ constant is built from this prefix. It is a method, so it can
     * be called here even though the constants are declared below it.
     */
    public static String getActionPrefix() {
        return "com.lorvedex.bestlagureligiopick.Audio525327.PlaylistManager.";
    }

    // Constants for sending messages to the PlaylistManager requesting
    // to perform the various playlist operations (load, save, etc.).
    // The message is sent as an action on the intent.
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";


    // Constants for broadcasting a result message to the caller
    // after the PlaylistManager service has completed a playlist operation.
    // The message is sent on the intent.
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";


    /**
     * Extra carrying the playlist unique id.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID";

    /** EXTRA_FILES_RES_ID is passed to ACTION_EXPAND as the id of the
     * array of strings inside resources which keeps track of the remote filenames.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Provides the id of the resource array containing the trackTypes
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Provides the id of the resource array containing the song titles
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID";

    /** EXTRA_DESCRIPTIONS_RES_ID is passed to ACTION_EXPAND as the id of the
     * array of strings inside resources which keeps track of the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * Constants for extras and arguments to be passed
     * to the PlaylistManager service when performing
     * the ACTION_LOAD and ACTION_SAVE operations.
     */
    /**
     * Extra used to pass the filename
     */
    public static final String EXTRA_FILENAME =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME";
    /**
     * Extra used to tell how long a playlist can be not refreshed before it's
     * considered stale and needs to be refreshed.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra used to tell whether a playlist, after just
     * expanded, needs to be saved right away.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra used to return the result of the previous PlaylistManager operation
     */
    public static final String EXTRA_STATUS =
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS";

}
