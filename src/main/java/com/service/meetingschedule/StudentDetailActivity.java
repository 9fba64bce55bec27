/*
 * Shows one student's record in a tabbed pager. Tab 0 is the details, tab 1 the publisher
 * schedules (only when the profile's so flag is set) and tab 2 the assignment schedule (only when
 * lmmo is set). The activity forwards its clicks, menus, results, permission answers and saved
 * state to the nested controller, which creates the fragments, runs the menus and sort preferences
 * and launches detail screens with request codes 500, 510 and 530. onCreate must build the
 * controller, restore its state, set up the filters and only then select tab 0. Every confirmed
 * change republishes the activity result with the student's id, name and favourite flag.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.AccountTabs;
import app.database.BaseTabPagerAdapter;
import app.database.DbAdapter;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.security.SecureBaseActivity;
import com.service.common.widgets.MyToolbar;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * Implements the list fragments' item-action callbacks and passes each of them, unchanged, to the
 * controller.
 */
public class StudentDetailActivity extends SecureBaseActivity implements BaseListFragment.ItemActionListener {

    /**
     * Created in onCreate; every other callback uses it, so none of them may run before onCreate.
     */
    private StudentDetailController controller;

    /**
     * Pager adapter and screen logic in one object: it owns the tab fragments, the cached menu
     * items, the filter tabs, the sort state and the result intent that the calling screen
     * receives.
     */
    public static class StudentDetailController extends BaseTabPagerAdapter {
        /**
         * Id of the shown student. restoreState sets it from saved state or intent extras; it keys
         * every query, delete and navigation call.
         */
        private long studentId;
        private String fullName;
        private StudentDetailFragment assignmentsFragment = null;
        private PublisherScheduleFragment publishersFragment = null;
        private StudentAssignmentListFragment scheduleFragment = null;
        /**
         * Favourite flag. saveState and setResultExtras store it as an int, and restoreState
         * treats only 1 as true.
         */
        private boolean isFavorite = false;
        private ActionBar actionBar = null;
        private MyToolbar toolbar = null;
        private MenuItem favoriteItem;
        private MenuItem addItem = null;
        private MenuItem deleteItem = null;
        private MenuItem shareItem = null;
        private MenuItem shareListItem = null;
        private MenuItem exportListItem = null;
        private MenuItem sendItem = null;
        private MenuItem assistantItem;
        private FloatingActionButton fab;
        private AccountTabs listAdapter;
        private TwoPaneActivity.ItemSelectListener refreshListener;
        /**
         * A Boolean rather than a boolean, so it must not be null when toggleAssistant negates it
         * or bindMenu unboxes it.
         */
        private Boolean assistantVisible = true;

        /**
         * Set to true on every toolbar menu click, just before handleMenuItem runs.
         */
        public boolean touchedFromToolbar = false;
        private MenuItem sortAssignmentMenu = null;
        private MenuItem sortByDefault;
        private MenuItem sortByAssistant;
        private MenuItem sortByAssignment;
        private MenuItem sortByStudyPoint;
        private MenuItem sortByHall;
        private MenuItem sortByWeekType;
        private MenuItem sortSchedulesMenu = null;
        private MenuItem sortSchedulesDefault;
        // Sort menu items use the ids 11-16 (assignments) and 17 (schedules)
        private Boolean sortAscAssignment = false;
        /**
         * Defaults to 11, the Default sort entry, when no saved preference exists; with
         * sortAscAssignment false the first list is descending by week.
         */
        private int sortIdAssignment = 11;
        private Boolean sortAscSchedule = false;
        private int sortIdSchedule = 17;
        /**
         * ORDER BY text built from the sort fields. It is handed to the schedule fragment when
         * that fragment is created and rebuilt on each sort change.
         */
        public String assignmentsQuery;
        public String publishersQuery;

        /**
         * Entries for the filter tabs on tab 2 and tab 1. setupFilters creates both lists; the two
         * all-data entries are kept as fields so restoreState can rename them when the student's
         * name changes.
         */
        private List<AppHelper.GroupFilter> assignmentFilters = null;
        private AppHelper.GroupFilter assignmentAllEntry = null;
        private List<AppHelper.GroupFilter> publisherFilters = null;
        private AppHelper.GroupFilter publisherAllEntry = null;

        /**
         * Filter id currently chosen on tab 2 (the assignments list); it is passed to the fragment
         * when that fragment is created.
         */
        public long selectedAssignmentFilter;
        public long selectedPublisherFilter;

        /**
         * Value handed to Activity.setResult: 0 (RESULT_CANCELED) until notifyResultChanged sets
         * it to RESULT_OK.
         */
        private int resultCode = 0;
        /**
         * Becomes true once any child screen returns ActionBarRefresh; from then on it is
         * forwarded in the result intent.
         */
        private boolean refreshRequested;
        /**
         * Id of the last export, share or send menu item. It is kept so a permission answer can
         * rerun the same export, and saveState stores it.
         */
        private int lastMenuId = -1;
        /**
         * Row id of the assignment that last opened a context menu on tab 2; handleMenuExport
         * loads its details when the menu id is not a list export.
         */
        private long lastRowId = -1;
        /**
         * Bundle for the row that was last clicked or long-pressed. The context-item, edit and
         * delete handlers that run later use it.
         */
        private Bundle contextBundle;

