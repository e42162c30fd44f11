package io.openim.android.ouicore.im;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.entity.LiveLocationPresentation;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.entity.RichMediaAttachment;
import io.openim.android.ouicore.entity.RichMediaPayload;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.HasPermissions;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.CardElem;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.NotificationElem;
import io.openim.android.sdk.models.SignalingInfo;
import io.openim.android.sdk.models.SignalingInvitationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Message helpers shared by every module: what a message says in one line (lists, banners,
 * notifications, search), what its custom payload is, how a notification leads back to it, and
 * the sign-in state and sign-out.
 *
 * <p>Content types: 101 text, 102 picture, 103 voice, 104 video, 105 file, 106 text with
 * mentions, 107 merged history, 108 card, 109 location, 110 / 119 / 120 custom, 114 quote,
 * 115 face, 117 advanced text; 1000 to 1999 and 2101 system notices; 2001 business notifications.
 * A custom message carries {"customType": n, "data": {...}} in its custom elem; the types are:
 * 200 to 204 call signals (invite, accept, reject, cancel, hang up), 901 call-history record,
 * 910 to 919 centred hints (914 friend removed), 920 rich media, 930 to 932 live location
 * (start, update, end), 9101 official badge update.
 */
public final class IMUtil {
    private static final String TAG = "IMUtil";
    public static final int BUSINESS_CONTENT_TYPE = 2001;

    public static final int CUSTOM_CALL_INVITE = 200;
    public static final int CUSTOM_CALL_HANGUP = 204;
    public static final int CUSTOM_LOCAL_CALL_HISTORY = 901;
    public static final int CUSTOM_HINT_FIRST = 910;
    public static final int CUSTOM_HINT_LAST = 919;
    public static final int CUSTOM_FRIEND_REMOVED_HINT = 914;
    public static final int CUSTOM_RICH_MEDIA = 920;
    public static final int CUSTOM_LIVE_LOCATION_START = 930;
    public static final int CUSTOM_LIVE_LOCATION_END = 932;
    public static final int CUSTOM_OFFICIAL_BADGE_UPDATE = 9101;

    private static final String READ_CHECKPOINTS = "conversation_read_checkpoints_v1";
    private static final String CALL_PERMISSIONS = "call_permissions_v1";
    private static final long PROMPT_INTERVAL_MS = 800L;
    private static final int PREFIX_COLOR = Color.parseColor("#F44336");

    /** Read checkpoints of the signed-in account: conversation ID to time (ms). */
    private static final Map<String, Long> readCheckpoints = new HashMap<>();
    private static String readCheckpointAccount;
    private static long lastPrompt;

    private IMUtil() {
    }

    /** An SDK callback that only logs a failure; subclasses override what they need. */
    public static class IMCallBack<T> implements OnBase<T> {
        @Override
        public void onError(int code, String error) {
            L.e(TAG, "IM call failed code=" + code + ", error=" + error);
        }

        @Override
        public void onSuccess(T data) {
        }
    }

    // ---- sign-in state ----

