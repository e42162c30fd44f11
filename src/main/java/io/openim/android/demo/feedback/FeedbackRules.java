/*
 * Pure checks and mappings for feedback: status display labels, submission validation, identity
 * matching and retry backoff.
 */
package io.openim.android.demo.feedback;

public final class FeedbackRules {
    private FeedbackRules() {
    }

    public static String status(String raw) {
        if ("pending".equals(raw)) return "待处理";
        if ("processing".equals(raw)) return "处理中";
        if ("resolved".equals(raw)) return "已处理";
        return "状态待确认";
    }

    /**
     * Accepts only the five listed categories and zero to three screenshots. The description must
     * not be blank, must contain no NUL character and must have at most 2000 code points, so an
     * emoji stored as a surrogate pair counts once.
     */
    public static boolean validSubmission(String category, String description, int screenshots) {
        return ("login".equals(category) || "message".equals(category) || "call".equals(category)
                || "media".equals(category) || "other".equals(category))
                && description != null && !description.trim().isEmpty() && description.indexOf(0) < 0
                && description.codePointCount(0, description.length()) <= 2000
                && screenshots >= 0 && screenshots <= 3;
    }

    /**
     * True only when both submitted values are non-empty and equal the current ones; a null
     * current value fails the equals check.
     */
    public static boolean currentIdentity(String submitted, String submittedUserID,
                                          String current, String currentUserID) {
        return submitted != null && !submitted.isEmpty() && submittedUserID != null
                && !submittedUserID.isEmpty() && submitted.equals(current) && submittedUserID.equals(currentUserID);
    }

    /**
     * Status codes 400 to 499 wait an hour; anything else, such as 503 or 0, retries after a
     * minute.
     */
    public static long retryDelayMillis(int statusCode) {
        return statusCode >= 400 && statusCode < 500 ? 3600000L : 60000L;
    }
}
