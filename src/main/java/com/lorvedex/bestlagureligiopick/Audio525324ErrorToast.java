/*
 * Runnable that calls removeDialog(3) on the owning activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525324ErrorToast implements Runnable {
    private final Audio525324 outer;

    Audio525324ErrorToast(Audio525324 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
