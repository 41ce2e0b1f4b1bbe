/*
 * Runnable that calls removeDialog(3) on its owner, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525323ErrorToast implements Runnable {
    final Audio525323 owner;

    Audio525323ErrorToast(Audio525323 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
