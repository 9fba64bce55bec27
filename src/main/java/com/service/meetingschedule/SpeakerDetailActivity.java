/*
 * Shows one speaker in a three-page ViewPager. Page 0 holds a SpeakerDetailFragment, page 1 a
 * PublicTalkListFragment filtered to the speaker's talks, and page 2 a PublicTalkListFragment
 * filtered to the speaker's assignments and a congregation tab. The activity passes list clicks,
 * context menus, activity and permission results, the options menu and state saving to one nested
 * SpeakerDetailController. That controller owns the fragment references, the menu items, and the
 * two sort orders kept in the "speaker" SharedPreferences file. Each successful change calls
 * notifyResult, which switches the result to RESULT_OK and rebuilds the result intent with the
 * speaker's id, name and favorite flag.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
import com.service.common.CommonUtils.DateValue;
import com.service.common.security.SecureBaseActivity;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.MyToolbar;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each callback below dereferences controller, which onCreate creates. Nearly all behavior
 * therefore lives in SpeakerDetailController rather than in the activity itself.
 */
public class SpeakerDetailActivity extends SecureBaseActivity implements BaseListFragment.ListItemListener {
    /**
     * These four request codes are the only ones the controller's onActivityResult recognizes.
     * Results for any other code fall through and return false.
     */
    private static final int REQ_SPEAKER_TALKS = 3500;
    private static final int REQ_PUBLIC_TALK_DETAIL = 3510;
    private static final int REQ_PUBLIC_TALK_ADD = 3515;
    private static final int REQ_ASSIGNMENT_DETAIL = 3530;
    private SpeakerDetailController controller;

    /**
     * This is for callers that hold no query helper. It opens its own MeetingScheduleQueries and
     * closes it in finally, so the helper is released even if photo loading throws.
     */
    public static Bitmap loadPhoto(long idStudent, Context context) {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
        try {
            queries.useFixedRequestCode();
            return loadPhotoWithQueries(idStudent, queries, context);
        } finally {
            queries.close();
        }
    }

    /**
     * Returns null without querying when READ_CONTACTS is not granted. The caller keeps ownership
     * of queries, and this method does not close it.
     */
    public static Bitmap loadPhotoWithQueries(long idStudent, MeetingScheduleQueries queries,
            Context context) {
        if (!AppHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
            return null;
        }
        String uri = queries.getThumbnailUri(idStudent);
        return ButtonContact.loadCircularPhotoFromString(context, uri);
    }

