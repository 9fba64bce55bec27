/*
 * Lists absence periods, either for everyone matching the current group, filter and sort settings
 * or, when publisherId is non-zero, for one publisher. The settings are held in fields that
 * updateSettings and its setters change and that saveState and restoreState carry across
 * recreation. AbsencesCursorLoader reads them from its bundle and queries MeetingScheduleQueries
 * in the background. The row adapter depends on whether grouping is on and is rebuilt only when a
 * change alters the row shape. runMenuAction starts a worker thread that either builds an import
 * workbook or exports a sheet from the same kind of query.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.database.AssignmentCursorAdapter;
import app.database.CursorListAdapter;
import app.database.CursorListAdapter2;
import app.database.DbAdapter;
import app.database.ListCache;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import util.ErrorReporter;
import xlsx.Border2;
import xlsx.Workbook;

import java.util.ArrayList;
import java.util.List;

/**
 * Absences list. Settings changes can swap the row adapter. The export and import tasks run on
 * their own threads, each opening and closing its own MeetingScheduleQueries.
 */
public class AbsencesFragment extends BaseListFragment{

    /**
     * Sort menu choice. 32 sorts by first then last name and 33 by last then first name; any other
     * value uses the default name order. buildSortString and sortColumn both read this field.
     */
    private int sortField;
    private boolean groupBy;
    /**
     * Filter choice passed to the query. The value -2000 is a separate mode, and moving into or
     * out of it forces the adapter to be rebuilt.
     */
    private int filterId;
    private boolean sortAscending;
    /**
     * When non-zero, the loader and the export both query this publisher's absences instead of the
     * filtered arrangements.
     */
    private long publisherId = 0;
    /**
     * Contact image cache shared with the view binder. It is cleared whenever the adapter is
     * rebuilt and when the view is destroyed.
     */
    private ListCache rowCache;
    private CursorListAdapter currentAdapter;
    /**
     * Set by updateSettings when the new settings need a different adapter; only rebuildAdapter
     * clears it.
     */
    boolean needsReload = false;

    /**
     * Bundle key for filterId, used by saveState, restoreState and the loader constructor.
     */
    private static String itemKey = "Item";

    private CursorListAdapter createAdapter() {
        return buildAdapter(context, this, rowCache, selectedId, filterId, groupBy, sortColumn, sortField);
    }

