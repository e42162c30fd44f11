/*
 * Gives typed, non-null access to the views of the activity_call layout, whose root must be a
 * FrameLayout. Both inflate overloads inflate the layout without attaching it and hand the root to
 * bind. bind looks up each child by ID in a fixed order, stops at the first one that is absent and
 * throws a NullPointerException naming it. Only when every lookup succeeds does bind call the
 * private constructor, so any instance holds a reference in every field, each set once and never
 * changed.
 */
package io.openim.android.ouicalling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.livekit.android.renderer.TextureViewRenderer;
import io.openim.android.ouicalling.R;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CallAudioPulseView;

@SuppressWarnings("all")
public final class ActivityCallBinding implements ViewBinding {
  /**
   * The inflated root passed to bind; getRoot returns it, and callScreenRoot refers to the same
   * object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionAnswer;

  @NonNull
  public final TextView actionReject;

  @NonNull
  public final LinearLayout answerContainer;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout callActionFeedback;

  @NonNull
  public final ImageView callActionFeedbackIcon;

  @NonNull
  public final TextView callActionFeedbackText;

  /**
   * Typed as CallAudioPulseView; a view of another class under this ID makes bind fail with a
   * ClassCastException at the assignment rather than with the missing-view exception.
   */
  @NonNull
  public final CallAudioPulseView callAudioPulse;

  /**
   * Not a child lookup: bind fills it with the root view cast to FrameLayout, so it is the same
   * object as rootView.
   */
  @NonNull
  public final FrameLayout callScreenRoot;

  @NonNull
  public final TextView callSubtitle;

  @NonNull
  public final TextView callTimer;

  @NonNull
  public final TextView callerName;

  @NonNull
  public final ImageView cameraAction;

  @NonNull
  public final LinearLayout cameraContainer;

  @NonNull
  public final TextView cameraLabel;

  @NonNull
  public final LinearLayout inCallActions;

  @NonNull
  public final LinearLayout inCallHangupContainer;

  @NonNull
  public final LinearLayout incomingActions;

  @NonNull
  public final FrameLayout localVideoPreview;

  /**
   * Typed as LiveKit's TextureViewRenderer; if the layout holds a view of another class under this
   * ID, bind fails with a ClassCastException at the assignment rather than with the missing-view
   * exception.
   */
  @NonNull
  public final TextureViewRenderer localVideoRenderer;

  @NonNull
  public final ImageView micAction;

  @NonNull
  public final LinearLayout micContainer;

  @NonNull
  public final TextView micLabel;

  @NonNull
  public final ImageView minimizeCall;

  @NonNull
  public final LinearLayout rejectContainer;

  /**
   * The same class rule as for localVideoRenderer applies to this field.
   */
  @NonNull
  public final TextureViewRenderer remoteVideoRenderer;

  /**
   * Declared as plain View, so any view class under this ID satisfies the lookup.
   */
  @NonNull
  public final View remoteVideoScrim;

  @NonNull
  public final ImageView speakerAction;

  @NonNull
  public final LinearLayout speakerContainer;

  @NonNull
  public final TextView speakerLabel;

  @NonNull
  public final ImageView switchCameraAction;

  @NonNull
  public final LinearLayout videoCallInfo;

  @NonNull
  public final TextView videoCallTimer;

  @NonNull
  public final TextView videoCallerName;

  @NonNull
  public final ImageView videoHandoffPreview;

