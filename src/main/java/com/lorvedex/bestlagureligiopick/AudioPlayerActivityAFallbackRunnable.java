package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityAFallbackRunnable implements Runnable {
	final AudioItem item;
	final AudioPlayerActivityA activity;

	AudioPlayerActivityAFallbackRunnable(AudioPlayerActivityA activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		AudioPlayerActivityA a = activity;
		a.removeDialog(3);
		AudioPlayerActivityA.access$5300(a);
		AudioPlayerActivityA.access$5500(a);
		a.trackInfoTitle = item.title;
		a.trackInfoArtist = 
		a.trackInfoAlbum = 
		a.trackInfoYear = 
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
		AudioPlayerActivityA.access$5100(a);
		a.showingTrackInfo = true;
		a.showDialog(2);
	}
}
