/*
 * Concrete data binding for the live-location layout, whose only real work is locating the views
 * and handing them to the parent constructor. The public constructor has mapBindings walk the tree
 * into a fourteen-slot array, using the id table to place each identified view at a fixed index.
 * The private constructor then casts each slot to its field type. A dirty-flag word drives the
 * rebind cycle: invalidateAll marks it, executeBindings clears it, and hasPendingBindings reports
 * it.
 */
package io.openim.android.ouiconversation.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouiconversation.R;

public class ActivityLiveLocationBindingImpl extends ActivityLiveLocationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is not listed here and is read
     * back as the root FrameLayout, mboundView0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.mapView, 1);
        sViewsWithIds.put(R.id.back, 2);
        sViewsWithIds.put(R.id.shareSubtitle, 3);
        sViewsWithIds.put(R.id.moreAction, 4);
        sViewsWithIds.put(R.id.locationAction, 5);
        sViewsWithIds.put(R.id.bottomInfoCard, 6);
        sViewsWithIds.put(R.id.shareTitle, 7);
        sViewsWithIds.put(R.id.participantList, 8);
        sViewsWithIds.put(R.id.primaryAction, 9);
        sViewsWithIds.put(R.id.secondaryAction, 10);
        sViewsWithIds.put(R.id.infoPeekHint, 11);
        sViewsWithIds.put(R.id.infoPeekCard, 12);
        sViewsWithIds.put(R.id.infoPeekText, 13);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivityLiveLocationBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is the array size: slot 0 plus the thirteen ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ActivityLiveLocationBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the parent's parameter order, not slot order; for example, back
        // comes from slot 2 and mapView from slot 1. The leading 0 means no observable fields are
        // tracked.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[6]
            , (androidx.cardview.widget.CardView) bindings[12]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[13]
            , (android.widget.ImageView) bindings[5]
            , (com.amap.api.maps.MapView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[7]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Tags the root with this binding object, so later lookups on the same root view can find
        // it.
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, so hasPendingBindings stays true until
        // executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones start value with a single bit. It is written under the
                // same lock that hasPendingBindings and executeBindings use.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id and reports true without storing the value.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every change, so no observable field ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole binding pass; no view is touched.
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set, so the object counts as pending even before the constructor's
     * invalidateAll narrows the value to one bit.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
