package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class DimenRes {
    public static final int toolbarInset = R.dimen.toolbarInset;
}