    /**
     * The view and position are ignored, because the controller picks the target screen from the
     * current tab and the cursor row alone.
     */
    @Override
    public void onItemClick(Cursor cursor, View view, int position, boolean isTable) {
        controller.selectCursorItem(cursor, isTable);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        controller.populateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the framework can deliver the result to fragments before the
        // controller refreshes them. The controller's boolean return is not used here.
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // As written, handleContextItem returns true for every item id, including ids it has no
        // case for.
        if (controller.handleContextItem(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds and tracks the three pages through the BaseTabPagerAdapter base, and keeps every
     * piece of screen state: speaker identity, menu items, sort choices and the result code handed
     * back to the caller.
     */
    public static class SpeakerDetailController extends BaseTabPagerAdapter {
        /**
         * The fragment references are null until createFragment or onFragmentRestored sets them,
         * which is why most uses check them for null first.
         */
        private SpeakerDetailFragment detailFragment = null;
        private PublicTalkListFragment talksFragment = null;
        private PublicTalkListFragment assignmentsFragment = null;
        /**
         * Holds the bundle for the row last chosen by a click or context menu. Each selection
         * replaces it, and it is null when the lookup finds nothing.
         */
        private Bundle selectedArgs;
        private long speakerId;
        private String fullName;
        private boolean favorite = false;
        private ActionBar actionBar = null;
        private MyToolbar toolbar = null;
        private FloatingActionButton fab;
        private MenuItem addItem = null;
        private MenuItem deleteItem = null;
        private MenuItem shareItem = null;
        private MenuItem exportItem = null;
        private MenuItem sendItem = null;
        /**
         * Set to true by the toolbar listener before it handles a menu item.
         */
        public boolean handledFromToolbar = false;
        private MenuItem favoriteItem;
        private MenuItem sortMenu = null;
        private MenuItem sortAssignmentMenu = null;
        private MenuItem sortFirst;
        private MenuItem sortSecond;
        private MenuItem sortThird;
        private MenuItem sortFourth;
        private MenuItem assignSortFirst;
        private MenuItem assignSortSecond;
        private MenuItem assignSortThird;
        /**
         * These are defaults only: talks sort by item 5 ascending and assignments by item 53
         * descending. initViews replaces them with any values saved in preferences.
         */
        private Boolean sortAscending = Boolean.TRUE;
        private Boolean sortAscendingAssignment = Boolean.FALSE;
        private int sortId = 5;
        private int sortIdAssignment = 53;
        private String sortQuery;
        private String assignmentSortQuery;
        private List<AppHelper.GroupFilter> groupFilters = null;
        private AppHelper.GroupFilter defaultGroup = null;
        private AccountTabs accountTabs;
        /**
         * Starts at 0, the value of Activity.RESULT_CANCELED. The first notifyResult switches it
         * to RESULT_OK, and restoreState can reload it from saved state.
         */
        private int resultCode = 0;
        /**
         * Remembers which export, send or share item started an export, so exportMenuAction can
         * repeat it after a permission callback. At -1 no export is pending, and exportMenuAction
         * returns false.
         */
        private int lastMenuId = -1;
        private boolean actionBarRefresh;
        public long defaultCongregationId;
        private TwoPaneActivity.ItemSelectListener selectListener;

        /**
         * initViews looks up the fab in the activity layout. onCreate therefore calls
         * setupDialogTitle with the layout before constructing the controller; without the view,
         * setOnClickListener would throw.
         */
        public SpeakerDetailController(AppCompatActivity act, ViewPager pager, Bundle args) {
            super(act, pager);
            readArguments(args);
            initViews();
        }

        /**
         * The tab order 0, 1, 2 must match the positions used by createFragment, the fab switch,
         * the context menu and updateActionVisibility.
         */
        public void addTabs() {
            addTab(2131755063, 0);
            addTab(2131755740, 1);
            addTab(2131755436, 2);
        }

        @Override
        public void clear() {
            super.clear();
            if (accountTabs != null) {
                accountTabs.clear();
            }
        }

        /**
         * The four preference reads fall back to the field defaults when no value is saved. Both
         * sort queries are built here because createFragment passes them to the list fragments
         * when the pages are first created.
         */
        private void initViews() {
            final SharedPreferences settings = activity.getSharedPreferences("speaker", 0);
            sortId = settings.getInt("IdMenuSort", sortId);
            sortAscending = settings.getBoolean("sortASC", sortAscending);
            sortIdAssignment = settings.getInt("IdMenuSortAssignment", sortIdAssignment);
            sortAscendingAssignment = settings.getBoolean("sortASCAssignment", sortAscendingAssignment);
            sortQuery = PublicTalkListActivity.buildSortQuery(sortId, sortAscending);
            assignmentSortQuery = buildAssignmentSortQuery(sortIdAssignment, sortAscendingAssignment);

            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fab acts per page: page 0 runs the detail fragment's attendance action,
                    // page 1 opens the multi-select talk picker, and page 2 starts a new
                    // assignment. Any other position does nothing.
                    final int tabPosition = getCurrentTab();

                    switch (tabPosition) {
                        case 0:
                            applyAttendance();
                            break;
                        case 1:
                            startTalkMultiSelect();
                            break;
                        case 2:
                            startAssignmentForSpeaker();
                            break;
                    }
                }
            });
        }

        /**
         * Reads either the saved instance state or the launch intent extras. Missing keys read as
         * 0, null or false, so an intent without "Favorite" shows the speaker as not favorite and
         * lastMenuId becomes 0 rather than -1. At onCreate time favoriteItem, defaultGroup and
         * actionBar's tabs are not set yet, so those branches only take effect when
         * onActivityResult calls this later.
         */
        protected void restoreState(Bundle data) {
            speakerId = data.getLong("_id");
            fullName = data.getString("FullName");
            favorite = data.getInt("Favorite") == 1;
            updateFavoriteIcon();
            lastMenuId = data.getInt("lastIdMenu");
            actionBarRefresh = data.getBoolean("ActionBarRefresh", false);
            resultCode = data.getInt("ResultOk", 0);
            // A restored RESULT_OK is published again, so a result earned before rotation is not
            // lost.
            if (resultCode == Activity.RESULT_OK) {
                setResultIntent();
            }
            // defaultGroup exists only after setupTabs. This keeps the congregation tab label in
            // step with a name edited elsewhere.
            if (defaultGroup != null) {
                defaultGroup.setName(fullName);
                accountTabs.notifyDataSetChanged();
            }
            if (actionBar != null) {
                actionBar.setTitle(fullName);
            }
            if (toolbar != null) {
                toolbar.setSubtitle(fullName);
            }
        }

        @Override
        public void setupPages(int currentTab) {
            super.setupPages(currentTab);
            setPageChangeListener(new PageChangeListener() {
                @Override
                public void onPageChanged(int position, int tab, boolean smooth, boolean interaction) {
                    updateActionVisibility(tab);
                    if (accountTabs != null) {
                        accountTabs.setFabEnabled(tab == 2);
                    }
                }
            });
        }

        /**
         * Before dispatching, any result whose extras set ActionBarRefresh latches that flag and
         * republishes the result intent, whatever the request or result code. Each of the four
         * known request codes returns true even when the result was cancelled.
         */
        protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Bundle bundle = null;
            if (data != null) {
                bundle = data.getExtras();
                if (bundle != null) {
                    boolean needsReset = bundle.getBoolean("ActionBarRefresh", false);
                    if (needsReset) {
                        actionBarRefresh = true;
                        setResultIntent();
                    }
                }
            }
            switch (requestCode) {
                case REQ_PUBLIC_TALK_ADD:
                    if (resultCode == Activity.RESULT_OK) {
                        // saveListIds also writes the merged list into arguments, so
                        // refreshWithBundle(arguments) gives the detail page the new list.
                        if (saveListIds(data)) {
                            refreshWithBundle(arguments);
                            notifyResult();
                        }
                    }
                    return true;
                case REQ_PUBLIC_TALK_DETAIL:
                    if (resultCode == Activity.RESULT_OK) {
                        refreshTalks();
                        notifyResult();
                    }
                    return true;
                case REQ_ASSIGNMENT_DETAIL:
                    if (resultCode == Activity.RESULT_OK) {
                        refreshAfterChange();
                        notifyResult();
                    }
                    return true;
                case REQ_SPEAKER_TALKS:
                    if (resultCode == Activity.RESULT_OK) {
                        // The returned extras replace the speaker's name, favorite flag and saved
                        // result code through restoreState. If "ResultOk" is absent, resultCode
                        // drops to 0, but notifyResult right after sets it back to RESULT_OK.
                        if (bundle != null) {
                            restoreState(bundle);
                            refreshWithBundle(bundle);
                        } else {
                            refreshList();
                        }
                        notifyResult();
                    }
                    return true;
            }
            return false;
        }

