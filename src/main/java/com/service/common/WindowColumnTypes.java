/*
 * Reports checked list items and cursor column types without calling getCheckedItemIds or
 * Cursor.getType. Checked ids and counts come from scanning every list position with
 * isItemChecked. Column types come from querying the CursorWindow behind an SQLiteCursor for the
 * current row. columnTypes applies the same name rules as CursorColumnTypes.columnType, so the two
 * return matching codes for integer and float columns.
 */
package com.service.common;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.widget.ListView;

public class WindowColumnTypes {

    protected static String getCheckedIdsString(ListView listView) {

        String checkedIds = "";
        boolean isChecked;
        // Scans from the last position down to the first, so ids come out in reverse position
        // order. For example, checked positions 1 and 3 with ids 11 and 13 give "13,11".
        for (int i = listView.getCount() - 1; i >= 0; i--) {
            isChecked = listView.isItemChecked(i);
            if (isChecked) {
                checkedIds += ","
                        + String.valueOf(listView.getItemIdAtPosition(i));
            }
        }
        if (checkedIds.length() != 0) {
            checkedIds = checkedIds.substring(1);
        }
        return checkedIds;
    }

    protected static int getCheckedCount(ListView listView) {
        int checkedItemCount = 0;
        boolean isChecked;
        for (int i = listView.getCount() - 1; i >= 0; i--) {
            isChecked = listView.isItemChecked(i);
            if (isChecked) {
                checkedItemCount++;
            }
        }
        return checkedItemCount;
    }

    // Besides the cursor field types, 8 marks an id column and 9 a double column.
    public static int[] columnTypes(Cursor cursor) {
        int[] types = new int[cursor.getColumnCount()];
        // Any cursor that is not an SQLiteCursor throws ClassCastException here.
        SQLiteCursor windowCursor = (SQLiteCursor) cursor;
        CursorWindow window = windowCursor.getWindow();
        // Only the current row is examined, so a column that is null here is reported as
        // FIELD_TYPE_NULL.
        int position = cursor.getPosition();
        String names[] = cursor.getColumnNames();
        int columnIndex;
        for (String columnName : names) {
            columnIndex = cursor.getColumnIndex(columnName);
            // The checks run in the order null, string, long, float, blob, and the first match
            // wins through continue.
            if (window.isNull(position, columnIndex)) {
                types[columnIndex] = Cursor.FIELD_TYPE_NULL;
                continue;
            }
            if (window.isString(position, columnIndex)) {
                types[columnIndex] = Cursor.FIELD_TYPE_STRING;
                continue;
            }
            if (window.isLong(position, columnIndex)) {
                if (columnName.equals("_id")) {
                    types[columnIndex] = 8;
                }
                else if (columnName.equals("Disabled")) {
                    types[columnIndex] = Cursor.FIELD_TYPE_INTEGER;
                }
                else if (columnName.startsWith("id")){
                    types[columnIndex] = 8;
                }
                else {
                    types[columnIndex] = Cursor.FIELD_TYPE_INTEGER;
                }
                continue;

            }
            if (window.isFloat(position, columnIndex)) {
                if (columnName.startsWith("dbl")) {
                    types[columnIndex] = 9;
                }
                else {
                    types[columnIndex] = Cursor.FIELD_TYPE_FLOAT;
                }
                continue;
            }
            // Unlike CursorColumnTypes, blobs keep FIELD_TYPE_BLOB. A value that matches no check
            // leaves its slot at 0, which equals FIELD_TYPE_NULL.
            if (window.isBlob(position, columnIndex)) {
                types[columnIndex] = Cursor.FIELD_TYPE_BLOB;
            }
        }
        return types;
    }
}
