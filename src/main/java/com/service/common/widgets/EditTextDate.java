/*
 * Edits a date as typed text together with a DateValue holding the parsed result, plus a button
 * that opens a date picker and clears the date on a long press. The textChanged flag links the
 * text and the value: the watcher raises it on each edit, and validateDateInput reparses the text
 * only while it is set. Valid input is written back through updateText, which formats the text,
 * resets the flag and notifies the change listener. Focus loss, the keyboard action, the picker
 * button and validate all run that check first, and invalid text is replaced by an empty date.
 * State moves through a Bundle via DateValue, with an optional key prefix.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.preferences.LanguagePreference;

import util.ErrorReporter;
import util.StringUtils;

import app.resources.ActivityLayoutRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.StringRes;
import app.resources.StyleableRes;

public class EditTextDate extends RelativeLayout {
    private EditText textField;
    private DateValue date;
    private ImageButton dateButton;
    private AppHelper.ViewReadyListener changeListener = null;
    private Context context;
    private boolean textChanged;
    private int viewId;

    public EditTextDate(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ActivityLayoutRes.edit_text_date, this, true);

        this.textField = (EditText) this.findViewById(IdRes.date_text);
        this.dateButton = (ImageButton) this.findViewById(IdRes.date_button);

        // Without the inflated text field the constructor stops here, leaving the listeners,
        // context and initial empty date unset; getBaseline allows for this case.
        if (this.textField == null)
            return;

        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, StyleableRes.EditField);
            String hint = arr.getString(StyleableRes.EditField_hint);
            this.textField.setHint(hint);
            arr.recycle();
        }

        this.textField.addTextChangedListener(new TextWatcher() {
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

        // Leaving the field drops unparsable text. Entering a field that holds a date selects its
        // day part, so typing replaces only the day.
        this.textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!validateDateInput())
                        clearDate();
                } else if (!isDateEmpty()){
                    selectDayPart();
                }
            }
        });

        this.textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning true for invalid input consumes the editor action, so the keyboard
                // action does not proceed with a bad date.
                return !validateDateInput();
            }
        });

        // context must be set before clearDate, because updateText formats the date through it.
        this.context = context;
        this.viewId = this.getId();
        this.clearDate();

        this.dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending typed text is checked first, so the picker opens on the current date
                // when it is valid and on today otherwise.
                if (!validateDateInput())
                    clearDate();
                CommonUtils.showDatePicker(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker's month is zero-based, matching the 0 to 11 range that
                        // validateDateInput accepts.
                        date = new DateValue(year, month, day);
                        updateText();
                    }
                }, getDateOrToday());
            }
        });

        this.dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Clearing and then focusing leaves an empty field ready for typing; returning
                // true consumes the long press.
                clearDate();
                textField.requestFocus();
                return true;
            }
        });
    }

    private DateValue getDateOrToday() {
        return isDateEmpty() ? CommonUtils.today() : this.date;
    }

    private void notifyChanged(){
        // Every change clears any shown error before the listener runs.
        this.setError(null);
        if ( this.changeListener != null )
            this.changeListener.onValueChanged(this);
    }

    private void updateText() {
        this.textField.setText(this.date.format(this.context));
        // Reset after setText, whose watcher has just raised the flag, so the formatted text is
        // not parsed again.
        this.textChanged = false;
        this.notifyChanged();
    }

    private void selectDayPart() {
        try {
            char[] dateFormat = LanguagePreference.getDateFormatOrder(context);
            // si hemos encontrado los 3 parametros de la fecha
            if ( dateFormat.length == 3) {
                String[] dateParts = textField.getText().toString().split("/");
                if ( dateParts.length == 3) {
                    // Example: with order m, d, y and text 12/25/2020, the parts are 12, 25 and
                    // 2020. The loop skips 12 and its slash (startSection 3), stops at index 1 and
                    // selects characters 3 to 5.
                    int index = 0;
                    int startSection = 0;
                    // buscar en que posición se encuentra el dia y obtener la posición inicial de ese dia
                    while ( index < 3) {
                        if ( dateFormat[index] == 'd' )
                            break;
                        else
                            startSection += (dateParts[index].length() + 1);
                        index++;
                    }
                    // index reaches 3 only when the order holds no d, and then nothing is
                    // selected.
                    if ( index < 3)
                        textField.setSelection(startSection, (startSection + dateParts[index].length()));
                }
            }
        } catch (Exception ex) {
            // A failure is reported rather than thrown, and the selection stays as it was.
            ErrorReporter.report(ex, context);
        }
    }

    private boolean validateDateInput() {
        // Text not edited since the last updateText already matches date.
        if ( !this.textChanged)
            return true;

        DateValue d = new DateValue(textField.getText().toString(), this.context);

        boolean isChanged = !d.sameAs(this.date);
        // The parsed value replaces date even when it fails the checks below; callers that get
        // false then clear it.
        date = d;
        // An empty parse is valid only for blank text. Blank text that replaced a date is
        // rewritten so the listener hears of the change.
        if (date.isEmpty()) {
            boolean isBlank = StringUtils.isTextEmpty(textField);
            if (isBlank && isChanged)
                updateText();
            return isBlank;
        }

        if ( date.day >= 1
                && date.day <= 31
                && date.month >= 0
                && date.month <= 11
                && date.year >= 0
                && date.year <= 9999 ) {
            // The text is reformatted and the listener told only when the value differs from the
            // previous date.
            if ( isChanged)
                updateText();
            return true;
        }

        return false;
    }

    public void clearDate() {
        this.date = new DateValue();
        this.updateText();
    }

    public DateValue getValidDate() {
        // Returns either a date that passed validateDateInput or an empty one.
        if (!this.validateDateInput())
            this.clearDate();
        return this.date;
    }

    public void saveState(Bundle outState) {
        saveState(outState, "");
    }

    public void saveState(Bundle outState, String prefix) {
        // Writes the date under the prefix; restoreState with the same prefix reads it back.
        this.date.saveTo(outState, prefix);
    }

    @Override
    public int getBaseline() {
        // Falls back to the bottom edge when the early constructor return left no text field.
        if (textField == null)
            return getTop() + getHeight();
        return textField.getBaseline();
    }

    public boolean validate(boolean focus, boolean required) {
        // Invalid text is checked first, then emptiness, which fails only when required is true.
        if (!validateDateInput()) {
            this.setError(context.getString(StringRes.error_invalid));
            if (focus)
                this.requestFocus();
            return false;
        } else if (isDateEmpty()) {
            if (!required) {
                this.setError(null);
                return true;
            } else {
                this.setError(context.getString(StringRes.error_required));
                if (focus)
                    this.requestFocus();
                return false;
            }
        } else {
            this.setError(null);
            return true;
        }
    }

    public boolean isDateEmpty() {
        // null counts as empty too.
        return ( this.date == null || this.date.isEmpty() );
    }

    public void setDate(Bundle bundle) {
        // Uses the empty prefix, pairing with saveState(Bundle).
        restoreState(bundle, "");
    }

    public void setDate(DateValue date) {
        this.date = date;
        this.updateText();
    }

    public void setDate(Long date){
        this.date = new DateValue(date);
        this.updateText();
    }

    public void setDate(String date) {
        // setText raises textChanged, so the check that follows parses the string and, when it is
        // valid, replaces it with the formatted date.
        this.textField.setText(date);
        this.validateDateInput();
    }

    public void setEnabled(boolean value) {
        this.textField.setEnabled(value);
        this.dateButton.setEnabled(value);
        // The icon drawable is rebuilt to match the enabled state, not only the button's enabled
        // flag.
        this.dateButton.setImageDrawable(AppHelper.getIconDrawable(this.context, DrawableRes.ic_field_button, value));
    }

    public void setError(CharSequence error) {
        this.textField.setError(error);
    }

    public void setOnChangedListener(AppHelper.ViewReadyListener changeListener) {
        this.changeListener = changeListener;
    }

    public void focusDay() {
        this.selectDayPart();
        this.requestFocus();
    }

    public String toString() {
        // Returns the displayed text, which may be input that has not yet been validated.
        return this.textField.getText().toString();
    }

    public void restoreState(Bundle bundle, String prefix) {
        this.date = new DateValue(bundle, prefix);
        this.updateText();
    }

    public void setToday() {
        this.date = CommonUtils.today();
        this.updateText();
    }
}
