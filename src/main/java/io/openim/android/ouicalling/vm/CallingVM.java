/*
 * Runs one voice or video call with a single peer: it sends call signals (invite, accept, reject,
 * cancel, hang up) as custom IM messages, joins a LiveKit room through LiveKitVoiceController, and
 * exposes call state to the UI through LiveData. Controller events reach rtcListener and are
 * replayed on the UI handler through postActive, which drops them once the instance is disposed,
 * retired, terminated or logged out. Signals are de-duplicated per room in inFlightSignals and
 * completedSignals. Terminal signals are cached, retried, and held back while an invite or accept
 * is still in flight. Network quality passes through NetworkStateConfirmation before it reaches
 * LiveData, toasts, the in-app banner and the foreground notification, and unBindView must be
 * called to release the controller, timer, receiver and call ownership.
 */
package io.openim.android.ouicalling.vm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.hjq.permissions.XXPermissions;

import io.livekit.android.renderer.TextureViewRenderer;
import io.openim.android.ouicalling.CallingServiceImp;
import io.openim.android.ouicalling.InAppCallBannerManager;
import io.openim.android.ouicalling.R;
import io.openim.android.ouicalling.livekit.CallRecoveryDiagnostics;
import io.openim.android.ouicalling.livekit.CallTerminalConfirmation;
import io.openim.android.ouicalling.livekit.LiveKitVoiceController;
import io.openim.android.ouicalling.signaling.CallEndDelivery;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.im.CallTerminalStateStore;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MediaPlayerUtil;
import io.openim.android.ouicore.utils.TimeUtil;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;
import io.openim.android.sdk.models.SignalingInfo;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

public class CallingVM {
    /**
     * How long the peer may stay out of the room during a connected call before
     * scheduleRemoteOfflineFallback ends the call; the fallback re-arms itself for another full
     * period while the local side is reconnecting.
     */
    private static final long REMOTE_OFFLINE_GRACE_MS = 60_000L;
    /**
     * Delay before a peer departure turns into a presence warning, so a peer that leaves and
     * rejoins within this window cancels it and never triggers a status toast.
     */
    private static final long REMOTE_DEPARTURE_SIGNAL_GRACE_MS = 1_200L;
    /**
     * Warning and recovery confirmation times given to both NetworkStateConfirmation instances,
     * one for the local side and one for the remote side.
     */
    private static final long NETWORK_WARNING_CONFIRM_MS = 2_000L;
    private static final long NETWORK_RECOVERY_CONFIRM_MS = 1_000L;
    /**
     * A terminal signal gets one first attempt plus two retries: a failure at attempt 0 waits 1200
     * ms and a failure at attempt 1 waits 2400 ms, because the delay is the retry delay times
     * attempt + 1; a failure at attempt 2 gives up.
     */
    private static final int TERMINAL_SIGNAL_MAX_RETRY = 2;
    private static final long TERMINAL_SIGNAL_RETRY_DELAY_MS = 1_200L;
    /**
     * Values published in rtcLocalNetworkState and rtcRemoteNetworkState; the status text checks
     * LOST before POOR, so LOST wins when the two sides differ.
     */
    public static final int NETWORK_STATE_NORMAL = 0;
    public static final int NETWORK_STATE_POOR = 1;
    public static final int NETWORK_STATE_LOST = 2;

    /**
     * Generation returned by claimCallOwner when this instance was built; ownsCallSession compares
     * it with the service's current generation, so this instance goes quiet once they differ. It
     * is 0 when the service is not a CallingServiceImp, and then ownership is never checked.
     */
    private final long ownerGeneration;
    private final LiveKitVoiceController rtcVoiceController;
    private static final String TAG = "CallingServiceImp";
    public final CallingService callingService;
    public boolean isStartCall;
    private Timer timer;
    /**
     * Last duration computed by the timer tick; getCallDurationSeconds only falls back to it while
     * connectedElapsedMs is still negative.
     */
    private int second = 0;
    /**
     * elapsedRealtime at the moment buildTimer ran, or -1 before the call connected; volatile
     * because the Timer thread reads it through getCallDurationSeconds.
     */
    private volatile long connectedElapsedMs = -1;
    public final MutableLiveData<String> timeStr = new MutableLiveData<>("");
    public final MutableLiveData<Boolean> rtcLocalJoined = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcRemoteJoined = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcRemoteMediaReady = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcReconnecting = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcReconnectingVisible = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcMicrophoneEnabled = new MutableLiveData<>(true);
    public final MutableLiveData<Boolean> rtcSpeakerEnabled = new MutableLiveData<>(true);
    public final MutableLiveData<Integer> rtcLocalNetworkState = new MutableLiveData<>(NETWORK_STATE_NORMAL);
    public final MutableLiveData<Integer> rtcRemoteNetworkState = new MutableLiveData<>(NETWORK_STATE_NORMAL);
    public final MutableLiveData<Integer> rtcLocalSystemCallState = new MutableLiveData<>(LiveKitVoiceController.SYSTEM_CALL_IDLE);
    public final MutableLiveData<Integer> rtcRemoteSystemCallState = new MutableLiveData<>(LiveKitVoiceController.SYSTEM_CALL_IDLE);
    public final MutableLiveData<Float> rtcAudioLevel = new MutableLiveData<>(0f);
    public final MutableLiveData<Boolean> rtcLocalCameraEnabled = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcRemoteCameraEnabled = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> rtcFrontCamera = new MutableLiveData<>(false);
    public boolean isVideoCalls = false;
    public boolean isCallOut;
    public boolean isGroup;
    public boolean incomingAccepted;
    /**
     * Set once by unBindView; runnables already posted check it again when they run, because
     * removing callbacks does not cover every posted lambda.
     */
    private volatile boolean disposed;
    /**
     * Guards the two code sets in beginSignal and finishSignal. completedSignals holds codes that
     * were sent successfully for signalStateRoomID, and inFlightSignals holds codes whose send has
     * not reported back yet; both are cleared when the room changes.
     */
    private final Object signalLock = new Object();
    private final Set<Integer> inFlightSignals = new HashSet<>();
    private final Set<Integer> completedSignals = new HashSet<>();
    /**
     * Room to which all signal bookkeeping applies; room-tagged callbacks are ignored when both
     * their room and this one are non-empty and the two differ.
     */
    private String signalStateRoomID = "";
    /**
     * Snapshot of the invitation fields, so that every signal for the room carries the same
     * roomID, inviter, invitees and media type.
     */
    private SignalContext signalContext;
    /**
     * First terminal code requested. It is never reset, so any later request with a different code
     * is dropped, and this instance sends at most one kind of terminal signal.
     */
    private Integer terminalCode;
    /**
     * Terminal send held back until an in-flight invite or accept settles; flushDeferredTerminal
     * or the 5 s fallback runs it.
     */
    private Runnable terminalAfterInvite;
    /**
     * Deferred terminal send parked because that same terminal code was itself in flight; it runs
     * again after that send finishes.
     */
    private Runnable terminalReassertion;
    private final NetworkStateConfirmation localNetworkConfirmation =
            new NetworkStateConfirmation(NETWORK_WARNING_CONFIRM_MS, NETWORK_RECOVERY_CONFIRM_MS);
    private final NetworkStateConfirmation remoteNetworkConfirmation =
            new NetworkStateConfirmation(NETWORK_WARNING_CONFIRM_MS, NETWORK_RECOVERY_CONFIRM_MS);
    /**
     * Delayed re-checks posted by buildNetworkStateUpdate, kept so that a newer sample or a
     * terminal state can remove them.
     */
    private Runnable pendingLocalNetworkUpdate;
    private Runnable pendingRemoteNetworkUpdate;
    /**
     * Last state passed to applyNetworkState, after the reconnecting override;
     * syncNetworkPresentation only announces recovery when both of these are NORMAL.
     */
    private int rawLocalNetworkState = NETWORK_STATE_NORMAL;
    private int rawRemoteNetworkState = NETWORK_STATE_NORMAL;
    /**
     * Last state derived from controller quality reports; re-applied when a join, reconnect or
     * departure changes how it must be shown.
     */
    private int liveKitLocalNetworkState = NETWORK_STATE_NORMAL;
    private int liveKitRemoteNetworkState = NETWORK_STATE_NORMAL;

    /**
     * Set by signalingInvite or signalingAccept; accept callbacks and the retirement dismissal
     * compare it by reference to make sure the call they belong to is still current.
     */
    private SignalingInfo activeSignalingInfo;
    /**
     * User id and both tokens captured at construction; sameLogin compares them with the live
     * login certificate. They are empty strings if no certificate existed at that time.
     */
    private final String ownerUser;
    private final String ownerCredential;
    private final String ownerChatCredential;
    /**
     * JSON cached per terminal code, so retries and deferred sends reuse exactly the first
     * envelope, including the duration and reason fixed when it was first built.
     */
    private final Map<Integer, String> terminalPayloads = new HashMap<>();
    private BluetoothConnectionReceiver bluetoothConnectionReceiver;

    /**
     * Invitation fields copied out of a SignalingInfo; buildSignalPayload writes them into every
     * signal's data map.
     */
    private static class SignalContext {
        String roomID;
        long initiateTime;
        String inviterUserID;
        ArrayList<String> inviteeUserIDList = new ArrayList<>();
        String mediaType;
        int sessionType;
        int platformID;
        long timeout;
        String groupID;
    }

    /**
     * Uses the default controller built by the package-private constructor.
     */
    public CallingVM(CallingService callingService, boolean isCallOut) {
        this(callingService, isCallOut, null);
    }

    /**
     * Accepts an injected controller or builds one when it is null. rtcListener is an instance
     * field initializer, so it is already assigned when this body passes it on. Call ownership is
     * claimed last, after the owner credentials are captured.
     */
    CallingVM(CallingService callingService, boolean isCallOut, LiveKitVoiceController rtcVoiceController) {
        this.callingService = callingService;
        this.isCallOut = isCallOut;
        this.incomingAccepted = false;
        this.rtcVoiceController = null == rtcVoiceController
                ? new LiveKitVoiceController(BaseApp.inst(), rtcListener) : rtcVoiceController;
        listenerBluetoothConnectionReceiver();
        ownerUser = resolveCurrentUserId();
        ownerCredential = BaseApp.inst().loginCertificate == null ? ""
                : BaseApp.inst().loginCertificate.imToken;
        ownerChatCredential = BaseApp.inst().loginCertificate == null ? ""
                : BaseApp.inst().loginCertificate.chatToken;
        ownerGeneration = callingService instanceof CallingServiceImp
                ? ((CallingServiceImp) callingService).claimCallOwner(this) : 0L;
    }

