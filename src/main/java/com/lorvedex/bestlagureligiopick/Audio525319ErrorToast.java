/*
 * Runnable that calls removeDialog(3) on the owning activity, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525319ErrorToast implements Runnable
{
 final Audio525319 outer;

 Audio525319ErrorToast(Audio525319 outer)
 {
  this.outer = outer;
 }

 @Override
 public final void run()
 {
  outer.removeDialog(3);
  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
