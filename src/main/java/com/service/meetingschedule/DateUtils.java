package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;

import xlsx.Workbook;

/** Titles and captions built from dates, periods and minutes for the schedule screens. */
public class DateUtils {

    /** The title of a period (CommonUtils period ids), for exported sheets. */
    public static String buildTitle(Activity activity, CommonUtils.DateValue date, int option) {
        return CommonUtils.getPeriodTitle(activity, date, option).toString();
    }

    public static String formatDateTitle(Activity activity, CommonUtils.DateValue date, int option) {
        return buildTitle(activity, date, option);
    }

    /** "title (N min.)", or the title alone without minutes. */
    public static String formatDateTime(Context context, String title, int minutes) {
        return minutes == 0 ? title : title + " (" + context.getString(R.string.minutes_format, String.valueOf(minutes)) + ")";
    }

    /** The name of an assignment type in the given week. */
    public static String formatDateValue(Context context, int assignmentType, CommonUtils.DateValue week) {
        return MeetingCursorQuery.getAssignmentName(context, assignmentType, week);
    }

    /** Adds the sheet of all persons of the given kind, in the default order. */
    public static boolean writePersonSheet(Workbook workbook, Activity activity, MeetingScheduleListFragment.PersonType type) {
        return MeetingScheduleListFragment.runImport(workbook, activity, type, null, new AppHelper.GroupFilter(-2L), 0, null);
    }
}
