/*
 * Binds item_audit_group_chip, a layout whose root is itself a TextView with no bound children, so
 * the binding holds only that root. inflate creates it detached, optionally adds it to parent, and
 * bind wraps it.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.openim.android.demo.R;

public final class ItemAuditGroupChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemAuditGroupChipBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAuditGroupChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAuditGroupChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_audit_group_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAuditGroupChipBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, the only checks are this null test and the TextView cast
    // below, which throws ClassCastException for any other root type.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAuditGroupChipBinding((TextView) rootView);
  }
}
