/*
 * Runnable that calls removeDialog(3) and clears the owner's task and pending item through its
 * static helpers. It then fills the track fields from the item alone, resets the info scroll and
 * calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525319FallbackRunnable implements Runnable
{
 final Audio525319 outer;
 final AudioItem item;

 Audio525319FallbackRunnable(Audio525319 outer, AudioItem item)
 {
  this.outer = outer;
  this.item = item;
 }

 @Override
 public final void run()
 {
  outer.removeDialog(3);
  Audio525319.clearTrackInfoTask(outer);
  Audio525319.clearPendingTrackItem(outer);
  outer.trackTitle = item.title;
  Audio525319 activity = outer;
  // Year, album, artist and shoutcast become empty strings so none of them keeps a value from an
  // earlier item.
  outer.trackYear = "";
  activity.trackAlbum = "";
  activity.trackArtist = "";
  activity.trackShoutcast = "";
  outer.trackDescription = item.description;
  Audio525319.resetTrackInfoScroll(outer);
  outer.showingTrackInfo = true;
  outer.showDialog(2);
 }
}
