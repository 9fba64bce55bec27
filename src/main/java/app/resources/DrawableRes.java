/*
 * Gives shared code the app's drawable ids under fixed names, each read from the generated
 * R.drawable class.
 */
package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class DrawableRes {
    public static final int appIcon = R.drawable.appIcon;
    public static final int contact_placeholder = R.drawable.contact_placeholder;
    public static final int defaultIcon = R.drawable.defaultIcon;
    public static final int ic_field_button = R.drawable.ic_field_button;
    public static final int ic_field_menu = R.drawable.ic_field_menu;
    /**
     * Each value is an int resource id, not an image; the drawable itself is loaded through a
     * Context's resources.
     */
    public static final int meetingIcon = R.drawable.meetingIcon;
    public static final int relatoriosIcon = R.drawable.relatoriosIcon;
    public static final int secondaryIcon = R.drawable.secondaryIcon;
    public static final int secretaryIcon = R.drawable.secretaryIcon;
    public static final int serviceReportIcon = R.drawable.serviceReportIcon;
    public static final int territoryIcon = R.drawable.territoryIcon;
    public static final int toolmapsIcon = R.drawable.toolmapsIcon;
    public static final int waterIcon = R.drawable.waterIcon;
}
