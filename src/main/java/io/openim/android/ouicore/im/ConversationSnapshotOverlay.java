package io.openim.android.ouicore.im;

import io.openim.android.sdk.models.ConversationInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps post-request conversation mutations above a REST response that may be stale.
 *
 * <p>The overlay stores the latest recorded value per conversation together
 * with the revision at which it was recorded.
 */
public final class ConversationSnapshotOverlay {
    private final Map<String, Change> changes = new LinkedHashMap<>();
    /**
     * Callers read revision() before a request and pass it to merge as startRevision. Only changes
     * recorded after that point override the response.
     */
    private long revision;

    public synchronized long revision() {
        return revision;
    }

    /** Records each conversation under a new revision. */
    public synchronized void record(List<ConversationInfo> conversations) {
        if (conversations == null) return;
        for (ConversationInfo conversation : conversations) {
            if (conversation == null || conversation.getConversationID() == null) continue;
            // Replacing an existing key keeps its original position in the map but gives it the
            // newer revision.
            changes.put(conversation.getConversationID(), new Change(++revision, conversation));
        }
    }

    /** Returns a REST-first, SDK-overlaid view without mutating either source. */
    public synchronized List<ConversationInfo> merge(List<ConversationInfo> rest, long startRevision) {
        Map<String, ConversationInfo> merged = new LinkedHashMap<>();
        if (rest != null) {
            for (ConversationInfo conversation : rest) {
                // A later REST entry with the same ID replaces the earlier one but keeps the first
                // position.
                if (conversation != null) merged.put(conversation.getConversationID(), conversation);
            }
        }
        for (Map.Entry<String, Change> entry : changes.entrySet()) {
            if (entry.getValue().revision > startRevision) {
                merged.put(entry.getKey(), entry.getValue().info);
            }
        }
        return new ArrayList<>(merged.values());
    }

    public synchronized void clear() {
        changes.clear();
        // Bumping the revision here keeps it increasing across clears, so a revision read before a
        // clear never equals one read after it.
        revision++;
    }

    private static final class Change {
        final long revision;
        final ConversationInfo info;

        Change(long revision, ConversationInfo info) {
            this.revision = revision;
            this.info = info;
        }
    }
}
