/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intents
 * carrying an action and extras. Each job records its progress in the volatile status field and
 * also commits it to a private SharedPreferences file, so static helpers elsewhere can ask whether
 * work is in progress. Results go out as local broadcasts whose actions share the prefix from
 * getActionPrefix(). A successful load or expand stores the playlist in a static field, and a
 * later expand or save job reads it from there. A cancel intent is handled on arrival by flagging
 * the loader and expander, rather than waiting in the queue.
 */
package com.lorvedex.bestlagureligiopick;

import android.annotation.SuppressLint;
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
 * IntentService queues each start intent and runs onHandleIntent for one at a time on a worker
 * thread, while onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * what the two threads share.
 */
public class Audio525323_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is the input to expand and save jobs and is
     * read or replaced through getLoadedPlaylist and setPendingPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced on every load or save, so it always refers to the latest one; the main thread reads
     * it to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it stays true for the life of this instance, so every later load
     * or expand job on it reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio525323_PlaylistManager() {
        super("Audio525323_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, whereas an intent
     * without the extra falls back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525323_PlaylistManager.class);
        intent
            .putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a job that is
     * already running on the worker. The cancel intent is still passed to super and queued, but
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after the queued work, since IntentService's stopSelf(startId)
                // calls are then overridden.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch leaves a final status in preferences and sends exactly one result or error
     * broadcast, except save after expand, which adds a second, save-related broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than 86400000 ms (24 hours) is
                // rejected as stale.
                long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
                    // The job counts as cancelled if the service flag, the loader or a leftover
                    // expander from an earlier job says so.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any playlist that was built is dropped and not stored in loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setPendingPlaylist cannot swap the
                // playlist mid-job.
                final Playlist toExpandPlaylist = loadedPlaylist;
                if (toExpandPlaylist != null) {
                    String playlistId = toExpandPlaylist.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING; only an empty string disables saving outright.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this job began skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpandPlaylist.id);
                    }
                    else if (toExpandPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel intent on the main thread can stop the
                            // expansion while expand() runs below.
                            expander = new Playlist.PlaylistExpander(this, toExpandPlaylist.id, toExpandPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The four resource arrays come from the intent's resource ids and
                                // are passed in this order.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // After an expansion that ran, a cancel takes priority over a built playlist.
                    boolean isCancelled = expander != null && expander.isCancelled();
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion; the built
                        // one replaces loadedPlaylist just below.
                        AudioService.onPlaylistExpanded(toExpandPlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast and sets its own SAVING,
                        // SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now, which may come from a load, an expand
                // or setPendingPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Leaves a running loader alone while status is SAVING, so destroying the service does not cut
     * off a save; a running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private static final String EXTRA_FILENAME = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The EXPAND and SAVE actions are full literals, while LOAD and CANCEL are built from
     * getActionPrefix(); the broadcast names below are suffixes that get the prefix added at send
     * time.
     */
    private static final String ACTION_EXPAND = "com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager.action.SAVE";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Reads the status committed by setStatus, so it reflects the last job step even when called
     * from another component. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that the next expand or save job works on.
     */
    static void setPendingPlaylist(Playlist loadedPlaylist) {
        Audio525323_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Based on the persisted status, so it stays true if the process stopped while status was
     * LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is on disk before the job
     * moves on and sends its broadcast.
     */
    @SuppressLint("CommitPrefEdits")
    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525323.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory and the persisted copy together; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    /**
     * The status extra is taken from the current field, so setStatus must be called before this
     * for receivers to see the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING. An IOException from the loader does the same after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see that a save loader is running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(Audio525323_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file opened without failure or cancel and passed the age
     * check. Every other path returns null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(Audio525323_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMilisecs 86400000 and a timestamp written 3600000 ms
                    // before now, age is 3600000 and the playlist is accepted. A timestamp later
                    // than now gives a negative age, which is rejected unless the max age is 0 or
                    // less.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMilisecs <= 0 || (age >= 0 && age <= maxAgeMilisecs)) {
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts.
                        playlist = loader.build(Audio525323_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
