/*
 * Shows one period of the midweek meeting as a list and exports the same data to spreadsheets. The
 * list mode is set by the midweek and hall drawer items. Every read of the weeks goes through
 * queryWeeks: the background MidweekLoader, addScheduleSheet and exportS140 all use it. bindCell
 * formats each bound column by its name and hides empty cells. setup, setItems and changePeriod
 * keep the drawer items, option, date and sort flag that saveState writes to a bundle.
 * MidweekLoader and restoreState read back the same keys. Each export runs on a new thread, and
 * any exception it throws is logged through ErrorReporter.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.AssignmentCursorAdapter;
import app.database.DrawerAdapter;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportS140ExcelPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;

import java.util.ArrayList;
import java.util.List;

/**
 * The midweek page: the weeks (-2 overview, -3 brothers' parts) or the student parts by hall (-4),
 * filtered by hall (-5 all, -6..-8 one hall), with the schedule, week, import and S-140 exports.
 */
public class MidweekFragment extends BaseListFragment {

    /**
     * The twelve brothers' part columns. bindCell, the week layout's view ids in buildAdapter, the
     * sheet columns in addScheduleSheet and the row array in exportS140 all use these same index
     * positions.
     */
    private static final String[] BROTHER_COLUMNS = {"ChairmanLAMMName", "PrayerName_O", "TreasuresName", "GemsName", "Counselor1Name",
            "Counselor2Name", "Living1Name", "Living2Name", "Living3Name", "CongregationBSName", "ReaderBSName", "PrayerName_C"};
    /**
     * String resources for the labels of BROTHER_COLUMNS, in the same order. Both arrays are read
     * with one shared index, so they must keep the same length and order.
     */
    private static final int[] BROTHER_LABELS = {2131755600, 2131755479, 2131755429, 2131755424, 2131755501, 2131755502,
            2131755425, 2131755426, 2131755427, 2131755422, 2131755492, 2131755478};

    /**
     * Its id picks the list mode: -4 gives the student list, and any other value gives the week
     * rows.
     */
    private DrawerAdapter.DrawerItem midweekItem;
    /**
     * Its id is the hall filter: -5 shows all halls, and -6, -7 and -8 show hall 0, 1 or 2.
     */
    private DrawerAdapter.DrawerItem hallItem;
    /**
     * This date and the option together select the period. They are passed to the query and to the
     * export titles.
     */
    private CommonUtils.DateValue date;
    private int option;
    public boolean sortAsc;

    /**
     * Returns true for option 6, and also for -10 when orAll is set. Every other value gives
     * false.
     */
    public static boolean isWeekOption(int option, boolean orAll) {
        return option == 6 || (orAll && option == -10);
    }

    /**
     * Halls 1 and 2 have their own names. Any other value, including 0, gets the default name,
     * which is how hall 0 is labelled in the sheets.
     */
    public static String getHallName(Context context, int hall) {
        switch (hall) {
            case 1:
                return context.getString(2131755651);
            case 2:
                return context.getString(2131755653);
            default:
                return context.getString(2131755650);
        }
    }

    private boolean isStudentList() {
        return midweekItem.getId() == -4;
    }

    /**
     * Only stores the values. Unlike setItems and changePeriod, it neither rebuilds the adapter
     * nor restarts the loader.
     */
    public void setup(DrawerAdapter.DrawerItem midweekItem, DrawerAdapter.DrawerItem hallItem, int option, CommonUtils.DateValue date, boolean sortAsc) {
        this.midweekItem = midweekItem;
        this.hallItem = hallItem;
        setPeriod(option, date);
        this.sortAsc = sortAsc;
    }

    public void setItems(DrawerAdapter.DrawerItem midweekItem, DrawerAdapter.DrawerItem hallItem) {
        // The adapter is rebuilt only when the page moves into or out of the student list (-4),
        // because that mode uses a different row layout and columns. For example, going from -2 to
        // -3 keeps the adapter, while -3 to -4 rebuilds it. A null previous item also forces a
        // rebuild.
        boolean rebuild = this.midweekItem == null || (this.midweekItem.getId() == -4) != (midweekItem.getId() == -4);
        this.midweekItem = midweekItem;
        this.hallItem = hallItem;
        // Before the list is ready, only the fields change; setupList builds the adapter later
        // from them.
        if (isReady()) {
            if (rebuild)
                setListAdapter(buildAdapter());
            reload();
        }
    }

