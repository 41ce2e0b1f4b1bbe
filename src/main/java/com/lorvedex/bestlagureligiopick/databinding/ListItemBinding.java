/*
 * Binds one list row: a TrackViewModel's title and subtitle go into two TextViews, the title is
 * hidden when empty, and clicks on the root layout are passed on to the view model's item
 * listeners. Setting the view model, or a change notification from it, ORs bits into mDirtyFlags
 * under the object lock. The data binding framework later calls executeBindings, which takes and
 * clears those bits and refreshes only the views whose mask matches. invalidateAll sets bit 0x80,
 * which every mask includes, so the first pass binds everything, including the click listeners.
 */
package com.lorvedex.bestlagureligiopick.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.lorvedex.bestlagureligiopick.TrackViewModel;
import com.lorvedex.bestlagureligiopick.Track;

public class ListItemBinding extends ViewDataBinding implements com.lorvedex.bestlagureligiopick.generated.callback.OnClickListener.Listener, com.lorvedex.bestlagureligiopick.generated.callback.OnLongClickListener.Listener {

    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final ConstraintLayout rootLayout;
    public final TextView titleView;
    public final TextView subtitleView;
    private TrackViewModel trackViewModel;
    private int position;
    private ListItemBinding presenter;
    private Track track;
    /**
     * Starts with all bits set; the constructor's invalidateAll call replaces that with 0x80
     * before any binding pass.
     */
    private long mDirtyFlags = -1;

    public ListItemBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // The 2 is the count of observable local fields, matching the ids 0 and 1 handled in
        // onFieldChange; mapBindings below collects the 3 tagged views by index.
        super(bindingComponent, view, 2);
        Object[] bindings = mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        titleView = (TextView) bindings[2];
        titleView.setTag(null);
        subtitleView = (TextView) bindings[1];
        subtitleView.setTag(null);
        setRootTag(view);
        longClickListener = new com.lorvedex.bestlagureligiopick.generated.callback.OnLongClickListener(this);
        // Both listener objects are constructed with this binding as their Listener and are kept
        // for the binding's lifetime.
        clickListener = new com.lorvedex.bestlagureligiopick.generated.callback.OnClickListener(this);
        invalidateAll();
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags; 
        synchronized (this) {
            // Copies and clears the flags under one lock, so a change reported during this pass
            // sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int titleVisibility = 0;
        java.lang.CharSequence titleAndroidText = null;
        java.lang.CharSequence subtitleAndroidText = null;
        TrackViewModel trackViewModel = this.trackViewModel;
        // 0xf1 is the union of the masks tested below: 0x1 (view model replaced), 0x10 (field 27),
        // 0x20 (field 34), 0x40 (field 13) and 0x80 (full invalidation). For example, if only
        // field 27 fired, the flags are 0x10, so only the 0x91 subtitle branch runs and the title
        // is left as it was.
        if ((dirtyFlags & 0xf1L) != 0) {
            if ((dirtyFlags & 0xa1L) != 0) {
                // The title view is only shown when the title text is not empty.
                boolean hasTitle = false;
                if (trackViewModel != null) {
                    java.lang.CharSequence titleText = trackViewModel.getTitle();
                    if (titleText != null) {
                        // Comparing the string form treats an empty title like a missing one; a
                        // null view model or null title also leaves hasTitle false, so the view
                        // becomes GONE.
                        hasTitle = !"".equals(titleText.toString());
                    }
                }
                // Records the chosen visibility in bit 0x200 (shown) or 0x100 (gone) of the local
                // copy.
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
        // Only a full invalidation attaches the listeners; later passes leave them in place.
        if ((dirtyFlags & 0x80L) != 0) {
            this.rootLayout.setOnClickListener(clickListener);
            this.rootLayout.setOnLongClickListener(longClickListener);
        }
        if ((dirtyFlags & 0xa1L) != 0) {
            this.titleView.setVisibility(titleVisibility);
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            // With a null view model the text is set to null, which blanks the row.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, titleAndroidText);
        }
        if ((dirtyFlags & 0x91L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, subtitleAndroidText);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Overwrites rather than ORs: 0x80 alone matches every mask in executeBindings, so the
            // next pass refreshes all views.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Ids 9, 35, 14 and 49 are accepted and any other id returns false. Only the view model
        // and the track set dirty bits and request a rebind; presenter and position are just
        // stored.
        switch(variableId) {
        case 9 : {
            TrackViewModel viewModel = (TrackViewModel) variable;
            // Re-registers the property listener of local field 0 when the view model instance changes.
            updateRegistration(0, viewModel);
            this.trackViewModel = viewModel;
            synchronized (this) {
                // Bit 0x1 is in every text and visibility mask, so a new view model refreshes
                // title, visibility and subtitle together.
                mDirtyFlags |= 0x1L;
            }
            notifyPropertyChanged(9);
            super.requestRebind();
            return true;
        }
        case 35 :
            presenter = (ListItemBinding) variable;
            return true;
        case 14 :
            // Unboxing throws a NullPointerException if a null Integer is passed.
            position = (Integer) variable;
            return true;
        case 49 :
            track = (Track) variable;
            synchronized (this) {
                // Bit 0x8 is not in any mask tested by executeBindings, so a new track changes no
                // view; it is read when the row is clicked.
                mDirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(49);
            super.requestRebind();
            return true;
        default:
            return false;
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 is the view model registered in setVariable and 1 is its title; returning
        // true tells the framework a rebind is needed.
        switch (localFieldId) {
            case 0:
                return onChangeTrackViewModel(fieldId);
            case 1:
                return onChangeTrackViewModelTitle(fieldId);
        }
        return false;
    }
    private boolean onChangeTrackViewModel(int fieldId) {
        // fieldId 0 means every property changed, so it sets 0x1 just like replacing the view
        // model; 27, 34 and 13 map to the subtitle, visibility and title-text bits.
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
    public final void _internalCallbackOnClick(View view) {
        // Reads the fields once into locals so the null checks and the call see the same
        // references; with no view model or listener the click is ignored, and the track passed is
        // null if it was never set.
        TrackViewModel trackViewModel = this.trackViewModel;
        Track track = this.track;
        if (trackViewModel != null && trackViewModel.itemClickListener != null) {
            trackViewModel.itemClickListener.onItemClick(view, track);
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick() {
        TrackViewModel trackViewModel = this.trackViewModel;
        // Stays false when no view model or listener is set, so the long click is reported as not
        // handled.
        boolean callbackRet = false;
        if (trackViewModel != null && trackViewModel.itemLongClickListener != null) {
            callbackRet = trackViewModel.itemLongClickListener.onItemLongClick();
        }
        return callbackRet;
    }
}
