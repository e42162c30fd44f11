/*
 * Concrete binding for dialog_group_call: mapBindings walks the inflated tree once into a 25-slot
 * array, and the private constructor casts the slots into DialogGroupCallBinding's views. The slot
 * each id lands in is fixed by sViewsWithIds, so any change to that table needs the matching index
 * change in the constructor. With no variables or observables in the layout, invalidateAll,
 * hasPendingBindings and executeBindings only set, test and clear a single dirty flag.
 */
package io.openim.android.ouicalling.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouicalling.R;

public class DialogGroupCallBindingImpl extends DialogGroupCallBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots start at 1 because slot 0 holds the root. Example: R.id.viewRenderers maps to 7,
        // and bindings[7] becomes the viewRenderers argument, cast to RecyclerView.
        sViewsWithIds.put(R.id.home, 1);
        sViewsWithIds.put(R.id.zoomOut, 2);
        sViewsWithIds.put(R.id.cameraControl, 3);
        sViewsWithIds.put(R.id.closeCamera, 4);
        sViewsWithIds.put(R.id.switchCamera, 5);
        sViewsWithIds.put(R.id.localSpeakerVideoView, 6);
        sViewsWithIds.put(R.id.viewRenderers, 7);
        sViewsWithIds.put(R.id.headTips, 8);
        sViewsWithIds.put(R.id.avatar, 9);
        sViewsWithIds.put(R.id.tips1, 10);
        sViewsWithIds.put(R.id.tips2, 11);
        sViewsWithIds.put(R.id.memberRecyclerView, 12);
        sViewsWithIds.put(R.id.ask, 13);
        sViewsWithIds.put(R.id.reject, 14);
        sViewsWithIds.put(R.id.answer, 15);
        sViewsWithIds.put(R.id.timeTv, 16);
        sViewsWithIds.put(R.id.callingMenu, 17);
        sViewsWithIds.put(R.id.micIsOn, 18);
        sViewsWithIds.put(R.id.hangUp, 19);
        sViewsWithIds.put(R.id.speakerIsOn, 20);
        sViewsWithIds.put(R.id.shrink, 21);
        sViewsWithIds.put(R.id.waiting, 22);
        sViewsWithIds.put(R.id.sAvatar, 23);
        sViewsWithIds.put(R.id.sTips, 24);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public DialogGroupCallBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 25 slots: the root at 0 plus the 24 ids numbered 1 to 24 above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }
    private DialogGroupCallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, as nothing observable is bound. Each cast must match the view's
        // class in the layout, otherwise a ClassCastException is thrown while constructing.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[13]
            , (io.openim.android.ouicore.widget.AvatarImage) bindings[9]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.CheckBox) bindings[4]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.view.View) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (android.widget.CheckBox) bindings[18]
            , (android.widget.LinearLayout) bindings[14]
            , (io.openim.android.ouicore.widget.AvatarImage) bindings[23]
            , (android.widget.TextView) bindings[24]
            , (android.widget.RelativeLayout) bindings[21]
            , (android.widget.CheckBox) bindings[20]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[7]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.ImageView) bindings[2]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // The root's layout tag is cleared after mapping; setRootTag below attaches this binding
        // to the root for DataBindingUtil.getBinding.
        this.mboundView0.setTag(null);

        setRootTag(root);
        // Starts with a pending rebind, so hasPendingBindings is true until the first
        // executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Runs executeBindings on a later frame, not immediately.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checked under the lock invalidateAll and executeBindings use, so a write from
            // another thread is visible.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting the flag is the entire pass; no view is touched.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
