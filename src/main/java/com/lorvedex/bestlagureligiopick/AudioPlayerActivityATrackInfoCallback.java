package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityATrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final AudioPlayerActivityA activity;

	AudioPlayerActivityATrackInfoCallback(AudioPlayerActivityA activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetails(TrackInfo trackInfo) {
		AudioPlayerActivityA a = activity;
		a.removeDialog(3);
		AudioPlayerActivityA.access$5300(a);
		a.trackInfoTitle = item.title;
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
		AudioPlayerActivityA.access$5100(a);
		a.showingTrackInfo = true;		
		AudioPlayerActivityA.access$5500(a);
		a.showDialog(2);
	}
}
