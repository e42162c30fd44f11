package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

/**
 * Holds the views of the call history page: the All/Missed filter tabs with their highlight backgrounds, the clear action, the list and the empty hint.
 */
public final class ActivityCallHistoryActicityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final TextView allCall;

  @NonNull
  public final View allCallBg;

  @NonNull
  public final RecyclerView content;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView ontAnswerCall;

  @NonNull
  public final View ontAnswerCallBg;

  private ActivityCallHistoryActicityBinding(@NonNull LinearLayout rootView, @NonNull TextView action, @NonNull TextView allCall, @NonNull View allCallBg, @NonNull RecyclerView content, @NonNull TextView emptyText, @NonNull TextView ontAnswerCall, @NonNull View ontAnswerCallBg) {
    this.rootView = rootView;
    this.action = action;
    this.allCall = allCall;
    this.allCallBg = allCallBg;
    this.content = content;
    this.emptyText = emptyText;
    this.ontAnswerCall = ontAnswerCall;
    this.ontAnswerCallBg = ontAnswerCallBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallHistoryActicityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallHistoryActicityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_call_history_acticity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallHistoryActicityBinding bind(@NonNull View rootView) {
    // The first missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.allCall;
      TextView allCall = ViewBindings.findChildViewById(rootView, id);
      if (allCall == null) {
        break missingId;
      }

      id = R.id.allCallBg;
      View allCallBg = ViewBindings.findChildViewById(rootView, id);
      if (allCallBg == null) {
        break missingId;
      }

      id = R.id.content;
      RecyclerView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.ontAnswerCall;
      TextView ontAnswerCall = ViewBindings.findChildViewById(rootView, id);
      if (ontAnswerCall == null) {
        break missingId;
      }

      id = R.id.ontAnswerCallBg;
      View ontAnswerCallBg = ViewBindings.findChildViewById(rootView, id);
      if (ontAnswerCallBg == null) {
        break missingId;
      }

      return new ActivityCallHistoryActicityBinding((LinearLayout) rootView, action, allCall, allCallBg, content, emptyText, ontAnswerCall, ontAnswerCallBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
