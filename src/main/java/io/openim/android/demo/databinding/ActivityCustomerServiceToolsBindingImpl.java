/*
 * Builds the concrete binding for activity_customer_service_tools. The constructor walks the
 * inflated tree once with mapBindings, collecting thirteen slots (two tagged containers plus
 * eleven views found by id), and hands them to the parent constructor. The layout has no variables
 * or expressions, so the dirty-flag cycle carries nothing: invalidateAll sets one bit and
 * schedules a rebind, executeBindings just clears the flags, and hasPendingBindings reports
 * whether that has happened yet.
 */
package io.openim.android.demo.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public class ActivityCustomerServiceToolsBindingImpl extends ActivityCustomerServiceToolsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots 0 and 1 belong to the two
        // tagged containers, so id slots begin at 2.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.back, 2);
        sViewsWithIds.put(R.id.contentScroll, 3);
        sViewsWithIds.put(R.id.firstContactSwitch, 4);
        sViewsWithIds.put(R.id.firstContactText, 5);
        sViewsWithIds.put(R.id.offlineSwitch, 6);
        sViewsWithIds.put(R.id.offlineText, 7);
        sViewsWithIds.put(R.id.cameraAccessSwitch, 8);
        sViewsWithIds.put(R.id.cooldownRow, 9);
        sViewsWithIds.put(R.id.cooldownValue, 10);
        sViewsWithIds.put(R.id.loadingState, 11);
        sViewsWithIds.put(R.id.saveAction, 12);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;

    public ActivityCustomerServiceToolsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the array length, covering slots 0 to 12, one past the highest slot assigned
        // above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivityCustomerServiceToolsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent wants alphabetical order, so slots are reshuffled here: cameraAccessSwitch
        // comes from bindings[8] and saveAction from bindings[12].
        super(bindingComponent, root, 0
            , bindings[2] != null ? ViewBackBinding.bind((View) bindings[2]) : null
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[8]
            , (android.widget.ScrollView) bindings[3]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[4]
            , (android.widget.EditText) bindings[5]
            , (android.widget.LinearLayout) bindings[11]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[6]
            , (android.widget.EditText) bindings[7]
            , (android.widget.TextView) bindings[12]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on root so a later DataBindingUtil.getBinding on that view returns
        // this instance instead of a new one.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit is enough because there are no variables that need separate flags.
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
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
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
