/*
 * Stores speed-test results and per-date usage rows in one SQLite database, and hands them back as
 * lists of string maps keyed by column name. onCreate builds both tables and onUpgrade drops and
 * rebuilds them. Every reader goes through getRows, which turns each cursor row into a map.
 * saveUsage and updateUsage both take their values from usageValues. updateUsage matches rows by
 * Date, so a date keeps a single row only if it is inserted once and updated after that.
 */
package com.fenlator.newmeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's database: saved speed-test results, and the daily usage rows that UsageFile keeps
 * before SDK 23. Column names are the keys of the maps that the screens read.
 */
public class SQLiteHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "newmeter.db";
    /**
     * Raising this makes onUpgrade drop both tables, which loses every saved result and usage row.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_RESULTS = "results";
    private static final String TABLE_USAGE = "usage";

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only ID is numeric. Every other column is TEXT, so speeds and usage come back exactly as
        // the caller formatted them.
        db.execSQL("CREATE TABLE " + TABLE_RESULTS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type TEXT, Date TEXT, Download TEXT, Upload TEXT, Ping TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_USAGE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " Wifi TEXT, ThreeG TEXT, Total TEXT, Date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USAGE);
        onCreate(db);
    }

    /**
     * Every saved result as a map keyed "ID", "type", "Date", "Download", "Upload" and "Ping".
     */
    public ArrayList<HashMap<String, String>> GetResults() {
        return getRows("SELECT ID, type, Date, Download, Upload, Ping FROM " + TABLE_RESULTS);
    }

    public int getResultsCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_RESULTS);
    }

    public void deleteAllResults() {
        getWritableDatabase().delete(TABLE_RESULTS, null, null);
    }

    /**
     * Every usage row keyed "Wifi" and "ThreeG" as stored, with "Day", "Month" and "Year" taken
     * from its "dd-MMMM-yyyy" date.
     */
    public ArrayList<HashMap<String, String>> GetData() {
        ArrayList<HashMap<String, String>> rows = getRows("SELECT Wifi, ThreeG, Date FROM " + TABLE_USAGE);
        for (HashMap<String, String> row : rows) {
            // Each stored Date must split on hyphens into at least three parts (day, month name
            // and year), as dd-MMMM-yyyy gives. The original Date key stays in the map next to the
            // three new keys.
            String[] date = row.get("Date").split("-");
            row.put("Day", date[0]);
            row.put("Month", date[1]);
            row.put("Year", date[2]);
        }
        return rows;
    }

    public int getRowCount(String date) {
        // The bound ? matches the whole date string, so only rows written with the identical
        // string are counted.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_USAGE, "Date = ?", new String[]{date});
    }

    public void saveUsage(String wifi, String threeG, String total, String date) {
        // insert does not look for an existing row with this date, so saving the same date twice
        // leaves two rows.
        getWritableDatabase().insert(TABLE_USAGE, null, usageValues(wifi, threeG, total, date));
    }

    public void updateUsage(String wifi, String threeG, String total, String date) {
        // Rewrites every row whose Date equals this date. If there is none, nothing is written, so
        // a new date needs saveUsage first.
        getWritableDatabase().update(TABLE_USAGE, usageValues(wifi, threeG, total, date), "Date = ?", new String[]{date});
    }

    public void deleteUsage() {
        getWritableDatabase().delete(TABLE_USAGE, null, null);
    }

    private ContentValues usageValues(String wifi, String threeG, String total, String date) {
        ContentValues values = new ContentValues();
        values.put("Wifi", wifi);
        values.put("ThreeG", threeG);
        values.put("Total", total);
        values.put("Date", date);
        return values;
    }

    private ArrayList<HashMap<String, String>> getRows(String query) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString returns each cell as text, or null for a NULL cell. Column names
                // become the map keys, so the SELECT list decides which keys exist.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}
