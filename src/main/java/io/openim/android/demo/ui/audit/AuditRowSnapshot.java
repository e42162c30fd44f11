package io.openim.android.demo.ui.audit;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

/**
 * One string holding everything a conversation row shows. Two rows bind the same when their
 * snapshots are equal, so DiffUtil rebinds only rows whose visible content changed.
 */
final class AuditRowSnapshot {
    private AuditRowSnapshot() {
    }

    static String capture(CustomerServiceRepository.AuditConversation value,
                          CustomerServiceRepository.AuditProfile a,
                          CustomerServiceRepository.AuditProfile b,
                          CustomerServiceRepository.AuditProfile sender,
                          String reviewerID, String groupName, String interceptLabel,
                          int unread, String time) {
        JSONArray row = new JSONArray();
        row.add(value == null ? null : JSON.toJSONString(value));
        row.add(profile(a));
        row.add(profile(b));
        row.add(profile(sender));
        row.add(reviewerID);
        row.add(groupName);
        row.add(interceptLabel);
        row.add(unread);
        row.add(time);
        return row.toJSONString();
    }

    private static JSONObject profile(CustomerServiceRepository.AuditProfile profile) {
        if (profile == null) return null;
        JSONObject value = new JSONObject();
        value.put("userID", profile.userID);
        value.put("nickname", profile.nickname);
        value.put("faceURL", profile.faceURL);
        value.put("account", profile.account);
        value.put("marked", profile.marked);
        value.put("markers", JSON.toJSONString(profile.markers));
        value.put("official", profile.official);
        value.put("accountBlock", profile.accountBlock == null ? null : profile.accountBlock.toJSONString());
        return value;
    }
}
