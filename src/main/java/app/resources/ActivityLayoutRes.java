/*
 * Copies layout ids from the app's generated R class into constants, so code in this package
 * reaches the app's layouts through this one class.
 */
package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class ActivityLayoutRes {
    /**
     * Names mix snake and camel case; each constant holds the R.layout id whose resource name
     * matches, e.g. checkboxLayout holds checkbox_layout.
     */
    public static final int backup_list_item = R.layout.backup_list_item;
    public static final int checkboxLayout = R.layout.checkbox_layout;
    public static final int drawer_list = R.layout.drawer_list;
    public static final int edit_text_auto_complete = R.layout.edit_text_auto_complete;
    public static final int edit_text_date = R.layout.edit_text_date;
    public static final int featureLayout = R.layout.feature_layout;
    public static final int groupEditorLayout = R.layout.group_editor_layout;
    public static final int listItemLayout = R.layout.list_item_layout;
    public static final int view_caption = R.layout.view_caption;
    public static final int wrapperLayout = R.layout.wrapper_layout;
    public static final int editTextPlace = R.layout.edit_text_place;
    public static final int viewPlace = R.layout.view_place;
}