    /**
     * listColumns and ids are paired by index, so each column added must be matched by the view id
     * added right after it. Grouped mode adds GroupDesc as a clickable section header. Ungrouped
     * mode adds Status and gives CursorListAdapter2 the sort column.
     */
    private static CursorListAdapter buildAdapter(final Context context, BaseListFragment fragment, final ListCache cache, long selectedId, int filterId, boolean groupBy, String sortColumn, int sortField){
        // Checked once when the adapter is built, so a permission granted later takes effect only
        // after the adapter is rebuilt.
        final boolean hasContactsPermission = AppHelper.hasPermission(context, "android.permission.READ_CONTACTS");
        List<String> listColumns = new ArrayList<String>();
        List<Integer> ids = new ArrayList<Integer>();
        listColumns.add("IdContact");
        ids.add(R.id.quickContactBg);
        listColumns.add("FullName");
        ids.add(R.id.txtFullName);
        listColumns.add(MeetingScheduleQueries.yearIni);
        ids.add(R.id.txtAssignments);

        CursorListAdapter rowAdapter;
        if (isGrouped(groupBy)) {
            listColumns.add("GroupDesc");
            ids.add(R.id.txtHeader);
            rowAdapter = new AssignmentCursorAdapter(context,
                                            R.layout.student_row_group, R.layout.com_row_header_clickable,
                                            null,
                                            listColumns,
                                            ids);
        }
        else
        {
            listColumns.add("Status");
            ids.add(R.id.txtGroup);
            rowAdapter = new CursorListAdapter2(context, R.layout.student_row_group, null,
                                                            listColumns, ids, 0, sortColumn);
        }
        rowAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {

            
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                
                // Column indexes are looked up by name on every call, so the same binder works
                // with either adapter's cursor.
                if (aColumnIndex == aCursor.getColumnIndex("IdContact"))
                {
                    return MeetingScheduleListFragment.bindContactImage(cache, hasContactsPermission, aView, aCursor, aColumnIndex);
                    
                }
                else if (aColumnIndex == aCursor.getColumnIndex(MeetingScheduleQueries.yearIni))
                {
                    // Start and end dates are read from the cursor columns carrying the Ini and
                    // End suffixes, such as MonthIni and DayEnd. The yearIni column serves only as
                    // the trigger for writing the whole range into one view.
                    CommonUtils.DateValue ini = new CommonUtils.DateValue(aCursor, "Ini");
                    CommonUtils.DateValue end = new CommonUtils.DateValue(aCursor, "End");

                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(R.string.unavailable_days, ini.format(context)));

                    // The "to" part is added only when an end date exists, so an open-ended
                    // absence shows just its start.
                    if (!end.isBlank())
                    sb.append(" ").append(context.getString(R.string.unavailable_to, end.format(context)));

                    TextView txtAssignment = (TextView) aView;
                    txtAssignment.setText(sb.toString());
                    return true;
                }
                else if (aColumnIndex == aCursor.getColumnIndex("Status"))
                {
                    aView.setVisibility(View.VISIBLE);
                    return MeetingScheduleListFragment.bindStatus(context, aView, aCursor, aColumnIndex);
                }

                // Returning false leaves every other column to SimpleCursorAdapter's default text
                // binding.
                return false;
            }
        });
        return rowAdapter;
    }

    /**
     * Runs on the worker thread started by runMenuAction. It returns quietly if the target
     * document cannot be opened or the report is not written. Otherwise it passes the workbook,
     * the target and a checksum derived from selectedId and filterId to ImportPreference. Any
     * Error or Exception is reported through ErrorReporter instead of ending the thread.
     */
    private Runnable importAbsencesTask(final ExportHelper.ExportCallback callback, final int menuId, final Activity activity, final String fileSuffix, final String mimeType)
    {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    ExportHelper.DocumentSource document = ExportHelper.getDocumentSource(activity);
                    if (!document.open(activity, ExportHelper.resolveTarget(callback)))
                        return;

                    ErrorReporter.showMessage(activity, activity.getString(R.string.generating_list_text));

                    boolean validList;
                    Workbook workbook = new Workbook();
                    {
                        // selectedId, filterId and the sort fields are read when the thread runs,
                        // not when the task is created, so a settings change in between affects
                        // the result.
                        validList = writeAbsencesReport(workbook, activity, buildSortString(), new AppHelper.GroupFilter(selectedId), filterId);
                    }
                    if (!validList)
                        return;

                    String meetingSubject = activity.getString(R.string.action_student_arrangements_title);
                    int baseChecksum = MeetingNavigator.computeRankKey900(selectedId, filterId);
                    ImportPreference.sendReadyToImport(callback, activity, workbook, document, baseChecksum, meetingSubject, mimeType, selectedId);
                }
                catch (Error e)
                {
                    ErrorReporter.reportError(e, activity);
                }
                catch (Exception e)
                {
                    ErrorReporter.reportException(e, activity);
                }
            }
        };
    }

    /**
     * Picks the query the same way the loader does, but with an empty text filter. It then exports
     * four columns (name, from, to, notes) with relative widths 3, 1.5, 1.5 and 4. The database
     * helper is closed in finally whatever the outcome.
     */
    private Runnable exportAbsencesTask(final ExportHelper.ExportCallback callback, final int menuId, final Activity activity, final String fileSuffix, String mimeType, final String menuItemGroup)
    {
        return new Runnable() {

            @Override
            public void run() {
                MeetingScheduleQueries aDb = new MeetingScheduleQueries(activity, true);
                try
                {
                    aDb.useFixedRequestCode();
                    Cursor cur = publisherId != 0 ? aDb.getAbsences(publisherId) :
                                                    aDb.getArrangements(buildSortString(), "", selectedId, filterId, groupBy);

                    Border2 border = new Border2(activity, cur);
                    border.title = menuItemGroup;
                    border.addColumn("FullName", R.string.txtName, 3.0f);
                    border.addColumn(MeetingScheduleQueries.yearIni, R.string.txtFrom, 1.5f);
                    border.addColumn(MeetingScheduleQueries.yearEnd, R.string.txtTo, 1.5f);
                    border.addColumn("Notes", R.string.lblNotes, 4.0f);

                    int baseChecksum = MeetingNavigator.computeRankKey180000(selectedId, filterId);
                    ExportHelper.exportSheet(callback, cur, border, activity, fileSuffix, mimeType, baseChecksum, R.drawable.ic_library_white_24dp, null, MeetingNavigator.getMeetingsTitle(activity));
                } catch (Error e) {
                    ErrorReporter.reportError(e, activity);
                } catch (Exception e) {
                    ErrorReporter.reportException(e, activity);
                }
                finally
                {
                    aDb.close();
                }
            }};
    }

    /**
     * Fills a sheet named IMPORT_ABSENCES_MS with the same four columns, always querying ungrouped
     * rows for values.groupId. It returns true only after the sheet is written; a null cursor or
     * any caught failure gives false. The cursor and the database helper are closed on every path.
     */
    public static boolean writeAbsencesReport(Workbook workbook, Activity activity, String sortString, AppHelper.GroupFilter values, int filterId)
    {
        MeetingScheduleQueries aDb = new MeetingScheduleQueries(activity, true);
        Cursor cur = null;
        try
        {
            aDb.useFixedRequestCode();
            cur = aDb.getArrangements(sortString, "",
                    values.groupId,
                    filterId, false);

            if (cur == null)
                return false;

            Border2 border = new Border2(activity, cur);
            border.showHeader = true;
            border.addColumn("FullName", R.string.txtName, 3.0f);
            border.addColumn(MeetingScheduleQueries.yearIni, R.string.txtFrom, 1.5f);
            border.addColumn(MeetingScheduleQueries.yearEnd, R.string.txtTo, 1.5f);
            border.addColumn("Notes", R.string.lblNotes, 4.0f);

            Workbook.Worksheet worksheet = workbook.addNamedSheet("IMPORT_ABSENCES_MS");
            worksheet.index -= 1;

            ExportHelper.writeWorkbook(activity, worksheet, cur, border, null);
            return true;
        } catch (Error e) {
            ErrorReporter.reportError(e, activity);
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
        }
        finally
        {
            if (cur != null)
                cur.close();
            aDb.close();
        }
        return false;
    }

    /**
     * Returns false whenever input is true, otherwise the checkbox value: (true, false) gives
     * true, while (true, true) gives false.
     */
    public static boolean isGroupedFlag(boolean checkBox, boolean input)
    {
        if (input)
            return false;

        return checkBox;
    }

    /**
     * Passes false as input, so the result is the checkbox value itself.
     */
    public static boolean isGrouped(boolean checkBox)
    {
        return isGroupedFlag(checkBox, false);
    }

    public void setFilter(String aFilter) {

        // The loader restarts only when the text actually changes. The current filter must be
        // non-null, since equals is called on it.
        if (!filter.equals(aFilter))
        {
            filter = aFilter;
            restartLoader();
        }
    }

    public void runMenuAction(ExportHelper.ExportCallback callback, int menuId, CharSequence fileSuffix, CharSequence mimeType,  CharSequence menuItemGroup) {
        // Only the two import menu ids start the import task; every other id starts the export.
        // The CharSequence arguments are cast to String, so callers must pass String instances or
        // the cast throws. Each call starts a fresh thread.
        Thread thread = menuId != R.id.menu_export_absences_import &&
                        menuId != R.id.menu_share_absences_import ?
                        new Thread(exportAbsencesTask(callback, menuId, getActivity(), (String) fileSuffix, (String)mimeType,(String)menuItemGroup)) :
                        new Thread(importAbsencesTask(callback, menuId, getActivity(), (String) fileSuffix, (String) mimeType));
        thread.start();
    }

    public void restartLoader()
    {
        startLoad(false, loaderArgs());
    }

    public void updateSettings(long selectedId, int sortField, boolean sortAscending, int filterId, boolean groupBy)
    {
        // A rebuild is needed when grouping toggles, because the two modes use different adapters
        // and columns. It is also needed when filterId crosses -2000. For example, 5 to -2000
        // gives false ^ true and sets the flag, while 5 to 7 gives false ^ false and leaves it.
        if (this.isGrouped(this.groupBy) != this.isGrouped(groupBy) || ((this.filterId == -2000) ^ (filterId == -2000)))
            this.needsReload = true;
        this.selectedId = selectedId;
        this.filterId = filterId;
        this.groupBy = groupBy;
        this.setSortOptions(sortField, sortAscending, filterId);

        // Before the view exists only the fields change. needsReload then stays set until a later
        // call runs with the view ready.
        if (isViewReady())
        {
            // The current adapter is detached before the restart. rebuildAdapter then attaches a
            // new one built from the updated fields.
            if (needsReload)
                this.setListAdapter(null);

            this.restartLoader();

            if (needsReload)
                rebuildAdapter();
        }
    }

    public void setPublisherId(long aPublisherId)
    {
        // The given id reaches updateSettings as selectedId; the publisherId field itself is left
        // unchanged.
        int filterId = this.filterId;
        int sortField = this.sortField;
        boolean sortAscending = this.sortAscending;
        boolean groupBy = this.groupBy;

        updateSettings(aPublisherId, sortField, sortAscending, filterId, groupBy);
    }

    /**
     * Like setFilterId and setSort, replays the current settings with one value replaced, so the
     * reload rules in updateSettings apply the same way.
     */
    public void setGroupBy(boolean toggled) {

        int filterId = this.filterId;
        int sortField = this.sortField;
        long selectedId = this.selectedId;
        boolean sortAscending = this.sortAscending;

        updateSettings(selectedId, sortField, sortAscending, filterId, toggled);
    }
    
    public void setFilterId(int itemId) {

        int sortField = this.sortField;
        long selectedId = this.selectedId;
        boolean sortAscending = this.sortAscending;
        boolean groupBy = this.groupBy;

        updateSettings(selectedId, sortField, sortAscending, itemId, groupBy);
    }

    public void setSort(int itemId, boolean ascending) {
        
        int filterId = this.filterId;
        long selectedId = this.selectedId;
        boolean groupBy = this.groupBy;

        updateSettings(selectedId, itemId, ascending, filterId, groupBy);
    }
    
    public void rebuildAdapter()
    {
        // The cache is emptied before the new adapter is built from the current fields, and
        // needsReload is cleared only after the adapter is attached.
        rowCache.clear();
        setListAdapter(currentAdapter = createAdapter());
        needsReload = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle aData) {
        // The bundle from initLoader or startLoad goes straight to the loader, which reads every
        // setting from it.
        return new AbsencesCursorLoader(context, aData);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        hasOptionsMenu = true;
        // The cache must exist before setupList or rebuildAdapter builds an adapter, since both
        // hand it to the view binder.
        rowCache = new ListCache(context);        
        
    }

    /**
     * Sets fields only. It does not restart the loader, does not check needsReload and leaves
     * publisherId unchanged.
     */
    public void restoreState(long selectedId, int sortField, boolean sortAscending, int filterId, boolean groupBy)
    {
        this.setSortOptions(sortField, sortAscending, filterId);
        this.selectedId = selectedId;
        this.groupBy = groupBy;
    }
    
    public void setLoadEnabled(boolean aValue) {
        
        loadEnabled = aValue;
        loadRequested = true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rowCache.clear();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Reads the keys that saveState writes; a missing key gives 0 or false. sortColumn is not
        // recomputed here, unlike in setSortOptions.
        sortField = savedInstanceState.getInt("IdMenuSort");
        sortAscending = savedInstanceState.getBoolean("sortASC");
        groupBy = savedInstanceState.getBoolean("GroupBy");
        filterId = savedInstanceState.getInt(itemKey);
        publisherId = savedInstanceState.getLong("idPublisher");
    }

    private String buildSortString() {
        // For sortField 33 the order is last name then first name, then absences.Ini, with no
        // default name order. For any value other than 32 or 33, absences.Ini comes first and the
        // default name order is appended after it.
        DbAdapter.OrderBuilder orderBy = new DbAdapter.OrderBuilder("students", sortAscending);
        boolean addDefault = true;
        switch (sortField)
        {
            case 32 :
                {
                    orderBy.addFirstLastName(false);
                    addDefault = false;
                }
                break;
            case 33 :
                {
                    orderBy.addLastFirstName(false);
                    addDefault = false;
                }
                break;
        }

        orderBy.addCustom("absences", "Ini");
        if (addDefault)
            orderBy.addNameOrderDefault(context, false);

        return orderBy.toString();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        super.onLoadFinished(arg0, arg1);
    }

    @Override
    public void setupList() {
        setListAdapter(currentAdapter = createAdapter());
        initLoader(loaderArgs());
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("IdMenuSort", sortField);
        outState.putBoolean("sortASC", sortAscending);
        outState.putBoolean("GroupBy", groupBy);
        outState.putInt(itemKey, filterId);
        outState.putLong("idPublisher", publisherId);
        // The built ORDER BY text is stored under SORT_KEY, the key the loader takes its sort
        // order from.
        outState.putString(BaseListFragment.SORT_KEY, buildSortString());
    }

    /**
     * Column passed to CursorListAdapter2 in ungrouped mode; any sort other than 32 or 33 gives
     * null.
     */
    private String sortColumn() {
        switch (sortField)
        {
            case 32 :
                return "FirstName";
            case 33 :
                return "LastName";
            default :
                return null;
        }
    }

    private void setSortOptions(int sortField, boolean sortAscend, int filterId) {

        this.filterId = filterId;
        this.sortField = sortField;
        this.sortAscending = sortAscend;
        // Must run after sortField is assigned, because sortColumn() reads that field.
        this.sortColumn = sortColumn();
    }

    static public final class AbsencesCursorLoader extends CursorLoader {

        private final Context context;
        private final String sortString;
        private final String filter;
        private final long selectedId;
        private final long publisherId;
        private final int filterId;
        private boolean groupBy;

        /**
         * Copies every setting out of the bundle at construction, so later changes on the fragment
         * reach the query only through a new loader.
         */
        public AbsencesCursorLoader(Context aContext, Bundle aData) {
            super(aContext);
            context = aContext;
            sortString = aData.getString(SORT_KEY);
            filter = aData.getString(FILTER_KEY);
            selectedId = aData.getLong(SELECTED_ID_KEY);
            filterId = aData.getInt(itemKey);
            publisherId = aData.getLong("idPublisher");
            groupBy = aData.getBoolean("GroupBy");
    
        }

        
        @Override
        public Cursor loadInBackground() {
            MeetingScheduleQueries aDb = new MeetingScheduleQueries(context, true);
            try
            {
                aDb.useFixedRequestCode();
                // A non-zero publisherId takes precedence and ignores sort, filter, selectedId and
                // filterId.
                Cursor cur = publisherId != 0 ? aDb.getAbsences(publisherId) : aDb.getArrangements(sortString, filter, selectedId, filterId, groupBy);
                // A null cursor is returned as is. Grouped results are wrapped in RowCursor, and
                // ungrouped ones are returned directly after counting.
                if (cur == null)
                    return null;
                
                // Give the cursor to the list adapter
                if (isGrouped(groupBy))
                    return new RowCursor(cur);
                else {
                    // runs the query on the loader thread
                    cur.getCount();
                }
                return cur;
            }
            finally
            {
                aDb.close();
            }

        }
    }
}
