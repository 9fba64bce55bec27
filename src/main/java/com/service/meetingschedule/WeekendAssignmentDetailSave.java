/*
 * Provides the Android screen that creates, edits, deletes and shares one weekend public-talk
 * assignment. It runs in one of two modes, fixed at start by whether the intent carries a nonzero
 * "idCongregation". In local mode it edits the chairman, speaker, symposium speaker, reader,
 * prayer person, song and talk. In congregation mode it edits a speaker sent to another
 * congregation. Each autocomplete field keeps a row id in a field of the activity; suggestion
 * converters, text validators and picker results (request codes 1 to 6) all write that id. Saving
 * runs validateForm, whose confirmation dialogs re-enter it with one check switched off, then
 * checkConflicts, saveRecord and returnResult. Static builders turn a bundle of the form's values
 * into share, invitation and reminder texts, sent by email, SMS, a chat app or a general share.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.database.ListCache;
import app.database.DrawerAdapter;
import app.database.CursorListAdapter;
import com.service.common.AppHelper;
import com.service.common.HtmlBuilder;
import com.service.common.CommonUtils.DateValue;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import app.export.ExportHelper;
import androidx.core.view.MenuItemCompat;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity holds the form's state in plain fields rather than a view model. Every id field
 * uses 0 to mean "nothing chosen". Widgets that belong only to the other mode's layout are never
 * looked up, so they stay null, and code that touches them checks isCongregationMode first.
 */
public class WeekendAssignmentDetailSave extends AppCompatActivity {

    /**
     * Static, so one value is shared by every instance of this screen. Each perform*Option method
     * clears it to null. It is written to and read from the saved instance state under the key
     * "Email".
     */
    private static String pendingEmail;
    private EditTextAutoComplete talkField;
    private EditTextAutoComplete congregationField;
    private EditTextAutoComplete studentField;
    private EditTextAutoComplete chairmanField;
    private EditText songField;
    private EditTextAutoComplete readerField;
    private TextView readerCaption;
    private EditTextAutoComplete prayerField;
    private CheckBox confirmedCheck;
    private EditTextDate dateField;
    private TextView talkNumberText;
    /**
     * Row id of the chosen talk, or 0 if none. It is set by the talk suggestion converter, the
     * validator, the picker result (request 3) and bundle loads, and cleared by the filter and
     * fixText when the text no longer matches.
     */
    private long talkId;
    /**
     * Talk number shown in the caption or the number label. 0 means there is no number; the
     * outlines menu item (id 7) needs a value above 0.
     */
    private int talkNumber;
    /**
     * Chosen speaker's row id. It drives the symposium visibility, the chairman clash check, the
     * speaker picker arguments and the prayer default through applyCongregation.
     */
    private long studentId;
    private long congregationId;
    private long chairmanId;
    private long readerId;
    private long prayerId;
    /**
     * Set once in onCreate from hasCongregation(extras). It chooses the layout, the title, which
     * fields are set up and which branch most methods take.
     */
    private boolean isCongregationMode = false;
    private TextView specialWeeksText;
    private Context context;
    private TextView prayerCaption;
    private CheckBox prayerCheck;
    private TextView talkCaption;
    /**
     * True when recordId is negative after reading the extras. This means no "_id" was passed,
     * because recordId starts at -1.
     */
    private boolean isNewRecord = false;
    /**
     * -1 for a new record until saveRecord inserts it; after that it holds the new row id, which
     * returnResult hands back under "_id".
     */
    private long recordId = -1;
    /**
     * Created lazily by getDatabase and shared by all adapter filter queries and the congregation
     * picker. releaseDatabase closes it and sets it back to null in onDestroy.
     */
    private MeetingScheduleQueries databaseHelper;
    /**
     * 0 unless the week row for the chosen date is a blocked week. updatePrayerFields sets it, and
     * validateForm uses values 1 and 5 to clear fields before saving.
     */
    private int weekType = 0;
    /**
     * The intent extras, or an empty bundle when there were none, so it is never null after
     * onCreate. updatePrayerFields also writes a forced "Prayer" value into it.
     */
    private Bundle extras;
    private MeetingNavigator.ProfileFlags profile;
    private EditTextAutoComplete symposiumField;
    private ListCache listHelper;
    private EditText notesField;
    private long symposiumId;
    /**
     * Congregation id of the chosen speaker, as last applied by applyCongregation. A change
     * between zero and nonzero can flip the prayer checkbox. The speaker validator passes it to
     * queryStudentsByName to narrow its name lookup.
     */
    private long selectedCongregationId;
    private View chairmanRow;
    private View songRow;
    private View prayerRow;

    private void shareTalkDetails(ExportHelper.ExportCallback callback) {

        // Builds the summary from collectBundle, so it reflects the current, unsaved form values
        // rather than the stored row. The resulting document is handed straight to the chosen send
        // or share callback.
        Bundle item = collectBundle();
        DateValue date = new DateValue(item);

        HtmlBuilder outText = new HtmlBuilder(context);

        // A title, then the formatted date. The chairman line is added only when a name is
        // present.
        outText.appendTitle(2131755699);
        outText.appendItemFormatted(2131755186, date.format(context));

        String chairmanName = item.getString("ChairmanName");
        if (!StringUtils.isEmpty(chairmanName))
            outText.appendItemFormatted(2131755599, chairmanName);

        outText.appendTitle(2131755739);

        String talkTitle = item.getString("Title");
        if (!StringUtils.isEmpty(talkTitle))
            outText.appendItem(talkTitle);

        // The talk number line appears only for a nonzero number. getInt returns 0 when the key is
        // absent.
        if (item.getInt("Number") != 0)
            outText.appendLabeledItem(getString(2131755294), String.valueOf(item.getInt("Number")));

        // collectBundle stores "Song" only when it is nonzero, so an empty or zero song field
        // reads back as 0 here and the line is skipped.
        int song = item.getInt("Song");
        if (song != 0)
            outText.appendItemFormatted(2131755770, String.valueOf(song));

        String speakerName = item.getString("StudentName");
        String congregationSpeaker = item.getString("SymposiumName");

        // The speaker section heading appears only if the speaker or the symposium name has text,
        // so an empty assignment produces no empty heading.
        if (outText.hasAnyText(speakerName, congregationSpeaker)) {
            outText.appendTitle(2131755551);
            if (!StringUtils.isEmpty(speakerName)) {
                outText.appendItem(speakerName);

                String congregation = item.getString("Congregation");
                if (!StringUtils.isEmpty(congregation))
                    outText.appendItemFormatted(2131755611, congregation);

                // The prayer flag picks between the same two strings that checkConflicts uses as
                // its positive (2131755360) and negative (2131755287) button labels. A flag of 0
                // picks the negative one.
                outText.appendItemFormatted(2131755480, getString(item.getInt("Prayer") == 0 ? 2131755287 : 2131755360));
            }

            if (!StringUtils.isEmpty(congregationSpeaker))
                outText.appendItemFormatted(2131755566, congregationSpeaker);
        }

        String readerName = item.getString("ReaderName");
        String prayerName = item.getString("PrayerName_C");

        // The reader and prayer section follows the same rule: a heading only when at least one of
        // the two names is non-empty.
        if (outText.hasAnyText(readerName, prayerName)) {
            outText.appendTitle(2131755569);
            if (!StringUtils.isEmpty(readerName))
                outText.appendItemFormatted(2131755490, readerName);
            if (!StringUtils.isEmpty(prayerName))
                outText.appendItemFormatted(2131755478, prayerName);
        }

        outText.appendMessageSection(item.getString("Notes"));
        // The share subject reuses the title resource, formatted with the same date as the body.
        outText.share(callback,
                StringUtils.formatRes(this, 2131755699, date.format(this)));
    }

    private void updatePrayerCheck() {
        // Applies only in local mode, where prayerCheck exists. The box ends up checked exactly
        // when the speaker has no congregation. For example, selectedCongregationId 0 checks it
        // and 7 unchecks it.
        if (!isCongregationMode) {
            prayerCheck.setChecked(isZeroId(selectedCongregationId));
        }
    }

    private boolean saveRecord() {
        // Opens its own query helper for the write instead of the shared lazily created one. The
        // finally block closes it on every path.
        MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);

