// Part of the stand-in for the app's business HTTP server (not available here): a user's favourite
// messages and the content reports they filed.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Records {
    static final int MAX_FAVORITES = 1000;
    static final int MAX_TEXT = 500;

    private final StubServer server;
    /** userID → favourite id → stored item, in the order added. */
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> favorites = new HashMap<>();
    /** userID → reports filed, oldest first. */
    private final Map<String, List<Map<String, Object>>> reports = new HashMap<>();

    Records(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes) {
        routes.put("account/favorite/add", this::addFavorite);
        routes.put("account/favorite/remove", this::removeFavorite);
        routes.put("account/favorite/list", this::listFavorites);
        routes.put("account/favorite/clear", r -> {
            Map<String, Map<String, Object>> mine = favoritesOf(r.user());
            int removed = mine.size();
            mine.clear();
            return Maps.of("removed", removed, "total", 0);
        });
        routes.put("mod/report", this::report);
        routes.put("mod/report/list_self", r -> {
            List<Object> mine = new ArrayList<>(reports.getOrDefault(r.user(), new ArrayList<>()));
            Collections.reverse(mine);
            return Maps.page(r.body, mine, "items", 20);
        });
    }

    private LinkedHashMap<String, Map<String, Object>> favoritesOf(String userID) {
        return favorites.computeIfAbsent(userID, k -> new LinkedHashMap<>());
    }

    /** Stores {item: {id, message, …}}; adding an id again replaces it and moves it to the top. */
    private Object addFavorite(Req r) {
        LinkedHashMap<String, Map<String, Object>> mine = favoritesOf(r.user());
        Map<String, Object> item = r.map("item");
        if (item == null) throw new ApiError(ApiError.ARGS, "缺少参数 item");
        String id = Maps.str(item, "id").trim();
        if (id.isEmpty()) throw new ApiError(ApiError.ARGS, "收藏缺少消息 ID");
        boolean existed = mine.remove(id) != null;
        if (!existed && mine.size() >= MAX_FAVORITES) throw new ApiError(ApiError.ARGS, "收藏已满，请先清理");
        Map<String, Object> stored = Maps.cast(Maps.copy(item));
        stored.put("id", id);
        if (Maps.num(stored, "addedAt", 0) <= 0) stored.put("addedAt", System.currentTimeMillis());
        stored.put("savedAt", System.currentTimeMillis());
        mine.put(id, stored);
        return Maps.of("id", id, "added", !existed, "total", mine.size());
    }

    /** Removes {id} or {ids: […]}; ids already gone count as done. */
    private Object removeFavorite(Req r) {
        Map<String, Map<String, Object>> mine = favoritesOf(r.user());
        List<String> ids = Maps.strings(r.body, "ids");
        if (!r.str("id").trim().isEmpty()) ids.add(r.str("id").trim());
        if (ids.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少参数 id");
        int removed = 0;
        for (String id : ids) if (mine.remove(id) != null) removed++;
        return Maps.of("removed", removed, "total", mine.size());
    }

    /** Newest first. */
    private Object listFavorites(Req r) {
        List<Object> items = new ArrayList<>(favoritesOf(r.user()).values());
        Collections.reverse(items);
        return Maps.page(r.body, items, "items", 500);
    }

    /**
     * Files a report about a user or one of their messages. The same open report (same target and
     * message) is not filed twice.
     */
    private Object report(Req r) {
        User reporter = server.accounts.require(r.user());
        String reported = r.need("reportedUserID");
        if (reported.equals(reporter.userID)) throw new ApiError(ApiError.ARGS, "不能举报自己");
        String reason = r.need("reason");
        String detail = r.str("detail").trim();
        if (reason.length() > MAX_TEXT || detail.length() > MAX_TEXT) throw new ApiError(ApiError.ARGS, "举报内容过长");
        String type = r.str("type").trim().isEmpty() ? (r.str("messageID").isEmpty() ? "user" : "message") : r.str("type").trim();
        if (!type.equals("user") && !type.equals("message")) throw new ApiError(ApiError.ARGS, "举报类型无效");
        String messageID = r.str("messageID").trim();
        if (type.equals("message") && messageID.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少被举报的消息");
        List<Map<String, Object>> mine = reports.computeIfAbsent(reporter.userID, k -> new ArrayList<>());
        for (Map<String, Object> open : mine) {
            if (Maps.num(open, "status", 0) == 0 && reported.equals(open.get("reportedUserID"))
                    && type.equals(open.get("type")) && messageID.equals(open.get("messageID"))) {
                Map<String, Object> answer = new LinkedHashMap<>(open);
                answer.put("duplicate", true);
                return answer;
            }
        }
        Map<String, Object> meta = r.map("meta");
        User target = server.accounts.users.get(reported);
        String nickname = target != null ? target.nickname : Maps.str(meta, "reportedNickname");
        Map<String, Object> record = Maps.of("id", Maps.hex(12), "type", type, "reportedUserID", reported,
                "reportedNickname", nickname, "reason", reason, "detail", detail, "messageID", messageID,
                "sessionType", r.num("sessionType", 0), "contentType", r.num("contentType", 0),
                "meta", meta == null ? new LinkedHashMap<>() : Maps.copy(meta),
                "status", 0, "createTime", System.currentTimeMillis());
        mine.add(record);
        Map<String, Object> answer = new LinkedHashMap<>(record);
        answer.put("duplicate", false);
        return answer;
    }
}
