package com.lorvedex.bestlagureligiopick.generated.callback;

import android.view.View;

/** Click callback of a binding, in the form the data-binding compiler generates it. */
public final class OnClickListener implements View.OnClickListener {

    final Listener mListener;

    public OnClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View callbackArg_0) {
        mListener._internalCallbackOnClick(callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(View callbackArg_0);
    }
}
