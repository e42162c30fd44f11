// Part of the stand-in for the IM server (not available here): the in-memory data and the work
// behind each IM route (users, tokens, messages, inboxes, conversations, friends, groups, files).
package io.openim.stub.server.im;

import io.openim.stub.server.Json;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Messages are kept as the JSON maps the client sent (field names of the SDK's Message model),
 * completed with serverMsgID, seq and sendTime. Each user has an inbox of deliveries (messages
 * and events) numbered from 1 that the client pulls from; each user also has a state per
 * conversation (read and clear marks, pin, hidden). All methods run under the instance lock.
 */
@SuppressWarnings("unchecked")
public final class ImData {
    public static final int SINGLE = 1;
    public static final int GROUP = 3;
    public static final int OWNER = 100;
    public static final int ADMIN = 60;
    public static final int MEMBER = 20;
    /** A user counts as online this long after its last request. */
    static final long ONLINE_WINDOW_MS = 15_000L;

    static final class User {
        final String userID;
        String nickname;
        String faceURL = "";
        String ex = "";
        final long createTime = System.currentTimeMillis();
        long lastSeen;

        User(String userID, String nickname) {
            this.userID = userID;
            this.nickname = nickname;
        }
    }

    static final class Conversation {
        final String conversationID;
        final int type;
        final String groupID;
        final List<Map<String, Object>> messages = new ArrayList<>();
        long seq;

        Conversation(String conversationID, int type, String groupID) {
            this.conversationID = conversationID;
            this.type = type;
            this.groupID = groupID;
        }
    }

    /** One user's view of one conversation. */
    static final class Seat {
        long readSeq;
        long clearSeq;
        boolean hidden;
        boolean pinned;
        int recvMsgOpt;
        int groupAtType;
        final Set<String> deleted = new HashSet<>();
    }

    static final class Group {
        final String groupID;
        String groupName;
        String faceURL = "";
        String introduction = "";
        String notification = "";
        String ex = "";
        String ownerUserID;
        String creatorUserID;
        int status;
        final long createTime = System.currentTimeMillis();
        final Map<String, Map<String, Object>> members = new LinkedHashMap<>();

        Group(String groupID, String groupName, String ownerUserID) {
            this.groupID = groupID;
            this.groupName = groupName;
            this.ownerUserID = ownerUserID;
            this.creatorUserID = ownerUserID;
        }
    }

    static final class Delivery {
        final long seq;
        final Map<String, Object> item;

        Delivery(long seq, Map<String, Object> item) {
            this.seq = seq;
            this.item = item;
        }
    }

    static final class Inbox {
        final List<Delivery> items = new ArrayList<>();
        long seq;
    }

    /** Thrown for a request the IM server refuses; code and message go into the envelope. */
    public static final class Refusal extends RuntimeException {
        public final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Map<String, Seat>> seats = new HashMap<>();
    private final Map<String, Inbox> inboxes = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    /** Single chats whose friendship one side ended: they take no messages until it is made again. */
    private final Set<String> unfriended = new HashSet<>();
    private final Map<String, Map<String, Map<String, Object>>> applications = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, Map<String, Integer>> reportedStatus = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private final Map<String, List<String>> uploadedLogs = new HashMap<>();
    private final Map<String, String> uploadedLogEx = new HashMap<>();

    // ---- users and tokens ----

    public synchronized String issueToken(String userID) {
        user(userID);
        String token = "im_" + hex(24);
        tokens.put(token, userID);
        return token;
    }

    public synchronized void ensureUser(String userID, String nickname, String faceURL) {
        User user = user(userID);
        if (nickname != null && !nickname.isEmpty()) user.nickname = nickname;
        if (faceURL != null) user.faceURL = faceURL;
    }

    /** The user a token belongs to, marking that user as seen; refuses unknown tokens. */
    public synchronized String authenticate(String token) {
        String userID = token == null ? null : tokens.get(token);
        if (userID == null) throw new Refusal(1501, "token invalid");
        users.get(userID).lastSeen = System.currentTimeMillis();
        return userID;
    }

    public synchronized String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    private User user(String userID) {
        if (userID == null || userID.isEmpty()) throw new Refusal(1001, "userID is empty");
        return users.computeIfAbsent(userID, id -> new User(id, id));
    }

    private boolean online(String userID) {
        User user = users.get(userID);
        return user != null && System.currentTimeMillis() - user.lastSeen < ONLINE_WINDOW_MS;
    }

    public synchronized Map<String, Object> loginState(String userID) {
        return map("userID", userID, "maxSeq", inbox(userID).seq, "userInfo", publicUser(user(userID)));
    }

    public synchronized List<Object> usersInfo(List<String> userIDs) {
        List<Object> out = new ArrayList<>();
        for (String id : userIDs) {
            User user = users.get(id);
            if (user != null) out.add(publicUser(user));
        }
        return out;
    }

    public synchronized void updateSelf(String userID, Map<String, Object> info) {
        User user = user(userID);
        if (info.get("nickname") instanceof String && !((String) info.get("nickname")).isEmpty()) {
            user.nickname = (String) info.get("nickname");
        }
        if (info.get("faceURL") instanceof String) user.faceURL = (String) info.get("faceURL");
        if (info.get("ex") instanceof String) user.ex = (String) info.get("ex");
        deliver(userID, event("selfInfoUpdated", publicUser(user)));
    }

    private Map<String, Object> publicUser(User user) {
        return map("userID", user.userID, "nickname", user.nickname, "faceURL", user.faceURL,
                "ex", user.ex, "createTime", user.createTime);
    }

    // ---- presence ----

    public synchronized List<Object> statuses(List<String> userIDs) {
        List<Object> out = new ArrayList<>();
        for (String id : userIDs) out.add(status(id));
        return out;
    }

    public synchronized List<Object> subscribe(String userID, List<String> userIDs, boolean add) {
        Set<String> watched = subscriptions.computeIfAbsent(userID, k -> new LinkedHashSet<>());
        Map<String, Integer> reported = reportedStatus.computeIfAbsent(userID, k -> new HashMap<>());
        List<Object> out = new ArrayList<>();
        for (String id : userIDs) {
            if (add) {
                watched.add(id);
                Map<String, Object> status = status(id);
                reported.put(id, ((Number) status.get("status")).intValue());
                out.add(status);
            } else {
                watched.remove(id);
                reported.remove(id);
            }
        }
        return out;
    }

    /** Statuses of the watched users that changed since they were last reported to userID. */
    private List<Object> statusChanges(String userID) {
        List<Object> out = new ArrayList<>();
        Set<String> watched = subscriptions.get(userID);
        if (watched == null) return out;
        Map<String, Integer> reported = reportedStatus.computeIfAbsent(userID, k -> new HashMap<>());
        for (String id : watched) {
            Map<String, Object> status = status(id);
            int now = ((Number) status.get("status")).intValue();
            Integer before = reported.put(id, now);
            if (before == null || before != now) out.add(status);
        }
        return out;
    }

    private Map<String, Object> status(String userID) {
        boolean on = online(userID);
        List<Object> platforms = new ArrayList<>();
        if (on) platforms.add(2L);
        return map("userID", userID, "status", on ? 1 : 0, "platformIDs", platforms);
    }

    // ---- inbox ----

    private Inbox inbox(String userID) {
        return inboxes.computeIfAbsent(userID, k -> new Inbox());
    }

    private void deliver(String userID, Map<String, Object> item) {
        Inbox inbox = inbox(userID);
        inbox.items.add(new Delivery(++inbox.seq, item));
        // Only the latest 2000 deliveries are kept; history stays in the conversations.
        if (inbox.items.size() > 2000) inbox.items.remove(0);
        notifyAll();
    }

    private static Map<String, Object> event(String type, Object data) {
        return map("kind", "event", "type", type, "data", data);
    }

    /**
     * Deliveries after sinceSeq. Waits up to waitMs for one to arrive when there is none, then
     * answers what there is, together with presence changes of the users userID watches.
     */
    public synchronized Map<String, Object> pull(String userID, long sinceSeq, long waitMs) {
        long deadline = System.currentTimeMillis() + Math.max(0, Math.min(waitMs, 25_000L));
        Inbox inbox = inbox(userID);
        while (inbox.seq <= sinceSeq) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                wait(Math.min(left, 2_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // Waiting counts as being online, and watched users' presence is checked meanwhile.
            users.get(userID).lastSeen = System.currentTimeMillis();
            Set<String> watched = subscriptions.get(userID);
            if (watched != null && !watched.isEmpty() && hasStatusChange(userID)) break;
        }
        List<Object> items = new ArrayList<>();
        for (Delivery delivery : inbox.items) {
            if (delivery.seq > sinceSeq) {
                Map<String, Object> item = new LinkedHashMap<>(delivery.item);
                item.put("seq", delivery.seq);
                if ("msg".equals(item.get("kind"))) {
                    item.put("msg", view(userID, (Map<String, Object>) item.get("msg")));
                }
                items.add(item);
            }
        }
        return map("maxSeq", inbox.seq, "items", items, "statuses", statusChanges(userID));
    }

    private boolean hasStatusChange(String userID) {
        Map<String, Integer> reported = reportedStatus.getOrDefault(userID, Map.of());
        for (String id : subscriptions.get(userID)) {
            Integer before = reported.get(id);
            if (before == null || before != (online(id) ? 1 : 0)) return true;
        }
        return false;
    }

    // ---- messages ----

    public static String singleConversationID(String a, String b) {
        return a.compareTo(b) <= 0 ? "si_" + a + "_" + b : "si_" + b + "_" + a;
    }

    public static String groupConversationID(String groupID) {
        return "sg_" + groupID;
    }

    private Conversation conversation(String conversationID) {
        Conversation conversation = conversations.get(conversationID);
        if (conversation == null) throw new Refusal(1004, "conversation not found");
        return conversation;
    }

    private Conversation singleConversation(String a, String b) {
        String id = singleConversationID(a, b);
        return conversations.computeIfAbsent(id, k -> new Conversation(k, SINGLE, ""));
    }

    private Conversation groupConversation(String groupID) {
        return conversations.computeIfAbsent(groupConversationID(groupID),
                k -> new Conversation(k, GROUP, groupID));
    }

    private Seat seat(String userID, String conversationID) {
        return seats.computeIfAbsent(userID, k -> new HashMap<>())
                .computeIfAbsent(conversationID, k -> new Seat());
    }

    private List<String> participants(Conversation conversation) {
        if (conversation.type == GROUP) {
            Group group = groups.get(conversation.groupID);
            return group == null ? List.of() : new ArrayList<>(group.members.keySet());
        }
        String rest = conversation.conversationID.substring(3);
        // IDs are "si_<a>_<b>"; the split point is the one that names two known users.
        for (int i = rest.indexOf('_'); i > 0; i = rest.indexOf('_', i + 1)) {
            String a = rest.substring(0, i);
            String b = rest.substring(i + 1);
            if (users.containsKey(a) && users.containsKey(b)) return List.of(a, b);
        }
        return List.of();
    }

    /**
     * Stores and delivers a message from sendID. Single chats need recvID, group chats need
     * groupID and membership. An online-only message (call signalling) is not stored: it goes to
     * the receivers that are online now.
     */
    public synchronized Map<String, Object> send(String sendID, Map<String, Object> msg,
                                                 boolean onlineOnly) {
        return send(sendID, msg, onlineOnly, !onlineOnly);
    }

    /**
     * As above; a message not stored (stored false) is no message of the conversation: it is
     * neither its latest nor unread and has no seq, and reaches every receiver's inbox (only those
     * online now when onlineOnly).
     */
    public synchronized Map<String, Object> send(String sendID, Map<String, Object> msg,
                                                 boolean onlineOnly, boolean stored) {
        String recvID = str(msg, "recvID");
        String groupID = str(msg, "groupID");
        User sender = user(sendID);
        Conversation conversation;
        List<String> receivers;
        if (!groupID.isEmpty()) {
            Group group = groups.get(groupID);
            if (group == null) throw new Refusal(1004, "group not found");
            if (!group.members.containsKey(sendID)) throw new Refusal(1203, "not in group");
            if (group.status == 2) throw new Refusal(1205, "group dismissed");
            conversation = groupConversation(groupID);
            msg.put("sessionType", GROUP);
            msg.put("recvID", "");
            receivers = new ArrayList<>(group.members.keySet());
        } else if (!recvID.isEmpty()) {
            user(recvID);
            if (stored && unfriended.contains(singleConversationID(sendID, recvID))) {
                throw new Refusal(1302, "not friends");
            }
            conversation = singleConversation(sendID, recvID);
            msg.put("sessionType", SINGLE);
            receivers = new ArrayList<>(List.of(recvID));
        } else {
            throw new Refusal(1001, "recvID and groupID are empty");
        }
        receivers.remove(sendID);
        long now = System.currentTimeMillis();
        msg.put("sendID", sendID);
        if (str(msg, "clientMsgID").isEmpty()) msg.put("clientMsgID", hex(16));
        if (str(msg, "senderNickname").isEmpty()) msg.put("senderNickname", sender.nickname);
        if (str(msg, "senderFaceUrl").isEmpty()) msg.put("senderFaceUrl", sender.faceURL);
        if (!(msg.get("createTime") instanceof Number) || ((Number) msg.get("createTime")).longValue() <= 0) {
            msg.put("createTime", now);
        }
        msg.put("serverMsgID", hex(16));
        msg.put("sendTime", now);
        msg.put("status", 2);
        msg.put("read", false);
        if (!stored) {
            msg.put("seq", 0);
            for (String receiver : receivers) {
                if (!onlineOnly || online(receiver)) deliver(receiver, map("kind", "msg", "msg", msg));
            }
            return new LinkedHashMap<>(msg);
        }
        msg.put("seq", ++conversation.seq);
        conversation.messages.add(msg);
        for (String member : participants(conversation)) seat(member, conversation.conversationID).hidden = false;
        seat(sendID, conversation.conversationID).readSeq = conversation.seq;
        for (String receiver : receivers) deliver(receiver, map("kind", "msg", "msg", msg));
        return new LinkedHashMap<>(msg);
    }

    /** The stored message (live, not a copy) with this serverMsgID, or null. */
    public synchronized Map<String, Object> storedMessage(String serverMsgID) {
        for (Conversation conversation : conversations.values()) {
            for (Map<String, Object> msg : conversation.messages) {
                if (serverMsgID.equals(str(msg, "serverMsgID"))) return msg;
            }
        }
        return null;
    }

    /** Whether userID takes part in the conversation (one of the pair, or a member of its group). */
    public synchronized boolean takesPart(String userID, String conversationID) {
        Conversation conversation = conversations.get(conversationID);
        return conversation != null && participants(conversation).contains(userID);
    }

    /** A copy of msg as userID sees it: read means read by the peer (own) or by userID (others'). */
    private Map<String, Object> view(String userID, Map<String, Object> msg) {
        Map<String, Object> copy = new LinkedHashMap<>(msg);
        long seq = msg.get("seq") instanceof Number ? ((Number) msg.get("seq")).longValue() : 0;
        if (seq <= 0) return copy;
        String conversationID = ((Number) msg.get("sessionType")).intValue() == SINGLE
                ? singleConversationID(str(msg, "sendID"), str(msg, "recvID"))
                : groupConversationID(str(msg, "groupID"));
        String reader = userID.equals(str(msg, "sendID")) ? str(msg, "recvID") : userID;
        boolean read = !reader.isEmpty() && seat(reader, conversationID).readSeq >= seq;
        copy.put("read", read);
        return copy;
    }

    private boolean visible(String userID, Conversation conversation, Map<String, Object> msg) {
        Seat seat = seat(userID, conversation.conversationID);
        long seq = ((Number) msg.get("seq")).longValue();
        return seq > seat.clearSeq && !seat.deleted.contains(str(msg, "clientMsgID"));
    }

    private void requireParticipant(String userID, Conversation conversation) {
        if (!participants(conversation).contains(userID)) throw new Refusal(1002, "not a participant");
    }

    /** Up to count messages before startSeq (0: the latest), oldest first. */
    public synchronized Map<String, Object> history(String userID, String conversationID,
                                                    long startSeq, int count) {
        Conversation conversation = conversations.get(conversationID);
        List<Object> page = new ArrayList<>();
        if (conversation == null) return map("messageList", page, "isEnd", true);
        requireParticipant(userID, conversation);
        List<Map<String, Object>> all = conversation.messages;
        int i = all.size() - 1;
        while (i >= 0 && startSeq > 0 && ((Number) all.get(i).get("seq")).longValue() >= startSeq) i--;
        List<Map<String, Object>> picked = new ArrayList<>();
        for (; i >= 0 && picked.size() < Math.max(1, count); i--) {
            if (visible(userID, conversation, all.get(i))) picked.add(0, all.get(i));
        }
        boolean end = true;
        for (int j = i; j >= 0; j--) {
            if (visible(userID, conversation, all.get(j))) {
                end = false;
                break;
            }
        }
        for (Map<String, Object> msg : picked) page.add(view(userID, msg));
        return map("messageList", page, "isEnd", end);
    }

    /**
     * Searches userID's messages: in one conversation or all, by keywords (any, or all when
     * keywordType is 1), senders, content types and a time window (seconds; position is the
     * newest time, span reaches back from it). Results are grouped per conversation and paged.
     */
    public synchronized Map<String, Object> search(String userID, Map<String, Object> body) {
        String only = str(body, "conversationID");
        List<String> keywords = strings(body.get("keywords"));
        boolean all = num(body, "keywordType", 0) == 1;
        List<String> senders = strings(body.get("senderIDs"));
        List<String> types = strings(body.get("contentTypes"));
        long position = num(body, "startTime", 0) * 1000L;
        long span = num(body, "timeSpan", 0) * 1000L;
        int page = (int) Math.max(1, num(body, "page", 1));
        int count = (int) Math.max(1, num(body, "count", 100));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (!only.isEmpty() && !only.equals(conversation.conversationID)) continue;
            if (!participants(conversation).contains(userID)) continue;
            for (Map<String, Object> msg : conversation.messages) {
                if (!visible(userID, conversation, msg)) continue;
                if (!senders.isEmpty() && !senders.contains(str(msg, "sendID"))) continue;
                if (!types.isEmpty() && !types.contains(String.valueOf(num(msg, "contentType", 0)))) continue;
                long time = num(msg, "sendTime", 0);
                if (position > 0 && time > position) continue;
                if (position > 0 && span > 0 && time < position - span) continue;
                if (!keywords.isEmpty() && !matches(words(msg), keywords, all)) continue;
                hits.add(msg);
            }
        }
        hits.sort((a, b) -> Long.compare(num(b, "sendTime", 0), num(a, "sendTime", 0)));
        int from = Math.min(hits.size(), (page - 1) * count);
        List<Map<String, Object>> slice = hits.subList(from, Math.min(hits.size(), from + count));
        return map("totalCount", hits.size(), "searchResultItems", group(userID, slice));
    }

    /** What a message shows in words: its text, @-text, quoted-reply text or file name. */
    private static String words(Map<String, Object> msg) {
        for (String[] elem : new String[][]{{"textElem", "content"}, {"atTextElem", "text"},
                {"quoteElem", "text"}, {"advancedTextElem", "text"}, {"fileElem", "fileName"}}) {
            if (msg.get(elem[0]) instanceof Map) return str(cast(msg.get(elem[0])), elem[1]);
        }
        return "";
    }

    private static boolean matches(String text, List<String> keywords, boolean all) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            boolean hit = lower.contains(keyword.toLowerCase(Locale.ROOT));
            if (hit && !all) return true;
            if (!hit && all) return false;
        }
        return all;
    }

    /** Messages by client message ID within a conversation, as search result items. */
    public synchronized Map<String, Object> find(String userID, List<Object> params) {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object entry : params) {
            Map<String, Object> param = cast(entry);
            Conversation conversation = conversations.get(str(param, "conversationID"));
            if (conversation == null || !participants(conversation).contains(userID)) continue;
            List<String> ids = strings(param.get("clientMsgIDList"));
            for (Map<String, Object> msg : conversation.messages) {
                if (visible(userID, conversation, msg)
                        && (ids.isEmpty() || ids.contains(str(msg, "clientMsgID")))) hits.add(msg);
            }
        }
        return map("totalCount", hits.size(), "findResultItems", group(userID, hits));
    }

    private List<Object> group(String userID, List<Map<String, Object>> messages) {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (Map<String, Object> msg : messages) {
            String conversationID = num(msg, "sessionType", SINGLE) == SINGLE
                    ? singleConversationID(str(msg, "sendID"), str(msg, "recvID"))
                    : groupConversationID(str(msg, "groupID"));
            Map<String, Object> item = items.get(conversationID);
            if (item == null) {
                Map<String, Object> info = conversationInfo(userID, conversations.get(conversationID));
                item = map("conversationID", conversationID,
                        "conversationType", info.get("conversationType"),
                        "showName", info.get("showName"), "faceURL", info.get("faceURL"),
                        "messageCount", 0, "messageList", new ArrayList<>());
                items.put(conversationID, item);
            }
            ((List<Object>) item.get("messageList")).add(view(userID, msg));
            item.put("messageCount", ((List<?>) item.get("messageList")).size());
        }
        return new ArrayList<>(items.values());
    }

    /** Hides messages for userID only: one message, or all so far (and the conversation too). */
    public synchronized void deleteForUser(String userID, String conversationID, String clientMsgID,
                                           boolean all, boolean hideConversation) {
        Conversation conversation = conversation(conversationID);
        requireParticipant(userID, conversation);
        Seat seat = seat(userID, conversationID);
        if (all) seat.clearSeq = conversation.seq;
        else if (clientMsgID != null && !clientMsgID.isEmpty()) seat.deleted.add(clientMsgID);
        seat.readSeq = Math.max(seat.readSeq, seat.clearSeq);
        if (hideConversation) seat.hidden = true;
    }

    // ---- conversations ----

    public synchronized List<Object> conversationList(String userID) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Seat> mine = seats.getOrDefault(userID, Map.of());
        for (Conversation conversation : conversations.values()) {
            Seat seat = mine.get(conversation.conversationID);
            if (seat == null || seat.hidden || !participants(conversation).contains(userID)) continue;
            if (conversation.type == SINGLE && conversation.messages.isEmpty()) continue;
            list.add(conversationInfo(userID, conversation));
        }
        list.sort((a, b) -> {
            boolean pa = Boolean.TRUE.equals(a.get("pinned"));
            boolean pb = Boolean.TRUE.equals(b.get("pinned"));
            if (pa != pb) return pa ? -1 : 1;
            return Long.compare(num(b, "latestMsgSendTime", 0), num(a, "latestMsgSendTime", 0));
        });
        return new ArrayList<>(list);
    }

    /** The conversation with sourceID (peer or group) of sessionType, made if it is new. */
    public synchronized Map<String, Object> oneConversation(String userID, String sourceID, int sessionType) {
        Conversation conversation;
        if (sessionType == SINGLE) {
            user(sourceID);
            conversation = singleConversation(userID, sourceID);
        } else {
            if (!groups.containsKey(sourceID)) throw new Refusal(1004, "group not found");
            conversation = groupConversation(sourceID);
        }
        requireParticipant(userID, conversation);
        seat(userID, conversation.conversationID);
        return conversationInfo(userID, conversation);
    }

    public synchronized Map<String, Object> conversationInfo(String userID, String conversationID) {
        Conversation conversation = conversation(conversationID);
        requireParticipant(userID, conversation);
        return conversationInfo(userID, conversation);
    }

    private Map<String, Object> conversationInfo(String userID, Conversation conversation) {
        Seat seat = seat(userID, conversation.conversationID);
        String peer = "";
        String showName;
        String face;
        if (conversation.type == SINGLE) {
            for (String id : participants(conversation)) if (!id.equals(userID)) peer = id;
            if (peer.isEmpty()) peer = userID;
            User user = users.get(peer);
            showName = user == null ? peer : user.nickname;
            face = user == null ? "" : user.faceURL;
        } else {
            Group group = groups.get(conversation.groupID);
            showName = group == null ? conversation.groupID : group.groupName;
            face = group == null ? "" : group.faceURL;
        }
        Map<String, Object> latest = null;
        int unread = 0;
        for (Map<String, Object> msg : conversation.messages) {
            if (!visible(userID, conversation, msg)) continue;
            latest = msg;
            if (num(msg, "seq", 0) > seat.readSeq && !userID.equals(str(msg, "sendID"))) unread++;
        }
        return map("conversationID", conversation.conversationID,
                "conversationType", conversation.type, "userID", peer,
                "groupID", conversation.groupID, "showName", showName, "faceURL", face,
                "recvMsgOpt", seat.recvMsgOpt, "unreadCount", unread,
                "groupAtType", seat.groupAtType,
                "latestMsg", latest == null ? "" : Json.write(view(userID, latest)),
                "latestMsgSendTime", latest == null ? 0L : num(latest, "sendTime", 0),
                "pinned", seat.pinned, "ex", "");
    }

    public synchronized Map<String, Object> setConversation(String userID, String conversationID,
                                                            Map<String, Object> req) {
        Conversation conversation = conversation(conversationID);
        requireParticipant(userID, conversation);
        Seat seat = seat(userID, conversationID);
        if (req.get("pinned") instanceof Boolean) seat.pinned = (Boolean) req.get("pinned");
        if (req.get("recvMsgOpt") instanceof Number) seat.recvMsgOpt = ((Number) req.get("recvMsgOpt")).intValue();
        if (req.get("groupAtType") instanceof Number) seat.groupAtType = ((Number) req.get("groupAtType")).intValue();
        return conversationInfo(userID, conversation);
    }

    /**
     * Marks everything in the conversation read; the reader's sessions hear of it as a
     * conversation change, and the peer of a single chat as a read receipt.
     */
    public synchronized Map<String, Object> markRead(String userID, String conversationID) {
        Conversation conversation = conversation(conversationID);
        requireParticipant(userID, conversation);
        Seat seat = seat(userID, conversationID);
        seat.readSeq = conversation.seq;
        seat.groupAtType = 0;
        deliver(userID, event("conversationChanged", map("conversationID", conversationID)));
        if (conversation.type == SINGLE) {
            for (String id : participants(conversation)) {
                if (!id.equals(userID)) {
                    deliver(id, event("readReceipt", map("conversationID", conversationID,
                            "userID", userID, "hasReadSeq", conversation.seq)));
                }
            }
        }
        return conversationInfo(userID, conversation);
    }

    // ---- friends ----

    private Set<String> friendsOf(String userID) {
        return friends.computeIfAbsent(userID, k -> new LinkedHashSet<>());
    }

    public synchronized void addFriend(String fromUserID, String toUserID, String reqMsg) {
        user(toUserID);
        if (fromUserID.equals(toUserID)) throw new Refusal(1001, "cannot add yourself");
        if (friendsOf(fromUserID).contains(toUserID)) throw new Refusal(1304, "already friends");
        User from = user(fromUserID);
        Map<String, Object> application = map("fromUserID", fromUserID, "fromNickname", from.nickname,
                "fromFaceURL", from.faceURL, "toUserID", toUserID, "reqMsg", reqMsg == null ? "" : reqMsg,
                "handleResult", 0, "createTime", System.currentTimeMillis());
        applications.computeIfAbsent(toUserID, k -> new LinkedHashMap<>()).put(fromUserID, application);
        deliver(toUserID, event("friendApplicationAdded", application));
    }

    public synchronized void acceptFriend(String userID, String fromUserID, String handleMsg) {
        Map<String, Object> application = applications.getOrDefault(userID, Map.of()).get(fromUserID);
        if (application == null) throw new Refusal(1004, "no such friend application");
        application.put("handleResult", 1);
        application.put("handleMsg", handleMsg == null ? "" : handleMsg);
        makeFriends(userID, fromUserID);
        deliver(fromUserID, event("friendApplicationAccepted", application));
    }

    public synchronized void makeFriends(String a, String b) {
        user(a);
        user(b);
        if (friendsOf(a).add(b)) deliver(a, event("friendAdded", friendInfo(b)));
        if (friendsOf(b).add(a)) deliver(b, event("friendAdded", friendInfo(a)));
        unfriended.remove(singleConversationID(a, b));
    }

    /** Ends the friendship on both sides; false when they were not friends. */
    public synchronized boolean unfriend(String a, String b) {
        boolean were = friendsOf(a).remove(b) | friendsOf(b).remove(a);
        if (were) unfriended.add(singleConversationID(a, b));
        return were;
    }

    public synchronized List<Object> applicationsTo(String userID) {
        return new ArrayList<>(applications.getOrDefault(userID, Map.of()).values());
    }

    public synchronized List<Object> friendList(String userID) {
        List<Object> out = new ArrayList<>();
        for (String id : friendsOf(userID)) out.add(friendInfo(id));
        return out;
    }

    public synchronized List<Object> friendsInfo(String userID, List<String> userIDs) {
        List<Object> out = new ArrayList<>();
        for (String id : userIDs) if (friendsOf(userID).contains(id)) out.add(friendInfo(id));
        return out;
    }

    public synchronized List<Object> checkFriends(String userID, List<String> userIDs) {
        List<Object> out = new ArrayList<>();
        for (String id : userIDs) {
            out.add(map("userID", id, "result", friendsOf(userID).contains(id) ? 1 : 0));
        }
        return out;
    }

    private Map<String, Object> friendInfo(String userID) {
        Map<String, Object> info = publicUser(user(userID));
        info.put("remark", "");
        return info;
    }

    // ---- groups ----

    public synchronized Map<String, Object> createGroup(String ownerUserID, String groupID, String groupName,
                                                        String introduction, Collection<String> memberUserIDs,
                                                        String ex) {
        user(ownerUserID);
        String id = groupID == null || groupID.isEmpty() ? digits(10) : groupID;
        if (groups.containsKey(id)) throw new Refusal(1306, "group exists");
        Group group = new Group(id, groupName == null || groupName.isEmpty() ? id : groupName, ownerUserID);
        if (introduction != null) group.introduction = introduction;
        if (ex != null) group.ex = ex;
        groups.put(id, group);
        addMember(group, ownerUserID, OWNER);
        if (memberUserIDs != null) for (String member : memberUserIDs) addMember(group, member, MEMBER);
        return groupInfo(group);
    }

    private void addMember(Group group, String userID, int role) {
        if (group.members.containsKey(userID)) return;
        User user = user(userID);
        Map<String, Object> member = map("groupID", group.groupID, "userID", userID,
                "nickname", user.nickname, "faceURL", user.faceURL, "roleLevel", role,
                "joinTime", System.currentTimeMillis(), "ex", "");
        group.members.put(userID, member);
        Conversation conversation = groupConversation(group.groupID);
        Seat seat = seat(userID, conversation.conversationID);
        seat.hidden = false;
        // A new member starts with what is already there read.
        seat.readSeq = conversation.seq;
        deliver(userID, event("joinedGroupAdded", groupInfo(group)));
        for (String other : group.members.keySet()) {
            if (!other.equals(userID)) deliver(other, event("groupMemberAdded", member));
        }
    }

    private Group group(String groupID) {
        Group group = groups.get(groupID);
        if (group == null) throw new Refusal(1004, "group not found");
        return group;
    }

    public synchronized List<Object> groupsInfo(List<String> groupIDs) {
        List<Object> out = new ArrayList<>();
        for (String id : groupIDs) {
            Group group = groups.get(id);
            if (group != null) out.add(groupInfo(group));
        }
        return out;
    }

    public synchronized List<Object> joinedGroups(String userID) {
        List<Object> out = new ArrayList<>();
        for (Group group : groups.values()) if (group.members.containsKey(userID)) out.add(groupInfo(group));
        return out;
    }

    public synchronized void join(String userID, String groupID) {
        Group group = group(groupID);
        if (group.status == 2) throw new Refusal(1205, "group dismissed");
        addMember(group, userID, MEMBER);
    }

    public synchronized List<Object> members(String groupID, int offset, int count) {
        List<Object> all = new ArrayList<>(group(groupID).members.values());
        int from = Math.min(all.size(), Math.max(0, offset));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(1, count))));
    }

    public synchronized List<Object> searchMembers(String groupID, List<String> keywords, boolean byUserID,
                                                   boolean byNickname, int offset, int count) {
        List<Object> hits = new ArrayList<>();
        for (Map<String, Object> member : group(groupID).members.values()) {
            for (String keyword : keywords) {
                String k = keyword.toLowerCase(Locale.ROOT);
                if ((byUserID && str(member, "userID").toLowerCase(Locale.ROOT).contains(k))
                        || (byNickname && str(member, "nickname").toLowerCase(Locale.ROOT).contains(k))) {
                    hits.add(member);
                    break;
                }
            }
        }
        int from = Math.min(hits.size(), Math.max(0, offset));
        return new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + Math.max(1, count))));
    }

    public synchronized List<Object> searchGroups(List<String> keywords, boolean byID, boolean byName) {
        List<Object> hits = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.status == 2) continue;
            for (String keyword : keywords) {
                String k = keyword.toLowerCase(Locale.ROOT);
                if ((byID && group.groupID.toLowerCase(Locale.ROOT).contains(k))
                        || (byName && group.groupName.toLowerCase(Locale.ROOT).contains(k))) {
                    hits.add(groupInfo(group));
                    break;
                }
            }
        }
        return hits;
    }

    /** Role changes need the owner; nickname, face and ex need an admin or the member itself. */
    public synchronized void setMemberInfo(String userID, Map<String, Object> info) {
        Group group = group(str(info, "groupID"));
        Map<String, Object> me = group.members.get(userID);
        Map<String, Object> target = group.members.get(str(info, "userID"));
        if (me == null) throw new Refusal(1203, "not in group");
        if (target == null) throw new Refusal(1004, "member not found");
        int myRole = (int) num(me, "roleLevel", MEMBER);
        if (info.get("roleLevel") instanceof Number && ((Number) info.get("roleLevel")).intValue() > 0) {
            int role = ((Number) info.get("roleLevel")).intValue();
            if (myRole != OWNER) throw new Refusal(1002, "only the owner can change roles");
            if (target == me || (role != ADMIN && role != MEMBER)) throw new Refusal(1001, "role not allowed");
            target.put("roleLevel", role);
        }
        boolean self = target == me;
        for (String key : new String[]{"nickname", "faceURL", "ex"}) {
            if (info.get(key) instanceof String && !((String) info.get(key)).isEmpty()) {
                if (!self && myRole < ADMIN) throw new Refusal(1002, "no permission");
                target.put(key, info.get(key));
            }
        }
        for (String member : group.members.keySet()) deliver(member, event("groupMemberInfoChanged", target));
    }

    /** The owner hands the group to another member and becomes an admin. */
    public synchronized void transferOwner(String userID, String groupID, String newOwnerUserID) {
        Group group = group(groupID);
        Map<String, Object> me = group.members.get(userID);
        Map<String, Object> target = group.members.get(newOwnerUserID);
        if (me == null) throw new Refusal(1203, "not in group");
        if ((int) num(me, "roleLevel", MEMBER) != OWNER) throw new Refusal(1002, "only the owner can transfer");
        if (target == null || target == me) throw new Refusal(1004, "member not found");
        me.put("roleLevel", ADMIN);
        target.put("roleLevel", OWNER);
        group.ownerUserID = newOwnerUserID;
        for (String member : group.members.keySet()) {
            deliver(member, event("groupMemberInfoChanged", me));
            deliver(member, event("groupMemberInfoChanged", target));
        }
    }

    private Map<String, Object> groupInfo(Group group) {
        return map("groupID", group.groupID, "groupName", group.groupName,
                "notification", group.notification, "introduction", group.introduction,
                "faceURL", group.faceURL, "ownerUserID", group.ownerUserID,
                "createTime", group.createTime, "memberCount", group.members.size(),
                "status", group.status, "creatorUserID", group.creatorUserID, "groupType", 2,
                "ex", group.ex);
    }

    /** A member sets the group's introduction; only its owner and admins may. */
    public synchronized void setIntroduction(String userID, String groupID, String introduction) {
        Map<String, Object> me = group(groupID).members.get(userID);
        if (me == null) throw new Refusal(1203, "not in group");
        if ((int) num(me, "roleLevel", MEMBER) < ADMIN) throw new Refusal(1002, "no permission");
        updateGroup(groupID, null, introduction == null ? "" : introduction, null, null);
    }

    public synchronized void updateGroup(String groupID, String groupName, String introduction,
                                         String faceURL, String ex) {
        Group group = group(groupID);
        if (groupName != null) group.groupName = groupName;
        if (introduction != null) group.introduction = introduction;
        if (faceURL != null) group.faceURL = faceURL;
        if (ex != null) group.ex = ex;
        for (String member : group.members.keySet()) deliver(member, event("groupInfoChanged", groupInfo(group)));
    }

    // ---- files and logs ----

    public synchronized String putFile(String userID, String name, String contentType, byte[] bytes) {
        String id = hex(12);
        files.put(id, new Object[]{name, contentType, bytes, userID});
        return id;
    }

    /** {name, contentType, bytes} of a stored file, or null. */
    public synchronized Object[] file(String id) {
        return files.get(id);
    }

    public synchronized void putLogs(String userID, List<String> lines, String ex) {
        uploadedLogs.computeIfAbsent(userID, k -> new ArrayList<>()).addAll(lines);
        uploadedLogEx.put(userID, ex);
    }

    public synchronized String logEx(String userID) {
        return uploadedLogEx.get(userID);
    }

    public synchronized List<String> logs(String userID) {
        return new ArrayList<>(uploadedLogs.getOrDefault(userID, List.of()));
    }

    // ---- helpers ----

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static Map<String, Object> cast(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    static long num(Map<String, Object> map, String key, long fallback) {
        Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof Number && ((Number) item).doubleValue() == ((Number) item).longValue()) {
                    out.add(String.valueOf(((Number) item).longValue()));
                } else if (item != null && !String.valueOf(item).isEmpty()) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String digits(int count) {
        StringBuilder out = new StringBuilder();
        out.append(1 + RANDOM.nextInt(9));
        while (out.length() < count) out.append(RANDOM.nextInt(10));
        return out.toString();
    }
}
