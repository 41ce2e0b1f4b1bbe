/*
 * Saves an audio cache index on the IntentService worker thread. It looks the map up through
 * AudioCacheService.getCacheMap by file name, writes it with AudioCacheMap.writeTo over the
 * private file of that name, and announces SAVED, CANCELLED or ERROR as a local broadcast that
 * carries the file name.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache index registered as FILENAME (AudioCacheService.getCacheMap) to that file in the app's
 * files dir. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  private static final String BROADCAST = "com.lorvedex.bestlagureligiopick.AudioCacheSaver.broadcast.";
  private static final String EXTRA_FILENAME = "com.lorvedex.bestlagureligiopick.extra.FILENAME";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The same notification id and "audio_cache" channel as AudioCacheUpdater; it is posted before
    // any request is handled.
    startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setContentTitle(getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result;
    // With no map registered under the name, nothing is written and the file on disk stays as it
    // was.
    if (map == null) {
      result = "CANCELLED";
    } else {
      try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
        map.writeTo(out);
        result = "SAVED";
      } catch (IOException | RuntimeException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent(BROADCAST + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
