/*
 * Routes incoming push payloads from FCM, vendor notifications and flat data maps into either the
 * call pipeline or the message-notification pipeline. Each entry point parses its payload with
 * PushPayloadParser. Call signals go to IncomingCallRingingService and, through
 * dispatchCallPayload on the UI handler, to the CallingService looked up through ARouter. Ordinary
 * messages become an in-app banner when the app is in the foreground, or a system notification
 * after deduplication. handleFcmPayload filters by AndroidFcmPolicy and then falls through to
 * handleRawPayload for messages, and handleDataMap rebuilds a payload from flat keys before taking
 * that same path. The class keeps no mutable state of its own.
 */
package io.openim.android.demo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.services.AndroidFcmPolicy;
import io.openim.android.demo.services.AndroidFcmRegistration;
import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.ouicalling.IncomingCallRingingService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallPushAckPolicy;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.InAppMessageBannerManager;
import io.openim.android.ouicore.im.MessageNoticeDeduplicator;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MessageNoticeSettings;

import java.util.List;
import java.util.Map;

public final class AndroidPushMessageRouter {

    private static final String TAG = "AndroidPushMessageRouter";
    private static final int NOTICE_NOTIFICATION_ID = 201;
    /**
     * Base delay for the local-fallback visibility check, and each retry waits this times the
     * attempt number. With 5 checks they run at about 120, 240, 480, 840 and 1320 ms after the
     * invite is dispatched.
     */
    private static final long FALLBACK_NOTIFICATION_CHECK_DELAY_MS = 120L;
    private static final int FALLBACK_NOTIFICATION_CHECKS = 5;

    private AndroidPushMessageRouter() {
    }

    /**
     * Returns true only when the payload was handed to a call or message handler. It returns false
     * when the policy rejects the data, parsing yields nothing, the call checks fail, or the
     * ringing service is not started.
     */
    public static boolean handleFcmPayload(Context context, Map<String, String> data, boolean highPriority) {
        String userId = AndroidFcmRegistration.currentUser();
        if (!AndroidFcmPolicy.accepts(
                data,
                userId,
                AndroidFcmRegistration.deviceBrand(),
                System.currentTimeMillis()
        )) return false;
        // normalize returns null when the "payload" entry is missing or does not parse, and a null
        // parse result below then rejects the message.
        String payload = FcmPayloadNormalizer.normalize(data);
        PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
        if (parsed == null) return false;
        if ("call".equals(data.get("kind"))) {
            // Call signals range from invite (200) to hang-up (204).
            if (parsed.signalingInfo == null
                    || parsed.signalingInfo.getInvitation() == null
                    || parsed.customType == null
                    || parsed.customType < IMUtil.CUSTOM_CALL_INVITE
                    || parsed.customType > IMUtil.CUSTOM_CALL_HANGUP
                    || TextUtils.isEmpty(roomId(parsed))) return false;
            // The brand and media-type check runs for every call signal, not only invites, so a
            // rejected media type drops hang-ups and cancels too.
            if (!AndroidFcmPolicy.acceptsCallMedia(
                    AndroidFcmRegistration.deviceBrand(),
                    parsed.customType,
                    parsed.signalingInfo.getInvitation().getMediaType()
            )) return false;
            if (parsed.customType == IMUtil.CUSTOM_CALL_INVITE) {
                // An invite is accepted only if the current user is an invitee, is not also the
                // inviter, and the push still has time left. An expiry equal to the current
                // millisecond already counts as expired.
                List<String> invitees =
                        parsed.signalingInfo.getInvitation().getInviteeUserIDList();
                if (invitees == null
                        || !invitees.contains(userId)
                        || TextUtils.equals(
                                userId,
                                parsed.signalingInfo.getInvitation().getInviterUserID()
                        )
                        || parsed.callPushExpiresAt == null
                        || parsed.callPushExpiresAt <= System.currentTimeMillis()) {
                    return false;
                }
                // Background ringing is only started for high-priority messages.
                if (!highPriority && isAppBackground()) {
                    L.w(TAG, "[FCM_CALL_DEFERRED] downgraded priority; cannot start background ringing");
                    return false;
                }
                // The service result is returned as is, so the FCM caller learns whether ringing
                // was actually requested. The FCM-level expiry from the data map is passed
                // alongside the call push expiry.
                boolean serviceStarted = IncomingCallRingingService.startVerifiedPush(
                        context, parsed.signalingInfo, parsed.title,
                        parsed.callPushId, parsed.callPushAckVersion, parsed.callPushExpiresAt,
                        userId, AndroidFcmPolicy.expiry(data));
                L.i(TAG, "[FCM_CALL_RECEIVED] serviceRequested=" + serviceStarted);
                return serviceStarted;
            }
            // Accept, reject, cancel and hang-up signals go to both the ringing service and the
            // calling service. The ringing service's return value is ignored here and the payload
            // always counts as handled.
            IncomingCallRingingService.handlePushSignal(
                    context,
                    parsed.customType,
                    parsed.signalingInfo,
                    parsed.title,
                    isAppBackground(),
                    parsed.callPushId,
                    parsed.callPushAckVersion,
                    parsed.callPushExpiresAt);
            dispatchCallPayload(parsed);
            return true;
        }
        // Non-call data must carry a message and no signaling. The normalized string is parsed
        // again inside handleRawPayload, which also repeats onPushWake.
        if (parsed.signalingInfo != null || parsed.message == null) return false;
        BackgroundDeliveryCoordinator.onPushWake(context);
        return handleRawPayload(context, payload);
    }

