/*
 * TrackInfoCallback that removes dialog 3, clears the pending task, fills the activity's track
 * fields from the result and the stored AudioItem, then opens dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525332TrackInfoCallback implements TrackInfoCallback 
{
	final Audio525332 audio;
	final AudioItem item;

	Audio525332TrackInfoCallback(Audio525332 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		audio.removeDialog(3);
		Audio525332.clearTrackInfoTask(audio);
		audio.trackTitle = item.title;
		// A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio525332.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio525332.clearPendingTrackItem(audio);
		audio.showDialog(2);
	}
}
