/*
 * Callback for one item's track info: it calls removeDialog(3), drops the owner's task, and sets
 * title and description from the item and artist, album and year from info. It then blanks
 * shoutcast, marks the info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525327TrackInfoCallback implements TrackInfoCallback
{
	final Audio525327 owner;
	final AudioItem item;

	Audio525327TrackInfoCallback(Audio525327 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio525327.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with those three fields empty.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio525327.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio525327.clearPendingTrackItem(owner);
		owner.showDialog(2);
	}
}
