/*
 * Runnable that calls removeDialog(3) on the owning activity, then shows a long
 * unable_to_get_track_info toast.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525322ErrorToast implements Runnable 
{
	final Audio525322 outer;
	
	Audio525322ErrorToast(Audio525322 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
