/*
 * A list adapter that also serves as a SectionIndexer, building one section entry per cursor row
 * from the integer column named by groupBy. Sections are built in the constructor and rebuilt on
 * every swapCursor before the base adapter takes the new cursor. Because each row becomes its own
 * section, position and section map one to one.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;
import app.database.CursorListAdapter;

public class IndexedCursorAdapter extends CursorListAdapter implements SectionIndexer {

    private Object[] sections = null;

    private String sectionColumnName;

    protected int columnIndex;

    public IndexedCursorAdapter(Context context, int layout, Cursor cur, String[] from, int[] to, int flags,
                                String groupBy) {
        super(context, layout, cur, from, to, flags);
        sectionColumnName = groupBy;
        buildSections(cur);
    }

    public IndexedCursorAdapter(Context context, int layout, Cursor cur, List<String> from, List<Integer> to, int flags,
                                String groupBy) {
        this(context, layout, cur, toStringArray(from), toIntArray(to), flags, groupBy);
    }

    private int getSectionColumnIndex(Cursor cur) {
        // Gives -1 for a null or closed cursor or when no column name was given;
        // Cursor.getColumnIndex also gives -1 for a name the cursor lacks.
        if ((cur == null) || cur.isClosed() || (sectionColumnName == null))
            return -1;
        else
            return cur.getColumnIndex(sectionColumnName);
    }

    @Override
    public int getPositionForSection(int section) {
        // Identity because buildSections adds exactly one entry per row, so section n is row n.
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Rebuilt before the base swap so getSections matches the incoming cursor; a null cursor
        // leaves an empty array.
        buildSections(c);
        return super.swapCursor(c);
    }

    public void setColumnIndex(int colIndex) {
        columnIndex = colIndex;
    }

    public void buildSections(Cursor cur) {
        List<Object> groupValues = new ArrayList<Object>();
        if ((cur != null)) {
            // Without a column name, columnIndex keeps whatever setColumnIndex last stored, 0 by
            // default.
            if (sectionColumnName != null)
                setColumnIndex(getSectionColumnIndex(cur));
            if ((columnIndex >= 0) && (cur.getCount() > 0)) {
                // The current row is saved here and restored after the scan, so a cursor sitting
                // on row 4 is back on row 4 for the adapter.
                int i = cur.getPosition();
                if (cur.moveToFirst()) {
                    do {
                        // Read as int and boxed; duplicate values are kept, so equal values give
                        // repeated sections.
                        Object key = cur.getInt(columnIndex);
                        groupValues.add(key);
                    } while (cur.moveToNext());
                }
                cur.moveToPosition(i);
            }
        }
        // Empty when the cursor is null, the index is negative or there are no rows.
        sections = groupValues.toArray(new Object[0]);
    }

}
