/*
 * Presents an in-memory list of MeetingScheduleQueries.Assignment rows as a ten-column cursor, so
 * list adapters and exporters that read columns by name can use absences without a database query.
 * The constructor fixes the column order, and every getter switches on that same index while
 * reading the row at the inherited position field. Date parts come from each row's begin and end
 * objects. isNull acts as the shared guard that keeps the typed getters from touching a missing
 * date.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import app.cursor.BaseCursorWrapper;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AbsenceCursor  extends BaseCursorWrapper {

    /**
     * Backing rows. Each getter indexes this list with the current position, so the position must
     * lie inside the list before any getter runs.
     */
    private List<MeetingScheduleQueries.Assignment> rows;

    public AbsenceCursor(List<MeetingScheduleQueries.Assignment> rows) {
        super(rows);
        this.rows = rows;
        // Each name's index here is the column index used by every switch below: 0 id, 1–3 start
        // year/month/day, 4–6 end year/month/day, 7 availability, 8 hours list, 9 notes. Adding or
        // reordering names means changing every switch to match.
        columnNames = new ArrayList<>();
        columnNames.add("_id");
        columnNames.add(MeetingScheduleQueries.yearIni);
        // Built by concatenation, so this name is the literal "MonthIni"; "DayIni", "MonthEnd" and
        // "DayEnd" are formed the same way.
        columnNames.add("Month".concat("Ini"));
        columnNames.add("Day".concat("Ini"));
        columnNames.add(MeetingScheduleQueries.yearEnd);
        columnNames.add("Month".concat("End"));
        columnNames.add("Day".concat("End"));
        columnNames.add("availability");
        columnNames.add("HoursList");
        columnNames.add("Notes");
    }

    @Override
    public int getType(int columnIndex) {
        // Types are decided by index alone, without looking at the row, so a date column whose
        // begin or end object is null is still reported as integer. Any other index gives 0, the
        // value of Cursor.FIELD_TYPE_NULL.
        switch (columnIndex)
        {
            case 0:     // Id
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return FIELD_TYPE_INTEGER;

            case 8: // hours list
            case 9: // notes
                return FIELD_TYPE_STRING;
            default :
                return 0;
        }

    }

    @Override
    public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {

    }

    @Override
    public int getInt(int columnIndex) {
        // Date columns return 0 when isNull finds the start or end object missing, so the field
        // access after it never dereferences null. For a row with a start date and no end date,
        // getInt(3) gives the start day while getInt(5) gives 0.
        switch (columnIndex)
        {
            case 0 :
                return (int) rows.get(position).id;
            case 1 :
                if (isNull(columnIndex)) return 0; // yearIni
                return rows.get(position).begin.year;
            case 2 :
                if (isNull(columnIndex)) return 0; // monthIni
                return rows.get(position).begin.month;
            case 3 :
                if (isNull(columnIndex)) return 0; // dayIni
                return rows.get(position).begin.day;
            case 4 :
                if (isNull(columnIndex)) return 0; // yearEnd
                return rows.get(position).end.year;
            case 5 :
                if (isNull(columnIndex)) return 0; // monthEnd
                return rows.get(position).end.month;
            case 6 :
                if (isNull(columnIndex)) return 0; // dayEnd
                return rows.get(position).end.day;
            case 7 :
                // Leaves the switch so the shared return after it supplies the availability value.
                break;  // availability
            default :
                return 0;
        }
        return rows.get(position).availability;
    }

    @Override
    public long getLong(int columnIndex) {
        // Same column mapping and null handling as getInt, widened to long; column 0 returns the
        // id without the int cast.
        switch (columnIndex)
        {
            case 0 :
                return rows.get(position).id;
            case 1 :
                if (isNull(columnIndex)) return 0L; // yearIni
                return rows.get(position).begin.year;
            case 2 :
                if (isNull(columnIndex)) return 0L; // monthIni
                return rows.get(position).begin.month;
            case 3 :
                if (isNull(columnIndex)) return 0L; // dayIni
                return rows.get(position).begin.day;
            case 4 :
                if (isNull(columnIndex)) return 0L; // yearEnd
                return rows.get(position).end.year;
            case 5 :
                if (isNull(columnIndex)) return 0L; // monthEnd
                return rows.get(position).end.month;
            case 6 :
                if (isNull(columnIndex)) return 0L; // dayEnd
                return rows.get(position).end.day;
            case 7 :
                break; // availability
            default :
                return 0L;
        }
        return rows.get(position).availability;
    }

    /**
     * Float, double and short reads give 0 for every column, so real values must be read through
     * getInt, getLong or getString.
     */
    @Override
    public float getFloat(int columnIndex) {
        return 0;
    }

    @Override
    public double getDouble(int columnIndex) {
        return 0;
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public String getString(int columnIndex) {
        // Columns that isNull reports as missing yield null here, not "0" or "". An empty notes or
        // hours-list string therefore comes back as null.
        if (isNull(columnIndex))
            return null;

        switch (columnIndex)
        {
            case 0 :
                return String.valueOf(rows.get(position).id);
            case 1 :
                if (isNull(columnIndex)) break; // yearIni
                return String.valueOf(rows.get(position).begin.year);
            case 2 :
                if (isNull(columnIndex)) break; // monthIni
                return String.valueOf(rows.get(position).begin.month);
            case 3 :
                if (isNull(columnIndex)) break; // dayIni
                return String.valueOf(rows.get(position).begin.day);
            case 4 :
                if (isNull(columnIndex)) break; // yearEnd
                return String.valueOf(rows.get(position).end.year);
            case 5 :
                if (isNull(columnIndex)) break; // monthEnd
                return String.valueOf(rows.get(position).end.month);
            case 6 :
                if (isNull(columnIndex)) break; // dayEnd
                return String.valueOf(rows.get(position).end.day);
            case 7 :
                break; // availability
            case 8 :
                return rows.get(position).label2;
            case 9 :
                return rows.get(position).label;
            default :
                return null;
        }
        // Reached only from column 7, which breaks out of the switch.
        return String.valueOf(rows.get(position).availability);
    }

    @Override
    public boolean isNull(int columnIndex) {
        // Columns 1–3 follow the start object and 4–6 the end object. Columns 8 and 9 count as
        // null when their label is empty by StringUtils.isEmpty. Columns 0 and 7 are never null.
        switch (columnIndex)
        {
            case 1 :
            case 2 :
            case 3 :
                return rows.get(position).begin == null;
            case 4 :
            case 5 :
            case 6 :
                return rows.get(position).end == null;
            case 8 :
                return StringUtils.isEmpty(rows.get(position).label2);
            case 9 :
                return StringUtils.isEmpty(rows.get(position).label);
            default :
                return false;
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return new byte[0];
    }
}
