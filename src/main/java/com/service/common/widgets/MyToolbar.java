/*
 * Keeps the last title given apart from the one the toolbar shows, so turning the title off blanks
 * it and turning it on shows the kept text again.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/** Toolbar whose title can be hidden and shown again, as on an action bar. */
public class MyToolbar extends Toolbar {
    private boolean showTitle = true;
    private CharSequence title;

    public MyToolbar(Context context) {
        super(context);
    }

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(title);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        this.showTitle = showTitle;
        super.setTitle(showTitle ? title : null);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // While hidden, the new title is only stored and appears once
        // setDisplayShowTitleEnabled(true) is called.
        if (showTitle)
            super.setTitle(title);
    }
}
