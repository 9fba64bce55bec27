/*
 * Exposes a list of slot records as a read-only Cursor with twenty named columns, so code written
 * for database cursors can bind them. Every getter reads the record at the inherited position
 * field and maps the column index through a switch, so the order of names in the constructor must
 * match the switch cases. Numeric columns 0–5 and 12–17 come from getInt, getLong and getString;
 * text columns 6–11 and 18–19 only from getString. getType gives each column's kind, and isNull
 * decides per record when a column counts as empty, which getString obeys.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import app.cursor.BaseCursorWrapper;
import util.StringUtils;

public class AttendantCursor extends BaseCursorWrapper {

    /** The items. */
    private List<ScheduleData.SlotInfo> items;

    /**
     * Instantiates a new list cursor.
     *
     * @param items the items
     */
    public AttendantCursor(List<ScheduleData.SlotInfo> items) {
        super(items);
        this.items = items;
        // Each name's place in this list is the column index used by the switches below, so
        // inserting a name shifts every later case.
        columnNames = new ArrayList<>();
        columnNames.add("_id");

        columnNames.add("WeekType");
        columnNames.add("idSpecialEvent");
        columnNames.add("Year");
        columnNames.add("Month");
        columnNames.add("Day");

        // Columns 6 to 11 are text and are served only by getString.
        columnNames.add("AttendantReception");
        columnNames.add("AttendantHall");
        columnNames.add("AttendantSoundVideo");
        columnNames.add("AttendantVideoconference");
        columnNames.add("AttendantMicrophones");
        columnNames.add("AttendantStage");
        // Columns 12 to 17 are counts, read from talkCount, demoCount, readingCount, chairCount,
        // prayerCount and songCount in that order.
        columnNames.add("AttendantReceptionCount");
        columnNames.add("AttendantHallCount");
        columnNames.add("AttendantSoundVideoCount");
        columnNames.add("AttendantVideoconferenceCount");
        columnNames.add("AttendantMicrophonesCount");
        columnNames.add("AttendantStageCount");
        // Column 18 is named Notes but getString returns meetingName for it.
        columnNames.add("Notes");

        // Column 19 returns roleName in getString.
        columnNames.add("AttendantListIds");
    }

    @Override
    public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
    }

    /**
     * No column holds binary or floating data, so these getters return an empty array or zero for
     * every index.
     */
    @Override
    public byte[] getBlob(int column) {
        return new byte[0];
    }

    @Override
    public double getDouble(int column) {
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {
        // slotId and rowId are narrowed to int here; getLong returns them unnarrowed.
        switch (column) {
            case 0:
                return (int) items.get(position).slotId;
            case 1:
                return items.get(position).weekType;
            case 2:
                return (int) items.get(position).rowId;
            case 3:
                return items.get(position).weekDate.year;
            case 4:
                return items.get(position).weekDate.month;
            case 5:
                return items.get(position).weekDate.day;

            case 12:
                return items.get(position).talkCount;
            case 13:
                return items.get(position).demoCount;
            case 14:
                return items.get(position).readingCount;
            case 15:
                return items.get(position).chairCount;
            case 16:
                return items.get(position).prayerCount;
            case 17:
                return items.get(position).songCount;
        }
        // Text columns, and any index with no case, give 0.
        return 0;
    }

    @Override
    public long getLong(int column) {
        // Same column mapping as getInt, without narrowing the long fields.
        switch (column) {
            case 0:
                return items.get(position).slotId;
            case 1:
                return items.get(position).weekType;
            case 2:
                return items.get(position).rowId;
            case 3:
                return items.get(position).weekDate.year;
            case 4:
                return items.get(position).weekDate.month;
            case 5:
                return items.get(position).weekDate.day;

            case 12:
                return items.get(position).talkCount;
            case 13:
                return items.get(position).demoCount;
            case 14:
                return items.get(position).readingCount;
            case 15:
                return items.get(position).chairCount;
            case 16:
                return items.get(position).prayerCount;
            case 17:
                return items.get(position).songCount;
        }
        return 0;
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public String getString(int column) {
        // The isNull check runs first, so a column reported null yields null even when its field
        // holds something; e.g. weekType 0 makes column 2 null, so rowId is not returned as text
        // even if it is non-zero.
        if (!isNull(column)) {
            switch (column) {
                case 0:
                    return String.valueOf(items.get(position).slotId);
                case 1:
                    return String.valueOf(items.get(position).weekType);
                case 2:
                    return String.valueOf(items.get(position).rowId);
                case 3:
                    return String.valueOf(items.get(position).weekDate.year);
                case 4:
                    return String.valueOf(items.get(position).weekDate.month);
                case 5:
                    return String.valueOf(items.get(position).weekDate.day);

                case 6:
                    return items.get(position).reception;
                case 7:
                    return items.get(position).hall;
                case 8:
                    return items.get(position).soundVideo;
                case 9:
                    return items.get(position).videoconference;
                case 10:
                    return items.get(position).microphones;
                case 11:
                    return items.get(position).stage;

                case 12:
                    return String.valueOf(items.get(position).talkCount);
                case 13:
                    return String.valueOf(items.get(position).demoCount);
                case 14:
                    return String.valueOf(items.get(position).readingCount);
                case 15:
                    return String.valueOf(items.get(position).chairCount);
                case 16:
                    return String.valueOf(items.get(position).prayerCount);
                case 17:
                    return String.valueOf(items.get(position).songCount);

                case 18:
                    return items.get(position).meetingName;
                case 19:
                    return items.get(position).roleName;
            }
        }
        // Reached for null columns and for any index outside 0–19.
        return null;
    }

    @Override
    public int getType(int column) {
        // Integer for 0–5 and 12–17, string for 6–11 and 18–19, FIELD_TYPE_NULL otherwise; isNull
        // is not consulted, so an integer column can still report null.
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return Cursor.FIELD_TYPE_INTEGER;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return Cursor.FIELD_TYPE_STRING;
            case 18:
            case 19:
                return Cursor.FIELD_TYPE_STRING;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return Cursor.FIELD_TYPE_INTEGER;
        }
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public boolean isNull(int column) {
        switch (column) {
            case 1:
            case 2:
                // Both WeekType and idSpecialEvent hinge on weekType alone: weekType 0 marks both
                // null whatever rowId holds.
                return (items.get(position).weekType != 0) ? false : true;
            case 3:
            case 4:
            case 5:
                // The three date columns are null together when weekDate is absent or its hasValue
                // is false.
                return (items.get(position).weekDate != null && items.get(position).weekDate.hasValue()) ? false : true;

            case 6:
                return items.get(position).reception != null ? false : true;
            case 7:
                return items.get(position).hall != null ? false : true;
            case 8:
                return items.get(position).soundVideo != null ? false : true;
            case 9:
                return items.get(position).videoconference != null ? false : true;
            case 10:
                return items.get(position).microphones != null ? false : true;
            case 11:
                return items.get(position).stage != null ? false : true;

            case 18:
                // Text columns 18 and 19 count as null when StringUtils.isEmpty says so.
                return StringUtils.isEmpty(items.get(position).meetingName);
            case 19:
                return StringUtils.isEmpty(items.get(position).roleName);
        }
        // Column 0 and the count columns 12–17 are never reported null.
        return false;
    }

}