    /**
     * Bridges controller callbacks into this call. Most handlers check isActive first and then hop
     * onto the UI handler through postActive, which checks it again, so events from a retired or
     * terminated call never touch the LiveData.
     */
    private final LiveKitVoiceController.Listener rtcListener = new LiveKitVoiceController.Listener() {
        @Override
        public void onRemoteMediaReady() {
            postActive(() -> rtcRemoteMediaReady.setValue(true));
        }

        @Override
        public void onMicrophoneRestoreRequiresUserAction() {
            postActive(() -> {
                rtcMicrophoneEnabled.setValue(false);
                AppNotice.makeText(BaseApp.inst(), R.string.call_microphone_restore_retry, Toast.LENGTH_LONG).show();
            });
        }

        @Override
        public void onJoinRoomSuccess(String roomId, String localIdentity) {
            if (!isActive()) return;
            L.i(TAG, "rtc local joined room=" + roomId + ", identity=" + localIdentity);
            // Wall-clock timestamp used by logCallSummary to compute localJoinCostMs against
            // callLifecycleStartedAtMs.
            localJoinSuccessAtMs = System.currentTimeMillis();
            logCallMetric("local_join_success", roomId, localIdentity);
            postActive(() -> rtcLocalJoined.setValue(true));
            // Re-applies the last local quality, so that the reconnecting override and the room
            // filter in updateLiveKitNetworkState are evaluated again after the join.
            updateLiveKitNetworkState(true, liveKitLocalNetworkState, roomId);
        }

        @Override
        public void onRemoteParticipantJoined(String remoteIdentity) {
            if (!isActive()) return;
            L.i(TAG, "rtc remote joined identity=" + remoteIdentity);
            remoteJoinSuccessAtMs = System.currentTimeMillis();
            logCallMetric("remote_join_success", "", remoteIdentity);
            // A rejoin cancels the pending departure warning and the 60 s fallback;
            // cancelRemoteOfflineFallback also bumps peerTerminalCheckGeneration, so any server
            // check already running is ignored.
            cancelRemoteDepartureWarning();
            cancelRemoteOfflineFallback();
            postActive(() -> {
                remotePresenceMissing = false;
                rtcRemoteJoined.setValue(true);
                updateLiveKitNetworkState(false, liveKitRemoteNetworkState, signalStateRoomID);
            });
        }

        @Override
        public void onRemoteParticipantOffline(String remoteIdentity, int reason) {
            if (!isActive()) return;
            L.i(TAG, "rtc remote offline identity=" + remoteIdentity + ", reason=" + reason);
            // Before the call is connected, a departure only clears the remote flags. Once
            // connected, it starts both the 1.2 s departure warning and the 60 s end-call
            // fallback.
            if (!isStartCall) {
                postActive(() -> {
                    rtcRemoteJoined.setValue(false);
                    rtcRemoteMediaReady.setValue(false);
                });
                return;
            }
            scheduleRemoteDepartureWarning(remoteIdentity, reason, signalStateRoomID);
            scheduleRemoteOfflineFallback(remoteIdentity, reason);
        }

        @Override
        public void onEngineError(int code, String msg) {
            if (!isActive()) return;
            // Any engine error ends the call as a connection failure, which sends cancel (203) if
            // the call never connected or hang up (204) if it did.
            postActive(() -> endForConnectionFailure(activeSignalingInfo, msg));
        }

        @Override
        public void onReconnectStateChanged(boolean reconnecting, int state, int reason, String roomId) {
            if (!isActive()) return;
            L.i(TAG, "rtc reconnect state changed reconnecting=" + reconnecting
                    + ", state=" + state + ", reason=" + reason + ", room=" + roomId);
            postActive(() -> {
                // Entering reconnect invalidates outstanding peer-terminal checks, counts the
                // reconnect for the summary log and drops the presence warning, since peer
                // presence is not judged while the local link is down.
                if (reconnecting) {
                    peerTerminalCheckGeneration++;
                    reconnectCount++;
                    cancelRemoteDepartureWarning();
                    remotePresenceMissing = false;
                }
                // rtcReconnecting must be set before the update below, because
                // updateLiveKitNetworkState reads it to force the local side to LOST.
                rtcReconnecting.setValue(reconnecting);
                updateLiveKitNetworkState(true, liveKitLocalNetworkState, roomId);
                syncNetworkPresentation();
            });
        }

        @Override
        public void onRejoinRoomSuccess(String roomId, String localIdentity) {
            if (!isActive()) return;
            L.i(TAG, "rtc rejoin success room=" + roomId + ", identity=" + localIdentity);
            postActive(() -> {
                // Clears reconnecting first, so the re-applied local state shows the real quality
                // again instead of the forced LOST.
                rtcReconnecting.setValue(false);
                updateLiveKitNetworkState(true, liveKitLocalNetworkState, roomId);
                syncNetworkPresentation();
            });
        }

        @Override
        public void onRemoteSnapshot(boolean present) {
            if (!isActive()) return;
            postActive(() -> {
                // A present peer clears every departure timer. An absent peer during a connected
                // call always arms the fallback, which does nothing if one is pending, but only
                // arms a new warning if none is pending, no reconnect is under way and the peer is
                // not already marked missing.
                if (present) {
                    cancelRemoteDepartureWarning();
                    remotePresenceMissing = false;
                    cancelRemoteOfflineFallback();
                } else if (isStartCall) {
                    if (!Boolean.TRUE.equals(rtcReconnecting.getValue())
                            && !remotePresenceMissing
                            && pendingRemoteDepartureWarning == null) {
                        scheduleRemoteDepartureWarning("snapshot", 0, signalStateRoomID);
                    }
                    scheduleRemoteOfflineFallback("snapshot", 0);
                }
                rtcRemoteJoined.setValue(present);
                // Media readiness is cleared only before the call connects; after connection the
                // departure timers handle the absence.
                if (!present && !isStartCall) rtcRemoteMediaReady.setValue(false);
                updateLiveKitNetworkState(false, liveKitRemoteNetworkState, signalStateRoomID);
            });
        }

        @Override
        public void onAudioLevelChanged(float level) {
            if (!isActive()) return;
            postActive(() -> {
                rtcAudioLevel.setValue(level);
                // The same level is fanned out to the LiveData, the in-app banner and the
                // service's video view.
                InAppCallBannerManager.getInstance().updateAudioLevel(level);
                if (callingService instanceof CallingServiceImp) {
                    ((CallingServiceImp) callingService).updateCallVideoAudioLevel(level);
                }
            });
        }

        @Override
        public void onConnectionQualityChanged(boolean localSide, int quality, String roomId) {
            if (!isActive()) return;
            // quality 3 = lost, 2 = poor, 1 or 0 = normal; anything else is ignored
            final int state;
            if (quality == LiveKitVoiceController.NETWORK_QUALITY_LOST) {
                state = NETWORK_STATE_LOST;
            } else if (quality == LiveKitVoiceController.NETWORK_QUALITY_POOR) {
                state = NETWORK_STATE_POOR;
            } else if (quality == LiveKitVoiceController.NETWORK_QUALITY_GOOD || quality == LiveKitVoiceController.NETWORK_QUALITY_UNKNOWN) {
                state = NETWORK_STATE_NORMAL;
            } else return;
            L.i(TAG, "rtc network quality side=" + (localSide ? "local" : "remote")
                    + ", quality=" + quality + ", state=" + state + ", room=" + roomId);
            updateLiveKitNetworkState(localSide, state, roomId);
        }

        @Override
        public void onFastConnectivityChanged(boolean localSide, boolean connected, String roomId) {
            if (!isActive()) return;
            L.i(TAG, "rtc fast connectivity side=" + (localSide ? "local" : "remote")
                    + ", connected=" + connected + ", room=" + roomId);
        }

        @Override
        public void onSystemCallInterruptionChanged(boolean localSide, int systemCallState, String roomId) {
            if (!isActive()) return;
            // Interruption reports tagged with another room are dropped; the state values
            // themselves are documented at getCallStatusText.
            if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(signalStateRoomID)
                    && !TextUtils.equals(roomId, signalStateRoomID)) return;
            postActive(() -> {
                if (localSide) rtcLocalSystemCallState.setValue(systemCallState);
                else rtcRemoteSystemCallState.setValue(systemCallState);
                L.i(TAG, "rtc system call interruption side=" + (localSide ? "local" : "remote")
                        + ", state=" + systemCallState + ", room=" + roomId);
                syncNetworkPresentation();
            });
        }

        @Override
        public void onInitialCallEnded(String roomId) {
            // The controller ended the call for the current room: terminal state is frozen and the
            // UI closed, with no signal sent from here.
            if (!isActive() || !roomId.equals(signalStateRoomID)) return;
            prepareForTerminalSignal(roomId);
            dismissUI();
        }

        @Override
        public void onLocalSessionRetired(String roomId) {
            if (!isActive() || TextUtils.isEmpty(roomId)
                    || !TextUtils.equals(roomId, signalStateRoomID)) return;
            // Captured so that the posted dismissal runs only if no newer signal became active in
            // the meantime. The explicit checks replace postActive, because setting
            // localSessionRetired makes isActive false.
            SignalingInfo retiredSignal = activeSignalingInfo;
            rtcVoiceController.evidenceEvent("disconnect_call", "app", "owner_retired");
            localSessionRetired = true;
            terminalAfterInvite = null;
            terminalReassertion = null;
            prepareForTerminalSignal(roomId);
            Common.UIHandler.post(() -> {
                if (!disposed && sameLogin()
                        && activeSignalingInfo == retiredSignal
                        && TextUtils.equals(roomId, signalStateRoomID)) {
                    dismissUI();
                }
            });
        }

        @Override
        public void onLocalCameraStateChanged(boolean enabled, boolean frontCamera) {
            if (!isActive()) return;
            // Posted with postValue and not through postActive, so these values are not checked
            // against isActive a second time when they are delivered.
            rtcLocalCameraEnabled.postValue(enabled);
            rtcFrontCamera.postValue(frontCamera);
            if (callingService instanceof CallingServiceImp) {
                ((CallingServiceImp) callingService).onCallVideoStateChanged();
            }
        }

