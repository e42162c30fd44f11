/*
 * Finds text made only of emoji, counts those emoji and maps the count to a font size.
 * countEmojiOnly scans the text once: it accepts bracketed bundled-sticker tokens, keycap
 * sequences and code points in the emoji ranges, skips whitespace and joining characters, and
 * gives -1 as soon as anything else appears.
 */
package io.openim.android.ouiconversation.utils;

public final class MessageTextLayoutPolicy {
    private MessageTextLayoutPolicy() {
    }

    /**
     * Returns -1 for null, empty, whitespace-only or mixed text. Joiners and modifiers are
     * skipped, so each base code point counts: a man, woman and girl joined by ZWJ count 3, and a
     * flag's two regional indicators count 2.
     */
    public static int countEmojiOnly(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        int index = 0;
        int count = 0;
        while (index < text.length()) {
            int bundledEnd = findBundledEmojiEnd(text, index);
            if (bundledEnd > index) {
                count++;
                index = bundledEnd;
                continue;
            }

            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint) || isEmojiComponent(codePoint)) {
                continue;
            }
            // A digit, '#' or '*' is accepted only as a keycap: an optional variation selector and
            // then U+20E3. A plain "5" makes the whole text not emoji-only.
            if (isKeycapBase(codePoint)) {
                if (index < text.length() && isVariationSelector(text.codePointAt(index))) {
                    index += Character.charCount(text.codePointAt(index));
                }
                if (index >= text.length() || text.codePointAt(index) != 0x20E3) {
                    return -1;
                }
                index += Character.charCount(0x20E3);
                count++;
                continue;
            }
            if (!isEmojiBase(codePoint)) {
                return -1;
            }
            count++;
        }
        return count > 0 ? count : -1;
    }

    /**
     * One or two emoji get 41 sp, three get 34 and four get 27. Five or more, and -1 for text that
     * is not emoji-only, get 23.
     */
    public static int resolveEmojiSizeSp(int emojiCount) {
        if (emojiCount <= 0) {
            return 23;
        }
        if (emojiCount <= 2) {
            return 41;
        }
        if (emojiCount == 3) {
            return 34;
        }
        if (emojiCount == 4) {
            return 27;
        }
        return 23;
    }

    /**
     * Matches one of three bracketed prefixes followed by at least one digit and ']', and returns
     * the index after ']'. Example: a prefix, "12", then "]" makes one token. A malformed token
     * returns -1, and its '[' then fails the emoji check.
     */
    private static int findBundledEmojiEnd(String text, int start) {
        String[] prefixes = new String[] {"[聊往表情", "[微信表情", "[爱语表情"};
        for (String prefix : prefixes) {
            if (!text.startsWith(prefix, start)) {
                continue;
            }
            int index = start + prefix.length();
            int digitsStart = index;
            while (index < text.length() && Character.isDigit(text.charAt(index))) {
                index++;
            }
            if (index > digitsStart && index < text.length() && text.charAt(index) == ']') {
                return index + 1;
            }
        }
        return -1;
    }

    private static boolean isEmojiComponent(int codePoint) {
        return codePoint == 0x200D
            || codePoint == 0x20E3
            || isVariationSelector(codePoint)
            || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF)
            || (codePoint >= 0xE0020 && codePoint <= 0xE007F);
    }

    private static boolean isEmojiBase(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
            || (codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF)
            || (codePoint >= 0x2190 && codePoint <= 0x21FF)
            || (codePoint >= 0x2300 && codePoint <= 0x23FF)
            || (codePoint >= 0x2600 && codePoint <= 0x27BF)
            || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
            || codePoint == 0x00A9
            || codePoint == 0x00AE
            || codePoint == 0x203C
            || codePoint == 0x2049
            || codePoint == 0x2122
            || codePoint == 0x2139
            || codePoint == 0x3030
            || codePoint == 0x303D
            || codePoint == 0x3297
            || codePoint == 0x3299;
    }

    private static boolean isKeycapBase(int codePoint) {
        return codePoint == '#' || codePoint == '*' || (codePoint >= '0' && codePoint <= '9');
    }

    private static boolean isVariationSelector(int codePoint) {
        return codePoint == 0xFE0E || codePoint == 0xFE0F;
    }
}
