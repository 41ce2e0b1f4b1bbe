/*
 * Runs playlist work in the background on request and reports each outcome as a local broadcast.
 * Action intents are handled one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist through a Playlist.PlaylistLoader and checks its age, EXPAND fills the current playlist
 * from four resource string arrays through a Playlist.PlaylistExpander, and SAVE writes the
 * current playlist to a file. The static currentPlaylist carries the playlist from one step to the
 * next and can be read by other classes. Each setStatus call also stores the status in private
 * preferences, so the static helpers can query progress without a service instance. CANCEL is
 * intercepted in onStartCommand on the main thread, so it can flag the loader and expander while
 * they run.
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

public class Audio525315_PlaylistManager extends IntentService {
/**
 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so it
 * stays true for the rest of this instance's life.
 */
private volatile boolean cancelled;
/**
 * Replaced on each load and each save; onStartCommand and onDestroy reach into it to mark it
 * cancelled.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Mirrors the last value written to preferences; error and not-loaded broadcasts report its name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private android.support.v4.content.LocalBroadcastManager broadcastManager;
/**
 * Static, so the playlist outlives the service instance between requests; LOAD and EXPAND set it,
 * and SAVE and EXPAND read it.
 */
private static Playlist currentPlaylist;

/**
 * Returns the prefix shared by the action and broadcast names used below, so callers can build
 * matching names.
 */
public static String getActionPrefix() {
      return "com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.";
   }

public Audio525315_PlaylistManager() {
      super("Audio525315_PlaylistManager");
   }

/**
 * The in-memory field is set first and then persisted, so both agree once this returns.
 */
private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
}

private void saveStatus(String key, PlaylistStatus value) {
      // commit writes synchronously, so the stored status is current before the worker continues;
      // getStatus reads the same file name and key.
      android.content.SharedPreferences preferences = getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager", MODE_PRIVATE);
      if (preferences != null) {
         android.content.SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
}

public void onCreate() {
      super.onCreate();
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

public void onDestroy() {
      // The loader is left alone while SAVING because savePlaylist reuses the same loader field to
      // write, and marking it cancelled could cut a save short.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning()) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && this.expander.isRunning()) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

/**
 * Runs on the worker thread; each branch ends with one broadcast describing the result, or more if
 * a save follows an expansion.
 */
protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms is one day; createLoadIntent passes 0 instead, which
            // accepts a playlist of any age.
            long maxAgeMillis = intent.getLongExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // A null playlist may come from a cancel during loading, so cancellation is checked
               // first and reported as CANCELLED_LOADING rather than as not loaded.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, (String)null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                     // the new playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               } else {
                  // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, so receivers can tell an outdated file from a missing one.
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }
            } else {
               // A missing or empty file name is treated as a load error without touching the
               // loader.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, (String)null);
               return;
            }
         } else {
            Playlist expanded;
            int saveAfterExpanding;
            if("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
               Playlist original = currentPlaylist;
               if(original == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, (String)null);
                  return;
               }

               String playlistId = original.id;
               // The caller must supply all four array resource ids; each defaults to 0 when
               // absent.
               int filesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
               // Saving follows expansion only when the extra is true and the name is not empty; a
               // null name still passes here, and savePlaylist then reports ERROR_SAVING.
               if("".equals(saveFileName)) {
                  saveAfterExpanding = 0;
               } else {
                  saveAfterExpanding = intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)?1:0;
               }

               // Once a CANCEL has been seen, every later EXPAND on this instance skips the
               // expansion.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, original.id);
                  expanded = null;
               } else if(original != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // A new expander is stored in the field so that CANCEL and onDestroy can stop
                     // it while expand runs.
                     this.expander = new Playlist.PlaylistExpander(this, original.id, original.folder);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        // The expanded playlist is a separate object; the original stays in
                        // currentPlaylist until expansion succeeds.
                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Checked after expand returns, because a CANCEL can arrive from the main thread
               // while it runs.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the original playlist, before currentPlaylist is
                  // replaced by the expanded one.
                  AudioService.onPlaylistExpanded(original);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // When a save follows, the status moves on from EXPANDED to SAVING and then
                  // SAVED or ERROR_SAVING, with its own broadcast.
                  if(saveAfterExpanding != 0) {
                     this.savePlaylist(expanded, saveFileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }
            } else if("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Writes whatever currentPlaylist holds; a null playlist or a missing name ends in
               // ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME"));
               return;
            } else if("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.CANCEL".equals(action)) {
               // The cancel work was already done in onStartCommand, so nothing remains once this
               // intent reaches the queue.
               return;
            }
         }

      }
}

/**
 * Returns a playlist only if the file opens, is neither cancelled nor failed, and is within the
 * age limit; otherwise it returns null and leaves a status that says why.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader == null) {
         return null;
      } else {
         Playlist playlist;
         try {
            long now = System.currentTimeMillis();
            this.loader.open(this, fileName);
            // When the loader was cancelled rather than failed, the status stays LOADING and the
            // caller reports the cancellation.
            if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if(!this.loader.isCancelled() && !this.loader.isFailed()) {
               // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
               // 90000000, so the playlist is STALE; a timestamp later than now gives a negative
               // age, which is rejected too.
               long age = now - this.loader.timestamp;
               // A max age of zero or less accepts the stored playlist whatever its age
               if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                  playlist = this.loader.build(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the load before the caller sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);

                  return playlist;
               }

               this.setStatus(PlaylistStatus.STALE);
               playlist = null;
            } else {
               playlist = null;
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first, so a
            // missing file reports NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }

         return playlist;
      }
}

/**
 * Ends with exactly one broadcast: PLAYLIST_SAVED on success, otherwise ERROR with status
 * ERROR_SAVING.
 */
private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The loader field is reused for writing, which is why onDestroy spares it while SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, (String)null);
}

/**
 * The status is always included, but the file name and playlist id only when non-null, so
 * receivers must allow for either to be missing.
 */
private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
}

private void broadcastSaved(String fileName) {
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(savedIntent);
}

/**
 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
 * makes valueOf throw IllegalArgumentException.
 */
static PlaylistStatus getStatus(android.content.ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

/**
 * Lets other code supply the playlist for EXPAND or SAVE without a LOAD.
 */
static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

/**
 * A max age of 0 turns off the age check, so any stored playlist is accepted.
 */
static Intent createLoadIntent(Context context, String fileName) {
      Intent loadIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.LOAD", null, context, Audio525315_PlaylistManager.class);
      loadIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileName);
      loadIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

/**
 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead of
 * waiting behind queued work; the intent is still passed on and reaches onHandleIntent later.
 */
public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.lorvedex.bestlagureligiopick.Audio525315.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

/**
 * These read the stored status, which remains after the service stops, so they report the last
 * recorded state rather than proving work is running.
 */
static boolean isLoadingOrExpanding(android.content.ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

static boolean isExpanding(android.content.ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

static boolean isSavingOrExpanding(android.content.ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }
}
