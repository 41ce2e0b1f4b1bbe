package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityBTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final AudioPlayerActivityB activity;

	AudioPlayerActivityBTrackInfoCallback(AudioPlayerActivityB activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetails(TrackInfo trackInfo) {
		AudioPlayerActivityB a = activity;
		a.removeDialog(3);
		AudioPlayerActivityB.access$5300(a);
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
		AudioPlayerActivityB.access$5100(a);
		a.showingTrackInfo = true;
		AudioPlayerActivityB.access$5500(a);
		a.showDialog(2);
	}
}
