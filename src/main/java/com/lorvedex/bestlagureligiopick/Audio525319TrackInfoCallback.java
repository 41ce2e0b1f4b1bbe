/*
 * Callback for one item's track info: it calls removeDialog(3) and drops the owner's task. It
 * takes title and description from the item and artist, album and year from the info, marks the
 * info as showing, clears the pending item and calls showDialog(2).
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525319TrackInfoCallback implements TrackInfoCallback
{
 final Audio525319 outer;
 final AudioItem item;

 Audio525319TrackInfoCallback(Audio525319 outer, AudioItem item)
 {
  this.outer = outer;
  this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
  outer.removeDialog(3);
  Audio525319.clearTrackInfoTask(outer);
  outer.trackTitle = item.title;
  // A null info still opens the dialog, with artist, album and year set to empty strings.
  if (info != null)
  {
   outer.trackArtist = info.artist;
   outer.trackAlbum = info.album;
   outer.trackYear = info.year;
  }
  else
  {
   Audio525319 activity = outer;
   activity.trackYear = "";
   activity.trackAlbum = "";
   activity.trackArtist = "";
  }
  outer.trackShoutcast = "";
  outer.trackDescription = item.description;
  Audio525319.resetTrackInfoScroll(outer);
  outer.showingTrackInfo = true;
  Audio525319.clearPendingTrackItem(outer);
  outer.showDialog(2);
 }
}
