package io.openim.android.ouicore.services;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.android.arouter.facade.template.IProvider;

import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * The call coordinator, looked up through ARouter at "/CallingService/CallingServiceImp". The IM
 * event hub and the push router hand it the call signals (custom types 200 to 204); screens start
 * calls and the in-call capsule through it.
 */
public interface CallingService extends IProvider {

    /** A new invitation arrived (custom type 200). */
    void onReceiveNewInvitation(SignalingInfo signalingInfo);

    /** The invitee accepted (custom type 201). */
    void onInviteeAccepted(SignalingInfo signalingInfo);

    /** This account accepted the invitation on another device. */
    void onInviteeAcceptedByOtherDevice(SignalingInfo signalingInfo);

    /** The invitee rejected (custom type 202). */
    void onInviteeRejected(SignalingInfo signalingInfo);

    /** This account rejected the invitation on another device. */
    void onInviteeRejectedByOtherDevice(SignalingInfo signalingInfo);

    /** The inviter cancelled (custom type 203). */
    void onInvitationCancelled(SignalingInfo signalingInfo);

    /** The inviter cancelled; reason is the signal's reason ("" when it carries none). */
    void onInvitationCancelled(SignalingInfo signalingInfo, String reason);

    /** The invitation ran out of time unanswered. */
    void onInvitationTimeout(SignalingInfo signalingInfo);

    /** The other side hung up (custom type 204). */
    void onHangup(SignalingInfo signalingInfo);

    /** Starts an outgoing call. */
    void call(SignalingInfo signalingInfo);

    Dialog buildCallDialog(Context context, DialogInterface.OnDismissListener onDismissListener,
                           boolean isCallOut);

    /** Moves the call screen into the in-app banner; false when there is nothing to move. */
    boolean moveCallToBannerIfPossible();

    void bindOngoingCallCapsule(OngoingCallCapsuleView capsuleView);

    void unbindOngoingCallCapsule(OngoingCallCapsuleView capsuleView);

    /** True while a call screen, dialog or banner is showing. */
    boolean hasActiveCallUi();

    void setOnServicePriorLoginCallBack(OnServicePriorLoginCallBack onServicePriorLoginCallBack);

    OnServicePriorLoginCallBack getOnServicePriorLoginCallBack();

    /** Set by the host that must be told before the service acts for a login in progress. */
    interface OnServicePriorLoginCallBack {
    }
}
