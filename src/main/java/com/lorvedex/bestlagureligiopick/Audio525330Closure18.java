package com.lorvedex.bestlagureligiopick;

final class Audio525330Closure18
  implements Runnable
{
  final Audio525330 activity;
  final AudioItem item;

  Audio525330Closure18(Audio525330 paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio525330.access$5300(this.activity);
    Audio525330.access$5500(this.activity);
    this.activity.dialogTrackUrl = this.item.url;
    this.activity.dialogTrackTitle = "";
    this.activity.dialogTrackArtist = "";
    this.activity.dialogTrackAlbum = "";
    this.activity.dialogTrackComment = "";
    this.activity.dialogTrackDescription = this.item.description;
    Audio525330.access$5100(this.activity);
    this.activity.trackDialogRequested = true;
    this.activity.showDialog(2);
  }
}
