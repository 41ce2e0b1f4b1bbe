/*
 * Runnable that removes dialog 3 from its Audio525329 activity and shows a long toast saying track
 * info could not be got.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525329ErrorToast implements Runnable
{
    final Audio525329 outer;
    
    Audio525329ErrorToast(Audio525329 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
