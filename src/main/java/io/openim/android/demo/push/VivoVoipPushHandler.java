/*
 * Handles one incoming push, claiming it only if it is a VoIP envelope; returning false leaves it
 * for other handlers. A checked envelope is re-serialised through PushPayloadParser, and a wake is
 * reported to BackgroundDeliveryCoordinator. An invite goes to the system-call route when that
 * route is enabled and supported and a pdv push id is present. Otherwise it goes to the ringing
 * service in the background, or to the message router in the foreground. Other call signals go to
 * both the ringing service and the router.
 */
package io.openim.android.demo.push;

import android.content.Context;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.ouicalling.IncomingCallRingingService;
import io.openim.android.ouicalling.VivoSystemCalls;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.L;

/** Routes verified Vivo VoIP pushes into the call coordinator and ringing owner. */
public final class VivoVoipPushHandler {
    /** Returns true when the payload is a Vivo VoIP envelope, whether or not it is accepted. */
    public static boolean handle(Context context, String rawPayload, String pdvPushId) {
        JSONObject envelope = VivoVoipPayload.envelope(rawPayload);
        // An extraData payload without vivoVoIPVersion is not claimed and falls through with
        // false.
        if (envelope == null || !envelope.containsKey("vivoVoIPVersion")) return false;

        // Without an app instance or login certificate the user id is empty, and valid always
        // rejects that.
        String localUserId = BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? "" : BaseApp.inst().loginCertificate.userID;
        if (!VivoVoipPayload.valid(envelope, localUserId, System.currentTimeMillis())) {
            L.w("VivoSystemCall", "[VIVO_PUSH_REJECTED] invalid or stale envelope");
            // A rejected envelope still returns true, so no other handler processes it.
            return true;
        }
        PushPayloadParser.ParsedPayload payload = PushPayloadParser.parse(envelope.toJSONString());
        if (payload == null || payload.signalingInfo == null) return true;
        if (payload.signalingInfo.getInvitation().getSessionType() == 0) {
            payload.signalingInfo.getInvitation().setSessionType(1);
        }
        BackgroundDeliveryCoordinator.onPushWake(context);
        // BaseApp.inst() can be dereferenced here because valid only passes with a non-empty user
        // id, which needs a non-null instance.
        boolean background = !BaseApp.inst().messagePresentation.isForeground();
        if (payload.customType == IMUtil.CUSTOM_CALL_INVITE) {
            // sendTime is in milliseconds and is stored in whole seconds, e.g. 12,345,678 ms
            // becomes 12,345.
            payload.signalingInfo.getInvitation().setInitiateTime(
                    envelope.getLongValue("sendTime") / 1000L);
            if (VivoSystemCalls.enabled(context) && VivoSystemCalls.supported()
                    && pdvPushId != null && !pdvPushId.isEmpty()) {
                // The system-call path records the room, pdv push id, call push id, title and
                // expiry, then returns without starting the ringing service.
                VivoSystemCalls.rememberPush(payload.signalingInfo.getInvitation().getRoomID(),
                        pdvPushId, payload.callPushId, payload.title, payload.callPushExpiresAt);
                AndroidPushMessageRouter.dispatchCallPayload(payload);
                return true;
            }
            if (background) {
                IncomingCallRingingService.startVerifiedPush(context, payload.signalingInfo,
                        payload.title, payload.callPushId, payload.callPushAckVersion,
                        payload.callPushExpiresAt, localUserId, payload.callPushExpiresAt);
            } else {
                AndroidPushMessageRouter.dispatchCallPayload(payload);
            }
        } else {
            // The ringing service is told whether the app is in the background; the router is then
            // given the same signal.
            IncomingCallRingingService.handlePushSignal(context, payload.customType,
                    payload.signalingInfo, payload.title, background);
            AndroidPushMessageRouter.dispatchCallPayload(payload);
        }
        return true;
    }

    private VivoVoipPushHandler() {
    }
}
