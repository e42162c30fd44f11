package io.openim.android.demo.ui.audit;

import android.content.Context;

import java.io.File;

/**
 * Downloaded call recordings in the app's private cache: "<id>.m4a" when complete, "<id>.part"
 * while downloading. Files older than a day are removed by cleanup.
 */
final class AuditRecordingDownloadStore {
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private AuditRecordingDownloadStore() {
    }

    static File directory(Context context) {
        File dir = new File(context.getCacheDir(), "audit_recordings");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    static File completedFile(Context context, String recordingID) {
        return new File(directory(context), safe(recordingID) + ".m4a");
    }

    static File partialFile(Context context, String recordingID) {
        return new File(directory(context), safe(recordingID) + ".part");
    }

    static void cleanup(Context context) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (now - file.lastModified() > MAX_AGE_MS) file.delete();
        }
    }

    private static String safe(String recordingID) {
        return recordingID == null ? "_" : recordingID.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
