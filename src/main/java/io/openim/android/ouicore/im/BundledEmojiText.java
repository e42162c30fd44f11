package io.openim.android.ouicore.im;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Text with the app's bundled sticker tokens made displayable. Messages may carry the numbered
 * tokens of the bundled emoji sets ("[聊往表情12]", also the older "[微信表情12]" and
 * "[爱语表情12]"); where text is shown as text (conversation previews, banners, notices) each token
 * becomes the Unicode emoji of the same number, which the emoji views then draw. A number outside
 * the set becomes the generic "[表情]".
 */
public final class BundledEmojiText {
    private static final String[] PREFIXES = {"[聊往表情", "[微信表情", "[爱语表情"};
    private static final String UNKNOWN = "[表情]";
    private static final String SPOKEN = "表情";
    /** Emoji number n (from 1) is EMOJI[n - 1]. */
    private static final String[] EMOJI = {
            "\ud83d\ude0a", "\ud83d\ude16", "\ud83d\ude0d", "\ud83d\ude33", "\ud83d\ude0e", "\ud83d\ude2d", "\ud83d\ude0c", "\ud83e\udd10",
            "\ud83d\ude34", "\ud83d\ude22", "\ud83d\ude05", "\ud83d\ude21", "\ud83d\ude1c", "\ud83d\ude01", "\ud83d\ude2e", "\ud83d\ude41",
            "\ud83d\ude13", "\ud83d\ude2c", "\ud83d\ude02", "\ud83d\ude1a", "\ud83e\udd71", "\ud83d\ude12", "\ud83d\ude0b", "\ud83d\ude1b",
            "\ud83d\ude2b", "\ud83d\ude24", "\ud83d\ude2a", "\ud83d\ude31", "\ud83d\ude15", "\ud83e\udd2b", "\ud83d\ude08", "\ud83d\ude29",
            "\ud83d\ude35", "\ud83d\ude42", "\ud83d\ude0f", "\ud83e\udd2d", "\ud83e\udd14", "\ud83d\udc80", "\ud83d\ude44", "\ud83d\ude1e",
            "\ud83d\ude14", "\ud83d\ude32", "\ud83e\udd22", "\ud83d\ude37", "\ud83d\ude07", "\ud83e\udd17", "\ud83d\udc7b", "\ud83d\udca4",
            "\ud83d\ude06", "\ud83d\ude09", "\ud83d\ude25", "\ud83e\udd2a", "\ud83e\udd74", "\ud83e\udd13", "\ud83d\ude10", "\ud83d\ude11",
            "\ud83d\ude18", "\ud83d\ude20", "\ud83e\udd7a", "\ud83d\ude04", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83e\udd1d", "\u270c\ufe0f",
            "\ud83d\udc4c", "\ud83d\ude4f", "\ud83d\udcaa", "\ud83d\udc4f", "\ud83d\udc4a", "\u270a", "\ud83e\udd1e", "\ud83d\udc4b",
            "\ud83d\ude4c", "\u2764\ufe0f", "\ud83d\udc94", "\ud83c\udf39", "\ud83e\udd40", "\ud83c\udf89", "\ud83c\udf81", "\ud83c\udf82",
            "\u2615", "\ud83c\udf7a", "\ud83c\udf7b", "\ud83c\udf49", "\ud83d\udd25", "\u2b50", "\ud83c\udf19", "\u2600\ufe0f",
            "\ud83c\udf08", "\u26a1", "\ud83d\udca3", "\ud83d\udd2a", "\ud83d\udc37", "\ud83d\udc36", "\ud83d\udc31", "\ud83d\udc3c",
            "\ud83d\udca9", "\ud83d\udcaf", "\u2705", "\u274c", "\u2753", "\u2757", "\ud83d\udcb0", "\ud83e\udde7",
    };

    private BundledEmojiText() {
    }

    /**
     * The text with every bundled token replaced. Spans of the original text stay on the text
     * around the tokens. Null gives "".
     */
    public static CharSequence normalizeForDisplay(CharSequence text) {
        if (text == null) return "";
        if (!containsToken(text)) return text;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // From the end, so the offsets of the tokens still to be replaced do not move.
        String plain = text.toString();
        for (int start = plain.lastIndexOf('['); start >= 0; start = plain.lastIndexOf('[', start - 1)) {
            int end = tokenEnd(plain, start);
            if (end < 0) continue;
            builder.replace(start, end, emojiFor(plain, start, end));
        }
        return text instanceof Spanned ? builder : builder.toString();
    }

    /**
     * The text for screen readers: tokens (normalised or not) are read as the word for emoji, and
     * runs of white space as one space. Null gives "".
     */
    public static String accessibilityDescription(CharSequence text) {
        if (text == null) return "";
        String plain = text.toString();
        StringBuilder out = new StringBuilder(plain.length());
        int index = 0;
        while (index < plain.length()) {
            int end = plain.charAt(index) == '[' ? tokenEnd(plain, index) : -1;
            if (end < 0 && plain.startsWith(UNKNOWN, index)) end = index + UNKNOWN.length();
            if (end > 0) {
                out.append(SPOKEN);
                index = end;
                continue;
            }
            char c = plain.charAt(index++);
            if (Character.isWhitespace(c)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    private static boolean containsToken(CharSequence text) {
        String plain = text.toString();
        for (int start = plain.indexOf('['); start >= 0; start = plain.indexOf('[', start + 1)) {
            if (tokenEnd(plain, start) > 0) return true;
        }
        return false;
    }

    /** A known prefix, one or more ASCII digits and ']': the index after ']', else -1. */
    private static int tokenEnd(String text, int start) {
        for (String prefix : PREFIXES) {
            if (!text.startsWith(prefix, start)) continue;
            int index = start + prefix.length();
            int digits = index;
            while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') {
                index++;
            }
            if (index > digits && index - digits <= 4 && index < text.length()
                    && text.charAt(index) == ']') {
                return index + 1;
            }
        }
        return -1;
    }

    private static String emojiFor(String text, int start, int end) {
        int open = start;
        while (open < end && (text.charAt(open) < '0' || text.charAt(open) > '9')) open++;
        String digits = text.substring(open, end - 1);
        if (TextUtils.isEmpty(digits)) return UNKNOWN;
        int number = Integer.parseInt(digits);
        return number >= 1 && number <= EMOJI.length ? EMOJI[number - 1] : UNKNOWN;
    }
}
