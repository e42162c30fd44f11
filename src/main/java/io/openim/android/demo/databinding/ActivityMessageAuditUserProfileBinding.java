/*
 * Gives the audit user profile screen typed access to its many views: text rows, an avatar, a
 * loading spinner, a mark switch and three included sections. Callers either inflate the layout or
 * pass an existing tree to bind, and both paths end in bind. bind looks up each required view in a
 * fixed order and wraps the included sections in their own binding classes. It builds the holder
 * only when every lookup succeeds, otherwise it throws naming the first missing id. The resulting
 * fields never change, so one instance stays valid for the life of the inflated tree.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ActivityMessageAuditUserProfileBinding implements ViewBinding {
  /**
   * Reachable only through getRoot(); it is the same object as the public root field below.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView account;

  @NonNull
  public final TextView accountBlockStatus;

  /**
   * This field and auditHistorySection hold bindings of included layouts, not views; the views
   * inside them are reached through those bindings' own fields.
   */
  @NonNull
  public final ViewAuditContactPolicyBinding auditContactContainer;

  @NonNull
  public final ViewAuditHistoryActionBinding auditHistorySection;

  @NonNull
  public final LinearLayout auditMarkContainer;

  @NonNull
  public final TextView auditMarkTitle;

  @NonNull
  public final AvatarImage avatar;

  /**
   * The same back-bar binding type the conversations screen uses, so both screens share one header
   * layout.
   */
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final TextView birthday;

  @NonNull
  public final TextView blockUser;

  @NonNull
  public final TextView gender;

  @NonNull
  public final TextView group;

  @NonNull
  public final TextView idValue;

  @NonNull
  public final TextView lastIP;

  @NonNull
  public final TextView lastIPRegion;

  @NonNull
  public final TextView lastSeen;

  @NonNull
  public final ProgressBar loading;

  /**
   * A SwitchMaterial rather than a plain view, so callers can read or set its checked state
   * directly.
   */
  @NonNull
  public final SwitchMaterial mark;

  @NonNull
  public final TextView markStatus;

  @NonNull
  public final TextView model;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView official;

  @NonNull
  public final TextView phone;

  @NonNull
  public final TextView pin;

  @NonNull
  public final TextView platform;

  @NonNull
  public final TextView region;

  /**
   * Never looked up by id: bind fills it with the same cast root view as rootView, so root and
   * getRoot() always return one object.
   */
  @NonNull
  public final LinearLayout root;

  /**
   * Private so that only bind can create instances, and bind calls it only after every lookup has
   * returned non-null, which keeps every field non-null.
   */
  private ActivityMessageAuditUserProfileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView account, @NonNull TextView accountBlockStatus,
      @NonNull ViewAuditContactPolicyBinding auditContactContainer,
      @NonNull ViewAuditHistoryActionBinding auditHistorySection,
      @NonNull LinearLayout auditMarkContainer, @NonNull TextView auditMarkTitle,
      @NonNull AvatarImage avatar, @NonNull ViewBackBinding back, @NonNull TextView birthday,
      @NonNull TextView blockUser, @NonNull TextView gender, @NonNull TextView group,
      @NonNull TextView idValue, @NonNull TextView lastIP, @NonNull TextView lastIPRegion,
      @NonNull TextView lastSeen, @NonNull ProgressBar loading, @NonNull SwitchMaterial mark,
      @NonNull TextView markStatus, @NonNull TextView model, @NonNull TextView name,
      @NonNull TextView official, @NonNull TextView phone, @NonNull TextView pin,
      @NonNull TextView platform, @NonNull TextView region, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.account = account;
    this.accountBlockStatus = accountBlockStatus;
    this.auditContactContainer = auditContactContainer;
    this.auditHistorySection = auditHistorySection;
    this.auditMarkContainer = auditMarkContainer;
    this.auditMarkTitle = auditMarkTitle;
    this.avatar = avatar;
    this.back = back;
    this.birthday = birthday;
    this.blockUser = blockUser;
    this.gender = gender;
    this.group = group;
    this.idValue = idValue;
    this.lastIP = lastIP;
    this.lastIPRegion = lastIPRegion;
    this.lastSeen = lastSeen;
    this.loading = loading;
    this.mark = mark;
    this.markStatus = markStatus;
    this.model = model;
    this.name = name;
    this.official = official;
    this.phone = phone;
    this.pin = pin;
    this.platform = platform;
    this.region = region;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageAuditUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing; with a null parent, LayoutInflater ignores the
    // root's layout_ attributes, so callers needing them should use the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageAuditUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build proper layout params without
    // attaching; the manual addView below then requires a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_message_audit_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageAuditUserProfileBinding bind(@NonNull View rootView) {
    // id is reassigned before every lookup, so after a break it names the view that was not found;
    // the labeled block replaces a chain of nested ifs with one shared error path.
    int id;
    missingId: {
      id = R.id.account;
      // findChildViewById searches the root's descendants, not the root itself, which is why the
      // root is cast rather than looked up.
      TextView account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.accountBlockStatus;
      TextView accountBlockStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountBlockStatus == null) {
        break missingId;
      }

      id = R.id.auditContactContainer;
      View auditContactContainer = ViewBindings.findChildViewById(rootView, id);
      if (auditContactContainer == null) {
        break missingId;
      }
      // Included sections are bound as soon as their container is found; whatever that binding's
      // bind checks happens here, before the remaining lookups run.
      ViewAuditContactPolicyBinding auditContactContainerBinding = ViewAuditContactPolicyBinding.bind(auditContactContainer);

      id = R.id.auditHistorySection;
      View auditHistorySection = ViewBindings.findChildViewById(rootView, id);
      if (auditHistorySection == null) {
        break missingId;
      }
      ViewAuditHistoryActionBinding auditHistorySectionBinding = ViewAuditHistoryActionBinding.bind(auditHistorySection);

      id = R.id.auditMarkContainer;
      LinearLayout auditMarkContainer = ViewBindings.findChildViewById(rootView, id);
      if (auditMarkContainer == null) {
        break missingId;
      }

      id = R.id.auditMarkTitle;
      TextView auditMarkTitle = ViewBindings.findChildViewById(rootView, id);
      if (auditMarkTitle == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.back;
      View back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }
      // As with the other included sections, the raw back view is kept only long enough to wrap it
      // in its binding.
      ViewBackBinding backBinding = ViewBackBinding.bind(back);

      id = R.id.birthday;
      TextView birthday = ViewBindings.findChildViewById(rootView, id);
      if (birthday == null) {
        break missingId;
      }

      id = R.id.blockUser;
      TextView blockUser = ViewBindings.findChildViewById(rootView, id);
      if (blockUser == null) {
        break missingId;
      }

      id = R.id.gender;
      TextView gender = ViewBindings.findChildViewById(rootView, id);
      if (gender == null) {
        break missingId;
      }

      id = R.id.group;
      TextView group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.idValue;
      TextView idValue = ViewBindings.findChildViewById(rootView, id);
      if (idValue == null) {
        break missingId;
      }

      id = R.id.lastIP;
      TextView lastIP = ViewBindings.findChildViewById(rootView, id);
      if (lastIP == null) {
        break missingId;
      }

      id = R.id.lastIPRegion;
      TextView lastIPRegion = ViewBindings.findChildViewById(rootView, id);
      if (lastIPRegion == null) {
        break missingId;
      }

      id = R.id.lastSeen;
      TextView lastSeen = ViewBindings.findChildViewById(rootView, id);
      if (lastSeen == null) {
        break missingId;
      }

      id = R.id.loading;
      // Found like the text rows; bind does not inspect its visibility or progress.
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.mark;
      SwitchMaterial mark = ViewBindings.findChildViewById(rootView, id);
      if (mark == null) {
        break missingId;
      }

      id = R.id.markStatus;
      TextView markStatus = ViewBindings.findChildViewById(rootView, id);
      if (markStatus == null) {
        break missingId;
      }

      id = R.id.model;
      TextView model = ViewBindings.findChildViewById(rootView, id);
      if (model == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.official;
      TextView official = ViewBindings.findChildViewById(rootView, id);
      if (official == null) {
        break missingId;
      }

      id = R.id.phone;
      TextView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.pin;
      TextView pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.platform;
      TextView platform = ViewBindings.findChildViewById(rootView, id);
      if (platform == null) {
        break missingId;
      }

      id = R.id.region;
      TextView region = ViewBindings.findChildViewById(rootView, id);
      if (region == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout; any other type fails here with
      // ClassCastException, after all lookups have succeeded.
      LinearLayout root = (LinearLayout) rootView;

      return new ActivityMessageAuditUserProfileBinding((LinearLayout) rootView, account,
          accountBlockStatus, auditContactContainerBinding, auditHistorySectionBinding,
          auditMarkContainer, auditMarkTitle, avatar, backBinding, birthday, blockUser,
          gender, group, idValue, lastIP, lastIPRegion, lastSeen, loading, mark, markStatus,
          model, name, official, phone, pin, platform, region, root);
    }
    // getResourceName turns the numeric id into its full resource name; for example, if avatar
    // were absent, the message would end in id/avatar, because avatar was the id being looked up
    // when the loop broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
