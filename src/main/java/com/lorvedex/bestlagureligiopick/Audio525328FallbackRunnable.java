/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item through static
 * helpers. It fills the trackInfo fields from the item's title and description alone, resets the
 * scroll and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525328FallbackRunnable implements Runnable {

    private final AudioItem item;
    final Audio525328 owner;

    Audio525328FallbackRunnable(Audio525328 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;

    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio525328.clearTrackInfoTask(owner);
        Audio525328.clearPendingTrackItem(owner);

        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier item remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio525328.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
