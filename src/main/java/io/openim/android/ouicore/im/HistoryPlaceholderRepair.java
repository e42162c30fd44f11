/*
 * Deletes leftover gap and duplicate placeholder rows from every chat_logs_* table of each
 * OpenIM_v3_*.db file in the app files directory. Each database is marked in shared preferences
 * once its repair commits. A database whose repair throws is logged and left unmarked, so the next
 * call tries it again.
 */
package io.openim.android.ouicore.im;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.openim.android.ouicore.utils.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One-time repair of legacy placeholder rows in the SDK's chat log tables, run once per database.
 */
final class HistoryPlaceholderRepair {
    private static final String TAG = "HistoryPlaceholderRepair";
    /**
     * Preference file holding one boolean per database file name, so a database file name not yet
     * recorded is repaired on the next run.
     */
    private static final String PREFS = "history_placeholder_repair_v2";
    /**
     * In GLOB, [[] matches a literal bracket and + is literal. So GAP matches IDs that begin with
     * [SEQ_GAP_+ or [DELETED][SEQ_GAP_+, and DUPLICATE matches IDs that begin with [SEQ_DUP].
     */
    private static final String GAP =
            "(client_msg_id GLOB '[[]SEQ_GAP_+*' OR "
                    + "client_msg_id GLOB '[[]DELETED][[]SEQ_GAP_+*')";
    private static final String DUPLICATE = "client_msg_id GLOB '[[]SEQ_DUP]*'";

    private HistoryPlaceholderRepair() {
    }

    static void repairIfNeeded(Application application) {
        SharedPreferences preferences =
                application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File[] databases = application.getFilesDir().listFiles((dir, name) ->
                name.startsWith("OpenIM_v3_") && name.endsWith(".db"));
        // listFiles returns null when the directory cannot be read, and nothing is repaired then.
        if (databases == null) return;
        for (File database : databases) {
            if (preferences.getBoolean(database.getName(), false)) continue;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(),
                    null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)) {
                int deleted = repairDatabase(db);
                // The flag is written only after repairDatabase returns, so an exception leaves
                // the database unmarked.
                preferences.edit().putBoolean(database.getName(), true).apply();
                L.i(TAG, "Legacy placeholder repair v2 completed, removed=" + deleted);
            } catch (Exception e) {
                L.e(TAG, "Legacy placeholder repair deferred", e);
            }
        }
    }

    /**
     * Collects the table names first, then runs all deletes in one transaction, so either every
     * table is repaired or none is. Returns the total number of rows removed.
     */
    static int repairDatabase(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' "
                        + "AND name GLOB 'chat_logs_*'", null)) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }
        int deleted = 0;
        db.beginTransaction();
        try {
            for (String raw : tables) {
                // The name comes from sqlite_master and is spliced into the SQL, so it is quoted
                // as an identifier with embedded quotes doubled.
                String table = "\"" + raw.replace("\"", "\"\"") + "\"";
                // First pass removes gap placeholders that have status 4, a positive seq, a zero
                // send time and content type 0.
                deleted += db.delete(table,
                        "status = 4 AND seq > 0 AND send_time = 0 "
                                + "AND content_type = 0 AND " + GAP, null);
                // Drop duplicate markers whose seq already has a real row; of the remaining
                // duplicates, keep only the lowest rowid per seq.
                deleted += db.delete(table,
                        "status = 4 AND seq > 0 AND " + DUPLICATE
                                + " AND seq IN (SELECT seq FROM " + table
                                + " WHERE seq > 0 AND NOT (" + DUPLICATE
                                + ") AND NOT (" + GAP + "))", null);
                // Runs after the previous delete, so MIN(rowid) is taken only among duplicates
                // whose seq has no real row. For example, duplicates at rowids 10 and 12 for seq 9
                // leave only rowid 10.
                deleted += db.delete(table,
                        "status = 4 AND seq > 0 AND " + DUPLICATE
                                + " AND rowid NOT IN (SELECT MIN(rowid) FROM " + table
                                + " WHERE status = 4 AND seq > 0 AND " + DUPLICATE
                                + " GROUP BY seq)", null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return deleted;
    }
}
