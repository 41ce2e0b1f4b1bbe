/*
 * Keeps one in-memory audio cache map as the current cache and hands slow work to other services:
 * AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader fetches items,
 * and AudioCacheUpdater records downloads that finish while a different cache is current. Callers
 * either bind to the service or send action intents, and each request updates the current map and
 * starts the matching worker. The workers reply by local broadcast to four inner receivers
 * registered in onCreate. Those receivers update item states, re-broadcast the results as
 * AudioCache broadcast intents, and clear the in-flight markers savingFileName and
 * loadingFileName. Maps are shared through a static registry keyed by cache file name, and
 * activeTaskCount together with pendingDownloadUris decides when the foreground download
 * notification ends and the cache is saved.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a ServiceBinder wrapping this instance; started clients send the actions
 * handled in onStartCommand. All item operations act on whatever map is in currentCache at the
 * moment of the call.
 */
public class AudioCacheService extends Service implements AudioCacheController {
  /**
   * Static, so registered maps outlive a single service instance. It is created lazily by
   * registerCacheMap, and getCacheMap returns null for every name until the first registration.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Name of the cache file behind currentCache, empty until selectCache picks one. It is attached
   * to download and cancel intents so that FileDownloaderReceiver can tell whether a reply belongs
   * to the cache that is current when the reply arrives.
   */
  private String currentFileName;
  /**
   * Replaced by switchCache and by merge-and-delete loads, and set to null in onDestroy. After
   * that, the public item methods return their fallback values instead of touching a map.
   */
  private AudioCacheMap currentCache;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name being written by an AudioCacheSaver run, or empty. It stops a second save of the same
   * name from starting, and the saver receiver accepts replies only for this name.
   */
  private String savingFileName;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name being read by an AudioCacheLoader run, or empty. It suppresses duplicate loads of the
   * same name, and cancel and failure replies count only when they match it.
   */
  private String loadingFileName;
  /**
   * One unit per foreground notification shown for a download. Each pending download that
   * finishes, is cancelled or fails removes one unit; at zero the service saves if needed and
   * leaves the foreground state.
   */
  private int activeTaskCount;
  /**
   * Cache name to load once the running save ends. Every saver outcome loads it and clears it, and
   * loadCacheFile also clears it when it starts that same name.
   */
  private String queuedFileName;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Optional listener; cacheStatusListener forwards each status change to it after the broadcast,
   * but only when it is non-null.
   */
  private AudioCacheController.CacheStatusListener statusListener;
  /**
   * Set when a save is confirmed. hasUnsavedChanges compares it with lastChangeTime.
   */
  private long lastSaveTime;
  /**
   * Stamped on every item status change and after a load. Example: a change at 5000 ms with the
   * last save at 4000 ms means a save is due.
   */
  private long lastChangeTime;
  /**
   * URIs whose downloads this service started or saw begin. The set is created lazily and set back
   * to null whenever a removal empties it, so every reader checks for null first.
   */
  private Set<String> pendingDownloadUris;

