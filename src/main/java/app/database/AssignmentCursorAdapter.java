/*
 * Binds cursor rows grouped by a header column. Every row view holds a header view above the
 * normal row, and the header shows only where the row's group key differs from the previous row's.
 * The header column is the from column mapped to R.id.txtHeader; without one, no header is ever
 * shown.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.service.meetingschedule.R;

import java.util.List;

/**
 * Grouped rows: the column bound to R.id.txtHeader names the group, and a header row (headerLayout)
 * is shown above the first row of each group.
 */
public class AssignmentCursorAdapter extends CursorListAdapter {
	private final int headerLayout;
	private String headerColumn;
	private String[] groupColumns;

	public AssignmentCursorAdapter(Context context, int layout, int headerLayout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
		this.headerLayout = headerLayout;
		// If several columns map to txtHeader, the last one wins.
		for (int i = 0; i < to.length; i++)
			if (to[i] == R.id.txtHeader)
				headerColumn = from[i];
	}

	public AssignmentCursorAdapter(Context context, int layout, int headerLayout, Cursor c, List<String> from, List<Integer> to) {
		this(context, layout, headerLayout, c, toStringArray(from), toIntArray(to));
	}

	/** Groups on these columns together instead of the header column alone, e.g. Year, Month and Day for a day header. */
	public void setGroupColumns(String... columns) {
		groupColumns = columns;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		// The header must stay child 0, since bindView reads it back from there.
		row.addView(LayoutInflater.from(context).inflate(headerLayout, row, false));
		row.addView(super.newView(context, cursor, row));
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		View header = ((ViewGroup) view).getChildAt(0);
		boolean first = isGroupStart(cursor);
		// The header is hidden again after super.bindView, so a row that is not first stays hidden
		// whatever the binding did to it.
		header.setVisibility(first ? View.VISIBLE : View.GONE);
		super.bindView(view, context, cursor);
		if (!first)
			header.setVisibility(View.GONE);
	}

	private boolean isGroupStart(Cursor cursor) {
		// Example with header values A, A, B: row 0 starts a group, row 1 compares A with A and
		// does not, and row 2 compares B with A and does.
		int column = headerColumn == null ? -1 : cursor.getColumnIndex(headerColumn), position = cursor.getPosition();
		if (column < 0 || position == 0)
			return column >= 0;
		String value = groupKey(cursor, column);
		cursor.moveToPosition(position - 1);
		String previous = groupKey(cursor, column);
		// The cursor is moved back, because super.bindView reads the row at the cursor's current
		// position.
		cursor.moveToPosition(position);
		return !TextUtils.equals(value, previous);
	}

	private String groupKey(Cursor cursor, int column) {
		if (groupColumns == null)
			return cursor.getString(column);
		StringBuilder key = new StringBuilder();
		for (String name : groupColumns)
			key.append(cursor.getString(cursor.getColumnIndex(name))).append('/');
		return key.toString();
	}
}
