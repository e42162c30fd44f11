/*
 * Shows which of five mute options is selected and forwards option clicks to GroupVM.selectMute. A
 * 16-slot array from mapBindings supplies the views: indices 12 to 15 are id-mapped, and the rest
 * are tagged in the layout. mDirtyFlags is shared under a lock between setters, observer callbacks
 * and executeBindings. Bit 0x1 means muteStatus changed, 0x2 means a new GroupVM, and 0x4 means a
 * full invalidate. executeBindings reads GroupVM.muteStatus, makes exactly the tick whose number
 * equals that value visible, and attaches click listeners only on a full pass.
 */
package io.openim.android.ouigroup.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouigroup.BR;
import io.openim.android.ouigroup.R;

public class ActivitySetMuteBindingImpl extends ActivitySetMuteBinding implements io.openim.android.ouigroup.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts are declared for this screen, so mapBindings receives null here.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots in the bindings array for views that carry an id but no binding
        // tag; the constructor reads slots 12 to 15 back by these indices.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.back, 12);
        sViewsWithIds.put(R.id.pageTitle, 13);
        sViewsWithIds.put(R.id.submit, 14);
        sViewsWithIds.put(R.id.customize_day, 15);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final io.openim.android.ouicore.widget.InterceptLinearLayout mboundView2;
    @NonNull
    private final io.openim.android.ouicore.widget.InterceptLinearLayout mboundView4;
    @NonNull
    private final io.openim.android.ouicore.widget.InterceptLinearLayout mboundView6;
    @NonNull
    private final io.openim.android.ouicore.widget.InterceptLinearLayout mboundView8;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    /**
     * Starts with every bit set, but the constructor's invalidateAll overwrites it with 0x4 before
     * any binding pass.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivitySetMuteBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 is the size of the bindings array, so it must cover index 15, the largest slot used.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private ActivitySetMuteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is tracked, the muteStatus observer in slot 0. The back header is bound
        // only if its view was found; otherwise back is null.
        super(bindingComponent, root, 1
            , (bindings[12] != null) ? io.openim.android.ouicore.databinding.ViewBackBinding.bind((android.view.View) bindings[12]) : null
            , (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[10]
            , (android.widget.EditText) bindings[15]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[11]
            );
        // Clears the tag the layout used to locate this view, so it no longer carries binding
        // metadata after mapping.
        this.cancelMute.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView6 = (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView8 = (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[8];
        this.mboundView8.setTag(null);
        this.tick.setTag(null);
        this.tick2.setTag(null);
        this.tick3.setTag(null);
        this.tick4.setTag(null);
        this.tick5.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new io.openim.android.ouigroup.generated.callback.OnClickListener(this, 4);
        mCallback2 = new io.openim.android.ouigroup.generated.callback.OnClickListener(this, 2);
        mCallback5 = new io.openim.android.ouigroup.generated.callback.OnClickListener(this, 5);
        mCallback3 = new io.openim.android.ouigroup.generated.callback.OnClickListener(this, 3);
        mCallback1 = new io.openim.android.ouigroup.generated.callback.OnClickListener(this, 1);
        // Sets the full-pass bit so the first executeBindings both computes ticks and attaches
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x4 makes the 0x7 checks true on its own, so earlier
                // bits are not needed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including a full invalidate not yet run, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Unknown ids return false, so a caller can tell this layout does not declare that
        // variable.
        if (BR.GroupVM == variableId) {
            setGroupVM((io.openim.android.ouicore.vm.GroupVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setGroupVM(@Nullable io.openim.android.ouicore.vm.GroupVM GroupVM) {
        // The field is written before the flag is raised, so the scheduled pass sees the new
        // model.
        this.mGroupVM = GroupVM;
        synchronized(this) {
            // Raises only 0x2. That recomputes ticks but does not reattach listeners, which read
            // mGroupVM again on each click.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.GroupVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the one registered in executeBindings for GroupVM.muteStatus.
                return onChangeGroupVMMuteStatus((io.openim.android.ouicore.base.vm.State<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeGroupVMMuteStatus(io.openim.android.ouicore.base.vm.State<java.lang.Integer> GroupVMMuteStatus, int fieldId) {
        // Only a BR._all notification marks 0x1 and asks for a rebind; any other field id is
        // ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshots and clears under the lock, so a change that arrives during this pass sets
            // fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        io.openim.android.ouicore.vm.GroupVM gROUPVM = mGroupVM;
        io.openim.android.ouicore.base.vm.State<java.lang.Integer> groupVMMuteStatus = null;
        java.lang.Integer groupVMMuteStatusGetValue = null;
        int groupVMMuteStatusInt1ViewVISIBLEViewGONE = 0;
        int groupVMMuteStatusInt2ViewVISIBLEViewGONE = 0;
        int groupVMMuteStatusInt3ViewVISIBLEViewGONE = 0;
        int groupVMMuteStatusInt4ViewVISIBLEViewGONE = 0;
        int groupVMMuteStatusInt5ViewVISIBLEViewGONE = 0;

        // 0x7 covers all three input bits, so any change recomputes every tick.
        if ((dirtyFlags & 0x7L) != 0) {

                if (gROUPVM != null) {
                    // read GroupVM.muteStatus
                    groupVMMuteStatus = gROUPVM.muteStatus;
                }
                // Moves observer slot 0 onto the current muteStatus, or clears it when the model
                // or its state is null, so later value changes reach onFieldChange.
                updateLiveDataRegistration(0, groupVMMuteStatus);

                if (groupVMMuteStatus != null) {
                    // read GroupVM.muteStatus.getValue()
                    groupVMMuteStatusGetValue = groupVMMuteStatus.getValue();
                }
            // read safeUnbox(GroupVM.muteStatus.getValue())
            int safeUnboxGroupVMMuteStatusGetValue = androidx.databinding.ViewDataBinding.safeUnbox(groupVMMuteStatusGetValue);
            // A null model or value unboxes to 0, which matches none of 1 to 5, so all ticks end
            // up GONE. With value 3, only groupVMMuteStatusInt3 is true.
            boolean groupVMMuteStatusInt5 = (safeUnboxGroupVMMuteStatusGetValue) == (5);
            boolean groupVMMuteStatusInt3 = (safeUnboxGroupVMMuteStatusGetValue) == (3);
            boolean groupVMMuteStatusInt1 = (safeUnboxGroupVMMuteStatusGetValue) == (1);
            boolean groupVMMuteStatusInt4 = (safeUnboxGroupVMMuteStatusGetValue) == (4);
            boolean groupVMMuteStatusInt2 = (safeUnboxGroupVMMuteStatusGetValue) == (2);
            if((dirtyFlags & 0x7L) != 0) {
                if(groupVMMuteStatusInt5) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(groupVMMuteStatusInt3) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(groupVMMuteStatusInt1) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(groupVMMuteStatusInt4) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(groupVMMuteStatusInt2) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }

                // read safeUnbox(GroupVM.muteStatus.getValue()) == 5 ? View.VISIBLE : View.GONE
                groupVMMuteStatusInt5ViewVISIBLEViewGONE = ((groupVMMuteStatusInt5) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read safeUnbox(GroupVM.muteStatus.getValue()) == 3 ? View.VISIBLE : View.GONE
                groupVMMuteStatusInt3ViewVISIBLEViewGONE = ((groupVMMuteStatusInt3) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read safeUnbox(GroupVM.muteStatus.getValue()) == 1 ? View.VISIBLE : View.GONE
                groupVMMuteStatusInt1ViewVISIBLEViewGONE = ((groupVMMuteStatusInt1) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read safeUnbox(GroupVM.muteStatus.getValue()) == 4 ? View.VISIBLE : View.GONE
                groupVMMuteStatusInt4ViewVISIBLEViewGONE = ((groupVMMuteStatusInt4) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read safeUnbox(GroupVM.muteStatus.getValue()) == 2 ? View.VISIBLE : View.GONE
                groupVMMuteStatusInt2ViewVISIBLEViewGONE = ((groupVMMuteStatusInt2) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x4L) != 0) {

            // Listeners are set only on a full pass, that is after invalidateAll; callback 5 goes
            // to the cancel row.
            this.cancelMute.setOnClickListener(mCallback5);
            // Rows in slots 2, 4, 6 and 8 get callbacks 1 to 4, each sitting next to the tick in
            // slot 3, 5, 7 or 9 that shows for the same status value.
            this.mboundView2.setOnClickListener(mCallback1);
            this.mboundView4.setOnClickListener(mCallback2);
            this.mboundView6.setOnClickListener(mCallback3);
            this.mboundView8.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Example: muteStatus 3 gives tick3 VISIBLE and tick, tick2, tick4 and tick5 GONE.
            this.tick.setVisibility(groupVMMuteStatusInt1ViewVISIBLEViewGONE);
            this.tick2.setVisibility(groupVMMuteStatusInt2ViewVISIBLEViewGONE);
            this.tick3.setVisibility(groupVMMuteStatusInt3ViewVISIBLEViewGONE);
            this.tick4.setVisibility(groupVMMuteStatusInt4ViewVISIBLEViewGONE);
            this.tick5.setVisibility(groupVMMuteStatusInt5ViewVISIBLEViewGONE);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the number given to each listener at construction; ids outside 1 to 5 do
        // nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // GroupVM
                io.openim.android.ouicore.vm.GroupVM gROUPVM = mGroupVM;
                // GroupVM != null
                boolean gROUPVMJavaLangObjectNull = false;



                gROUPVMJavaLangObjectNull = (gROUPVM) != (null);
                if (gROUPVMJavaLangObjectNull) {


                    // Clicks with no model set are dropped silently; otherwise the option number
                    // goes to the view model, which is expected to update muteStatus and drive the
                    // ticks.
                    gROUPVM.selectMute(1);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // GroupVM != null
                boolean gROUPVMJavaLangObjectNull = false;
                // GroupVM
                io.openim.android.ouicore.vm.GroupVM gROUPVM = mGroupVM;


                gROUPVMJavaLangObjectNull = (gROUPVM) != (null);
                if (gROUPVMJavaLangObjectNull) {


                    gROUPVM.selectMute(2);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // GroupVM != null
                boolean gROUPVMJavaLangObjectNull = false;
                // GroupVM
                io.openim.android.ouicore.vm.GroupVM gROUPVM = mGroupVM;


                gROUPVMJavaLangObjectNull = (gROUPVM) != (null);
                if (gROUPVMJavaLangObjectNull) {


                    gROUPVM.selectMute(3);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // GroupVM != null
                boolean gROUPVMJavaLangObjectNull = false;
                // GroupVM
                io.openim.android.ouicore.vm.GroupVM gROUPVM = mGroupVM;


                gROUPVMJavaLangObjectNull = (gROUPVM) != (null);
                if (gROUPVMJavaLangObjectNull) {


                    gROUPVM.selectMute(4);
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                // GroupVM
                io.openim.android.ouicore.vm.GroupVM gROUPVM = mGroupVM;
                // GroupVM != null
                boolean gROUPVMJavaLangObjectNull = false;



                gROUPVMJavaLangObjectNull = (gROUPVM) != (null);
                if (gROUPVMJavaLangObjectNull) {


                    // The cancel row passes 5, the same value that makes tick5 visible.
                    gROUPVM.selectMute(5);
                }
                break;
            }
        }
    }
}
