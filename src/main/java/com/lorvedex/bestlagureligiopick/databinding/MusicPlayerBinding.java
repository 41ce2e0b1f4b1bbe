/*
 * Holds references to the views of the music player layout (drawer, coordinator, background image,
 * banner ad parts and two view stubs) and binds no data of its own. The static block maps each
 * view id to its slot in the array mapBindings returns, while slots 0 and 1 are the tagged drawer
 * and coordinator. Each binding pass clears the dirty flag and then runs the pending bindings of
 * whichever stubs have already been inflated.
 */
package com.lorvedex.bestlagureligiopick.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvedex.bestlagureligiopick.R;

public final class MusicPlayerBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Filled by the static block; the indices 2 to 9 there must match the slots cast in the
     * constructor.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    private long mDirtyFlags = -1;


    public MusicPlayerBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // Zero observable fields, which is why onFieldChange has no cases; mapBindings sizes its
        // array to 10 for slots 0 through 9.
        super(bindingComponent, view, 0);
        Object[] bindings = mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds);
        appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Linking the proxy to this binding lets the stub's own binding, once inflated, be reached
        // through getBinding in executeBindings.
        this.appBarStub.setContainingBinding(this);
        backgroundImage = (ImageView) bindings[2];
        bannerAdStaticContainer = (FrameLayout) bindings[8];
        bannerDivider = (View) bindings[7];
        bannerScrim = (View) bindings[6];
        bannerScrimStart = (Space) bindings[5];
        contentAdLayout = (LinearLayout) bindings[9];
        drawerLayout = (DrawerLayout) bindings[0];
        // Only the two tagged root views have their tags cleared; the others are found by id
        // through sViewsWithIds.
        this.drawerLayout.setTag(null);
        coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        // getBinding stays null until the stub has been inflated, so an uninflated stub is
        // skipped.
        if (appBarStub.getBinding() != null) {
            executeBindingsOn(appBarStub.getBinding());
        }
        if (musicControlsStub.getBinding() != null) {
            executeBindingsOn(musicControlsStub.getBinding());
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
            // Any non-zero value makes hasPendingBindings report true until the next pass clears
            // it.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Reports every variable id as accepted without storing anything.
        return true;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
}
