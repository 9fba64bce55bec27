package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import app.cursor.BaseCursorWrapper;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a list of ScheduleEntry records as a cursor with 34 fixed columns. The positions given
 * in the constructor are the case labels used by every getter, by getType and by isNull. Adding or
 * moving a column means changing all of them together.
 */
public class ScheduleCursor2 extends BaseCursorWrapper {
    private List<MeetingScheduleQueries.ScheduleEntry> records;

    /**
     * The list is handed to the base wrapper and also kept here; every getter reads the entry at
     * position.
     */
    public ScheduleCursor2(List<MeetingScheduleQueries.ScheduleEntry> records) {
        super(records);

        this.records = records;
        columnNames = new ArrayList<String>();
        // The trailing index comments must stay in step with the switch cases below.
        columnNames.add("_id"); // 0
        columnNames.add("Year"); // 1
        columnNames.add("Month"); // 2
        columnNames.add("Day"); // 3
        columnNames.add(MeetingScheduleQueries.yearWeek); // 4
        columnNames.add(MeetingScheduleQueries.monthWeek); // 5
        columnNames.add(MeetingScheduleQueries.dayWeek); // 6
        columnNames.add("Confirmed"); // 7
        columnNames.add("Prayer"); // 8
        columnNames.add("WeekType"); // 9
        columnNames.add("idSpecialEvent"); // 10
        columnNames.add("idStudent"); // 11
        columnNames.add("StudentName"); // 12
        columnNames.add("StudentFavorite"); // 13
        columnNames.add("idCongregation"); // 14
        columnNames.add("Congregation"); // 15
        columnNames.add("idSymposium"); // 16
        columnNames.add("SymposiumName"); // 17
        columnNames.add("SymposiumFavorite"); // 18
        columnNames.add("idChairman"); // 19
        columnNames.add("ChairmanName"); // 20
        columnNames.add("ChairmanFavorite"); // 21
        columnNames.add("idReader"); // 22
        columnNames.add("ReaderName"); // 23
        columnNames.add("ReaderFavorite"); // 24
        columnNames.add("idPrayerC"); // 25
        columnNames.add("PrayerName_C"); // 26
        columnNames.add("PrayerFavorite_C"); // 27
        columnNames.add("idTalk"); // 28
        columnNames.add("Title"); // 29
        columnNames.add("Number"); // 30
        columnNames.add("Song"); // 31
        columnNames.add("Notes"); // 32
        columnNames.add("Invitations"); // 33
    }

    /**
     * Returns the value of the requested column as an int.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as an int.
     */
    @Override
    @SuppressWarnings({"fallthrough", "SwitchStatementWithoutDefaultBranch"})
    public int getInt(int columnIndex) {
        // Ids are narrowed by the int cast, so use getLong for values outside the int range.
        // String columns (12, 15, 17, 20, 23, 26, 29, 32) and unknown indices return 0. Only the
        // date columns consult isNull: an id of 0 comes back as 0 even though isNull reports that
        // column as null.
        switch (columnIndex) {
            case 0:
                return (int) (records.get(position).id);
            case 28:
                return (int) (records.get(position).talkId);
            case 19:
                return (int) (records.get(position).chairmanId);
            case 22:
                return (int) (records.get(position).readerId);
            case 25:
                return (int) (records.get(position).prayerId);
            case 16:
                return (int) (records.get(position).symposiumId);
            case 10:
                return (int) (records.get(position).specialEventId);
            case 14:
                return (int) (records.get(position).congregationId);
            case 11:
                return (int) (records.get(position).studentId);
            case 9:
                return (records.get(position).weekType);
            case 8:
                return records.get(position).prayer;
            case 7:
                return (records.get(position).confirmed);
            case 30:
                return (records.get(position).number);
            case 31:
                return (records.get(position).song);
            case 33:
                return records.get(position).invitations;
            case 24:
                return records.get(position).readerFavorite;
            case 21:
                return records.get(position).chairmanFavorite;
            case 18:
                return records.get(position).symposiumFavorite;
            case 13:
                return records.get(position).studentFavorite;
            case 27:
                return records.get(position).prayerFavorite;
            case 1:
                if (!isNull(columnIndex))
                    return (records.get(position).date.year);
            case 2:
                if (!isNull(columnIndex))
                    return (records.get(position).date.month);
            case 3:
                if (!isNull(columnIndex))
                    return (records.get(position).date.day);
                return 0;
            case 4:
                return (records.get(position).week.year);
            case 5:
                return (records.get(position).week.month);
            case 6:
                return (records.get(position).week.day);
        }
        return 0;
    }

