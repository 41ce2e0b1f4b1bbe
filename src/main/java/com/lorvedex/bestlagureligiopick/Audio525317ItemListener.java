/*
 * Metadata-fetch listener tied to one item: a result is passed, with that item, to the activity's
 * static showTrackInfo. A bad-page or no-page error stores the response text in lastBadHtml; other
 * error codes are ignored.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525317ItemListener
  implements MetadataLoadTask.FetchListener
{
  final Audio525317 activity;
  final AudioItem item;
  
  Audio525317ItemListener(Audio525317 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    Audio525317.showTrackInfo(this.activity, this.item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String response, int errorCode)
  {
    if ((errorCode == MetadataLoadTask.ERROR_BAD_PAGE) || (errorCode == MetadataLoadTask.ERROR_NO_PAGE)) {
      this.activity.lastBadHtml = response;
    }
  }
}
