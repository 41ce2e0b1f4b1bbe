/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a LocalBroadcastManager broadcast. One Playlist is kept in a static field shared by
 * all three actions: LOAD replaces it with a playlist read through Playlist.PlaylistLoader, EXPAND
 * builds a new one on top of it from four resource string arrays and may then save it, and SAVE
 * writes it to a file. Every step records its PlaylistStatus in shared preferences, so the static
 * queries let other components read progress without a reference to the service. CANCEL is taken
 * in onStartCommand on the main thread and sets flags that the worker checks after each long step.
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

public class Audio525332_PlaylistManager extends IntentService
{
 /**
  * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
  * worker thread.
  */
 private volatile PlaylistStatus status;
 /**
  * Loader and expander are volatile so that a CANCEL handled on the main thread reaches the
  * instance the worker is currently running.
  */
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 private LocalBroadcastManager broadcastManager;
 /**
  * Set when CANCEL arrives; checked after loading and before expanding.
  */
 private volatile boolean cancelled;
 /**
  * Static, so it outlives the service instance: LOAD and EXPAND replace it, EXPAND and SAVE read
  * it, and the static accessors expose it to other classes.
  */
 private static Playlist currentPlaylist;

 public Audio525332_PlaylistManager()
 {
  super("Audio525332_PlaylistManager");
  // The in-memory status starts as UNKNOWN; the persisted value changes only through setStatus.
  this.status = PlaylistStatus.UNKNOWN;
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  this.broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy()
 {
  // A running loader is cancelled unless the status is SAVING, so destroying the service does not
  // cancel a loader that is writing a save.
  if (this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning()) {
   this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if (this.expander != null && this.expander.isRunning()) {
   this.expander.cancel();
  }
  super.onDestroy();
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // CANCEL is handled here rather than queued, because onHandleIntent runs intents one at a time
  // and a queued cancel would only run after the work it is meant to stop.
  if ((intent != null) && ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
   this.cancelled = true;
   if (this.loader != null) {
    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
   if (this.expander != null) {
    this.expander.cancel();
   }
   stopSelf();
  }
  return super.onStartCommand(intent, flags, startId);
 }

 @Override
 protected void onHandleIntent(Intent intent)
 {
  if (intent == null) {
   return;
  }
  String action = intent.getAction();
  if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.LOAD".equals(action))
  {
   // LOADING is stored before any check, so isLoadingOrExpanding already reports true while the
   // file is being read.
   setStatus(PlaylistStatus.LOADING);
   String fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
   // The maximum age defaults to one day (86400000 ms); buildLoadIntent passes 0, which
   // loadPlaylist treats as no age limit.
   long maxAge = intent.getLongExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
   if ((fileName == null) || ("".equals(fileName)))
   {
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(fileName, null);
    return;
   }
   Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
   // Checked after loading because a CANCEL may arrive while loadPlaylist runs; a cancel overrides
   // whatever status loading set, and the loaded playlist is dropped.
   if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
   {
    setStatus(PlaylistStatus.CANCELLED_LOADING);
    broadcastError(fileName, null);
    return;
   }
   // With no cancel, a null result means loadPlaylist already stored NOT_FOUND, STALE or
   // ERROR_LOADING, and that status name is sent in a not-loaded broadcast rather than an error
   // broadcast.
   if (loadedPlaylist == null)
   {
    Intent notLoadedIntent = new Intent();
    notLoadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
    notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
    notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(notLoadedIntent);
    return;
   }
   Intent loadedIntent = new Intent();
   loadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_LOADED");
   loadedIntent.addCategory("android.intent.category.DEFAULT");
   // Stored before broadcasting, so a receiver that calls takeLoadedPlaylist sees the new
   // playlist.
   currentPlaylist = loadedPlaylist;
   loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
   loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
   broadcastManager.sendBroadcast(loadedIntent);
  }
  else if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.EXPAND".equals(action))
  {
   setStatus(PlaylistStatus.EXPANDING);
   // A local copy, so a setPendingPlaylist call during expansion cannot swap the source playlist
   // partway through.
   Playlist sourcePlaylist = currentPlaylist;
   if (sourcePlaylist == null)
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
   }
   String playlistId = sourcePlaylist.id;
   // Each resource id defaults to 0 when its extra is missing, and getStringArray throws
   // Resources.NotFoundException for an id that does not exist.
   int filesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
   int titlesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
   int descriptionsResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
   int trackTypesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
   String fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
   // A null file name passes the empty-string test, so saving may still be requested; savePlaylist
   // then rejects the null name with ERROR_SAVING.
   boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
   Playlist expandedPlaylist = null;
   if (cancelled)
   {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, sourcePlaylist.id);
   }
   else
   {
    Resources resources = getResources();
    if (resources != null)
    {
     expander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.folder);
     if (expander != null)
     {
      String[] files = resources.getStringArray(filesResId);
      String[] titles = resources.getStringArray(titlesResId);
      String[] descriptions = resources.getStringArray(descriptionsResId);
      String[] trackTypes = resources.getStringArray(trackTypesResId);
      // Passes the four arrays read from the given resource ids; build() turns what the expander
      // returns into the new Playlist.
      expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
     }
    }
   }
   // A cancel that happens during expand is detected through the expander itself and reported with
   // the source playlist's id.
   if ((expander != null) && (expander.isCancelled()))
   {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, playlistId);
    return;
   }
   if (expandedPlaylist == null)
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, playlistId);
    return;
   }
   // AudioService is given the source playlist, and the static field switches to the expanded one
   // only just before the broadcast.
   setStatus(PlaylistStatus.EXPANDED);
   AudioService.onPlaylistExpanded(sourcePlaylist);
   Intent expandedIntent = new Intent();
   expandedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   expandedIntent.addCategory("android.intent.category.DEFAULT");
   currentPlaylist = expandedPlaylist;
   expandedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
   broadcastManager.sendBroadcast(expandedIntent);
   // Saving runs after the expanded broadcast, so receivers hear of the expansion first and of
   // PLAYLIST_SAVED or an error afterwards.
   if (saveAfterExpanding) {
    savePlaylist(expandedPlaylist, fileName);
   }
  }
  else if ("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.SAVE".equals(action))
  {
   setStatus(PlaylistStatus.SAVING);
   // Writes whichever playlist is stored at this moment; savePlaylist rejects a null playlist or
   // an empty name with ERROR_SAVING.
   savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME"));
  }
  // CANCEL is handled in onStartCommand
 }

 private void setStatus(PlaylistStatus newStatus)
 {
  // Memory and preferences are updated together, so this instance and the static getters report
  // the same status.
  this.status = newStatus;
  writeStatus("STATUS", newStatus);
 }

 private Playlist loadPlaylist(String filename, long maxAgeMillis)
 {
  this.loader = new Playlist.PlaylistLoader();
  if (this.loader != null) {
   try
   {
    long now = System.currentTimeMillis();
    this.loader.open(this, filename);
    // A failed open stores ERROR_LOADING, while a cancelled one returns null with no status of its
    // own and leaves CANCELLED_LOADING to the caller's cancel check.
    if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    if ((this.loader.isCancelled()) || (this.loader.isFailed()))
    {
     return null;
    }
    // Age is counted from the timestamp the loader read, and a negative age also counts as stale;
    // for example, a maxAge of 86400000 and an age of 90000000 gives STALE, while a maxAge of 0
    // skips the test.
    long ageMillis = now - this.loader.timestamp;
    if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
    {
     setStatus(PlaylistStatus.STALE);
     return null;
    }
    // FRESH and the AudioService notice come only after build succeeds.
    Playlist playlist = this.loader.build(this);
    setStatus(PlaylistStatus.FRESH);
    AudioService.onPlaylistLoaded(playlist);
    return playlist;
   }
   catch (FileNotFoundException ignored)
   {
    // A missing file is stored as NOT_FOUND, apart from other I/O failures, which become
    // ERROR_LOADING.
    setStatus(PlaylistStatus.NOT_FOUND);
    return null;
   }
   catch (IOException e)
   {
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return null;
 }

 private void broadcastPlaylistSaved(String filename)
 {
  Intent intent = new Intent();
  intent.setAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.PLAYLIST_SAVED");
  intent.addCategory("android.intent.category.DEFAULT");
  intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
  this.broadcastManager.sendBroadcast(intent);
 }

 private void savePlaylist(Playlist playlist, String filename)
 {
  if ((playlist == null) || (filename == null) || ("".equals(filename)))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
   return;
  }
  setStatus(PlaylistStatus.SAVING);
  // Saving puts a loader that wraps the playlist into the same loader field, which is why
  // onDestroy checks for SAVING before cancelling it.
  loader = new Playlist.PlaylistLoader(playlist);
  if (loader == null) {
   return;
  }
  try
  {
   // On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException falls through
   // to ERROR_SAVING and an error broadcast.
   loader.save(this, filename);
   setStatus(PlaylistStatus.SAVED);
   broadcastPlaylistSaved(filename);
   return;
  }
  catch (IOException e)
  {
   e.printStackTrace();
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
 }

 private void writeStatus(String key, PlaylistStatus newStatus)
 {
  SharedPreferences prefs = getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager", MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString(key, newStatus.name());
    // commit writes synchronously, so the status is stored before the worker moves on to its next
    // step.
    editor.commit();
   }
  }
 }

 private void broadcastError(String filename, String playlistId)
 {
  Intent intent = new Intent();
  intent.setAction("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.broadcast.ERROR");
  intent.addCategory("android.intent.category.DEFAULT");
  // Each error carries the current status name, which is how receivers tell what failed; the file
  // name and playlist id are added only when they are non-null.
  intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
  if (filename != null) {
   intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
  }
  if (playlistId != null) {
   intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  }
  broadcastManager.sendBroadcast(intent);
 }

 /**
  * These static queries read the persisted status, so they work from any component without a
  * reference to the service.
  */
 static boolean isLoadingOrExpanding(ContextWrapper context)
 {
  PlaylistStatus currentStatus = getLoadStatus(context);
  return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
 }

 static boolean isExpanding(ContextWrapper context)
 {
  return getLoadStatus(context) == PlaylistStatus.EXPANDING;
 }

 static boolean isSavingOrExpanding(ContextWrapper context)
 {
  PlaylistStatus currentStatus = getLoadStatus(context);
  return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
 }

 static Intent buildLoadIntent(Context context, String filename)
 {
  Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.action.LOAD", null, context, Audio525332_PlaylistManager.class);
  intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
  // A maximum age of 0 turns off the staleness check in loadPlaylist.
  intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return intent;
 }

 public static String getManagerPrefix()
 {
  return "com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager.";
 }

 static void setPendingPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }

 static Playlist takeLoadedPlaylist()
 {
  // Returns the stored playlist without clearing it, so repeated calls return the same one.
  return currentPlaylist;
 }

 static PlaylistStatus getLoadStatus(ContextWrapper context)
 {
  PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525332.PlaylistManager", MODE_PRIVATE);
  // With no stored STATUS the result is UNKNOWN; valueOf throws IllegalArgumentException if the
  // stored name matches no PlaylistStatus constant.
  if ((prefs != null) && (prefs.contains("STATUS")))
   currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  return currentStatus;
 }
}
