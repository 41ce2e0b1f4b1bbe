/*
 * Runnable that removes dialog 3 from its Audio525332 activity and shows a long toast saying track
 * info is unavailable.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525332ErrorToast implements Runnable 
{
	final Audio525332 audio;

	Audio525332ErrorToast(Audio525332 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
