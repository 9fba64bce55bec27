package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class ThemeRes {
    public static final int start = R.style.start;
    public static final int end = R.style.end;
}
