package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Resolves and applies the app's theme selection centrally.
 * <p>
 * Invariants:
 * <p>
 * - Light and Dark are explicit user choices.
 * - Follow System means the app theme tracks the OS light or dark state.
 * - The preference is persisted with commit, not apply.
 */
public final class ThemeManager {
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    public static final int THEME_SYSTEM = 2;

    private static final String PREFERENCES = "appearance_theme";
    private static final String KEY_THEME = "theme";

    private ThemeManager() {
    }

    public static int getTheme(Context context) {
        int storedTheme;
        // A missing key reads as Follow System.
        storedTheme = preferences(context).getInt(KEY_THEME, THEME_SYSTEM);
        // Unknown values (e.g. corrupt preference) default to System.
        if (storedTheme != THEME_LIGHT && storedTheme != THEME_DARK) {
            return THEME_SYSTEM;
        }
        return storedTheme;
    }

    /**
     * Synchronously persists the selection.
     */
    public static boolean saveTheme(Context context, int theme) {
        int normalizedTheme;
        // This uses the same normalization as getTheme, so only the three constants are ever
        // stored. Returns false when commit fails to write.
        normalizedTheme = theme == THEME_LIGHT || theme == THEME_DARK
            ? theme : THEME_SYSTEM;
        return preferences(context)
            .edit()
            .putInt(KEY_THEME, normalizedTheme)
            .commit();
    }

    /**
     * Sets the process-wide default night mode from the stored theme.
     */
    public static void apply(Context context) {
        int mode;
        // Follow System is turned into an explicit YES or NO from the current OS state. The
        // delegate does not track later OS changes, so apply must run again after one.
        mode = resolveDelegateNightMode(getTheme(context), isSystemDark(context));
        // Avoid unnecessary delegate notifications when nothing changed.
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    /**
     * Returns a context whose uiMode night bits reflect the stored theme.
     */
    public static Context wrap(Context base) {
        // This does not touch AppCompatDelegate. Only the returned context sees the override.
        int theme;
        theme = getTheme(base);
        boolean dark;
        dark = theme == THEME_DARK
            || (theme == THEME_SYSTEM && isSystemDark(base));
        Configuration configuration;
        configuration = new Configuration(
            base.getResources().getConfiguration());
        // Only the night bits are replaced; the UI mode type bits are kept. Normal type with night
        // "no" becomes normal type with night "yes" when the theme is Dark.
        configuration.uiMode = (configuration.uiMode
            & ~Configuration.UI_MODE_NIGHT_MASK)
            | (dark ? Configuration.UI_MODE_NIGHT_YES
            : Configuration.UI_MODE_NIGHT_NO);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Reads the given context's configuration, so on a wrapped context it reflects the stored
     * theme, not the OS.
     */
    public static boolean isDark(Context context) {
        int mask;
        mask = context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK;
        return mask == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isSystemDark(Context context) {
        int systemNightMode;
        // The system resources report the device configuration, unaffected by the app's own
        // overrides.
        systemNightMode = Resources.getSystem().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK;
        if (systemNightMode == Configuration.UI_MODE_NIGHT_YES) {
            return true;
        }
        // If the platform reports neither yes nor no, fall back to the
        // given context's configuration.
        return systemNightMode != Configuration.UI_MODE_NIGHT_NO
            && context != null
            && (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    private static SharedPreferences preferences(Context context) {
        // Callers may not always pass an application context.
        Context applicationContext;
        applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        return applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Any theme other than Light or Dark resolves as Follow System.
     */
    static int resolveDelegateNightMode(int theme, boolean systemDark) {
        if (theme == THEME_DARK) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        if (theme == THEME_LIGHT) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        return systemDark
            ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO;
    }
}
