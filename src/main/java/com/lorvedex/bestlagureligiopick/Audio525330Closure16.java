package com.lorvedex.bestlagureligiopick;

final class Audio525330Closure16
  implements MetadataLoadTask.FetchListener
{
  final Audio525330 activity;
  final AudioItem item;

  Audio525330Closure16(Audio525330 paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramAudioResult)
  {
    Audio525330.showTrackInfo(this.activity, this.item, paramAudioResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
