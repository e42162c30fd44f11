package io.openim.android.ouicore.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.R;

/**
 * Has no variables: it only maps the root and the views with ids, and executeBindings updates
 * nothing.
 */
public class ActivityAmapLocationBindingImpl extends ActivityAmapLocationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, so mapBindings is asked for 22 slots, 0 to 21. The
        // included title-bar back button (slot 1) is found by its include id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.back, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.mapPane, 3);
        sViewsWithIds.put(R.id.mapView, 4);
        sViewsWithIds.put(R.id.centerTarget, 5);
        sViewsWithIds.put(R.id.locationPlaceholder, 6);
        sViewsWithIds.put(R.id.locationProgress, 7);
        sViewsWithIds.put(R.id.locationStatusTitle, 8);
        sViewsWithIds.put(R.id.locationStatusDetail, 9);
        sViewsWithIds.put(R.id.locationRetry, 10);
        sViewsWithIds.put(R.id.locationManual, 11);
        sViewsWithIds.put(R.id.sheetDrag, 12);
        sViewsWithIds.put(R.id.searchCard, 13);
        sViewsWithIds.put(R.id.searchInput, 14);
        sViewsWithIds.put(R.id.searchClear, 15);
        sViewsWithIds.put(R.id.selectionCard, 16);
        sViewsWithIds.put(R.id.selectionRow, 17);
        sViewsWithIds.put(R.id.selectionTitle, 18);
        sViewsWithIds.put(R.id.selectionCoordinate, 19);
        sViewsWithIds.put(R.id.selectedCheck, 20);
        sViewsWithIds.put(R.id.locationAction, 21);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;

    public ActivityAmapLocationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private ActivityAmapLocationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base-class parameter order (alphabetical), not slot order.
        super(bindingComponent, root, 0
            , bindings[1] != null ? ViewBackBinding.bind((View) bindings[1]) : null
            , (ImageView) bindings[5]
            , (TextView) bindings[21]
            , (TextView) bindings[11]
            , (LinearLayout) bindings[6]
            , (ProgressBar) bindings[7]
            , (TextView) bindings[10]
            , (TextView) bindings[9]
            , (TextView) bindings[8]
            , (FrameLayout) bindings[3]
            , (FrameLayout) bindings[4]
            , (LinearLayout) bindings[13]
            , (ImageView) bindings[15]
            , (EditText) bindings[14]
            , (ImageView) bindings[20]
            , (LinearLayout) bindings[16]
            , (TextView) bindings[19]
            , (LinearLayout) bindings[17]
            , (TextView) bindings[18]
            , (View) bindings[12]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's layout tag before setRootTag stores this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // The layout declares no variables.
        return false;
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
