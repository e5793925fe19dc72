/*
 * Pairs a row id with a name, built from a database row by fromCursor, which reads the "_id" and
 * "Name" columns.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;

public class NamedItem {
    private int id;
    private String name;

    public NamedItem() {

    }
    public NamedItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static NamedItem fromCursor(Cursor cursor) {
        // Both columns must be in the query; a missing one gives index -1, and the read at that
        // index throws.
        int id =  cursor.getInt(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("Name"));

        NamedItem namedItem = new NamedItem(id, name);
        return namedItem;
    }
}
