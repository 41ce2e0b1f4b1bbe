/*
 * Runnable that calls removeDialog(3) on the owning activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvedex.bestlagureligiopick;

import android.widget.Toast;

final class Audio525320ErrorToast
        implements Runnable
{
    final Audio525320 outer;
    
    Audio525320ErrorToast(Audio525320 outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
