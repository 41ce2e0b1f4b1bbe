/*
 * TrackInfoCallback that removes dialog 3, clears the pending task, fills the activity's
 * track-info fields from the result and the stored AudioItem, then opens dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525329TrackInfoCallback implements TrackInfoCallback
{
    final Audio525329 outer;
    final AudioItem  item;
    
    Audio525329TrackInfoCallback(Audio525329 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio525329.clearTrackInfoTask(outer);
        outer.trackTitle = item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and year set to empty
        // strings.
        if(trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Shoutcast text is blanked whether or not info arrived, and the description always comes
        // from the item.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio525329.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio525329.clearPendingTrackItem(outer);
        outer.showDialog(2);
    }
}
