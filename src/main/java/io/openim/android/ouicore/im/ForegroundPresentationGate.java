package io.openim.android.ouicore.im;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tracks resumed owners through one monotonic generation.
 * Pause only invalidates work when the final owner leaves the foreground.
 * Multiple resumed contributors share the same generation.
 */
public final class ForegroundPresentationGate {
    private final Set<Object> resumed = Collections.newSetFromMap(new IdentityHashMap<>());
    private long generation;

    /**
     * Only an owner arriving while nothing is resumed moves the generation; later owners join it,
     * so snapshots already taken stay current. Owners are compared by identity.
     */
    public synchronized boolean resume(Object owner) {
        boolean becameForeground = resumed.isEmpty();
        resumed.add(owner);
        if (becameForeground) {
            generation++;
        }
        return becameForeground;
    }

    /**
     * Returns true only when the last resumed owner leaves. An unknown owner, or one of several,
     * changes nothing and returns false.
     */
    public synchronized boolean pause(Object owner) {
        if (!resumed.remove(owner) || !resumed.isEmpty()) {
            return false;
        }
        generation++;
        return true;
    }

    public synchronized boolean isForeground() {
        return !resumed.isEmpty();
    }

    /** Captures the current generation, or -1 when nothing is resumed. */
    public synchronized long snapshot() {
        return resumed.isEmpty() ? -1L : generation;
    }

    /**
     * A snapshot of -1 never matches. Leaving and re-entering the foreground moves the generation
     * twice, so older snapshots fail.
     */
    public synchronized boolean isCurrent(long snapshot) {
        return snapshot >= 0 && snapshot == generation && !resumed.isEmpty();
    }
}
