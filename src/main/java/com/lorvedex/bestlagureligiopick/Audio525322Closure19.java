package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525322Closure19 implements Runnable 
{
	final Audio525322 outer;
	
	Audio525322Closure19(Audio525322 activity)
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