        /**
         * Builds a publisher-schedule heading from the bundle's start and end date values. For a
         * schedule with a start date only, the text is the schedule and week labels, a space and
         * the begins-when text; the ends-when part is added only when the end value is not empty.
         */
        private static String buildTitle(Context context, Bundle student) {
            CommonUtils.DateValue ini = new CommonUtils.DateValue(student, "Ini");
            CommonUtils.DateValue end = new CommonUtils.DateValue(student, "End");

            StringBuilder title = new StringBuilder();
            title.append(context.getString(R.string.publisher_schedule));
            title.append(context.getString(R.string.week));
            title.append(" ");
            title.append(context.getString(R.string.begins_when, ini.format(context)));

            if (!end.isEmpty()) {
                title.append(" ");
                title.append(context.getString(R.string.ends_when, end.format(context)));
            }

            return title.toString();
        }

        /**
         * Reads the sort and assistant preferences and binds the floating button. The activity's
         * layout must already be set, or findViewById returns null and the button setup fails.
         */
        public StudentDetailController(AppCompatActivity activity, ViewPager viewPager, Bundle args) {
            super(activity, viewPager);
            setExtras(args);
            restorePreferences();
        }

        @Override
        public void release() {
            super.release();

            if (listAdapter != null) {
                listAdapter.clear();
            }
        }

