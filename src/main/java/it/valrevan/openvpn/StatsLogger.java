/*
 * Keeps per-session usage rows in a one-table SQLite database keyed by profile id. The constructor
 * only builds the open helper; open must run before writeStats, readStats or clearUsageData, which
 * all use db, and close sets db back to null. Each write appends a row and each read returns a
 * profile's rows sorted by start, newest first.
 */
package it.valrevan.openvpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The usage store: one row per finished VPN session of a profile (start time, duration, bytes
 * sent and received). The service writes the rows, the usage tab reads them and deleting a
 * profile clears them.
 */
public class StatsLogger {
    private static final String DB_NAME = "stats.db";
    private static final String TABLE = "sessions";

    public static class Record {
        public long start;
        public long duration;
        public long bytesOut;
        public long bytesIn;
    }

    /**
     * Schema version 1; onUpgrade does nothing, so the table is only ever created by onCreate.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (profile_id TEXT NOT NULL, start INTEGER, "
                    + "duration INTEGER, bytes_out INTEGER, bytes_in INTEGER)");
            // The index serves the per-profile query and delete, both filtered on profile_id.
            db.execSQL("CREATE INDEX sessions_profile ON " + TABLE + " (profile_id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;
    private SQLiteDatabase db;

    public StatsLogger(Context context) {
        // The application context keeps the helper from holding an activity; the given context is
        // used when it returns null.
        helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public void open() {
        // The first call creates the file and runs Helper.onCreate to build the table and index.
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    public void writeStats(String profileId, long start, long duration, long bytesOut, long bytesIn) {
        ContentValues v = new ContentValues();
        v.put("profile_id", profileId);
        v.put("start", start);
        v.put("duration", duration);
        v.put("bytes_out", bytesOut);
        v.put("bytes_in", bytesIn);
        // The table has no unique key, so writing the same session twice gives two rows.
        db.insert(TABLE, null, v);
    }

    /** The sessions of a profile, newest first. */
    public List<Record> readStats(String profileId) {
        List<Record> list = new ArrayList<>();
        // The column order here fixes the getLong indexes 0 to 3 below; try-with-resources closes
        // the cursor even if a read throws.
        try (Cursor c = db.query(TABLE, new String[]{"start", "duration", "bytes_out", "bytes_in"},
                "profile_id = ?", new String[]{profileId}, null, null, "start DESC")) {
            while (c.moveToNext()) {
                Record s = new Record();
                s.start = c.getLong(0);
                s.duration = c.getLong(1);
                s.bytesOut = c.getLong(2);
                s.bytesIn = c.getLong(3);
                list.add(s);
            }
        }
        return list;
    }

    public void clearUsageData(String profileId) {
        // Deletes every row of the profile; a profile with no rows deletes nothing.
        db.delete(TABLE, "profile_id = ?", new String[]{profileId});
    }
}
