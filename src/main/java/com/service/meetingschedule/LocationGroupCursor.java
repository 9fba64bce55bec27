/*
 * Presents a list of assignment records as a read-only Cursor with 23 named columns, indices 0 to
 * 22, so cursor-based adapters can bind them. Every getter maps the column index through a switch
 * onto a field of the record at the inherited position field; several names differ from the fields
 * they read, e.g. HourStart (9) returns code and Notes (16) returns conductorName. isNull decides
 * per record which columns are empty, and getString checks it before reading; getInt and getLong
 * consult it only for the date and conductor columns, to avoid reading a missing object.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import app.cursor.BaseCursorWrapper;
import util.StringUtils;

public class LocationGroupCursor extends BaseCursorWrapper {

    /** The items. */
    private List<ScheduleData.AssignmentRecord> items;

    /**
     * Instantiates a new list cursor.
     *
     * @param items the items
     */
    public LocationGroupCursor(List<ScheduleData.AssignmentRecord> items) {
        super(items);
        this.items = items;
        // A name's place in this list is its column index; e.g. shifts is 11 and reads hallId,
        // publishers is 12 and reads conductorId.
        columnNames = new ArrayList<String>();
        columnNames.add("_id");

        columnNames.add("idLocation");
        columnNames.add("LocationName");

        columnNames.add("idGroup");
        columnNames.add("GroupDesc");

        columnNames.add("WeekType");
        columnNames.add("Year");
        columnNames.add("Month");
        columnNames.add("Day");
        columnNames.add("HourStart");
        columnNames.add("HourEnd");
        columnNames.add("shifts");
        columnNames.add("publishers");

        columnNames.add("idConductor");
        columnNames.add("ConductorName");
        columnNames.add("ConductorFavorite");
        columnNames.add("Notes");

        columnNames.add("GroupListIds");
        columnNames.add("GroupListNames");
        columnNames.add("ConductorListIds");
        columnNames.add("ConductorListNames");
        columnNames.add("PublisherListIds");
        columnNames.add("PublisherListNames");
    }

    @Override
    public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
    }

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
        switch (column) {
            case 0:
                // id and locationId are narrowed to int here; getLong returns them unnarrowed.
                return (int) items.get(position).id;
            case 1:
                return (int) items.get(position).locationId;
            case 3:
                return items.get(position).groupId;
            case 5:
                // WeekType reads flag.
                return items.get(position).flag;
            // a missing date falls through to the following date columns and yields 0
            case 6:
                if (!isNull(column))
                    return items.get(position).date.year;
            case 7:
                if (!isNull(column))
                    return items.get(position).date.month;
            case 8:
                if (!isNull(column))
                    return items.get(position).date.day;
                break;
            // Returned even when isNull reports the column null, since null here means the value
            // is 0.
            case 11:
                return items.get(position).hallId;
            case 12:
                return items.get(position).conductorId;
            // With no conductor, column 13 falls through into case 15, whose check fails on the
            // same null conductor, so it reaches the break and returns 0.
            case 13:
                if (!isNull(column))
                    return (int) items.get(position).conductor.id;
            case 15:
                if (!isNull(column))
                    return items.get(position).conductor.favorite;
                break;
        }
        // Text columns and indices with no case give 0.
        return 0;
    }

    @Override
    public long getLong(int column) {
        // Same mapping and fall-through as getInt, with id, locationId and conductor.id kept as
        // long.
        switch (column) {
            case 0:
                return items.get(position).id;
            case 1:
                return items.get(position).locationId;
            case 3:
                return items.get(position).groupId;
            case 5:
                return items.get(position).flag;
            // a missing date falls through to the following date columns and yields 0
            case 6:
                if (!isNull(column))
                    return items.get(position).date.year;
            case 7:
                if (!isNull(column))
                    return items.get(position).date.month;
            case 8:
                if (!isNull(column))
                    return items.get(position).date.day;
                break;
            case 11:
                return items.get(position).hallId;
            case 12:
                return items.get(position).conductorId;
            case 13:
                if (!isNull(column))
                    return items.get(position).conductor.id;
            case 15:
                if (!isNull(column))
                    return items.get(position).conductor.favorite;
                break;
        }
        return 0;
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public String getString(int column) {
        // Null columns give null: e.g. flag 0 makes WeekType null and hallId 0 makes column 11
        // null rather than the text "0"; columns 0–4 and 9 are never reported null, so their
        // fields are returned as they are.
        if (!isNull(column)) {
            switch (column) {
                case 0:
                    return String.valueOf(items.get(position).id);
                case 1:
                    return String.valueOf(items.get(position).locationId);
                case 2:
                    return items.get(position).locationName;
                case 3:
                    return String.valueOf(items.get(position).groupId);
                case 4:
                    return items.get(position).groupDesc;
                case 5:
                    return String.valueOf(items.get(position).flag);
                case 6:
                    return !isNull(column) ? String.valueOf(items.get(position).date.year) : null;
                case 7:
                    return !isNull(column) ? String.valueOf(items.get(position).date.month) : null;
                case 8:
                    return !isNull(column) ? String.valueOf(items.get(position).date.day) : null;
                case 10:
                    return items.get(position).detail;
                case 11:
                    return String.valueOf(items.get(position).hallId);
                case 12:
                    return String.valueOf(items.get(position).conductorId);
                case 13:
                    // Reached only with a conductor present, because isNull checks conductor for
                    // columns 13 to 15.
                    return String.valueOf(items.get(position).conductor.id);
                case 14:
                    return items.get(position).conductor.name;
                case 15:
                    return String.valueOf(items.get(position).conductor.favorite);
                case 16:
                    // Column 16, named Notes, returns conductorName.
                    return items.get(position).conductorName;
                case 17:
                    // Columns 17 to 22 return groupFilter, groupNames, ownerName, dateText,
                    // dayFilter and sql, matching the isNull cases below.
                    return items.get(position).groupFilter;
                case 18:
                    return items.get(position).groupNames;
                case 19:
                    return !isNull(column) ? items.get(position).ownerName : null;
                case 20:
                    return !isNull(column) ? items.get(position).dateText : null;
                case 21:
                    return !isNull(column) ? items.get(position).dayFilter : null;
                case 22:
                    return !isNull(column) ? items.get(position).sql : null;
                // HourStart returns code; case order has no effect on which branch runs.
                case 9:
                    return items.get(position).code;
            }
        }
        // Reached for null columns and for indices above 22.
        return null;
    }

    @Override
    public int getType(int column) {
        // Integer for 0, 1, 3, 5–8, 11–13 and 15; string for 2, 4, 9, 10, 14 and 16–22;
        // FIELD_TYPE_NULL for anything else.
        switch (column) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
                return Cursor.FIELD_TYPE_INTEGER;
            case 2:
            case 4:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return Cursor.FIELD_TYPE_STRING;
            case 9:
            case 10:
                return Cursor.FIELD_TYPE_STRING;
        }
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public boolean isNull(int column) {
        switch (column) {
            case 17:
                return StringUtils.isEmpty(items.get(position).groupFilter);
            case 18:
                return StringUtils.isEmpty(items.get(position).groupNames);
            case 13:
            case 14:
            case 15:
                // The three conductor columns are null together when the record has no conductor
                // object.
                return items.get(position).conductor != null ? false : true;
            case 16:
                return StringUtils.isEmpty(items.get(position).conductorName);
            case 10:
                return StringUtils.isEmpty(items.get(position).detail);
            case 11:
                // Zero ids count as null for columns 11 and 12, and a flag of 0 for column 5.
                return (items.get(position).hallId != 0) ? false : true;
            case 12:
                return (items.get(position).conductorId != 0) ? false : true;
            case 5:
                return (items.get(position).flag == 0) ? true : false;
            case 6:
            case 7:
            case 8:
                // Only a missing date makes the date columns null; the date object is not asked
                // whether it holds a value.
                return items.get(position).date != null ? false : true;
            case 19:
                return StringUtils.isEmpty(items.get(position).ownerName);
            case 20:
                return StringUtils.isEmpty(items.get(position).dateText);
            case 21:
                return StringUtils.isEmpty(items.get(position).dayFilter);
            case 22:
                return StringUtils.isEmpty(items.get(position).sql);
        }
        // Columns 0 to 4 and 9 fall here and are never null.
        return false;
    }

}
