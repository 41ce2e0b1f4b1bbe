/*
 * Runnable that, when run, removes the activity's dialog with id 3 and then shows a long toast
 * saying track info is unavailable.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class AudioPlayerActivityAErrorToast implements Runnable {
	final Audio525314 activity;

	AudioPlayerActivityAErrorToast(Audio525314 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// removeDialog also discards the cached dialog instance.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
