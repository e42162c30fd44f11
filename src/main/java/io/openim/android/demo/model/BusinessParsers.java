/*
 * Tolerant readers that turn loosely typed decoded payloads (maps, lists, numbers, strings) into
 * plain Java values for the model classes in this package. asMap and asMapList normalize
 * containers. extractMapList finds a list of records at the top level, under a preferred key, or
 * inside a nested "data" map. The read* methods try alias keys in order and return the first
 * usable value. Bad or missing input does not throw; it yields an empty map or list, "", 0 or
 * null.
 */
package io.openim.android.demo.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BusinessParsers {
    private BusinessParsers() {
    }

    /**
     * Returns a new insertion-ordered map with stringified keys. Non-map input gives an empty map,
     * and null or empty keys are dropped, so callers can read the result without null checks.
     */
    public static Map<String, Object> asMap(Object raw) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!(raw instanceof Map)) {
            return result;
        }
        Map<?, ?> source = (Map<?, ?>) raw;
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String key = entry.getKey() == null ? "" : String.valueOf(entry.getKey());
            if (!key.isEmpty()) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Keeps only elements that convert to a non-empty map; other elements, including empty maps,
     * are skipped.
     */
    public static List<Map<String, Object>> asMapList(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!(raw instanceof List)) {
            return out;
        }
        for (Object item : (List<?>) raw) {
            Map<String, Object> map = asMap(item);
            if (!map.isEmpty()) {
                out.add(map);
            }
        }
        return out;
    }

    /**
     * Tries raw itself as a list, then each preferred key on the root map, then each preferred key
     * inside root "data"; the first non-empty list wins. With key "list",
     * {"data":{"list":[{...}]}} resolves on the third step.
     */
    public static List<Map<String, Object>> extractMapList(Object raw, String... preferredKeys) {
        List<Map<String, Object>> direct = asMapList(raw);
        if (!direct.isEmpty()) {
            return direct;
        }
        Map<String, Object> root = asMap(raw);
        for (String key : preferredKeys) {
            List<Map<String, Object>> list = asMapList(root.get(key));
            if (!list.isEmpty()) {
                return list;
            }
        }
        Map<String, Object> data = asMap(root.get("data"));
        for (String key : preferredKeys) {
            List<Map<String, Object>> list = asMapList(data.get(key));
            if (!list.isEmpty()) {
                return list;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the first non-blank value, trimmed; fallback is returned unchanged when every value
     * is null or blank.
     */
    public static String firstNonEmpty(String fallback, String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return fallback;
    }

    /**
     * A key is skipped when it is absent, null, blank or the literal text "null" in any case, and
     * "" is returned when no key qualifies. Non-string values are stringified, so 42 becomes "42".
     */
    public static String readString(Map<String, Object> source, String... keys) {
        for (String key : keys) {
            if (!source.containsKey(key)) {
                continue;
            }
            Object raw = source.get(key);
            if (raw == null) {
                continue;
            }
            String value = String.valueOf(raw).trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns 0 both when no key parses and when the value really is 0, so callers cannot tell
     * these apart.
     */
    public static int readInt(Map<String, Object> source, String... keys) {
        for (String key : keys) {
            if (!source.containsKey(key)) {
                continue;
            }
            Integer value = toInt(source.get(key));
            if (value != null) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3. Strings must be a plain integer after
     * trimming, so "3.9" or "abc" yield null instead of throwing.
     */
    public static Integer toInt(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof String) {
            try {
                return Integer.parseInt(((String) raw).trim());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Works like readInt, but the result passes through normalizeTime, so seconds-scale values
     * come back as milliseconds; 0 means nothing usable was found.
     */
    public static long readLongMillis(Map<String, Object> source, String... keys) {
        for (String key : keys) {
            if (!source.containsKey(key)) {
                continue;
            }
            Long value = toLongMillis(source.get(key));
            if (value != null) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Accepts numbers or integer strings. A blank or unparsable string gives null, which lets
     * readLongMillis move on to the next key.
     */
    public static Long toLongMillis(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Number) {
            return normalizeTime(((Number) raw).longValue());
        }
        if (raw instanceof String) {
            String value = ((String) raw).trim();
            if (value.isEmpty()) {
                return null;
            }
            try {
                return normalizeTime(Long.parseLong(value));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Returns on the first key holding a Boolean or a Number, where any non-zero number is true.
     * Strings count only when they read true/1/online or false/0/offline, ignoring case; otherwise
     * the next key is tried. Null means no key gave an answer.
     */
    public static Boolean readBoolean(Map<String, Object> source, String... keys) {
        for (String key : keys) {
            if (!source.containsKey(key)) {
                continue;
            }
            Object raw = source.get(key);
            if (raw instanceof Boolean) {
                return (Boolean) raw;
            }
            if (raw instanceof Number) {
                return ((Number) raw).intValue() != 0;
            }
            if (raw instanceof String) {
                String value = ((String) raw).trim().toLowerCase(Locale.ROOT);
                if ("true".equals(value) || "1".equals(value) || "online".equals(value)) {
                    return true;
                }
                if ("false".equals(value) || "0".equals(value) || "offline".equals(value)) {
                    return false;
                }
            }
        }
        return null;
    }

    // Values that look like epoch seconds are converted to milliseconds.
    private static long normalizeTime(long raw) {
        // Above the upper bound the value is already in milliseconds. Between the bounds it is
        // scaled by 1000, so 1_500_000_000 becomes 1_500_000_000_000. Values at or below
        // 1_000_000_000, including 0 and negatives, are returned unchanged.
        if (raw > 1_000_000_000_000L) {
            return raw;
        }
        if (raw > 1_000_000_000L) {
            return raw * 1000L;
        }
        return raw;
    }
}
