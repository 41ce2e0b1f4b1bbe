/*
 * Runnable that fills the activity's track-info fields from the playlist item alone. After
 * removing dialog 3 and clearing the pending task and item, it copies the item's title and
 * description, blanks artist, album, year and shoutcast, resets the scroll and shows dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525317FallbackRunnable
  implements Runnable
{
  final Audio525317 activity;
  final AudioItem item;
  
  Audio525317FallbackRunnable(Audio525317 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio525317.clearTrackInfoTask(this.activity);
    Audio525317.clearPendingTrackItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio525317.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
