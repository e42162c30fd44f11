/*
 * Bridges call invitations to a system call panel through CallKitManager, keeping at most one
 * Session in the static `active` field. offerIncoming builds a session, checks the invitation
 * remotely and loads the caller profile in parallel. Once both are done, report registers a
 * CallKitCallBack and reports the call. Panel events (answer, reject, mute, route) and app events
 * (onCallState, answering, onForeground) are posted to the main looper, and each one checks
 * current() first, so work from a replaced or expired session is dropped. fallback, discard and
 * release are the only exits: they clear `active`, cancel every pending Runnable and unregister
 * from the panel. Push details recorded by rememberPush live in the shared PUSHES map under its
 * own lock.
 */
package io.openim.android.ouicalling;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalromex.service.CallKitCallBack;
import com.dalromex.service.CallKitManager;
import com.dalromex.service.ServerCallBack;
import com.dalromex.service.VoipCall;

import io.openim.android.ouicalling.livekit.LiveKitVoiceController;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.im.CallTerminalStateStore;
import io.openim.android.sdk.models.SignalingInfo;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class VivoSystemCalls {
    /**
     * Every timeout, poll and callback body runs on this main-looper handler. removeCallbacks only
     * works because the exact Runnable instances are kept in Session fields.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String TAG = "VivoSystemCall";
    /**
     * Volatile because ownsIncoming and openCurrentCall read it without posting to the main
     * looper. Sessions are compared by identity (active == session), so a replaced session's late
     * callbacks do nothing.
     */
    private static volatile Session active;
    /**
     * Until initialize supplies a real check, supported() always returns false.
     */
    private static BooleanSupplier pushSupported = () -> false;
    /**
     * Keyed by room and kept in insertion order so the oldest entry is evicted first. It is
     * guarded by synchronizing on itself because rememberPush can be called from any thread.
     */
    private static final LinkedHashMap<String, Push> PUSHES = new LinkedHashMap<>();

    private VivoSystemCalls() {
    }

    public static void initialize(BooleanSupplier pushAvailable) {
        pushSupported = pushAvailable;
    }

    public static boolean isVivoDevice() {
        // Lowercasing with Locale.ROOT keeps the substring match independent of the device
        // language.
        String identity = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return identity.contains("vivo") || identity.contains("iqoo");
    }

    /**
     * Defaults to true when the preference was never written, so the feature is on until turned
     * off.
     */
    public static boolean enabled(Context context) {
        return context.getSharedPreferences("vivo_system_calls", Context.MODE_PRIVATE)
                .getBoolean("enabled", true);
    }

    public static void setEnabled(Context context, boolean value) {
        context.getSharedPreferences("vivo_system_calls", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", value).apply();
        // Turning the setting off hands any live session back to the app. The "setting_disabled"
        // reason makes fallback skip reportCallError. With no session, fallback returns at once.
        if (!value) MAIN.post(() -> fallback(active, "setting_disabled"));
    }

    public static boolean supported() {
        if (!isVivoDevice() || BaseApp.inst() == null) return false;
        // Catching LinkageError makes a device without the expected SDK classes or methods report
        // unsupported instead of crashing. The panel service must also return 0 from on().
        try {
            return pushSupported.getAsBoolean()
                    && CallKitManager.getInstance().on(BaseApp.inst()) == 0;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Remembers push details for a room so a later session can use them. */
    public static void rememberPush(String room, String messageId, String pushId,
                                    String name, long expiresAt) {
        // The login user and token are captured now so that a push recorded under a different
        // login is never attached to a session (checked at both consumers below).
        Push push = new Push();
        push.user = user();
        push.token = token();
        push.msgId = messageId;
        push.pushId = pushId;
        push.name = name;
        push.expires = expiresAt;
        synchronized (PUSHES) {
            // Expired entries are pruned first, then the room is stored and the map is trimmed to
            // 16. Putting an existing room keeps its old position, so eviction always drops the
            // earliest-inserted room. Example: a 17th distinct room removes only the first key.
            PUSHES.values().removeIf(value -> value.expires <= System.currentTimeMillis());
            PUSHES.put(room, push);
            while (PUSHES.size() > 16) PUSHES.remove(PUSHES.keySet().iterator().next());
        }
        // Covers a push that arrives after the session already exists. The session is only updated
        // when the room and login match. Posting keeps this on the main looper with offerIncoming,
        // which consumes PUSHES there.
        MAIN.post(() -> {
            Session session = active;
            if (current(session) && session.fence.room.equals(room)
                    && session.fence.owner.equals(push.user)
                    && session.fence.credential.equals(push.token)) session.push = push;
        });
    }

    /**
     * Hands an incoming invitation to the vivo system call panel; returns false
     * when the panel does not take it.
     */
    static boolean offerIncoming(CallingServiceImp owner, SignalingInfo info, Runnable fallback) {
        if (!enabled(BaseApp.inst()) || !supported()) return false;
        // Off the main thread, the offer is retried on the main looper and true is returned at
        // once. If that retry declines, the caller's fallback runs instead, so the caller must
        // treat true as "handled".
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> {
                if (!offerIncoming(owner, info, fallback)) fallback.run();
            });
            return true;
        }
        String room = room(info);
        // The fence compares room, user and token, so a call without any of them cannot be
        // tracked.
        if (room.isEmpty() || user().isEmpty() || token().isEmpty()) return false;
        // A repeated offer for the same live room counts as taken. A different live room is
        // declined so the app rings it itself. A stale session is released to make room.
        if (active != null) {
            if (current(active) && active.fence.room.equals(room)) return true;
            if (current(active)) return false;
            release(active, "replaced_session");
        }
        Session session = new Session();
        session.owner = owner;
        session.info = info;
        session.fallback = fallback;
        session.incoming = true;
        synchronized (PUSHES) {
            // remove consumes the push, so one push feeds at most one session.
            session.push = PUSHES.remove(room);
        }
        // A push remembered under another login is dropped rather than reused.
        if (session.push != null
                && (!user().equals(session.push.user)
                || !token().equals(session.push.token))) session.push = null;
        long initiated = info.getInvitation().getInitiateTime();
        // Times under 1e11 are scaled by 1000, treating them as seconds. Example: 1_700_000_000
        // becomes 1_700_000_000_000 ms. A non-positive time falls back to now.
        if (initiated < 100_000_000_000L) initiated *= 1000L;
        if (initiated <= 0L) initiated = System.currentTimeMillis();
        // A remembered push supplies the expiry. Otherwise the invitation timeout is clamped to
        // 1..120 seconds. Example: initiated 1_000_000 ms with timeout 30 gives 1_030_000. A
        // timeout of 300 is capped at 120 s, and 0 becomes 1 s.
        long expires = session.push != null ? session.push.expires
                : initiated + Math.min(120L, Math.max(1L,
                info.getInvitation().getTimeout())) * 1000L;
        session.fence = new VivoCallSession(room, user(), token(), expires);
        active = session;
        // Profile loading runs alongside verification. report runs only after both finish,
        // whichever comes last: from the verify result or from the profile callback.
        prepareProfile(session);
        session.verifyTimeout = () -> discard(session, "validation_timeout", false);
        // If verification gives no answer within 2300 ms, the session is discarded without marking
        // the room terminal.
        MAIN.postDelayed(session.verifyTimeout, 2300L);
        // verify returning false means the check could not start. Its result may arrive on another
        // thread, hence the post. The phase guard drops results that arrive after a timeout or
        // after another path has moved the session on.
        if (!CallInvitationStatusVerifier.verify(BaseApp.inst(), room, result ->
                MAIN.post(() -> {
                    if (!current(session)
                            || session.fence.phase != VivoCallSession.Phase.VERIFYING) return;
                    MAIN.removeCallbacks(session.verifyTimeout);
                    // Only an INVALID result marks the room terminal. Any other non-VALID result,
                    // or a room already terminated locally, just discards the session and retires
                    // the invitation.
                    if (result == CallInvitationStatusVerifier.Result.VALID
                            && !CallTerminalStateStore.isTerminated(room)) {
                        session.fence.verified = true;
                        session.fence.phase = VivoCallSession.Phase.RINGING;
                        report(session);
                    } else {
                        discard(session, "invitation_not_valid",
                                result == CallInvitationStatusVerifier.Result.INVALID);
                    }
                })))
            discard(session, "validation_unavailable", false);
        // True once the session exists, even if it is discarded later. Later exits go through
        // discard or fallback, which tell the owner.
        return true;
    }

    private static void report(Session session) {
        // Runs at most once per session (registered), and only after the profile has loaded.
        if (!current(session) || session.profile == null || session.registered) return;
        try {
            CallKitManager.getInstance().register(callback(session));
            // Set right after registering, so release calls updateState and off() even when
            // reporting later fails or throws.
            session.registered = true;
            VoipCall call = new VoipCall();
            call.setCallId(session.fence.room);
            if (session.push != null && !TextUtils.isEmpty(session.push.msgId)) {
                call.setMsgId(session.push.msgId);
            }
            call.setUserName(session.profile.name);
            call.setUserProfile(session.profile.image);
            call.setPackageName(BaseApp.inst().getPackageName());
            call.setActivityName(VivoSystemCallActivity.class.getName());
            call.setVoipCallType(callType(session));
            call.setVoiceAnswerSupported(false);
            call.setShowBannerForIncomingCall(true);
            // Incoming calls use direction 1 with state 4, outgoing calls direction 2 with state
            // 5. The same 5 is sent again when a call becomes ACTIVE.
            call.setDirection(session.incoming ? 1 : 2);
            call.setVoipCallState(session.incoming ? 4 : 5);
            ServerCallBack callback = new ServerCallBack() {
                @Override
                public void onServerConnecting() {
                    log("binding", session);
                }

                @Override
                public void onServerReady() {
                    // serviceReady gates pollAudio. Clearing bindTimeout here stops the 1800 ms
                    // fallback from firing.
                    MAIN.post(() -> {
                        if (!current(session)) return;
                        session.fence.serviceReady = true;
                        if (session.bindTimeout != null) MAIN.removeCallbacks(session.bindTimeout);
                        log("service_ready_display_unconfirmed", session);
                        pollAudio(session);
                    });
                }

                @Override
                public void onServerFail() {
                    MAIN.post(() -> fallback(session, "service_failed"));
                }
            };
            // If onServerReady has not arrived within 1800 ms, the call returns to the app UI.
            session.bindTimeout = () -> fallback(session, "bind_timeout");
            MAIN.postDelayed(session.bindTimeout, 1800L);
            int result = session.incoming
                    ? CallKitManager.getInstance().reportIncomingCall(call, callback)
                    : CallKitManager.getInstance().reportOutgoingCall(call, callback);
            log("reported_result_" + result, session);
            // Any non-zero report result hands the call back to the app.
            if (result != 0) {
                fallback(session, "report_rejected");
                return;
            }
            if (session.incoming) {
                // Fires at the fence expiry and discards the call as terminal if it is still
                // ringing or verifying, or if an accepted answer never completed. The delay is at
                // least 1 ms. Example: expiresAt 30 s away gives 30000 ms, and an expiry already
                // past gives 1.
                session.deadline = () -> {
                    if (active == session
                            && (session.fence.phase == VivoCallSession.Phase.RINGING
                            || session.fence.phase == VivoCallSession.Phase.VERIFYING
                            || "accept".equals(session.pendingAction))) {
                        discard(session, "expired", true);
                    }
                };
                MAIN.postDelayed(session.deadline,
                        Math.max(1L, session.fence.expiresAt - System.currentTimeMillis()));

                // With the app already in the foreground, show the in-app call screen too.
                if (BaseApp.inst().messagePresentation.isForeground()) {
                    // showingApp stops ownsIncoming from claiming the room and stops fallback from
                    // running the app screen a second time.
                    session.showingApp = true;
                    session.fallback.run();
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            fallback(session, "sdk_exception");
        }
    }

    /** True while the system panel is responsible for ringing this room. */
    public static boolean ownsIncoming(String room) {
        // Reads the volatile field directly, so it can be called off the main thread. It is false
        // once the app screen is shown or the call leaves VERIFYING/RINGING.
        Session session = active;
        return current(session) && session.incoming && session.fence.room.equals(room)
                && !session.showingApp
                && (session.fence.phase == VivoCallSession.Phase.VERIFYING
                || session.fence.phase == VivoCallSession.Phase.RINGING);
    }

    /** Ends the session when a push signal terminates its room. */
    public static void onPushSignal(String room, int signalType) {
        // current() is not checked here, so a stale session for the room is also released. Only
        // signal types the fence treats as terminal end it.
        MAIN.post(() -> {
            Session session = active;
            if (session != null && session.fence.room.equals(room)
                    && session.fence.terminalSignalEnds(signalType)) {
                release(session, "push_terminal_" + signalType);
            }
        });
    }

    /** Internal state is mapped to vivo's public call-state enum. */
    static void onCallState(CallingServiceImp owner, String room, String state,
                            SignalingInfo info) {
        MAIN.post(() -> {
            // For an unknown room, a CONNECTED outgoing call placed by this user can be adopted as
            // an already verified ACTIVE session that never expires (Long.MAX_VALUE), but only
            // when no session exists. Its profile callback then calls report, as an outgoing call.
            Session session = active;
            // The room from the signaling info wins. The passed room is used only when info has
            // none.
            String callRoom = !room(info).isEmpty() ? room(info) : room;
            if (session == null || !session.fence.room.equals(callRoom)) {
                if (state.equals("CONNECTED") && info != null
                        && info.getInvitation() != null
                        && owner.systemCallConnected(callRoom)
                        && user().equals(info.getInvitation().getInviterUserID())
                        && enabled(BaseApp.inst()) && supported() && active == null) {
                    session = new Session();
                    session.owner = owner;
                    session.info = info;
                    session.fence = new VivoCallSession(callRoom, user(), token(),
                            Long.MAX_VALUE);
                    session.fence.verified = true;
                    session.fence.phase = VivoCallSession.Phase.ACTIVE;
                    active = session;
                    prepareProfile(session);
                }
                return;
            }
            if (state.equals("ENDING") || state.equals("IDLE") || state.equals("HANDOFF")) {
                // These three states end the session even if it is no longer current.
                release(session, state);
            } else if (state.equals("CONNECTED") && current(session)) {
                session.fence.phase = VivoCallSession.Phase.ACTIVE;
                updateState(session, 5);
                pollAudio(session);
            }
        });
    }

    /** Marks the session as answering once the app takes over the answer. */
    static void answering(String room) {
        // The app has taken over the answer, so a pending activity timeout, background start and
        // answer notification are all stopped. pendingAction returns to "open" so nothing answers
        // again.
        MAIN.post(() -> {
            Session session = active;
            if (!current(session) || !session.fence.room.equals(room)) return;
            cancelForegroundAnswerTimeout(session);
            cancelAnswerStart(session, false);
            clearAnswerNotification(session);
            session.fence.phase = VivoCallSession.Phase.ANSWERING;
            session.pendingAction = "open";
            updateState(session, 11);
        });
    }

    public static void reset() {
        // Runs on the main looper so it cannot interleave with session callbacks. Clearing PUSHES
        // also drops pushes for rooms not yet offered.
        MAIN.post(() -> {
            release(active, "session_reset");
            synchronized (PUSHES) {
                PUSHES.clear();
            }
        });
    }

    public static void onForeground() {
        MAIN.post(() -> {
            Session session = active;
            // A pending accept with no answer attempt in flight is resumed first. Otherwise a
            // verified, ringing incoming call gets the in-app screen, once.
            if (current(session) && "accept".equals(session.pendingAction)
                    && session.answerStart == null
                    && session.foregroundAnswerTimeout == null) {
                requestAnswerForeground(session);
                return;
            }
            if (!current(session) || !session.incoming || !session.fence.verified
                    || session.fence.phase != VivoCallSession.Phase.RINGING
                    || session.showingApp) return;
            session.showingApp = true;
            session.fallback.run();
        });
    }

    /** Opens the call screen for the current session. */
    static void openCurrentCall(Activity activity) {
        // pendingAction is read and then reset to "open" before opening the screen, so reopening
        // later never repeats the accept.
        Session session = active;
        if (!current(session) || !session.fence.verified) return;
        if ("accept".equals(session.pendingAction)) {
            if (!session.owner.canAcceptSystemCall(session.fence.room)) {
                release(session, "answer_no_current_invitation");
                return;
            }
            cancelForegroundAnswerTimeout(session);
            // Passing true stops the foreground service only when no call dialog is running.
            cancelAnswerStart(session, true);
            clearAnswerNotification(session);
            log("answer_activity_resumed", session);
        }
        String action = session.pendingAction;
        session.pendingAction = "open";
        if (session.incoming) {
            IncomingCallRingingService.openCallScreen(activity, session.info, action);
        } else {
            session.owner.openActiveCallScreen();
        }
    }

    static void openPendingAnswer(Activity activity, String nonce) {
        Session session = active;
        // The nonce must equal the one handed to the answer intent or notification.
        // clearAnswerNotification nulls it, so intents from an earlier attempt open nothing.
        if (!current(session) || nonce == null || !nonce.equals(session.answerNonce)
                || !"accept".equals(session.pendingAction)) return;
        if (session.owner.canAcceptSystemCall(session.fence.room)) openCurrentCall(activity);
    }

    private static CallKitCallBack callback(Session session) {
        return new CallKitCallBack() {
            @Override
            public void answerCall(String callId) {
                // The session's own call type is passed, so the type check in answerCallWithType
                // always passes for this path.
                answerCallWithType(callId, callType(session));
            }

            @Override
            public void answerCallWithType(String callId, int answeredType) {
                MAIN.post(() -> {
                    // The answer counts only for the session's media type and only if the fence
                    // accepts the claim for this call id, login and time.
                    if (!current(session) || answeredType != callType(session)
                            || !session.fence.claimAnswer(callId, user(), token(),
                            System.currentTimeMillis())) return;
                    // The push is acknowledged once, on the first user interaction.
                    acknowledgeInteraction(session);
                    session.pendingAction = "accept";
                    updateState(session, 11);
                    log("answer_received", session);
                    requestAnswerForeground(session);
                });
            }

            @Override
            public void rejectCall(String callId) {
                terminate(callId);
            }

            @Override
            public void disconnectCall(String callId) {
                terminate(callId);
            }

            // Only verified sessions react. A running call dialog is hung up, otherwise the
            // invitation is rejected. Marking the room terminal keeps fallback and the expiry
            // deadline from bringing the call back.
            private void terminate(String callId) {
                MAIN.post(() -> {
                    if (!current(session) || !session.fence.room.equals(callId)
                            || !session.fence.verified) return;
                    acknowledgeInteraction(session);
                    if (session.owner.getActiveCallDialogController() != null) {
                        session.owner.getActiveCallDialogController().handleHangup();
                    } else {
                        session.owner.rejectIncomingCall(BaseApp.inst());
                    }
                    CallTerminalStateStore.markTerminal(session.info, "vivo_user_end");
                    release(session, "user_end");
                });
            }

            @Override
            public void mute(String callId, boolean muted) {
                MAIN.post(() -> {
                    if (!current(session) || !session.fence.room.equals(callId)) return;
                    CallDialog controller = session.owner.getActiveCallDialogController();
                    // The toggle happens only when the mic state differs from the request.
                    // Example: muted=true with mic enabled toggles it off, and muted=false with
                    // mic enabled does nothing.
                    if (controller != null && controller.isMicEnabled() == muted) {
                        controller.toggleMicrophone();
                    }
                    pollAudio(session);
                });
            }

            @Override
            public void changeAudioRoute(String callId, int route) {
                MAIN.post(() -> {
                    if (!current(session) || !session.fence.room.equals(callId)) return;
                    CallDialog controller = session.owner.getActiveCallDialogController();
                    // Unknown or zero route values map to null and are ignored. The poll then
                    // reports the actual route back.
                    LiveKitVoiceController.AudioRoute selected = audioRoute(route);
                    if (controller != null && selected != null) {
                        controller.getCallingVm().selectAudioRoute(selected);
                    }
                    pollAudio(session);
                });
            }

            @Override
            public void changeCallType(String callId, int callType) {
                MAIN.post(() -> {
                    if (!current(session) || !session.fence.room.equals(callId)) return;
                    try {
                        // The session's own media type is sent back rather than the requested one.
                        CallKitManager.getInstance().updateCallType(callId, callType(session));
                    } catch (RuntimeException ignored) {
                    }
                });
            }

            @Override
            public void onCallKitEvent(int eventType, Bundle data) {
                MAIN.post(() -> {
                    if (active != session) return;
                    log("event_" + eventType, session);
                    // Event 102 hands the call back to the app as "binder_died". fallback then
                    // reports error code 102 for that reason.
                    if (eventType == 102) {
                        fallback(session, "binder_died");
                    }
                });
            }
        };
    }

    private static void prepareProfile(Session session) {
        // When this user placed the call, the peer is the first invitee. Otherwise it is the
        // inviter, and also when the invitee list is missing or empty.
        boolean inviter = user().equals(session.info.getInvitation().getInviterUserID());
        String peer = inviter && session.info.getInvitation().getInviteeUserIDList() != null
                && !session.info.getInvitation().getInviteeUserIDList().isEmpty()
                ? session.info.getInvitation().getInviteeUserIDList().get(0)
                : session.info.getInvitation().getInviterUserID();
        // The display name prefers the push name. The cancel handle is kept so release can stop a
        // load that is still running.
        session.cancelProfile = VivoCallerProfile.load(peer,
                session.push != null && !TextUtils.isEmpty(session.push.name)
                        ? session.push.name : session.owner.systemCallPeerName(session.info),
                session.owner.systemCallPeerFaceUrl(session.info), profile -> MAIN.post(() -> {
                    if (!current(session)) return;
                    session.profile = profile;
                    if (session.fence.verified) report(session);
                }));
    }

    private static void requestAnswerForeground(Session session) {
        if (!current(session)) return;
        if (!session.owner.canAcceptSystemCall(session.fence.room)) {
            release(session, "answer_no_current_invitation");
            return;
        }
        // Guards against starting a second activity launch while one is still awaited. The nonce
        // is reused across retries.
        if (session.foregroundAnswerTimeout != null) return;
        if (session.answerNonce == null) session.answerNonce = UUID.randomUUID().toString();
        // If the answer activity does not resume in time, answer in the background.
        session.foregroundAnswerTimeout = () -> {
            session.foregroundAnswerTimeout = null;
            if (current(session) && "accept".equals(session.pendingAction)) {
                log("answer_activity_not_observed", session);
                answerInBackground(session);
            }
        };
        // The answer activity must resume within 800 ms. Otherwise the answer is attempted in the
        // background.
        MAIN.postDelayed(session.foregroundAnswerTimeout, 800L);
        log("answer_activity_requested", session);
        try {
            BaseApp.inst().startActivity(VivoSystemCallActivity.answerIntent(BaseApp.inst(),
                    session.answerNonce));
        } catch (RuntimeException ignored) {
            log("answer_activity_start_failed", session);
        }
    }

    private static void cancelForegroundAnswerTimeout(Session session) {
        if (session.foregroundAnswerTimeout != null) {
            MAIN.removeCallbacks(session.foregroundAnswerTimeout);
        }
        session.foregroundAnswerTimeout = null;
    }

    /**
     * Answers through a microphone foreground service; without the microphone
     * permission or when that fails, the user is asked to tap a notification.
     */
    private static void answerInBackground(Session session) {
        if (!session.owner.canAcceptSystemCall(session.fence.room)) {
            release(session, "answer_no_current_invitation");
            return;
        }
        if (ContextCompat.checkSelfPermission(BaseApp.inst(), "android.permission.RECORD_AUDIO")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            log("answer_needs_microphone_permission", session);
            showAnswerNotification(session);
            return;
        }
        // The handle is kept so answering, openCurrentCall or release can cancel the start. The
        // callback nulls it when it runs.
        session.answerStart = CallForegroundService.startForSystemAnswer(BaseApp.inst(),
                session.profile.name, session.profile.faceUrl, started -> {
                    session.answerStart = null;
                    // A session that went stale or a room that was terminated during the start is
                    // released. The foreground service is stopped only if no call dialog is using
                    // it.
                    if (!current(session) || CallTerminalStateStore.isTerminated(session.fence.room)) {
                        if (active == session) {
                            if (session.owner.getActiveCallDialogController() == null) {
                                CallForegroundService.stop(BaseApp.inst());
                            }
                            release(session, "answer_invalidated");
                        }
                        return;
                    }
                    if (!started) {
                        log("answer_foreground_unavailable", session);
                        CallForegroundService.stop(BaseApp.inst());
                        showAnswerNotification(session);
                        return;
                    }
                    log("answer_microphone_foreground_ready", session);
                    // On success pendingAction becomes "open" so onForeground and openCurrentCall
                    // do not accept a second time.
                    if (session.owner.acceptIncomingCallFromSystem(session.fence.room)) {
                        session.pendingAction = "open";
                        log("answer_dispatched_without_activity", session);
                    } else {
                        CallForegroundService.stop(BaseApp.inst());
                        showAnswerNotification(session);
                    }
                });
    }

    private static void showAnswerNotification(Session session) {
        // At most one notification per session, and only while the invitation can still be
        // accepted. Its lifetime is the time left until the fence expiry.
        if (!current(session) || !session.owner.canAcceptSystemCall(session.fence.room)
                || session.answerNotification != null) return;
        if (session.answerNonce == null) session.answerNonce = UUID.randomUUID().toString();
        try {
            session.answerNotification = new VivoAnswerNotification(BaseApp.inst(),
                    session.answerNonce, session.profile.name, session.profile.image,
                    session.fence.expiresAt - System.currentTimeMillis());
            log("answer_requires_notification_tap", session);
        } catch (RuntimeException ignored) {
            log("answer_notification_unavailable", session);
        }
    }

    private static void clearAnswerNotification(Session session) {
        // Nulling the nonce invalidates any earlier answer intent or notification tap.
        session.answerNonce = null;
        if (session.answerNotification != null) {
            session.answerNotification.cancel();
            session.answerNotification = null;
        }
    }

    private static void cancelAnswerStart(Session session, boolean cleanupService) {
        if (session.answerStart == null) return;
        session.answerStart.cancel();
        session.answerStart = null;
        if (cleanupService && session.owner.getActiveCallDialogController() == null) {
            CallForegroundService.stop(BaseApp.inst());
        }
    }

    private static void acknowledgeInteraction(Session session) {
        // Needs a push with a pushId and sends at most one acknowledgement per session.
        if (session.acked || session.push == null || TextUtils.isEmpty(session.push.pushId)) return;
        session.acked = true;
        CallPushAckReporter.reportDisplayed(BaseApp.inst(), session.push.pushId);
    }

    private static void pollAudio(Session session) {
        // Nothing is sent to the panel before onServerReady. The previous poll is removed, so
        // calls from events and the timer never stack.
        if (!current(session) || !session.fence.serviceReady) return;
        if (session.audioPoll != null) MAIN.removeCallbacks(session.audioPoll);
        CallDialog controller = session.owner.getActiveCallDialogController();
        if (controller != null) {
            int route = routeValue(controller.getCurrentAudioRoute());
            int routes = 0;
            // Available routes are OR-ed into a bit mask. Example: bluetooth plus speaker gives
            // 2|8 = 10.
            for (LiveKitVoiceController.AudioRoute option
                    : controller.getCallingVm().availableAudioRoutes()) {
                routes |= routeValue(option);
            }
            boolean muted = !controller.isMicEnabled();
            try {
                // Reports are sent only on change. The -1 and null starting values force the first
                // report.
                if (route != session.lastRoute || routes != session.lastRoutes) {
                    CallKitManager.getInstance().reportCallAudioRouteEvent(session.fence.room, route, routes);
                    session.lastRoute = route;
                    session.lastRoutes = routes;
                }
                if (session.lastMuted == null || session.lastMuted != muted) {
                    CallKitManager.getInstance().reportCallMuteEvent(session.fence.room, muted);
                    session.lastMuted = muted;
                }
            } catch (RuntimeException ignored) {
                log("audio_state_unavailable", session);
            }
        }
        // Every second the poll re-checks current(), so a login change or expiry during a call
        // releases the session.
        session.audioPoll = () -> {
            if (!current(session)) release(session, "identity_changed");
            else pollAudio(session);
        };
        MAIN.postDelayed(session.audioPoll, 1000L);
    }

    /**
     * One bit per route so the values can be combined into the mask sent with each route report.
     */
    private static int routeValue(LiveKitVoiceController.AudioRoute route) {
        switch (route) {
            case BLUETOOTH:
                return 2;
            case EARPIECE:
                return 1;
            case WIRED_HEADSET:
                return 4;
            case SPEAKER:
                return 8;
            default:
                return 0;
        }
    }

    private static LiveKitVoiceController.AudioRoute audioRoute(int value) {
        for (LiveKitVoiceController.AudioRoute route : LiveKitVoiceController.AudioRoute.values()) {
            // Value 0 is excluded, so routes mapped to the default 0 are never selected from a
            // panel request.
            if (routeValue(route) == value && value != 0) return route;
        }
        return null;
    }

    private static void updateState(Session session, int state) {
        // Panel state updates are skipped until the call has been registered.
        if (!session.registered) return;
        try {
            CallKitManager.getInstance().updateCallState(session.fence.room, state);
        } catch (RuntimeException ignored) {
            log("state_unavailable", session);
        }
    }

    private static void fallback(Session session, String reason) {
        if (active != session || session == null) return;
        // Both flags are computed before release, because release ends the fence and clears
        // `active`, after which current() is false.
        boolean withoutRingtone = current(session) && session.incoming
                && session.fence.verified && session.fence.phase == VivoCallSession.Phase.RINGING
                && !session.showingApp;
        boolean retireInvitation = session.incoming
                && session.fence.phase == VivoCallSession.Phase.VERIFYING;
        // Registered sessions report an error code: 102 for "binder_died", 11 for anything else.
        // Disabling the setting reports none.
        if (session.registered && !"setting_disabled".equals(reason)) {
            try {
                CallKitManager.getInstance().reportCallError(session.fence.room,
                        "binder_died".equals(reason) ? 102 : 11, reason);
            } catch (RuntimeException ignored) {
            }
        }
        release(session, reason);
        // The app's own ringing screen replaces the panel only for a verified ringing call not
        // already shown in the app and not terminated.
        if (withoutRingtone && !CallTerminalStateStore.isTerminated(session.fence.room)) {
            session.fallback.run();
        }
        if (retireInvitation) {
            session.owner.retireSystemInvitation(session.fence.room);
        }
    }

    private static void discard(Session session, String reason, boolean terminal) {
        // Unlike fallback, no app screen is shown. The room is marked terminal only when asked,
        // but the invitation is always retired through the owner.
        if (active != session || session == null) return;
        if (terminal) CallTerminalStateStore.markTerminal(session.info, reason);
        release(session, reason);
        session.owner.retireSystemInvitation(session.fence.room);
    }

    private static void release(Session session, String reason) {
        // Safe to call repeatedly: only the active session is released. `active` is cleared first,
        // so callbacks already queued fail current() afterwards.
        if (session == null || active != session) return;
        active = null;
        session.fence.end();
        cancelForegroundAnswerTimeout(session);
        clearAnswerNotification(session);
        cancelAnswerStart(session, true);
        if (session.cancelProfile != null) session.cancelProfile.run();
        // Every delayed Runnable the session may have posted is removed, so none fires after
        // release.
        Runnable[] runnables = {session.deadline, session.bindTimeout,
                session.verifyTimeout, session.audioPoll};
        for (Runnable runnable : runnables) {
            if (runnable != null) MAIN.removeCallbacks(runnable);
        }
        if (session.registered) {
            // State 7 is sent before off(), while the panel link is still open.
            updateState(session, 7);
            try {
                CallKitManager.getInstance().off();
            } catch (RuntimeException ignored) {
            }
        }
        log("released_" + reason, session);
    }

    private static boolean current(Session session) {
        // A session is current only while it is the active one and the fence still accepts the
        // present login and time.
        return session != null && active == session
                && session.fence.current(user(), token(), System.currentTimeMillis());
    }

    private static int callType(Session session) {
        // A "video" media type, in any case, maps to 1. Everything else maps to 0.
        return "video".equalsIgnoreCase(session.info.getInvitation().getMediaType())
                ? 1 : 0;
    }

    private static String room(SignalingInfo info) {
        // Returns "" when any link of the chain is null, and callers treat "" as no room.
        return info != null && info.getInvitation() != null
                && info.getInvitation().getRoomID() != null
                ? info.getInvitation().getRoomID() : "";
    }

    private static String user() {
        // Returns "" when logged out, so comparisons against a stored user fail instead of
        // throwing.
        return BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? value(BaseApp.inst().loginCertificate.userID) : "";
    }

    private static String token() {
        return BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? value(BaseApp.inst().loginCertificate.imToken) : "";
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    private static void log(String event, Session session) {
        Log.i(TAG, "[VIVO_SYSTEM_CALL] " + event);
    }

    /**
     * Push details kept per room until expiry, tagged with the login that recorded them.
     */
    private static final class Push {
        String user;
        String token;
        String msgId;
        String pushId;
        String name;
        long expires;
    }

    /**
     * State for one call, changed on the main looper except where openCurrentCall and
     * openPendingAnswer are called directly.
     */
    private static final class Session {
        CallingServiceImp owner;
        Runnable fallback;
        VivoCallSession fence;
        SignalingInfo info;
        VivoCallerProfile.Profile profile;
        Push push;
        boolean incoming;
        boolean registered;
        boolean acked;
        boolean showingApp;
        /**
         * "open" just shows the call screen. "accept" means the panel answered and the app still
         * has to accept.
         */
        String pendingAction = "open";
        String answerNonce;
        VivoAnswerNotification answerNotification;
        Runnable foregroundAnswerTimeout;
        Runnable cancelProfile;
        Runnable deadline;
        Runnable bindTimeout;
        Runnable verifyTimeout;
        Runnable audioPoll;
        CallForegroundService.ForegroundStart answerStart;
        /**
         * The -1 starting values never match a real route or mask, so the first poll always
         * reports.
         */
        int lastRoute = -1;
        int lastRoutes = -1;
        Boolean lastMuted;
    }
}
