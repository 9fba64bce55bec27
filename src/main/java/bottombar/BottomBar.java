/*
 * Lays out a horizontally scrolling row of icon-and-title buttons and reports taps on them to a
 * single listener. Items and optional thin separators go, in the order added, into one inner
 * LinearLayout. Each item's view id is the id passed to addItem, which is how setItemVisible finds
 * it and how the listener tells items apart.
 */
package bottombar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** A scrollable row of icon buttons with titles; items can be hidden by id. */
public class BottomBar extends HorizontalScrollView {

    /**
     * Receives the tapped item; item.getId() returns the id that was given to addItem.
     */
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(BottomBarItem item);
    }

    /**
     * Holds the items and separators in the order they were added; it is the scroll view's only
     * direct child.
     */
    private final LinearLayout row;
    private OnMenuItemSelectedListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the row to at least the bar's width, so with centered gravity a short row sits
        // in the middle and a long one scrolls.
        setFillViewport(true);
        row = new LinearLayout(context);
        row.setGravity(android.view.Gravity.CENTER);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Can be set before or after items are added, since each click reads the field when it
     * happens; null leaves clicks unreported.
     */
    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void addItem(int id, int titleRes, int iconRes) {
        final BottomBarItem item = new BottomBarItem(getContext(), id, titleRes, iconRes);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onMenuItemSelected(item);
            }
        });
        row.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addSeparator() {
        View separator = new View(getContext());
        separator.setBackgroundColor(Color.LTGRAY);
        // The width is the display density truncated to whole pixels but at least 1, about 1dp;
        // the top and bottom margins are eight times that, e.g. density 2.75 gives a 2px line with
        // 16px margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.max(1, (int) getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, params.width * 8, 0, params.width * 8);
        row.addView(separator, params);
    }

    public void setItemVisible(int id, boolean visible) {
        // Only BottomBarItem children are matched, so separators are never hidden; every item with
        // the id changes, and GONE frees its space in the row.
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof BottomBarItem && row.getChildAt(i).getId() == id)
                row.getChildAt(i).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBackgroundColorId(int colorRes) {
        // Takes a color resource id, not a color value, and looks the color up from the resources.
        setBackgroundColor(getResources().getColor(colorRes));
    }
}
