/*
 * Runnable that clears the activity's pending track-info task and item, fills its track-info
 * fields from the AudioItem alone, and then opens dialog 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525330FallbackRunnable
  implements Runnable
{
  final Audio525330 activity;
  final AudioItem item;

  Audio525330FallbackRunnable(Audio525330 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio525330.clearTrackInfoTask(this.activity);
    Audio525330.clearPendingTrackItem(this.activity);
    // Only the title and description come from the item; artist, album, year and shoutcast text
    // are all set to empty strings before the scroll reset.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio525330.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
