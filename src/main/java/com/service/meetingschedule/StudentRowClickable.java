/*
 * A checkable row that shows its frequency text only when the row is unchecked and the text is not
 * empty.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import util.StringUtils;
import com.service.common.widgets.RowCheckClickable;

public class StudentRowClickable extends RowCheckClickable {
    private TextView frequencyText = null;

    public StudentRowClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Show/hide the frequency text based on selection...
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Found lazily on the first setChecked call and cached after that.
        if (frequencyText == null)
            frequencyText = (TextView) this.findViewById(R.id.txtFrequency);

        setTextVisibility(this.frequencyText);
    }

    protected void setTextVisibility(TextView view) {
        // Hidden when the row is checked or the text is empty. For example, an unchecked row with
        // "50%" shows the text, and a checked one hides it.
        view.setVisibility(this.checked
                || StringUtils.isTextEmpty(view) ? View.GONE : View.VISIBLE);
    }
}
