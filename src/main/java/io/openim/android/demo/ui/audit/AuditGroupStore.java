package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.base.BaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reviewer's own local groups of audit conversations and users, kept per reviewer in shared
 * preferences. A conversation or a user belongs to one group at most.
 */
final class AuditGroupStore {
    private static final String PREFS = "audit_groups";
    private static final int MAX_NAME = 20;

    static final class Group {
        public String id = "";
        public String name = "";
        public List<String> conversationIDs = new ArrayList<>();
        public List<String> userIDs = new ArrayList<>();
    }

    private final SharedPreferences prefs;
    private final String key;
    private final List<Group> groups = new ArrayList<>();

    AuditGroupStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String reviewer = BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? "" : BaseApp.inst().loginCertificate.userID;
        key = "groups:" + (reviewer == null ? "" : reviewer);
        load();
    }

    List<Group> groups() {
        return new ArrayList<>(groups);
    }

    /** A new group with the trimmed name; null for a blank name. */
    Group create(String name) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) return null;
        if (value.length() > MAX_NAME) value = value.substring(0, MAX_NAME);
        Group group = new Group();
        group.id = "g_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        group.name = value;
        groups.add(group);
        save();
        return group;
    }

    boolean delete(String id) {
        Group group = find(id);
        if (group == null) return false;
        groups.remove(group);
        save();
        return true;
    }

    Group find(String id) {
        if (TextUtils.isEmpty(id)) return null;
        for (Group group : groups) if (id.equals(group.id)) return group;
        return null;
    }

    Group groupForConversation(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) return null;
        for (Group group : groups) if (group.conversationIDs.contains(conversationID)) return group;
        return null;
    }

    Group groupForUser(String userID) {
        if (TextUtils.isEmpty(userID)) return null;
        for (Group group : groups) if (group.userIDs.contains(userID)) return group;
        return null;
    }

    /** Moves the conversation into the group; an empty or unknown group ID only removes it. */
    void moveConversation(String conversationID, String groupID) {
        if (TextUtils.isEmpty(conversationID)) return;
        for (Group group : groups) group.conversationIDs.remove(conversationID);
        Group target = find(groupID);
        if (target != null) target.conversationIDs.add(conversationID);
        save();
    }

    /** Moves the user into the group; an empty or unknown group ID only removes it. */
    void moveUser(String userID, String groupID) {
        if (TextUtils.isEmpty(userID)) return;
        for (Group group : groups) group.userIDs.remove(userID);
        Group target = find(groupID);
        if (target != null) target.userIDs.add(userID);
        save();
    }

    void removeUser(String userID) {
        moveUser(userID, "");
    }

    private void load() {
        groups.clear();
        try {
            List<Group> saved = JSON.parseArray(prefs.getString(key, "[]"), Group.class);
            if (saved == null) return;
            for (Group group : saved) {
                if (group == null || TextUtils.isEmpty(group.id)) continue;
                if (group.name == null) group.name = "";
                if (group.conversationIDs == null) group.conversationIDs = new ArrayList<>();
                if (group.userIDs == null) group.userIDs = new ArrayList<>();
                groups.add(group);
            }
        } catch (RuntimeException ignored) {
            // A damaged entry starts over with no groups.
        }
    }

    private void save() {
        prefs.edit().putString(key, JSON.toJSONString(groups)).apply();
    }
}
