/*
 * Fallback that removes dialog 3, clears the activity's pending track task and item, then opens
 * dialog 2 for the item with only its title and description, leaving artist, album, year and
 * shoutcast blank.
 */
package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityAFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio525314 activity;

	AudioPlayerActivityAFallbackRunnable(Audio525314 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		Audio525314 a = activity;
		a.removeDialog(3);
		Audio525314.clearTrackInfoTask(a);
		Audio525314.clearPendingTrackItem(a);
		a.trackInfoTitle = item.title;
		a.trackInfoArtist = 
		a.trackInfoAlbum = 
		a.trackInfoYear = 
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
		Audio525314.resetTrackInfoScroll(a);
		a.showingTrackInfo = true;
		a.showDialog(2);
	}
}
