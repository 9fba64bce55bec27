/*
 * Holds the app's color-related ids under fixed names, each read from the generated R class, so
 * shared code can refer to them here.
 */
package app.resources;

import com.service.meetingschedule.R;

/** Ids of the app's resources that the common code uses. */
public final class ColorRes {
    public static final int hint_disabled = R.color.hint_disabled;
    public static final int hint_enabled = R.color.hint_enabled;
    public static final int item_checked = R.color.item_checked;
    public static final int tab_background = R.color.tab_background;
    public static final int tab_text = R.color.tab_text;
    public static final int text_disabled = R.color.text_disabled;
    public static final int text_enabled = R.color.text_enabled;
    /**
     * These three are theme attribute ids, not color resource ids: each names an attribute that
     * the current theme maps to a color, so they have to be resolved against a theme before use.
     */
    public static final int primary = R.attr.primary;
    public static final int secondary = R.attr.secondary;
    public static final int tertiary = R.attr.tertiary;
}