        @Override
        public void onRemoteCameraStateChanged(boolean enabled) {
            if (!isActive()) return;
            rtcRemoteCameraEnabled.postValue(enabled);
            if (callingService instanceof CallingServiceImp) {
                ((CallingServiceImp) callingService).onCallVideoStateChanged();
            }
        }
    };

    private boolean inviteStarted;
    private boolean acceptStarted;
    private long callLifecycleStartedAtMs;
    private long inviteSignalSentAtMs;
    private long acceptSignalSentAtMs;
    private long localJoinSuccessAtMs;
    private long remoteJoinSuccessAtMs;
    private int reconnectCount;
    private boolean rtcJoinRequested;
    private boolean remotePresenceMissing;
    private boolean terminalSignalReceived;
    private boolean acceptedSetupStarted;
    private volatile boolean localSessionRetired;
    private Integer localTerminalFailedState;
    private DialogInterface.OnDismissListener dismissListener;
    private Runnable remoteOfflineFallback;
    private Runnable pendingRemoteDepartureWarning;
    private Runnable acceptedSetupDeadline;
    private long peerTerminalCheckGeneration;
    private final CallTerminalConfirmation terminalConfirmation =
            new CallTerminalConfirmation();

    /**
     * True only for an incoming call that was accepted locally and whose accept signal (201) was
     * delivered successfully for the current room.
     */
    public boolean hasConfirmedLocalIncomingAcceptance() {
        if (isCallOut || !incomingAccepted) return false;
        synchronized (signalLock) {
            return completedSignals.contains(201);
        }
    }

    /**
     * Starts an outgoing call, and the inviteStarted guard makes it run once per instance. It
     * resets the metric timestamps, sends the invite, and joins the room without waiting for the
     * send result; either failure ends the call as a connection failure.
     */
    public void signalingInvite(SignalingInfo signalingInfo) {
        if (!isActive() || inviteStarted) return;
        // Evidence logging for this room starts before any state changes, so the invite send and
        // the join are both recorded.
        rtcVoiceController.beginEvidence(signalingInfo.getInvitation().getRoomID());
        inviteStarted = true;
        activeSignalingInfo = signalingInfo;
        ensureMetricsRoom(signalingInfo);
        callLifecycleStartedAtMs = System.currentTimeMillis();
        inviteSignalSentAtMs = 0L;
        acceptSignalSentAtMs = 0L;
        localJoinSuccessAtMs = 0L;
        remoteJoinSuccessAtMs = 0L;
        reconnectCount = 0;
        sendSignaling(200, signalingInfo, new OnMsgSendCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                L.e(TAG, errMsg + "-" + errCode);
                endForConnectionFailure(signalingInfo, errMsg);
            }
        });
        // Checked again so that an instance that stopped being active does not go on to join the
        // room.
        if (!isActive()) return;
        connectRtcVoice(signalingInfo, new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                endForConnectionFailure(signalingInfo, error);
            }
        });
    }

    /**
     * All of these must hold: this instance still owns the session, the user id is unchanged, a
     * certificate exists, and both tokens equal the ones captured at construction. Any logout,
     * token refresh or account switch makes it false.
     */
    private boolean sameLogin() {
        return ownsCallSession()
                && TextUtils.equals(ownerUser, resolveCurrentUserId())
                && BaseApp.inst().loginCertificate != null
                && TextUtils.equals(ownerCredential,
                BaseApp.inst().loginCertificate.imToken)
                && TextUtils.equals(ownerChatCredential,
                BaseApp.inst().loginCertificate.chatToken);
    }

    /**
     * Gate used by nearly every entry point: not disposed, not retired, no terminal state yet, and
     * the same login.
     */
    private boolean isActive() {
        return !disposed && !localSessionRetired
                && !terminalSignalReceived && sameLogin();
    }

    /**
     * Always true when the service is not a CallingServiceImp; otherwise true while the owner
     * generation has not moved on.
     */
    public boolean ownsCallSession() {
        return !(callingService instanceof CallingServiceImp)
                || ownerGeneration
                == ((CallingServiceImp) callingService).getCallOwnerGeneration();
    }

    public boolean canUpdateCallUi() {
        return isActive();
    }

    public void observeUserHangup() {
        rtcVoiceController.evidenceEvent("hangup_intent", "ui", "user_action");
    }

    public void observePeerTerminal() {
        rtcVoiceController.evidenceEvent("terminal_received", "server", "peer_signal");
    }

    /**
     * Stops this instance because another call takes over. It blocks further signals, drops any
     * deferred terminal sends, freezes the terminal state, stops the timer and releases the
     * controller. The posted dismissal only checks disposed, because isActive is already false at
     * this point.
     */
    public void retireForReplacement() {
        if (localSessionRetired) return;
        localSessionRetired = true;
        terminalAfterInvite = null;
        terminalReassertion = null;
        prepareForTerminalSignal(signalStateRoomID);
        cancelTimer();
        rtcVoiceController.release();
        Common.UIHandler.post(() -> {
            if (!disposed) dismissUI();
        });
    }

    /**
     * isActive is evaluated when the runnable runs on the UI handler, not when it is posted, so
     * anything that ends the call in between cancels the action.
     */
    private void postActive(Runnable action) {
        Common.UIHandler.post(() -> {
            if (isActive()) action.run();
        });
    }

    /**
     * Evidence is recorded before the active check, so even a failure reported after the call
     * ended is logged. The pending reason "not_connected" and failedState 0 only reach a 203
     * payload, because resolveSignalReason ignores them for 204. prepareForTerminalSignal makes
     * isActive false, but the terminal send still goes out, because sendSignaling does not require
     * isActive for terminal codes.
     */
    private void endForConnectionFailure(SignalingInfo info, String reason) {
        rtcVoiceController.evidenceEvent("disconnect_call", "app", "join_failed");
        if (!isActive()) return;
        CallRecoveryDiagnostics.lifecycle(signalStateRoomID, "connection_failure",
                "connected_" + isStartCall);
        if (!TextUtils.isEmpty(reason)) AppNotice.makeText(BaseApp.inst(), reason, Toast.LENGTH_SHORT).show();
        if (info != null && info.getInvitation() != null) {
            pendingCancelReason = "not_connected";
            pendingCancelFailedState = 0;
            prepareForTerminalSignal(info.getInvitation().getRoomID());
            sendTerminalSignalingWithRetry(isStartCall ? 204 : 203, info, 0, null);
        }
        dismissUI();
    }

    /**
     * Non-terminal codes need the full isActive check; terminal codes only need a non-retired
     * instance and the same login, which lets them go out after prepareForTerminalSignal has ended
     * the call. beginSignal then rejects a code that is already in flight or already delivered.
     */
    private void sendSignaling(int code, SignalingInfo signalingInfo, OnMsgSendCallback onMsgSendCallback) {
        if (localSessionRetired || !sameLogin()
                || (!isTerminal(code) && !isActive())) return;
        if (!beginSignal(code, signalingInfo)) {
            return;
        }
        boolean terminal = isTerminal(code);
        // Terminal payloads come from the cache, so a retry re-sends the same bytes; invite and
        // accept payloads are rebuilt on each call.
        String payload = terminal ? terminalPayloads.get(code) : null;
        if (payload == null) {
            payload = GsonHel.toJson(buildSignalEnvelope(signalingInfo, code));
            if (isTerminal(code)) terminalPayloads.put(code, payload);
        }
        String recvUid = resolveRecvUid(signalingInfo, code);
        // Only the invite carries a push title and description; every other signal sends an empty
        // OfflinePushInfo.
        OfflinePushInfo offlinePushInfo = code == 200
                ? buildInviteOfflinePushInfo(signalingInfo) : new OfflinePushInfo();
        L.i(TAG, "sendSignaling start: " + describeSignaling(signalingInfo, code)
                + ", recvUid=" + recvUid);
        // Captured at send time, so the acknowledgement targets the hang-up delivery record that
        // existed when this send started.
        String delivery = code == 204 ? pendingHangupDelivery : null;
        transmitSignal(payload, recvUid, offlinePushInfo,
                new OnMsgSendCallback() {
                    @Override
                    public void onProgress(long progress) {
                    }

                    @Override
                    public void onSuccess(Message message) {
                        Common.UIHandler.post(() -> {
                            // finishSignal runs first, so the code already counts as completed or
                            // no longer in flight when flushDeferredTerminal inspects the sets
                            // below.
                            finishSignal(code, true);
                            CallEndDelivery.acknowledge(delivery);
                            CallRecoveryDiagnostics.lifecycle(
                                    signalingInfo.getInvitation().getRoomID(),
                                    "signal_sent", String.valueOf(code));
                            if (code == 200) {
                                inviteSignalSentAtMs = System.currentTimeMillis();
                                logCallMetric("invite_signal_sent", resolveRecvUid(signalingInfo, code), code);
                            } else if (code == 201) {
                                acceptSignalSentAtMs = System.currentTimeMillis();
                                logCallMetric("accept_signal_sent", resolveRecvUid(signalingInfo, code), code);
                            }
                            L.i(TAG, "sendSignaling success: " + describeSignaling(signalingInfo, code));
                            // The caller's callback is only delivered under the same conditions
                            // that allowed the send, so a caller whose call was retired or logged
                            // out never hears back.
                            if (onMsgSendCallback != null && !localSessionRetired
                                    && sameLogin()
                                    && (isTerminal(code) || isActive())) {
                                onMsgSendCallback.onSuccess(message);
                            }
                            // Runs on success and on error alike, so a terminal signal waiting for
                            // this invite or accept is released either way.
                            flushDeferredTerminal(code);
                        });
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Common.UIHandler.post(() -> {
                            // A failed code is only removed from the in-flight set and is not
                            // added to completedSignals, so the retry path can send the same code
                            // again.
                            finishSignal(code, false);
                            CallRecoveryDiagnostics.lifecycle(
                                    signalingInfo.getInvitation().getRoomID(),
                                    "signal_failed", code + "_" + errCode);
                            L.e(TAG, "sendSignaling failed: " + describeSignaling(signalingInfo, code)
                                    + ", errorCode=" + errCode + ", error=" + errMsg);
                            if (onMsgSendCallback != null && !localSessionRetired
                                    && sameLogin()
                                    && (isTerminal(code) || isActive())) {
                                onMsgSendCallback.onError(errCode, errMsg);
                            }
                            flushDeferredTerminal(code);
                        });
                    }
                });
    }

    /**
     * Protected send step that test subclasses can replace. If no message can be created or the
     * receiver id is empty, the error callback is called synchronously with the localized failure
     * text and nothing is sent.
     */
    protected void transmitSignal(String payload, String recvUid,
                                  OfflinePushInfo offlinePushInfo,
                                  OnMsgSendCallback callback) {
        Message message = OpenIMClient.getInstance().messageManager.createCustomMessage(payload, "", "");
        if (null == message || TextUtils.isEmpty(recvUid)) {
            callback.onError(-1,
                    BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_connection_failed));
            return;
        }
        OpenIMClient.getInstance().messageManager.sendMessage(
                callback, message, recvUid, null, offlinePushInfo, true);
    }

    /**
     * Title falls back from nickname to user id to the app name; the description is the video
     * invite text only when the media type equals "video" ignoring case, so a null invitation
     * counts as audio.
     */
    private OfflinePushInfo buildInviteOfflinePushInfo(SignalingInfo signalingInfo) {
        OfflinePushInfo offlinePushInfo = new OfflinePushInfo();
        String inviterName = BaseApp.inst().loginCertificate == null ? ""
                : BaseApp.inst().loginCertificate.nickname;
        if (TextUtils.isEmpty(inviterName) && BaseApp.inst().loginCertificate != null) {
            inviterName = BaseApp.inst().loginCertificate.userID;
        }
        if (TextUtils.isEmpty(inviterName)) {
            inviterName = BaseApp.inst().getString(io.openim.android.ouicore.R.string.app_name);
        }
        String mediaType = null == signalingInfo || null == signalingInfo.getInvitation()
                ? "audio" : signalingInfo.getInvitation().getMediaType();
        String desc = BaseApp.inst().getString("video".equalsIgnoreCase(mediaType)
                ? io.openim.android.ouicore.R.string.Invite_a_video_call
                : io.openim.android.ouicore.R.string.Invite_a_audio_call);
        offlinePushInfo.setTitle(inviterName);
        offlinePushInfo.setDesc(desc);
        return offlinePushInfo;
    }

    private String pendingCancelReason;
    private Integer pendingCancelFailedState;
    private String pendingHangupDelivery;

    /**
     * Reason, failedState, busyLine and duration appear both at the top level and inside data. For
     * example, a caller timeout produces customType 203, reason "timeout" and failedState 4, with
     * no busyLine and no duration.
     */
    private HashMap<String, Object> buildSignalEnvelope(SignalingInfo signalingInfo, int code) {
        HashMap<String, Object> signal = new HashMap<>();
        LinkedHashMap<String, Object> data = buildSignalPayload(signalingInfo, code);
        signal.put("customType", code);
        signal.put("data", data);

        String actionUserID = resolveCurrentUserId();
        if (!TextUtils.isEmpty(actionUserID)) {
            signal.put("actionUserID", actionUserID);
        }

        String reason = resolveSignalReason(code);
        if (!TextUtils.isEmpty(reason)) {
            signal.put("reason", reason);
        }

        Integer failedState = resolveSignalFailedState(code);
        if (null != failedState) {
            signal.put("failedState", failedState);
        }

        if (shouldMarkBusyLine(reason, failedState)) {
            signal.put("busyLine", true);
        }

        Integer durationSeconds = resolveSignalDuration(code);
        if (null != durationSeconds) {
            signal.put("duration", durationSeconds);
        }
        return signal;
    }

    /**
     * Built from the cached room context, with an empty map when no context can be resolved.
     * platformID, timeout, groupID and actionUserID are left out when they are zero or empty, and
     * the invitee list is copied so later edits to the context do not change the message.
     */
    private LinkedHashMap<String, Object> buildSignalPayload(SignalingInfo signalingInfo, int code) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        SignalContext context = resolveSignalContext(signalingInfo);
        if (null == context) {
            return data;
        }

        String actionUserID = BaseApp.inst().loginCertificate == null ? ""
                : BaseApp.inst().loginCertificate.userID;

        data.put("roomID", context.roomID);
        data.put("initiateTime", context.initiateTime);
        data.put("inviterUserID", context.inviterUserID);
        data.put("inviteeUserIDList", new ArrayList<>(context.inviteeUserIDList));
        data.put("mediaType", context.mediaType);
        data.put("sessionType", context.sessionType);
        if (context.platformID > 0) {
            data.put("platformID", context.platformID);
        }
        if (context.timeout > 0) {
            data.put("timeout", context.timeout);
        }
        if (!TextUtils.isEmpty(context.groupID)) {
            data.put("groupID", context.groupID);
        }
        if (!TextUtils.isEmpty(actionUserID)) {
            data.put("actionUserID", actionUserID);
        }

        String reason = resolveSignalReason(code);
        if (!TextUtils.isEmpty(reason)) {
            data.put("reason", reason);
        }

        Integer failedState = resolveSignalFailedState(code);
        if (null != failedState) {
            data.put("failedState", failedState);
        }

        if (shouldMarkBusyLine(reason, failedState)) {
            data.put("busyLine", true);
        }

        Integer durationSeconds = resolveSignalDuration(code);
        if (null != durationSeconds) {
            data.put("duration", durationSeconds);
        }
        return data;
    }

    private String resolveCurrentUserId() {
        return BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
    }

    /**
     * Reject (202) always sends "reject"; cancel (203) sends pendingCancelReason, such as
     * "timeout" or "not_connected", or "cancel" when none is set; every other code sends no
     * reason.
     */
    private String resolveSignalReason(int code) {
        switch (code) {
            case 202:
                return "reject";
            case 203:
                return !TextUtils.isEmpty(pendingCancelReason) ? pendingCancelReason : "cancel";
            default:
                return null;
        }
    }

    /**
     * Reject (202) always sends 3; cancel (203) sends pendingCancelFailedState or 1 by default;
     * every other code sends none.
     */
    private Integer resolveSignalFailedState(int code) {
        switch (code) {
            case 202:
                return 3;
            case 203:
                return pendingCancelFailedState != null ? pendingCancelFailedState : 1;
            default:
                return null;
        }
    }

    /**
     * busyLine is added when the reason is "busy" or failedState is 5.
     */
    private boolean shouldMarkBusyLine(String reason, Integer failedState) {
        return TextUtils.equals("busy", reason)
                || (null != failedState && failedState == 5);
    }

    /**
     * Only hang up (204) carries a duration; it is the frozen terminal duration once
     * prepareForTerminalSignal has run.
     */
    private Integer resolveSignalDuration(int code) {
        if (code != 204) return null;
        return getCallDurationSeconds();
    }

    /**
     * Duration frozen by the first prepareForTerminalSignal; buildTimer clears it. volatile
     * because the Timer thread reads it.
     */
    private volatile Integer terminalDurationSeconds;

    /**
     * Returns the frozen value if there is one, 0 if the call never connected, and otherwise the
     * elapsed time since buildTimer in whole seconds, clamped between 0 and Integer.MAX_VALUE. For
     * example, connected at elapsedRealtime 100000 and read at 165500 gives 65500 / 1000 = 65.
     */
    public int getCallDurationSeconds() {
        if (terminalDurationSeconds != null) return terminalDurationSeconds;
        if (!isStartCall) return 0;
        return connectedElapsedMs < 0 ? Math.max(second, 0)
                : (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, SystemClock.elapsedRealtime() - connectedElapsedMs) / 1_000L);
    }

    /**
     * Joins the room at most once per instance, guarded by rtcJoinRequested, and only with
     * RECORD_AUDIO granted; without it the callback fails at once with the permission text. Audio
     * and camera state is reset before the join, and a successful join turns the speakerphone on
     * before the token is passed on.
     */
    private void connectRtcVoice(SignalingInfo signalingInfo, OnBase<String> callBack) {
        if (!isActive() || rtcJoinRequested) return;
        if (!XXPermissions.isGranted(BaseApp.inst(), Manifest.permission.RECORD_AUDIO)) {
            callBack.onError(-1,
                    BaseApp.inst().getString(io.openim.android.ouicore.R.string.microphone_permission_required));
            return;
        }
        rtcJoinRequested = true;
        terminalSignalReceived = false;
        resetRtcVoiceState();
        rtcVoiceController.joinVoiceRoom(signalingInfo, new LiveKitVoiceController.JoinCallback() {
            @Override
            public void onSuccess(String token) {
                if (!isActive()) return;
                setSpeakerphoneOn(true);
                callBack.onSuccess(token);
            }

            @Override
            public void onError(int code, String error) {
                if (!isActive()) return;
                callBack.onError(code, error);
            }
        });
    }

    /**
     * Starts the connected-call clock: it cancels the 20 s accept deadline, clears the frozen
     * duration and records the start time. The task runs on the Timer thread every second after a
     * 1 s delay, which is why it publishes with postValue.
     */
    public void buildTimer() {
        cancelAcceptedSetupDeadline();
        cancelTimer();
        second = 0;
        terminalDurationSeconds = null;
        connectedElapsedMs = SystemClock.elapsedRealtime();
        timeStr.postValue("00:00");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                second = getCallDurationSeconds();
                // A formatted string of at most two characters gets a "00:" prefix, so the
                // shortest output still shows a minutes field.
                String time = TimeUtil.secondFormat(second, "%02d:%02d:%02d");
                if (time.length() <= 2) {
                    time = "00:" + time;
                }
                timeStr.postValue(time);
            }
        }, 1000, 1000);
    }

    /**
     * Also zeroes second, so getCallDurationSeconds returns 0 until the next buildTimer if it
     * falls back to second.
     */
    private void cancelTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        second = 0;
    }

    /**
     * Before the call connects, a hang-up becomes a cancel or reject through signalingCancel.
     * After it connects, the duration is frozen, 204 is sent with retries and the UI closes at
     * once without waiting for the send.
     */
    public void signalingHungUp(SignalingInfo signalingInfo) {
        if (!isActive()) return;
        if (!isStartCall) {
            signalingCancel(signalingInfo);
            return;
        }

        prepareForTerminalSignal(null == signalingInfo || null == signalingInfo.getInvitation()
                ? "" : signalingInfo.getInvitation().getRoomID());
        sendTerminalSignalingWithRetry(204, signalingInfo, 0,
                new OnMsgSendCallback() {
                    @Override
                    public void onProgress(long progress) {
                    }

                    @Override
                    public void onSuccess(Message message) {
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        L.e(TAG, errMsg + "-" + errCode);
                    }
                });
        dismissUI();
    }

    /**
     * Logs the metric summary and tells the listener with a null dialog; after unBindView the
     * listener is null and nothing happens.
     */
    private void dismissUI() {
        if (disposed) return;
        logCallSummary("dismiss_ui");
        if (null != dismissListener) {
            dismissListener.onDismiss(null);
        }
    }

    /**
     * The caller cancels with 203 and the callee rejects with 202, and history is marked with
     * failedState 1 or 3 to match. renewalDB only checks retirement and login, not the terminal
     * flag, so the history update still runs after prepareForTerminalSignal.
     */
    private void signalingCancel(SignalingInfo signalingInfo) {
        localTerminalFailedState = isCallOut ? 1 : 3;
        prepareForTerminalSignal(signalingInfo.getInvitation().getRoomID());
        if (isCallOut) {
            renewalDB(buildPrimaryKey(signalingInfo), (realm, sqlHistory) ->
                    sqlHistory.setFailedState(1));
            sendTerminalSignalingWithRetry(
                    203,
                    signalingInfo, 0,
                    new OnMsgSendCallback() {
                                @Override
                                public void onProgress(long progress) {

                                }

                                @Override
                                public void onSuccess(Message message) {
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    L.e(TAG, errMsg + "-" + errCode);
                                }
                            });
            dismissUI();
            return;
        }

        renewalDB(buildPrimaryKey(signalingInfo), (realm, sqlHistory) ->
                sqlHistory.setFailedState(3));
        sendTerminalSignalingWithRetry(
                202,
                signalingInfo, 0,
                new OnMsgSendCallback() {
                    @Override
                    public void onProgress(long progress) {
                    }

                    @Override
                    public void onSuccess(Message message) {
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        L.e(TAG, errMsg + "-" + errCode);
                    }
                });
        dismissUI();
    }

    /**
     * Concatenates room id and initiate time with no separator; for example, room "room7" started
     * at 42 becomes "room742".
     */
    public static String buildPrimaryKey(SignalingInfo signalingInfo) {
        return signalingInfo.getInvitation().getRoomID()
                + signalingInfo.getInvitation().getInitiateTime();
    }

    /**
     * Accepts an incoming call at most once per instance, guarded by acceptStarted, and only with
     * RECORD_AUDIO granted. It arms the 20 s setup deadline, then sends 201 and joins the room in
     * parallel; the shared finish step needs both to succeed. A send failure rolls back the
     * accept, and a join failure ends the call as a connection failure.
     */
    public void signalingAccept(SignalingInfo signalingInfo, OnBase onBase) {
        if (!isActive() || acceptStarted) return;
        if (!XXPermissions.isGranted(BaseApp.inst(), Manifest.permission.RECORD_AUDIO)) {
            onBase.onError(-1,
                    BaseApp.inst().getString(io.openim.android.ouicore.R.string.microphone_permission_required));
            return;
        }
        rtcVoiceController.beginEvidence(signalingInfo.getInvitation().getRoomID());
        rtcVoiceController.evidenceEvent("accept", "ui", "user_action");
        acceptStarted = true;
        activeSignalingInfo = signalingInfo;
        beginAcceptedSetup();
        // The accept counts as connected only once both the signal is sent and the RTC room is joined
        boolean[] signalSent = {false};
        boolean[] rtcJoined = {false};
        boolean[] completed = {false};
        Runnable finish = () -> {
            // Either callback may run last, so whichever completes the pair calls
            // handleAcceptConnected, and completed prevents a second call.
            if (!isActive() || activeSignalingInfo != signalingInfo) return;
            if (!signalSent[0] || !rtcJoined[0] || completed[0]) return;
            completed[0] = true;
            handleAcceptConnected(onBase);
        };
        sendSignaling(201, signalingInfo,
                new OnMsgSendCallback() {
                    @Override
                    public void onSuccess(Message message) {
                        signalSent[0] = true;
                        finish.run();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (!isActive() || activeSignalingInfo != signalingInfo) return;
                        rollbackAcceptState(signalingInfo, onBase, errCode, errMsg);
                    }

                    @Override
                    public void onProgress(long progress) {
                    }
                });
        if (!isActive()) return;
        connectRtcVoice(signalingInfo, new OnBase<String>() {
            @Override
            public void onSuccess(String token) {
                rtcJoined[0] = true;
                finish.run();
            }

            @Override
            public void onError(int code, String error) {
                AppNotice.makeText(BaseApp.inst(), error, Toast.LENGTH_LONG).show();
                L.e(TAG, error + code);
                endForConnectionFailure(signalingInfo, "");
                onBase.onError(code, error);
            }
        });
    }

    /**
     * On the callee side a timeout just closes the UI. On the caller side the history is marked
     * unsuccessful with failedState 4, the UI closes, and 203 goes out with reason "timeout".
     */
    public void signalingTimeout(SignalingInfo signalingInfo) {
        if (!isActive()) return;
        if (!isCallOut) {
            dismissUI();
            return;
        }
        renewalDB(buildPrimaryKey(signalingInfo), (realm, sqlHistory) -> {
            sqlHistory.setSuccess(false);
            sqlHistory.setFailedState(4);
        });
        dismissUI();
        // These must be set before sendTerminalSignalingWithRetry, which builds and caches the 203
        // payload from them.
        pendingCancelReason = "timeout";
        pendingCancelFailedState = 4;
        sendTerminalSignalingWithRetry(
                203,
                signalingInfo, 0,
                new OnMsgSendCallback() {
                    @Override
                    public void onProgress(long progress) {
                    }

                    @Override
                    public void onSuccess(Message message) {
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        L.e(TAG, errMsg + "-" + errCode);
                    }
                });
    }

    /**
     * Marks the incoming call as accepted and stops and releases the media player before reporting
     * success to the caller.
     */
    private void handleAcceptConnected(OnBase onBase) {
        if (!isActive()) return;
        L.i(TAG, "accept connected locally, localJoined="
                + rtcLocalJoined.getValue()
                + ", remoteJoined=" + rtcRemoteJoined.getValue()
                + ", reconnecting=" + rtcReconnecting.getValue());
        incomingAccepted = true;
        MediaPlayerUtil.INSTANCE.pause();
        MediaPlayerUtil.INSTANCE.release();

        onBase.onSuccess(null);
    }

    /**
     * Arms one 20 s deadline for an incoming call's setup; it does nothing if the call is already
     * connected, already armed, or no signal is active. When it fires, nothing happens if local
     * join, remote join and remote media are all ready; otherwise it logs diagnostics and ends the
     * call with the timeout message. buildTimer, prepareForTerminalSignal and unBindView cancel
     * it.
     */
    public void beginAcceptedSetup() {
        if (!isActive() || isStartCall || acceptedSetupStarted || activeSignalingInfo == null) return;
        acceptedSetupStarted = true;
        final long setupStartedAt = SystemClock.elapsedRealtime();
        acceptedSetupDeadline = () -> {
            acceptedSetupDeadline = null;
            if (!isActive() || isStartCall) return;
            if (Boolean.TRUE.equals(rtcLocalJoined.getValue())
                    && Boolean.TRUE.equals(rtcRemoteJoined.getValue())
                    && Boolean.TRUE.equals(rtcRemoteMediaReady.getValue())) return;
            rtcVoiceController.evidenceEvent("disconnect_call", "app", "app_deadline");
            CallRecoveryDiagnostics.acceptedSetupTimeout(BaseApp.inst(), signalStateRoomID,
                    SystemClock.elapsedRealtime() - setupStartedAt,
                    Boolean.TRUE.equals(rtcLocalJoined.getValue()),
                    Boolean.TRUE.equals(rtcRemoteJoined.getValue()),
                    Boolean.TRUE.equals(rtcRemoteMediaReady.getValue()));
            endForConnectionFailure(activeSignalingInfo,
                    BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_connection_timeout));
        };
        Common.UIHandler.postDelayed(acceptedSetupDeadline, 20000L);
    }

    private void cancelAcceptedSetupDeadline() {
        if (acceptedSetupDeadline != null) Common.UIHandler.removeCallbacks(acceptedSetupDeadline);
        acceptedSetupDeadline = null;
    }

    /**
     * Undoes a failed accept: it releases the controller, clears the audio and camera flags,
     * clears incomingAccepted, shows the reason, ends the call and reports the error.
     */
    private void rollbackAcceptState(SignalingInfo info, OnBase onBase, int code, String reason) {
        if (!isActive()) return;
        L.e(TAG, "callingAccept failed during setup: " + describeSignaling(info, 201)
                + ", errorCode=" + code + ", error=" + reason);
        rtcVoiceController.release();
        resetRtcVoiceState();
        incomingAccepted = false;
        if (!TextUtils.isEmpty(reason)) AppNotice.makeText(BaseApp.inst(), reason, Toast.LENGTH_LONG).show();
        endForConnectionFailure(info, "");
        onBase.onError(code, reason);
    }

    /**
     * Accept and reject always go to the inviter; every other code goes to the other party. For
     * example, with inviter A, invitees [B, C] and login A, an invite goes to B; with login B, a
     * hang-up goes to A. Only the first invitee is ever used, and a missing invitation gives an
     * empty id, which transmitSignal refuses.
     */
    private String resolveRecvUid(SignalingInfo signalingInfo, int code) {
        if (null == signalingInfo || null == signalingInfo.getInvitation()) {
            return "";
        }
        String loginUid = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        String inviteUid = signalingInfo.getInvitation().getInviterUserID();
        String peerUid = "";
        List<String> list = signalingInfo.getInvitation().getInviteeUserIDList();
        if (null != list && !list.isEmpty()) {
            peerUid = list.get(0);
        }
        switch (code) {
            case 201:
            case 202:
                return inviteUid;
            case 204:
                return TextUtils.equals(loginUid, inviteUid) ? peerUid : inviteUid;
            case 203:
            case 200:
                return TextUtils.equals(loginUid, inviteUid) ? peerUid : inviteUid;
            default:
                return TextUtils.equals(loginUid, inviteUid) ? peerUid : inviteUid;
        }
    }

    private String describeSignaling(SignalingInfo signalingInfo, int code) {
        if (null == signalingInfo || null == signalingInfo.getInvitation()) {
            return "customType=" + code + ", invitation=null";
        }
        return "customType=" + code
                + ", roomID=" + signalingInfo.getInvitation().getRoomID()
                + ", initiateTime=" + signalingInfo.getInvitation().getInitiateTime()
                + ", inviter=" + signalingInfo.getInvitation().getInviterUserID()
                + ", invitees=" + signalingInfo.getInvitation().getInviteeUserIDList()
                + ", mediaType=" + signalingInfo.getInvitation().getMediaType()
                + ", sessionType=" + signalingInfo.getInvitation().getSessionType();
    }

    /**
     * Returns every audio, network and camera flag to its initial value, using postValue for the
     * LiveData. The banner is only cleared when not disposed, so it is left alone during
     * unBindView, which sets disposed before calling this.
     */
    private void resetRtcVoiceState() {
        cancelNetworkStateUpdates();
        rawLocalNetworkState = NETWORK_STATE_NORMAL;
        rawRemoteNetworkState = NETWORK_STATE_NORMAL;
        liveKitLocalNetworkState = NETWORK_STATE_NORMAL;
        liveKitRemoteNetworkState = NETWORK_STATE_NORMAL;
        remotePresenceMissing = false;
        localNetworkConfirmation.reset();
        remoteNetworkConfirmation.reset();
        lastAnnouncedCallStatus = "";
        lastAnnouncedStatusWasSystemCall = false;
        networkWarningAnnounced = false;
        rtcLocalJoined.postValue(false);
        rtcRemoteJoined.postValue(false);
        rtcRemoteMediaReady.postValue(false);
        rtcReconnecting.postValue(false);
        rtcReconnectingVisible.postValue(false);
        rtcLocalNetworkState.postValue(NETWORK_STATE_NORMAL);
        rtcRemoteNetworkState.postValue(NETWORK_STATE_NORMAL);
        rtcLocalSystemCallState.postValue(LiveKitVoiceController.SYSTEM_CALL_IDLE);
        rtcRemoteSystemCallState.postValue(LiveKitVoiceController.SYSTEM_CALL_IDLE);
        rtcLocalCameraEnabled.postValue(false);
        rtcRemoteCameraEnabled.postValue(false);
        rtcFrontCamera.postValue(false);
        if (!disposed) {
            InAppCallBannerManager.getInstance().updateNetworkWarnings(false, false);
        }
    }

    /**
     * Records the controller's state per side. While rtcReconnecting is true, the local side is
     * forced to LOST whatever the quality says. Reports for another room are dropped.
     */
    private void updateLiveKitNetworkState(boolean localSide, int state, String roomId) {
        if (!isActive()) return;
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(signalStateRoomID)
                && !TextUtils.equals(roomId, signalStateRoomID)) return;
        if (localSide) {
            liveKitLocalNetworkState = state;
            // While reconnecting, the local side is reported as lost regardless of the quality value
            applyNetworkState(true, Boolean.TRUE.equals(rtcReconnecting.getValue())
                    ? NETWORK_STATE_LOST : state, roomId);
        }
        else {
            liveKitRemoteNetworkState = state;
            applyNetworkState(false, state, roomId);
        }
    }

    /**
     * Runs on the UI handler. It records the raw state, removes the pending delayed re-check for
     * that side, feeds the sample with a timestamp into the side's confirmation, and evaluates it
     * at once.
     */
    private void applyNetworkState(boolean localSide, int state, String roomId) {
        postActive(() -> {
            if (!isActive()) return;
            if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(signalStateRoomID)
                    && !TextUtils.equals(roomId, signalStateRoomID)) {
                L.w(TAG, "ignore stale network quality room=" + roomId
                        + ", activeRoom=" + signalStateRoomID);
                return;
            }
            final Runnable previousUpdate = localSide
                    ? pendingLocalNetworkUpdate : pendingRemoteNetworkUpdate;
            if (localSide) rawLocalNetworkState = state; else rawRemoteNetworkState = state;
            if (previousUpdate != null) Common.UIHandler.removeCallbacks(previousUpdate);
            final NetworkStateConfirmation confirmation = localSide
                    ? localNetworkConfirmation : remoteNetworkConfirmation;
            confirmation.accept(state, SystemClock.elapsedRealtime());
            buildNetworkStateUpdate(localSide, roomId).run();
        });
    }

    /**
     * Each run takes the confirmed state from advance, publishes it only if it changed, syncs the
     * reconnect banner and the status presentation, and re-posts itself after nextDelay while that
     * delay is 0 or more, so a pending warning or recovery is confirmed without a new sample.
     */
    private Runnable buildNetworkStateUpdate(boolean localSide, String roomId) {
        return () -> {
            if (!isActive()) return;
            if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(signalStateRoomID)
                    && !TextUtils.equals(roomId, signalStateRoomID)) return;
            final NetworkStateConfirmation confirmation = localSide
                    ? localNetworkConfirmation : remoteNetworkConfirmation;
            final long now = SystemClock.elapsedRealtime();
            final int confirmedState = confirmation.advance(now);
            final MutableLiveData<Integer> target = localSide
                    ? rtcLocalNetworkState : rtcRemoteNetworkState;
            if (localSide) pendingLocalNetworkUpdate = null;
            else pendingRemoteNetworkUpdate = null;
            if (networkStateOf(target) != confirmedState) {
                target.setValue(confirmedState);
                L.i(TAG, "rtc network state applied side=" + (localSide ? "local" : "remote")
                        + ", state=" + confirmedState + ", room=" + roomId);
            }
            syncVisibleReconnectState();
            syncNetworkPresentation();
            // Re-check later while the confirmation window is still open
            final long delay = confirmation.nextDelay(now);
            if (delay >= 0) {
                final Runnable nextUpdate = buildNetworkStateUpdate(localSide, roomId);
                if (localSide) pendingLocalNetworkUpdate = nextUpdate;
                else pendingRemoteNetworkUpdate = nextUpdate;
                Common.UIHandler.postDelayed(nextUpdate, delay);
            }
        };
    }

    /**
     * Visible only while the confirmed local state is LOST and a reconnect is running or the
     * banner is already visible; once shown it stays until the local state leaves LOST, even if
     * the reconnect flag clears first.
     */
    private void syncVisibleReconnectState() {
        final boolean shouldShow = networkStateOf(rtcLocalNetworkState) == NETWORK_STATE_LOST
                && (Boolean.TRUE.equals(rtcReconnecting.getValue())
                || Boolean.TRUE.equals(rtcReconnectingVisible.getValue()));
        if (shouldShow != Boolean.TRUE.equals(rtcReconnectingVisible.getValue())) {
            rtcReconnectingVisible.setValue(shouldShow);
        }
    }

    private void cancelNetworkStateUpdates() {
        if (pendingLocalNetworkUpdate != null) {
            Common.UIHandler.removeCallbacks(pendingLocalNetworkUpdate);
            pendingLocalNetworkUpdate = null;
        }
        if (pendingRemoteNetworkUpdate != null) {
            Common.UIHandler.removeCallbacks(pendingRemoteNetworkUpdate);
            pendingRemoteNetworkUpdate = null;
        }
    }

    public boolean hasLocalNetworkWarning() {
        return networkStateOf(rtcLocalNetworkState) != NETWORK_STATE_NORMAL;
    }

    /**
     * The peer's network counts only after the call connects, so ringing-time quality reports
     * raise no warning.
     */
    public boolean hasRemoteNetworkWarning() {
        return isStartCall && networkStateOf(rtcRemoteNetworkState) != NETWORK_STATE_NORMAL;
    }

    public boolean hasLocalCallWarning() {
        return hasLocalNetworkWarning() || isSystemCallInterrupted(rtcLocalSystemCallState);
    }

    public boolean hasRemoteCallWarning() {
        return hasRemoteNetworkWarning() || hasRemotePresenceWarning()
                || isSystemCallInterrupted(rtcRemoteSystemCallState);
    }

    /**
     * Requires a connected, active call with the peer marked missing by the departure warning, and
     * no local reconnect under way.
     */
    public boolean hasRemotePresenceWarning() {
        return isActive() && isStartCall && !terminalSignalReceived && remotePresenceMissing
                && !Boolean.TRUE.equals(rtcReconnecting.getValue());
    }

    /**
     * Priority: both sides in a system call, then the local side active, local ringing, remote
     * active, remote ringing, then a peer-interrupted message only when the local network is fine,
     * and finally the network text.
     */
    public CharSequence getCallStatusText() {
        // System call state: 0 = none, 1 = ringing, 2 = active
        final int localSystemCallState = systemCallStateOf(rtcLocalSystemCallState);
        final int remoteSystemCallState = systemCallStateOf(rtcRemoteSystemCallState);
        if (localSystemCallState != LiveKitVoiceController.SYSTEM_CALL_IDLE && remoteSystemCallState != LiveKitVoiceController.SYSTEM_CALL_IDLE) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_system_call_both_paused);
        }
        if (localSystemCallState == LiveKitVoiceController.SYSTEM_CALL_ACTIVE) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_system_call_local_active);
        }
        if (localSystemCallState == LiveKitVoiceController.SYSTEM_CALL_RINGING) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_system_call_local_ringing);
        }
        if (remoteSystemCallState == LiveKitVoiceController.SYSTEM_CALL_ACTIVE) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_system_call_remote_active);
        }
        if (remoteSystemCallState == LiveKitVoiceController.SYSTEM_CALL_RINGING) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_system_call_remote_ringing);
        }
        if (!hasLocalNetworkWarning() && hasRemotePresenceWarning()) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_peer_connection_interrupted);
        }
        return getNetworkStatusText();
    }

    /**
     * Priority: both sides LOST, local LOST, remote LOST, both POOR, local POOR, remote POOR; an
     * empty string means there is no network warning.
     */
    public CharSequence getNetworkStatusText() {
        final int localState = networkStateOf(rtcLocalNetworkState);
        final int remoteState = networkStateOf(rtcRemoteNetworkState);
        if (localState == NETWORK_STATE_LOST && remoteState == NETWORK_STATE_LOST) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_network_both_lost);
        }
        if (localState == NETWORK_STATE_LOST) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_network_local_lost);
        }
        if (remoteState == NETWORK_STATE_LOST) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_network_remote_lost);
        }
        if (localState == NETWORK_STATE_POOR && remoteState == NETWORK_STATE_POOR) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_network_both_poor);
        }
        if (localState == NETWORK_STATE_POOR) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_network_local_poor);
        }
        if (remoteState == NETWORK_STATE_POOR) {
            return BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_network_remote_poor);
        }
        return "";
    }

    /**
     * A null LiveData value counts as NORMAL.
     */
    private int networkStateOf(MutableLiveData<Integer> stateLive) {
        final Integer state = stateLive.getValue();
        return null == state ? NETWORK_STATE_NORMAL : state;
    }

    private int systemCallStateOf(MutableLiveData<Integer> stateLive) {
        final Integer state = stateLive.getValue();
        return null == state ? LiveKitVoiceController.SYSTEM_CALL_IDLE : state;
    }

    private boolean isSystemCallInterrupted(MutableLiveData<Integer> stateLive) {
        return systemCallStateOf(stateLive) != LiveKitVoiceController.SYSTEM_CALL_IDLE;
    }

    private boolean hasSystemCallInterruption() {
        return isSystemCallInterrupted(rtcLocalSystemCallState)
                || isSystemCallInterrupted(rtcRemoteSystemCallState);
    }

    /**
     * Announcement memory for syncNetworkPresentation: the last status text shown, whether it came
     * from a system call, and whether a network warning toast is outstanding.
     */
    private String lastAnnouncedCallStatus = "";
    private boolean lastAnnouncedStatusWasSystemCall;
    private boolean networkWarningAnnounced;

    /**
     * The banner is always updated. Toasts and the notification only apply to a connected call. A
     * network warning is announced once; "reconnected" follows only when the peer is present, both
     * raw states are NORMAL and both confirmations are stably normal. Each change of system-call
     * text is announced, its end is announced as "resumed", and an outstanding network warning is
     * carried across the interruption. The notification shows the status text, or the plain
     * calling text when there is none.
     */
    private void syncNetworkPresentation() {
        if (!isActive()) return;
        InAppCallBannerManager.getInstance().updateNetworkWarnings(
                hasRemoteCallWarning(), hasLocalCallWarning());

        final CharSequence statusText = getCallStatusText();
        final String statusTextValue = statusText == null ? "" : statusText.toString();
        final boolean systemCallInterrupted = hasSystemCallInterruption();
        if (isStartCall) {
            final boolean hasNetworkWarning = !TextUtils.isEmpty(getNetworkStatusText());
            final boolean networkHasRecovered = !hasNetworkWarning
                    && !hasRemotePresenceWarning()
                    && rawLocalNetworkState == NETWORK_STATE_NORMAL
                    && rawRemoteNetworkState == NETWORK_STATE_NORMAL
                    && localNetworkConfirmation.isStableNormal(SystemClock.elapsedRealtime())
                    && remoteNetworkConfirmation.isStableNormal(SystemClock.elapsedRealtime());
            if (systemCallInterrupted) {
                if (!lastAnnouncedStatusWasSystemCall
                        || !TextUtils.equals(lastAnnouncedCallStatus, statusTextValue)) {
                    announceCallStatus(statusTextValue);
                }
                if (networkHasRecovered) networkWarningAnnounced = false;
            } else if (lastAnnouncedStatusWasSystemCall) {
                announceCallStatus(BaseApp.inst()
                        .getString(io.openim.android.ouicore.R.string.voice_system_call_resumed));
                networkWarningAnnounced = hasNetworkWarning
                        || (networkWarningAnnounced && !networkHasRecovered);
            } else if (hasNetworkWarning && !networkWarningAnnounced) {
                networkWarningAnnounced = true;
                announceCallStatus(statusTextValue);
            } else if (networkWarningAnnounced && networkHasRecovered) {
                networkWarningAnnounced = false;
                announceCallStatus(BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_reconnected));
            }
            lastAnnouncedCallStatus = statusTextValue;
            lastAnnouncedStatusWasSystemCall = systemCallInterrupted;
        }

        if (callingService instanceof CallingServiceImp && isStartCall) {
            final String title = BaseApp.inst().getString(io.openim.android.ouicore.R.string.app_name);
            final CharSequence message = TextUtils.isEmpty(statusText)
                    ? BaseApp.inst().getString(io.openim.android.ouicore.R.string.audio_calling) : statusText;
            ((CallingServiceImp) callingService).updateForegroundCallNotification(title, message);
        }
    }

    private void announceCallStatus(String statusText) {
        AppNotice.makeText(BaseApp.inst(), statusText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps at most one pending fallback. After 60 s it ends the call if the peer has not
     * rejoined, or re-arms itself while the local side is reconnecting. It also starts a fresh
     * server check for a peer-side terminal right away, under a new generation.
     */
    private void scheduleRemoteOfflineFallback(String remoteIdentity, int reason) {
        if (!isActive() || remoteOfflineFallback != null) return;
        remoteOfflineFallback = () -> {
            remoteOfflineFallback = null;
            if (!isActive() || !isStartCall) return;
            if (Boolean.TRUE.equals(rtcRemoteJoined.getValue())) return;
            if (Boolean.TRUE.equals(rtcReconnecting.getValue())) {
                scheduleRemoteOfflineFallback(remoteIdentity, reason);
                return;
            }
            L.w(TAG, "remote offline fallback end call identity=" + remoteIdentity + ", reason=" + reason);
            endForConnectionFailure(activeSignalingInfo, "");
        };
        Common.UIHandler.postDelayed(remoteOfflineFallback, REMOTE_OFFLINE_GRACE_MS);
        checkPeerTerminal(++peerTerminalCheckGeneration, 0);
    }

    /**
     * Answers false at once unless the call is active and connected. Otherwise it snapshots the
     * room and generation and reports true only if the server says the call ended and, when the
     * answer arrives, the generation, room and non-reconnecting state are all unchanged.
     */
    public void confirmCallEnded(Consumer<Boolean> callback) {
        if (!isActive() || !isStartCall) {
            callback.accept(false);
            return;
        }
        final String roomId = signalStateRoomID;
        final long generation = peerTerminalCheckGeneration;
        queryTerminalStatus(roomId, ended -> callback.accept(ended && isActive()
                && generation == peerTerminalCheckGeneration
                && !Boolean.TRUE.equals(rtcReconnecting.getValue())
                && TextUtils.equals(roomId, signalStateRoomID)));
    }

    /**
     * Protected lookup that test subclasses can replace; it checks with the chat token captured at
     * construction.
     */
    protected void queryTerminalStatus(String roomId, Consumer<Boolean> callback) {
        terminalConfirmation.check(roomId, ownerChatCredential, callback);
    }

    /**
     * Makes at most two checks: if the first says the call has not ended, a second follows 1.5 s
     * later. A confirmed end records the terminal state for the room, freezes it locally and
     * closes the UI. Any generation bump, such as a rejoin or reconnect, silently abandons the
     * chain.
     */
    private void checkPeerTerminal(long generation, int attempt) {
        if (!isActive() || !isStartCall || generation != peerTerminalCheckGeneration) return;
        confirmCallEnded(ended -> {
            if (!isActive() || generation != peerTerminalCheckGeneration
                    || Boolean.TRUE.equals(rtcReconnecting.getValue())) return;
            if (ended) {
                CallTerminalStateStore.markTerminal(signalStateRoomID, "server_terminal");
                observePeerTerminal();
                prepareForTerminalSignal(signalStateRoomID);
                dismissUI();
            } else if (attempt == 0) {
                Common.UIHandler.postDelayed(
                        () -> checkPeerTerminal(generation, 1), 1500L);
            }
        });
    }

    /**
     * Replaces any pending warning. After 1.2 s on a connected, non-reconnecting call for the same
     * room, it marks the peer missing, clears remote joined and re-applies the remote state so
     * that the presentation syncs.
     */
    private void scheduleRemoteDepartureWarning(String remoteIdentity, int reason, String roomId) {
        cancelRemoteDepartureWarning();
        pendingRemoteDepartureWarning = () -> {
            pendingRemoteDepartureWarning = null;
            if (!isActive() || !isStartCall || Boolean.TRUE.equals(rtcReconnecting.getValue())) return;
            if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(signalStateRoomID)
                    && !TextUtils.equals(roomId, signalStateRoomID)) return;
            L.w(TAG, "remote departure confirmed identity=" + remoteIdentity
                    + ", reason=" + reason + ", room=" + roomId);
            remotePresenceMissing = true;
            rtcRemoteJoined.setValue(false);
            updateLiveKitNetworkState(false, liveKitRemoteNetworkState, roomId);
        };
        Common.UIHandler.postDelayed(pendingRemoteDepartureWarning,
                REMOTE_DEPARTURE_SIGNAL_GRACE_MS);
    }

    private void cancelRemoteDepartureWarning() {
        if (pendingRemoteDepartureWarning == null) return;
        Common.UIHandler.removeCallbacks(pendingRemoteDepartureWarning);
        pendingRemoteDepartureWarning = null;
    }

    /**
     * Ends the call locally for the given room, or for any room when either id is empty. The
     * duration is frozen first, so a later 204 payload carries it. For example, hanging up 65 s
     * into a call stores 65. Setting terminalSignalReceived makes isActive false, which silences
     * later controller events and posted actions; the pending timers are cancelled and the remote
     * network state is reset.
     */
    public void prepareForTerminalSignal(String roomId) {
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(signalStateRoomID)
                && !TextUtils.equals(roomId, signalStateRoomID)) return;
        if (terminalDurationSeconds == null) terminalDurationSeconds = getCallDurationSeconds();
        terminalSignalReceived = true;
        remotePresenceMissing = false;
        cancelAcceptedSetupDeadline();
        cancelRemoteDepartureWarning();
        cancelRemoteOfflineFallback();
        cancelNetworkStateUpdates();
        rawRemoteNetworkState = NETWORK_STATE_NORMAL;
        liveKitRemoteNetworkState = NETWORK_STATE_NORMAL;
        // Uses explicit checks instead of postActive, because isActive is already false once the
        // terminal flag is set.
        Common.UIHandler.post(() -> {
            if (disposed || localSessionRetired || !sameLogin()) return;
            rtcRemoteNetworkState.setValue(NETWORK_STATE_NORMAL);
            InAppCallBannerManager.getInstance().updateNetworkWarnings(false,
                    hasLocalCallWarning());
        });
    }

    /**
     * The generation is bumped even when no fallback is pending, so any server check already
     * running is always invalidated.
     */
    private void cancelRemoteOfflineFallback() {
        peerTerminalCheckGeneration++;
        if (remoteOfflineFallback == null) return;
        Common.UIHandler.removeCallbacks(remoteOfflineFallback);
        remoteOfflineFallback = null;
    }

    /**
     * The payload is built and cached before any deferral, so the content is fixed by the state at
     * the first request. For 204, one delivery record is retained with a 5000 ms argument while an
     * invite or accept is in flight and 0 otherwise. After the last attempt fails, the record is
     * passed to CallEndDelivery.retry before the error is reported.
     */
    private void sendTerminalSignalingWithRetry(int code, SignalingInfo signalingInfo,
                                                int attempt, OnMsgSendCallback onMsgSendCallback) {
        if (localSessionRetired || !sameLogin()) return;
        if (terminalCode != null && terminalCode != code) return;
        terminalCode = code;
        if (!terminalPayloads.containsKey(code)) {
            terminalPayloads.put(code, GsonHel.toJson(buildSignalEnvelope(signalingInfo, code)));
        }
        final boolean inviteInFlight = inFlightSignals.contains(200)
                || inFlightSignals.contains(201);
        if (code == 204 && pendingHangupDelivery == null) {
            pendingHangupDelivery = CallEndDelivery.retain(ownerUser, signalStateRoomID,
                    resolveRecvUid(signalingInfo, code), terminalPayloads.get(code),
                    inviteInFlight ? 5000L : 0L);
        }
        // An invite or accept is still in flight: defer the terminal signal until it settles, at most 5s
        if (attempt == 0 && inviteInFlight) {
            // The deferred run uses attempt 1, so it is never deferred again, and it uses up one
            // of the retries. Whichever comes first wins: flushDeferredTerminal nulls the field
            // before running it, which turns the 5 s fallback into a no-op.
            terminalAfterInvite = () -> sendTerminalSignalingWithRetry(
                    code, signalingInfo, 1, onMsgSendCallback);
            Common.UIHandler.postDelayed(() -> {
                final Runnable action = terminalAfterInvite;
                if (action != null) action.run();
            }, 5000L);
            return;
        }
        final String delivery = code == 204 ? pendingHangupDelivery : null;

        sendSignaling(code, signalingInfo, new OnMsgSendCallback() {
            @Override
            public void onProgress(long progress) {
                if (onMsgSendCallback != null) {
                    onMsgSendCallback.onProgress(progress);
                }
            }

            @Override
            public void onSuccess(Message message) {
                if (onMsgSendCallback != null) {
                    onMsgSendCallback.onSuccess(message);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // For example, a failure at attempt 0 re-sends after 1200 ms, a failure at attempt
                // 1 after 2400 ms, and a failure at attempt 2 falls through to the final error.
                if (attempt < TERMINAL_SIGNAL_MAX_RETRY) {
                    long delayMs = TERMINAL_SIGNAL_RETRY_DELAY_MS * (attempt + 1L);
                    L.w(TAG, "terminal signaling retry scheduled: "
                            + describeSignaling(signalingInfo, code)
                            + ", nextAttempt=" + (attempt + 1)
                            + ", delayMs=" + delayMs
                            + ", errorCode=" + errCode
                            + ", error=" + errMsg);
                    Common.UIHandler.postDelayed(() -> sendTerminalSignalingWithRetry(
                            code, signalingInfo, attempt + 1, onMsgSendCallback), delayMs);
                    return;
                }

                CallEndDelivery.retry(delivery);
                if (onMsgSendCallback != null) {
                    onMsgSendCallback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * After a terminal code finishes, a parked reassertion runs with the code removed from
     * completedSignals, so beginSignal accepts it again. After an invite or accept finishes, the
     * deferred terminal runs, or is parked if that terminal is still in flight. This means a
     * terminal already sent by the 5 s fallback is sent again once the invite or accept has
     * settled.
     */
    private void flushDeferredTerminal(int code) {
        if (localSessionRetired) return;
        if (isTerminal(code)) {
            final Runnable action = terminalReassertion;
            terminalReassertion = null;
            if (action != null && sameLogin()) {
                completedSignals.remove(code);
                action.run();
            }
            return;
        }
        if (code != 200 && code != 201) return;
        final Runnable action = terminalAfterInvite;
        terminalAfterInvite = null;
        if (action == null || !sameLogin()) return;
        if (terminalCode != null && inFlightSignals.contains(terminalCode)) {
            terminalReassertion = action;
        } else {
            if (terminalCode != null) completedSignals.remove(terminalCode);
            action.run();
        }
    }

    /**
     * Syncs the room first, which clears both sets when the room changed, and then rejects a code
     * that is in flight or already delivered; otherwise it marks the code in flight.
     */
    private boolean beginSignal(int code, SignalingInfo signalingInfo) {
        synchronized (signalLock) {
            ensureSignalStateRoom(signalingInfo);
            if (inFlightSignals.contains(code)) {
                L.w(TAG, "sendSignaling duplicate in-flight ignored: "
                        + describeSignaling(signalingInfo, code));
                return false;
            }
            if (completedSignals.contains(code)) {
                L.w(TAG, "sendSignaling duplicate completed ignored: "
                        + describeSignaling(signalingInfo, code));
                return false;
            }
            inFlightSignals.add(code);
            return true;
        }
    }

    /**
     * After a successful cancel, the pending reason and failedState are cleared, so a later build
     * falls back to "cancel" and 1. The cached terminal payload keeps its original values.
     */
    private void finishSignal(int code, boolean success) {
        synchronized (signalLock) {
            inFlightSignals.remove(code);
            if (success) completedSignals.add(code);
        }
        if (success && code == 203) {
            pendingCancelReason = null;
            pendingCancelFailedState = null;
        }
    }

    /**
     * The same room keeps its bookkeeping and only fills in a missing context. A new room gets a
     * fresh context and empty code sets, and its delivery records are passed to
     * CallEndDelivery.retireRoom.
     */
    private void ensureSignalStateRoom(SignalingInfo signalingInfo) {
        String nextRoomId = null == signalingInfo || null == signalingInfo.getInvitation()
                ? "" : signalingInfo.getInvitation().getRoomID();
        if (TextUtils.equals(signalStateRoomID, nextRoomId)) {
            if (signalContext == null) signalContext = buildSignalContext(signalingInfo);
            return;
        }
        signalStateRoomID = nextRoomId;
        CallEndDelivery.retireRoom(ownerUser, nextRoomId);
        signalContext = buildSignalContext(signalingInfo);
        inFlightSignals.clear();
        completedSignals.clear();
    }

    /**
     * Runs at most once. disposed is set first, so posted work stops at once. Call ownership is
     * released in finally, so it is freed even if cleanup throws, and receiver unregistration
     * errors are swallowed separately.
     */
    public void unBindView() {
        if (disposed) return;
        disposed = true;
        cancelAcceptedSetupDeadline();
        dismissListener = null;
        try {
            cancelTimer();
            timeStr.postValue("");
            cancelRemoteDepartureWarning();
            cancelRemoteOfflineFallback();
            cancelNetworkStateUpdates();
            resetRtcVoiceState();
            incomingAccepted = false;
            rtcVoiceController.release();
            if (bluetoothConnectionReceiver != null) {
                try {
                    BaseApp.inst().unregisterReceiver(bluetoothConnectionReceiver);
                } catch (Exception ignored) {
                }
                bluetoothConnectionReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callingService instanceof CallingServiceImp)
                ((CallingServiceImp) callingService).clearCallOwner(this);
        }
    }

    /**
     * The controller is switched first, then the flag is posted. Both Bluetooth helpers below go
     * through here and do nothing once the call is inactive.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (!isActive()) return;
        rtcVoiceController.setSpeakerEnabled(on);
        rtcSpeakerEnabled.postValue(on);
    }

    public void setMicrophoneEnabled(boolean enabled) {
        if (!isActive()) return;
        rtcVoiceController.setMicrophoneEnabled(enabled);
    }

    public void setMicrophoneEnabled(boolean enabled,
                                     LiveKitVoiceController.MicrophoneActionCallback callback) {
        if (!isActive()) return;
        rtcVoiceController.setMicrophoneEnabled(enabled, callback);
    }

    /**
     * Reads controller state directly with no isActive check, so it also works after the call
     * ends.
     */
    public boolean isCameraEnabled() {
        return rtcVoiceController.isCameraEnabled();
    }

    public void setCameraEnabled(boolean enabled,
                                 LiveKitVoiceController.CameraActionCallback callback) {
        if (!isActive()) return;
        rtcVoiceController.setCameraEnabled(enabled, callback);
    }

    public void switchCamera(LiveKitVoiceController.CameraActionCallback callback) {
        if (!isActive()) return;
        rtcVoiceController.switchCamera(callback);
    }

    public void disableCameraForBackground() {
        if (!isActive()) return;
        rtcVoiceController.disableCameraForBackground();
    }

    public void attachVideoRenderers(TextureViewRenderer localRenderer,
                                     TextureViewRenderer remoteRenderer) {
        if (!isActive()) return;
        rtcVoiceController.attachVideoRenderers(localRenderer, remoteRenderer);
    }

    /**
     * Detaching is not gated on isActive, so renderers can still be released after the call has
     * ended.
     */
    public void detachVideoRenderers() {
        rtcVoiceController.detachVideoRenderers();
    }

    public void detachVideoRenderers(TextureViewRenderer localRenderer,
                                     TextureViewRenderer remoteRenderer) {
        rtcVoiceController.detachVideoRenderers(localRenderer, remoteRenderer);
    }

    public void refreshVideoRenderers() {
        if (!isActive()) return;
        rtcVoiceController.refreshVideoRenderers();
    }

    public LiveKitVoiceController.AudioRoute getCurrentAudioRoute() {
        return rtcVoiceController.getCurrentAudioRoute();
    }

    public List<LiveKitVoiceController.AudioRoute> availableAudioRoutes() {
        return rtcVoiceController.availableAudioRoutes();
    }

    /**
     * The speaker flag comes from the route the controller reports after selection, not from the
     * requested route.
     */
    public void selectAudioRoute(LiveKitVoiceController.AudioRoute route) {
        if (!isActive()) return;
        rtcVoiceController.selectAudioRoute(route);
        rtcSpeakerEnabled.postValue(getCurrentAudioRoute() == LiveKitVoiceController.AudioRoute.SPEAKER);
    }

    /**
     * Updates the history row in an asynchronous Realm transaction. Retirement and login are
     * checked again inside, because the transaction runs later. A missing Realm or a missing row
     * does nothing, and errors are only logged.
     */
    public void renewalDB(String primaryKey, OnRenewalDBListener listener) {
        if (localSessionRetired || !sameLogin()) return;
        if (null == BaseApp.inst().realm || BaseApp.inst().realm.isClosed()) return;
        BaseApp.inst().realm.executeTransactionAsync(r -> {
            if (localSessionRetired || !sameLogin()) return;
            CallHistory sqlHistory = r.where(CallHistory.class)
                    .equalTo("id", primaryKey).findFirst();
            if (null == sqlHistory) return;
            listener.onRenewal(r, sqlHistory);
        }, () -> {}, error -> L.e(TAG, "renewalDB failed: " + error.getMessage()));
    }

    /**
     * Used by BluetoothConnectionReceiver: a disconnect turns the speaker on and a connect turns
     * it off.
     */
    public void changeToSpeaker() {
        setSpeakerphoneOn(true);
    }

    public void changeToHeadset() {
        setSpeakerphoneOn(false);
    }

    public interface OnRenewalDBListener {
        void onRenewal(Realm realm, CallHistory sqlHistory);
    }

    /**
     * Returns null without an invitation. The invitee list is copied, or replaced by an empty list
     * when it is null.
     */
    private SignalContext buildSignalContext(SignalingInfo signalingInfo) {
        if (null == signalingInfo || null == signalingInfo.getInvitation()) return null;
        SignalContext context = new SignalContext();
        context.roomID = signalingInfo.getInvitation().getRoomID();
        context.initiateTime = signalingInfo.getInvitation().getInitiateTime();
        context.inviterUserID = signalingInfo.getInvitation().getInviterUserID();
        context.inviteeUserIDList = signalingInfo.getInvitation().getInviteeUserIDList() == null
                ? new ArrayList<>()
                : new ArrayList<>(signalingInfo.getInvitation().getInviteeUserIDList());
        context.mediaType = signalingInfo.getInvitation().getMediaType();
        context.sessionType = signalingInfo.getInvitation().getSessionType();
        context.platformID = signalingInfo.getInvitation().getPlatformID();
        context.timeout = signalingInfo.getInvitation().getTimeout();
        context.groupID = signalingInfo.getInvitation().getGroupID();
        return context;
    }

    /**
     * Reuses the cached context when no invitation is given or its room matches. Otherwise it
     * rebuilds the context and moves signalStateRoomID to the new room without touching the code
     * sets.
     */
    private SignalContext resolveSignalContext(SignalingInfo signalingInfo) {
        if (null != signalContext) {
            if (null == signalingInfo || null == signalingInfo.getInvitation()
                    || TextUtils.equals(signalContext.roomID,
                    signalingInfo.getInvitation().getRoomID())) return signalContext;
        }
        SignalContext context = buildSignalContext(signalingInfo);
        if (null != context) {
            signalContext = context;
            signalStateRoomID = context.roomID;
        }
        return context;
    }

    /**
     * Clears the metric timestamps only when the room differs from signalStateRoomID;
     * signalingInvite sets them again right after.
     */
    private void ensureMetricsRoom(SignalingInfo signalingInfo) {
        String roomId = null == signalingInfo || null == signalingInfo.getInvitation()
                ? "" : signalingInfo.getInvitation().getRoomID();
        if (TextUtils.equals(signalStateRoomID, roomId)) return;
        callLifecycleStartedAtMs = 0L;
        inviteSignalSentAtMs = 0L;
        acceptSignalSentAtMs = 0L;
        localJoinSuccessAtMs = 0L;
        remoteJoinSuccessAtMs = 0L;
        reconnectCount = 0;
    }

    /**
     * lifecycleMs is -1 until a lifecycle start time is set.
     */
    private void logCallMetric(String stage, Object value, Object ext) {
        L.i(TAG, "call metric stage=" + stage
                + ", roomID=" + signalStateRoomID
                + ", value=" + value
                + ", ext=" + ext
                + ", lifecycleMs=" + (
                callLifecycleStartedAtMs > 0 ? System.currentTimeMillis() - callLifecycleStartedAtMs : -1));
    }

    /**
     * Each cost is measured from callLifecycleStartedAtMs and is -1 when either timestamp is
     * missing; nothing is logged before a room is known.
     */
    private void logCallSummary(String reason) {
        if (TextUtils.isEmpty(signalStateRoomID)) return;
        L.i(TAG, "call summary roomID=" + signalStateRoomID
                + ", reason=" + reason
                + ", inviteSignalCostMs=" + (
                inviteSignalSentAtMs > 0 && callLifecycleStartedAtMs > 0
                        ? inviteSignalSentAtMs - callLifecycleStartedAtMs : -1)
                + ", acceptSignalCostMs=" + (
                acceptSignalSentAtMs > 0 && callLifecycleStartedAtMs > 0
                        ? acceptSignalSentAtMs - callLifecycleStartedAtMs : -1)
                + ", localJoinCostMs=" + (
                localJoinSuccessAtMs > 0 && callLifecycleStartedAtMs > 0
                        ? localJoinSuccessAtMs - callLifecycleStartedAtMs : -1)
                + ", remoteJoinCostMs=" + (
                remoteJoinSuccessAtMs > 0 && callLifecycleStartedAtMs > 0
                        ? remoteJoinSuccessAtMs - callLifecycleStartedAtMs : -1)
                + ", reconnectCount=" + reconnectCount);
    }

    // Signal codes: 200 invite, 201 accept, 202 reject, 203 cancel, 204 hang up
    private static boolean isTerminal(int code) {
        return code == 204
                || code == 203
                || code == 202;
    }

    public Integer getLocalTerminalFailedState() {
        return localTerminalFailedState;
    }

    public boolean isLocalSessionRetired() {
        return localSessionRetired;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setVideoCalls(boolean videoCalls) {
        this.isVideoCalls = false;
    }

    /**
     * Holds the call it was built for. Only connection-state broadcasts act: a connected device
     * turns the speaker off, a disconnected one turns it on, and every other state or action is
     * ignored.
     */
    public static class BluetoothConnectionReceiver extends BroadcastReceiver {
        private final CallingVM callingVM;

        public BluetoothConnectionReceiver(CallingVM callingVM) {
            super();
            this.callingVM = callingVM;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                callingVM.changeToHeadset();
            } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                callingVM.changeToSpeaker();
            }
        }
    }

    /**
     * Registered on the application context from the constructor, at most once per instance;
     * unBindView unregisters it.
     */
    private void listenerBluetoothConnectionReceiver() {
        if (bluetoothConnectionReceiver != null) return;
        bluetoothConnectionReceiver = new BluetoothConnectionReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        BaseApp.inst().registerReceiver(bluetoothConnectionReceiver, intentFilter);
    }
}
