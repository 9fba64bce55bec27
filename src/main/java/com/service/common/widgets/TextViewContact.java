/*
 * A text view that shows a labelled phone number or email address and acts on it: a tap dials the
 * number or starts an email, and a long press copies the value. setPhone and setEmail pick the
 * mode and hide the view when the value is empty. The label and value are kept in fields for the
 * click handlers to read.
 */
package com.service.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.service.common.AppHelper;

import util.ErrorReporter;
import util.StringUtils;

@SuppressLint("AppCompatCustomView")
public class TextViewContact extends TextView {
    private String value;
    private String label;
    private boolean emailMode;

    public TextViewContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListener(context);
    }

    private void setListener(final Context context) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no value a tap does nothing. Failures, such as having no app for the
                    // intent, are reported instead of thrown.
                    if ( !StringUtils.isNullOrEmpty(value)) {
                        if (emailMode)
                            ErrorReporter.sendEmail(context, value);
                        else {
                            // ACTION_DIAL opens the dialer with the number filled in and leaves
                            // placing the call to the user.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + value));
                            context.startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.report(ex, context);
                }
            }
        });

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Whatever copyToClipboard returns decides whether the long press is consumed.
                return AppHelper.copyToClipboard(context, label, value);
            }
        });
    }

    private boolean updateValue(String value, int labelResId) {
        // An empty value hides the view, blanks its text and returns false, so callers know
        // nothing is shown.
        if (StringUtils.isNullOrEmpty(value)) {
            this.setVisibility(View.GONE);
            this.setText("");
            return false;
        }

        this.setVisibility(View.VISIBLE);
        this.setLabelFromResource(labelResId, value);

        return true;
    }

    public void setLabelFromResource(int resLabel, String value) {
        this.setValue(this.getContext().getString(resLabel), value);
    }

    public void setValue(String label, String value) {
        this.value = value;
        this.label = label;
        this.setText(StringUtils.formatLabelValue(this.getContext(), label, value));
    }

    public boolean setEmail(String email, int resLabel) {
        // The mode is set before the value, so the next tap uses the matching action.
        emailMode = true;
        return updateValue(email, resLabel);
    }

    public boolean setPhone(String phone, int resLabel) {
        emailMode = false;
        return updateValue(phone, resLabel);
    }
}
