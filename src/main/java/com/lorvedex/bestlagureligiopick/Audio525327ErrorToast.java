/*
 * Runnable that calls removeDialog(3) on its owner, then shows a long unable_to_get_track_info
 * toast.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525327ErrorToast implements Runnable
{
	final Audio525327 owner;

	Audio525327ErrorToast(Audio525327 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
