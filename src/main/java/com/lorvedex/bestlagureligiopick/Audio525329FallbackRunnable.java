/*
 * Runnable that clears the activity's pending track-info task and item, fills its track-info
 * fields from the AudioItem alone, and then opens dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525329FallbackRunnable implements Runnable
{
    final Audio525329 outer;
    final AudioItem item;
    
    Audio525329FallbackRunnable(Audio525329 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio525329.clearTrackInfoTask(outer);
        Audio525329.clearPendingTrackItem(outer);
        // Only the title and description come from the item; artist, album, year and shoutcast
        // text are all set to empty strings.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio525329.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
