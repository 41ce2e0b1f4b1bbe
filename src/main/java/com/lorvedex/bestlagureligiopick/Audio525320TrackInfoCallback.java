/*
 * Callback for one item's track info: after calling removeDialog(3) and dropping the owner's task,
 * it sets title and description from the item and artist, album and year from the result. It then
 * blanks shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525320TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio525320 outer;
    final AudioItem item;
    
    Audio525320TrackInfoCallback(Audio525320 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        outer.removeDialog(3);
        Audio525320.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        // With a null result the dialog is still opened, showing only title and description, since
        // artist, album and year become empty strings.
        if (result != null)
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio525320.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio525320.clearPendingTrackItem(outer);
        outer.showDialog(2);
    }
}
