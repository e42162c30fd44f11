/*
 * Removes selected rows from one chat-log table in every matching SQLite database under the app's
 * files directory, and does so once per install. A preference flag controls the run. It is read
 * first and written only when no opened database threw an exception, so any failure repeats the
 * whole pass on the next call. Each database deletes inside its own transaction, and a database
 * without the table is skipped.
 */
package io.openim.android.ouicore.im;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;

import java.io.File;

final class ChannelHistoryCacheRepair {
    private static final String TAG = "ChannelCacheRepair";
    private static final String REPAIR_KEY = "channel_history_cache_repair_2841797801_20260729_v2";
    private static final String DATABASE_PREFIX = "OpenIM_v3_";
    private static final String DATABASE_SUFFIX = ".db";
    private static final String CHANNEL_TABLE = "chat_logs_sg_2841797801";
    private static final int MEMBER_INVITED_NOTIFICATION = 1509;
    private static final int DELETED_MESSAGE_STATUS = 4;

    private ChannelHistoryCacheRepair() {
    }

    static void repairIfNeeded(Application application) {
        SharedPreferencesUtil util = SharedPreferencesUtil.get(application);
        // The flag is set only after a pass with no failures, so a later call can still retry an
        // earlier failed pass.
        if (util.getBoolean(REPAIR_KEY, false)) return;

        File[] databases = application.getFilesDir().listFiles((dir, name) ->
                name.startsWith(DATABASE_PREFIX) && name.endsWith(DATABASE_SUFFIX));
        // listFiles returns null when the directory cannot be listed, and returning here leaves
        // the flag unset so a later call retries. An empty array falls through instead and marks
        // the repair as done.
        if (databases == null) return;

        boolean succeeded = true;
        int deletedRows = 0;
        for (File file : databases) {
            // NO_LOCALIZED_COLLATORS opens the file without setting up locale collation.
            // Try-with-resources closes each database even when the delete throws.
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)) {
                // A database without this table counts as repaired, not as a failure.
                if (!tableExists(database, CHANNEL_TABLE)) continue;
                database.beginTransaction();
                try {
                    // `[[]` matches a literal bracket, so the first predicate
                    // selects client message IDs starting with `[SEQ_`. The
                    // second removes member-invitation records whose status
                    // is deleted or higher.
                    String where = "client_msg_id GLOB '[[]SEQ_*' OR "
                            + "(content_type = ? AND status >= ?)";
                    deletedRows += database.delete(
                            CHANNEL_TABLE, where,
                            new String[]{String.valueOf(MEMBER_INVITED_NOTIFICATION),
                                    String.valueOf(DELETED_MESSAGE_STATUS)});
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (Exception error) {
                // One failing file does not stop the loop over the rest, but it keeps the flag
                // unset. A rerun only deletes rows that still match, so repeating it on already
                // cleaned files removes nothing more.
                succeeded = false;
                L.e(TAG, "Failed to repair local channel history cache", error);
            }
        }
        if (succeeded) {
            util.setCache(REPAIR_KEY, true);
            L.i(TAG, "Local channel history cache repair completed, removed=" + deletedRows);
        }
    }

    private static boolean tableExists(SQLiteDatabase database, String tableName) {
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
                new String[]{tableName})) {
            // moveToFirst is true only when the query returned a row, meaning a table with exactly
            // this name exists.
            return cursor.moveToFirst();
        }
    }
}
