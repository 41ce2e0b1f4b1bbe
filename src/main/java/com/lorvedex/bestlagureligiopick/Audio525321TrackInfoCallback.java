/*
 * Callback for one item's track info: it calls removeDialog(3), drops the owner's task, and takes
 * title and description from the item and artist, album and year from the info. It then blanks
 * shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525321TrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;

    Audio525321TrackInfoCallback(Audio525321 service, AudioItem item) {
        owner = service;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio525321.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with artist, album and year set to empty strings.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio525321.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio525321.clearPendingTrackItem(owner);
        owner.showDialog(2);
    }

    private final Audio525321 owner;
}
