package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class BoolRes {
    public static final int prefConfLastNameFirst = R.bool.prefConfLastNameFirst;
    public static final int prefDBLocalBackupAuto = R.bool.prefDBLocalBackupAuto;
    public static final int showMenuItem = R.bool.showMenuItem;
    public static final int showSearch = R.bool.showSearch;
    public static final int twoPane = R.bool.twoPane;
}
