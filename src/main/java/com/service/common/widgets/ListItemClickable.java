/*
 * A row layout that implements Checkable, so a list with a choice mode can mark it. A checked row
 * shows a background color, and an unchecked row has its background removed.
 */
package com.service.common.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import app.resources.ColorRes;

public class ListItemClickable extends RelativeLayout implements Checkable {
    protected boolean checked;
    protected Context context;

    public ListItemClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            this.setBackgroundResource(ColorRes.item_checked);
        } else {
            // setBackground exists from API 16; older versions fall back to setBackgroundDrawable,
            // whose deprecation warning the annotation silences.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                this.setBackground(null);
            else
                this.setBackgroundDrawable(null);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
