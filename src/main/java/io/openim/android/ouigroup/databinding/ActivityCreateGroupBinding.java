/*
 * Declares the typed view fields and the GroupVM variable of the activity_create_group layout,
 * leaving change tracking to the concrete subclass that implements setGroupVM. Callers get an
 * instance through inflate, which builds the view tree from the layout, or through bind, which
 * wraps an already inflated view. Every path ends in the library's inflateInternal or bind with
 * the same layout id and casts the result.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouigroup.R;

public abstract class ActivityCreateGroupBinding extends ViewDataBinding {
  @NonNull
  public final AvatarImage avatarEdit;

  @NonNull
  public final RadioGroup channelMode;

  @NonNull
  public final RadioButton channelModeRead;

  @NonNull
  public final RadioButton channelModeSearch;

  @NonNull
  public final EditText groupIntroduction;

  @NonNull
  public final TextView groupIntroductionCounter;

  @NonNull
  public final EditText groupName;

  @NonNull
  public final TextView groupNameCounter;

  @NonNull
  public final Button submit;

  /**
   * Current view model: the subclass's setGroupVM stores it here and getGroupVM returns it, so it
   * is null until a model is set.
   */
  @Bindable
  protected GroupVM mGroupVM;

  /**
   * Receives views already located by the subclass and stores them once; _localFieldCount tells
   * the base class how many observable fields the subclass will register.
   */
  protected ActivityCreateGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AvatarImage avatarEdit, RadioGroup channelMode, RadioButton channelModeRead,
      RadioButton channelModeSearch, EditText groupIntroduction, TextView groupIntroductionCounter,
      EditText groupName, TextView groupNameCounter, Button submit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarEdit = avatarEdit;
    this.channelMode = channelMode;
    this.channelModeRead = channelModeRead;
    this.channelModeSearch = channelModeSearch;
    this.groupIntroduction = groupIntroduction;
    this.groupIntroductionCounter = groupIntroductionCounter;
    this.groupName = groupName;
    this.groupNameCounter = groupNameCounter;
    this.submit = submit;
  }

  /**
   * Implemented by the subclass, which also marks its state dirty so the next binding pass rereads
   * the model.
   */
  public abstract void setGroupVM(@Nullable GroupVM groupVM);

  @Nullable
  public GroupVM getGroupVM() {
    return mGroupVM;
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default binding component; with attachToRoot false the parent only
    // supplies layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCreateGroupBinding>inflateInternal(inflater, R.layout.activity_create_group, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is not attached anywhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCreateGroupBinding>inflateInternal(inflater, R.layout.activity_create_group, null, false, component);
  }

  public static ActivityCreateGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCreateGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on view having been inflated from activity_create_group, the layout id bind
    // looks the binding up by.
    return (ActivityCreateGroupBinding)bind(component, view, R.layout.activity_create_group);
  }
}
