/*
 * Turns two persisted levels, one for text and one for interface size, into effective scales and
 * applies them to a context. Each effective scale is the level's table entry times a baseline.
 * wrap reads both levels from shared preferences and builds a new context from a copied
 * configuration with scaled density and font scale. saveLevels writes both levels in one edit.
 * Every level is passed through sanitizeLevel on read, write and lookup, so any out-of-range value
 * acts as standard.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * Applies separately persisted text and interface scale levels.
 */
public final class DisplayScaleManager {
    public static final int LEVEL_SMALL = 0;
    public static final int LEVEL_SMALLER = 1;
    public static final int LEVEL_STANDARD = 2;
    public static final int LEVEL_LARGE = 3;
    public static final int DEFAULT_FONT_LEVEL = LEVEL_STANDARD;
    public static final int DEFAULT_INTERFACE_LEVEL = LEVEL_STANDARD;

    // Multiplied into every level's scale to get the effective scale.
    private static final float STANDARD_FONT_BASELINE = 0.89f;
    private static final float STANDARD_INTERFACE_BASELINE = 0.87f;

    /**
     * Indexed by level from 0 to 3; for example LEVEL_LARGE gives 1.08 × 0.89 ≈ 0.961 as the
     * effective font scale.
     */
    private static final float[] FONT_SCALES = new float[] {
            0.82f, 0.89f, 1.00f, 1.08f
    };
    private static final float[] INTERFACE_SCALES = new float[] {
            0.82f, 0.87f, 1.00f, 1.08f
    };

    private static final String PREFERENCES = "display_and_font_scale";
    private static final String KEY_FONT_LEVEL = "font_level";
    private static final String KEY_INTERFACE_LEVEL = "interface_level";

    private DisplayScaleManager() {
    }

    /**
     * Apply persisted font and interface scales to a context.
     * Out-of-range levels fall back to standard, and the source resources
     * configuration is not mutated.
     */
    public static Context wrap(Context base) {
        float effectiveFontScale = getEffectiveFontScale(getFontLevel(base));
        float effectiveInterfaceScale = getEffectiveInterfaceScale(getInterfaceLevel(base));
        // When both effective scales equal exactly 1 nothing changes, so the caller's own context
        // is returned.
        if (effectiveFontScale == 1.0f && effectiveInterfaceScale == 1.0f) {
            return base;
        }
        // The configuration is copied so that scaling it leaves the base resources' configuration
        // as it was.
        Configuration configuration
                = new Configuration(base.getResources().getConfiguration());
        int densityDpi = configuration.densityDpi;
        // A density that is zero or negative cannot be scaled, so the context is returned
        // unscaled.
        if (densityDpi <= 0) {
            return base;
        }
        // At the standard level, 440 dpi × 0.87 = 382.8, which rounds to 383.
        configuration.densityDpi = Math.round(densityDpi * effectiveInterfaceScale);
        // Text already grows with density, so divide out the interface scale.
        configuration.fontScale = configuration.fontScale * effectiveFontScale
                / effectiveInterfaceScale;
        return base.createConfigurationContext(configuration);
    }

    public static int getFontLevel(Context context) {
        // A missing key yields the standard default, and a stored value outside 0 to 3 is also
        // read as standard.
        return sanitizeLevel(preferences(context).getInt(KEY_FONT_LEVEL, DEFAULT_FONT_LEVEL));
    }

    public static int getInterfaceLevel(Context context) {
        return sanitizeLevel(
                preferences(context).getInt(KEY_INTERFACE_LEVEL, DEFAULT_INTERFACE_LEVEL));
    }

    public static float getFontScale(int level) {
        return FONT_SCALES[sanitizeLevel(level)];
    }

    public static float getInterfaceScale(int level) {
        return INTERFACE_SCALES[sanitizeLevel(level)];
    }

    public static float getEffectiveFontScale(int level) {
        return getFontScale(level) * STANDARD_FONT_BASELINE;
    }

    public static float getEffectiveInterfaceScale(int level) {
        return getInterfaceScale(level) * STANDARD_INTERFACE_BASELINE;
    }

    /**
     * Commit both levels together in a single edit.
     */
    public static boolean saveLevels(
            Context context, int fontLevel, int interfaceLevel) {
        // commit writes synchronously and returns whether the write succeeded; both values are
        // sanitized before they are stored.
        return preferences(context).edit()
                .putInt(KEY_FONT_LEVEL, sanitizeLevel(fontLevel))
                .putInt(KEY_INTERFACE_LEVEL, sanitizeLevel(interfaceLevel))
                .commit();
    }

    private static SharedPreferences preferences(Context context) {
        // The application context is used so that every caller reads and writes the same
        // preferences file.
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static int sanitizeLevel(int level) {
        // Both kinds of level fall back to DEFAULT_FONT_LEVEL, which equals
        // DEFAULT_INTERFACE_LEVEL; for example, -1 or 4 becomes 2.
        return level < LEVEL_SMALL || level > LEVEL_LARGE ? DEFAULT_FONT_LEVEL : level;
    }
}
