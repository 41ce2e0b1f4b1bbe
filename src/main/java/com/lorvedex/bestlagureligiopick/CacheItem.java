package com.lorvedex.bestlagureligiopick;

/**
 * A snapshot of one entry of an AudioCacheMap.
 */
public class CacheItem {

  public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  private static final CacheItem EMPTY = new CacheItem("", false, CacheState.NONE);

  /** Path of the cached file ("" if none). */
  public final String fileName;
  /** The file is downloaded and kept in the cache. */
  public final boolean pinned;
  public final CacheState state;

  CacheItem(String fileName, boolean pinned, CacheState state) {
    this.fileName = fileName;
    this.pinned = pinned;
    this.state = state;
  }

  public static CacheItem empty() {
    return EMPTY;
  }
}
