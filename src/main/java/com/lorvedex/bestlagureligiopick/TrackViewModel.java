package com.lorvedex.bestlagureligiopick;

import android.databinding.BaseObservable;
import android.view.View;

/** What a list row shows (title, subtitle) and who hears its clicks; bound as variable 9 of ListItemBinding. */
public class TrackViewModel extends BaseObservable {

    public interface OnItemClickListener {
        void onItemClick(View view, Track track);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }

    private final CharSequence title;
    private final CharSequence subtitle;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    public TrackViewModel(CharSequence title, CharSequence subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }
}
