package com.lorvedex.bestlagureligiopick;

final class Audio525319Closure16 implements MetadataLoadTask.FetchListener
{
 final Audio525319 outer;
 final AudioItem item;

 Audio525319Closure16(Audio525319 paramAudio525319, AudioItem paramAudioItem)
 {
  outer = paramAudio525319;
  item = paramAudioItem;
 }

 @Override
 public final void onResult(ShoutcastInfo result)
 {
  Audio525319.showTrackInfo(outer, item, result);
 }

 @Override
 public final void onError(String paramString, int paramInt)
 {
  if ((paramInt == -3) || (paramInt == -1)) {
   outer.trackInfoError = paramString;
  }
 }
}
