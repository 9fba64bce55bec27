/*
 * Exposes the attribute arrays and index constants of the two widgets' declare-styleable sets,
 * read from the generated R.styleable class.
 */
package app.resources;

import com.service.meetingschedule.R;

/** Attribute sets of the common widgets (declare-styleable EditField and ViewCaption). */
public final class StyleableRes {
    /**
     * The int[] sets are passed to obtainStyledAttributes; the ints with a suffix are indexes into
     * the returned TypedArray, not resource ids.
     */
    public static final int[] EditField = R.styleable.EditField;
    public static final int EditField_enabled = R.styleable.EditField_enabled;
    public static final int EditField_hint = R.styleable.EditField_hint;
    public static final int EditField_inputType = R.styleable.EditField_inputType;
    public static final int[] ViewCaption = R.styleable.ViewCaption;
    public static final int ViewCaption_noMargin = R.styleable.ViewCaption_noMargin;
    public static final int ViewCaption_title = R.styleable.ViewCaption_title;
}
