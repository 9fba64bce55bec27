/*
 * Collects the view and menu-item ids that shared code looks up, each under a fixed name and read
 * from the generated R.id class.
 */
package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class IdRes {
    public static final int actionButton = R.id.actionButton;
    public static final int auto_complete_text = R.id.auto_complete_text;
    public static final int caption = R.id.caption;
    public static final int caption_title = R.id.caption_title;
    public static final int check_image = R.id.check_image;
    public static final int city = R.id.city;
    public static final int date_button = R.id.date_button;
    public static final int date_text = R.id.date_text;
    public static final int detailButton = R.id.detailButton;
    public static final int detailPane = R.id.detailPane;
    public static final int detailToolbar = R.id.detailToolbar;
    public static final int detailView = R.id.detailView;
    public static final int iconId = R.id.iconId;
    public static final int labelId = R.id.labelId;
    public static final int listFragment = R.id.listFragment;
    public static final int mapButton = R.id.mapButton;
    public static final int mapIndicator = R.id.mapIndicator;
    public static final int menu_clear = R.id.menu_clear;
    public static final int menu_long_click = R.id.menu_long_click;
    public static final int menu_search = R.id.menu_search;
    public static final int nameId = R.id.nameId;
    /**
     * Holds the same id as menu_search, so a check against either field matches the same menu
     * item.
     */
    public static final int search = R.id.menu_search;
    /**
     * searchButtonId and search_button are two different ids; a lookup only finds a view whose
     * layout uses the one passed.
     */
    public static final int searchButtonId = R.id.searchButtonId;
    public static final int search_button = R.id.search_button;
    public static final int street = R.id.street;
    public static final int tabStrip = R.id.tabStrip;
    public static final int toolbarId = R.id.toolbarId;
    /**
     * The field is named viewPager but holds R.id.container, so it finds the layout's view whose
     * id is container.
     */
    public static final int viewPager = R.id.container;
}
