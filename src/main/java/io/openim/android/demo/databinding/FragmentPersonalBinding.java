/*
 * Binds the fragment_personal layout, whose root is a ScrollView, to twenty-two typed descendant
 * fields so screen code can read and wire them without findViewById. Both inflate overloads create
 * the tree detached and hand its root to bind. bind looks up each id in alphabetical order. It
 * either constructs the binding with every view found or throws a NullPointerException naming the
 * first absent id. Most fields are LinearLayouts; the rest are an AvatarImage, a call capsule
 * view, two ImageViews, three TextViews, an AppCompatTextView and one plain View.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

public final class FragmentPersonalBinding implements ViewBinding {
  /**
   * Declared as ScrollView so getRoot returns that type; bind casts the root to it, so the
   * layout's top element must be a ScrollView or a subclass.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout aboutLy;

  @NonNull
  public final LinearLayout accountSecurity;

  @NonNull
  public final LinearLayout accountSetting;

  /**
   * AvatarImage comes from io.openim.android.ouicore.widget; the layout must use that class or a
   * subclass under this id, since bind's assignment casts the found view.
   */
  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout callHistoryLy;

  /**
   * Typed as plain View, so any widget class under this id satisfies bind; only View methods are
   * reachable through this field.
   */
  @NonNull
  public final View customerServiceDivider;

  @NonNull
  public final LinearLayout customerServiceTools;

  @NonNull
  public final LinearLayout deviceManagement;

  @NonNull
  public final LinearLayout displaySetting;

  @NonNull
  public final LinearLayout favoritesLy;

  @NonNull
  public final LinearLayout feedbackLy;

  @NonNull
  public final LinearLayout languageSetting;

  @NonNull
  public final TextView languageValue;

  @NonNull
  public final LinearLayout messageNotification;

  @NonNull
  public final LinearLayout myReportsLy;

  @NonNull
  public final TextView name;

  @NonNull
  public final OngoingCallCapsuleView ongoingCallCapsule;

  @NonNull
  public final TextView profileBadge;

  @NonNull
  public final LinearLayout profileCard;

  @NonNull
  public final ImageView qrAction;

  @NonNull
  public final ImageView scanAction;

  /**
   * Declared as AppCompatTextView rather than TextView, so the element found under this id must be
   * an AppCompatTextView or a subclass.
   */
  @NonNull
  public final AppCompatTextView userIdLy;

  /**
   * Takes the twenty-two views in the same order bind passes them. Adding a view means editing the
   * field list, this signature and the bind call together.
   */
  private FragmentPersonalBinding(@NonNull ScrollView rootView, @NonNull LinearLayout aboutLy,
      @NonNull LinearLayout accountSecurity, @NonNull LinearLayout accountSetting,
      @NonNull AvatarImage avatar, @NonNull LinearLayout callHistoryLy,
      @NonNull View customerServiceDivider, @NonNull LinearLayout customerServiceTools,
      @NonNull LinearLayout deviceManagement, @NonNull LinearLayout displaySetting,
      @NonNull LinearLayout favoritesLy, @NonNull LinearLayout feedbackLy,
      @NonNull LinearLayout languageSetting, @NonNull TextView languageValue,
      @NonNull LinearLayout messageNotification, @NonNull LinearLayout myReportsLy,
      @NonNull TextView name, @NonNull OngoingCallCapsuleView ongoingCallCapsule,
      @NonNull TextView profileBadge, @NonNull LinearLayout profileCard, @NonNull ImageView qrAction,
      @NonNull ImageView scanAction, @NonNull AppCompatTextView userIdLy) {
    this.rootView = rootView;
    this.aboutLy = aboutLy;
    this.accountSecurity = accountSecurity;
    this.accountSetting = accountSetting;
    this.avatar = avatar;
    this.callHistoryLy = callHistoryLy;
    this.customerServiceDivider = customerServiceDivider;
    this.customerServiceTools = customerServiceTools;
    this.deviceManagement = deviceManagement;
    this.displaySetting = displaySetting;
    this.favoritesLy = favoritesLy;
    this.feedbackLy = feedbackLy;
    this.languageSetting = languageSetting;
    this.languageValue = languageValue;
    this.messageNotification = messageNotification;
    this.myReportsLy = myReportsLy;
    this.name = name;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.profileBadge = profileBadge;
    this.profileCard = profileCard;
    this.qrAction = qrAction;
    this.scanAction = scanAction;
    this.userIdLy = userIdLy;
  }

  /**
   * Returns the stored ScrollView; the covariant return type lets callers use ScrollView methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPersonalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPersonalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the call returns the ScrollView and not parent. The
    // optional addView then attaches it, which needs a non-null parent whenever attachToParent is
    // true. The single-argument overload passes null and false, giving a root with no parent
    // layout params.
    View root = inflater.inflate(R.layout.fragment_personal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPersonalBinding bind(@NonNull View rootView) {
    // The first missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in id order and stop at the first null. For a layout lacking both avatar and
      // name, id is left at R.id.avatar and only that name appears in the error.
      id = R.id.aboutLy;
      LinearLayout aboutLy = ViewBindings.findChildViewById(rootView, id);
      if (aboutLy == null) {
        break missingId;
      }

      id = R.id.accountSecurity;
      LinearLayout accountSecurity = ViewBindings.findChildViewById(rootView, id);
      if (accountSecurity == null) {
        break missingId;
      }

      id = R.id.accountSetting;
      LinearLayout accountSetting = ViewBindings.findChildViewById(rootView, id);
      if (accountSetting == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.callHistoryLy;
      LinearLayout callHistoryLy = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryLy == null) {
        break missingId;
      }

      id = R.id.customerServiceDivider;
      // Any view class passes this lookup, but the id must still be present under the root or bind
      // throws.
      View customerServiceDivider = ViewBindings.findChildViewById(rootView, id);
      if (customerServiceDivider == null) {
        break missingId;
      }

      id = R.id.customerServiceTools;
      LinearLayout customerServiceTools = ViewBindings.findChildViewById(rootView, id);
      if (customerServiceTools == null) {
        break missingId;
      }

      id = R.id.deviceManagement;
      LinearLayout deviceManagement = ViewBindings.findChildViewById(rootView, id);
      if (deviceManagement == null) {
        break missingId;
      }

      id = R.id.displaySetting;
      LinearLayout displaySetting = ViewBindings.findChildViewById(rootView, id);
      if (displaySetting == null) {
        break missingId;
      }

      id = R.id.favoritesLy;
      LinearLayout favoritesLy = ViewBindings.findChildViewById(rootView, id);
      if (favoritesLy == null) {
        break missingId;
      }

      id = R.id.feedbackLy;
      LinearLayout feedbackLy = ViewBindings.findChildViewById(rootView, id);
      if (feedbackLy == null) {
        break missingId;
      }

      id = R.id.languageSetting;
      LinearLayout languageSetting = ViewBindings.findChildViewById(rootView, id);
      if (languageSetting == null) {
        break missingId;
      }

      id = R.id.languageValue;
      TextView languageValue = ViewBindings.findChildViewById(rootView, id);
      if (languageValue == null) {
        break missingId;
      }

      id = R.id.messageNotification;
      LinearLayout messageNotification = ViewBindings.findChildViewById(rootView, id);
      if (messageNotification == null) {
        break missingId;
      }

      id = R.id.myReportsLy;
      LinearLayout myReportsLy = ViewBindings.findChildViewById(rootView, id);
      if (myReportsLy == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.ongoingCallCapsule;
      // Custom view looked up like the platform ones; the assignment casts the result, so a
      // different class under this id throws ClassCastException rather than the missing-view
      // error.
      OngoingCallCapsuleView ongoingCallCapsule = ViewBindings.findChildViewById(rootView, id);
      if (ongoingCallCapsule == null) {
        break missingId;
      }

      id = R.id.profileBadge;
      TextView profileBadge = ViewBindings.findChildViewById(rootView, id);
      if (profileBadge == null) {
        break missingId;
      }

      id = R.id.profileCard;
      LinearLayout profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.qrAction;
      ImageView qrAction = ViewBindings.findChildViewById(rootView, id);
      if (qrAction == null) {
        break missingId;
      }

      id = R.id.scanAction;
      ImageView scanAction = ViewBindings.findChildViewById(rootView, id);
      if (scanAction == null) {
        break missingId;
      }

      id = R.id.userIdLy;
      AppCompatTextView userIdLy = ViewBindings.findChildViewById(rootView, id);
      if (userIdLy == null) {
        break missingId;
      }

      // Runs only after all twenty-two lookups succeed; the ScrollView cast is the last check and
      // fails with ClassCastException for any other root type.
      return new FragmentPersonalBinding((ScrollView) rootView, aboutLy, accountSecurity,
          accountSetting, avatar, callHistoryLy, customerServiceDivider, customerServiceTools,
          deviceManagement, displaySetting, favoritesLy, feedbackLy, languageSetting, languageValue,
          messageNotification, myReportsLy, name, ongoingCallCapsule, profileBadge, profileCard,
          qrAction, scanAction, userIdLy);
    }
    // Reached only by break; getResourceName converts the last assigned id into its
    // package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
