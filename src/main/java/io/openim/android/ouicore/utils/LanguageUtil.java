package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app language: a language code stored under "language_sp" ("zh", "en"), or nothing to follow
 * the system.
 */
public class LanguageUtil {
    private static final String KEY_LANGUAGE = "language_sp";

    /** The chosen language, or the system's first locale when none was chosen. */
    public static Locale getCurrentLocale(Context context) {
        String language = SharedPreferencesUtil.get(context).getString(KEY_LANGUAGE);
        if (!TextUtils.isEmpty(language)) return toLocale(language);
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * The context to attach under an activity: with the chosen language applied, or the base
     * itself while the system language is followed.
     */
    public static Context getNewLocalContext(Context base) {
        String language = SharedPreferencesUtil.get(base).getString(KEY_LANGUAGE);
        if (TextUtils.isEmpty(language)) return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        Locale locale = toLocale(language);
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(configuration);
    }

    /**
     * Stores the language and applies it to the application's resources and the default locale,
     * so texts built outside an activity follow it too. "" goes back to the system language.
     */
    @SuppressWarnings("deprecation")
    public static void updateApplicationLocale(Context context, String language) {
        save(context, language);
        Locale locale = TextUtils.isEmpty(language)
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : toLocale(language);
        Locale.setDefault(locale);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Resources resources = app.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Stores the language and restarts the app's screens on target, so every screen is built
     * again in the new language.
     */
    public static void switchLanguage(String language, Activity activity, Class<?> target) {
        save(activity, language);
        Intent intent = new Intent(activity, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void save(Context context, String language) {
        SharedPreferencesUtil.get(context).setCache(KEY_LANGUAGE, language == null ? "" : language);
    }

    private static Locale toLocale(String language) {
        if (Locale.CHINA.getLanguage().equals(language)) return Locale.CHINA;
        if (Locale.ENGLISH.getLanguage().equals(language)) return Locale.ENGLISH;
        return Locale.forLanguageTag(language);
    }
}
