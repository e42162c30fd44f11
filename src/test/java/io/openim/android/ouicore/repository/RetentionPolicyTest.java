package io.openim.android.ouicore.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

/** Per-peer message cleanup policy: strict parsing and the confirmations shown on change. */
public class RetentionPolicyTest {
    private static final long DAY = 86_400_000L;
    private static final long SERVER = 100 * DAY;

    private static JSONObject data() {
        JSONObject data = new JSONObject();
        data.put("peerUserID", "bob");
        data.put("conversationID", "si_a_bob");
        data.put("executionReady", true);
        data.put("activityReady", true);
        data.put("defaultDays", 7);
        data.put("mediaOriginalDays", 30);
        data.put("originalContentTypes", JSONArray.of(102, 104, 105));
        data.put("days", 7);
        data.put("version", 3L);
        data.put("enabledAt", SERVER - 10 * DAY);
        data.put("lastActivityAt", SERVER - 4 * DAY);
        data.put("dueAt", 0);
        data.put("serverTime", SERVER);
        data.put("updatedAt", 0);
        data.put("updatedBy", "bob");
        return data;
    }

    private static RetentionPolicy with(String key, Object value) {
        JSONObject data = data();
        data.put(key, value);
        return RetentionPolicy.parse(data, "bob");
    }

    @Test
    public void parseRejectsAnythingOutsideTheSupportedPolicy() {
        Object[][] bad = {
            {"peerUserID", "carol"}, {"executionReady", "true"}, {"defaultDays", 14},
            {"mediaOriginalDays", 7}, {"days", 3}, {"version", -1}, {"version", 1L << 62},
            {"serverTime", 1.5}, {"originalContentTypes", JSONArray.of(102, 102, 104)},
            {"originalContentTypes", JSONArray.of(102L, 104L, 105L)}, {"enabledAt", null},
        };
        for (Object[] change : bad) {
            try {
                with((String) change[0], change[1]);
                fail(change[0] + "=" + change[1]);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
        assertEquals(0, with("days", 0).days);
    }

    @Test
    public void peerUpdateIsReportedOnlyAgainstAKnownOlderVersion() {
        RetentionPolicy policy = RetentionPolicy.parse(data(), "bob");
        assertTrue(policy.wasUpdatedByPeerSince(2L));
        assertFalse(policy.wasUpdatedByPeerSince(3L));
        assertFalse(policy.wasUpdatedByPeerSince(null));
        assertFalse(with("updatedBy", "me").wasUpdatedByPeerSince(2L));
    }

    @Test
    public void shorteningConfirmsImmediatelyOnceTheShorterPeriodHasRunOut() {
        RetentionPolicy policy = RetentionPolicy.parse(data(), "bob");
        assertTrue(policy.needsImmediateConfirmation(4)); // last activity exactly 4 days ago
        assertFalse(policy.needsImmediateConfirmation(5));
        assertFalse(policy.needsImmediateConfirmation(7)); // not a shortening
        assertFalse(with("executionReady", false).needsImmediateConfirmation(1));
        // The period never starts before it was enabled, whatever the older activity.
        JSONObject late = data();
        late.put("enabledAt", SERVER - 2 * DAY);
        late.put("lastActivityAt", SERVER - 6 * DAY);
        assertFalse(RetentionPolicy.parse(late, "bob").needsImmediateConfirmation(3));
    }

    @Test
    public void confirmationAndSummaryFollowTheTimerState() {
        RetentionPolicy running = RetentionPolicy.parse(data(), "bob");
        assertEquals("关闭后不再自动清理，已开始的清理无法撤销。", running.confirmation(0));
        assertEquals("沿用原计时，不会重新获得完整周期。缩短周期可能立即清理已到期记录。",
                running.confirmation(3));
        assertEquals("从开启起计算完整的7天。", with("enabledAt", 0).confirmation(7));
        assertEquals("7天未联系", running.summary());
        assertEquals("待开启", with("enabledAt", 0).summary());
        assertEquals("已关闭", with("days", 0).summary());
        assertEquals("未开放", with("executionReady", false).summary());
    }
}
