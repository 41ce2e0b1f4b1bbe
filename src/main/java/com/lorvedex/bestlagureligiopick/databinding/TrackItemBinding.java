/*
 * Binding for a track item row whose only located view is the root LinearLayout. setVariable
 * stores the row's values (view model, playing state, presenter, position, duration, title, value,
 * index and track) into fields. onFieldChange maps local field ids 0 to 4 to dirty bits 0x1
 * through 0x10. executeBindings only clears those bits, so none of the stored values is written to
 * a view.
 */
package com.lorvedex.bestlagureligiopick.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvedex.bestlagureligiopick.TrackViewModel;
import com.lorvedex.bestlagureligiopick.Track;

public final class TrackItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final LinearLayout rootLayout;
    private int itemIndex;
    private ObservableBoolean isPlaying;
    private ViewDataBinding presenter;
    private TrackViewModel defaultViewModel;
    private ObservableInt position;
    private ObservableInt duration;
    private String title;
    private int itemValue;
    private Track track;
    private long mDirtyFlags = -1;

    public TrackItemBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // 5 is the count of observable local fields, matching ids 0 to 4 in onFieldChange; the
        // single mapped view is the root.
        super(bindingComponent, view, 5);
        Object[] bindings = mapBindings(bindingComponent, view, 1, sIncludes, sViewsWithIds);
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    protected final void executeBindings() {
        // Resets the flags and writes nothing to the views, so the stored variables have no
        // visible effect on the row.
        synchronized (this) {
            mDirtyFlags = 0;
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
            // 512 is bit 0x200, separate from the bits 0x1 to 0x10 set by field changes, so
            // hasPendingBindings reports true until the next pass.
            mDirtyFlags = 512;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Each accepted id only assigns its field and returns true; no dirty bit is set and no
        // rebind is requested. Unknown ids return false.
        if (9 == variableId) {
            defaultViewModel = (TrackViewModel) variable;
        }
        else if (32 == variableId) {
            isPlaying = (ObservableBoolean) variable;
        }
        else if (35 == variableId) {
            presenter = (ViewDataBinding) variable;
        }
        else if (38 == variableId) {
            position = (ObservableInt) variable;
        }
        else if (4 == variableId) {
            duration = (ObservableInt) variable;
        }
        else if (11 == variableId) {
            title = (String) variable;
        }
        else if (52 == variableId) {
            // Integer unboxing throws a NullPointerException for a null value; the same holds for
            // id 14.
            itemValue = (Integer) variable;
        }
        else if (14 == variableId) {
            itemIndex = (Integer) variable;
        }
        else if (49 == variableId) {
            track = (Track) variable;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Local field 0: marks bit 0x1 when the whole observable reports a change (fieldId 0) and
     * returns true so the framework schedules a rebind; any other fieldId returns false. The four
     * helpers below follow the same pattern for bits 0x2, 0x4, 0x8 and 0x10.
     */
    private boolean onChangeIsPlayingIsPlaying(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangePresenter(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangePositionPosition(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeDurationDuration(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeNestedField(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Unknown local ids fall to default and report no change.
        switch (localFieldId) {
            case 0:
                return onChangeIsPlayingIsPlaying(fieldId);
            case 1:
                return onChangePresenter(fieldId);
            case 2:
                return onChangePositionPosition(fieldId);
            case 3:
                return onChangeDurationDuration(fieldId);
            case 4:
                return onChangeNestedField(fieldId);
            default:
                return false;
        }
    }
}
