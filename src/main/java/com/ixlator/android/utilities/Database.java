/*
 * Keeps a SQLite file at schema version 1 with a user table and an alert table. getUser reads the
 * first user row or returns null. addUser inserts a row, updateUser rewrites rows with the same id
 * and removeUser empties the table; the three share the column mapping in values(User). Alerts are
 * looked up by id and stored with replace-on-conflict.
 */
package com.ixlator.android.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlator.android.structure.Alert;
import com.ixlator.android.structure.User;

/**
 * Local store of the registered user (one row) and of the alerts already opened.
 */
public class Database extends SQLiteOpenHelper {

    public Database(Context context) {
        // Database file name and schema version 1; the tables are created in onCreate the first
        // time the file is opened.
        super(context, "ixlator.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table has no primary key, so repeated inserts keep several rows, and getUser's
        // first row decides which user is loaded.
        db.execSQL("CREATE TABLE user (id INTEGER, name TEXT, token TEXT, mobile TEXT, organisation TEXT, "
                + "products_filter_guide INTEGER)");
        // The primary key on id is what lets addAlert's replace-on-conflict overwrite an existing
        // row.
        db.execSQL("CREATE TABLE alert (id INTEGER PRIMARY KEY, image TEXT, thumbnail TEXT, title TEXT, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public User getUser() {
        // Limit "1" with no ordering returns the first row SQLite yields; an empty table leaves
        // user null.
        Cursor cursor = getReadableDatabase().query("user", null, null, null, null, null, null, "1");
        User user = null;
        if (cursor.moveToFirst()) {
            user = new User();
            user.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            user.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            user.token = cursor.getString(cursor.getColumnIndexOrThrow("token"));
            user.mobile = cursor.getString(cursor.getColumnIndexOrThrow("mobile"));
            user.organisation = cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            user.products_filter_guide = cursor.getInt(cursor.getColumnIndexOrThrow("products_filter_guide"));
        }
        cursor.close();
        return user;
    }

    public void addUser(User user) {
        // A plain insert: calling it again adds another row rather than updating the existing one.
        getWritableDatabase().insert("user", null, values(user));
    }

    public void updateUser(User user) {
        // Matches on id; nothing changes when no row has that id.
        getWritableDatabase().update("user", values(user), "id = ?", new String[]{String.valueOf(user.id)});
    }

    public void removeUser() {
        // A null where clause deletes every row.
        getWritableDatabase().delete("user", null, null);
    }

    public Alert getAlert(int id) {
        Cursor cursor = getReadableDatabase().query("alert", null, "id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        Alert alert = null;
        if (cursor.moveToFirst()) {
            alert = new Alert();
            // Takes the id from the argument rather than reading it back from the cursor.
            alert.id = id;
            alert.image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
            alert.thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail"));
            alert.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            alert.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        }
        cursor.close();
        return alert;
    }

    /**
     * Opening the same alert again replaces its row.
     */
    public void addAlert(Alert alert) {
        ContentValues values = new ContentValues();
        values.put("id", alert.id);
        values.put("image", alert.image);
        values.put("thumbnail", alert.thumbnail);
        values.put("title", alert.title);
        values.put("content", alert.content);
        getWritableDatabase().insertWithOnConflict("alert", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Maps all six user columns, shared by insert and update so both write the same fields.
     */
    private ContentValues values(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.id);
        values.put("name", user.name);
        values.put("token", user.token);
        values.put("mobile", user.mobile);
        values.put("organisation", user.organisation);
        values.put("products_filter_guide", user.products_filter_guide);
        return values;
    }
}
