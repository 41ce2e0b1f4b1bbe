/*
 * FetchListener bound to one Audio525330 and one AudioItem, which hands a fetched ShoutcastInfo to
 * Audio525330.showTrackInfo together with that item.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525330ItemListener
  implements MetadataLoadTask.FetchListener
{
  final Audio525330 activity;
  final AudioItem item;

  Audio525330ItemListener(Audio525330 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result)
  {
    Audio525330.showTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // The string argument is kept in lastBadHtml only for the bad-page and no-page codes; other
    // codes are ignored.
    if ((code == MetadataLoadTask.ERROR_BAD_PAGE) || (code == MetadataLoadTask.ERROR_NO_PAGE))
      this.activity.lastBadHtml = uri;
  }
}
