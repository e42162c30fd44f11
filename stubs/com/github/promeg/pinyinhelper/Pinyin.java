// Stand-in for com.github.promeg.pinyinhelper.Pinyin (TinyPinyin, not served by the registry here).
// Converts single Han characters with ICU's "Han-Latin" transliterator, upper case without tones.
package com.github.promeg.pinyinhelper;

import android.icu.text.Transliterator;

import java.util.Locale;

public final class Pinyin {
    private static Transliterator transliterator;

    private Pinyin() {
    }

    /** True for characters of the CJK Unified Ideographs block (U+4E00..U+9FA5). */
    public static boolean isChinese(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    /** The pinyin of c in upper case without tone marks; any other character as a string. */
    public static String toPinyin(char c) {
        if (!isChinese(c)) {
            return String.valueOf(c);
        }
        String latin = transliterator().transliterate(String.valueOf(c)).trim();
        return latin.isEmpty() ? String.valueOf(c) : latin.toUpperCase(Locale.ROOT);
    }

    private static synchronized Transliterator transliterator() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }
}
