/*
 * Names the two tables, and toString returns the short label used as each SQL table name.
 */
package com.opera.mini.android.contentprovider;

public enum TableType {
    SPEEDDIALS("spds"),
    BOOKMARKS("bks");

    private String label;

    public static TableType[] all() {
        return values();
    }

    TableType(String label) {
        this.label = label;
    }

    public final String toString() {
        return label;
    }
}
