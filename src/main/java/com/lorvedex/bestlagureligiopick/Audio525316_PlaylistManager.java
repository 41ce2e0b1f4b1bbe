/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast. Every status change goes both
 * into the volatile status field and into private SharedPreferences, so the static readStatus and
 * is... helpers can query progress from any component without a service instance. The static
 * currentPlaylist is the shared hand-off: a successful LOAD or EXPAND replaces it, and EXPAND and
 * SAVE read it. A CANCEL intent is acted on in onStartCommand on the main thread. It flags the
 * loader or expander that the worker is using, which the worker checks after each step.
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

public class Audio525316_PlaylistManager
  extends IntentService
{
  /**
   * Shared across service instances and the static accessors. It is replaced only after a load or
   * expand succeeds without cancellation.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
   * cancel an expansion while the worker runs it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written by updateStatus. broadcastError and the not-loaded broadcast
   * copy its name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio525316_PlaylistManager()
  {
    super("Audio525316_PlaylistManager");
  }
  
  /**
   * The max age of 0 reaches loadPlaylist unchanged, so a file loaded through this intent is
   * accepted whatever its timestamp. The 86400000 ms default in onHandleIntent applies only when
   * the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.LOAD", null, context, Audio525316_PlaylistManager.class);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the built playlist, or null when the file is stale, missing, unreadable, failed or
   * cancelled. Each null case except cancellation sets its own status. A cancelled loader leaves
   * LOADING in place for the caller's cancellation check to overwrite.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return playlist;
    }
    try
    {
      // The time is taken before open, so the time spent reading the file does not add to the
      // measured age.
      long now = System.currentTimeMillis();
      this.loader.open(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
      {
        // Example: a timestamp 1000 ms before now with a max age of 86400000 gives age 1000, which
        // is in range, so the playlist loads. A timestamp in the future gives a negative age and
        // is treated as stale.
        long age = now - this.loader.timestamp;
        // a non-positive max age disables the staleness check
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          updateStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.build(this);
        updateStatus(PlaylistStatus.FRESH);
        // AudioService is told of the new playlist before the caller decides whether it was
        // cancelled and before currentPlaylist is set.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loader.isFailed())
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      updateStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
  }
  
  /**
   * Reads only persisted state, so it works from any ContextWrapper. A stored string that is not a
   * current PlaylistStatus constant name makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it marks SAVING,
   * writes the file through a loader wrapping the playlist, and ends in SAVED with a saved
   * broadcast or ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    // Stored in the field so onDestroy sees a loader during the save. onDestroy skips cancelling
    // it while the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, fileName);
      updateStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * Updates the field and the preferences together, so broadcasts and the static queries report
   * the same status.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit blocks until the write finishes, which is acceptable here because callers run on
        // the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the current field, so callers must call updateStatus before this
   * method.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as busy for both this check and isSavingOrExpanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager. It exists before any intent is handled because
    // onCreate runs first.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, the loader is left running, so an in-progress write is not marked cancelled. A
    // running expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isRunning()) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if ((this.expander != null) && (this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the name is validated, so the busy checks report true for
        // the whole request.
        updateStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // This runs after loading, so a CANCEL that arrives during open still discards the result.
        // The playlist is then neither stored nor announced as loaded.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The playlist is stored before sending, so receivers that call getCurrentPlaylist get
            // this playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status lets receivers tell the reason apart, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      else if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // A local copy, so a reassignment of the static field during expansion does not change the
        // playlist being expanded.
        Playlist current = currentPlaylist;
        if (current == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = current.id;
        int filesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
        // Only an empty string blocks the save request here. A null name passes and is then
        // rejected by savePlaylist with ERROR_SAVING.
        boolean noFileName = "".equals(fileName);
        boolean saveAfterExpanding = false;
        if (!noFileName)
        {
          boolean saveRequested = intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          saveAfterExpanding = false;
          if (saveRequested) {
            saveAfterExpanding = true;
          }
        }
        Playlist expanded;
        if (this.cancelled)
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          expanded = null;
        }
        else
        {
          expanded = null;
          if (current != null)
          {
            Resources resources = getResources();
            expanded = null;
            if (resources != null)
            {
              // The expander takes the current playlist's id and folder. The four arrays below are
              // passed to expand in the order files, titles, descriptions, track types.
              this.expander = new Playlist.PlaylistExpander(this, current.id, current.folder);
              if (this.expander == null)
              {
                expanded = null;
              }
              else
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // This check runs even when expand returned a result, so a CANCEL during expansion
        // discards it. The id used is the one captured before expansion.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          updateStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(current);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // As with loading, the static field is replaced before the broadcast goes out.
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // The save runs only after the EXPANDED broadcast. savePlaylist then moves the
            // persisted status on to SAVING and then to SAVED or ERROR_SAVING.
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      }
      else if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.SAVE".equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. With none loaded, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
        return;
      }
      // CANCEL is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
    // in-flight work at once instead of waiting behind it. The CANCEL intent is still queued by
    // super, and onHandleIntent matches none of its branches for it.
    if ((intent != null) && ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // Setting the state directly makes the loader report isCancelled, which loadPlaylist and
        // onHandleIntent check after open returns.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
