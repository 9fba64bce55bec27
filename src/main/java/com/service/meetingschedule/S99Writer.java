package com.service.meetingschedule;

import android.app.Activity;

import com.service.pdf.PdfFormFiller;

import java.util.Locale;

/**
 * Names the S-99 form fields: one text field per talk number (1 to 194) and year slot (0 to 5, in
 * the order of the s99_Years fields), named "Talk<number>_<slot+1>". A chosen PDF that lacks the
 * year fields or the talk fields is an invalid form; the user is then offered to report it.
 */
public class S99Writer {
    private static final int MAX_TALK = 194, YEARS = 6;
    private final boolean invalid;

    public S99Writer(Activity activity, PdfFormFiller pdfForm) {
        boolean missing = !pdfForm.hasField(getFieldName(0, 1)) || !pdfForm.hasField(getFieldName(YEARS - 1, MAX_TALK));
        for (CharSequence year : activity.getResources().getTextArray(R.array.s99_Years))
            missing = missing || !pdfForm.hasField(year.toString());
        invalid = missing;
        if (invalid)
            pdfForm.promptErrorReport();
    }

    public boolean isInvalid() {
        return invalid;
    }

    public String getFieldName(int yearIndex, int talkNumber) {
        return String.format(Locale.US, "Talk%d_%d", talkNumber, yearIndex + 1);
    }
}
