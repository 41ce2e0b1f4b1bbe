/*
 * TrackInfoCallback that removes dialog 3, clears the pending task, fills the activity's
 * track-info fields from the result and the stored AudioItem, then opens dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525330TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio525330 activity;
  final AudioItem item;

  Audio525330TrackInfoCallback(Audio525330 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio525330.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;

    // A null TrackInfo still leads to dialog 2, with artist, album and year set to empty strings
    // instead of being left unchanged.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    // Shoutcast text is blanked whether or not info arrived, and the description always comes from
    // the item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio525330.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio525330.clearPendingTrackItem(this.activity);
    this.activity.showDialog(2);
  }
}
