/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: load
 * reads a file through a PlaylistLoader and checks its age, expand builds a playlist from four
 * string-array resources using the id and folder of the last playlist, and save writes the last
 * playlist to a named file. Every stage change goes through setStatus, which keeps the value in a
 * field and also persists it, so the static helpers can read it through any ContextWrapper. The
 * static lastPlaylist is set by a successful load or expand, or by setLastPlaylist, and expand and
 * save read it, so one of those must happen first. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the current loader and expander while the worker is busy.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 */
public class Audio525329_PlaylistManager extends IntentService
{
    /**
     * Actions and extras use different prefixes, so keys must be built from these constants rather
     * than from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.lorvedex.bestlagureligiopick.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private shared preferences file; STATUS_PREF is the key holding the
     * PlaylistStatus enum name.
     */
    private static final String STATUS_STORE   = "com.lorvedex.bestlagureligiopick.Audio525329.PlaylistManager";
    private static final String STATUS_PREF    = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which ends once its intent queue is
     * empty; expand and save operate on it.
     */
    private static Playlist lastPlaylist;

    /**
     * Used when expanding playlists.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because the main thread reads or marks it in onStartCommand and onDestroy while the
     * worker thread uses it; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never cleared, so it holds for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

    // Broadcast action when playlist is loaded.
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast action when playlist could not be loaded.
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action when playlist is expanded.
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast action when playlist is saved.
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Error occurred loading, expanding or saving playlist.
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Shared across threads like loader; replaced on each expand so a cancel reaches the current
     * one.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Broadcast manager. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Service status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio525329_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio525329_PlaylistManager");
    }

    /**
     * Creates intent to load a specific playlist.
     * @param context to create intent with.
     * @param filename of playlist to load.
     * @return intent for load.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio525329_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent accepts the file
        // however old it is; a load intent without this extra gets one day instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the built playlist, or null when the file is stale, missing, unreadable or
     * cancelled. It sets the matching status except on cancellation, which leaves LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before opening so a cancel or destroy on the main thread can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open so the age is measured from when loading started.
                long currentTime = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long ageMillis = currentTime - loader.timestamp;

                    // If file is too old, don't load it.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ignored)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Retrieves playlist status from shared preferences.
     * @param context to get shared preferences from.
     * @return status of playlist last saved in shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(STATUS_STORE, MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains(STATUS_PREF))
            {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist p)
    {
        lastPlaylist = p;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
     * sends an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets a cancel intent reach this save, while onDestroy leaves it
            // running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String)null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    /**
     * Updates the field first, then persists, so broadcasts built later in the same step see the
     * new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String preference, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(STATUS_STORE, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(preference, status.name());
                // commit writes synchronously, so the static status helpers see the new value as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which stage failed; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These helpers compare the persisted status, so they work from any component holding a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Only a load or a save not marked SAVING is flagged cancelled; a running expander is
        // cancelled in any state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && expander.isRunning())
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings({ "ReuseOfLocalVariable", "ResultOfMethodCallIgnored" })
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0 to
                // disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can be seen through the flag, the loader or the expander; any
                    // of them turns the result into a cancelled error, whatever status
                    // loadPlaylist set.
                    if (!cancelled &&
                        !(loader != null && loader.isCancelled()) &&
                        !(expander != null && expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    }
                }
                else
                {
                    // A null or empty filename fails at once, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of the expand works on one object even if
                // lastPlaylist changes meanwhile.
                Playlist bridge = lastPlaylist;

                if (bridge != null)
                {
                    Playlist playlist = null;

                    String playlistId = bridge.id;

                    // Each id defaults to 0 and is passed straight to getStringArray, so all four
                    // extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string check, so a save
                    // may still be requested and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building the expanded
                    // playlist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, bridge.id);
                    }
                    else if (bridge != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Kept in the field so a cancel can stop it; the bridge's id and
                            // folder give the expanded playlist the same identity.
                            expander = new Playlist.PlaylistExpander(this, bridge.id, bridge.folder);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expand reports CANCELLED_EXPANDING
                    // even if a playlist was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist that was expanded from;
                            // broadcastPlaylistExpanded then makes the new playlist lastPlaylist.
                            AudioService.onPlaylistExpanded(bridge);

                            broadcastPlaylistExpanded(playlist);

                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String)null, playlistId);
                        }
                    }
                }
                else
                {
                    // Nothing to expand from, so the error carries neither filename nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // lastPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels the loader and expander
                // again under its own conditions.
                stopSelf();
            }
        }

        // The intent is still queued, so a cancel later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts a status message after a successful playlist load.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (playlist != null)
            {
                lastPlaylist = playlist;

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Broadcasts a status message after a playlist load operation fails.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status here is the one loadPlaylist set, letting receivers tell a stale file from a
        // missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a status message after a successful playlist expand.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces lastPlaylist, so a later save writes the expanded
            // version.
            lastPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
}
