/*
 * Keeps an hour as EditText content and normalizes it through CommonUtils.normalizeHour. A watcher
 * raises textChanged on each edit, and validateHour reparses only while the flag is set. It writes
 * back the normalized text, resets the flag and notifies the change listener. Focus loss and the
 * keyboard action run that check, focus loss clears unparsable text, and validate adds the
 * required rule and the error message on top.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;

import util.StringUtils;

import app.resources.StringRes;

public class EditTextHour extends EditText {
    private Context context;
    private boolean textChanged;
    AppHelper.ViewReadyListener changeListener = null;

    public EditTextHour(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged = true;
            }
        });

        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field clears unparsable text. Entering it with text present selects
                // all of it, so typing replaces the hour.
                if (!hasFocus) {
                    if (!validateHour())
                        clearHour();
                } else if (!isValidHour())
                    selectText();
            }
        });

        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returns true, consuming the action, while the text is invalid.
                return !validateHour();
            }
        });
        // The field starts empty with the flag false.
        this.clearHour();
    }

    private void notifyChanged(){
        if ( this.changeListener != null )
            this.changeListener.onValueChanged(this);
    }

    private void selectText() {
        this.selectAll();
    }

    public void clearHour() {
        this.getText().clear();
        // Reset after clearing, because the watcher raises the flag; no change is notified here.
        textChanged = false;
    }

    public boolean validateHour() {
        if (!textChanged)
            return true;

        String h = CommonUtils.normalizeHour(this.getText().toString(), this.context);
        // When the text cannot be normalized, the field is valid only if it is blank.
        if (h == null)
            return StringUtils.isTextEmpty(this);

        this.setText(h);
        // Reset after setText, whose watcher has just raised the flag, so the normalized text is
        // not parsed again.
        this.textChanged = false;
        this.notifyChanged();
        return true;
    }

    public boolean validate(boolean focus, boolean required) {
        if (!validateHour()) {
            this.setError(context.getString(StringRes.error_invalid));
            if (focus)
                this.requestFocus();
            return false;
        } else if (this.isValidHour()) {
            if (required) {
                this.setError(context.getString(StringRes.error_required));
                if (focus)
                    this.requestFocus();
                return false;
            } else {
                this.setError(null);
                return true;
            }
        } else {
            this.setError(null);
            return true;
        }
    }

    public boolean isValidHour() {
        // Checks only whether the text is empty.
        return StringUtils.isTextEmpty(this);
    }

    public void setOnChangedListener(AppHelper.ViewReadyListener changeListener) {
        this.changeListener = changeListener;
    }
}
