// Part of the stand-in for the app's business HTTP server (not available here): the signed-in
// account's conversation folders (list, create, rename, delete, move), kept in memory per user.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Folders {
    static final int MAX_NAME = 20;

    /** userID → folderID → folder {id, name, conversationIDs, sort, createdAt, updatedAt}. */
    private final Map<String, Map<String, Map<String, Object>>> byUser = new LinkedHashMap<>();
    private long sequence;

    void install(Map<String, StubServer.Route> routes) {
        routes.put("conversation/folders/list", r -> Maps.of("folders", list(r.user())));
        routes.put("conversation/folders/create", this::create);
        routes.put("conversation/folders/rename", this::rename);
        routes.put("conversation/folders/delete", this::delete);
        routes.put("conversation/folders/move", this::move);
    }

    /** A copy of the user's folders in their order. */
    public List<Map<String, Object>> list(String userID) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> folder : folders(userID).values()) out.add(Maps.cast(Maps.copy(folder)));
        return out;
    }

    private Object create(Req r) {
        Map<String, Map<String, Object>> mine = folders(r.user());
        String name = name(r, mine, null);
        long now = System.currentTimeMillis();
        String id = "folder_" + (++sequence) + "_" + Maps.hex(4);
        Map<String, Object> folder = Maps.of("id", id, "name", name, "conversationIDs", new ArrayList<String>(),
                "sort", sequence, "createdAt", now, "updatedAt", now);
        mine.put(id, folder);
        return Maps.copy(folder);
    }

    private Object rename(Req r) {
        Map<String, Map<String, Object>> mine = folders(r.user());
        Map<String, Object> folder = require(mine, r.need("folderID"));
        folder.put("name", name(r, mine, Maps.str(folder, "id")));
        folder.put("updatedAt", System.currentTimeMillis());
        return null;
    }

    private Object delete(Req r) {
        Map<String, Map<String, Object>> mine = folders(r.user());
        mine.remove(Maps.str(require(mine, r.need("folderID")), "id"));
        return null;
    }

    /** Puts the conversation in the given folder only; an empty folderID takes it out of all. */
    private Object move(Req r) {
        Map<String, Map<String, Object>> mine = folders(r.user());
        String conversationID = r.need("conversationID");
        String target = r.str("folderID").trim();
        if (!target.isEmpty()) require(mine, target);
        long now = System.currentTimeMillis();
        for (Map<String, Object> folder : mine.values()) {
            List<Object> members = Maps.list(folder, "conversationIDs");
            boolean inTarget = Maps.str(folder, "id").equals(target);
            boolean changed = members.remove(conversationID);
            if (inTarget) {
                members.add(conversationID);
                changed = true;
            }
            folder.put("conversationIDs", members);
            if (changed) folder.put("updatedAt", now);
        }
        return null;
    }

    private Map<String, Map<String, Object>> folders(String userID) {
        return byUser.computeIfAbsent(userID, k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> require(Map<String, Map<String, Object>> mine, String folderID) {
        Map<String, Object> folder = mine.get(folderID);
        if (folder == null) throw new ApiError(ApiError.NOT_FOUND, "分组不存在");
        return folder;
    }

    /** A trimmed name of 1 to 20 characters that no other folder of the user has. */
    private static String name(Req r, Map<String, Map<String, Object>> mine, String selfID) {
        String name = r.str("name").trim();
        if (name.isEmpty()) throw new ApiError(ApiError.ARGS, "请输入分组名称");
        if (name.codePointCount(0, name.length()) > MAX_NAME) throw new ApiError(ApiError.ARGS, "分组名称过长");
        for (Map<String, Object> folder : mine.values()) {
            if (name.equals(Maps.str(folder, "name")) && !Maps.str(folder, "id").equals(selfID)) {
                throw new ApiError(ApiError.CONFLICT, "已有同名分组");
            }
        }
        return name;
    }
}