    /** Signed in: the app holds the account and the SDK reports it logged in. */
    public static boolean isLogged() {
        BaseApp app = BaseApp.inst();
        if (app == null || app.loginCertificate == null
                || TextUtils.isEmpty(app.loginCertificate.userID)) {
            return false;
        }
        try {
            return OpenIMClient.getInstance().getLoginStatus() == 3;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Signs out and opens target (for example the login screen) in a fresh task. */
    public static void logout(Context context, Class<? extends Activity> target) {
        Context base = context == null ? BaseApp.inst() : context;
        logout(base, new Intent(base, target));
    }

    /** Set by the app: what it undoes on the server for the account that signs out. */
    private static volatile Consumer<Context> signOutTask;

    /**
     * The task runs at each sign-out off the main thread, while the account and its IM token are
     * still known (the app unbinds the device's push token there); it may block on the network.
     */
    public static void setSignOutTask(Consumer<Context> task) {
        signOutTask = task;
    }

    /**
     * Signs out: runs the app's sign-out task, ends the SDK session, forgets the account (cached
     * certificate, its in-memory state, its notifications), then starts target in a fresh task and
     * closes the other screens.
     */
    public static void logout(Context context, Intent target) {
        Context app = BaseApp.inst();
        IMLoginCoordinator.invalidate();
        Consumer<Context> task = signOutTask;
        if (task == null) {
            endSession(context, target);
            return;
        }
        // The sign-out goes on whatever the task answers or throws.
        new Thread(() -> {
            try {
                task.accept(app);
            } catch (RuntimeException e) {
                L.w(TAG, "sign-out task failed: " + e.getMessage());
            }
            new Handler(Looper.getMainLooper()).post(() -> endSession(context, target));
        }, "sign-out").start();
    }

    private static void endSession(Context context, Intent target) {
        Context app = BaseApp.inst();
        AppEndpoints.endAccount();
        Runnable finish = () -> finishLogout(context == null ? app : context, target);
        try {
            OpenIMClient.getInstance().logout(new OnBase<String>() {
                @Override
                public void onError(int code, String error) {
                    L.w(TAG, "SDK logout failed code=" + code + ", error=" + error);
                    finish.run();
                }

                @Override
                public void onSuccess(String data) {
                    finish.run();
                }
            });
        } catch (RuntimeException e) {
            L.w(TAG, "SDK logout failed: " + e.getMessage());
            finish.run();
        }
    }

    private static void finishLogout(Context context, Intent target) {
        BaseApp app = BaseApp.inst();
        if (app == null) return;
        LoginCertificate.clear(app);
        app.setLoginCertificate(null);
        IMEvent.getInstance().onLogout();
        IdentityRetirementManager.getInstance().onLogout();
        HistoryClearManager.getInstance().clearSession();
        DelegatedReadManager.getInstance().clearSession();
        AccountRecoveryCoordinator.getInstance().reset();
        OwnerVisibleUnreadService.getInstance().reset();
        synchronized (readCheckpoints) {
            readCheckpoints.clear();
            readCheckpointAccount = null;
        }
        NotificationUtil.cancelAllMessageNotifications(app);
        if (target == null) return;
        Intent intent = new Intent(target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Context starter = context instanceof Activity && !((Activity) context).isFinishing()
                ? context : app;
        starter.startActivity(intent);
        Stack<Activity> stack = ActivityManager.getActivityStack();
        for (Activity activity : new ArrayList<>(stack)) {
            if (activity != null && !activity.isFinishing()) activity.finish();
        }
    }

    // ---- one-line text ----

    /** What the message says in one line, without the sender. */
    public static CharSequence getMsgParse(Message msg) {
        return getMsgParse(msg, false);
    }

    /**
     * What the message says in one line. With withSender, a group message from someone else is
     * prefixed with the sender's name ("Ann: hello"); notices and hints never are.
     */
    public static CharSequence getMsgParse(Message msg, boolean withSender) {
        if (msg == null) return "";
        String notice = getNotificationDisplayText(msg);
        if (!TextUtils.isEmpty(notice)) return notice;
        CharSequence body;
        try {
            body = contentText(msg);
        } catch (RuntimeException e) {
            L.w(TAG, "message text failed: " + e.getMessage());
            body = bracket(R.string.unsupported_type);
        }
        if (body == null) body = "";
        if (withSender && isGroupMessage(msg) && body.length() > 0 && !isHintCustomMessage(msg)
                && !isLocalCallHistoryCustomMessage(msg) && !TextUtils.equals(msg.getSendID(), selfID())) {
            String sender = firstNonEmpty(msg.getSenderNickname(), msg.getSendID());
            if (!TextUtils.isEmpty(sender)) {
                return new SpannableStringBuilder(sender).append(": ").append(body);
            }
        }
        return body;
    }

    private static CharSequence contentText(Message msg) {
        switch (msg.getContentType()) {
            case 101:
                return msg.getTextElem() == null ? "" : nonNull(msg.getTextElem().getContent());
            case 102:
                return bracket(R.string.picture);
            case 103: {
                long duration = msg.getSoundElem() == null ? 0 : msg.getSoundElem().getDuration();
                return duration > 0 ? bracket(R.string.voice) + " " + duration + "\""
                        : bracket(R.string.voice);
            }
            case 104:
                return bracket(R.string.video);
            case 105: {
                String name = msg.getFileElem() == null ? "" : nonNull(msg.getFileElem().getFileName());
                return join(bracket(R.string.file), name);
            }
            case 106:
                return msg.getAtTextElem() == null ? "" : nonNull(msg.getAtTextElem().getText());
            case 107: {
                String title = msg.getMergeElem() == null ? "" : nonNull(msg.getMergeElem().getTitle());
                return join(bracket(R.string.chat_history2), title);
            }
            case 108:
                return join(bracket(R.string.card), getCardDisplayName(msg));
            case 109: {
                String place = msg.getLocationElem() == null ? ""
                        : nonNull(msg.getLocationElem().getDescription());
                return join(bracket(R.string.location), placeName(place));
            }
            case 114:
                return msg.getQuoteElem() == null ? "" : nonNull(msg.getQuoteElem().getText());
            case 115:
                return bracket(R.string.im_face);
            case 117:
                return msg.getAdvancedTextElem() == null ? ""
                        : nonNull(msg.getAdvancedTextElem().getText());
            case 110:
            case 119:
            case 120:
                return customText(msg);
            default:
                if (msg.getTextElem() != null && !TextUtils.isEmpty(msg.getTextElem().getContent())) {
                    return msg.getTextElem().getContent();
                }
                return bracket(R.string.unsupported_type);
        }
    }

    private static CharSequence customText(Message msg) {
        Integer type = getCustomMessageType(msg);
        Map<String, Object> data = getCustomMessageData(msg);
        if (type != null) {
            if (type >= CUSTOM_CALL_INVITE && type <= CUSTOM_CALL_HANGUP) {
                return bracket(isVideo(data == null ? null : data.get("mediaType"))
                        ? R.string.im_call_video : R.string.im_call_audio);
            }
            if (type == CUSTOM_LOCAL_CALL_HISTORY) {
                boolean video = isVideo(data == null ? null : data.get("type"));
                String detail = callDetail(bool(value(data, "success")), integer(value(data, "failedState")),
                        bool(value(data, "incomingCall")), integer(value(data, "duration")));
                return join(bracket(video ? R.string.im_call_video : R.string.im_call_audio), detail);
            }
            if (isHintCustomType(type)) {
                return firstNonEmpty(string(value(data, "noticeText")), string(value(data, "text")));
            }
            if (type == CUSTOM_RICH_MEDIA) {
                RichMediaPayload payload = getRichMediaPayload(msg);
                if (payload != null && !TextUtils.isEmpty(payload.text)) return payload.text;
                return bracket(R.string.rich_media);
            }
            if (isLiveLocationCustomType(type)) {
                return type == CUSTOM_LIVE_LOCATION_END
                        ? join(bracket(R.string.live_location), text(R.string.live_location_ended))
                        : bracket(R.string.live_location);
            }
            if (type == CUSTOM_OFFICIAL_BADGE_UPDATE) return "";
        }
        if (resolveCardElem(msg) != null) return join(bracket(R.string.card), getCardDisplayName(msg));
        return getCustomMessageDisplayText(msg, bracket(R.string.customize));
    }

    /**
     * The text of a system notice (content types 1000 to 1999 and the recall notice 2101); "" for
     * any other message.
     */
    public static String getNotificationDisplayText(Message msg) {
        if (msg == null) return "";
        int type = msg.getContentType();
        boolean notice = type >= 1000 && type < 2000 || type == 2101;
        if (!notice) return "";
        NotificationElem elem = msg.getNotificationElem();
        JSONObject detail = elem == null ? null : object(elem.getDetail());
        if (type == 1509 || type == 1510) return text(R.string.channel_joined_notification);
        if (type == 2101) {
            String revoker = detail == null ? null : firstNonEmpty(detail.getString("revokerNickname"),
                    detail.getString("revokerUserID"), detail.getString("revokerID"));
            String revokerID = detail == null ? null
                    : firstNonEmpty(detail.getString("revokerUserID"), detail.getString("revokerID"));
            if (!TextUtils.isEmpty(revokerID) && revokerID.equals(selfID())) {
                return text(R.string.im_revoked_by_you);
            }
            return BaseApp.inst().getString(R.string.revoke_tips,
                    firstNonEmpty(revoker, msg.getSenderNickname(), msg.getSendID()));
        }
        String tips = elem == null ? "" : nonNull(elem.getDefaultTips());
        if (!TextUtils.isEmpty(tips)) return tips;
        if (detail != null) {
            String given = firstNonEmpty(detail.getString("text"), detail.getString("tips"),
                    detail.getString("content"));
            if (!TextUtils.isEmpty(given) && !given.trim().startsWith("{")) return given;
            if (type == 1502) {
                // A group-info change that carries the announcement shows the announcement.
                JSONObject group = detail.getJSONObject("group");
                String announcement = group == null ? "" : nonNull(group.getString("notification"));
                if (!TextUtils.isEmpty(announcement)) {
                    return bracket(R.string.group_notice) + " " + announcement;
                }
                JSONObject op = detail.getJSONObject("opUser");
                String who = op == null ? "" : firstNonEmpty(op.getString("nickname"), op.getString("userID"));
                return TextUtils.isEmpty(who) ? text(R.string.im_group_info_changed_anonymous)
                        : BaseApp.inst().getString(R.string.im_group_info_changed, who);
            }
        }
        return text(R.string.im_group_notification);
    }

    /** "[@me] " style prefix for a conversation with an unseen mention or announcement. */
    public static CharSequence getPrefixTag(CharSequence lastMsg, ConversationInfo info) {
        CharSequence message = lastMsg == null ? "" : lastMsg;
        if (info == null) return message;
        String prefix;
        switch (info.getGroupAtType()) {
            case 1:
                prefix = bracket(R.string.a_person_at_you);
                break;
            case 2:
                prefix = bracket(R.string.at_all);
                break;
            case 3:
                prefix = bracket(R.string.at_all_at_me);
                break;
            case 4:
                prefix = bracket(R.string.group_notice);
                break;
            default:
                return message;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
        builder.setSpan(new ForegroundColorSpan(PREFIX_COLOR), 0, prefix.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder.append(' ').append(message);
    }

    /**
     * Gives the message its view state (MsgExpand in ext) if it has none, with the display text of
     * text messages ready for the list.
     */
    public static MsgExpand buildExpandInfo(Message msg) {
        if (msg == null) return null;
        MsgExpand expand = msg.getExt() instanceof MsgExpand ? (MsgExpand) msg.getExt() : new MsgExpand();
        if (expand.sequence == null) {
            String text = null;
            if (msg.getContentType() == 101 && msg.getTextElem() != null) {
                text = msg.getTextElem().getContent();
            } else if (msg.getContentType() == 106 && msg.getAtTextElem() != null) {
                text = msg.getAtTextElem().getText();
            } else if (msg.getContentType() == 114 && msg.getQuoteElem() != null) {
                text = msg.getQuoteElem().getText();
            }
            if (text != null) expand.sequence = new SpannableStringBuilder(text);
        }
        msg.setExt(expand);
        return expand;
    }

    // ---- custom payloads ----

    public static boolean isCustomMessageContentType(int contentType) {
        return contentType == 110 || contentType == 119 || contentType == 120;
    }

    /**
     * The custom envelope ({"customType": n, "data": ...}) as a map: from the custom elem, else
     * from ex. Null for a message that is not custom or carries no JSON object.
     */
    public static Map<String, Object> decodeCustomMessageMap(Message msg) {
        if (msg == null || !isCustomMessageContentType(msg.getContentType())) return null;
        CustomElem elem = msg.getCustomElem();
        JSONObject envelope = elem == null ? null : object(elem.getData());
        if (envelope == null) {
            JSONObject ex = object(msg.getEx());
            if (ex != null && (ex.containsKey("customType") || ex.containsKey("viewType"))) envelope = ex;
        }
        return envelope;
    }

    /** The envelope's customType (or viewType), null when there is none. */
    public static Integer getCustomMessageType(Message msg) {
        Map<String, Object> envelope = decodeCustomMessageMap(msg);
        if (envelope == null) return null;
        Integer type = integerOrNull(envelope.get("customType"));
        if (type == null || type == 0) {
            Integer view = integerOrNull(envelope.get("viewType"));
            if (view != null && view != 0) type = view;
        }
        return type;
    }

    /** The envelope's "data" object (parsed when it is JSON text), null when there is none. */
    public static Map<String, Object> getCustomMessageData(Message msg) {
        Map<String, Object> envelope = decodeCustomMessageMap(msg);
        return envelope == null ? null : object(envelope.get("data"));
    }

    /**
     * A text the custom message gives for itself ("displayText" or "text" of the envelope or its
     * data, or the elem's description); fallback when it gives none. Kinds with their own
     * rendering (calls, live location, badge updates) always give fallback.
     */
    public static String getCustomMessageDisplayText(Message msg, String fallback) {
        Integer type = getCustomMessageType(msg);
        if (type != null && (type >= CUSTOM_CALL_INVITE && type <= CUSTOM_CALL_HANGUP
                || type == CUSTOM_LOCAL_CALL_HISTORY || isLiveLocationCustomType(type)
                || type == CUSTOM_OFFICIAL_BADGE_UPDATE)) {
            return fallback;
        }
        Map<String, Object> envelope = decodeCustomMessageMap(msg);
        Map<String, Object> data = envelope == null ? null : object(envelope.get("data"));
        String text = firstNonEmpty(string(value(envelope, "displayText")), string(value(envelope, "text")),
                string(value(data, "displayText")), string(value(data, "text")),
                isHintCustomType(type) ? string(value(data, "noticeText")) : null,
                msg == null || msg.getCustomElem() == null ? null : msg.getCustomElem().getDescription());
        return TextUtils.isEmpty(text) ? fallback : text;
    }

    public static boolean isSignalingMsg(Message msg) {
        Integer type = getCustomMessageType(msg);
        return type != null && type >= CUSTOM_CALL_INVITE && type <= CUSTOM_CALL_HANGUP;
    }

    public static boolean isLocalCallHistoryCustomType(Integer type) {
        return type != null && type == CUSTOM_LOCAL_CALL_HISTORY;
    }

    public static boolean isLocalCallHistoryCustomMessage(Message msg) {
        return isLocalCallHistoryCustomType(getCustomMessageType(msg));
    }

    public static boolean isHintCustomType(Integer type) {
        return type != null && type >= CUSTOM_HINT_FIRST && type <= CUSTOM_HINT_LAST;
    }

    public static boolean isHintCustomMessage(Message msg) {
        return isHintCustomType(getCustomMessageType(msg));
    }

    public static boolean isTelegramRichMediaCustomType(Integer type) {
        return type != null && type == CUSTOM_RICH_MEDIA;
    }

    public static boolean isTelegramRichMediaCustomMessage(Message msg) {
        return isTelegramRichMediaCustomType(getCustomMessageType(msg));
    }

    public static boolean isLiveLocationCustomType(Integer type) {
        return type != null && type >= CUSTOM_LIVE_LOCATION_START && type <= CUSTOM_LIVE_LOCATION_END;
    }

    public static boolean isLiveLocationCustomMessage(Message msg) {
        return isLiveLocationCustomType(getCustomMessageType(msg));
    }

    public static boolean isOfficialBadgeUpdateCustomMessage(Message msg) {
        Integer type = getCustomMessageType(msg);
        return type != null && type == CUSTOM_OFFICIAL_BADGE_UPDATE;
    }

    /** The text, layout and media of a rich-media message (custom type 920); null otherwise. */
    public static RichMediaPayload getRichMediaPayload(Message msg) {
        if (!isTelegramRichMediaCustomMessage(msg)) return null;
        Map<String, Object> data = getCustomMessageData(msg);
        if (data == null) return null;
        RichMediaPayload payload = new RichMediaPayload();
        payload.text = nonNull(string(data.get("text"))).trim();
        Object layout = data.get("layout");
        if (layout instanceof List) {
            for (Object item : (List<?>) layout) {
                String value = string(item);
                if (!TextUtils.isEmpty(value)) {
                    value = value.trim().toLowerCase(Locale.ROOT);
                    if ("media".equals(value) || "text".equals(value)) payload.layout.add(value);
                }
            }
        }
        Object media = data.get("media");
        if (media instanceof List) {
            for (Object item : (List<?>) media) {
                Map<String, Object> entry = object(item);
                if (entry == null) continue;
                RichMediaAttachment attachment = new RichMediaAttachment();
                attachment.url = firstNonEmpty(string(entry.get("url")), string(entry.get("mediaUrl")));
                if (TextUtils.isEmpty(attachment.url)) continue;
                attachment.type = firstNonEmpty(string(entry.get("type")), string(entry.get("mediaType")),
                        string(entry.get("format")));
                attachment.thumbnail = firstNonEmpty(string(entry.get("thumbnail")),
                        string(entry.get("cover")), string(entry.get("thumb")), attachment.url);
                attachment.width = decimal(entry.get("width"));
                attachment.height = decimal(entry.get("height"));
                attachment.duration = decimal(entry.get("duration"));
                payload.media.add(attachment);
            }
        }
        return payload;
    }

    /**
     * One participant's live-location receipt (custom types 930 to 932); the owner, name and
     * picture default to the message's sender and the timestamp to its send time. Null otherwise.
     */
    public static LiveLocationPayload getLiveLocationPayload(Message msg) {
        Integer type = getCustomMessageType(msg);
        if (!isLiveLocationCustomType(type)) return null;
        Map<String, Object> data = getCustomMessageData(msg);
        if (data == null) data = Collections.emptyMap();
        LiveLocationPayload payload = new LiveLocationPayload();
        payload.customType = type;
        payload.sessionId = firstNonEmpty(string(data.get("sessionId")), string(data.get("sessionID")));
        payload.ownerId = firstNonEmpty(string(data.get("ownerId")), string(data.get("ownerID")),
                msg.getSendID());
        payload.title = string(data.get("title"));
        payload.address = string(data.get("address"));
        payload.latitude = decimal(data.get("latitude"));
        payload.longitude = decimal(data.get("longitude"));
        payload.staticMap = string(data.get("staticMap"));
        payload.ownerName = firstNonEmpty(string(data.get("ownerName")), msg.getSenderNickname());
        payload.ownerFaceUrl = firstNonEmpty(string(data.get("ownerFaceUrl")), msg.getSenderFaceUrl());
        payload.initiator = boolOrNull(data.get("initiator"));
        payload.fixedPoint = boolOrNull(data.get("fixedPoint"));
        payload.approximateMeters = integerOrNull(data.get("approximateMeters"));
        payload.paused = boolOrNull(data.get("paused"));
        payload.startedAt = longOrNull(data.get("startedAt"));
        payload.expiresAt = longOrNull(data.get("expiresAt"));
        payload.timestamp = longOrNull(data.get("timestamp"));
        if (payload.timestamp == null && msg.getSendTime() > 0) payload.timestamp = msg.getSendTime();
        if (TextUtils.isEmpty(payload.ownerName)) payload.ownerName = null;
        if (TextUtils.isEmpty(payload.ownerFaceUrl)) payload.ownerFaceUrl = null;
        return payload;
    }

    /** The participant stopped sharing, or the share ran out. */
    public static boolean isLiveLocationEnded(LiveLocationPayload participant) {
        List<LiveLocationPayload> one = new ArrayList<>();
        one.add(participant);
        return new LiveLocationPresentation(one, null, System.currentTimeMillis())
                .participantEnded(participant);
    }

    /** The whole session is over (its initiator ended it, or nobody shares any more). */
    public static boolean isLiveLocationSessionEnded(List<LiveLocationPayload> participants) {
        if (participants == null || participants.isEmpty()) return false;
        return new LiveLocationPresentation(participants, selfID(), System.currentTimeMillis()).ended;
    }

    /** One word for the participant's state: sharing, paused, no recent update, ended. */
    public static String getLiveLocationStatusText(LiveLocationPayload participant) {
        if (participant == null) return "";
        List<LiveLocationPayload> one = new ArrayList<>();
        one.add(participant);
        LiveLocationPresentation presentation =
                new LiveLocationPresentation(one, null, System.currentTimeMillis());
        if (presentation.participantEnded(participant)) return text(R.string.live_location_ended);
        if (Boolean.TRUE.equals(participant.paused)) return text(R.string.live_location_paused);
        if (presentation.participantStale(participant)) return text(R.string.live_location_stale);
        return text(R.string.live_location_sharing);
    }

    // ---- cards ----

    /**
     * The card a message carries: its card elem, else (for a card that came as JSON, as server
     * search results do) one read from the custom data or ex. Null for a message without a card.
     */
    public static CardElem resolveCardElem(Message msg) {
        if (msg == null) return null;
        if (msg.getCardElem() != null && !TextUtils.isEmpty(msg.getCardElem().getUserID())) {
            return msg.getCardElem();
        }
        List<JSONObject> candidates = new ArrayList<>();
        if (msg.getCustomElem() != null) {
            JSONObject data = object(msg.getCustomElem().getData());
            if (data != null) {
                candidates.add(data);
                JSONObject inner = object(data.get("data"));
                if (inner != null) candidates.add(inner);
            }
        }
        if (msg.getContentType() == 108) {
            JSONObject ex = object(msg.getEx());
            if (ex != null) candidates.add(ex);
            if (msg.getTextElem() != null) {
                JSONObject content = object(msg.getTextElem().getContent());
                if (content != null) candidates.add(content);
            }
        }
        for (JSONObject candidate : candidates) {
            String user = firstNonEmpty(candidate.getString("cardUserID"),
                    msg.getContentType() == 108 ? candidate.getString("userID") : null);
            if (TextUtils.isEmpty(user)) continue;
            CardElem card = new CardElem();
            card.setUserID(user);
            card.setNickname(firstNonEmpty(candidate.getString("nickname"), candidate.getString("cardNickname")));
            card.setFaceURL(firstNonEmpty(candidate.getString("faceURL"), candidate.getString("cardFaceURL")));
            card.setEx(candidate.getString("ex"));
            return card;
        }
        return msg.getCardElem();
    }

    /** The name a card shows: the nickname, else the user ID; "" without a card. */
    public static String getCardDisplayName(Message msg) {
        CardElem card = resolveCardElem(msg);
        return card == null ? "" : firstNonEmpty(card.getNickname(), card.getUserID());
    }

    /** A card message (content type 108) for the user, ready to send. */
    public static Message createCardMessage(String userID, String nickname, String faceURL, String ex) {
        JSONObject card = new JSONObject();
        card.put("userID", nonNull(userID));
        card.put("nickname", nonNull(nickname));
        card.put("faceURL", nonNull(faceURL));
        if (ex != null) card.put("ex", ex);
        Message message = OpenIMClient.getInstance().messageManager
                .createCustomMessage(card.toJSONString(), "", "");
        if (message == null) return null;
        CardElem elem = new CardElem();
        elem.setUserID(userID);
        elem.setNickname(nickname);
        elem.setFaceURL(faceURL);
        elem.setEx(ex);
        message.setCardElem(elem);
        message.setCustomElem(null);
        message.setContentType(108);
        return message;
    }

    // ---- calls ----

    /**
     * A new call invitation from the signed-in user to memberIds: a fresh room, sent now, ringing
     * for up to 60 seconds. One invitee makes a single chat call.
     */
    public static SignalingInfo buildSignalingInfo(boolean isVideoCall, List<String> memberIds) {
        SignalingInvitationInfo invitation = new SignalingInvitationInfo();
        invitation.setInviterUserID(selfID());
        invitation.setInviteeUserIDList(memberIds == null ? new ArrayList<>() : new ArrayList<>(memberIds));
        invitation.setRoomID(UUID.randomUUID().toString().replace("-", ""));
        invitation.setTimeout(60);
        invitation.setMediaType(isVideoCall ? "video" : "audio");
        invitation.setSessionType(memberIds != null && memberIds.size() > 1 ? 3 : 1);
        invitation.setPlatformID(2);
        invitation.setInitiateTime(System.currentTimeMillis());
        invitation.setGroupID("");
        SignalingInfo info = new SignalingInfo();
        info.setUserID(selfID());
        info.setInvitation(invitation);
        return info;
    }

    /**
     * The invitation a call signal (custom types 200 to 204) carries, or null. The signal's data
     * (with its reason and failed state) is kept on the invitation as custom data.
     */
    public static SignalingInfo parseSignalingInfo(Message msg) {
        if (!isSignalingMsg(msg)) return null;
        Map<String, Object> envelope = decodeCustomMessageMap(msg);
        JSONObject data = envelope == null ? null : object(envelope.get("data"));
        for (int depth = 0; depth < 4 && data != null && !looksLikeInvitation(data); depth++) {
            JSONObject inner = object(data.get("data"));
            if (inner == null) break;
            data = inner;
        }
        if (data == null || !looksLikeInvitation(data)) return null;
        try {
            SignalingInvitationInfo invitation =
                    GsonHel.getGson().fromJson(data.toJSONString(), SignalingInvitationInfo.class);
            if (invitation == null) return null;
            JSONObject hints = new JSONObject(data);
            for (String key : new String[]{"reason", "failedState", "busyLine", "duration", "actionUserID"}) {
                if (!hints.containsKey(key) && envelope.containsKey(key)) hints.put(key, envelope.get(key));
            }
            invitation.setCustomData(hints.toJSONString());
            SignalingInfo info = new SignalingInfo();
            info.setUserID(firstNonEmpty(string(envelope.get("actionUserID")), msg.getSendID()));
            info.setInvitation(invitation);
            return info;
        } catch (RuntimeException e) {
            L.w(TAG, "unreadable call signal: " + e.getMessage());
            return null;
        }
    }

    private static boolean looksLikeInvitation(JSONObject data) {
        return !TextUtils.isEmpty(data.getString("roomID"))
                || !TextUtils.isEmpty(data.getString("inviterUserID"))
                || data.get("inviteeUserIDList") != null;
    }

    /** The microphone permission a voice call needs, to check or to ask for. */
    public static CallPermissions buildVoiceCallPermissions(Context context) {
        return new CallPermissions(context, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs onGranted once the microphone may be used; a refusal shows why the call cannot start. */
    public static void requestVoiceCallPermissions(Context context, Runnable onGranted) {
        CallPermissions permissions = buildVoiceCallPermissions(context);
        if (permissions.isAllGranted()) {
            if (onGranted != null) onGranted.run();
            return;
        }
        permissions.request(onGranted, () -> AppNotice.makeText(context,
                R.string.microphone_permission_required, Toast.LENGTH_SHORT).show());
    }

    /**
     * Asks once for the phone state (so a call can pause for a phone call), then runs next whatever
     * the answer; later calls run next at once.
     */
    public static void requestOptionalPhoneStatePermission(Context context, Runnable next) {
        CallPermissions permissions = new CallPermissions(context, Manifest.permission.READ_PHONE_STATE);
        SharedPreferences preferences = context == null ? null
                : context.getApplicationContext().getSharedPreferences(CALL_PERMISSIONS, Context.MODE_PRIVATE);
        if (permissions.isAllGranted() || preferences == null
                || preferences.getBoolean("phone_state_asked", false)) {
            if (next != null) next.run();
            return;
        }
        preferences.edit().putBoolean("phone_state_asked", true).apply();
        permissions.request(next, next);
    }

    /** A set of runtime permissions, checked and asked for through HasPermissions. */
    public static final class CallPermissions {
        private final Context context;
        private final String[] permissions;

        CallPermissions(Context context, String... permissions) {
            this.context = context;
            this.permissions = permissions;
        }

        public boolean isAllGranted() {
            if (context == null) return false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /** Asks; granted runs when all are granted, otherwise refused (either may be null). */
        public void request(Runnable granted, Runnable refused) {
            new HasPermissions(context, permissions).safeGo(new HasPermissions.OnGrantedListener() {
                @Override
                public void onGranted() {
                    if (granted != null) granted.run();
                }

                @Override
                public void onGrantedPart(List<String> grantedPart) {
                    if (refused != null) refused.run();
                }

                @Override
                public void onDeniedPart(List<String> denied, boolean isHasFlagDenied) {
                    if (refused != null) refused.run();
                }
            });
        }
    }

    /** "Incoming voice call" style title of a call-log row. */
    public static String getCallHistoryTitle(CallHistory item) {
        if (item == null) return "";
        return text(item.isIncomingCall() ? R.string.inbound : R.string.outbound)
                + text(isVideo(item.getType()) ? R.string.im_call_video : R.string.im_call_audio);
    }

    /** How the call went ("Duration 01:23", "Cancelled", "Not answered"…); "" if it cannot say. */
    public static String getCallHistoryDetailTextSafe(CallHistory item) {
        if (item == null) return "";
        try {
            return callDetail(item.isSuccess(), item.getFailedState(), item.isIncomingCall(),
                    item.getDuration());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * failedState: 1 cancelled (by the caller), 2 rejected by the other side, 3 rejected here,
     * 4 not answered, 5 busy line; others not connected.
     */
    private static String callDetail(boolean success, int failedState, boolean incoming, int duration) {
        if (success) return text(R.string.call_time) + " " + formatDuration(duration);
        switch (failedState) {
            case 1:
                return text(incoming ? R.string.im_call_cancelled_by_peer : R.string.cancelled);
            case 2:
                return text(R.string.ot_refuses);
            case 3:
                return text(R.string.rejected);
            case 4:
                return text(incoming ? R.string.no_answer_call : R.string.ont_answer_call);
            case 5:
                return text(incoming ? R.string.im_call_missed_busy : R.string.busy_on_call);
            default:
                return text(R.string.im_call_not_connected);
        }
    }

    private static String formatDuration(int seconds) {
        int value = Math.max(0, seconds);
        return value >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60)
                : String.format(Locale.US, "%02d:%02d", value / 60, value % 60);
    }

    // ---- notifications and routes ----

    /**
     * The intent a message notification opens: the app's launcher screen with the route to the
     * message ("aiyu_push") and the message itself ("search_message"), so the app opens that chat
     * at that message once it is ready.
     */
    public static Intent buildPushRouteIntent(String userId, String groupId, Message message) {
        Context app = BaseApp.inst();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MessageNotificationRoute route = MessageNotificationRoute.of(userId, groupId, message);
        if (route != null && route.isValid()) {
            // A new launcher screen even when the app is open, so the route is read.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(MessageNotificationRoute.EXTRA, route.encode());
        }
        if (message != null) {
            try {
                intent.putExtra("search_message", GsonHel.getGson().toJson(message));
            } catch (RuntimeException ignored) {
            }
        }
        return intent;
    }

    /**
     * The conversation ID a notification belongs to: "sg_" and the group for a group, "si_" and
     * the two user IDs in order for a single chat; null when it cannot be told.
     */
    public static String resolvePushConversationID(String userId, String groupId, Message message) {
        String group = !TextUtils.isEmpty(groupId) ? groupId
                : message == null ? null : message.getGroupID();
        if (!TextUtils.isEmpty(group)) return "sg_" + group;
        String self = selfID();
        String peer = !TextUtils.isEmpty(userId) ? userId : message == null ? null : peerOf(message);
        if (TextUtils.isEmpty(self) && message != null) {
            String a = message.getSendID();
            String b = message.getRecvID();
            if (!TextUtils.isEmpty(a) && !TextUtils.isEmpty(b)) return singleConversationID(a, b);
            return null;
        }
        if (TextUtils.isEmpty(peer) || TextUtils.isEmpty(self)) return null;
        return singleConversationID(self, peer);
    }

    private static String singleConversationID(String a, String b) {
        return a.compareTo(b) <= 0 ? "si_" + a + "_" + b : "si_" + b + "_" + a;
    }

    /** The other party of a single-chat message, seen from the signed-in user. */
    static String peerOf(Message message) {
        String self = selfID();
        if (!TextUtils.isEmpty(message.getSendID()) && !TextUtils.equals(message.getSendID(), self)) {
            return message.getSendID();
        }
        if (!TextUtils.isEmpty(message.getRecvID()) && !TextUtils.equals(message.getRecvID(), self)) {
            return message.getRecvID();
        }
        return firstNonEmpty(message.getRecvID(), message.getSendID());
    }

    /**
     * Until when (ms) the signed-in user has read the conversation: the latest message time of
     * the last moment it had nothing unread. 0 when unknown.
     */
    public static long getConversationReadCheckpoint(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) return 0L;
        synchronized (readCheckpoints) {
            loadReadCheckpoints();
            Long value = readCheckpoints.get(conversationID);
            return value == null ? 0L : value;
        }
    }

    /** Records that the conversation is read up to time (ms); the checkpoint only moves forward. */
    public static void recordConversationRead(String conversationID, long time) {
        if (TextUtils.isEmpty(conversationID) || time <= 0) return;
        long millis = time < 1_000_000_000_000L ? time * 1000L : time;
        synchronized (readCheckpoints) {
            loadReadCheckpoints();
            Long current = readCheckpoints.get(conversationID);
            if (current != null && current >= millis) return;
            readCheckpoints.put(conversationID, millis);
            saveReadCheckpoints();
        }
    }

    /**
     * Conversations the SDK reported: those with nothing unread are read up to their latest, and
     * their notices go (they may have been read on another device).
     */
    static void onConversationsChanged(List<ConversationInfo> list) {
        if (list == null) return;
        for (ConversationInfo info : list) {
            if (info != null && info.getUnreadCount() == 0 && info.getLatestMsgSendTime() > 0) {
                recordConversationRead(info.getConversationID(), info.getLatestMsgSendTime());
                NotificationUtil.cancelConversationNotifications(BaseApp.inst(),
                        info.getConversationID());
            }
        }
    }

    private static void loadReadCheckpoints() {
        String account = nonNull(selfID());
        if (account.equals(readCheckpointAccount)) return;
        readCheckpointAccount = account;
        readCheckpoints.clear();
        SharedPreferences preferences = readCheckpointPreferences();
        if (account.isEmpty() || preferences == null) return;
        JSONObject stored = object(preferences.getString(accountKey(account), "{}"));
        if (stored == null) return;
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            if (entry.getValue() instanceof Number) {
                readCheckpoints.put(entry.getKey(), ((Number) entry.getValue()).longValue());
            }
        }
    }

    private static void saveReadCheckpoints() {
        SharedPreferences preferences = readCheckpointPreferences();
        if (TextUtils.isEmpty(readCheckpointAccount) || preferences == null) return;
        preferences.edit().putString(accountKey(readCheckpointAccount), JSON.toJSONString(readCheckpoints))
                .apply();
    }

    private static SharedPreferences readCheckpointPreferences() {
        BaseApp app = BaseApp.inst();
        return app == null ? null : app.getSharedPreferences(READ_CHECKPOINTS, Context.MODE_PRIVATE);
    }

    private static String accountKey(String account) {
        return "account_" + Integer.toHexString(account.hashCode());
    }

    /** Posts the generic "you have a new message" notice under id, opening the app. */
    public static void sendNotice(int id) {
        BaseApp app = BaseApp.inst();
        if (app == null) return;
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) launch = new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent open = PendingIntent.getActivity(app, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = NotificationUtil.builder(NotificationUtil.MSG_NOTIFICATION)
                    .setContentTitle(app.getString(R.string.app_name))
                    .setContentText(app.getString(R.string.a_message_is_received))
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
            NotificationUtil.sendNotify(id, notification);
        } catch (RuntimeException e) {
            L.w(TAG, "notice not posted: " + e.getMessage());
        }
    }

    /**
     * Plays the message tone once, unless the account turned sounds off, the phone is silenced or
     * a tone just played.
     */
    public static void playPrompt() {
        BaseApp app = BaseApp.inst();
        if (app == null) return;
        LoginCertificate certificate = app.loginCertificate;
        if (certificate != null && !certificate.allowBeep) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (IMUtil.class) {
            if (lastPrompt != 0 && now - lastPrompt < PROMPT_INTERVAL_MS) return;
            lastPrompt = now;
        }
        try {
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
            Uri tone = NotificationUtil.messageSoundUri(app);
            Ringtone ringtone = RingtoneManager.getRingtone(app, tone);
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(app,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (ringtone != null) ringtone.play();
        } catch (RuntimeException e) {
            L.w(TAG, "prompt tone failed: " + e.getMessage());
        }
    }

    // ---- business notifications ----

    /**
     * The payload of a business notification (content type 2001, or a custom message wrapping one):
     * the notice detail, else the custom data, else the message as JSON. Null for other messages.
     */
    public static String getBusinessNotificationPayload(Message msg) {
        if (msg == null) return null;
        if (msg.getContentType() == BUSINESS_CONTENT_TYPE) {
            NotificationElem elem = msg.getNotificationElem();
            if (elem != null && !TextUtils.isEmpty(elem.getDetail())) return elem.getDetail();
            if (msg.getCustomElem() != null && !TextUtils.isEmpty(msg.getCustomElem().getData())) {
                return msg.getCustomElem().getData();
            }
            return GsonHel.getGson().toJson(msg);
        }
        if (isCustomMessageContentType(msg.getContentType()) && msg.getCustomElem() != null) {
            JSONObject data = object(msg.getCustomElem().getData());
            if (data != null && data.getIntValue("contentType") == BUSINESS_CONTENT_TYPE
                    && data.containsKey("key")) {
                return msg.getCustomElem().getData();
            }
        }
        return null;
    }

    // ---- small helpers ----

    private static String selfID() {
        BaseApp app = BaseApp.inst();
        return app == null || app.loginCertificate == null ? null : app.loginCertificate.userID;
    }

    private static boolean isGroupMessage(Message msg) {
        return !TextUtils.isEmpty(msg.getGroupID()) || msg.getSessionType() == 2 || msg.getSessionType() == 3;
    }

    private static String text(int resource) {
        return BaseApp.inst().getString(resource);
    }

    private static String bracket(int resource) {
        return "[" + text(resource) + "]";
    }

    private static String join(String label, String detail) {
        return TextUtils.isEmpty(detail) ? label : label + " " + detail;
    }

    /** A location description may be JSON ({"name": …, "addr": …}); its name is shown. */
    private static String placeName(String description) {
        JSONObject json = object(description);
        if (json == null) return description;
        return firstNonEmpty(json.getString("name"), json.getString("title"), json.getString("addr"),
                json.getString("address"));
    }

    private static boolean isVideo(Object mediaType) {
        return mediaType != null && "video".equalsIgnoreCase(String.valueOf(mediaType).trim());
    }

    private static Object value(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    private static String string(Object value) {
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return null;
    }

    private static boolean bool(Object value) {
        Boolean result = boolOrNull(value);
        return result != null && result;
    }

    private static Boolean boolOrNull(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) return true;
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) return false;
        }
        return null;
    }

    private static int integer(Object value) {
        Integer result = integerOrNull(value);
        return result == null ? 0 : result;
    }

    private static Integer integerOrNull(Object value) {
        Long result = longOrNull(value);
        return result == null || result > Integer.MAX_VALUE || result < Integer.MIN_VALUE
                ? null : result.intValue();
    }

    private static Long longOrNull(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? ((Number) value).longValue() : null;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Double decimal(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? number : null;
        }
        if (value instanceof String) {
            try {
                double number = Double.parseDouble(((String) value).trim());
                return Double.isFinite(number) ? number : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A JSON object from an object, map or JSON text; null for anything else. */
    @SuppressWarnings("unchecked")
    private static JSONObject object(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof Map) return new JSONObject((Map<String, Object>) value);
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.startsWith("{")) return null;
            try {
                return JSON.parseObject(text);
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (value != null && !(value instanceof JSONArray) && !(value instanceof Number)
                && !(value instanceof Boolean) && !(value instanceof List)) {
            try {
                return JSON.parseObject(GsonHel.toJson(value));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }
}
