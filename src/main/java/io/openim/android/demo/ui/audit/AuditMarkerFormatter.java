package io.openim.android.demo.ui.audit;

import android.text.TextUtils;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Labels for who marked a user or a conversation, from this reviewer's point of view. */
final class AuditMarkerFormatter {
    private AuditMarkerFormatter() {
    }

    static boolean isMarkedByCurrentReviewer(List<CustomerServiceRepository.AuditMarker> markers,
                                             String reviewerID) {
        if (markers == null || TextUtils.isEmpty(reviewerID)) return false;
        for (CustomerServiceRepository.AuditMarker marker : markers) {
            if (marker != null && reviewerID.equals(marker.userID)) return true;
        }
        return false;
    }

    /** Distinct reviewers other than this one; markers without a user ID are not counted. */
    static int countOtherReviewers(List<CustomerServiceRepository.AuditMarker> markers,
                                   String reviewerID) {
        Set<String> ids = new LinkedHashSet<>();
        if (markers == null) return 0;
        for (CustomerServiceRepository.AuditMarker marker : markers) {
            if (marker != null && !TextUtils.isEmpty(marker.userID)
                    && !TextUtils.equals(marker.userID, reviewerID)) {
                ids.add(marker.userID);
            }
        }
        return ids.size();
    }

    /** "" when nobody marked the conversation. */
    static String conversationMarkLabel(List<CustomerServiceRepository.AuditMarker> markers,
                                        String reviewerID, boolean marked, boolean markedByOthers) {
        boolean mine = marked || isMarkedByCurrentReviewer(markers, reviewerID);
        int others = countOtherReviewers(markers, reviewerID);
        if (others == 0 && markedByOthers) others = 1;
        return label(mine, others, otherNames(markers, reviewerID));
    }

    /** The profile page's mark line; "" when nobody marked the user. */
    static String userMarkLabel(List<CustomerServiceRepository.AuditMarker> markers,
                                String reviewerID, boolean marked, boolean markedByOthers) {
        boolean mine = marked || isMarkedByCurrentReviewer(markers, reviewerID);
        int others = countOtherReviewers(markers, reviewerID);
        if (others == 0 && markedByOthers) others = 1;
        return label(mine, others, otherNames(markers, reviewerID));
    }

    /** Names which of the two users are marked; "" when neither is. */
    static String markedUsersLabel(CustomerServiceRepository.AuditProfile a,
                                   CustomerServiceRepository.AuditProfile b, String reviewerID) {
        boolean markedA = a != null && (a.marked || isMarkedByCurrentReviewer(a.markers, reviewerID));
        boolean markedB = b != null && (b.marked || isMarkedByCurrentReviewer(b.markers, reviewerID));
        if (markedA && markedB) return "双方均已标记";
        if (markedA) return "已标记：" + name(a);
        if (markedB) return "已标记：" + name(b);
        return "";
    }

    private static String label(boolean mine, int others, Set<String> names) {
        if (mine && others > 0) return "我和其他 " + others + " 位审核员已标记";
        if (mine) return "我已标记";
        if (others == 1 && names.size() == 1) return names.iterator().next() + " 已标记";
        if (others > 0) return others + " 位审核员已标记";
        return "";
    }

    private static Set<String> otherNames(List<CustomerServiceRepository.AuditMarker> markers,
                                          String reviewerID) {
        Set<String> ids = new LinkedHashSet<>();
        Set<String> names = new LinkedHashSet<>();
        if (markers == null) return names;
        for (CustomerServiceRepository.AuditMarker marker : markers) {
            if (marker == null || TextUtils.isEmpty(marker.userID)
                    || TextUtils.equals(marker.userID, reviewerID) || !ids.add(marker.userID)) {
                continue;
            }
            names.add(TextUtils.isEmpty(marker.nickname) ? marker.userID : marker.nickname);
        }
        return names;
    }

    private static String name(CustomerServiceRepository.AuditProfile profile) {
        return TextUtils.isEmpty(profile.nickname) ? profile.userID : profile.nickname;
    }
}
