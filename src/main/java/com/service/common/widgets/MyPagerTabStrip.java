/*
 * A pager tab strip that takes its indicator color from the app's primary color and its background
 * and text colors from resources.
 */
package com.service.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;

import com.service.common.AppHelper;

import app.resources.ColorRes;

public class MyPagerTabStrip extends PagerTabStrip {
    public MyPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires inflation with an Activity context; any other context throws
        // ClassCastException here.
        this.setTabIndicatorColor(AppHelper.getPrimaryColor((Activity) context));
        this.setBackgroundColor(context.getResources().getColor(ColorRes.tab_background));
        this.setTextColor(context.getResources().getColor(ColorRes.tab_text));
    }
}
