/*
 * Runs the screen that creates, edits, deletes and shares one service assignment. The location
 * decides the mode: an autocomplete or picker sets locationId and assignmentType, and
 * updateLocationViews switches the form between type 1 (a conductor plus chosen groups) and type 2
 * (a list of hour slots, each with its own publishers). Slot data lives in rows, and each row is
 * mirrored by one AssignmentButtonView in assignmentsContainer at the same position; group and
 * conductor selections live in state, which the background loader may replace. Pickers report back
 * through onActivityResult with request codes 1 (location), 2 (conductor) and 3 (a slot's
 * publishers). Saving validates the form, inserts or updates the main record, and then
 * persistChanges writes the mode-specific child records.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import app.database.ListCache;
import app.database.CursorListAdapter;
import app.export.ExportHelper;
import app.resources.ActionMenu;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callback for loader id 0, which fills state (and rows in type 2) from the
 * database off the main thread.
 */
public class ServiceAssignmentDetailSave extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ServiceAssignmentDetailSave.AssignmentState> {
    /**
     * Extras key for a shift count; when it is above zero, onCreate splits the start–end range
     * into that many equal rows through applyShiftCount.
     */
    static final String OPT_SHIFTS = "shifts";
    /**
     * Instance-state key for the number of saved rows; each row's own keys carry the suffix
     * "_<index>", so indexes must run 0..count-1 with no gaps.
     */
    private static final String OPT_COUNT = "Count";
    static final String KEY_LOCATION_ID = "idLocation";
    static final String OPT_LOCATION_NAME = "LocationName";
    /**
     * Serves both as a bundle key and as the cursor column that applyLocationCursor reads the
     * location's type from.
     */
    static final String OPT_ASSIGNMENT_TYPE = "idGroup";
    static final String OPT_CONDUCTOR_ID = "idConductor";
    private static final String OPT_CONDUCTOR_NAME = "ConductorName";
    private static final String OPT_ID_GROUP_LIST = "GroupList";
    private static final String OPT_ID_CONDUCTORS_LIST = "ConductorList";
    /**
     * Resolves to "GroupListIds"; if this key is present in the launch extras, onCreate takes the
     * groups and conductors from the extras instead of running the loader.
     */
    private static final String OPT_GROUP_LIST_IDS = OPT_ID_GROUP_LIST + "Ids";
    /**
     * Passed to the loader, which uses it to look up the arrangement's conductors in type 1.
     */
    private static final String OPT_ID_ARRANGEMENT = "idArrangement";
    private Bundle extras;
    private EditTextAutoComplete locationInput;
    private boolean isNew = false;
    /**
     * -1 marks an assignment that is not yet saved; onCreate replaces it with the "_id" extra, and
     * saveAssignment replaces it with the id returned by the insert.
     */
    private long assignmentId = -1;
    private LinearLayout assignmentsContainer;
    /**
     * Kept in step with assignmentsContainer: row i is shown by child view i and has index i.
     * removeRow renumbers after a removal, and applyStudentSelection depends on this match.
     */
    private List<AssignmentRow> rows = new ArrayList<>();
    private View.OnClickListener rowClickListener;
    /**
     * 0 means no location is chosen; validation fails and updateLocationViews hides every optional
     * row in that case.
     */
    private long locationId;
    /**
     * 1 selects publisher mode, 2 selects group mode, and 0 (after clearLocationSelection) selects
     * neither.
     */
    private long assignmentType;
    private EditTextDate dateInput;
    private TextView dayText;
    private EditTextHour hourStartInput;
    private EditText notesInput;
    /**
     * 0 means no conductor; the autocomplete converter, the validator and the picker result all
     * write this field.
     */
    private long conductorId;
    private TextView conductorCaption2;
    private View conductorRow;
    private View shiftView;
    private Spinner publishersSpinner;
    private View fsMeetingsView;
    private TextView hourEndCaption2;
    private TextView publishersCaption2;
    private Button groupsButton;
    /**
     * Holds the group and conductor selections and any rows loaded from the database;
     * onLoadFinished replaces it as a whole.
     */
    private AssignmentState state;
    private ListCache listHelper;
    private TextView locationCaption;
    /**
     * Created lazily by getQueries for autocomplete searches and closed by releaseQueries in
     * onDestroy.
     */
    private MeetingScheduleQueries queries;
    private EditTextAutoComplete conductorInput;
    private EditTextHour hourEndInput;
    private TableRow hourEndRow;
    private TextView conductorsList;
    private TextView hourStartCaption2;
    private TextView hourStartCaption;
    private LoaderManager.LoaderCallbacks<AssignmentState> loaderCallbacks;
    private View publishersRow;

    /**
     * Turns builders that start with a leading separator into a selection. It drops the first ","
     * of the ids and the first "; " of the names. Example: ",3,7" and "; A; B" give ids "3,7" and
     * names "A; B". Empty builders give empty strings. idsPrev starts equal to ids, so the result
     * is the baseline for later change checks.
     */
    private static MeetingNavigator.ListSelection buildListSelection(StringBuilder groupIds, StringBuilder names) {
        MeetingNavigator.ListSelection selection = new MeetingNavigator.ListSelection();
        if (groupIds.length() == 0)
            selection.ids = "";
        else
            selection.ids = groupIds.substring(1);
        selection.idsPrev = selection.ids;
        if (names.length() == 0)
            selection.names = "";
        else
            selection.names = names.substring("; ".length());
        return selection;
    }

    /**
     * Called with either the launch extras or the saved state, so both bundles must use the same
     * keys. The stored publisher value is read with a default of 1 and lowered by one to get a
     * spinner index, so a missing key selects the first entry.
     */
    private void restoreFields(Bundle savedInstanceState) {
        // Runs first because it sets the mode and the visibility of the rows that the later fields
        // belong to.
        restoreLocation(savedInstanceState);

        AppHelper.setSpinnerSelection(publishersSpinner,
                savedInstanceState.getInt("publishers", 1) - 1);

        dateInput.setDate(savedInstanceState);

        conductorId = savedInstanceState.getLong(OPT_CONDUCTOR_ID);
        conductorInput.setText(savedInstanceState.getString(OPT_CONDUCTOR_NAME));
    }

    private int getPublishersPosition() {
        return ArrangementDetailSave.getSpinnerPosition(publishersSpinner);
    }

