package io.openim.android.ouicalling;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.List;

import io.livekit.android.renderer.TextureViewRenderer;
import io.openim.android.ouicalling.databinding.DialogCallBinding;
import io.openim.android.ouicalling.livekit.LiveKitVoiceController;
import io.openim.android.ouicalling.vm.CallingVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * The controller of one call. It owns the call's {@link CallingVM} and outlives the call screen:
 * {@link CallActivity} and the in-app banner both act through it. The dialog_call layout is its
 * content; the full-screen activity is the normal presentation, so the dialog itself is only
 * shown when no activity can be started.
 */
public class CallDialog extends Dialog {
    private static final String TAG = CallingServiceImp.TAG;
    /** The invitation's timeout when it carries none, as for incoming invitations. */
    private static final int OUTGOING_DEFAULT_TIMEOUT_SECONDS = 90;

    public SignalingInfo signalingInfo;
    public final CallingVM callingVM;
    private final CallingServiceImp service;
    private final DialogCallBinding view;
    private DialogInterface.OnDismissListener dismissListener;
    private boolean acceptanceStarted;
    private boolean dismissed;
    private long connectedAtMs;
    private String peerUserId = "";
    private String peerDisplayName = "";
    private String peerFaceUrl = "";
    /** The peer's name as shown; the call screen follows it once the profile is looked up. */
    final MutableLiveData<String> peerName = new MutableLiveData<>("");
    private final androidx.lifecycle.Observer<String> timeObserver;
    /**
     * The capsule's and the ongoing-call notification's microphone and speaker follow the call's,
     * however they were switched.
     */
    private final androidx.lifecycle.Observer<Boolean> audioObserver = enabled -> syncAudio();
    /** Ends an outgoing call nobody answered once its invitation's timeout has passed. */
    private final Runnable outgoingTimeout = this::onOutgoingTimeout;

