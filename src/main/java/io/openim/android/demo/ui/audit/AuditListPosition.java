package io.openim.android.demo.ui.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list scroll position anchored on a row ID, so it survives inserts and removals above it. */
final class AuditListPosition {
    final List<String> ids;
    final int index;
    final int offset;
    final boolean atTop;

    AuditListPosition(List<String> ids, int index, int offset, boolean atTop) {
        this.ids = ids == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(ids));
        this.index = index;
        this.offset = offset;
        this.atTop = atTop;
    }

    /**
     * The anchor row's index in the current IDs. A list that was at the top stays at the top;
     * -1 when the anchor row is gone.
     */
    int resolve(List<String> current) {
        if (current == null || current.isEmpty()) return -1;
        if (atTop) return 0;
        if (index < 0 || index >= ids.size()) return -1;
        return current.indexOf(ids.get(index));
    }
}
