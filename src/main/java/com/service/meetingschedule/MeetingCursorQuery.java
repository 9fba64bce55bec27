/*
 * Turns the integer codes stored in cursor columns into display text. Part types go through
 * AssignmentDetailSave.getAssignmentName and hall numbers through MidweekFragment.getHallName.
 * Every method reads a single int column and passes it on.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.common.CommonUtils.DateValue;

/** Display text for assignment and hall values read from cursors. */
public class MeetingCursorQuery {

    public static String getAssignmentName(Context context, int type, DateValue week) {
        return AssignmentDetailSave.getAssignmentName(context, type);
    }

    public static String getAssignmentText(Context context, Cursor cursor, int columnIndex) {
        return AssignmentDetailSave.getAssignmentName(context, cursor.getInt(columnIndex));
    }

    public static String getAssignmentTitle(Context context, Cursor cursor, int columnIndex) {
        return getAssignmentText(context, cursor, columnIndex);
    }

    public static String getHallText(Context context, Cursor cursor, int columnIndex) {
        return MidweekFragment.getHallName(context, cursor.getInt(columnIndex));
    }

    public static String buildAssignmentText(Context context, Cursor cursor, int columnIndex, DateValue week, String suffix) {
        // The text depends only on the type code read from the column; week and suffix do not
        // change it.
        return getAssignmentName(context, cursor.getInt(columnIndex), week);
    }

    public static String buildAssignmentTextAlt(Context context, Cursor cursor, int columnIndex, String suffix) {
        return getAssignmentText(context, cursor, columnIndex);
    }
}
