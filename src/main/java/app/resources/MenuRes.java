package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class MenuRes {
    public static final int field_menu = R.menu.field_menu;
}
