/*
 * Applies JSON change sets to the speed-dial and bookmark tables and hands out one cached
 * TableAccessor per TableType. apply parses the events, opens the writable database, runs each add
 * or del entry through the table's accessor inside one outer transaction, and then closes the
 * database.
 */
package com.opera.mini.android.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentStore {
    private static ContentStore instance;
    private DatabaseHelper dbHelper;
    private Map<TableType, TableAccessor> tables = new HashMap<TableType, TableAccessor>();

    private ContentStore() {

    }

    public static ContentStore getInstance() {
        if (instance == null) {
            instance = new ContentStore();
        }
        return instance;
    }

    /**
     * Example: {"add":{"u1":"T1"},"del":["u2"]} inserts a row with url u1 and title T1 and deletes
     * every row whose url is u2. Unparsable text or an empty object writes nothing, and keys other
     * than add and del are ignored.
     */
    public final void apply(Context context, TableType type,
            String events) {
        JSONObject obj;
        try {
            obj = new JSONObject(events);
        } catch (JSONException e) {
            obj = null;
        }
        if (obj != null) {
            if (dbHelper == null) {
                dbHelper = new DatabaseHelper(context);
            }
            if (obj.length() > 0) {
                TableAccessor table = getTable(type);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if ("add".equals(key)) {
                            table.add(db, obj.getJSONObject("add"));
                        } else {
                            if ("del".equals(key)) {
                                table.remove(db, obj
                                        .getJSONArray("del"));
                            }
                        }
                    }
                    // Reached only if no JSONException was thrown; otherwise the transaction ends
                    // unmarked and the whole batch rolls back. The accessors open nested
                    // transactions, and a nested one that ends unmarked also rolls back this outer
                    // one.
                    db.setTransactionSuccessful();
                } catch (JSONException e) {

                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }

    }

    /**
     * Synchronized so that concurrent first calls for a type share one cached accessor.
     */
    public final synchronized TableAccessor getTable(TableType type) {
        TableAccessor table = null;
        if (!tables.containsKey(type)) {
            switch (type) {
                case SPEEDDIALS:
                case BOOKMARKS:
                    table = new TableAccessor(type);
                    break;
            }
            if (table != null) {
                tables.put(type, table);
            }
        } else {
            table = tables.get(type);
        }
        return table;
    }
}
