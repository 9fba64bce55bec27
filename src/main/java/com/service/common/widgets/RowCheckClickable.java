/*
 * A checkable row that shows a check icon when checked and hides it otherwise, on top of the
 * background handling of its parent class.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.resources.IdRes;

public class RowCheckClickable extends ListItemClickable {
    private ImageView checkIcon = null;

    public RowCheckClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The icon is looked up on the first call instead of in the constructor, where inflated
        // children are not yet added. If it is missing, the field stays null and the lookup
        // repeats on the next call.
        if (checkIcon == null) {
            checkIcon = (ImageView) findViewById(IdRes.check_image);
            if (checkIcon == null) return;
            checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
        } else
            checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
