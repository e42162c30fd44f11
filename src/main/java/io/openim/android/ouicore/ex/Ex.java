package io.openim.android.ouicore.ex;

import java.util.Objects;

/**
 * Base of the small list-item models that carry a key. The key names the item across list
 * updates (preview pages keep their cached players by it, pickers return their choice by it), so
 * two items with the same key are treated as the same item.
 */
public class Ex {
    public String key;

    public Ex(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(key, ((Ex) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
