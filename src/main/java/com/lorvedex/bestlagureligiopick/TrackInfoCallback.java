package com.lorvedex.bestlagureligiopick;

/** Receives, on the main thread, what {@link AssetInfoTask} or {@link NetworkInfoTask} read. */
interface TrackInfoCallback {
    /** @param info the track's tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
