/*
 * Shows the public talk list inside a two-pane activity, with a subject tab bar, a sort submenu,
 * row context menus and export or share actions. A background loader fetches the subjects and
 * hands them to the tab manager; the selected group and the chosen sort then feed the list
 * fragment's filter. In the two-pane layout a row click builds a detail controller, which
 * afterwards gets first claim on activity results, context items and permission-driven menu
 * actions. Intent extras pick the mode: plain browsing, returning one talk, returning checked ids,
 * or sharing the checked talks. The last export choice and the checked ids are kept across
 * recreation so a permission callback can rerun the pending action.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.AppHelper.GroupFilter;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.meetingschedule.PublicTalkDetailActivity.PublicTalkDetailController;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.pdf.PdfFormFiller;

import app.database.AccountTabs;
import app.database.DrawerAdapter;
import app.database.DrawerAdapter.DrawerItem;
import app.database.DbAdapter.OrderBuilder;
import app.export.ExportHelper;
import app.export.ExportHelper.DocumentSource;
import app.export.ExportHelper.ExportCallback;
import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PublicTalkListActivity extends TwoPaneActivity
        implements LoaderManager.LoaderCallbacks<List<GroupFilter>>, BaseListFragment.OnSelectionListener {

    /**
     * Joins a string resource with the talk's "Number" from args; a bundle without "Number" yields
     * 0 in the title.
     */
    public static String buildTitle(Context context, Bundle args) {
        return StringUtils.join(context.getString(2131755739), String.valueOf(args.getInt("Number")));
    }

    /**
     * Records the group being left before switching, so the back key can return to it. Selecting
     * the group that is already current leaves the saved state as it was. Only one step is kept:
     * each switch overwrites groupId with the group just left.
     */
    private void selectGroup(long groupId)
    {
        long lastGroupId = getCurrentGroup().groupId;

        // In case of non move, keep everything for back
        if( lastGroupId != groupId )
        {
            groupState.lastChanged = true;
            groupState.groupId = lastGroupId;
            groupManager.selectGroup(groupId, false);
        }
    }

    /**
     * One-step undo for group changes made by clicking a header. lastChanged says whether back
     * should restore, and groupId holds the group to restore. Both go into the instance state
     * bundle, so the undo survives recreation.
     */
    private static class GroupState
    {
        public boolean lastChanged = false;
        public long groupId;

        public void restoreState(Bundle bundle)
        {
            lastChanged = bundle.getBoolean("lastChanged", false);
            groupId = bundle.getLong("idGroup");
        }

        /**
         * Clears the flag before switching back, so a second back press falls through to the
         * default handling.
         */
        public void clearAndSelect(AccountTabs groupManager)
        {
            lastChanged = false;
            groupManager.selectGroup(groupId, false);
        }

        public void saveState(Bundle values)
        {
            values.putBoolean("lastChanged", lastChanged);
            values.putLong("idGroup",groupId);
        }

    }

    /**
     * True only when the list is sorted by subject and the group id is 0.
     */
    public static boolean isUnassignedSelection(int sortId, long groupId)
    {
        return (sortId == MNU_SORT_SUBJECT) && (groupId == 0);
    }

    /**
     * Loads the row's data from the menu info. When that gives null, no items are added and null
     * is returned, and the caller stores that as its args. The fourth item depends on
     * speakerAssignment: true adds CTX_MNU_DELETE (handled by confirmDeleteSelected) and false
     * adds CTX_MNU_DISABLED (handled by confirmDeleteCurrent). The lower-cased title is fed into
     * each format string.
     */
    public static Bundle populateContextMenu(Context context, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, boolean speakerAssignment)
    {
        Bundle args = MeetingNavigator.loadBundleByIdFromMenu(menuInfo, context);
        if( args != null )
        {
            menu.setHeaderTitle(buildTitle(context,args));
            String title = context.getString(2131755739).toLowerCase();
            menu.add(Menu.NONE, CTX_MNU_OPEN, Menu.NONE, context.getString(2131755261, title));
            menu.add(Menu.NONE, CTX_MNU_EDIT, Menu.NONE, context.getString(2131755258, title));
            if( speakerAssignment )
                menu.add(Menu.NONE, CTX_MNU_DELETE, Menu.NONE, context.getString(2131755256,title));
            else
                menu.add(Menu.NONE, CTX_MNU_DISABLED, Menu.NONE, context.getString(2131755257, title));
            menu.add(Menu.NONE, CTX_MNU_LAYOUT, Menu.NONE, 2131755719);
        }
        return args;
    }


    /**
     * Context item ids; they must stay distinct and match the cases in onContextItemSelected.
     */
    private static final int CTX_MNU_OPEN = 10;
    private static final int CTX_MNU_EDIT = 11;
    private static final int CTX_MNU_DELETE = 12;
    private static final int CTX_MNU_DISABLED = 14;


    /**
     * Request code for detail and edit launches; a RESULT_OK coming back with it selects the
     * returned id in the list.
     */
    private static final int DOC_ACT = 1500;
    private static final int CTX_MNU_LAYOUT = 17;
    private static final int EXPORT_REQUEST_CODE = 1015;

    /**
     * Created lazily on the first two-pane row click and null until then. Many handlers test it to
     * decide whether the controller or this activity handles an event.
     */
    private PublicTalkDetailController detailPane = null;

    /**
     * Mode flags read from the launching intent extras in onCreate. selectToAssign also picks the
     * sort preferences file and the default sort.
     */
    private boolean selectToShare = false;
    private boolean selectToAssign = false;
    private boolean selectMode = false;

    /**
     * Becomes RESULT_OK once a change has been dismissed; it is saved in the instance state so the
     * result can be set again after recreation.
     */
    private int resultCode = 0;

    PublicTalkListFragment listFragment;

    // Sort
    private MenuItem menuSort = null;

    private MenuItem menuSortNumber;
    private MenuItem menuSortTitle;
    private MenuItem menuSortSubject;
    private MenuItem menuSortLast;

    // Sort Menu
    private Boolean sortAscending = true;
    /**
     * Current sort choice, one of the MNU_SORT_ ids. These ids are also the submenu item ids, so
     * onOptionsItemSelected can switch on them directly. It is stored per preferences file
     * together with sortAscending.
     */
    private int sortMenuId = MNU_SORT_NUMBER;

    /**
     * Used as submenu item ids and as the key passed to buildSortQuery and sortColumnFor.
     */
    private static final int MNU_SORT_NUMBER = 5;
    private static final int MNU_SORT_TITLE = 6;
    private static final int MNU_SORT_SUBJECT = 7;
    private static final int MNU_SORT_LAST = 8;

    /**
     * Order matters here. The detail controller gets first claim and consumes the result when it
     * returns true. Next, a RESTART_ACTIVITY extra finishes and relaunches with the same intent,
     * passing the data on as this activity's result. Only after that do the request-code checks
     * run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( (detailPane != null) && (detailPane.handleActivityResult(requestCode, resultCode, data)) ) return;

        if( (data != null) && data.getBooleanExtra("RESTART_ACTIVITY", false) )
        {
            Intent intent = getIntent();
            setResult(resultCode, data);
            finish();
            startActivity(intent);
            return ;
        }
        // Request code 0 refreshes and dismisses whatever the result code is, and it does so
        // before the RESULT_OK routing below.
        if( requestCode == 0 )
        {
            refreshList();
            dismissDetail();
        }
        if( resultCode == RESULT_OK )
        {
            long idReturn = getReturnExtraId(data);
            switch( requestCode )
            {
            case DOC_ACT:
                selectTalkInFragment(idReturn);
                dismissDetail();
                break;
            // Export results go to the navigator first, and then the list reloads.
            case EXPORT_REQUEST_CODE:
                MeetingNavigator.handleActivityResult(requestCode, resultCode, data, this);
                refreshFragment();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Last chosen export or share menu id. Keeping it lets runMenuExport or runPendingExportShare
     * run again from resumePendingAction, and it is saved across recreation. The value -1 matches
     * no case, so nothing runs.
     */
    private int lastMenuId = -1;

    /**
     * The detail pane gets first claim. Otherwise the item acts on args, which
     * onCreateItemContextMenu set when the menu was built. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if( (detailPane != null) && detailPane.handleContextItem(item)) return true;
        switch(item.getItemId())
        {
        case CTX_MNU_DISABLED:
            confirmDeleteCurrent();
            break;
        case CTX_MNU_DELETE:
            confirmDeleteSelected();
            break;
        case CTX_MNU_OPEN:
            openCurrentTalk();
            break;
        case CTX_MNU_EDIT:
            openTalkEdit();
            break;
        case CTX_MNU_LAYOUT:
            PublicTalkDetailController.showOutlines(this, args.getInt("Number"));
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean deleteCurrentTalk() {
        return deleteTalk(this, args);
    }

    /**
     * Returns the isPublicTalkUsed result for the current args' _id. On an exception the error is
     * shown and false comes back, so the caller skips dismissing the detail. The query helper is
     * closed on every path.
     */
    private boolean deleteSelectedTalk()
    {
        boolean ret = false;
        MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
        try
        {
            queries.useFixedRequestCode();
            ret = queries.isPublicTalkUsed(args.getLong("_id"));
        }
        catch(Exception e)
        {
            ErrorReporter.showError(e, this);
        }
        finally
        {
            queries.closeHelper();
        }
        return ret;
    }

    /**
     * Starts a multi-selection instance of this activity. A requestCode of 0 adds SelectToShare
     * and starts without waiting for a result. Any other code starts for a result, and the checked
     * ids come back as ListIds.
     */
    public static void launchForSelection(Activity context, int requestCode)
    {
        Intent intent = new Intent(context, PublicTalkListActivity.class);
        intent.putExtra("ForMultiSelection", true);

        if( requestCode == 0 )
        {
            intent.putExtra("SelectToShare", true);
            context.startActivity(intent);
        }
        else
            context.startActivityForResult(intent, requestCode);
    }

    /**
     * Comma-separated snapshot of the checked ids, taken when the options dialog opens. The dialog
     * click and any permission-driven resume export this snapshot, not the live checks.
     */
    private String checkedIds = null;

    /**
     * Uses the required-style dialog; only a true return dismisses and hides the detail.
     */
    private void confirmDeleteSelected() {
        AppHelper.showRequiredDialog(this, getTitleText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( deleteSelectedTalk() )
                {
                    dismissDetail();
                    hideDetail();
                }
            }
        });
    }

    private void openTalkEdit() {
        MeetingNavigator.startPublicTalkDetail(this, args, DOC_ACT);
    }

    /**
     * The first entry is built with a label only. A click stores the chosen entry's id, and an id
     * that matches neither share nor export does nothing in runPendingExportShare.
     */
    private void showExportShareDialog() {
        final List<DrawerItem> options = new ArrayList<DrawerItem>();
        options.add(new DrawerItem(getString(2131755207)));
        options.add(new DrawerItem(R.id.com_menu_share,getString(2131755268)));
        options.add(new DrawerItem(R.id.com_menu_export,getString(2131755259)));
        showOptionsDialog(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                lastMenuId = options.get(item).getId();
                runPendingExportShare();
            }
        });
    }


    /**
     * With a detail pane, the controller finishes itself. Without one, the list reloads and
     * RESULT_OK is recorded and set on the activity.
     */
    private void dismissDetail() {
        if( detailPane != null )
            detailPane.finishWithResult();
        else
        {
            refreshFragment();
            resultCode = RESULT_OK;
            setResultCode();
        }
    }

    /**
     * Builds the S99 export job, which exportS99 runs on a new thread. The activity is passed in
     * explicitly. Nothing happens when documentSource.prepare returns false. The date window spans
     * six years: for current year Y, startYear is Y-3, endYear is Y+2, and the filename becomes
     * S99_(Y-3)-(Y+2).
     */
    private static Runnable createExportRunnable(final ExportCallback callback, final Activity activity)
    {
        return new Runnable() {
            @Override
            public void run() {
                DocumentSource documentSource = ExportHelper.getDocumentSource(activity);
                if( documentSource.prepare(activity, callback) )
                {
                    ErrorReporter.showToast(activity, 2131755284);
                    PdfFormFiller pdfForm = new PdfFormFiller(activity);
                    MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
                    Cursor cursor = null;
                    try
                    {
                        String filename = "S99";
                        DocumentSource interSource = ExportPreference.GetS99File(activity);
                        DateValue today = CommonUtils.today();
                        int startYear = today.year-3;
                        int endYear = today.year+2;
                        filename += "_"+startYear+"-"+endYear;
                        boolean status = false;
                        // status stays false when the template cannot be opened or the writer
                        // reports itself invalid, and in either case no file is delivered.
                        if( (status = pdfForm.openToFile(interSource, true,documentSource,filename)) )
                        {

                            S99Writer s99Writer = new S99Writer(activity, pdfForm);

                            if( status = !s99Writer.isInvalid() )
                            {
                                // Set other fields
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                float pixelSize = AppHelper.parseSize(prefs.getString("prefExportS99ConfSizeReports", activity.getString(2131755011)));

                                // Set Years
                                Resources res = activity.getResources();
                                CharSequence[] categories = res.getTextArray(R.array.s99_Years);
                                // minor cycles 0 to 5, so the year labels repeat: labels one to
                                // six get startYear to startYear+5, and a seventh label gets
                                // startYear again.
                                int minor = 0;
                                for( CharSequence category : categories )
                                {
                                    pdfForm.setIntField(category.toString(), minor+startYear, pixelSize);
                                    minor = (minor == 5)?0:minor+1;
                                }

                                // Fill
                                queries.useFixedRequestCode();
                               // For each row, the year offset from startYear (0 to 5) and the
                               // talk number pick the PDF field through the writer, and the
                               // formatted date is written there.
                               cursor = queries.queryPublicTalksByYear(startYear, endYear);
                                if( cursor != null )
                                {
                                    if( cursor.moveToFirst() )
                                    {
                                        int indYear = cursor.getColumnIndex("Year");
                                        int indMonth = cursor.getColumnIndex("Month");
                                        int indDay = cursor.getColumnIndex("Day");
                                        int indNumber = cursor.getColumnIndex("Number");

                                        do
                                        {
                                            int number = cursor.getInt(indNumber);
                                            if( number <= 194 )
                                            {
                                                DateValue dateValue = new DateValue(cursor, indYear, indMonth, indDay);

                                                // Write
                                                pdfForm.setTextField(s99Writer.getFieldName(dateValue.year - startYear, number),
                                                                        dateValue.toDisplayString(activity), pixelSize);
                                            }
                                        } while(cursor.moveToNext());
                                    }
                                }
                                ExportHelper.deliverFile(callback, documentSource.getUri(), activity, activity.getString(2131755732),activity.getString(2131755518)
                                        , MeetingNavigator.computeSortKeyTimes248(today)
                                        , R.drawable.ic_file_document_outline_white, null, MeetingNavigator.getMeetingsTitle(activity));
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        ErrorReporter.showError(e, activity);
                    }
                    finally
                    {
                        // The cursor and helper are closed even when filling throws; the PDF
                        // resources are released after that, outside the try.
                        if( cursor != null ) cursor.close();
                        queries.closeHelper();
                    }
                    pdfForm.releaseResources();
                }
            }
        };
    }

    /**
     * Maps lastMenuId to share or export and exports the checkedIds snapshot; any other id does
     * nothing.
     */
    private void runPendingExportShare()
    {
        ExportCallback callback = null;

        switch(lastMenuId)
        {
        case R.id.com_menu_share:
            callback = ExportCallback.Share;
            break;
        case R.id.com_menu_export:
            callback = ExportCallback.Export;
            break;
        default:
            break;
        }
        if( callback != null )
            exportChecked(callback, checkedIds);
    }

    /**
     * Unchecks every sort item and clears its icon, then checks the chosen one. The chevron marks
     * descending only, and applySortItem reads the direction back from it.
     */
    private void checkSortItem(MenuItem item)
    {
        menuSortNumber.setChecked(false);
        menuSortTitle.setChecked(false);
        menuSortSubject.setChecked(false);
        menuSortLast.setChecked(false);
        item.setChecked(true);
        menuSortNumber.setIcon(null);
        menuSortTitle.setIcon(null);
        menuSortSubject.setIcon(null);
        menuSortLast.setIcon(null);
        if( !sortAscending )
            item.setIcon(R.drawable.com_ic_chevron_up);
    }

    /**
     * Maps lastMenuId to one of three actions in share or export form. Ids outside these six
     * cases, including -1, do nothing.
     */
    private void runMenuExport()
    {
        switch(lastMenuId)
        {
        case R.id.menu_share_s99:
            exportS99(ExportCallback.Share);
            break;
        case R.id.menu_export_s99:
            exportS99(ExportCallback.Export);
            break;
        case R.id.menu_share_excel:
            exportAll(ExportCallback.Share);
            break;
        case R.id.menu_export_excel:
            exportAll(ExportCallback.Export);
            break;
        case R.id.menu_share_import:
            importFromFile(ExportCallback.Share);
            break;
        case R.id.menu_export_import:
            importFromFile(ExportCallback.Export);
            break;
        default:
            break;
        }

    }

    /**
     * Reports the whole current group: it passes the group filter and no ids, while exportChecked
     * does the reverse.
     */
    private void exportAll(ExportCallback callback) {
        listFragment.startReport(callback, groupManager.getGroupFilter(),null);
    }

    private void exportChecked(ExportCallback callback, String listIds) {
        listFragment.startReport(callback,null, listIds);
    }

    private void importFromFile(ExportCallback callback) {
        listFragment.startExport(callback, groupManager.getGroupFilter());
    }

    /**
     * Runs the S99 job on a fresh background thread; toasts and errors go through ErrorReporter
     * with this activity.
     */
    private void exportS99(ExportCallback callback) {
        new Thread(createExportRunnable(callback, this)).start();

    }

    /**
     * setupSortMenu must run first, because it creates menuSort and the sort items used below. If
     * the stored sortMenuId is not in the submenu, Number is checked instead. In selection mode,
     * cancel is shown and groups, share, export and select are hidden; multiSelect adds select all
     * and unselect all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publictalks_activity, menu);
        setupSortMenu(menu);

        MenuItem selected = menuSort.getSubMenu().findItem(sortMenuId);
        if( selected == null ) selected = menuSortNumber;
        checkSortItem(selected);

        boolean showManageGroups = true;
        if( selectionMode )
        {
            menu.findItem(R.id.com_menu_cancel).setVisible(true);
            showManageGroups = false;
            menu.findItem(R.id.menu_groups).setVisible(showManageGroups);
        }

        if( multiSelect )
        {
            menu.findItem(R.id.com_menu_selectAll).setVisible(true);
            menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
        }

        if( !showManageGroups )
        {
            menu.findItem(R.id.com_menu_share).setVisible(false);
            menu.findItem(R.id.com_menu_export).setVisible(false);
            menu.findItem(R.id.menu_select).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The four sort items are added in code with the MNU_SORT_ ids and orders 1 to 4, each made
     * checkable.
     */
    private void setupSortMenu(Menu menu)
    {
        setupSearch(menu, queryListener);
        menuSort = menu.findItem(R.id.menu_sort);
        updateMenuItemVisibility(menuSort);
        SubMenu menuSortBy = menuSort.getSubMenu();
        menuSortNumber = menuSortBy.add(0, MNU_SORT_NUMBER, 1, 2131755294);
        menuSortTitle = menuSortBy.add(0, MNU_SORT_TITLE, 2, 2131755784);
        menuSortSubject = menuSortBy.add(0, MNU_SORT_SUBJECT, 3, 2131755774);
        menuSortLast = menuSortBy.add(0, MNU_SORT_LAST, 4, 2131755694);
        menuSortNumber.setCheckable(true);
        menuSortTitle.setCheckable(true);
        menuSortSubject.setCheckable(true);
        menuSortLast.setCheckable(true);
    }



    /**
     * Does nothing before the fragment is set; the two getters below likewise return null ids and
     * a count of 0.
     */
    private void refreshFragment()
    {
        if( listFragment != null )
            listFragment.reloadList();
    }

    private String getCheckedIds() {

        return (listFragment != null)?listFragment.getCheckedIds():null;
    }
    private int getCheckedCount()
    {
        return (listFragment != null)?listFragment.getCheckedCount():0;
    }

    /**
     * Takes the id snapshot first. If it is null or empty, a toast appears and no dialog opens.
     * The title is the group title, a string, then the number of ids in the snapshot over the
     * fragment's checked count; for example, "3,8,12" with a count of 3 shows "3 / 3".
     */
    private void showOptionsDialog(List<DrawerItem> options, DialogInterface.OnClickListener onClickListener)
    {
        checkedIds = getCheckedIds();
        if( StringUtils.isEmpty(checkedIds) )
        {
            ErrorReporter.showToast(this, 2131755087);
        }
        else
        {
            String counters[] = checkedIds.split(",");
            int count = getCheckedCount();
            StringBuilder title = new StringBuilder(groupManager.getTitle());
            DrawerAdapter adapter = new DrawerAdapter(this, options);
            title.append(getString(2131755337)).append(" ").append(counters.length).append(" / ").append(count);
            new AlertDialog.Builder(this).setTitle(title)
                    .setIcon(AppHelper.getAccentIcon(this, R.drawable.ic_file_document_outline_white))
                    .setAdapter(adapter, onClickListener)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }



    /**
     * Uses the optional-style dialog and disables the current talk through deleteTalk; only a true
     * return dismisses and hides the detail.
     */
    private void confirmDeleteCurrent() {
        AppHelper.showOptionalDialog(this, getTitleText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( deleteCurrentTalk() )
                {
                    dismissDetail();
                    hideDetail();
                }
            }
        });
    }

    private String getTitleText() {
        return buildTitle(this, args);
    }

    private String getSortQuery() {
        return buildSortQuery(sortMenuId, sortAscending);
    }

    /**
     * Sort by last: the custom "Last" key, then Number in the opposite direction, and no trailing
     * Number. Sort by title: Title, then Number. Sort by subject: Subject, then GroupSort always
     * ascending, then Number. The number sort or any unknown id gives Number alone.
     */
    public static String buildSortQuery(int sortMenuId, boolean ascending) {
        int number = 1;
        OrderBuilder builder = new OrderBuilder("publictalks"
                , ascending);
        switch(sortMenuId)
        {
        case MNU_SORT_LAST:
            builder.addCustom(null, "Last");
            builder.addColumnDirection(null, "Number", !ascending);
            number = 0;
            break;
        case MNU_SORT_TITLE:
            builder.addColumn("Title");
            break;
        case MNU_SORT_SUBJECT:
            builder.addColumnFor(null, "Subject");
            builder.addColumnDirection(null, "GroupSort", true);
            break;
        default:
            // Number Checked
            break;
        }
        if( number != 0 )
        {
            builder.addColumnFor(null, "Number");
        }
        return builder.toString();
    }
    /**
     * Returns null for MNU_SORT_LAST and for unknown ids.
     */
    public static String sortColumnFor(int menuId)
    {
        String column = null;
        switch(menuId)
        {
        case MNU_SORT_NUMBER:
            column = "Number";
            break;
        case MNU_SORT_TITLE:
            column = "Title";
            break;
        case MNU_SORT_SUBJECT:
            column = "Subject";
            break;
        default:
            break;
        }
        return column;

    }
    private String getSortColumn()
    {
        return sortColumnFor(sortMenuId);
    }
    /**
     * Assign mode uses its own file, so changing the sort there leaves the normal list's stored
     * sort untouched.
     */
    private SharedPreferences getSortPrefs()
    {
        return getSharedPreferences(selectToAssign
            ?"publictalksAssign"
            :"publictalks", Activity.MODE_PRIVATE);
    }

    /**
     * Pushes the sort query, sort id, sort column and current group id to the fragment; nothing
     * happens before the fragment is set.
     */
    private void refreshList()
    {
        if( listFragment != null  )
            listFragment.updateFilterAndCongregation(getSortQuery(), sortMenuId, getSortColumn(), groupManager.getCurrentGroupId());

    }

    /**
     * Restarting loader 0 queries the subjects again, and the result arrives in onLoadFinished.
     */
    private void reloadSubjects()
    {
        restartLoader(0, null, loaderCallbacks);
    }

    private final TwoPaneActivity.SearchQueryListener queryListener = new TwoPaneActivity.SearchQueryListener() {
        @Override
        public void onQuery(String query) {
            listFragment.setOrderBy(query);
        }
    };

    private AccountTabs groupManager;

    private List<GroupFilter> loadedSubjects = null;

    /**
     * The student pseudo-group, when present, goes first. If the last entry is a header, both its
     * titles are replaced with one string resource. The list then becomes the tab items. Any
     * exception, including one from a null list, is reported instead of propagating.
     */
    private void onSubjectsLoaded(List<GroupFilter> data)
    {
        try
        {
            loadedSubjects = data;
            // Set student
            if( student != null ) loadedSubjects.add(0, student);
            if( loadedSubjects.size() > 0 ) {
                if( loadedSubjects.get(loadedSubjects.size()-1).isHeader() ) {
                    loadedSubjects.get(loadedSubjects.size() - 1).setTitles(getString(2131755596), getString(2131755596));
                }
            }
            groupManager.setItems(getString(2131755740), loadedSubjects);
        }
        catch(Exception e)
        {
            ErrorReporter.showError(e,this);
        }

    }


    /**
     * Extras are read first. Assign mode defaults the sort to LAST ascending and, when idStudent
     * is non-zero, builds a student pseudo-group. Sort values stored in the chosen preferences
     * file then override these defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        // To extract student argument
        if( bundle != null  ) {
            selectToShare = bundle.getBoolean("SelectToShare", false);
            selectToAssign = bundle.getBoolean("SelectToAssign", false);
            selectMode = bundle.getBoolean(SpeakerAssignmentFragment.forInvitationKey, false);
            if (selectToAssign) {
                sortMenuId = MNU_SORT_LAST;
                sortAscending = true;
                long idStudent = bundle.getLong("idStudent", 0);
                // The group id is idStudent times MeetingNavigator.unsetLongId; the action button
                // handler divides by the same factor to get the student id back.
                if( idStudent != 0 ) student = new GroupFilter(idStudent * MeetingNavigator.unsetLongId, bundle.getString("StudentName", ""));
            }
        }
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.publictalk_activity, R.layout.publictalk_activity_twopanes, 2131755740, false);

        groupManager = new AccountTabs(this, "publictalks");
        // Refreshes only for tab changes where fromCurrentAccount is false.
        groupManager.setListener(new AccountTabs.AccountTabListener() {
            @Override
            public void onTabSelected(int position, long groupId, boolean fromCurrentAccount) {
                if( !fromCurrentAccount ) refreshList();
            }
        });

        SharedPreferences sp = getSortPrefs();
        sortMenuId = sp.getInt("IdMenuSort",sortMenuId);
        sortAscending = sp.getBoolean("sortASC", sortAscending);
        long groupId = 0;
        // With a student, that pseudo-group becomes the current group instead of the stored one.
        if( student == null ) {
            groupId = groupManager.getStoredGroupId();
        }
        else
        {
            groupId = student.groupId;
            groupManager.setCurrentGroupId(groupId);
        }

        listFragment = (PublicTalkListFragment)findListFragment();
        // The last flag is true only in plain browsing, when neither assign nor selection mode is
        // on.
        listFragment.setFilterWithFlags(getSortQuery(), sortMenuId, getSortColumn(), groupId, multiSelect, !selectToAssign && !selectMode);
        setupFab();
        if( multiSelect )
        {
            actionButton.setVisibility(View.GONE);
            FloatingActionButton pauseFab = (FloatingActionButton)findViewById(R.id.fabCheck);
            pauseFab.setVisibility(View.VISIBLE);
            pauseFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Share mode opens the share or export dialog. Otherwise the checked ids are
                    // returned as ListIds, with IdParent added when the launch had extras.
                    if( selectToShare )
                    {
                        showExportShareDialog();
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.putExtra("ListIds", getCheckedIds() );
                        if( bundle != null ) intent.putExtra("IdParent", bundle.getLong("IdParent"));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
        else if( selectMode )
        {
            actionButton.setVisibility(View.GONE);
        }
        else
        {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PublicTalkListActivity activity = PublicTalkListActivity.this;

                    // With a student, opens that student's speaker detail with SelectTalk set.
                    // Otherwise it opens a new talk under the current group's parent.
                    if( student != null )
                    {
                        Bundle args = MeetingNavigator.loadBundleByIdK(student.groupId / MeetingNavigator.unsetLongId, activity);
                        if( args != null )
                        {
                            args.putBoolean("SelectTalk", true);
                            MeetingNavigator.startSpeakerDetailSave(activity, args, DOC_ACT);
                        }
                    }
                    else
                    {
                        MeetingNavigator.startPublicTalkDetailForGroup(activity, getCurrentGroup().getParentId(), DOC_ACT);
                    }

                }
            });
        }
        // Kept so reloadSubjects can restart the loader with the same callbacks.
        loaderCallbacks = this;
        initLoader(0,null,this);
    }

    private LoaderManager.LoaderCallbacks<List<GroupFilter>> loaderCallbacks;

    private GroupFilter student;


    private AppHelper.GroupFilter getCurrentGroup()
    {
        return groupManager.getCurrentGroup();
    }

    @Override
    public Loader<List<GroupFilter>> onCreateLoader(int id, Bundle args) {
        return new SubjectLoader(this, args);
    }

    @Override
    public void onLoadFinished(
            Loader<List<GroupFilter>> loader, List<GroupFilter> data) {
        // Only loader id 0 is handled.
        if( loader.getId() == 0 )
        {
            onSubjectsLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<GroupFilter>> loader) {
        groupManager.clear();
    }

    @Override
    public void onCreateDetailContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if( detailPane != null )
            detailPane.populateContextMenu(menu, v, menuInfo);
    }

    /**
     * No item menu in multi-select. Otherwise args is replaced with the row data, or with null
     * when none is found.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if( !multiSelect )
            args = populateContextMenu(this, menu, v, menuInfo, hasHeaderSelected());
    }

    @Override
    public void onDataChanged() {
        reloadSubjects();
    }

    /**
     * Returns false when there is no current group.
     */
    private boolean hasHeaderSelected() {
        AppHelper.GroupFilter selection = getCurrentGroup();
        return (selection == null)?false:selection.isHeader();
    }

    @Override
    public void onDestroy() {
        destroyLoader(0);
        if( groupManager != null )
            groupManager.clear();
        super.onDestroy();
    }

    /**
     * The search key expands search when it is visible. The back key first undoes one
     * header-driven group change and consumes the event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                if (searchItem.isVisible()) {
                    MenuItemCompat.expandActionView(searchItem);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                if( groupState.lastChanged )
                {
                    groupState.clearAndSelect(groupManager);
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The superclass handles items first. fromToolbar is reset so a later resumePendingAction runs
     * this activity's export instead of the detail pane's action. Export ids are stored in
     * lastMenuId before running, so a permission callback can repeat them. Unknown ids return
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( super.onOptionsItemSelected(item) ) return true;

        if( detailPane != null ) detailPane.fromToolbar = false;
        switch(item.getItemId())
        {
        case R.id.com_menu_unselectAll:
            listFragment.unselectAll();
            break;
        case R.id.com_menu_selectAll:
            listFragment.selectAll();
            break;
        case R.id.menu_groups:
            openSubjectPreference();
            break;
        case R.id.com_menu_cancel:
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        case R.id.menu_select:
            startMultiSelect(0);
            break;
        case MNU_SORT_NUMBER:
        case MNU_SORT_TITLE:
        case MNU_SORT_SUBJECT:
        case MNU_SORT_LAST:
            applySortItem(item);
            break;
        case R.id.menu_share_s99:
        case R.id.menu_share_excel:
        case R.id.menu_share_import:
        case R.id.menu_export_s99:
        case R.id.menu_export_excel:
        case R.id.menu_export_import:
            lastMenuId = item.getItemId();
            runMenuExport();
        return true;
        default:
            return false;
        }

        return true;
    }

    private void startMultiSelect(int requestCode) {
        launchForSelection(this, requestCode);
    }

    /**
     * Direction comes from the item's current state. An unchecked item starts ascending. A checked
     * item with no icon, meaning ascending, turns descending, and checkSortItem then adds the
     * chevron. A checked item with the chevron turns ascending again. The choice is saved and the
     * item is checked.
     */
    private void applySortItem(MenuItem item) {

        sortAscending = (item.getIcon() != null) || !item.isChecked();
        sortMenuId = item.getItemId();
        refreshList();

        SharedPreferences.Editor edit = getSortPrefs().edit();
        edit.putInt("IdMenuSort", sortMenuId);
        edit.putBoolean("sortASC", sortAscending);
        edit.apply();
        checkSortItem(item);
    }

    private void openSubjectPreference() {
        GeneralPreference.OpenListPublicTalkSubject(this);
    }

    private void openTalk(Bundle args) {
        MeetingNavigator.startPublicTalkDetailActivity(this, args.getLong("_id"),args.getInt("Number"),args.getString("Title"), DOC_ACT);
    }

    /**
     * Calls disablePublicTalk for the "_id" in args. Exceptions are only logged and return false;
     * the helper is always closed.
     */
    public static boolean deleteTalk(Context context, Bundle args)
    {
        boolean ret = false;
        MeetingScheduleQueries queries = new MeetingScheduleQueries(context, false);
        try
        {
            queries.useFixedRequestCode();
            ret = queries.disablePublicTalk(args.getLong("_id"));
        }
        catch(Exception e)
        {
            ErrorReporter.logError(e, context);
        }
        finally
        {
            queries.closeHelper();
        }
        return ret;
    }

    private void openCurrentTalk() {
        openTalk(args);
    }

    /**
     * Returns the current row's bundle as the result extras.
     */
    private void finishWithSelection() {
        Intent intent = new Intent();
        intent.putExtras(args);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads idGroup from the clicked row's data and switches to that group through selectGroup, so
     * back can undo it.
     */
    public void HeaderClickHandler(View view)
    {
        Bundle args = listFragment.getItemData(view);
        selectGroup(args.getLong("idGroup"));
    }


    /**
     * In two-pane layout every click shows the detail, even in multi-select. In single pane,
     * clicks are ignored in multi-select; otherwise the talk is returned in selection mode or
     * opened.
     */
    @Override
    public void onItemClick(Cursor cursor, View row, int position, boolean checked) {
        if( isTwoPane() )
        {
            args = AppHelper.cursorToBundle(cursor);
            showDetailPane();
        }
        else
        {
            if( !multiSelect )
            {
                args = AppHelper.cursorToBundle(cursor);
                if( selectionMode )
                    finishWithSelection();
                else
                    openCurrentTalk();
            }
        }
    }

    @Override
    public void onItemSelected(Cursor cursor, View row, int position, boolean checked) {
        if( detailPane != null ) detailPane.selectFromCursor(cursor, checked);
    }

    /**
     * The first call builds the controller: tabs, a toolbar whose callback selects the talk in the
     * list and reloads, a page listener, state and menu. Later calls restore state, save the
     * fragment state, and update the menu only when showDetail returns true.
     */
    private void showDetailPane() {
        if( detailPane == null )
        {
            showDetailTitle(2131755739);
            detailPane = new PublicTalkDetailController(this, getViewPager(), args);

            detailPane.addTabs();
            detailPane.setToolbar(getToolbar(), new TwoPaneActivity.ItemSelectListener() {
                @Override
                public void onItemSelected(long idTalk) {
                    selectTalkInFragment(idTalk);
                    refreshFragment();
                }
            });
            detailPane.setupPageListener(0);
            detailPane.restoreState(args);
            detailPane.setupMenu(showMenu(R.menu.publictalk_detail));
        }
        else
        {
            detailPane.restoreState(args);
            detailPane.saveFragmentState(args);
            if( showDetail() )
                detailPane.updateMenu();
        }
    }

    private void selectTalkInFragment(long idItem) {
        if( listFragment != null )
            listFragment.selectItem(idItem);
    }

    /**
     * Reads the "publictalks_subjects" select list; args is ignored. The helper is closed even
     * when the query throws, and the exception then propagates.
     */
    private static final class SubjectLoader extends AsyncTaskLoader<List<GroupFilter>> {

        private Context context;
        public SubjectLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
        }

        @Override
        public List<GroupFilter> loadInBackground() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
            try
            {
                queries.useFixedRequestCode();
                List<GroupFilter> list = queries.getSelectListDefault("publictalks_subjects", false);
                return list;
            }
            finally
            {
                queries.closeHelper();
            }
        }

    }

    /**
     * Stores what resumePendingAction and the result need after recreation: the result code, the
     * id snapshot, the last menu id and the group undo state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        outState.putString("listIdsChecked",checkedIds );
        outState.putInt("lastIdMenu", lastMenuId);
        groupState.saveState(outState);
    }

    /**
     * Sets RESULT_OK again when it had been reached before recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resultCode = savedInstanceState.getInt("ResultOk");
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        checkedIds = savedInstanceState.getString("listIdsChecked");
        groupState.restoreState(savedInstanceState);
        if( resultCode == RESULT_OK )
            setResultCode();

    }

    /**
     * Only acts without a detail pane, and sets the result with an empty intent.
     */
    private void setResultCode() {
        if( detailPane == null  )
        {
            Intent intent = new Intent();
            setResult(resultCode, intent);
        }
    }

    /**
     * Share mode repeats the pending share. A detail pane whose action came from the toolbar
     * repeats its own action. Otherwise runMenuExport runs again with the stored lastMenuId.
     */
    private void resumePendingAction()
    {
        if( selectToShare )
            runPendingExportShare();
        else
        if( (detailPane != null) && detailPane.fromToolbar )
        {
            detailPane.performMenuAction();
        }
        else
            runMenuExport();
    }

    private GroupState groupState = new GroupState();

    /**
     * A granted request with code 8501 or 8502 resumes the pending action. A denied request with
     * 8502 resumes as well, and other denied codes do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( AppHelper.checkPermissionResult(this, requestCode, grantResults) )
        {
            if( (requestCode == 8501)
                    || (requestCode == 8502)
                    )
                resumePendingAction();
        }
        else
        {
            if( requestCode == 8502 )
                resumePendingAction();
        }
    }


}
