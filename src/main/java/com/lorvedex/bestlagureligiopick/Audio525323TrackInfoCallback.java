/*
 * Callback for one item's track info: it calls removeDialog(3), drops the owner's task, and sets
 * title and description from the audio item and artist, album and year from trackInfo. It then
 * blanks shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525323TrackInfoCallback implements TrackInfoCallback {
    final Audio525323 owner;
    final AudioItem audioItem;

    Audio525323TrackInfoCallback(Audio525323 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio525323.clearTrackInfoTask(owner);
        owner.trackInfoTitle = audioItem.title;
        // When trackInfo is null the dialog still opens, with artist, album and year empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio525323.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio525323.clearPendingTrackItem(owner);
        owner.showDialog(2);
    }
}
