/*
 * A SimpleCursorAdapter that can also be built from lists of column names and view ids, which it
 * turns into the arrays the base class takes.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

/** SimpleCursorAdapter that also takes its columns and view ids as lists. */
public class CursorListAdapter extends SimpleCursorAdapter {

	public CursorListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	public CursorListAdapter(Context context, int layout, Cursor c, List<String> from, List<Integer> to, int flags) {
		this(context, layout, c, toStringArray(from), toIntArray(to), flags);
	}

	public static String[] toStringArray(List<String> list) {
		return list.toArray(new String[0]);
	}

	public static int[] toIntArray(List<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = list.get(i);
		return array;
	}
}
