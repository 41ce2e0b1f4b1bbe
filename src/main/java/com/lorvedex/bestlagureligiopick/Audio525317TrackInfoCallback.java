/*
 * Receives the tags read for one item and fills the activity's track-info fields. Title and
 * description come from the item, and artist, album and year from the tags; it then shows dialog
 * 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525317TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio525317 activity;
  final AudioItem item;
  
  Audio525317TrackInfoCallback(Audio525317 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio525317.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio525317.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio525317.clearPendingTrackItem(this.activity);
    this.activity.showDialog(2);
  }
}
