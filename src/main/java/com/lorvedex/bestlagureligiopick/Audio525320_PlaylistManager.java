/*
 * Runs playlist work on the IntentService worker thread. Load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent, while a cancel request is caught
 * earlier in onStartCommand so it can act on work already running. Each stage records a
 * PlaylistStatus both in the instance field and in private shared preferences, so other components
 * can query it through the static helpers. The loaded or expanded playlist is kept in a static
 * field shared across service instances. Every outcome is reported as a local broadcast carrying
 * the file name, playlist id or status name.
 */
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
 *
 * Background service that loads, expands and saves the current playlist
 * and broadcasts its status.
 *
 */

public class Audio525320_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, which runs before any intent is delivered; every result and error
     * broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because these are written on the worker thread and cancelled from onStartCommand
     * and onDestroy on the main thread. The loader field holds whichever loader ran last, for
     * loading or for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so after a cancel every later load or
     * expand on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance. ACTION_EXPAND and ACTION_SAVE operate on it,
     * and it is replaced by a successful load or expand or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status. sendError and the not-loaded broadcast read it, and
     * onDestroy uses it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String ACTION_LOAD = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.ERROR";

    public static final String PLAYLIST_EXTRA_FILENAME = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_EXTRA_PLAYLIST_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_EXTRA_STATUS = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds; a value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLIS = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Writes status.name() under key with commit, which writes synchronously, so a getStatus call
     * made right after sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * Reads only the persisted copy, so it works from any component with a context and reflects
     * the last status written by any instance. With no stored entry it returns UNKNOWN. The stored
     * string comes from name() in putStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is matched here as well as in isLoadingOrExpanding, so both checks are true during
     * an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age of 0 disables the staleness check. An intent without that extra instead falls
     * back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525320_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    public Audio525320_PlaylistManager() {
        super("Audio525320_PlaylistManager");
    }

    /**
     * Carries the current status name, so receivers can tell which stage failed, for example
     * NOT_FOUND versus ERROR_LOADING. File name and id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);    }

    private void sendPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the built playlist, or null after setting the status that explains why:
     * CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND. On success it sets FRESH and notifies
     * AudioService before returning.
     */
    private Playlist loadPlaylist(String fileName,long maxAge) {
        Playlist result = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while open runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if(loader.isCancelled() || loader.isFailed()) {
                    //Cancelled or failed
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return result;
                } else {
                    long ts = loader.timestamp;
                    long age = now - ts;
                    // Example: maxAge 86400000 (one day) and a timestamp 90000000 ms before now
                    // give an age of 90000000, which exceeds maxAge, so STALE is set and null
                    // returned. A negative age, meaning a timestamp after now, is also treated as
                    // stale.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        //Outdated
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a running load is marked cancelled, and a running
        // expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because IntentService queues intents on
            // one worker thread, and a cancel waiting in that queue could not reach the load or
            // expand currently running. The fields are volatile, so the worker sees the change.
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // The intent is still passed to super below, so it also reaches onHandleIntent,
                // where the cancel branch does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {

            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // Without the extra a one-day limit applies; createLoadIntent always sets 0
                // instead.
                final long maxAge = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLIS, 86400000L);

                // A null or empty name skips loading and is reported as ERROR_LOADING.
                if(fileName != null && !"".equals(fileName))
                {
                    final Playlist p = loadPlaylist(fileName, maxAge);

                    // Checked after loading finishes. A cancel overrides even a successful load:
                    // the result is not stored as current, and CANCELLED_LOADING is broadcast as
                    // an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, (String) null);
                        return;
                    }

                    if(p != null)
                    {
                        if(p != null)
                        {

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a successful load replaces the shared current playlist; failed
                            // loads leave the previous one in place.
                            Audio525320_PlaylistManager.setCurrentPlaylist(p);
                            loadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID,p.id);

                            broadcastManager.sendBroadcast(loadedIntent);    }

                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set inside loadPlaylist, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, (String) null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist, so a load or setCurrentPlaylist
                // must come first. Otherwise ERROR_EXPANDING is reported with no id.
                Playlist p = Audio525320_PlaylistManager.getCurrentPlaylist();
                if(p != null) {

                    // Captured before expansion so the error broadcasts name the playlist that was
                    // being expanded.
                    final String oldPlaylistId = p.id;

                    // Each extra is a string-array resource id, and the four arrays are passed
                    // side by side to the expander.
                    final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                    // Saving needs the flag set and a file name other than the empty string.
                    // savePlaylist then turns a null name into ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false));

                    //expand playlist
                    Playlist expanded = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, p.id);
                    } else if(p != null) {
                        Resources res = getResources();
                        if(res != null) {

                            // Held in the field so onStartCommand and onDestroy can cancel it
                            // mid-expand.
                            expander = new Playlist.PlaylistExpander(this, p.id, p.folder);
                            if(expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: if the expander was cancelled, any expanded
                    // playlist is dropped and the current one stays unchanged.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, oldPlaylistId);
                    } else {
                        if(expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion. The
                            // current playlist is swapped for the expanded one just after.
                            AudioService.onPlaylistExpanded(p);
                            //broadcast expanded
                            if(expanded != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio525320_PlaylistManager.setCurrentPlaylist(expanded);
                                expandedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID,expanded.id);

                                broadcastManager.sendBroadcast(expandedIntent);    }
                            //continue to save
                            if(saveAfterExpanding)
                            {
                                // Runs on the same worker thread right after the broadcast, so the
                                // playlist saved is the expanded one.
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError((String) null, oldPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String) null, (String) null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Set here and again inside savePlaylist; while the status is SAVING, onDestroy
                // leaves the loader running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio525320_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                //Canceled through onStartCommand
            }
        }
    }

    /**
     * Writes p through a loader built around it, then sets SAVED and broadcasts on success. A null
     * playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an error
     * broadcast with the file name.
     */
    private void savePlaylist(Playlist p, String fileName) {

        if(p != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel from onStartCommand now targets this save
            // loader.
            loader = new Playlist.PlaylistLoader(p);
            if(loader != null)
            {

                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, (String) null);
    }


}
