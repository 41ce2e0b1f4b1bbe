package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525323Closure19 implements Runnable {
    final Audio525323 owner;

    Audio525323Closure19(Audio525323 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
