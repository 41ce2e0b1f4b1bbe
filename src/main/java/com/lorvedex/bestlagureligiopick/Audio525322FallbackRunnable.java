/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item. It sets title
 * and description from the item, blanks artist, album, year and shoutcast, resets the scroll and
 * calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525322FallbackRunnable implements Runnable 
{
	final Audio525322 outer;
	final AudioItem item;
	
	Audio525322FallbackRunnable(Audio525322 activity, AudioItem currentAudioItem)
	{
		this.outer = activity;
		this.item = currentAudioItem;
	}
	
	@Override
	public final void run()
	{ 
		outer.removeDialog(3);
		Audio525322.clearTrackInfoTask(outer);
		Audio525322.clearPendingTrackItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio525322.resetTrackInfoScroll(outer); 
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
