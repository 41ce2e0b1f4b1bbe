/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. Each
 * step is recorded as a PlaylistStatus, both in a volatile field and in private SharedPreferences,
 * and results are announced through LocalBroadcastManager. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, stores it in the static
 * currentPlaylist and notifies AudioService. An expand builds a new playlist from four
 * string-array resources on top of currentPlaylist and can then save it. Cancel requests are
 * handled in onStartCommand on the main thread, which sets flags that onHandleIntent checks once
 * the blocking work returns.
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

public class Audio525319_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.lorvedex.bestlagureligiopick.Audio525319.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.lorvedex.bestlagureligiopick.PlaylistManager.";
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String PREFS = "com.lorvedex.bestlagureligiopick.Audio525319.PlaylistManager";
  private static final String PROP_STATUS = "STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Mirrors the persisted status for use inside this instance; the static query methods read
   * SharedPreferences instead, so other components see the value without a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These are volatile because onStartCommand and onDestroy write or read them on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist is shared by all instances of the service and outlives a single
   * instance within the process.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  public Audio525319_PlaylistManager()
  {
    super("Audio525319_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns the staleness check in loadPlaylist off. Without this extra,
   * onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio525319_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
    // cancelled while open is still running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long loadStartMillis = System.currentTimeMillis();
        loader.open(this, filename);
        // A failed open leaves result null; the status set here is what the NOT_LOADED broadcast
        // later reports.
        if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // For example, a start at 1,000,000 and a timestamp of 900,000 give an age of 100,000,
          // which is fresh under a one-day limit. A negative age, from a timestamp later than the
          // start, is also treated as stale when a limit is set.
          long loadedPlaylistAgeMillis = loadStartMillis - loader.timestamp;
          if ((maxAgeMillis > 0L) && ((loadedPlaylistAgeMillis < 0L) || (loadedPlaylistAgeMillis > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only on the fresh path; stale, failed and cancelled loads
            // return null without notifying it.
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * A missing key gives UNKNOWN. A stored string that is not an enum constant name would make
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PROP_STATUS))) {
      result = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // An empty or null filename fails before any loader is made, and the error broadcast then
    // carries no filename extra.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      // This replaces the loader field, so a cancel arriving during the save targets this loader;
      // onDestroy leaves it alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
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
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * The field is updated first, then the value is committed synchronously, so the status is on
   * disk before any broadcast sent right after it.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    persistStatus(PROP_STATUS, playlistStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Stores the enum name, which getStatus turns back with valueOf.
   */
  private void persistStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences statsObj = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (statsObj != null)
    {
      android.content.SharedPreferences.Editor edit = statsObj.edit();
      if (edit != null)
      {
        edit.putString(key, playlistStatus.name());
        edit.commit();
      }
    }
  }
  
  /**
   * The current status goes into the intent, so receivers can tell which failure happened. The
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both of these compare the persisted status, so they reflect the last step any instance
   * recorded, including one that stopped before finishing.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus myStatus = getStatus(contextWrapper);
    return (myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus myStatus = getStatus(contextWrapper);
    return (myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must run before any broadcast. onCreate precedes onHandleIntent, so every broadcast method
    // can rely on this field.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not cancelled during SAVING, so a save already in progress is allowed to
    // complete as the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action))
      {
        // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
        // true for the whole request.
        setStatus(PlaylistStatus.LOADING);
        Playlist loadedPlaylist = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long ONE_DAY_MILLISECS = 86400000L;
        // The one-day default applies only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
        
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation counts if the service flag, the loader or the expander field reports it,
          // and it takes priority over whatever loadPlaylist returned.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // A null result covers stale, not-found and failed loads; the status extra set inside
            // loadPlaylist distinguishes them.
            if (loadedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Assigned before the broadcast is sent, so a receiver that calls getCurrentPlaylist
              // sees the newly loaded playlist.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null)
        {
          String playlistId = oldPlaylist.id;
          Playlist newPlaylist = null;
          boolean saveAfterExpanding = false;
          
          // Each resource id defaults to 0 when missing, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still reads the save flag, because "".equals(null) is false;
          // savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }
          else
          {
            Resources myResources = getResources();
            if (myResources != null)
            {
              expander = new Playlist.PlaylistExpander(this, oldPlaylist.id, oldPlaylist.folder);
              if (expander != null)
              {
                String[] fileNames = myResources.getStringArray(filesResId);
                String[] titles = myResources.getStringArray(titlesResId);
                String[] descriptions = myResources.getStringArray(descriptionsResId);
                String[] trackTypes = myResources.getStringArray(trackTypesResId);
                
                Playlist.PlaylistExpander currentExpander = expander;
                newPlaylist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This is checked after expand returns, so a cancel that arrived during expansion
          // discards the new playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the old playlist, and it is called before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(oldPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The save runs after the EXPANDED broadcast, so the status then moves to SAVING and
            // on to SAVED or ERROR_SAVING, each announced by its own broadcast.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is no id to report, so the error broadcast carries
          // neither extra.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action))
      {
        // SAVING is set again inside savePlaylist; invalid input replaces it with ERROR_SAVING
        // there.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      }
      // cancellation is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
    // expand that is still running in onHandleIntent. The cancelled flag is never reset for the
    // rest of this instance's life.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and it reaches the empty branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
