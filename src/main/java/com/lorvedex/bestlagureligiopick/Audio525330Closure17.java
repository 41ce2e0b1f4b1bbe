package com.lorvedex.bestlagureligiopick;

final class Audio525330Closure17
  implements TrackInfoListener
{
  final Audio525330 activity;
  final AudioItem item;

  Audio525330Closure17(Audio525330 paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio525330.access$5300(this.activity);
    this.activity.dialogTrackUrl = this.item.url;

    if (paramTrackInfo != null)
    {
      this.activity.dialogTrackTitle = paramTrackInfo.title;
      this.activity.dialogTrackArtist = paramTrackInfo.artist;
      this.activity.dialogTrackAlbum = paramTrackInfo.album;
    }
    else
    {
      this.activity.dialogTrackTitle = "";
      this.activity.dialogTrackArtist = "";
      this.activity.dialogTrackAlbum = "";
    }

    this.activity.dialogTrackComment = "";
    this.activity.dialogTrackDescription = this.item.description;
    Audio525330.access$5100(this.activity);
    this.activity.trackDialogRequested = true;
    Audio525330.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
