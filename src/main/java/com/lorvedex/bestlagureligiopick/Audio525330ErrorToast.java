/*
 * Runnable that removes dialog 3 from its Audio525330 activity and shows a long toast saying track
 * info could not be got.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525330ErrorToast
  implements Runnable
{
  final Audio525330 activity;

  Audio525330ErrorToast(Audio525330 activity)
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