        try {
            db.useFixedRequestCode();

            // In congregation mode there is no song field or prayer checkbox, so both values are
            // stored as 0.
            int song = 0;
            int prayer = 0;

            if (!isCongregationMode) {
                song = AppHelper.getIntValue(songField);
                prayer = AppHelper.checkBoxToInt(prayerCheck);
            }

            // getValidDate supplies the date that goes into the stored values. validateForm has
            // already checked the date by the time this runs.
            DateValue date = dateField.getValidDate();
            ContentValues cv = db.buildMeetingValues(
                    date,
                    talkId,
                    talkField.getText().toString(),
                    studentId,
                    studentField.getText().toString(),
                    symposiumId,
                    AppHelper.checkBoxToInt(confirmedCheck),
                    prayer,
                    chairmanId,
                    song,
                    congregationId,
                    readerId,
                    prayerId,
                    notesField.getText().toString()
            );

            // The insert result is kept in recordId so returnResult can report the new id. A -1
            // result, a false update or any exception falls through to the save-error report and a
            // false return.
            if (isNewRecord) {
                recordId = db.insertPublicTalkAssignment(cv);
                if (recordId != -1)
                    return true;
            } else {
                if (db.updatePublicTalkAssignment(recordId, cv))
                    return true;
            }

        } catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
        } finally {
            db.closeHelper();
        }

        ErrorReporter.reportSaveError(this);
        return false;
    }

    private boolean saveFromBundle(Bundle item) {
        // Runs only from the conflict dialog in checkConflicts. Here item is the other assignment
        // already stored on the chosen date. The method moves this form's talk, speaker,
        // symposium, confirmed, prayer, song and congregation values into that row. It then writes
        // the other row's values into this record, using the date this screen was opened with
        // (from extras) and keeping this form's chairman, reader, prayer person and notes. The net
        // effect is that the two rows swap their talk content.
        MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);

        try {
            db.useFixedRequestCode();

            ContentValues cv = db.buildPublicTalkValues(
                    talkId,
                    talkField.getText().toString(),
                    studentId,
                    studentField.getText().toString(),
                    symposiumId,
                    AppHelper.checkBoxToInt(confirmedCheck),
                    AppHelper.checkBoxToInt(prayerCheck),
                    AppHelper.getIntValue(songField),
                    congregationId
            );

            // The second update is attempted only when the first succeeded. Either failure, or an
            // exception, ends in the save-error report and false.
            if (db.updatePublicTalkAssignment(item.getLong("_id"), cv)) {
                DateValue date = new DateValue(extras);

                cv = db.buildMeetingValues(
                        date,
                        item.getLong("idTalk"),
                        item.getString("Title"),
                        item.getLong("idStudent"),
                        item.getString("StudentName"),
                        item.getLong("idSymposium"),
                        item.getInt("Confirmed"),
                        item.getInt("Prayer"),
                        chairmanId,
                        item.getInt("Song"),
                        item.getLong("idCongregation"),
                        readerId,
                        prayerId,
                        notesField.getText().toString()
                );

                if (db.updatePublicTalkAssignment(recordId, cv))
                    return true;
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
        } finally {
            db.closeHelper();
        }

        ErrorReporter.reportSaveError(this);
        return false;
    }

    // Save Record
    private void save() {
        // Starts with all three optional checks enabled. Each confirmation dialog in validateForm
        // re-runs it with the check the user just accepted switched off, so the second pass goes
        // past that prompt.
        validateForm(true, true, true);
    }

    private void validateForm(final boolean checkDate, final boolean checkSymposium, final boolean checkSpecialWeek) {
        // valid is threaded through every field check as the running result. A failing field
        // clears it, but the later checks still run, so each field can show its own error in a
        // single pass.
        boolean valid = dateField.validate(true, true);

        // In congregation mode the speaker and the congregation must each match a stored row,
        // judged by both id and text. The talk needs id and text only once the assignment is
        // confirmed; before that, only validateRowId is applied.
        if (isCongregationMode) {
            studentField.validateNow();
            if (!studentField.validateRowIdAndText(valid, studentId))
                valid = false;

            congregationField.validateNow();
            if (!congregationField.validateRowIdAndText(valid, congregationId))
                valid = false;

            talkField.validateNow();
            if (confirmedCheck.isChecked()) {
                if (!talkField.validateRowIdAndText(valid, talkId))
                    valid = false;
            } else {
                if (!talkField.validateRowId(valid, talkId))
                    valid = false;
            }

        } else {
            // validateNow runs the field's validator first, which refreshes the id fields from the
            // typed text before they are checked.
            studentField.validateNow();
            talkField.validateNow();

            // In local mode the speaker and talk are checked only for a confirmed assignment. An
            // unconfirmed one can be saved with these left open.
            if (confirmedCheck.isChecked()) {
                if (studentField.validateInput(valid)) {
                    // The speaker text passed its check but matched no stored person (studentId
                    // 0). The user is asked to confirm, and OK re-enters with checkSymposium
                    // false, so a free-text speaker is accepted on the second pass. This pass
                    // still ends as invalid.
                    if (valid && studentId == 0 && checkSymposium) {
                        AppHelper.showMessageDialog(this, getString(2131755149), StringUtils.joinLines(getString(2131755712), getString(2131755180)),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        validateForm(checkDate, false, checkSpecialWeek);
                                    }
                                });
                        studentField.requestFocus();
                        valid = false;
                    }
                } else {
                    valid = false;
                }

                if (!talkField.validateInput(valid)) {
                    valid = false;
                }
            }

            chairmanField.validateNow();

            if (chairmanField.validateRowIdAndText(valid, chairmanId)) {
                // Rejects using the same person as speaker and chairman. The studentId != 0 test
                // stops two empty fields from counting as a clash. For example, studentId 12 and
                // chairmanId 12 give an error, while 0 and 0 do not.
                if (valid && (studentId != 0 && studentId == chairmanId)) {
                    ErrorReporter.showToast(context, 2131755752);
                    chairmanField.setError(context.getString(2131755071));
                    chairmanField.requestFocus();
                    valid = false;
                } else {
                    chairmanField.setError(null);
                }
            } else
                valid = false;

            symposiumField.validateNow();
            if (!symposiumField.validateRowIdAndText(valid, symposiumId))
                valid = false;

            readerField.validateNow();
            if (!readerField.validateRowIdAndText(valid, readerId))
                valid = false;

            prayerField.validateNow();
            if (!prayerField.validateRowIdAndText(valid, prayerId))
                valid = false;

            // These are clears, not checks, and they run even when the form is invalid. For week
            // type 5 the chairman, talk, speaker and reader are emptied before saving. For type 1
            // only the reader is emptied. The ids and texts are cleared together so the stored
            // values stay consistent.
            switch (weekType) {
                case 5:
                    chairmanId = 0;
                    chairmanField.clearText();
                    talkId = 0;
                    talkField.clearText();
                    studentId = 0;
                    studentField.clearText();
                    readerId = 0;
                    readerField.clearText();
                    break;
                case 1:
                    readerId = 0;
                    readerField.clearText();
                    break;
            }
        }

        // A date that is not a weekend day always fails this pass. The warning dialog's callback
        // re-enters with checkDate false, so the user can keep a weekday on purpose.
        if (checkDate && valid && (!dateField.getValidDate().isWeekendDay())) {
            if (ScheduleActivity.showMidweekWarningAlt(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    validateForm(false, checkSymposium, checkSpecialWeek);
                }
            }))
                dateField.focusDay();

            dateField.focusDay();
            valid = false;
        }

        // Only in congregation mode. specialWeeksText is visible when updatePrayerFields found a
        // blocked week type. Accepting the dialog re-enters with checkSpecialWeek false.
        if (checkSpecialWeek && valid && isCongregationMode) {
            if (specialWeeksText.getVisibility() == View.VISIBLE) {
                AppHelper.showMessageDialog(this, getString(2131755149), StringUtils.joinWithSection(StringUtils.formatWithArg(this, getString(2131755743), specialWeeksText.getText().toString()), getString(2131755180)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                validateForm(checkDate, checkSymposium, false);
                            }
                        });
                dateField.focusDay();
                valid = false;
            }
        }

        // Congregation mode saves directly. Local mode first needs checkConflicts to find no other
        // assignment on the date; when it finds one, it has already shown its own message or swap
        // dialog and returns false.
        if (valid) {
            if (isCongregationMode || checkConflicts()) {
                if (saveRecord())
                    returnResult();
            }
        }
    }

    private void loadFromBundle(Bundle bundle) {
        // Reads the same keys that onSaveInstanceState and collectBundle write. It is used both
        // for an existing record's extras and for restored state.
        studentId = bundle.getLong("idStudent");
        studentField.setText(bundle.getString("StudentName"));

        talkId = bundle.getLong("idTalk");
        talkNumber = bundle.getInt("Number");
        setTalkText(bundle.getString("Title"));

        // Runs after talkNumber is set, so the caption or number label shows the loaded number.
        updateTalkNumberText();

        if (isCongregationMode) {
            congregationId = bundle.getLong("idCongregation");
            congregationField.setText(bundle.getString("Congregation"));
        } else {
            symposiumId = bundle.getLong("idSymposium");
            symposiumField.setText(bundle.getString("SymposiumName"));

            // Runs after symposiumId and studentId are loaded, because the symposium field's
            // visibility depends on both. notify is false so the loaded prayer value is not
            // overwritten by the congregation rule.
            loadSymposiumInfo(false);
            chairmanId = bundle.getLong("idChairman");
            chairmanField.setText(bundle.getString("ChairmanName"));
            readerId = bundle.getLong("idReader");
            readerField.setText(bundle.getString("ReaderName"));
            prayerId = bundle.getLong("idPrayerC");
            prayerField.setText(bundle.getString("PrayerName_C"));
        }

        dateField.setDate(bundle);
    }

    private void setupChairmanField() {
        // Chairman suggestions come from the shared students adapter and list cache. As with the
        // other person fields, the id is tracked in chairmanId, not read back from the view.
        CursorListAdapter adapter = MeetingScheduleListFragment.createStudentsAdapter(context, listHelper);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                // Picking a suggestion stores its row id as a side effect of converting it to
                // text, so chairmanId is set before the field shows the name.
                chairmanId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });

        // Filter Query
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint means the text was cleared, so the id is reset and no
                // suggestions are offered.
                if (constraint == null) {
                    chairmanId = 0;
                    return null;
                }

                // -430 is the chairman option code; buildSearchArgs maps it to the
                // "ChairmanFrequency" and "idChairman" columns for the query.
                return getDatabase().searchStudentsByName(constraint, -430, chairmanSearchArgs());
            }
        });

        chairmanField.setAdapter(adapter);

        chairmanField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // Typed text is accepted only if a person of that name is found under the
                // "Chairman" filter. fixText leaves the text as typed, so the invalid name stays
                // visible while the id is 0.
                chairmanId = lookupId(text, "Chairman");
                return (chairmanId != 0);
            }
        });

        chairmanField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 4 routes the picker's result to the chairman case in
                // onActivityResult.
                openSearchFor(chairmanSearchArgs(), 4);
            }
        });

        // With no chairman chosen this opens the student list under the "Chairman" filter;
        // otherwise it opens that person's details, with result code 4 in both cases.
        chairmanField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (chairmanId == 0)
                    MeetingNavigator.startStudentDetailSaveForStatus(WeekendAssignmentDetailSave.this, 3, "Chairman", 4);
                else {
                    Bundle item = MeetingNavigator.loadBundleByIdM(chairmanId, context);
                    if (item != null) {
                        MeetingNavigator.startStudentDetailActivity(WeekendAssignmentDetailSave.this,
                                chairmanId,
                                item.getString("FullName"),
                                item.getInt("Favorite"),
                                4);
                    }
                }

                // Returns false, so the long click is not reported as consumed.
                return false;
            }
        });

    }

    private void setupCongregationField() {
        // The adapter starts with no cursor; suggestions come only from the filter query as the
        // user types.
        SimpleCursorAdapter adapter = GeneralPreference.GetAdapterCongregation(null, this);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                // Picking a congregation suggestion records its row id before the name is shown.
                congregationId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndex("Name"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    congregationId = 0;
                    return null;
                }
                return getDatabase().searchCongregations(constraint.toString());
            }
        });
        congregationField.setAdapter(adapter);

        congregationField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Invalid text clears the congregation id.
                congregationId = 0;
                return null;
            }

            @Override
            public boolean isValid(CharSequence text) {

                MeetingScheduleQueries db = new MeetingScheduleQueries(context, true);
                try {
                    db.useFixedRequestCode();

                    // Looks the typed text up by name in "congregation". An unknown name of at
                    // least 3 characters brings up a prompt whose OK creates the congregation from
                    // the text. For example, "Ab" gives no prompt, while an unknown "Abc" does.
                    // The id still reads 0 here, so the field is invalid until the create
                    // succeeds.
                    congregationId = db.readLongByName("congregation", text.toString());
                    if (congregationId == 0 && (!StringUtils.isEmptyText(text) & text.length() >= 3)) {
                        final String value = congregationField.getText().toString();
                        (new android.app.AlertDialog.Builder(context)).setTitle(text)
                                .setIcon(AppHelper.getAppIcon(context))
                                .setMessage(2131755613)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        createCongregation(value);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                } finally {
                    db.closeHelper();
                }

                return (congregationId != 0);
            }
        });

        congregationField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a list dialog rather than a separate activity; see showCongregationPicker.
                showCongregationPicker();
            }
        });

        congregationField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Does nothing until a congregation is chosen. A congregation whose "Favorite" is
                // 1 is passed to the speaker list by id, and any other is passed by its typed
                // name.
                if (congregationId != 0) {
                    Activity activity = WeekendAssignmentDetailSave.this;
                    Intent i = new Intent(activity, SpeakerListActivity.class);
                    i.putExtra("idOption", congregationId);

                    if (isCongregationFavorite())
                        i.putExtra("idCongregation", congregationId);
                    else
                        i.putExtra("Congregation", congregationField.getText().toString());

                    activity.startActivity(i);
                }

                return false;
            }
        });
    }

    private void setupPrayerField() {

        // Same pattern as the chairman field, with option -250, the "Prayers" filter and request
        // code 6.
        CursorListAdapter adapter = MeetingScheduleListFragment.createStudentsAdapter(context, listHelper);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                prayerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });

        // Filter Query
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    prayerId = 0;
                    return null;
                }
                return getDatabase().searchStudentsByName(constraint, -250, prayerSearchArgs());
            }
        });

        prayerField.setAdapter(adapter);

        prayerField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // The prayer person must match a stored name under the "Prayers" filter; otherwise
                // prayerId becomes 0 and the field is invalid.
                prayerId = lookupId(text, "Prayers");
                return (prayerId != 0);
            }
        });

        prayerField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchFor(prayerSearchArgs(), 6);
            }
        });

        prayerField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With nobody chosen, this opens the person editor under the "Prayers" filter.
                // Otherwise it opens the chosen person's details. Both paths use request code 6.
                if (prayerId == 0)
                    MeetingNavigator.startStudentDetailSaveForStatus(WeekendAssignmentDetailSave.this, 3, "Prayers", 6);
                else {
                    Bundle item = MeetingNavigator.loadBundleByIdM(prayerId, context);
                    if (item != null) {
                        MeetingNavigator.startStudentDetailActivity(WeekendAssignmentDetailSave.this,
                                prayerId,
                                item.getString("FullName"),
                                item.getInt("Favorite"),
                                6);
                    }
                }

                return false;
            }
        });
    }

    private void setupReaderField() {
        // Same pattern again, with option -440, the "ReaderW" filter and request code 5.
        CursorListAdapter adapter = MeetingScheduleListFragment.createStudentsAdapter(context, listHelper);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                readerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });

        // Filter Query
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    readerId = 0;
                    return null;
                }

                return getDatabase().searchStudentsByName(constraint, -440, readerSearchArgs());
            }
        });

        readerField.setAdapter(adapter);

        readerField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // The reader must match a stored name under "ReaderW".
                readerId = lookupId(text, "ReaderW");
                return (readerId != 0);
            }
        });

        readerField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openReaderPicker builds the same readerSearchArgs bundle that the filter query
                // uses, then starts the selection list with code 5.
                openReaderPicker(5);
            }
        });

        readerField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (readerId == 0)
                    MeetingNavigator.startStudentDetailSaveForStatus(WeekendAssignmentDetailSave.this, 3, "ReaderW", 5);
                else {
                    Bundle item = MeetingNavigator.loadBundleByIdM(readerId, context);
                    if (item != null) {
                        MeetingNavigator.startStudentDetailActivity(WeekendAssignmentDetailSave.this,
                                readerId,
                                item.getString("FullName"),
                                item.getInt("Favorite"),
                                5);
                    }
                }

                return false;
            }
        });
    }

    private boolean checkConflicts() {
        try {
            // Looks up an assignment by the chosen date and this record's id. A non-null result is
            // treated as a clash.
            final Bundle item = MeetingNavigator.loadBundleByCodeAndId(dateField.getValidDate(), recordId, this);
            if (item != null) {
                // A new record cannot take an occupied date. The date field is marked and a
                // message is shown, but nothing is saved.
                if (isNewRecord) {
                    dateField.setError(context.getString(2131755071));
                    dateField.requestFocus();
                    ErrorReporter.showMessage(context, 2131755618);
                } else {
                    // Show confirmation
                    StringBuilder message = new StringBuilder();
                    // For an existing record, the message lists the other row's speaker and talk,
                    // with the number in parentheses when it is nonzero, for example " • Title
                    // (12)". The user is then asked whether to swap.
                    message.append(getString(2131755618));

                    String students = item.getString("StudentName");
                    if (!StringUtils.isEmpty(students)) {
                        message.append("\n").append(" • ").append(students);
                    }

                    String talkTitle = item.getString("Title");
                    if (!StringUtils.isEmpty(talkTitle)) {
                        message.append("\n").append(" • ").append(talkTitle);

                        int number = item.getInt("Number");
                        if (number != 0) {
                            message.append(" (").append(number).append(")");
                        }
                    }
                    message.append("\n").append(getString(2131755619));

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setIcon(AppHelper.getSecondaryIcon(context))
                            .setTitle(2131755552)
                            .setMessage(message.toString())
                            .setCancelable(false)
                            .setPositiveButton(2131755360, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Accepting swaps the contents through saveFromBundle and
                                    // closes the screen only if both updates succeeded.
                                    if (saveFromBundle(item))
                                        returnResult();
                                }
                            })
                            .setNegativeButton(2131755287, null)
                            .show();
                }

                // Whenever a clash is found it returns false, so validateForm does not save. If
                // the lookup throws, the exception is reported and the method falls through to
                // true, so the save goes ahead.
                return false;
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
        }
        return true;
    }

    private void setupStudentField() {
        // In congregation mode the adapter lists visiting speakers; otherwise it lists the local
        // speaker list type. It is built for the current date.
        CursorListAdapter adapter = createAdapter(isCongregationMode ? SpeakerListActivity.ListType.visiting : SpeakerListActivity.ListType.speaker);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                // Besides the id, picking a speaker in local mode applies their symposium flag and
                // congregation. This can reveal the symposium field and flip the prayer default.
                studentId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

                if (!isCongregationMode)
                    updateCongregation(
                            cursor.getInt(cursor.getColumnIndex("Symposium")),
                            cursor.getLong(cursor.getColumnIndex("idCongregation"))
                    );

                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });

        // Filter Query
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // Clearing the text resets the speaker and refreshes the congregation-dependent
                // fields with notify true.
                if (constraint == null) {
                    studentId = 0;
                    loadSymposiumInfoNotify();
                    return null;
                }

                // Congregation-mode suggestions take the chosen date and talk into account; local
                // mode uses the weekly students query.
                if (isCongregationMode)
                    return getDatabase().getStudentsWithAssignmentHistory("FullName", constraint.toString(), dateField.getValidDate(), talkId);
                else
                    return getDatabase().queryStudentsWeek("FullName", constraint.toString(), -2, 0, 2, false, false);

            }
        });

        studentField.setAdapter(adapter);

        studentField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Invalid text drops the speaker id and re-applies the symposium and congregation
                // state for "no speaker", but keeps the text.
                studentId = 0;
                loadSymposiumInfoNotify();
                return invalidText;
            }

            @Override
            public boolean isValid(CharSequence text) {
                boolean result = true;
                MeetingScheduleQueries db = new MeetingScheduleQueries(context, true);
                Cursor cursor = null;
                try {
                    db.useFixedRequestCode();

                    // The name is looked up together with selectedCongregationId. Only the first
                    // row of the cursor is used.
                    cursor = db.queryStudentsByName(text.toString(), selectedCongregationId);

                    Bundle item = AppHelper.cursorToBundle(cursor);
                    if (item == null) {
                        studentId = 0;
                        loadSymposiumInfoNotify();
                    } else {
                        studentId = item.getLong("_id");

                        if (!isCongregationMode)
                            updateCongregation(item.getInt("Symposium"), item.getLong("idCongregation"));
                    }
                } catch (Exception ex) {
                    // A query failure is reported as a warning and treated like an unknown name,
                    // giving an id of 0 and an invalid field. The cursor and helper are still
                    // closed in finally.
                    ErrorReporter.reportWarning(ex, context);
                    studentId = 0;
                } finally {
                    if (cursor != null)
                        cursor.close();

                    db.closeHelper();
                }

                if (studentId == 0)
                    result = false;

                return result;

            }
        });

        studentField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentPicker(1);
            }
        });

        studentField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no speaker chosen, the speaker list opens; otherwise the speaker's details
                // open. Both return through request code 1.
                if (studentId == 0)
                    MeetingNavigator.startSpeakerListNone(WeekendAssignmentDetailSave.this, 0, 1);
                else {
                    Bundle item = MeetingNavigator.loadBundleByIdK(studentId, context);
                    if (item != null) {
                        MeetingNavigator.startSpeakerDetail(WeekendAssignmentDetailSave.this,
                                studentId,
                                item.getString("FullName"),
                                item.getInt("Favorite"),
                                1);
                    }
                }

                return false;
            }
        });

    }

    private void returnResult() {
        // The caller gets RESULT_OK and the record id. After an insert, this is the id assigned by
        // saveRecord.
        Intent intent = new Intent();
        intent.putExtra("_id", recordId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void setupSymposiumField() {
        // Symposium suggestions use the symposium list type but are filtered by the same weekly
        // students query as local-mode speakers.
        CursorListAdapter adapter = createAdapter(SpeakerListActivity.ListType.symposium);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                symposiumId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });

        // Filter Query
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    symposiumId = 0;
                    return null;
                }

                return getDatabase().queryStudentsWeek("FullName", constraint.toString(), -2, 0, 2, false, false);

            }
        });

        symposiumField.setAdapter(adapter);

        symposiumField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }

            @Override
            public boolean isValid(CharSequence text) {
                boolean result = true;
                MeetingScheduleQueries db = new MeetingScheduleQueries(context, true);
                try {
                    db.useFixedRequestCode();

                    // The id comes from countStudentsByName with the typed text; 0 makes the field
                    // invalid. fixText keeps the text unchanged.
                    symposiumId = db.countStudentsByName(text.toString(), true);
                } finally {
                    db.closeHelper();
                }

                if (symposiumId == 0)
                    result = false;

                return result;

            }
        });

        symposiumField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSymposiumPicker(2);
            }
        });

        symposiumField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a chosen symposium speaker, a new speaker detail of the symposium type
                // is opened; otherwise the chosen speaker's details open. Both use request code 2.
                if (symposiumId == 0)
                    MeetingNavigator.startSpeakerDetailWithType(WeekendAssignmentDetailSave.this, SpeakerListActivity.ListType.symposium, 0, 2);
                else {
                    Bundle item = MeetingNavigator.loadBundleByIdK(symposiumId, context);
                    if (item != null) {
                        MeetingNavigator.startSpeakerDetail(WeekendAssignmentDetailSave.this,
                                symposiumId,
                                item.getString("FullName"),
                                item.getInt("Favorite"),
                                2);
                    }
                }

                return false;
            }
        });

    }

    // Returns a bundle with all the data of this activity
    private Bundle collectBundle() {
        // Uses the key names that loadFromBundle reads, plus Song, Prayer, Confirmed, Notes and
        // the date. This lets the same bundle feed the share, reminder and message builders.
        Bundle item = new Bundle();

        item.putLong("idStudent", studentId);
        item.putString("StudentName", studentField.getText().toString());
        item.putLong("idTalk", talkId);
        item.putInt("Number", talkNumber);
        item.putString("Title", talkField.getText().toString());

        if (isCongregationMode) {
            item.putLong("idCongregation", congregationId);
            item.putString("Congregation", congregationField.getText().toString());
        } else {
            item.putLong("idSymposium", symposiumId);
            item.putString("SymposiumName", symposiumField.getText().toString());
            item.putLong("idChairman", chairmanId);
            item.putString("ChairmanName", chairmanField.getText().toString());
            item.putLong("idReader", readerId);
            item.putString("ReaderName", readerField.getText().toString());
            item.putLong("idPrayerC", prayerId);
            item.putString("PrayerName_C", prayerField.getText().toString());

            // Song is stored only when nonzero, so readers get 0 from getInt when the field is
            // empty.
            int song = AppHelper.getIntValue(songField);
            if (song != 0)
                item.putInt("Song", song);

            item.putInt("Prayer", AppHelper.checkBoxToInt(prayerCheck));
        }

        // getValidDate's value writes its own date keys into the bundle.
        dateField.getValidDate().saveToBundle(item);

        item.putInt("Confirmed", AppHelper.checkBoxToInt(confirmedCheck));
        item.putString("Notes", notesField.getText().toString());

        return item;
    }

    // Local Methods
    private Bundle buildSearchBundle(int option, EditTextAutoComplete field) {
        // Adds the field's hint and the current speaker name to the common search arguments.
        // Passing studentId as the last-id value lets the selection list know the chosen speaker.
        Bundle bundle = buildSearchArgs(dateField.getValidDate(), option, recordId, studentId);
        bundle.putString("Hint", (String) field.getHint());
        bundle.putString("StudentName", studentField.getText().toString());

        return bundle;
    }

    private void loadSymposiumInfo(boolean notify) {
        // Only in local mode. It reads the speaker's stored symposium flag and congregation. With
        // no speaker, or no row for the id, both default to 0.
        if (!isCongregationMode) {

            int symposium = 0;
            long idCongregation = 0;

            if (!isZeroId(studentId)) {
                Bundle item = MeetingNavigator.loadBundleByIdK(studentId, context);
                if (item != null) {
                    symposium = item.getInt("Symposium");
                    idCongregation = item.getLong("idCongregation");
                }
            }

            // Hands the values to applyCongregation, which decides the symposium visibility and,
            // when notify is true, the prayer default.
            applyCongregation(notify, symposium, idCongregation);

        }
    }

    private void updateCongregation(int symposium, long idCongregation) {
        // Called when a speaker is picked or validated, so notify is true and a change in
        // congregation can update the prayer checkbox.
        applyCongregation(true, symposium, idCongregation);
    }

    // Build list search bundle
    public static Bundle buildSearchArgs(DateValue date, int option, long id, long idLast) {
        // Public and static, so other screens can build the same arguments. Only the three person
        // options -250, -430 and -440 get Frequency and IdLast column names; any other option gets
        // neither.
        Bundle bundle = new Bundle();
        bundle.putInt("Option", option);

        switch (option) {

            case -250:
                bundle.putString("Frequency", "PrayersFrequency");
                bundle.putString("IdLast", "idPrayerC");
                break;

            case -430:
                bundle.putString("Frequency", "ChairmanFrequency");
                bundle.putString("IdLast", "idChairman");
                break;

            case -440:
                bundle.putString("Frequency", "ReaderWFrequency");
                bundle.putString("IdLast", "idReader");
                break;
        }

        // The date is added only when set. "_id" is added only for a positive id, so a new
        // record's -1 is left out. For example, option -430 with id -1 gives Option, Frequency
        // "ChairmanFrequency", IdLast "idChairman" and idStudent, but no _id.
        if (!date.isEmpty())
            date.saveToBundle(bundle);
        if (id > 0)
            bundle.putLong("_id", id);

        bundle.putLong("idStudent", idLast);

        return bundle;
    }

    private void applyCongregation(boolean notify, int symposium, long idCongregation) {

        boolean updatePrayer = false;

        // Only a change between zero and nonzero may update the prayer checkbox. For example, 0 to
        // 7 updates it when notify is true, while 7 to 9 leaves it untouched.
        if (selectedCongregationId != idCongregation) {
            // Detect change in congregation
            if (isZeroId(selectedCongregationId) != isZeroId(idCongregation)) {
                updatePrayer = notify;
            }
            selectedCongregationId = idCongregation;
        }

        // The symposium field is shown when a symposium speaker is already set, or when the chosen
        // speaker's Symposium flag is 1. Otherwise it is hidden with GONE.
        boolean show = symposiumId != 0 || (studentId != 0 && symposium == 1);

        if (updatePrayer)
            updatePrayerCheck();

        // Student Symposium Field
        symposiumField.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private Bundle chairmanSearchArgs() {
        return buildSearchBundle(-430, chairmanField);
    }

    private void updateTalkNumberText() {
        String text;

        // Congregation mode writes the number into its own label, which is empty for 0. Local mode
        // folds the number into the talk caption and resets the caption to the plain resource for
        // 0.
        if (isCongregationMode) {
            if (talkNumber == 0) {
                talkNumberText.setText("");
            } else {
                text = StringUtils.formatRes(this, 2131755739, String.valueOf(talkNumber));
                talkNumberText.setText(text);
            }
        } else {
            if (talkNumber == 0) {
                talkCaption.setText(2131755739);
            } else {
                text = StringUtils.formatRes(this, 2131755739, String.valueOf(talkNumber));
                talkCaption.setText(text);
            }
        }
    }

    private Bundle prayerSearchArgs() {
        return buildSearchBundle(-250, prayerField);
    }

    private Bundle readerSearchArgs() {
        return buildSearchBundle(-440, readerField);
    }

    private MeetingScheduleQueries getDatabase() {
        // Opened on first use and reused by every filter query, so typing does not open a new
        // helper for each keystroke.
        if (databaseHelper == null) {
            databaseHelper = new MeetingScheduleQueries(this, true);
            databaseHelper.useFixedRequestCode();
        }

        return databaseHelper;
    }

    private static HtmlBuilder buildTalkText(Context context, Bundle bundle) {
        // Builds the invitation text from predefined texts and the bundle. It starts with a
        // greeting to the speaker, then gives different bodies for congregation and local
        // assignments, then a closing and an optional signature.
        DateValue date = new DateValue(bundle);

        HtmlBuilder message = new HtmlBuilder(context);

        message.appendRaw(PredefinedTextsPreference.getPredefinedText01(context))
                .appendRaw(" ")
                .appendRaw(bundle.getString("StudentName"))
                .appendRaw(context.getString(2131755606))
                .appendLineBreak()
                .appendLineBreak();

        // For a congregation assignment, the date and congregation come before the talk. For a
        // local one, the talk comes before the date. Each branch uses its own predefined lead-in
        // text.
        if (hasCongregation(bundle)) {
            message
                    .appendRaw(PredefinedTextsPreference.getPredefinedText17(context))
                    .appendLineBreak();
            message.appendItemFormatted(2131755186, date.format(context));
            message.appendItemFormatted(2131755616, bundle.getString("Congregation"));

            if (!StringUtils.isEmpty(formatTitleNumber(bundle)))
                message.appendLabeledItem(context.getString(2131755784), formatTitleNumber(bundle));
        } else {
            message
                    .appendRaw(PredefinedTextsPreference.getPredefinedText18(context))
                    .appendLineBreak();

            if (!StringUtils.isEmpty(formatTitleNumber(bundle)))
                message.appendLabeledItem(context.getString(2131755784), formatTitleNumber(bundle));
            message.appendItemFormatted(2131755186, date.format(context));
        }

        message.appendLineBreak();

        message.appendRaw(PredefinedTextsPreference.getPredefinedText13(context));

        // The signature block is added only when a responsible name is set in the local
        // congregation preferences.
        String responsibleName = LocalCongregationPreference.getResponsibleName(context);
        if (!StringUtils.isEmpty(responsibleName)) {
            message.appendLineBreak();
            message
                    .appendRaw(PredefinedTextsPreference.getPredefinedText14(context))
                    .appendRaw(context.getString(2131755606));

            message.appendLineBreak();
            message.appendRaw(responsibleName);
        }

        return message;
    }

    private static HtmlBuilder buildReminderText(Context context, Bundle item) {
        // Builds the reminder text in the same shape as buildTalkText but with its own lead-in,
        // and always puts the talk before the date.
        DateValue date = new DateValue(item);

        HtmlBuilder message = new HtmlBuilder(context);
        message
                .appendRaw(PredefinedTextsPreference.getPredefinedText01(context))
                .appendRaw(" ")
                .appendRaw(item.getString("StudentName"))
                .appendRaw(context.getString(2131755606))
                .appendLineBreak()
                .appendLineBreak();

        message
                .appendRaw(PredefinedTextsPreference.getPredefinedText19(context))
                .appendLineBreak();


        if (!StringUtils.isEmpty(formatTitleNumber(item)))
            message.appendLabeledItem(context.getString(2131755784), formatTitleNumber(item));

        message.appendItemFormatted(2131755186, date.format(context));

        if (hasCongregation(item)) {
            message.appendItemFormatted(2131755616, item.getString("Congregation"));
        } else {
            // For a local assignment, the meeting details are added only when fetchStudentRowId
            // finds a nonzero row for the speaker. They are the invitation text for the date, then
            // either the meeting-id preference or, if that is empty, the congregation address.
            if (MeetingNavigator.fetchStudentRowId(item.getLong("idStudent"), context) != 0) {
                String invitation = InvitationListActivity.getInvitationText(context, date);
                if (!StringUtils.isEmpty(invitation)) {
                    message.appendItemFormatted(2131755700, invitation);
                }

                String zoomId = LocalCongregationPreference.getZoomId(context);
                if (!StringUtils.isEmpty(zoomId)) {
                    message.appendItem(context.getString(2131755795));
                    // Newlines in the meeting-id preference are turned into HTML line breaks,
                    // because the builder produces HTML.
                    message.appendRaw(zoomId.replace("\n", "<br></br>"));
                    message.appendLineBreak();
                } else {
                    String address = LocalCongregationPreference.getCongregationAddress(context);
                    if (!StringUtils.isEmpty(address)) {
                        message.appendItemFormatted(2131755167, address);
                    }
                }
            }

            // The chairman line is part of the local branch only.
            String chairman = item.getString("ChairmanName");
            if (!StringUtils.isEmpty(chairman)) {
                message.appendItemFormatted(2131755599, chairman);
            }
        }

        message.appendLineBreak();
        message.appendRaw(PredefinedTextsPreference.getPredefinedText20(context));

        message.appendLineBreak();
        message.appendLineBreak();
        message.appendRaw(PredefinedTextsPreference.getPredefinedText13(context));

        String responsibleName = LocalCongregationPreference.getResponsibleName(context);
        if (!StringUtils.isEmpty(responsibleName)) {
            message.appendLineBreak();
            message
                    .appendRaw(PredefinedTextsPreference.getPredefinedText14(context))
                    .appendRaw(context.getString(2131755606));

            message.appendLineBreak();
            message.appendRaw(responsibleName);
        }
        return message;
    }

    private static HtmlBuilder buildShareText(Context context, Bundle item) {
        // Builds the shared summary from a bundle. A bundle with a congregation gets the
        // outgoing-speaker layout, and any other gets the same local layout that shareTalkDetails
        // builds.
        DateValue date = new DateValue(item);

        String speaker = item.getString("StudentName");
        HtmlBuilder text = new HtmlBuilder(context);

        if (hasCongregation(item)) {
            text.appendTitle(2131755552);

            text.appendItemFormatted(2131755616, item.getString("Congregation"));
            text.appendItemFormatted(2131755186, date.format(context));

            text.appendTitle(2131755551);
            text.appendItem(speaker);

            String titleNumber = formatTitleNumber(item);
            if (!StringUtils.isEmpty(titleNumber))
                text.appendLabeledItem(context.getString(2131755739), titleNumber);

        } else {
            text.appendTitle(2131755699);
            text.appendItemFormatted(2131755186, date.format(context));

            String chairmanName = item.getString("ChairmanName");
            if (!StringUtils.isEmpty(chairmanName))
                text.appendItemFormatted(2131755599, chairmanName);

            text.appendTitle(2131755739);

            String talkTitle = item.getString("Title");
            if (!StringUtils.isEmpty(talkTitle))
                text.appendItem(talkTitle);

            if (item.getInt("Number") != 0)
                text.appendLabeledItem(context.getString(2131755294), String.valueOf(item.getInt("Number")));

            int song = item.getInt("Song");
            if (song != 0)
                text.appendItemFormatted(2131755770, String.valueOf(song));

            if (!StringUtils.isEmpty(speaker)) {
                text.appendTitle(2131755551);
                text.appendItem(speaker);

                String congregation = item.getString("Congregation");
                if (!StringUtils.isEmpty(congregation))
                    text.appendItemFormatted(2131755611, congregation);

                text.appendItemFormatted(2131755480, context.getString(item.getInt("Prayer") == 0 ? 2131755287 : 2131755360));
            }

            String congregationSpeaker = item.getString("SymposiumName");
            if (!StringUtils.isEmpty(congregationSpeaker))
                text.appendItemFormatted(2131755566, congregationSpeaker);
        }

        text.appendMessageSection(item.getString("Notes"));

        return text;
    }

    private long lookupId(CharSequence text, String filter) {
        // Resolves typed text to a person id under the given filter; 0 means no match.
        return MeetingNavigator.countByName(this, text, filter);
    }

    @SuppressLint("Range")
    private static List<DrawerAdapter.DrawerItem> buildContactOptions(Activity activity, Bundle item, int titleRes) {
        // The first entry is always a header from titleRes. Email becomes type 1, mobile phone
        // type 2, and the chat app type 3 (only when installed, with the number as its tag). The
        // general share, type 4, is always last. With no contact data the list is the header plus
        // share, size 2, and the choosers then run share without asking.
        List<DrawerAdapter.DrawerItem> contactOptions = new ArrayList<>();

        MeetingScheduleQueries db = new MeetingScheduleQueries(activity, true);
        Cursor cursor = null;
        try {
            db.useFixedRequestCode();

            String email = "";
            String mobilePhone = "";

            cursor = db.queryStudentsWithCongregation(item.getLong("idStudent"));
            if (cursor != null && cursor.moveToFirst()) {
                email = cursor.getString(cursor.getColumnIndex("Email"));
                mobilePhone = cursor.getString(cursor.getColumnIndex("PhoneMobile"));

                // Also fills the bundle's "Congregation" name from the speaker's row when the
                // bundle has no congregation id, so the caller's bundle is changed.
                if (item.getLong("idCongregation") == 0)
                    item.putString("Congregation", cursor.getString(
                            cursor.getColumnIndex("Congregation")));
            }

            contactOptions.add(new DrawerAdapter.DrawerItem(activity.getString(titleRes)));

            if (!StringUtils.isEmpty(email)) {
                contactOptions.add(new DrawerAdapter.DrawerItem(1, email));
            }

            if (!StringUtils.isEmpty(mobilePhone)) {
                contactOptions.add(new DrawerAdapter.DrawerItem(2, mobilePhone));

                if (AppHelper.isWhatsAppInstalled(activity)) {
                    DrawerAdapter.DrawerItem option = new DrawerAdapter.DrawerItem(3, StringUtils.getStringRes(activity, 2131755013));
                    option.setTag(mobilePhone);
                    contactOptions.add(option);
                }
            }

            contactOptions.add(new DrawerAdapter.DrawerItem(4, activity.getString(2131755268)));

        } catch (Exception ex) {
            ErrorReporter.reportException(ex, activity);
        } catch (Error er) {
            ErrorReporter.reportError(er, activity);
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeHelper();
        }

        return contactOptions;
    }

    private static String formatTitleNumber(Bundle item) {

        // Appends the number in parentheses, for example "Title" and 12 give "Title (12)". A
        // missing or empty title is returned unchanged, which makes callers skip the talk line.
        String title = item.getString("Title");

        if (!StringUtils.isEmpty(title) && item.getInt("Number") != 0)
            title = title.concat(" (").concat(String.valueOf(item.getInt("Number"))).concat(")");

        return title;
    }

    private boolean isCongregationFavorite() {
        // True only when the congregation row exists and its "Favorite" is 1.
        Bundle item = MeetingNavigator.loadCongregationBundle(congregationId, this);
        return item != null && item.getInt("Favorite") == 1;
    }

    private boolean isZeroId(long idStudent) {
        return idStudent == 0;
    }

    private static boolean hasCongregation(Bundle item) {
        // Decides the screen's mode in onCreate and the branch in every text builder.
        return item.getLong("idCongregation") != 0;
    }

    private void onPrayerChecked(CompoundButton button, boolean isChecked) {
        // A checked prayer box disables the separate prayer person field and its caption.
        prayerField.setEnabled(!isChecked);
        prayerCaption.setEnabled(!isChecked);
    }

    private void onDateChanged(View view) {
        // Any date change re-reads the week type, which can show or hide rows and force the prayer
        // value.
        updatePrayerFields();
    }

    private static void onShareOptionChosen(Activity activity,
                                            Bundle item,
                                            List options,
                                            DialogInterface dialogInterface,
                                            int i) {

        // options holds DrawerItem objects built by buildContactOptions, and i is the tapped row,
        // so index 0 is the header.
        DrawerAdapter.DrawerItem option = (DrawerAdapter.DrawerItem) options.get(i);
        performShareOption(activity, item, option);
    }

    private void showMessageOptions() {
        // Uses the unsaved form values, not the stored row.
        showMessageChooser(this, collectBundle());
    }

    private static void showMessageChooser(final Activity activity, final Bundle item) {
        // Prepare select dialog
        final List<DrawerAdapter.DrawerItem> options = buildContactOptions(activity, item, 2131755607);

        // A size of 2 means only the header and the general share option exist, so it runs that
        // option without asking.
        if (options.size() == 2) {
            performMessageOption(activity, item, options.get(1));
        } else {
            DrawerAdapter adapter = new DrawerAdapter(activity, options);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setIcon(AppHelper.getAccentIcon(activity, R.drawable.ic_comment_check_outline));
            builder.setTitle(2131755739);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performMessageOption(activity, item, options.get(which));
                }
            });
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private static void performMessageOption(Activity activity, Bundle item, DrawerAdapter.DrawerItem option) {
        // Each choice starts by clearing the shared pendingEmail. Type 1 emails the address, 2
        // sends an SMS, 3 opens the chat app with the tagged number, and 4 uses the general share.
        pendingEmail = null;

        switch (option.getType()) {
            case 1:
                shareTalkText(activity, item, ExportHelper.ExportCallback.Send, option.getValue());
                break;
            case 2:
                ErrorReporter.sendSms(activity,
                        option.getValue(),
                        buildTalkText(activity, item).toPlainText());
                break;
            case 3:
                AppHelper.openWhatsAppChat(activity,
                        (String) option.getTag(),
                        buildTalkText(activity, item).toTextWithStars());
                break;
            case 4:
                shareTalkText(activity, item, ExportHelper.ExportCallback.Share);
                break;
        }
    }

    private void showCongregationPicker() {
        // The list is the congregation cursor from the shared helper. Nothing is shown when that
        // cursor is null.
        Cursor cursor = getDatabase().getCongregationCursor();
        if (cursor != null) {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setTitle(2131755727)
                    .setIcon(AppHelper.getAppIcon(this))
                    .setAdapter(GeneralPreference.GetAdapterCongregation(cursor, this), new DialogInterface.OnClickListener() {
                        @SuppressLint("Range")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped row index is the cursor position, which supplies the
                            // chosen id and name.
                            cursor.moveToPosition(which);
                            congregationId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                            congregationField.setText(cursor.getString(cursor.getColumnIndex("Name")));

                            cursor.close();
                        }
                    })
                    .setNegativeButton(2131755255, null)
                    .setNeutralButton(2131755226, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The neutral button creates a congregation with an empty starting
                            // name.
                            createCongregation("");
                        }
                    }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            cursor.close();
                        }
                    });
        }
    }

    private void openSearchFor(Bundle bundle, int target) {
        // The selection list's result returns to onActivityResult under the given request code.
        MeetingNavigator.startStudentSelectToOther(this, bundle, target);
    }

    private void openTalkPicker(int target) {
        Intent i = new Intent(context, PublicTalkListActivity.class);
        i.putExtra("ForSelection", true);
        i.putExtra("SelectToAssign", true);

        // The speaker is passed to the talk list only when one is chosen and either the screen is
        // in congregation mode or the speaker has a congregation.
        if (!isZeroId(studentId) && (selectedCongregationId != 0 || isCongregationMode)) {
            i.putExtra("idStudent", studentId);
            i.putExtra("StudentName", studentField.getText().toString());
        }

        startActivityForResult(i, target);
    }

    private void openReaderPicker(int target) {
        Bundle bundle = readerSearchArgs();
        MeetingNavigator.startStudentSelectToOther(this, bundle, target);
    }

    private void showReminder() {
        // Like showMessageOptions, this works from the current form values; onCreate also calls it
        // when the intent asks for a reminder.
        showReminderChooser(this, collectBundle());
    }

    private static void showReminderChooser(final Activity activity, final Bundle item) {
        // Prepare select dialog
        final List<DrawerAdapter.DrawerItem> options = buildContactOptions(activity, item, 2131755749);

        // Same shortcut as the other choosers: with only the header and the share entry, the share
        // runs directly.
        if (options.size() == 2) {
            performReminderOption(activity, item, options.get(1));
        } else {
            DrawerAdapter adapter = new DrawerAdapter(activity, options);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setIcon(AppHelper.getAccentIcon(activity, R.drawable.ic_message_alert_outline));
            builder.setTitle(2131755739);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performReminderOption(activity, item, options.get(which));
                }
            });
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private static void performReminderOption(Activity activity, Bundle item, DrawerAdapter.DrawerItem option) {
        // Same option types as performMessageOption, but using the reminder text and subject.
        pendingEmail = null;

        switch (option.getType()) {
            case 1:
                shareMessageText(activity, item, ExportHelper.ExportCallback.Send, option.getValue());
                break;
            case 2:
                ErrorReporter.sendSms(activity,
                        option.getValue(),
                        buildReminderText(activity, item).toPlainText());
                break;
            case 3:
                AppHelper.openWhatsAppChat(activity,
                        (String) option.getTag(),
                        buildReminderText(activity, item).toTextWithStars());
                break;
            case 4:
                shareMessageText(activity, item, ExportHelper.ExportCallback.Share);
                break;
        }
    }

    /**
     * Public and static, so other screens can share a stored assignment's bundle. Unlike the
     * message and reminder choosers, its dialog can be cancelled by tapping outside.
     */
    public static void showShareChooser(final Activity activity, final Bundle item) {
        // Prepare select dialog
        final List<DrawerAdapter.DrawerItem> options = buildContactOptions(activity, item, 2131755268);

        if (options.size() == 2) {
            performShareOption(activity, item, options.get(1));
        } else {
            DrawerAdapter adapter = new DrawerAdapter(activity, options);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setIcon(AppHelper.getAccentIcon(activity, R.drawable.com_ic_share_variant_white_32dp));
            builder.setTitle(2131755739);
            builder.setAdapter(adapter, (dialogInterface, i) ->
                    onShareOptionChosen(activity, item, options, dialogInterface, i));
            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void releaseDatabase() {
        // Setting the field to null lets getDatabase open a fresh helper if it is used again.
        if (databaseHelper != null) {
            databaseHelper.closeHelper();
            databaseHelper = null;
        }
    }

    private static void performShareOption(Activity activity, Bundle item, DrawerAdapter.DrawerItem option) {
        // Same option types, using buildShareText.
        pendingEmail = null;

        switch (option.getType()) {
            case 1:
                shareUsingCongregationText(activity, item, ExportHelper.ExportCallback.Send, option.getValue());
                break;
            case 2:
                ErrorReporter.sendSms(activity,
                        option.getValue(),
                        buildShareText(activity, item).toPlainText());
                break;
            case 3:
                AppHelper.openWhatsAppChat(activity,
                        (String) option.getTag(),
                        buildShareText(activity, item).toTextWithStars());
                break;
            case 4:
                shareUsingCongregationText(activity, item, ExportHelper.ExportCallback.Share);
                break;
        }
    }

    private boolean removeCurrentRecord() {
        // Deletes with its own helper. A failure is reported and returns false, so the screen
        // stays open.
        MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);

        try {
            db.useFixedRequestCode();
            return db.removePublicTalk(recordId);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
            return false;
        } finally {
            db.closeHelper();
        }

    }

    private void openStudentPicker(int target) {
        // Passes the chosen talk so the speaker list can relate to it. "IdItem" is 2 in
        // congregation mode, with the date when set, and 0 otherwise.
        Intent i = new Intent(context, SpeakerListActivity.class);
        i.putExtra("ForSelection", true);
        if (talkId != 0) {
            i.putExtra("idTalk", talkId);
            i.putExtra("Number", talkNumber);
        }

        if (isCongregationMode) {
            i.putExtra("IdItem", 2);
            if (!dateField.isDateEmpty())
                dateField.getValidDate().saveToIntent(i);
        } else
            i.putExtra("IdItem", 0);

        startActivityForResult(i, target);
    }

    private void confirmDelete() {
        AppHelper.showRequiredDialog(this, getString(2131755552),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a successful delete the caller gets RESULT_OK with no id.
                        if (removeCurrentRecord())
                            finishOk();
                    }
                });
    }

    private void openSymposiumPicker(int target) {
        // Symposium selection uses "IdItem" 30 with congregation id 0, and passes the current
        // speaker and, when set, the date.
        Intent i = new Intent(context, SpeakerListActivity.class);
        i.putExtra("ForSelection", true);
        i.putExtra("IdItem", 30);
        i.putExtra("idCongregation", 0);
        i.putExtra("idStudent", studentId);
        i.putExtra("StudentName", studentField.getText().toString());
        if (!dateField.isDateEmpty()) {
            dateField.getValidDate().saveToIntent(i);
        }
        startActivityForResult(i, target);
    }

    private void updatePrayerFields() {
        // weekType stays 0 for an empty date, a week with no row, or a row that isBlockedWeek does
        // not accept. So only blocked weeks change the form.
        weekType = 0;

        if (!dateField.isDateEmpty()) {
            Bundle item = MeetingNavigator.loadBundleByCode(dateField.getValidDate(), this);
            if (item != null) {
                weekType = item.getInt("WeekType");
                if (!MeetingScheduleQueries.isBlockedWeek(weekType, new DateValue(item)))
                    weekType = 0;
            }
        }

        if (!isCongregationMode) {
            boolean showChairman = true;
            boolean showSong = true;
            boolean showStudent = true;
            boolean showPrayerRow = true;

            // Type 1 forces the prayer box on. Types 3 to 6 force it off and hide the chairman,
            // speaker, prayer box and confirmed box. Of those, only type 5 keeps the song and
            // prayer rows. Each forced value is also written into extras.
            switch (weekType) {
                case 1:
                    prayerCheck.setChecked(true);
                    extras.putInt("Prayer", 1);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    showSong = (weekType == 5);
                    showPrayerRow = (weekType == 5);
                    prayerCheck.setChecked(false);
                    extras.putInt("Prayer", 0);
                    showChairman = false;
                    showStudent = false;
                    break;
            }

            chairmanRow.setVisibility((showChairman) ? View.VISIBLE : View.GONE);
            songRow.setVisibility((showSong) ? View.VISIBLE : View.GONE);
            studentField.setVisibility((showStudent) ? View.VISIBLE : View.GONE);
            prayerCheck.setVisibility((showStudent) ? View.VISIBLE : View.GONE);
            confirmedCheck.setVisibility((showStudent) ? View.VISIBLE : View.GONE);

            // Any nonzero week type disables the reader field and caption.
            readerCaption.setEnabled(weekType == 0);
            readerField.setEnabled(weekType == 0);
            prayerRow.setVisibility((showPrayerRow) ? View.VISIBLE : View.GONE);
        }

        // The special week label is shown only for a nonzero week type; validateForm's
        // special-week prompt depends on that visibility.
        specialWeeksText.setText(MeetingSpecialWeekFragment.weekTypeName(this, weekType));
        specialWeeksText.setVisibility((weekType == 0) ? View.GONE : View.VISIBLE);
    }

    private void createCongregation(final String value) {
        View congregationView = GeneralPreference.ViewCongregation(this);
        // New congregations default to favourite.
        CheckBox chkFavorite = congregationView.findViewById(R.id.chkFavorite);
        chkFavorite.setChecked(true);

        AppHelper.showGroupEditor(value, -2, this, getString(2131755611), congregationView, new AppHelper.GroupCreateListener() {

            @Override
            public long onNewGroup(String name, View groupEditorView) {
                CheckBox chkFavorite = groupEditorView.findViewById(R.id.chkFavorite);
                MeetingScheduleQueries db = new MeetingScheduleQueries(WeekendAssignmentDetailSave.this, false);
                try {
                    db.useFixedRequestCode();
                    // The dialog's entered name is saved through saveStudentWithPending. The
                    // returned id and the name fill the congregation field, so the form's
                    // validation then passes.
                    congregationId = MeetingNavigator.saveStudentWithPending(name, AppHelper.checkBoxToInt(chkFavorite), db);
                    congregationField.setText(name);

                    return congregationId;
                } finally {
                    db.closeHelper();
                }
            }
        });

    }

    private void cancelAndFinish() {
        // Leaves without saving; the caller gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private static void shareTalkText(Activity activity, Bundle item, ExportHelper.ExportCallback callback, final String... recipient) {
        // recipient is optional: the email option passes one address and the general share passes
        // none.
        buildTalkText(activity, item).share(callback,
            StringUtils.formatRes(activity, 2131755610, activity.getString(2131755739)),
            recipient);
    }

    private void finishOk() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private static void shareMessageText(Activity activity, Bundle item, ExportHelper.ExportCallback callback, final String... recipient) {
        buildReminderText(activity, item).share(callback,
            StringUtils.formatRes(activity, 2131755750, activity.getString(2131755739)),
            recipient);
    }

    private void setMenuIcon(MenuItem menuItem, int iconRes) {
        // From API 26 a tint list can be set on the menu item. Older versions get a pre-tinted
        // drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuItem.setIcon(iconRes);
            menuItem.setIconTintList(ContextCompat.getColorStateList(this, R.color.com_icon_gray));
        } else {
            menuItem.setIcon(AppHelper.getTintedIcon(this, iconRes, R.color.com_icon_gray));
        }

        // 1 is the show-as-action if-room flag.
        MenuItemCompat.setShowAsAction(menuItem, 1);
    }

    private static void shareUsingCongregationText(Activity activity, Bundle item, ExportHelper.ExportCallback callback, final String... recipient) {
        DateValue date = new DateValue(item);
        // The subject is the title resource formatted with the assignment's date.
        buildShareText(activity, item).share(callback,
            StringUtils.formatRes(activity, 2131755739, date.format(activity)),
            recipient);
    }

    // Set Text Value Using Number
    private void setTalkText(String value) {
        // Shows the title, or the number when there is no title, or nothing. For example, an empty
        // title with number 35 shows "35".
        if (!StringUtils.isEmpty(value))
            talkField.setText(value);
        else if (talkNumber == 0)
            talkField.setText("");
        else
            talkField.setText(String.valueOf(talkNumber));
    }

    @Override
    protected void onActivityResult(int target, int resultCode, Intent data) {
        super.onActivityResult(target, resultCode, data);

        // Only OK results that carry extras are used. Request codes: 1 speaker, 2 symposium
        // speaker, 3 talk, 4 chairman, 5 reader, 6 prayer person.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null)
                return;

            Bundle item = data.getExtras();
            if (item == null)
                return;

            EditTextAutoComplete field;

            switch (target) {
                case 1:
                    studentId = item.getLong("_id");
                    studentField.setText(item.getString("FullName"));
                    // Speaker and talk return early because each needs extra updates: the
                    // congregation state and the talk number label.
                    loadSymposiumInfoNotify();
                    return;
                case 2:
                    symposiumId = item.getLong("_id");
                    field = symposiumField;
                    break;
                case 3:
                    talkId = item.getLong("_id");
                    talkNumber = item.getInt("Number");
                    setTalkText(item.getString("Title"));
                    updateTalkNumberText();
                    return;
                case 4:
                    chairmanId = item.getLong("_id");
                    field = chairmanField;
                    break;
                case 5:
                    readerId = item.getLong("_id");
                    field = readerField;
                    break;
                case 6:
                    prayerId = item.getLong("_id");
                    field = prayerField;
                    break;
                default:
                    return;
            }

            // The person cases share this line, with field set by the case that matched.
            field.setText(item.getString("FullName"));
        }
    }

    private void loadSymposiumInfoNotify() {
        loadSymposiumInfo(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate and replaced by an empty bundle when absent, so
        // later getLong and getInt calls return defaults.
        extras = getIntent().getExtras();

        if (extras == null)
            extras = new Bundle();

        super.onCreate(savedInstanceState);

        // The mode is fixed here, so the layout, the title and every setup step below follow from
        // it.
        isCongregationMode = hasCongregation(extras);

        AppHelper.setTitleWithLocale(this, isCongregationMode ? 2131755552 : getResources().getBoolean(R.bool.com_isLarge) ? 2131755702 : 2131755571);

        setContentView(isCongregationMode ? R.layout.speaker_assignment_out_activity_save : R.layout.weekend_assignment_activity_save);

        context = this;

        profile = new MeetingNavigator.ProfileFlags(this);

        // Get Forms
        talkField = findViewById(R.id.txtTalk);
        studentField = findViewById(R.id.txtStudent);
        confirmedCheck = findViewById(R.id.chkConfirmed);
        dateField = findViewById(R.id.txtDate);
        specialWeeksText = findViewById(R.id.txtSpecialWeeks);

        if (isCongregationMode) {
            congregationField = findViewById(R.id.txtCongregation);
            talkNumberText = findViewById(R.id.txtTalkNumber);
        } else {
            // Normal Mode Specific
            chairmanRow = findViewById(R.id.tableRowChairman);
            chairmanField = findViewById(R.id.txtChairman);
            songRow = findViewById(R.id.tableRowSong);
            songField = findViewById(R.id.txtSong);
            talkCaption = findViewById(R.id.viewTalkCaption);

            symposiumField = findViewById(R.id.txtSymposium);
            readerField = findViewById(R.id.txtReader);
            readerCaption = findViewById(R.id.txtReaderCaption);
            prayerField = findViewById(R.id.txtPrayer_C);
            prayerCaption = findViewById(R.id.txtPrayerCaption);
            prayerCheck = findViewById(R.id.chkPrayer);
            prayerRow = findViewById(R.id.tableRowPrayer);

            StringUtils.applyCaptionStyles(this,
                    R.id.txtDateCaption,
                    R.id.txtSongCaption,
                    R.id.txtChairmanCaption);

            StringUtils.applyCaptionStyle(this, prayerCaption);
            StringUtils.applyCaptionStyle(this, readerCaption);

            // The prayer box's listener is attached before any value is set, so loading a checked
            // value also disables the prayer person field.
            prayerCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onPrayerChecked(buttonView, isChecked));
            // Without the profile's cbeEnabled flag, two info views are hidden.
            if (!profile.cbeEnabled) {
                findViewById(R.id.viewWatchtowerCaption).setVisibility(View.GONE);
                findViewById(R.id.viewWatchtowerInfo).setVisibility(View.GONE);
            }
        }

        notesField = findViewById(R.id.TxtNotes);
        // Listening for date changes keeps the week type rows in step with the chosen date.
        dateField.setOnChangedListener((view) -> onDateChanged(view));

        // Assigned values
        if (extras.containsKey("_id"))
            recordId = extras.getLong("_id");

        // After this, isNewRecord decides insert versus update, whether delete is shown, and how
        // conflicts are handled.
        isNewRecord = (recordId < 0);

        // Fields are filled from the intent only on a fresh start. After recreation,
        // onRestoreInstanceState reloads them from saved state instead.
        if (savedInstanceState == null) {
            if (isNewRecord) {
                // A new record may arrive with some values filled in; each is applied only when
                // its id key is present.
                if (extras.containsKey("idTalk")) {
                    talkId = extras.getLong("idTalk");
                    talkNumber = extras.getInt("Number");
                    setTalkText(extras.getString("Title"));
                    updateTalkNumberText();
                }
                if (extras.containsKey("idStudent")) {
                    studentId = extras.getLong("idStudent");
                    studentField.setText(extras.getString("StudentName"));
                }

                if (isCongregationMode) {
                    congregationId = extras.getLong("idCongregation", -1);
                    congregationField.setText(extras.getString("Congregation"));
                } else {
                    if (extras.containsKey("idChairman")) {
                        chairmanId = extras.getLong("idChairman");
                        chairmanField.setText(extras.getString("ChairmanName"));
                    }
                    if (extras.containsKey("idReader")) {
                        readerId = extras.getLong("idReader");
                        readerField.setText(extras.getString("ReaderName"));
                    }
                    if (extras.containsKey("idPrayerC")) {
                        prayerId = extras.getLong("idPrayerC");
                        prayerField.setText(extras.getString("PrayerName_C"));
                    }
                }

                // Load Congregation and Symposium
                loadSymposiumInfo(false);
                dateField.setDate(extras);
            } else {
                // Existing Event
                loadFromBundle(extras);

                confirmedCheck.setChecked(extras.getInt("Confirmed") == 1);
                if (!isCongregationMode) {
                    prayerCheck.setChecked(extras.getInt("Prayer") == 1);

                    int song = extras.getInt("Song");
                    if (song != 0)
                        songField.setText(String.valueOf(song));
                }

                notesField.setText(extras.getString("Notes"));

                // Hide keyboard on start
                AppHelper.setKeyboardPanHidden(this);
            }
        }

        // The list cache must exist before the field setups below, because the chairman, reader
        // and prayer adapters use it.
        listHelper = new ListCache(context);

        // Setup fields
        setupStudentField();
        setupTalkField();

        if (isCongregationMode) {
            setupCongregationField();
        } else {
            setupSymposiumField();
            setupChairmanField();
            setupReaderField();
            setupPrayerField();
        }

        // The subtitle tells a new assignment from an edit.
        if (isNewRecord)
            getSupportActionBar().setSubtitle(2131755285);
        else
            getSupportActionBar().setSubtitle(getResources().getString(2131755258, ""));

        // With "isReminder" set, the reminder chooser opens right away, but only when a speaker
        // name is filled in.
        if (extras.getBoolean("isReminder", false)) {
            if (!StringUtils.isEmptyText(studentField.getText())) {
                showReminder();
            }
        }

    }

    private void setupTalkField() {
        // Talk suggestions use the public talk list adapter.
        CursorListAdapter adapter = PublicTalkListFragment.createAdapter(context);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            @SuppressLint("Range")
            public CharSequence convertToString(Cursor cursor) {
                // Picking a talk sets both the id and the number and refreshes the label. A talk
                // without a title is shown by its number.
                talkId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                talkNumber = cursor.getInt(cursor.getColumnIndex("Number"));

                updateTalkNumberText();

                String title = cursor.getString(cursor.getColumnIndex("Title"));
                return StringUtils.isEmpty(title) ? String.valueOf(talkNumber) : title;
            }
        });

        // Filter Query
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // Clearing the text resets the talk id and number and clears the number label.
                if (constraint == null) {
                    talkId = 0;
                    talkNumber = 0;

                    updateTalkNumberText();

                    return null;
                }

                // Suggestions are ordered by "Number".
                return getDatabase().getCursorOrdered("Number", constraint.toString(), -2, 5, true);
            }
        });

        talkField.setAdapter(adapter);

        talkField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                talkId = 0;
                talkNumber = 0;
                updateTalkNumberText();
                return invalidText;
            }

            @Override
            public boolean isValid(CharSequence text) {
                boolean result = true;
                MeetingScheduleQueries db = new MeetingScheduleQueries(context, true);
                try {
                    db.useFixedRequestCode();

                    // The typed text must match a stored talk title; otherwise talkId becomes 0
                    // and fixText also resets the number.
                    talkId = db.findPublicTalkIdByTitle(text.toString());
                } finally {
                    db.closeHelper();
                }

                if (talkId == 0)
                    result = false;

                return result;

            }
        });

        talkField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3 routes the chosen talk to onActivityResult.
                openTalkPicker(3);
            }
        });

        talkField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no talk chosen, the talk editor opens with the typed text as its title.
                // Otherwise the chosen talk's details open. Both use code 3.
                if (talkId == 0) {
                    MeetingNavigator.startPublicTalkDetailWithTitle(WeekendAssignmentDetailSave.this,
                            talkField.getText().toString(),
                            0,
                            3);
                } else {
                    Bundle item = MeetingNavigator.loadBundleById(talkId, context);
                    if (item != null) {
                        MeetingNavigator.startPublicTalkDetailActivity(WeekendAssignmentDetailSave.this,
                                talkId,
                                item.getInt("Number"),
                                item.getString("Title"),
                                3);
                    }
                }

                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);

        MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
        // Delete is hidden for a new record.
        if (isNewRecord)
            deleteItem.setVisible(false);
        else
            deleteItem.setTitle(getString(2131755256, getString(2131755323)));

        // With cbeEnabled, share and send are shown and a submenu with id 3 is added. The four
        // items below then go into that submenu; without the flag they go into the main menu.
        if (profile.cbeEnabled) {
            MenuItem itemShare = menu.findItem(R.id.com_menu_share);
            itemShare.setVisible(true);
            MenuItemCompat.setShowAsAction(itemShare, 1);

            MenuItem send = menu.findItem(R.id.com_menu_send);
            send.setVisible(true);

            SubMenu talkFormat = menu.addSubMenu(0, 3, 200, 2131755739);
            // The following items go into the submenu
            menu = talkFormat;
            talkFormat.setIcon(R.drawable.ic_file_document_outline_white);

            MenuItem subItem = talkFormat.getItem();
            MenuItemCompat.setShowAsAction(subItem, 1);
        }

        // Menu ids 4 to 7 are handled in onOptionsItemSelected: 4 share chooser, 5 reminder, 6
        // message options, 7 talk outlines.
        setMenuIcon(menu.add(0, 4, 200, 2131755268),
            R.drawable.com_ic_share_variant_white_32dp);

        setMenuIcon(menu.add(0, 6, 201, 2131755607),
            R.drawable.ic_comment_check_outline);

        setMenuIcon(menu.add(0, 5, 202, 2131755749),
            R.drawable.ic_message_alert_outline);

        setMenuIcon(menu.add(0, 7, 203, 2131755716),
            R.drawable.ic_note_text_outline_white_24px);

        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the shared helper and the list cache that the adapters used.
        releaseDatabase();
        listHelper.close();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class handles are not processed again here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.com_menu_save:
                save();
                return true;

            case R.id.com_menu_cancel:
                cancelAndFinish();
                return true;

            case R.id.com_menu_delete:
                confirmDelete();
                return true;

            case R.id.com_menu_send:
                shareTalkDetails(ExportHelper.ExportCallback.Send);
                return true;

            case R.id.com_menu_share:
                shareTalkDetails(ExportHelper.ExportCallback.Share);
                return true;

            case 4:
                showShareChooser(this, collectBundle());
                return true;

            case 5:
                showReminder();
                return true;

            case 6:
                showMessageOptions();
                return true;

            case 7:
                // Outlines need a talk number above 0; otherwise a message is shown instead.
                if (talkNumber > 0)
                    PublicTalkDetailActivity.PublicTalkDetailController.showOutlines(this, talkNumber);
                else
                    ErrorReporter.showMessage(this, 2131755066);
                return true;
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate on recreation and overwrites the fields with the saved values, so
        // the onCreate setup does not need to restore them.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore fields
            loadFromBundle(savedInstanceState);
            pendingEmail = savedInstanceState.getString("Email");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save Control Variables
        outState.putLong("idStudent", studentId);
        outState.putString("StudentName", studentField.getText().toString());
        outState.putLong("idTalk", talkId);
        outState.putString("Title", talkField.getText().toString());
        outState.putInt("Number", talkNumber);

        if (isCongregationMode) {
            outState.putLong("idCongregation", congregationId);
            outState.putString("Congregation", congregationField.getText().toString());
        } else {
            outState.putLong("idSymposium", symposiumId);
            outState.putString("SymposiumName", symposiumField.getText().toString());
            outState.putLong("idChairman", chairmanId);
            outState.putString("ChairmanName", chairmanField.getText().toString());
            outState.putLong("idReader", readerId);
            outState.putString("ReaderName", readerField.getText().toString());
            outState.putLong("idPrayerC", prayerId);
            outState.putString("PrayerName_C", prayerField.getText().toString());
        }

        dateField.saveState(outState);

        // Keeps the shared pendingEmail across recreation; onRestoreInstanceState reads it back.
        outState.putString("Email", pendingEmail);
    }

    public CursorListAdapter createAdapter(SpeakerListActivity.ListType listType) {
        // The name adapter is built for the date in the form when the adapter is made.
        return SpeakerListFragment.buildNameAdapter(context, listHelper, dateField.getValidDate(), listType);
    }

    // Edits the notes of the weekend row in bundle, as AssignmentDetailSave.addNote does for midweek rows
    public static void addNote(final Activity activity, final Bundle bundle) {
        // Opens an editor prefilled with the row's notes. OK writes only the "Notes" column of the
        // bundle's "_id" row. A MainActivity caller is reloaded afterwards, and the query helper
        // is closed in finally.
        final EditText text = new EditText(activity);
        text.setText(bundle.getString("Notes"));
        new AlertDialog.Builder(activity).setTitle(2131755293).setView(text).setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
                    try {
                        queries.useFixedRequestCode();
                        ContentValues values = new ContentValues();
                        values.put("Notes", text.getText().toString());
                        queries.updatePublicTalkAssignment(bundle.getLong("_id"), values);
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).reloadData();
                    } finally {
                        queries.close();
                    }
                }
            }).show();
    }

}