        /**
         * On page 2, selectedArgs holds an assignment bundle, so items 10 and 11 first replace it
         * with the talk bundle loaded by its "idTalk". Items 10 and 21 open detail screens through
         * the null-checked helpers, while 11 passes selectedArgs straight to MeetingNavigator.
         */
        public boolean handleContextItem(android.view.MenuItem item) {
            switch (item.getItemId()) {
                case 10:
                    if (getCurrentTab() == 2) {
                        selectedArgs = MeetingNavigator.loadBundleById(selectedArgs.getLong("idTalk"),
                                activity);
                    }
                    openTalkDetail();
                    break;
                case 11:
                    if (getCurrentTab() == 2) {
                        selectedArgs = MeetingNavigator.loadBundleById(selectedArgs.getLong("idTalk"),
                                activity);
                    }
                    MeetingNavigator.startPublicTalkDetail(activity, selectedArgs,
                            REQ_PUBLIC_TALK_DETAIL);
                    break;
                case 14:
                    showTalkDialog();
                    break;
                case 21:
                    openWeekendDetail();
                    break;
            }
            return true;
        }

        /**
         * Nothing is deleted until the dialog's positive button fires. The list refresh and result
         * update follow only when deleteTalk reports success.
         */
        private void showTalkDialog() {
            if (selectedArgs != null) {
                String title = PublicTalkListActivity.buildTitle(activity, selectedArgs);
                AppHelper.showOptionalDialog(activity, title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (PublicTalkListActivity.deleteTalk(activity, selectedArgs)) {
                            refreshTalks();
                            notifyResult();
                        }
                    }
                });
            }
        }

        /**
         * On page 1, PublicTalkListActivity both fills the menu and returns the row's bundle. On
         * page 2 this method adds items 21, 10 and 11 under a header showing the assignment's
         * formatted date. Page 0 adds nothing and leaves selectedArgs unchanged.
         */
        public void populateContextMenu(android.view.ContextMenu menu, View v,
                android.view.ContextMenu.ContextMenuInfo menuInfo) {
            int position = getCurrentTab();
            switch (position) {
                case 1:
                    selectedArgs = PublicTalkListActivity.populateContextMenu(activity, menu, v,
                            menuInfo, false);
                    break;
                case 2:
                    selectedArgs = MeetingNavigator.loadWeekendAssignmentBundleFromMenu(menuInfo, activity);
                    if (selectedArgs != null) {
                        DateValue date = new DateValue(selectedArgs);
                        menu.setHeaderTitle(date.format(activity));
                        String item = activity.getString(2131755417).toLowerCase();
                        menu.add(0, 21, 0,
                                activity.getString(2131755261, item));
                        String pTalk = activity.getString(2131755739).toLowerCase();
                        menu.add(0, 10, 0, activity.getString(2131755261, pTalk));
                        menu.add(0, 11, 0,
                                activity.getString(2131755258, pTalk));
                    }
                    break;
            }
        }

        /**
         * setResult is called every time with the current code. While the code is RESULT_CANCELED,
         * only the ActionBarRefresh flag can ride along. Once it is RESULT_OK the intent carries
         * _id, FullName and Favorite; for example, Favorite is 1 after starring the speaker.
         */
        private void setResultIntent() {
            Intent intent = new Intent();
            if (actionBarRefresh) {
                intent.putExtra("ActionBarRefresh", actionBarRefresh);
            }
            if (resultCode == Activity.RESULT_OK) {
                intent.putExtra("_id", speakerId);
                intent.putExtra("FullName", fullName);
                intent.putExtra("Favorite", AppHelper.booleanToInt(favorite));
            }
            activity.setResult(resultCode, intent);
        }

        /**
         * The flag and icon flip before the database write and go back if it fails. The toast and
         * true follow only when updateStudentFavorite succeeds.
         */
        public boolean toggleFavorite() {
            favorite = !favorite;
            updateFavoriteIcon();
            if (updateFavorite()) {
                // The toast text is chosen from the new state, after the flag has already been
                // flipped.
                ErrorReporter.showToast(activity, favorite ? 2131755213
                        : 2131755216);
                return true;
            }
            favorite = !favorite;
            updateFavoriteIcon();
            return false;
        }

        @Override
        public Fragment createFragment(int i) {
            switch (i) {
                case 0:
                    detailFragment = new SpeakerDetailFragment();
                    detailFragment.setArguments(arguments);
                    return detailFragment;
                case 1:
                    talksFragment = new PublicTalkListFragment();
                    talksFragment.setFilterState(sortQuery, sortId, PublicTalkListActivity.sortColumnFor(sortId),
                            speakerId);
                    return talksFragment;
                case 2:
                    assignmentsFragment = new PublicTalkListFragment();

                    assignmentsFragment.setAssignmentFilter(assignmentSortQuery, sortIdAssignment,
                            getSortField(sortIdAssignment), defaultCongregationId,
                            speakerId);
                    return assignmentsFragment;
                default:
                    break;
            }

            return new Fragment();
        }

        /**
         * The clicked row must have an "_id" column, or getColumnIndexOrThrow throws
         * IllegalArgumentException. Clicks on page 0 are ignored.
         */
        public void selectCursorItem(Cursor cursor, boolean isTable) {
            int position = getCurrentTab();

            switch (position) {
                case 1:
                    selectedArgs = MeetingNavigator
                            .loadBundleById(cursor.getLong(cursor
                                            .getColumnIndexOrThrow("_id")),
                                    activity);
                    openTalkDetail();
                    break;
                case 2:
                    selectedArgs = MeetingNavigator
                            .loadWeekendAssignmentBundle(cursor.getLong(cursor
                                            .getColumnIndexOrThrow("_id")),
                                    activity);
                    openWeekendDetail();
                    break;
            }
        }

        /**
         * The detail screen is started from the bundle's _id, Number and Title. Missing keys are
         * passed as 0 or null.
         */
        private void openTalkDetail() {
            if (selectedArgs != null) {
                MeetingNavigator.startPublicTalkDetailActivity(activity,
                        selectedArgs.getLong("_id"), selectedArgs.getInt("Number"),
                        selectedArgs.getString("Title"), REQ_PUBLIC_TALK_DETAIL);
            }
        }

        private void openWeekendDetail() {
            if (selectedArgs != null) {
                MeetingNavigator.startWeekendAssignmentDetail(activity, selectedArgs,
                        REQ_ASSIGNMENT_DETAIL);
            }
        }

        /**
         * The sort ids 5–8 and 51–53 are the submenu items setupMenu adds. Export, send and share
         * first record their id so exportMenuAction can be re-run from onPermissionResult. Unknown
         * ids return false, so the activity reports the item as unhandled.
         */
        public boolean handleMenuItem(android.view.MenuItem item) {
            switch (item.getItemId()) {
                case R.id.com_menu_add:
                    applyCongregation();
                    break;
                case R.id.com_menu_delete:
                    confirmDelete();
                    break;
                case R.id.com_menu_export:
                case R.id.com_menu_send:
                case R.id.com_menu_share:
                    lastMenuId = item.getItemId();
                    exportMenuAction();
                    break;
                case R.id.menu_favorite:
                    // The result is published only when the database write behind the toggle
                    // succeeded.
                    if (toggleFavorite()) {
                        notifyResult();
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    applySortSelection(item);
                    break;
                case 51:
                case 52:
                case 53:
                    applyAssignmentSortSelection(item);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onFragmentRestored(Fragment fragment, int position) {
            switch (position) {
                case 0:
                    detailFragment = (SpeakerDetailFragment) fragment;
                    break;
                case 1:
                    talksFragment = (PublicTalkListFragment) fragment;
                    break;
                case 2:
                    assignmentsFragment = (PublicTalkListFragment) fragment;
                    break;
            }
        }

        /**
         * After request code 8501, the export is repeated only if permission was granted. After
         * 8502 it is repeated whether or not permission was granted. Other codes are ignored.
         */
        protected void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = AppHelper.checkPermissionResult(activity, requestCode, grantResults);
            if (granted) {
                switch (requestCode) {
                    case 8501:
                    case 8502:
                        exportMenuAction();
                        break;
                }
            } else {
                switch (requestCode) {
                    case 8502:
                        exportMenuAction();
                        break;
                }
            }
        }

        protected void updateFabMenus() {
            int position = getCurrentTab();
            updateActionVisibility(position);
        }

        /**
         * Tells an attached two-pane listener which speaker changed, then latches RESULT_OK and
         * republishes the result intent.
         */
        protected void notifyResult() {
            if (selectListener != null) {
                selectListener.onItemSelected(speakerId);
            }
            resultCode = Activity.RESULT_OK;
            setResultIntent();
        }

        public void setActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /**
         * Toolbar menu clicks take the same handleMenuItem path as the options menu. A toolbar set
         * before setupTabs also decides which AccountTabs constructor is used. This activity's
         * onCreate does not call setToolbar, so here setupTabs takes the toolbar-less branch.
         */
        public void setToolbar(MyToolbar toolbar, TwoPaneActivity.ItemSelectListener selectListener) {
            this.toolbar = toolbar;
            this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    handledFromToolbar = true;
                    return handleMenuItem(item);
                }
            });
            this.selectListener = selectListener;
        }

        /**
         * fullName must already be restored, because it becomes the label of the default filter
         * (id -2), which starts active. The filters are attached at getTabCount() - 1, which is 2
         * with the three tabs from addTabs. The fab starts disabled until the page listener
         * enables it on page 2.
         */
        protected void setupTabs() {

            defaultGroup = new AppHelper.GroupFilter(-2L,
                    activity.getString(2131755168), fullName);
            defaultGroup.setActive(true);
            groupFilters = new ArrayList<>();
            groupFilters.add(new AppHelper.GroupFilter(1L, activity.getString(2131755437)));
            groupFilters.add(new AppHelper.GroupFilter(2L, activity.getString(2131755438)));
            groupFilters.add(defaultGroup);

            if (toolbar != null) {
                accountTabs = new AccountTabs(
                        (AppCompatActivity) activity, toolbar,
                        this, -2L,
                        "speaker");
            } else {
                accountTabs = new AccountTabs(
                        (AppCompatActivity) activity, this,
                        -2L,
                        "speaker");
            }
            accountTabs.setup(activity.getString(2131755551),
                    groupFilters, getTabCount() - 1);
            accountTabs.setFabEnabled(false);
            accountTabs.setTabListener(new AccountTabs.AccountTabListener() {
                @Override
                public void onTabSelected(int position, long id, boolean disabled) {
                    // Selecting an enabled congregation tab re-filters the assignments page.
                    // Disabled tabs leave the filter unchanged.
                    if (!disabled) {
                        setCongregation(id);
                    }
                }
            });
            // Read here, before setupPages runs createFragment, so page 2 starts with this
            // congregation.
            defaultCongregationId = accountTabs.getTabId(2);
        }

        /**
         * Maps the remembered menu id to an export mode. A lastMenuId of -1, or 0 restored from
         * extras without "lastIdMenu", returns false without exporting.
         */
        public boolean exportMenuAction() {
            ExportHelper.ExportCallback exportType;
            switch (lastMenuId) {
                case R.id.com_menu_export:
                    exportType = ExportHelper.ExportCallback.Export;
                    break;
                case R.id.com_menu_send:
                    exportType = ExportHelper.ExportCallback.Send;
                    break;
                case R.id.com_menu_share:
                    exportType = ExportHelper.ExportCallback.Share;
                    break;
                default:
                    return false;
            }
            exportTalks(exportType);
            return true;
        }

        /**
         * The inflated menu must contain every looked-up id and both sort submenus, or the calls
         * below throw NullPointerException. The item ids added here must match the cases in
         * handleMenuItem, applySortSelection and buildAssignmentSortQuery.
         */
        public boolean setupMenu(Menu menu) {
            addItem = menu.findItem(R.id.com_menu_add);
            deleteItem = menu.findItem(R.id.com_menu_delete);
            shareItem = menu.findItem(R.id.com_menu_share);
            exportItem = menu.findItem(R.id.com_menu_export);
            sendItem = menu.findItem(R.id.com_menu_send);
            favoriteItem = menu.findItem(R.id.menu_favorite);
            updateFavoriteIcon();

            sortMenu = menu.findItem(R.id.menu_sort);
            sortAssignmentMenu = menu.findItem(R.id.menu_sort_assignment);

            sortFirst = sortMenu.getSubMenu().add(0, 5,
                    1, 2131755294);
            sortSecond = sortMenu.getSubMenu().add(0, 6,
                    2, 2131755784);
            sortThird = sortMenu.getSubMenu().add(0, 7,
                    3, 2131755774);
            sortFourth = sortMenu.getSubMenu().add(0, 8,
                    4, 2131755694);

            assignSortFirst = sortAssignmentMenu.getSubMenu().add(0, 51,
                    1, 2131755294);
            assignSortSecond = sortAssignmentMenu.getSubMenu().add(0, 52,
                    2, 2131755784);
            assignSortThird = sortAssignmentMenu.getSubMenu().add(0, 53,
                    4, 2131755186);

            sortFirst.setCheckable(true);
            sortSecond.setCheckable(true);
            sortThird.setCheckable(true);
            sortFourth.setCheckable(true);
            assignSortFirst.setCheckable(true);
            assignSortSecond.setCheckable(true);
            assignSortThird.setCheckable(true);

            // A saved sort id with no matching item falls back to marking the first talk sort or
            // the third assignment sort. The stored sortId itself is left unchanged.
            MenuItem menuItem = sortMenu.getSubMenu().findItem(sortId);
            if (menuItem == null) {
                menuItem = sortFirst;
            }
            markSortItem(menuItem);

            menuItem = sortAssignmentMenu.getSubMenu().findItem(sortIdAssignment);
            if (menuItem == null) {
                menuItem = assignSortThird;
            }
            markAssignmentSortItem(menuItem);

            // updateActionVisibility does nothing until addItem is set, so visibility for the
            // current page is applied now that the items exist.
            updateFabMenus();
            addItem.setTitle(activity.getResources().getString(2131755254,
                    activity.getString(2131755551)));
            deleteItem.setTitle(activity.getResources().getString(2131755256,
                    activity.getString(2131755551)));
            return true;
        }

        /**
         * markSortItem puts the chevron icon only on a descending item, so an icon means
         * "currently descending". For example, tapping unchecked item 6 sorts ascending; tapping
         * it again, now checked with no icon, sorts descending and adds the icon; a third tap sees
         * the icon and returns to ascending. The choice is saved asynchronously with apply().
         */
        private void applySortSelection(android.view.MenuItem item) {
            // Choosing the already checked item again switches to descending order
            sortAscending = item.getIcon() != null ? true : !item.isChecked();
            sortId = item.getItemId();
            updateTalkFilter(PublicTalkListActivity.buildSortQuery(sortId, sortAscending));
            SharedPreferences.Editor settings = activity.getSharedPreferences("speaker",
                    0).edit();
            settings.putInt("IdMenuSort", sortId);
            settings.putBoolean("sortASC", sortAscending);
            settings.apply();
            markSortItem(item);
        }

        /**
         * This follows the same three-state cycle as the talk sort. The congregation filter is
         * kept by passing accountTabs' selected id, so setupTabs must have run.
         */
        private void applyAssignmentSortSelection(android.view.MenuItem item) {
            sortAscendingAssignment = item.getIcon() != null ? true : !item.isChecked();
            sortIdAssignment = item.getItemId();
            updateAssignmentFilter(buildAssignmentSortQuery(sortIdAssignment, sortAscendingAssignment),
                    accountTabs.getSelectedId());
            SharedPreferences.Editor settings = activity.getSharedPreferences("speaker",
                    0).edit();
            settings.putInt("IdMenuSortAssignment", sortIdAssignment);
            settings.putBoolean("sortASCAssignment", sortAscendingAssignment);
            settings.apply();
            markAssignmentSortItem(item);
        }

        /**
         * Passes the same bundle to each fragment that already exists. Pages not yet created are
         * skipped.
         */
        public void saveFragmentState(Bundle data) {
            if (detailFragment != null) {
                detailFragment.readItemId(data);
            }
            if (talksFragment != null) {
                talksFragment.selectStudent(data);
            }
            if (assignmentsFragment != null) {
                assignmentsFragment.selectStudent(data);
            }
        }

        /**
         * Reloads the assignments page first, then the talks page.
         */
        public void refreshAfterChange() {
            if (assignmentsFragment != null) {
                assignmentsFragment.reloadList();
            }
            refreshTalks();
        }

        public void setCongregation(long mCongregation) {
            if (assignmentsFragment != null) {
                assignmentsFragment.setCongregationId(mCongregation);
            }
        }

        /**
         * Item 52 sorts by Title and item 53 by a custom publictalks_assignments order. Every
         * choice, including 51 and unknown ids, ends with Number as the last sort key. The
         * ascending flag is given to the builder.
         */
        protected static String buildAssignmentSortQuery(int sortId, boolean ascending) {
            DbAdapter.OrderBuilder builder = new DbAdapter.OrderBuilder("publictalks", ascending);
            switch (sortId) {
                case 52:
                    builder.addColumn("Title");
                    break;
                case 53:
                    builder.addCustom("publictalks_assignments", "");
                    break;
            }
            builder.addColumnFor(null, "Number");
            return builder.toString();
        }

        /**
         * Only items 51 and 52 name a sort column. Item 53 and any other id yield null.
         */
        private static String getSortField(int sortId) {
            switch (sortId) {
                case 51:
                    return "Number";
                case 52:
                    return "Title";
            }
            return null;
        }

        public void updateAssignmentFilter(String sortQuery, long mCongregation) {
            if (assignmentsFragment != null) {
                assignmentsFragment.updateFilterAndCongregation(sortQuery, sortIdAssignment,
                        getSortField(sortIdAssignment), mCongregation);
            }
        }

        /**
         * The new assignment returns through REQ_ASSIGNMENT_DETAIL, which reloads both lists on
         * success.
         */
        private void startAssignmentForSpeaker() {
            MeetingNavigator.startWeekendAssignmentForStudent(activity, speakerId, fullName,
                    REQ_ASSIGNMENT_DETAIL);
        }

        /**
         * Uses REQ_SPEAKER_TALKS, so a successful result returns through onActivityResult's
         * restoreState branch.
         */
        private void applyAttendance() {
            if (detailFragment != null) {
                detailFragment.applyAttendanceAction(REQ_SPEAKER_TALKS);
            }
        }

        /**
         * The detail page rereads from the given bundle, and the talks list reloads because its
         * contents may have changed with it.
         */
        public void refreshWithBundle(Bundle data) {
            if (detailFragment != null) {
                detailFragment.readItemId(data);
            }
            refreshTalks();
        }

        public void refreshTalks() {
            if (talksFragment != null) {
                talksFragment.reloadList();
            }
        }

        public void updateTalkFilter(String sortQuery2) {
            if (talksFragment != null) {
                talksFragment.updateFilter(sortQuery2, sortId, PublicTalkListActivity.sortColumnFor(sortId));
            }
        }

        /**
         * These keys must stay identical to the ones restoreState reads, because the same method
         * restores both saved state and intent extras.
         */
        protected void onSaveState(Bundle outState) {
            outState.putInt("ResultOk", resultCode);
            outState.putBoolean("ActionBarRefresh", actionBarRefresh);
            outState.putInt("lastIdMenu", lastMenuId);
            outState.putLong("_id", speakerId);
            outState.putString("FullName", fullName);
            outState.putInt("Favorite", AppHelper.booleanToInt(favorite));
        }

        /**
         * Checks exactly one item and clears every chevron. The chevron is then put back only when
         * descending, and applySortSelection relies on that icon. All four items must exist, so
         * setupMenu must have run.
         */
        private void markSortItem(android.view.MenuItem item) {
            sortFirst.setChecked(false);
            sortSecond.setChecked(false);
            sortThird.setChecked(false);
            sortFourth.setChecked(false);
            item.setChecked(true);
            sortFirst.setIcon(null);
            sortSecond.setIcon(null);
            sortThird.setIcon(null);
            sortFourth.setIcon(null);
            if (!sortAscending) {
                item.setIcon(R.drawable.com_ic_chevron_up);
            }
        }

        private void markAssignmentSortItem(android.view.MenuItem item) {
            assignSortFirst.setChecked(false);
            assignSortSecond.setChecked(false);
            assignSortThird.setChecked(false);
            item.setChecked(true);
            assignSortFirst.setIcon(null);
            assignSortSecond.setIcon(null);
            assignSortThird.setIcon(null);
            if (!sortAscendingAssignment) {
                item.setIcon(R.drawable.com_ic_chevron_up);
            }
        }

        /**
         * The picker's chosen ids come back in the "ListIds" extra under REQ_PUBLIC_TALK_ADD,
         * where saveListIds merges them.
         */
        private void startTalkMultiSelect() {
            Intent intent = new Intent(activity, PublicTalkListActivity.class);
            intent.putExtra("ForMultiSelection", true);
            activity.startActivityForResult(intent, REQ_PUBLIC_TALK_ADD);
        }

        /**
         * Does nothing before setupMenu finds the item. setupMenu calls this again, so the icon
         * catches up once the menu exists.
         */
        private void updateFavoriteIcon() {
            if (favoriteItem != null) {
                favoriteItem.setIcon(favorite ? R.drawable.ic_star_white
                        : R.drawable.ic_star_outline_white);
            }
        }

        /**
         * A null addItem means the menu is not built yet. Page 0 shows the speaker actions and
         * Send with a pencil fab. Pages 1 and 2 hide them, show only their own sort menu and
         * Export, and use a plus fab. Any other position keeps Send and hides Export.
         */
        private void updateActionVisibility(int position) {
            if (addItem != null) {
                boolean sendVisible = false;
                boolean exportVisible = true;
                switch (position) {
                    case 0:
                        setAddMode(false);
                        sortMenu.setVisible(false);
                        sortAssignmentMenu.setVisible(false);
                        sendVisible = true;
                        exportVisible = false;
                        break;
                    case 1:
                        setAddMode(true);
                        sortMenu.setVisible(true);
                        sortAssignmentMenu.setVisible(false);
                        break;
                    case 2:
                        setAddMode(true);
                        sortMenu.setVisible(false);
                        sortAssignmentMenu.setVisible(true);
                        break;
                    default:
                        sendVisible = true;
                        exportVisible = false;
                        break;
                }
                sendItem.setVisible(sendVisible);
                exportItem.setVisible(exportVisible);
            }
        }

        /**
         * When set is true, the add, delete and favorite actions are hidden and the fab shows a
         * plus icon. When false, they are shown and the fab shows a pencil icon.
         */
        private void setAddMode(boolean set) {
            deleteItem.setVisible(!set);
            addItem.setVisible(!set);
            favoriteItem.setVisible(!set);

            fab.setIcon(set ? R.drawable.com_ic_plus_white_24dp
                    : R.drawable.com_ic_pencil_white_24dp);

        }

        private void applyCongregation() {
            if (detailFragment != null) {
                detailFragment.applyCongregationAction(REQ_SPEAKER_TALKS);
            }
        }

        /**
         * Writes the already flipped flag as an int, using booleanToInt, so toggleFavorite can
         * roll back on a false return.
         */
        private boolean updateFavorite() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
            try {
                queries.useFixedRequestCode();
                return queries.updateStudentFavorite(speakerId, AppHelper.booleanToInt(favorite));
            } finally {
                queries.close();
            }
        }

        private boolean deleteSpeaker() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
            try {
                queries.useFixedRequestCode();
                return queries.deleteStudent(speakerId);
            } finally {
                queries.close();
            }
        }

        /**
         * Deletion happens only after confirmation. On success the result is published before
         * onItemDeleted runs, so the caller sees RESULT_OK.
         */
        private void confirmDelete() {
            AppHelper.showRequiredDialog(activity, fullName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteSpeaker()) {
                        notifyResult();
                        onItemDeleted();
                    }
                }
            });
        }

        /**
         * Page 0 exports the speaker's details through the detail fragment, passing lastMenuId
         * along. Pages 1 and 2 start a report on their list fragment titled with the speaker's
         * name.
         */
        private void exportTalks(ExportHelper.ExportCallback exportType) {
            final int tabPosition = getCurrentTab();
            PublicTalkListFragment fragment;

            switch (tabPosition) {
                case 0:
                    detailFragment.showDetailsDialog(exportType, lastMenuId, fullName);
                    break;
                case 1:
                    fragment = talksFragment;
                    fragment.startReport(exportType, fullName, null);
                    break;
                case 2:
                    fragment = assignmentsFragment;
                    fragment.startReport(exportType, fullName, null);
                    break;
            }
        }

        /**
         * Appends the Number of each row in the returned cursor to the speaker's comma-separated
         * talk list. For example, a stored "3, 7" plus rows 12 and 15 builds ", 12, 15" and saves
         * "3, 7, 12, 15". With an empty stored list, substring(2) drops the leading ", " to give
         * "12, 15". It returns false when the cursor is empty or the update fails, and arguments
         * change only on success.
         */
        private boolean saveListIds(android.content.Intent data) {
            String listIds;
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
            Cursor cursor = null;
            try {
                queries.useFixedRequestCode();

                listIds = data.getExtras().getString("ListIds");
                String listTalks = queries.getListTalks(speakerId);
                cursor = queries.getPublicTalksExcluding(listIds, listTalks);
                if (cursor != null && cursor.moveToFirst()) {
                    StringBuilder numbers = new StringBuilder();
                    int col = cursor.getColumnIndex("Number");

                    do {
                        numbers.append(", ").append(cursor.getInt(col));
                    } while (cursor.moveToNext());
                    String listTalk;
                    if (StringUtils.isNullOrEmpty(listTalks)) {
                        listTalk = numbers.toString().substring(2);
                    } else {
                        listTalk = listTalks.concat(numbers.toString());
                    }
                    ContentValues values = new ContentValues();
                    values.put("ListTalks", listTalk);
                    if (queries.updateStudentSchedule(speakerId, values)) {
                        arguments.putString("ListTalks", listTalk);
                        return true;
                    }
                }
            } finally {
                // The cursor and the query helper are closed on every path, including exceptions.
                if (cursor != null) {
                    cursor.close();
                }
                queries.close();
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set up before the controller is built, because the controller's
        // constructor looks up the fab. restoreState needs fullName before setupTabs labels the
        // default group, and setupTabs must set defaultCongregationId before setupPages creates
        // the fragments.
        super.onCreate(savedInstanceState);
        AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_viewpager_fab,
                2131755551, true);

        Bundle intent = getIntent().getExtras();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.container);
        controller = new SpeakerDetailController(this, pager, intent);
        controller.addTabs();
        controller.setActionBar(ab);
        if (savedInstanceState != null) {
            // Saved state wins over the launch extras after rotation or process restore, so edits
            // made on this screen are kept.
            controller.restoreState(savedInstanceState);
        } else {
            controller.restoreState(intent);
        }
        controller.setupTabs();
        controller.setupPages(0);
    }

    /**
     * The inflate must come first, because setupMenu looks up items from R.menu.speaker_detail.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speaker_detail, menu);
        controller.setupMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and the AccountTabs before the activity itself is destroyed.
        controller.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The base class gets the first chance at the item. Home then finishes the screen, and
        // every other id goes to the controller, whose false return is passed on.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                if (controller.handleMenuItem(item)) {
                    return true;
                }
                return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base class sees the result first. The controller then decides whether to repeat the
        // pending export.
        controller.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller's keys are added to the same bundle that onCreate later passes back to
        // restoreState.
        controller.onSaveState(outState);
    }
}
