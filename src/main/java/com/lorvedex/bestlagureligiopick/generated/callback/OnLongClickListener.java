package com.lorvedex.bestlagureligiopick.generated.callback;

import android.view.View;

/** Long-click callback of a binding, in the form the data-binding compiler generates it. */
public final class OnLongClickListener implements View.OnLongClickListener {

    final Listener mListener;

    public OnLongClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onLongClick(View callbackArg_0) {
        return mListener._internalCallbackOnLongClick();
    }

    public interface Listener {
        boolean _internalCallbackOnLongClick();
    }
}
