/*
 * Receives the tags read for one item and fills the activity's track-info fields. Title and
 * description come from the item, and artist, album and year from the tags; it then shows dialog
 * 2.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525316TrackInfoCallback implements TrackInfoCallback {
   final Audio525316 activity;
   final AudioItem item;

   Audio525316TrackInfoCallback(Audio525316 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio525316.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio525316.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audio525316.clearPendingTrackItem(this.activity);
      this.activity.showDialog(2);
   }
}
