/*
 * Builds one bar button as a TextView whose view id is the item id, whose text is the title and
 * whose top compound drawable is the icon.
 */
package bottombar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** One button of the BottomBar: an icon over its title; getId() is the item id. */
public class BottomBarItem extends TextView {

    public BottomBarItem(Context context, int id, int titleRes, int iconRes) {
        super(context);
        setId(id);
        setText(titleRes);
        setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Padding is 8dp at the sides and 4dp at top and bottom, in whole pixels: density 2 gives
        // 16 and 8.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        TypedValue background = new TypedValue();
        // Uses the theme's selectable background for touch feedback; if the theme does not resolve
        // the attribute, the default background stays.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true))
            setBackgroundResource(background.resourceId);
    }
}