    /**
     * Returns the value of the requested column as a short.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a short.
     */
    @Override
    public short getShort(int columnIndex) {
        // Always 0 for every column; numeric values are read through getInt or getLong.
        return 0;
    }

    /**
     * Returns the value of the requested column as a long.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a long.
     */
    @Override
    @SuppressWarnings({"fallthrough", "SwitchStatementWithoutDefaultBranch"})
    public long getLong(int columnIndex) {
        // Same column mapping as getInt, but ids keep their full width.
        switch (columnIndex) {
            case 0:
                return (records.get(position).id);
            case 28:
                return (records.get(position).talkId);
            case 19:
                return (records.get(position).chairmanId);
            case 22:
                return (records.get(position).readerId);
            case 25:
                return (records.get(position).prayerId);
            case 16:
                return (records.get(position).symposiumId);
            case 10:
                return (records.get(position).specialEventId);
            case 14:
                return (records.get(position).congregationId);
            case 11:
                return (records.get(position).studentId);
            case 9:
                return (records.get(position).weekType);
            case 8:
                return records.get(position).prayer;
            case 7:
                return (records.get(position).confirmed);
            case 30:
                return (records.get(position).number);
            case 31:
                return (records.get(position).song);
            case 33:
                return records.get(position).invitations;
            case 24:
                return records.get(position).readerFavorite;
            case 21:
                return records.get(position).chairmanFavorite;
            case 18:
                return records.get(position).symposiumFavorite;
            case 13:
                return records.get(position).studentFavorite;
            case 27:
                return records.get(position).prayerFavorite;
            case 1:
                if (!isNull(columnIndex))
                    return records.get(position).date.year;
            case 2:
                if (!isNull(columnIndex))
                    return records.get(position).date.month;
            case 3:
                if (!isNull(columnIndex))
                    return records.get(position).date.day;
                return 0;
            case 4:
                return records.get(position).week.year;
            case 5:
                return records.get(position).week.month;
            case 6:
                return records.get(position).week.day;
        }
        return 0;
    }

    /**
     * Returns the value of the requested column as a float.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a float.
     */
    @Override
    public float getFloat(int columnIndex) {
        // Always 0 for every column.
        return 0;
    }

    /**
     * Returns the value of the requested column as a double.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a double.
     */
    @Override
    public double getDouble(int columnIndex) {
        // Always 0 for every column.
        return 0;
    }

    /**
     * Returns the value of the requested column as a blob.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a blob.
     */
    @Override
    public byte[] getBlob(int columnIndex) {
        // Returns an empty array rather than null, for every column.
        byte[] result = new byte[0];
        return result;
    }

    /**
     * Returns the value of the requested column as a String.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a String.
     */
    @Override
    @SuppressWarnings({"fallthrough", "SwitchStatementWithoutDefaultBranch"})
    public String getString(int columnIndex) {
        // A column that isNull reports as null gives null even when its field holds a value. For
        // example, PrayerName_C is null whenever prayerId is 0, and an empty StudentName also
        // comes back as null.
        if(!isNull(columnIndex))
            switch (columnIndex) {
            // Numeric fields become their decimal text, e.g. a song of 12 gives "12".
            case 0:
                return String.valueOf(records.get(position).id);
            case 28:
                return String.valueOf(records.get(position).talkId);
            case 19:
                return String.valueOf(records.get(position).chairmanId);
            case 22:
                return String.valueOf(records.get(position).readerId);
            case 25:
                return String.valueOf(records.get(position).prayerId);
            case 16:
                return String.valueOf(records.get(position).symposiumId);
            case 10:
                return String.valueOf(records.get(position).specialEventId);
            case 14:
                return String.valueOf(records.get(position).congregationId);
            case 11:
                return String.valueOf(records.get(position).studentId);
            case 9:
                return String.valueOf(records.get(position).weekType);
            case 8:
                return String.valueOf(records.get(position).prayer);
            case 7:
                return String.valueOf(records.get(position).confirmed);
            case 30:
                return String.valueOf(records.get(position).number);
            case 31:
                return String.valueOf(records.get(position).song);
            case 33:
                return String.valueOf(records.get(position).invitations);
            case 24:
                return String.valueOf(records.get(position).readerFavorite);
            case 21:
                return String.valueOf(records.get(position).chairmanFavorite);
            case 18:
                return String.valueOf(records.get(position).symposiumFavorite);
            case 13:
                return String.valueOf(records.get(position).studentFavorite);
            case 27:
                return String.valueOf(records.get(position).prayerFavorite);
            case 17:
                return records.get(position).symposiumName;
            case 15:
                return records.get(position).congregationName;
            case 12:
                return records.get(position).studentName;
            case 20:
                return records.get(position).chairmanName;
            case 23:
                return records.get(position).readerName;
            case 26:
                return records.get(position).prayerName;
            case 29:
                return records.get(position).title;
            case 32:
                return records.get(position).notes;
            case 1:
                if (!isNull(columnIndex))
                    return String.valueOf(records.get(position).date.year);
            case 2:
                if (!isNull(columnIndex))
                    return String.valueOf(records.get(position).date.month);
            case 3:
                if (!isNull(columnIndex))
                    return String.valueOf(records.get(position).date.day);
            case 4:
                return String.valueOf(records.get(position).week.year);
            case 5:
                return String.valueOf(records.get(position).week.month);
            case 6:
                return String.valueOf(records.get(position).week.day);
        }
        // Reached for null columns and for any index outside 0 to 33.
        return null;
    }

