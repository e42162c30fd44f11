// Part of the stand-in for the app's business HTTP server (not available here): lenient readers
// for parsed JSON and a builder for answers.
package io.openim.stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Maps {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Maps() {
    }

    /** An ordered map from key/value pairs. */
    public static Map<String, Object> of(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    public static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) return "";
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    public static long num(Map<String, Object> map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    public static boolean bool(Map<String, Object> map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        return fallback;
    }

    public static Map<String, Object> map(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? cast(value) : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** Strings of a JSON array, blanks dropped. */
    public static List<String> strings(Map<String, Object> map, String key) {
        List<String> out = new ArrayList<>();
        for (Object item : list(map, key)) {
            if (item != null && !String.valueOf(item).trim().isEmpty()) out.add(String.valueOf(item).trim());
        }
        return out;
    }

    /** Deep copy of parsed JSON, so stored records never share state with callers. */
    public static Object copy(Object value) {
        return value == null ? null : Json.parse(Json.write(value));
    }

    public static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    public static String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    /**
     * One page of a list: pageNumber (from 1) and showNumber from a {@code pagination} object or
     * from the top level, else offset/limit. Answers {total, hasMore, <key>: items}.
     */
    public static Map<String, Object> page(Map<String, Object> body, List<?> all, String key, int defaultSize) {
        Map<String, Object> pagination = map(body, "pagination");
        Map<String, Object> source = pagination != null ? pagination : body;
        long size = num(source, "showNumber", num(body, "limit", defaultSize));
        size = Math.max(1, Math.min(size, 1000));
        long offset = source.containsKey("pageNumber")
                ? (Math.max(1, num(source, "pageNumber", 1)) - 1) * size
                : Math.max(0, num(body, "offset", 0));
        List<Object> items = new ArrayList<>();
        for (long i = offset; i < Math.min(all.size(), offset + size); i++) items.add(all.get((int) i));
        return of("total", all.size(), "hasMore", offset + items.size() < all.size(), key, items);
    }
}
