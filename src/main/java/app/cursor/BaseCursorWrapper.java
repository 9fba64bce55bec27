package app.cursor;

import android.database.AbstractCursor;

import java.util.List;

/**
 * Read-only cursor over an in-memory list: one row per item, the columns named in columnNames.
 * Subclasses read the item at position.
 */
public abstract class BaseCursorWrapper extends AbstractCursor {
	protected List<String> columnNames;
	protected int position = -1;
	private final List<?> rows;

	public BaseCursorWrapper(List<?> rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public String[] getColumnNames() {
		return columnNames.toArray(new String[0]);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		position = newPosition;
		return true;
	}
}