    public void setPeriod(int option, CommonUtils.DateValue date) {
        this.option = option;
        this.date = date;
    }

    public void changePeriod(int option, CommonUtils.DateValue date) {
        // Reloads only when the option or the date really changes. The date must already be set by
        // setup or restoreState, because isSameAs is called on it.
        if (this.option != option || !this.date.isSameAs(date)) {
            setPeriod(option, date);
            reload();
        }
    }

    public void reload() {
        // Restarts the loader, so MidweekLoader queries again with the current loader arguments.
        restartLoader(false, getLoaderArgs());
    }

    /**
     * Builds an HTML fragment for one hall. It starts with the coloured reader label and the
     * reader's name, then adds each non-blank ministry part 1 to 4 as a name, with " / assistant"
     * when an assistant is set, separated by <br>. For example, with no reader, part 1 "A" with
     * assistant "B" and part 3 "C", the result is "A / B<br>C".
     */
    private static String hallText(Context context, Cursor cursor, int hall) {
        StringBuilder text = new StringBuilder();
        String prefix = "Student" + hall;
        String reader = cursor.getString(cursor.getColumnIndex(prefix + "ReaderName"));
        if (!StringUtils.isBlank(reader))
            text.append(AppHelper.colorizeText(context, context.getString(2131755519), R.color.com_primary_text_dark)).append(" ").append(reader);
        for (int i = 1; i <= 4; i++) {
            String name = cursor.getString(cursor.getColumnIndex(prefix + "Ministry" + i + "Name"));
            String assistant = cursor.getString(cursor.getColumnIndex(prefix + "Ministry" + i + "Assistant"));
            // A part with no student name is skipped, even when an assistant is stored for it.
            if (StringUtils.isBlank(name))
                continue;
            if (text.length() > 0)
                text.append("<br>");
            text.append(name);
            if (!StringUtils.isBlank(assistant))
                text.append(" / ").append(assistant);
        }
        return text.toString();
    }

    /** The week has parts in the hall: a student reads there or a ministry part is stored for it. */
    private static boolean hasParts(Cursor cursor, int hall) {
        // Tests for NULL rather than blank, so a stored but empty reader name still counts as a
        // part. The loop stops at the first part it finds.
        boolean parts = !cursor.isNull(cursor.getColumnIndex("Student" + hall + "ReaderName"));
        for (int i = 1; i <= 4 && !parts; i++)
            parts = !cursor.isNull(cursor.getColumnIndex("Student" + hall + "Ministry" + i + "Assignment"));
        return parts;
    }

