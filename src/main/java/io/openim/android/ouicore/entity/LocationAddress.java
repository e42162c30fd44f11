/*
 * Joins address fragments without repeating shared text, and tells real addresses apart from
 * placeholder or raw-coordinate strings.
 */
package io.openim.android.ouicore.entity;

public final class LocationAddress {
    private LocationAddress() {}

    public static String compose(Object... parts) {
        String compact = "";
        for (Object part : parts) {
            if (!(part instanceof String)) continue;
            String value = ((String) part).trim();
            if (value.isEmpty() || compact.contains(value)) continue;
            // The first non-empty part always lands here, because every string contains "". A part
            // that contains everything so far replaces it.
            if (value.contains(compact)) {
                compact = value;
                continue;
            }
            int overlap = Math.min(compact.length(), value.length());
            while (overlap > 0 && !compact.endsWith(value.substring(0, overlap))) overlap--;
            compact += value.substring(overlap);
        }
        return compact;
    }

    public static boolean isResolved(String address) {
        if (address == null) return false;
        String value = address.trim();
        // Also rejects a bare "number, number" pair written with an ASCII or full-width comma.
        return !value.isEmpty()
                && !value.equals("位置")
                && !value.equalsIgnoreCase("location")
                && !value.matches("[+-]?\\d+(?:\\.\\d+)?\\s*[,，]\\s*[+-]?\\d+(?:\\.\\d+)?");
    }
}
