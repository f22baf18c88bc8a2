/*
 * Reads and writes one table, chosen by its TableType label, through a database the caller passes
 * in. add and remove each run in their own transaction, which nests inside the caller's when one
 * is active.
 */
package com.opera.mini.android.contentprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TableAccessor {
    private final TableType type;

    TableAccessor(TableType type) {
        this.type = type;
    }

    /**
     * Each key of data is a url and its value is the title. Every key becomes a new row, so adding
     * a url already present gives a second row. A JSONException ends the transaction unmarked and
     * undoes every insert of this call.
     */
    public final void add(SQLiteDatabase db, JSONObject data) {
        if ((data != null) && (data.length() > 0)) {
            try {
                db.beginTransaction();
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String url = keys.next();
                    ContentValues cv = new ContentValues();
                    cv.put("url", url);
                    cv.put("title", data.getString(url));
                    db.insert(type.toString(), null, cv);
                }
                db.setTransactionSuccessful();
            } catch (JSONException e) {

            } finally {
                db.endTransaction();
            }
        }
    }

    public final void remove(SQLiteDatabase db, JSONArray data) {
        if ((data != null) && (data.length() > 0)) {
            try {
                db.beginTransaction();
                for (int i = 0; i < data.length(); i++) {
                    String url = data.getString(i);
                    // Deletes every row with this url, so all duplicates made by add are removed.
                    db.delete(type.toString(), "url = ?",
                            new String[]{url});
                }
                db.setTransactionSuccessful();
            } catch (JSONException e) {

            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Ordering by _id returns rows in insertion order, since AUTOINCREMENT ids only increase.
     */
    public final Cursor query(SQLiteDatabase db) {
        String[] columns = new String[]{"_id", "title",
                "url"};
        return db.query(type.toString(), columns, null, null, null, null,
                "_id");
    }
}
