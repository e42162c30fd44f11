/*
 * Drives the client's call sessions, from signaling callbacks through to screens and records.
 * Signals enter through the CallingService methods. Each passes room, collision and dedupe gates,
 * then moves one state machine (IDLE, OUTGOING, INCOMING, CONNECTED, HANDOFF, ENDING) through
 * transitionCallState and updates the ringing alert, notification, in-app banner, CallActivity and
 * the CallDialog controller. Call ends are written as Realm CallHistory rows and as local custom
 * chat messages. When both sides call each other at once, a busy or glare rejection of the
 * outgoing call can be handed off to the peer's own invitation within a 2 s window. Collision
 * fields, state transitions and the call owner share collisionLock, the dedupe caches share
 * roomEventLock, and most UI work is posted to Common.UIHandler.
 */
package io.openim.android.ouicalling;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;

import io.openim.android.ouicalling.livekit.CallRecoveryDiagnostics;
import io.openim.android.ouicalling.signaling.CallEndDelivery;
import io.openim.android.ouicalling.vm.CallingVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallSignalReason;
import io.openim.android.ouicore.im.CallTerminalStateStore;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.ActivePrivateChatTracker;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MediaPlayerUtil;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.SignalingInfo;
import io.openim.android.sdk.models.SignalingInvitationInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds at most one call session at a time. callSessionState, currentRoomID and currentPeerUserID
 * identify it, signalingInfo holds the invitation being rung or placed, and callDialog is the
 * controller of the live call. Handlers compare a signal's room with currentRoomID before acting,
 * so a late signal for an older room does not end a newer call.
 */
@Route(path = "/CallingService/CallingServiceImp")
public class CallingServiceImp implements CallingService {
    public static final String TAG = "CallingServiceImp";
    /**
     * True while an incoming invitation rings on this device. It is set on activation, restore and
     * ensureIncomingTimeoutFallback, and cleared by cancelNotify, clearIncomingInvitationState and
     * the collision release. hasActiveIncomingInvitation and the notification refresh check both
     * require it.
     */
    public boolean isBeCalled = false;

    private OnServicePriorLoginCallBack onServicePriorLoginCallBack;
    /**
     * Controller of the current call, or null when no call UI has been built. Posted work captures
     * it and compares identity when it runs, so a callback queued for a replaced dialog does
     * nothing.
     */
    public CallDialog callDialog;
    /**
     * Values put in EXTRA_CALL_ACTION of the intent that starts CallActivity. The background
     * notification's body, answer and hang-up actions carry OPEN, ACCEPT and REJECT;
     * startOutgoingCall uses OUTGOING.
     */
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_OUTGOING = "outgoing";
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_REJECT = "reject";
    public static final String EXTRA_CALL_ACTION = "call_action";
    /**
     * Invitation fields that buildIncomingCallIntent copies into the call intent.
     * EXTRA_INTENT_ISSUED_AT is the time the intent was built, which
     * canRestoreIncomingInvitationFromIntent checks against the ring timeout.
     */
    public static final String EXTRA_ROOM_ID = "call_room_id";
    public static final String EXTRA_INITIATE_TIME = "call_initiate_time";
    public static final String EXTRA_TIMEOUT = "call_timeout";
    public static final String EXTRA_INVITER_USER_ID = "call_inviter_user_id";
    public static final String EXTRA_INVITEE_USER_IDS = "call_invitee_user_ids";
    public static final String EXTRA_MEDIA_TYPE = "call_media_type";
    public static final String EXTRA_SESSION_TYPE = "call_session_type";
    public static final String EXTRA_INTENT_ISSUED_AT = "call_intent_issued_at";
    public static final String EXTRA_ANIMATE_FROM_CAPSULE = "animate_from_call_capsule";
    public static final String EXTRA_KEEP_FULLSCREEN_AFTER_ACCEPT =
            "keep_fullscreen_after_incoming_accept";
    /**
     * Every post and cancel of the ringing notification uses A_NOTIFY_ID, so a later post replaces
     * the one shown. cancelNotify passes FALLBACK_NOTIFY_ID to IMUtil.sendNotice only while the
     * app is in the background.
     */
    public static final int A_NOTIFY_ID = 880100;
    public static final int FALLBACK_NOTIFY_ID = 880101;
    /**
     * Ring timeout used when an invitation's own timeout is zero or negative.
     */
    private static final long DEFAULT_INVITATION_TIMEOUT_SECONDS = 90L;
    /**
     * Added after an invitation's deadline, both in the expiry check and in the timeout fallback
     * delay.
     */
    private static final long INVITATION_VALIDITY_GRACE_MS = 3_000L;
    /**
     * A second invitation for the same room within 8,000 ms of the recorded one is dropped as a
     * duplicate.
     */
    private static final long INVITATION_DEDUPE_WINDOW_MS = 8_000L;
    /**
     * A room whose end was handled is remembered for 180,000 ms. Further terminal signals for it
     * count as duplicates, and replayed invitations for it are refused.
     */
    private static final long TERMINAL_DEDUPE_WINDOW_MS = 180_000L;
    /**
     * Rooms that lost a call collision stay suppressed for 180,000 ms, and their later signals are
     * ignored.
     */
    private static final long COLLISION_ROOM_SUPPRESSION_MS = 180_000L;
    /**
     * Busy-reply retry timing. The delay is 1,200 ms times the next attempt number, so 1,200 ms
     * and then 2,400 ms. Attempts 0, 1 and 2 give at most three sends.
     */
    private static final long BUSY_REJECT_RETRY_DELAY_MS = 1_200L;
    private static final int BUSY_REJECT_MAX_RETRY = 2;
    /**
     * Invitation of the session being rung or placed. buildIncomingCallIntent and the request
     * codes read it, so it must be set before the call screen is opened.
     */
    private SignalingInfo signalingInfo;
    /**
     * Posted runnable that ends the ringing invitation locally. At most one is pending, because
     * scheduling a new one cancels the previous.
     */
    private Runnable incomingTimeoutFallback;
    /**
     * True only while acceptIncomingCallInternal builds the controller. During that time it blocks
     * a second accept, presentIncomingNormally and re-arming of the timeout fallback.
     */
    private boolean incomingAccepting;
    /**
     * True while the ringing call is shown as the in-app banner instead of the full screen.
     * showIncomingCallDialogIfNeeded then does not reopen the screen, and cachePeerProfile
     * refreshes the banner.
     */
    private boolean incomingMinimized;
    /**
     * Written through setCallScreenVisible. An empty callScreenRoomID means no call screen is
     * showing.
     */
    private boolean callScreenVisible;
    private String callScreenRoomID = "";
    /**
     * Local clock time when the outgoing call was placed, or zero when none is pending. Collision
     * timing prefers it over the invitation's initiate time.
     */
    private long outgoingCallStartedAtMs;
    /**
     * Guards the two dedupe caches below, which are reached from signaling callbacks and from
     * posted work.
     */
    private final Object roomEventLock = new Object();
    /**
     * Room ID mapped to the time an invitation for it passed the duplicate filter.
     */
    private final HashMap<String, Long> recentInvitationRooms = new HashMap<>();
    /**
     * Room ID mapped to the time its first terminal signal was handled.
     */
    private final HashMap<String, Long> recentTerminalRooms = new HashMap<>();
    /**
     * User ID mapped to the last known nickname and face URL. Profile lookups fill it; the banner,
     * the notification and history rows read it.
     */
    private final HashMap<String, CachedPeerProfile> cachedPeerProfiles = new HashMap<>();
    /**
     * Identity of the ringing invitation, kept apart from signalingInfo. An invitation matches
     * when its room equals activeIncomingRoomID, or when both its initiate time and its inviter
     * match. activeIncomingTrackedAtMs serves as the start time for invitations that carry none.
     */
    private String activeIncomingRoomID = "";
    private long activeIncomingInitiateTime = 0L;
    private String activeIncomingInviterUserID = "";
    private long activeIncomingTrackedAtMs = 0L;
    /**
     * Guards the collision fields below, and also state transitions and the call owner with its
     * generation.
     */
    private final Object collisionLock = new Object();
    /**
     * Rooms that lost a collision, each with the time it was suppressed.
     */
    private final HashMap<String, Long> collisionSuppressedRooms = new HashMap<>();
    /**
     * The peer's invitation, held while our own young outgoing call to the same peer is still
     * open. It either becomes the winner or is answered busy after the 2 s deadline.
     */
    private SignalingInfo pendingCollisionInvite;
    /**
     * The busy or glare rejection of our outgoing call, kept while the peer's winning invitation
     * is awaited.
     */
    private SignalingInfo pendingCollisionBusy;
    /**
     * The room given up, the peer on both sides, and the winner room if the rejection named one.
     * isMatchingCollisionWinnerLocked tests an invitation against these three.
     */
    private String collisionOldRoomID = "";
    private String collisionPeerUserID = "";
    private String collisionExpectedWinnerRoomID = "";
    /**
     * The pending 2 s collision deadline, kept so that a new schedule or a clear can remove it.
     */
    private Runnable collisionResolutionTimeout;
    /**
     * Session lifecycle. HANDOFF covers the gap after our outgoing call lost a collision and
     * before the winner invitation is activated. Controller dismissal, onCallControllerEnding and
     * markSessionEnding all leave HANDOFF alone.
     */
    private enum CallSessionState {
        IDLE,
        OUTGOING,
        INCOMING,
        CONNECTED,
        HANDOFF,
        ENDING
    }

    /**
     * Volatile because handlers and posted work read it without the lock. It is written only in
     * transitionCallState, under collisionLock.
     */
    private volatile CallSessionState callSessionState = CallSessionState.IDLE;
    /**
     * View model that owns the session, and a generation counter. Each claim, replacement or
     * invalidation increments the generation; posted work captures it and skips its step if the
     * generation has changed since.
     */
    private CallingVM callOwner;
    private volatile long callOwnerGeneration;
    /**
     * Room and peer of the current session, cleared on IDLE. callSessionStartedAtMs restarts on
     * each entry into OUTGOING or INCOMING, and when leaving IDLE.
     */
    private volatile String currentRoomID = "";
    private volatile String currentPeerUserID = "";
    private volatile long callSessionStartedAtMs;
    /**
     * Starts and stops the ringing sound for the incoming call.
     */
    private final IncomingCallAlertController incomingCallAlertController =
            new IncomingCallAlertController();
    /**
     * Set when the peer invites on a new room while our call with that peer is connected; the
     * invitation waits here while the old call's end is confirmed. pendingConfirmedIncoming is the
     * continuation that runs once the session goes IDLE, or after 2 s.
     */
    private SignalingInfo pendingBusyConfirmation;
    private Runnable pendingConfirmedIncoming;

    /**
     * Records whether a call screen shows and for which room. A show for a room other than
     * currentRoomID is ignored. So is a hide from a screen whose room is not the visible one, so
     * an old screen finishing cannot clear a new screen's flag. Example: room B visible and an old
     * screen for A hides; callScreenRoomID B differs from A, so nothing changes.
     */
    void setCallScreenVisible(boolean visible, String roomID) {
        final String routedRoomID = firstNonEmpty(roomID, "");
        if (visible && !TextUtils.isEmpty(routedRoomID)
                && !TextUtils.isEmpty(currentRoomID)
                && !TextUtils.equals(currentRoomID, routedRoomID)) {
            L.i(TAG, "stale call screen resume ignored room=" + routedRoomID
                    + ", activeRoom=" + currentRoomID);
            return;
        }
        if (!visible && !TextUtils.isEmpty(routedRoomID)
                && !TextUtils.isEmpty(callScreenRoomID)
                && !TextUtils.equals(callScreenRoomID, routedRoomID)) {
            L.i(TAG, "stale call screen visibility ignored room=" + routedRoomID
                    + ", visibleRoom=" + callScreenRoomID);
            return;
        }
        callScreenVisible = visible;
        if (visible) {
            // An empty room from the screen falls back to the session's room.
            callScreenRoomID = firstNonEmpty(routedRoomID, currentRoomID);
            incomingMinimized = false;
            // A visible screen makes the ringing notification and the ringing service for that
            // room unnecessary, so both are stopped.
            NotificationUtil.cancelNotify(A_NOTIFY_ID);
            if (!TextUtils.isEmpty(callScreenRoomID)) {
                IncomingCallRingingService.stop(
                        BaseApp.inst(),
                        callScreenRoomID,
                        "call_screen_visible"
                );
            }
        } else {
            callScreenRoomID = "";
        }
    }

    /**
     * Used when a call screen rebuilds an invitation. It runs the same shape and terminal checks
     * as a live receive, but not the 8-second dedupe. The caller's name is the one the push
     * carried, else looked up.
     */
    boolean restoreIncomingInvitation(SignalingInfo SignalingInfo, String callerName) {
        String rejectionReason = getIncomingInvitationRejectionReason(SignalingInfo);
        if (!TextUtils.isEmpty(rejectionReason)) {
            L.w(TAG, "incoming invitation restore rejected: reason=" + rejectionReason
                    + ", " + describeSignaling(SignalingInfo));
            return false;
        }
        if (wasRecentlyTerminatedInvitation(
                SignalingInfo,
                "restore"
        )) {
            return false;
        }
        // Flags reset before the state change, so the restored ring starts like a fresh one.
        incomingAccepting = false;
        incomingMinimized = false;
        transitionCallState(
                CallSessionState.INCOMING,
                SignalingInfo,
                "restore_incoming"
        );
        setSignalingInfo(SignalingInfo);
        trackIncomingInvitation(SignalingInfo);
        scheduleIncomingTimeoutFallback(SignalingInfo);
        isBeCalled = true;
        String inviter = SignalingInfo.getInvitation().getInviterUserID();
        // Without a distinct name from the push, a profile lookup fills the banner. With one, the
        // name is cached at once and any face URL already cached is kept.
        if (TextUtils.isEmpty(callerName) || TextUtils.equals(callerName, inviter)) {
            hydrateIncomingCallBanner(SignalingInfo);
        } else {
            cachePeerProfile(inviter, callerName, resolveCachedPeerFaceUrl(inviter, ""));
        }
        // The alert's tip flag is true only while the app is in the foreground.
        startIncomingAlert(SignalingInfo, /*tip =*/
                !BaseApp.inst().isAppBackground.val());
        return true;
    }

    /**
     * Registers onTerminalRoomObserved with CallTerminalStateStore, so a room ended by any source
     * closes the matching call.
     */
    @Override
    public void init(Context context) {
        CallTerminalStateStore.setListener(this::onTerminalRoomObserved);
        InAppVideoCallWindowManager.getInstance().initialize(this);
        CustomerServiceRepository.getInstance().refreshCapabilities();
    }

    /**
     * initialize runs again before each video state change, passing this service again.
     */
    public void onCallVideoStateChanged() {
        InAppVideoCallWindowManager.getInstance().initialize(this);
        InAppVideoCallWindowManager.getInstance().onVideoStateChanged();
    }

    public void updateCallVideoAudioLevel(float level) {
        InAppVideoCallWindowManager.getInstance().updateAudioLevel(level);
    }

    /**
     * A cancel with no explicit reason, so the failed state comes from the signal's own hints
     * alone.
     */
    @Override
    public void onInvitationCancelled(SignalingInfo callEndSignalingInfo) {
        onInvitationCancelled(callEndSignalingInfo, "");
    }

    /**
     * Every terminal handler runs its gates in this order. First the room is marked in
     * CallTerminalStateStore, so even a signal ignored below stops later replays. Then rooms
     * suppressed by a collision, signals for another active room, and repeats within 180 s are
     * dropped; a repeat still clears matching incoming UI.
     */
    @Override
    public void onInvitationCancelled(SignalingInfo callEndSignalingInfo, String callEndReason) {
        CallTerminalStateStore.markTerminal(
                callEndSignalingInfo,
                "cancel_signal"
        );
        if (shouldIgnoreObsoleteCollisionSignal(
                callEndSignalingInfo,
                "cancel"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                callEndSignalingInfo,
                "cancel"
        )) {
            return;
        }
        if (shouldIgnoreDuplicateTerminal(
                callEndSignalingInfo,
                "cancel"
        )) {
            clearIncomingUiStateIfMatching(callEndSignalingInfo);
            return;
        }
        markSessionEnding(callEndSignalingInfo, "remote_cancel");
        clearIncomingUiStateIfMatching(callEndSignalingInfo);
        cancelIncomingTimeoutFallback();
        clearIncomingInvitationState();
        cancelNotify();
        // Failed state read from the signal's hints: 1 by default, 4 for a timeout hint, or what
        // CallSignalReason maps a reason to. The result then passes through cancelledFailedState
        // with the explicit reason.
        int failedState = resolveCancelledFailedState(callEndSignalingInfo);
        failedState = CallSignalReason.cancelledFailedState(
                callEndReason,
                failedState
        );
        // Copied to a final local because the lambda below needs an effectively final value.
        final int terminalFailedState = failedState;
        updateCallHistory(
                callEndSignalingInfo,
                callHistory -> {
                    callHistory.setSuccess(false);
                    callHistory.setFailedState(terminalFailedState);
                }
        );
        // With a controller, the state is handed to the dialog before it is dismissed. Without
        // one, nothing else records the end, so the chat record is inserted here and the session
        // goes IDLE directly.
        if (callDialog != null) {
            dismissDialogForRoom(callEndSignalingInfo, terminalFailedState);
        } else {
            insertLocalTerminalCallHistoryIfNeeded(
                    callEndSignalingInfo,
                    false,
                    failedState
            );
            finishSessionWithoutController(
                    callEndSignalingInfo,
                    "remote_cancel_complete"
            );
        }
    }

    /**
     * Reached from the timeout signal and from the local fallback. Failed state 4 is recorded,
     * which resolveCallHistoryState writes as timeout.
     */
    @Override
    public void onInvitationTimeout(SignalingInfo callEndSignalingInfo) {
        CallTerminalStateStore.markTerminal(
                callEndSignalingInfo,
                "timeout_signal"
        );
        if (shouldIgnoreObsoleteCollisionSignal(
                callEndSignalingInfo,
                "timeout"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                callEndSignalingInfo,
                "timeout"
        )) {
            return;
        }
        if (shouldIgnoreDuplicateTerminal(
                callEndSignalingInfo,
                "timeout"
        )) {
            clearIncomingUiStateIfMatching(callEndSignalingInfo);
            return;
        }
        L.e(TAG, "onInvitationTimeout: " + describeSignaling(callEndSignalingInfo));
        markSessionEnding(callEndSignalingInfo, "invitation_timeout");
        clearIncomingUiStateIfMatching(callEndSignalingInfo);
        cancelIncomingTimeoutFallback();
        clearIncomingInvitationState();
        cancelNotify();
        updateCallHistory(
                callEndSignalingInfo,
                callHistory -> {
                    callHistory.setSuccess(false);
                    callHistory.setFailedState(4);
                }
        );
        if (callDialog != null) {
            dismissDialogForRoom(callEndSignalingInfo, 4);
        } else {
            insertLocalTerminalCallHistoryIfNeeded(
                    callEndSignalingInfo,
                    false,
                    4
            );
            finishSessionWithoutController(
                    callEndSignalingInfo,
                    "invitation_timeout_complete"
            );
        }
    }

