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

public class Audio525317_PlaylistManager extends IntentService
{
 private volatile PlaylistStatus status;
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 private LocalBroadcastManager broadcastManager;
 private volatile boolean cancelled;
 private static Playlist currentPlaylist;

 public Audio525317_PlaylistManager()
 {
  super("Audio525317_PlaylistManager");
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
  if (this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning()) {
   this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if (this.expander != null && this.expander.isRunning()) {
   this.expander.cancel();
  }
  super.onDestroy();
 }

 @Override
 public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
 {
  if ((paramIntent != null) && ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
   this.cancelled = true;
   if (this.loader != null) {
    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
   if (this.expander != null) {
    this.expander.cancel();
   }
   stopSelf();
  }
  return super.onStartCommand(paramIntent, paramInt1, paramInt2);
 }

 @Override
 protected void onHandleIntent(Intent paramIntent)
 {
  if (paramIntent == null) {
   return;
  }
  String action = paramIntent.getAction();
  if ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.LOAD".equals(action))
  {
   setStatus(PlaylistStatus.LOADING);
   String fileName = paramIntent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
   long maxAge = paramIntent.getLongExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
   if ((fileName == null) || ("".equals(fileName)))
   {
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(fileName, null);
    return;
   }
   Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
   if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
   {
    setStatus(PlaylistStatus.CANCELLED_LOADING);
    broadcastError(fileName, null);
    return;
   }
   if (loadedPlaylist == null)
   {
    Intent notLoadedIntent = new Intent();
    notLoadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
    notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
    notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(notLoadedIntent);
    return;
   }
   Intent loadedIntent = new Intent();
   loadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_LOADED");
   loadedIntent.addCategory("android.intent.category.DEFAULT");
   currentPlaylist = loadedPlaylist;
   loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
   loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
   broadcastManager.sendBroadcast(loadedIntent);
  }
  else if ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.EXPAND".equals(action))
  {
   setStatus(PlaylistStatus.EXPANDING);
   Playlist sourcePlaylist = currentPlaylist;
   if (sourcePlaylist == null)
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
   }
   String playlistId = sourcePlaylist.id;
   int filesResId = paramIntent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
   int titlesResId = paramIntent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
   int descriptionsResId = paramIntent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
   int trackTypesResId = paramIntent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
   String fileName = paramIntent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
   boolean saveAfterExpanding = (!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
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
      Playlist.PlaylistExpander playlistExpander = expander;
      expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
     }
    }
   }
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
   setStatus(PlaylistStatus.EXPANDED);
   AudioService.onPlaylistExpanded(sourcePlaylist);
   Intent expandedIntent = new Intent();
   expandedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   expandedIntent.addCategory("android.intent.category.DEFAULT");
   currentPlaylist = expandedPlaylist;
   expandedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
   broadcastManager.sendBroadcast(expandedIntent);
   if (saveAfterExpanding) {
    savePlaylist(expandedPlaylist, fileName);
   }
  }
  else if ("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.SAVE".equals(action))
  {
   setStatus(PlaylistStatus.SAVING);
   savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME"));
  }
  // CANCEL is handled in onStartCommand
 }

 private void setStatus(PlaylistStatus paramPlaylistStatus)
 {
  this.status = paramPlaylistStatus;
  writeStatus("STATUS", paramPlaylistStatus);
 }

 private Playlist loadPlaylist(String paramString, long paramLong)
 {
  this.loader = new Playlist.PlaylistLoader();
  if (this.loader != null) {
   try
   {
    long l1 = System.currentTimeMillis();
    this.loader.open(this, paramString);
    if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    if ((this.loader.isCancelled()) || (this.loader.isFailed()))
    {
     return null;
    }
    long l2 = l1 - this.loader.timestamp;
    if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
    {
     setStatus(PlaylistStatus.STALE);
     return null;
    }
    Playlist localPlaylist = this.loader.build(this);
    setStatus(PlaylistStatus.FRESH);
    AudioService.onPlaylistLoaded(localPlaylist);
    return localPlaylist;
   }
   catch (FileNotFoundException localFileNotFoundException)
   {
    setStatus(PlaylistStatus.NOT_FOUND);
    return null;
   }
   catch (IOException localIOException)
   {
    localIOException.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return null;
 }

 private void broadcastPlaylistSaved(String paramString)
 {
  Intent localIntent = new Intent();
  localIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.PLAYLIST_SAVED");
  localIntent.addCategory("android.intent.category.DEFAULT");
  localIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", paramString);
  this.broadcastManager.sendBroadcast(localIntent);
 }

 private void savePlaylist(Playlist paramPlaylist, String paramString)
 {
  if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(paramString, null);
   return;
  }
  setStatus(PlaylistStatus.SAVING);
  loader = new Playlist.PlaylistLoader(paramPlaylist);
  if (loader == null) {
   return;
  }
  try
  {
   if (false) {
    throw new IOException();
   }
   loader.save(this, paramString);
   setStatus(PlaylistStatus.SAVED);
   broadcastPlaylistSaved(paramString);
   return;
  }
  catch (IOException localIOException)
  {
   localIOException.printStackTrace();
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(paramString, null);
 }

 private void writeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
 {
  SharedPreferences localSharedPreferences = getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager", MODE_PRIVATE);
  if (localSharedPreferences != null)
  {
   SharedPreferences.Editor localEditor = localSharedPreferences.edit();
   if (localEditor != null)
   {
    localEditor.putString(paramString, paramPlaylistStatus.name());
    localEditor.commit();
   }
  }
 }

 private void broadcastError(String paramString, String playlistId)
 {
  Intent localIntent = new Intent();
  localIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.broadcast.ERROR");
  localIntent.addCategory("android.intent.category.DEFAULT");
  localIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
  if (paramString != null) {
   localIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", paramString);
  }
  if (playlistId != null) {
   localIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  }
  broadcastManager.sendBroadcast(localIntent);
 }

 static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
 {
  PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
  return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
 }

 static boolean isExpanding(ContextWrapper paramContextWrapper)
 {
  return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
 }

 static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
 {
  PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
  return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
 }

 static Intent createLoadIntent(Context paramContext, String paramString)
 {
  Intent localIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.action.LOAD", null, paramContext, Audio525317_PlaylistManager.class);
  localIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", paramString);
  localIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return localIntent;
 }

 public static String getActionPrefix()
 {
  return "com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager.";
 }

 static void setCurrentPlaylist(Playlist paramPlaylist)
 {
  currentPlaylist = paramPlaylist;
 }

 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }

 static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
 {
  PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
  SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525317.PlaylistManager", MODE_PRIVATE);
  if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
   localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  return localPlaylistStatus;
 }
}
