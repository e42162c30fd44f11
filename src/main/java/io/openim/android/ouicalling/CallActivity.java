package io.openim.android.ouicalling;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.alibaba.android.arouter.launcher.ARouter;

import java.util.ArrayList;

import io.openim.android.ouicalling.databinding.ActivityCallBinding;
import io.openim.android.ouicalling.databinding.DialogCallCameraConfirmBinding;
import io.openim.android.ouicalling.livekit.LiveKitVoiceController;
import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.widget.OngoingCallCapsuleExcluded;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.openim.android.sdk.models.SignalingInfo;
import io.openim.android.sdk.models.SignalingInvitationInfo;
import livekit.org.webrtc.EglRenderer;

/**
 * The full-screen call: ringing (answer, reject), waiting for the callee, and the running call
 * (timer, microphone, speaker, minimise, hang up). It is opened by intents that carry
 * {@link CallingServiceImp#EXTRA_CALL_ACTION} (open, outgoing, accept, reject) and the invitation,
 * so it can rebuild a ringing invitation after the process or task changed. The call itself lives
 * in the service's {@link CallDialog}; this screen only shows and drives it. The call capsule
 * stands for this screen elsewhere, so it shows none itself.
 */
public class CallActivity extends AppCompatActivity implements OngoingCallCapsuleExcluded {
    private ActivityCallBinding view;
    private CallingServiceImp service;
    private CallDialog observed;
    private String roomID = "";
    /** Between onResume and onPause: the screen's renderers carry the call's video. */
    private boolean shown;
    private final Observer<Object> refresh = value -> render();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = ActivityCallBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());
        Object provider = ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
        if (!(provider instanceof CallingServiceImp)) {
            finish();
            return;
        }
        service = (CallingServiceImp) provider;
        view.actionAnswer.setOnClickListener(v -> answer());
        view.answerContainer.setOnClickListener(v -> answer());
        view.actionReject.setOnClickListener(v -> reject());
        view.rejectContainer.setOnClickListener(v -> reject());
        view.inCallHangupContainer.setOnClickListener(v -> {
            CallDialog dialog = service.getActiveCallDialogController();
            if (dialog != null) dialog.handleHangup();
            else finish();
        });
        view.micContainer.setOnClickListener(v -> {
            CallDialog dialog = service.getActiveCallDialogController();
            if (dialog != null) dialog.toggleMicrophone();
            render();
        });
        view.speakerContainer.setOnClickListener(v -> {
            CallDialog dialog = service.getActiveCallDialogController();
            if (dialog != null) dialog.toggleSpeaker();
            render();
        });
        view.cameraContainer.setOnClickListener(v -> toggleCamera());
        view.switchCameraAction.setOnClickListener(v -> switchCamera());
        view.minimizeCall.setOnClickListener(v -> minimize());
        handleIntent(getIntent());
        showHandoffFrame(InAppVideoCallWindowManager.getInstance().consumeExpansionFrame());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getStringExtra(CallingServiceImp.EXTRA_CALL_ACTION);
        if (TextUtils.isEmpty(action)) action = CallingServiceImp.ACTION_OPEN;
        SignalingInfo current = service.getCurrentSignalingInfo();
        SignalingInfo fromIntent = invitationFrom(intent);
        if (fromIntent != null) roomID = fromIntent.getInvitation().getRoomID();
        else if (current != null && current.getInvitation() != null) roomID = current.getInvitation().getRoomID();

        if (CallingServiceImp.ACTION_OUTGOING.equals(action)) {
            CallDialog dialog = service.ensureCallController(this, true);
            if (dialog == null) {
                finish();
                return;
            }
        } else if (service.getActiveCallDialogController() == null) {
            // Nothing running: the screen can only show a ringing invitation, rebuilt from the
            // intent when the service no longer holds it.
            boolean ringing = service.hasActiveIncomingInvitation()
                    && (fromIntent == null || sameRoom(current, fromIntent));
            if (!ringing && fromIntent != null
                    && service.canRestoreIncomingInvitationFromIntent(fromIntent,
                    intent.getLongExtra(CallingServiceImp.EXTRA_INTENT_ISSUED_AT, 0L))) {
                ringing = service.restoreIncomingInvitation(fromIntent,
                        intent.getStringExtra(IncomingCallRingingService.EXTRA_CALLER_NAME));
            }
            if (!ringing) {
                L.i(CallingServiceImp.TAG, "call screen has nothing to show room=" + roomID);
                finish();
                return;
            }
            if (CallingServiceImp.ACTION_ACCEPT.equals(action)) {
                answer();
            } else if (CallingServiceImp.ACTION_REJECT.equals(action)) {
                reject();
                return;
            }
        }
        observe(service.getActiveCallDialogController());
        render();
    }

    private static boolean sameRoom(SignalingInfo a, SignalingInfo b) {
        return a != null && a.getInvitation() != null && b != null && b.getInvitation() != null
                && TextUtils.equals(a.getInvitation().getRoomID(), b.getInvitation().getRoomID());
    }

    /** The invitation the intent carries, or null without a room ID. */
    private static SignalingInfo invitationFrom(Intent intent) {
        if (intent == null) return null;
        String room = intent.getStringExtra(CallingServiceImp.EXTRA_ROOM_ID);
        if (TextUtils.isEmpty(room)) return null;
        SignalingInvitationInfo invitation = new SignalingInvitationInfo();
        invitation.setRoomID(room);
        invitation.setInitiateTime(number(intent, CallingServiceImp.EXTRA_INITIATE_TIME));
        invitation.setTimeout((int) number(intent, CallingServiceImp.EXTRA_TIMEOUT));
        invitation.setInviterUserID(intent.getStringExtra(CallingServiceImp.EXTRA_INVITER_USER_ID));
        ArrayList<String> invitees =
                intent.getStringArrayListExtra(CallingServiceImp.EXTRA_INVITEE_USER_IDS);
        invitation.setInviteeUserIDList(invitees == null ? new ArrayList<>() : invitees);
        invitation.setMediaType(intent.getStringExtra(CallingServiceImp.EXTRA_MEDIA_TYPE));
        invitation.setSessionType((int) number(intent, CallingServiceImp.EXTRA_SESSION_TYPE));
        SignalingInfo info = new SignalingInfo();
        info.setInvitation(invitation);
        return info;
    }

    /** Extras are written as int by one sender and long by another. */
    private static long number(Intent intent, String key) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Answering needs the microphone: asked for here first (the service opens this screen with
     * ACTION_ACCEPT for that); refused, the notice says why and the call keeps ringing.
     */
    private void answer() {
        IMUtil.requestVoiceCallPermissions(this, () -> {
            service.acceptIncomingCall(this, null);
            observe(service.getActiveCallDialogController());
            render();
        });
    }

    private void reject() {
        service.rejectIncomingCall(this);
        finish();
    }

    private void minimize() {
        CallDialog dialog = service.getActiveCallDialogController();
        if (dialog != null) {
            dialog.moveToBannerIfPossible();
        } else {
            service.minimizeIncomingCall();
        }
        finish();
    }

    private void observe(CallDialog dialog) {
        if (dialog == observed) return;
        stopObserving();
        observed = dialog;
        attachRenderers(dialog);
        if (dialog == null) return;
        dialog.peerName.observe(this, refresh::onChanged);
        dialog.callingVM.timeStr.observe(this, refresh::onChanged);
        dialog.callingVM.rtcMicrophoneEnabled.observe(this, refresh::onChanged);
        dialog.callingVM.rtcSpeakerEnabled.observe(this, refresh::onChanged);
        dialog.callingVM.rtcLocalJoined.observe(this, refresh::onChanged);
        dialog.callingVM.rtcRemoteJoined.observe(this, refresh::onChanged);
        dialog.callingVM.rtcReconnecting.observe(this, refresh::onChanged);
        dialog.callingVM.rtcRemoteCameraEnabled.observe(this, refresh::onChanged);
        dialog.callingVM.rtcLocalNetworkState.observe(this, refresh::onChanged);
        dialog.callingVM.rtcRemoteNetworkState.observe(this, refresh::onChanged);
        dialog.callingVM.rtcAudioLevel.observe(this, level -> render());
    }

    private void stopObserving() {
        if (observed == null) return;
        observed.peerName.removeObservers(this);
        observed.callingVM.timeStr.removeObservers(this);
        observed.callingVM.rtcMicrophoneEnabled.removeObservers(this);
        observed.callingVM.rtcSpeakerEnabled.removeObservers(this);
        observed.callingVM.rtcLocalJoined.removeObservers(this);
        observed.callingVM.rtcRemoteJoined.removeObservers(this);
        observed.callingVM.rtcReconnecting.removeObservers(this);
        observed.callingVM.rtcRemoteCameraEnabled.removeObservers(this);
        observed.callingVM.rtcLocalNetworkState.removeObservers(this);
        observed.callingVM.rtcRemoteNetworkState.removeObservers(this);
        observed.callingVM.rtcAudioLevel.removeObservers(this);
        observed = null;
    }

    /**
     * Camera on or off in the call; the floating window follows it once the screen is left. A
     * customer-service account turns it on only where its tools allow it, and after confirming.
     */
    private void toggleCamera() {
        CallDialog dialog = service.getActiveCallDialogController();
        if (dialog == null) return;
        boolean enable = !dialog.isCameraEnabled();
        if (enable && !CallCameraPreference.isCameraAllowedForCurrentUser()) {
            AppNotice.makeText(this, R.string.call_customer_camera_disabled, Toast.LENGTH_SHORT).show();
        } else if (enable && CallCameraPreference.isCurrentUserCustomerService()) {
            confirmCamera();
        } else {
            setCamera(enable);
        }
    }

    private void confirmCamera() {
        BaseDialog confirm = new BaseDialog(this);
        DialogCallCameraConfirmBinding card = DialogCallCameraConfirmBinding.inflate(confirm.getLayoutInflater());
        confirm.setContentView(card.getRoot());
        confirm.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        card.cameraConfirmCancel.setOnClickListener(v -> confirm.dismiss());
        card.cameraConfirmAction.setOnClickListener(v -> {
            confirm.dismiss();
            setCamera(true);
        });
        confirm.show();
    }

    private void setCamera(boolean enable) {
        CallDialog dialog = service.getActiveCallDialogController();
        if (dialog == null) return;
        InAppVideoCallWindowManager.getInstance().onUserCameraIntentChanged(enable);
        dialog.setCameraEnabled(enable, new LiveKitVoiceController.CameraActionCallback() {
            @Override
            public void onSuccess(boolean enabled, boolean frontFacing) {
                render();
            }

            @Override
            public void onError(String error) {
                AppNotice.makeText(CallActivity.this, R.string.call_camera_unavailable, Toast.LENGTH_SHORT).show();
                render();
            }
        });
    }

    /** Front or back camera, as the floating window's corner button switches it. */
    private void switchCamera() {
        CallDialog dialog = service.getActiveCallDialogController();
        if (dialog == null) return;
        dialog.switchCamera(new LiveKitVoiceController.CameraActionCallback() {
            @Override
            public void onSuccess(boolean enabled, boolean frontFacing) {
                AppNotice.makeText(CallActivity.this, R.string.call_feedback_camera_switched, Toast.LENGTH_SHORT).show();
                render();
            }

            @Override
            public void onError(String error) {
                AppNotice.makeText(CallActivity.this, R.string.call_camera_unavailable, Toast.LENGTH_SHORT).show();
                render();
            }
        });
    }

    /**
     * While the screen is shown its pair shows the call's video; once it is left the floating
     * window binds its own pair.
     */
    private void attachRenderers(CallDialog dialog) {
        if (shown && dialog != null) {
            dialog.attachVideoRenderers(view.localVideoRenderer, view.remoteVideoRenderer);
        }
    }

    /**
     * Opened from the floating window: its last picture stays until this screen's video draws a
     * frame, and no longer than a still from that window counts as current (1.5 s).
     */
    private void showHandoffFrame(Bitmap frame) {
        if (frame == null) return;
        view.videoHandoffPreview.setImageBitmap(frame);
        view.videoHandoffPreview.setVisibility(View.VISIBLE);
        EglRenderer.FrameListener drawn = bitmap -> runOnUiThread(this::endHandoff);
        view.localVideoRenderer.addFrameListener(drawn, 0f);
        view.remoteVideoRenderer.addFrameListener(drawn, 0f);
        view.videoHandoffPreview.postDelayed(this::endHandoff, 1500L);
    }

    private void endHandoff() {
        view.videoHandoffPreview.setVisibility(View.GONE);
        view.videoHandoffPreview.setImageDrawable(null);
    }

    void render() {
        if (view == null || service == null) return;
        CallDialog dialog = service.getActiveCallDialogController();
        if (dialog != observed) observe(dialog);
        SignalingInfo info = dialog != null ? dialog.signalingInfo : service.getCurrentSignalingInfo();
        String peer = dialog != null ? dialog.getPeerUserId()
                : info == null || info.getInvitation() == null ? "" : info.getInvitation().getInviterUserID();
        String name = dialog != null ? dialog.getPeerDisplayName()
                : service.resolveCachedPeerNickname(peer, peer);
        String face = dialog != null ? dialog.getPeerFaceUrl() : service.resolveCachedPeerFaceUrl(peer, "");
        view.callerName.setText(name);
        view.videoCallerName.setText(name);
        view.avatar.load(face, name);
        boolean ringing = dialog == null || (!dialog.callingVM.isCallOut
                && !dialog.callingVM.isStartCall && !dialog.hasStartedAcceptance());
        view.incomingActions.setVisibility(ringing ? View.VISIBLE : View.GONE);
        view.inCallActions.setVisibility(ringing ? View.GONE : View.VISIBLE);
        if (dialog == null) {
            view.callSubtitle.setText(io.openim.android.ouicore.R.string.receive_call_invite);
            view.callTimer.setVisibility(View.GONE);
            return;
        }
        view.callSubtitle.setText(dialog.statusText());
        boolean started = dialog.callingVM.isStartCall;
        // While the peer's camera is on, its video shows with the name and timer over it in place
        // of the voice layout (avatar, name, status, timer); a warning still shows.
        boolean peerVideo = started && Boolean.TRUE.equals(dialog.callingVM.rtcRemoteCameraEnabled.getValue());
        int video = peerVideo ? View.VISIBLE : View.GONE;
        int voice = peerVideo ? View.GONE : View.VISIBLE;
        view.remoteVideoRenderer.setVisibility(video);
        view.remoteVideoScrim.setVisibility(video);
        view.videoCallInfo.setVisibility(video);
        ((View) view.avatar.getParent()).setVisibility(voice);
        view.callerName.setVisibility(voice);
        view.callSubtitle.setVisibility(peerVideo && TextUtils.isEmpty(dialog.callingVM.getCallStatusText())
                ? View.GONE : View.VISIBLE);
        view.callTimer.setVisibility(started && !peerVideo ? View.VISIBLE : View.GONE);
        String time = dialog.callingVM.timeStr.getValue();
        view.callTimer.setText(TextUtils.isEmpty(time) ? getString(R.string.call_duration_initial) : time);
        view.videoCallTimer.setText(view.callTimer.getText());
        view.micAction.setSelected(dialog.isMicEnabled());
        view.micLabel.setText(dialog.isMicEnabled() ? R.string.call_feedback_microphone_on
                : R.string.call_feedback_muted);
        view.speakerAction.setSelected(dialog.isSpeakerEnabled());
        view.speakerLabel.setText(dialog.isSpeakerEnabled() ? R.string.call_feedback_speaker
                : R.string.call_feedback_speaker_off);
        boolean camera = dialog.isCameraEnabled();
        view.cameraAction.setSelected(camera);
        view.cameraLabel.setText(camera ? R.string.call_feedback_camera_on : R.string.call_feedback_camera_off);
        view.localVideoPreview.setVisibility(camera ? View.VISIBLE : View.GONE);
        Float level = dialog.callingVM.rtcAudioLevel.getValue();
        view.callAudioPulse.setAlpha(level == null ? 0.4f : 0.4f + 0.6f * Math.min(1f, level));
        view.callAudioPulse.setAudioLevel(level == null ? 0f : level);
        view.callAudioPulse.setVisualState(!started ? OngoingCallCapsuleView.VisualState.CALLING
                : TextUtils.isEmpty(dialog.callingVM.getNetworkStatusText())
                ? OngoingCallCapsuleView.VisualState.CONNECTED : OngoingCallCapsuleView.VisualState.WARNING);
    }

    /** Closes this screen when it shows the given room (or any room when none is given). */
    public void finishIfShowingRoom(String roomID) {
        if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(this.roomID)
                || TextUtils.equals(roomID, this.roomID)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service == null) return;
        service.setCallScreenVisible(true, roomID);
        shown = true;
        attachRenderers(service.getActiveCallDialogController());
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (service == null) return;
        service.setCallScreenVisible(false, roomID);
        shown = false;
        CallDialog dialog = service.getActiveCallDialogController();
        if (dialog != null) dialog.detachVideoRenderers(view.localVideoRenderer, view.remoteVideoRenderer);
        if (isFinishing()) return;
        if (dialog != null) dialog.ensureInAppCallBannerVisible();
    }

    @Override
    public void onBackPressed() {
        minimize();
    }

    @Override
    protected void onDestroy() {
        stopObserving();
        super.onDestroy();
    }
}
