/*
 * Fallback that removes dialog 3, clears the activity's pending track task and item, then opens
 * dialog 2 for the item with only its title and description, leaving artist, album, year and
 * shoutcast blank.
 */
package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityBFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio525315 activity;

	AudioPlayerActivityBFallbackRunnable(Audio525315 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		Audio525315 a = activity;
		a.removeDialog(3);
		Audio525315.clearTrackInfoTask(a);
		Audio525315.clearPendingTrackItem(a);
		a.trackInfoTitle = item.title;
		a.trackInfoArtist = 
		a.trackInfoAlbum = 
		a.trackInfoYear = 
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
		Audio525315.resetTrackInfoScroll(a);
		a.showingTrackInfo = true;
		a.showDialog(2);
	}
}
