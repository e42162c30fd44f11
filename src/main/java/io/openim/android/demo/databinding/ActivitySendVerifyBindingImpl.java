package io.openim.android.demo.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import io.openim.android.demo.R;
import io.openim.android.ouicore.BR;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.databinding.ViewBackBinding;
import io.openim.android.ouicore.vm.SearchVM;

/**
 * The greeting field is bound two-way to SearchVM.hail. Dirty bits: 0x1 means the hail state
 * changed, 0x2 means SearchVM was replaced and 0x4 means a full rebind.
 */
public class ActivitySendVerifyBindingImpl extends ActivitySendVerifyBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Slot 0 is the root; the views are reached by id.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.back, 1);
    sViewsWithIds.put(R.id.hail, 2);
    sViewsWithIds.put(R.id.pageTitle, 3);
    sViewsWithIds.put(R.id.send, 4);
  }
  // views
  @NonNull
  private final LinearLayout mboundView0;
  private long mDirtyFlags = 0xffffffffffffffffL;
  // Inverse Binding Event Handlers
  private InverseBindingListener hailandroidTextAttrChanged = new InverseBindingListener() {
    // Copies the typed greeting into SearchVM.hail; nothing while SearchVM is null.
    @Override
    public void onChange() {
      String callbackArg_0 = TextViewBindingAdapter.getTextString(hail);
      SearchVM searchVM = mSearchVM;
      if (searchVM != null && searchVM.hail != null) {
        searchVM.hail.setValue(callbackArg_0);
      }
    }
  };

  public ActivitySendVerifyBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private ActivitySendVerifyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 1 observed field: SearchVM.hail in slot 0.
    super(bindingComponent, root, 1
        , (bindings[1] != null) ? ViewBackBinding.bind((View) bindings[1]) : null
        , (EditText) bindings[2]
        , (TextView) bindings[3]
        , (Button) bindings[4]
        );
    this.hail.setTag(null);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x4L;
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
    boolean variableSet = true;
    if (BR.SearchVM == variableId) {
      setSearchVM((SearchVM) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setSearchVM(@Nullable SearchVM SearchVM) {
    this.mSearchVM = SearchVM;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.SearchVM);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    if (localFieldId == 0 && fieldId == BR._all) {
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
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    State<String> searchVMHail = null;
    String searchVMHailGetValue = null;
    SearchVM searchVM = mSearchVM;

    if ((dirtyFlags & 0x7L) != 0) {
        if (searchVM != null) {
            searchVMHail = searchVM.hail;
        }
        updateLiveDataRegistration(0, searchVMHail);
        if (searchVMHail != null) {
            searchVMHailGetValue = searchVMHail.getValue();
        }
        TextViewBindingAdapter.setText(this.hail, searchVMHailGetValue);
    }
    // The watcher is attached on a full rebind only.
    if ((dirtyFlags & 0x4L) != 0) {
        TextViewBindingAdapter.setTextWatcher(this.hail, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, hailandroidTextAttrChanged);
    }
  }
}
