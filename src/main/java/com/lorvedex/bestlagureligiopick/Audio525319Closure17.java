package com.lorvedex.bestlagureligiopick;

final class Audio525319Closure17 implements TrackInfoCallback
{
 final Audio525319 outer;
 final AudioItem item;

 Audio525319Closure17(Audio525319 paramAudio525319, AudioItem paramAudioItem)
 {
  outer = paramAudio525319;
  item = paramAudioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo paramTrackInfo)
 {
  outer.removeDialog(3);
  Audio525319.clearTrackInfoTask(outer);
  outer.trackTitle = item.title;
  if (paramTrackInfo != null)
  {
   outer.trackArtist = paramTrackInfo.artist;
   outer.trackAlbum = paramTrackInfo.album;
   outer.trackYear = paramTrackInfo.year;
  }
  else
  {
   Audio525319 activity = outer;
   activity.trackYear = "";
   activity.trackAlbum = "";
   activity.trackArtist = "";
  }
  outer.trackShoutcast = "";
  outer.trackDescription = item.description;
  Audio525319.resetTrackInfoScroll(outer);
  outer.showingTrackInfo = true;
  Audio525319.clearPendingTrackItem(outer);
  outer.showDialog(2);
 }
}
