/*
 * Listener for one item's metadata fetch. A result is forwarded with that item to the owner's
 * static showTrackInfo; only a bad-page or no-page error code stores the given string in
 * trackInfoError.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525319ItemListener implements MetadataLoadTask.FetchListener
{
 final Audio525319 outer;
 final AudioItem item;

 Audio525319ItemListener(Audio525319 outer, AudioItem item)
 {
  this.outer = outer;
  this.item = item;
 }

 @Override
 public final void onResult(ShoutcastInfo result)
 {
  Audio525319.showTrackInfo(outer, item, result);
 }

 @Override
 public final void onError(String uri, int code)
 {
  if ((code == MetadataLoadTask.ERROR_BAD_PAGE) || (code == MetadataLoadTask.ERROR_NO_PAGE)) {
   outer.trackInfoError = uri;
  }
 }
}
