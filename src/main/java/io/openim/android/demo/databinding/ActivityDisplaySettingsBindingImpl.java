/*
 * Builds the concrete binding for activity_display_settings. One pass of mapBindings over the
 * inflated tree fills twenty-two slots: two tagged containers at 0 and 1, and twenty views found
 * by id. The private constructor hands them to the parent in its own parameter order. The layout
 * has no variables or observable fields, so invalidateAll only sets a single dirty bit and
 * requests a rebind. executeBindings clears that bit without touching any view, and
 * hasPendingBindings reflects whether the clear has run.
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

public class ActivityDisplaySettingsBindingImpl extends ActivityDisplaySettingsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Id-to-slot table for mapBindings. Slot 2 is the back include and slots 3 to 21 hold the
        // remaining views, while 0 and 1 stay reserved for the tagged containers.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.back, 2);
        sViewsWithIds.put(R.id.themeSystem, 3);
        sViewsWithIds.put(R.id.themeLight, 4);
        sViewsWithIds.put(R.id.themeDark, 5);
        sViewsWithIds.put(R.id.previewSurface, 6);
        sViewsWithIds.put(R.id.previewAvatar, 7);
        sViewsWithIds.put(R.id.previewBubble, 8);
        sViewsWithIds.put(R.id.previewName, 9);
        sViewsWithIds.put(R.id.previewMessage, 10);
        sViewsWithIds.put(R.id.previewAction, 11);
        sViewsWithIds.put(R.id.fontSmall, 12);
        sViewsWithIds.put(R.id.fontSmaller, 13);
        sViewsWithIds.put(R.id.fontStandard, 14);
        sViewsWithIds.put(R.id.fontLarge, 15);
        sViewsWithIds.put(R.id.interfaceSmall, 16);
        sViewsWithIds.put(R.id.interfaceSmaller, 17);
        sViewsWithIds.put(R.id.interfaceStandard, 18);
        sViewsWithIds.put(R.id.interfaceLarge, 19);
        sViewsWithIds.put(R.id.applyAction, 20);
        sViewsWithIds.put(R.id.resetAction, 21);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;

    public ActivityDisplaySettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 22 is the slot count, one more than the highest slot, 21, which is assigned to
        // resetAction.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private ActivityDisplaySettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Alphabetical parameter order means slots are taken out of sequence: applyAction comes
        // first from bindings[20], and themeSystem comes last from bindings[3].
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[20]
            , bindings[2] != null ? ViewBackBinding.bind((View) bindings[2]) : null
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        // Clearing the tag removes the marker mapBindings used to find this container.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Ties this binding to root so DataBindingUtil lookups on that view return it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit stands for everything, since there is no variable that needs its own
                // flag.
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
            // There are no expressions to evaluate, so resetting the flags is the whole rebind.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