    public CallDialog(Context context, CallingServiceImp service, boolean isCallOut) {
        super(context);
        this.service = service;
        this.callingVM = new CallingVM(service, isCallOut);
        view = DialogCallBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());
        setCancelable(false);
        view.hangUp.setOnClickListener(v -> handleHangup());
        view.reject.setOnClickListener(v -> handleHangup());
        view.answer.setOnClickListener(v -> {
            if (signalingInfo != null) answerWithMicrophone(signalingInfo);
        });
        view.micIsOn.setOnClickListener(v -> toggleMicrophone());
        view.speakerIsOn.setOnClickListener(v -> toggleSpeaker());
        timeObserver = time -> {
            view.timeTv.setText(time);
            syncBanner();
        };
        callingVM.timeStr.observeForever(timeObserver);
        callingVM.rtcMicrophoneEnabled.observeForever(audioObserver);
        callingVM.rtcSpeakerEnabled.observeForever(audioObserver);
    }

    /**
     * Takes the invitation, resolves the peer, and for an outgoing call sends the invite (which
     * also joins the room).
     */
    public void bindData(SignalingInfo signalingInfo) {
        this.signalingInfo = signalingInfo;
        if (signalingInfo == null || signalingInfo.getInvitation() == null) return;
        callingVM.setVideoCalls(!"audio".equals(signalingInfo.getInvitation().getMediaType()));
        callingVM.isGroup = signalingInfo.getInvitation().getSessionType() != 1;
        callingVM.setDismissListener(dialog -> dismiss());
        peerUserId = resolvePeerUserId(signalingInfo);
        showPeer();
        if (TextUtils.equals(peerDisplayName, peerUserId)) lookUpPeer();
        renderState();
        if (callingVM.isCallOut) {
            callingVM.signalingInvite(signalingInfo);
            int seconds = signalingInfo.getInvitation().getTimeout();
            Common.UIHandler.postDelayed(outgoingTimeout,
                    (seconds > 0 ? seconds : OUTGOING_DEFAULT_TIMEOUT_SECONDS) * 1000L);
        }
    }

    /** The peer's profile when none is cached yet, as for the callee of an outgoing call. */
    private void lookUpPeer() {
        if (TextUtils.isEmpty(peerUserId)) return;
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
                L.w(TAG, "peer profile unavailable code=" + code + ", error=" + error);
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                for (PublicUserInfo info : data == null ? Collections.<PublicUserInfo>emptyList() : data) {
                    if (dismissed || !TextUtils.equals(peerUserId, info.getUserID())) continue;
                    service.cachePeerProfile(info.getUserID(), info.getNickname(), info.getFaceURL());
                    showPeer();
                }
            }
        }, Collections.singletonList(peerUserId));
    }

    private void showPeer() {
        peerDisplayName = service.resolveCachedPeerNickname(peerUserId, peerUserId);
        peerFaceUrl = service.resolveCachedPeerFaceUrl(peerUserId, "");
        view.name.setText(peerDisplayName);
        view.avatar.load(peerFaceUrl, peerDisplayName);
        if (ownsBanner()) InAppCallBannerManager.getInstance().updatePeer(peerDisplayName, peerFaceUrl);
        peerName.setValue(peerDisplayName);
    }

    private void onOutgoingTimeout() {
        if (!dismissed && !callingVM.isStartCall && signalingInfo != null) {
            callingVM.signalingTimeout(signalingInfo);
        }
    }

    private String resolvePeerUserId(SignalingInfo info) {
        String self = BaseApp.inst().loginCertificate == null ? ""
                : BaseApp.inst().loginCertificate.userID;
        String inviter = info.getInvitation().getInviterUserID();
        if (!TextUtils.isEmpty(inviter) && !TextUtils.equals(inviter, self)) return inviter;
        if (info.getInvitation().getInviteeUserIDList() != null) {
            for (String id : info.getInvitation().getInviteeUserIDList()) {
                if (!TextUtils.isEmpty(id) && !TextUtils.equals(id, self)) return id;
            }
        }
        return "";
    }

    /** The call is established: the timer starts and the service moves to CONNECTED. */
    public void markCallConnected() {
        if (callingVM.isStartCall || !callingVM.canUpdateCallUi()) return;
        callingVM.isStartCall = true;
        Common.UIHandler.removeCallbacks(outgoingTimeout);
        connectedAtMs = System.currentTimeMillis();
        callingVM.buildTimer();
        service.onCallControllerConnected(this);
        renderState();
        service.updateForegroundCallNotification(null, statusText());
    }

    /** The callee accepted an audio call (201). */
    public void otherSideAccepted() {
        markCallConnected();
    }

    /** Records how the call ended before the dismissal writes the history. */
    public void prepareTerminalCallHistoryState(int failedState) {
        if (signalingInfo == null || signalingInfo.getInvitation() == null) return;
        callingVM.renewalDB(CallingVM.buildPrimaryKey(signalingInfo), (realm, history) -> {
            history.setSuccess(false);
            history.setFailedState(failedState);
        });
    }

    /** A collision winner takes over; this controller goes without ending the new session. */
    public void dismissForCollisionHandoff() {
        dismiss();
    }

    public boolean hasStartedAcceptance() {
        return acceptanceStarted;
    }

    public void prepareAcceptedIncomingUi() {
        acceptanceStarted = true;
        renderState();
    }

    public void ensureInAppCallBannerVisible() {
        InAppCallBannerManager banner = InAppCallBannerManager.getInstance();
        banner.updatePeer(peerDisplayName, peerFaceUrl);
        syncBanner();
        banner.show(service::openActiveCallScreen, service::openActivePeerConversation,
                this::toggleMicrophone, this::toggleSpeaker, this::handleHangup);
    }

    /** Accepted from the system call panel: no UI may ask for anything. */
    public void answerFromSystem(SignalingInfo signalingInfo) {
        accept(signalingInfo);
    }

    public void answerWithMicrophone(SignalingInfo signalingInfo) {
        accept(signalingInfo);
    }

    private void accept(SignalingInfo info) {
        acceptanceStarted = true;
        if (this.signalingInfo == null) this.signalingInfo = info;
        renderState();
        callingVM.signalingAccept(info, new OnBase() {
            @Override
            public void onError(int code, String error) {
                L.w(TAG, "accept failed code=" + code + ", error=" + error);
                acceptanceStarted = false;
                renderState();
            }

            @Override
            public void onSuccess(Object data) {
                markCallConnected();
            }
        });
    }

    /** Leaves the call running in the banner; false when nothing is running. */
    public boolean moveToBannerIfPossible() {
        if (dismissed || !callingVM.ownsCallSession()) return false;
        ensureInAppCallBannerVisible();
        return true;
    }

    public String getPeerUserId() {
        return peerUserId;
    }

    public String getPeerDisplayName() {
        return peerDisplayName;
    }

    public String getPeerFaceUrl() {
        return peerFaceUrl;
    }

    public long getConnectedAtMs() {
        return connectedAtMs;
    }

    public boolean isMicEnabled() {
        return !Boolean.FALSE.equals(callingVM.rtcMicrophoneEnabled.getValue());
    }

    public boolean isSpeakerEnabled() {
        return !Boolean.FALSE.equals(callingVM.rtcSpeakerEnabled.getValue());
    }

    public void toggleMicrophone() {
        boolean enable = !isMicEnabled();
        callingVM.setMicrophoneEnabled(enable, new LiveKitVoiceController.MicrophoneActionCallback() {
            @Override
            public void onSuccess(boolean enabled) {
                callingVM.rtcMicrophoneEnabled.postValue(enabled);
            }

            @Override
            public void onError(String error) {
                L.w(TAG, "microphone change failed: " + error);
                callingVM.rtcMicrophoneEnabled.postValue(!enable);
            }
        });
        callingVM.rtcMicrophoneEnabled.setValue(enable);
        view.micIsOn.setSelected(enable);
    }

    public void toggleSpeaker() {
        boolean enable = !isSpeakerEnabled();
        callingVM.setSpeakerphoneOn(enable);
        callingVM.rtcSpeakerEnabled.setValue(enable);
        view.speakerIsOn.setSelected(enable);
    }

    /** Hang up before the call starts becomes a cancel (caller) or reject (callee). */
    public void handleHangup() {
        callingVM.observeUserHangup();
        if (signalingInfo != null && callingVM.canUpdateCallUi()) {
            callingVM.signalingHungUp(signalingInfo);
        } else {
            dismiss();
        }
    }

    public CallingVM getCallingVm() {
        return callingVM;
    }

    public boolean isCameraEnabled() {
        return callingVM.isCameraEnabled();
    }

    public void setCameraEnabled(boolean enabled,
                                 LiveKitVoiceController.CameraActionCallback callback) {
        callingVM.setCameraEnabled(enabled, callback);
    }

    public void switchCamera(LiveKitVoiceController.CameraActionCallback callback) {
        callingVM.switchCamera(callback);
    }

    public void attachVideoRenderers(TextureViewRenderer local, TextureViewRenderer remote) {
        callingVM.attachVideoRenderers(local, remote);
    }

    public void detachVideoRenderers(TextureViewRenderer local, TextureViewRenderer remote) {
        callingVM.detachVideoRenderers(local, remote);
    }

    public LiveKitVoiceController.AudioRoute getCurrentAudioRoute() {
        return callingVM.getCurrentAudioRoute();
    }

    /** The text the banner and the screen show under the peer's name. */
    CharSequence statusText() {
        Context app = BaseApp.inst();
        if (callingVM.isStartCall) {
            CharSequence warning = callingVM.getCallStatusText();
            return TextUtils.isEmpty(warning)
                    ? app.getString(io.openim.android.ouicore.R.string.audio_calling) : warning;
        }
        if (callingVM.isCallOut) return app.getString(R.string.call_outgoing_waiting);
        if (acceptanceStarted) return app.getString(R.string.ongoing_call_answering);
        return app.getString(io.openim.android.ouicore.R.string.now_calling);
    }

    private void renderState() {
        boolean incoming = !callingVM.isCallOut && !callingVM.isStartCall && !acceptanceStarted;
        view.ask.setVisibility(incoming ? android.view.View.VISIBLE : android.view.View.GONE);
        view.callingMenu.setVisibility(incoming ? android.view.View.GONE : android.view.View.VISIBLE);
        view.callingTips.setText(statusText());
        view.micIsOn.setSelected(isMicEnabled());
        view.speakerIsOn.setSelected(isSpeakerEnabled());
        syncBanner();
    }

    private boolean ownsBanner() {
        return !dismissed && callingVM.ownsCallSession();
    }

    /**
     * The capsule follows the call: its status (the time once connected, unless a warning
     * shows), its colours, microphone and speaker. Ending the call takes it away (dismiss).
     */
    private void syncBanner() {
        if (!ownsBanner()) return;
        InAppCallBannerManager banner = InAppCallBannerManager.getInstance();
        String time = callingVM.timeStr.getValue();
        boolean timed = callingVM.isStartCall && !TextUtils.isEmpty(time)
                && TextUtils.isEmpty(callingVM.getCallStatusText());
        banner.updateStatus(timed ? time : statusText());
        banner.updateVisualState(callingVM.isStartCall
                ? OngoingCallCapsuleView.VisualState.CONNECTED
                : OngoingCallCapsuleView.VisualState.CALLING);
        banner.updateMicrophoneEnabled(isMicEnabled());
        banner.updateSpeakerEnabled(isSpeakerEnabled());
    }

    private void syncAudio() {
        syncBanner();
        if (ownsBanner() && callingVM.isStartCall) {
            service.updateForegroundCallNotification(null, statusText());
        }
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        super.setOnDismissListener(null);
    }

    /**
     * Ends this controller once: the service hears "ending" and "dismissed" while this view model
     * still owns the session, then the view model is released. The banner goes with it. A call
     * that connected goes into the history as answered, with its length, and the call's final
     * history goes into its chat as one record.
     */
    @Override
    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        Common.UIHandler.removeCallbacks(outgoingTimeout);
        service.onCallControllerEnding(this);
        try {
            if (isShowing()) super.dismiss();
        } catch (Exception e) {
            L.w(TAG, "call dialog dismiss failed: " + e.getMessage());
        }
        DialogInterface.OnDismissListener listener = dismissListener;
        if (listener != null) listener.onDismiss(this);
        boolean owner = callingVM.ownsCallSession();
        if (owner && callingVM.isStartCall && signalingInfo != null) {
            int seconds = Math.max(1, callingVM.getCallDurationSeconds());
            service.updateCallHistory(signalingInfo, history -> {
                history.setSuccess(true);
                history.setDuration(seconds);
            });
        }
        if (owner && signalingInfo != null) service.insertDialogTerminalCallHistory(signalingInfo);
        service.onCallControllerDismissed(this);
        if (owner) InAppCallBannerManager.getInstance().end();
        callingVM.timeStr.removeObserver(timeObserver);
        callingVM.rtcMicrophoneEnabled.removeObserver(audioObserver);
        callingVM.rtcSpeakerEnabled.removeObserver(audioObserver);
        callingVM.unBindView();
    }

    public boolean isDismissed() {
        return dismissed;
    }
}
