/*
 * Callback for one item's track info: after calling removeDialog(3) and dropping the owner's task,
 * it takes title and description from the item and artist, album and year from trackInfo. It then
 * blanks shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525322TrackInfoCallback implements TrackInfoCallback 
{
	final Audio525322 outer;
	final AudioItem item;
	
	Audio525322TrackInfoCallback(Audio525322 activity, AudioItem currentAudioItem)
	{
		this.outer = activity;
		this.item = currentAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio525322.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog, with those three fields empty.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist; 
			outer.trackInfoAlbum = trackInfo.album; 
			outer.trackInfoYear = trackInfo.year; 
		}
		else 
		{
			outer.trackInfoArtist = ""; 
			outer.trackInfoAlbum = ""; 
			outer.trackInfoYear = ""; 
		}

		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		Audio525322.resetTrackInfoScroll(outer); 
		
		outer.showingTrackInfo = true;
		Audio525322.clearPendingTrackItem(outer);
		outer.showDialog(2);
	}
}