    /**
     * Checks run in a fixed order: badge-only update, silent live location, call signal, then
     * message. It returns false only for a null context, an empty payload or a parse failure, and
     * every other path reports the payload as handled.
     */
    public static boolean handleRawPayload(Context context, String payloadJson) {
        if (context == null || TextUtils.isEmpty(payloadJson)) return false;
        BackgroundDeliveryCoordinator.onPushWake(context);
        L.i(TAG, "[CALL_PUSH_RECEIVED] bytes=" + payloadJson.length());
        PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payloadJson);
        if (parsed == null) {
            L.e(TAG, "[CALL_PAYLOAD_PARSE_FAILED]");
            IMUtil.sendNotice(NOTICE_NOTIFICATION_ID);
            return false;
        }
        // Badge-only updates produce no notification.
        if (parsed.officialBadgeUpdate) {
            return true;
        }
        // Live location payloads are silent.
        if (isSilentLiveLocationPayload(parsed)) return true;
        // A call path needs both signaling info and a custom type. Signaling info without a type
        // falls through to the message handling below.
        if (parsed.signalingInfo != null && parsed.customType != null) {
            boolean background = isAppBackground();
            boolean nativeHandled = IncomingCallRingingService.handlePushSignal(
                    context,
                    parsed.customType,
                    parsed.signalingInfo,
                    parsed.title,
                    background,
                    parsed.callPushId,
                    parsed.callPushAckVersion,
                    parsed.callPushExpiresAt);
            L.i(TAG, "[CALL_PAYLOAD_PARSED] customType=" + parsed.customType
                    + ", roomID=" + roomId(parsed)
                    + ", appBackground=" + background
                    + ", nativeHandled=" + nativeHandled);
            // A background invite already handled natively needs no further dispatch.
            if (parsed.customType == IMUtil.CUSTOM_CALL_INVITE
                    && background
                    && nativeHandled) {
                return true;
            }
            dispatchCallPayload(parsed);
            // A background invite reaching this point was not handled natively. It is dispatched,
            // and the push is acknowledged only once the local incoming-call notification is seen.
            if (parsed.customType == IMUtil.CUSTOM_CALL_INVITE && background) {
                acknowledgeLocalFallbackWhenVisible(context, parsed);
            }
            return true;
        }
        // A payload without a message skips the foreground and dedup checks and still goes to
        // notifyParsedMessage.
        if (parsed.message != null) {
            if (BaseApp.inst() != null && BaseApp.inst().messagePresentation.isForeground()) {
                // In the foreground only the in-app banner is shown, if enabled.
                if (!MessageNoticeSettings.isInAppBannerEnabled(context)) {
                    return true;
                }
                InAppMessageBannerManager.getInstance().show(parsed.message, null);
                return true;
            }
            // Deduplication applies only in the background. A false result means the message was
            // already notified, and that is still reported as handled.
            if (!MessageNoticeDeduplicator.shouldDeliver(parsed.message)) return true;
        }
        PushNotificationHelper.notifyParsedMessage(context, parsed);
        return true;
    }

    /**
     * Records the arrival of a vendor-displayed message notification so the
     * same message is not notified again.
     */
    public static void recordVendorNotificationArrival(Context context,
                                                       String payloadJson) {
        // Wakes background delivery even if parsing fails afterwards.
        if (context != null) BackgroundDeliveryCoordinator.onPushWake(context);
        PushPayloadParser.ParsedPayload parsed =
                PushPayloadParser.parse(payloadJson);
        if (parsed != null && parsed.message != null) {
            // The return value is discarded, because the call is made only so that later
            // shouldDeliver checks see this message as delivered.
            MessageNoticeDeduplicator.shouldDeliver(parsed.message);
        }
    }

    /**
     * Returns true when the message was consumed in the foreground, whether or not a banner was
     * shown. It returns false so the caller keeps the vendor notification when the app is in the
     * background, the payload fails to parse, or it is a call or carries no message.
     */
    public static boolean handleForegroundVendorMessage(
            Context context,
            String payloadJson) {
        if (context == null || TextUtils.isEmpty(payloadJson)
                || BaseApp.inst() == null
                || !BaseApp.inst().messagePresentation.isForeground()) {
            return false;
        }
        PushPayloadParser.ParsedPayload parsed =
                PushPayloadParser.parse(payloadJson);
        if (parsed == null
                || parsed.signalingInfo != null
                || parsed.message == null) {
            return false;
        }
        // The vendor notification is suppressed in the foreground; the in-app
        // banner is shown instead when enabled.
        boolean deliverBanner = MessageNoticeSettings.isInAppBannerEnabled(context);
        if (deliverBanner) {
            InAppMessageBannerManager.getInstance().show(parsed.message, null);
        }
        L.i(TAG, "[MESSAGE_VENDOR_FOREGROUND_SUPPRESSED] deliverBanner=" + deliverBanner);
        return true;
    }

    /**
     * Hands call payloads from vendor notifications to the ringing service and
     * calling service; other payloads are only recorded as arrived.
     */
    public static boolean handleVendorNotificationArrival(
            Context context,
            String payloadJson) {
        if (context == null || TextUtils.isEmpty(payloadJson)) return false;
        BackgroundDeliveryCoordinator.onPushWake(context);
        PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payloadJson);
        // Anything that is not a typed call signal is only recorded for deduplication and reported
        // as not handled.
        if (parsed == null || parsed.signalingInfo == null || parsed.customType == null) {
            recordVendorNotificationArrival(context, payloadJson);
            return false;
        }
        boolean background = isAppBackground();
        boolean nativeHandled = IncomingCallRingingService.handlePushSignal(
                context, parsed.customType, parsed.signalingInfo, parsed.title,
                background, parsed.callPushId, parsed.callPushAckVersion,
                parsed.callPushExpiresAt);
        L.i(TAG, "[CALL_VENDOR_NOTIFICATION_HANDOFF] customType=" + parsed.customType
                + ", roomID=" + roomId(parsed)
                + ", appBackground=" + background
                + ", nativeHandled=" + nativeHandled);
        if (parsed.customType == IMUtil.CUSTOM_CALL_INVITE
                && background && nativeHandled) {
            return true;
        }
        dispatchCallPayload(parsed);
        // After dispatch only invites return true. Accept, reject, cancel and hang-up signals are
        // dispatched but still return false.
        return parsed.customType == IMUtil.CUSTOM_CALL_INVITE;
    }

    /**
     * A non-empty "payload" entry is used as is. Otherwise a JSON payload is assembled from the
     * flat keys customType, data, sendTime and ex. For example, customType "200" and data "{...}"
     * become {"customType":200,"data":{...}}, while a non-numeric customType stays a string. With
     * none of those keys the payload stays empty and handleRawPayload returns false.
     */
    public static boolean handleDataMap(Context context, Map<String, String> data) {
        if (context == null || data == null || data.isEmpty()) return false;
        String payload = data.get("payload");
        if (TextUtils.isEmpty(payload)) {
            JSONObject merged = new JSONObject();
            if (data.containsKey("customType")) {
                try {
                    merged.put("customType", Integer.parseInt(data.get("customType")));
                } catch (Exception e) {
                    merged.put("customType", data.get("customType"));
                }
            }
            if (data.containsKey("data")) merged.put("data", safeObject(data.get("data")));
            if (data.containsKey("sendTime")) merged.put("sendTime", data.get("sendTime"));
            if (data.containsKey("ex")) merged.put("ex", data.get("ex"));
            if (!merged.isEmpty()) payload = merged.toJSONString();
        }
        return handleRawPayload(context, payload);
    }

    public static void openRoute(Context context, String payloadJson) {
        if (context == null) return;
        BackgroundDeliveryCoordinator.onPushWake(context);
        // For an invite, opening the notification first checks whether the call is still live. An
        // INVALID result stops the ringing for that room, and any other result opens the call
        // screen.
        PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payloadJson);
        if (parsed != null
                && parsed.customType != null
                && parsed.customType == IMUtil.CUSTOM_CALL_INVITE
                && parsed.signalingInfo != null) {
            L.i(TAG, "[CALL_VENDOR_NOTIFICATION_OPEN] roomID=" + roomId(parsed));
            String openedRoomId = roomId(parsed);
            boolean checkAsync = CallInvitationStatusVerifier.verify(context, openedRoomId, result -> {
                if (result == CallInvitationStatusVerifier.Result.INVALID) {
                    IncomingCallRingingService.stop(context, openedRoomId, "notification_open_inactive");
                } else {
                    IncomingCallRingingService.openCallScreen(context, parsed.signalingInfo, "open");
                }
            });
            // When verify reports that no async check was started, the call screen opens at once
            // without a status check.
            if (!checkAsync) {
                IncomingCallRingingService.openCallScreen(context, parsed.signalingInfo, "open");
            }
            return;
        }
        // Non-call or unparsable payloads still start the route activity. When parsing failed, the
        // user, group and message are all null.
        context.startActivity(IMUtil.buildPushRouteIntent(
                parsed == null ? null : parsed.userId,
                parsed == null ? null : parsed.groupId,
                parsed == null ? null : parsed.message));
    }

    /**
     * Falls back to the raw string when the value is not a JSON object, so malformed "data" is
     * still forwarded.
     */
    private static Object safeObject(String value) {
        try {
            return JSONObject.parseObject(value);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The service lookup and all validation run later on the UI handler, so a missing service or
     * room ID is only logged. Custom types 200 to 204 map to invite, accept, reject, cancel (with
     * its reason) and hang-up, and any other value is silently ignored.
     */
    public static void dispatchCallPayload(PushPayloadParser.ParsedPayload parsed) {
        Common.UIHandler.post(() -> {
            CallingService service = (CallingService) ARouter.getInstance()
                    .build("/CallingService/CallingServiceImp").navigation();
            if (service == null || parsed == null || parsed.signalingInfo == null
                    || parsed.customType == null) {
                L.e(TAG, "[CALL_DISPATCH_FAILED] missing calling service or payload");
                return;
            }
            if (parsed.signalingInfo.getInvitation() == null
                    || TextUtils.isEmpty(parsed.signalingInfo.getInvitation().getRoomID())) {
                L.e(TAG, "skip invalid call payload customType=" + parsed.customType);
                return;
            }
            L.w(TAG, "dispatchCallPayload customType=" + parsed.customType
                    + ", roomID=" + roomId(parsed)
                    + ", initiateTime=" + parsed.signalingInfo.getInvitation().getInitiateTime()
                    + ", inviter=" + parsed.signalingInfo.getInvitation().getInviterUserID());
            switch (parsed.customType) {
                case 200:
                    service.onReceiveNewInvitation(parsed.signalingInfo);
                    break;
                case 201:
                    service.onInviteeAccepted(parsed.signalingInfo);
                    break;
                case 202:
                    service.onInviteeRejected(parsed.signalingInfo);
                    break;
                case 203:
                    service.onInvitationCancelled(parsed.signalingInfo, parsed.callReason);
                    break;
                case 204:
                    service.onHangup(parsed.signalingInfo);
                    break;
            }
        });
    }

    private static void acknowledgeLocalFallbackWhenVisible(Context context,
                                                            PushPayloadParser.ParsedPayload parsed) {
        // Acknowledgement needs a push ID. A missing ack version or expiry becomes 0 before the
        // policy decides whether to acknowledge.
        if (context == null || parsed == null || TextUtils.isEmpty(parsed.callPushId)) return;
        int ackVersion = parsed.callPushAckVersion == null ? 0 : parsed.callPushAckVersion;
        long expiresAt = parsed.callPushExpiresAt == null ? 0L : parsed.callPushExpiresAt;
        if (!CallPushAckPolicy.shouldAcknowledge(
                ackVersion, parsed.callPushId, expiresAt, System.currentTimeMillis())) {
            return;
        }
        // The application context is captured so that retries posted up to about 1.3 s later do
        // not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        Runnable check = new Runnable() {
            // The counter lives inside this runnable instance, so each invite's check keeps its
            // own count across reposts.
            private int attempt;

            @Override
            public void run() {
                attempt++;
                // The push is reported as displayed only when the ringing service is active for
                // this room and its call notification is actually shown. Otherwise the check
                // retries with growing delays until the fifth attempt.
                boolean visible = IncomingCallRingingService.isActiveFor(roomId(parsed))
                        && isLocalIncomingCallNotificationVisible(appContext);
                if (visible) {
                    CallPushAckReporter.reportDisplayed(appContext, parsed.callPushId);
                    L.i(TAG, "[CALL_LOCAL_FALLBACK_READY] roomID=" + roomId(parsed)
                            + ", callPushID=" + parsed.callPushId);
                } else if (attempt < FALLBACK_NOTIFICATION_CHECKS) {
                    Common.UIHandler.postDelayed(
                            this, FALLBACK_NOTIFICATION_CHECK_DELAY_MS * attempt);
                } else {
                    L.w(TAG, "[CALL_LOCAL_FALLBACK_NOT_VISIBLE] roomID=" + roomId(parsed));
                }
            }
        };
        Common.UIHandler.postDelayed(check, FALLBACK_NOTIFICATION_CHECK_DELAY_MS);
    }

    /**
     * On Android O and later the "incoming_call_v5" channel must exist with at least high
     * importance. It then looks for an active notification with the ringing service's ID and the
     * call category. A RuntimeException while inspecting is logged and counts as not visible.
     */
    private static boolean isLocalIncomingCallNotificationVisible(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        manager.getNotificationChannel("incoming_call_v5");
                if (channel == null
                        || channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                    return false;
                }
            }
            for (StatusBarNotification status :
                    manager.getActiveNotifications()) {
                if (status == null
                        || status.getId() != IncomingCallRingingService.NOTIFICATION_ID) {
                    continue;
                }
                String category = status.getNotification().category;
                if (Notification.CATEGORY_CALL.equals(category)) return true;
            }
        } catch (RuntimeException exception) {
            L.w(TAG, "unable to inspect incoming call notification: "
                    + exception.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * A missing app instance or any Throwable counts as background, so failures lean toward native
     * ringing and dedup rather than in-app handling.
     */
    private static boolean isAppBackground() {
        try {
            return BaseApp.inst() == null
                    || !BaseApp.inst().messagePresentation.isForeground();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns an empty string rather than null, so callers can test it with TextUtils.isEmpty and
     * log it directly.
     */
    private static String roomId(PushPayloadParser.ParsedPayload parsed) {
        return parsed != null
                && parsed.signalingInfo != null
                && parsed.signalingInfo.getInvitation() != null
                && parsed.signalingInfo.getInvitation().getRoomID() != null
                ? parsed.signalingInfo.getInvitation().getRoomID() : "";
    }

    /**
     * Live-location start, end and type 931 are treated as silent and produce no notification.
     */
    private static boolean isSilentLiveLocationPayload(
            PushPayloadParser.ParsedPayload parsed
    ) {
        return parsed != null
                && parsed.customType != null
                && (parsed.customType == IMUtil.CUSTOM_LIVE_LOCATION_START
                || parsed.customType == 931
                || parsed.customType == IMUtil.CUSTOM_LIVE_LOCATION_END);
    }
}
