/*
 * Concrete binding for dialog_call: it walks the inflated tree once, collects the root and 30
 * views with ids into an array, and hands them to DialogCallBinding's constructor. sViewsWithIds
 * fixes which array slot each id fills, and the private constructor reads the same slots back by
 * index, so the table and the casts must stay in step. The layout declares no variables or
 * observables, so mDirtyFlags only records that a rebind was asked for and executeBindings only
 * clears it.
 */
package io.openim.android.ouicalling.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouicalling.R;

public class DialogCallBindingImpl extends DialogCallBinding {

    /**
     * Null because no included layouts need their own bindings mapped.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 belongs to the root, so ids are numbered from 1. Example: R.id.answer maps to 19,
        // and the private constructor passes bindings[19] as its answer argument.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.home, 1);
        sViewsWithIds.put(R.id.remoteSpeakerVideoView, 2);
        sViewsWithIds.put(R.id.cameraControl, 3);
        sViewsWithIds.put(R.id.closeCamera, 4);
        sViewsWithIds.put(R.id.switchCamera, 5);
        sViewsWithIds.put(R.id.localSpeakerVideoView, 6);
        sViewsWithIds.put(R.id.zoomOut, 7);
        sViewsWithIds.put(R.id.headTips, 8);
        sViewsWithIds.put(R.id.avatar, 9);
        sViewsWithIds.put(R.id.name, 10);
        sViewsWithIds.put(R.id.callingTips, 11);
        sViewsWithIds.put(R.id.audioCall, 12);
        sViewsWithIds.put(R.id.avatar2, 13);
        sViewsWithIds.put(R.id.name2, 14);
        sViewsWithIds.put(R.id.timeTv, 15);
        sViewsWithIds.put(R.id.callingTips2, 16);
        sViewsWithIds.put(R.id.ask, 17);
        sViewsWithIds.put(R.id.reject, 18);
        sViewsWithIds.put(R.id.answer, 19);
        sViewsWithIds.put(R.id.callingMenu, 20);
        sViewsWithIds.put(R.id.micIsOn, 21);
        sViewsWithIds.put(R.id.micLabel, 22);
        sViewsWithIds.put(R.id.hangUp, 23);
        sViewsWithIds.put(R.id.speakerIsOn, 24);
        sViewsWithIds.put(R.id.speakerLabel, 25);
        sViewsWithIds.put(R.id.shrink, 26);
        sViewsWithIds.put(R.id.remoteSpeakerVideoView2, 27);
        sViewsWithIds.put(R.id.waiting, 28);
        sViewsWithIds.put(R.id.sAvatar, 29);
        sViewsWithIds.put(R.id.sTips, 30);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public DialogCallBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 31 is the array length: root slot 0 plus slots 1 to 30 from the table; mapBindings fills
        // each slot with the view whose id matches.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
    }
    private DialogCallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the local field count. A cast that disagrees with the view's class in the
        // layout throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[12]
            , (io.openim.android.ouicore.widget.AvatarImage) bindings[9]
            , (io.openim.android.ouicore.widget.AvatarImage) bindings[13]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[16]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.CheckBox) bindings[4]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.view.View) bindings[6]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[18]
            , (android.view.View) bindings[2]
            , (android.view.View) bindings[27]
            , (io.openim.android.ouicore.widget.AvatarImage) bindings[29]
            , (android.widget.TextView) bindings[30]
            , (android.widget.RelativeLayout) bindings[26]
            , (android.widget.ImageView) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.ImageView) bindings[7]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's layout tag now that mapping has read it; setRootTag then ties this
        // binding to the root so DataBindingUtil.getBinding can find it.
        this.mboundView0.setTag(null);

        setRootTag(root);
        // Sets the dirty flag and schedules the first pass, so hasPendingBindings is true until
        // executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings for a later frame instead of running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock the writers take, so a flag set on another thread is seen.
        synchronized(this) {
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
        // Nothing is observed, so no field change can dirty the binding.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole pass; nothing is written to the views.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