    /**
     * Not a terminal signal, so nothing is marked in the terminal store. The dialog is checked
     * again on the UI thread, as it may be replaced before the post runs. Video calls are marked
     * connected directly; audio calls go through otherSideAccepted.
     */
    @Override
    public void onInviteeAccepted(SignalingInfo SignalingInfo) {
        if (shouldIgnoreObsoleteCollisionSignal(
                SignalingInfo,
                "accepted"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                SignalingInfo,
                "accepted"
        )) {
            return;
        }
        L.i(TAG, "onInviteeAccepted: " + describeSignaling(SignalingInfo));
        CallDialog activeDialog = callDialog;
        if (activeDialog != null && isSameInvitation(activeDialog.signalingInfo, SignalingInfo)) {
            Common.UIHandler.post(() -> {
                if (callDialog != activeDialog || !isSameInvitation(activeDialog.signalingInfo, SignalingInfo)) {
                    return;
                }
                if (activeDialog.callingVM.isVideoCalls) {
                    activeDialog.markCallConnected();
                } else {
                    activeDialog.otherSideAccepted();
                }
            });
        }
    }

    /**
     * Another device of this user answered the ring. If this device already confirmed its own
     * accept, the signal is an echo and the call goes on.
     */
    @Override
    public void onInviteeAcceptedByOtherDevice(SignalingInfo SignalingInfo) {
        CallTerminalStateStore.markTerminal(
                SignalingInfo,
                "accepted_by_other_device"
        );
        if (shouldIgnoreObsoleteCollisionSignal(
                SignalingInfo,
                "accepted_by_other_device"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                SignalingInfo,
                "accepted_by_other_device"
        )) {
            return;
        }
        // Checked before the duplicate gate, so an echo does not record a terminal time that would
        // make the call's real end look like a repeat.
        if (hasConfirmedLocalIncomingAcceptance(SignalingInfo)) {
            L.w(TAG, "ignore accepted-by-other-device echo after local accept: "
                    + describeSignaling(SignalingInfo));
            return;
        }
        if (shouldIgnoreDuplicateTerminal(
                SignalingInfo,
                "accepted_by_other_device"
        )) {
            clearIncomingUiStateIfMatching(SignalingInfo);
            return;
        }
        L.e(TAG, "----onInviteeAcceptedByOtherDevice-----");
        markSessionEnding(SignalingInfo, "accepted_by_other_device");
        clearIncomingUiStateIfMatching(SignalingInfo);
        cancelIncomingTimeoutFallback();
        clearIncomingInvitationState();
        AppNotice.makeText(
                getContext(),
                io.openim.android.ouicore.R.string.other_accepted,
                Toast.LENGTH_SHORT
        ).show();
        // No history is written here. finishSessionWithoutController acts only when no controller
        // exists, so with a dialog the session state resets in onCallControllerDismissed instead.
        dismissDialogForRoom(SignalingInfo);
        finishSessionWithoutController(
                SignalingInfo,
                "accepted_by_other_device_complete"
        );
    }

    /**
     * Rejection of our outgoing call. A busy or glare rejection inside the collision window can
     * become a handoff instead of an ended call. Otherwise failed state 5 is recorded, with a busy
     * toast, when the signal carries a busy hint, and 2 when it does not.
     */
    @Override
    public void onInviteeRejected(SignalingInfo SignalingInfo) {
        CallTerminalStateStore.markTerminal(
                SignalingInfo,
                "reject_signal"
        );
        if (shouldIgnoreObsoleteCollisionSignal(
                SignalingInfo,
                "rejected"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                SignalingInfo,
                "rejected"
        )) {
            return;
        }
        if (shouldIgnoreDuplicateTerminal(
                SignalingInfo,
                "rejected"
        )) {
            clearIncomingUiStateIfMatching(SignalingInfo);
            return;
        }
        L.e(TAG, "onInviteeRejected: " + describeSignaling(SignalingInfo));
        // Runs after the gates but before markSessionEnding, so a handoff moves straight from
        // OUTGOING to HANDOFF without passing through ENDING.
        if (beginCollisionHandoffIfNeeded(SignalingInfo)) {
            return;
        }
        markSessionEnding(SignalingInfo, "remote_reject");
        clearIncomingUiStateIfMatching(SignalingInfo);
        cancelIncomingTimeoutFallback();
        clearIncomingInvitationState();
        int rejectedFailedState = resolveRejectedFailedState(SignalingInfo);
        // State 5 is the busy case of resolveRejectedFailedState, and only that case shows the
        // peer-busy toast.
        if (rejectedFailedState == 5) {
            showPeerBusyToast();
        }
        updateCallHistory(
                SignalingInfo,
                callHistory -> {
                    callHistory.setSuccess(false);
                    callHistory.setFailedState(rejectedFailedState);
                }
        );
        if (callDialog != null) {
            dismissDialogForRoom(SignalingInfo, rejectedFailedState);
        } else {
            insertLocalTerminalCallHistoryIfNeeded(
                    SignalingInfo,
                    false,
                    rejectedFailedState
            );
            finishSessionWithoutController(
                    SignalingInfo,
                    "remote_reject_complete"
            );
        }
    }

    /**
     * Dismisses on the UI thread, and only if the same dialog is still current when the post runs.
     */
    private void dismissDialog() {
        CallDialog activeDialog = callDialog;
        if (activeDialog == null) return;
        Common.UIHandler.post(() -> {
            if (callDialog == activeDialog) {
                activeDialog.dismiss();
            }
        });
    }

    private void dismissDialogForRoom(SignalingInfo SignalingInfo) {
        dismissDialogForRoom(SignalingInfo, null);
    }

    /**
     * The room is checked now and again on the UI thread, because the dialog can change in
     * between.
     */
    void dismissDialogForRoom(SignalingInfo SignalingInfo, Integer rejectedFailedState) {
        CallDialog activeDialog = callDialog;
        if (activeDialog == null || !isSameInvitation(activeDialog.signalingInfo, SignalingInfo)) {
            return;
        }
        Common.UIHandler.post(() -> {
            if (callDialog != activeDialog || !isSameInvitation(activeDialog.signalingInfo, SignalingInfo)) {
                return;
            }
            // A non-null state is handed to the dialog before dismissal, so its record shows why
            // the call ended; null leaves the dialog's own state.
            if (rejectedFailedState != null) {
                activeDialog.prepareTerminalCallHistoryState(rejectedFailedState);
            }
            activeDialog.dismiss();
        });
    }

    /**
     * Another device of this user declined the ring. This device clears its UI and writes no
     * history here.
     */
    @Override
    public void onInviteeRejectedByOtherDevice(SignalingInfo SignalingInfo) {
        CallTerminalStateStore.markTerminal(
                SignalingInfo,
                "rejected_by_other_device"
        );
        if (shouldIgnoreObsoleteCollisionSignal(
                SignalingInfo,
                "rejected_by_other_device"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                SignalingInfo,
                "rejected_by_other_device"
        )) {
            return;
        }
        if (shouldIgnoreDuplicateTerminal(
                SignalingInfo,
                "rejected_by_other_device"
        )) {
            clearIncomingUiStateIfMatching(SignalingInfo);
            return;
        }
        L.e(TAG, "----onInviteeRejectedByOtherDevice-----");
        markSessionEnding(SignalingInfo, "rejected_by_other_device");
        clearIncomingUiStateIfMatching(SignalingInfo);
        cancelIncomingTimeoutFallback();
        clearIncomingInvitationState();
        AppNotice.makeText(
                getContext(),
                io.openim.android.ouicore.R.string.other_rejected,
                Toast.LENGTH_SHORT
        ).show();
        dismissDialogForRoom(SignalingInfo);
        finishSessionWithoutController(
                SignalingInfo,
                "rejected_by_other_device_complete"
        );
        // Runs after clearIncomingInvitationState, so its remaining effect is to end the banner
        // and the foreground notification and, in the background, post the fallback notice.
        cancelNotify();
    }

    /**
     * First pass for a new invitation. Rooms that are already terminal or already ringing are
     * dropped without asking the server. When verify returns true the answer comes later through
     * the callback: INVALID marks the room terminal and stops its ringing, and any other result
     * continues on the UI thread. A false return means no check is pending, and the invitation is
     * handled now.
     */
    @Override
    public void onReceiveNewInvitation(SignalingInfo SignalingInfo) {
        String invitationRoomID = extractRoomID(SignalingInfo);
        if (CallTerminalStateStore.isTerminated(invitationRoomID)
                || isTrackedIncomingInvitation(SignalingInfo)
                || isSameActiveIncomingInvitation(SignalingInfo)) {
            return;
        }
        if (CallInvitationStatusVerifier.verify(
                BaseApp.inst(),
                invitationRoomID,
                result -> Common.UIHandler.post(() -> {
                    if (result == CallInvitationStatusVerifier.Result.INVALID) {
                        L.w(TAG, "inactive invitation ignored after server validation roomID=" + invitationRoomID);
                        CallTerminalStateStore.markTerminal(
                                SignalingInfo,
                                "server_invitation_inactive"
                        );
                        IncomingCallRingingService.stop(
                                BaseApp.inst(),
                                invitationRoomID,
                                "server_invitation_inactive"
                        );
                    } else {
                        onReceiveValidatedInvitation(SignalingInfo);
                    }
                })
        )) {
            L.i(TAG, "invitation validation pending roomID=" + invitationRoomID);
            return;
        }
        onReceiveValidatedInvitation(SignalingInfo);
    }

    /**
     * Filters in order: terminal store, shape, recent end within 180 s, expiry, already tracked,
     * and duplicate within 8 s. Collision handling then sees the invitation before the busy rules.
     * A winner for a pending handoff is activated, any invitation during a handoff wait is
     * answered busy, and a peer's invite against our young outgoing call is held.
     */
    private void onReceiveValidatedInvitation(SignalingInfo SignalingInfo) {
        String invitationRoomID = extractRoomID(SignalingInfo);
        // Checked again because the room may have ended while the server check ran; any leftover
        // ringing for it is cleared.
        if (CallTerminalStateStore.isTerminated(invitationRoomID)) {
            L.w(TAG, "terminal invitation replay ignored roomID=" + invitationRoomID);
            clearTrackedInvitation(SignalingInfo);
            clearIncomingUiStateIfMatching(SignalingInfo);
            cancelNotify();
            IncomingCallRingingService.stop(
                    BaseApp.inst(),
                    invitationRoomID,
                    "terminal_replay"
            );
            return;
        }
        String rejectionReason = getIncomingInvitationRejectionReason(SignalingInfo);
        if (!TextUtils.isEmpty(rejectionReason)) {
            L.w(TAG, "incoming invitation rejected: reason=" + rejectionReason
                    + ", " + describeSignaling(SignalingInfo));
            return;
        }
        if (wasRecentlyTerminatedInvitation(
                SignalingInfo,
                "receive"
        )) {
            return;
        }
        if (isIncomingInvitationExpired(SignalingInfo)) {
            L.w(TAG, "expired incoming invitation ignored on receive: "
                    + describeSignaling(SignalingInfo));
            clearTrackedInvitation(SignalingInfo);
            return;
        }
        if (isTrackedIncomingInvitation(SignalingInfo)) {
            L.i(TAG, "tracked active incoming invitation ignored: " + describeSignaling(SignalingInfo));
            return;
        }
        // Last filter, because it stamps the room. An invitation that fails an earlier check
        // therefore does not start the 8 s window.
        if (shouldIgnoreDuplicateInvitation(SignalingInfo)) {
            return;
        }
        L.i(TAG, "onReceiveNewInvitation: " + describeSignaling(SignalingInfo));
        // An invitation handled here was already stamped by the duplicate filter.
        if (consumeCollisionWinnerInviteIfMatching(SignalingInfo)) {
            return;
        }
        if (isCollisionHandoffWaiting()) {
            handleBusyIncomingInvitation(SignalingInfo);
            return;
        }
        if (holdCollisionInviteIfNeeded(SignalingInfo)) {
            return;
        }

        // Outside IDLE, a repeat of the ringing invitation is dropped and a second ring during
        // INCOMING is dropped without any reply. Every other state answers busy, possibly after
        // confirmOldCallBeforeBusy.
        if (callSessionState != CallSessionState.IDLE) {
            if (isSameActiveIncomingInvitation(SignalingInfo)) {
                L.i(TAG, "duplicate active incoming invitation ignored: " + describeSignaling(SignalingInfo));
                return;
            }
            if (callSessionState == CallSessionState.INCOMING) {
                L.w(TAG, "extra incoming invitation ignored while current incoming is still ringing: "
                        + describeSignaling(SignalingInfo));
                return;
            }
            handleBusyIncomingInvitation(SignalingInfo);
            return;
        }

        activateIncomingInvitation(SignalingInfo);
    }

