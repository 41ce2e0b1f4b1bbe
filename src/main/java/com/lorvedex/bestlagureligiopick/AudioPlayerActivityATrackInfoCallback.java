/*
 * Fills the activity's track-info fields from a TrackInfo for one item and opens dialog 2, after
 * removing dialog 3 and clearing the pending task.
 */
package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityATrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio525314 activity;

	AudioPlayerActivityATrackInfoCallback(Audio525314 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio525314 a = activity;
		a.removeDialog(3);
		Audio525314.clearTrackInfoTask(a);
		a.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; the
		// pending item is cleared only after the fields are set.
		if (trackInfo != null) {
			a.trackInfoArtist = trackInfo.artist;
			a.trackInfoAlbum = trackInfo.album;
			a.trackInfoYear = trackInfo.year;
		} else {
			a.trackInfoArtist = 
			a.trackInfoAlbum = 
			a.trackInfoYear = "";
		}
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
		Audio525314.resetTrackInfoScroll(a);
		a.showingTrackInfo = true;		
		Audio525314.clearPendingTrackItem(a);
		a.showDialog(2);
	}
}