    /**
     * Wires the location autocomplete. Choosing a suggestion calls applyLocationCursor through the
     * string converter, so the id and the type are set as soon as the name is filled in.
     */
    private void setupLocationField() {

        CursorListAdapter adapter = LocationListFragment.createDefaultAdapter(this);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override public CharSequence convertToString(Cursor cursor) {
                applyLocationCursor(cursor);
                return cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override public Cursor runQuery(CharSequence constraint) {
                // A null constraint means the text was cleared, so the chosen location and type
                // are dropped and no suggestions are shown.
                if (constraint == null) {
                    clearLocationSelection();
                    return null;
                }
                return getQueries().searchLocations(constraint);
            }
        });
        locationInput.setAdapter(adapter);
        // On validation, the typed name is looked up with its own short-lived query object, which
        // is closed in finally. A matching row updates the location and the mode, and the text
        // counts as valid only while a location id is set.
        locationInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override public CharSequence fixText(CharSequence invalidText) {
                // Clears the selection instead of changing the text; returning null leaves the
                // text handling to the widget.
                clearLocationSelection(); return null;
            }
            @Override public boolean isValid(CharSequence text) {
                // A separate query object is used here so the lazily shared one from getQueries is
                // left untouched.
                MeetingScheduleQueries database = new MeetingScheduleQueries(ServiceAssignmentDetailSave .this, true);
                Cursor cursor = null;
                try {
                    database.useFixedRequestCode();
                    cursor = database.getLocationByName(text.toString());
                    if (cursor != null && cursor.isFirst()) {
                        applyLocationCursor(cursor);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                    database.closeHelper();
                }
                return locationId == 0 ? false : true;
            }
        });

        // A tap opens the location list in selection mode; its result arrives in onActivityResult
        // under request code 1.
        locationInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openLocationPicker(1);
            }
        });
        locationInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // With no location selected, opens a new location for the current type. Otherwise
                // opens the details of the chosen one.
                if (locationId == 0) {
                    MeetingNavigator.startLocationDetailForGroup(ServiceAssignmentDetailSave.this, assignmentType, 1);
                } else {
                    Bundle bundle = MeetingNavigator.loadLocationBundle(locationId, ServiceAssignmentDetailSave.this);
                    MeetingNavigator.startLocationDetail(ServiceAssignmentDetailSave.this, locationId, bundle.getString("Name"), 1);
                }
                // Returns false, so the long click is not reported as consumed.
                return false;
            }
        });
    }
    /**
     * Supplies both the delete confirmation text and the share subject. Without a date or a start
     * hour, it falls back to the location text. Group mode joins the date with "start - end",
     * publisher mode joins the date with the start hour, and any other type uses the generic
     * title.
     */
    private String getConfirmMessage() {
        if (dateInput.isDateEmpty() || StringUtils.isEmpty(hourStartInput)) {
            return locationInput.getText().toString();
        }
        if (isGroupMode()) {
            return StringUtils.joinWithSpace(dateInput.toString(), StringUtils.joinWith(hourStartInput.getText().toString(), " - ", hourEndInput.getText().toString()));
        }
        if (isPublisherMode()) {
            return StringUtils.joinWithSpace(dateInput.toString(), hourStartInput.getText().toString());
        }
        return getString(R.string.Schedule_ServiceAssignment);
    }

    private boolean isPublisherMode() {
        return isPublisherType(assignmentType);
    }

    private boolean isGroupMode() {
        return isGroupType(assignmentType);
    }

    /**
     * Type 1 is publisher mode: a conductor, groups and a single start hour.
     */
    private static boolean isPublisherType(long type) {
        return type == 1;
    }

    /**
     * Type 2 is group mode: a start–end range split into rows of publishers.
     */
    private static boolean isGroupType(long type) {
        return type == 2;
    }

    /**
     * Wires the conductor autocomplete. The converter stores the chosen row's id, and searches
     * pass the current date, hour and selections from buildSearchArgs.
     */
    private void setupConductorField() {
        CursorListAdapter adapter = MeetingScheduleListFragment.createPublishersAdapter(this, listHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @SuppressLint("Range")
            @Override public CharSequence convertToString(Cursor cursor) {
                conductorId = cursor.getLong(cursor.getColumnIndex("_id"));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override public Cursor runQuery(CharSequence constraint) {
                // A cleared text drops the conductor id and offers no suggestions.
                if (constraint == null) {
                    conductorId = 0;
                    return null;
                }
                return getQueries().searchStudents(constraint.toString(), buildSearchArgs());
            }
        });
        conductorInput.setAdapter(adapter);
        conductorInput.setValidator(new AutoCompleteTextView.Validator() {
            // Leaves invalid text as typed, so the user can correct it; only conductorId reflects
            // whether it matched.
            @Override public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
            @Override public boolean isValid(CharSequence text) {
                // Resolves the typed name to an id through MeetingNavigator.countByName; a result
                // of 0 makes the field invalid.
                conductorId = findIdByName(text, "FieldServiceMeeting");
                return conductorId == 0 ? false : true;
            }
        });
        conductorInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Picker result comes back as request code 2 and sets the conductor id and name.
                openPublisherPicker(buildSearchArgs(), 2);
            }
        });
        conductorInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // With no conductor it opens a new student form; otherwise it opens the chosen
                // student's details, but only if their bundle could be loaded.
                if (conductorId == 0) {
                    MeetingNavigator.startStudentDetailSaveForStatus(ServiceAssignmentDetailSave.this,
                            2, "FieldServiceMeeting", 2);
                } else {
                    Bundle bundle = MeetingNavigator.loadBundleByIdM(conductorId, ServiceAssignmentDetailSave.this);
                    if (bundle != null) {
                        MeetingNavigator.startStudentDetailActivity(ServiceAssignmentDetailSave.this, conductorId, bundle.getString("FullName"),
                                bundle.getInt("Favorite"), 2);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds only the group and conductor selections and their labels; form fields and rows are
     * restored separately by restoreFields and restoreRows.
     */
    private void restoreState(Bundle savedInstanceState) {
        state = new AssignmentState(savedInstanceState);
        updateGroupLabel();
        updateConductorsList();
    }

    private void setupPublisherSpinner() {
        publishersSpinner.setAdapter(AppHelper.createStringAdapter(this, R.array.array_publishersPW));
    }

    /**
     * The picker opens with the current group ids preselected, and its result is written back into
     * state.groups.
     */
    private void setupGroupsButton() {
        updateGroupLabel();
        groupsButton.setEnabled(true);
        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openGroupPicker(state.groups.ids);
            }
        });
    }

    private void updateGroupLabel() {
        if (StringUtils.isNullOrEmpty(state.groups.names))
            groupsButton.setText(R.string.Inbox_ChooseGroup);
        else
            groupsButton.setText(state.groups.names);
    }

    /**
     * Conductor names are rendered as HTML; the list is hidden while there are none.
     */
    private void updateConductorsList() {
        if (StringUtils.isNullOrEmpty(state.conductors.names)) {
            conductorsList.setVisibility(View.GONE);
        } else {
            conductorsList.setVisibility(View.VISIBLE);
            conductorsList.setText(Html.fromHtml(state.conductors.names));
        }
    }

    /**
     * Stores the type and then lays out the form in three ways. With no location, every optional
     * row is hidden. Type 1 shows the conductor and the meetings view. Any other type of a chosen
     * location shows the end hour, the publisher count and the shift view. The second start
     * caption copies the first one's text.
     */
    private void updateLocationViews(long assignmentType) {
        this.assignmentType = assignmentType;

        hourStartCaption.setText(StringUtils.getStringRes(this,
                isPublisherMode() ? R.string.Schedule_HourAbbr : R.string.Info_InitialHour));
        hourStartCaption2.setText(hourStartCaption.getText());

        // Checked before the type, so a type left over from an earlier selection does not show any
        // mode while locationId is 0.
        if (locationId == 0) {
            locationCaption.setText(R.string.Arrangement_title);
            hourEndRow.setVisibility(View.GONE);
            publishersRow.setVisibility(View.GONE);
            conductorRow.setVisibility(View.GONE);
            fsMeetingsView.setVisibility(View.GONE);
            shiftView.setVisibility(View.GONE);
            hourEndCaption2.setVisibility(View.GONE);
            publishersCaption2.setVisibility(View.GONE);
        } else if (isPublisherMode()) {
            locationCaption.setText(R.string.Location_Venue);
            hourEndRow.setVisibility(View.GONE);
            publishersRow.setVisibility(View.GONE);
            conductorRow.setVisibility(View.VISIBLE);
            fsMeetingsView.setVisibility(View.VISIBLE);
            shiftView.setVisibility(View.GONE);
            hourEndCaption2.setVisibility(View.GONE);
            publishersCaption2.setVisibility(View.GONE);
            conductorCaption2.setVisibility(View.INVISIBLE);
            // Returns early so the conductor caption stays INVISIBLE (keeping its space) instead
            // of being set to GONE, as it is on the other two paths.
            return;
        } else {
            locationCaption.setText(R.string.Location_Details);
            hourEndRow.setVisibility(View.VISIBLE);
            publishersRow.setVisibility(View.VISIBLE);
            conductorRow.setVisibility(View.GONE);
            fsMeetingsView.setVisibility(View.GONE);
            shiftView.setVisibility(View.VISIBLE);
            hourEndCaption2.setVisibility(View.INVISIBLE);
            publishersCaption2.setVisibility(View.INVISIBLE);
        }
        conductorCaption2.setVisibility(View.GONE);
    }

    /**
     * With a shift count, it builds equal rows from the header hours and shows each. Without one,
     * group mode instead loads the saved rows through the loader.
     */
    private void applyShiftCount(int shifts) {
        if (shifts > 0) {
            buildHourRanges(shifts, hourStartInput.getText().toString(),
                    hourEndInput.getText()
                            .toString(), rows);
            for (AssignmentRow row : rows)
                addRowView(row);
        } else {
            if (isGroupMode())
                startAssignmentLoader();
        }
    }

    /**
     * Passes the id, the current type and the arrangement id to the loader. initLoader reuses an
     * existing loader with id 0, and forceLoad is needed because an AsyncTaskLoader does not start
     * loading on its own.
     */
    private void startAssignmentLoader() {
        loaderCallbacks = ServiceAssignmentDetailSave.this;
        Bundle args = new Bundle();
        args.putLong("_id", assignmentId);
        args.putLong(OPT_ASSIGNMENT_TYPE, assignmentType);
        args.putLong(OPT_ID_ARRANGEMENT, extras.getLong(OPT_ID_ARRANGEMENT));
        getSupportLoaderManager().initLoader(0, args, loaderCallbacks).forceLoad();
    }

    /**
     * Expects the cursor to have "_id" and "idGroup" columns; getColumnIndexOrThrow fails if
     * either is missing.
     */
    private void applyLocationCursor(Cursor cursor) {
        locationId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        updateLocationViews(cursor.getLong(cursor.getColumnIndexOrThrow(OPT_ASSIGNMENT_TYPE)));
    }

    private static class HourRange {
        String start;
        String end;
    }

    /**
     * The id must be set before updateLocationViews, because that method decides the layout from
     * locationId.
     */
    private void restoreLocation(Bundle savedInstanceState) {
        locationId = savedInstanceState.getLong(KEY_LOCATION_ID);
        updateLocationViews(savedInstanceState.getLong(OPT_ASSIGNMENT_TYPE));
        locationInput.setText(savedInstanceState.getString(OPT_LOCATION_NAME));
    }

    /**
     * Both constructors leave rows null; only the loader sets rows, and only for type 2.
     */
    protected static class AssignmentState {
        protected MeetingNavigator.ListSelection groups;
        protected MeetingNavigator.ListSelection conductors;
        protected List<AssignmentRow> rows;

        public AssignmentState() {
            groups = new MeetingNavigator.ListSelection();
            conductors = new MeetingNavigator.ListSelection();
        }

        public AssignmentState(Bundle args) {
            groups = new MeetingNavigator.ListSelection(args, OPT_ID_GROUP_LIST);
            conductors = new MeetingNavigator.ListSelection(args, OPT_ID_CONDUCTORS_LIST);
        }

        protected void saveTo(Bundle args) {
            groups.saveToBundle(args, OPT_ID_GROUP_LIST);
            conductors.saveToBundle(args, OPT_ID_CONDUCTORS_LIST);
        }
    }

    /**
     * One hour slot. index is the slot's position and the suffix of its saved keys. publishers
     * stays null until someone is assigned, and the row click listener uses that null to choose
     * between opening the picker and showing the menu.
     */
    static class AssignmentRow {
        int index;
        String hourStart;
        String hourEnd;
        MeetingNavigator.ListSelection publishers;

        public AssignmentRow(int index, String hourStart, String hourEnd) {
            this.index = index;
            this.hourStart = hourStart;
            this.hourEnd = hourEnd;
        }

        /**
         * Reads "HourStart_<i>" and "HourEnd_<i>". Publishers are read only if "_<i>Ids" exists;
         * e.g. index 2 checks "_2Ids", which follows the same "<prefix>Ids" pattern as
         * OPT_GROUP_LIST_IDS.
         */
        protected AssignmentRow(Bundle args, int index) {
            this.index = index;
            String suffix = suffix(index);
            hourStart = args.getString("HourStart" + suffix);
            hourEnd = args.getString("HourEnd" + suffix);
            if (args.containsKey(suffix + "Ids")) {
                publishers = new MeetingNavigator.ListSelection(args, suffix);
            }
        }

        private String suffix(int index) {
            return "_" + String.valueOf(index);
        }
        /**
         * Writes the same keys the bundle constructor reads, and omits publishers when there are
         * none.
         */
        public void saveTo(Bundle args) {
            String suffix = suffix(index);
            args.putString("HourStart" + suffix, hourStart);
            args.putString("HourEnd" + suffix, hourEnd);
            if (publishers != null) {
                publishers.saveToBundle(args, suffix);
            }
        }

        /**
         * A null selection is ignored. The first selection is adopted as the row's own object.
         * Later ones are appended, joining ids with "," and names with "; "; e.g. "3" plus "7"
         * gives "3,7".
         */
        public void addPublishers(MeetingNavigator.ListSelection listSelection) {
            if (listSelection == null)
                return;
            if (publishers == null)
                publishers = listSelection;
            else {
                publishers.ids = StringUtils.joinWith(publishers.ids, ",", listSelection.ids);
                publishers.names = StringUtils.joinWith(publishers.names, "; ", listSelection.names);
            }
        }

        public String getDisplayText(Context context) {
            return MeetingNavigator.appendNameWithArrow(context, new StringBuilder(), hourStart, hourEnd).toString();
        }

        /**
         * Returns an empty string for a row with nobody assigned, so sharing can still format it.
         */
        public String getPublisherNames() {
            return publishers != null ? publishers.names : "";
        }
    }

    /**
     * Adopts the loaded list as the live rows and adds one view per row.
     */
    private void addRowsFromState() {
        rows = state.rows;
        for (AssignmentRow row : rows)
            addRowView(row);
    }

    /**
     * Runs every check and keeps going after a failure, passing the accumulated flag into each
     * validator. Location validity needs a non-zero locationId after validateNow runs the
     * autocomplete validator.
     */
    private boolean validateInputs() {
        locationInput .validateNow();
        boolean valid = locationInput.validateRowId(true, locationId);
        if (!dateInput.validate(valid, true))
            valid = false;
        // In group mode, once rows exist, the header range is reset to span them: the start comes
        // from the first row and the end from the last row.
        if (isGroupMode()) {
            if (hourStartInput.isValidHour() && rows.size() > 0) {
                hourStartInput.setText(rows.get(0).hourStart);
            }
            if (hourEndInput.isValidHour() && rows.size() > 0) {
                hourEndInput.setText(rows.get(rows.size() - 1).hourEnd);
            }
            if (!hourEndInput.validate(valid, true))
                valid = false;
            if (valid) {
                // Compares the hour texts as strings, so the end must sort strictly after the
                // start; e.g. "11:00" after "09:00" passes, while equal hours fail.
                if (hourEndInput.getText().toString()
                        .compareTo(hourStartInput.getText().toString()) > 0) {
                    hourEndInput.setError(null);
                } else {
                    hourEndInput.setError(getString(R.string.Schedule_EndHourError));
                    hourEndInput.requestFocus();
                    valid = false;
                }
            }
        } else {
            // Covers publisher mode and the no-type case, where a matching conductor is required.
            conductorInput .validateNow();
            if (!conductorInput.validateRowIdAndText(valid, conductorId))
                valid = false;
        }
        if (!hourStartInput.validate(valid, true))
            valid = false;
        return valid;
    }

    /**
     * Appends the saved rows in index order and gives each a view. The onCreate path that receives
     * saved state builds no rows, so none are duplicated.
     */
    private void restoreRows(Bundle savedInstanceState) {
        int count = savedInstanceState.getInt(OPT_COUNT, 0);
        for (int i = 0; i < count; i++) {
            AssignmentRow row = new AssignmentRow(savedInstanceState, i);
            rows.add(row);
            addRowView(row);
        }
    }

    /**
     * Stores the count first so restoreRows knows how many suffixed key sets to read.
     */
    private void saveRows(Bundle outState) {
        outState.putInt(OPT_COUNT, rows.size());
        for (AssignmentRow row : rows)
            row.saveTo(outState);
    }

    /**
     * Copies the picked ids and names into the existing state.groups object, which keeps its
     * idsPrev as the baseline for change checks.
     */
    private void openGroupPicker(String idsPrev) {
        ArrangementDetailSave.showMultiChoiceDialog(this, idsPrev, new ArrangementDetailSave.SelectionCallback() {
            @Override public void onSelected(MeetingNavigator.ListSelection listSelection) {
                state.groups.ids = listSelection.ids;
                state.groups.names = listSelection.names;
                updateGroupLabel();
            }
        });
    }

    /**
     * Must run in onCreate before any rows are added, because addRowView attaches rowClickListener
     * and rows built earlier would get a null listener.
     */
    private void setupAddButton() {
        ((Button) findViewById(R.id.btnAssignmentAdd)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                validateHourFields();
                // Passing null asks the dialog for a new row, prefilled from getHourRange.
                showHourDialog(null);
            }
        });

        rowClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                validateHourFields();
                // The clicked view's parent is taken to be the row view, which carries the
                // AssignmentRow through getAssignment.
                final AssignmentButtonView row = (AssignmentButtonView) v.getParent();
                // An empty slot goes straight to the publisher picker; a filled slot gets a menu
                // with edit, delete, select and one removal item per assigned publisher.
                if (row.getAssignment().publishers == null) {
                    openStudentPicker(row);
                } else {
                    ActionMenu menu = new ActionMenu(ServiceAssignmentDetailSave.this, row, R.menu.service_assignement_options, Gravity.START);
                    String action = getString(2131755777);
                    menu.getMenu().findItem(R.id.menu_edit).setTitle(getString(R.string.Arrangement_EditTitle, action));
                    menu.getMenu().findItem(R.id.menu_delete).setTitle(getString(2131755256, action));
                    Menu m = menu.getMenu();
                    addStudentMenuItems(m, row.getAssignment().publishers.ids);
                    menu.setMenuItemClickListener(new ActionMenu.MenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit:
                                    showHourDialog(row);
                                    break;
                                case R.id.menu_delete:
                                    removeRow(row);
                                    break;
                                case R.id.menu_select:
                                    openStudentPicker(row);
                                    break;
                                default:
                                    // Any item not among the fixed ones is a removal item from
                                    // addStudentMenuItems, whose id encodes the publisher.
                                    removeAssignedPublisher(row, item);
                                    break;
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
            }
        };
    }

    /**
     * Starts the multi-select student list under request code 3. "IdParent" carries the row index
     * so applyStudentSelection can find the same row when the result comes back; a null row does
     * nothing.
     */
    private void openStudentPicker(AssignmentButtonView assignmentRow) {
        if (assignmentRow == null)
            return;
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("SelectToPublisher", true);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", buildStudentBundle(assignmentRow));
        intent.putExtra("IdParent", (long) assignmentRow.getAssignment().index);
        startActivityForResult(intent, 3);
    }

    /**
     * Gives the picker the slot's hours, the date, the assignment id and the publisher ids of
     * every row. It also adds a hint built from the slot's start and end.
     */
    private Bundle buildStudentBundle(AssignmentButtonView assignmentRow) {
        HourRange range = getHourRange(assignmentRow);
        Bundle bundle = buildHourBundle(dateInput.getValidDate(), assignmentId, range.start, range.end, rows);
        StringBuilder hint = new StringBuilder();
        MeetingNavigator.appendNameWithArrow(this, hint, range.start, range.end);
        bundle.putString("Hint", hint.toString());
        return bundle;
    }

    /**
     * Adds one menu item per assigned publisher, in group 1, ordered from 5 upward. Lookup errors
     * are reported and the menu is shown without these items.
     */
    private void addStudentMenuItems(Menu menu, String ids) {
        if (StringUtils.isNullOrEmpty(ids)) return;
        MeetingScheduleQueries database = new MeetingScheduleQueries(this, true);
        Cursor cursor = null;
        try {
            database.useFixedRequestCode();
            cursor = database.queryStudentsByIds(ids);
            if (null != cursor && cursor.moveToFirst()) {
                int order = 5;
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("FullName");
                do {
                    // the negated publisher id is used as the menu item id
                    int id = (int) -cursor.getLong(idIndex);
                    String name = cursor.getString(nameIndex);
                    menu.add(1, id, order++, getString(R.string.Schedule_CannotServeAs, name)).setIcon(R.drawable.ic_account_remove_outline_grey600_24dp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            database.closeHelper();
        }
    }

    /**
     * Splits the range into equal slots using integer division and appends them to rows with
     * indexes 0..shifts-1, so rows is expected to be empty. A difference of 180 with 3 shifts
     * gives 60 per slot. A difference of 100 gives 33, so the slots cover 99 and the remainder is
     * dropped. shifts must be above 0; applyShiftCount checks this.
     */
    public static void buildHourRanges(int shifts, String startHour, String endHour, List<AssignmentRow> rows) {

        CommonUtils.TimeValue hourStart = new CommonUtils.TimeValue(startHour);
        CommonUtils.TimeValue hourEnd = new CommonUtils.TimeValue(endHour);

        int mins = (hourEnd.getMinutes() - hourStart.getMinutes()) / shifts;
        for (int i = 0; i < shifts; i++) {
            String savedStart = hourStart.getText();
            hourStart.advance(0, mins);
            rows.add(new AssignmentRow(i, savedStart, hourStart.getText()));
        }
    }

    /**
     * Copies its inputs from the args bundle when created, so a later call to initLoader with the
     * same id keeps the original values.
     */
    private static final class AssignmentLoader extends AsyncTaskLoader<AssignmentState> {

        private final Context context;
        private final long assignmentId;
        private final long groupType;

        private final long arrangementId;

        public AssignmentLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            assignmentId = args.getLong("_id");
            groupType = args.getLong(OPT_ASSIGNMENT_TYPE);
            arrangementId = args.getLong(OPT_ID_ARRANGEMENT);
        }

        /**
         * Type 1 reads the groups by assignment id and the conductors by arrangement id; type 2
         * reads the hour rows. Any other type returns empty selections. Errors are reported
         * quietly and whatever was filled so far is returned.
         */
        @Override public AssignmentState loadInBackground() {
            AssignmentState result = new AssignmentState();
            MeetingScheduleQueries database = new MeetingScheduleQueries(context, true);
            try {
                database.useFixedRequestCode();

                Cursor c;

                if (isPublisherType(groupType)) {

                    c = database.getArrangementGroups(assignmentId);
                    result.groups = ServiceAssignmentDetailSave.readPublisherSelection(c);

                    c = database.getArrangementConductors(arrangementId);
                    result.conductors = ServiceAssignmentDetailSave.readPublisherSelection(c);

                } else if (isGroupType(groupType)) {
                    c = database.getAssignmentPublishers(assignmentId);
                    result.rows = ServiceAssignmentDetailSave.readRows(c);
                }

            } catch (Exception e) {
                ErrorReporter.reportQuietly(e, context);
            } finally {
                database.closeHelper();
            }
            return result;
        }
    }

    /**
     * Expects "_id" and "Name" columns and closes the cursor itself. Example: rows (3, A) and (7,
     * B) give ids "3,7" and names "A; B"; a null or empty cursor gives empty strings.
     */
    public static MeetingNavigator.ListSelection readPublisherSelection(Cursor cursor) {
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                int nameIndex = cursor.getColumnIndexOrThrow("Name");
                do {
                    ids.append(",");
                    ids.append(cursor.getLong(idIndex));
                    names.append("; ");
                    names.append(cursor.getString(nameIndex));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return buildListSelection(ids, names);
    }

    /**
     * requestFor becomes the request code that onActivityResult switches on.
     */
    private void openPublisherPicker(Bundle searchArgs, int requestFor) {
        MeetingNavigator.startStudentSelectToPublisher(this, searchArgs, requestFor);
    }

    private void openLocationPicker(int requestFor) {
        Intent intent = new Intent(this, LocationListActivity.class);
        intent.putExtra("ForSelection", true);
        startActivityForResult(intent, requestFor);
    }

    /**
     * Resets only the values; the layout is left unchanged until the next call to
     * updateLocationViews.
     */
    private void clearLocationSelection() {
        locationId = 0;
        assignmentType = 0;
    }

    /**
     * Removes the row and its view, then renumbers so each index again equals the view position
     * and the saved keys stay contiguous; e.g. removing index 1 of 3 turns index 2 into 1.
     */
    private void removeRow(AssignmentButtonView assignmentRow) {
        rows.remove(assignmentRow.getAssignment());
        assignmentsContainer.removeView(assignmentRow);
        for (int i = 0; i < rows.size(); i++)
            rows.get(i).index = i;
    }

    /**
     * Recovers the publisher id from the negated menu item id, then removes the first matching
     * position in the comma-separated ids list and refreshes the row view.
     */
    private void removeAssignedPublisher(final AssignmentButtonView row, MenuItem selected) {
        MeetingNavigator.ListSelection seln = row.getAssignment().publishers;
        if (seln == null || !seln.hasIds()) {
            return;
        }
        int value = (int) -selected.getItemId();
        String id = String.valueOf(value);
        String[] ids = seln.ids.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (id.equals(ids[i])) {
                seln.removeAt(i);
                row.refresh();
                break;
            }
        }
    }

    /**
     * Builds picker arguments with Option -200. The id is added only for a saved assignment, and
     * the date only when it is set. All rows' publisher ids are joined into "PublisherListIds";
     * e.g. rows with "3,7" and "9" give "3,7,9".
     */
    public static Bundle buildHourBundle(CommonUtils.DateValue date, long assignmentId, String hourStart, String hourEnd, List<AssignmentRow> rows) {
        Bundle bundle = new Bundle();
        bundle.putInt("Option", -200);
        if (assignmentId > 0)
            bundle.putLong("_id", assignmentId);
        if (date.hasValue())
            date.saveToBundle(bundle);
        if (rows != null) {
            StringBuilder ids = new StringBuilder();
            for (AssignmentRow row : rows) {
                MeetingNavigator.ListSelection publishers = row.publishers;
                if (publishers != null && publishers.hasIds()) {
                    ids.append(",");
                    ids.append(row.publishers.ids);
                }
            }
            if (ids.length() > 0)
                bundle.putString("PublisherListIds", ids.substring(1));
        }
        bundle.putString("HourStart", hourStart);
        bundle.putString("HourEnd", hourEnd);
        return bundle;
    }

    /**
     * Runs after the main record is written, so assignmentId is valid. If the type differs from
     * the one the screen opened with, the old mode's child records are deleted before the current
     * mode's data is written.
     */
    private void persistChanges(MeetingScheduleQueries queries2) {
        boolean modified = false;
        if (isPublisherMode()) {
            modified = assignmentType != extras.getLong(OPT_ASSIGNMENT_TYPE);
            if (modified)
                queries2.deleteServiceAssignmentPublisher(assignmentId);
            // Passes true for a new assignment or when the group selection changed.
            queries2.applyDetailChange(assignmentId, state, isNew || state.groups.hasChanged());
        } else if (isGroupMode()) {
            modified = assignmentType != extras.getLong(OPT_ASSIGNMENT_TYPE);
            if (modified)
                queries2.deleteServiceAssignmentGroup(assignmentId);
            queries2.saveAssignmentPublishers(assignmentId, rows, true);
        }
    }

    /**
     * Compares each field with the launch extras; for a new assignment the missing keys read as 0
     * or empty. End hour and publisher count count only in group mode; conductor and groups count
     * only in publisher mode.
     */
    private boolean hasChanges() {
        return locationId != extras.getLong(KEY_LOCATION_ID, 0) ||
                assignmentType != extras.getLong(OPT_ASSIGNMENT_TYPE) ||
                AppHelper.isTextChangedFromBundle(hourStartInput, "HourStart", extras) ||
                (isGroupMode() && (AppHelper.isTextChangedFromBundle(hourEndInput, "HourEnd", extras)
                        || getPublishersPosition() != getPublishersCount()))
                || (isPublisherMode() && (conductorId != extras.getLong(OPT_CONDUCTOR_ID, 0) || state.groups.hasChanged()))
                || AppHelper.isTextChangedFromBundle(notesInput, "Notes", extras);
    }

    private void confirmDelete() {
        AppHelper.showRequiredDialog(this, getConfirmMessage(), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                doDelete();
            }
        });
    }

    /**
     * Returns true after finishing at once when nothing changed. Otherwise it shows a
     * save-or-revert dialog and returns false; "save" runs saveAndFinish, and the negative button
     * only closes the dialog.
     */
    private boolean confirmExit() {
        if (!hasChanges()) {
            discardAndFinish();
            return true;
        }
        new AlertDialog.Builder(this)
                .setTitle(getTitle()).setIcon(AppHelper.getSecondaryIcon(this))
                .setMessage(R.string.Schedule_SaveChangesQuestion)
                .setPositiveButton(R.string.Schedule_ExitSave,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int whichButton) {
                                saveAndFinish();
                            }
                        })
                .setNegativeButton(R.string.Schedule_ExitRevert, null)
                .show();
        return false;
    }

    private void discardAndFinish() {
        finishCancelled();
    }

    /**
     * Finishes with RESULT_OK only if the delete succeeded; otherwise the screen stays open.
     */
    private boolean doDelete() {
        boolean deleted = deleteAssignment();
        if (deleted)
            finishSaved();
        return deleted;
    }

    /**
     * Unlike saveAndFinish, the result carries no id, since the record is gone.
     */
    private void finishSaved() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs validateHour on both header hour fields before a dialog or picker reads them through
     * getHourRange.
     */
    private void validateHourFields() {
        hourStartInput.validateHour();
        hourEndInput.validateHour();
    }

    private void addHourRow(String hourStart, String hourEnd) {
        // The sibling slots below are only generated when the first row is added. The loop
        // only adds rows that end by the end hour.
        boolean addSiblings = rows.size() == 0;
        // The index comes from the current view count, which matches the row count while the two
        // lists are in step.
        AssignmentRow assignment = new AssignmentRow(assignmentsContainer.getChildCount(),
                hourStart, hourEnd);
        rows.add(assignment);

        AssignmentButtonView assignmentRow = addRowView(assignment);

        // The picker opens at once for the new slot; any sibling slots added below are created
        // before its result returns.
        openStudentPicker(assignmentRow);
        if (addSiblings) {
            if (StringUtils.isEmpty(hourStartInput))
                hourStartInput.setText(hourStart);
            if (StringUtils.isEmpty(hourEndInput))
                hourEndInput.setText(hourEnd);
            // fill the remaining time up to the end hour with slots of the same length
            CommonUtils.TimeValue hourTargetEnd = new CommonUtils.TimeValue(hourEndInput.getText().toString());
            CommonUtils.TimeValue hourRowStart = new CommonUtils.TimeValue(hourStart);
            CommonUtils.TimeValue hourRowEnd = new CommonUtils.TimeValue(hourEnd);

            int mins = hourRowEnd.getMinutes() - hourRowStart.getMinutes();
            hourRowStart.advance(0, mins);
            hourRowEnd.advance(0, mins);
            // Keeps adding slots while their end is not after the header end. Example: header end
            // 12:00 and a first slot 09:00–10:00 add 10:00–11:00 and 11:00–12:00; 12:00–13:00
            // would pass the end, so it is not added.
            while (!hourTargetEnd.isBefore(hourRowEnd)) {
                AssignmentRow row = new AssignmentRow(assignmentsContainer.getChildCount(),
                        hourRowStart.getText(),
                        hourRowEnd.getText());
                rows.add(row);
                addRowView(row);
                hourRowStart.advance(0, mins);
                hourRowEnd.advance(0, mins);
            }
        }
    }

    /**
     * Every row view shares rowClickListener; the returned view lets callers open the picker for
     * it.
     */
    private AssignmentButtonView addRowView(AssignmentRow assignment) {
        AssignmentButtonView assignmentRow = new AssignmentButtonView(this);
        assignmentRow.setData(assignment);
        assignmentsContainer.addView(assignmentRow);
        assignmentRow.setOnClickListener(rowClickListener);
        return assignmentRow;
    }

    /**
     * A null row means a new slot; otherwise the dialog edits the given row and offers a delete
     * button. Inside this method, hourStartInput and hourEndInput are the dialog's own fields, not
     * the header fields.
     */
    private void showHourDialog(final AssignmentButtonView row) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.service_dialog_hours, null);
        final EditTextHour hourStartInput = (EditTextHour) view.findViewById(R.id.txtHourStart);
        final EditTextHour hourEndInput = (EditTextHour) view.findViewById(R.id.txtHourEnd);

        StringUtils.applyCaptionPair(this,
                view, R.id.txtHourStartCaption, R.id.txtHourEndCaption);
        HourRange range = getHourRange(row);
        hourStartInput.setText(range.start);
        hourEndInput.setText(range.end);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty because the real handler is attached after show.
                    @Override public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).setCancelable(false);
        if (row != null) {
            builder.setNeutralButton(getString(2131755256, ""),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeRow(row);
                        }
                    });
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // replaces the default handler so the dialog stays open while the input is invalid
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The end must pass its own check and be later than the start; only then is the
                // row updated or a new slot added, and the dialog closes.
                boolean valid = hourStartInput.validate(true, true);
                if (!hourEndInput.validate(valid, true))
                    valid = false;
                if (valid && !StringUtils.isTimeAfter(hourEndInput.getText().toString(),
                        hourStartInput.getText().toString())) {
                    hourEndInput.setError(getString(2131755071));
                    hourEndInput.requestFocus();
                    valid = false;
                }
                if (valid) {
                    if (row != null) {
                        row.getAssignment().hourStart = hourStartInput.getText().toString();
                        row.getAssignment().hourEnd = hourEndInput.getText().toString();
                        row.refresh();
                    } else {
                        addHourRow(hourStartInput.getText().toString(),
                                hourEndInput.getText().toString());
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses its own query object and closes it in finally; an exception is reported and counts as
     * not deleted.
     */
    private boolean deleteAssignment() {
        boolean deleted = false;
        MeetingScheduleQueries database = new MeetingScheduleQueries(this, false);
        try {
            database.useFixedRequestCode();
            deleted = database.deleteServiceAssignment(assignmentId);
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        } finally {
            database.closeHelper();
        }
        return deleted;
    }

    /**
     * Returns the saved id, which for a new assignment is the one just inserted.
     */
    private void saveAndFinish() {
        if (saveAssignment()) {
            Intent intent = new Intent();
            intent.putExtra("_id", assignmentId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Validates, builds the main record values and inserts or updates it, then writes the child
     * records. Invalid input, a failed write and an exception all lead to the same error message
     * and a false result.
     */
    private boolean saveAssignment() {
        boolean saved = false;
        MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
        try {
            if (validateInputs()) {
                queries.useFixedRequestCode();
                ContentValues values = queries.buildMeetingTimeValues(
                        locationId, assignmentType,
                        dateInput.getValidDate(),
                        hourStartInput.getText().toString(),
                        hourEndInput.getText().toString(),
                        getPublishersPosition(),
                        conductorId,
                        notesInput.getText().toString());
                if (isNew) {
                    if (isGroupMode()) {
                        // Remembers the chosen publisher count, and only when creating a
                        // group-mode assignment.
                        savePublishersPreference();
                    }
                    assignmentId = queries.insertServiceAssignment(values);
                    // -1 from the insert means failure, so the child records are skipped.
                    if (assignmentId != -1) {
                        persistChanges(queries);
                        saved = true;
                    }
                } else {
                    if (queries.updateServiceAssignment(assignmentId, values)) {
                        persistChanges(queries);
                        saved = true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        } finally {
            queries.closeHelper();
        }
        if (!saved) {
            ErrorReporter.showErrorMessage(this);
            return false;
        }
        return true;
    }

    private void savePublishersPreference() {
        ArrangementDetailSave.savePublishersPreference(this, publishersSpinner);
    }

    @Override public Loader<AssignmentState> onCreateLoader(int id, Bundle args) {
        return new AssignmentLoader(this, args);
    }

    /**
     * Replaces the selections with the loaded ones and, in group mode, adds the loaded rows.
     */
    @SuppressLint("Range") @Override public void onLoadFinished(Loader<AssignmentState> loader, AssignmentState result) {
        this.state = result;
        this.updateGroupLabel();
        this.updateConductorsList();

        if (isGroupMode()) {
            addRowsFromState();
        }
    }

    @Override public void onLoaderReset(Loader<AssignmentState> loader) {
    }

    /**
     * The count returned for the name is used as the id.
     */
    private long findIdByName(CharSequence name, String guid) {
        return MeetingNavigator.countByName(this, name, guid);
    }

    /**
     * Reused across autocomplete searches until onDestroy releases it.
     */
    private MeetingScheduleQueries getQueries() {
        if (queries == null) {
            queries = new MeetingScheduleQueries(this, true);
            queries.useFixedRequestCode();
        }
        return queries;
    }

    /**
     * Proposes the hours for the slot dialog. A given row returns its own hours. With no rows, the
     * header range is used, capped at 120 minutes when the header span is long; e.g. 09:00–12:00
     * becomes 09:00–11:00, while 09:00–10:00 is kept. Otherwise it returns the slot that follows
     * the last one, with the same length.
     */
    private HourRange getHourRange(AssignmentButtonView row) {
        HourRange range = new HourRange();
        if (row != null) {
            range.start = row.getAssignment().hourStart;
            range.end = row.getAssignment().hourEnd;

        } else if (rows.size() == 0) {
            range.start = hourStartInput.getText().toString();
            range.end = hourEndInput.getText().toString();
            CommonUtils.TimeValue hourRangeStart = new CommonUtils.TimeValue(range .start);
            CommonUtils.TimeValue hourRangeEnd = new CommonUtils.TimeValue(range.end);
            int mins = hourRangeEnd.getMinutes() - hourRangeStart.getMinutes();
            // The end is pushed forward by the span itself, so the check below compares twice the
            // span with 120.
            hourRangeEnd.advance(0, mins);
            // longer ranges are proposed as a first slot of 120 minutes
            if (hourRangeEnd.getMinutes() - hourRangeStart.getMinutes() > 120) {
                hourRangeStart.advance(0, 120);
                range.end = hourRangeStart.getText();
            }
        } else {
            AssignmentRow last = rows.get(rows.size() - 1);
            range.start = last.hourEnd;
            CommonUtils.TimeValue hourRangeStart = new CommonUtils.TimeValue(last.hourStart);
            CommonUtils.TimeValue hourRangeEnd = new CommonUtils.TimeValue(last.hourEnd);
            int mins = hourRangeEnd.getMinutes() - hourRangeStart.getMinutes();
            hourRangeEnd.advance(0, mins);
            range.end = hourRangeEnd.getText();
            // An end later than "23:59" is cleared, so the user must enter it. Example: after
            // 09:00–10:00, the proposal is 10:00–11:00.
            if (StringUtils.isTimeAfter(range.end, "23:59")) {
                range.end = "";
            }
        }
        return range;
    }

    private int getPublishersCount() {
        return ArrangementDetailSave.getPublishersCount(this, isNew, extras);
    }

    private Bundle buildSearchArgs() {
        Bundle bundle = buildDetailBundle(
                dateInput.getValidDate(), assignmentId, conductorId,
                hourStartInput.getText().toString(), state
        );
        bundle.putString("Hint", (String) conductorInput.getHint());
        return bundle;
    }

    /**
     * Builds picker arguments with Option -220. The id is added only when it is above 0, and the
     * date only when it is set. Groups and conductors go under "GroupListIds" and
     * "ConductorListIds".
     */
    public static Bundle buildDetailBundle(CommonUtils.DateValue date, long assistantId, long conductorId, String hourStart, AssignmentState state) {
        Bundle bundle = new Bundle();
        bundle.putInt("Option", -220);
        if (assistantId > 0)
            bundle.putLong("_id", assistantId);
        if (date.hasValue())
            date.saveToBundle(bundle);
        bundle.putLong("idStudent", conductorId);
        bundle.putString("HourStart", hourStart);
        bundle.putString(OPT_GROUP_LIST_IDS, state.groups.ids);
        bundle.putString("ConductorListIds", state.conductors.ids);
        return bundle;
    }

    private void setupHourFields() {
        hourStartCaption = (TextView) findViewById(R.id.txtHourStartCaption);
        TextView hourStartCaption2 = findViewById(R.id.txtHourStartCaption2);
        hourEndCaption2 = findViewById(R.id.txtHourEndCaption2);
        publishersCaption2 = findViewById(R.id.txtPublishersCaption2);
        conductorCaption2 = findViewById(R.id.txtConductorCaption2);
        this.hourStartCaption2 = hourStartCaption2;
    }

    /**
     * Views and extras are set up first. state and the add button are created before any rows so
     * row views get a listener. A first launch without "_id" starts empty. A launch with "_id"
     * fills the form from the extras and may build shift rows. A recreated screen restores only
     * the selections here; fields and rows follow in onRestoreInstanceState.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.setTitleWithLocale(this, R.string.Schedule_ServiceAssignment);
        setContentView(R.layout.service_assignment_activity_save);

        extras = getIntent().getExtras();
        // Treats a launch without extras as an empty bundle so the later key lookups work.
        if (extras == null)
            extras = new Bundle();

        locationCaption = (TextView) findViewById(R.id.ViewLocationCaption);
        locationInput = (EditTextAutoComplete) findViewById(R.id.txtLocation);
        StringUtils.applyCaptionStyles( this,
                R.id.txtDateCaption, R.id.txtHourStartCaption,R.id.txtHourEndCaption,
                R.id.txtPublishersCaption, R.id.txtConductorCaption,
                R.id.txtHourStartCaption2, R.id.txtHourEndCaption2,
                R.id.txtPublishersCaption2, R.id.txtConductorCaption2
        );

        dateInput = (EditTextDate) findViewById(R.id.txtDate);
        dayText = (TextView) findViewById(R.id.txtDay);
        hourStartInput = (EditTextHour) findViewById(R.id.txtHourStart);
        hourEndInput = (EditTextHour) findViewById(R.id.txtHourEnd);
        hourEndRow = (TableRow) findViewById(R.id.tableRowHourEnd);

        publishersRow = (View) findViewById(R.id.tableRowPublishers);
        publishersSpinner = publishersRow .findViewById(R.id.spinnerBox);
        setupPublisherSpinner();
        setupHourFields();
        conductorRow = (View) findViewById(R.id.tableRowConductor);
        fsMeetingsView = (View) findViewById(R.id.viewFSMeetings);
        shiftView = (View) findViewById(R.id.viewShift);
        assignmentsContainer = (LinearLayout) findViewById(R.id.viewAssignments);
        conductorInput = (EditTextAutoComplete) findViewById(R.id.txtConductor);

        conductorsList = (TextView) findViewById(R.id.txtConductorsList);
        groupsButton = (Button) findViewById(R.id.btnGroups);
        notesInput = (EditText) findViewById(R.id.TxtNotes);
        ((TextView) findViewById(R.id.txtShift)).setText("  / " + getString(R.string.Arrangement_ShiftCount));

        if (extras.containsKey("_id")) {
            assignmentId = extras.getLong("_id");
        }

        dateInput.setOnChangedListener(new AppHelper.ViewReadyListener() {
            @Override public void onValueChanged(View view) {
                // Large screens show the long date form next to the date field, others the short
                // form.
                if (getResources().getBoolean(R.bool.com_isLarge)) {
                    dayText.setText("(" + dateInput.getValidDate().formatLong(ServiceAssignmentDetailSave.this) + ")");
                } else {
                    dayText.setText("("+ dateInput.getValidDate().formatShort(ServiceAssignmentDetailSave.this)+")");
                }
            }
        });

        state = new AssignmentState();
        setupGroupsButton();
        updateConductorsList();
        setupAddButton();

        isNew = assignmentId == -1;
        // The "_id" check matches the isNew test, since assignmentId keeps -1 only when that key
        // is absent.
        if ((savedInstanceState == null)) {
            if (isNew && !extras.containsKey("_id")) {
                updateLocationViews(0);
                // A new assignment starts with the spinner at the stored publisher count minus
                // one.
                AppHelper.setSpinnerSelection(publishersSpinner, getPublishersCount() - 1);
                locationInput.findFocus();
            } else {
                restoreFields(extras);
                hourStartInput.setText(extras.getString("HourStart"));
                hourEndInput.setText(extras.getString("HourEnd"));
                applyShiftCount(extras.getInt(OPT_SHIFTS));
                notesInput.setText(extras.getString("Notes"));
                AppHelper.setKeyboardPanHidden(this);
            }
            // Selections passed in the extras count as unchanged, because their previous ids are
            // set equal to the current ones.
            if (extras.containsKey(OPT_GROUP_LIST_IDS)) {
                restoreState(extras);
                state.groups.idsPrev = state.groups.ids;
                state.conductors.idsPrev = state.conductors.ids;
            } else if (isPublisherMode()) {
                startAssignmentLoader();
            }
        } else {
            restoreState(savedInstanceState);
        }

        // Must exist before setupConductorField, which builds its adapter from it.
        listHelper = new ListCache(this);

        setupLocationField();
        setupConductorField();

        if (isNew) {
            getSupportActionBar().setTitle(R.string.Schedule_ServiceAssignmentNew);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.Arrangement_EditTitle, ""));
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
        menu.findItem(R.id.com_menu_share).setVisible(true);
        menu.findItem(R.id.com_menu_send).setVisible(true);

        // Delete is hidden for an assignment that has not been saved.
        MenuItem item = menu.findItem(R.id.com_menu_delete);
        if (isNew)
            item.setVisible(false);
        else
            item.setTitle(getString(2131755256, getString(R.string.Schedule_ServiceAssignment)));
        return true;
    }

    /**
     * Closes the list cache and the shared query object and drops loader 0, so a finished load
     * cannot reach a destroyed screen.
     */
    @Override public void onDestroy() {
        listHelper.close();
        releaseQueries();
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    private void releaseQueries() {
        if (queries != null) {
            queries.closeHelper();
            queries = null;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through confirmExit, whose result is returned as the handled state.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return confirmExit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance to handle the item, and only unhandled ids reach
        // the switch.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.com_menu_save:
                saveAndFinish();
                return true;
            case R.id.com_menu_send:
                shareAssignment(ExportHelper.ExportCallback.Send);
                return true;
            case R.id.com_menu_share:
                shareAssignment(ExportHelper.ExportCallback.Share);
                return true;

            case R.id.com_menu_delete:
                confirmDelete();
                return true;
            case R.id.com_menu_cancel:
                confirmExit();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_OK) && data != null) {
            // This local bundle holds the picker's result and shadows the launch extras field.
            Bundle extras = data.getExtras();
            if (extras == null)
                return;
            switch (requestCode) {
                case 1:
                    locationId = extras.getLong("_id");
                    updateLocationViews(extras.getLong(OPT_ASSIGNMENT_TYPE));
                    locationInput.setText(extras.getString("Name"));
                    break;
                case 2:
                    conductorId = extras.getLong("_id");
                    conductorInput.setText(extras.getString("FullName"));
                    break;
                case 3:
                    applyStudentSelection(extras);
                    break;
            }
        }
    }

    /**
     * Uses the "IdParent" index set by openStudentPicker to find the row and its view; a negative
     * index is ignored. The picked ids are added to the row's publishers, not swapped in.
     */
    private void applyStudentSelection(Bundle pickerResult) {
        String ids = pickerResult .getString("ListIds");
        int index = (int) pickerResult.getLong("IdParent");
        if (index < 0)
            return;
        AssignmentRow assignment = rows.get(index);
        assignment.addPublishers(MeetingNavigator.parseListSelection(this, ids));
        AssignmentButtonView assignmentRow = (AssignmentButtonView) assignmentsContainer.getChildAt(assignment.index);
        assignmentRow.refresh();
    }

    /**
     * Called after onCreate, so it refills the fields and rebuilds the rows that onCreate left
     * empty on this path.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFields(savedInstanceState);
            restoreRows(savedInstanceState);
        }
    }

    /**
     * Saves the same keys that restoreFields and restoreRows read, plus the selections and every
     * row.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_LOCATION_ID, locationId);
        outState.putLong(OPT_ASSIGNMENT_TYPE, assignmentType);
        outState.putString(OPT_LOCATION_NAME, locationInput.getText().toString());
        dateInput.saveState(outState);
        outState.putInt("publishers", getPublishersPosition());
        outState.putLong(OPT_CONDUCTOR_ID, conductorId);
        outState.putString(OPT_CONDUCTOR_NAME, conductorInput.getText().toString());
        state.saveTo(outState);
        saveRows(outState);
    }

    /**
     * Builds an HTML summary: the location, then either the date and each slot with its
     * publishers, or the date, hour, conductor and any groups, then the notes. getConfirmMessage
     * supplies the subject.
     */
    public void shareAssignment(ExportHelper.ExportCallback callback) {
        HtmlBuilder builder = new HtmlBuilder(this);
        builder.appendBoldTitle(locationCaption.getText().toString(), true);
        builder.appendItem(locationInput.getText().toString());
        if (isGroupMode()) {
            builder.appendSectionIfAnyText(R.string.Schedule_Date, dateInput.toString());
            builder.appendTitle(R.string.Schedule_HoursAndPublishers);
            for (AssignmentRow row : rows) {
                String value = StringUtils.formatNames(this,
                        row.getDisplayText(this), row.getPublisherNames());
                builder.appendItem(value);
            }
        } else {
            builder.appendSectionIfAnyText(2131755777, dateInput.toString());
            builder.appendItemFormatted(R.string.Schedule_HourAbbr, hourStartInput.getText().toString());
            builder.appendItemFormatted(R.string.Schedule_MainConductor, conductorInput  .getText().toString());
            if (state.groups.hasIds()) {
                builder.appendTitleRes(R.string.MainActivity_title_groups, true);
                builder.appendItem(state.groups.names);
            }
        }
        builder.appendMessageSection(notesInput.getText().toString());

        builder.share(callback, getConfirmMessage());
    }

    /**
     * Groups cursor records into rows by start hour, and only consecutive records can merge, so
     * the query must return each slot's records together. A null publisher id adds the slot with
     * nobody assigned. Example: (09:00, 3), (09:00, 7), (10:00, null) give two rows with ids "3,7"
     * and "".
     */
    public static List<AssignmentRow> readRows(Cursor cursor) { List<AssignmentRow> result = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                AssignmentRow row = null;
                String hourPrev = null;

                int hourStartIndex = cursor.getColumnIndexOrThrow("HourStart");
                int hourEndIndex = cursor.getColumnIndexOrThrow("HourEnd");

                int idPublisherIndex = cursor.getColumnIndexOrThrow("idPublisher");
                int namePublisherIndex = cursor.getColumnIndexOrThrow("PublisherName");

                StringBuilder ids = new StringBuilder();
                StringBuilder names = new StringBuilder();
                do {
                    // a new row starts whenever the start hour changes
                    if (!StringUtils.isSameText(hourPrev, cursor.getString(hourStartIndex))) {
                        if (row != null) {

                            row.publishers = buildListSelection(ids, names);
                            ids.setLength(0);
                            names.setLength(0);
                        }
                        hourPrev = cursor.getString(hourStartIndex);
                        // The row takes its end hour from the first record of its group.
                        row = new AssignmentRow(result.size(),
                                hourPrev, cursor.getString(hourEndIndex));
                        result.add(row);
                    }
                    if (!cursor.isNull(idPublisherIndex)) {
                        ids.append(",");
                        ids.append(cursor.getLong(idPublisherIndex));
                        names.append("; ");
                        names.append(cursor.getString(namePublisherIndex));
                    }
                } while (cursor.moveToNext());
                // The last row is closed here, because the loop ends without another change of
                // start hour.
                row.publishers = buildListSelection(ids, names);
            }
            cursor.close();
        }
        return result;
    }
}
