/*
 * Receives one item's metadata fetch outcome. A result goes with the item to the owner's static
 * showTrackInfo, while a bad-page or no-page error code saves the given string in lastFailedUrl;
 * other codes change nothing.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525320ItemListener implements MetadataLoadTask.FetchListener
{
  final Audio525320 outer;
  final AudioItem item;
  
  Audio525320ItemListener(Audio525320 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio525320.showTrackInfo(outer, item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    if ((code == MetadataLoadTask.ERROR_BAD_PAGE) || (code == MetadataLoadTask.ERROR_NO_PAGE)) {
      outer.lastFailedUrl = url;
    }
  }
}
