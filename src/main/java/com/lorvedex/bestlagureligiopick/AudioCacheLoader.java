/*
 * Loads a saved audio cache index on the IntentService worker thread and announces the outcome as
 * a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries
 * the file name and the MERGE_AND_DELETE flag of the request, so the receiver can match it to what
 * it asked for.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache index FILENAME from the app's files dir and registers it through
 * AudioCacheService.registerCacheMap before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
  private static final String BROADCAST = "com.lorvedex.bestlagureligiopick.AudioCacheLoader.broadcast.";
  private static final String EXTRA_FILENAME = "com.lorvedex.bestlagureligiopick.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.lorvedex.bestlagureligiopick.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String result;
    try (InputStream in = openFileInput(fileName)) {
      // The map is registered only after readFrom has finished without an exception, so a
      // half-read index is never registered.
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
      map.readFrom(in);
      AudioCacheService.registerCacheMap(fileName, map);
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent(BROADCAST + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    // The flag is passed back unchanged, or false when the request lacked it.
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
