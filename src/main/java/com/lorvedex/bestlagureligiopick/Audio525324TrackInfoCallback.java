/*
 * Callback for one item's track info: it calls removeDialog(3), drops the owner's task, and takes
 * title and description from the item and artist, album and year from trackInfo. It then blanks
 * shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525324TrackInfoCallback implements TrackInfoCallback {
    private final Audio525324 outer;
    private final AudioItem currentTrackItem;

    Audio525324TrackInfoCallback(Audio525324 activity, AudioItem item) {
        outer = activity;
        currentTrackItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio525324.clearTrackInfoTask(outer);
        outer.trackTitle = currentTrackItem.title;
        // The empty defaults stay when trackInfo is null, so the three owner fields are always
        // assigned and never keep an earlier item's values.
        String artist = "";
        String album = "";
        String year = "";
        if (trackInfo != null) {
            artist = trackInfo.artist;
            album = trackInfo.album;
            year = trackInfo.year;
        }
        this.outer.trackArtist = artist;
        this.outer.trackAlbum = album;
        this.outer.trackYear = year;
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.currentTrackItem.description;
        Audio525324.resetTrackInfoScroll(this.outer);
        outer.showingTrackInfo = true;
        Audio525324.clearPendingTrackItem(outer);
        this.outer.showDialog(2);
    }
}
