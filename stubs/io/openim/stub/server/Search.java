// Part of the stand-in for the app's business HTTP server (not available here): message search on
// the server side (one-to-one chats, and inside one group with paging), over the IM server's own
// messages, which it reads through the IM search route as the signed-in user.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Search {
    private final StubServer server;

    Search(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes) {
        routes.put("message/search/single", r -> {
            List<Object> hits = new ArrayList<>();
            for (Map<String, Object> msg : search(r, "")) {
                if (Maps.num(msg, "sessionType", 1) == 1) hits.add(msg);
            }
            return Maps.page(r.body, hits, "messages", 100);
        });
        routes.put("group/message/search", r -> {
            String groupID = r.str("groupID").trim();
            if (groupID.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少参数 groupID");
            List<Map<String, Object>> hits = search(r, "sg_" + groupID);
            if (r.body.get("ascending") == Boolean.TRUE) java.util.Collections.reverse(hits);
            long size = Math.max(1, Math.min(Maps.num(r.body, "pageSize", 20), 100));
            long from = (Math.max(1, Maps.num(r.body, "pageNumber", 1)) - 1) * size;
            List<Object> page = new ArrayList<>();
            for (long i = from; i < Math.min(hits.size(), from + size); i++) page.add(hits.get((int) i));
            return Maps.of("total", hits.size(), "messages", page);
        });
    }

    /** The user's messages holding the keyword, newest first, each with its conversationID and text. */
    private List<Map<String, Object>> search(Req r, String conversationID) {
        String keyword = r.str("keyword").trim();
        if (keyword.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少参数 keyword");
        Accounts.Session session = server.accounts.session(r.token());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : server.imCall("msg/search", session.imToken, Maps.of("conversationID", conversationID,
                "keywords", List.of(keyword), "count", 10000))) {
            for (Object found : Maps.list(Maps.cast(item), "searchResultItems")) {
                Map<String, Object> result = Maps.cast(found);
                for (Object message : Maps.list(result, "messageList")) {
                    Map<String, Object> msg = Maps.cast(message);
                    msg.put("conversationID", result.get("conversationID"));
                    String content = searchable(msg);
                    // The IM search also matches IDs and names; the server looks at the content only.
                    if (!content.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) continue;
                    if (Maps.map(msg, "textElem") != null) msg.put("content", content);
                    out.add(msg);
                }
            }
        }
        return out;
    }

    /** The words a message shows: its text, or its file's name. */
    private static String searchable(Map<String, Object> msg) {
        Map<String, Object> text = Maps.map(msg, "textElem");
        if (text != null) return Maps.str(text, "content");
        Map<String, Object> at = Maps.map(msg, "atTextElem");
        if (at != null) return Maps.str(at, "text");
        Map<String, Object> file = Maps.map(msg, "fileElem");
        return file != null ? Maps.str(file, "fileName") : "";
    }
}
