package io.openim.android.demo.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Feedback submission checks, identity match and resend delay. */
public class FeedbackRulesTest {
    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    @Test
    public void submissionNeedsKnownCategoryTextAndAtMostThreeScreenshots() {
        assertTrue(FeedbackRules.validSubmission("call", "no ring", 0));
        assertTrue(FeedbackRules.validSubmission("other", "x", 3));
        assertFalse(FeedbackRules.validSubmission("billing", "x", 0));
        assertFalse(FeedbackRules.validSubmission("login", "  \n", 0));
        assertFalse(FeedbackRules.validSubmission("login", null, 0));
        assertFalse(FeedbackRules.validSubmission("login", "a\u0000b", 0));
        assertFalse(FeedbackRules.validSubmission("media", "x", 4));
        assertFalse(FeedbackRules.validSubmission("media", "x", -1));
    }

    @Test
    public void descriptionLimitCountsCodePoints() {
        String emoji = "\uD83D\uDE00"; // two chars, one code point
        assertTrue(FeedbackRules.validSubmission("message", repeat(emoji, 2000), 1));
        assertFalse(FeedbackRules.validSubmission("message", repeat(emoji, 2000) + "a", 1));
    }

    @Test
    public void identityMustMatchExactlyAndBeNonEmpty() {
        assertTrue(FeedbackRules.currentIdentity("tok", "u1", "tok", "u1"));
        assertFalse(FeedbackRules.currentIdentity("tok", "u1", "tok", "u2"));
        assertFalse(FeedbackRules.currentIdentity("tok", "u1", "other", "u1"));
        assertFalse(FeedbackRules.currentIdentity("", "", "", ""));
        assertFalse(FeedbackRules.currentIdentity(null, null, null, null));
    }

    @Test
    public void clientErrorsWaitAnHourOthersAMinute() {
        assertEquals(3_600_000L, FeedbackRules.retryDelayMillis(400));
        assertEquals(3_600_000L, FeedbackRules.retryDelayMillis(499));
        assertEquals(60_000L, FeedbackRules.retryDelayMillis(500));
        assertEquals(60_000L, FeedbackRules.retryDelayMillis(0));
        assertEquals(60_000L, FeedbackRules.retryDelayMillis(399));
    }

    @Test
    public void unknownStatusIsShownAsUnconfirmed() {
        assertEquals("已处理", FeedbackRules.status("resolved"));
        assertEquals("状态待确认", FeedbackRules.status("closed"));
        assertEquals("状态待确认", FeedbackRules.status(null));
    }
}
