/*
 * Uses the grouped header binding of AssignmentCursorAdapter unchanged, taking its column names
 * and view ids as lists.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

/** The grouped adapter for lists loaded as app.resources.BaseListFragment.HeaderCursor. */
public class HeaderCursorAdapter extends AssignmentCursorAdapter {

	public HeaderCursorAdapter(Context context, int layout, int headerLayout, Cursor c, List<String> from, List<Integer> to) {
		super(context, layout, headerLayout, c, from, to);
	}
}
