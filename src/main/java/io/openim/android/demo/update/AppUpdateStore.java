/*
 * Persists update state in one private SharedPreferences file: the cached manifest JSON, the last
 * check time, the path of a finished download and the id of a pending download job. The last two
 * are each tagged with the version code they belong to. Saving a manifest for a different
 * artifact, or clearing the manifest, drops both records so they cannot be matched to the wrong
 * APK. Methods that read and then write the manifest are synchronized on the class, and all writes
 * use apply(), which updates memory at once and disk later.
 */
package io.openim.android.demo.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

final class AppUpdateStore {
    private static final String PREFS = "native_app_update";
    private static final String MANIFEST = "manifest";
    private static final String LAST_CHECK_AT = "last_check_at";
    private static final String COMPLETED_VERSION = "completed_version";
    private static final String COMPLETED_PATH = "completed_path";
    private static final String DOWNLOAD_WORK_ID = "download_work_id";
    private static final String DOWNLOAD_WORK_VERSION = "download_work_version";
    /**
     * This key is only ever removed here, on manifest save and on clear.
     */
    private static final String LEGACY_DISMISSED_VERSION = "dismissed_version";

    private AppUpdateStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static AppUpdateManifest manifest(Context context) {
        String raw = prefs(context).getString(MANIFEST, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            return AppUpdateManifest.fromJson(raw);
        } catch (RuntimeException ignored) {
            clearManifest(context);
            return null;
        }
    }

    static synchronized void saveManifest(
            Context context, AppUpdateManifest manifest) {
        SharedPreferences prefs = prefs(context);
        AppUpdateManifest previous;
        try {
            // With nothing stored, the previous manifest is parsed from an empty object, and
            // sameArtifact compares the new manifest against that.
            previous = AppUpdateManifest.fromJson(prefs.getString(MANIFEST, "{}"));
        } catch (RuntimeException ignored) {
            previous = AppUpdateManifest.fromJson("{}");
        }
        SharedPreferences.Editor editor = prefs.edit()
                .putString(MANIFEST, manifest.toJson())
                .remove(LEGACY_DISMISSED_VERSION);
        // Completion and job records survive only when the new manifest describes the same
        // artifact as the stored one.
        if (!manifest.sameArtifact(previous)) {
            editor.remove(COMPLETED_PATH)
                    .remove(COMPLETED_VERSION)
                    .remove(DOWNLOAD_WORK_ID)
                    .remove(DOWNLOAD_WORK_VERSION);
        }
        editor.apply();
    }

    static synchronized void clearManifest(Context context) {
        prefs(context).edit().remove(MANIFEST).remove(COMPLETED_PATH)
                .remove(COMPLETED_VERSION)
                .remove(DOWNLOAD_WORK_ID)
                .remove(DOWNLOAD_WORK_VERSION)
                .remove(LEGACY_DISMISSED_VERSION).apply();
    }

    static synchronized boolean markCompleted(Context context,
            AppUpdateManifest candidate, String path) {
        AppUpdateManifest current = manifest(context);
        // A download that finishes after the stored manifest changed, or after it stopped being
        // latest, is not recorded, and false is returned.
        if (current == null || !current.latest || !candidate.sameArtifact(current)) {
            return false;
        }
        prefs(context).edit()
                .putLong(COMPLETED_VERSION, candidate.metadata.versionCode)
                .putString(COMPLETED_PATH, path)
                .apply();
        return true;
    }

    static void saveDownloadWorkId(
            Context context, long versionCode, UUID workId) {
        // The version is stored together with the id, so a lookup for another version finds
        // nothing.
        prefs(context).edit()
                .putLong(DOWNLOAD_WORK_VERSION, versionCode)
                .putString(DOWNLOAD_WORK_ID, workId.toString())
                .apply();
    }

    static UUID downloadWorkId(Context context, long versionCode) {
        SharedPreferences prefs = prefs(context);
        // An absent key reads as 0, so an id stored for one version is never returned for another.
        if (prefs.getLong(DOWNLOAD_WORK_VERSION, 0) != versionCode) return null;
        String raw = prefs.getString(DOWNLOAD_WORK_ID, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            // A malformed id is dropped so that later lookups do not fail on it again.
            clearDownloadWorkId(context);
            return null;
        }
    }

    static void clearDownloadWorkId(Context context) {
        prefs(context).edit().remove(DOWNLOAD_WORK_ID)
                .remove(DOWNLOAD_WORK_VERSION).apply();
    }

    static File completedFile(Context context, long versionCode) {
        SharedPreferences prefs = prefs(context);
        // Returns null unless the recorded version matches and the recorded path still names a
        // regular file.
        if (prefs.getLong(COMPLETED_VERSION, 0) != versionCode) return null;
        String raw = prefs.getString(COMPLETED_PATH, "");
        File file = raw == null || raw.isEmpty() ? null : new File(raw);
        return file != null && file.isFile() ? file : null;
    }

    static long lastCheckAt(Context context) {
        // A value of 0 means no check has been recorded.
        return prefs(context).getLong(LAST_CHECK_AT, 0);
    }

    static void setLastCheckAt(Context context, long checkedAt) {
        prefs(context).edit().putLong(LAST_CHECK_AT, checkedAt).apply();
    }

    static void cleanupUpdateFiles(Context context, String keepName) {
        File directory = new File(context.getFilesDir(), "app-updates");
        File[] files = directory.listFiles();
        // listFiles returns null when the directory is absent or cannot be read.
        if (files == null) return;
        String keepPart = keepName + ".part";
        for (File file : files) {
            String name = file.getName();
            // Only update files are deleted: aiyu-<digits>.apk, optionally with a -<64
            // hex>-<digits> part and a .part suffix. With keepName aiyu-42.apk, that file and
            // aiyu-42.apk.part stay, aiyu-41.apk is removed, and files with other names are left
            // alone.
            if (file.isFile()
                    && name.matches(
                    "aiyu-[0-9]+(?:-[a-f0-9]{64}-[0-9]+)?"
                            + "\\.apk(?:\\.part)?")
                    && !name.equals(keepName)
                    && !name.equals(keepPart)) {
                file.delete();
            }
        }
    }
}
