/*
 * Runs the ringing phase of an incoming call as a short foreground service that shows a call-style
 * notification and drives the ring alert. Static entry points turn push signals or invitations
 * into a start intent. They reject terminated, expired or competing rooms, claim the room in
 * shared state and then ask the platform to start the service. activeRoomId, pendingStopReason and
 * instance are shared between those static paths and the running service, with STATE_LOCK guarding
 * the writes, so a start that was cancelled or superseded in between is dropped in onStartCommand.
 * An invitation either rings at once or first shows a silent verifying notification until the
 * server confirms it, then retries the alert, reports the push as displayed, arms the invite
 * timeout and refreshes the caller's name and avatar. Every stop path records a reason that
 * onDestroy logs after tearing down callbacks, alerts and the notification.
 */
package io.openim.android.ouicalling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallPushAckPolicy;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.im.CallTerminalStateStore;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationBrand;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.SignalingInfo;
import io.openim.android.sdk.models.SignalingInvitationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An instance lives between onCreate and onDestroy; the static methods may run with or without one
 * and coordinate with it only through the shared static fields.
 */
public final class IncomingCallRingingService extends Service {
    /**
     * Android fixes a channel's importance, sound and vibration once it exists, and
     * ensureNotificationChannel only creates this channel when it is missing, so changed settings
     * take effect only under a new ID.
     */
    public static final String CHANNEL_ID = "incoming_call_v5";
    /**
     * One ID is shared by the verifying notification and the ringing notification, so each
     * startForeground call replaces the previous one; stop, onDestroy and
     * isCallNotificationVisible all target this ID.
     */
    public static final int NOTIFICATION_ID = 880100;

    /**
     * onStartCommand stops itself for any intent whose action differs from this one.
     */
    private static final String ACTION_START =
            "io.openim.android.ouicalling.action.START_INCOMING_RINGING";
    /**
     * Holds the display name; buildServiceIntent stores the inviter ID here when no name is given.
     */
    static final String EXTRA_CALLER_NAME = "incoming_caller_name";
    /**
     * The three push-ack extras are only written when the caller supplies them, so reads fall back
     * to null, 0 and 0 respectively.
     */
    private static final String EXTRA_CALL_PUSH_ID = "incoming_call_push_id";
    private static final String EXTRA_CALL_PUSH_ACK_VERSION = "incoming_call_push_ack_version";
    private static final String EXTRA_CALL_PUSH_EXPIRES_AT = "incoming_call_push_expires_at";
    /**
     * Presence of this extra, not its value, switches onStartCommand to the verify-first path; the
     * deadline below is an absolute wall-clock time in milliseconds.
     */
    private static final String EXTRA_VERIFY_USER = "incoming_verify_user";
    private static final String EXTRA_TRANSPORT_DEADLINE =
            "incoming_transport_deadline";
    /**
     * With a 900 ms delay and 4 retries, the alert is restarted at roughly 0.9, 1.8, 2.7 and 3.6
     * seconds after ringing begins.
     */
    private static final long RING_RETRY_DELAY_MS = 900L;
    /**
     * Used both as the verifying notification's auto-dismiss time and as the limit after which
     * validateBeforeRinging stops the service.
     */
    private static final long VALIDATION_TIMEOUT_MS = 2200L;
    private static final int MAX_RING_RETRIES = 4;

    /**
     * Guards writes to activeRoomId and pendingStopReason; the volatile modifiers let isActiveFor
     * and other checks read them without taking the lock.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Room that currently owns ringing, or empty; requestStart claims it before the service
     * exists, and every later step checks it to detect cancellation or replacement.
     */
    private static volatile String activeRoomId = "";
    /**
     * Reason that onDestroy logs; each stop path overwrites it first, and onDestroy resets it to
     * the default afterwards.
     */
    private static volatile String pendingStopReason = "service_destroyed";
    /**
     * Lets requestStart hand a same-room duplicate to the running service instead of starting it
     * again.
     */
    private static volatile IncomingCallRingingService instance;

    /**
     * Every runnable here is posted to the main looper, so handler callbacks and lifecycle methods
     * touch the instance fields on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IncomingCallAlertController alertController =
            new IncomingCallAlertController();
    private String currentRoomId = "";
    private String currentCallerName = "";
    /**
     * True only after a startForeground call succeeded; cleared in onDestroy after the
     * notification is removed.
     */
    private boolean foregroundStarted;
    /**
     * verificationPending is true while the server check runs; invitationValidated becomes true
     * when ringing may proceed. Both feed the acknowledgement gate.
     */
    private boolean verificationPending;
    private boolean invitationValidated;
    /**
     * Token captured at start; comparing it with the current token later detects a sign-out or a
     * different session since the invitation arrived.
     */
    private String verificationAuth = "";
    /**
     * Copy of the start intent that duplicates can enrich with push-ack extras and that the retry
     * loops report from.
     */
    private Intent currentInvitation;
    private Bitmap currentCallerAvatar;
    private int ringRetryCount;
    private TemporaryCallDiagnostics.Capture evidenceCapture;
    /**
     * Ensures the foreground diagnostics event is emitted only once per service instance.
     */
    private boolean evidenceForeground;
    private Runnable timeoutRunnable;
    private Runnable ringRetryRunnable;
    private Runnable validationTimeoutRunnable;
    /**
     * Handles for the posted runnables so onDestroy and the clear helpers can remove them.
     */
    private Runnable ackCheckRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing without an active diagnostics capture, and after the first call does nothing at
     * all.
     */
    private void observeForeground() {
        if (evidenceForeground || evidenceCapture == null) return;
        evidenceForeground = true;
        evidenceCapture.event("service_foreground", "os", null, "incoming");
    }

    /**
     * Same as the full overload with no push-ack data, so any start it triggers carries no push ID
     * to acknowledge.
     */
    public static boolean handlePushSignal(
            Context context,
            int contentType,
            SignalingInfo info,
            String callerName,
            boolean canVerifyInvitation) {
        return handlePushSignal(context, contentType, info, callerName,
                canVerifyInvitation, null, null, null);
    }

