/*
 * Runnable that clears the activity's pending track-info task and item, fills its track-info
 * fields from the AudioItem alone, and then opens dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525332FallbackRunnable implements Runnable 
{
	final Audio525332 audio;
	final AudioItem item;

	Audio525332FallbackRunnable(Audio525332 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
       @Override
    public final void run() 
    {
        audio.removeDialog(3);
        Audio525332.clearTrackInfoTask(audio);
        Audio525332.clearPendingTrackItem(audio);
        // Only the title and description come from the item; every other track field is set to an
        // empty string.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio525332.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
