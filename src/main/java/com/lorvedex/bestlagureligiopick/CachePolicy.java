package com.lorvedex.bestlagureligiopick;

/**
 * The two questions the code asks about the audio cache.
 */
public final class CachePolicy {

  /** Tracks may be downloaded to the cache, and cached files are kept and used. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Downloads left QUEUED are started again. */
  public static boolean isAutoDownloadEnabled() {
    return true;
  }
}
