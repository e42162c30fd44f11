package io.openim.android.ouiconversation.utils;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the structured pieces of a message text (links, e-mail addresses, phone numbers) so a
 * row can make them tappable and the chat screen can offer to copy or open each one.
 */
public final class SmartCopyParser {
    private static final Pattern PHONE = Pattern.compile("(?<![\\d+])\\+?\\d[\\d -]{5,18}\\d(?!\\d)");

    private SmartCopyParser() {
    }

    /** The entities of text in order of position; overlapping matches keep the earlier kind. */
    public static List<Entity> parse(CharSequence text) {
        List<Entity> entities = new ArrayList<>();
        if (text == null || text.length() == 0) return entities;
        // Addresses first: the domain of an e-mail address is a link too, but not one to offer.
        collect(entities, Patterns.EMAIL_ADDRESS.matcher(text), Type.EMAIL);
        collect(entities, Patterns.WEB_URL.matcher(text), Type.URL);
        collect(entities, PHONE.matcher(text), Type.PHONE);
        entities.sort((a, b) -> Integer.compare(a.start, b.start));
        return entities;
    }

    private static void collect(List<Entity> entities, Matcher matcher, Type type) {
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String value = matcher.group();
            if (type == Type.URL && value.contains("@")) continue;
            if (type == Type.PHONE && value.replaceAll("\\D", "").length() < 7) continue;
            boolean overlaps = false;
            for (Entity entity : entities) {
                if (start < entity.end && end > entity.start) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) entities.add(new Entity(type, value.trim(), start, end));
        }
    }

    public enum Type {
        URL,
        EMAIL,
        PHONE
    }

    public static final class Entity {
        public final Type type;
        public final String value;
        public final int start;
        public final int end;

        public Entity(Type type, String value, int start, int end) {
            this.type = type;
            this.value = value;
            this.start = start;
            this.end = end;
        }

        /** For a link, the address to open: a scheme-less link gets https://. */
        public String openableValue() {
            if (type == Type.URL && !value.toLowerCase(Locale.ROOT).matches("^[a-z][a-z0-9+.-]*://.*")) {
                return "https://" + value;
            }
            if (type == Type.EMAIL) return "mailto:" + value;
            if (type == Type.PHONE) return "tel:" + value.replaceAll("[ -]", "");
            return value;
        }
    }
}
