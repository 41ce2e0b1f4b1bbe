/*
 * Records a finished download in an audio cache index and saves it, on the IntentService worker
 * thread. It updates the map registered under the file name if there is one, or else reads the
 * file into a fresh map, starting empty when the file is missing. Then it sets the key's path,
 * pinned flag and DOWNLOADED state and writes the whole index back.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY downloaded to PATH) in the audio cache index AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that index. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String ACTION_SET_DOWNLOADED =
      "com.lorvedex.bestlagureligiopick.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String BROADCAST = "com.lorvedex.bestlagureligiopick.AudioCacheUpdater.broadcast.";
  private static final String EXTRA = "com.lorvedex.bestlagureligiopick.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setContentTitle(getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action returns here without a broadcast.
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    // Stays SAVED unless any step throws, reading and writing included.
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        // Each setter below calls changed, which deletes the files of entries dropped for room.
        // For example, if the file filled the map to capacity and KEY is new, setPath pushes out
        // the least recently used entry and its file is deleted, with no report, since the delete
        // listener is null.
        map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = openFileInput(fileName)) {
          map.readFrom(in);
        } catch (FileNotFoundException e) {
          // no index yet: start one
        }
      }
      // setPath creates the entry when the key is missing; the next two calls then update that
      // same entry.
      map.setPath(key, path);
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
        map.writeTo(out);
      }
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the request's other extras
    Intent broadcast = new Intent(BROADCAST + result).putExtras(intent);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
