// Part of the stand-in for the app's business HTTP server (not available here): message search on
// the server side (one-to-one chats, and inside one group with paging), and a group's pictures and
// videos (group/media/list), over the IM server's own messages, which it reads through the IM
// search route as the signed-in user.
package io.openim.stub.server;

import io.openim.stub.server.im.ImData;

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
                if (Maps.num(msg, "sessionType", ImData.SINGLE) == ImData.SINGLE) hits.add(msg);
            }
            return Maps.page(r.body, hits, "messages", 100);
        });
        routes.put("group/message/search", r -> {
            String groupID = r.str("groupID").trim();
            if (groupID.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少参数 groupID");
            List<Map<String, Object>> hits = search(r, "sg_" + groupID);
            if (r.body.get("ascending") == Boolean.TRUE) java.util.Collections.reverse(hits);
            return Maps.of("total", hits.size(), "messages", page(r, hits, 20));
        });
        routes.put("group/media/list", r -> {
            String groupID = r.str("groupID").trim();
            if (groupID.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少参数 groupID");
            List<String> types = Maps.strings(r.body, "types");
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> msg : messages(r, "sg_" + groupID, List.of(102, 104, 110))) {
                Map<String, Object> rich = richMedia(msg);
                if (rich == null && Maps.num(msg, "contentType", 0) == 110) continue;
                List<Object> media = new ArrayList<>();
                for (Object asset : rich != null ? Maps.list(rich, "media") : List.of(asset(msg))) {
                    if (types.isEmpty() || types.contains(Maps.str(Maps.cast(asset), "type"))) media.add(asset);
                }
                if (media.isEmpty()) continue;
                items.add(Maps.of("clientMsgID", msg.get("clientMsgID"), "serverMsgID", msg.get("serverMsgID"),
                        "text", rich != null ? Maps.str(rich, "text") : "", "createTime", msg.get("createTime"),
                        "sendTime", msg.get("sendTime"), "media", media));
            }
            if (r.body.get("ascending") == Boolean.TRUE) java.util.Collections.reverse(items);
            return Maps.of("total", items.size(), "list", page(r, items, 60));
        });
    }

    /** The page (pageNumber from 1, pageSize up to 100) of a list. */
    private static List<Object> page(Req r, List<?> all, long defaultSize) {
        long size = Math.max(1, Math.min(Maps.num(r.body, "pageSize", defaultSize), 100));
        long from = (Math.max(1, Maps.num(r.body, "pageNumber", 1)) - 1) * size;
        List<Object> page = new ArrayList<>();
        for (long i = from; i < Math.min(all.size(), from + size); i++) page.add(all.get((int) i));
        return page;
    }

    /** A rich-media post's (custom type 920) text and assets, typed image or video; else null. */
    private static Map<String, Object> richMedia(Map<String, Object> msg) {
        Map<String, Object> custom = Maps.map(msg, "customElem");
        if (custom == null) return null;
        Map<String, Object> envelope, data;
        try {
            envelope = Maps.cast(Json.parse(Maps.str(custom, "data")));
            Object inner = envelope.get("data");
            data = inner instanceof String ? Maps.cast(Json.parse((String) inner)) : Maps.cast(inner);
        } catch (RuntimeException notJson) {
            return null;
        }
        if (data == null || Maps.num(envelope, "customType", Maps.num(envelope, "viewType", 0)) != 920) return null;
        List<Object> media = new ArrayList<>();
        for (Object entry : Maps.list(data, "media")) {
            if (!(entry instanceof Map)) continue;
            Map<String, Object> item = Maps.cast(entry);
            String url = Maps.str(item, "url").isEmpty() ? Maps.str(item, "mediaUrl") : Maps.str(item, "url");
            if (url.isEmpty()) continue;
            String type = Maps.str(item, "type") + Maps.str(item, "mediaType") + Maps.str(item, "format");
            media.add(Maps.of("type", type.toLowerCase(Locale.ROOT).contains("video") ? "video" : "image",
                    "url", url, "thumbnail", Maps.str(item, "thumbnail"), "width", item.get("width"),
                    "height", item.get("height"), "duration", item.get("duration")));
        }
        return Maps.of("text", Maps.str(data, "text").trim(), "media", media);
    }

    /** A picture's or video's one asset, as the media list names it. */
    private static Map<String, Object> asset(Map<String, Object> msg) {
        Map<String, Object> video = Maps.map(msg, "videoElem");
        if (video != null) {
            return Maps.of("type", "video", "url", Maps.str(video, "videoUrl"), "thumbnail",
                    Maps.str(video, "snapshotUrl"), "size", Maps.num(video, "videoSize", 0), "width",
                    Maps.num(video, "snapshotWidth", 0), "height", Maps.num(video, "snapshotHeight", 0),
                    "duration", Maps.num(video, "duration", 0));
        }
        Map<String, Object> picture = Maps.map(msg, "pictureElem");
        Map<String, Object> source = picture == null ? null : Maps.map(picture, "sourcePicture");
        Map<String, Object> snapshot = picture == null ? null : Maps.map(picture, "snapshotPicture");
        if (source == null) source = Maps.of();
        return Maps.of("type", "image", "url", Maps.str(source, "url"), "thumbnail",
                snapshot == null ? "" : Maps.str(snapshot, "url"), "size", Maps.num(source, "size", 0),
                "width", Maps.num(source, "width", 0), "height", Maps.num(source, "height", 0));
    }

    /** The user's messages of these content types in one conversation, newest first. */
    private List<Map<String, Object>> messages(Req r, String conversationID, List<Integer> contentTypes) {
        Accounts.Session session = server.accounts.session(r.token());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : server.imCall("msg/search", session.imToken, Maps.of("conversationID", conversationID,
                "contentTypes", contentTypes, "count", 10000))) {
            for (Object found : Maps.list(Maps.cast(item), "searchResultItems")) {
                for (Object message : Maps.list(Maps.cast(found), "messageList")) out.add(Maps.cast(message));
            }
        }
        return out;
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
