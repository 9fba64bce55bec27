package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class PluralsRes {
    public static final int failed = R.plurals.failed;
    public static final int failed_rows = R.plurals.failed_rows;
    public static final int imported_rows = R.plurals.imported_rows;
}
