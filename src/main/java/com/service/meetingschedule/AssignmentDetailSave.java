/*
 * Activity that edits one student part and offers static share helpers used by other screens.
 * onCreate fills the hall and part-type spinners and the date, sets up the student and assistant
 * fields so suggestions come from a search filtered by the current date and part type, and copies
 * the intent extras into the fields on first creation only. save() checks the fields, builds the
 * column values with the date's week start and inserts or updates the row. The share helpers send
 * plain text or S-89 slips, chosen by the static lastMenu, which other screens save and restore
 * through saveState and restoreState.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.database.CursorListAdapter;
import app.database.ListCache;
import app.export.ExportHelper;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one student part: week, student, assistant, hall, part type, study point, notes and absence.
 */
public class AssignmentDetailSave extends AppCompatActivity {

    /**
     * TYPES and TYPE_NAMES are parallel, so a type's label sits at the same index, and the type
     * spinner's positions follow TYPES.
     */
    static final int[] TYPES = {WeekFragment.Assignment_TYPE_OTHER, WeekFragment.Assignment_TYPE_BIBLE_READING, WeekFragment.Assignment_TYPE_INITIAL_CALL,
            WeekFragment.Assignment_TYPE_RETURN_VISIT, WeekFragment.Assignment_TYPE_BIBLE_STUDY, WeekFragment.Assignment_TYPE_DISCUSSION,
            WeekFragment.Assignment_TYPE_EXPLAINING_DEMO, WeekFragment.Assignment_TYPE_EXPLAINING_TALK, WeekFragment.Assignment_TYPE_TALK};
    private static final int[] TYPE_NAMES = {2131755597, R.string.bible_reading, R.string.initial_call, R.string.return_visit,
            R.string.bible_study, R.string.discussion, R.string.explaining_your_beliefs, R.string.lesson_explaining_beliefs_talk, R.string.talk};

    /** The export chosen last in the share dialog; kept across a permission prompt. */
    private static int lastMenu = 0;

    private EditTextDate dateField;
    private EditTextAutoComplete studentField;
    private EditTextAutoComplete assistantField;
    private Spinner hallSpinner;
    private Spinner typeSpinner;
    private EditText studyPointField;
    private EditText notesField;
    private CheckBox absentCheck;
    private long rowId = -1;
    private Bundle arguments;
    private MeetingScheduleQueries dbHelper;
    private ListCache dataSource;

    public static boolean isFrom2024(DateValue date) {
        return date != null && date.year >= 2024;
    }

