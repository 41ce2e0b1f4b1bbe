package com.lorvedex.bestlagureligiopick.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.lorvedex.bestlagureligiopick.TrackViewModel;
import com.lorvedex.bestlagureligiopick.Track;

public class ListItemBinding extends ViewDataBinding implements android.databinding.b.a.a.a_2, android.databinding.b.a.b.a {

    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;
    private static final ViewDataBinding.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final ConstraintLayout rootLayout;
    public final TextView titleView;
    public final TextView subtitleView;
    private TrackViewModel trackViewModel;
    private int position;
    private ListItemBinding presenter;
    private Track track;
    private long mDirtyFlags = -1;

    public ListItemBinding(android.databinding.f bindingComponent, View view) {
        super(bindingComponent, view, 2);
        Object[] bindings = a(bindingComponent, view, 3, sIncludes, sViewsWithIds);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        titleView = (TextView) bindings[2];
        titleView.setTag(null);
        subtitleView = (TextView) bindings[1];
        subtitleView.setTag(null);
        b_(view);
        longClickListener = new android.databinding.b.a.b(this);
        clickListener = new android.databinding.b.a.a(this);
        e();
    }

    @Override
    public final void d() {
        long dirtyFlags; 
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int titleVisibility = 0;
        java.lang.CharSequence titleAndroidText = null;
        java.lang.CharSequence subtitleAndroidText = null;
        TrackViewModel trackViewModel = this.trackViewModel;
        if ((dirtyFlags & 0xf1L) != 0) {
            if ((dirtyFlags & 0xa1L) != 0) {
                // The title view is only shown when the title text is not empty.
                boolean hasTitle = false;
                if (trackViewModel != null) {
                    java.lang.CharSequence titleText = trackViewModel.getTitle();
                    if (titleText != null) {
                        hasTitle = !"".equals(titleText.toString());
                    }
                }
                if ((dirtyFlags & 0xa1L) != 0) {
                    if (hasTitle) {
                        dirtyFlags |= 0x200L;
                    }
                    else {
                        dirtyFlags |= 0x100L;
                    }
                }
                titleVisibility = (hasTitle)? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0xc1L) != 0) {
                if (trackViewModel != null) {
                    titleAndroidText = trackViewModel.getTitle();
                }
            }
            if ((dirtyFlags & 0x91L) != 0) {
                if (trackViewModel != null) {
                    subtitleAndroidText = trackViewModel.getSubtitle();
                }
            }
        }
        if ((dirtyFlags & 0x80L) != 0) {
            this.rootLayout.setOnClickListener(clickListener);
            this.rootLayout.setOnLongClickListener(longClickListener);
        }
        if ((dirtyFlags & 0xa1L) != 0) {
            this.titleView.setVisibility(titleVisibility);
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            android.databinding.a.a.a(this.titleView, titleAndroidText);
        }
        if ((dirtyFlags & 0x91L) != 0) {
            android.databinding.a.a.a(this.subtitleView, subtitleAndroidText);
        }
    }

    @Override
    public final boolean f() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public final void e() {
        synchronized (this) {
            mDirtyFlags = 0x80L;
        }
        h();
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        switch(variableId) {
        case 9 : {
            TrackViewModel viewModel = (TrackViewModel) variable;
            ViewDataBinding.a listenerCreator = ViewDataBinding.b_3;
            // Re-registers the property listener of local field 0 when the view model instance changes.
            if (viewModel == null) {
                super.g();
            } else {
                ViewDataBinding.f listener = c_3[0];
                if (listener != null) {
                    if (listener.c != viewModel) {
                        super.g();
                        super.a(viewModel, listenerCreator);
                    }
                } else {
                    super.a(viewModel, listenerCreator);
                }
            }
            this.trackViewModel = viewModel;
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            a(9);
            super.h();
            return true;
        }
        case 35 :
            presenter = (ListItemBinding) variable;
            return true;
        case 14 :
            position = (Integer) variable;
            return true;
        case 49 :
            track = (Track) variable;
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            a(49);
            super.h();
            return true;
        default:
            return false;
        }
    }

    @Override
    public final boolean a(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeTrackViewModel(fieldId);
            case 1:
                return onChangeTrackViewModelTitle(fieldId);
        }
        return false;
    }
    private boolean onChangeTrackViewModel(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 27) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 34) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTrackViewModelTitle(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void a(View view) {
        TrackViewModel trackViewModel = this.trackViewModel;
        Track track = this.track;
        if (trackViewModel != null && trackViewModel.itemClickListener != null) {
            trackViewModel.itemClickListener.onItemClick(view, track);
        }
    }
    @Override
    public final boolean a() {
        TrackViewModel trackViewModel = this.trackViewModel;
        boolean callbackRet = false;
        if (trackViewModel != null && trackViewModel.itemLongClickListener != null) {
            callbackRet = trackViewModel.itemLongClickListener.onItemLongClick();
        }
        return callbackRet;
    }
}