  /**
   * Turns a map's deletion result into a DELETED broadcast or a localized ERROR broadcast. It is
   * attached to every map this service creates or adopts.
   */
  private AudioCacheMap.DeleteListener deleteCallback = (fileName, filePath, deleted) -> {
    if (deleted) {
      AudioCacheService.this.broadcastDeleted(fileName, filePath);
    } else {
      AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string
          .unable_to_delete_file, filePath));
    }

  };
  /**
   * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Installed on the current map. Each status change stamps lastChangeTime, which makes
   * hasUnsavedChanges true until the next confirmed save, then sends a STATUS_CHANGE broadcast
   * carrying the state name and file, and finally forwards the change to statusListener.
   */
  private AudioCacheController.CacheStatusListener cacheStatusListener = (fileName, state) -> {
    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
    AudioCacheService service = AudioCacheService.this;
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.STATUS", state.name());
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILE", fileName);
    service.localBroadcastManager.sendBroadcast(intent);
    if (AudioCacheService.this.statusListener != null) {
      AudioCacheService.this.statusListener.onStatusChanged(fileName, state);
    }

  };

  /**
   * Starts with empty names and a fresh map so the item methods work at once. onCreate keeps this
   * map and attaches the status listener to it.
   */
  public AudioCacheService() {
    this.currentFileName = "";
    this.queuedFileName = "";
    this.currentCache = new AudioCacheMap(1024, this.deleteCallback);
  }

  /**
   * Returns the same 1024 that each AudioCacheMap constructor call in this class receives.
   */
  static int getCacheCapacity() {
    return 1024;
  }

  /**
   * Each call adds one to activeTaskCount. Because every call reuses the same notification id,
   * concurrent downloads share one foreground notification.
   */
  private void showForegroundNotification(Notification notification) {
    ++this.activeTaskCount;
    this.startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Null or empty names are ignored. A null map removes the entry instead of storing it, because
   * ConcurrentHashMap rejects null values.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(fileName, map);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }

  }

  /**
   * Returns null for a null or empty name, before any registration, or when nothing is stored
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap map = null;
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      map = cacheMaps.get(fileName);
    }
    return map;
  }

  /**
   * Writes a true flag under the key notfound_ plus the name in the private AudioCacheService
   * preferences. Once set, mergeAndDeleteCache skips that name; nothing in this class clears the
   * flag.
   */
  private static void markFileNotFound(Context c, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean("notfound_" + filename, true);
          edit.apply();
        }
      }
    }
  }


  /**
   * Skips null or empty input and a name already being saved. The map is registered under the name
   * before the saver starts, and savingFileName is set so that the saver's SAVED, CANCELLED or
   * ERROR reply for this name is accepted.
   */
  private void startSavingCache(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, map);
      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME", fileName);
      this.savingFileName = fileName;
      // ContextCompat uses startForegroundService on API 26 and above and startService below that.
      ContextCompat.startForegroundService(this, intent);
    }

  }

  /**
   * Makes the map for fileName current. If no map is registered, a fresh one is used unless merge
   * is set; with merge, the current entries are kept, registered under the new name and the file
   * load is started. If a map is registered, merge copies the current map into it through
   * mergeFrom. In every case the delete and status listeners are reattached so events reach this
   * service.
   */
  private void switchCache(String fileName, boolean merge) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      if (!merge || this.currentCache == null) {
        this.currentCache = new AudioCacheMap(1024, this.deleteCallback);
      }
      this.currentCache.statusListener = cacheStatusListener;
      registerCacheMap(fileName, this.currentCache);
      // The load is asynchronous. Its LOADED reply calls switchCache again with merge set, so if
      // the loader registered a different map, the entries added in the meantime are merged into
      // it.
      this.loadCacheFile(fileName);
    } else {
      map.deleteListener = this.deleteCallback;
      map.statusListener = cacheStatusListener;
      if (merge && this.currentCache != null && map != this.currentCache) {
        map.mergeFrom(this.currentCache);
      }

      this.currentCache = map;
    }

    this.currentFileName = fileName;
  }

  /**
   * Reads the flag written by markFileNotFound. Returns false for a null or empty name and when
   * the flag was never set.
   */
  private static boolean isFileNotFound(Context c, String filename) {
    boolean result = false;

    if (filename != null && filename.length() > 0) {
      SharedPreferences pref = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (pref != null) {
        result = pref.getBoolean("notfound_" + filename, false);
      }
    }

    return result;
  }

  /**
   * Starts a save of the current cache under its current name only when a status change came after
   * the last confirmed save.
   */
  private void saveIfChanged() {
    if (this.hasUnsavedChanges()) {
      System.currentTimeMillis();
      this.startSavingCache(this.currentFileName, this.currentCache);
    }
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Registers the map under its own name before saving, so the map stays reachable after
   * switchCache replaces currentCache.
   */
  private void saveCurrentCache() {
    registerCacheMap(this.currentFileName, this.currentCache);
    this.saveCache(this.currentFileName);
  }

  /**
   * True only when lastChangeTime is strictly later. Both start at 0, so a new service reports no
   * changes until the first status change.
   */
  private boolean hasUnsavedChanges() {
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * Built once and reused. Progress updates therefore change only the text and the bar of the same
   * ongoing, alert-once notification on the audio_cache channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory
          ("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }

    return this.notificationBuilder;
  }


  /**
   * Always saves currentCache, whatever name is passed. For example, SAVE_CACHE with an explicit
   * name writes the current entries under that name.
   */
  private void saveCache(String fileName) {
    this.startSavingCache(fileName, this.currentCache);
  }

  /**
   * Set semantics make repeated adds harmless. DOWNLOADING replies add URIs that downloadItem
   * already recorded.
   */
  private void addPendingDownload(String fromUri) {
    if (this.pendingDownloadUris == null) {
      this.pendingDownloadUris = new ArraySet<>();
    }

    this.pendingDownloadUris.add(fromUri);
  }

  /**
   * Ignores null, empty and already-loading names. loadingFileName marks the load as in flight
   * until a matching reply clears it. Starting the queued name also empties the queue so that name
   * is not loaded a second time after a save.
   */
  final void loadCacheFile(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME", fileName);
      this.loadingFileName = fileName;
      this.startService(intent);
      if (fileName.equals(this.queuedFileName)) {
        this.queuedFileName = "";
      }
    }

  }

  /**
   * Delegates to the current map and does nothing once onDestroy has cleared it.
   */
  public final void setItemPriority(String fromUri, int priority) {
    if (this.currentCache != null) {
      this.currentCache.setPriority(fromUri, priority);
    }

  }

  /**
   * Like setItemPriority, this changes only the current map and does nothing when no map is
   * present.
   */
  public final void setItemStatusAt(String fromUri, int position, CacheItem.CacheState state) {
    if (this.currentCache != null) {
      this.currentCache.setStatusAt(fromUri, position, state);
    }

  }

  /**
   * Routes the change through the map, whose status listener then broadcasts it and marks the
   * cache as changed.
   */
  public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
    if (this.currentCache != null) {
      this.currentCache.setStatus(fromUri, state);
    }

  }

  /**
   * Sent for downloads that finished into the current cache and for those AudioCacheUpdater
   * recorded into another cache file.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Passes pinned to the map as its downloaded flag.
   */
  public final void setItemPinned(String fromUri, boolean pinned) {
    if (this.currentCache != null) {
      this.currentCache.setDownloaded(fromUri, pinned);
    }

  }

  /**
   * Returns true when the URI is already pending, already on disk, or a download was started.
   * Returns false when there is no map, the URI is null or empty, or CachePolicy has caching
   * turned off. Otherwise the item is marked QUEUED, given a fresh path, and FileDownloader is
   * started after the foreground notification, with the current cache name attached so its replies
   * can be routed.
   */
  public final boolean downloadItem(String fromUri, boolean overwrite, boolean play, PendingIntent autoplayIntent) {
    // Checked first, so a second request for the same URI neither queues it again nor raises
    // activeTaskCount.
    if (this.isPendingDownload(fromUri)) {
      return true;
    } else {
      if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
        // An entry whose file was removed from disk falls through to this point and is downloaded
        // again.
        if (!overwrite && this.currentCache.isCached(fromUri)) {
          String cachedPath = this.currentCache.getPath(fromUri);
          File cachedFile = new File(cachedPath);
          if (cachedFile.exists()) {
            this.currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            this.broadcastAlreadyInCache(fromUri, cachedPath);
            return true;
          }
        }

        if (CachePolicy.isCacheEnabled()) {
          this.currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
          File cacheDir = new File(this.currentCache.getDirectory());
          // Creates the cache directory and any parents. mkdirs returns false when the directory
          // already exists, which does not matter here.
          cacheDir.mkdirs();
          String newPath = this.currentCache.createPath(fromUri);
          this.currentCache.setPath(fromUri, newPath);
          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", fromUri);
          // The path is read back from the map, so the downloader gets whatever setPath stored.
          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH", this.currentCache.getPath(fromUri));
          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", play);
          // Lets FileDownloaderReceiver tell whether the reply belongs to the cache that is still
          // current. If selectCache has switched in the meantime, a finished download goes to
          // AudioCacheUpdater instead.
          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", autoplayIntent);
          }

          downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.OVERWRITE", false);
          ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("com.lorvedex.bestlagureligiopick.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
          // Shown and counted before the downloader starts, so each later decrement in a receiver
          // has a matching increment.
          Notification notification = this.getNotificationBuilder().setContentText("").build();
          this.showForegroundNotification(notification);
          this.startService(downloadIntent);
          // Recorded as pending last. From here on isPendingDownload short-circuits repeat
          // requests until a receiver removes the URI.
          this.addPendingDownload(fromUri);
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Returns an empty string once onDestroy has cleared the map.
   */
  public final String getCacheDirectory() {
    return this.currentCache != null ? this.currentCache.getDirectory() : "";
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra and no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Starts a loader in merge-and-delete mode for another cache file. It is skipped for the current
   * name and for names flagged missing, and fileName must not be null. loadingFileName is not
   * touched, so this can run next to a normal load. The loader receiver then merges the current
   * map into the loaded one, makes the loaded map current, deletes the old file and flags it
   * missing.
   */
  public final void mergeAndDeleteCache(String fileName) {
    if (fileName.length() > 0 && !isFileNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME", fileName);
      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.MERGE_AND_DELETE", true);
      this.startService(intent);
    }

  }

  /**
   * Same action as broadcastError, but carries a message and the file or URI it concerns. The
   * delete paths pass a URI, or null, as the file.
   */
  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILE", file);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * name must not be null, and an empty name does nothing. Selecting the current name returns at
   * once. If no name was selected yet, the entries gathered so far move into the new cache.
   * Otherwise the old cache is saved under its own name first, and the new cache starts empty
   * until its file loads. With no current map, it switches without saving.
   */
  public final void selectCache(String name) {
    if (name.length() > 0) {
      if (this.currentCache != null) {
        if (name.equals(this.currentFileName)) {
          return;
        }

        if (this.currentFileName == null || this.currentFileName.length() <= 0) {
          // No cache selected yet: keep the current entries in the new one
          this.switchCache(name, true);
          return;
        }

        this.saveCurrentCache();
      }

      this.switchCache(name, false);
    }

  }

  /**
   * False for a null URI and whenever no download is pending.
   */
  final boolean isPendingDownload(String fromUri) {
    Set<String> uris = this.pendingDownloadUris;
    boolean pending;
    if (uris == null) {
      pending = false;
    } else {
      pending = false;
      if (fromUri != null && this.pendingDownloadUris.contains(fromUri)) {
        pending = true;
      }
    }

    return pending;
  }

  /**
   * Download without overwrite or autoplay; it returns true and false on the same rules as
   * downloadItem.
   */
  public final boolean queueDownload(String fromUri) {
    return this.downloadItem(fromUri, false, false, (PendingIntent) null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The CANCEL intent carries the current cache
   * name so the downloader's reply is matched like other replies. The item state changes only when
   * the CANCELLED reply arrives.
   */
  public final void cancelDownload(String fromUri) {
    if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState state = this.currentCache.getStatus(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.FileDownloader.action.CANCEL", null, this
            .getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        this.startService(intent);
      }
    }

  }

  /**
   * Returns true whenever caching is on and the URI is cached, even if the entry has no path or
   * the file deletion later fails. The deletion runs asynchronously and reports through DELETED or
   * ERROR broadcasts. An entry whose file is already gone is reset at once without any broadcast.
   */
  public final boolean deleteItem(final String fromUri) {
    if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
      if (CachePolicy.isCacheEnabled()) {
        if (this.currentCache.isCached(fromUri)) {
          final String path = this.currentCache.getPath(fromUri);
          if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
              // The callback reads currentCache when it completes, not the map that was current
              // when the delete started.
              FileDeleteTask task = new FileDeleteTask(result -> {
                if (result) {
                  AudioCacheService.this.currentCache.setDownloaded(fromUri, false);
                  AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                  AudioCacheService.this.broadcastDeleted(fromUri, path);
                } else {
                  AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string
                      .unable_to_delete_file, path));
                }
              });

              task.execute(path);
            } else {
              this.currentCache.setDownloaded(fromUri, false);
              this.currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
          }

          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns CacheItem.empty() once there is no current map.
   */
  public final CacheItem getCacheItem(String fromUri) {
    return this.currentCache != null ? this.currentCache.getItem(fromUri) : CacheItem.empty();
  }

  /**
   * Like the lookups below, returns false or an empty string when there is no current map.
   */
  public final boolean isItemPresent(String fromUri) {
    return this.currentCache != null ? this.currentCache.contains(fromUri) : false;
  }

  public final boolean isItemCached(String fromUri) {
    return this.currentCache != null ? this.currentCache.isCached(fromUri) : false;
  }

  public final String getItemPath(String fromUri) {
    return this.currentCache != null ? this.currentCache.getPath(fromUri) : "";
  }

  public final String getItemUri(String path) {
    return this.currentCache != null ? this.currentCache.getUri(path) : "";
  }

  /**
   * Sent both for normal loads of the current name and for merge-and-delete loads.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by saver and loader cancellations; only the file name tells them apart.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Each bind gets a new ServiceBinder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Creates the broadcast manager, the notification channel, the listener on the current map and
   * the four receivers. Every receiver is in place before any worker started by this service can
   * reply.
   */
  @Override
  public void onCreate() {
    super.onCreate();


    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    // On API 26 and above, notifications need this channel to exist before any notification is
    // posted to audio_cache. Low importance with no lights, vibration or badge keeps progress
    // updates quiet.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string
          .audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(-1);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // Keeps the map made by the constructor. A new map is created only when there is none or the
    // current one is the shared EMPTY instance, so the listener is never set on EMPTY.
    if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
      this.currentCache = new AudioCacheMap(1024, this.deleteCallback);
    }

    this.currentCache.statusListener = this.cacheStatusListener;
    // Each receiver is created and registered only while its field is null; onDestroy unregisters
    // it and sets the field back to null.
    if (this.downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        // Reset so that no save counts as in flight when the service starts.
        this.savingFileName = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
        // Reset so that the first loadCacheFile call is not mistaken for a duplicate.
        this.loadingFileName = "";
      }
    }

    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }

  }

  /**
   * Unregisters the receivers first, so worker replies after this point are dropped, then starts a
   * final save if anything changed, and detaches the listeners before dropping the map. The final
   * save runs in AudioCacheSaver, and this service never sees its SAVED reply.
   */
  @Override
  public void onDestroy() {
    if (this.downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFileName = "";
    }

    if (this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFileName = "";
    }

    if (this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    this.saveIfChanged();
    if (this.currentCache != null) {
      this.currentCache.statusListener = null;
      // Detached because the map can stay in the static registry after this service is gone.
      this.currentCache.deleteListener = null;
    }

    this.currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches action intents; intent and action must not be null. SAVE_CACHE and LOAD_CACHE fall
   * back to the current name when none is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only if
   * hasUnsavedChanges is true. START_NOT_STICKY means the system does not restart the service with
   * a null intent after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    String fileName;
    // START and SET_ITEM do no work here beyond making sure the service and its receivers exist.
    if (action.equals("com.lorvedex.bestlagureligiopick.AudioCache.action.START")) {
      ;
    } else if (action.equals("com.lorvedex.bestlagureligiopick.AudioCache.action.SAVE_CACHE")) {
      fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
        fileName = this.currentFileName;
      }

      if (!intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
        this.saveCache(fileName);
      }
    } else if (action.equals("com.lorvedex.bestlagureligiopick.AudioCache.action.LOAD_CACHE")) {
      fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
        fileName = this.currentFileName;
      }

      this.loadCacheFile(fileName);
    } else if (action.equals("com.lorvedex.bestlagureligiopick.AudioCache.action.SET_ITEM")) {
      ;
    } else if (action.equals("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD")) {
      // The return value is ignored; the outcome is reported through broadcasts.
      this.downloadItem(intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI"), intent
          .getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.OVERWRITE", false), intent.getBooleanExtra
          ("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra
          ("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE")) {
      this.deleteItem(intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI"));
    }

    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Handles AudioCacheSaver replies, counting only those for the name in savingFileName. All three
   * outcomes clear savingFileName and start any queued load, so a load waits until the save before
   * it has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      Intent savedIntent;
      if ("com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String savedName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
        if (savedName != null && savedName.equals(AudioCacheService.this.savingFileName)) {
          // With a change at 1000 ms and this confirmation at 1500 ms, hasUnsavedChanges stays
          // false until a later status change.
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          AudioCacheService service = AudioCacheService.this;
          savedIntent = new Intent();
          savedIntent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME", savedName);
          service.localBroadcastManager.sendBroadcast(savedIntent);
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
            AudioCacheService.this.loadCacheFile(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
          }
        }
      } else {
        String fileName;
        if ("com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
          if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
            AudioCacheService.this.broadcastCancelled(fileName);
            AudioCacheService.this.savingFileName = "";
            if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
              AudioCacheService.this.loadCacheFile(AudioCacheService.this.queuedFileName);
              AudioCacheService.this.queuedFileName = "";
            }
          }
        } else if ("com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.ERROR".equals(action)) {
          fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
          if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.savingFileName = "";
            if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
              AudioCacheService.this.loadCacheFile(AudioCacheService.this.queuedFileName);
              AudioCacheService.this.queuedFileName = "";
            }
          }
        }
      }

    }
  }

  /**
   * Handles AudioCacheLoader replies for normal loads and for merge-and-delete loads, which carry
   * the MERGE_AND_DELETE extra.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String loadedName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
        if (loadedName != null && loadedName.length() > 0) {
          if (intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.MERGE_AND_DELETE", false)) {
            // Merge the loaded cache into the current one, then delete its file
            if (loadedName != null && loadedName.length() > 0 && !loadedName.equals(AudioCacheService
                .this.currentFileName)) {
              // Uses the map registered under loadedName and drops the reply if there is none. The
              // current entries are merged into that map, which then becomes current and is
              // registered under the current name in place of the old map.
              AudioCacheMap map = AudioCacheService.getCacheMap(loadedName);
              if (map != null) {
                if (map != null) {
                  map.deleteListener = deleteCallback;
                  map.statusListener = cacheStatusListener;
                  if (map != currentCache && currentCache != null) {
                    map.mergeFrom(currentCache);
                  }

                  currentCache = map;
                  AudioCacheService.registerCacheMap(currentFileName, currentCache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs asynchronously, and only a failure is reported.
                File cacheFile = AudioCacheService.this.getFileStreamPath(loadedName);
                String absolutePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean result) {
                      if (!result) {
                        broadcastErrorMessage(null, getString(R.string.unable_to_delete_file, absolutePath));
                      }
                    }
                  });
                  task.execute(absolutePath);
                }

                // Flagged missing and removed from the registry, so later merge requests and
                // lookups skip it. lastChangeTime then marks the merged map as unsaved.
                markFileNotFound(AudioCacheService.this, loadedName);
                if (loadedName != null && loadedName.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(loadedName);
                }

                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(loadedName);
              }
            }
          } else if (loadedName.equals(currentFileName)) {
            switchCache(loadedName, true);
            if (loadedName.equals(queuedFileName)) {
              queuedFileName = "";
            }

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(loadedName);
            loadingFileName = "";
          }
        }
      } else {
        String fileName;
        // Cancel and failure replies for normal loads count only when they match loadingFileName.
        if ("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
          fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
          if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
            AudioCacheService.this.broadcastCancelled(fileName);
            AudioCacheService.this.loadingFileName = "";
          }
        } else if ("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
          fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
          // A missing file in merge-and-delete mode only sets the not-found flag, so
          // mergeAndDeleteCache skips that name from then on. No error is broadcast.
          if (intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.MERGE_AND_DELETE", false)) {
            AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
          } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFileName = "";
          }
        } else if ("com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.ERROR".equals(action)) {
          fileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FILENAME");
          // Errors in merge-and-delete mode are dropped without a broadcast.
          if (!intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.MERGE_AND_DELETE", false)) {
            if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
              AudioCacheService.this.broadcastError();
              AudioCacheService.this.loadingFileName = "";
            }
          }
        }
      }

    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded into a cache file that was not
   * current. SAVED fires the autoplay intent when asked and always broadcasts DOWNLOADED. For a
   * URI still pending, each of the three outcomes also removes it and releases one unit of
   * activeTaskCount.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();


      if ("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.PATH");
          if (intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false)) {
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra
                ("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                // A cancelled PendingIntent is ignored, so playback simply does not start.
                pendingIntent.send();
              } catch (PendingIntent.CanceledException endExc) {
              }
            }
          }

          if (AudioCacheService.this.isPendingDownload(fromUri)) {
            if (AudioCacheService.this.pendingDownloadUris != null) {
              AudioCacheService.this.pendingDownloadUris.remove(fromUri);
              if (AudioCacheService.this.pendingDownloadUris.isEmpty()) {
                AudioCacheService.this.pendingDownloadUris = null;
              }
            }

            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
            AudioCacheService.this.activeTaskCount--;
            // Clamped at 0 so extra decrements cannot push the count negative.
            // stopForeground(true) also removes the notification.
            if (AudioCacheService.this.activeTaskCount <= 0) {
              AudioCacheService.this.activeTaskCount = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          } else {

            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri)) {
          if (AudioCacheService.this.pendingDownloadUris != null) {
            AudioCacheService.this.pendingDownloadUris.remove(fromUri);
            if (AudioCacheService.this.pendingDownloadUris.isEmpty()) {
              AudioCacheService.this.pendingDownloadUris = null;
            }
          }

          AudioCacheService.this.activeTaskCount--;
          if (AudioCacheService.this.activeTaskCount <= 0) {
            AudioCacheService.this.activeTaskCount = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri)) {
          if (AudioCacheService.this.pendingDownloadUris != null) {
            AudioCacheService.this.pendingDownloadUris.remove(fromUri);
            if (AudioCacheService.this.pendingDownloadUris.isEmpty()) {
              AudioCacheService.this.pendingDownloadUris = null;
            }
          }

          AudioCacheService.this.activeTaskCount--;
          if (AudioCacheService.this.activeTaskCount <= 0) {
            AudioCacheService.this.activeTaskCount = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      }

    }
  }

  /**
   * Handles FileDownloader replies. isCurrentCache is true when the reply names the cache that is
   * current now. Otherwise the reply still updates the current map if that map holds the URI.
   * PROGRESS only updates the notification; the other actions change item state and the pending
   * bookkeeping.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);

      String fromUri;
      if ("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI");
        // currentCache is read without a null check. This depends on onDestroy unregistering this
        // receiver before it clears the map.
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
          String toPath = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH");
          AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          AudioCacheService.this.addPendingDownload(fromUri);
          AudioCacheService service = AudioCacheService.this;
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory("android.intent.category.DEFAULT");
          downloadingIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH", toPath);
          service.localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      // A separate if, not else-if, so a DOWNLOADING reply also reaches the else branch below,
      // where it matches no action and does nothing.
      if ("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
          String toPath = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH");
          AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
          AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
          if (intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false)) {
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra
                ("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }

          // For the current cache the download counts as pending without checking the set; for
          // another cache it counts only if this service is tracking the URI. Example: two
          // downloads started make the count 2, the first DOWNLOADED lowers it to 1, and the
          // second lowers it to 0, which saves and stops the foreground state.
          boolean wasPending = isCurrentCache;
          if (!isCurrentCache) {
            wasPending = AudioCacheService.this.isPendingDownload(fromUri);
          }

          if (AudioCacheService.this.pendingDownloadUris != null) {
            AudioCacheService.this.pendingDownloadUris.remove(fromUri);
            if (AudioCacheService.this.pendingDownloadUris.isEmpty()) {
              AudioCacheService.this.pendingDownloadUris = null;
            }
          }

          AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
          if (wasPending) {
            AudioCacheService.this.activeTaskCount--;
            if (AudioCacheService.this.activeTaskCount <= 0) {
              AudioCacheService.this.activeTaskCount = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }

        // Runs even when the block above already updated the current map because it held the URI,
        // so such a download is recorded in both places.
        if (!isCurrentCache) {
          // Download belongs to another cache file: let the updater record it there
          String toPath = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH");
          // Needs a cache name, URI and path. The incoming extras, including AUTOPLAY and its
          // intent, are copied first, and then the cache name, KEY and PATH are set on top of
          // them.
          if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath
              .length() > 0) {
            Intent updaterIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.KEY", fromUri);
            updaterIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PATH", toPath);
            // Started through ContextCompat.startForegroundService, the same way as the saver.
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }

      } else {
        if ("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.PROGRESS".equals(action)) {
          fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
            // Both default to 0 when absent, and both are cast to int for setProgress. For
            // example, 3000000 of 6000000 bytes shows a half-full bar.
            long progressBytes = intent.getLongExtra("com.lorvedex.bestlagureligiopick.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.lorvedex.bestlagureligiopick.extra.TOTAL_BYTES", 0L);
            String toPath = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.TO_PATH");
            String fileName = "";
            if (toPath != null) {
              // Show only the file name, after the last '/' or '\'
              fileName = toPath;
              int lastSeparator = toPath.lastIndexOf(47);
              if (lastSeparator < 0) {
                lastSeparator = toPath.lastIndexOf(92);
              }

              // For example, /data/cache/a.mp3 gives a.mp3; a path with no separator is shown
              // whole.
              if (lastSeparator >= 0) {
                lastSeparator += 1;
                fileName = toPath.substring(lastSeparator);
              }
            }

            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes,
                (int) progressBytes, false).build();
            // Uses the same id as startForeground, so the foreground notification itself shows the
            // progress.
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }

        } else {
          if ("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
              // CANCELLED is recorded for any URI the current map holds, even when the download
              // was not pending here.
              AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
              if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                if (AudioCacheService.this.pendingDownloadUris != null) {
                  AudioCacheService.this.pendingDownloadUris.remove(fromUri);
                  if (AudioCacheService.this.pendingDownloadUris.isEmpty()) {
                    AudioCacheService.this.pendingDownloadUris = null;
                  }
                }

                AudioCacheService.this.activeTaskCount--;
                if (AudioCacheService.this.activeTaskCount <= 0) {
                  AudioCacheService.this.activeTaskCount = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
                }
              }
            }
          } else {
            if ("com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.ERROR".equals(action)) {
              fromUri = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
                AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                // A non-empty message is sent in the FILE extra of an ERROR broadcast; otherwise
                // the generic error broadcast is used.
                String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                  AudioCacheService service = AudioCacheService.this;
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.lorvedex.bestlagureligiopick.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory("android.intent.category.DEFAULT");
                  errorIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FILE", errorMessage);
                  service.localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                  AudioCacheService.this.broadcastError();
                }
                // Releases the download as CANCELLED does: the URI leaves the pending set, and
                // when the last unit of activeTaskCount goes, the service saves and stops the
                // foreground state.
                if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                  if (AudioCacheService.this.pendingDownloadUris != null) {
                    AudioCacheService.this.pendingDownloadUris.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloadUris.isEmpty()) {
                      AudioCacheService.this.pendingDownloadUris = null;
                    }
                  }

                  AudioCacheService.this.activeTaskCount--;
                  if (AudioCacheService.this.activeTaskCount <= 0) {
                    AudioCacheService.this.activeTaskCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
