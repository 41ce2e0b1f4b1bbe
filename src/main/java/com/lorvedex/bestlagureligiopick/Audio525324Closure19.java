package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525324Closure19 implements Runnable {
    private final Audio525324 outer;

    Audio525324Closure19(Audio525324 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
