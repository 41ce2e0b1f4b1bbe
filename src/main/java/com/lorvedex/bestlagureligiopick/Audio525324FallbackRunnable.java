/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item. It fills the
 * track fields from the item's title and description, blanks the rest, resets the scroll and calls
 * showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525324FallbackRunnable implements Runnable {
    private final Audio525324 outer;
    private final AudioItem currentTrackItem;

    Audio525324FallbackRunnable(Audio525324 activity, AudioItem item) {
        outer = activity;
        currentTrackItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio525324.clearTrackInfoTask(outer);
        Audio525324.clearPendingTrackItem(outer);
        this.outer.trackTitle = this.currentTrackItem.title;
        // Artist, album, year and shoutcast are set to empty strings so none keeps a value from an
        // earlier item.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.currentTrackItem.description;
        Audio525324.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