    /**
     * Returns true when the signal was handled here and false when the caller must handle it. Code
     * 200 starts ringing, possibly after a server check, while codes 201 to 204 end the call with
     * the reason named in each case.
     */
    public static boolean handlePushSignal(
            Context context,
            int contentType,
            SignalingInfo info,
            String callerName,
            boolean canVerifyInvitation,
            String callPushId,
            Integer callPushAckVersion,
            Long callPushExpiresAt) {
        // Empty when the signal has no invitation; later checks then treat it as an unknown room.
        String roomId = extractRoomId(info);
        // Every signal, whatever its type, is forwarded to the system-call helper before this
        // class decides anything.
        VivoSystemCalls.onPushSignal(roomId, contentType);
        switch (contentType) {
            case 200:
                // When that helper already owns the incoming call for the room, the invite counts
                // as handled and no ringing service starts.
                if (VivoSystemCalls.ownsIncoming(roomId)) return true;
                // A replayed invite for a room already ended is swallowed, and any ringing for it
                // is stopped.
                if (CallTerminalStateStore.isTerminated(roomId)) {
                    L.w("CallingServiceImp",
                            "[CALL_SERVICE_START_REJECTED] terminal replay roomID="
                                    + roomId);
                    stop(context, roomId, "terminal_replay");
                    return true;
                }
                // Without the ability to verify, the invite is left to the caller by returning
                // false.
                if (!canVerifyInvitation) return false;
                // A true result means the check runs asynchronously and the callback decides
                // later. A false result means no check was started, and the code then starts
                // ringing directly without it.
                boolean pending = CallInvitationStatusVerifier.verify(
                        context, roomId, result -> {
                            if (result
                                    == CallInvitationStatusVerifier.Result.INVALID) {
                                CallTerminalStateStore.markTerminal(
                                        info, "server_invitation_inactive");
                                stop(context, roomId,
                                        "server_invitation_inactive");
                                L.w("CallingServiceImp",
                                        "[CALL_SERVICE_START_REJECTED] inactive roomID="
                                                + roomId);
                                return;
                            }
                            // A cancel or hangup push can arrive while the check is running, so
                            // terminal state is read again before starting.
                            if (CallTerminalStateStore.isTerminated(roomId)) {
                                stop(context, roomId,
                                        "terminal_during_validation");
                                return;
                            }
                            start(context, info, callerName, callPushId,
                                    callPushAckVersion, callPushExpiresAt);
                        });
                // The invite counts as handled now even though ringing may never start if the
                // callback rejects it.
                if (pending) {
                    L.i("CallingServiceImp",
                            "[CALL_INVITATION_VALIDATION_PENDING] roomID="
                                    + roomId);
                    return true;
                }
                return start(context, info, callerName, callPushId,
                        callPushAckVersion, callPushExpiresAt);
            // Each remote outcome marks the room terminal before stopping, so a late or replayed
            // invite for it cannot ring again.
            case 201:
                CallTerminalStateStore.markTerminal(info, "push_accept");
                stop(context, roomId, "remote_accept");
                return true;
            case 202:
                CallTerminalStateStore.markTerminal(info, "push_reject");
                stop(context, roomId, "remote_reject");
                return true;
            case 203:
                CallTerminalStateStore.markTerminal(info, "push_cancel");
                stop(context, roomId, "remote_cancel");
                return true;
            case 204:
                CallTerminalStateStore.markTerminal(info, "push_hangup");
                stop(context, roomId, "remote_hangup");
                return true;
            default:
                return false;
        }
    }

    /**
     * Convenience overload without push-ack data.
     */
    public static boolean start(Context context, SignalingInfo info, String callerName) {
        return start(context, info, callerName, null, null, null);
    }

    /**
     * Builds the start intent and passes it to requestStart; returns false when the invitation
     * lacks a room, inviter or invitees, or when requestStart refuses it.
     */
    public static boolean start(
            Context context,
            SignalingInfo info,
            String callerName,
            String callPushId,
            Integer callPushAckVersion,
            Long callPushExpiresAt) {
        Intent intent = buildServiceIntent(
                context, info, callerName, callPushId, callPushAckVersion,
                callPushExpiresAt);
        if (intent == null) {
            L.e("CallingServiceImp",
                    "[CALL_SERVICE_START_REJECTED] invalid incoming invitation");
            return false;
        }
        // The trimmed room ID written by buildServiceIntent is the one used for all ownership
        // checks.
        String roomId = valueOrEmpty(intent.getStringExtra("call_room_id"));
        return requestStart(context, intent, roomId);
    }

