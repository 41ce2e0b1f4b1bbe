package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityBFallbackRunnable implements Runnable {
	final AudioItem item;
	final AudioPlayerActivityB activity;

	AudioPlayerActivityBFallbackRunnable(AudioPlayerActivityB activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		AudioPlayerActivityB a = activity;
		a.removeDialog(3);
		AudioPlayerActivityB.access$5300(a);
		AudioPlayerActivityB.access$5500(a);
		a.trackInfoTitle = item.title;
		a.trackInfoArtist = 
		a.trackInfoAlbum = 
		a.trackInfoYear = 
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
		AudioPlayerActivityB.access$5100(a);
		a.showingTrackInfo = true;
		a.showDialog(2);
	}
}
