package com.lorvedex.bestlagureligiopick;

/**
 * What the activities hold of the audio cache: AudioCacheService implements it.
 */
public interface AudioCacheController {

  interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
