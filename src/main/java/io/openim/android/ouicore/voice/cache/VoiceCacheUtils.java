package io.openim.android.ouicore.voice.cache;

import android.net.Uri;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.Common;

import java.io.File;
import java.util.Locale;

/**
 * Where downloaded voice clips live: one file per URL in the app cache ("voice_cache"), named by
 * the MD5 of the URL plus the extension of its path, so the same clip is fetched once however
 * often it is played.
 */
public final class VoiceCacheUtils {
    private static final String DIRECTORY = "voice_cache";
    private static final VoiceCacheUtils INSTANCE = new VoiceCacheUtils();

    private VoiceCacheUtils() {
    }

    public static VoiceCacheUtils instance() {
        return INSTANCE;
    }

    /** The cached file's path for the URL, or "" when it is not cached (or is empty). */
    public String hasCache(String url) {
        if (TextUtils.isEmpty(url)) return "";
        File file = cacheFile(url);
        return file != null && file.isFile() && file.length() > 0 ? file.getAbsolutePath() : "";
    }

    /** The file the URL is (or will be) cached in; null without an application. */
    public File cacheFile(String url) {
        File directory = directory();
        if (directory == null || TextUtils.isEmpty(url)) return null;
        return new File(directory, Common.md5(url.trim()) + extension(url));
    }

    /** Removes the cached file of the URL, if any. */
    public void remove(String url) {
        File file = cacheFile(url);
        if (file != null && file.exists() && !file.delete()) file.deleteOnExit();
    }

    private File directory() {
        BaseApp app = BaseApp.inst();
        if (app == null) return null;
        File directory = new File(app.getCacheDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) return null;
        return directory;
    }

    /** ".m4a" style extension of the URL's last path segment; "" when it has none or a long one. */
    private static String extension(String url) {
        String segment;
        try {
            segment = Uri.parse(url.trim()).getLastPathSegment();
        } catch (RuntimeException e) {
            segment = null;
        }
        if (TextUtils.isEmpty(segment)) return "";
        int dot = segment.lastIndexOf('.');
        if (dot < 0 || dot == segment.length() - 1) return "";
        String value = segment.substring(dot + 1).toLowerCase(Locale.ROOT);
        return value.length() <= 5 && value.matches("[a-z0-9]+") ? "." + value : "";
    }
}
