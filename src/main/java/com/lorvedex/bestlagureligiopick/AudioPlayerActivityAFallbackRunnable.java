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
		Audio525314.access$5300(a);
		Audio525314.access$5500(a);
		a.trackInfoTitle = item.title;
		a.trackInfoArtist = 
		a.trackInfoAlbum = 
		a.trackInfoYear = 
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
		Audio525314.access$5100(a);
		a.showingTrackInfo = true;
		a.showDialog(2);
	}
}
