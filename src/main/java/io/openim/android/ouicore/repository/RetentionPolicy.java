/*
 * Holds one peer's retention policy parsed from a server object and answers UI questions about it:
 * whether it can change, whether a shorter period would clean at once, and which confirmation and
 * summary text fit. parse throws IllegalArgumentException for any object whose fixed defaults,
 * media rules, types or ranges differ from what the code expects. So every instance has numeric
 * fields in [0, 2^62) and days of 0 or 7.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RetentionPolicy {
    public final String conversationID;
    public final String peerUserID;
    public final int days;
    public final long version;
    public final long enabledAt;
    public final long lastActivityAt;
    public final long dueAt;
    public final long serverTime;
    public final long updatedAt;
    public final String updatedBy;
    public final boolean executionReady;
    public final boolean activityReady;

    /**
     * Runs only after parse; number still throws if a time field is missing or out of range.
     */
    private RetentionPolicy(JSONObject data, String peerUserID) {
        this.peerUserID = peerUserID;
        conversationID = data.getString("conversationID");
        days = (int) number(data, "days");
        version = number(data, "version");
        enabledAt = number(data, "enabledAt");
        lastActivityAt = number(data, "lastActivityAt");
        dueAt = number(data, "dueAt");
        serverTime = number(data, "serverTime");
        updatedAt = number(data, "updatedAt");
        updatedBy = data.getString("updatedBy");
        executionReady = data.getBooleanValue("executionReady");
        activityReady = data.getBooleanValue("activityReady");
    }

    public static RetentionPolicy parse(JSONObject data, String peerUserID) {
        if (
            data == null ||
            peerUserID == null ||
            peerUserID.isEmpty() ||
            !peerUserID.equals(data.get("peerUserID")) ||
            !(data.get("conversationID") instanceof String) ||
            !(data.get("executionReady") instanceof Boolean) ||
            !(data.get("activityReady") instanceof Boolean) ||
            number(data, "defaultDays") != 7 ||
            number(data, "mediaOriginalDays") != 30 ||
            !(data.get("originalContentTypes") instanceof List)
        ) throw new IllegalArgumentException("Unsupported policy");
        // Elements must be Integers, since a Long 102 does not equal the Integer in the set. The
        // size check catches duplicates: [102, 104, 105, 105] has the right set but size 4.
        List<?> contentTypes = (List<?>) data.get("originalContentTypes");
        Set<Object> distinct = new HashSet<>(contentTypes);
        if (
            contentTypes.size() != 3 ||
            !distinct.equals(new HashSet<>(Arrays.asList(102, 104, 105)))
        ) throw new IllegalArgumentException("Unsupported media policy");
        // 0 means off, and 7 is the only supported period.
        long policyDays = number(data, "days");
        if (
            policyDays != 0 &&
            policyDays != 7
        ) throw new IllegalArgumentException("Invalid period");
        return new RetentionPolicy(data, peerUserID);
    }

    /**
     * Accepts only Integer or Long values from 0 up to, but not including, 2^62.
     */
    private static long number(JSONObject data, String key) {
        Object value = data.get(key);
        if (
            !(value instanceof Integer) &&
            !(value instanceof Long)
        ) throw new IllegalArgumentException("Missing " + key);
        long number = ((Number) value).longValue();
        if (
            number < 0 ||
            number >= (1L << 62)
        ) throw new IllegalArgumentException("Invalid " + key);
        return number;
    }

    /**
     * True when the caller saw a different version and the peer made the latest change; a null
     * basis never counts.
     */
    public boolean wasUpdatedByPeerSince(Long basisVersion) {
        return basisVersion != null &&
            basisVersion != version &&
            peerUserID.equals(updatedBy);
    }

    /**
     * Only a shorter, non-zero period on an enabled, active and changeable policy can trigger
     * cleanup at once. Example: serverTime 1,000,000,000 and selectedDays 3 give a threshold of
     * 740,800,000, and an anchor of 700,000,000 lies at or before it, so confirmation is needed.
     */
    public boolean needsImmediateConfirmation(int selectedDays) {
        if (
            !canChange() ||
            days <= 0 ||
            selectedDays <= 0 ||
            selectedDays >= days ||
            enabledAt <= 0 ||
            lastActivityAt <= 0
        ) return false;
        // The later of enabling and the last activity is where the idle time starts counting.
        long activityAnchor = Math.max(enabledAt, lastActivityAt);
        return activityAnchor <= serverTime - selectedDays * 86_400_000L;
    }

    /**
     * Turning off is checked first. A policy that is off or was never enabled gets the full-period
     * text; otherwise the timer carries over, and a shorter period adds a warning.
     */
    public String confirmation(int selectedDays) {
        return selectedDays == 0
            ? "关闭后不再自动清理，已开始的清理无法撤销。"
            : days == 0 || enabledAt == 0
                ? "从开启起计算完整的" + selectedDays + "天。"
                : "沿用原计时，不会重新获得完整周期。" +
                    (
                        selectedDays < days ? "缩短周期可能立即清理已到期记录。" : ""
                    );
    }

    public boolean canChange() {
        return executionReady;
    }

    /**
     * Checked in order: not executable, then off, then never enabled, else active.
     */
    public String summary() {
        return !executionReady
            ? "未开放"
            : days == 0
                ? "已关闭"
                : enabledAt == 0
                    ? "待开启"
                    : "7天未联系";
    }
}
