/*
 * Runnable that calls removeDialog(3) on the owning activity, then shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525321ErrorToast implements Runnable {

    Audio525321ErrorToast(Audio525321 service) {
        owner = service;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio525321 owner;
}
