/*
 * Opens the contentprovider.db SQLite file at schema version 1. It creates the two tables, named
 * by the TableType labels, each with an autoincrement _id plus title and url text columns.
 */
package com.opera.mini.android.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
        super(context, "contentprovider.db", null, 1);
    }

    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableType.SPEEDDIALS.toString()
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT );");
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableType.BOOKMARKS.toString()
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT );");
    }

    /**
     * Empty while the version stays 1; raising the version would call this, and it would change no
     * schema.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {

    }

    /**
     * Checks only for the file, without opening or creating the database.
     */
    public static boolean databaseExists(Context context) {
        File db = context.getDatabasePath("contentprovider.db");
        return db.exists();
    }
}
