/*
 * Callback for one item's track info: after calling removeDialog(3) and dropping the owner's task,
 * it sets title and description from the item and artist, album and year from trackinfo. It then
 * blanks shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525328TrackInfoCallback implements TrackInfoCallback {

    private final AudioItem item;
    final Audio525328 owner;

    Audio525328TrackInfoCallback(Audio525328 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio525328.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year empty.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio525328.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio525328.clearPendingTrackItem(owner);
        owner.showDialog(2);
    }
}