  /**
   * Private, so that only bind creates instances, and only after every lookup has succeeded. The
   * 36 parameters are matched by position, and many share a type, so swapping two TextView
   * arguments in the call from bind would compile and bind the wrong views. A new view needs a
   * field, a parameter, an assignment and a lookup, kept in the same order.
   */
  private ActivityCallBinding(@NonNull FrameLayout rootView, @NonNull TextView actionAnswer,
      @NonNull TextView actionReject, @NonNull LinearLayout answerContainer,
      @NonNull AvatarImage avatar, @NonNull LinearLayout callActionFeedback,
      @NonNull ImageView callActionFeedbackIcon, @NonNull TextView callActionFeedbackText,
      @NonNull CallAudioPulseView callAudioPulse, @NonNull FrameLayout callScreenRoot,
      @NonNull TextView callSubtitle, @NonNull TextView callTimer, @NonNull TextView callerName,
      @NonNull ImageView cameraAction, @NonNull LinearLayout cameraContainer,
      @NonNull TextView cameraLabel, @NonNull LinearLayout inCallActions,
      @NonNull LinearLayout inCallHangupContainer, @NonNull LinearLayout incomingActions,
      @NonNull FrameLayout localVideoPreview,
      @NonNull TextureViewRenderer localVideoRenderer, @NonNull ImageView micAction,
      @NonNull LinearLayout micContainer, @NonNull TextView micLabel, @NonNull ImageView minimizeCall,
      @NonNull LinearLayout rejectContainer,
      @NonNull TextureViewRenderer remoteVideoRenderer, @NonNull View remoteVideoScrim,
      @NonNull ImageView speakerAction, @NonNull LinearLayout speakerContainer,
      @NonNull TextView speakerLabel, @NonNull ImageView switchCameraAction,
      @NonNull LinearLayout videoCallInfo, @NonNull TextView videoCallTimer,
      @NonNull TextView videoCallerName, @NonNull ImageView videoHandoffPreview) {
    // Each field is assigned exactly once here; all are final, so a binding cannot later point at
    // other views.
    this.rootView = rootView;
    this.actionAnswer = actionAnswer;
    this.actionReject = actionReject;
    this.answerContainer = answerContainer;
    this.avatar = avatar;
    this.callActionFeedback = callActionFeedback;
    this.callActionFeedbackIcon = callActionFeedbackIcon;
    this.callActionFeedbackText = callActionFeedbackText;
    this.callAudioPulse = callAudioPulse;
    this.callScreenRoot = callScreenRoot;
    this.callSubtitle = callSubtitle;
    this.callTimer = callTimer;
    this.callerName = callerName;
    this.cameraAction = cameraAction;
    this.cameraContainer = cameraContainer;
    this.cameraLabel = cameraLabel;
    this.inCallActions = inCallActions;
    this.inCallHangupContainer = inCallHangupContainer;
    this.incomingActions = incomingActions;
    this.localVideoPreview = localVideoPreview;
    this.localVideoRenderer = localVideoRenderer;
    this.micAction = micAction;
    this.micContainer = micContainer;
    this.micLabel = micLabel;
    this.minimizeCall = minimizeCall;
    this.rejectContainer = rejectContainer;
    this.remoteVideoRenderer = remoteVideoRenderer;
    this.remoteVideoScrim = remoteVideoScrim;
    this.speakerAction = speakerAction;
    this.speakerContainer = speakerContainer;
    this.speakerLabel = speakerLabel;
    this.switchCameraAction = switchCameraAction;
    this.videoCallInfo = videoCallInfo;
    this.videoCallTimer = videoCallTimer;
    this.videoCallerName = videoCallerName;
    this.videoHandoffPreview = videoHandoffPreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the root held since construction, typed as FrameLayout rather than View.
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach means the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches by hand afterwards, because inflating with attach
    // set to true returns the parent instead of the layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null; a null parent fails here with a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the activity_call root. A root that is not a FrameLayout passes the first eight
   * lookups and then throws a ClassCastException at the callScreenRoot cast.
   */
  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Each break leaves this labeled block, skipping the return, and lands on the throw below with
    // id still holding the ID that failed. For example, if actionAnswer is found and actionReject
    // is absent, the second break fires and the message names actionReject's resource.
    missingId: {
      // id is set before every lookup, never after, so on a break it names the view that was just
      // looked for.
      id = R.id.actionAnswer;
      TextView actionAnswer = ViewBindings.findChildViewById(rootView, id);
      if (actionAnswer == null) {
        break missingId;
      }

      id = R.id.actionReject;
      TextView actionReject = ViewBindings.findChildViewById(rootView, id);
      if (actionReject == null) {
        break missingId;
      }

      id = R.id.answerContainer;
      LinearLayout answerContainer = ViewBindings.findChildViewById(rootView, id);
      if (answerContainer == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.callActionFeedback;
      LinearLayout callActionFeedback = ViewBindings.findChildViewById(rootView, id);
      if (callActionFeedback == null) {
        break missingId;
      }

      id = R.id.callActionFeedbackIcon;
      ImageView callActionFeedbackIcon = ViewBindings.findChildViewById(rootView, id);
      if (callActionFeedbackIcon == null) {
        break missingId;
      }

      id = R.id.callActionFeedbackText;
      TextView callActionFeedbackText = ViewBindings.findChildViewById(rootView, id);
      if (callActionFeedbackText == null) {
        break missingId;
      }

      id = R.id.callAudioPulse;
      CallAudioPulseView callAudioPulse = ViewBindings.findChildViewById(rootView, id);
      if (callAudioPulse == null) {
        break missingId;
      }

      // Sits in the same name order as the lookups around it; this cast is where a root that is
      // not a FrameLayout throws a ClassCastException.
      FrameLayout callScreenRoot = (FrameLayout) rootView;

      id = R.id.callSubtitle;
      TextView callSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (callSubtitle == null) {
        break missingId;
      }

      id = R.id.callTimer;
      TextView callTimer = ViewBindings.findChildViewById(rootView, id);
      if (callTimer == null) {
        break missingId;
      }

      id = R.id.callerName;
      TextView callerName = ViewBindings.findChildViewById(rootView, id);
      if (callerName == null) {
        break missingId;
      }

      id = R.id.cameraAction;
      ImageView cameraAction = ViewBindings.findChildViewById(rootView, id);
      if (cameraAction == null) {
        break missingId;
      }

      id = R.id.cameraContainer;
      LinearLayout cameraContainer = ViewBindings.findChildViewById(rootView, id);
      if (cameraContainer == null) {
        break missingId;
      }

      id = R.id.cameraLabel;
      TextView cameraLabel = ViewBindings.findChildViewById(rootView, id);
      if (cameraLabel == null) {
        break missingId;
      }

      id = R.id.inCallActions;
      LinearLayout inCallActions = ViewBindings.findChildViewById(rootView, id);
      if (inCallActions == null) {
        break missingId;
      }

      id = R.id.inCallHangupContainer;
      LinearLayout inCallHangupContainer = ViewBindings.findChildViewById(rootView, id);
      if (inCallHangupContainer == null) {
        break missingId;
      }

      id = R.id.incomingActions;
      LinearLayout incomingActions = ViewBindings.findChildViewById(rootView, id);
      if (incomingActions == null) {
        break missingId;
      }

      id = R.id.localVideoPreview;
      // localVideoPreview and localVideoRenderer are separate lookups; nothing here checks that
      // one contains the other.
      FrameLayout localVideoPreview = ViewBindings.findChildViewById(rootView, id);
      if (localVideoPreview == null) {
        break missingId;
      }

      id = R.id.localVideoRenderer;
      TextureViewRenderer localVideoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (localVideoRenderer == null) {
        break missingId;
      }

      id = R.id.micAction;
      ImageView micAction = ViewBindings.findChildViewById(rootView, id);
      if (micAction == null) {
        break missingId;
      }

      id = R.id.micContainer;
      LinearLayout micContainer = ViewBindings.findChildViewById(rootView, id);
      if (micContainer == null) {
        break missingId;
      }

      id = R.id.micLabel;
      TextView micLabel = ViewBindings.findChildViewById(rootView, id);
      if (micLabel == null) {
        break missingId;
      }

      id = R.id.minimizeCall;
      ImageView minimizeCall = ViewBindings.findChildViewById(rootView, id);
      if (minimizeCall == null) {
        break missingId;
      }

      id = R.id.rejectContainer;
      LinearLayout rejectContainer = ViewBindings.findChildViewById(rootView, id);
      if (rejectContainer == null) {
        break missingId;
      }

      id = R.id.remoteVideoRenderer;
      TextureViewRenderer remoteVideoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoRenderer == null) {
        break missingId;
      }

      id = R.id.remoteVideoScrim;
      View remoteVideoScrim = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoScrim == null) {
        break missingId;
      }

      id = R.id.speakerAction;
      ImageView speakerAction = ViewBindings.findChildViewById(rootView, id);
      if (speakerAction == null) {
        break missingId;
      }

      id = R.id.speakerContainer;
      LinearLayout speakerContainer = ViewBindings.findChildViewById(rootView, id);
      if (speakerContainer == null) {
        break missingId;
      }

      id = R.id.speakerLabel;
      TextView speakerLabel = ViewBindings.findChildViewById(rootView, id);
      if (speakerLabel == null) {
        break missingId;
      }

      id = R.id.switchCameraAction;
      ImageView switchCameraAction = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraAction == null) {
        break missingId;
      }

