/*
 * Connects the pending end-of-call queue to Android storage, to the OpenIM SDK and to the
 * main-thread handler. get() lazily builds one PendingCallEnds whose journal is a JSON list in
 * private SharedPreferences, and whose sender turns each entry into a custom message with a fixed
 * client message id, posting each send result back to the UI handler. Every public operation
 * changes the queue and then calls schedule(), which re-arms a two-second tick on the UI handler
 * only while entries remain. validEnvelope() screens payloads both when they are retained and when
 * the journal is reloaded.
 */
package io.openim.android.ouicalling.signaling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Android wiring for the pending end-of-call queue.
 */
public final class CallEndDelivery {
    /**
     * Created by get() on first use and shared by every method afterwards.
     */
    private static PendingCallEnds queue;
    /**
     * Each tick pumps without the connecting flag and then re-arms itself through schedule(), so
     * ticks repeat every two seconds until the queue is empty.
     */
    private static final Runnable tick = () -> {
        get().pump(false);
        schedule();
    };

    private CallEndDelivery() {
    }

    /**
     * An empty id while logged out matches no entry, so pump() skips every entry until an account
     * is present.
     */
    private static String user() {
        return BaseApp.inst().loginCertificate == null ?
                "" : BaseApp.inst().loginCertificate.userID;
    }

    private static PendingCallEnds get() {
        if (queue == null) {
            SharedPreferences store = BaseApp.inst()
                    .getSharedPreferences("pending_call_ends_v1", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            queue = new PendingCallEnds(new PendingCallEnds.Store() {
                @Override
                public List<PendingCallEnds.Entry> load() {
                    try {
                        // Entries failing validEnvelope() are dropped before PendingCallEnds
                        // applies its own validity checks.
                        List<PendingCallEnds.Entry> loaded =
                                gson.fromJson(store.getString("entries", "[]"),
                                        new TypeToken<List<PendingCallEnds.Entry>>(){}.getType());
                        if (loaded != null) {
                            loaded.removeIf(e -> e == null ||
                                    !CallEndDelivery.validEnvelope(e.user, e.room, e.peer, e.payload));
                        }
                        return loaded;
                    } catch (RuntimeException ignored) {
                        // Unparseable journal JSON loads as an empty queue instead of throwing out
                        // of get().
                        return Collections.emptyList();
                    }
                }

                @Override
                public void save(List<PendingCallEnds.Entry> entries) {
                    // commit() writes synchronously; a failure is only logged, and the in-memory
                    // queue carries on.
                    if (!store.edit().putString("entries", gson.toJson(entries)).commit())
                        L.w("CallEndDelivery", "pending end journal write failed");
                }
            }, System::currentTimeMillis, CallEndDelivery::user, (entry, result) -> {
                Message message = OpenIMClient.getInstance().messageManager
                        .createCustomMessage(entry.payload, "", "");
                if (message == null) {
                    // A failed message build reports failure synchronously, from inside pump().
                    result.done(false);
                    return;
                }
                // Reusing the entry id as the client message id gives each retry the same message
                // identity, and the creation time is carried over as well.
                message.setClientMsgID(entry.id);
                message.setCreateTime(entry.created);
                OpenIMClient.getInstance().messageManager.sendMessage(new OnMsgSendCallback() {
                            @Override
                            public void onSuccess(Message delivered) {
                                // Results are posted to the UI handler, so the queue's result
                                // callback runs on the main thread rather than on the SDK's
                                // callback thread.
                                Common.UIHandler.post(() -> result.done(true));
                            }

                            @Override
                            public void onProgress(long progress) {
                            }

                            @Override
                            public void onError(int code, String error) {
                                Common.UIHandler.post(() -> result.done(false));
                            }
                        }, message, entry.peer, null, new OfflinePushInfo(), true);
            });
        }
        return queue;
    }

    private static void schedule() {
        // Removing any posted tick first keeps at most one tick waiting on the handler.
        Common.UIHandler.removeCallbacks(tick);
        if (get().hasPending())
            Common.UIHandler.postDelayed(tick, 2_000L);
    }

    /** Retains the end signal; its first attempt waits up to five seconds. */
    public static String retain(String user, String room, String peer, String payload,
                                long firstAttemptAfterMs) {
        // The payload is checked here before the queue's own field checks; the queue also clamps
        // the delay to 0 to 5,000 ms.
        if (!validEnvelope(user, room, peer, payload))
            return null;
        String id = get().retain(user, room, peer, payload, firstAttemptAfterMs);
        schedule();
        return id;
    }

    /** Removes the retained entry with this id. */
    public static void acknowledge(String id) {
        // A null id is ignored, and no tick is rescheduled.
        if (id != null) {
            get().acknowledge(id);
            schedule();
        }
    }

    /** Makes an idle entry due now and pumps the queue. */
    public static void retry(String id) {
        if (id != null) {
            get().retry(id);
            schedule();
        }
    }

    /** Drops the user's retained entries for this room. */
    public static void retireRoom(String user, String room) {
        get().retireRoom(user, room);
        schedule();
    }

    /** Pumps the queue on the main thread, also sending entries not yet due. */
    public static void onConnectionAvailable() {
        Runnable pump = () -> {
            get().pump(true);
            schedule();
        };
        // Already on the main thread the pump runs at once; otherwise it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper())
            pump.run();
        else
            Common.UIHandler.post(pump);
    }

    /**
     * Accepts only a one-to-one call payload: customType 204, the user as actionUserID at both
     * levels, a matching roomID, sessionType 1, and a single invitee, where user and peer are the
     * inviter and invitee in either order. For example, user A, peer B, inviter B and invitees [A]
     * pass. Rooms starting with "auditcall_" in any case are refused, and missing or mistyped
     * fields throw and return false.
     */
    static boolean validEnvelope(String user, String room, String peer, String payload) {
        if (user == null || peer == null || room == null || room.isEmpty() ||
                room.toLowerCase(Locale.ROOT).startsWith("auditcall_") ||
                payload == null || payload.length() > 8192)
            return false;
        try {
            JsonObject envelope = JsonParser.parseString(payload).getAsJsonObject();
            JsonObject data = envelope.getAsJsonObject("data");
            if (envelope.get("customType").getAsInt() != 204 ||
                    !user.equals(envelope.get("actionUserID").getAsString()) ||
                    !user.equals(data.get("actionUserID").getAsString()) ||
                    !room.equals(data.get("roomID").getAsString()) ||
                    data.get("sessionType").getAsInt() != 1 ||
                    data.getAsJsonArray("inviteeUserIDList").size() != 1)
                return false;
            String inviter = data.get("inviterUserID").getAsString();
            String invitee = data.getAsJsonArray("inviteeUserIDList").get(0).getAsString();
            return !user.equals(peer) &&
                    ((inviter.equals(user) && invitee.equals(peer)) ||
                            (inviter.equals(peer) && invitee.equals(user)));
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