        public void setActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /**
         * Makes toolbar menu clicks use the same handleMenuItem path as the options menu. The
         * listener is kept for notifyResultChanged.
         */
        public void attachToolbar(MyToolbar toolbar, TwoPaneActivity.ItemSelectListener refreshListener) {
            this.toolbar = toolbar;
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    touchedFromToolbar = true;
                    return handleMenuItem(item);
                }
            });

            this.refreshListener = refreshListener;
        }

        /**
         * Writes the keys that restoreState reads back, then lets AssignmentDetailSave add its own
         * state to the same bundle.
         */
        protected void saveState(Bundle outState) {
            outState.putInt("ResultOk", resultCode);
            outState.putBoolean("ActionBarRefresh", refreshRequested);
            outState.putInt("lastIdMenu", lastMenuId);
            outState.putLong("lastIdRow", lastRowId);
            outState.putLong(BaseColumns._ID, studentId);
            outState.putString("FullName", fullName);
            outState.putInt("Favorite", AppHelper.booleanToInt(isFavorite));

            AssignmentDetailSave.saveState(outState);
        }

        /**
         * Also used for the extras of a finished edit (request 500) and for the launch intent's
         * extras. Keys missing from the bundle fall back to 0, false or null, so those calls also
         * reset lastMenuId, lastRowId and resultCode.
         */
        protected void restoreState(Bundle savedState) {
            studentId = savedState.getLong(BaseColumns._ID);
            fullName = savedState.getString("FullName");
            isFavorite = savedState.getInt("Favorite") == 1;
            // Does nothing until bindMenu has cached favoriteItem; bindMenu applies the icon
            // itself.
            updateFavoriteIcon();

            // The all-data filter entries show the student's name, so a rename from the edit
            // screen is pushed into them and the tabs are redrawn.
            if (assignmentAllEntry != null) {
                assignmentAllEntry.setName(fullName);
            }

            if (publisherAllEntry != null) {
                publisherAllEntry.setName(fullName);
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }

            if (actionBar != null) {
                actionBar.setTitle(fullName);
            }

            if (toolbar != null) {
                toolbar.setSubtitle(fullName);
            }

            lastMenuId = savedState.getInt("lastIdMenu");
            lastRowId = savedState.getLong("lastIdRow");
            refreshRequested = savedState.getBoolean("ActionBarRefresh", false);
            resultCode = savedState.getInt("ResultOk", 0);

            // After a recreation, the pending OK result is set on the new activity instance again,
            // so the caller still learns of earlier changes.
            if (resultCode == Activity.RESULT_OK) {
                setResultExtras();
            }

            AssignmentDetailSave.restoreState(savedState);
        }

        /**
         * The preferences must be read before the two query strings are built, because the
         * builders read the sort id and direction fields.
         */
        private void restorePreferences() {
            SharedPreferences prefs = activity.getSharedPreferences("student", Context.MODE_PRIVATE);
            assistantVisible = prefs.getBoolean("AssignmentAssistant", assistantVisible);
            sortIdAssignment = prefs.getInt("IdMenuSortAssignment", sortIdAssignment);
            sortAscAssignment = prefs.getBoolean("sortASCAssignment", sortAscAssignment);
            assignmentsQuery = buildAssignmentsQuery();

            sortIdSchedule = prefs.getInt("IdMenuSort", sortIdSchedule);
            sortAscSchedule = prefs.getBoolean("sortASC", sortAscSchedule);
            publishersQuery = buildPublishersQuery();

            // The floating button acts on the current tab: tab 0 saves the student through the
            // details fragment (request 500), tab 1 adds a publisher schedule and tab 2 adds an
            // assignment. On other tabs it does nothing.
            fab = activity.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (getCurrentTab()) {

                        case 0:
                            requestEditItem();
                            break;

                        case 1:
                            requestAddSchedule();
                            break;

                        case 2:
                            startEditAssignment();
                            break;
                    }
                }
            });
        }

        /**
         * Filled star when favourite, outline star otherwise. It may be called before the menu
         * exists, so it checks for a null item.
         */
        private void updateFavoriteIcon() {
            if (favoriteItem != null) {
                favoriteItem.setIcon(isFavorite ? R.drawable.ic_star_white : R.drawable.ic_star_outline_white);
            }
        }

        /**
         * Creates the fragment for a tab and keeps a reference to it, which the refresh, filter
         * and export calls need. Each fragment gets its current filter id and query up front; any
         * other position gets a blank Fragment.
         */
        @Override
        public Fragment createFragment(int position) {
            Fragment f;

            switch (position) {

                case 0:
                    f = assignmentsFragment = new StudentDetailFragment();
                    assignmentsFragment.setTabKey(tabKey);
                    assignmentsFragment.setArguments(args);
                    break;

                case 1:
                    f = publishersFragment = new PublisherScheduleFragment();
                    publishersFragment.restoreState(studentId, selectedPublisherFilter, publishersQuery);
                    break;

                case 2:
                    f = scheduleFragment = new StudentAssignmentListFragment();
                    scheduleFragment.configure(studentId, selectedAssignmentFilter, assignmentsQuery, assistantVisible);
                    break;

                default:
                    f = new Fragment();
                    break;
            }

            return f;
        }

        /**
         * Stores fragments that the base adapter passes back here, so the same fields point at the
         * instances the pager really shows.
         */
        @Override
        public void onFragmentRestored(Fragment fragment, int position) {

            switch (position) {

                case 0:
                    assignmentsFragment = (StudentDetailFragment) fragment;
                    break;

                case 1:
                    publishersFragment = (PublisherScheduleFragment) fragment;
                    break;

                case 2:
                    scheduleFragment = (StudentAssignmentListFragment) fragment;
                    break;
            }
        }

        /**
         * Tab 1 gets an edit item (22) and a delete item (23) under a heading built from the row's
         * dates; no items are added when the row's bundle cannot be loaded. Tab 2 hands menu
         * building to MainActivity and stores the row id for a later export.
         */
        public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            switch (getCurrentTab()) {

                case 1:
                    contextBundle = MeetingNavigator.loadPublisherScheduleBundleFromMenu(menuInfo, activity);
                    if (contextBundle != null) {
                        final Bundle info = contextBundle;
                        menu.setHeaderTitle(buildTitle(activity, info));
                        String type = activity.getString(R.string.publisher_schedule).toLowerCase();
                        menu.add(ContextMenu.NONE, 22, ContextMenu.NONE, activity.getString(R.string.edit_item, type));
                        menu.add(ContextMenu.NONE, 23, ContextMenu.NONE, activity.getString(R.string.delete_item, type));
                    }
                    break;

                case 2:
                    lastRowId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
                    contextBundle = MainActivity.buildAssignmentContextMenu(activity, menu, menuInfo, studentId);
                    break;
            }
        }

        /**
         * Builds a fresh intent each time and calls setResult, so the most recent call decides
         * what the caller receives. The id, name and favourite flag are added only for RESULT_OK.
         */
        private void setResultExtras() {
            Intent intent = new Intent();

            if (refreshRequested) {
                intent.putExtra("ActionBarRefresh", refreshRequested);
            }

            if (resultCode == Activity.RESULT_OK) {
                intent.putExtra(BaseColumns._ID, studentId);
                intent.putExtra("FullName", fullName);
                intent.putExtra("Favorite", AppHelper.booleanToInt(isFavorite));
            }

            activity.setResult(resultCode, intent);
        }

        /**
         * Stores the current flag as 0 or 1. The helper is closed in finally even when setFavorite
         * throws; the exception itself still reaches the caller.
         */
        private boolean persistFavorite() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);

            try {
                queries.useFixedRequestCode();
                return queries.setFavorite(studentId, AppHelper.booleanToInt(isFavorite));
            } finally {
                queries.closeHelper();
            }
        }

        /**
         * The long-click flag is ignored. Tab 1 opens the clicked publisher schedule (530), tab 2
         * opens the clicked assignment (510), and clicks on other tabs do nothing.
         */
        public void selectCursorRow(Cursor cursor, boolean longClick) {

            switch (getCurrentTab()) {

                case 1:
                    contextBundle = MeetingNavigator.loadPublisherScheduleBundle(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)), activity);
                    startSelectedAction();
                    break;

                case 2:
                    contextBundle = MeetingNavigator.loadAssignmentDetailsBundle(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)), activity);
                    startEditSelected();
                    break;
            }
        }

        /**
         * Installs the page listener after the base selection. The listener uses listAdapter, so
         * setupFilters must run before any page change.
         */
        @Override
        public void selectTab(int tabId) {
            super.selectTab(tabId);
            setPageChangeListener(new BaseTabPagerAdapter.PageChangeListener() {
                @Override
                public void onPageChanged(int oldPosition, int position, boolean fromLeft, boolean toLeft) {
                    updateMenuVisibility(position);
                    // Only a first guess; the switch below sets the final enabled state for every
                    // position. On tabs 1 and 2 it also loads that tab's filter list and its
                    // selected id.
                    listAdapter.setTabsEnabled(position == 2);

                    switch (position) {
                        case 1:
                            listAdapter.setTabs(activity.getString(R.string.student), publisherFilters, selectedPublisherFilter);
                            listAdapter.setTabsEnabled(true);
                            break;

                        case 2:
                            listAdapter.setTabs(activity.getString(R.string.student), assignmentFilters, selectedAssignmentFilter);
                            listAdapter.setTabsEnabled(true);
                            break;

                        default:
                            listAdapter.setTabsEnabled(false);
                            break;
                    }
                }
            });
        }

        /**
         * Gives the returned student bundle to the details fragment, if it exists, so that
         * fragment shows the saved values.
         */
        public void restoreAssignments(Bundle assignment) {
            if (assignmentsFragment != null) {
                assignmentsFragment.readItemId(assignment);
            }
        }

        /**
         * Despite the name, this adds pager tabs. Tab 0 is always added; tabs 1 and 2 depend on
         * the profile flags.
         */
        public void addMenuItems(MeetingNavigator.ProfileFlags flags) {
            addTab(R.string.assignments, 0);

            if (flags.soEnabled) {
                addTab(R.string.publisher, 1);
            }

            if (flags.lmmoEnabled) {
                addTab(R.string.schedule, 2);
            }
        }

        /**
         * Runs for every child result; the return value tells whether the request code was one of
         * 500, 510 or 530.
         */
        protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            Bundle result = null;

            // A child's refresh request is forwarded even when it was cancelled, because this
            // check runs before resultCode is looked at.
            if (data != null) {
                result = data.getExtras();
                if (result != null && result.getBoolean("ActionBarRefresh", false)) {
                    refreshRequested = true;
                    setResultExtras();
                }
            }

            switch (requestCode) {

                // 500 is the student edit. When extras come back they replace the name, id and
                // favourite flag in place; with no extras, everything is reloaded. Either way the
                // caller is then told of the change.
                case 500:
                    if (resultCode == Activity.RESULT_OK) {

                        if (result != null) {
                            restoreState(result);
                            restoreAssignments(result);
                        } else {
                            reloadAll();
                        }

                        notifyResultChanged();
                    }
                    break;

                case 510:
                    if (resultCode == Activity.RESULT_OK) {
                        refreshSchedule();
                        notifyResultChanged();
                    }
                    break;

                case 530:
                    if (resultCode == Activity.RESULT_OK) {
                        refreshPublishers();
                        notifyResultChanged();
                    }
                    break;

                default:
                    return false;
            }

            return true;
        }

        public void refreshSchedule() {

            if (scheduleFragment != null) {
                scheduleFragment.reloadCursor();
            }
        }

        /**
         * Tells the listener from attachToolbar, if any, about this student, then turns the result
         * into RESULT_OK and publishes it again.
         */
        protected void notifyResultChanged() {
            if (refreshListener != null) {
                refreshListener.onItemSelected(studentId);
            }

            resultCode = Activity.RESULT_OK;
            setResultExtras();
        }

        /**
         * Returns true on every path, so the activity never passes context items to its
         * superclass. Items 11 and 15 come from the assignment menu and 22 and 23 from the
         * publisher-schedule menu.
         */
        public boolean handleContextItem(MenuItem item) {

            switch (item.getItemId()) {

                case 11:
                    MeetingNavigator.startAssignmentDetail(activity, contextBundle, 510);
                    break;

                case 15:
                    AssignmentDetailSave.showShareDialog(activity, contextBundle);
                    break;

                case 22:
                    MeetingNavigator.startPublisherScheduleDetail(activity, contextBundle, 530);
                    break;

                case 23:
                    confirmDeleteSelected();
                    break;

                default:
                    // Any other id opens another student screen with the negated item id, the
                    // item's title and its group id; an item with id -42 passes 42.
                    MeetingNavigator.startStudentDetailActivity(activity, -item.getItemId(), item.getTitle().toString(), item.getGroupId(), 510);
                    break;
            }

            return true;
        }

        public void refreshPublishers() {

            if (publishersFragment != null) {
                publishersFragment.refresh();
            }
        }

        /**
         * Reapplies visibility for the current tab, for example right after the menu has been
         * bound.
         */
        protected void refreshMenuVisibility() {
            updateMenuVisibility(getCurrentTab());
        }

        /**
         * If the permission was granted, the export runs again for codes 8501 and 8502; if it was
         * denied, only code 8502 runs it. It uses the menu id saved earlier in lastMenuId.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean enabled = AppHelper.checkPermissionResult(activity, requestCode, grantResults);
            if (enabled) enabled = (requestCode == 8501 || requestCode == 8502);
            else enabled = requestCode == 8502;

            if (enabled) {
                handleMenuExport();
            }
        }

        /**
         * Handles the options and toolbar menus. Ids 11-16 are the assignment sort entries and 17
         * the schedule sort entry; every other id is treated as an export, share or send request.
         */
        public boolean handleMenuItem(MenuItem item) {
            int id = item.getItemId();

            switch (id) {

                case R.id.com_menu_add:
                    requestAddItem();
                    break;

                case R.id.menu_favorite:
                    if (toggleFavorite()) {
                        notifyResultChanged();
                    }
                    break;

                case R.id.com_menu_delete:
                    confirmDeleteCurrent();
                    break;

                case R.id.menu_showAssistant:
                    toggleAssistant();
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    applyAssignmentSort(item);
                    break;

                case 17:
                    applySchedulesSort(item);
                    break;

                // The id is stored before handleMenuExport runs, because that method reads the
                // field and a later permission answer runs it again. False goes back so the
                // activity can report the item as not handled.
                default:
                    lastMenuId = id;
                    if (!handleMenuExport()) {
                        return false;
                    }
                    break;
            }

            return true;
        }

        /**
         * Shows and hides menu items for a tab. It does nothing until bindMenu has cached the
         * items, because every reference below would still be null.
         */
        private void updateMenuVisibility(int currentTab) {

            if (addItem != null) {
                boolean listVisible = false;
                boolean editAssignment = false;
                boolean info = false;

                // setEditMode also sets the assignment sort menu, so each case sets both sort
                // menus again afterwards to give the final state. Tab 0 shows the student actions
                // and the pencil button; the list tabs show the list actions and the plus button.
                switch (currentTab) {

                    case 0:
                        info = true;
                        setEditMode(false);
                        sortSchedulesMenu.setVisible(false);
                        sortAssignmentMenu.setVisible(false);
                        break;

                    case 1:
                        listVisible = true;
                        setEditMode(true);
                        sortSchedulesMenu.setVisible(true);
                        sortAssignmentMenu.setVisible(false);
                        break;

                    case 2:
                        listVisible = true;
                        editAssignment = true;
                        setEditMode(true);
                        sortSchedulesMenu.setVisible(false);
                        sortAssignmentMenu.setVisible(true);
                        break;

                    // Other positions leave edit mode as it was and only hide the send, share,
                    // list and assistant items below.
                    default:
                        break;
                }

                sendItem.setVisible(info);
                shareItem.setVisible(info);
                shareListItem.setVisible(listVisible);
                exportListItem.setVisible(listVisible);
                assistantItem.setVisible(editAssignment);
            }
        }

        /**
         * Edit mode means a list tab: the student-level add, delete and favourite items are hidden
         * and the button switches to a plus icon.
         */
        private void setEditMode(boolean enabled) {
            deleteItem.setVisible(!enabled);
            addItem.setVisible(!enabled);
            favoriteItem.setVisible(!enabled);
            sortAssignmentMenu.setVisible(enabled);
            fab.setIcon(enabled ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp);
        }

        /**
         * Opens a new assignment for this student (request 510); the button runs it on tab 2.
         */
        public void startEditAssignment() {
            MeetingNavigator.startAssignmentDetailForStudent(activity, studentId, fullName, 510);
        }

        /**
         * Lets each existing fragment write its current item into the state bundle.
         */
        public void saveFragments(Bundle outState) {

            if (assignmentsFragment != null) {
                assignmentsFragment.readItemId(outState);
            }

            if (publishersFragment != null) {
                publishersFragment.setPublisherFromBundle(outState);
            }

            if (scheduleFragment != null) {
                scheduleFragment.setStudentArgs(outState);
            }
        }

        /**
         * Both helpers pass request code 500, so the result comes back to the student-edit branch
         * of handleActivityResult.
         */
        public void requestAddItem() {
            if (assignmentsFragment != null) {
                assignmentsFragment.updateStatus(500);
            }
        }

        public void requestEditItem() {
            if (assignmentsFragment != null) {
                assignmentsFragment.saveAssignment(500);
            }
        }

        /**
         * Opens a new publisher schedule for this student; the 530 result refreshes tab 1.
         */
        public void requestAddSchedule() {
            MeetingNavigator.startPublisherScheduleDetailFor(activity, studentId, fullName, 530);
        }

        public boolean toggleFavorite() {
            isFavorite = !isFavorite;
            // Flag and icon change before the write and go back if it fails. The method returns
            // true only when the write succeeded, and only then does the caller notify.
            updateFavoriteIcon();

            if (persistFavorite()) {
                ErrorReporter.showToast(activity, isFavorite ? R.string.favorite_added : R.string.favorite_deleted);
                return true;
            }

            // The write failed, so the flag flips again and matches the stored value; no toast is
            // shown.
            isFavorite = !isFavorite;
            updateFavoriteIcon();
            return false;
        }

        /**
         * Asks before deleting the whole student and acts only on the dialog's confirm answer.
         */
        private void confirmDeleteCurrent() {

            AppHelper.showMessageDialog(activity, fullName, StringUtils.buildMessage(activity, R.string.delete_confirmation, R.string.this_student, R.string.delete_student, R.string.student_delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The result is marked OK before the reload, so the caller receives
                            // this student's id even though the record is gone.
                            if (deleteRecord()) {
                                notifyResultChanged();
                                reloadAll();
                            }
                        }
                    }
            );
        }

        /**
         * Deletes the student by id and closes the helper even when the delete throws; such an
         * exception still reaches the caller.
         */
        private boolean deleteRecord() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);

            try {
                queries.useFixedRequestCode();
                return queries.deleteStudent2(studentId);
            } finally {
                queries.closeHelper();
            }
        }

        /**
         * Opens the publisher schedule held in contextBundle for editing (530); with no bundle,
         * the click does nothing.
         */
        private void startSelectedAction() {
            if (contextBundle != null) {

                MeetingNavigator.startPublisherScheduleDetail(activity, contextBundle, 530);
            }
        }

        private void startEditSelected() {
            if (contextBundle != null) {
                MeetingNavigator.startAssignmentDetail(activity, contextBundle, 510);
            }
        }

        /**
         * Asks before deleting the publisher schedule held in contextBundle, using its date
         * heading as the dialog text.
         */
        private void confirmDeleteSelected() {
            if (contextBundle != null) {

                AppHelper.showRequiredDialog(activity, buildTitle(activity, contextBundle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                if (deleteRecordFromBundle(activity, contextBundle)) {
                                    refreshPublishers();
                                    notifyResultChanged();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Unlike the student delete, a failure here is reported and turned into false, so the list
         * is not refreshed and the result stays as it was.
         */
        private static boolean deleteRecordFromBundle(Context context, Bundle student) {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(context, false);

            try {
                queries.useFixedRequestCode();
                return queries.deletePublisherSchedule(student.getLong(BaseColumns._ID));
            } catch (Exception e) {
                ErrorReporter.report(e, context);
                return false;
            } finally {
                queries.closeHelper();
            }
        }

        /**
         * Passes the assistant flag to the assignment list; when that fragment does not exist yet,
         * it gets the flag from configure instead.
         */
        public void setAssistantVisible(Boolean b) {
            if (scheduleFragment != null) {
                scheduleFragment.setAssistantMode(b);
            }
        }

        /**
         * These helpers send a new order and filter to an existing fragment only; fragments
         * created later read the stored query fields instead.
         */
        public void applyAssignmentOrder(String query, long filterId) {
            if (scheduleFragment != null) {
                scheduleFragment.setFilter(query, filterId);
            }
        }

        public void applyPublisherOrder(String query, long filterId) {
            if (publishersFragment != null) {
                publishersFragment.setFilter(query, filterId);
            }
        }

        /**
         * Stores the chosen filter first, so a fragment created later gets the same id, then
         * applies it to the live list as its week type.
         */
        public void selectAssignment(long id) {
            selectedAssignmentFilter = id;

            if (scheduleFragment != null) {
                scheduleFragment.setWeekType(id);
            }
        }

        public void selectPublisher(long id) {
            selectedPublisherFilter = id;

            if (publishersFragment != null) {
                publishersFragment.setSelectedId(id);
            }
        }

        /**
         * Assignment filters are odd weeks (1), even weeks (2) and an all-data entry (-2);
         * publisher filters are ids 3 and 2 and the same kind of -2 entry. It must run after
         * restoreState, because the all-data entries show fullName.
         */
        protected void setupFilters() {
            assignmentFilters = new ArrayList<>();
            assignmentFilters.add(new AppHelper.GroupFilter(1L, activity.getString(R.string.week_odd)));
            assignmentFilters.add(new AppHelper.GroupFilter(2L, activity.getString(R.string.week_even)));

            assignmentAllEntry = new AppHelper.GroupFilter(-2L, activity.getString(R.string.all_data), fullName, true);
            assignmentFilters.add(assignmentAllEntry);

            publisherFilters = new ArrayList<>();
            publisherFilters.add(new AppHelper.GroupFilter(3L, activity.getString(R.string.all_active)));
            publisherFilters.add(new AppHelper.GroupFilter(2L, activity.getString(R.string.all_even)));

            publisherAllEntry = new AppHelper.GroupFilter(-2L, activity.getString(R.string.all_data), fullName, true);
            publisherFilters.add(publisherAllEntry);

            // With a toolbar the filter tabs are built on that toolbar; without one, the other
            // constructor is used.
            if (toolbar != null) {
                listAdapter = new AccountTabs((AppCompatActivity) activity, toolbar, this, -2L, "student");
            } else {
                listAdapter = new AccountTabs((AppCompatActivity) activity, this, -2L, "student");
            }

            // Starts disabled because tab 0 has no filter; the page listener enables the tabs on
            // tabs 1 and 2.
            listAdapter.setTabsEnabled(false);
            listAdapter.setListener(new AccountTabs.AccountTabListener() {
                @Override
                public void onTabSelected(int position, long id, boolean move) {

                    // Only selections with move false change a filter, and the current tab decides
                    // whether that is the publisher or the assignment filter.
                    if (!move) {
                        switch (getCurrentTab()) {
                            case 1:
                                selectPublisher(id);
                                break;

                            case 2:
                                selectAssignment(id);
                                break;

                            default:
                                break;
                        }
                    }
                }
            });

            // Reads each tab's stored selection, falling back to all data (-2) for assignments and
            // to id 3 for publishers.
            selectedAssignmentFilter = listAdapter.findTabId(2, -2L);
            selectedPublisherFilter = listAdapter.findTabId(1, 3L);
        }

        /**
         * Maps lastMenuId to an export, share or send action for the current tab. There is no send
         * entry for the list ids.
         */
        public boolean handleMenuExport() {
            ExportHelper.ExportCallback callback;

            switch (lastMenuId) {

                case R.id.menu_export_assignments:
                case R.id.menu_export_complete:
                case R.id.menu_export_contacts:
                case R.id.menu_export_list:
                case R.id.menu_export_names:
                    callback = ExportHelper.ExportCallback.Export;
                    break;

                case R.id.menu_share_assignments:
                case R.id.menu_share_complete:
                case R.id.menu_share_contacts:
                case R.id.menu_share_list:
                case R.id.menu_share_names:
                    callback = ExportHelper.ExportCallback.Share;
                    break;

                case R.id.menu_send_assignments:
                case R.id.menu_send_complete:
                case R.id.menu_send_contacts:
                case R.id.menu_send_names:
                    callback = ExportHelper.ExportCallback.Send;
                    break;

                // Any other id is tried as an action on the assignment row that last opened a
                // context menu; false here leaves the item unhandled.
                default:
                    contextBundle = MeetingNavigator.loadAssignmentDetailsBundle(lastRowId, activity);
                    if (AssignmentDetailSave.exportByLastMenu(activity, contextBundle)) {
                        return true;
                    }

                    return false;
            }

            runExport(callback);
            return true;
        }

        /**
         * Caches the inflated items, adds the sort submenus and then applies visibility. Every
         * item looked up here must exist in the inflated menu, because the code below uses them
         * without null checks.
         */
        public boolean bindMenu(Menu menu) {

            addItem = menu.findItem(R.id.com_menu_add);
            deleteItem = menu.findItem(R.id.com_menu_delete);
            shareItem = menu.findItem(R.id.com_menu_share);
            sendItem = menu.findItem(R.id.com_menu_send);
            shareListItem = menu.findItem(R.id.menu_share_list);
            exportListItem = menu.findItem(R.id.menu_export_list);
            favoriteItem = menu.findItem(R.id.menu_favorite);
            updateFavoriteIcon();

            assistantItem = menu.findItem(R.id.menu_showAssistant);
            assistantItem.setChecked(assistantVisible);

            sortAssignmentMenu = menu.findItem(R.id.menu_sort_assignment);
            SubMenu sortAssignmentItem = sortAssignmentMenu.getSubMenu();
            // The entries are added in code, all with order 7, so they appear in the order they
            // are added: Default, Name (13), Assignment (12), Study point, Hall, Week type.
            sortByDefault = sortAssignmentItem.add(Menu.NONE, 11, 7, R.string.sort_default);
            sortByAssistant = sortAssignmentItem.add(Menu.NONE, 13, 7, R.string.name);
            sortByAssignment = sortAssignmentItem.add(Menu.NONE, 12, 7, R.string.assignment);
            sortByStudyPoint = sortAssignmentItem.add(Menu.NONE, 14, 7, R.string.study_point);
            sortByHall = sortAssignmentItem.add(Menu.NONE, 15, 7, R.string.hall);
            sortByWeekType = sortAssignmentItem.add(Menu.NONE, 16, 7, R.string.week_type);
            sortByDefault.setCheckable(true);
            sortByAssistant.setCheckable(true);
            sortByAssignment.setCheckable(true);
            sortByStudyPoint.setCheckable(true);
            sortByHall.setCheckable(true);
            sortByWeekType.setCheckable(true);
            // Marks the saved sort entry. If the saved id is not in the submenu, the Default entry
            // is marked instead.
            MenuItem sortAssignmentItemSorted = sortAssignmentMenu.getSubMenu().findItem(sortIdAssignment);

            checkAssignmentSort(sortAssignmentItemSorted == null ? sortByDefault : sortAssignmentItemSorted);

            sortSchedulesMenu = menu.findItem(R.id.menu_sort_schedules);
            SubMenu sortSchedulesItem = sortSchedulesMenu.getSubMenu();
            sortSchedulesDefault = sortSchedulesItem.add(Menu.NONE, 17, 7, R.string.sort_default);
            sortSchedulesDefault.setCheckable(true);
            MenuItem sortSchedulesItemSorted = sortSchedulesMenu.getSubMenu().findItem(sortIdSchedule);

            checkSchedulesSort(sortSchedulesItemSorted == null ? sortSchedulesDefault : sortSchedulesItemSorted);

            // Runs after every cached item is set, since updateMenuVisibility and setEditMode use
            // them all.
            refreshMenuVisibility();

            addItem.setTitle(activity.getResources().getString(R.string.com_menu_add, activity.getString(R.string.student)));
            deleteItem.setTitle(activity.getResources().getString(R.string.delete_item, activity.getString(R.string.student)));
            return true;
        }

        /**
         * Keeps exactly one sort entry checked. The up chevron appears only on the checked entry
         * and only when the order is descending.
         */
        private void checkAssignmentSort(MenuItem item) {
            sortByDefault.setChecked(false);
            sortByAssistant.setChecked(false);
            sortByAssignment.setChecked(false);
            sortByStudyPoint.setChecked(false);
            sortByHall.setChecked(false);
            sortByWeekType.setChecked(false);
            item.setChecked(true);

            sortByDefault.setIcon(null);
            sortByAssistant.setIcon(null);
            sortByAssignment.setIcon(null);
            sortByStudyPoint.setIcon(null);
            sortByHall.setIcon(null);
            sortByWeekType.setIcon(null);

            if (!sortAscAssignment) {
                item.setIcon(R.drawable.com_ic_chevron_up);
            }
        }

        /**
         * Same as checkAssignmentSort for the single schedule entry.
         */
        private void checkSchedulesSort(MenuItem item) {
            sortSchedulesDefault.setChecked(false);
            item.setChecked(true);

            sortSchedulesDefault.setIcon(null);

            if (!sortAscSchedule) {
                item.setIcon(R.drawable.com_ic_chevron_up);
            }
        }

        /**
         * Builds the ORDER BY for the assignments list. Default (11) adds no column, so only Week
         * orders the rows; any other choice puts its column before Week.
         */
        private String buildAssignmentsQuery() {
            DbAdapter.OrderBuilder orderBuilder = new DbAdapter.OrderBuilder("assignments", sortAscAssignment);

            switch (sortIdAssignment) {

                case 13:
                    orderBuilder.addCollated("", "AssistantName");
                    break;

                case 12:
                    orderBuilder.addColumn("Assignment");
                    break;

                case 14:
                    orderBuilder.addColumn("StudyPoint");
                    orderBuilder.addColumn("StudyPointTxt");
                    break;

                case 15:
                    orderBuilder.addColumn("Hall");
                    break;

                case 16:
                    // Week type is sorted against the chosen direction, so an ascending choice
                    // orders this column descending.
                    orderBuilder.addColumnDirection("specialweeks", "WeekType", !sortAscAssignment);
                    break;

                default:
                    break;
            }

            orderBuilder.addTableOrder("Week");
            return orderBuilder.toString();
        }

        /**
         * Only the Default schedule entry (17) adds an order on the start date; any other id
         * leaves the order without a column.
         */
        private String buildPublishersQuery() {
            DbAdapter.OrderBuilder orderBuilder = new DbAdapter.OrderBuilder("publishers_schedules", sortAscSchedule);

            if (sortIdSchedule == 17) {
                orderBuilder.addTableOrder("Ini");
            }

            return orderBuilder.toString();
        }

        /**
         * Picking a new entry sorts ascending; tapping the checked entry flips the direction. For
         * example, checked with no icon gives false (descending, chevron shown), and tapping again
         * with the chevron showing gives true. This works because checkAssignmentSort runs last,
         * after the old icon and check state have been read.
         */
        private void applyAssignmentSort(MenuItem item) {
            sortAscAssignment = item.getIcon() != null || !item.isChecked();
            sortIdAssignment = item.getItemId();
            applyAssignmentOrder(buildAssignmentsQuery(), listAdapter.getAccountId());

            SharedPreferences prefs = activity.getSharedPreferences("student", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IdMenuSortAssignment", sortIdAssignment);
            editor.putBoolean("sortASCAssignment", sortAscAssignment);
            editor.apply();

            checkAssignmentSort(item);
        }

        /**
         * Same tap logic as applyAssignmentSort, applied to the schedules list and stored under
         * the IdMenuSort and sortASC keys.
         */
        private void applySchedulesSort(MenuItem item) {
            sortAscSchedule = item.getIcon() != null || !item.isChecked();
            sortIdSchedule = item.getItemId();
            applyPublisherOrder(buildPublishersQuery(), listAdapter.getAccountId());

            SharedPreferences prefs = activity.getSharedPreferences("student", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IdMenuSort", sortIdSchedule);
            editor.putBoolean("sortASC", sortAscSchedule);
            editor.apply();

            checkSchedulesSort(item);
        }

        /**
         * Flips the assistant column, updates the check mark and the live list, and stores the
         * choice for the next launch.
         */
        private void toggleAssistant() {
            assistantVisible = !assistantVisible;
            assistantItem.setChecked(assistantVisible);
            setAssistantVisible(assistantVisible);

            SharedPreferences prefs = activity.getSharedPreferences("student", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("AssignmentAssistant", assistantVisible);
            editor.apply();
        }

        /**
         * Sends the action to the current tab's fragment. There is no null check, so that tab's
         * fragment must already exist.
         */
        private void runExport(ExportHelper.ExportCallback callback) {

            switch (getCurrentTab()) {

                case 0:
                    assignmentsFragment.shareStudentInfo(callback, lastMenuId, fullName);
                    break;

                case 1:
                    publishersFragment.startExport(callback, fullName);
                    break;

                case 2:
                    scheduleFragment.exportReport(callback, fullName);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The activity callbacks below do nothing themselves; each one forwards its arguments to the
     * controller.
     */
    @Override
    public void onItemClick(Cursor data, View view, int position, boolean longClick) {
        controller.selectCursorRow(data, longClick);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        controller.buildContextMenu(menu, v, menuInfo);
    }

    /**
     * The boolean from the controller is ignored here; super has already run for every request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (controller.handleContextItem(item)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The layout is set first, so the controller can find the button. State is restored before
     * setupFilters, which needs the name, and setupFilters runs before selectTab, whose listener
     * needs listAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MeetingNavigator.ProfileFlags flags = new MeetingNavigator.ProfileFlags(this);
        // The last argument is the lmmo profile flag; AppHelper decides how it is used.
        AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.student, flags.lmmoEnabled);
        Bundle args = getIntent().getExtras();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ViewPager tabsPager = findViewById(R.id.container);
        controller = new StudentDetailController(this, tabsPager, args);
        controller.addMenuItems(flags);
        controller.setActionBar(actionBar);

        // A recreated activity uses its saved bundle; a new launch reads the student from the
        // intent's extras.
        if (savedInstanceState != null) {
            controller.restoreState(savedInstanceState);
        } else {
            controller.restoreState(args);
        }

        controller.setupFilters();
        controller.selectTab(0);
    }

    /**
     * bindMenu needs the items from student_detail, so it runs after inflation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.student_detail, menu);
        controller.bindMenu(menu);
        return true;
    }

    /**
     * Releases the controller's filter-tab adapter before the activity itself is torn down.
     */
    @Override
    public void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    /**
     * The superclass gets the first chance at every item. Up finishes the screen, so the result
     * already set reaches the caller.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (!controller.handleMenuItem(item)) {
            return false;
        }

        return true;
    }

    /**
     * Lets the controller repeat the export that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]  grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        controller.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * The superclass writes its state first; the controller then adds its own keys to the same
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        controller.saveState(outState);
    }
}
