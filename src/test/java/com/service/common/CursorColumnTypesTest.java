/*
 * Checks CursorColumnTypes.columnType on a one-row MatrixCursor. "_id", "idGroup" and "dblLat" get
 * their own codes, while "Id", holding the same kind of long value, gets the plain integer type,
 * so the result follows the column name.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorColumnTypesTest {

    @Test
    public void idAndDoubleColumnsAreMarked() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "idGroup", "Id", "dblLat", "Name"});
        cursor.addRow(new Object[]{1L, 2L, 3L, 1.5d, "x"});
        cursor.moveToFirst();
        assertEquals(8, CursorColumnTypes.columnType(cursor, "_id", 0));
        assertEquals(8, CursorColumnTypes.columnType(cursor, "idGroup", 1));
        assertEquals(android.database.Cursor.FIELD_TYPE_INTEGER, CursorColumnTypes.columnType(cursor, "Id", 2));
        assertEquals(9, CursorColumnTypes.columnType(cursor, "dblLat", 3));
    }
}
