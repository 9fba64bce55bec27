/*
 * Shows service meeting assignments in a list loaded off the UI thread, exports the same data to a
 * formatted spreadsheet, and builds import sheets from it. The fragment keeps its query state in
 * option, selection, includeHidden, groupByDay and viewOptions. saveState writes them to a Bundle
 * and restoreState reads them back. AssignmentCursorLoader reads the same keys from the Bundle
 * that buildQueryArgs gives to initLoader, restartLoader and loadCursor. createAdapter picks the
 * row layout from groupByDay and sends each bound column through bindRowView. Export and import
 * each copy the current fields into a Runnable on a new thread, query the database there, fill a
 * Workbook, and pass the result to ExportHelper or ImportPreference.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.database.AssignmentCursorAdapter;
import app.database.DrawerAdapter;
import app.resources.BaseListFragment;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;

import java.util.ArrayList;
import java.util.List;

public class ServiceAssignmentFragment extends BaseListFragment {

    /**
     * Runs the assignment query for the list on the loader's background thread, using only values
     * read from the argument Bundle, never from the fragment's fields.
     */
    public static final class AssignmentCursorLoader extends CursorLoader
    {
        private Context context;
        private CommonUtils.DateValue selection;
        private int option;
        private String argumentKey;
        private boolean includeHidden;
        private boolean groupByDay;
        private DrawerAdapter.DrawerItem viewOptions;

        public AssignmentCursorLoader(Context context, Bundle state)
        {
            super(context);
            this.context = context;

            // The Bundle keys read here match those written by saveState, so a Bundle from either
            // source yields the same query; a missing int key gives 0 and a missing boolean gives
            // false.
            selection = new CommonUtils.DateValue(state);
            option = state.getInt("Option");
            argumentKey = state.getString(BaseListFragment.argumentKey);

            // includeHidden is stored under MeetingNavigator.sortAscKey, so every writer of this
            // flag has to use that key as well.
            includeHidden = state.getBoolean(MeetingNavigator.sortAscKey);
            groupByDay = state.getBoolean("GroupBy");

            viewOptions = new DrawerAdapter.DrawerItem(state);
        }

        @Override
        public Cursor loadInBackground()
        {
            // The cursor stays null if the query throws, and the finally block still closes the
            // helper before the exception leaves the loader.
            Cursor cursor = null;
            final MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
            try
            {
                queries.useFixedRequestCode();
                cursor = queries.getServiceAssignmentsByTerm(viewOptions, selection, option, includeHidden, groupByDay, true, false);
                if (cursor != null)
                {
                    // getCount forces the cursor to run its query and fill its window here on the
                    // background thread, instead of later when the list first touches it on the UI
                    // thread.
                    cursor.getCount();
                }
            }
            finally
            {
                // Runs whether or not the query succeeded, so each load opens and closes its own
                // MeetingScheduleQueries instance.
                queries.closeHelper();
            }
            return cursor;
        }
    }

    /**
     * Fragment-side copy of the query state; restoreState, setOption or setListState must set
     * selection and viewOptions before saveState or createExportTask dereference them.
     */
    private CommonUtils.DateValue selection;
    private int option;
    /**
     * includeHidden and groupByDay are public and are also set through setListState; a change to
     * groupByDay affects the layout only after createAdapter runs again.
     */
    public boolean includeHidden;
    public boolean groupByDay;
    private DrawerAdapter.DrawerItem viewOptions;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Search is turned off, and emptyMessageResId chooses the message the base list shows when
        // the cursor has no rows.
        searchEnabled = false;
        emptyMessageResId = R.string.msg_no_service_meeting;
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        // A fresh DateValue is built from the Bundle, so the restored selection shares no object
        // with the saved state.
        selection = new CommonUtils.DateValue(savedInstanceState);
        option = savedInstanceState.getInt("Option");
        includeHidden = savedInstanceState.getBoolean(MeetingNavigator.sortAscKey);
        groupByDay = savedInstanceState.getBoolean("GroupBy");
        viewOptions = new DrawerAdapter.DrawerItem(savedInstanceState);
    }

    @Override
    public void saveState(Bundle outState)
    {
        // Order does not matter here because every value goes under its own key; viewOptions
        // writes its own keys through writeTo.
        selection.writeToBundle(outState);
        outState.putInt("Option", option);
        outState.putBoolean(MeetingNavigator.sortAscKey, includeHidden);
        outState.putBoolean(MeetingNavigator.sortAscKey, includeHidden);
        outState.putBoolean("GroupBy", groupByDay);
        viewOptions.writeTo(outState);
    }

    @Override
    public void setupList()
    {
        // The adapter is built with a null cursor, and initLoader then starts the background query
        // with the current state as arguments.
        SimpleCursorAdapter adapter = createAdapter();
        setListAdapter(adapter);
        initLoader(buildQueryArgs());
    }

    private SimpleCursorAdapter createAdapter()
    {
        // from and to are parallel lists: the column named at position i is bound to the view id
        // at position i. Day is added only when grouping by day, so only the week row layout gets
        // a Day binding.
        List<String> from = new ArrayList<>();
        List<Integer> to = new ArrayList<>();
        from.add("LocationName");
        to.add(R.id.txtName);
        from.add("HourStart");
        to.add(R.id.text1);
        if (groupByDay) {
            from.add("Day");
            to.add(R.id.txtDay);
        }
        from.add("WeekType");
        to.add(R.id.txtWeekType);
        from.add("idGroup");
        to.add(R.id.text2);
        from.add("Notes");
        to.add(R.id.txtNotes);
        from.add("Month");
        to.add(R.id.txtHeader);
        from.add("Year");
        to.add(R.id.txtHall);

        // groupByDay chooses between the week row layout and the plain row layout, and both share
        // the same header layout.
        SimpleCursorAdapter adapter = new AssignmentCursorAdapter(context,
                groupByDay? R.layout.service_assignment_week_row_list : R.layout.service_assignment_row_list,
                R.layout.student_assignment_row_header, null, from, to);
        ((AssignmentCursorAdapter) adapter).setGroupColumns("Year", "Month", "Day");
        // The binder reads the groupByDay field each time a view is bound, not a value captured
        // here, so refreshAdapter is needed after the flag changes to keep the layout and the
        // binding rules in step.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                return bindRowView(context, view, cursor, columnIndex, groupByDay);
            }
        });

        return adapter;
    }

    /**
     * columnIndex is the cursor column index, not the position in from. Returning true means this
     * method has filled the view; returning false lets SimpleCursorAdapter apply its default text
     * binding.
     */
    private static boolean bindRowView(Context context, View view, Cursor cursor, int columnIndex, boolean groupByDay)
    {
        String day, name;
        switch (columnIndex)
        {
            // For column 7 the DateValue is built from columns 6, 7 and 8, since columnIndex minus
            // 1 through plus 1 with columnIndex 7 gives 6, 7, 8. It is shown as a title.
            case 7:
                name = new CommonUtils.DateValue(cursor, columnIndex - 1, columnIndex, columnIndex + 1).formatTitle(context);
                ((TextView) view).setText(name);
                return true;
            case 6:
                TextView txtTitle = (TextView) view;
                if (groupByDay)
                    txtTitle.setText(R.string.hd_schedule_title);
                else {
                    // For column 6 the same three columns 6, 7 and 8 are used, here counted from
                    // columnIndex upward, and shown as a subtitle; when grouping by day a fixed
                    // heading string is shown instead.
                    day = new CommonUtils.DateValue(cursor, columnIndex, columnIndex + 1, columnIndex + 2).formatSubtitle(context);
                    txtTitle.setText(day);
                }
                return true;
            case 9:
                day = "";
                // In grouped mode a row whose column 5 is zero or negative gets the date subtitle
                // from columns 6 to 8 as a prefix. Column 9's own text is appended only when
                // column 3 equals 1, so other meeting types show only the prefix or an empty
                // string.
                if (groupByDay && cursor.getInt(5) <= 0) {
                    day = new CommonUtils.DateValue(cursor, 6, 7, 8).formatSubtitle(context);
                    day = day.concat(" ");
                }
                if (cursor.getInt(3) == 1) {
                    day = day.concat(cursor.getString(columnIndex));
                }
                ((TextView) view).setText(day);
                return true;
            case 5:
                // A week type of zero or less hides the view; a positive value is turned into its
                // display name by MeetingSpecialWeekFragment.weekTypeName.
                int weekType = cursor.getInt(columnIndex);
                if (weekType <= 0)
                    view.setVisibility(View.GONE);
                else {
                    view.setVisibility(View.VISIBLE);
                    String sweekType = MeetingSpecialWeekFragment.weekTypeName(context, weekType);
                    ((TextView)view).setText(sweekType);
                }
                return true;
            case 3:
                Spanned note = null;
                String htmlNotes;
                // The outer switch and the inner one both read column 3, so inside the outer case
                // 1 the inner switch always takes its case 1 branch and then falls through to also
                // append column 22.
                switch (cursor.getInt(columnIndex)) {
                case 1:
                    StringBuilder app = new StringBuilder();
                    switch (cursor.getInt(3)) {
                    case 1:
                        app.append(" • ");
                        app.append(StringUtils.getResourceString(context, R.string.lb_full_conductor));
                        // A null column 13 means the formatted title is appended in place of a
                        // name; otherwise the name from column 14 is appended, followed by a star
                        // when column 15 equals 1.
                        if (cursor.isNull(13))
                            MeetingNavigator.appendFormattedTitle(app, context);
                        else {
                            app.append(cursor.getString(14));
                            if (cursor.getInt(15) == 1)
                                MeetingNavigator.appendStar(app, context);
                        }
                        // falls through: the notes are appended as well
                    case 2:
                        htmlNotes = cursor.getString(22);
                        if (!StringUtils.isBlank(htmlNotes)) {
                            app.append(" • ");
                            app.append(htmlNotes);
                        }
                        break;
                    }
                    // Column 18 is put on a new HTML line only when earlier text exists, so a lone
                    // main note does not start with a line break.
                    String mainNotes = cursor.getString(18);
                    if (!StringUtils.isBlank(mainNotes)) {
                        if (app.length() > 0)
                            app.append("<br></br>");
                        app.append(" • ");
                        app.append(mainNotes);
                    }
                    if (app.length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                    // The assembled text is HTML, so names or notes that contain markup are
                    // rendered as markup, not shown as literal tags.
                    note = Html.fromHtml(app.toString());
                    break;

                case 2:
                    // For meeting type 2, non-blank HTML in column 22 is shown as it is. Otherwise
                    // a default line is built from the names in columns 9 and 10, the witnessing
                    // label and the formatted title.
                    htmlNotes = cursor.getString(22);
                    view.setVisibility(View.VISIBLE);
                    if (!StringUtils.isBlank(htmlNotes))
                        note = Html.fromHtml(htmlNotes);
                    else {
                        app = new StringBuilder();
                        app.append(" • ");
                        MeetingNavigator.appendNameWithArrow(context, app, cursor.getString(9), cursor.getString(10));
                        app.append(context.getString(R.string.hd_witnessing));
                        app.append(" ");
                        MeetingNavigator.appendFormattedTitle(app, context);
                        note = Html.fromHtml(app.toString());
                    }
                    break;

                default:
                    // Any other value in column 3, including 0 for a null column, hides the notes
                    // view.
                    view.setVisibility(View.GONE);
                    return true;
                }
                ((TextView)view).setText(note);
                return true;
        }
        // For columns not handled above, the view is hidden when its value is blank and shown
        // otherwise, while the text itself is left to the adapter's default binding.
        String value = cursor.getString(columnIndex);
        view.setVisibility(!StringUtils.isBlank(value)? View.VISIBLE : View.GONE);
        return false;
    }

    public void selectOption(int option, CommonUtils.DateValue selection)
    {
        // A reload is requested only when the option number changes or the new selection does not
        // match the current one; calling again with equal values does nothing.
        boolean update = this.option != option || !this.selection.matches(selection);
        updateOption(option, selection, update);
    }

    public void updateOption(int option, CommonUtils.DateValue selection, boolean update)
    {
        if (update)
        {
            // The adapter is thrown away when the previous option was -1 or when the change
            // crosses option -10 in either direction. For example, going from -10 to 3 gives isAll
            // false and wasAll true, so the list is cleared. Going from 2 to 3 keeps the old
            // adapter and only restarts the loader.
            boolean clearAdapter = this.option == -1;
            boolean isAll = option == -10;
            boolean wasAll = this.option == -10;
            if (isAll != wasAll)
                clearAdapter = true;
            // The state must be updated before buildQueryArgs runs below, or the restarted loader
            // would query with the old option and selection.
            setOption(option, selection);
            if (clearAdapter)
                clearAdapter();

            restartLoader(false, false, buildQueryArgs());
            // A new adapter is created after the restart so it picks up the current groupByDay and
            // layout, and the loader's new cursor can fill it.
            if (clearAdapter) {
                SimpleCursorAdapter adapter = createAdapter();
                setListAdapter(adapter);
            }
        }
    }

    /**
     * Only assigns the fields; nothing is reloaded or rebuilt, so a caller has to follow up with
     * setupList, refreshAll or a similar call.
     */
    public void setListState(DrawerAdapter.DrawerItem viewOptions, int option, CommonUtils.DateValue selection, boolean includeHidden, boolean groupByDay)
    {
        this.viewOptions = viewOptions;
        setOption(option, selection);
        this.includeHidden = includeHidden;
        this.groupByDay = groupByDay;
    }

    public void setViewOptions(DrawerAdapter.DrawerItem viewOptions)
    {
        this.viewOptions = viewOptions;
    }

    public void setOption(int option, CommonUtils.DateValue selection)
    {
        this.option = option;
        // The selection is copied, so later changes to the caller's DateValue do not change the
        // fragment's query state or a snapshot already taken from it.
        this.selection = selection.copy();
    }

    private void clearAdapter()
    {
        setListAdapter(null);
    }
    /**
     * Rebuilds only the adapter, for example after groupByDay changes, so the row layout and the
     * binder agree without running the query again.
     */
    public void refreshAdapter()
    {
        clearAdapter();
        SimpleCursorAdapter adapter = createAdapter();
        setListAdapter(adapter);
    }

    public void refreshAll()
    {
        // Clears the list, reloads the cursor from the current state, then installs a new adapter
        // built from the current flags.
        clearAdapter();
        reloadCursor();
        SimpleCursorAdapter adapter = createAdapter();
        setListAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader takes all its query values from args, so the Bundle passed to initLoader or
        // restartLoader decides what gets loaded.
        AssignmentCursorLoader loader = new AssignmentCursorLoader(context, args);
        return loader;
    }

    public void reloadCursor()
    {
        loadCursor(false, buildQueryArgs());
    }

    /**
     * The task runs on a plain thread. It uses viewOptions, selection, option and includeHidden
     * as they were when it was created, so later changes do not reach the export.
     */
    public void exportCalendar(ExportHelper.ExportCallback action)
    {
        Runnable exportTask = createExportTask(action, getActivity());
        Thread thread = new Thread(exportTask);
        thread.start();
    }

    /**
     * Works like exportCalendar: the import task is built from the current state and runs on a new
     * thread, not on the UI thread.
     */
    public void importSchedule(ExportHelper.ExportCallback action)
    {
        Runnable importTask = createImportTask(action, getActivity());
        Thread thread = new Thread(importTask);
        thread.start();
    }

    private Runnable createExportTask(final ExportHelper.ExportCallback action, final Activity activity)
    {
        final DrawerAdapter.DrawerItem viewOptions = this.viewOptions;
        final CommonUtils.DateValue selection = this.selection;
        final int option = this.option;
        final boolean includeHidden = this.includeHidden;
        return new Runnable() {
            @Override
            public void run() {
                // Each export run opens its own query helper on the worker thread and closes it in
                // the finally block, including the early return when prepare fails.
                final MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
                try {
                    queries.useFixedRequestCode();
                    // The export always queries with groupByDay false, whatever the list is
                    // currently showing.
                    Cursor cursor = queries.getServiceAssignmentsByTerm(viewOptions, selection, option, includeHidden, false, true, false);
                    String header = activity.getString(R.string.lb_student_assignments);
                    String title = DateUtils.buildTitle(activity, selection, option);
                    ExportHelper.DocumentSource docSource = ExportHelper.createDocumentSource(activity);
                    // If the document source cannot be prepared, the task ends without showing the
                    // start message or writing anything.
                    if (!docSource.prepare(activity, action))
                        return;
                    ErrorReporter.showMessage(activity, activity.getString(R.string.msg_export_started));

                    Workbook workbook = new Workbook();
                    Workbook.Worksheet mainSheet = workbook.addSheet();
                    mainSheet.createHeadingRow(header);
                    if (option != 1)
                        mainSheet.createTitleRow(title);
                    // Two columns are used: column 0 holds labels and period headings, column 1
                    // holds values. Headings span both columns through merged ranges.
                    mainSheet.addColumn(24.0F);
                    mainSheet.addColumn(62.4F);
                    Workbook.CellFormat headFormat = mainSheet.addCellFormat();
                    headFormat.font = mainSheet.workbook.copyBaseFont();
                    headFormat.font.bold = true;
                    headFormat.font.size++;
                    headFormat.fill = mainSheet.getFill("#d9e5fa");
                    Workbook.CellFormat titleFormat = mainSheet.getCellFormat();
                    titleFormat.font = mainSheet.workbook.copyBaseFont();
                    titleFormat.font.italic = true;
                    titleFormat.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
                    Workbook.CellFormat customHead = mainSheet.copyCellFormat(titleFormat);
                    customHead.font = mainSheet.workbook.copyBaseFont();
                    customHead.font.italic = true;
                    customHead.font.bold = true;
                    customHead.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
                    Workbook.CellFormat shadedFormat = mainSheet.getCellFormat();
                    shadedFormat.font = mainSheet.workbook.copyBaseFont();
                    shadedFormat.fill = mainSheet.getFill("#F1F1F1");
                    Workbook.CellFormat rightFormat = mainSheet.getCellFormat();
                    rightFormat.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Left);
                    rightFormat.alignment.wrapText = 1;
                    Workbook.CellFormat wrapFormat = mainSheet.copyCellFormat(rightFormat);
                    wrapFormat.font = mainSheet.workbook.copyBaseFont();
                    Workbook.CellFormat alertFormat = mainSheet.copyCellFormat(wrapFormat);
                    alertFormat.font = mainSheet.workbook.copyBaseFont();
                    alertFormat.font.bold = true;
                    alertFormat.font.italic = true;
                    alertFormat.font.color = new Workbook.Color("C0392B");

                    // Data begins at row 4, and each new row is placed at currentRow.rowIndex + 1,
                    // so the first written row is row 5, below the heading and optional title
                    // rows.
                    Workbook.Worksheet.Row currentRow = mainSheet.addRowAt(4);

                    if (cursor != null && cursor.moveToFirst())
                    {
                        String textRight;
                        CommonUtils.DateValue periodKey;
                        CommonUtils.DateValue startKey = new CommonUtils.DateValue();
                        do {
                            // The period key comes from columns 6, 7 and 8. startKey starts as an
                            // empty DateValue, so the first record always opens a heading, and
                            // later records open one only when the key changes.
                            periodKey = new CommonUtils.DateValue(cursor, 6, 7, 8);

                            // A new period starts with a merged heading row
                            if (!startKey.sameAs(periodKey)) {
                                startKey = periodKey;
                                currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                currentRow.setHeight(6);
                                textRight = periodKey.formatLabel(activity);
                                Workbook.Worksheet.Cell titleCell = currentRow.setCellValue(0, textRight);
                                titleCell.setStyle(headFormat);
                                int idx = currentRow.rowIndex;
                                mainSheet.addMergedRange(0, idx, 1, idx);
                            }

                            // A record with 0 in column 0 becomes a single shaded row merged
                            // across both columns, showing the date title with its subtitle in
                            // parentheses.
                            if (cursor.getLong(0) == 0)
                            {
                                currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                textRight = "   " + periodKey.formatTitle(activity).concat("  (").concat(periodKey.formatSubtitle(activity)).concat(")");
                                Workbook.Worksheet.Cell rightCell = currentRow.setCellValue(0, textRight);
                                rightCell.setStyle(shadedFormat);
                                currentRow.getCell(1).setStyle(shadedFormat);
                                int idx = currentRow.rowIndex;
                                mainSheet.addMergedRange(0, idx, 1, idx);
                            }
                            else
                            {
                                Workbook.Worksheet.Cell titleCell;
                                Workbook.Worksheet.Cell rightCell;
                                // A non-null column 5 marks a special week. Only values 0 to 6
                                // index the specialevents array; any other value leaves its row
                                // empty.
                                if (!cursor.isNull(5))
                                {
                                    currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                    int weekType = cursor.getInt(5);
                                    if (weekType >= 0 && weekType <= 6)
                                    {
                                        String[] weekTypes = activity.getResources().getStringArray(R.array.specialevents);
                                        rightCell = currentRow.setCellValue(1, weekTypes[weekType]);
                                        rightCell.setStyle(alertFormat);
                                    }
                                }
                                else
                                {
                                    // For meeting type 1 the hour from column 9 comes before the
                                    // hall row, and the conductor from column 14 and the group
                                    // from column 18 (when not null) come after it.
                                    int meetingType = cursor.getInt(3);
                                    if (meetingType == 1)
                                    {
                                        currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                        titleCell = currentRow.setCellValue(0, StringUtils.getResourceText(activity, R.string.lb_hour));
                                        titleCell.setStyle(titleFormat);
                                        rightCell = currentRow.setCellValue(1, cursor.getString(9));
                                        rightCell.setStyle(rightFormat);
                                    }

                                    currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                    titleCell = currentRow.setCellValue(0, StringUtils.getResourceText(activity, R.string.lb_hall));
                                    titleCell.setStyle(titleFormat);
                                    rightCell = currentRow.setCellValue(1, cursor.getString(2));
                                    rightCell.setStyle(rightFormat);

                                    if (meetingType == 1)
                                    {
                                        currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                        titleCell = currentRow.setCellValue(0, StringUtils.getResourceText(activity, R.string.lb_full_conductor));
                                        titleCell.setStyle(customHead);
                                        rightCell = currentRow.setCellValue(1, cursor.getString(14));
                                        rightCell.setStyle(wrapFormat);
                                        if (!cursor.isNull(18)) {
                                            currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                            titleCell = currentRow.setCellValue(0, StringUtils.getResourceText(activity, R.string.hd_group));
                                            titleCell.setStyle(titleFormat);
                                            rightCell = currentRow.setCellValue(1, cursor.getString(18));
                                            rightCell.setStyle(rightFormat);
                                        }
                                    }
                                    else if (meetingType == 2)
                                    {
                                        currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                        titleCell = currentRow.setCellValue(0, StringUtils.getResourceText(activity, R.string.hd_who));
                                        titleCell.setStyle(customHead);
                                        String htmlNotes = "";
                                        if (!cursor.isNull(22))
                                            htmlNotes = Html.fromHtml(cursor.getString(22)).toString().replace(" \u2605", "");
                                        rightCell = currentRow.setCellValue(1, htmlNotes);
                                        rightCell.setStyle(rightFormat);
                                    }

                                    // A non-null column 16 gets its own row with the text in the
                                    // value column only.
                                    if (!cursor.isNull(16)) {
                                        currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                                        currentRow.setCellValue(1, cursor.getString(16));
                                    }
                                }
                                // Each non-zero record ends with an empty spacer row, so
                                // consecutive assignments are separated in the sheet.
                                currentRow = mainSheet.addRowAt(currentRow.rowIndex + 1);
                            }
                        }
                        while (cursor.moveToNext());
                    }

                    // When writeDocument returns null, finishExport is skipped and the callback is
                    // not notified from here.
                    Uri destination = docSource.writeDocument(activity, workbook, header, title);
                    if (destination != null) {
                        long key = MeetingNavigator.computeRankKey140000(selection, option);
                        int icon = R.drawable.ic_calendar_clock;
                        String hall = null;
                        String UTC = MeetingNavigator.getMeetingsTitle(activity);
                        ExportHelper.finishExport(action, destination, activity, header, title, key, icon, hall, UTC);
                    }
                }
                catch (Exception e)
                {
                    // Any failure while querying, formatting or writing is reported through
                    // ErrorReporter from the worker thread, and the helper is still closed
                    // afterward.
                    ErrorReporter.reportException(e, activity);
                }
                finally
                {
                    queries.closeHelper();
                }
            }
        };
    }

    private Runnable createImportTask(final ExportHelper.ExportCallback action, final Activity activity)
    {
        // Only selection, option and includeHidden are captured; viewOptions plays no part in the
        // import sheets.
        final CommonUtils.DateValue selection = this.selection;
        final int option = this.option;
        final boolean includeHidden = this.includeHidden;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    ExportHelper.DocumentSource source = ExportHelper.createDocumentSource(activity);
                    if (source.checkTarget(activity, ExportHelper.resolveTarget(action))) {
                        ErrorReporter.showMessage(activity, activity.getString(R.string.msg_export_started));
                        Workbook workbook = new Workbook();
                        boolean isOK = importServiceMeetings(workbook, activity, selection, option, includeHidden);
                        // The non-short-circuit |= always runs the second import, even when the
                        // first failed. The result is true if at least one sheet was built without
                        // error.
                        isOK |= importPublicWitnessingSchedule(workbook, activity, selection, option, includeHidden);
                        if (isOK) {
                            String sheet = activity.getString(R.string.lb_student_assignments);
                            String title = DateUtils.buildTitle(activity, selection, option);
                            long resource = 0L;
                            int key = MeetingNavigator.computeRankKey180000Alt(selection, option);
                            ImportPreference.sendReadyToImport(action, activity, workbook, source, key, sheet, title, resource);
                        }
                    }
                }
                catch (Exception e)
                {
                    ErrorReporter.reportException(e, activity);
                }
            }
        };
    }

    /**
     * Static, so the sheet can be built from explicit arguments without a fragment instance.
     * Errors are caught and reported here and turn into a false return, not an exception.
     */
    public static boolean importServiceMeetings(Workbook workbook, Activity activity, CommonUtils.DateValue selection, int option, boolean includeHidden)
    {
        Cursor cursor = null;
        boolean isOK = true;
        final MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
        try {
            queries.useFixedRequestCode();
            // This query takes -16 as its first argument, not a DrawerItem, and passes its three
            // trailing flags as false, false, true.
            cursor = queries.getServiceAssignmentsPage(-16, selection, option, includeHidden, false, false, true);
            CellRenderer renderer = new CellRenderer() {
                @Override
                public boolean renderCell(Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int resultColumnIndex, Workbook.Worksheet.Row currentRow)
                {
                    // Only the Year column is replaced, by the title of a DateValue read from the
                    // current row. Returning false for other columns leaves them to fillSheet's
                    // default rendering.
                    if (columnIndex == cursor.getColumnIndex("Year")) {
                        String line = new CommonUtils.DateValue(cursor).formatTitle(activity);
                        currentRow.setCellValue(resultColumnIndex, line);
                    } else
                        return false;
                    return true;
                }
                @Override
                public void onRowWritten(Workbook.Worksheet worksheet, Cursor cursor, int rowIndex, int minColumnIndex, Workbook.Worksheet.Row currentRow)
                {
                }

                @Override
                public void onCellWritten(Workbook.Worksheet worksheet, Cursor cursor, int rowIndex, Workbook.Worksheet.Cell resultCell, Workbook.Worksheet.Row currentRow)
                {
                }
            };

            Border2 border = new Border2(activity, cursor);
            border.showHeader = true;
            // Each addColumn names a cursor column, the header text and a relative width. The
            // named columns have to exist in the cursor for fillSheet to find them.
            border.addColumn("LocationName", activity.getString(R.string.lb_hall), 2.5F);
            border.addColumn("Year", activity.getString(R.string.lb_year_of), 1.4F);
            border.addColumn("HourStart", activity.getString(R.string.lb_hour), 1F);
            border.addColumn("ConductorName", activity.getString(R.string.lb_full_conductor), 2.5F);
            border.addColumn("GroupListNames", activity.getString(R.string.hd_group), 2.5F);
            border.addColumn("Notes", activity.getString(R.string.lb_notes), 3F);

            Workbook.Worksheet sheet = workbook.addNamedSheet("IMPORT_SERVICE_MEETINGS_MS");
            // The index assigned by addNamedSheet is lowered by one after the sheet is added.
            sheet.index--;
            ExportHelper.fillSheet(activity, sheet, cursor, border, renderer);
        }
        catch (Error e)
        {
            isOK = false;
            ErrorReporter.reportError(e, activity);
        }
        catch (Exception ex)
        {
            isOK = false;
            ErrorReporter.reportException(ex, activity);
        }
        finally
        {
            queries.closeHelper();
        }
        return isOK;
    }

    public static boolean importPublicWitnessingSchedule(Workbook workbook, Activity activity, CommonUtils.DateValue selection, int option, boolean includeHidden)
    {
        Cursor cursor = null;
        boolean isOK = true;
        final MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
        try {
            queries.useFixedRequestCode();
            // The public witnessing rows come from a different query, which is filtered by an
            // AssignmentFilter built from selection and option.
            cursor = queries.queryServiceAssignments(new CommonUtils.AssignmentFilter(selection, option), includeHidden);
            CellRenderer renderer = new CellRenderer() {
                @Override
                public boolean renderCell(Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int resultColumnIndex, Workbook.Worksheet.Row currentRow)
                {
                    if (columnIndex == cursor.getColumnIndex("Year")) {
                        String line = new CommonUtils.DateValue(cursor).formatTitle(activity);
                        currentRow.setCellValue(resultColumnIndex, line);
                    } else if (columnIndex == cursor.getColumnIndex("PublisherName")) {
                        // Joins the publishers of consecutive rows sharing the same id and start hour
                        StringBuilder app = new StringBuilder();
                        app.append(cursor.getString(columnIndex));
                        int idxID = cursor.getColumnIndex("_id");
                        int idxHour = cursor.getColumnIndex("HourStartPW");
                        long id = cursor.getLong(idxID);
                        String hourStart = cursor.getString(idxHour);
                        // The loop advances while _id and HourStartPW stay the same. For example,
                        // rows (5, 09:00, A), (5, 09:00, B), (5, 10:00, C) give "A, B", and the
                        // loop stops when it reaches C or runs past the last row.
                        while (cursor.moveToNext() && cursor.getLong(idxID) == id && cursor.getString(idxHour).equals(hourStart)) {
                            app.append(", ");
                            app.append(cursor.getString(columnIndex));
                        }
                        // Steps back one row so the cursor rests on the last row that was joined.
                        // It also lands on that row when moveToNext ran past the end.
                        cursor.moveToPrevious();
                        currentRow.setCellValue(resultColumnIndex, app.toString());
                        // The column right after PublisherName in the cursor is written into the
                        // next result column, taken from the last joined row, and only when it is
                        // not null.
                        if (!cursor.isNull(columnIndex + 1))
                            currentRow.setCellValue(resultColumnIndex + 1, cursor.getString(columnIndex + 1));
                    } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                    } else
                        return false;
                    // Returning true for the Notes column with nothing written leaves that cell
                    // empty in this sheet.
                    return true;
                }
                @Override
                public void onRowWritten(Workbook.Worksheet worksheet, Cursor cursor, int rowIndex, int minColumnIndex, Workbook.Worksheet.Row currentRow)
                {
                }

                @Override
                public void onCellWritten(Workbook.Worksheet worksheet, Cursor cursor, int rowIndex, Workbook.Worksheet.Cell resultCell, Workbook.Worksheet.Row currentRow)
                {
                }
            };

            Border2 border = new Border2(activity, cursor);
            border.showHeader = true;
            border.addColumn("LocationName", activity.getString(R.string.lb_hall), 2.5F);
            border.addColumn("Year", activity.getString(R.string.lb_year_of), 1.4F);
            // Start and end hours come from the HourStartPW and HourEndPW columns; HourStartPW is
            // also the key used above to join consecutive publishers.
            border.addColumn("HourStartPW", activity.getString(R.string.hd_time_start), 1F);
            border.addColumn("HourEndPW", activity.getString(R.string.hd_time_end), 1F);
            border.addColumn("PublisherName", activity.getString(R.string.hd_who), 3.5F);
            border.addColumn("Notes", activity.getString(R.string.lb_notes), 3F);

            Workbook.Worksheet sheet = workbook.addNamedSheet("IMPORT_PUBLIC_WITNESSING_MS");
            sheet.index--;
            ExportHelper.fillSheet(activity, sheet, cursor, border, renderer);
        }
        catch (Error e)
        {
            isOK = false;
            ErrorReporter.reportError(e, activity);
        }
        catch (Exception ex)
        {
            isOK = false;
            ErrorReporter.reportException(ex, activity);
        }
        finally
        {
            queries.closeHelper();
        }
        return isOK;
    }
}