    /**
     * Retrieves the requested column's value into the provided buffer.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param buffer      the buffer to copy the text into.
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

    }

    /**
     * Returns a value indicating the type of the requested column.
     * Returns {@link #FIELD_TYPE_NULL} if the column type is unknown.
     * <p/>
     * The returned value indicates how a call to {@link #getString},
     * {@link #getFloat}, etc. will perform type conversion (if needed).
     * </p>
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value type.
     */
    @Override
    @SuppressWarnings({"fallthrough", "SwitchStatementWithoutDefaultBranch"})
    public int getType(int columnIndex) {
        // The type depends only on the column number, so a value that isNull reports as null still
        // has its declared type. Check isNull separately. Unknown indices give FIELD_TYPE_NULL.
        switch (columnIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 27:
            case 28:
            case 30:
            case 31:
            case 33:
                return FIELD_TYPE_INTEGER;
            case 12:
            case 15:
            case 17:
            case 20:
            case 23:
            case 26:
            case 29:
            case 32:
                return FIELD_TYPE_STRING;
        }
        return FIELD_TYPE_NULL;
    }

    /**
     * Returns <code>true</code> if the value in the indicated column is null.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return Whether the column value is null.
     */
    @Override
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public boolean isNull(int columnIndex) {
        // Zero ids and empty strings count as null. Columns not listed, such as _id, the week
        // columns, Confirmed, Prayer and WeekType, are never null.
        switch (columnIndex) {
            case 1:
            case 2:
            case 3:
                return records.get(position).date == null;
            case 11:
            case 13:
                // StudentFavorite follows the student id, so it is null whenever no student is
                // set.
                return records.get(position).studentId == 0;
            case 27:
            case 25:
            case 26:
                // All three prayer columns, including the name, follow prayerId.
                return records.get(position).prayerId == 0;
            case 14:
                return records.get(position).congregationId == 0;
            case 15:
                return StringUtils.isEmpty(records.get(position).congregationName);
            case 12:
                return StringUtils.isEmpty(records.get(position).studentName);
            case 32:
                return StringUtils.isEmpty(records.get(position).notes);
            case 30:
            case 28:
                // Number is null whenever there is no talk, whatever its own value.
                return records.get(position).talkId == 0;
            case 29:
                return StringUtils.isEmpty(records.get(position).title);
            case 31:
                // A song or invitation count of 0 is treated as missing.
                return records.get(position).song == 0;
            case 33:
                return records.get(position).invitations == 0;
            case 16:
            case 17:
            case 18:
                // Each person group (id, name, favorite) is null as a whole when its id is 0; the
                // chairman and reader groups below follow the same rule.
                return records.get(position).symposiumId == 0;
            case 19:
            case 20:
            case 21:
                return records.get(position).chairmanId == 0;
            case 22:
            case 23:
            case 24:
                return records.get(position).readerId == 0;
        }
        return false;
    }
}
