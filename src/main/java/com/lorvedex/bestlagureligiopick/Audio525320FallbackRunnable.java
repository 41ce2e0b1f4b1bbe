/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item. It fills the
 * trackInfo fields from the item's title and description only, resets the scroll position and
 * calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525320FallbackRunnable
        implements Runnable
{
    final Audio525320 outer;
    final AudioItem item;
    
    Audio525320FallbackRunnable(Audio525320 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio525320.clearTrackInfoTask(outer);
        Audio525320.clearPendingTrackItem(outer);
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so none carries a value over from an
        // earlier item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio525320.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
