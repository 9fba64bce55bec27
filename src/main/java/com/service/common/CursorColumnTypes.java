/*
 * Classifies each column of a cursor into an integer code. The code comes from the type of the
 * value in the current row, adjusted by rules on the column name. columnTypes builds an array
 * indexed by column position by calling columnType once per column name. getCheckedCount reads a
 * list's checked count straight from the platform. Because Cursor.getType looks at the current
 * row, the cursor must sit on a row, and the codes describe only that row.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CursorColumnTypes {

    protected static int getCheckedCount(ListView listView) {
        return listView.getCheckedItemCount();
    }

    // Besides the cursor field types, 8 marks an id column and 9 a double column; blobs map to -1.
    public static int columnType(Cursor cursor, String columnName, int columnIndex) {
        // A column holding null in this row reports FIELD_TYPE_NULL, whatever its declared type.
        int type = cursor.getType(columnIndex);
        switch (type) {
            case Cursor.FIELD_TYPE_NULL:
            case Cursor.FIELD_TYPE_STRING:
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                // Name checks are exact and case-sensitive. For example, "_id" and "idGroup" give
                // 8, while "Id" and "groupId" stay FIELD_TYPE_INTEGER.
                if (columnName.equals("_id")) {
                    type = 8;
                }
                else if (columnName.equals("Disabled")) {
                    type = Cursor.FIELD_TYPE_INTEGER;
                }
                else if (columnName.startsWith("id")) {
                    type = 8;
                }
                else {
                    type = Cursor.FIELD_TYPE_INTEGER;
                }
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                // For example, "dblPrice" gives 9, but "price" and "Dbl" stay FIELD_TYPE_FLOAT.
                if (columnName.startsWith("dbl")) {
                    type = 9;
                }
                else {
                    type = Cursor.FIELD_TYPE_FLOAT;
                }
                break;
            default:
                type = -1;
                break;
        }
        return type;
    }

    public static int[] columnTypes(Cursor cursor) {
        int[] types = new int[cursor.getColumnCount()];
        String names[] = cursor.getColumnNames();
        int columnIndex;
        for (String columnName : names) {
            columnIndex = cursor.getColumnIndex(columnName);
            // Each slot is filled at the index the cursor reports for that name, so the array
            // lines up with the cursor's column positions.
            types[columnIndex] = columnType(cursor, columnName, columnIndex);
        }
        return types;
    }
}
