/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item. It sets title
 * and description from the item, blanks artist, album, year and shoutcast, resets the scroll and
 * calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525327FallbackRunnable implements Runnable
{
	final Audio525327 owner;
	final AudioItem item;

	Audio525327FallbackRunnable(Audio525327 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio525327.clearTrackInfoTask(owner);
		Audio525327.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio525327.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
