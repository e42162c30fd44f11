/*
 * Turns notification clicks into chat navigation by keeping routes in a private SharedPreferences
 * file. For vendor push notifications that carry no route, it pairs them with recently received
 * messages by text similarity. A tap either saves an explicit route through saveChatRoute or
 * saveMessageRoute, which a later consumeChatRoute reads once and clears. Otherwise it goes
 * through openVendorNotification or markSystemVendorNotificationClick, which open a chat at once
 * when a match exists and otherwise poll on the main-thread handler until recordIncomingMessage or
 * a conversation-list query supplies one. Two cached JSON arrays, recent message routes and vendor
 * notifications, are kept newest first and pruned to ten minutes when read for matching. Delayed
 * retries carry a generation number, so bumping the matching static counter makes every earlier
 * scheduled retry return without acting.
 */
package io.openim.android.demo.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MessageNoticeDeduplicator;
import io.openim.android.ouicore.im.MessageNotificationRoute;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.List;
import java.util.Locale;

/**
 * Keeps the chat route of a clicked notification and matches vendor push
 * notifications against recently received messages so a click can open the right chat.
 */
public final class NotificationRouteStore {
    /**
     * Value holder returned by consumeChatRoute. userId or groupId picks the chat and messageJson
     * is the serialized message. When built by consumeChatRoute, the last two fields can be
     * non-null only after saveMessageRoute stored an exact route.
     */
    public static final class ChatRoute {
        public final String userId;
        public final String groupId;
        public final String messageJson;
        public final String conversationId;
        public final String messageRouteJson;

        /**
         * Loose-route constructor that leaves conversationId and messageRouteJson null.
         */
        public ChatRoute(String userId, String groupId, String messageJson) {
            this(userId, groupId, messageJson, null, null);
        }

        public ChatRoute(String userId, String groupId, String messageJson, String conversationId, String messageRouteJson) {
            this.userId = userId;
            this.groupId = groupId;
            this.messageJson = messageJson;
            this.conversationId = conversationId;
            this.messageRouteJson = messageRouteJson;
        }
    }

    private static final String PREFS_NAME = "push_notification_route";
    /**
     * Keys 60 to 65 hold the single pending explicit route. Every save overwrites it, and
     * consumeChatRoute or discardPendingChatRoute removes all six keys together.
     */
    private static final String KEY_USER_ID = "chat_user_id";
    private static final String KEY_GROUP_ID = "chat_group_id";
    private static final String KEY_MESSAGE_JSON = "chat_message_json";
    private static final String KEY_MESSAGE_ROUTE_JSON = "chat_message_route_json";
    private static final String KEY_CONVERSATION_ID = "chat_conversation_id";
    private static final String KEY_ROUTE_ACCOUNT_ID = "chat_route_account_id";

    /**
     * These two keys hold JSON arrays, newest first, of message routes and vendor notifications.
     * KEY_SYSTEM_VENDOR_CLICK_AT holds the wall-clock millis of the last system-tray click and is
     * removed once that click is resolved or abandoned.
     */
    private static final String KEY_RECENT_MESSAGE_ROUTES = "recent_message_routes";
    private static final String KEY_VENDOR_NOTIFICATIONS = "vendor_notifications";
    private static final String KEY_SYSTEM_VENDOR_CLICK_AT = "system_vendor_click_at";

    /**
     * Cached entries live ten minutes (600000 ms), and a system click stays actionable for 30 s.
     * Conversation fallback polling stops 5 s after the click, and vendor clicks retry every 400
     * ms for up to 12 s. A message counts as recent for a system click only within two minutes.
     */
    private static final long CACHE_MAX_AGE_MS = 10 * 60 * 1000L;
    private static final long SYSTEM_VENDOR_CLICK_MAX_AGE_MS = 30 * 1000L;
    private static final long SYSTEM_VENDOR_FALLBACK_TIMEOUT_MS = 5_000L;
    private static final long SYSTEM_VENDOR_INITIAL_RESOLVE_DELAY_MS = 100L;
    private static final long SYSTEM_VENDOR_RETRY_DELAY_MS = 350L;
    private static final long SYSTEM_VENDOR_RECENT_MESSAGE_WINDOW_MS = 2 * 60 * 1000L;
    private static final long VENDOR_ROUTE_RETRY_DELAY_MS = 400L;
    private static final long VENDOR_ROUTE_RETRY_TIMEOUT_MS = 12_000L;
    /**
     * Bounds both arrays when they are pruned and when recordIncomingMessage or
     * recordVendorNotification prepends a new entry.
     */
    private static final int MAX_CACHED_ITEMS = 16;
    /**
     * All delayed retries post here, so their callbacks run on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Best candidate route for a pending system click. It is a static field held only in memory,
     * so a process restart loses it while the stored click time remains.
     */
    private static JSONObject pendingSystemRoute;
    /**
     * A scheduled retry captures the counter's value when posted and returns without acting if it
     * has changed since. Any increment therefore cancels every outstanding retry of that kind.
     */
    private static long vendorRouteResolutionGeneration;
    private static long systemRouteResolutionGeneration;

    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_GROUP_ID = "groupId";
    private static final String FIELD_MESSAGE_JSON = "messageJson";
    private static final String FIELD_MESSAGE_TIME = "messageTime";
    private static final String FIELD_CONVERSATION_ID = "conversationId";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_CREATED_AT = "createdAt";
    private static final String FIELD_NOTIFICATION_ID = "notificationId";
    private static final String FIELD_CLICKED = "clicked";
    private static final String FIELD_ID = "id";
    private static final String FIELD_ROUTE = "route";

    private NotificationRouteStore() {
    }

