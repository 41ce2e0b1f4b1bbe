/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying the track info
 * could not be obtained.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525317ErrorToast
  implements Runnable
{
  final Audio525317 activity;
  
  Audio525317ErrorToast(Audio525317 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
