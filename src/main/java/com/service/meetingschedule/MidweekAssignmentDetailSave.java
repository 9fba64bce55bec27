/*
 * Edits or creates one midweek meeting assignment. The form holds a date, twelve person fields,
 * check boxes for halls and living parts, notes, and song, title and time details kept in a
 * WeekSchedule. Each person field is an autocomplete view that stores a database row id next to
 * the typed name. onCreate finds the views and attaches listeners, then either seeds only the date
 * for a new record or fills every field from the launch extras. Each setup method ties a field to
 * a cursor adapter, a name validator and a search screen whose result comes back through
 * onActivityResult. Saving goes through validateAndSave, which can stop on confirmation dialogs
 * that re-enter it with one check turned off, clears unchecked parts and writes through
 * saveToDatabase.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import app.database.ListCache;
import app.database.CursorListAdapter;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers pass the record in the launch extras under the keys that restoreFieldsFromBundle and
 * restoreFromBundle read. An _id extra makes the screen edit that row, and without one it creates
 * a new row.
 */
public class MidweekAssignmentDetailSave
        extends AppCompatActivity {

    private EditTextDate dateField;
    private TextView specialWeeksText;
    private EditTextAutoComplete chairmanField;
    private EditTextAutoComplete prayerOpeningField;
    private EditTextAutoComplete treasuresField;
    private EditTextAutoComplete gemsField;
    private EditTextAutoComplete counselor1Field;
    private EditTextAutoComplete counselor2Field;
    private EditTextAutoComplete living1Field;
    private EditTextAutoComplete living2Field;
    private EditTextAutoComplete living3Field;
    private EditTextAutoComplete bibleStudyField;
    private EditTextAutoComplete readerField;
    private EditTextAutoComplete prayerClosingField;
    private View ministryCaption;
    private View ministryCaptionLine;
    private CheckBox hall1CheckBox;
    private CheckBox hall2CheckBox;
    private CheckBox living2CheckBox;
    private CheckBox living3CheckBox;
    private TextView treasuresCaption;
    private TextView gemsCaption;
    private TextView living1Caption;
    private EditText notesField;
    private View bibleStudyRow;
    private View readerRow;
    private View hall1View;
    private View hall2View;
    private View living3Row;
    /**
     * Set once in onCreate from rowId < 0. It chooses between insert and update in saveToDatabase,
     * hides the delete menu item and picks the action bar title.
     */
    private boolean isNew = false;
    /**
     * Read from the local congregation preference before any hall box is set, because the hall 1
     * listener and updateSpecialWeeks consult it. With 0 every hall control stays hidden, with 1
     * only the first hall box can show, and with 2 both can.
     */
    private int hallCount;
    /**
     * -1 means the record is not stored yet. After a successful insert it holds the new id, which
     * finishWithResult returns under _id, and buildSearchArgs passes it on when it is positive.
     */
    private long rowId = -1;
    /**
     * Holds the song numbers, part titles, living times, livingCount and weekType. The details
     * dialog edits this same object in place, and saveToDatabase and onSaveInstanceState read from
     * it.
     */
    private ScheduleActivity.WeekSchedule assignment;
    private Context context;
    /**
     * The launch extras, replaced by an empty bundle when there are none, so it is never null
     * after onCreate.
     */
    private Bundle arguments;
    /**
     * Passed to every autocomplete adapter and closed in onDestroy.
     */
    private ListCache dataSource;
    /**
     * Stays null until onCreateOptionsMenu runs. setLiving3Enabled dereferences it, so that method
     * may only be called once the menu exists.
     */
    private MenuItem liveMenuItem = null;
    /**
     * Created on first use by getDbHelper and shared by all autocomplete queries. saveToDatabase
     * and saveRecord open their own helpers instead.
     */
    private MeetingScheduleQueries dbHelper;
    /**
     * Whether the third living row is shown. It is kept across recreation under "menuLiving3" and
     * applied to the row and menu item when the menu is built.
     */
    private boolean living3Enabled;

    /**
     * Builds the extras for a person search. Each listed option code adds a Frequency key naming a
     * column and one to three IdLast keys naming that role's id columns. Any other code adds only
     * Option and Week. For example, -290 yields Frequency "CounselorFrequency", IdLast
     * "idCounselor1" and IdLast2 "idCounselor2". The date is written only when it is not empty.
     * _id is written only when the passed id is above zero, so a caller passing -1 adds none. Week
     * is set to 1 on every call.
     */
    public static Bundle createSearchBundle(CommonUtils.DateValue value, int searchOption, long personRowId) {
        Bundle args = new Bundle();
        args.putInt("Option", searchOption);

        switch (searchOption) {

            case -420:
                args.putString("Frequency", "ReaderBSFrequency");
                args.putString("IdLast", "idReaderBS");
                break;

            case -410:
                args.putString("Frequency", "CongregationBSFrequency");
                args.putString("IdLast", "idCongregationBS");
                break;

            case -290:
                args.putString("Frequency", "CounselorFrequency");
                args.putString("IdLast", "idCounselor1");
                args.putString("IdLast2", "idCounselor2");
                break;

            case -270:
                args.putString("Frequency", "TreasuresFrequency");
                args.putString("IdLast", "idTreasures");
                break;

            case -260:
                args.putString("Frequency", "ChairmanLAMMFrequency");
                args.putString("IdLast", "idChairmanLAMM");
                break;

            case -280:
                args.putString("Frequency", "GemsFrequency");
                args.putString("IdLast", "idGems");
                break;

            case -250:
                args.putString("Frequency", "PrayersFrequency");
                args.putString("IdLast", "idPrayerO");
                args.putString("IdLast2", "idPrayerC");
                break;

            case -400:
                args.putString("Frequency", "LivingFrequency");
                args.putString("IdLast", "idLiving1");
                args.putString("IdLast2", "idLiving2");
                args.putString("IdLast3", "idLiving3");
                break;
        }

        if(!value.isEmpty())
            value.writeTo(args);

        if (personRowId > 0)
            args.putLong("_id", personRowId);

        args.putInt("Week", 1);

        return args;
    }

    /**
     * Shows a modal form for the songs, part titles and living times of callback, and on OK writes
     * the edits straight into that same object before calling caller.accept. OK reads back every
     * field, including hidden ones, which keep their earlier values. The neutral button sets the
     * songs to 0 and the titles to empty but leaves the three times unchanged. Cancel changes
     * nothing and calls nothing. setCancelable(false) keeps back presses and outside touches from
     * closing the dialog.
     */
    public static void showAssignmentDialog(Context context,
                                            final ScheduleActivity.WeekSchedule callback,
                                            final AssignmentCallback caller) {

        View layout = AppHelper.inflateLayout(context, R.layout.midweek_assignment_dialog);

        StringUtils.applyCaptionFontToView(context,
                layout,
                R.id.txtSongSCaption,
                R.id.txtTreasuresCaption,
                R.id.txtGemsCaption,
                R.id.txtSongMCaption,
                R.id.txtLiving1Caption,
                R.id.txtLiving2Caption,
                R.id.txtLiving3Caption,
                R.id.txtSongECaption);

        final EditText songStartView = layout.findViewById(R.id.txtSongS);
        final EditText treasuresTitleView = layout.findViewById(R.id.txtTreasures);
        final EditText bibleReadingTitleView = layout.findViewById(R.id.txtGems);
        final EditText songMiddleView = layout.findViewById(R.id.txtSongM);
        final EditText living1TitleView = layout.findViewById(R.id.txtLiving1);
        final EditText living2TitleView = layout.findViewById(R.id.txtLiving2);
        final EditText living3TitleView = layout.findViewById(R.id.txtLiving3);
        final EditText living1TimeView = layout.findViewById(R.id.txtLiving1Time);
        final EditText living2TimeView = layout.findViewById(R.id.txtLiving2Time);
        final EditText living3TimeView = layout.findViewById(R.id.txtLiving3Time);
        final EditText songEndView = layout.findViewById(R.id.txtSongE);

        // A value of 0 counts as unset, so its field is left empty rather than showing the digit
        // 0. The same rule applies to the two other songs and the three times below.
        if (callback.songStart != 0) {
            songStartView.setText(String.valueOf(callback.songStart));
        }

        if (callback.songMiddle != 0) {
            songMiddleView.setText(String.valueOf(callback.songMiddle));
        }

        if (callback.songEnd != 0) {
            songEndView.setText(String.valueOf(callback.songEnd));
        }

        treasuresTitleView.setText(callback.treasuresTitle);
        bibleReadingTitleView.setText(callback.bibleReadingTitle);
        living1TitleView.setText(callback.living1Title);
        living2TitleView.setText(callback.living2Title);
        living3TitleView.setText(callback.living3Title);

        if (callback.living1Time != 0) {
            living1TimeView.setText(String.valueOf(callback.living1Time));
        }

        if (callback.living2Time != 0) {
            living2TimeView.setText(String.valueOf(callback.living2Time));
        }

        if (callback.living3Time != 0) {
            living3TimeView.setText(String.valueOf(callback.living3Time));
        }

        // livingCount comes from the caller, which derives it from the living check boxes. With 1,
        // both the second and third living rows are hidden; with 2, only the third is.
        if (callback.livingCount < 2) {

            layout.findViewById(R.id.txtLiving2Caption).setVisibility(View.GONE);
            living2TitleView.setVisibility(View.GONE);
            living2TimeView.setVisibility(View.GONE);
        }

        if (callback.livingCount < 3) {

            layout.findViewById(R.id.txtLiving3Caption).setVisibility(View.GONE);
            living3TitleView.setVisibility(View.GONE);
            living3TimeView.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(context)
                .setIcon(AppHelper.getAccentIcon(context, R.drawable.ic_file_document_outline_white))
                .setTitle(2131755788)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Values are copied into the shared WeekSchedule before accept, so the
                        // handler reads the edited values from the very object it passed in.
                        callback.songStart = AppHelper.getIntValue(songStartView);
                        callback.songMiddle =  AppHelper.getIntValue(songMiddleView);
                        callback.songEnd =  AppHelper.getIntValue(songEndView);
                        callback.living1Time =  AppHelper.getIntValue(living1TimeView);
                        callback.living2Time =  AppHelper.getIntValue(living2TimeView);
                        callback.living3Time =  AppHelper.getIntValue(living3TimeView);
                        callback.treasuresTitle = treasuresTitleView.getText().toString();
                        callback.bibleReadingTitle = bibleReadingTitleView.getText().toString();
                        callback.living1Title = living1TitleView.getText().toString();
                        callback.living2Title = living2TitleView.getText().toString();
                        callback.living3Title = living3TitleView.getText().toString();

                        caller.accept(callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(2131755174, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The times are not reset here, so captions rebuilt by the accept handler
                        // still show the earlier living times next to the default labels.
                        callback.songStart = 0;
                        callback.songMiddle = 0;
                        callback.songEnd = 0;
                        callback.treasuresTitle = "";
                        callback.bibleReadingTitle = "";
                        callback.living1Title = "";
                        callback.living2Title = "";
                        callback.living3Title = "";

                        caller.accept(callback);
                    }
                })
                .show();
    }

    /**
     * Appends one labelled line to the share text from a bundle string. The line is skipped when
     * the value is absent or empty, so roles nobody fills do not appear.
     */
    private static void addNamedField(HtmlBuilder html, Bundle args, String key, int label) {

        String value =  args.getString(key);

        if(!StringUtils.isEmpty(value)) {
            html.appendItemFormatted(label, value);
        }
    }

    /**
     * Returns false when field1 holds a row id equal to field2's. In that case it marks both
     * fields with the same error, focuses field1 and shows an error message. Otherwise it clears
     * any earlier error on both and returns true. A field1 without a row id always passes,
     * whatever field2 holds.
     */
    private boolean checkDuplicateParticipant(EditTextAutoComplete field1, EditTextAutoComplete field2) {

        if (field1.hasRowId() && field1.getRowId() == field2.getRowId()) {

            field1.setError(context.getString(2131755071));
            field2.setError(context.getString(2131755071));
            field1.requestFocus();

            ErrorReporter.showError(context, 2131755584);

            return false;
        } else {

            field1.setError(null);
            field2.setError(null);

            return true;
        }
    }

    /**
     * Each of these per-field helpers pairs a field with its search option code and hint label,
     * and rebuilds the bundle on every call so it reflects the form at that moment. The two
     * counselor helpers share -290, the three living helpers share -400 and the two prayer helpers
     * share -250; they differ only in the field and hint.
     */
    private Bundle chairmanSearchArgs() {
        return buildSearchArgs(-260, chairmanField, 2131755600);
    }

    private Bundle prayerOpeningSearchArgs() {
        return buildSearchArgs(-250, prayerOpeningField, 2131755479);
    }

    private Bundle treasuresSearchArgs() {
        return buildSearchArgs(-270, treasuresField, 2131755429);
    }

    private Bundle gemsSearchArgs() {
        return buildSearchArgs(-280, gemsField, 2131755423);
    }

    private Bundle counselor1SearchArgs() {
        return buildSearchArgs(-290, counselor1Field, 2131755501);
    }

    private Bundle counselor2SearchArgs() {
        return buildSearchArgs(-290, counselor2Field, 2131755502);
    }

    private Bundle living1SearchArgs() {
        return buildSearchArgs(-400, living1Field, 2131755425);
    }

    private Bundle living2SearchArgs() {
        return buildSearchArgs(-400, living2Field, 2131755426);
    }

    private Bundle living3SearchArgs() {
        return buildSearchArgs(-400, living3Field, 2131755427);
    }

    private Bundle bibleStudySearchArgs() {
        return buildSearchArgs(-410, bibleStudyField, 2131755422);
    }

    private Bundle readerSearchArgs() {
        return buildSearchArgs(-420, readerField, 2131755492);
    }

    private Bundle prayerClosingSearchArgs() {
        return buildSearchArgs(-250, prayerClosingField, 2131755478);
    }

    /**
     * Extras are read and assignment is created first, so later steps never see null. Listeners
     * are attached before any value is loaded, so setting the check boxes below runs the same
     * visibility rules a user tap would. On recreation the loading branch is skipped and
     * onRestoreInstanceState refills the form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Without extras an empty bundle is used. It has no _id, so the screen treats the record
        // as new.
        arguments = getIntent().getExtras();

        if (arguments == null) {
            arguments = new Bundle();
        }

        assignment = new ScheduleActivity.WeekSchedule();

        super.onCreate(savedInstanceState);

        AppHelper.setTitleWithLocale(this, getResources().getBoolean(R.bool.com_isLarge)
                ? 2131755698
                : 2131755474);

        setContentView(R.layout.midweek_assignment_activity_save);

        context = this;

        dateField = findViewById(R.id.txtDate);
        specialWeeksText = findViewById(R.id.txtSpecialWeeks);
        chairmanField = findViewById(R.id.txtChairman);
        prayerOpeningField = findViewById(R.id.txtPrayer_O);
        treasuresField = findViewById(R.id.txtTreasures);
        gemsField = findViewById(R.id.txtGems);
        counselor1Field = findViewById(R.id.txtCounselor1);
        counselor2Field = findViewById(R.id.txtCounselor2);
        living1Field = findViewById(R.id.txtLiving1);
        living2Field = findViewById(R.id.txtLiving2);
        living3Field = findViewById(R.id.txtLiving3);
        bibleStudyField = findViewById(R.id.txtBibleStudy);
        readerField = findViewById(R.id.txtReader);
        prayerClosingField = findViewById(R.id.txtPrayer_C);
        ministryCaption = findViewById(R.id.viewMinistryCaption);
        ministryCaptionLine = findViewById(R.id.viewMinistryCaptionLine);
        hall1CheckBox = findViewById(R.id.chkHall1);
        hall2CheckBox = findViewById(R.id.chkHall2);
        living2CheckBox = findViewById(R.id.chkLiving2Caption);
        living3CheckBox = findViewById(R.id.chkLiving3Caption);
        treasuresCaption = findViewById(R.id.txtTreasuresCaption);
        gemsCaption = findViewById(R.id.txtGemsCaption);
        living1Caption = findViewById(R.id.txtLiving1Caption);

        StringUtils.applyCaptionFont(this,
                R.id.txtDateCaption,
                R.id.txtChairmanCaption,
                R.id.txtPrayerCaption_O,
                R.id.txtTreasuresCaption,
                R.id.txtGemsCaption,
                R.id.txtCounselor1Caption,
                R.id.txtCounselor2Caption,
                R.id.txtLiving1Caption,
                R.id.chkLiving2Caption,
                R.id.chkLiving3Caption,
                R.id.txtBibleStudyCaption,
                R.id.txtReaderCaption,
                R.id.txtPrayerCaption_C);

        notesField = findViewById(R.id.TxtNotes);
        bibleStudyRow = findViewById(R.id.tableRowBibleStudy);
        readerRow = findViewById(R.id.tableRowReader);
        hall1View = findViewById(R.id.viewHall1);
        hall2View = findViewById(R.id.viewHall2);
        living3Row = findViewById(R.id.tableRowLiving3);

        // Must come before the check boxes are set from the arguments, otherwise their dependent
        // views would not follow the loaded state.
        setupListeners();

        // Read before any hall box is checked, because the hall 1 listener reads hallCount when it
        // fires.
        hallCount = LocalCongregationPreference.getHalls(this);

        if (arguments.containsKey("_id")) {
            rowId = arguments.getLong("_id");
        }

        isNew = rowId < 0;

        // Runs only on first creation. After a configuration change the widgets and
        // onRestoreInstanceState restore the state, so loading from the extras again would
        // overwrite what the user had typed.
        if (savedInstanceState == null) {

            if (isNew) {
                // A new record takes only its date from the extras; every person field starts
                // empty.
                dateField.setDate(arguments);
            } else {

                // Person ids and names are set before the date, songs, times and titles, since the
                // title setters build captions from times that restoreFromBundle assigns first.
                restoreFieldsFromBundle(arguments);
                restoreFromBundle(arguments);

                // Example: halls 2 checks both hall boxes, halls 1 only the first. Hall 1 is set
                // before hall 2, so when hall 2's listener runs, hall 1 is already checked and the
                // second hall view can appear. The same order holds for livings: 3 checks both
                // living boxes.
                hall1CheckBox.setChecked(arguments.getInt("halls") >= 1);
                hall2CheckBox.setChecked(arguments.getInt("halls") >= 2);
                living2CheckBox.setChecked(arguments.getInt("livings") >= 2);
                living3CheckBox.setChecked(arguments.getInt("livings") >= 3);
                notesField.setText(arguments.getString("Notes"));

                AppHelper.setKeyboardPanHidden(this);
            }
        }

        // Created after the fields are filled and before the setup methods, which hand it to every
        // adapter.
        dataSource = new ListCache(context);

        setupChairman();
        setupPrayerOpening();
        setupTreasures();
        setupGems();
        setupCounselor1();
        setupCounselor2();
        setupLiving1();
        setupLiving2();
        setupLiving3();
        setupBibleStudy();
        setupReader();
        setupPrayerClosing();

        // A new record gets a title; an existing one keeps the title set above and gains a
        // subtitle.
        if (isNew) {
            getSupportActionBar().setTitle(2131755285);
        } else {
            getSupportActionBar().setSubtitle(getResources().getString(2131755258, ""));
        }

        // The help text is shown automatically only once, tracked under the "MidWeekHelp" key; it
        // stays reachable from menu item 6.
        AppHelper.showOnceNotice(this, 2131755070, buildHelpText(), "MidWeekHelp");
    }

    /**
     * Adds three items with local ids that onOptionsItemSelected handles: 4 opens the details
     * dialog, 5 is a checkable toggle for the third living row, and 6 shows help. Delete is hidden
     * for a new record. liveMenuItem only exists from here on, so saved or restored third-living
     * state is applied here rather than in onCreate. If the third living box is checked or
     * living3Enabled is already true, the row is shown and the item checked. Otherwise living3Row
     * keeps its layout visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);

        MenuItem deleteMenu = menu.findItem(R.id.com_menu_delete);

        if (isNew) {
            deleteMenu.setVisible(false);
        } else {
            deleteMenu.setTitle(getString(2131755256, getString(2131755323)));
        }

        menu.findItem(R.id.com_menu_share).setVisible(true);
        menu.findItem(R.id.com_menu_send).setVisible(true);

        MenuItem item = menu.add(Menu.NONE, 4, 210, 2131755788);
        item.setIcon(R.drawable.ic_file_document_outline_white);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        liveMenuItem = menu.add(Menu.NONE, 5, 220, 2131755427);
        liveMenuItem.setCheckable(true);
        MenuItemCompat.setShowAsAction(liveMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);

        if(living3CheckBox.isChecked() || living3Enabled) {
            setLiving3Enabled(true);
        }

        item = menu.add(Menu.NONE, 6, 230, 2131755070);
        item.setIcon(R.drawable.com_ic_information_outline_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    /**
     * Closes the shared query helper and the list cache. releaseDbHelper does nothing if no
     * autocomplete query ever created a helper.
     */
    @Override
    public void onDestroy() {

        releaseDbHelper();
        dataSource.close();

        super.onDestroy();
    }

    /**
     * The superclass gets the item first and wins if it consumes it. Unknown ids return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case 4:
                editMinistryDetails();
                return true;

            case 5:

                // Toggles from the item's current check mark, so each tap flips the row between
                // shown and hidden.
                setLiving3Enabled(!liveMenuItem.isChecked());

                return true;

            case 6:
                showHelp();
                return true;

            case R.id.com_menu_send:
                shareAssignment(ExportHelper.ExportCallback.Send);
                return true;

            case R.id.com_menu_share:
                shareAssignment(ExportHelper.ExportCallback.Share);
                return true;

            case R.id.com_menu_save:
                saveWithValidation();
                return true;

            case R.id.com_menu_delete:
                confirmDelete();
                return true;

            case R.id.com_menu_cancel:
                cancelAndFinish();
                return true;

            default:
                return false;
        }
    }

    /**
     * Runs after onCreate when saved state exists; in that case onCreate skipped loading from the
     * extras. It puts back each person field's saved state, then the date, songs, times, titles
     * and living3Enabled. living3Enabled is set as a field rather than through setLiving3Enabled,
     * because the menu item may not exist yet; onCreateOptionsMenu applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            chairmanField.restoreState(savedInstanceState);
            prayerOpeningField.restoreState(savedInstanceState);
            treasuresField.restoreState(savedInstanceState);
            gemsField.restoreState(savedInstanceState);
            counselor1Field.restoreState(savedInstanceState);
            counselor2Field.restoreState(savedInstanceState);
            living1Field.restoreState(savedInstanceState);
            living2Field.restoreState(savedInstanceState);
            living3Field.restoreState(savedInstanceState);
            bibleStudyField.restoreState(savedInstanceState);
            readerField.restoreState(savedInstanceState);
            prayerClosingField.restoreState(savedInstanceState);

            restoreFromBundle(savedInstanceState);
        }
    }

    /**
     * Writes each field's own state plus the assignment details under the keys restoreFromBundle
     * reads back. The two methods must keep matching key names, such as "SongS", "titleLiving1"
     * and "menuLiving3". Check boxes, notes and weekType are not written here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        chairmanField.saveState(outState);
        prayerOpeningField.saveState(outState);
        treasuresField.saveState(outState);
        gemsField.saveState(outState);
        counselor1Field .saveState(outState);
        counselor2Field.saveState(outState);
        living1Field.saveState(outState);
        living2Field.saveState(outState);
        living3Field.saveState(outState);
        bibleStudyField.saveState(outState);
        readerField.saveState(outState);
        prayerClosingField.saveState(outState);
        dateField.saveState(outState);

        outState.putInt("SongS", assignment.songStart);
        outState.putInt("SongM", assignment.songMiddle);
        outState.putInt("SongE", assignment.songEnd);
        outState.putInt("living1Time", assignment.living1Time);
        outState.putInt("living2Time", assignment.living2Time);
        outState.putInt("living3Time", assignment.living3Time);
        outState.putString("titleBibleReading", assignment.bibleReadingTitle);
        outState.putString("titleTreasures", assignment.treasuresTitle);
        outState.putString("titleLiving1", assignment.living1Title);
        outState.putString("titleLiving2", assignment.living2Title);
        outState.putString("titleLiving3", assignment.living3Title);
        outState.putBoolean("menuLiving3", living3Enabled);
    }

    /**
     * For a field that is not the one being searched and holds a row id, adds that field's role
     * label to the entry for the person, creating the entry on first sight. Fields are compared by
     * reference, so the searched field never lists itself, and a field with no row id adds
     * nothing.
     */
    public static void addOtherParticipant(Context context, List<NameEntry> entryList, EditTextAutoComplete fieldBundle, EditTextAutoComplete fieldToSearch, int label) {

        if (fieldBundle != fieldToSearch) {

            if (fieldToSearch.hasRowId()) {

                long rowId = fieldToSearch.getRowId();
                NameEntry entry = findOrAddEntry(entryList, rowId);
                entry.appendText(context.getString(label));
            }
        }
    }

    /**
     * Writes one string per person, keyed by the row id in decimal; for example, the entry for id
     * 42 goes under key "42". findOrAddEntry keeps one entry per id, so no key is written twice.
     */
    public static void putEntries(Bundle bundle, List<NameEntry> entryList) {

        for (NameEntry entry : entryList) {
            bundle.putString(String.valueOf(entry.rowId), entry.getText());
        }
    }

    /**
     * Request codes match those the setup methods pass to startSearch and openSearch: 1 chairman,
     * 2 opening prayer, 3 treasures, 4 gems, 8 and 9 counselors, 10 to 12 living parts, 13 bible
     * study, 14 reader, 15 closing prayer. The chosen person's _id and FullName update the
     * matching field. Any other code, a result that is not OK, or absent extras leave the form
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {

            Bundle args = data.getExtras();

            if (args != null) {

                EditTextAutoComplete field;

                switch (requestCode) {

                    case 1:
                        // If the result has no _id, Bundle.getLong gives 0 and that becomes the
                        // field's id.
                        chairmanField.updateRowId(args.getLong("_id"));
                        field = chairmanField;
                        break;

                    case 2:
                        prayerOpeningField.updateRowId(args.getLong("_id"));
                        field = prayerOpeningField;
                        break;

                    case 3:
                        treasuresField.updateRowId(args.getLong("_id"));
                        field = treasuresField;
                        break;

                    case 4:
                        gemsField.updateRowId(args.getLong("_id"));
                        field = gemsField;
                        break;

                    case 8:
                        counselor1Field.updateRowId(args.getLong("_id"));
                        field = counselor1Field;
                        break;

                    case 9:
                        counselor2Field.updateRowId(args.getLong("_id"));
                        field = counselor2Field;
                        break;

                    case 10:
                        living1Field.updateRowId(args.getLong("_id"));
                        field = living1Field;
                        break;

                    case 11:
                        living2Field.updateRowId(args.getLong("_id"));
                        field = living2Field;
                        break;

                    case 12:
                        living3Field.updateRowId(args.getLong("_id"));
                        field = living3Field;
                        break;

                    case 13:
                        bibleStudyField.updateRowId(args.getLong("_id"));
                        field = bibleStudyField;
                        break;

                    case 14:
                        readerField.updateRowId(args.getLong("_id"));
                        field = readerField;
                        break;

                    case 15:
                        prayerClosingField.updateRowId(args.getLong("_id"));
                        field = prayerClosingField;
                        break;

                    default:
                        return;
                }

                field.setText(args.getString("FullName"));
            }
        }
    }

    /**
     * Opens its own query helper and returns isMidweekAssignmentUsed for the current rowId. If
     * that call throws, it reports the exception and returns false. The helper is closed on every
     * path, and confirmDelete uses the result to decide whether to finish.
     */
    private boolean saveRecord() {

        MeetingScheduleQueries dbHelper = new MeetingScheduleQueries(this, false);

        try {

            dbHelper.useFixedRequestCode();

            return dbHelper.isMidweekAssignmentUsed(rowId);
        } catch (Exception e) {

            ErrorReporter.reportException(e, this);
            return false;
        } finally {
            dbHelper.closeHelper();
        }
    }

    /**
     * Searches the list linearly by row id. When no entry matches, it appends a new empty one and
     * returns it, so the list gains at most one entry per distinct id. Example: fields holding ids
     * 5, 9 and 5 produce two entries, and the entry for 5 collects two labels.
     */
    public static NameEntry findOrAddEntry(List<NameEntry> entryList, long rowId) {

        NameEntry entry;

        for (NameEntry nameEntry : entryList) {

            entry = nameEntry;

            if (entry.rowId == rowId) {
                return entry;
            }
        }

        entry = new NameEntry(rowId);
        entryList.add(entry);

        return entry;
    }

    /**
     * Every date change re-evaluates the week type and the rows and hall controls it hides.
     */
    private void onDateChangedView(View view) {
        updateSpecialWeeks();
    }

    /**
     * Keeps living3Enabled, the menu check mark and the row visibility in step. It does not touch
     * living3CheckBox, so hiding the row leaves the third living part's checked state as it was.
     */
    private void setLiving3Enabled(boolean state) {

        living3Enabled = state;
        liveMenuItem.setChecked(state);

        living3Row.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Wires the date change, the four check boxes and the captions that open title pickers. The
     * hall listeners show the second hall view only when both hall boxes are checked. The living
     * listeners ensure the third living part is never checked without the second, which
     * countLivings relies on.
     */
    private void setupListeners() {

        dateField.setOnChangedListener(this::onDateChangedView);

        hall1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking hall 1 forces its own box and the ministry captions visible, undoing
                // any hiding applied earlier.
                if (isChecked) {

                    hall1CheckBox.setVisibility(View.VISIBLE);
                    ministryCaption.setVisibility(View.VISIBLE);
                    ministryCaptionLine.setVisibility(View.VISIBLE);
                }

                hall1View.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // The second hall box shows only when hall 1 is checked and either the
                // congregation has two halls or hall 2 is already checked. Example: with hallCount
                // 1, a record saved with two halls keeps the hall 2 box visible so it can still be
                // unchecked.
                hall2CheckBox.setVisibility(isChecked && (hallCount == 2 || hall2CheckBox.isChecked()) ? View.VISIBLE : View.GONE);
                hall2View.setVisibility(isChecked && hall2CheckBox.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        hall2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking hall 2 always reveals its box, but its view appears only if hall 1 is
                // checked too.
                if (isChecked) {
                    hall2CheckBox.setVisibility(View.VISIBLE);
                }

                hall2View.setVisibility(hall1CheckBox.isChecked() && isChecked ? View.VISIBLE : View.GONE);
            }
        });

        living2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // An unchecked second living part disables its field. Unchecking it also unchecks
                // the third, whose listener then disables the third field.
                living2Field.setEnabled(isChecked);

                if (!isChecked) {
                    living3CheckBox.setChecked(false);
                }
            }
        });

        living3CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking the third part also checks the second. CompoundButton only notifies on
                // a real state change, so the two listeners do not call each other in a loop.
                living3Field.setEnabled(isChecked);

                if (isChecked) {
                    living2CheckBox.setChecked(true);
                }
            }
        });

        treasuresCaption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The picker opens with the current title, and OK stores the entered text through
                // the setter, which also refreshes the caption.
                showPicker(
                        R.drawable.ic_lamm_diamond,
                        assignment.treasuresTitle,
                        2131755472,
                        2131755429,
                        new AppHelper.OnTextEnteredListener() {

                            @Override
                            public void onOkClicked(int requestCode, String text) {
                                setTreasuresTitle(text);
                            }
                        });
            }
        });

        gemsCaption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showPicker(
                        R.drawable.ic_lamm_diamond,
                        assignment.bibleReadingTitle,
                        2131755472,
                        2131755423,
                        new AppHelper.OnTextEnteredListener() {

                            @Override
                            public void onOkClicked(int requestCode, String text) {
                                setBibleReadingTitle(text);
                            }
                        });
            }
        });

        living1Caption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showPicker(
                        R.drawable.ic_lamm_sheep,
                        assignment.living1Title,
                        2131755470,
                        2131755425,
                        new AppHelper.OnTextEnteredListener() {

                            @Override
                            public void onOkClicked(int requestCode, String text) {
                                setLiving1Title(text);
                            }
                        });
            }
        });

        // A long press edits the second living title. Returning true consumes the long press, so
        // releasing the finger does not also toggle the box.
        living2CheckBox.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                showPicker(
                        R.drawable.ic_lamm_sheep,
                        assignment.living2Title,
                        2131755470,
                        2131755426,
                        new AppHelper.OnTextEnteredListener() {

                            @Override
                            public void onOkClicked(int requestCode, String text) {
                                setLiving2Title(text);
                            }
                        });

                return true;
            }
        });

        living3CheckBox.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                showPicker(
                        R.drawable.ic_lamm_sheep,
                        assignment.living3Title,
                        2131755470,
                        2131755427,
                        new AppHelper.OnTextEnteredListener() {

                            @Override
                            public void onOkClicked(int requestCode, String text) {
                                setLiving3Title(text);
                            }
                        });

                return true;
            }
        });
    }

    /**
     * Asks for confirmation with a listener that, when invoked, calls saveRecord. Only when
     * saveRecord returns true does it finish with RESULT_OK and an empty intent; when it returns
     * false the screen stays open.
     */
    private void confirmDelete() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (saveRecord()) {
                    saveAndFinish();
                }
            }
        };

        AppHelper.showRequiredDialog(this, getString(2131755698), listener);
    }

    private String buildHelpText() {

        StringBuilder msg = new StringBuilder(getString(2131755709));

        msg.append("\n 1- ").append(getString(2131755710));
        msg.append("\n 2- ").append(getString(2131755600)).append(getString(2131755606));
        msg.append(" ").append(getString(2131755419)).append(getString(2131755606));
        msg.append(" ").append(getString(2131755421));
        msg.append("\n 3- ").append(getString(2131755429));
        msg.append("\n 4- ").append(StringUtils.getStringPair(this, 2131755471, 2131755457));
        msg.append("\n 5- ").append(StringUtils.getStringPair(this, 2131755470, 2131755436));
        msg.append("\n 6- ").append(getString(2131755423));
        msg.append("\n 7- ").append(getString(2131755492));
        msg.append("\n 8- ").append(getString(2131755428));
        msg.append("\n\n").append(getString(2131755711));

        return msg.toString();
    }

    private void showHelp() {

        new AlertDialog.Builder(this)
                .setIcon(AppHelper.getAppIcon(this))
                .setTitle(2131755070)
                .setIcon(AppHelper.getAppIcon(this))
                .setMessage(buildHelpText())
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Wraps the input dialog from AppHelper with an accent-tinted icon, the current text as the
     * initial value, and a title and helper text taken from resources. The listener receives the
     * entered text.
     */
    private void showPicker(int drawableId,
                            String text,
                            int title,
                            int helper,
                            AppHelper.OnTextEnteredListener listener) {
        AppHelper.showInputDialogWithType(
                AppHelper.getAccentIcon(this, drawableId),
                1,
                text,
                getString(title),
                getString(helper),
                this,
                0,
                listener);
    }

    /**
     * Stores the text as given. The caption shows the default label when the text is empty and the
     * stored title otherwise.
     */
    private void setTreasuresTitle(String text) {

        assignment.treasuresTitle = text;

        treasuresCaption.setText(StringUtils.isEmpty(text)
                ? StringUtils.getString(this, 2131755429)
                : assignment.treasuresTitle);
    }

    /**
     * Always formats the text into a resource string, so the caption shows the fixed wording even
     * when the title is empty.
     */
    private void setBibleReadingTitle(String text) {

        assignment.bibleReadingTitle = text;

        gemsCaption.setText(StringUtils.formatString(this, 2131755423, text));
    }

    /**
     * The caption combines the title, or the default label when empty, with living1Time. The time
     * must be set before this call, as restoreFromBundle and the details dialog both do.
     */
    private void setLiving1Title(String text) {

        assignment.living1Title = text;

        if (StringUtils.isEmpty(text)) {
            living1Caption.setText(DateUtils.formatDateTime(this, StringUtils.getString(this, 2131755425), assignment.living1Time));
        } else {
            living1Caption.setText(DateUtils.formatDateTime(this, assignment.living1Title, assignment.living1Time));
        }
    }

    private void setLiving2Title(String text) {

        assignment.living2Title = text;

        if (StringUtils.isEmpty(text)) {
            living2CheckBox.setText(DateUtils.formatDateTime(this, StringUtils.getString(this, 2131755426), assignment.living2Time));
        } else {
            living2CheckBox.setText(DateUtils.formatDateTime(this, assignment.living2Title, assignment.living2Time));
        }
    }

    private void setLiving3Title(String text) {

        assignment.living3Title = text;

        if (StringUtils.isEmpty(text)) {
            living3CheckBox.setText(DateUtils.formatDateTime(this, StringUtils.getString(this, 2131755427), assignment.living3Time));
        } else {
            living3CheckBox.setText(DateUtils.formatDateTime(this, assignment.living3Title, assignment.living3Time));
        }
    }

    /**
     * livingCount is refreshed from the check boxes so the dialog shows only the living rows in
     * use; example: the third box checked gives 3 and all three rows. assignment itself is passed
     * in, so the dialog writes into it directly and the callback only re-renders the captions from
     * the new values.
     */
    private void editMinistryDetails() {

        AssignmentCallback options = new AssignmentCallback() {

            @Override
            public void accept(ScheduleActivity.WeekSchedule callback) {

                setTreasuresTitle(callback.treasuresTitle);
                setBibleReadingTitle(callback.bibleReadingTitle);
                setLiving1Title(callback.living1Title);
                setLiving2Title(callback.living2Title);
                setLiving3Title(callback.living3Title);
            }
        };

        assignment.livingCount = countLivings();

        showAssignmentDialog(this, assignment, options);
    }

    /**
     * Builds a fresh snapshot of the form, then appends the date, sections and names, skipping
     * empty names, and shares the result through the chosen export route with a title containing
     * the date. Example: with only the chairman filled, the text holds the date line, the chairman
     * line, the section titles and the notes.
     */
    private void shareAssignment(ExportHelper.ExportCallback callback) {

        Bundle args = buildStateBundle();
        CommonUtils.DateValue value = new CommonUtils.DateValue(args);

        HtmlBuilder html = new HtmlBuilder(context);
        html.appendTitle(2131755698);
        html.appendItemFormatted(2131755186, value.format(context));

        addNamedField(html, args, "ChairmanName", 2131755599);
        addNamedField(html, args, "PrayerName_O", 2131755479);

        html.appendTitle(2131755472);

        addNamedField(html, args, "TreasuresName", 2131755429);
        addNamedField(html, args, "GemsName", 2131755424);

        html.appendTitle(2131755471);

        addNamedField(html, args, "Counselor1Name", 2131755651);
        addNamedField(html, args, "Counselor2Name", 2131755653);

        html.appendTitle(2131755470);

        addNamedField(html, args, "Living1Name", 2131755425);
        addNamedField(html, args, "Living2Name", 2131755426);
        addNamedField(html, args, "Living3Name", 2131755427);
        addNamedField(html, args, "CongregationBSName", 2131755421);
        addNamedField(html, args, "ReaderBSName", 2131755490);
        addNamedField(html, args, "PrayerName_C", 2131755478);

        html.appendMessageSection(args.getString("Notes"));

        html.share(callback, StringUtils.formatString(this, 2131755698, value.format(this)));
    }

    /**
     * Starts from the base search bundle: the date, the option code, and this record's rowId when
     * it is positive. It adds a Hint string and, under each person's row id, the roles that person
     * already holds on this form, leaving out the field being searched. Example: searching for the
     * reader while person 7 is chairman and closing prayer puts key "7" with two bullet lines.
     */
    private Bundle buildSearchArgs(int searchOption, EditTextAutoComplete field, int fieldLabel) {

        Bundle args = createSearchBundle(dateField.getValidDate(), searchOption, rowId);
        args.putString("Hint", getString(fieldLabel));

        List<NameEntry> entryList = new ArrayList<>();

        // Lists the other assignments of each person already chosen on this form
        addOtherParticipantInstance(entryList, field, chairmanField, 2131755600);
        addOtherParticipantInstance(entryList, field, prayerOpeningField, 2131755479);
        addOtherParticipantInstance(entryList, field, treasuresField, 2131755429);
        addOtherParticipantInstance(entryList, field, gemsField, 2131755423);
        // Both counselor fields pass one label, so a person entered in both gets the same line
        // twice.
        addOtherParticipantInstance(entryList, field, counselor1Field, 2131755419);
        addOtherParticipantInstance(entryList, field, counselor2Field, 2131755419);
        addOtherParticipantInstance(entryList, field, living1Field, 2131755425);
        addOtherParticipantInstance(entryList, field, living2Field, 2131755426);
        addOtherParticipantInstance(entryList, field, living3Field, 2131755427);
        addOtherParticipantInstance(entryList, field, bibleStudyField, 2131755421);
        addOtherParticipantInstance(entryList, field, readerField, 2131755492);
        addOtherParticipantInstance(entryList, field, prayerClosingField, 2131755478);

        putEntries(args, entryList);

        return args;
    }

    /**
     * Opens the detail screen for the person currently in a field. It passes the field's row id, a
     * level, the role name and the request code that onActivityResult maps back to that field.
     */
    private void openSearch(long rowId, int level, String role, int requestCode) {

        MeetingNavigator.openStudentDetail(
                this,
                rowId,
                level,
                role,
                requestCode);
    }

    /**
     * Opens the selection list with the search bundle. The choice returns through onActivityResult
     * under the given request code.
     */
    private void startSearch(Bundle args, int requestCode) {
        MeetingNavigator.startStudentSelectToOther(this, args, requestCode);
    }

    /**
     * Sets up the treasures field; the same pattern holds in all twelve setup methods. A brothers
     * adapter over dataSource feeds suggestions, its converter records the chosen row's id, and
     * its filter queries by name using option -270 and fresh search args. The validator looks up
     * the typed text in the "Treasures" table. A tap on search opens the selection list with
     * request code 3, and a long tap opens the person's detail with level 3 and role "Treasures".
     */
    private void setupTreasures() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                // The adapter calls this when a suggestion becomes the field's text, so picking
                // from the list sets the id without a separate lookup.
                treasuresField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                // With no query the previous id is dropped and no cursor is returned, leaving no
                // suggestions.
                if (query == null) {

                    treasuresField.clearRowId();

                    return null;
                }

                // Search args are rebuilt for every query, so the other-role labels follow the
                // form's current state.
                return getDbHelper().searchStudentsByName(
                        query,
                        -270,
                        treasuresSearchArgs());
            }
        });

        treasuresField.setAdapter(adapter);

        treasuresField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                // The text is returned unchanged, so an unknown name stays as typed and only the
                // missing id marks it as invalid.
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                // A name typed without picking a suggestion still gets an id through a lookup by
                // the exact text. The field is valid only when that lookup yields an id.
                treasuresField.updateRowId(lookupIdByName(charSequence, "Treasures"));

                return treasuresField.hasRowId();
            }
        });

        treasuresField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(treasuresSearchArgs(), 3);
            }
        });

        treasuresField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(treasuresField.getRowId(),
                        3,
                        "Treasures",
                        3);

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    private void setupGems() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                gemsField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    gemsField.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -280,
                        gemsSearchArgs());
            }
        });

        gemsField.setAdapter(adapter);

        gemsField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                gemsField.updateRowId(lookupIdByName(charSequence, "Gems"));

                return gemsField.hasRowId();
            }
        });

        gemsField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(gemsSearchArgs(), 4);
            }
        });

        gemsField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(gemsField.getRowId(),
                        3,
                        "Gems",
                        4);

                return false;
            }
        });
    }

    /**
     * Same pattern for the chairman: option -260, table and role "ChairmanLAMM", request code 1,
     * level 4.
     */
    private void setupChairman() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                chairmanField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    chairmanField.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -260,
                        chairmanSearchArgs());
            }
        });

        chairmanField.setAdapter(adapter);

        chairmanField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                chairmanField.updateRowId(lookupIdByName(charSequence, "ChairmanLAMM"));

                // Validity here compares the id with 0 directly rather than calling hasRowId.
                return chairmanField.getRowId() != 0L;
            }
        });

        chairmanField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(chairmanSearchArgs(), 1);
            }
        });

        chairmanField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(chairmanField.getRowId(),
                        4,
                        "ChairmanLAMM",
                        1);

                return false;
            }
        });
    }

    /**
     * Same pattern for the opening prayer: option -250, table and role "Prayers", request code 2,
     * level 2. The closing prayer uses the same option and table.
     */
    private void setupPrayerOpening() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                prayerOpeningField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    prayerOpeningField.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -250,
                        prayerOpeningSearchArgs());
            }
        });

        prayerOpeningField.setAdapter(adapter);

        prayerOpeningField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                prayerOpeningField.updateRowId(lookupIdByName(charSequence, "Prayers"));

                return prayerOpeningField.hasRowId();
            }
        });

        prayerOpeningField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(prayerOpeningSearchArgs(), 2);
            }
        });

        prayerOpeningField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(prayerOpeningField.getRowId(),
                        2,
                        "Prayers",
                        2);

                return false;
            }
        });
    }

    /**
     * Same pattern for the closing prayer: option -250, table and role "Prayers", request code 15,
     * level 2.
     */
    private void setupPrayerClosing() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                prayerClosingField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    prayerClosingField.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -250,
                        prayerClosingSearchArgs());
            }
        });

        prayerClosingField.setAdapter(adapter);

        prayerClosingField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                prayerClosingField.updateRowId(lookupIdByName(charSequence, "Prayers"));

                return prayerClosingField.hasRowId();
            }
        });

        prayerClosingField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(prayerClosingSearchArgs(), 15);
            }
        });

        prayerClosingField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(prayerClosingField.getRowId(),
                        2,
                        "Prayers",
                        15);

                return false;
            }
        });
    }

    /**
     * Same pattern for the first counselor: option -290, table and role "Counselor", request code
     * 8, level 4.
     */
    private void setupCounselor1() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                counselor1Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    counselor1Field.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -290,
                        counselor1SearchArgs());
            }
        });

        counselor1Field.setAdapter(adapter);

        counselor1Field.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                counselor1Field.updateRowId(lookupIdByName(charSequence, "Counselor"));

                return counselor1Field.hasRowId();
            }
        });

        counselor1Field.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(counselor1SearchArgs(), 8);
            }
        });

        counselor1Field.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(counselor1Field.getRowId(),
                        4,
                        "Counselor",
                        8);

                return false;
            }
        });
    }

    /**
     * Same pattern for the second counselor: option -290, table and role "Counselor", request code
     * 9, level 4. Its id is checked against the first counselor at save time.
     */
    private void setupCounselor2() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                counselor2Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    counselor2Field.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -290,
                        counselor2SearchArgs());
            }
        });

        counselor2Field.setAdapter(adapter);

        counselor2Field.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                counselor2Field.updateRowId(lookupIdByName(charSequence, "Counselor"));

                return counselor2Field.hasRowId();
            }
        });

        counselor2Field.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(counselor2SearchArgs(), 9);
            }
        });

        counselor2Field.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(counselor2Field.getRowId(),
                        4,
                        "Counselor",
                        9);

                return false;
            }
        });
    }

    /**
     * Same pattern for the first living part: option -400, table and role "Living", request code
     * 10, level 3.
     */
    private void setupLiving1() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                living1Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    living1Field.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -400,
                        living1SearchArgs());
            }
        });

        living1Field.setAdapter(adapter);

        living1Field.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                living1Field.updateRowId(lookupIdByName(charSequence, "Living"));

                return living1Field.hasRowId();
            }
        });

        living1Field.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(living1SearchArgs(), 10);
            }
        });

        living1Field.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(living1Field.getRowId(),
                        3,
                        "Living",
                        10);

                return false;
            }
        });
    }

    /**
     * Same pattern for the second living part: option -400, "Living", request code 11, level 3.
     * The field is enabled only while its check box is checked.
     */
    private void setupLiving2() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                living2Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    living2Field.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -400,
                        living2SearchArgs());
            }
        });

        living2Field.setAdapter(adapter);

        living2Field.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                living2Field.updateRowId(lookupIdByName(charSequence, "Living"));

                return living2Field.hasRowId();
            }
        });

        living2Field.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(living2SearchArgs(), 11);
            }
        });

        living2Field.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(living2Field.getRowId(),
                        3,
                        "Living",
                        11);

                return false;
            }
        });
    }

    /**
     * Same pattern for the third living part: option -400, "Living", request code 12, level 3.
     */
    private void setupLiving3() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                living3Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    living3Field.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -400,
                        living3SearchArgs());
            }
        });

        living3Field.setAdapter(adapter);

        living3Field.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                living3Field.updateRowId(lookupIdByName(charSequence, "Living"));

                return living3Field.hasRowId();
            }
        });

        living3Field.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(living3SearchArgs(), 12);
            }
        });

        living3Field.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(living3Field.getRowId(),
                        3,
                        "Living",
                        12);

                return false;
            }
        });
    }

    /**
     * Same pattern for the bible study field: option -410, table and role "CongregationBS",
     * request code 13, level 4.
     */
    private void setupBibleStudy() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                bibleStudyField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    bibleStudyField.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -410,
                        bibleStudySearchArgs());
            }
        });

        bibleStudyField.setAdapter(adapter);

        bibleStudyField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                bibleStudyField.updateRowId(lookupIdByName(charSequence, "CongregationBS"));

                return bibleStudyField.hasRowId();
            }
        });

        bibleStudyField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(bibleStudySearchArgs(), 13);
            }
        });

        bibleStudyField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(bibleStudyField.getRowId(),
                        4,
                        "CongregationBS",
                        13);

                return false;
            }
        });
    }

    /**
     * Same pattern for the reader: option -420, table and role "ReaderBS", request code 14, level
     * 2.
     */
    private void setupReader() {

        CursorListAdapter adapter = MeetingScheduleListFragment.newBrothersAdapter(context, dataSource);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {

                readerField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence query) {

                if (query == null) {

                    readerField.clearRowId();

                    return null;
                }

                return getDbHelper().searchStudentsByName(
                        query,
                        -420,
                        readerSearchArgs());
            }
        });

        readerField.setAdapter(adapter);

        readerField.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence charSequence) {
                return charSequence;
            }

            @Override
            public boolean isValid(CharSequence charSequence) {
                readerField.updateRowId(lookupIdByName(charSequence, "ReaderBS"));

                return readerField.hasRowId();
            }
        });

        readerField.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(readerSearchArgs(), 14);
            }
        });

        readerField.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                openSearch(readerField.getRowId(),
                        2,
                        "ReaderBS",
                        14);

                return false;
            }
        });
    }

    /**
     * Takes a snapshot of the form: the valid date, each person field's id and displayed name, the
     * hall and living counts from the check boxes, and the notes. shareAssignment reads the date
     * and name keys from it.
     */
    private Bundle buildStateBundle() {

        Bundle outState = new Bundle();

        dateField.getValidDate().writeTo(outState);

        outState.putLong("idChairman", chairmanField.getRowId());
        outState.putString("ChairmanName", chairmanField.getText().toString());
        outState.putLong("idPrayerO", prayerOpeningField.getRowId());
        outState.putString("PrayerName_O", prayerOpeningField.getText().toString());
        outState.putLong("idTreasures", treasuresField.getRowId());
        outState.putString("TreasuresName", treasuresField.getText().toString());
        outState.putLong("idGems", gemsField.getRowId());
        outState.putString("GemsName", gemsField.getText().toString());
        outState.putLong("idCounselor1", counselor1Field.getRowId());
        outState.putString("Counselor1Name", counselor1Field.getText().toString());
        outState.putLong("idCounselor2", counselor2Field.getRowId());
        outState.putString("Counselor2Name", counselor2Field.getText().toString());
        outState.putLong("idLiving1", living1Field.getRowId());
        outState.putString("Living1Name", living1Field.getText().toString());
        outState.putLong("idLiving2", living2Field.getRowId());
        outState.putString("Living2Name", living2Field.getText().toString());
        outState.putLong("idLiving3", living3Field.getRowId());
        outState.putString("Living3Name", living3Field.getText().toString());
        outState.putLong("idCongregationBS", bibleStudyField.getRowId());
        outState.putString("CongregationBSName", bibleStudyField.getText().toString());
        outState.putLong("idReaderBS", readerField.getRowId());
        outState.putString("ReaderBSName", readerField.getText().toString());
        outState.putLong("idPrayerC", prayerClosingField.getRowId());
        outState.putString("PrayerName_C", prayerClosingField.getText().toString());
        outState.putLong("idReader", readerField.getRowId());
        outState.putString("ReaderName", readerField.getText().toString());
        outState.putLong("idPrayerC", prayerClosingField.getRowId());
        outState.putString("PrayerName_C", prayerClosingField.getText().toString());
        outState.putInt("halls", countHalls());
        outState.putInt("livings", countLivings());
        outState.putString("Notes", notesField.getText().toString());

        return outState;
    }

    /**
     * Gathers every id and detail into ContentValues through the query helper. It inserts a new
     * record, storing the returned id in rowId with -1 meaning failure, or updates the existing
     * row. It returns true only on success. A failed insert, a false update or an exception, which
     * is reported first, shows the save-failed message and returns false. The helper opened here
     * is separate from the autocomplete helper and is closed in finally.
     */
    private boolean saveToDatabase() {

        MeetingScheduleQueries dbHelper = new MeetingScheduleQueries(this, false);

        try {

            dbHelper.useFixedRequestCode();

            CommonUtils.DateValue date = dateField.getValidDate();
            long chairman = chairmanField.getRowId();
            long prayerOpening = prayerOpeningField.getRowId();
            long treasures = treasuresField.getRowId();
            long gems = gemsField.getRowId();
            long counselor1 = counselor1Field.getRowId();
            long counselor2 = counselor2Field.getRowId();
            long living1 = living1Field.getRowId();
            long living2 = living2Field.getRowId();
            long living3 = living3Field.getRowId();
            long bibleStudy = bibleStudyField.getRowId();
            long reader = readerField.getRowId();
            long prayerClosing = prayerClosingField.getRowId();
            int halls = countHalls();
            int livings = countLivings();
            int songStart = assignment.songStart;
            int songMiddle = assignment.songMiddle;
            int songEnd = assignment.songEnd;
            int living1Time = assignment.living1Time;
            int living2Time = assignment.living2Time;
            int living3Time = assignment.living3Time;
            String bibleReadingTitle = assignment.bibleReadingTitle;
            String treasuresTitle = assignment.treasuresTitle;
            String living1Title = assignment.living1Title;
            String living2Title = assignment.living2Title;
            String living3Title = assignment.living3Title;
            String notes  = notesField.getText().toString();

            ContentValues values = dbHelper.buildMeetingValuesWithSongs(date,
                    chairman,
                    prayerOpening,
                    treasures,
                    gems,
                    counselor1,
                    counselor2,
                    living1,
                    living2,
                    living3,
                    bibleStudy,
                    reader,
                    prayerClosing,
                    halls,
                    livings,
                    songStart,
                    songMiddle,
                    songEnd,
                    living1Time,
                    living2Time,
                    living3Time,
                    bibleReadingTitle,
                    treasuresTitle,
                    living1Title,
                    living2Title,
                    living3Title, notes);

            if (isNew) {

                // isNew is not changed here. After a failed insert rowId is -1 again, so a later
                // attempt inserts once more.
                rowId = dbHelper.insertMidweekAssignment(values);

                if (rowId != -1) {
                    return true;
                }
            } else if (dbHelper.updateMidweekMeeting(rowId, values)) {
                return true;
            }

        } catch (Exception e) {

            ErrorReporter.reportException(e, this);

        } finally {
            dbHelper.closeHelper();
        }

        ErrorReporter.showSaveFailed(this);

        return false;
    }

    /**
     * Creates the helper on the first autocomplete query and keeps it until releaseDbHelper, so
     * repeated keystrokes reuse one connection.
     */
    private MeetingScheduleQueries getDbHelper() {

        if (dbHelper == null) {

            dbHelper = new MeetingScheduleQueries(this, true);
            dbHelper.useFixedRequestCode();
        }

        return dbHelper;
    }

    /**
     * Setting the field to null lets a later getDbHelper call open a new helper instead of using a
     * closed one.
     */
    private void releaseDbHelper() {

        if (dbHelper != null) {

            dbHelper.closeHelper();
            dbHelper = null;
        }
    }

    /**
     * The highest checked box decides the count. Example: hall 2 checked with hall 1 unchecked
     * still gives 2, and neither checked gives 0.
     */
    private int countHalls() {

        if (hall2CheckBox.isChecked()) {
            return 2;
        } else if (hall1CheckBox.isChecked()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Never returns less than 1, because the first living part is always counted; the third box
     * checked gives 3 whatever the second shows.
     */
    private int countLivings() {

        if (living3CheckBox.isChecked()) {
            return 3;
        } else if (living2CheckBox.isChecked()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Returns MeetingNavigator.countByName for the text in the given table. The validators store
     * this value as the field's row id.
     */
    private long lookupIdByName(CharSequence text, String table) {
        return MeetingNavigator.countByName(this, text, table);
    }

    /**
     * Supplies this activity as the context for resolving the label string.
     */
    private void addOtherParticipantInstance(List<NameEntry> entryList, EditTextAutoComplete fieldBundle, EditTextAutoComplete fieldToSearch, int label) {
        addOtherParticipant(this, entryList, fieldBundle, fieldToSearch, label);
    }

    /**
     * Shared by editing on launch and by restoring after recreation. Times are assigned before the
     * titles because the title setters build captions from them. Absent keys give 0 and null.
     * living3Enabled is stored as a field only, since the menu item may not exist yet.
     */
    private void restoreFromBundle(Bundle args) {

        dateField.setDate(args);
        assignment.songStart = args.getInt("SongS");
        assignment.songMiddle = args.getInt("SongM");
        assignment.songEnd = args.getInt("SongE");
        assignment.living1Time = args.getInt("living1Time");
        assignment.living2Time = args.getInt("living2Time");
        assignment.living3Time = args.getInt("living3Time");

        setBibleReadingTitle(args.getString("titleBibleReading"));
        setTreasuresTitle( args.getString("titleTreasures"));
        setLiving1Title(args.getString("titleLiving1"));
        setLiving2Title(args.getString("titleLiving2"));
        setLiving3Title(args.getString("titleLiving3"));

        living3Enabled = args.getBoolean("menuLiving3", false);
    }

    /**
     * Used only with the launch extras when editing. Each person field gets its id and name;
     * absent keys give id 0 and null text.
     */
    private void restoreFieldsFromBundle(Bundle args) {

        chairmanField.setRowId(args.getLong("idChairmanLAMM"));
        chairmanField.setText(args.getString("ChairmanLAMMName"));
        prayerOpeningField.setRowId(args.getLong("idPrayerO"));
        prayerOpeningField.setText(args.getString("PrayerName_O"));
        treasuresField.setRowId(args.getLong("idTreasures"));
        treasuresField.setText(args.getString("TreasuresName"));
        gemsField.setRowId(args.getLong("idGems"));
        gemsField.setText(args.getString("GemsName"));
        counselor1Field.setRowId(args.getLong("idCounselor1"));
        counselor1Field.setText(args.getString("Counselor1Name"));
        counselor2Field.setRowId(args.getLong("idCounselor2"));
        counselor2Field.setText(args.getString("Counselor2Name"));
        living1Field.setRowId(args.getLong("idLiving1"));
        living1Field.setText(args.getString("Living1Name"));
        living2Field.setRowId(args.getLong("idLiving2"));
        living2Field.setText(args.getString("Living2Name"));
        living3Field.setRowId(args.getLong("idLiving3"));
        living3Field.setText(args.getString("Living3Name"));
        bibleStudyField.setRowId(args.getLong("idCongregationBS"));
        bibleStudyField.setText(args.getString("CongregationBSName"));
        readerField.setRowId(args.getLong("idReaderBS"));
        readerField.setText(args.getString("ReaderBSName"));
        prayerClosingField.setRowId(args.getLong("idPrayerC"));
        prayerClosingField.setText(args.getString("PrayerName_C"));
    }

    /**
     * weekType is reset to 0 first, so a date with no data or a period that is not eligible counts
     * as an ordinary week. For weekType 1, both hall boxes are unchecked, which lets their
     * listeners hide the hall views, and the bible study, reader, ministry caption and hall box
     * rows are hidden. Otherwise those rows follow hallCount; for example, 1 shows the captions
     * and the hall 1 box but hides hall 2. The week label shows only for a nonzero type.
     */
    private void updateSpecialWeeks() {

        assignment.weekType = 0;

        if (!dateField.isDateEmpty()) {

            Bundle data = MeetingNavigator.loadBundleByCode(dateField.getValidDate(), this);

            if (data != null) {

                assignment.weekType = data.getInt("WeekType");

                if (!MeetingScheduleQueries.isEligibleForPeriod(assignment.weekType, new CommonUtils.DateValue(data))) {
                    assignment.weekType = 0;
                }
            }
        }

        if (assignment.weekType == 1) {

            hall1CheckBox.setChecked(false);
            hall2CheckBox.setChecked(false);

            bibleStudyRow.setVisibility(View.GONE);
            readerRow.setVisibility(View.GONE);
            ministryCaption.setVisibility(View.GONE);
            ministryCaptionLine.setVisibility(View.GONE);
            hall1CheckBox.setVisibility(View.GONE);
            hall2CheckBox.setVisibility(View.GONE);
        } else {

            bibleStudyRow.setVisibility(View.VISIBLE);
            readerRow.setVisibility(View.VISIBLE);
            ministryCaption.setVisibility(hallCount >= 1 ? View.VISIBLE : View.GONE);
            ministryCaptionLine.setVisibility(hallCount >= 1 ? View.VISIBLE : View.GONE);
            hall1CheckBox.setVisibility(hallCount >= 1 ? View.VISIBLE : View.GONE);
            hall2CheckBox.setVisibility(hallCount >= 2 ? View.VISIBLE : View.GONE);
        }

        specialWeeksText.setText(MeetingSpecialWeekFragment.weekTypeName(this, assignment.weekType));
        specialWeeksText.setVisibility(assignment.weekType == 0 ? View.GONE : View.VISIBLE);
    }

    private void cancelAndFinish() {

        setResult(RESULT_CANCELED);

        finish();
    }

    /**
     * Returns the record's id, including a newly inserted one, under _id with RESULT_OK.
     */
    private void finishWithResult() {

        Intent data = new Intent();
        data.putExtra("_id", rowId);

        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Returns RESULT_OK with an intent that carries no _id.
     */
    private void saveAndFinish() {

        setResult(RESULT_OK, new Intent());

        finish();
    }

    /**
     * The first save attempt asks every confirmation.
     */
    private void saveWithValidation() {
        validateAndSave(true, true, true);
    }

    /**
     * The flags say which confirmations are still to be asked: a weekend date, a special week, and
     * a counselor who also gives the first living part. Each dialog's OK calls back with its own
     * flag false, so confirmed checks are skipped and everything else runs again from the top.
     * Example: a weekend date in a special week runs (true,true,true), which shows the weekend
     * dialog; OK runs (false,true,true), which shows the special dialog; OK runs
     * (false,false,true), which goes on toward saving.
     */
    private void validateAndSave(boolean checkDate, boolean checkSpecial, boolean checkLiving) {

        boolean valid = dateField.validate(true, true);

        // Every field is validated even after an earlier failure, so all errors appear together;
        // the result so far is passed in as valid.
        chairmanField.validateNow();

        if (!chairmanField.validateWithRowId(valid)) {
            valid = false;
        }

        prayerOpeningField.validateNow();

        if (!prayerOpeningField.validateWithRowId(valid)) {
            valid = false;
        }

        treasuresField.validateNow();

        if (!treasuresField.validateWithRowId(valid)) {
            valid = false;
        }

        gemsField.validateNow();

        if (!gemsField.validateWithRowId(valid)) {
            valid = false;
        }

        counselor1Field.validateNow();

        if (!counselor1Field.validateWithRowId(valid)) {
            valid = false;
        }

        counselor2Field.validateNow();

        if (!counselor2Field.validateWithRowId(valid)) {
            valid = false;
        }

        living1Field.validateNow();

        if (!living1Field.validateWithRowId(valid)) {
            valid = false;
        }

        living2Field.validateNow();

        if (!living2Field.validateWithRowId(valid)) {
            valid = false;
        }

        living3Field.validateNow();

        if (!living3Field.validateWithRowId(valid)) {
            valid = false;
        }

        bibleStudyField.validateNow();

        if (!bibleStudyField.validateWithRowId(valid)) {
            valid = false;
        }

        readerField.validateNow();

        if (!readerField.validateWithRowId(valid)) {
            valid = false;
        }

        prayerClosingField.validateNow();

        if (!prayerClosingField.validateWithRowId(valid)) {
            valid = false;
        }

        // Another record on the same date, other than this rowId, blocks the save with an error on
        // the date field.
        if (valid && MeetingNavigator.checkRecordExists(dateField.getValidDate(), rowId, this)) {

            dateField.setError(context.getString(2131755071));
            dateField.requestFocus();

            ErrorReporter.showWarning(context, 2131755618);

            valid = false;
        }

        if (checkDate && valid) {

            if (dateField.getValidDate().isWeekendDay()) {

                // When the warning helper returns true, a dialog is pending. Saving stops here
                // until its OK re-enters with checkDate false.
                if (ScheduleActivity.showMidweekWarning(this,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                validateAndSave(false, checkSpecial, checkLiving);
                            }
                        })) {
                    dateField.focusDay();
                    valid = false;
                }
            }
        }

        if (checkSpecial && valid) {

            // A special week type needs confirmation. The message embeds the week label currently
            // shown, and OK re-enters with checkSpecial false.
            if (MeetingScheduleQueries.isSpecialStatus(assignment.weekType)) {

                AppHelper.showMessageDialog(this,
                        getString(2131755149),
                        StringUtils.joinWithBreak(
                                StringUtils.formatMessage(
                                        this,
                                        getString(2131755743),
                                        specialWeeksText.getText().toString()),
                                getString(2131755180)),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                validateAndSave(checkDate, false, checkLiving);
                            }
                        });

                dateField.focusDay();

                valid = false;
            }
        }

        if (valid) {

            // Clearing runs only while every check so far has passed. It is not undone if a later
            // check stops the save, so those fields then remain empty on screen.
            if (!hall1CheckBox.isChecked()) {

                counselor1Field.clearRowId();
                counselor1Field.clearText();
            }

            if (!hall2CheckBox.isChecked()) {

                counselor2Field.clearRowId();
                counselor2Field.clearText();
            }

            if (!living2CheckBox.isChecked()) {

                living2Field.clearRowId();
                living2Field.clearText();
            }

            if (!living3CheckBox.isChecked()) {

                living3Field.clearRowId();
                living3Field.clearText();
            }

            // Week type 1 hides these rows in updateSpecialWeeks, so any people left in them are
            // dropped before saving.
            if (assignment.weekType == 1) {

                bibleStudyField.clearRowId();
                bibleStudyField.clearText();
                readerField.clearRowId();
                readerField.clearText();
            }

            // Runs after the clearing, so when hall 2 is unchecked its cleared counselor no longer
            // matches hall 1's.
            if (!checkDuplicateParticipant(counselor1Field, counselor2Field)) {
                valid = false;
            }
        }

        if (valid && checkLiving) {

            // The same person as a counselor and as the first living part needs confirmation, and
            // OK re-enters with checkLiving false. A counselor without an id never triggers this.
            if ((counselor1Field.hasRowId() && counselor1Field.getRowId() == living1Field.getRowId()) ||
                    (counselor2Field.hasRowId() && counselor2Field.getRowId() == living1Field.getRowId())) {

                AppHelper.showMessageDialog(this,
                        getString(2131755149),
                        StringUtils.joinWithBreak(
                                StringUtils.formatMessage(
                                        this,
                                        getString(2131755753),
                                        specialWeeksText.getText().toString()),
                                getString(2131755180)),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                validateAndSave(checkDate, checkSpecial, false);
                            }
                        });

                living1Field.requestFocus();

                valid = false;
            }
        }

        // The only place that writes. On success the screen closes and returns the id.
        if (valid && saveToDatabase()) {
            finishWithResult();
        }
    }

    /**
     * Receives the same WeekSchedule given to showAssignmentDialog, after the dialog has written
     * its fields into it.
     */
    public interface AssignmentCallback {
        void accept(ScheduleActivity.WeekSchedule args);
    }

    /**
     * Gathers the role labels one person already holds on the form, for use in search extras.
     */
    public static class NameEntry {

        private long rowId;
        private String text;

        private NameEntry(long rowId) {

            this.rowId = rowId;
            this.text = "";
        }

        /**
         * Each appended label adds a newline, a space, a bullet and a space before the label, so
         * any entry with a label is longer than 2 characters. Dropping the first character removes
         * the leading newline. Example: labels A then B give " • A\n • B". With no labels it
         * returns an empty string.
         */
        public String getText() {

            if (text.length() > 2) {
                return text.substring(1);
            }

            return "";
        }

        /**
         * Concatenates rather than replacing, so repeated calls build one bullet line per role in
         * call order.
         */
        public void appendText(String text) {
            this.text = this.text.concat("\n \u2022 " + text);
        }
    }
}
