package com.service.meetingschedule;

import android.content.Context;

/** Names of the special week types. */
public class WeekTypes {

    public static String getName(Context context, int weekType) {
        return MeetingSpecialWeekFragment.weekTypeName(context, weekType);
    }
}
