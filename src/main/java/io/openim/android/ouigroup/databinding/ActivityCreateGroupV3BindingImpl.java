/*
 * Finds the views of ActivityCreateGroupV3Binding and hands them to the base class: the two
 * InterceptLinearLayouts, the recent-contact container, the RecyclerView, and the included
 * selected-friends and dividing-line layouts. No model variables or observed fields exist here.
 * The dirty flag only records that the one-time binding pass is pending, and executeBindings
 * merely clears it.
 */
package io.openim.android.ouigroup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.databinding.ViewDividingLineBinding;
import io.openim.android.ouigroup.R;

public class ActivityCreateGroupV3BindingImpl extends ActivityCreateGroupV3Binding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Views reached by id occupy indexes 2 to 7; index 0 is the root LinearLayout and index 1 an
    // included dividing line that only this class keeps.
    sViewsWithIds.put(R.id.divider2, 2);
    sViewsWithIds.put(R.id.bottom, 3);
    sViewsWithIds.put(R.id.myFriends, 4);
    sViewsWithIds.put(R.id.group, 5);
    sViewsWithIds.put(R.id.recentContact, 6);
    sViewsWithIds.put(R.id.recyclerView, 7);
  }
  // views
  @NonNull
  private final LinearLayout mboundView01;
  @Nullable
  private final ViewDividingLineBinding mboundView0;
  private long mDirtyFlags = 0xffffffffffffffffL;

  public ActivityCreateGroupV3BindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Eight slots match indexes 0 to 7.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private ActivityCreateGroupV3BindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Local field count 0, since nothing here is observed; included layouts are wrapped with their
    // own bind only when mapBindings found their views.
    super(bindingComponent, root, 0
        , (android.view.View) bindings[3] != null ? io.openim.android.ouicore.databinding.LayoutSelectedFriendsBinding.bind((android.view.View) bindings[3]) : null
        , (android.view.View) bindings[2] != null ? io.openim.android.ouicore.databinding.ViewDividingLineBinding.bind((android.view.View) bindings[2]) : null
        , (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[5]
        , (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[4]
        , (android.widget.LinearLayout) bindings[6]
        , (androidx.recyclerview.widget.RecyclerView) bindings[7]
        );
    this.mboundView0 = bindings[1] != null ? ViewDividingLineBinding.bind((android.view.View) bindings[1]) : null;
    this.mboundView01 = (android.widget.LinearLayout) bindings[0];
    this.mboundView01.setTag(null);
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
      // Accepts any id and stores nothing, since this binding keeps no variable fields.
      return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Clearing the flags is the whole pass, after which hasPendingBindings returns false until
      // invalidateAll runs again.
      mDirtyFlags = 0;
    }
  }
}