      id = R.id.videoCallInfo;
      LinearLayout videoCallInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoCallInfo == null) {
        break missingId;
      }

      id = R.id.videoCallTimer;
      TextView videoCallTimer = ViewBindings.findChildViewById(rootView, id);
      if (videoCallTimer == null) {
        break missingId;
      }

      id = R.id.videoCallerName;
      TextView videoCallerName = ViewBindings.findChildViewById(rootView, id);
      if (videoCallerName == null) {
        break missingId;
      }

      id = R.id.videoHandoffPreview;
      // The last lookup; a break here reports this ID only after the 33 views before it were all
      // found.
      ImageView videoHandoffPreview = ViewBindings.findChildViewById(rootView, id);
      if (videoHandoffPreview == null) {
        break missingId;
      }

      // Reached only when all 34 lookups returned non-null; the root is cast again for the
      // rootView parameter, a cast that already succeeded for callScreenRoot.
      return new ActivityCallBinding((FrameLayout) rootView, actionAnswer, actionReject,
          answerContainer, avatar, callActionFeedback, callActionFeedbackIcon,
          callActionFeedbackText, callAudioPulse, callScreenRoot, callSubtitle, callTimer, callerName,
          cameraAction, cameraContainer, cameraLabel, inCallActions, inCallHangupContainer,
          incomingActions, localVideoPreview, localVideoRenderer, micAction, micContainer, micLabel,
          minimizeCall, rejectContainer, remoteVideoRenderer, remoteVideoScrim, speakerAction,
          speakerContainer, speakerLabel, switchCameraAction, videoCallInfo, videoCallTimer,
          videoCallerName, videoHandoffPreview);
    }
    // getResourceName gives the full package:type/entry name of the failing ID, for example one
    // ending in id/actionReject, which keeps the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown rather than null returned, so callers get a binding with all views or
    // none.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