    /**
     * Starts the verify-first path: the service shows a silent notification and rings only after
     * the server confirms the invite and the same user is still signed in. Every false return
     * leaves presentation to the caller.
     */
    public static boolean startVerifiedPush(
            Context context,
            SignalingInfo info,
            String callerName,
            String callPushId,
            Integer callPushAckVersion,
            Long callPushExpiresAt,
            String verifyUserId,
            long transportDeadlineMs) {
        Intent intent = buildServiceIntent(
                context, info, callerName, callPushId, callPushAckVersion,
                callPushExpiresAt);
        // Rejects when the transport deadline has already passed or when the push targets a user
        // other than the one signed in.
        if (intent == null
                || transportDeadlineMs <= System.currentTimeMillis()
                || !TextUtils.equals(verifyUserId, currentUserId())) return false;
        // If app notifications are off, or the call channel exists but is blocked, the call could
        // not be shown, so the caller is told to fall back. A channel that does not exist yet
        // passes, because onCreate creates it.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel(CHANNEL_ID);
            if (channel != null && channel.getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        // These two extras make onStartCommand take the verify-first branch and re-check user and
        // deadline when the service runs.
        intent.putExtra(EXTRA_VERIFY_USER, verifyUserId);
        intent.putExtra(EXTRA_TRANSPORT_DEADLINE, transportDeadlineMs);
        return requestStart(context, intent, extractRoomId(info));
    }

    /**
     * Shared gate for all starts. It rejects terminated or expired rooms, forwards same-room
     * duplicates to the live service and asks the wake policy whether to claim the room. Only then
     * does it call startForegroundService.
     */
    private static boolean requestStart(
            Context context, Intent intent, String roomId) {
        if (CallTerminalStateStore.isTerminated(roomId)) return false;
        // Example: if the invitation window leaves 30000 ms but the push expires in 12000 ms,
        // remainingMillis gives 12000; at 0 or below the start is refused.
        long remainingMillis = remainingMillis(intent, System.currentTimeMillis());
        if (remainingMillis <= 0) {
            L.w("CallingServiceImp",
                    "[CALL_SERVICE_START_REJECTED] expired roomID=" + roomId);
            return false;
        }
        IncomingCallRingingService service = instance;
        // A running foreground service for the same room only needs the new push data; starting it
        // again would reach the duplicate branch of onStartCommand anyway.
        if (service != null && service.foregroundStarted && isActiveFor(roomId)) {
            service.mainHandler.post(() -> {
                // Checked again on the main thread because the service may have stopped or
                // switched rooms between the post and its execution.
                if (service == instance && isActiveFor(roomId)) {
                    service.acceptDuplicate(intent, roomId);
                }
            });
            return true;
        }
        // Only a REJECT decision blocks. Any other decision overwrites activeRoomId even if
        // another room held it, and a service ringing for that earlier room then fails its own
        // activeRoomId checks.
        synchronized (STATE_LOCK) {
            IncomingCallWakePolicy.Decision decision =
                    IncomingCallWakePolicy.decide(roomId, activeRoomId,
                            CallTerminalStateStore.isTerminated(roomId),
                            remainingMillis);
            if (decision == IncomingCallWakePolicy.Decision.REJECT) {
                L.w("CallingServiceImp",
                        "[CALL_SERVICE_START_REJECTED] another room owns ringing");
                return false;
            }
            activeRoomId = roomId;
            // If the service is destroyed before onStartCommand adopts the room, this reason is
            // what onDestroy logs.
            pendingStopReason = "start_requested";
        }
        try {
            TemporaryCallDiagnostics.Capture capture =
                    TemporaryCallDiagnostics.begin(roomId);
            if (capture != null) {
                capture.event("service_start", "app", null, "incoming");
            }
            // The application context is used so the start does not depend on the lifetime of the
            // caller's context. The platform can refuse background foreground-service starts with
            // a RuntimeException, which the catch below handles.
            ContextCompat.startForegroundService(context.getApplicationContext(),
                    intent);
            L.i("CallingServiceImp",
                    "[CALL_SERVICE_START_REQUESTED] roomID=" + roomId
                            + ", remainingMs=" + remainingMillis);
            return true;
        } catch (RuntimeException error) {
            // Releases the claim only if no newer room took it meanwhile, so a failed start cannot
            // clear another room's ownership.
            synchronized (STATE_LOCK) {
                if (TextUtils.equals(activeRoomId, roomId)) activeRoomId = "";
                pendingStopReason = "foreground_start_request_failed";
            }
            L.e("CallingServiceImp",
                    "[CALL_SERVICE_START_FAILED] roomID=" + roomId
                            + ", error=" + error.getMessage());
            return false;
        }
    }

    /**
     * Callable from any thread. An empty or null room stops whatever is active, while a room that
     * differs from a non-empty activeRoomId is ignored as stale. For example, with "A" active,
     * stop("B") does nothing and stop("") stops "A".
     */
    public static void stop(Context context, String roomId, String reason) {
        String normalizedRoomId = valueOrEmpty(roomId);
        synchronized (STATE_LOCK) {
            if (!normalizedRoomId.isEmpty()
                    && !activeRoomId.isEmpty()
                    && !TextUtils.equals(normalizedRoomId, activeRoomId)) {
                L.i("CallingServiceImp",
                        "[CALL_RING_STOP_IGNORED] stale roomID="
                                + normalizedRoomId + ", activeRoomID="
                                + activeRoomId + ", reason=" + reason);
                return;
            }
            // When a room was active, its ID is what gets logged, even if the caller passed an
            // empty ID.
            if (!activeRoomId.isEmpty()) normalizedRoomId = activeRoomId;
            pendingStopReason = reason;
            activeRoomId = "";
        }
        Context applicationContext = context.getApplicationContext();
        // stopService returns whether a service was running; if so, its onDestroy logs the reason
        // set above.
        boolean serviceFound = applicationContext.stopService(
                new Intent(applicationContext, IncomingCallRingingService.class));
        NotificationManager manager = (NotificationManager) applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled even when no service was found, which removes one left
        // behind by a stopped service.
        if (manager != null) manager.cancel(NOTIFICATION_ID);
        L.i("CallingServiceImp",
                "[CALL_RING_STOP_REQUESTED] roomID=" + normalizedRoomId
                        + ", reason=" + reason + ", serviceFound="
                        + serviceFound);
    }

    /**
     * An empty or null room is never active.
     */
    public static boolean isActiveFor(String roomId) {
        String normalizedRoomId = valueOrEmpty(roomId);
        return !normalizedRoomId.isEmpty()
                && TextUtils.equals(normalizedRoomId, activeRoomId);
    }

    /**
     * Ends the ringing and opens the call screen directly with the given action; it does nothing
     * when the invitation lacks required fields.
     */
    public static void openCallScreen(
            Context context, SignalingInfo info, String action) {
        // A null caller name makes the intent carry the inviter ID as the display name.
        Intent incoming = buildServiceIntent(context, info, null);
        if (incoming == null) return;
        stop(context, incoming.getStringExtra("call_room_id"), "notification_open");
        context.startActivity(buildCallActivityIntent(context, incoming, action));
    }

    private static Intent buildServiceIntent(
            Context context, SignalingInfo info, String callerName) {
        return buildServiceIntent(context, info, callerName, null, null, null);
    }

    /**
     * Returns null unless the invitation has a non-blank room ID, a non-blank inviter ID and at
     * least one invitee. All IDs are trimmed, and the invitee list is copied into an ArrayList for
     * the extra.
     */
    private static Intent buildServiceIntent(
            Context context,
            SignalingInfo info,
            String callerName,
            String callPushId,
            Integer callPushAckVersion,
            Long callPushExpiresAt) {
        if (info == null || info.getInvitation() == null) return null;
        SignalingInvitationInfo invitation = info.getInvitation();
        String roomId = valueOrEmpty(invitation.getRoomID());
        String inviterId = valueOrEmpty(invitation.getInviterUserID());
        List<String> invitees = invitation.getInviteeUserIDList();
        if (roomId.isEmpty() || inviterId.isEmpty() || invitees == null
                || invitees.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(context.getApplicationContext(),
                IncomingCallRingingService.class);
        intent.setAction(ACTION_START);
        intent.putExtra("call_room_id", roomId);
        intent.putExtra("call_initiate_time", invitation.getInitiateTime());
        // Stored as long because every reader uses getLongExtra, which would return its default
        // for an int extra.
        intent.putExtra("call_timeout", (long) invitation.getTimeout());
        intent.putExtra("call_inviter_user_id", inviterId);
        intent.putStringArrayListExtra("call_invitee_user_ids",
                new ArrayList<>(invitees));
        // An absent or empty media type is recorded as "audio".
        intent.putExtra("call_media_type", TextUtils
                .isEmpty(invitation.getMediaType()) ? "audio"
                : invitation.getMediaType());
        intent.putExtra("call_session_type", invitation.getSessionType());
        intent.putExtra(EXTRA_CALLER_NAME, TextUtils.isEmpty(callerName)
                ? inviterId : callerName);
        // Optional push-ack fields are omitted rather than written with placeholder values, so
        // readers see their own defaults.
        if (!TextUtils.isEmpty(callPushId)) {
            intent.putExtra(EXTRA_CALL_PUSH_ID, callPushId);
        }
        if (callPushAckVersion != null) {
            intent.putExtra(EXTRA_CALL_PUSH_ACK_VERSION, callPushAckVersion);
        }
        if (callPushExpiresAt != null) {
            intent.putExtra(EXTRA_CALL_PUSH_EXPIRES_AT, callPushExpiresAt);
        }
        return intent;
    }

    /**
     * The flags let the call screen open from a service or notification context and reuse an
     * existing instance on top of the stack. The issue time is stamped at build time, not when the
     * invitation arrived.
     */
    static Intent buildCallActivityIntent(
            Context context, Intent invitation, String action) {
        Intent activityIntent = new Intent(context, CallActivity.class);
        activityIntent.setAction(Intent.ACTION_VIEW);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("call_action", action);
        copyInvitationExtras(invitation, activityIntent);
        activityIntent.putExtra("call_intent_issued_at",
                System.currentTimeMillis());
        return activityIntent;
    }

    /**
     * Copies every invitation field the call screen and action handlers read. Absent values come
     * out as defaults: null push ID, ack version 0, expiry 0, session type -1. An expiry of 0 is
     * treated by remainingMillis as no push expiry.
     */
    static void copyInvitationExtras(Intent source, Intent target) {
        target.putExtra("call_room_id", source.getStringExtra("call_room_id"));
        target.putExtra("call_initiate_time",
                source.getLongExtra("call_initiate_time", 0));
        target.putExtra("call_timeout", source.getLongExtra("call_timeout", 0));
        target.putExtra("call_inviter_user_id",
                source.getStringExtra("call_inviter_user_id"));
        ArrayList<String> invitees = source
                .getStringArrayListExtra("call_invitee_user_ids");
        // The invitee list is copied only when present, so the target lacks the key rather than
        // holding a null list.
        if (invitees != null) {
            target.putStringArrayListExtra("call_invitee_user_ids", invitees);
        }
        target.putExtra("call_media_type",
                source.getStringExtra("call_media_type"));
        target.putExtra("call_session_type",
                source.getIntExtra("call_session_type", -1));
        target.putExtra(EXTRA_CALLER_NAME,
                source.getStringExtra(EXTRA_CALLER_NAME));
        target.putExtra(EXTRA_CALL_PUSH_ID,
                source.getStringExtra(EXTRA_CALL_PUSH_ID));
        target.putExtra(EXTRA_CALL_PUSH_ACK_VERSION,
                source.getIntExtra(EXTRA_CALL_PUSH_ACK_VERSION, 0));
        target.putExtra(EXTRA_CALL_PUSH_EXPIRES_AT,
                source.getLongExtra(EXTRA_CALL_PUSH_EXPIRES_AT, 0));
    }

    /**
     * instance is published here so requestStart can route duplicates, and the channel is created
     * before any startForeground call needs it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        evidenceCapture = TemporaryCallDiagnostics.active();
        if (evidenceCapture != null) {
            evidenceCapture.event("service_created", "os", null, "incoming");
        }
        instance = this;
        ensureNotificationChannel();
    }

    /**
     * Every branch returns START_NOT_STICKY, so a service killed by the system is not recreated
     * with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a different action counts as invalid and stops this start ID.
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            pendingStopReason = "invalid_start_intent";
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        String roomId = valueOrEmpty(intent.getStringExtra("call_room_id"));
        long remainingMillis = remainingMillis(intent, System.currentTimeMillis());
        boolean awaitingFcmVerification = intent.hasExtra(EXTRA_VERIFY_USER);
        // When the push's user no longer matches the signed-in user, or its deadline has passed,
        // the start is dropped. A service already in the foreground for an earlier start keeps
        // running.
        if (awaitingFcmVerification && (!TextUtils.equals(currentUserId(),
                intent.getStringExtra(EXTRA_VERIFY_USER))
                || intent.getLongExtra(EXTRA_TRANSPORT_DEADLINE, 0)
                <= System.currentTimeMillis())) {
            if (!foregroundStarted) stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        synchronized (STATE_LOCK) {
            // Room ownership is checked under the lock because stop or a newer start may have
            // changed activeRoomId since requestStart. Example: a room ID that exists but is no
            // longer active gives "cancelled_before_start".
            if (roomId.isEmpty() || remainingMillis <= 0
                    || CallTerminalStateStore.isTerminated(roomId)
                    || !TextUtils.equals(roomId, activeRoomId)) {
                pendingStopReason = roomId.isEmpty() ? "invalid_room"
                        : remainingMillis <= 0 ? "expired_before_start"
                        : "cancelled_before_start";
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // A repeat start for the room already in the foreground only merges push-ack data and
            // reports again; it does not rebuild state or restart the alert.
            if (foregroundStarted && TextUtils.equals(roomId, currentRoomId)) {
                acceptDuplicate(intent, roomId);
                L.i("CallingServiceImp",
                        "[CALL_SERVICE_DUPLICATE_IGNORED] roomID=" + roomId);
                return START_NOT_STICKY;
            }
            currentRoomId = roomId;
            currentCallerName = resolveCallerName(intent);
            currentCallerAvatar = null;
            // Copied so later merges in acceptDuplicate do not alter the intent the system
            // delivered.
            currentInvitation = new Intent(intent);
            // Direct starts count as validated at once, while verify-first starts wait for the
            // server answer.
            invitationValidated = !awaitingFcmVerification;
            verificationPending = awaitingFcmVerification;
            verificationAuth = currentAuthToken();
            pendingStopReason = "service_destroyed";
        }
        // The verify-first path shows a silent placeholder; the call-style notification is posted
        // only after validation succeeds.
        Notification notification = awaitingFcmVerification
                ? buildValidationNotification()
                : buildNotification(intent, remainingMillis, true);
        try {
            // On failure the ownership claim is released only if still held by this room, and the
            // start ID is stopped.
            startForegroundCompat(notification);
        } catch (RuntimeException error) {
            L.e("CallingServiceImp",
                    "[CALL_SERVICE_FOREGROUND_FAILED] roomID=" + roomId
                            + ", error=" + error.getMessage());
            synchronized (STATE_LOCK) {
                if (TextUtils.equals(activeRoomId, roomId)) activeRoomId = "";
                pendingStopReason = "foreground_start_failed";
            }
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        if (awaitingFcmVerification) {
            validateBeforeRinging(intent, roomId);
            return START_NOT_STICKY;
        }
        finishRingingStart(intent, roomId);
        return START_NOT_STICKY;
    }

    /**
     * Starts ringing after the service is in the foreground, either directly from onStartCommand
     * or after validation. It re-checks expiry and ownership first, since validation may have
     * taken time or been cancelled.
     */
    private void finishRingingStart(Intent intent, String roomId) {
        long remainingMillis = remainingMillis(intent, System.currentTimeMillis());
        if (remainingMillis <= 0 || CallTerminalStateStore.isTerminated(roomId)
                || !TextUtils.equals(activeRoomId, roomId)) {
            stop(this, roomId, "expired_after_validation");
            return;
        }
        // The alert starts before the first report because the acknowledgement gate checks whether
        // the alert controller is ready.
        startAlertWithRetries(roomId);
        reportDisplayedCallIfEligible(intent, roomId);
        // Retries the displayed report for conditions that become true shortly after start.
        // Example: runs at about 60, 310, 560, 810 and 1060 ms send up to five reports, and the
        // sixth run returns because attempts has reached 5.
        ackCheckRunnable = new Runnable() {
            int attempts;

            @Override
            public void run() {
                if (!isActiveFor(roomId) || currentInvitation == null
                        || attempts++ >= 5) return;
                reportDisplayedCallIfEligible(currentInvitation, roomId);
                mainHandler.postDelayed(this, 250);
            }
        };
        mainHandler.postDelayed(ackCheckRunnable, 60);
        // Ends ringing when the invitation window or push expiry runs out, whichever comes first.
        scheduleTimeout(roomId, remainingMillis);
        // The profile lookup is best-effort; if the IM client throws, ringing continues with the
        // name from the intent.
        try {
            hydrateCallerProfile(new Intent(intent), roomId);
        } catch (RuntimeException ignored) {
            L.w("CallingServiceImp", "caller profile not yet available");
        }
        L.i("CallingServiceImp",
                "[CALL_SERVICE_STARTED] roomID=" + roomId
                        + ", remainingMs=" + remainingMillis);
    }

    /**
     * Fills in push-ack data only when the current invitation has no push ID. For example, a start
     * from an in-app signal followed by the push for the same room lets that push be acknowledged.
     * The incoming intent is reported as well, whatever was merged.
     */
    private void acceptDuplicate(Intent intent, String roomId) {
        if (currentInvitation != null && TextUtils.isEmpty(
                currentInvitation.getStringExtra(EXTRA_CALL_PUSH_ID))) {
            currentInvitation.putExtra(EXTRA_CALL_PUSH_ID,
                    intent.getStringExtra(EXTRA_CALL_PUSH_ID));
            currentInvitation.putExtra(EXTRA_CALL_PUSH_ACK_VERSION,
                    intent.getIntExtra(EXTRA_CALL_PUSH_ACK_VERSION, 0));
            currentInvitation.putExtra(EXTRA_CALL_PUSH_EXPIRES_AT,
                    intent.getLongExtra(EXTRA_CALL_PUSH_EXPIRES_AT, 0));
        }
        reportDisplayedCallIfEligible(intent, roomId);
    }

    /**
     * Silent placeholder shown while the server check runs. It uses the "ongoing_call" channel,
     * which this class does not create, and it dismisses itself after the same 2200 ms as the
     * validation timeout.
     */
    private Notification buildValidationNotification() {
        return new NotificationCompat.Builder(this, "ongoing_call")
                .setSmallIcon(io.openim.android.ouicore.R.drawable.ic_notification_rallevik)
                .setContentTitle(getString(io.openim.android.ouicore.R.string.app_name))
                .setContentText(getString(R.string.incoming_call_verifying))
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(VALIDATION_TIMEOUT_MS)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Runs the server check for a verify-first start, with a timeout that stops the service if no
     * answer arrives in 2200 ms. Whichever of the timeout and the callback arrives first clears
     * verificationPending, so the other does nothing.
     */
    private void validateBeforeRinging(Intent intent, String roomId) {
        validationTimeoutRunnable = () -> {
            if (verificationPending && TextUtils.equals(roomId, currentRoomId)) {
                verificationPending = false;
                stop(this, roomId, "validation_timeout");
            }
        };
        mainHandler.postDelayed(validationTimeoutRunnable, VALIDATION_TIMEOUT_MS);
        boolean pending = CallInvitationStatusVerifier.verify(
                this, roomId, result -> {
                    // Results that arrive after the timeout, after a room change or after
                    // ownership moved elsewhere are ignored.
                    if (!verificationPending || !TextUtils.equals(
                            roomId, currentRoomId)
                            || !TextUtils.equals(roomId, activeRoomId)) return;
                    verificationPending = false;
                    mainHandler.removeCallbacks(validationTimeoutRunnable);
                    // Ringing requires a VALID answer and an unchanged user and token since start.
                    // The room must still be owned, not terminated and not expired.
                    boolean canRing = IncomingCallWakePolicy.canRing(
                            result
                                    == CallInvitationStatusVerifier.Result.VALID,
                            TextUtils.equals(currentUserId(),
                                    intent.getStringExtra(EXTRA_VERIFY_USER))
                                    && TextUtils.equals(
                                    verificationAuth, currentAuthToken()),
                            TextUtils.equals(roomId, activeRoomId),
                            CallTerminalStateStore.isTerminated(roomId),
                            remainingMillis(intent, System.currentTimeMillis()));
                    if (!canRing) {
                        // Only an explicit INVALID answer marks the room terminal; a refusal for
                        // other reasons stops ringing without blocking a later invite.
                        if (result
                                == CallInvitationStatusVerifier.Result.INVALID) {
                            CallTerminalStateStore.markTerminal(
                                    roomId, "fcm_invitation_inactive");
                        }
                        stop(this, roomId, "validation_not_active");
                        return;
                    }
                    try {
                        // Calling startForeground again with the same ID swaps the verifying
                        // notification for the call-style one.
                        startForegroundCompat(buildNotification(intent,
                                remainingMillis(intent,
                                        System.currentTimeMillis()), true));
                        // Must be set before finishRingingStart, whose first acknowledgement
                        // attempt checks it.
                        invitationValidated = true;
                        finishRingingStart(intent, roomId);
                        // When the app's UI is in the foreground, the invitation is also handed to
                        // the calling service so it can present it in the app.
                        if (BaseApp.inst() != null
                                && BaseApp.inst().messagePresentation
                                .isForeground()) {
                            CallingService service =
                                    (CallingService) ARouter.getInstance()
                                            .build("/CallingService/CallingServiceImp")
                                            .navigation();
                            if (service != null) {
                                service.onReceiveNewInvitation(
                                        signalingFromIntent(intent));
                            }
                        }
                    } catch (RuntimeException error) {
                        L.w("CallingServiceImp",
                                "[FCM_CALL_PRESENTATION_FAILED] "
                                        + error.getClass().getSimpleName());
                        stop(this, roomId, "validated_presentation_failed");
                    }
                });
        // A false return means no callback will come, so the pending state and its timeout are
        // cleared and the service stops.
        if (!pending) {
            verificationPending = false;
            mainHandler.removeCallbacks(validationTimeoutRunnable);
            stop(this, roomId, "validation_unavailable");
        }
    }

    /**
     * Rebuilds the SDK invitation object from the intent extras. Missing values default to timeout
     * IncomingCallWindow.DEFAULT_TIMEOUT_SECONDS, session type 1 and initiate time 0.
     */
    private SignalingInfo signalingFromIntent(Intent intent) {
        SignalingInvitationInfo invitation =
                new SignalingInvitationInfo();
        invitation.setRoomID(intent.getStringExtra("call_room_id"));
        invitation.setInviterUserID(
                intent.getStringExtra("call_inviter_user_id"));
        invitation.setInviteeUserIDList(
                intent.getStringArrayListExtra("call_invitee_user_ids"));
        invitation.setInitiateTime(
                intent.getLongExtra("call_initiate_time", 0));
        invitation.setTimeout((int) intent.getLongExtra("call_timeout", IncomingCallWindow.DEFAULT_TIMEOUT_SECONDS));
        invitation.setMediaType(intent.getStringExtra("call_media_type"));
        invitation.setSessionType(
                intent.getIntExtra("call_session_type", 1));
        SignalingInfo info = new SignalingInfo();
        info.setInvitation(invitation);
        return info;
    }

    /**
     * On API 34 and later the service is declared a short foreground service, which the platform
     * limits in duration and ends through onTimeout. foregroundStarted is set only when
     * startForeground did not throw.
     */
    private void startForegroundCompat(Notification notification) {
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            observeForeground();
        } else {
            startForeground(NOTIFICATION_ID, notification);
            observeForeground();
        }
        foregroundStarted = true;
    }

    /**
     * Starts the alert once and, in normal ringer mode or when the audio manager is unavailable,
     * restarts it up to MAX_RING_RETRIES times. Silent and vibrate modes get a single start.
     */
    private void startAlertWithRetries(String roomId) {
        clearRingRetry();
        ringRetryCount = 0;
        alertController.start(this, roomId, true);
        L.i("CallingServiceImp", "[CALL_RING_START] roomID=" + roomId);
        AudioManager audioManager =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            ringRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    // The loop ends as soon as this room loses ownership, so a stop or a newer
                    // room halts the retries even before onDestroy removes them.
                    if (!TextUtils.equals(roomId, activeRoomId)
                            || ringRetryCount >= MAX_RING_RETRIES) {
                        return;
                    }
                    ringRetryCount++;
                    alertController.start(IncomingCallRingingService.this,
                            roomId, true);
                    if (currentInvitation != null) {
                        // Each retry also gives the displayed report another chance, since alert
                        // readiness is one of its conditions.
                        reportDisplayedCallIfEligible(currentInvitation,
                                roomId);
                    }
                    L.i("CallingServiceImp",
                            "[CALL_RING_RETRY] roomID=" + roomId
                                    + ", attempt=" + ringRetryCount);
                    mainHandler.postDelayed(this, RING_RETRY_DELAY_MS);
                }
            };
            mainHandler.postDelayed(ringRetryRunnable, RING_RETRY_DELAY_MS);
        }
    }

    /**
     * Reports the push as displayed only when two gates pass. The wake policy checks service,
     * validation, ownership, session, alert and visible-notification state, and the push policy
     * checks ack version, push ID and expiry. Either gate failing returns silently, so callers can
     * invoke it repeatedly.
     */
    private void reportDisplayedCallIfEligible(Intent intent, String roomId) {
        if (!IncomingCallWakePolicy.canAcknowledge(
                foregroundStarted, invitationValidated, verificationPending,
                TextUtils.equals(activeRoomId, roomId),
                CallTerminalStateStore.isTerminated(roomId),
                TextUtils.equals(verificationAuth, currentAuthToken()),
                alertController.isReadyForAcknowledgement(this),
                isCallNotificationVisible())) {
            return;
        }
        // A missing push ID becomes an empty string, which the push policy decides on.
        String pushId = valueOrEmpty(intent.getStringExtra(EXTRA_CALL_PUSH_ID));
        if (!CallPushAckPolicy.shouldAcknowledge(
                intent.getIntExtra(EXTRA_CALL_PUSH_ACK_VERSION, 0),
                pushId,
                intent.getLongExtra(EXTRA_CALL_PUSH_EXPIRES_AT, 0),
                System.currentTimeMillis())) {
            return;
        }
        CallPushAckReporter.reportDisplayed(this, pushId);
        L.i("CallingServiceImp",
                "[CALL_LOCAL_NOTIFICATION_READY] roomID=" + roomId
                        + ", callPushID=" + pushId);
    }

    /**
     * Confirms the call notification can be seen. App notifications must be on, the channel must
     * have at least high importance on API 26 and later, and a posted notification with this ID
     * must carry the call category.
     */
    private boolean isCallNotificationVisible() {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return false;
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    manager.getNotificationChannel(CHANNEL_ID);
            // A missing channel or one lowered below high importance, such as default, counts as
            // not visible.
            if (channel == null || channel.getImportance()
                    < NotificationManager.IMPORTANCE_HIGH) {
                return false;
            }
        }
        try {
            for (StatusBarNotification notification : manager
                    .getActiveNotifications()) {
                // The verifying notification sets no category, so this returns false until the
                // call-style notification replaces it.
                if (notification.getId() == NOTIFICATION_ID
                        && Notification.CATEGORY_CALL.equals(
                        notification.getNotification().category)) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    /**
     * Replaces any earlier timeout. When it fires while the room still owns ringing, ownership is
     * released and the service stops with reason "invite_timeout".
     */
    private void scheduleTimeout(String roomId, long remainingMillis) {
        clearTimeout();
        timeoutRunnable = () -> {
            synchronized (STATE_LOCK) {
                // When ownership has already moved or been cleared, whoever changed it is
                // responsible for stopping, so the timeout does nothing.
                if (!TextUtils.equals(roomId, activeRoomId)) return;
                activeRoomId = "";
                pendingStopReason = "invite_timeout";
            }
            L.i("CallingServiceImp", "[CALL_TIMEOUT] roomID=" + roomId);
            stopSelf();
        };
        mainHandler.postDelayed(timeoutRunnable, remainingMillis);
    }

    /**
     * Builds the call-style notification. The name from the profile lookup wins over the one in
     * the intent, and the avatar comes from currentCallerAvatar. ringing=false makes updates
     * replace the notification without alerting again.
     */
    private Notification buildNotification(
            Intent invitation, long remainingMillis, boolean ringing) {
        String callerName = TextUtils.isEmpty(currentCallerName)
                ? resolveCallerName(invitation) : currentCallerName;
        // Offsets 0, 1 and 2 give the open, answer and decline intents distinct request codes for
        // the same room.
        PendingIntent fullScreenIntent =
                actionPendingIntent(invitation, "open", 0);
        PendingIntent answerIntent =
                actionPendingIntent(invitation, "accept", 1);
        PendingIntent declineIntent =
                actionPendingIntent(invitation, "reject", 2);
        Person caller = new Person.Builder()
                .setName(callerName)
                .setIcon(IconCompat.createWithBitmap(NotificationBrand
                        .roundAvatar(currentCallerAvatar, callerName)))
                .setImportant(true).build();
        NotificationCompat.CallStyle callStyle =
                NotificationCompat.CallStyle.forIncomingCall(
                        caller, declineIntent, answerIntent)
                        .setIsVideo(false)
                        .setAnswerButtonColorHint(ContextCompat.getColor(
                                this, R.color.incoming_call_accept))
                        .setDeclineButtonColorHint(ContextCompat.getColor(
                                this, R.color.incoming_call_reject));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(io.openim.android.ouicore.R.drawable.ic_notification_rallevik)
                .setContentTitle(callerName)
                .setContentText(getString(
                        io.openim.android.ouicore.R.string.incoming_call_notification_detail))
                .setSubText(getString(
                        io.openim.android.ouicore.R.string.incoming_voice_call_notification))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(
                        this, R.color.incoming_call_brand))
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(!ringing)
                .setShowWhen(false)
                .setTimeoutAfter(remainingMillis)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(fullScreenIntent)
                .setFullScreenIntent(fullScreenIntent, true)
                .addPerson(caller)
                .setStyle(callStyle)
                .build();
    }

    /**
     * Looks up the inviter's profile, refreshes the notification with the nickname, then loads the
     * avatar on a worker thread. Results are dropped if the service has moved to another room by
     * the time they arrive.
     */
    private void hydrateCallerProfile(Intent invitation, String roomId) {
        String inviterId = valueOrEmpty(invitation.getStringExtra("call_inviter_user_id"));
        if (inviterId.isEmpty()) return;
        ArrayList<String> userIds = new ArrayList<>();
        userIds.add(inviterId);
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onSuccess(List<PublicUserInfo> users) {
                // Only the first returned user is used, and only while this room is still current.
                if (users == null || users.isEmpty() || !TextUtils.equals(roomId, currentRoomId)) return;
                PublicUserInfo publicUserInfo = users.get(0);
                currentCallerName = TextUtils.isEmpty(publicUserInfo.getNickname()) ?
                        inviterId : publicUserInfo.getNickname();
                updateNotificationIfActive(invitation, roomId);
                String faceUrl = publicUserInfo.getFaceURL();
                if (TextUtils.isEmpty(faceUrl)) return;
                // A separate thread is needed because FutureTarget.get blocks, and Glide does not
                // allow that wait on the main thread.
                new Thread(() -> {
                    Bitmap avatar = null;
                    FutureTarget<Bitmap> target = null;
                    try {
                        target = Glide.with(getApplicationContext())
                                .asBitmap()
                                .disallowHardwareConfig()
                                .load(faceUrl)
                                .submit(96, 96);
                        // Waits at most 3 seconds; a timeout or load error leaves avatar null and
                        // the notification unchanged.
                        Bitmap loaded = target.get(3, TimeUnit.SECONDS);
                        if (loaded != null) {
                            avatar = NotificationBrand.roundAvatar(
                                    loaded, currentCallerName);
                        }
                    } catch (Exception error) {
                        L.w("CallingServiceImp",
                                "incoming caller avatar load failed: "
                                        + error.getClass().getSimpleName());
                    } finally {
                        // Releases the Glide request whether or not the load succeeded.
                        if (target != null) {
                            Glide.with(getApplicationContext()).clear(target);
                        }
                    }
                    Bitmap resolvedAvatar = avatar;
                    // Fields and the notification are changed on the main thread, and only when an
                    // avatar was actually loaded.
                    mainHandler.post(() -> {
                        if (resolvedAvatar != null && TextUtils.equals(
                                roomId, currentRoomId)) {
                            currentCallerAvatar = resolvedAvatar;
                            updateNotificationIfActive(invitation, roomId);
                        }
                    });
                }, "incoming-call-avatar").start();
            }

            // On lookup failure the notification keeps the name taken from the intent.
            @Override
            public void onError(int errCode, String errMsg) {

            }
        }, userIds);
    }

    /**
     * Re-posts the notification with a freshly computed remaining time, so its timeout stays
     * aligned with the invitation. It skips when the service is not in the foreground, the room
     * changed or the window has expired.
     */
    private void updateNotificationIfActive(Intent invitation, String roomId) {
        if (!foregroundStarted
                || !TextUtils.equals(roomId, currentRoomId)) return;
        long remainingMillis = remainingMillis(invitation,
                System.currentTimeMillis());
        if (remainingMillis <= 0) return;
        try {
            startForegroundCompat(buildNotification(invitation,
                    remainingMillis, false));
        } catch (RuntimeException error) {
            L.w("CallingServiceImp",
                    "[CALL_NOTIFICATION_UPDATE_SKIPPED] roomID=" + roomId
                            + ", error=" + error.getMessage());
        }
    }

    /**
     * Falls back from the display-name extra to the inviter ID and then to the app name, so the
     * result is never empty.
     */
    private String resolveCallerName(Intent invitation) {
        String callerName = valueOrEmpty(
                invitation.getStringExtra(EXTRA_CALLER_NAME));
        if (callerName.isEmpty()) {
            callerName = valueOrEmpty(
                    invitation.getStringExtra("call_inviter_user_id"));
        }
        return callerName.isEmpty()
                ? getString(io.openim.android.ouicore.R.string.app_name) : callerName;
    }

    /**
     * Builds one action intent for the notification, with an action string holding both action and
     * room so intents for different rooms do not compare equal. Example: if roomId.hashCode() %
     * 100000 is -1234, the answer intent (offset 1) gets request code 1234*10 + 500000 + 1 =
     * 512341.
     */
    private PendingIntent actionPendingIntent(
            Intent invitation, String action, int requestOffset) {
        Intent intent = new Intent(this, IncomingCallActionActivity.class);
        String roomId = valueOrEmpty(invitation.getStringExtra("call_room_id"));
        intent.setAction("incoming_call:" + action + ":" + roomId);
        intent.putExtra("call_action", action);
        copyInvitationExtras(invitation, intent);
        // Request code is unique per room and action so pending intents don't replace each other.
        return PendingIntent.getActivity(this,
                Math.abs(roomId.hashCode() % 100000) * 10 + 500000 + requestOffset,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the call channel once on API 26 and later. Sound and vibration are off on the
     * channel, so the notification does not play a sound through it, and an existing channel is
     * left as the user configured it.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(io.openim.android.ouicore.R.string.audio_video_service),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(io.openim.android.ouicore.R.string.receive_call_invite));
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setShowBadge(false);
        channel.setBypassDnd(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * The time left is the smaller of the invitation window and the push expiry; an expiry of 0
     * means none. Example: a window with 20000 ms left and an expiry 5000 ms away gives 5000, and
     * an expiry already past gives a negative value that callers treat as expired.
     */
    private static long remainingMillis(Intent invitation, long nowMillis) {
        long invitationRemaining = IncomingCallWindow.remainingMillis(
                invitation.getLongExtra("call_initiate_time", 0),
                invitation.getLongExtra("call_timeout", IncomingCallWindow.DEFAULT_TIMEOUT_SECONDS), nowMillis);
        long expiresAt = invitation.getLongExtra(EXTRA_CALL_PUSH_EXPIRES_AT, 0);
        return expiresAt > 0
                ? Math.min(invitationRemaining, expiresAt - nowMillis)
                : invitationRemaining;
    }

    /**
     * Both clear helpers null the field, so a later schedule never removes a stale reference.
     */
    private void clearTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    private void clearRingRetry() {
        if (ringRetryRunnable != null) {
            mainHandler.removeCallbacks(ringRetryRunnable);
            ringRetryRunnable = null;
        }
    }

    /**
     * Called by the platform when the short foreground service reaches its time limit. It releases
     * ownership if still held by this room and records the reason before stopping.
     */
    @Override
    public void onTimeout(int startId) {
        synchronized (STATE_LOCK) {
            if (TextUtils.equals(activeRoomId, currentRoomId)) {
                activeRoomId = "";
            }
            pendingStopReason = "short_service_timeout";
        }
        L.e("CallingServiceImp",
                "[CALL_SHORT_SERVICE_TIMEOUT] roomID=" + currentRoomId);
        stopSelfResult(startId);
    }

    /**
     * Order matters: callbacks are removed and pending flags cleared before the alert stops, so no
     * retry or validation result can restart ringing or report afterwards.
     */
    @Override
    public void onDestroy() {
        if (evidenceCapture != null) {
            evidenceCapture.event("service_stop", "os", null, "incoming");
        }
        // Clears instance only if it still points here, so a newer instance is not unpublished.
        if (instance == this) instance = null;
        if (ackCheckRunnable != null) {
            mainHandler.removeCallbacks(ackCheckRunnable);
        }
        verificationPending = false;
        invitationValidated = false;
        if (validationTimeoutRunnable != null) {
            mainHandler.removeCallbacks(validationTimeoutRunnable);
        }
        clearTimeout();
        clearRingRetry();
        alertController.stop();
        String stoppedRoomId;
        String reason;
        synchronized (STATE_LOCK) {
            // Releases ownership only when it still belongs to this service's room, leaving a
            // newer room's claim in place.
            if (TextUtils.equals(activeRoomId, currentRoomId)) {
                activeRoomId = "";
            }
            stoppedRoomId = currentRoomId;
            reason = pendingStopReason;
            // Resets the reason so the next service logs the default unless a stop path sets one.
            pendingStopReason = "service_destroyed";
            currentRoomId = "";
        }
        // Removes the foreground notification; the explicit cancel that follows also covers a
        // notification posted without foreground state.
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foregroundStarted = false;
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
        L.i("CallingServiceImp",
                "[CALL_RING_STOP] roomID=" + stoppedRoomId + ", reason=" + reason);
        super.onDestroy();
    }

    /**
     * Returns the trimmed room ID, or empty when info or its invitation is null.
     */
    private static String extractRoomId(SignalingInfo info) {
        return info == null || info.getInvitation() == null
                ? "" : valueOrEmpty(info.getInvitation().getRoomID());
    }

    /**
     * Trims as well as replacing null, so IDs that differ only by surrounding whitespace compare
     * equal.
     */
    private static String valueOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Empty when the app or its login certificate is unavailable, which never equals a non-blank
     * verify user.
     */
    private static String currentUserId() {
        return BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? "" : valueOrEmpty(BaseApp.inst().loginCertificate.userID);
    }

    /**
     * Empty when not signed in; a change from the token captured at start blocks ringing and
     * acknowledgement.
     */
    private static String currentAuthToken() {
        return BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? "" : valueOrEmpty(BaseApp.inst().loginCertificate.imToken);
    }
}
