/*
 * Keeps the create-group form and a GroupVM in two-way sync. executeBindings copies the model's
 * groupName and groupIntroduction State values into the two EditTexts and enables submit only when
 * the name is non-empty, while two inverse listeners copy typed text back into those States. A
 * long of dirty bits records what changed (setGroupVM, a State update, or invalidateAll) and
 * decides which parts the next pass refreshes. The States are observed as local fields 0 and 1, so
 * their updates return through onFieldChange, set a bit and request another pass.
 */
package io.openim.android.ouigroup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.databinding.ViewBackBinding;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouigroup.BR;
import io.openim.android.ouigroup.R;

public class ActivityCreateGroupBindingImpl extends ActivityCreateGroupBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Views reached by id are placed at indexes 6 to 11 of the bindings array; indexes 0 to 5 hold
    // the tagged views and the included back bar that mapBindings fills.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.avatarEdit, 6);
    sViewsWithIds.put(R.id.groupNameCounter, 7);
    sViewsWithIds.put(R.id.groupIntroductionCounter, 8);
    sViewsWithIds.put(R.id.channelMode, 9);
    sViewsWithIds.put(R.id.channelModeRead, 10);
    sViewsWithIds.put(R.id.channelModeSearch, 11);
  }
  // views
  @NonNull
  private final LinearLayout mboundView0;
  @NonNull
  private final RelativeLayout mboundView1;
  @Nullable
  private final ViewBackBinding mboundView11;
  /**
   * Bits: 0x1 groupName State changed, 0x2 groupIntroduction State changed, 0x4 GroupVM replaced,
   * 0x8 full refresh; the constructor's invalidateAll replaces this all-ones start with 0x8.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;
  // Inverse Binding Event Handlers
  private InverseBindingListener groupIntroductionandroidTextAttrChanged = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of GroupVM.groupIntroduction.getValue()
      //         is GroupVM.groupIntroduction.setValue((java.lang.String) callbackArg_0)
      String callbackArg_0 = TextViewBindingAdapter.getTextString(groupIntroduction);
      // localize variables for thread safety
      // GroupVM != null
      io.openim.android.ouicore.vm.GroupVM groupVM = mGroupVM;
      // GroupVM.groupIntroduction
      State<java.lang.String> groupVMGroupIntroduction = null;
      // GroupVM != null
      boolean groupVMJavaLangObjectNull = false;

      // With no model yet, or no groupIntroduction State, the typed text is dropped rather than
      // stored.
      groupVMJavaLangObjectNull = (groupVM) != (null);
      if (groupVMJavaLangObjectNull) {
        groupVMGroupIntroduction = groupVM.groupIntroduction;
        if (groupVMGroupIntroduction != null) {
          groupVMGroupIntroduction.setValue(callbackArg_0);
        }
      }
    }
  };
  private InverseBindingListener groupNameandroidTextAttrChanged = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of GroupVM.groupName.getValue()
      //         is GroupVM.groupName.setValue((java.lang.String) callbackArg_0)
      String callbackArg_0 = TextViewBindingAdapter.getTextString(groupName);
      // localize variables for thread safety
      // GroupVM != null
      io.openim.android.ouicore.vm.GroupVM groupVM = mGroupVM;
      // GroupVM.groupName
      State<java.lang.String> groupVMGroupName = null;
      // GroupVM != null
      boolean groupVMJavaLangObjectNull = false;

      groupVMJavaLangObjectNull = (groupVM) != (null);
      if (groupVMJavaLangObjectNull) {
        groupVMGroupName = groupVM.groupName;
        if (groupVMGroupName != null) {
          groupVMGroupName.setValue(callbackArg_0);
        }
      }
    }
  };
  // End Inverse Binding Event Handlers

  public ActivityCreateGroupBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 12 slots cover the six tagged views at 0 to 5 and the six id views at 6 to 11.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }
  private ActivityCreateGroupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Local field count 2 matches the two observed States handled in onFieldChange.
    super(bindingComponent, root, 2
        , (AvatarImage) bindings[6]
        , (RadioGroup) bindings[9]
        , (RadioButton) bindings[10]
        , (RadioButton) bindings[11]
        , (EditText) bindings[3]
        , (TextView) bindings[8]
        , (EditText) bindings[2]
        , (TextView) bindings[7]
        , (Button) bindings[4]
        );
    this.groupIntroduction.setTag(null);
    this.groupName.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
    this.mboundView1.setTag(null);
    // The back-bar include is bound only when mapBindings found its view.
    this.mboundView11 = bindings[5] != null ? io.openim.android.ouicore.databinding.ViewBackBinding.bind((android.view.View) bindings[5]) : null;
    this.submit.setTag(null);
    setRootTag(root);
    // Sets the 0x8 bit and schedules the first binding pass, which also attaches the text
    // watchers.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x8L;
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
    // Returns false for any id other than BR.GroupVM, so the caller knows the variable was not
    // taken.
    boolean variableSet = true;
    if (BR.GroupVM == variableId) {
      // localize variables for thread safety
      // GroupVM
      io.openim.android.ouicore.vm.GroupVM groupVM = (io.openim.android.ouicore.vm.GroupVM) variable;
      // GroupVM
      setGroupVM(groupVM);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setGroupVM(@Nullable GroupVM GroupVM) {
    this.mGroupVM = GroupVM;
    synchronized(this) {
        // Marks only the model bit; notifyPropertyChanged then alerts observers of this binding,
        // and requestRebind schedules the pass rather than running it now.
        mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.GroupVM);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeGroupVMGroupName((io.openim.android.ouicore.base.vm.State<java.lang.String>) object, fieldId);
      case 1 :
        return onChangeGroupVMGroupIntroduction((io.openim.android.ouicore.base.vm.State<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeGroupVMGroupName(io.openim.android.ouicore.base.vm.State<java.lang.String> GroupVMGroupName, int fieldId) {
    // Only a whole-value notice (BR._all) counts; other field ids are ignored and trigger no
    // rebind.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeGroupVMGroupIntroduction(io.openim.android.ouicore.base.vm.State<java.lang.String> GroupVMGroupIntroduction, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Flags are copied and cleared under the lock, so a change arriving during this pass sets
      // fresh bits and triggers another pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    State<java.lang.String> groupVMGroupName = null;
    State<java.lang.String> groupVMGroupIntroduction = null;
    java.lang.String groupVMGroupNameGetValue = null;
    java.lang.String groupVMGroupIntroductionGetValue = null;
    boolean groupVMGroupNameJavaLangStringEmpty = false;
    boolean groupVMGroupNameJavaLangStringEmptyInt0Boolean0 = false;

    // GroupVM
    io.openim.android.ouicore.vm.GroupVM groupVM = mGroupVM;

    if ((dirtyFlags & 0xfL) != 0) {
        // 0xd is 0x1|0x4|0x8: the name is reread when its State changed, the model changed or a
        // full refresh is due.
        if ((dirtyFlags & 0xdL) != 0) {
            if (groupVM != null) {
                // read GroupVM.groupName
                groupVMGroupName = groupVM.groupName;
            }
            // Re-registers observation of local field 0 on the current State, moving it off a
            // previous model's State; a null State leaves nothing observed.
            updateLiveDataRegistration(0, groupVMGroupName);

            if (groupVMGroupName != null) {
                // read GroupVM.groupName.getValue()
                groupVMGroupNameGetValue = groupVMGroupName.getValue();
            }

            // read GroupVM.groupName.getValue() is null or empty
            groupVMGroupNameJavaLangStringEmpty = groupVMGroupNameGetValue == null || groupVMGroupNameGetValue.length() == 0;
            if(groupVMGroupNameJavaLangStringEmpty) {
                    dirtyFlags |= 0x20L;
            }
            else {
                    dirtyFlags |= 0x10L;
            }
            // Submit is enabled exactly when the name is non-null and non-empty: null or "" gives
            // false, "Team" gives true.
            groupVMGroupNameJavaLangStringEmptyInt0Boolean0 = !groupVMGroupNameJavaLangStringEmpty;
        }
        // 0xe is 0x2|0x4|0x8, the introduction counterpart of the name mask.
        if ((dirtyFlags & 0xeL) != 0) {
            if (groupVM != null) {
                // read GroupVM.groupIntroduction
                groupVMGroupIntroduction = groupVM.groupIntroduction;
            }
            updateLiveDataRegistration(1, groupVMGroupIntroduction);

            if (groupVMGroupIntroduction != null) {
                // read GroupVM.groupIntroduction.getValue()
                groupVMGroupIntroductionGetValue = groupVMGroupIntroduction.getValue();
            }
        }
    }
    if ((dirtyFlags & 0xeL) != 0) {
        // TextViewBindingAdapter.setText skips text equal to what the view already shows, which
        // keeps the inverse listener's write-back from looping through this pass.
        TextViewBindingAdapter.setText(this.groupIntroduction, groupVMGroupIntroductionGetValue);
    }
    // Watchers are attached only on a full refresh, so they are installed once rather than on
    // every model update.
    if ((dirtyFlags & 0x8L) != 0) {
        TextViewBindingAdapter.setTextWatcher(this.groupIntroduction, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, groupIntroductionandroidTextAttrChanged);
        TextViewBindingAdapter.setTextWatcher(this.groupName, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, groupNameandroidTextAttrChanged);
    }
    if ((dirtyFlags & 0xdL) != 0) {
        TextViewBindingAdapter.setText(this.groupName, groupVMGroupNameGetValue);
        this.submit.setEnabled(groupVMGroupNameJavaLangStringEmptyInt0Boolean0);
    }
  }
}
