/*
 * Presents an in-memory list of MeetingScheduleQueries.ScheduleRow objects as a 23-column cursor,
 * so code that reads columns by name can use schedule rows without a database query. The
 * constructor fixes the column order, and getType, the typed getters and isNull all switch on that
 * same index for the row at the inherited position. Integer columns come from numeric row fields
 * and string columns from text fields. isNull decides which columns getString answers with null.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import app.cursor.BaseCursorWrapper;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCursor extends BaseCursorWrapper {

    /**
     * Backing rows. Every getter reads the element at the current position, which must lie inside
     * the list.
     */
    private List<MeetingScheduleQueries.ScheduleRow> rows;

    public ScheduleCursor(List<MeetingScheduleQueries.ScheduleRow> rows) {
        super(rows);
        this.rows = rows;
        // Each name's index is the column index used by every switch below, from 0 "_id" to 22
        // "ConductorListNames". Reordering or inserting names means changing all the switches
        // together.
        columnNames = new ArrayList<>();
        columnNames.add("_id");
        columnNames.add("idLocation");
        columnNames.add("LocationName");
        columnNames.add("idGroup");
        columnNames.add("GroupDesc");
        columnNames.add("Disabled");
        columnNames.add("DayOfWeek");
        columnNames.add("Option");
        columnNames.add("HourStart");
        columnNames.add("HourEnd");
        columnNames.add("shifts");
        columnNames.add("publishers");
        columnNames.add(MeetingScheduleQueries.dayIni);
        columnNames.add(MeetingScheduleQueries.monthIni);
        columnNames.add(MeetingScheduleQueries.yearIni);
        columnNames.add(MeetingScheduleQueries.dayEnd);
        columnNames.add(MeetingScheduleQueries.monthEnd);
        columnNames.add(MeetingScheduleQueries.yearEnd);
        columnNames.add("Notes");
        columnNames.add("GroupListIds");
        columnNames.add("GroupListNames");
        columnNames.add("ConductorListIds");
        columnNames.add("ConductorListNames");
    }

    @Override
    public int getType(int columnIndex) {
        // Types depend only on the index: 0, 1, 3, 5–7 and 10–17 are integers, and 2, 4, 8, 9 and
        // 18–22 are strings. Any other index gives 0, the value of Cursor.FIELD_TYPE_NULL. A
        // column that isNull reports as null keeps its declared type here.
        switch (columnIndex)
        {
            case 0:     // Id
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return FIELD_TYPE_INTEGER;

            case 2:
            case 4:
            case 8:
            case 9:

            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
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
        // Only integer-typed columns have cases. String columns 2, 4, 8, 9 and 18–22 and
        // out-of-range indexes fall through to 0. Columns 0 and 1 are narrowed with an int cast.
        switch (columnIndex)
        {
            case 0 :
                return (int) rows.get(position).id;
            case 1 :
                return (int) rows.get(position).parentId;

            case 3 :
                return rows.get(position).confirmed;

            case 5 :
                return rows.get(position).hall;
            case 6 :
                return rows.get(position).dayOfWeek;
            case 7 :
                return rows.get(position).month;

            case 10 :
                return rows.get(position).congregationId;
            case 11 :
                return rows.get(position).chairmanCount;
            case 12 :
                return rows.get(position).slot;
            case 13 :
                return rows.get(position).day;
            case 14 :
                return rows.get(position).hall2;

            case 15 :
                return rows.get(position).chairmanId;
            case 16 :
                return rows.get(position).chairmanName;
            case 17 :
                return rows.get(position).chairmanFavorite;
        }

        // Reached for every column without a case. Null-reported integer columns still read their
        // field, so column 10 with congregationId 0 gives 0 either way.
        return 0;
    }

    @Override
    public long getLong(int columnIndex) {
        // Same mapping as getInt but without the int cast on columns 0 and 1, so their full values
        // come back here.
        switch (columnIndex)
        {
            case 0 :
                return rows.get(position).id;

            case 1 : {
                    return rows.get(position).parentId;
                }

            case 3 :
                return rows.get(position).confirmed;

            case 5 :
                return rows.get(position).hall;
            case 6 :
                return rows.get(position).dayOfWeek;
            case 7 :
                return rows.get(position).month;

            case 10 :
                return rows.get(position).congregationId;

            case 11 :
                return rows.get(position).chairmanCount;

            case 12 :
                return rows.get(position).slot;
            case 13 :
                return rows.get(position).day;
            case 14 :
                return rows.get(position).hall2;

            case 15 :
                return rows.get(position).chairmanId;
            case 16 :
                return rows.get(position).chairmanName;
            case 17 :
                return rows.get(position).chairmanFavorite;
        }

        return 0;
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
        // Null columns are answered before the switch. For a row whose email is empty,
        // getString(21) returns null, and a row with chairmanCount 0 gives null for column 11
        // rather than "0".
        if (isNull(columnIndex))
            return null;

        switch (columnIndex)
        {
            case 0 :
                return String.valueOf(rows.get(position).id);
            case 1 :
                return String.valueOf(rows.get(position).parentId);

            case 2 :
                return rows.get(position).title;

            case 3 :
                return String.valueOf(rows.get(position).confirmed);

            case 4 :
                return rows.get(position).notes;

            case 5 :
                return String.valueOf(rows.get(position).hall);
            case 6 :
                return String.valueOf(rows.get(position).dayOfWeek);
            case 7 :
                return String.valueOf(rows.get(position).month);

            case 8 :
                return rows.get(position).studentName;
            case 9 :
                return rows.get(position).assistantName;

            case 10 :
                return String.valueOf(rows.get(position).congregationId);
            case 11 :
                return String.valueOf(rows.get(position).chairmanCount);

            case 12 :
                return String.valueOf(rows.get(position).slot);
            case 13 :
                return String.valueOf(rows.get(position).day);
            case 14 :
                return String.valueOf(rows.get(position).hall2);

            case 15 :
                return String.valueOf(rows.get(position).chairmanId);
            case 16 :
                return String.valueOf(rows.get(position).chairmanName);
            case 17 :
                return String.valueOf(rows.get(position).chairmanFavorite);

            case 18 :
                return rows.get(position).firstName;
            case 19 :
                return rows.get(position).lastName;
            case 20 :
                return rows.get(position).phone;
            case 21 :
                return rows.get(position).email;
            case 22 :
                return rows.get(position).extra;
        }

        // Reached only for indexes outside 0–22, since every column in range has a case.
        return null;
    }

    @Override
    public boolean isNull(int columnIndex) {
        // Columns 9 and 18–22 count as null when their text is empty by StringUtils.isEmpty, and
        // 10 and 11 when their number is 0. Every other column, including text columns 2, 4 and 8,
        // is never reported null, so getString returns those fields as they are.
        switch (columnIndex)
        {
            case 9 :
                return StringUtils.isEmpty(rows.get(position).assistantName);

            case 10 :
                return rows.get(position).congregationId == 0;
            case 11 :
                return rows.get(position).chairmanCount == 0;


            case 18 :
                return StringUtils.isEmpty(rows.get(position).firstName);
            case 19 :
                return StringUtils.isEmpty(rows.get(position).lastName);
            case 20 :
                return StringUtils.isEmpty(rows.get(position).phone);
            case 21 :
                return StringUtils.isEmpty(rows.get(position).email);
            case 22 :
                return StringUtils.isEmpty(rows.get(position).extra);
            default :
                return false;
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        // Blob reads give an empty array for every column.
        return new byte[0];
    }
}
