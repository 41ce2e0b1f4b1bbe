/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item through static
 * helpers. It sets the trackInfo fields from the item's title and description alone, resets the
 * scroll and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525321FallbackRunnable implements Runnable {
    private final AudioItem item;

    Audio525321FallbackRunnable(Audio525321 service, AudioItem item) {
        owner = service;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio525321.clearTrackInfoTask(owner);
        Audio525321.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        // The other fields are set to empty strings so nothing from an earlier item remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio525321.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio525321 owner;
}
