/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item through static
 * helpers. It fills the trackInfo fields from the audio item's title and description alone, resets
 * the scroll and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525323FallbackRunnable implements Runnable {
    final Audio525323 owner;
    final AudioItem audioItem;

    Audio525323FallbackRunnable(Audio525323 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio525323.clearTrackInfoTask(owner);
        Audio525323.clearPendingTrackItem(owner);
        owner.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast are blanked so no earlier item's values remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio525323.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
