/*
 * Runnable that calls removeDialog(3) on the owning activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525328ErrorToast implements Runnable {

    final Audio525328 owner;

    Audio525328ErrorToast(Audio525328 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
