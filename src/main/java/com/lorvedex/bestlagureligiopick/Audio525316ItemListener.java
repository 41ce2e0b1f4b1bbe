/*
 * Metadata-fetch listener for one item: a result goes, with that item, to the activity's static
 * showTrackInfo. A bad-page or no-page error stores the response in lastBadHtml; other error codes
 * are ignored.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525316ItemListener implements MetadataLoadTask.FetchListener {
   final Audio525316 activity;
   final AudioItem item;

   Audio525316ItemListener(Audio525316 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void onResult(ShoutcastInfo result) {
      Audio525316.showTrackInfo(this.activity, this.item, result);
   }

   public final void onError(String response, int code) {
      if(code == MetadataLoadTask.ERROR_BAD_PAGE || code == MetadataLoadTask.ERROR_NO_PAGE) {
         this.activity.lastBadHtml = response;
      }

   }
}
