/*
 * Opens one SQLite file with two tables: yc_event for queued tracking events, and yc_static with
 * key, day, count, bid, coin and timestamp columns. getInstance hands out one shared helper, built
 * lazily with double-checked locking on the volatile field. Version 3 is reached from version 2 by
 * adding static_coin. A downgrade drops and recreates both tables, losing their rows.
 */
package app.db;

import app.config2.EventRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class EventDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "yc_base_oversea_sdk.db";
    private static final int DB_VERSION = 3;
    private static final String TABLE_EVENT = "yc_event";

    /**
     * volatile makes sure a thread that sees a non-null instance also sees it fully constructed,
     * which the double-checked locking in getInstance depends on.
     */
    public static volatile EventDatabase instance;

    public EventDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The first caller's context builds the single instance; later calls ignore their argument.
     */
    public static EventDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDatabase.class) {
                if (instance == null) {
                    instance = new EventDatabase(context);
                }
            }
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS lets onUpgrade and onDowngrade call this again without failing on tables
        // that already exist.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "event_key TEXT NOT NULL ," +
                "event_ext TEXT ," +
                "event_unique INTEGER NOT NULL DEFAULT 0," +
                "event_status INTEGER NOT NULL DEFAULT 0," +
                "event_ts LONG NOT NULL DEFAULT 0)";
        sqLiteDatabase.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS yc_static (_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "static_key TEXT NOT NULL," +
                "static_day TEXT," +
                "static_num LONG NOT NULL DEFAULT 0," +
                "static_bid DOUBLE NOT NULL DEFAULT 0," +
                "static_coin LONG NOT NULL DEFAULT 0," +
                "static_ts LONG NOT NULL DEFAULT 0)";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "yc_event" + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "yc_static" + ";");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // onCreate adds any table missing from an older file. Existing tables keep their old
        // columns, which is why version 2 needs the ALTER below.
        onCreate(sqLiteDatabase);
        if (oldVersion == 2) {
            try {
                // Any error here, such as the column already existing, is swallowed so the upgrade
                // still completes.
                String sql = "ALTER TABLE yc_static ADD COLUMN static_coin LONG NOT NULL DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the event_ts of one row with this key, or 0 when there is none. With no ORDER BY,
     * which row SQLite returns when several rows share the key is not fixed.
     */
    public long queryEventTimestamp(String key) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(TABLE_EVENT, null, "event_key = ?", new String[]{key}, null, null, null, "1");
        long timestamp = 0;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("event_ts");
            timestamp = cursor.getLong(index);
        }
        if (cursor != null) cursor.close();
        return timestamp;
    }

    /**
     * Applies a status to a batch of events in one transaction. If any statement throws, the
     * transaction is never marked successful, so endTransaction rolls back every change in the
     * batch.
     */
    public void updateEventStatus(List<EventRecord> events, int status) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_status", status);

        try {
            database.beginTransaction();
            for (EventRecord event : events) {
                long id = event.id;
                // SQLite autoincrement ids start at 1, so an id of 0 matches no row and is
                // skipped.
                if (id == 0) {
                    continue;
                }
                // For status 1, rows with uniqueFlag other than 1 are deleted, and only unique
                // rows are kept and marked. For example, id 5 with flag 0 is deleted, while id 6
                // with flag 1 gets event_status 1. Any other status only updates the rows.
                if (status == 1 && event.uniqueFlag != 1) {
                    database.delete(TABLE_EVENT, "_id = ?", new String[]{String.valueOf(id)});
                } else {
                    database.update(TABLE_EVENT, values, "_id = ?", new String[]{String.valueOf(id)});
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
}