    /**
     * A type not in TYPES gets the same label as the first entry.
     */
    public static String getAssignmentName(Context context, int type) {
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i] == type)
                return context.getString(TYPE_NAMES[i]);
        return context.getString(2131755597);
    }

    /**
     * The search always uses option -2000 and Week 1. The date is added only when set, and the
     * part's id only for an existing row.
     */
    public static Bundle createSearchBundle(DateValue value, long rowId, int assignmentType, boolean forStudent) {
        Bundle args = new Bundle();
        args.putInt("Option", -2000);
        args.putInt("Assignment", assignmentType);
        args.putBoolean("AssignmentStudent", forStudent);
        if (!value.isEmpty())
            value.writeTo(args);
        if (rowId > 0)
            args.putLong("_id", rowId);
        args.putInt("Week", 1);
        return args;
    }

    public static void saveState(Bundle outState) {
        outState.putInt("AssignmentLastMenu", lastMenu);
    }

    public static void restoreState(Bundle savedState) {
        if (savedState != null)
            lastMenu = savedState.getInt("AssignmentLastMenu");
    }

    /** A part's date is its meeting's (Year, Month, Day); a bundle without one gives its week. */
    static DateValue getPartDate(Bundle bundle) {
        // For example, a bundle with only Week fields gives the week's date, while one with its
        // own meeting date keeps that date.
        DateValue date = new DateValue(bundle);
        return date.isEmpty() ? new DateValue(bundle, "Week") : date;
    }

    private static String buildText(Context context, Bundle bundle) {
        StringBuilder text = new StringBuilder(getPartDate(bundle).toDisplayString(context));
        text.append("\n").append(getAssignmentName(context, bundle.getInt("Assignment")));
        if (!StringUtils.isBlank(bundle.getString("StudentName")))
            text.append("\n").append(context.getString(R.string.student_col)).append(": ").append(bundle.getString("StudentName"));
        if (!StringUtils.isBlank(bundle.getString("AssistantName")))
            text.append("\n").append(context.getString(R.string.assistant)).append(": ").append(bundle.getString("AssistantName"));
        text.append("\n").append(MidweekFragment.getHallName(context, bundle.getInt("Hall")));
        return text.toString();
    }

    public static void sendAssignment(Activity activity, Bundle bundle) {
        if (bundle == null)
            return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.formatString(activity, 2131755510, getPartDate(bundle).toDisplayString(activity)));
        intent.putExtra(Intent.EXTRA_TEXT, buildText(activity, bundle));
        activity.startActivity(Intent.createChooser(intent, activity.getString(2131755268)));
    }

    /** The S-89 slips of every student part of the bundle's week and hall. */
    public static void exportHallList(Activity activity, Bundle bundle, String title, String hallName) {
        List<Bundle> items = new ArrayList<>();
        MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
        Cursor cursor = null;
        try {
            queries.useFixedRequestCode();
            // The week comes from the "Week"-prefixed fields and the hall from "Hall". An error is
            // reported, and the rows read before it are still exported.
            cursor = queries.getAssistantAssignments(new DateValue(bundle, "Week"), bundle.getInt("Hall"));
            if (cursor != null && cursor.moveToFirst())
                do {
                    items.add(AppHelper.cursorToBundle(cursor));
                } while (cursor.moveToNext());
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        } finally {
            if (cursor != null)
                cursor.close();
            queries.close();
        }
        // Only lastMenu 2 chooses the spreadsheet, and any other value, including 0 for text,
        // exports PDF.
        S89ListActivity.exportSlips(activity, items, ExportHelper.ExportCallback.Share, title + " " + hallName, lastMenu == 2);
    }

    public static void addNote(final Activity activity, final Bundle bundle) {
        final EditText text = new EditText(activity);
        text.setText(bundle.getString("Notes"));
        new AlertDialog.Builder(activity)
            .setTitle(2131755293)
            .setView(text)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
                    try {
                        queries.useFixedRequestCode();
                        ContentValues values = new ContentValues();
                        values.put("Notes", text.getText().toString());
                        // Only the Notes column is written, so the rest of the part is left
                        // unchanged.
                        queries.updateAssignment(bundle.getLong("_id"), values);
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).reloadData();
                    } finally {
                        queries.close();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /** 0 sends the text, 1 the S-89 PDF and 2 the S-89 spreadsheet. */
    public static boolean exportByLastMenu(Activity activity, Bundle bundle) {
        if (bundle == null)
            return false;
        if (lastMenu == 0) {
            sendAssignment(activity, bundle);
        } else {
            List<Bundle> items = new ArrayList<>();
            items.add(bundle);
            S89ListActivity.exportSlips(activity, items, ExportHelper.ExportCallback.Share,
                    StringUtils.formatString(activity, 2131755510, getPartDate(bundle).toDisplayString(activity)), lastMenu == 2);
        }
        return true;
    }

    public static void showShareDialog(final Activity activity, final Bundle bundle) {
        // The item index becomes lastMenu: 0 for text, 1 for PDF and 2 for the spreadsheet.
        String[] items = {activity.getString(2131755268), "S-89 PDF", "S-89 Excel"};
        new AlertDialog.Builder(activity)
            .setTitle(2131755268)
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lastMenu = which;
                    // When the permission is being asked for, the export is skipped here and
                    // lastMenu keeps the choice for a later exportByLastMenu call.
                    if (ExportHelper.checkPermission(activity) != ExportHelper.PromptState.Asked)
                        exportByLastMenu(activity, bundle);
                }
            })
            .show();
    }

    /**
     * The helper is created on first use and kept for the activity's life, and onDestroy closes
     * it.
     */
    private MeetingScheduleQueries getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new MeetingScheduleQueries(this, true);
            dbHelper.useFixedRequestCode();
        }
        return dbHelper;
    }

    private void setupPersonField(final EditTextAutoComplete field, final boolean assistant) {
        CursorListAdapter adapter = MeetingScheduleListFragment.createStudentsAdapter(this, dataSource);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Converting the chosen suggestion to text also stores its row id, so picking from
                // the list links the person directly.
                field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence query) {
                // A null query clears the linked id and shows no suggestions.
                if (query == null) {
                    field.clearRowId();
                    return null;
                }
                // The search uses the date, part type and row id shown at the time, so suggestions
                // follow later changes to those fields. An empty date field gives an empty
                // DateValue, which createSearchBundle leaves out.
                Bundle args = createSearchBundle(dateField.getValidDate(), rowId, TYPES[typeSpinner.getSelectedItemPosition()], !assistant);
                args.putBoolean("AssignmentAssistant", assistant);
                return getDbHelper().queryStudents(MeetingScheduleListFragment.buildOrderBy(AssignmentDetailSave.this, 5, true, -2000, false,
                        MeetingScheduleListFragment.PersonType.Students, Boolean.FALSE), query.toString(), -2L, -2000, false, args);
            }
        });
        field.setAdapter(adapter);
        field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                // The text is returned unchanged, so an unknown name stays visible and the field's
                // row-id check then fails.
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // the id is looked up again from the typed name, so a name typed over a picked one keeps no earlier id
                field.updateRowId(getDbHelper().getStudentIdByName(text.toString()));
                return field.hasRowId();
            }
        });
    }

    private void setPerson(EditTextAutoComplete field, String idKey, String nameKey) {
        // A person is filled in only when a positive id is given, and the name alone is ignored.
        if (arguments.getLong(idKey) > 0) {
            field.textField.setText(arguments.getString(nameKey));
            field.updateRowId(arguments.getLong(idKey));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // The mode comes from whether "_id" is present, while rowId defaults to -1. The menu and
        // save use rowId > 0.
        boolean isNew = !arguments.containsKey("_id");
        rowId = arguments.getLong("_id", -1);
        AppHelper.setTitleWithLocale(this, isNew ? 2131755285 : 2131755417);
        setContentView(R.layout.assignment_activity_save);
        dataSource = new ListCache(this);

        dateField = (EditTextDate) findViewById(R.id.txtDate);
        studentField = (EditTextAutoComplete) findViewById(R.id.txtStudent);
        assistantField = (EditTextAutoComplete) findViewById(R.id.txtAssistant);
        hallSpinner = (Spinner) findViewById(R.id.spinHall);
        typeSpinner = (Spinner) findViewById(R.id.spinAssignment);
        studyPointField = (EditText) findViewById(R.id.txtStudyPoint);
        notesField = (EditText) findViewById(R.id.TxtNotes);
        absentCheck = (CheckBox) findViewById(R.id.chkAbsent);

        // The halls of the setting, the part's own hall and the classrooms of its week's meeting.
        int hallCount = Math.max(LocalCongregationPreference.getHalls(this), arguments.getInt("Hall"));
        DateValue partDate = getPartDate(arguments);
        // An empty date or an unknown week gives id 0, and then no meeting is queried.
        long weekId = partDate.isEmpty() ? 0 : getDbHelper().getMidweekId(partDate);
        Cursor week = weekId != 0 ? getDbHelper().getMidweekAssignments(weekId) : null;
        if (week != null) {
            hallCount = Math.max(hallCount, week.getInt(week.getColumnIndexOrThrow("halls")));
            week.close();
        }
        List<String> halls = new ArrayList<>();
        for (int i = 0; i <= hallCount; i++)
            halls.add(MidweekFragment.getHallName(this, i));
        hallSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, halls));
        List<String> types = new ArrayList<>();
        for (int type : TYPES)
            types.add(getAssignmentName(this, type));
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));
        setupPersonField(studentField, false);
        setupPersonField(assistantField, true);

        // After recreation the fields are not taken from the extras, so what the user entered can
        // be restored in onRestoreInstanceState.
        if (savedInstanceState != null)
            return;
        dateField.setDate(partDate);
        setPerson(studentField, "idStudent", "StudentName");
        setPerson(assistantField, "idAssistant", "AssistantName");
        // The position is capped at the last entry.
        hallSpinner.setSelection(Math.min(arguments.getInt("Hall"), halls.size() - 1));
        // An unknown type keeps position 0.
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i] == arguments.getInt("Assignment"))
                typeSpinner.setSelection(i);
        String studyPoint = arguments.getString("StudyPointTxt");
        // Text takes priority, then a positive number. For example, a blank text with number 7
        // shows "7", and with number 0 shows nothing.
        studyPointField.setText(!StringUtils.isBlank(studyPoint) ? studyPoint : arguments.getInt("StudyPoint") > 0 ? String.valueOf(arguments.getInt("StudyPoint")) : "");
        notesField.setText(arguments.getString("Notes"));
        absentCheck.setChecked(arguments.getInt("Absent") == 1);
    }

    /** Both person fields' text boxes share one view id, so each field keeps its own text and person here, as the week editor's do. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        studentField.restoreState(savedInstanceState);
        assistantField.restoreState(savedInstanceState);
        dateField.setDate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        studentField.saveState(outState);
        assistantField.saveState(outState);
        dateField.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        dataSource.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered only for a stored row.
        getMenuInflater().inflate(rowId > 0 ? R.menu.com_save_cancel_delete : R.menu.com_save_cancel, menu);
        return true;
    }

    private void delete() {
        AppHelper.showMessageDialog(this, getString(2131755417), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MeetingScheduleQueries queries = new MeetingScheduleQueries(AssignmentDetailSave.this, false);
                try {
                    queries.useFixedRequestCode();
                    // The screen closes with RESULT_OK only if the row was deleted. Otherwise it
                    // stays open.
                    if (queries.deleteAssignment(rowId)) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } finally {
                    queries.close();
                }
            }
        });
    }

    private boolean save() {
        // A valid date is required before the people are checked.
        if (!dateField.validate(true, true))
            return false;
        // validateNow runs each field's validator, which looks the id up again from the typed name
        // before the id check.
        studentField.validateNow();
        assistantField.validateNow();
        if (!studentField.validateWithRowId(true) || !assistantField.validateWithRowId(true))
            return false;
        DateValue date = dateField.getValidDate();
        ContentValues values = new ContentValues();
        DateValue weekStart = date.copy();
        // The part is stored under its week's first day, so any date in that week files it in the
        // same week.
        weekStart.toWeekStart();
        weekStart.putValuesWithPrefix(values, "Week");
        // An empty field stores NULL even if an id was linked earlier, so clearing the text
        // removes the person.
        if (studentField.hasRowId() && studentField.getText().length() > 0)
            values.put("idStudent", studentField.getRowId());
        else
            values.putNull("idStudent");
        if (assistantField.hasRowId() && assistantField.getText().length() > 0)
            values.put("idAssistant", assistantField.getRowId());
        else
            values.putNull("idAssistant");
        values.put("Hall", hallSpinner.getSelectedItemPosition());
        values.put("Assignment", TYPES[typeSpinner.getSelectedItemPosition()]);
        String studyPoint = studyPointField.getText().toString();
        // From 2024 on the study point is kept as free text, while earlier dates keep a number,
        // with 0 when it does not parse.
        if (isFrom2024(date))
            values.put("StudyPointTxt", studyPoint);
        else
            values.put("StudyPoint", AppHelper.parseIntOrZero(studyPoint));
        values.put("Notes", notesField.getText().toString());
        values.put("Absent", absentCheck.isChecked() ? 1 : 0);
        MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
        try {
            queries.useFixedRequestCode();
            if (rowId > 0)
                return queries.updateAssignment(rowId, values);
            // A failed insert sets rowId to -1, and the method then returns false.
            rowId = queries.insertAssignment(values);
            return rowId != -1L;
        } catch (Exception e) {
            ErrorReporter.report(e, this);
            return false;
        } finally {
            queries.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.com_menu_save) {
            if (save()) {
                Intent data = new Intent();
                data.putExtra("_id", rowId);
                setResult(RESULT_OK, data);
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.com_menu_delete) {
            delete();
            return true;
        } else if (item.getItemId() == R.id.com_menu_cancel || item.getItemId() == android.R.id.home) {
            // Cancel and Up close without setting a result, so the caller sees RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
