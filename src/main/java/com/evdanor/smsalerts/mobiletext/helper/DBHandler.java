/*
 * Stores alert rules in a SQLite table named user_rules and maps each row to and from a Rules
 * object. Opening the helper creates the table. On a version bump it reruns that creation and adds
 * the newer columns to an older table. Each write method opens the writable database, runs one
 * insert, update or delete, and closes it again, while readRules returns every row for one
 * user_id.
 */
package com.evdanor.smsalerts.mobiletext.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evdanor.smsalerts.mobiletext.models.Rules;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    public DBHandler(Context context) {
        // The database file is named "Rules" at version 1; raising that number makes the platform
        // call onUpgrade, which reruns onCreate.
        super(context, "Rules", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns id on insert, and readRules depends on this exact column order, reading
        // id, user_id, name, ringtone, title, volume, phone, is_mute, status and uid by positions
        // 0 to 9.
        String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS user_rules (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,name TEXT,ringtone TEXT,title TEXT,volume INTEGER,phone TEXT,is_mute INTEGER,status INTEGER,uid TEXT)";
        db.execSQL(CREATE_USER_TABLE);
        // IF NOT EXISTS leaves an older table without phone untouched, so the four later columns
        // are appended here in the same order as in the CREATE statement, keeping the positions
        // readRules uses aligned; only phone is checked, so all four are treated as missing
        // together.
        if (!existsColumnInTable(db, "user_rules", "phone")) {
            db.execSQL("ALTER TABLE user_rules ADD COLUMN phone TEXT");
            db.execSQL("ALTER TABLE user_rules ADD COLUMN is_mute INTEGER");
            db.execSQL("ALTER TABLE user_rules ADD COLUMN status INTEGER");
            db.execSQL("ALTER TABLE user_rules ADD COLUMN uid TEXT");
        } else {
            db.execSQL(CREATE_USER_TABLE);
        }
    }

    /**
     * Reads only the column names from a query that returns no rows; a missing table or any other
     * query error counts as the column being absent.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column names
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            return mCursor.getColumnIndex(columnToCheck) != -1;

        } catch (Exception Exp) {
            // Let's assume column does not exist.
            Log.d("existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
            return false;
        } finally {
            // The cursor is closed on the normal return and on the error path alike.
            if (mCursor != null)
                mCursor.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade reuses the create path, so the only schema change it makes is the
        // phone-column migration.
        onCreate(db);
    }

    /**
     * Inserts without an id so SQLite picks the next one; the phrase is stored in name and the
     * ringtone path in ringtone.
     */
    public void addNewRule(Rules rules) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", rules.getPhrase());
        cv.put("ringtone", rules.getRingtone_path());
        cv.put("user_id", rules.getUser_id());
        cv.put("title", rules.getTitle());
        cv.put("volume", rules.getVolume());
        cv.put("phone", rules.getPhone());
        cv.put("is_mute", rules.getIs_mute());
        cv.put("status", rules.getStatus());
        cv.put("uid", rules.getUid());
        database.insert("user_rules", null, cv);
        // Closing after each write means the next call to getWritableDatabase opens a fresh
        // connection.
        database.close();
    }

    public List<Rules> readRules(String user_id) {
        SQLiteDatabase database = getReadableDatabase();

        // Returns only rows whose user_id equals the argument, with no ORDER BY; no matching rows
        // yields an empty list.
        Cursor cursor = database.rawQuery("SELECT * FROM user_rules WHERE user_id = ?", new String[]{String.valueOf(user_id)});
        List<Rules> rulesList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Rules rules = new Rules();
                rules.setId(cursor.getString(0));
                rules.setUser_id(cursor.getString(1));
                rules.setPhrase(cursor.getString(2));
                rules.setRingtone_path(cursor.getString(3));
                rules.setTitle(cursor.getString(4));
                rules.setVolume(cursor.getInt(5));

                // Rows whose phone is NULL, such as rows written before the column existed, get an
                // empty phone and zero for the mute and status flags.
                if (!cursor.isNull(6)) {
                    rules.setPhone(cursor.getString(6));
                    rules.setIs_mute(cursor.getInt(7));
                    rules.setStatus(cursor.getInt(8));
                } else {
                    rules.setPhone("");
                    rules.setIs_mute(0);
                    rules.setStatus(0);
                }

                rules.setUid(cursor.getString(9));

                rulesList.add(rules);

            } while (cursor.moveToNext());
        }
        // Unlike the write methods, this leaves the database open after reading.
        cursor.close();
        return rulesList;
    }

    /**
     * Overwrites all nine data columns of the row whose id matches the argument; the id inside the
     * Rules object is not used, and an unknown id changes nothing without raising an error.
     */
    public void updateRule(Rules rules, String id) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", rules.getPhrase());
        cv.put("ringtone", rules.getRingtone_path());
        cv.put("user_id", rules.getUser_id());
        cv.put("title", rules.getTitle());
        cv.put("volume", rules.getVolume());
        cv.put("phone", rules.getPhone());
        cv.put("is_mute", rules.getIs_mute());
        cv.put("status", rules.getStatus());
        cv.put("uid", rules.getUid());
        database.update("user_rules", cv, "id = ?", new String[]{id});
        database.close();
    }

    /**
     * Removes the row with this id; if no row matches, nothing happens.
     */
    public void deleteRule(String id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("user_rules", "id = ?", new String[]{id});
        database.close();
    }
}
