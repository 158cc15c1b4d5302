/*
 * Stores named, serialized configurations in one SQLite table, ZODIAC_DB, and reads them back as
 * String arrays laid out as id, name, configSerialized, type, active, privateNote. The constructor
 * opens a writable database through the nested OpenHelper, which creates the table on first open,
 * and every query method then uses that one handle. Rows are saved by upsert, keyed either on the
 * configSerialized and type pair or on id, and are listed with optional filters, sorted by type
 * and then name.
 */
package com.veldefen.zodiac;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {

    private static final String DATABASE_NAME = "zodiac.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Absolute path of the app's database folder, used only by checkDataBase to open the file
     * directly.
     */
    private final String DB_PATH = Environment.getDataDirectory() + "/data/com.veldefen.zodiac/databases/";
    private Context context;
    private OpenHelper oh;
    private SQLiteDatabase db;
    public DataHelper(Context context) {
        this.context = context;
        oh = new OpenHelper(this.context);
        this.db = oh.getWritableDatabase();
    }

    public boolean isOpen() {
        return this.db.isOpen();
    }

    public void close() {
        // Ends a transaction left open by a caller before closing. Both fields are then nulled, so
        // any later call on this instance throws NullPointerException.
        if (db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
        this.oh.close();
        db = null;
        oh = null;
        android.database.sqlite.SQLiteDatabase.releaseMemory();
    }
    public SQLiteDatabase getDb() {
        return db;
    }
    private static void dbCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate, onUpgrade and checkTables all run this on an existing
        // database without error and without losing rows.
        db.execSQL("CREATE TABLE IF  NOT EXISTS ZODIAC_DB(id INTEGER PRIMARY KEY, name TEXT, configSerialized TEXT, type TEXT, active TEXT, privateNote TEXT)");
    }

    // Query argument; null is bound as the text "null".
    private static String bindValue(String value) {
        return String.valueOf(value);
    }

    /**
     * Tells whether the file at DB_PATH opens read-only. On SQLiteException a toast is shown and
     * checkDB stays null, which gives false.
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null,
                    SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch (SQLiteException e) {
            Toast.makeText(context, "db error", Toast.LENGTH_SHORT).show();
        }
        return checkDB != null;
    }

    public void checkTables(SQLiteDatabase db) {
        dbCreate(this.db);
    }
    /**
     * Returns true when at least one row of table has keyName equal to value. Table and keyName
     * are placed in the SQL text, and only value is bound.
     */
    public boolean recordExists(String table, String keyName, String value) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + table + " WHERE " + keyName + " = ?", new String[]{bindValue(value)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Deletes the rows whose keyDbName column equals code and returns how many were removed. Any
     * Exception or Error is swallowed and reported as 0.
     */
    public int deleteRecord(String code, String tableName, String keyDbName) {

        int rowAffected = 0;
        String where = keyDbName + " = ?";
        String[] whereArgs = new String[]{code};
        try {
            rowAffected = db.delete(tableName, where, whereArgs);
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
        return rowAffected;

    }

    /**
     * A null where clause makes delete remove every row and return the count. Any failure returns
     * 0.
     */
    public int deleteAllRecords(String tableName) {

        int rowAffected = 0;
        String where = null;
        String[] whereArgs = null;
        try {
            rowAffected = db.delete(tableName, where, whereArgs);
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
        return rowAffected;
    }

    /**
     * Upserts by the configSerialized and type pair: if any row matches, every matching row gets
     * the new values, otherwise one row is inserted. Returns true once either statement runs and
     * false if an Exception is thrown.
     */
    public boolean putConfig(String name, String config_serialized, String type, String active, String privateNote) {

        boolean ret = false;
        try {
            Cursor codeRow = db.rawQuery("SELECT * FROM ZODIAC_DB WHERE configSerialized = ? AND type = ?", new String[]{bindValue(config_serialized), bindValue(type)});
            if (codeRow.getCount() > 0) {
                db.execSQL("update ZODIAC_DB set name = ?, configSerialized = ?, type = ?, active = ?, privateNote = ? WHERE configSerialized = ? AND type = ?", new Object[]{bindValue(name), bindValue(config_serialized), bindValue(type), bindValue(active), bindValue(privateNote), bindValue(config_serialized), bindValue(type)});
            } else {
                db.execSQL("INSERT INTO ZODIAC_DB (name, configSerialized, type, active, type, privateNote) VALUES(?, ?, ?, ?, ?, ?)", new Object[]{bindValue(name), bindValue(config_serialized), bindValue(type), bindValue(active), bindValue(type), bindValue(privateNote)});
            }
            codeRow.close();
            ret = true;
        } catch (Exception ignored) {
        }
        return  ret;
    }
    /**
     * Upserts keyed on id: an existing row is updated in place, otherwise a new row is inserted
     * and SQLite assigns its id, so the given id is not stored. Exceptions are not caught here.
     */
    public void putConfig(String id, String name, String config_serialized, String type, String active, String privateNote) {

        Cursor codeRow = db.rawQuery("SELECT * FROM ZODIAC_DB WHERE id = ?", new String[]{bindValue(id)});
        if (codeRow.getCount() > 0) {
            db.execSQL("update ZODIAC_DB set name = ?, configSerialized = ?, type = ?, active = ?, privateNote = ? WHERE id = ?", new Object[]{bindValue(name), bindValue(config_serialized), bindValue(type), bindValue(active), bindValue(privateNote), bindValue(id)});
        } else {
            db.execSQL("INSERT INTO ZODIAC_DB (name, configSerialized, type, active, type, privateNote) VALUES(?, ?, ?, ?, ?, ?)", new Object[]{bindValue(name), bindValue(config_serialized), bindValue(type), bindValue(active), bindValue(type), bindValue(privateNote)});
        }
        codeRow.close();
    }
    public void renameConfig(String id, String name) {
        Cursor codeRow = db.rawQuery("SELECT * FROM ZODIAC_DB WHERE id = ?", new String[]{bindValue(id)});
        db.execSQL("update ZODIAC_DB set name = ? WHERE id = ?", new Object[]{bindValue(name), bindValue(id)});
        codeRow.close();
    }
    /**
     * Returns the row for id in the same six-field layout as getConfigs, or null when no row
     * matches. The id element is the argument as it was passed in.
     */
    public String[] getConfigData(String id) {
        String[] resultArray = null;
        Cursor codeRow = db.rawQuery("SELECT * FROM ZODIAC_DB WHERE id = ?", new String[]{bindValue(id)});
        if(codeRow.moveToFirst()) {
            String name = codeRow.getString(codeRow.getColumnIndex("name"));
            String config_serialized = codeRow.getString(codeRow.getColumnIndex("configSerialized"));
            String type = codeRow.getString(codeRow.getColumnIndex("type"));
            String active = codeRow.getString(codeRow.getColumnIndex("active"));
            String privateNote = codeRow.getString(codeRow.getColumnIndex("privateNote"));
            resultArray = new String[] { id, name, config_serialized, type, active, privateNote };
        }
        codeRow.close();
        return resultArray;
    }
    public List<String[]> getConfigs(String active, String type){
        List<String[]> result = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String sActive = "";
        String sType = "";
        String sWhere = "";
        // Builds the filter from whichever arguments are non-null. For example, type "custom" and
        // active "1" give " WHERE type = ? AND active = ?" with args [custom, 1], and both null
        // give no WHERE clause, so every row is returned.
        if (type != null) {
            sType = "type = ?";
            args.add(type);
        }
        if (active != null) {
            sActive = (type != null ? " AND" : "") + " active = ?";
            args.add(active);
        }
        if (type != null || active != null) {
            sWhere = " WHERE ";
        }
        Cursor codeRow = db.rawQuery("SELECT * FROM ZODIAC_DB" + sWhere + sType + sActive + " ORDER BY type ASC, name ASC", args.toArray(new String[0]));
        while(codeRow.moveToNext()) {
            String id = codeRow.getString(codeRow.getColumnIndex("id"));
            String name = codeRow.getString(codeRow.getColumnIndex("name"));
            String config_serialized = codeRow.getString(codeRow.getColumnIndex("configSerialized"));
            // Once the query string is built, the parameters are reused to hold each row's values,
            // so they no longer hold the filters.
            type = codeRow.getString(codeRow.getColumnIndex("type"));
            active = codeRow.getString(codeRow.getColumnIndex("active"));
            String privateNote = codeRow.getString(codeRow.getColumnIndex("privateNote"));
            result.add(new String[] { id, name, config_serialized, type, active, privateNote });
        }
        codeRow.close();
        return result;
    }
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            dbCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade reruns the create statement, which leaves an existing table and its rows
            // unchanged.
            dbCreate(db);
        }
    }
}