    /**
     * Saves a loose route without an account binding, so consumeChatRoute later accepts it under
     * any account. Empty arguments remove their key instead of storing an empty string.
     */
    public static void saveChatRoute(Context context, String userId, String groupId, String messageJson) {
        if (context == null) {
            return;
        }
        // Starting the cached login first gives the IM connection time to come up before the chat
        // opens. Pending vendor or system auto-navigation is cancelled so it cannot open a second
        // chat.
        wakeImForNotification();
        cancelPendingAutoNavigation(context);
        // Removing the exact-route keys keeps an older exact route from being paired with this new
        // user or group.
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_MESSAGE_ROUTE_JSON)
                .remove(KEY_ROUTE_ACCOUNT_ID)
                .remove(KEY_CONVERSATION_ID);
        if (TextUtils.isEmpty(userId)) {
            editor.remove(KEY_USER_ID);
        } else {
            editor.putString(KEY_USER_ID, userId);
        }
        if (TextUtils.isEmpty(groupId)) {
            editor.remove(KEY_GROUP_ID);
        } else {
            editor.putString(KEY_GROUP_ID, groupId);
        }
        if (TextUtils.isEmpty(messageJson)) {
            editor.remove(KEY_MESSAGE_JSON);
        } else {
            editor.putString(KEY_MESSAGE_JSON, messageJson);
        }
        editor.apply();
    }

    /**
     * Same as the three-argument overload with no serialized message.
     */
    public static void saveMessageRoute(Context context, MessageNotificationRoute route) {
        saveMessageRoute(context, route, null);
    }

    /**
     * Stores an exact message route bound to the current account; routes without a known account are dropped.
     */
    public static void saveMessageRoute(Context context, MessageNotificationRoute route, String messageJson) {
        // Null or invalid routes are ignored without touching the stored route or any pending
        // navigation.
        if (context == null || route == null || !route.isValid()) {
            return;
        }
        wakeImForNotification();
        cancelPendingAutoNavigation(context);
        // Binding the route to the current account lets consumeChatRoute reject it if a different
        // user is logged in when it is read.
        String accountId = currentAccountId(context);
        if (TextUtils.isEmpty(accountId)) {
            L.w("NotificationRouteStore", "discard notification route without cached account");
            return;
        }
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString(KEY_MESSAGE_ROUTE_JSON, route.toJson())
                .putString(KEY_CONVERSATION_ID, route.conversationID)
                .putString(KEY_ROUTE_ACCOUNT_ID, accountId);
        if (TextUtils.isEmpty(route.groupID)) {
            editor.remove(KEY_GROUP_ID);
        } else {
            editor.putString(KEY_GROUP_ID, route.groupID);
        }
        // When the peer user is empty, the user key is removed, so only groupID can then make
        // consumeChatRoute return a route.
        String peerUserId = route.peerUserID();
        if (TextUtils.isEmpty(peerUserId)) {
            editor.remove(KEY_USER_ID);
        } else {
            editor.putString(KEY_USER_ID, peerUserId);
        }
        if (TextUtils.isEmpty(messageJson)) {
            editor.remove(KEY_MESSAGE_JSON);
        } else {
            editor.putString(KEY_MESSAGE_JSON, messageJson);
        }
        editor.apply();
        L.i("NotificationRouteStore", "saved exact notification route conversation=" + route.conversationID
                + ", clientMsgID=" + route.clientMsgID
                + ", serverMsgID=" + route.serverMsgID
                + ", seq=" + route.seq);
    }

    /**
     * Reads and clears the stored route; a route saved for another account is discarded.
     */
    public static ChatRoute consumeChatRoute(Context context) {
        if (context == null) {
            return null;
        }
        // Reading a route means the user is being taken to a chat, so pending vendor and system
        // retries are cancelled first.
        cancelPendingAutoNavigation(context);
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = preferences.getString(KEY_USER_ID, null);
        String groupId = preferences.getString(KEY_GROUP_ID, null);
        String messageJson = preferences.getString(KEY_MESSAGE_JSON, null);
        String messageRouteJson = preferences.getString(KEY_MESSAGE_ROUTE_JSON, null);
        String conversationId = preferences.getString(KEY_CONVERSATION_ID, null);
        String routeAccountId = preferences.getString(KEY_ROUTE_ACCOUNT_ID, null);
        // All keys are removed before any check, so a route rejected below is still gone and no
        // later call can return it.
        preferences.edit()
                .remove(KEY_USER_ID)
                .remove(KEY_GROUP_ID)
                .remove(KEY_MESSAGE_JSON)
                .remove(KEY_MESSAGE_ROUTE_JSON)
                .remove(KEY_CONVERSATION_ID)
                .remove(KEY_ROUTE_ACCOUNT_ID)
                .apply();
        String currentAccount = currentAccountId(context);
        // A route stored without an account id, as saveChatRoute writes it, passes this check
        // under any current account, including none.
        if (!TextUtils.isEmpty(routeAccountId) && !TextUtils.equals(routeAccountId, currentAccount)) {
            L.w("NotificationRouteStore", "discard notification route for another account");
            return null;
        }
        // A conversation id or message alone is not enough; without a user or group id there is no
        // chat to open.
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(groupId)) {
            return null;
        }
        // The exact route JSON is round-tripped through MessageNotificationRoute. When fromJson
        // yields null, the returned field is null rather than the raw stored text.
        MessageNotificationRoute route = MessageNotificationRoute.fromJson(messageRouteJson);
        return new ChatRoute(userId, groupId, messageJson,
                conversationId, route == null ? null : route.toJson());
    }

    /**
     * Clears the pending explicit route and cancels pending auto-navigation without opening
     * anything.
     */
    public static void discardPendingChatRoute(Context context) {
        if (context == null) {
            return;
        }
        cancelPendingAutoNavigation(context);
        preferences(context).edit()
                .remove(KEY_USER_ID)
                .remove(KEY_GROUP_ID)
                .remove(KEY_MESSAGE_JSON)
                .remove(KEY_MESSAGE_ROUTE_JSON)
                .remove(KEY_CONVERSATION_ID)
                .remove(KEY_ROUTE_ACCOUNT_ID)
                .apply();
    }

    /**
     * The in-memory login certificate wins when it has a userID. Otherwise the cached certificate
     * is read, and null comes back when neither has one.
     */
    private static String currentAccountId(Context context) {
        if (BaseApp.inst().loginCertificate != null
                && !TextUtils.isEmpty(BaseApp.inst().loginCertificate.userID)) {
            return BaseApp.inst().loginCertificate.userID;
        }
        LoginCertificate cache = LoginCertificate.getCache(context.getApplicationContext());
        return cache == null ? null : cache.userID;
    }

    /**
     * Caches a route for an incoming message and links it to any vendor notification with matching text.
     */
    public static synchronized void recordIncomingMessage(Context context, Message message) {
        // Messages the current user sent never become routes, so a vendor notification cannot be
        // paired with the user's own outgoing text.
        if (context == null || message == null || isSelfSent(message)) {
            return;
        }
        // Only payloads with a chat route are cached; any other message leaves both arrays
        // untouched.
        PushPayloadParser.ParsedPayload payload = PushPayloadParser.fromMessage(message);
        if (payload == null || !payload.hasChatRoute()) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject route = new JSONObject();
        route.put(FIELD_USER_ID, payload.userId);
        route.put(FIELD_GROUP_ID, payload.groupId);
        // The full message is stored as Gson JSON. sameMessage compares this string to find
        // duplicates, and launchRoute passes it on as the search_message extra.
        route.put(FIELD_MESSAGE_JSON, GsonHel.getGson().toJson(message));
        route.put(FIELD_NOTIFICATION_ID, resolveNotificationId(message));
        route.put(FIELD_MESSAGE_TIME, message.getSendTime());
        String conversationId = IMUtil.resolvePushConversationID(payload.userId, payload.groupId, message);
        route.put(FIELD_CONVERSATION_ID, conversationId);
        route.put(FIELD_TITLE, payload.title);
        route.put(FIELD_CONTENT, payload.desc);
        // createdAt is the local receipt time that pruning and latestRecentRoute measure age from.
        // messageTime is the send time used to order candidates for a system click.
        route.put(FIELD_CREATED_AT, now);

        SharedPreferences preferences = preferences(context);
        // The new route goes first and older copies of the same message are skipped, so the array
        // stays newest first with one entry per message. With 16 cached routes, the new one plus
        // the 15 newest other entries are kept.
        JSONArray routes = prune(readArray(preferences, KEY_RECENT_MESSAGE_ROUTES), now);
        JSONArray updatedRoutes = new JSONArray();
        updatedRoutes.add(route);
        for (int i = 0; i < routes.size() && updatedRoutes.size() < MAX_CACHED_ITEMS; i++) {
            JSONObject item = routes.getJSONObject(i);
            if (!sameMessage(item, route)) {
                updatedRoutes.add(item);
            }
        }

        // Each vendor notification without a route that scores at least 4 against this message
        // takes this route. If that vendor was already clicked and waiting, the route is kept so
        // the chat opens after saving.
        JSONArray vendors = prune(readArray(preferences, KEY_VENDOR_NOTIFICATIONS), now);
        JSONObject resolved = null;
        for (int i = 0; i < vendors.size(); i++) {
            JSONObject vendor = vendors.getJSONObject(i);
            if (vendor.getJSONObject(FIELD_ROUTE) == null && matches(vendor, route)) {
                vendor.put(FIELD_ROUTE, route);
                suppressMatchedLocalNotification(context, route);
                if (vendor.getBooleanValue(FIELD_CLICKED)) {
                    resolved = route;
                }
            }
        }
        // Both arrays are written before any navigation, so retries and later clicks see the new
        // pairing.
        preferences.edit()
                .putString(KEY_RECENT_MESSAGE_ROUTES, updatedRoutes.toJSONString())
                .putString(KEY_VENDOR_NOTIFICATIONS, vendors.toJSONString())
                .apply();
        // Links this message to its active notification through NotificationUtil, retrying while
        // the app is in background.
        if (!TextUtils.isEmpty(conversationId)) {
            associateVendorNotification(context, conversationId, message.getSendTime(),
                    payload.title, payload.desc, message.getClientMsgID(), message.getServerMsgID());
        }
        // A system-tray click in the last 30 s may be waiting for exactly this message.
        considerPendingSystemNotification(context, route);
        // Bumping the vendor generation stops the retry loop started by openVendorNotification,
        // since this call already opens the chat.
        if (resolved != null) {
            vendorRouteResolutionGeneration++;
            L.i("NotificationRouteStore", "resolved pending vendor notification click");
            launchRoute(context, resolved);
        }
    }

    /**
     * Walks the recent routes. For each one NotificationUtil can tie to an active notification, it
     * cancels that notification when the conversation's read checkpoint already covers the
     * message.
     */
    public static synchronized void reconcileActiveMessageNotifications(Context context) {
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONArray recentRoutes = prune(readArray(preferences(context), KEY_RECENT_MESSAGE_ROUTES), now);
        for (int i = 0; i < recentRoutes.size(); i++) {
            JSONObject route = recentRoutes.getJSONObject(i);
            String conversationId = routeConversationID(route);
            Message message = messageFromRoute(route);
            // Routes without a conversation id or with an unparseable message are skipped, because
            // the lookup needs the message ids.
            if (!TextUtils.isEmpty(conversationId) && message != null
                    && NotificationUtil.associateActiveNotification(context, conversationId,
                    route.getLongValue(FIELD_MESSAGE_TIME), route.getString(FIELD_TITLE),
                    route.getString(FIELD_CONTENT), message.getClientMsgID(), message.getServerMsgID())) {
                clearNotificationIfAlreadyRead(context, conversationId,
                        route.getLongValue(FIELD_MESSAGE_TIME),
                        message.getClientMsgID(), message.getServerMsgID());
            }
        }
    }

    /**
     * Stores a vendor notification as it is shown and pairs it at once with a cached message
     * scoring at least 4, when there is one.
     */
    public static synchronized void recordVendorNotification(Context context, String vendorId,
                                                             String title, String content) {
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        SharedPreferences preferences = preferences(context);
        JSONArray recentRoutes = prune(readArray(preferences, KEY_RECENT_MESSAGE_ROUTES), now);
        JSONArray vendors = prune(readArray(preferences, KEY_VENDOR_NOTIFICATIONS), now);
        // Without a vendor id, the entry is keyed by the hash of normalized title and content, so
        // the same text shown twice maps to one entry.
        String stableId = stableVendorId(vendorId, title, content);
        // An earlier entry with the same id, or the same normalized title and content, is removed
        // so the fresh copy replaces it with clicked reset to false.
        removeVendor(vendors, stableId, title, content);

        JSONObject vendor = new JSONObject();
        vendor.put(FIELD_ID, stableId);
        vendor.put(FIELD_TITLE, title);
        vendor.put(FIELD_CONTENT, content);
        vendor.put(FIELD_CREATED_AT, now);
        vendor.put(FIELD_CLICKED, false);

        JSONObject matchedRoute = findBestRoute(recentRoutes, vendor);
        if (matchedRoute != null) {
            vendor.put(FIELD_ROUTE, matchedRoute);
            // Once paired, the local notification stored for that message is cancelled by id, and
            // the notification is linked to the conversation.
            suppressMatchedLocalNotification(context, matchedRoute);
            Message matchedMessage = messageFromRoute(matchedRoute);
            associateVendorNotification(context, routeConversationID(matchedRoute),
                    matchedRoute.getLongValue(FIELD_MESSAGE_TIME), title, content,
                    matchedMessage == null ? null : matchedMessage.getClientMsgID(),
                    matchedMessage == null ? null : matchedMessage.getServerMsgID());
        }

        // The new entry goes first, followed by up to 15 older ones.
        JSONArray updatedVendors = new JSONArray();
        updatedVendors.add(vendor);
        for (int i = 0; i < vendors.size() && updatedVendors.size() < MAX_CACHED_ITEMS; i++) {
            updatedVendors.add(vendors.getJSONObject(i));
        }
        preferences.edit()
                .putString(KEY_VENDOR_NOTIFICATIONS, updatedVendors.toJSONString())
                .apply();
    }

    /**
     * Handles a tap on a vendor notification. It returns true after opening a matched chat, or
     * false after marking the entry clicked and scheduling retries.
     */
    public static synchronized boolean openVendorNotification(Context context, String vendorId,
                                                              String title, String content) {
        if (context == null) {
            return false;
        }
        // A vendor click supersedes any pending system-tray click.
        clearPendingSystemNotification(context);
        long now = System.currentTimeMillis();
        SharedPreferences preferences = preferences(context);
        JSONArray recentRoutes = prune(readArray(preferences, KEY_RECENT_MESSAGE_ROUTES), now);
        JSONArray vendors = prune(readArray(preferences, KEY_VENDOR_NOTIFICATIONS), now);
        String stableId = stableVendorId(vendorId, title, content);
        // A notification never recorded is created at the head of the array, so the pending click
        // is kept in storage for recordIncomingMessage to resolve.
        JSONObject vendor = findVendor(vendors, stableId, title, content);
        if (vendor == null) {
            vendor = new JSONObject();
            vendor.put(FIELD_ID, stableId);
            vendor.put(FIELD_TITLE, title);
            vendor.put(FIELD_CONTENT, content);
            vendor.put(FIELD_CREATED_AT, now);
            vendors.add(0, vendor);
        }

        // A pairing made earlier by recordVendorNotification or recordIncomingMessage is reused;
        // otherwise matching is tried again against the current cache.
        JSONObject route = vendor.getJSONObject(FIELD_ROUTE);
        if (route == null) {
            route = findBestRoute(recentRoutes, vendor);
            if (route != null) {
                vendor.put(FIELD_ROUTE, route);
            }
        }
        if (route != null) {
            // Bumping the generation cancels any retry loop left from an earlier click before
            // navigating.
            vendorRouteResolutionGeneration++;
            suppressMatchedLocalNotification(context, route);
            preferences.edit()
                    .putString(KEY_VENDOR_NOTIFICATIONS, vendors.toJSONString())
                    .apply();
            launchRoute(context, route);
            return true;
        }
        // The clicked flag lets recordIncomingMessage open the chat as soon as the matching
        // message arrives, in parallel with the polling loop below. Whichever pairs the route
        // first launches it, and the other no longer acts, since the route is then stored on the
        // vendor.
        vendor.put(FIELD_CLICKED, true);
        preferences.edit()
                .putString(KEY_VENDOR_NOTIFICATIONS, vendors.toJSONString())
                .apply();
        // The retry keeps the stable id and the original start time, so the 12 s limit counts from
        // the click, not from each retry.
        long generation = ++vendorRouteResolutionGeneration;
        long startedAt = System.currentTimeMillis();
        // Delayed work holds only the application context, not the caller's context.
        Context appContext = context.getApplicationContext();
        MAIN_HANDLER.postDelayed(() -> resolvePendingVendorNotification(appContext, stableId,
                title, content, generation, startedAt), VENDOR_ROUTE_RETRY_DELAY_MS);
        L.w("NotificationRouteStore", "vendor notification route pending message sync");
        return false;
    }

    private static synchronized void resolvePendingVendorNotification(Context context, String vendorId,
                                                                      String title, String content,
                                                                      long generation, long startedAt) {
        // A newer click, a resolved route or a saved explicit route has changed the generation, so
        // this retry is stale.
        if (generation != vendorRouteResolutionGeneration) {
            return;
        }
        long now = System.currentTimeMillis();
        SharedPreferences preferences = preferences(context);
        JSONArray recentRoutes = prune(readArray(preferences, KEY_RECENT_MESSAGE_ROUTES), now);
        JSONArray vendors = prune(readArray(preferences, KEY_VENDOR_NOTIFICATIONS), now);
        // The vendor entry can be gone if it aged out of the ten-minute cache. Then the route
        // stays null and only the timeout ends the loop.
        JSONObject vendor = findVendor(vendors, vendorId, title, content);
        JSONObject route = vendor == null ? null : vendor.getJSONObject(FIELD_ROUTE);
        if (route == null && vendor != null) {
            route = findBestRoute(recentRoutes, vendor);
            if (route != null) {
                vendor.put(FIELD_ROUTE, route);
            }
        }
        if (route != null) {
            vendorRouteResolutionGeneration++;
            suppressMatchedLocalNotification(context, route);
            preferences.edit()
                    .putString(KEY_VENDOR_NOTIFICATIONS, vendors.toJSONString())
                    .apply();
            L.i("NotificationRouteStore", "resolved vendor notification after message sync");
            launchRoute(context, route);
            return;
        }
        // A click at time t retries at about t+400, t+800 and so on. The first check at or after
        // t+12000 ms gives up and clears every clicked flag, so a late message no longer opens a
        // chat.
        if (now - startedAt >= VENDOR_ROUTE_RETRY_TIMEOUT_MS) {
            vendorRouteResolutionGeneration++;
            clearClickedVendorRoutes(context);
            L.w("NotificationRouteStore", "vendor notification had no matching OpenIM message after sync timeout");
            return;
        }
        // Re-posting with the same generation keeps the loop cancellable by the same counter.
        MAIN_HANDLER.postDelayed(() -> resolvePendingVendorNotification(context, vendorId,
                title, content, generation, startedAt), VENDOR_ROUTE_RETRY_DELAY_MS);
    }

    /**
     * Handles a system-tray vendor click, which supplies no id or text, by choosing the newest
     * plausible chat instead.
     */
    public static synchronized void markSystemVendorNotificationClick(Context context) {
        if (context == null) {
            return;
        }
        wakeImForNotification();
        Context appContext = context.getApplicationContext();
        // Clicked vendor entries are reset so an arriving message is not also launched through the
        // vendor path.
        clearClickedVendorRoutes(appContext);
        long now = System.currentTimeMillis();
        SharedPreferences preferences = preferences(appContext);
        // The stored click time gates considerPendingSystemNotification and the resolver for 30 s.
        preferences.edit()
                .putLong(KEY_SYSTEM_VENDOR_CLICK_AT, now)
                .apply();
        // Seeds the candidate with the newest cached route received in the last two minutes; it
        // may be null.
        pendingSystemRoute = latestRecentRoute(preferences, now);
        long generation = ++systemRouteResolutionGeneration;
        L.i("NotificationRouteStore", "system vendor notification click pending message sync");
        // The short first delay leaves room for messages arriving right after the click to replace
        // the candidate.
        MAIN_HANDLER.postDelayed(() -> resolvePendingSystemNotification(appContext, generation),
                SYSTEM_VENDOR_INITIAL_RESOLVE_DELAY_MS);
    }

    /**
     * Logs in with the cached user when a notification is opened while IM is not logged in.
     */
    private static void wakeImForNotification() {
        // Any Throwable from the lookup or the login is logged and swallowed, so notification
        // handling continues.
        try {
            UserLogic userLogic = Easy.find(UserLogic.class);
            // Only a cached user is logged in. connectStatus is set to CONNECTING first so its
            // observers see the attempt.
            if (!IMUtil.isLogged() && userLogic != null && userLogic.isCacheUser()) {
                userLogic.connectStatus.setValue(UserLogic.ConnectStatus.CONNECTING);
                userLogic.loginCacheUser(null);
            }
        } catch (Throwable t) {
            L.w("NotificationRouteStore", "wake IM from notification failed: " + t.getMessage());
        }
    }

    /**
     * Returns the first pruned route, which is the newest, that is at most two minutes old and
     * names a user or group. With now = 500000, a route created at 350000 (150 s old) is skipped.
     */
    private static JSONObject latestRecentRoute(SharedPreferences preferences, long now) {
        JSONArray recentRoutes = prune(readArray(preferences, KEY_RECENT_MESSAGE_ROUTES), now);
        for (int i = 0; i < recentRoutes.size(); i++) {
            JSONObject route = recentRoutes.getJSONObject(i);
            if (route == null || now - route.getLongValue(FIELD_CREATED_AT) > SYSTEM_VENDOR_RECENT_MESSAGE_WINDOW_MS) {
                continue;
            }
            if (!TextUtils.isEmpty(route.getString(FIELD_USER_ID))
                    || !TextUtils.isEmpty(route.getString(FIELD_GROUP_ID))) {
                return route;
            }
        }
        return null;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Runs for each cached incoming message and does nothing unless a system click happened within
     * the last 30 s.
     */
    private static void considerPendingSystemNotification(Context context, JSONObject route) {
        long clickedAt = preferences(context).getLong(KEY_SYSTEM_VENDOR_CLICK_AT, 0L);
        long now = System.currentTimeMillis();
        if (clickedAt <= 0L || now - clickedAt > SYSTEM_VENDOR_CLICK_MAX_AGE_MS) {
            return;
        }
        // The candidate with the later or equal send time wins, so the newest message at click
        // time is opened, and on a tie the later arrival replaces the earlier.
        if (pendingSystemRoute == null || route.getLongValue(FIELD_MESSAGE_TIME)
                >= pendingSystemRoute.getLongValue(FIELD_MESSAGE_TIME)) {
            pendingSystemRoute = route;
        }
        Context appContext = context.getApplicationContext();
        // A fresh generation restarts the 350 ms wait on every message, so a burst of messages
        // ends in one resolve after the last of them.
        long generation = ++systemRouteResolutionGeneration;
        MAIN_HANDLER.postDelayed(() -> resolvePendingSystemNotification(appContext, generation),
                SYSTEM_VENDOR_RETRY_DELAY_MS);
    }

    private static synchronized void resolvePendingSystemNotification(Context context, long generation) {
        if (generation != systemRouteResolutionGeneration) {
            return;
        }
        long clickedAt = preferences(context).getLong(KEY_SYSTEM_VENDOR_CLICK_AT, 0L);
        long now = System.currentTimeMillis();
        // More than 30 s after the click, or once the click time was cleared, the attempt ends
        // without navigation.
        if (clickedAt <= 0L || now - clickedAt > SYSTEM_VENDOR_CLICK_MAX_AGE_MS) {
            clearPendingSystemNotification(context);
            return;
        }
        // Keep a reference, clearing below resets the pending route
        JSONObject route = pendingSystemRoute;
        // With no cached candidate, the conversation list is asked for the newest unread
        // conversation instead.
        if (route == null) {
            queryLatestUnreadConversationRoute(context, generation, clickedAt);
            return;
        }
        // Clearing also bumps the generation, stopping any other scheduled resolve for this click.
        clearPendingSystemNotification(context);
        L.i("NotificationRouteStore", "resolved system vendor notification click");
        launchRoute(context, route);
    }

    /**
     * Asks the SDK for conversations with arguments 0 and 100. It picks the unread, not self-sent
     * conversation whose latest message is newest and no older than two minutes before the click.
     * With clickedAt = 1000000, only latest send times at or above 880000 qualify.
     */
    private static void queryLatestUnreadConversationRoute(Context context, long generation, long clickedAt) {
        OpenIMClient.getInstance().conversationManager.getConversationListSplit(
                new OnBase<List<ConversationInfo>>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        // An SDK error is treated like no match, so the fallback keeps retrying
                        // until its timeout.
                        completeConversationFallback(context, generation, clickedAt, null);
                    }

                    @Override
                    public void onSuccess(List<ConversationInfo> data) {
                        ConversationInfo selected = null;
                        if (data != null) {
                            for (ConversationInfo conversation : data) {
                                if (conversation == null
                                        || (TextUtils.isEmpty(conversation.getUserID())
                                        && TextUtils.isEmpty(conversation.getGroupID()))
                                        || conversation.getUnreadCount() <= 0
                                        || conversation.getLatestMsgSendTime()
                                        < clickedAt - SYSTEM_VENDOR_RECENT_MESSAGE_WINDOW_MS
                                        || isSelfSentConversation(conversation)) {
                                    continue;
                                }
                                if (selected == null
                                        || conversation.getLatestMsgSendTime()
                                        > selected.getLatestMsgSendTime()) {
                                    selected = conversation;
                                }
                            }
                        }
                        completeConversationFallback(context, generation, clickedAt,
                                buildConversationRoute(selected));
                    }
                }, 0L, 100L);
    }

    private static synchronized void completeConversationFallback(Context context,
                                                                 long generation,
                                                                 long clickedAt,
                                                                 JSONObject route) {
        // Drops answers that arrive after the click was resolved, cleared or superseded.
        if (generation != systemRouteResolutionGeneration) {
            return;
        }
        if (route == null) {
            // Polls every 350 ms while under 5 s since the click. A click at t that keeps finding
            // nothing is abandoned on the first empty answer at or after t+5000.
            if (System.currentTimeMillis() - clickedAt < SYSTEM_VENDOR_FALLBACK_TIMEOUT_MS) {
                MAIN_HANDLER.postDelayed(() -> queryLatestUnreadConversationRoute(context,
                                generation, clickedAt), SYSTEM_VENDOR_RETRY_DELAY_MS);
                return;
            }
            clearPendingSystemNotification(context);
            L.w("NotificationRouteStore", "system vendor notification click had no recent unread conversation");
            return;
        }
        clearPendingSystemNotification(context);
        L.i("NotificationRouteStore", "resolved system vendor click from latest conversation");
        launchRoute(context, route);
    }

    /**
     * A conversation counts as self-sent when its latest message JSON has a sendID equal to the
     * logged-in user. A missing login, empty text or a parse failure all count as not self-sent.
     */
    private static boolean isSelfSentConversation(ConversationInfo conversation) {
        if (conversation == null || TextUtils.isEmpty(conversation.getLatestMsg())) {
            return false;
        }
        try {
            JSONObject latestMessage = JSON.parseObject(conversation.getLatestMsg());
            String currentUserId = BaseApp.inst().loginCertificate == null
                    ? null
                    : BaseApp.inst().loginCertificate.userID;
            return !TextUtils.isEmpty(currentUserId)
                    && TextUtils.equals(currentUserId, latestMessage.getString("sendID"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a route in the cached shape but without createdAt, title or content. It is only
     * passed to launchRoute, never stored.
     */
    private static JSONObject buildConversationRoute(ConversationInfo conversation) {
        if (conversation == null) {
            return null;
        }
        JSONObject route = new JSONObject();
        route.put(FIELD_USER_ID, conversation.getUserID());
        route.put(FIELD_GROUP_ID, conversation.getGroupID());
        route.put(FIELD_MESSAGE_JSON, conversation.getLatestMsg());
        route.put(FIELD_MESSAGE_TIME, conversation.getLatestMsgSendTime());
        route.put(FIELD_CONVERSATION_ID, conversation.getConversationID());
        return route;
    }

    /**
     * Removing the click time, dropping the candidate and bumping the generation together end
     * every path of a system click.
     */
    private static void clearPendingSystemNotification(Context context) {
        preferences(context).edit().remove(KEY_SYSTEM_VENDOR_CLICK_AT).apply();
        pendingSystemRoute = null;
        systemRouteResolutionGeneration++;
    }

    /**
     * Both counters are bumped even when context is null, so scheduled retries stop regardless.
     * Stored click flags and the click time are cleared only when there is a context.
     */
    private static synchronized void cancelPendingAutoNavigation(Context context) {
        vendorRouteResolutionGeneration++;
        systemRouteResolutionGeneration++;
        pendingSystemRoute = null;
        if (context == null) {
            return;
        }
        clearClickedVendorRoutes(context);
        preferences(context).edit().remove(KEY_SYSTEM_VENDOR_CLICK_AT).apply();
    }

    /**
     * Reads the array without pruning, so expired entries stay untouched. Storage is rewritten
     * only if some flag actually changed.
     */
    private static void clearClickedVendorRoutes(Context context) {
        SharedPreferences preferences = preferences(context);
        JSONArray vendors = readArray(preferences, KEY_VENDOR_NOTIFICATIONS);
        boolean changed = false;
        for (int i = 0; i < vendors.size(); i++) {
            JSONObject vendor = vendors.getJSONObject(i);
            if (vendor != null && vendor.getBooleanValue(FIELD_CLICKED)) {
                vendor.put(FIELD_CLICKED, false);
                changed = true;
            }
        }
        if (changed) {
            preferences.edit().putString(KEY_VENDOR_NOTIFICATIONS, vendors.toJSONString()).apply();
        }
    }

    /**
     * Missing, empty or unparseable values all read as a new empty array, so callers never get
     * null.
     */
    private static JSONArray readArray(SharedPreferences preferences, String key) {
        String value = preferences.getString(key, null);
        if (TextUtils.isEmpty(value)) {
            return new JSONArray();
        }
        try {
            JSONArray array = JSON.parseArray(value);
            return array == null ? new JSONArray() : array;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Keeps, in order, entries whose createdAt is at most ten minutes old, up to 16 of them; an
     * entry without createdAt reads as 0 and is dropped. With now = 1000000, createdAt 400000
     * (exactly 600000 ms old) is kept and 399999 is dropped.
     */
    private static JSONArray prune(JSONArray source, long now) {
        JSONArray target = new JSONArray();
        if (source == null) {
            return target;
        }
        for (int i = 0; i < source.size() && target.size() < MAX_CACHED_ITEMS; i++) {
            JSONObject item = source.getJSONObject(i);
            if (item != null && now - item.getLongValue(FIELD_CREATED_AT) <= CACHE_MAX_AGE_MS) {
                target.add(item);
            }
        }
        return target;
    }

    /**
     * Strict greater-than keeps the first of equally scored routes, which in a newest-first array
     * is the newest. A best score below 4 returns no route.
     */
    private static JSONObject findBestRoute(JSONArray routes, JSONObject vendor) {
        JSONObject best = null;
        int bestScore = 0;
        for (int i = 0; i < routes.size(); i++) {
            JSONObject candidate = routes.getJSONObject(i);
            int score = matchScore(vendor, candidate);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return bestScore >= 4 ? best : null;
    }

    private static boolean matches(JSONObject vendor, JSONObject route) {
        return matchScore(vendor, route) >= 4;
    }

    /**
     * Equal normalized content scores 8 and containment 5; equal title scores 3 and containment 1.
     * Empty text on either side adds nothing, so contains("") never matches everything. With the
     * threshold of 4, a title alone (at most 3) never matches; content "hi" inside "hi there" plus
     * an equal title gives 5 + 3 = 8.
     */
    private static int matchScore(JSONObject vendor, JSONObject route) {
        String vendorContent = normalize(vendor.getString(FIELD_CONTENT));
        String routeContent = normalize(route.getString(FIELD_CONTENT));
        String vendorTitle = normalize(vendor.getString(FIELD_TITLE));
        String routeTitle = normalize(route.getString(FIELD_TITLE));
        int score = 0;
        if (!TextUtils.isEmpty(vendorContent) && !TextUtils.isEmpty(routeContent)) {
            if (TextUtils.equals(vendorContent, routeContent)) {
                score += 8;
            } else if (vendorContent.contains(routeContent) || routeContent.contains(vendorContent)) {
                score += 5;
            }
        }
        if (!TextUtils.isEmpty(vendorTitle) && !TextUtils.isEmpty(routeTitle)) {
            if (TextUtils.equals(vendorTitle, routeTitle)) {
                score += 3;
            } else if (vendorTitle.contains(routeTitle) || routeTitle.contains(vendorTitle)) {
                score += 1;
            }
        }
        return score;
    }

    /**
     * Strips whitespace, ASCII punctuation and the listed extra punctuation characters, then
     * lowercases in Locale.ROOT so matching does not depend on the device locale; null becomes an
     * empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" :
                value.replaceAll("[\\s\\p{Punct}\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u3001]", "")
                        .toLowerCase(Locale.ROOT);
    }

    /**
     * Two routes are the same message only when both carry identical, non-empty serialized message
     * JSON.
     */
    private static boolean sameMessage(JSONObject first, JSONObject second) {
        String firstMessage = first == null ? null : first.getString(FIELD_MESSAGE_JSON);
        String secondMessage = second == null ? null : second.getString(FIELD_MESSAGE_JSON);
        return !TextUtils.isEmpty(firstMessage) && TextUtils.equals(firstMessage, secondMessage);
    }

    /**
     * With no login certificate, nothing is treated as self-sent.
     */
    private static boolean isSelfSent(Message message) {
        return BaseApp.inst().loginCertificate != null
                && TextUtils.equals(message.getSendID(), BaseApp.inst().loginCertificate.userID);
    }

    /**
     * A caller-supplied id is used as is; findVendor also matches by text, so identical text under
     * a different id still finds the entry.
     */
    private static String stableVendorId(String vendorId, String title, String content) {
        if (!TextUtils.isEmpty(vendorId)) {
            return vendorId;
        }
        return String.valueOf((normalize(title) + ":" + normalize(content)).hashCode());
    }

    /**
     * Removes only the first matching entry.
     */
    private static void removeVendor(JSONArray vendors, String vendorId, String title, String content) {
        JSONObject vendor = findVendor(vendors, vendorId, title, content);
        if (vendor != null) {
            vendors.remove(vendor);
        }
    }

    /**
     * Matches by id, or by equal normalized title and content, returning the first hit in
     * newest-first order. Callers pass pruned arrays, which hold no null items.
     */
    private static JSONObject findVendor(JSONArray vendors, String vendorId, String title, String content) {
        String normalizedTitle = normalize(title);
        String normalizedContent = normalize(content);
        for (int i = 0; i < vendors.size(); i++) {
            JSONObject vendor = vendors.getJSONObject(i);
            if (TextUtils.equals(vendorId, vendor.getString(FIELD_ID))
                    || (TextUtils.equals(normalizedTitle, normalize(vendor.getString(FIELD_TITLE)))
                    && TextUtils.equals(normalizedContent, normalize(vendor.getString(FIELD_CONTENT))))) {
                return vendor;
            }
        }
        return null;
    }

    /**
     * Routes naming neither a user nor a group are ignored. The intent is started from the
     * application context whatever context the caller passed.
     */
    private static void launchRoute(Context context, JSONObject route) {
        String userId = route.getString(FIELD_USER_ID);
        String groupId = route.getString(FIELD_GROUP_ID);
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(groupId)) {
            return;
        }
        Intent intent = IMUtil.buildPushRouteIntent(userId, groupId, messageFromRoute(route));
        String messageJson = route.getString(FIELD_MESSAGE_JSON);
        if (!TextUtils.isEmpty(messageJson)) {
            intent.putExtra("search_message", messageJson);
        }
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * A stored conversation id wins; otherwise the id is derived from the user, the group and the
     * parsed message.
     */
    private static String routeConversationID(JSONObject route) {
        if (route == null) {
            return null;
        }
        String conversationId = route.getString(FIELD_CONVERSATION_ID);
        if (!TextUtils.isEmpty(conversationId)) {
            return conversationId;
        }
        Message message = messageFromRoute(route);
        return IMUtil.resolvePushConversationID(route.getString(FIELD_USER_ID),
                route.getString(FIELD_GROUP_ID), message);
    }

    /**
     * Returns null for a missing route, missing JSON or JSON that Gson cannot parse.
     */
    private static Message messageFromRoute(JSONObject route) {
        if (route == null) {
            return null;
        }
        String messageJson = route.getString(FIELD_MESSAGE_JSON);
        if (!TextUtils.isEmpty(messageJson)) {
            try {
                return GsonHel.getGson().fromJson(messageJson, Message.class);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Both sides go through normalizeTimestamp, so a checkpoint in seconds compares correctly with
     * a send time in milliseconds. A zero or negative value on either side skips cancellation.
     */
    private static void clearNotificationIfAlreadyRead(Context context, String conversationId,
                                                      long messageTime, String clientMsgId,
                                                      String serverMsgId) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        long readCheckpoint = normalizeTimestamp(IMUtil.getConversationReadCheckpoint(conversationId));
        if (messageTime > 0 && readCheckpoint > 0 && readCheckpoint >= normalizeTimestamp(messageTime)) {
            NotificationUtil.cancelMessageNotifications(context, conversationId,
                    clientMsgId, serverMsgId);
        }
    }

    /**
     * Empty conversation ids stop here; otherwise the first attempt runs at once with the
     * application context.
     */
    private static void associateVendorNotification(Context context, String conversationId,
                                                   long messageTime, String title, String content,
                                                   String clientMsgId, String serverMsgId) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        associateVendorNotification(context.getApplicationContext(), conversationId, messageTime,
                title, content, clientMsgId, serverMsgId, 0);
    }

    private static void associateVendorNotification(Context context, String conversationId,
                                                   long messageTime, String title, String content,
                                                   String clientMsgId, String serverMsgId,
                                                   int attempt) {
        if (NotificationUtil.associateActiveNotification(context, conversationId, messageTime,
                title, content, clientMsgId, serverMsgId)) {
            clearNotificationIfAlreadyRead(context, conversationId, messageTime, clientMsgId,
                    serverMsgId);
            return;
        }
        // Failed attempts retry after 300, 700, 1500 and 3000 ms, each measured from the previous
        // attempt, and only while the app is in background. That is at most five attempts over 5.5
        // s, and a foreground app gets a single attempt.
        long[] delays = new long[]{300L, 700L, 1500L, 3000L};
        if (attempt >= delays.length || !isAppBackground()) {
            return;
        }
        MAIN_HANDLER.postDelayed(() -> associateVendorNotification(context, conversationId,
                messageTime, title, content, clientMsgId, serverMsgId, attempt + 1), delays[attempt]);
    }

    /**
     * A missing app instance or any error counts as background, which keeps retries going.
     */
    private static boolean isAppBackground() {
        try {
            return BaseApp.inst() == null
                    || Boolean.TRUE.equals(BaseApp.inst().isAppBackground.val());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The parsed message is passed to MessageNoticeDeduplicator.shouldDeliver and the return value
     * is not used. The local notification is then cancelled by the id recorded in the route.
     */
    private static void suppressMatchedLocalNotification(Context context, JSONObject route) {
        String messageJson = route.getString(FIELD_MESSAGE_JSON);
        if (!TextUtils.isEmpty(messageJson)) {
            try {
                Message message = GsonHel.getGson().fromJson(messageJson, Message.class);
                MessageNoticeDeduplicator.shouldDeliver(message);
            } catch (Exception ignored) {
            }
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(route.getIntValue(FIELD_NOTIFICATION_ID));
        }
    }

    /**
     * Hashes clientMsgID, else serverMsgID, else a key built from group or sender, receiver, send
     * time and content type, so a given message always maps to the same int here.
     */
    private static int resolveNotificationId(Message message) {
        String key = message.getClientMsgID();
        if (TextUtils.isEmpty(key)) {
            key = message.getServerMsgID();
        }
        if (TextUtils.isEmpty(key)) {
            key = (!TextUtils.isEmpty(message.getGroupID())
                    ? message.getGroupID() : message.getSendID())
                    + ":" + message.getRecvID()
                    + ":" + message.getSendTime()
                    + ":" + message.getContentType();
        }
        return key.hashCode();
    }

    /**
     * Positive values below 100000000000 are taken as seconds and scaled to milliseconds:
     * 1000000000 becomes 1000000000000, while 1000000000000 is kept. Zero or negative gives 0.
     */
    private static long normalizeTimestamp(long value) {
        if (value <= 0) {
            return 0;
        }
        return value < 100_000_000_000L ? value * 1000L : value;
    }
}
