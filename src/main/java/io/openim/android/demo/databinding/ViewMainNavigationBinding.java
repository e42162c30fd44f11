package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eightbitlab.com.blurview.BlurView;
import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBadgeBinding;

/**
 * View binding of R.layout.view_main_navigation, the main screen's bottom bar: four tab buttons on
 * a BlurView, the badges of the message, contact and audit tabs, and the audit tab's container.
 */
public final class ViewMainNavigationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewBadgeBinding auditBadge;

  @NonNull
  public final FrameLayout auditTabContainer;

  @NonNull
  public final ViewBadgeBinding contactDotBadge;

  @NonNull
  public final RadioButton men1;

  @NonNull
  public final RadioButton men2;

  @NonNull
  public final RadioButton men3;

  @NonNull
  public final RadioButton menAudit;

  @NonNull
  public final BlurView menuGroup;

  @NonNull
  public final ViewBadgeBinding messageBadge;

  private ViewMainNavigationBinding(@NonNull FrameLayout rootView,
      @NonNull ViewBadgeBinding auditBadge, @NonNull FrameLayout auditTabContainer,
      @NonNull ViewBadgeBinding contactDotBadge, @NonNull RadioButton men1,
      @NonNull RadioButton men2, @NonNull RadioButton men3, @NonNull RadioButton menAudit,
      @NonNull BlurView menuGroup, @NonNull ViewBadgeBinding messageBadge) {
    this.rootView = rootView;
    this.auditBadge = auditBadge;
    this.auditTabContainer = auditTabContainer;
    this.contactDotBadge = contactDotBadge;
    this.men1 = men1;
    this.men2 = men2;
    this.men3 = men3;
    this.menAudit = menAudit;
    this.menuGroup = menuGroup;
    this.messageBadge = messageBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMainNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMainNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_main_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMainNavigationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.auditBadge;
      View auditBadge = rootView.findViewById(id);
      if (auditBadge == null) {
        break missingId;
      }
      id = R.id.auditTabContainer;
      FrameLayout auditTabContainer = rootView.findViewById(id);
      if (auditTabContainer == null) {
        break missingId;
      }
      id = R.id.contactDotBadge;
      View contactDotBadge = rootView.findViewById(id);
      if (contactDotBadge == null) {
        break missingId;
      }
      id = R.id.men1;
      RadioButton men1 = rootView.findViewById(id);
      if (men1 == null) {
        break missingId;
      }
      id = R.id.men2;
      RadioButton men2 = rootView.findViewById(id);
      if (men2 == null) {
        break missingId;
      }
      id = R.id.men3;
      RadioButton men3 = rootView.findViewById(id);
      if (men3 == null) {
        break missingId;
      }
      id = R.id.menAudit;
      RadioButton menAudit = rootView.findViewById(id);
      if (menAudit == null) {
        break missingId;
      }
      id = R.id.menuGroup;
      BlurView menuGroup = rootView.findViewById(id);
      if (menuGroup == null) {
        break missingId;
      }
      id = R.id.messageBadge;
      View messageBadge = rootView.findViewById(id);
      if (messageBadge == null) {
        break missingId;
      }
      return new ViewMainNavigationBinding((FrameLayout) rootView,
          ViewBadgeBinding.bind(auditBadge), auditTabContainer,
          ViewBadgeBinding.bind(contactDotBadge), men1, men2, men3, menAudit, menuGroup,
          ViewBadgeBinding.bind(messageBadge));
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
