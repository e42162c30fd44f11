package io.openim.android.ouicalling.audit;

import java.util.HashMap;
import java.util.Map;

/**
 * Which party (1 = A, 2 = B) fills the video panel of a monitor session. With one camera on, that
 * party is shown; with both on, the reviewer's last choice for the session is kept across panel
 * re-creation (floating window and full screen), A by default.
 */
final class AuditVideoPresentation {
    private static final Map<String, Integer> selected = new HashMap<>();

    private AuditVideoPresentation() {
    }

    static synchronized int primary(String sessionID, boolean cameraEnabledA, boolean cameraEnabledB) {
        if (cameraEnabledA && !cameraEnabledB) return 1;
        if (cameraEnabledB && !cameraEnabledA) return 2;
        Integer choice = selected.get(sessionID);
        return choice == null ? 1 : choice;
    }

    static synchronized void select(String sessionID, int position) {
        if (position != 1 && position != 2) return;
        // Only the current session's choice is worth keeping.
        selected.clear();
        selected.put(sessionID, position);
    }
}