    /**
     * Makes the invitation the ringing session. It calls Common.wakeUp, enters INCOMING (which
     * retires any previous owner), tracks the invitation, arms the timeout fallback and presents
     * it. When VivoSystemCalls.offerIncoming returns true, the normal presentation runs only
     * through the callback it was given.
     */
    void activateIncomingInvitation(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) return;
        if (isIncomingInvitationExpired(SignalingInfo)) {
            return;
        }
        if (shouldIgnoreObsoleteCollisionSignal(
                SignalingInfo,
                "activate"
        )) {
            return;
        }
        Common.wakeUp(BaseApp.inst());
        transitionCallState(
                CallSessionState.INCOMING,
                SignalingInfo,
                "incoming_invite"
        );
        setSignalingInfo(SignalingInfo);
        trackIncomingInvitation(SignalingInfo);
        scheduleIncomingTimeoutFallback(SignalingInfo);
        incomingAccepting = false;
        incomingMinimized = false;
        isBeCalled = true;
        if (VivoSystemCalls.offerIncoming(this, SignalingInfo, () -> {
            presentIncomingNormally(SignalingInfo);
        })) {
            return;
        }
        presentIncomingNormally(SignalingInfo);
    }

    /**
     * May run later from a callback, so it presents only while this room is still INCOMING and no
     * accept has begun. In the background a notification with actions is posted. In the
     * foreground, a private chat with the caller gets the full screen, and every other case gets
     * the banner.
     */
    private void presentIncomingNormally(SignalingInfo SignalingInfo) {
        if (callSessionState != CallSessionState.INCOMING
                || !TextUtils.equals(currentRoomID, extractRoomID(SignalingInfo))
                || incomingAccepting) {
            return;
        }
        Context context = BaseApp.inst();
        boolean background = BaseApp.inst().isAppBackground.val();
        startIncomingAlert(SignalingInfo, /*tip =*/
                !background);
        if (background) {
            postIncomingCallNotification(context, SignalingInfo);
        } else if (shouldShowFullScreenIncomingForCurrentChat(SignalingInfo)) {
            L.i(TAG, "incoming presentation=full_screen_same_private_chat"
                    + ", room=" + extractRoomID(SignalingInfo)
                    + ", peer=" + SignalingInfo.getInvitation().getInviterUserID());
            openIncomingCallScreen(context, /*action =*/ACTION_OPEN, false, true);
        } else {
            L.i(TAG, "incoming presentation=in_app_banner"
                    + ", room=" + extractRoomID(SignalingInfo)
                    + ", activeChatPeer=" + ActivePrivateChatTracker.currentPeerUserId());
            showIncomingCallBanner(SignalingInfo);
        }
    }

    /**
     * True only for session type 1 when the chat on screen is with the inviter.
     */
    private boolean shouldShowFullScreenIncomingForCurrentChat(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return false;
        }
        return SignalingInfo.getInvitation().getSessionType()
                == 1
                && ActivePrivateChatTracker.isShowingPeer(
                        SignalingInfo.getInvitation().getInviterUserID());
    }

    /**
     * SINGLE_TOP and CLEAR_TOP make an existing call screen receive the intent instead of a new
     * one stacking up, and NEW_TASK allows starting from the application context. Invitation
     * fields are added only when signalingInfo is set.
     */
    private Intent buildIncomingCallIntent(Context context, String action) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_CALL_ACTION, action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (signalingInfo != null && signalingInfo.getInvitation() != null) {
            intent.putExtra(EXTRA_ROOM_ID, signalingInfo.getInvitation().getRoomID());
            intent.putExtra(EXTRA_INITIATE_TIME, signalingInfo.getInvitation().getInitiateTime());
            intent.putExtra(EXTRA_TIMEOUT, signalingInfo.getInvitation().getTimeout());
            intent.putExtra(EXTRA_INVITER_USER_ID, signalingInfo.getInvitation().getInviterUserID());
            intent.putStringArrayListExtra(
                    EXTRA_INVITEE_USER_IDS,
                    signalingInfo.getInvitation().getInviteeUserIDList() == null ? new ArrayList<>() :
                            new ArrayList<>(signalingInfo.getInvitation().getInviteeUserIDList())
            );
            intent.putExtra(EXTRA_MEDIA_TYPE, signalingInfo.getInvitation().getMediaType());
            intent.putExtra(EXTRA_SESSION_TYPE, signalingInfo.getInvitation().getSessionType());
            intent.putExtra(EXTRA_INTENT_ISSUED_AT, System.currentTimeMillis());
        }
        return intent;
    }

    /**
     * Extras of the three intents differ, but Android matches pending intents without comparing
     * extras. The request code per action and room keeps them apart, and FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching one.
     */
    private PendingIntent buildIncomingCallPendingIntent(Context context, String action) {
        return PendingIntent.getActivity(
                context,
                buildIncomingCallRequestCode(action),
                buildIncomingCallIntent(context, action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void openIncomingCallScreen(Context context, String action) {
        openIncomingCallScreen(context, action, false);
    }

    private void openIncomingCallScreen(
            Context context,
            String action,
            boolean animateFromCapsule
    ) {
        openIncomingCallScreen(context, action, animateFromCapsule, false);
    }

    /**
     * Opens nothing unless signalingInfo is set. A failure to start the activity is logged rather
     * than thrown.
     */
    private void openIncomingCallScreen(
            Context context,
            String action,
            boolean animateFromCapsule,
            boolean keepFullscreenAfterAccept
    ) {
        if (context == null || signalingInfo == null || signalingInfo.getInvitation() == null) {
            return;
        }
        Intent callIntent = buildIncomingCallIntent(
                context,
                TextUtils.isEmpty(action) ? ACTION_OPEN : action
        );
        callIntent.putExtra(EXTRA_ANIMATE_FROM_CAPSULE, animateFromCapsule);
        callIntent.putExtra(EXTRA_KEEP_FULLSCREEN_AFTER_ACCEPT, keepFullscreenAfterAccept);
        try {
            context.startActivity(callIntent);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                L.e(TAG, "openIncomingCallScreen failed: " + e.getMessage());
            }
        }
    }

    /**
     * Reopens the screen from the banner with the capsule animation flag, and clears the minimised
     * flag first.
     */
    void openActiveCallScreen() {
        incomingMinimized = false;
        openIncomingCallScreen(BaseApp.inst(), ACTION_OPEN, true);
    }

    /**
     * Opens the chat with the call's peer. If the top activity already is that chat, recognised by
     * its class name suffix and its Id extra (the same key the route is given), the call screen
     * opens instead.
     */
    void openActivePeerConversation() {
        String peerUserId = firstNonEmpty(currentPeerUserID, resolvePeerUserId(signalingInfo));
        if (TextUtils.isEmpty(peerUserId)) {
            return;
        }
        Activity topActivity = ActivityManager.currentActivity();
        if (topActivity != null
                && topActivity.getClass().getName().endsWith(".ChatActivity")
                && TextUtils.equals(peerUserId, topActivity.getIntent().getStringExtra("Id"))) {
            openActiveCallScreen();
            return;
        }
        ARouter.getInstance()
                .build("/conversation/ChatActivity")
                .withString("Id", peerUserId)
                .navigation();
    }

    /**
     * Switches a still-valid ringing invitation to the banner. The screen is marked hidden and the
     * timeout fallback is made sure to be armed. Returns false when nothing rings.
     */
    boolean minimizeIncomingCall() {
        clearExpiredIncomingInvitationIfNeeded();
        if (!hasActiveIncomingInvitation()) {
            return false;
        }
        incomingMinimized = true;
        callScreenVisible = false;
        callScreenRoomID = "";
        ensureIncomingTimeoutFallback(signalingInfo);
        showIncomingCallBanner(signalingInfo);
        return true;
    }

    /**
     * The banner first shows cached or fallback values, then a profile lookup refreshes it. The
     * three callbacks open the screen, accept, and reject.
     */
    private void showIncomingCallBanner(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        if (isIncomingInvitationExpired(SignalingInfo)) {
            return;
        }
        incomingMinimized = true;
        String peerUserId = SignalingInfo.getInvitation().getInviterUserID();
        String nickname = resolveCachedPeerNickname(peerUserId, peerUserId);
        InAppCallBannerManager manager = InAppCallBannerManager.getInstance();
        manager.updatePeer(nickname, resolveCachedPeerFaceUrl(peerUserId, ""));
        manager.updateStatus(
                BaseApp.inst().getString(
                        io.openim.android.ouicore.R.string.call_capsule_incoming));
        manager.updateVisualState(OngoingCallCapsuleView.VisualState.CALLING);
        manager.showIncoming(
                this::openActiveCallScreen,
                () -> acceptIncomingCall(getContext(), null),
                () -> rejectIncomingCall(getContext())
        );
        hydrateIncomingCallBanner(SignalingInfo);
    }

    /**
     * Caches the inviter's profile only if the session's room has not changed since the request;
     * caching refreshes the banner and any call screen. Errors are ignored, so the user ID stays
     * as the name.
     */
    private void hydrateIncomingCallBanner(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        final String roomID = extractRoomID(SignalingInfo);
        final String inviterUserID = SignalingInfo.getInvitation().getInviterUserID();
        if (TextUtils.isEmpty(inviterUserID)) {
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(inviterUserID);
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                if (data != null && !data.isEmpty()
                        && TextUtils.equals(roomID, currentRoomID)) {
                    PublicUserInfo info = data.get(0);
                    cachePeerProfile(info.getUserID(),
                            info.getNickname(),
                            info.getFaceURL());
                }
            }
        }, ids);
    }

    /**
     * Posts at once with the user ID as title, then again once the profile and avatar arrive.
     * setOnlyAlertOnce keeps the second post from alerting again.
     */
    private void postIncomingCallNotification(Context context, SignalingInfo SignalingInfo) {
        PendingIntent openPendingIntent = buildIncomingCallPendingIntent(context, ACTION_OPEN);
        PendingIntent acceptPendingIntent = buildIncomingCallPendingIntent(context, ACTION_ACCEPT);
        PendingIntent rejectPendingIntent = buildIncomingCallPendingIntent(context, ACTION_REJECT);

        showIncomingCallNotification(
                context,
                openPendingIntent,
                acceptPendingIntent,
                rejectPendingIntent,
                null,
                null,
                buildIncomingCallStatusText(SignalingInfo),
                SignalingInfo
        );
        hydrateIncomingCallNotification(
                context,
                openPendingIntent,
                acceptPendingIntent,
                rejectPendingIntent,
                SignalingInfo
        );
    }

    /**
     * Gives each room three codes: 100000 + base * 10, plus 1 for accept and 2 for reject, where
     * base is the absolute value of the room's hash modulo 100000. Example: hash 123456 gives base
     * 23456, so open 334560, accept 334561 and reject 334562. Rooms with the same base share
     * codes.
     */
    private int buildIncomingCallRequestCode(String action) {
        String roomID = signalingInfo != null && signalingInfo.getInvitation() != null
                && signalingInfo.getInvitation().getRoomID() != null
                ? signalingInfo.getInvitation().getRoomID() : "";
        int base = Math.abs(roomID.hashCode()) % 100000;
        if (TextUtils.equals(action, ACTION_ACCEPT)) {
            return 100000 + base * 10 + 1;
        }
        if (TextUtils.equals(action, ACTION_REJECT)) {
            return 100000 + base * 10 + 2;
        }
        return 100000 + base * 10;
    }

    /**
     * Only while we are OUTGOING, CallCollisionPolicy decides from the outgoing room, peer, start
     * time and the clock whether the peer's new invite is held instead of answered busy. A held
     * invite is stored and a 2 s deadline scheduled. The busy rejection of our own call, if it
     * comes in time, then completes the handoff.
     */
    private boolean holdCollisionInviteIfNeeded(SignalingInfo incomingInvite) {
        SignalingInfo activeInvitation = callDialog != null
                ? callDialog.signalingInfo
                : signalingInfo;
        String oldRoomID = firstNonEmpty(currentRoomID, extractRoomID(activeInvitation));
        String peerUserId = firstNonEmpty(currentPeerUserID, resolvePeerUserId(activeInvitation));
        String incomingPeerUserId = resolvePeerUserId(incomingInvite);
        long startedAtMs = resolveOutgoingStartedAtMs(activeInvitation);
        if (!CallCollisionPolicy.shouldHoldIncoming(
                callSessionState == CallSessionState.OUTGOING,
                false,
                oldRoomID,
                peerUserId,
                startedAtMs,
                extractRoomID(incomingInvite),
                incomingPeerUserId,
                System.currentTimeMillis()
        )) {
            return false;
        }
        synchronized (collisionLock) {
            pendingCollisionInvite = incomingInvite;
            collisionOldRoomID = oldRoomID;
            collisionPeerUserID = peerUserId;
        }
        L.i(TAG, "collision invite held oldRoom=" + oldRoomID
                + ", winnerCandidate=" + extractRoomID(incomingInvite)
                + ", peer=" + peerUserId);
        scheduleCollisionResolutionTimeout();
        return true;
    }

    /**
     * Turns a rejection of our outgoing call into a handoff when all of these hold: the signal
     * carries a busy or glare hint, we are OUTGOING on that room, the call is younger than
     * COLLISION_WINDOW_MS, and either the hint is glare or a held invite from the same peer on
     * another room exists. A plain busy with no held invite stays an ordinary rejection.
     */
    private boolean beginCollisionHandoffIfNeeded(SignalingInfo terminalSignal) {
        CallDialog activeDialog = callDialog;
        SignalingInfo activeInvitation = activeDialog != null
                ? activeDialog.signalingInfo
                : signalingInfo;
        String terminalRoomID = extractRoomID(terminalSignal);
        boolean explicitGlareBusy = containsGlareArbitrationHint(terminalSignal);
        if (!(containsBusyRejectHint(terminalSignal) || explicitGlareBusy)) {
            return false;
        }
        if (callSessionState != CallSessionState.OUTGOING
                || TextUtils.isEmpty(currentRoomID)
                || !TextUtils.equals(currentRoomID, terminalRoomID)) {
            return false;
        }
        // The local stamp, or the invitation's initiate time in ms. Zero means unknown, which
        // rules out a handoff.
        long startedAtMs = resolveOutgoingStartedAtMs(activeInvitation);
        long ageMs = Math.max(0L, System.currentTimeMillis() - startedAtMs);
        if (startedAtMs <= 0L || ageMs > CallCollisionPolicy.COLLISION_WINDOW_MS) {
            return false;
        }
        final boolean hasWinnerInvitation;
        synchronized (collisionLock) {
            hasWinnerInvitation = pendingCollisionInvite != null
                    && !TextUtils.equals(terminalRoomID, extractRoomID(pendingCollisionInvite))
                    && TextUtils.equals(
                    resolvePeerUserId(terminalSignal),
                    resolvePeerUserId(pendingCollisionInvite));
        }
        if (!explicitGlareBusy && !hasWinnerInvitation) {
            return false;
        }
        String oldRoomID = currentRoomID;
        String peerUserId = firstNonEmpty(
                currentPeerUserID,
                resolvePeerUserId(activeInvitation),
                resolvePeerUserId(terminalSignal)
        );
        // Room named by supersedingRoomID in the signal. An empty result accepts any other room
        // from this peer.
        String expectedWinnerRoomID = resolveCollisionSupersedingRoomID(terminalSignal);
        final SignalingInfo earlyWinnerInvitation;
        synchronized (collisionLock) {
            pendingCollisionBusy = terminalSignal;
            collisionOldRoomID = oldRoomID;
            collisionPeerUserID = peerUserId;
            collisionExpectedWinnerRoomID = expectedWinnerRoomID;
            earlyWinnerInvitation = isMatchingCollisionWinnerLocked(pendingCollisionInvite)
                    ? pendingCollisionInvite
                    : null;
        }
        // Suppressed first, so late signals for the old room are ignored and insetDB does not seed
        // it again; the row written so far is deleted.
        markCollisionRoomSuppressed(oldRoomID);
        deleteCollisionCallHistory(terminalSignal);
        L.i(TAG, "collision busy releases outgoing room=" + oldRoomID
                + ", winnerRoom=" + expectedWinnerRoomID
                + ", peer=" + peerUserId
                + ", ageMs=" + ageMs);
        // HANDOFF keeps the session busy for other invites, while dismissal of the old controller
        // does not reset it to IDLE.
        transitionCallState(
                CallSessionState.HANDOFF,
                terminalSignal,
                "collision_busy"
        );
        releaseActiveOutgoingForCollision(activeDialog, terminalSignal);
        // A winner that arrived first and was held is activated now. Otherwise it is awaited for
        // up to 2 s.
        if (earlyWinnerInvitation != null) {
            completeCollisionHandoff(earlyWinnerInvitation);
        } else {
            scheduleCollisionResolutionTimeout();
        }
        return true;
    }

    /**
     * Matches only while a busy rejection is pending, so a held invite on its own is never
     * consumed here.
     */
    private boolean consumeCollisionWinnerInviteIfMatching(SignalingInfo incomingInvite) {
        synchronized (collisionLock) {
            if (pendingCollisionBusy == null
                    || !isMatchingCollisionWinnerLocked(incomingInvite)) {
                return false;
            }
        }
        completeCollisionHandoff(incomingInvite);
        return true;
    }

    /**
     * Checks the winner again under the lock, because the deadline may have cleared the state
     * since. All collision state and the deadline are cleared before the winner is posted for
     * activation.
     */
    private void completeCollisionHandoff(SignalingInfo incomingInvite) {
        final SignalingInfo suppressedBusy;
        final String suppressedRoomID;
        synchronized (collisionLock) {
            if (!isMatchingCollisionWinnerLocked(incomingInvite)) {
                return;
            }
            suppressedBusy = pendingCollisionBusy;
            suppressedRoomID = collisionOldRoomID;
        }
        clearCollisionHandoffState();
        markCollisionRoomSuppressed(suppressedRoomID);
        deleteCollisionCallHistory(suppressedBusy);
        L.i(TAG, "collision handoff accepted oldRoom=" + suppressedRoomID
                + ", winnerRoom=" + extractRoomID(incomingInvite));
        Common.UIHandler.post(() -> activateIncomingInvitation(incomingInvite));
    }

    /**
     * Tears down the losing outgoing call without an end record: the owner is invalidated, the
     * controller and invitation are dropped, and all alerts and notifications stop. Acts only when
     * the terminal room is still current and, if a dialog is given, it is still the current dialog
     * for that room.
     */
    private void releaseActiveOutgoingForCollision(
            CallDialog dialog,
            SignalingInfo terminalSignal
    ) {
        if (!TextUtils.equals(currentRoomID, extractRoomID(terminalSignal))) {
            return;
        }
        if (dialog != null && (
                callDialog != dialog
                        || !isSameInvitation(dialog.signalingInfo, terminalSignal)
        )) {
            return;
        }
        invalidatePreviousCallOwner();
        callDialog = null;
        signalingInfo = null;
        outgoingCallStartedAtMs = 0L;
        incomingAccepting = false;
        incomingMinimized = false;
        isBeCalled = false;
        callScreenVisible = false;
        callScreenRoomID = "";
        cancelIncomingTimeoutFallback();
        clearTrackedIncomingInvitation();
        InAppCallBannerManager.getInstance().end();
        stopForegroundCallNotification();
        NotificationUtil.cancelNotify(A_NOTIFY_ID);
        incomingCallAlertController.stop();
        MediaPlayerUtil.INSTANCE.pause();
        MediaPlayerUtil.INSTANCE.release();
        // Captured after the invalidation, so the screen is finished only if no new owner has
        // claimed the session before the post runs.
        final long dismissGeneration = callOwnerGeneration;
        Common.UIHandler.post(() -> {
            if (dialog != null) {
                dialog.dismissForCollisionHandoff();
            }
            if (dismissGeneration == callOwnerGeneration && callDialog == null) {
                finishCallScreenForRoom(extractRoomID(terminalSignal));
            }
        });
    }

    /**
     * Replaces any earlier deadline; collision handling ends 2,000 ms after the latest schedule.
     */
    private void scheduleCollisionResolutionTimeout() {
        Runnable timeout = this::onCollisionResolutionTimeout;
        final Runnable previous;
        synchronized (collisionLock) {
            previous = collisionResolutionTimeout;
            collisionResolutionTimeout = timeout;
        }
        if (previous != null) {
            Common.UIHandler.removeCallbacks(previous);
        }
        Common.UIHandler.postDelayed(timeout, 2000L);
    }

    /**
     * No winner arrived in time, and the shared state is taken and cleared in one step. A pending
     * glare rejection goes IDLE with no busy record and the old room stays suppressed. A pending
     * plain busy is recorded as failed state 5 with a toast, like an ordinary busy. A held invite
     * with no rejection is answered busy and its room suppressed, while our own call goes on.
     */
    private void onCollisionResolutionTimeout() {
        final SignalingInfo heldInvite;
        final SignalingInfo pendingBusy;
        synchronized (collisionLock) {
            heldInvite = pendingCollisionInvite;
            pendingBusy = pendingCollisionBusy;
            pendingCollisionInvite = null;
            pendingCollisionBusy = null;
            collisionResolutionTimeout = null;
            collisionOldRoomID = "";
            collisionPeerUserID = "";
            collisionExpectedWinnerRoomID = "";
        }
        // A pending rejection takes precedence over a held invite.
        if (pendingBusy != null) {
            if (containsGlareArbitrationHint(pendingBusy)) {
                L.w(TAG, "collision winner invite missing; losing room remains suppressed"
                        + " room=" + extractRoomID(pendingBusy));
                transitionCallState(
                        CallSessionState.IDLE,
                        null,
                        "collision_winner_invite_missing"
                );
                signalingInfo = null;
                outgoingCallStartedAtMs = 0L;
                return;
            }
            L.i(TAG, "collision handoff timeout treated as ordinary busy room="
                    + extractRoomID(pendingBusy));
            showPeerBusyToast();
            transitionCallState(
                    CallSessionState.ENDING,
                    pendingBusy,
                    "collision_timeout_busy"
            );
            updateCallHistory(
                    pendingBusy,
                    callHistory -> {
                        callHistory.setSuccess(false);
                        callHistory.setFailedState(5);
                    }
            );
            // Inserted directly here, without waiting for a dialog.
            insertLocalTerminalCallHistoryIfNeeded(pendingBusy, /*success=*/false, 5);
            transitionCallState(
                    CallSessionState.IDLE,
                    null,
                    "collision_timeout_complete"
            );
            return;
        }
        // Only a held invite remains, meaning our own outgoing call was not rejected.
        if (heldInvite != null) {
            L.i(TAG, "collision invite hold timeout silently rejects losing room="
                    + extractRoomID(heldInvite));
            markCollisionRoomSuppressed(extractRoomID(heldInvite));
            deleteCollisionCallHistory(heldInvite);
            sendBusyRejectWithRetry(heldInvite, 0);
        }
    }

    /**
     * Resets all collision fields and removes the deadline. Suppressed rooms are kept.
     */
    private void clearCollisionHandoffState() {
        final Runnable timeout;
        synchronized (collisionLock) {
            timeout = collisionResolutionTimeout;
            collisionResolutionTimeout = null;
            pendingCollisionInvite = null;
            pendingCollisionBusy = null;
            collisionOldRoomID = "";
            collisionPeerUserID = "";
            collisionExpectedWinnerRoomID = "";
        }
        if (timeout != null) {
            Common.UIHandler.removeCallbacks(timeout);
        }
    }

    private boolean isCollisionHandoffWaiting() {
        synchronized (collisionLock) {
            return pendingCollisionInvite != null || pendingCollisionBusy != null;
        }
    }

    /**
     * Caller must hold collisionLock. A winner comes from the collision peer, on a room other than
     * the lost one, and on the expected room when one was named.
     */
    private boolean isMatchingCollisionWinnerLocked(SignalingInfo incomingInvite) {
        if (incomingInvite == null || incomingInvite.getInvitation() == null
                || TextUtils.isEmpty(collisionOldRoomID)
                || TextUtils.isEmpty(collisionPeerUserID)) {
            return false;
        }
        String incomingRoomID = extractRoomID(incomingInvite);
        return !TextUtils.equals(collisionOldRoomID, incomingRoomID)
                && TextUtils.equals(collisionPeerUserID, resolvePeerUserId(incomingInvite))
                && (TextUtils.isEmpty(collisionExpectedWinnerRoomID)
                || TextUtils.equals(collisionExpectedWinnerRoomID, incomingRoomID));
    }

    /**
     * Values below 10^12 are read as seconds and scaled to ms. Example: 5,000 becomes 5,000,000.
     */
    private long resolveOutgoingStartedAtMs(SignalingInfo activeInvitation) {
        if (outgoingCallStartedAtMs > 0L) {
            return outgoingCallStartedAtMs;
        }
        if (activeInvitation == null || activeInvitation.getInvitation() == null) {
            return 0L;
        }
        long value = activeInvitation.getInvitation().getInitiateTime();
        if (value > 0 && value < 1_000_000_000_000L) {
            value *= 1000L;
        }
        return value;
    }

    /**
     * The other side of the invitation: the first invitee when the current user invited, else the
     * inviter. Missing fields give an empty string.
     */
    private String resolvePeerUserId(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) return "";
        String self = resolveCurrentUserId();
        String inviter = firstNonEmpty(SignalingInfo.getInvitation().getInviterUserID(), "");
        List<String> inviteeList = SignalingInfo.getInvitation().getInviteeUserIDList();
        String invitee = inviteeList != null && !inviteeList.isEmpty()
                ? firstNonEmpty(inviteeList.get(0), "")
                : "";
        return TextUtils.equals(self, inviter) ? invitee : inviter;
    }

    /**
     * A signal is stale only when both rooms are known, a session is active, and the rooms differ.
     * A signal without a room passes.
     */
    private boolean isSignalForDifferentActiveRoom(SignalingInfo SignalingInfo, String event) {
        String incomingRoomID = extractRoomID(SignalingInfo);
        String currentRoomID = this.currentRoomID;
        if (TextUtils.isEmpty(incomingRoomID)
                || TextUtils.isEmpty(currentRoomID)
                || callSessionState == CallSessionState.IDLE
                || TextUtils.equals(incomingRoomID, currentRoomID)) {
            return false;
        }
        L.w(TAG, "stale signal ignored event=" + event
                + ", room=" + incomingRoomID
                + ", activeRoom=" + currentRoomID);
        return true;
    }

    /**
     * Ignores rooms that lost a collision within 180 s, and the old room while a busy handoff is
     * pending. The cache is pruned first.
     */
    private boolean shouldIgnoreObsoleteCollisionSignal(
            SignalingInfo SignalingInfo,
            String event
    ) {
        String roomID = extractRoomID(SignalingInfo);
        if (TextUtils.isEmpty(roomID)) {
            return false;
        }
        synchronized (collisionLock) {
            pruneEventCacheLocked(
                    collisionSuppressedRooms,
                    COLLISION_ROOM_SUPPRESSION_MS
            );
            boolean suppressed = collisionSuppressedRooms.containsKey(roomID)
                    || (pendingCollisionBusy != null
                    && TextUtils.equals(collisionOldRoomID, roomID));
            if (!suppressed) {
                return false;
            }
        }
        L.w(TAG, "obsolete collision signal ignored event=" + event
                + ", room=" + roomID);
        return true;
    }

    private void markCollisionRoomSuppressed(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            return;
        }
        synchronized (collisionLock) {
            pruneEventCacheLocked(
                    collisionSuppressedRooms,
                    COLLISION_ROOM_SUPPRESSION_MS
            );
            collisionSuppressedRooms.put(roomID, System.currentTimeMillis());
        }
    }

    private boolean isCollisionRoomSuppressed(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            return false;
        }
        synchronized (collisionLock) {
            pruneEventCacheLocked(
                    collisionSuppressedRooms,
                    COLLISION_ROOM_SUPPRESSION_MS
            );
            return collisionSuppressedRooms.containsKey(roomID);
        }
    }

    /**
     * Asynchronously deletes the Realm row keyed by CallingVM.buildPrimaryKey for the losing
     * invitation. A missing row is skipped.
     */
    private void deleteCollisionCallHistory(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null
                || BaseApp.inst().realm == null || BaseApp.inst().realm.isClosed()) {
            return;
        }
        final String primaryKey = CallingVM.buildPrimaryKey(SignalingInfo);
        BaseApp.inst().realm.executeTransactionAsync(
                realm -> {
                    CallHistory callHistory = realm.where(CallHistory.class)
                            .equalTo("id", primaryKey)
                            .findFirst();
                    if (callHistory != null) {
                        callHistory.deleteFromRealm();
                    }
                },
                () -> L.i(TAG, "collision call history removed room="
                        + extractRoomID(SignalingInfo)),
                error -> L.e(TAG, "collision history cleanup failed: " + error.getMessage())
        );
    }

    /**
     * A busy invite is first offered to confirmOldCallBeforeBusy; only when that declines is it
     * rejected at once.
     */
    private void handleBusyIncomingInvitation(SignalingInfo SignalingInfo) {
        if (confirmOldCallBeforeBusy(SignalingInfo)) {
            return;
        }
        rejectBusyIncomingInvitation(SignalingInfo);
    }

    /**
     * Handles the case where the connected peer invites on a new room, as can happen if the peer
     * already dropped the old call. The view model confirms whether the old call ended. If it has,
     * the old room is marked terminal and torn down, and the new invite is handled when the
     * session goes IDLE or after 2 s. While a confirmation is pending, a repeat of the same room
     * returns true and is absorbed, while any other room returns false and is rejected busy.
     */
    private boolean confirmOldCallBeforeBusy(SignalingInfo SignalingInfo) {
        if (pendingBusyConfirmation != null) {
            return TextUtils.equals(
                    extractRoomID(pendingBusyConfirmation),
                    extractRoomID(SignalingInfo)
            );
        }
        CallDialog dialog = getActiveCallDialogController();
        if (dialog == null
                || callSessionState != CallSessionState.CONNECTED
                || !TextUtils.equals(currentPeerUserID, resolvePeerUserId(SignalingInfo))
                || TextUtils.equals(currentRoomID, extractRoomID(SignalingInfo))) {
            return false;
        }
        String oldRoomID = currentRoomID;
        // User and token are captured now. The continuation does nothing if the login changed
        // meanwhile, so a new account is not handed the previous account's invite.
        String localUserID = resolveCurrentUserId();
        String localToken = BaseApp.inst().loginCertificate == null
                ? ""
                : BaseApp.inst().loginCertificate.imToken;
        pendingBusyConfirmation = SignalingInfo;
        dialog.callingVM.confirmCallEnded(isEnded -> {
            if (pendingBusyConfirmation != SignalingInfo) return;
            // Clears the pending fields first, so whichever of the IDLE post and the 2 s timer
            // runs second stops at the guard.
            Runnable finish = () -> {
                if (pendingBusyConfirmation != SignalingInfo) return;
                pendingBusyConfirmation = null;
                pendingConfirmedIncoming = null;
                if (!TextUtils.equals(localUserID, resolveCurrentUserId())
                        || BaseApp.inst().loginCertificate == null
                        || !TextUtils.equals(
                        localToken,
                        BaseApp.inst().loginCertificate.imToken
                )) {
                    return;
                }
                if (!isIncomingInvitationExpired(SignalingInfo)
                        && !CallTerminalStateStore.isTerminated(
                        extractRoomID(SignalingInfo))) {
                    // Activates only if the old session really went IDLE. Otherwise the invite is
                    // answered busy.
                    if (callSessionState == CallSessionState.IDLE) {
                        activateIncomingInvitation(SignalingInfo);
                    } else {
                        rejectBusyIncomingInvitation(SignalingInfo);
                    }
                }
            };
            // Comparing with currentRoomID ensures the confirmed call is still the current one.
            if (isEnded
                    && TextUtils.equals(oldRoomID, currentRoomID)
                    && TextUtils.equals(localUserID, resolveCurrentUserId())
                    && BaseApp.inst().loginCertificate != null
                    && TextUtils.equals(localToken, BaseApp.inst().loginCertificate.imToken)) {
                pendingConfirmedIncoming = finish;
                CallTerminalStateStore.markTerminal(
                        oldRoomID,
                        "server_terminal"
                );
                onTerminalRoomObserved(oldRoomID, "server_terminal");
                Common.UIHandler.postDelayed(finish, 2_000L);
            } else {
                finish.run();
            }
        });
        return true;
    }

    /**
     * Records a busy history row, shows a toast and sends the busy reply to the inviter.
     */
    void rejectBusyIncomingInvitation(SignalingInfo SignalingInfo) {
        L.w(TAG, "busy incoming invitation auto rejected: " + describeSignaling(SignalingInfo));
        insertBusyCallHistory(SignalingInfo);
        Common.UIHandler.post(() -> AppNotice.makeText(
                getContext(),
                io.openim.android.ouicore.R.string.now_calling,
                Toast.LENGTH_SHORT
        ).show());
        sendBusyRejectWithRetry(SignalingInfo, 0);
    }

    /**
     * Sends the busy reply as a custom message to the inviter. The reason, failed state 5 and the
     * busy flag appear both inside data and at the top level. Send errors retry on the UI handler
     * with the delays above.
     */
    private void sendBusyRejectWithRetry(SignalingInfo SignalingInfo, int attempt) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        final String inviterUserID = SignalingInfo.getInvitation().getInviterUserID();
        if (TextUtils.isEmpty(inviterUserID)) {
            L.w(TAG, "busy reject skipped: empty inviter, " + describeSignaling(SignalingInfo));
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("customType", 202);
        payload.put(
                "data",
                buildTerminalSignalPayload(
                        SignalingInfo,
                        202,
                        "busy",
                        5,
                        true,
                        null
                )
        );
        String sendID = BaseApp.inst().loginCertificate == null
                ? ""
                : BaseApp.inst().loginCertificate.userID;
        if (!TextUtils.isEmpty(sendID)) {
            payload.put("actionUserID", sendID);
        }
        payload.put("reason", "busy");
        payload.put("failedState", 5);
        payload.put("busyLine", true);
        final String jsonMsg = GsonHel.toJson(payload);
        L.i(TAG, "busy reject payload debug sendID=" + sendID
                + ", recvID=" + inviterUserID
                + ", payload=" + jsonMsg);
        Message message = OpenIMClient.getInstance().messageManager.createCustomMessage(
                jsonMsg,
                "",
                ""
        );
        if (message == null) {
            L.w(TAG, "busy reject skipped: message is null, " + describeSignaling(SignalingInfo));
            return;
        }
        OpenIMClient.getInstance().messageManager.sendMessage(new OnMsgSendCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (attempt < BUSY_REJECT_MAX_RETRY) {
                    long nextDelayMs = BUSY_REJECT_RETRY_DELAY_MS * (attempt + 1L);
                    L.w(TAG, "busy reject retry scheduled: " + describeSignaling(SignalingInfo)
                            + ", nextAttempt=" + (attempt + 1)
                            + ", delayMs=" + nextDelayMs
                            + ", errorCode=" + errCode
                            + ", error=" + errMsg);
                    Common.UIHandler.postDelayed(
                            () -> sendBusyRejectWithRetry(SignalingInfo, attempt + 1),
                            nextDelayMs
                    );
                    return;
                }
                L.e(TAG, "busy reject failed: " + describeSignaling(SignalingInfo)
                        + ", errorCode=" + errCode
                        + ", error=" + errMsg);
            }

            @Override
            public void onSuccess(Message callBackMessage) {
                L.i(TAG, "busy reject success: " + describeSignaling(SignalingInfo));
            }

            @Override
            public void onProgress(long progress) {
            }
        }, message, inviterUserID, null, new OfflinePushInfo(), true);
    }

    /**
     * Posts only while this invitation still rings and no call screen shows, so a late avatar load
     * cannot bring back the notification after an answer or hang-up. The title falls back from the
     * given name to the inviter ID, then to the app name.
     */
    private void showIncomingCallNotification(
            Context context,
            PendingIntent openPendingIntent,
            PendingIntent acceptPendingIntent,
            PendingIntent rejectPendingIntent,
            String contentTitle,
            Bitmap largeIcon,
            String contentText,
            SignalingInfo notificationSignalingInfo
    ) {
        if (!shouldRefreshIncomingCallNotification(notificationSignalingInfo)) {
            return;
        }
        String callerName = contentTitle;
        if (TextUtils.isEmpty(callerName)
                && notificationSignalingInfo != null
                && notificationSignalingInfo.getInvitation() != null) {
            callerName = notificationSignalingInfo.getInvitation().getInviterUserID();
        }
        if (TextUtils.isEmpty(callerName)) {
            callerName = context.getString(io.openim.android.ouicore.R.string.app_name);
        }
        if (TextUtils.isEmpty(contentText)) {
            contentText = buildIncomingCallStatusText(notificationSignalingInfo);
        }
        NotificationCompat.Builder builder =
                NotificationUtil.builder("incoming_call_v5")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(callerName)
                        .setContentText(contentText)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(openPendingIntent);
        // Actions appear in the order added, so hang-up comes before answer.
        builder.addPerson(new Person.Builder().setName(callerName).build());
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        builder.addAction(
                R.drawable.ic_call_hangup_white,
                context.getString(io.openim.android.ouicore.R.string.hang_up),
                rejectPendingIntent
        );
        builder.addAction(
                R.drawable.ic_call_answer_white,
                context.getString(io.openim.android.ouicore.R.string.answer),
                acceptPendingIntent
        );
        Notification notification = builder.build();
        // A posting failure is logged and not rethrown.
        try {
            NotificationUtil.sendNotify(A_NOTIFY_ID, notification);
        } catch (Throwable e) {
            L.e(TAG, "showIncomingCallNotification failed: " + e.getMessage());
        }
    }

    /**
     * Fetches the inviter's profile, caches it, and posts again with the nickname and, if present,
     * the avatar. Glide's blocking get runs on a new thread to keep it off the UI thread; a failed
     * load posts again without an icon. Lookup errors leave the first post as it is.
     */
    private void hydrateIncomingCallNotification(
            Context context,
            PendingIntent openPendingIntent,
            PendingIntent acceptPendingIntent,
            PendingIntent rejectPendingIntent,
            SignalingInfo notificationSignalingInfo
    ) {
        if (notificationSignalingInfo == null || notificationSignalingInfo.getInvitation() == null) {
            return;
        }

        List<String> ids = new ArrayList<>();
        ids.add(notificationSignalingInfo.getInvitation().getInviterUserID());
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                if (data == null || data.isEmpty()) {
                    return;
                }
                PublicUserInfo info = data.get(0);
                cachePeerProfile(info.getUserID(), info.getNickname(), info.getFaceURL());
                String title = TextUtils.isEmpty(info.getNickname()) ? info.getUserID() : info.getNickname();
                String faceURL = info.getFaceURL();
                if (TextUtils.isEmpty(faceURL)) {
                    Common.UIHandler.post(() -> showIncomingCallNotification(
                            context,
                            openPendingIntent,
                            acceptPendingIntent,
                            rejectPendingIntent,
                            title,
                            null,
                            buildIncomingCallStatusText(notificationSignalingInfo),
                            notificationSignalingInfo
                    ));
                    return;
                }

                // The repost goes back to the UI thread, where
                // shouldRefreshIncomingCallNotification decides whether it still applies.
                new Thread(() -> {
                    Bitmap bitmap = null;
                    try {
                        bitmap = Glide.with(context.getApplicationContext())
                                .asBitmap()
                                .load(faceURL)
                                .submit()
                                .get();
                    } catch (Exception e) {
                        L.w(TAG, "hydrateIncomingCallNotification avatar load failed: " + e.getMessage());
                    }
                    final Bitmap finalBitmap = bitmap;
                    Common.UIHandler.post(() -> showIncomingCallNotification(
                            context,
                            openPendingIntent,
                            acceptPendingIntent,
                            rejectPendingIntent,
                            title,
                            finalBitmap,
                            buildIncomingCallStatusText(notificationSignalingInfo),
                            notificationSignalingInfo
                    ));
                }).start();
            }
        }, ids);

    }

    /**
     * Top activity of the app's stack, or the application when none exists.
     */
    private Context getContext() {
        return ActivityManager.getActivityStack().isEmpty()
                ? BaseApp.inst()
                : ActivityManager.getActivityStack().peek();
    }

    /**
     * Skipped when VivoSystemCalls owns this room's ring. Media playback is paused and released
     * before ringing starts.
     */
    private void startIncomingAlert(SignalingInfo SignalingInfo, boolean tip) {
        if (VivoSystemCalls.ownsIncoming(extractRoomID(SignalingInfo))) return;
        MediaPlayerUtil.INSTANCE.pause();
        MediaPlayerUtil.INSTANCE.release();
        incomingCallAlertController.start(
                BaseApp.inst(),
                extractRoomID(SignalingInfo),
                tip
        );
    }

    /**
     * Ends every incoming alert surface: flags, banner, foreground and ringing notifications, and
     * sound. The session state does not change.
     */
    private void cancelNotify() {
        isBeCalled = false;
        incomingMinimized = false;
        InAppCallBannerManager.getInstance().end();
        stopForegroundCallNotification();
        NotificationUtil.cancelNotify(A_NOTIFY_ID);
        if (BaseApp.inst().isAppBackground.val()) {
            IMUtil.sendNotice(FALLBACK_NOTIFY_ID);
        }
        incomingCallAlertController.stop();
    }

    /**
     * Opens the call screen for the current invitation and returns null.
     */
    public Dialog showIncomingCallDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        openIncomingCallScreen(context, ACTION_OPEN);
        return null;
    }

    public void acceptIncomingCall(Context context, DialogInterface.OnDismissListener onDismissListener) {
        acceptIncomingCallInternal(context, /*systemAccepted =*/false);
    }

    /**
     * True only while this room is INCOMING with an invitation set, and it is neither terminal nor
     * expired.
     */
    boolean canAcceptSystemCall(String roomID) {
        return callSessionState == CallSessionState.INCOMING
                && TextUtils.equals(currentRoomID, roomID)
                && signalingInfo != null
                && signalingInfo.getInvitation() != null
                && !CallTerminalStateStore.isTerminated(roomID)
                && !isIncomingInvitationExpiredForUi(signalingInfo);
    }

    /**
     * A system accept needs record-audio permission already granted, because this path shows no UI
     * that could ask for it. A repeat after acceptance began reports success.
     */
    boolean acceptIncomingCallFromSystem(String roomID) {
        if (!canAcceptSystemCall(roomID)
                || ContextCompat.checkSelfPermission(
                BaseApp.inst(),
                Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (callDialog != null && callDialog.hasStartedAcceptance()) return true;
        return acceptIncomingCallInternal(BaseApp.inst(), true);
    }

    /**
     * Shared accept path. Returns true when the call is being answered or already was, and false
     * when it cannot be accepted, lacks the microphone, or no controller could be built. The
     * ringing surfaces are cleared and the fallback cancelled before the controller is built. If
     * building fails, the fallback is re-armed and the user path reopens the screen.
     */
    private boolean acceptIncomingCallInternal(
            Context context,
            boolean systemAccepted
    ) {
        if (signalingInfo == null || signalingInfo.getInvitation() == null) {
            return false;
        }
        if (!canAcceptSystemCall(extractRoomID(signalingInfo))) {
            return false;
        }
        if (incomingAccepting) {
            return true;
        }
        if (callDialog != null && callDialog.hasStartedAcceptance()) {
            return true;
        }
        // Without microphone permission, a user accept opens the call screen with ACTION_ACCEPT,
        // which asks for it.
        // An accept from the system returns false and shows no UI.
        if (!IncomingMicrophonePermission.isGranted(BaseApp.inst())) {
            if (!systemAccepted) {
                openIncomingCallScreen(context == null ? BaseApp.inst() : context, ACTION_ACCEPT);
            }
            return false;
        }
        // Blocks re-entry and presentIncomingNormally while the controller is built.
        incomingAccepting = true;
        cancelIncomingTimeoutFallback();
        clearIncomingRingingSurface();
        CallDialog dialog = ensureCallController(context, false);
        if (dialog == null) {
            incomingAccepting = false;
            scheduleIncomingTimeoutFallback(signalingInfo);
            if (!systemAccepted) {
                openIncomingCallScreen(context == null ? BaseApp.inst() : context, ACTION_OPEN);
            }
            return false;
        }
        VivoSystemCalls.answering(extractRoomID(signalingInfo));
        dialog.prepareAcceptedIncomingUi();
        dialog.ensureInAppCallBannerVisible();
        incomingAccepting = false;
        // A system answer and a user answer go through different dialog methods.
        if (systemAccepted) {
            dialog.answerFromSystem(signalingInfo);
        } else {
            dialog.answerWithMicrophone(signalingInfo);
        }
        return true;
    }

    /**
     * A dialog is built even for a reject, because the hangup signal is sent through its view
     * model. The history row is marked declined here, as the dialog's row may not be written yet.
     */
    public void rejectIncomingCall(Context context) {
        incomingAccepting = false;
        // Alert surfaces are cleared first, so ringing stops even if no controller can be built.
        cancelNotify();
        if (callDialog == null) {
            buildCallDialog(context, null, false);
        }
        if (callDialog != null && signalingInfo != null) {
            // Failed state 3, which the chat record writes as reject.
            updateCallHistory(signalingInfo, callHistory -> callHistory.setFailedState(3));
            callDialog.callingVM.signalingHungUp(signalingInfo);
        }
    }

    /**
     * A current dialog that no longer owns the session is dismissed through its collision path
     * first. If callDialog is still set after that, it is returned. A new dialog is stored before
     * binding; if binding replaced callDialog, that one is returned. For incoming dialogs, the
     * dismiss listener clears isBeCalled only while the dialog owns the session and is still
     * current. Exceptions are logged and the field is returned, possibly null.
     */
    @Override
    public Dialog buildCallDialog(Context context, DialogInterface.OnDismissListener onDismissListener, boolean isCallOut) {
        try {
            if (callDialog != null && !callDialog.callingVM.ownsCallSession()) {
                callDialog.dismissForCollisionHandoff();
            }
            if (callDialog != null) {
                return callDialog;
            } else {
                CallDialog dialog = new CallDialog(context, this, isCallOut);
                callDialog = dialog;
                dialog.bindData(signalingInfo);
                if (callDialog != dialog) {
                    return callDialog;
                }
                if (!dialog.callingVM.isCallOut) {
                    dialog.setOnDismissListener(dialogInterface -> {
                        if (!dialog.callingVM.ownsCallSession()) {
                            return;
                        }
                        if (callDialog != null && callDialog != dialog) {
                            return;
                        }
                        isBeCalled = false;
                        if (null != onDismissListener)
                            onDismissListener.onDismiss(dialogInterface);
                    });
                }
                insetDB();
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                L.e(e.getMessage());
            }
        }
        return callDialog;
    }

    /**
     * Reuses the controller that owns the session, else builds one from signalingInfo. Returns
     * null without a context or invitation.
     */
    CallDialog ensureCallController(Context context, boolean outgoing) {
        if (callDialog != null && callDialog.callingVM.ownsCallSession()) {
            return callDialog;
        }
        if (context == null || signalingInfo == null || signalingInfo.getInvitation() == null) {
            return null;
        }
        return (CallDialog) buildCallDialog(context, null, outgoing);
    }


    /**
     * A retired controller only finishes its own screen. For the current one, tracking is cleared
     * if the ring was this room and the flags are reset. The session goes IDLE unless a HANDOFF is
     * under way, which the collision resolution ends instead.
     */
    void onCallControllerDismissed(CallDialog dialog) {
        String roomID = dialog == null ? "" : extractRoomID(dialog.signalingInfo);
        if (dialog != null && !dialog.callingVM.ownsCallSession()) {
            if (callDialog == dialog) {
                callDialog = null;
            }
            finishRetiredControllerScreen(dialog, roomID);
            return;
        }
        // A controller that is no longer current still finishes its screen when nothing replaced
        // it and the session is free or on its room.
        if (callDialog != dialog) {
            if (callDialog == null
                    && (TextUtils.isEmpty(currentRoomID) || TextUtils.equals(currentRoomID, roomID))) {
                finishRetiredControllerScreen(dialog, roomID);
            }
            return;
        }
        callDialog = null;
        if (TextUtils.equals(activeIncomingRoomID, roomID)) {
            cancelIncomingTimeoutFallback();
            clearTrackedIncomingInvitation();
        }
        incomingAccepting = false;
        isBeCalled = false;
        callScreenVisible = false;
        callScreenRoomID = "";
        if (TextUtils.equals(currentRoomID, roomID)
                && callSessionState != CallSessionState.HANDOFF) {
            transitionCallState(
                    CallSessionState.IDLE,
                    null,
                    "controller_dismissed"
            );
            signalingInfo = null;
            outgoingCallStartedAtMs = 0L;
        }
        finishRetiredControllerScreen(dialog, roomID);
    }

    /**
     * Posted to the UI thread and dropped if the owner generation changed, so a newer call's
     * screen is never closed. The room's screen is finished when this dialog is still current, or
     * when nothing is active and the session is IDLE.
     */
    private void finishRetiredControllerScreen(CallDialog dialog, String roomID) {
        final long dismissGeneration = callOwnerGeneration;
        Common.UIHandler.post(() -> {
            if (dismissGeneration != callOwnerGeneration) return;
            CallDialog active = callDialog;
            if (active == dialog || (active == null && callSessionState == CallSessionState.IDLE)) {
                finishCallScreenForRoom(roomID);
            }
        });
    }

    /**
     * Moves to CONNECTED only for the current dialog on the current room.
     */
    void onCallControllerConnected(CallDialog dialog) {
        if (dialog == null || callDialog != dialog
                || !TextUtils.equals(currentRoomID, extractRoomID(dialog.signalingInfo))) {
            return;
        }
        transitionCallState(
                CallSessionState.CONNECTED,
                dialog.signalingInfo,
                "livekit_connected"
        );
    }

    /**
     * Ignored during HANDOFF, so the shutdown of a losing controller cannot mark the handoff as
     * ending.
     */
    void onCallControllerEnding(CallDialog dialog) {
        if (dialog == null || callDialog != dialog || !dialog.callingVM.ownsCallSession()
                || callSessionState == CallSessionState.HANDOFF
                || !TextUtils.equals(currentRoomID, extractRoomID(dialog.signalingInfo))) {
            return;
        }
        transitionCallState(
                CallSessionState.ENDING,
                dialog.signalingInfo,
                "controller_ending"
        );
    }

    /**
     * Starts an outgoing call unless one is already active. Missing voice permissions are
     * requested when an activity is at hand, and the call starts from the grant callback; without
     * an activity only a toast is shown. With permissions granted, an activity first gets the
     * optional phone-state request.
     */
    @Override
    public void call(SignalingInfo SignalingInfo) {
        if (isCallingTips()) return;
        Context context = getContext();
        if (!IMUtil.buildVoiceCallPermissions(context).isAllGranted()) {
            if (context instanceof Activity) {
                IMUtil.requestVoiceCallPermissions(
                        context,
                        () -> startOutgoingCall(SignalingInfo)
                );
            } else {
                AppNotice.makeText(
                        context,
                        io.openim.android.ouicore.R.string.microphone_permission_required,
                        Toast.LENGTH_SHORT
                ).show();
            }
            return;
        }
        if (context instanceof Activity) {
            IMUtil.requestOptionalPhoneStatePermission(
                    context,
                    () -> startOutgoingCall(SignalingInfo)
            );
        } else {
            startOutgoingCall(SignalingInfo);
        }
    }

    /**
     * Checks for an active call again, because a permission dialog may have been open meanwhile.
     * Leftover collision and ring state is dropped, and the local start stamp is set for collision
     * timing. The state becomes OUTGOING before signalingInfo is set and the screen opened.
     */
    private void startOutgoingCall(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null
                || isCallingTips()) {
            return;
        }
        clearCollisionHandoffState();
        cancelIncomingTimeoutFallback();
        clearTrackedIncomingInvitation();
        outgoingCallStartedAtMs = System.currentTimeMillis();
        CallEndDelivery.onConnectionAvailable();
        transitionCallState(
                CallSessionState.OUTGOING,
                SignalingInfo,
                "local_outgoing"
        );
        setSignalingInfo(SignalingInfo);
        openIncomingCallScreen(getContext(), ACTION_OUTGOING);
    }


    /**
     * Shows the busy toast whenever a session exists.
     */
    public boolean isCallingTips() {
        boolean calling = isCalling();
        if (calling) {
            AppNotice.makeText(
                    getContext(), io.openim.android.ouicore.R.string.now_calling,
                    Toast.LENGTH_SHORT).show();
        }
        return calling;
    }

    /**
     * Every state other than IDLE counts, including HANDOFF and ENDING.
     */
    public boolean isCalling() {
        return callSessionState != CallSessionState.IDLE;
    }

    /**
     * The only place callSessionState changes. Entering OUTGOING or INCOMING from IDLE, from
     * HANDOFF, or for a new room retires the owner and increments the generation. IDLE clears
     * room, peer and start time; other states take room and peer from the signal when one is
     * given. Example: CONNECTED on room A then INCOMING for A does not retire anyone. Owner
     * retirement, VivoSystemCalls and the IDLE cleanup run outside the lock.
     */
    private void transitionCallState(
            CallSessionState nextState,
            SignalingInfo SignalingInfo,
            String reason
    ) {
        final boolean releaseSession;
        final String previousRoomID;
        CallingVM previousOwnerToRetire;
        synchronized (collisionLock) {
            previousRoomID = currentRoomID;
            CallSessionState previousState = callSessionState;
            previousOwnerToRetire = null;
            if (SignalingInfo != null
                    && SignalingInfo.getInvitation() != null
                    && (nextState == CallSessionState.OUTGOING
                    || nextState == CallSessionState.INCOMING)
                    && (previousState == CallSessionState.IDLE
                    || previousState == CallSessionState.HANDOFF
                    || !TextUtils.equals(previousRoomID, extractRoomID(SignalingInfo)))) {
                // A new call session takes over from the previous call owner.
                previousOwnerToRetire = callOwner;
                callOwner = null;
                callOwnerGeneration += 1L;
            }
            callSessionState = nextState;
            if (nextState == CallSessionState.IDLE) {
                currentRoomID = "";
                currentPeerUserID = "";
                callSessionStartedAtMs = 0L;
            } else if (SignalingInfo != null && SignalingInfo.getInvitation() != null) {
                currentRoomID = extractRoomID(SignalingInfo);
                currentPeerUserID = resolvePeerUserId(SignalingInfo);
                // The start time restarts for a new ring or call, but not on CONNECTED or ENDING
                // of the same session.
                if (previousState == CallSessionState.IDLE
                        || nextState == CallSessionState.OUTGOING
                        || nextState == CallSessionState.INCOMING) {
                    callSessionStartedAtMs = System.currentTimeMillis();
                }
            }
            L.i(TAG, "call state " + previousState + " -> " + nextState
                    + ", room=" + currentRoomID
                    + ", peer=" + currentPeerUserID
                    + ", reason=" + reason);
            CallRecoveryDiagnostics.lifecycle(
                    extractRoomID(SignalingInfo),
                    reason,
                    previousState.name() + "_" + nextState.name()
            );
            releaseSession = nextState == CallSessionState.IDLE;
        }
        if (previousOwnerToRetire != null) previousOwnerToRetire.retireForReplacement();
        VivoSystemCalls.onCallState(this, previousRoomID, nextState.name(), SignalingInfo);
        if (releaseSession) {
            stopForegroundCallNotification();
            InAppCallBannerManager.getInstance().end();
            InAppVideoCallWindowManager.getInstance().end();
            // An invite waiting on the old call's end is posted as soon as the session goes IDLE.
            if (pendingConfirmedIncoming != null) {
                Common.UIHandler.post(pendingConfirmedIncoming);
            }
        }
    }

    /**
     * Copies the stack because finishing can change it. Each CallActivity finishes only if it
     * shows that room.
     */
    private void finishCallScreenForRoom(String roomID) {
        ArrayList<Activity> activities = new ArrayList<>(ActivityManager.getActivityStack());
        for (Activity activity : activities) {
            if (activity instanceof CallActivity) {
                ((CallActivity) activity).finishIfShowingRoom(roomID);
            }
        }
    }

    /**
     * Moves to ENDING only for the current room, and never from IDLE or HANDOFF.
     */
    private void markSessionEnding(SignalingInfo SignalingInfo, String reason) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) return;
        if (callSessionState == CallSessionState.IDLE
                || callSessionState == CallSessionState.HANDOFF
                || !TextUtils.equals(currentRoomID, extractRoomID(SignalingInfo))) {
            return;
        }
        transitionCallState(CallSessionState.ENDING, SignalingInfo, reason);
    }

    /**
     * Goes IDLE only when no controller exists and the signal is for the current room. With a
     * controller, onCallControllerDismissed does the reset.
     */
    private void finishSessionWithoutController(SignalingInfo SignalingInfo, String reason) {
        if (callDialog != null) return;
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) return;
        if (!TextUtils.equals(currentRoomID, extractRoomID(SignalingInfo))) return;
        transitionCallState(CallSessionState.IDLE, null, reason);
        signalingInfo = null;
        outgoingCallStartedAtMs = 0L;
    }

    boolean systemCallConnected(String roomID) {
        return callSessionState == CallSessionState.CONNECTED
                && TextUtils.equals(currentRoomID, roomID);
    }

    /**
     * Peer name from the profile cache, falling back to the peer's user ID.
     */
    String systemCallPeerName(SignalingInfo SignalingInfo) {
        String peerUserID = resolvePeerUserId(SignalingInfo);
        return resolveCachedPeerNickname(peerUserID, peerUserID);
    }

    String systemCallPeerFaceUrl(SignalingInfo SignalingInfo) {
        return resolveCachedPeerFaceUrl(resolvePeerUserId(SignalingInfo), "");
    }

    /**
     * Drops a ringing invitation that has no controller and no accept under way, ending the
     * session without a history record.
     */
    void retireSystemInvitation(String roomID) {
        if (callSessionState != CallSessionState.INCOMING
                || !TextUtils.equals(currentRoomID, roomID)
                || callDialog != null
                || incomingAccepting) {
            return;
        }
        cancelIncomingTimeoutFallback();
        cancelNotify();
        clearTrackedIncomingInvitation();
        finishSessionWithoutController(
                signalingInfo,
                "system_invitation_retired"
        );
    }

    @Override
    public boolean moveCallToBannerIfPossible() {
        CallDialog dialog = callDialog;
        if (dialog == null) {
            return false;
        }
        return dialog.moveToBannerIfPossible();
    }

    /**
     * A newly bound capsule shows the banner for an active call, unless the call screen is up.
     */
    @Override
    public void bindOngoingCallCapsule(OngoingCallCapsuleView capsuleView) {
        InAppCallBannerManager.getInstance().bind(capsuleView);
        CallDialog dialog = callDialog;
        if (dialog != null && !callScreenVisible) {
            dialog.ensureInAppCallBannerVisible();
        }
    }

    @Override
    public void unbindOngoingCallCapsule(OngoingCallCapsuleView capsuleView) {
        InAppCallBannerManager.getInstance().unbind(capsuleView);
    }

    @Override
    public boolean hasActiveCallUi() {
        return callDialog != null;
    }

    /**
     * Expired rings are cleared first. Once a controller exists or an accept is under way, the
     * call no longer counts as a pending invitation.
     */
    public boolean hasActiveIncomingInvitation() {
        clearExpiredIncomingInvitationIfNeeded();
        if (callDialog != null) {
            return false;
        }
        if (incomingAccepting) {
            return false;
        }
        return isBeCalled && signalingInfo != null && signalingInfo.getInvitation() != null;
    }

    /**
     * Reopens the ringing screen for a pending invitation, unless the screen already shows, the
     * call is minimised, or an accept is running.
     */
    public void showIncomingCallDialogIfNeeded(Context context) {
        clearExpiredIncomingInvitationIfNeeded();
        if (context == null || !hasActiveIncomingInvitation()) {
            L.i(TAG, "showIncomingCallDialogIfNeeded skipped: hasActiveIncomingInvitation="
                    + hasActiveIncomingInvitation() + ", context=" + context);
            return;
        }
        if (callScreenVisible) {
            L.i(TAG, "showIncomingCallDialogIfNeeded skipped: incoming screen already visible");
            return;
        }
        if (incomingMinimized) {
            L.i(TAG, "showIncomingCallDialogIfNeeded skipped: incoming call minimized");
            return;
        }
        if (incomingAccepting) {
            L.i(TAG, "showIncomingCallDialogIfNeeded skipped: incoming accept in progress");
            return;
        }
        ensureIncomingTimeoutFallback(callDialog != null ? callDialog.signalingInfo : signalingInfo);
        L.w(TAG, "showIncomingCallDialogIfNeeded resume incoming ui: " + describeSignaling(
                callDialog != null ? callDialog.signalingInfo : signalingInfo
        ));
        openIncomingCallScreen(context, ACTION_OPEN);
    }

    /**
     * Clears a ringing invitation past its deadline that no signal ended. A controller that is
     * outgoing, accepted or started is left alone.
     */
    private void clearExpiredIncomingInvitationIfNeeded() {
        if (!isBeCalled || signalingInfo == null || signalingInfo.getInvitation() == null) {
            return;
        }
        if (callDialog != null
                && (callDialog.callingVM.isCallOut || callDialog.callingVM.incomingAccepted || callDialog.callingVM.isStartCall)) {
            return;
        }
        SignalingInfo expiredSignalingInfo = callDialog != null ? callDialog.signalingInfo : signalingInfo;
        if (!isIncomingInvitationExpired(expiredSignalingInfo)) {
            return;
        }
        L.w(TAG, "stale incoming invitation cleared before resume: " + describeSignaling(expiredSignalingInfo));
        if (callDialog != null && !callDialog.callingVM.isCallOut) {
            dismissDialog();
        }
        stopForegroundCallNotification();
        NotificationUtil.cancelNotify(A_NOTIFY_ID);
        incomingCallAlertController.stop();
        clearIncomingInvitationState();
    }

    /**
     * Expired once now passes initiate time + timeout + 3 s. Times below 10^12 are read as
     * seconds. Example: timeout 0 and initiate 1,000 give a deadline of 1,000,000 + 90,000 + 3,000
     * = 1,093,000 ms. A zero time uses the tracked time; if that is also zero, the invitation is
     * never reported expired.
     */
    private boolean isIncomingInvitationExpired(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return false;
        }
        long timeoutSeconds = SignalingInfo.getInvitation().getTimeout();
        if (timeoutSeconds <= 0) {
            timeoutSeconds = DEFAULT_INVITATION_TIMEOUT_SECONDS;
        }
        long initiateTime = SignalingInfo.getInvitation().getInitiateTime();
        if (initiateTime < 1_000_000_000_000L) {
            initiateTime *= 1000L;
        }
        if (initiateTime <= 0) {
            initiateTime = resolveIncomingTrackedReferenceTime(SignalingInfo);
        }
        if (initiateTime <= 0) {
            return false;
        }
        long expireAt = initiateTime + timeoutSeconds * 1000L + INVITATION_VALIDITY_GRACE_MS;
        return System.currentTimeMillis() > expireAt;
    }

    boolean isIncomingInvitationExpiredForUi(SignalingInfo invitation) {
        return isIncomingInvitationExpired(invitation);
    }

    /**
     * An intent may rebuild the ring only with a real initiate time and issue time, no recent end,
     * no expiry, and an age within timeout plus grace. Example: a 30 s timeout allows an intent up
     * to 33,000 ms old.
     */
    boolean canRestoreIncomingInvitationFromIntent(SignalingInfo invitation, long intentIssuedAt) {
        if (invitation == null || invitation.getInvitation() == null
                || invitation.getInvitation().getInitiateTime() <= 0) {
            return false;
        }
        if (intentIssuedAt <= 0) {
            return false;
        }
        if (wasRecentlyTerminatedInvitation(
                invitation,
                "intent_restore"
        )) {
            return false;
        }
        if (isIncomingInvitationExpired(invitation)) {
            return false;
        }
        long maxAgeMs = resolveRestoreIntentMaxAgeMs(invitation);
        return System.currentTimeMillis() - intentIssuedAt <= maxAgeMs;
    }

    /**
     * Arms the fallback only for the invitation that is ringing now, and only if none is pending;
     * tracking is refreshed at the same time.
     */
    void ensureIncomingTimeoutFallback(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        if (isIncomingInvitationExpired(SignalingInfo)) {
            return;
        }
        if (incomingAccepting) {
            return;
        }
        if (!isTrackedIncomingInvitation(SignalingInfo)
                && !isSameActiveIncomingInvitation(SignalingInfo)) {
            return;
        }
        if (incomingTimeoutFallback != null) {
            return;
        }
        trackIncomingInvitation(SignalingInfo);
        scheduleIncomingTimeoutFallback(SignalingInfo);
        isBeCalled = true;
    }

    /**
     * Keeps the foreground call notification in step with the live call, and stops it in IDLE,
     * ENDING, HANDOFF or without a controller. While a controller is present, the cached peer
     * nickname replaces the given title, and the avatar and toggle states come from the
     * controller.
     */
    public void updateForegroundCallNotification(CharSequence contentTitle, CharSequence contentText) {
        if (callSessionState == CallSessionState.IDLE
                || callSessionState == CallSessionState.ENDING
                || callSessionState == CallSessionState.HANDOFF
                || callDialog == null) {
            stopForegroundCallNotification();
            return;
        }
        final String title = contentTitle == null ? "" : contentTitle.toString();
        final String subtitle = contentText == null ? null : contentText.toString();
        String peerAvatarUrl = "";
        boolean isStartCall = false;
        long connectedAtMs = 0L;
        boolean microphoneEnabled = true;
        boolean speakerEnabled = true;
        CallDialog dialog = callDialog;
        final String callTitle;
        if (dialog != null) {
            String userID = dialog.getPeerUserId();
            callTitle = resolveCachedPeerNickname(userID, dialog.getPeerDisplayName());
            peerAvatarUrl = resolveCachedPeerFaceUrl(userID, "");
            isStartCall = dialog.callingVM.isStartCall;
            connectedAtMs = dialog.getConnectedAtMs();
            microphoneEnabled = dialog.isMicEnabled();
            speakerEnabled = dialog.isSpeakerEnabled();
        } else {
            callTitle = title;
        }
        CallForegroundService.start(
                BaseApp.inst(),
                callTitle,
                subtitle,
                peerAvatarUrl,
                isStartCall,
                connectedAtMs,
                microphoneEnabled,
                speakerEnabled
        );
    }

    /** The notification's action asks for a state: the call switches only when not in it yet. */
    Boolean setActiveCallMicrophoneFromNotification(boolean enabled) {
        CallDialog dialog = callDialog;
        if (dialog == null) return null;
        if (dialog.isMicEnabled() != enabled) dialog.toggleMicrophone();
        return dialog.isMicEnabled();
    }

    /**
     * Same contract as the microphone version: returns null without a controller, else the
     * resulting speaker state.
     */
    Boolean setActiveCallSpeakerFromNotification(boolean enabled) {
        CallDialog dialog = callDialog;
        if (dialog == null) return null;
        if (dialog.isSpeakerEnabled() != enabled) dialog.toggleSpeaker();
        return dialog.isSpeakerEnabled();
    }

    /**
     * Hangs up through the controller; returns false when there is none.
     */
    boolean hangUpActiveCallFromNotification() {
        CallDialog dialog = callDialog;
        if (dialog == null) return false;
        dialog.handleHangup();
        return true;
    }

    public void stopForegroundCallNotification() {
        CallForegroundService.stop(BaseApp.inst());
    }

    /**
     * The remote side hung up. The controller is told of the peer's end before the state changes.
     * For session type 1, the history row gets a duration, and the dialog is dismissed or the
     * session ended; other types only clear their incoming UI here. Unlike the other terminal
     * handlers, a repeat here clears no UI.
     */
    @Override
    public void onHangup(SignalingInfo SignalingInfo) {
        CallTerminalStateStore.markTerminal(
                SignalingInfo,
                "hangup_signal"
        );
        if (shouldIgnoreObsoleteCollisionSignal(
                SignalingInfo,
                "hangup"
        )) {
            return;
        }
        if (isSignalForDifferentActiveRoom(
                SignalingInfo,
                "hangup"
        )) {
            return;
        }
        if (shouldIgnoreDuplicateTerminal(
                SignalingInfo,
                "hangup"
        )) {
            return;
        }
        L.i(TAG, "onHangup: " + describeSignaling(SignalingInfo));
        if (callDialog != null) {
            callDialog.callingVM.prepareForTerminalSignal(extractRoomID(SignalingInfo));
        }
        if (callDialog != null && callDialog.callingVM != null) {
            callDialog.callingVM.observePeerTerminal();
        }
        markSessionEnding(SignalingInfo, "remote_hangup");
        clearIncomingUiStateIfMatching(SignalingInfo);
        if (SignalingInfo != null && SignalingInfo.getInvitation() != null
                && SignalingInfo.getInvitation().getSessionType() == 1) {
            // Duration runs from the row's date to now, rounded and at least 1 s. Example: a row
            // dated 61,400 ms ago gives 61.
            updateCallHistory(
                    SignalingInfo,
                    callHistory -> callHistory.setDuration(Math.max(1,
                            (int) Math.round((System.currentTimeMillis() - callHistory.getDate()) / 1000.0)))
            );
            if (callDialog != null) {
                dismissDialogForRoom(SignalingInfo);
            } else {
                finishSessionWithoutController(
                        SignalingInfo,
                        "remote_hangup_complete"
                );
            }
        }
    }

    /**
     * Applies the change in an asynchronous Realm transaction posted to the UI thread. A missing
     * row is first seeded from the invitation (session type 1 only), so a terminal update that
     * comes before the dialog's own insert still has a row to change. Failures are logged.
     */
    void updateCallHistory(SignalingInfo SignalingInfo, CallHistoryUpdater updater) {
        if (SignalingInfo == null || updater == null) {
            return;
        }
        final String primaryKey = CallingVM.buildPrimaryKey(SignalingInfo);
        if (TextUtils.isEmpty(primaryKey)) {
            return;
        }
        Common.UIHandler.post(() -> {
            if (BaseApp.inst().realm == null || BaseApp.inst().realm.isClosed()) {
                return;
            }
            BaseApp.inst().realm.executeTransactionAsync(
                    realm -> {
                        CallHistory callHistory = realm.where(CallHistory.class)
                                .equalTo("id", primaryKey)
                                .findFirst();
                        if (callHistory == null) {
                            CallHistory seedHistory = buildSeedCallHistory(SignalingInfo);
                            if (seedHistory != null) {
                                realm.insert(seedHistory);
                                callHistory = realm.where(CallHistory.class)
                                        .equalTo("id", primaryKey)
                                        .findFirst();
                            }
                        }
                        if (callHistory != null) {
                            updater.update(callHistory);
                        }
                    },
                    () -> {
                    },
                    error -> L.e(TAG, "updateCallHistory failed: " + error.getMessage())
            );
        });
    }

    /**
     * Resets ring flags and tracking. signalingInfo is dropped unless an outgoing controller still
     * uses it, and an INCOMING session without a controller goes IDLE.
     */
    private void clearIncomingInvitationState() {
        cancelIncomingTimeoutFallback();
        incomingAccepting = false;
        incomingMinimized = false;
        isBeCalled = false;
        InAppCallBannerManager.getInstance().end();
        incomingCallAlertController.stop();
        clearTrackedIncomingInvitation();
        if (callDialog == null || !callDialog.callingVM.isCallOut) {
            clearTrackedInvitation(signalingInfo);
            signalingInfo = null;
        }
        if (callDialog == null && callSessionState == CallSessionState.INCOMING) {
            transitionCallState(CallSessionState.IDLE, null, "incoming_state_cleared");
        }
    }

    /**
     * The banner is hidden, not ended, because the accepted call shows it again through
     * ensureInAppCallBannerVisible.
     */
    private void clearIncomingRingingSurface() {
        incomingMinimized = false;
        InAppCallBannerManager.getInstance().hide();
        stopForegroundCallNotification();
        NotificationUtil.cancelNotify(A_NOTIFY_ID);
        incomingCallAlertController.stop();
    }

    /**
     * Tears down incoming UI only for the invitation that is ringing (with null, for whichever one
     * rings). It finishes CallActivity and dismisses an incoming dialog that has not started.
     */
    private void clearIncomingUiStateIfMatching(SignalingInfo SignalingInfo) {
        boolean matchesIncomingState;
        if (SignalingInfo == null) {
            matchesIncomingState = hasActiveIncomingInvitation();
        } else {
            matchesIncomingState = isTrackedIncomingInvitation(SignalingInfo)
                    || isSameActiveIncomingInvitation(SignalingInfo);
        }
        if (!matchesIncomingState) {
            return;
        }
        // A call this device already accepted keeps its screen and state.
        if (hasConfirmedLocalIncomingAcceptance(SignalingInfo)) {
            return;
        }

        stopForegroundCallNotification();
        NotificationUtil.cancelNotify(A_NOTIFY_ID);
        incomingCallAlertController.stop();
        ActivityManager.finishActivity(CallActivity.class);
        if (callDialog != null
                && !callDialog.callingVM.isCallOut
                && !callDialog.callingVM.isStartCall) {
            dismissDialog();
        }
        clearIncomingInvitationState();
    }

    private boolean hasConfirmedLocalIncomingAcceptance(SignalingInfo SignalingInfo) {
        CallDialog dialog = callDialog;
        return dialog != null
                && !dialog.callingVM.isCallOut
                && dialog.callingVM.hasConfirmedLocalIncomingAcceptance()
                && (SignalingInfo == null
                || isSameInvitation(dialog.signalingInfo, SignalingInfo));
    }

    public void cancelIncomingTimeoutFallback() {
        if (incomingTimeoutFallback == null) {
            return;
        }
        Common.UIHandler.removeCallbacks(incomingTimeoutFallback);
        incomingTimeoutFallback = null;
    }

    /**
     * Arms a local end of the ring at the deadline, so a ring ends even without a timeout signal.
     * The runnable first checks that this invitation is still tracked, so a fallback outliving its
     * ring does nothing.
     */
    public void scheduleIncomingTimeoutFallback(SignalingInfo SignalingInfo) {
        cancelIncomingTimeoutFallback();
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        long delay = resolveIncomingTimeoutDelayMs(SignalingInfo);
        incomingTimeoutFallback = () -> {
            if (!isTrackedIncomingInvitation(SignalingInfo)
                    && !isSameActiveIncomingInvitation(SignalingInfo)) {
                return;
            }
            incomingTimeoutFallback = null;
            onInvitationTimeout(SignalingInfo);
        };
        Common.UIHandler.postDelayed(incomingTimeoutFallback, delay);
    }

    /**
     * Time left until the expiry deadline, never below 1,200 ms. Example: initiated 10,000 ms ago
     * with a 30 s timeout gives 33,000 − 10,000 = 23,000 ms. Without an initiate time the tracked
     * time is used, and without that the full timeout.
     */
    private long resolveIncomingTimeoutDelayMs(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return DEFAULT_INVITATION_TIMEOUT_SECONDS * 1000L;
        }
        long timeoutSeconds = SignalingInfo.getInvitation().getTimeout();
        if (timeoutSeconds <= 0) {
            timeoutSeconds = DEFAULT_INVITATION_TIMEOUT_SECONDS;
        }
        long initiateTime = SignalingInfo.getInvitation().getInitiateTime();
        if (initiateTime > 0 && initiateTime < 1_000_000_000_000L) {
            initiateTime *= 1000L;
        }
        if (initiateTime <= 0) {
            long trackedTime = resolveIncomingTrackedReferenceTime(SignalingInfo);
            if (trackedTime > 0) {
                return Math.max(1200L,
                        trackedTime + timeoutSeconds * 1000L + INVITATION_VALIDITY_GRACE_MS - System.currentTimeMillis());
            }
            return timeoutSeconds * 1000L;
        }
        long expireAt = initiateTime + timeoutSeconds * 1000L + INVITATION_VALIDITY_GRACE_MS;
        return Math.max(1200L, expireAt - System.currentTimeMillis());
    }

    /**
     * Timeout plus grace; the 90 s default gives 93,000 ms.
     */
    private long resolveRestoreIntentMaxAgeMs(SignalingInfo SignalingInfo) {
        long timeoutSeconds = SignalingInfo == null || SignalingInfo.getInvitation() == null
                ? DEFAULT_INVITATION_TIMEOUT_SECONDS
                : SignalingInfo.getInvitation().getTimeout();
        if (timeoutSeconds <= 0) {
            timeoutSeconds = DEFAULT_INVITATION_TIMEOUT_SECONDS;
        }
        return timeoutSeconds * 1000L + INVITATION_VALIDITY_GRACE_MS;
    }

    /**
     * Stamps the room when it is not a duplicate. An empty room ID is never treated as a
     * duplicate.
     */
    private boolean shouldIgnoreDuplicateInvitation(SignalingInfo SignalingInfo) {
        String roomID = extractRoomID(SignalingInfo);
        if (TextUtils.isEmpty(roomID)) {
            return false;
        }
        synchronized (roomEventLock) {
            pruneEventCacheLocked(recentInvitationRooms, INVITATION_DEDUPE_WINDOW_MS);
            Long lastReceivedAt = recentInvitationRooms.get(roomID);
            long now = System.currentTimeMillis();
            if (lastReceivedAt != null && now - lastReceivedAt <= INVITATION_DEDUPE_WINDOW_MS) {
                L.w(TAG, "duplicate invitation ignored roomID=" + roomID);
                return true;
            }
            recentInvitationRooms.put(roomID, now);
            return false;
        }
    }

    /**
     * Matches the tracked invitation, or the controller's or current invitation by room, or by
     * initiate time and inviter when the rooms differ or are empty.
     */
    private boolean isSameActiveIncomingInvitation(SignalingInfo SignalingInfo) {
        if (isTrackedIncomingInvitation(SignalingInfo)) {
            return true;
        }
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return false;
        }
        CallDialog dialog = callDialog;
        SignalingInfo activeSignalingInfo = dialog != null ? dialog.signalingInfo : signalingInfo;
        if (activeSignalingInfo == null || activeSignalingInfo.getInvitation() == null) {
            return false;
        }
        String currentRoomID = activeSignalingInfo.getInvitation().getRoomID();
        String incomingRoomID = SignalingInfo.getInvitation().getRoomID();
        if (!TextUtils.isEmpty(currentRoomID) && TextUtils.equals(currentRoomID, incomingRoomID)) {
            return true;
        }
        long currentInitiateTime = activeSignalingInfo.getInvitation().getInitiateTime();
        long incomingInitiateTime = SignalingInfo.getInvitation().getInitiateTime();
        return currentInitiateTime > 0
                && currentInitiateTime == incomingInitiateTime
                && TextUtils.equals(
                activeSignalingInfo.getInvitation().getInviterUserID(),
                SignalingInfo.getInvitation().getInviterUserID()
        );
    }

    /**
     * The tracking time is stamped now; resolveIncomingTrackedReferenceTime returns it for
     * invitations without an initiate time.
     */
    private void trackIncomingInvitation(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        activeIncomingRoomID = firstNonEmpty(SignalingInfo.getInvitation().getRoomID(), "");
        activeIncomingInitiateTime = SignalingInfo.getInvitation().getInitiateTime();
        activeIncomingInviterUserID = firstNonEmpty(SignalingInfo.getInvitation().getInviterUserID(), "");
        activeIncomingTrackedAtMs = System.currentTimeMillis();
    }

    private boolean isTrackedIncomingInvitation(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return false;
        }
        String roomID = firstNonEmpty(SignalingInfo.getInvitation().getRoomID(), "");
        if (!TextUtils.isEmpty(activeIncomingRoomID) && TextUtils.equals(activeIncomingRoomID, roomID)) {
            return true;
        }
        long initiateTime = SignalingInfo.getInvitation().getInitiateTime();
        String inviterUserID = firstNonEmpty(SignalingInfo.getInvitation().getInviterUserID(), "");
        return activeIncomingInitiateTime > 0
                && activeIncomingInitiateTime == initiateTime
                && TextUtils.equals(activeIncomingInviterUserID, inviterUserID);
    }

    /**
     * Allowed only for the invitation that is still ringing, and only while no call screen shows.
     */
    private boolean shouldRefreshIncomingCallNotification(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return false;
        }
        if (isIncomingInvitationExpired(SignalingInfo)) {
            return false;
        }
        CallDialog dialog = callDialog;
        SignalingInfo activeSignalingInfo = dialog != null ? dialog.signalingInfo : signalingInfo;
        if (activeSignalingInfo == null
                || activeSignalingInfo.getInvitation() == null
                || !isBeCalled
                || callScreenVisible) {
            return false;
        }
        return isSameInvitation(activeSignalingInfo, SignalingInfo);
    }

    private long resolveIncomingTrackedReferenceTime(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return 0;
        }
        if (isTrackedIncomingInvitation(SignalingInfo)
                || isSameActiveIncomingInvitation(SignalingInfo)) {
            return activeIncomingTrackedAtMs;
        }
        CallDialog dialog = callDialog;
        SignalingInfo activeSignalingInfo = dialog != null ? dialog.signalingInfo : signalingInfo;
        if (activeSignalingInfo == null || !isSameInvitation(activeSignalingInfo, SignalingInfo)) {
            return 0;
        }
        return activeIncomingTrackedAtMs;
    }

    /**
     * Same when both room IDs match and are non-empty, else when initiate times (above zero) and
     * inviters both match.
     */
    private boolean isSameInvitation(SignalingInfo left, SignalingInfo right) {
        if (left == null || right == null || left.getInvitation() == null || right.getInvitation() == null) {
            return false;
        }
        String leftRoomID = firstNonEmpty(left.getInvitation().getRoomID(), "");
        String rightRoomID = firstNonEmpty(right.getInvitation().getRoomID(), "");
        if (!TextUtils.isEmpty(leftRoomID) && TextUtils.equals(leftRoomID, rightRoomID)) {
            return true;
        }
        return left.getInvitation().getInitiateTime() > 0
                && left.getInvitation().getInitiateTime() == right.getInvitation().getInitiateTime()
                && TextUtils.equals(
                firstNonEmpty(left.getInvitation().getInviterUserID(), ""),
                firstNonEmpty(right.getInvitation().getInviterUserID(), "")
        );
    }

    /**
     * The first terminal signal for a room within 180 s passes, records its time and forgets the
     * room's invitation stamp. Later ones within the window are reported as duplicates.
     */
    private boolean shouldIgnoreDuplicateTerminal(SignalingInfo SignalingInfo, String reason) {
        String roomID = extractRoomID(SignalingInfo);
        if (TextUtils.isEmpty(roomID)) {
            return false;
        }
        synchronized (roomEventLock) {
            pruneEventCacheLocked(recentTerminalRooms, TERMINAL_DEDUPE_WINDOW_MS);
            Long lastTerminalAt = recentTerminalRooms.get(roomID);
            long now = System.currentTimeMillis();
            if (lastTerminalAt != null && now - lastTerminalAt <= TERMINAL_DEDUPE_WINDOW_MS) {
                L.w(TAG, "duplicate terminal ignored roomID=" + roomID + ", reason=" + reason);
                return true;
            }
            recentTerminalRooms.put(roomID, now);
            recentInvitationRooms.remove(roomID);
            return false;
        }
    }

    /**
     * Reads the terminal cache without writing to it; a hit also forgets the room's invitation
     * stamp.
     */
    private boolean wasRecentlyTerminatedInvitation(
            SignalingInfo SignalingInfo,
            String source
    ) {
        String roomID = extractRoomID(SignalingInfo);
        if (TextUtils.isEmpty(roomID)) {
            return false;
        }
        synchronized (roomEventLock) {
            pruneEventCacheLocked(recentTerminalRooms, TERMINAL_DEDUPE_WINDOW_MS);
            Long terminatedAt = recentTerminalRooms.get(roomID);
            long now = System.currentTimeMillis();
            if (terminatedAt != null && now - terminatedAt <= TERMINAL_DEDUPE_WINDOW_MS) {
                L.w(
                        TAG,
                        "stale invitation ignored after terminal roomID=" + roomID
                                + ", source=" + source
                                + ", deltaMs=" + (now - terminatedAt)
                                + ", " + describeSignaling(SignalingInfo)
                );
                recentInvitationRooms.remove(roomID);
                return true;
            }
            return false;
        }
    }

    /**
     * Forgets the room's invitation stamp, so a later invite for that room is not dropped as a
     * duplicate.
     */
    private void clearTrackedInvitation(SignalingInfo SignalingInfo) {
        String roomID = extractRoomID(SignalingInfo);
        if (TextUtils.isEmpty(roomID)) {
            return;
        }
        synchronized (roomEventLock) {
            recentInvitationRooms.remove(roomID);
        }
    }

    /**
     * Caller holds the cache's lock. Keys are collected first, because removing entries while
     * iterating the key set would throw.
     */
    private void pruneEventCacheLocked(HashMap<String, Long> cache, long windowMs) {
        if (cache.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        ArrayList<String> expiredKeys = new ArrayList<>();
        for (String key : cache.keySet()) {
            Long timestamp = cache.get(key);
            if (timestamp == null || now - timestamp > windowMs) {
                expiredKeys.add(key);
            }
        }
        for (String key : expiredKeys) {
            cache.remove(key);
        }
    }

    private String extractRoomID(SignalingInfo SignalingInfo) {
        return SignalingInfo == null || SignalingInfo.getInvitation() == null
                ? ""
                : SignalingInfo.getInvitation().getRoomID();
    }

    /**
     * Ringing for the room is always stopped. The active call is torn down only when the room
     * matches, and not for a cancel by push: the cancel signal dispatched with it ends the call as
     * any cancel does, with its record. The room is written into the terminal cache, so replays
     * are dropped for 180,000 ms.
     */
    private void onTerminalRoomObserved(String roomID, String reason) {
        if (TextUtils.isEmpty(roomID)) return;
        Common.UIHandler.post(() -> {
            IncomingCallRingingService.stop(
                    BaseApp.inst(),
                    roomID,
                    "terminal_" + reason
            );
            // The controller's invitation is preferred; with neither, currentRoomID is compared.
            SignalingInfo active = callDialog != null ? callDialog.signalingInfo : signalingInfo;
            if (!TextUtils.equals(
                    roomID,
                    firstNonEmpty(extractRoomID(active), currentRoomID)
            ) || "push_cancel".equals(reason)) {
                return;
            }
            L.w(TAG, "active call closed by terminal history roomID=" + roomID
                    + ", source=" + reason);
            // Written directly, so a terminal signal arriving later for this room counts as a
            // duplicate.
            synchronized (roomEventLock) {
                recentTerminalRooms.put(roomID, System.currentTimeMillis());
                recentInvitationRooms.remove(roomID);
            }
            markSessionEnding(active, "terminal_history");
            clearIncomingUiStateIfMatching(active);
            cancelIncomingTimeoutFallback();
            clearIncomingInvitationState();
            cancelNotify();
            if (callDialog != null) {
                dismissDialogForRoom(active);
            } else {
                finishSessionWithoutController(
                        active,
                        "terminal_history_complete"
                );
            }
        });
    }

    /**
     * Builds an unsaved row for a session type 1 invitation. Peer and direction depend on whether
     * the current user invited, the date is the initiate time in ms or else now, the media type
     * defaults to audio, and the call is marked unsuccessful.
     */
    private CallHistory buildSeedCallHistory(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return null;
        }
        if (SignalingInfo.getInvitation().getSessionType() != 1) {
            return null;
        }
        String primaryKey = CallingVM.buildPrimaryKey(SignalingInfo);
        if (TextUtils.isEmpty(primaryKey)) {
            return null;
        }
        String currentUserID = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        String inviterUserID = firstNonEmpty(SignalingInfo.getInvitation().getInviterUserID(), "");
        List<String> inviteeUserIDList = SignalingInfo.getInvitation().getInviteeUserIDList() == null
                ? new ArrayList<>()
                : new ArrayList<>(SignalingInfo.getInvitation().getInviteeUserIDList());
        String peerUserID = TextUtils.equals(currentUserID, inviterUserID)
                ? firstNonEmpty(inviteeUserIDList.isEmpty() ? "" : inviteeUserIDList.get(0), "")
                : inviterUserID;
        boolean incoming = !TextUtils.equals(currentUserID, inviterUserID);
        long date = SignalingInfo.getInvitation().getInitiateTime();
        if (date > 0 && date < 1_000_000_000_000L) {
            date *= 1000L;
        }
        if (date <= 0) {
            date = System.currentTimeMillis();
        }
        return new CallHistory(
                primaryKey,
                peerUserID,
                resolveCachedPeerNickname(peerUserID, peerUserID),
                resolveCachedPeerFaceUrl(peerUserID, ""),
                firstNonEmpty(SignalingInfo.getInvitation().getMediaType(), "audio"),
                false,
                0,
                incoming,
                date,
                0
        );
    }

    /**
     * Writes the chat record of a call that ended without a controller; nothing is stored in
     * Realm. The row is built, given its outcome, filled with the peer profile and inserted as a
     * local message.
     */
    private void insertLocalTerminalCallHistoryIfNeeded(SignalingInfo SignalingInfo, boolean success, int failedState) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        if (SignalingInfo.getInvitation().getSessionType() != 1) {
            return;
        }
        String currentUserID = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        if (TextUtils.isEmpty(currentUserID)) {
            return;
        }
        CallHistory callHistory = buildSeedCallHistory(SignalingInfo);
        if (callHistory == null || TextUtils.isEmpty(callHistory.getUserID())) {
            return;
        }
        callHistory.setSuccess(success);
        callHistory.setFailedState(failedState);
        // Example: an invitation initiated 45,600 ms ago records round(45.6) = 46 s; a missing
        // initiate time dates the row now and gives 1.
        callHistory.setDuration(Math.max(1,
                (int) Math.round((System.currentTimeMillis() - callHistory.getDate()) / 1000.0)));
        enrichCallHistoryPeerProfile(
                callHistory,
                enriched -> insertResolvedLocalTerminalCallHistory(
                        SignalingInfo,
                        currentUserID,
                        enriched,
                        failedState
                )
        );
    }

    /**
     * A dismissed call dialog's chat record: the call's history row as its last updates left it
     * (queued before this read), so the record says what the call history says.
     */
    void insertDialogTerminalCallHistory(SignalingInfo SignalingInfo) {
        String currentUserID = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        String primaryKey = CallingVM.buildPrimaryKey(SignalingInfo);
        List<CallHistory> ended = new ArrayList<>();
        Common.UIHandler.post(() -> {
            if (TextUtils.isEmpty(currentUserID) || BaseApp.inst().realm == null || BaseApp.inst().realm.isClosed()) {
                return;
            }
            BaseApp.inst().realm.executeTransactionAsync(
                    realm -> ended.addAll(realm.copyFromRealm(realm.where(CallHistory.class)
                            .equalTo("id", primaryKey).findAll())),
                    () -> {
                        // Without a stored row there is no record to insert.
                        if (ended.isEmpty()) return;
                        enrichCallHistoryPeerProfile(ended.get(0), enriched -> insertResolvedLocalTerminalCallHistory(
                                SignalingInfo, currentUserID, enriched, enriched.getFailedState()));
                    },
                    error -> L.e(TAG, "insertDialogTerminalCallHistory failed: " + error.getMessage())
            );
        });
    }

    /**
     * The nickname falls back to the user ID. The banner is refreshed only while it is minimised
     * for this same inviter; a call screen shows the name at once.
     */
    void cachePeerProfile(String userID, String nickname, String faceURL) {
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        CachedPeerProfile profile = new CachedPeerProfile();
        profile.nickname = firstNonEmpty(nickname, userID);
        profile.faceUrl = firstNonEmpty(faceURL, "");
        cachedPeerProfiles.put(userID, profile);
        if (incomingMinimized
                && signalingInfo != null
                && signalingInfo.getInvitation() != null
                && TextUtils.equals(userID, signalingInfo.getInvitation().getInviterUserID())) {
            InAppCallBannerManager.getInstance().updatePeer(profile.nickname, profile.faceUrl);
        }
        // Every open CallActivity renders again with the new profile.
        for (Activity activity : new ArrayList<>(ActivityManager.getActivityStack())) {
            if (activity instanceof CallActivity) ((CallActivity) activity).render();
        }
    }

    /**
     * Order: cached nickname, then the given fallback, then the user ID.
     */
    String resolveCachedPeerNickname(String userID, String fallbackNickname) {
        CachedPeerProfile profile = cachedPeerProfiles.get(userID);
        return profile == null
                ? firstNonEmpty(fallbackNickname, userID)
                : firstNonEmpty(profile.nickname, fallbackNickname, userID);
    }

    String resolveCachedPeerFaceUrl(String userID, String fallbackFaceUrl) {
        CachedPeerProfile profile = cachedPeerProfiles.get(userID);
        return profile == null
                ? firstNonEmpty(fallbackFaceUrl, "")
                : firstNonEmpty(profile.faceUrl, fallbackFaceUrl, "");
    }

    /**
     * Applies the cache, and asks the SDK only if a face URL or a real nickname is still missing.
     * On every path shown here the callback is called, lookup errors included.
     */
    void enrichCallHistoryPeerProfile(CallHistory callHistory, CallHistoryProfileCallback callback) {
        if (callHistory == null || callback == null) {
            return;
        }
        applyCachedPeerProfile(callHistory);
        if (!needsPeerProfileEnrichment(callHistory)) {
            callback.onReady(callHistory);
            return;
        }
        String userID = firstNonEmpty(callHistory.getUserID(), "");
        if (TextUtils.isEmpty(userID)) {
            callback.onReady(callHistory);
            return;
        }
        List<String> userIDList = new ArrayList<>();
        userIDList.add(userID);
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
                callback.onReady(callHistory);
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                PublicUserInfo info = findUserInfo(data, userID);
                if (info != null) {
                    cachePeerProfile(info.getUserID(), info.getNickname(), info.getFaceURL());
                    applyCachedPeerProfile(callHistory);
                } else {
                    L.w(TAG, "call history profile mismatch, expected=" + userID);
                }
                callback.onReady(callHistory);
            }
        }, userIDList);
    }

    /**
     * Matches by user ID instead of taking the first entry.
     */
    private PublicUserInfo findUserInfo(List<PublicUserInfo> users, String userID) {
        if (users == null || TextUtils.isEmpty(userID)) {
            return null;
        }
        for (PublicUserInfo info : users) {
            if (info != null && TextUtils.equals(userID, info.getUserID())) {
                return info;
            }
        }
        return null;
    }

    private void applyCachedPeerProfile(CallHistory callHistory) {
        if (callHistory == null || TextUtils.isEmpty(callHistory.getUserID())) {
            return;
        }
        callHistory.setNickname(resolveCachedPeerNickname(
                callHistory.getUserID(),
                firstNonEmpty(callHistory.getNickname(), callHistory.getUserID())
        ));
        callHistory.setFaceURL(resolveCachedPeerFaceUrl(
                callHistory.getUserID(),
                firstNonEmpty(callHistory.getFaceURL(), "")
        ));
    }

    /**
     * A nickname equal to the user ID counts as missing.
     */
    private boolean needsPeerProfileEnrichment(CallHistory callHistory) {
        if (callHistory == null) {
            return false;
        }
        String userID = firstNonEmpty(callHistory.getUserID(), "");
        if (TextUtils.isEmpty(userID)) {
            return false;
        }
        return TextUtils.isEmpty(callHistory.getFaceURL())
                || TextUtils.isEmpty(callHistory.getNickname())
                || TextUtils.equals(callHistory.getNickname(), userID);
    }

    /**
     * Builds a custom message from the history envelope and inserts it into local storage as read,
     * then announces it through Obs. An incoming call is stored as sent by the peer to the user,
     * an outgoing one as sent by the user to the peer. Each setter is wrapped on its own, so one
     * failing field does not stop the rest.
     */
    private void insertResolvedLocalTerminalCallHistory(
            SignalingInfo SignalingInfo,
            String currentUserID,
            CallHistory callHistory,
            int failedState
    ) {
        if (callHistory == null) {
            return;
        }
        LinkedHashMap<String, Object> payload =
                buildCallHistoryEnvelope(callHistory, SignalingInfo);
        final String jsonMsg = GsonHel.toJson(payload);
        Message message = OpenIMClient.getInstance().messageManager.createCustomMessage(
                jsonMsg,
                "",
                ""
        );
        if (message == null) {
            return;
        }
        try {
            message.setSessionType(1);
        } catch (Exception e) {
        }
        // Example: for an incoming call the test compares peer with user and fails, so the user is
        // the receiver; for an outgoing call it compares user with user and succeeds, so the peer
        // is the receiver.
        try {
            message.setRecvID(TextUtils.equals(callHistory.isIncomingCall() ? firstNonEmpty(callHistory.getUserID(), "") : currentUserID, currentUserID)
                    ? firstNonEmpty(callHistory.getUserID(), "")
                    : currentUserID);
        } catch (Exception e) {
        }
        try {
            message.setSendID(callHistory.isIncomingCall()
                    ? firstNonEmpty(callHistory.getUserID(), "")
                    : currentUserID);
        } catch (Exception e) {
        }
        try {
            if (message.getSendTime() <= 0) {
                message.setSendTime(System.currentTimeMillis());
            }
        } catch (Exception e) {
        }
        try {
            message.setStatus(2);
        } catch (Exception e) {
        }
        message.setRead(true);
        // The sender's name and face follow the sender ID: the own profile when the user sent,
        // else the peer's.
        if (BaseApp.inst().loginCertificate != null) {
            try {
                String visibleSelfID = callHistory.isIncomingCall()
                        ? firstNonEmpty(callHistory.getUserID(), "")
                        : currentUserID;
                if (TextUtils.equals(visibleSelfID, currentUserID)) {
                    message.setSenderNickname(firstNonEmpty(
                            BaseApp.inst().loginCertificate.nickname,
                            BaseApp.inst().loginCertificate.userID
                    ));
                    message.setSenderFaceUrl(firstNonEmpty(BaseApp.inst().loginCertificate.faceURL, ""));
                } else {
                    message.setSenderNickname(firstNonEmpty(
                            callHistory.getNickname(),
                            callHistory.getUserID(),
                            visibleSelfID
                    ));
                    message.setSenderFaceUrl(firstNonEmpty(callHistory.getFaceURL(), ""));
                }
            } catch (Exception e) {
            }
        }
        OpenIMClient.getInstance().messageManager.insertSingleMessageToLocalStorage(new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                L.e(TAG, "insertLocalTerminalCallHistoryIfNeeded failed: " + code + "-" + error
                        + ", " + describeSignaling(SignalingInfo));
            }

            @Override
            public void onSuccess(String data) {
                L.i(TAG, "insertLocalTerminalCallHistoryIfNeeded success: "
                        + describeSignaling(SignalingInfo)
                        + ", failedState=" + failedState);
                Obs.newMessage(10008, message);
            }
        }, message, message.getRecvID(), message.getSendID());
    }

    /**
     * Wraps the data under customType IMUtil.CUSTOM_LOCAL_CALL_HISTORY.
     */
    private LinkedHashMap<String, Object> buildCallHistoryEnvelope(
            CallHistory callHistory,
            SignalingInfo SignalingInfo
    ) {
        LinkedHashMap<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("customType", IMUtil.CUSTOM_LOCAL_CALL_HISTORY);
        envelope.put("data", buildCallHistoryPayload(callHistory, SignalingInfo));
        return envelope;
    }

    /**
     * LinkedHashMap keeps the field order. Empty strings are left out, failedState appears only
     * for failed calls, busyLine only for state 5, and a missing date becomes now.
     */
    private LinkedHashMap<String, Object> buildCallHistoryPayload(
            CallHistory callHistory,
            SignalingInfo SignalingInfo
    ) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        if (callHistory == null) {
            return data;
        }
        putIfNotEmpty(data, "id", callHistory.getId());
        putIfNotEmpty(data, "userID", callHistory.getUserID());
        putIfNotEmpty(data, "nickname", callHistory.getNickname());
        putIfNotEmpty(data, "faceURL", callHistory.getFaceURL());
        putIfNotEmpty(data, "type", callHistory.getType());
        putIfNotEmpty(data, "state", resolveCallHistoryState(callHistory));
        data.put("incomingCall", callHistory.isIncomingCall());
        data.put("success", callHistory.isSuccess());
        if (!callHistory.isSuccess()) {
            data.put("failedState", callHistory.getFailedState());
        }
        String reason = resolveCallHistoryReason(callHistory);
        if (!TextUtils.isEmpty(reason)) {
            data.put("reason", reason);
        }
        if (callHistory.getFailedState() == 5) {
            data.put("busyLine", true);
        }
        if (SignalingInfo != null && SignalingInfo.getInvitation() != null) {
            putIfNotEmpty(data, "roomID", SignalingInfo.getInvitation().getRoomID());
        }
        long date = callHistory.getDate();
        data.put("date", date > 0 ? date : System.currentTimeMillis());
        data.put("duration", Math.max(callHistory.getDuration(), 0));
        data.put("platform", callHistory.getPlatform());
        return data;
    }

    /**
     * Example: a failed outgoing call in state 5 gives reject; a failed incoming one gives
     * beRejected; a successful incoming call gives beHangup. Unknown failed states fall back to
     * the hangup words.
     */
    private String resolveCallHistoryState(CallHistory callHistory) {
        if (callHistory == null) {
            return "";
        }
        if (callHistory.isSuccess()) {
            return callHistory.isIncomingCall()
                    ? "beHangup"
                    : "hangup";
        }
        switch (callHistory.getFailedState()) {
            case 1:
                return "cancel";
            case 2:
                return "beRejected";
            case 3:
                return "reject";
            case 4:
                return "timeout";
            case 5:
                return callHistory.isIncomingCall()
                        ? "beRejected"
                        : "reject";
            default:
                return callHistory.isIncomingCall()
                        ? "beHangup"
                        : "hangup";
        }
    }

    /**
     * A reason only for failed calls. States 2 and 3 both give reject, and unknown states give
     * null, so the key is left out.
     */
    private String resolveCallHistoryReason(CallHistory callHistory) {
        if (callHistory == null || callHistory.isSuccess()) {
            return null;
        }
        switch (callHistory.getFailedState()) {
            case 0:
                return "not_connected";
            case 1:
                return "cancel";
            case 2:
            case 3:
                return "reject";
            case 4:
                return "timeout";
            case 5:
                return "busy";
            default:
                return null;
        }
    }

    private void putIfNotEmpty(LinkedHashMap<String, Object> payload, String key, String value) {
        if (payload == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        payload.put(key, value);
    }

    /**
     * Stores, with insertOrUpdate, a row for the auto-rejected incoming invite using the inviter's
     * looked-up profile. Nothing is written if the lookup fails or returns nothing.
     */
    private void insertBusyCallHistory(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return;
        }
        if (SignalingInfo.getInvitation().getSessionType() != 1) {
            return;
        }
        String primaryKey = CallingVM.buildPrimaryKey(SignalingInfo);
        if (TextUtils.isEmpty(primaryKey)) {
            return;
        }
        List<String> userIDList = new ArrayList<>();
        userIDList.add(SignalingInfo.getInvitation().getInviterUserID());
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                if (data == null || data.isEmpty() || BaseApp.inst().realm == null || BaseApp.inst().realm.isClosed()) {
                    return;
                }
                PublicUserInfo info = data.get(0);
                BaseApp.inst().realm.executeTransactionAsync(
                        realm -> realm.insertOrUpdate(
                                new CallHistory(
                                        primaryKey,
                                        info.getUserID(),
                                        info.getNickname(),
                                        info.getFaceURL(),
                                        SignalingInfo.getInvitation().getMediaType(),
                                        false,
                                        5,
                                        true,
                                        System.currentTimeMillis(),
                                        0
                                )
                        ),
                        () -> {
                        },
                        error -> L.e(TAG, "insertBusyCallHistory failed: " + error.getMessage())
                );
            }
        }, userIDList);
    }

    /**
     * 5 when the signal carries a busy hint, else 2.
     */
    private int resolveRejectedFailedState(SignalingInfo SignalingInfo) {
        if (containsBusyRejectHint(SignalingInfo)) {
            return 5;
        }
        return 2;
    }

    /**
     * The first candidate from which CallSignalReason reads a reason decides. Otherwise a timeout
     * hint gives 4, and anything else 1.
     */
    private int resolveCancelledFailedState(SignalingInfo SignalingInfo) {
        for (String candidate : collectSignalingHintCandidates(SignalingInfo)) {
            String callReason = CallSignalReason.read(candidate);
            if (!callReason.isEmpty()) {
                return CallSignalReason.cancelledFailedState(
                        callReason,
                        1
                );
            }
        }
        if (containsTimeoutCancelHint(SignalingInfo)) {
            return 4;
        }
        return 1;
    }

    /**
     * Case-insensitive text search over the string forms of the signal and its invitation, plus
     * the listed getters found by reflection. It looks for reason busy or failedState 5 in JSON or
     * key=value form.
     */
    private boolean containsBusyRejectHint(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null) {
            return false;
        }
        List<String> hints = new ArrayList<>();
        hints.add(String.valueOf(SignalingInfo));
        collectReflectiveSignalingHints(SignalingInfo, hints, "getData", "getEx", "getExtra", "getCustomData", "getExtension");
        if (SignalingInfo.getInvitation() != null) {
            hints.add(String.valueOf(SignalingInfo.getInvitation()));
            collectReflectiveSignalingHints(SignalingInfo.getInvitation(), hints, "getData", "getEx", "getExtra", "getCustomData", "getExtension");
        }
        for (String hint : hints) {
            if (TextUtils.isEmpty(hint)) {
                continue;
            }
            String normalized = hint.toLowerCase(Locale.ROOT);
            if (normalized.contains("\"reason\":\"busy\"")
                    || normalized.contains("reason=busy")
                    || normalized.contains("\"failedstate\":5")
                    || normalized.contains("failedstate=5")) {
                return true;
            }
        }
        return false;
    }

    private void showPeerBusyToast() {
        L.i(TAG, "show peer busy prompt");
        Common.UIHandler.post(() -> AppNotice.makeText(
                getContext(),
                io.openim.android.ouicore.R.string.peer_busy_on_call,
                Toast.LENGTH_SHORT
        ).show());
    }

    /**
     * Same kind of search, for glare markers or any supersedingRoomID key.
     */
    private boolean containsGlareArbitrationHint(SignalingInfo SignalingInfo) {
        for (String hint : collectSignalingHintCandidates(SignalingInfo)) {
            if (TextUtils.isEmpty(hint)) continue;
            String normalized = hint.toLowerCase(Locale.ROOT);
            if (normalized.contains("call_glare")
                    || normalized.contains("\"glare\":true")
                    || normalized.contains("glare=true")
                    || normalized.contains("supersedingroomid")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the value after a supersedingRoomID key, in any case, with optional quotes and a colon
     * or equals sign. The value is letters, digits, underscore and hyphen. Example:
     * supersedingRoomID: r_2 inside a hint gives r_2.
     */
    private String resolveCollisionSupersedingRoomID(SignalingInfo SignalingInfo) {
        Pattern pattern = Pattern.compile(
                "(?i)[\\\"']?supersedingRoomID[\\\"']?\\s*[:=]\\s*" +
                        "[\\\"']?([a-z0-9_-]+)"
        );
        for (String hint : collectSignalingHintCandidates(SignalingInfo)) {
            if (TextUtils.isEmpty(hint)) continue;
            Matcher matcher = pattern.matcher(hint);
            if (matcher.find()) return firstNonEmpty(matcher.group(1), "");
        }
        return "";
    }

    /**
     * String forms of the signal and its invitation, plus the results of any listed getter that
     * exists.
     */
    private List<String> collectSignalingHintCandidates(SignalingInfo SignalingInfo) {
        List<String> candidates = new ArrayList<>();
        if (SignalingInfo == null) return candidates;
        candidates.add(String.valueOf(SignalingInfo));
        collectReflectiveSignalingHints(
                SignalingInfo,
                candidates,
                "getData",
                "getEx",
                "getExtra",
                "getCustomData",
                "getExtension"
        );
        if (SignalingInfo.getInvitation() != null) {
            candidates.add(String.valueOf(SignalingInfo.getInvitation()));
            collectReflectiveSignalingHints(
                    SignalingInfo.getInvitation(),
                    candidates,
                    "getData",
                    "getEx",
                    "getExtra",
                    "getCustomData",
                    "getExtension"
            );
        }
        return candidates;
    }

    /**
     * Like the busy check, for reason timeout or failedState 4.
     */
    private boolean containsTimeoutCancelHint(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null) {
            return false;
        }
        List<String> hints = new ArrayList<>();
        hints.add(String.valueOf(SignalingInfo));
        collectReflectiveSignalingHints(SignalingInfo, hints, "getData", "getEx", "getExtra", "getCustomData", "getExtension");
        if (SignalingInfo.getInvitation() != null) {
            hints.add(String.valueOf(SignalingInfo.getInvitation()));
            collectReflectiveSignalingHints(SignalingInfo.getInvitation(), hints, "getData", "getEx", "getExtra", "getCustomData", "getExtension");
        }
        for (String hint : hints) {
            if (TextUtils.isEmpty(hint)) {
                continue;
            }
            String normalized = hint.toLowerCase(Locale.ROOT);
            if (normalized.contains("\"reason\":\"timeout\"")
                    || normalized.contains("reason=timeout")
                    || normalized.contains("\"failedstate\":4")
                    || normalized.contains("failedstate=4")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls each named public no-argument method if present. Any exception, including a missing
     * method, is ignored, and null results are skipped.
     */
    private void collectReflectiveSignalingHints(Object target, List<String> sink, String... methodNames) {
        if (target == null || sink == null || methodNames == null) {
            return;
        }
        for (String methodName : methodNames) {
            if (TextUtils.isEmpty(methodName)) {
                continue;
            }
            try {
                Method method = target.getClass().getMethod(methodName);
                Object value = method.invoke(target);
                if (value != null) {
                    sink.add(String.valueOf(value));
                }
            } catch (Exception ignored) {
            }
        }
    }

    private String describeSignaling(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return "invitation=null";
        }
        return "roomID=" + SignalingInfo.getInvitation().getRoomID()
                + ", initiateTime=" + SignalingInfo.getInvitation().getInitiateTime()
                + ", inviter=" + SignalingInfo.getInvitation().getInviterUserID()
                + ", invitees=" + SignalingInfo.getInvitation().getInviteeUserIDList()
                + ", mediaType=" + SignalingInfo.getInvitation().getMediaType()
                + ", sessionType=" + SignalingInfo.getInvitation().getSessionType();
    }

    /**
     * An empty result means acceptable: session type 1, no group, audio only, a known current
     * user, an inviter other than that user, and exactly one invitee who is that user. The first
     * failing rule names the reason for the log.
     */
    private String getIncomingInvitationRejectionReason(SignalingInfo SignalingInfo) {
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return "invitation_missing";
        }
        SignalingInvitationInfo invitation = SignalingInfo.getInvitation();
        if (TextUtils.isEmpty(invitation.getRoomID())) {
            return "room_id_missing";
        }
        if (invitation.getSessionType() != 1) {
            return "unsupported_session_type";
        }
        if (!TextUtils.isEmpty(invitation.getGroupID())) {
            return "group_invitation_not_supported";
        }
        if (!"audio".equalsIgnoreCase(invitation.getMediaType())) {
            return "unsupported_media_type";
        }
        String currentUserID = resolveCurrentUserId();
        if (TextUtils.isEmpty(currentUserID)) {
            return "current_user_unavailable";
        }
        String inviterUserID = invitation.getInviterUserID();
        if (TextUtils.isEmpty(inviterUserID)) {
            return "inviter_missing";
        }
        if (TextUtils.equals(currentUserID, inviterUserID)) {
            return "self_invitation_not_supported";
        }
        List<String> inviteeUserIDList = invitation.getInviteeUserIDList();
        if (inviteeUserIDList == null || inviteeUserIDList.size() != 1) {
            return "invalid_invitee_count";
        }
        String inviteeUserID = inviteeUserIDList.get(0);
        if (TextUtils.isEmpty(inviteeUserID)) {
            return "invitee_missing";
        }
        if (!TextUtils.equals(currentUserID, inviteeUserID)) {
            return "invitation_not_for_current_user";
        }
        return "";
    }

    /**
     * Login certificate first, then the SDK's login user; an SDK exception gives an empty ID.
     */
    private String resolveCurrentUserId() {
        if (BaseApp.inst() != null
                && BaseApp.inst().loginCertificate != null
                && !TextUtils.isEmpty(BaseApp.inst().loginCertificate.userID)) {
            return BaseApp.inst().loginCertificate.userID;
        }
        try {
            return OpenIMClient.getInstance().getLoginUserID();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The video text is used only for media type video; any other value, or none, gives the audio
     * text.
     */
    private String buildIncomingCallStatusText(SignalingInfo SignalingInfo) {
        String mediaType = SignalingInfo != null && SignalingInfo.getInvitation() != null
                ? SignalingInfo.getInvitation().getMediaType()
                : "audio";
        return BaseApp.inst().getString(
                "video".equalsIgnoreCase(mediaType)
                        ? io.openim.android.ouicore.R.string.Invite_a_video_call
                        : io.openim.android.ouicore.R.string.Invite_a_audio_call
        );
    }

    /**
     * First non-empty argument, or an empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Copies the invitation into a map. Optional fields are added only when set: platform and
     * timeout above zero, a group if present, and the action user, reason, failed state, busy flag
     * and duration when given. With no invitation the map is empty.
     */
    private LinkedHashMap<String, Object> buildTerminalSignalPayload(
            SignalingInfo SignalingInfo,
            int customType,
            String reason,
            Integer failedState,
            boolean busyLine,
            Integer duration
    ) {
        LinkedHashMap<String, Object> invitation = new LinkedHashMap<>();
        if (SignalingInfo == null || SignalingInfo.getInvitation() == null) {
            return invitation;
        }
        String currentUserID = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        String inviterUserID = SignalingInfo.getInvitation().getInviterUserID();
        invitation.put("roomID", SignalingInfo.getInvitation().getRoomID());
        invitation.put("initiateTime", SignalingInfo.getInvitation().getInitiateTime());
        invitation.put("inviterUserID", inviterUserID);
        invitation.put(
                "inviteeUserIDList",
                SignalingInfo.getInvitation().getInviteeUserIDList() == null
                        ? new ArrayList<>()
                        : new ArrayList<>(SignalingInfo.getInvitation().getInviteeUserIDList())
        );
        invitation.put("mediaType", SignalingInfo.getInvitation().getMediaType());
        invitation.put("sessionType", SignalingInfo.getInvitation().getSessionType());
        if (SignalingInfo.getInvitation().getPlatformID() > 0) {
            invitation.put("platformID", SignalingInfo.getInvitation().getPlatformID());
        }
        if (SignalingInfo.getInvitation().getTimeout() > 0) {
            invitation.put("timeout", SignalingInfo.getInvitation().getTimeout());
        }
        if (!TextUtils.isEmpty(SignalingInfo.getInvitation().getGroupID())) {
            invitation.put("groupID", SignalingInfo.getInvitation().getGroupID());
        }
        if (!TextUtils.isEmpty(currentUserID)) {
            invitation.put("actionUserID", currentUserID);
        }
        if (!TextUtils.isEmpty(reason)) {
            invitation.put("reason", reason);
        }
        if (failedState != null) {
            invitation.put("failedState", failedState);
        }
        if (busyLine) {
            invitation.put("busyLine", true);
        }
        if (duration != null) {
            invitation.put("duration", duration);
        }
        return invitation;
    }

    /**
     * Seeds the Realm history row for a new non-group dialog from the peer's profile: the first
     * invitee for an outgoing call, the inviter for an incoming one. An existing row is kept.
     */
    private void insetDB() {
        if (callDialog == null || callDialog.callingVM.isGroup || callDialog.signalingInfo == null)
            return;
        if (callDialog.signalingInfo.getInvitation() == null) return;
        SignalingInfo SignalingInfo = callDialog.signalingInfo;
        String collisionRoomID = extractRoomID(SignalingInfo);
        String primaryKey = CallingVM.buildPrimaryKey(SignalingInfo);
        // Suppression is checked before the lookup, after it, and inside the transaction, because
        // the room can lose a collision during any of these asynchronous steps.
        if (isCollisionRoomSuppressed(collisionRoomID)) return;

        List<String> ids = new ArrayList<>();
        ids.add(callDialog.callingVM.isCallOut ?
                SignalingInfo.getInvitation().getInviteeUserIDList().get(0) :
                SignalingInfo.getInvitation().getInviterUserID());
        boolean incomingCall = !callDialog.callingVM.isCallOut;
        boolean isVideo = callDialog.callingVM.isVideoCalls;
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                if (data != null && !data.isEmpty()
                        && !isCollisionRoomSuppressed(collisionRoomID)
                        && BaseApp.inst().realm != null
                        && !BaseApp.inst().realm.isClosed()) {
                    PublicUserInfo info = data.get(0);
                    BaseApp.inst().realm.executeTransactionAsync(
                            realm -> {
                                if (isCollisionRoomSuppressed(collisionRoomID)) return;
                                CallHistory exit = realm.where(CallHistory.class).
                                        equalTo("id", primaryKey).findFirst();
                                if (exit != null) return;
                                CallHistory callHistory;

                                callHistory = new CallHistory(
                                        primaryKey,
                                        info.getUserID(), info.getNickname(), info.getFaceURL()
                                        , isVideo ? "video" : "audio", false, 0, incomingCall, System.currentTimeMillis(), 0);
                                realm.insert(callHistory);
                            }
                    );
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        }, ids);
    }

    private void clearTrackedIncomingInvitation() {
        activeIncomingRoomID = "";
        activeIncomingInitiateTime = 0;
        activeIncomingInviterUserID = "";
        activeIncomingTrackedAtMs = 0;
    }

    interface CallHistoryProfileCallback {
        void onReady(CallHistory callHistory);
    }

    interface CallHistoryUpdater {
        void update(CallHistory callHistory);
    }

    private static class CachedPeerProfile {
        String nickname;
        String faceUrl;
    }

    @Override
    public void setOnServicePriorLoginCallBack(OnServicePriorLoginCallBack onServicePriorLoginCallBack) {
        this.onServicePriorLoginCallBack = onServicePriorLoginCallBack;
    }

    CallDialog getActiveCallDialogController() {
        return callDialog;
    }

    SignalingInfo getActiveIncomingSignalingInfo() {
        return signalingInfo;
    }

    public long getCallOwnerGeneration() {
        return callOwnerGeneration;
    }

    /**
     * Makes the view model the owner and returns a new generation, which it can later compare with
     * getCallOwnerGeneration. A different previous owner is retired outside the lock.
     */
    public long claimCallOwner(CallingVM owner) {
        final CallingVM previous;
        final long generation;
        synchronized (collisionLock) {
            previous = callOwner;
            callOwner = owner;
            generation = callOwnerGeneration += 1L;
        }
        if (previous != null && previous != owner) previous.retireForReplacement();
        return generation;
    }

    /**
     * Clears only if this owner still holds the session, so a late clear from a replaced owner
     * leaves the new one in place.
     */
    public void clearCallOwner(CallingVM owner) {
        synchronized (collisionLock) {
            if (callOwner == owner) callOwner = null;
        }
    }

    /**
     * Drops the owner without a replacement and increments the generation, so posted work of the
     * old owner sees the change.
     */
    private void invalidatePreviousCallOwner() {
        final CallingVM previous;
        synchronized (collisionLock) {
            previous = callOwner;
            callOwner = null;
            callOwnerGeneration += 1L;
        }
        if (previous != null) previous.retireForReplacement();
    }

    SignalingInfo getCurrentSignalingInfo() {
        return signalingInfo;
    }

    @Override
    public OnServicePriorLoginCallBack getOnServicePriorLoginCallBack() {
        return onServicePriorLoginCallBack;
    }

    public void setSignalingInfo(SignalingInfo signalingInfo) {
        this.signalingInfo = signalingInfo;
    }

    public boolean isCallScreenVisible() {
        return callScreenVisible;
    }
}