    /**
     * Returns true when it has set the view itself, and false to let SimpleCursorAdapter write the
     * column's text in the usual way. The branch is chosen by the cursor's column name.
     */
    private boolean bindCell(View view, Cursor cursor, int column) {
        String name = cursor.getColumnName(column);
        TextView text = (TextView) view;
        if (name.equals("Day")) {
            // The Day cell combines the row's Year and Month columns with its own day value into
            // one month-day date.
            text.setText(new CommonUtils.DateValue(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(cursor.getColumnIndex("Month")), cursor.getInt(column)).formatMonthDay(context));
            return true;
        }
        if (name.equals("Month")) {
            text.setText(CommonUtils.getMonthName(context, cursor.getInt(column)));
            return true;
        }
        if (name.equals("WeekType")) {
            int weekType = cursor.getInt(column);
            // A week type of 0 or less hides the view, so only special weeks show a label.
            text.setVisibility(weekType > 0 ? View.VISIBLE : View.GONE);
            if (weekType > 0)
                text.setText(MeetingSpecialWeekFragment.weekTypeName(context, weekType));
            return true;
        }
        // Student1ReaderName and Student2ReaderName are bound to the hall views, but each renders
        // the whole hall block: a title plus hallText. The block is shown only in overview mode
        // (-2) when the hall has parts and passes the filter.
        if (name.startsWith("Student1") || name.startsWith("Student2")) {
            int hall = name.startsWith("Student1") ? 1 : 2;
            // Maps the hall filter to a hall number: -5 gives -1, meaning any hall; -6 gives 0, -7
            // gives 1 and -8 gives 2. So with the filter set to hall 0, the hall 1 and hall 2
            // blocks are hidden.
            int hallFilter = hallItem.getId() == -5 ? -1 : -6 - hallItem.getId();
            boolean shown = midweekItem.getId() == -2 && hasParts(cursor, hall) && (hallFilter < 0 || hallFilter == hall);
            ((View) view.getParent()).setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown)
                text.setText(Html.fromHtml(AppHelper.colorizeText(context, getHallName(context, hall), R.color.com_primary_text_dark) + "<br>" + hallText(context, cursor, hall)));
            return true;
        }
        if (name.startsWith("Student0")) {
            // The main hall has no title and no hasParts check. It shows in overview mode when the
            // filter is all halls (-5) or hall 0 (-6), even if its text is empty.
            boolean shown = midweekItem.getId() == -2 && hallItem.getId() <= -5 && hallItem.getId() >= -6;
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown)
                text.setText(Html.fromHtml(hallText(context, cursor, 0)));
            return true;
        }
        for (int i = 0; i < BROTHER_COLUMNS.length; i++) {
            if (name.equals(BROTHER_COLUMNS[i])) {
                String value = cursor.getString(column);
                // A brother's part with a blank name is hidden. Otherwise the view shows its
                // coloured label followed by the name.
                view.setVisibility(StringUtils.isBlank(value) ? View.GONE : View.VISIBLE);
                if (!StringUtils.isBlank(value))
                    text.setText(Html.fromHtml(AppHelper.colorizeText(context, context.getString(BROTHER_LABELS[i]), R.color.com_primary_text_dark) + " " + value));
                return true;
            }
        }
        // Hall and Assignment are columns of the student list only. Their numbers are shown as a
        // hall name and an assignment name.
        if (name.equals("Hall")) {
            text.setText(getHallName(context, cursor.getInt(column)));
            return true;
        }
        if (name.equals("Assignment")) {
            text.setText(AssignmentDetailSave.getAssignmentName(context, cursor.getInt(column)));
            return true;
        }
        // Any other column, such as Notes, StudentName or AssistantName, is hidden when blank. The
        // false result lets the adapter set its text.
        view.setVisibility(StringUtils.isBlank(cursor.getString(column)) ? View.GONE : View.VISIBLE);
        return false;
    }

    /**
     * Builds the column names and view ids as two parallel lists, position by position, for the
     * student layout or the week layout chosen by isStudentList.
     */
    private SimpleCursorAdapter buildAdapter() {
        List<String> columns = new ArrayList<>();
        List<Integer> views = new ArrayList<>();
        int layout;
        if (isStudentList()) {
            layout = R.layout.midweek_row_student;
            String[] names = {"Month", "Day", "Assignment", "StudentName", "AssistantName", "Hall", "Notes"};
            int[] ids = {R.id.txtHeader, R.id.txtDay, R.id.txtAssignment, R.id.txtStudent, R.id.txtAssistant, R.id.txtHall, R.id.txtNotes};
            for (int i = 0; i < names.length; i++) {
                columns.add(names[i]);
                views.add(ids[i]);
            }
        } else {
            layout = R.layout.midweek_row_list;
            columns.add("Month");
            views.add(R.id.txtHeader);
            columns.add("Day");
            views.add(R.id.txtDay);
            columns.add("WeekType");
            views.add(R.id.txtWeekType);
            int[] ids = {R.id.txtChairman, R.id.txtPrayerO, R.id.txtTreasures, R.id.txtGems, R.id.txtCounselor1, R.id.txtCounselor2,
                    R.id.txtLiving1, R.id.txtLiving2, R.id.txtLiving3, R.id.txtCongregationBS, R.id.txtReaderBS, R.id.txtPrayerC};
            for (int i = 0; i < ids.length; i++) {
                columns.add(BROTHER_COLUMNS[i]);
                views.add(ids[i]);
            }
            // Each hall is bound through its reader column only. bindCell fills the whole hall,
            // ministry parts included, from that one column.
            columns.add("Student0ReaderName");
            views.add(R.id.txtHall0);
            columns.add("Student1ReaderName");
            views.add(R.id.txtHall1);
            columns.add("Student2ReaderName");
            views.add(R.id.txtHall2);
            columns.add("Notes");
            views.add(R.id.txtNotes);
        }
        // The adapter is created with a null cursor, so it holds no rows until a cursor is given
        // to it.
        SimpleCursorAdapter adapter = new AssignmentCursorAdapter(context, layout, R.layout.com_row_header_clickable, null, columns, views);
        // Every mapped column goes through bindCell before any default binding.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                return bindCell(view, cursor, colIndex);
            }
        });
        return adapter;
    }

    /**
     * Runs the week query in the background. It rebuilds the midweek item, the hall item (id only,
     * empty name), the date, the option and the sort flag from the same bundle keys that saveState
     * writes.
     */
    public static final class MidweekLoader extends CursorLoader {
        private final Bundle args;

        public MidweekLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        public Cursor loadInBackground() {
            return queryWeeks(getContext(), new DrawerAdapter.DrawerItem(args), new DrawerAdapter.DrawerItem(args.getInt("HallId"), ""),
                    new CommonUtils.DateValue(args), args.getInt("Option"), args.getBoolean(MeetingNavigator.sortAscKey));
        }
    }

    /**
     * The single query behind the list, the schedule sheet and the S-140 export. getCount is
     * called while the queries object is still open, and that object is closed in finally whether
     * the query succeeds or throws. The returned cursor belongs to the caller, which must close
     * it.
     */
    private static Cursor queryWeeks(Context context, DrawerAdapter.DrawerItem midweek, DrawerAdapter.DrawerItem hall, CommonUtils.DateValue date, int option, boolean sortAsc) {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
        try {
            queries.useFixedRequestCode();
            Cursor cursor = queries.getCursorByCard(midweek, hall, date, option, sortAsc, true);
            if (cursor != null)
                cursor.getCount();
            return cursor;
        } finally {
            queries.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored; every load uses a MidweekLoader built from the given
        // arguments.
        return new MidweekLoader(context, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSearchMenu = false;
    }

    @Override
    public void setupList() {
        setListAdapter(buildAdapter());
    }

    @Override
    public void saveState(Bundle outState) {
        // Writes the keys that restoreState and MidweekLoader read back. The hall is kept by id
        // only, so its name comes back as an empty string.
        date.saveToBundle(outState);
        outState.putInt("Option", option);
        outState.putBoolean(MeetingNavigator.sortAscKey, sortAsc);
        midweekItem.saveToBundle(outState);
        outState.putInt("HallId", hallItem.getId());
    }

    @Override
    public void restoreState(Bundle savedState) {
        date = new CommonUtils.DateValue(savedState);
        option = savedState.getInt("Option");
        sortAsc = savedState.getBoolean(MeetingNavigator.sortAscKey);
        midweekItem = new DrawerAdapter.DrawerItem(savedState);
        hallItem = new DrawerAdapter.DrawerItem(savedState.getInt("HallId"), "");
    }

    /** The week rows as a sheet: date, the brothers' parts, the student parts per hall and the notes. */
    public static void addScheduleSheet(final Context context, Workbook workbook, DrawerAdapter.DrawerItem midweek, DrawerAdapter.DrawerItem hall,
                                        CommonUtils.DateValue date, int option, boolean sortAsc, String title, final boolean forImport) {
        // For an import sheet the page's filters are replaced with overview mode (-2) and all
        // halls (-5). Every week of the period then goes into the sheet, whatever list the page is
        // showing.
        Cursor cursor = queryWeeks(context, forImport ? new DrawerAdapter.DrawerItem(-2, "") : midweek, forImport ? new DrawerAdapter.DrawerItem(-5, "") : hall, date, option, sortAsc);
        try {
            Border2 border = new Border2(context, cursor);
            border.showHeader = true;
            // The Year column serves as the date column. The renderer below writes the full date
            // into it.
            border.addColumn("Year", context.getString(R.string.date), 1.4f);
            for (int i = 0; i < BROTHER_COLUMNS.length; i++)
                border.addColumn(BROTHER_COLUMNS[i], context.getString(BROTHER_LABELS[i]), 2f);
            // Hall columns exist only outside import: for each of halls 0 to 2, the reader and
            // then ministry parts 1 to 4, giving 15 columns. The import sheet keeps only the date,
            // the twelve brothers' parts and Notes.
            if (!forImport)
                for (int h = 0; h < 3; h++) {
                    border.addColumn("Student" + h + "ReaderName", getHallName(context, h) + " " + context.getString(R.string.bible_reading), 2f);
                    for (int i = 1; i <= 4; i++)
                        border.addColumn("Student" + h + "Ministry" + i + "Name", getHallName(context, h) + " " + i, 2f);
                }
            border.addColumn("Notes", context.getString(R.string.comments), 3f);
            // An import sheet takes the name of the import constant and has no heading row. Other
            // sheets are named by the title and start with it as a heading.
            Workbook.Worksheet sheet = workbook.addNamedSheet(forImport ? ImportPreference.IMPORT_SCHEDULE_MIDWEEK : title);
            if (!forImport)
                sheet.createHeadingRow(title);
            ExportHelper.writeCursorToSheet(context, sheet, cursor, border, new CellRenderer() {
                @Override
                public boolean renderCell(Workbook.Worksheet sheet, Cursor cursor, int column, int index, Workbook.Worksheet.Row row) {
                    String name = cursor.getColumnName(column);
                    // Ministry Name columns are joined with their Assistant column, for example
                    // "Student1Ministry2Name" reads "Student1Ministry2Assistant", and written as
                    // "A / B". When either side is blank, false lets the default writer put the
                    // name alone.
                    if (name.contains("Ministry")) {
                        String assistant = cursor.getString(cursor.getColumnIndex(name.replace("Name", "Assistant")));
                        if (StringUtils.isBlank(cursor.getString(column)) || StringUtils.isBlank(assistant))
                            return false;
                        row.addCell(index, cursor.getString(column) + " / " + assistant);
                        return true;
                    }
                    // Every other column except the date column returns false and is written as
                    // stored.
                    if (column != cursor.getColumnIndex("Year"))
                        return false;
                    CommonUtils.DateValue day = new CommonUtils.DateValue(cursor);
                    // The import sheet gets the short date format, and the schedule sheet gets the
                    // full date.
                    row.addCell(index, forImport ? day.format(context) : day.formatFullDate(context));
                    return true;
                }
            });
        } finally {
            // The cursor is closed in finally, even when building the sheet throws. It is null
            // when the query gave none.
            if (cursor != null)
                cursor.close();
        }
    }

    private static void export(final ExportHelper.ExportCallback callback, final Activity activity, final DrawerAdapter.DrawerItem midweek,
                               final DrawerAdapter.DrawerItem hall, final CommonUtils.DateValue date, final int option, final boolean sortAsc, final boolean week, final boolean forImport) {
        // The steps run in order on a new thread. If the document source cannot be created it
        // returns silently. Otherwise it shows the exporting message and builds the title and the
        // schedule sheet. An import hands the workbook to sendReadyToImport and stops. A week
        // export adds the speaker and attendants sheets. The rest write the file and notify only
        // when a Uri comes back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ExportHelper.DocumentSource documentSource = ExportHelper.getDocumentSource(activity);
                    if (!documentSource.canCreate(activity, callback))
                        return;
                    ErrorReporter.showMessage(activity, activity.getString(R.string.exporting));
                    String title = DateUtils.buildTitle(activity, date, option);
                    // The week export and the schedule export use different app-name strings in
                    // the file and notice.
                    String appName = activity.getString(week ? R.string.app_name : 2131755474);
                    Workbook workbook = new Workbook();
                    addScheduleSheet(activity, workbook, midweek, hall, date, option, sortAsc, title, forImport);
                    if (forImport) {
                        ImportPreference.sendReadyToImport(callback, activity, workbook, documentSource,
                                MeetingNavigator.computeRankKey180000Alt(date, option), appName, title, 0L);
                        return;
                    }
                    if (week) {
                        SpeakerAssignmentFragment.addScheduleSheet(activity, workbook, date, option, sortAsc, title);
                        AttendantsFragment.buildReportSheet(activity, workbook, -18, date, option, sortAsc, title);
                    }
                    Uri uri = documentSource.writeDocument(activity, workbook, appName, title);
                    if (uri != null)
                        ExportHelper.notifyExportDone(callback, uri, activity, appName, title, MeetingNavigator.computeRankKey120000(date, option),
                                R.drawable.ic_calendar_clock, null, MeetingNavigator.getMeetingsTitle(activity));
                } catch (Exception e) {
                    // Any exception in these steps is logged and no notice follows.
                    ErrorReporter.logException(e, activity);
                }
            }
        }).start();
    }

    public void exportSchedule(ExportHelper.ExportCallback callback) {
        // The schedule export of the page's current selection, without the import sheet or the
        // week's extra sheets.
        export(callback, getActivity(), midweekItem, hallItem, date, option, sortAsc, false, false);
    }

    public void exportImport(ExportHelper.ExportCallback callback) {
        // The same selection written as an import workbook; addScheduleSheet replaces the filters
        // with all weeks and all halls.
        export(callback, getActivity(), midweekItem, hallItem, date, option, sortAsc, false, true);
    }

    public static void exportWeek(ExportHelper.ExportCallback callback, FragmentActivity activity, DrawerAdapter.DrawerItem midweek,
                                  DrawerAdapter.DrawerItem hall, CommonUtils.DateValue date, int option, boolean sortAsc) {
        // Exports the given items and period with the speaker and attendants sheets added.
        export(callback, activity, midweek, hall, date, option, sortAsc, true, false);
    }

    /**
     * Fills the S-140 template with one block per week: the first two on sheet 1, the next ones on sheet 2,
     * each block SepRow rows below the last. The rows and hall columns are the positions kept in Settings > Export > S-140.
     */
    public static void exportS140(final ExportHelper.ExportCallback callback, final Activity activity, final CommonUtils.DateValue date, final int option) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    ExportHelper.DocumentSource folder = ExportPreference.GetExportS140ExcelFolder(activity);
                    ExportHelper.DocumentSource template = ExportPreference.GetFileS140Excel(activity, ExportPreference.PERMISSION_OPEN_S140);
                    // The output folder is checked before the template is read. If the folder
                    // cannot be created, the thread ends with no message.
                    if (!folder.canCreate(activity, callback))
                        return;
                    ErrorReporter.showMessage(activity, activity.getString(R.string.exporting));
                    Workbook workbook = new Workbook();
                    // If the template cannot be read, the export stops after the exporting
                    // message.
                    if (!workbook.readFromUri(activity, template.getUri()))
                        return;
                    ExportS140ExcelPreference.SettingsCard card = ExportS140ExcelPreference.GetSettingsCard(activity);
                    // Target rows in BROTHER_COLUMNS order. The congregation study conductor and
                    // reader (indexes 9 and 10) share one row, and the reader is placed one column
                    // to the right.
                    int[] rows = {card.rowChairman, card.rowPrayerO, card.rowTreasures, card.rowGems, card.rowCounselor1, card.rowCounselor2,
                            card.rowLiving[0], card.rowLiving[1], card.rowLiving[2], card.rowCongregationBS, card.rowCongregationBS, card.rowPrayerC};
                    int sepRow = card.rowSeparator;
                    int dateCol = card.dateCol, dateRow = card.dateRow;
                    int[] hallCols = card.hallCols;
                    // Always reads the brothers' parts view (-3) for all halls (-5), in ascending
                    // order, whatever the page's own sort.
                    cursor = queryWeeks(activity, new DrawerAdapter.DrawerItem(-3, ""), new DrawerAdapter.DrawerItem(-5, ""), date, option, true);
                    // The template labels two blocks on each sheet; sheet 2's next blocks get the
                    // labels of its first (the rows below the header, the template's 12 columns).
                    Workbook.Worksheet second = workbook.findSheetById(2);
                    // Loops over a copy of the row list, because the loop body writes new rows
                    // into the same sheet. For five weeks, b runs over 1 and 2, so sheet 2's first
                    // block is copied to offsets sepRow and 2 × sepRow, where blocks 3 and 4 are
                    // written.
                    for (Workbook.Worksheet.Row row : new ArrayList<>(second.getRows()))
                        if (row.rowIndex > 3 && row.rowIndex <= sepRow + 3)
                            for (int b = 1; b < cursor.getCount() - 2; b++) {
                                for (int c = 0; c < 12; c++)
                                    if (row.getString(c, null) != null)
                                        second.setRowCellText(c, row.rowIndex + b * sepRow, row.getString(c, null));
                                // The copied row also takes the template row's style, so the new
                                // blocks look like the first one.
                                second.getRowAt(row.rowIndex + b * sepRow).styleIndex = row.styleIndex;
                            }
                    int block = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // The offset is computed before block is incremented. Blocks 0 and 1
                            // sit on sheet 1 at 0 and sepRow, block 2 starts sheet 2 at 0, block 3
                            // is at sepRow, and so on.
                            int offset = (block < 2 ? block : block - 2) * sepRow;
                            Workbook.Worksheet sheet = workbook.findSheetById(block++ < 2 ? 1 : 2);
                            sheet.setCellText(dateCol, dateRow + offset, new CommonUtils.DateValue(cursor).formatFullDate(activity));
                            for (int i = 0; i < rows.length; i++) {
                                String name = cursor.getString(cursor.getColumnIndex(BROTHER_COLUMNS[i]));
                                if (!StringUtils.isBlank(name))
                                    sheet.setCellText(hallCols[i == 4 ? 1 : i == 5 ? 2 : 0] + (i == 10 ? 1 : 0), rows[i] + offset, name);
                            }
                            // For each of halls 0 to 2, the reader and the four ministry parts go
                            // into that hall's column. A ministry part is written as "name /
                            // assistant" when an assistant is set.
                            for (int h = 0; h < 3; h++) {
                                String reader = cursor.getString(cursor.getColumnIndex("Student" + h + "ReaderName"));
                                if (!StringUtils.isBlank(reader))
                                    sheet.setCellText(hallCols[h], card.rowBibleReading + offset, reader);
                                for (int m = 1; m <= 4; m++) {
                                    String name = cursor.getString(cursor.getColumnIndex("Student" + h + "Ministry" + m + "Name"));
                                    String assistant = cursor.getString(cursor.getColumnIndex("Student" + h + "Ministry" + m + "Assistant"));
                                    if (!StringUtils.isBlank(name))
                                        sheet.setCellText(hallCols[h], card.rowMinistry[m - 1] + offset,
                                                StringUtils.isBlank(assistant) ? name : name + " / " + assistant);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    // The file title is "S-140 " followed by the same period title the other
                    // exports use.
                    String title = "S-140 " + DateUtils.buildTitle(activity, date, option);
                    String appName = activity.getString(R.string.app_name);
                    Uri uri = folder.writeDocument(activity, workbook, appName, title);
                    if (uri != null)
                        ExportHelper.notifyExportDone(callback, uri, activity, appName, title, MeetingNavigator.computeRankKey130000(date, option),
                                R.drawable.ic_calendar_clock, null, MeetingNavigator.getMeetingsTitle(activity));
                } catch (Exception e) {
                    ErrorReporter.logException(e, activity);
                } finally {
                    // The cursor is closed whether the export finishes, returns early or throws.
                    if (cursor != null)
                        cursor.close();
                }
            }
        }).start();
    }
}
