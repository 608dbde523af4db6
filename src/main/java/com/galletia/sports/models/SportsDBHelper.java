/*
 * Stores SportsHistory records in one SQLite table through a single process-wide helper. Writes
 * turn each toJson key into a column value. Reads put every column, as text, into a JSON object
 * that the SportsHistory constructor parses, so toJson keys must match the column names in
 * onCreate exactly. Lists come back newest create_time first and are paged by offset and limit.
 */
package com.galletia.sports.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 运动记录表 sports，列即 SportsHistory 的字段
 */
public class SportsDBHelper extends SQLiteOpenHelper implements ISportsDBHelper {

    private static final String TABLE = "sports";
    private static SportsDBHelper instance;

    public static synchronized SportsDBHelper factory(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so a passed-in Activity is
            // not held by the singleton. Calls after the first ignore their context.
            instance = new SportsDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private SportsDBHelper(Context context) {
        // Uses the file sports.db at version 1. onUpgrade is empty, so raising the version would
        // leave the existing table as it is.
        super(context, "sports.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (sports_id TEXT PRIMARY KEY, type_id INTEGER,"
                + " data_file_path TEXT, create_time TEXT, start_time TEXT, end_time TEXT,"
                + " start_latlng TEXT, start_altitude TEXT, end_latlng TEXT, end_altitude TEXT,"
                + " distance REAL, dist_point TEXT, step_num INTEGER, use_time INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ContentValues values(SportsHistory sportsHistory) {
        ContentValues values = new ContentValues();
        JSONObject json = sportsHistory.toJson();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is stored as a string, and SQLite column affinity turns numeric text back
            // into INTEGER or REAL. Fields that are null never appear, because put with null drops
            // the key from toJson. So insert leaves those columns NULL, and update leaves them
            // unchanged.
            values.put(key, json.optString(key));
        }
        return values;
    }

    @Override
    public void insert(SportsHistory sportsHistory) {
        getWritableDatabase().insert(TABLE, null, values(sportsHistory));
    }

    @Override
    public SportsHistory getSportsById(String sportsId) {
        List<SportsHistory> list = query("sports_id = ?", new String[]{sportsId}, 0, 1);
        // Matches the primary key with a limit of 1, and returns null when no row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void updateItemByID(SportsHistory sportsHistory) {
        getWritableDatabase().update(TABLE, values(sportsHistory), "sports_id = ?",
                new String[]{sportsHistory.getSports_id()});
    }

    @Override
    public List<SportsHistory> getSportsList(String where, int offset, int limit) {
        // An empty where means all rows, because query then passes null to SQLite.
        return query(where.isEmpty() ? null : where, null, offset, limit);
    }

    private List<SportsHistory> query(String where, String[] args, int offset, int limit) {
        List<SportsHistory> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, where, args, null, null,
                "create_time DESC", offset + "," + limit)) {
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A NULL column gives null here, and put drops it, so that field reads back as
                    // an empty string or 0.
                    json.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(new SportsHistory(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void deleteData(String where) {
        getWritableDatabase().delete(TABLE, where, null);
    }

    @Override
    public void execSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }
}
