/*
 * A caption layout that inflates a title view and fills it from XML attributes: the title text and
 * an optional noMargin flag that zeroes the title's margins. getTitle and both setTitle methods
 * skip their work when the title view was not found.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ActivityLayoutRes;
import app.resources.IdRes;
import app.resources.StyleableRes;

public class ViewCaption extends RelativeLayout {
    private TextView titleView = null;

    public ViewCaption(final Context context, AttributeSet attrs){
        // Chains with defStyleAttr 0, so no default style attribute from the theme is applied.
        this(context, attrs, 0);
    }

    public ViewCaption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ActivityLayoutRes.view_caption, this, true);

        this.titleView = (TextView)this.findViewById(IdRes.caption_title);

        if ( attrs != null ){
            TypedArray arr = context.obtainStyledAttributes(attrs, StyleableRes.ViewCaption);
            if ( this.titleView != null){
                this.titleView.setText(arr.getString(StyleableRes.ViewCaption_title));
                if ( arr.getBoolean(StyleableRes.ViewCaption_noMargin, false)){
                    // The changed params are set again so the zeroed margins take effect on the
                    // next layout pass.
                    ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
                    mParams.setMargins(0, 0, 0, 0);
                    this.titleView.setLayoutParams(mParams);
                }
            }

            // Recycled once, whether or not the title view was found.
            arr.recycle();
        }
    }

    public String getTitle(){
        if (this.titleView != null)
            return this.titleView.getText().toString();

        // null tells callers that the layout has no title view.
        return null;
    }

    public void setError(CharSequence error) {
        this.titleView.setError(error);
    }

    public void setTitle(int resourceId){
        if ( this.titleView != null )
            this.titleView.setText(resourceId);
    }

    public void setTitle(String title){
        if ( this.titleView != null )
            this.titleView.setText(title);
    }
}
