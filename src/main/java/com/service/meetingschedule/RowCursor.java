package com.service.meetingschedule;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * A copy of every row of a query, so a list keeps its rows after the database is closed. The
 * source cursor is closed.
 */
public class RowCursor extends MatrixCursor {

	public RowCursor(Cursor cursor) {
		super(cursor == null ? new String[0] : cursor.getColumnNames());
		if (cursor == null)
			return;
		int count = cursor.getColumnCount();
		while (cursor.moveToNext()) {
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
					case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
					case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
					case Cursor.FIELD_TYPE_STRING: row[i] = cursor.getString(i); break;
					default: row[i] = null;
				}
			}
			addRow(row);
		}
		cursor.close();
	}
}
