/*
 * Adds fast-scroll sections by running an AlphabetIndexer over the sort column of the current
 * cursor. The indexer is rebuilt whenever the cursor is swapped.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import java.util.List;

/** CursorListAdapter whose sections are the first letters of the sort column, for fast scrolling. */
public class CursorListAdapter2 extends CursorListAdapter implements SectionIndexer {
	private final String sortColumn;
	private AlphabetIndexer indexer;

	public CursorListAdapter2(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String sortColumn) {
		super(context, layout, c, from, to, flags);
		this.sortColumn = sortColumn;
		buildIndexer(c);
	}

	public CursorListAdapter2(Context context, int layout, Cursor c, List<String> from, List<Integer> to, int flags, String sortColumn) {
		this(context, layout, c, toStringArray(from), toIntArray(to), flags, sortColumn);
	}

	private void buildIndexer(Cursor c) {
		int column = c == null || sortColumn == null ? -1 : c.getColumnIndex(sortColumn);
		// There is no indexer without a cursor, a sort column, or that column in the cursor; the
		// methods below then report no sections and position 0. The leading space gives a section
		// before A.
		indexer = column < 0 ? null : new AlphabetIndexer(c, column, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// CursorAdapter.changeCursor also goes through swapCursor, so the indexer always reads the
		// cursor the adapter shows.
		buildIndexer(c);
		return super.swapCursor(c);
	}

	@Override
	public Object[] getSections() {
		return indexer == null ? new Object[0] : indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer == null ? 0 : indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer == null ? 0 : indexer.getSectionForPosition(position);
	}
}
