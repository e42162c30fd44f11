package io.openim.android.ouicore.diagnostics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Lenient readers for the JSON rows the diagnostic queues keep (call evidence, HTTP traces). A row
 * comes from this app or from a server answer, so a field may be missing, null, of another type
 * or out of range; the readers never throw.
 */
public final class DiagnosticQueue {
    private DiagnosticQueue() {
    }

    /**
     * The field as a whole number: a JSON number (truncated toward zero) or a string holding one.
     * Anything else, including a missing field, reads as 0.
     */
    public static long number(JsonObject row, String key) {
        JsonPrimitive value = primitive(row, key);
        if (value == null) return 0L;
        try {
            if (value.isNumber()) return value.getAsNumber().longValue();
            if (value.isString()) {
                String text = value.getAsString().trim();
                if (text.isEmpty()) return 0L;
                return (long) Double.parseDouble(text);
            }
        } catch (RuntimeException ignored) {
        }
        return 0L;
    }

    /**
     * The field as text: a string as it is, a number or boolean in its JSON form. Objects, arrays,
     * null and a missing field read as "".
     */
    public static String text(JsonObject row, String key) {
        JsonPrimitive value = primitive(row, key);
        if (value == null) return "";
        try {
            return value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static JsonPrimitive primitive(JsonObject row, String key) {
        if (row == null || key == null || !row.has(key)) return null;
        JsonElement element = row.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
    }
}
