/*
 * Lists meeting locations with group tabs, sorting, search and optional multi-selection, and in a
 * two-pane layout shows the clicked row in a detail pager beside the list. Row clicks and context
 * menus copy the row into args, which the edit, add, delete and unlink steps later read, so args
 * must be set before those run. Sort id, direction and grouping are kept in shared preferences and
 * pushed to listFragment through reloadList. Share and export choices store a menu id in
 * lastIdMenu and go to the fragment's async loaders; a permission result can replay that pending
 * action.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;

import app.database.AccountTabs;
import app.database.DbAdapter;
import app.database.DrawerAdapter;
import app.database.DrawerAdapter.DrawerItem;
import app.resources.TwoPaneActivity;

import app.export.ExportHelper.ExportCallback;
import util.ErrorReporter;
import util.StringUtils;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends TwoPaneActivity {
	private MenuItem sortMenuItem;

	/**
	 * Built at field initialisation so that setupSortMenu can hand it to the search view.
	 */
	private final SearchQueryListener searchListener = new QueryListener(this);

	/**
	 * Stays null until the first row click in a two-pane layout; many callbacks test it to decide
	 * whether the detail pane or this activity handles an event.
	 */
	private LocationDetailActivity.LocationDetailPagerController detailPane = null;
	LocationListFragment listFragment;

	private boolean selectToShare = false;

	/**
	 * Becomes RESULT_OK once a change has been made, and survives recreation through the saved
	 * state.
	 */
	private int resultCode = Activity.RESULT_CANCELED;

	private void startMultiSelection(int result) {
		launchMultiSelection(this, result);
	}

	/**
	 * RESULT_CANCELED here means share mode: the list opens with SelectToShare and no result is
	 * awaited. Any other value is used as the request code for startActivityForResult.
	 */
	public static void launchMultiSelection(Activity caller, int result) {
		Intent intent = new Intent(caller, LocationListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		if (result == RESULT_CANCELED) {
			intent.putExtra("SelectToShare", true);
			caller.startActivity(intent);
		}
		else
			caller.startActivityForResult(intent, result);
	}

	private void showSelectionDialog(final List<DrawerItem> options, DialogInterface.OnClickListener listener) {
		// Kept in a field because the dialog's click listener later passes checkedIds on to
		// shareSelectedIds; with nothing checked a message is shown and no dialog opens.
		checkedIds = getSelectedIds();
		if (StringUtils.isEmpty(checkedIds)) {
			ErrorReporter.showMessage(this, 2131755087);
			return;
		}
		String[] selected = checkedIds.split(",");

		int totalRecords = getSelectedCount();

		DrawerAdapter adapterOptions = new DrawerAdapter(this, options);
		// The title ends with a checked-versus-total count: 3 rows checked out of 10 listed ends
		// it with "3 / 10".
		StringBuilder title = new StringBuilder(adapter.getTitle()).append(getString(2131755337)).append(" ").append(selected.length).
			append(" / ").append(totalRecords);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setIcon(AppHelper.getAccentIcon(this, R.drawable.ic_file_document_outline_white))
			.setAdapter(adapterOptions, listener)
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * A header row carries its group id; changeGroup switches to that group and remembers the
	 * previous one for Back.
	 */
	public void HeaderClickHandler(View arg0) {
		Bundle values = listFragment.getItemData(arg0);
		changeGroup(values.getLong("idGroup"));
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean selected) {
		// In two panes a click always fills the detail pane, even during multi-selection; in one
		// pane, clicks are ignored while multi-selecting, return the row in selection mode, and
		// open the editor otherwise.
		if (isTwoPane()) {
			args = AppHelper.cursorToBundle(cursor);
			showDetail2();
			return;
		}
		if (multiSelect)
			return;
		args = AppHelper.cursorToBundle(cursor);
		if (selectionMode)
			finishWithSelection();
		else
			editSelected();
	}

	private void editSelected() {
		openLocationEditor(args);
	}

	private void openLocationEditor(Bundle args) {
		// 1500 is the request code that onActivityResult uses to highlight the saved location.
		MeetingNavigator.startLocationDetail(this, args.getLong("_id"), args.getString("Name"), 1500);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		// While multi-selecting no row menu is built and args keeps its earlier value.
		if (!multiSelect)
			args = populateContextMenu(this, menu, v, menuInfo, isCurrentFlagged());
	}

	@Override
	public void onCreateDetailContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (detailPane != null)
			detailPane.buildContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onItemSelected(Cursor cursor, View view, int position, boolean isAsyncLoading) {
		if (detailPane != null)
			detailPane.bindCursor(cursor, isAsyncLoading);
	}

	private void showDetail2() {
		// The pager controller is built once, on the first detail request, and reused afterwards;
		// later clicks only push the new args into its state and fragment.
		if (detailPane == null) {
			showDetailTitle(2131755696);
			detailPane = new LocationDetailActivity.LocationDetailPagerController(this, getViewPager(), args);
			detailPane.setupTabs();
			// When the pane reports a chosen location, the list highlights it and reloads so both
			// panes stay in step.
			detailPane.attachToolbar(getToolbar(), new ItemSelectListener() {
				@Override
				public void onItemSelected(long idLocation) {
					highlightLocation(idLocation);
					refreshList();
				}
			});
			detailPane.setPanelVisibility(View.VISIBLE);
			detailPane.restoreState(args);
			Menu menu = showMenu(R.menu.location_detail);
			detailPane.setupMenu(menu);
		}
		else {
			detailPane.restoreState(args);
			detailPane.forwardStateToFragment(args);
			if (showDetail())
				detailPane.refreshMenuState();
		}
	}

	private void confirmDelete() {
		AppHelper.showRequiredDialog(this, getCurrentName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The pane closes only when the query returns true; on false or an exception the
				// dialog simply closes.
				if (deleteLocation()) {
					dismissDetail();
					hideDetail();
				}
			}
		});
	}

	private boolean unlinkCurrent() {
		return removeLocation(this, args);
	}

	private void setResultFromState() {
		// With a detail pane open, the pane reports results itself through finishWithResult, so
		// nothing is set here.
		if (detailPane == null) {
			Intent data = new Intent();
			setResult(resultCode, data);
		}
	}

	public static boolean removeLocation(Context context, Bundle args) {
		// Shared with other screens, so it takes a Context and Bundle instead of reading activity
		// state; the helper is closed in finally on both the success and the error path.
		MeetingScheduleQueries locQuery = new MeetingScheduleQueries(context, false);
		try {
			locQuery.useFixedRequestCode();
			return locQuery.disableLocation(args.getLong("_id"));
		}
		catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}
		finally {
			locQuery.closeHelper();
		}
		// Reached only after an exception has been reported.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail pane gets the first chance at every result, and a result it consumes skips
		// all of the steps below.
		if (detailPane != null) {
			if (detailPane.handleActivityResult(requestCode, resultCode, data))
				return;
		}

		// A RESTART_ACTIVITY flag relaunches this screen with its own intent and forwards the data
		// as this screen's result.
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent intent = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}
		if (requestCode == 0) {
			reloadList();
			dismissDetail();
		}
		if (resultCode == Activity.RESULT_OK) {
			long id = getReturnExtraId(data);
			// A saved location comes back with its id, which is highlighted in the list.
			if (requestCode == 1500) {
				highlightLocation(id);
				dismissDetail();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (detailPane != null) {
			if (detailPane.handleToolbarItem(item))
				return true;
		}
		// The ids match those added in populateContextMenu: 10 edit, 11 add, 12 delete, 14 unlink.
		switch (item.getItemId()) {
		case 10:
			editSelected();
			return true;
		case 11:
			addLocation();
			return true;
		case 12:
			confirmDelete();
			return true;
		case 14:
			confirmUnlink();
			return true;
		default:
			return super.onContextItemSelected(item);  
		}
	}
	
	private void confirmUnlink() {
		AppHelper.showOptionalDialog(this, getCurrentName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (unlinkCurrent()) {
					dismissDetail();
					hideDetail();
				}
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The share flag is read before super.onCreate, so it is already set when the base class
		// builds its layout.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
			selectToShare = extras.getBoolean("SelectToShare", false);
		super.onCreate(savedInstanceState);
		
		setupLayout(R.layout.location_activity, R.layout.location_activity_twopanes, 2131755696, false);
		
		adapter = new AccountTabs(this, "locations");
		adapter.setTabListener(new AccountTabs.AccountTabListener() {
			@Override
			public void onTabSelected(int tabId, long idGroup, boolean selectedByApp) {
				// Only tab changes made by the user reload here; changes the code makes itself
				// skip the reload.
				if (!selectedByApp)
					reloadList();
			}
		});
		
		SharedPreferences prefs = getPrefs();
		// Stored values override the field defaults; on first run sortId stays 6, ascending,
		// grouped.
		sortId = prefs.getInt(IDMenuSort, sortId);
		sortAscending = prefs.getBoolean(SortASC, sortAscending);
		groupBy = prefs.getBoolean(GroupBy, groupBy);
		
		long idGroup = adapter.getDefaultGroupId();

		showGroupOptions(idGroup);
		
		listFragment = (LocationListFragment) findListFragment();
		// The fragment must exist before setupFab and any click handler, since they and reloadList
		// all go through listFragment.
		listFragment.applyState(buildQuery(), sortId, getSortField(), groupBy, idGroup, multiSelect);

		setupFab();

		// In multi-select the add button is swapped for a check button, which opens the share
		// dialog in share mode or otherwise returns the checked ids and IdParent to the caller.
		if (multiSelect) {
			actionButton.setVisibility(View.GONE);
			FloatingActionButton btnCheck = (FloatingActionButton) findViewById(R.id.fabCheck);
			btnCheck.setVisibility(View.VISIBLE);
			btnCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectToShare)
						showExportOrShareDialog();
					else {
						Intent data = new Intent();
						data.putExtra("ListIds", getSelectedIds());
						if (extras != null) 
							data.putExtra("IdParent", extras.getLong("IdParent"));
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
		}
		else
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new location is started in the currently selected group, with request code
					// 1500 so its result is highlighted.
					MeetingNavigator.startLocationDetailForGroup(LocationListActivity.this, getCurrentLocation().getGroupId(), 1500);
				}
			});
	}

	private void showExportOrShareDialog() { 
		// Entries with an id carry the action that shareSelectedIds switches on; the dialog
		// position indexes this list directly, so its order must match what the listener reads.
		final List<DrawerItem> options = new ArrayList<>();

		options.add(new DrawerItem(getString(2131755268)));
		options.add(new DrawerItem(13, getString(2131755207)));
		options.add(new DrawerItem(14, getString(2131755394)));
		options.add(new DrawerItem(getString(2131755259)));
		options.add(new DrawerItem(11, getString(2131755207)));
		options.add(new DrawerItem(12, getString(2131755394)));

		showSelectionDialog(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				DrawerItem fileOption = options.get(arg1);
				lastIdMenu = fileOption.getAction();
				shareSelectedIds();
			}
		});
	}

	private void highlightLocation(long id) {
		if (listFragment != null)
			listFragment.setSelectedId(id);
	}

	/**
	 * Runs the usage query against the current row; true makes confirmDelete close the detail.
	 */
	private boolean deleteLocation() {
		MeetingScheduleQueries locQueries = new MeetingScheduleQueries(this, false);
		try {
			locQueries.useFixedRequestCode();
			return locQueries.isLocationUsed(args.getLong("_id"));
		}
		catch (Exception e) {
			ErrorReporter.logError(e, this);
		}
		finally {
			locQueries.closeHelper();
		}
		return false;
	}

	private AccountTabs adapter;

	private boolean groupBy = true;
	private Boolean sortAscending = true;
	private static final String IDMenuSort = "IdMenuSort";
	private static final String SortASC = "sortASC";
	private static final String GroupBy = "GroupBy";
	/**
	 * 6, 7 and 8 are the sort ids that buildSortQuery and sortFieldName recognise; 6 orders by
	 * Name.
	 */
	private int sortId = 6;

	private static final String ListIds = "listIdsChecked";
	private String checkedIds;

	private String buildQuery() {
		 return buildSortQuery(sortId, sortAscending);
	}

	public static String buildSortQuery(int sortId, boolean sortAscending) {
		DbAdapter.OrderBuilder order = new DbAdapter.OrderBuilder("locations", sortAscending);
		// Every order except the one by name gets the name as a secondary column
		boolean isSorting = true;
		// With sortId 7 the order is Street then Name; an unknown id adds no primary column but
		// still gets Name.
		switch (sortId) {
		case 6:
			order.addColumn("Name");
			isSorting = false;
			break;
		case 7:
			order.addColumn("Street");
			break;
		case 8:
			order.addColumn("City");
			break;
		}
		if (isSorting)
			order.addColumnFor(null, "Name");
		return order.toString();
	}

	/**
	 * Flips the check mark, persists the new grouping and reloads the list with it.
	 */
	private void toggleGroupBy(MenuItem item) {
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();
		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putBoolean(GroupBy, groupBy);
		ed.apply();

		reloadList();
	}

	/**
	 * -1 matches no case in the share and export switches, so nothing runs until a menu or dialog
	 * choice sets it.
	 */
	private int lastIdMenu = -1;

	private void shareSelectedIds() {
		// 13 and 11 filter the checked rows for sharing or exporting, 14 and 12 load them by id;
		// shareOrExportAll makes the same split over all rows.
		switch (lastIdMenu) {
		case 13:
			sendSelected(ExportCallback.Share, checkedIds);
			break;
		case 14:
			sendWithIds(ExportCallback.Share, checkedIds);
			break;
		case 11:
			sendSelected(ExportCallback.Export, checkedIds);
			break;
		case 12:
			sendWithIds(ExportCallback.Export, checkedIds);
			break;
		}
	}

	private void shareOrExportAll() {
		switch (lastIdMenu) {
		case 13:
			sendAll(ExportCallback.Share);
			break;
		case 14:
			sendWithIds(ExportCallback.Share, null);
			break;
		case 11:
			sendAll(ExportCallback.Export);
			break;
		case 12:
			sendWithIds(ExportCallback.Export, null);
			break;
		}
	}

	/**
	 * Passing the tab query with null ids takes every row in the current group.
	 */
	private void sendAll(ExportCallback export) {
		if (listFragment != null)
			listFragment.filterAsync(export, adapter.getQuery(), null);
	}

	private void sendSelected(ExportCallback export, String ids) {
		listFragment.filterAsync(export, null, ids);
	}

	private void sendWithIds(ExportCallback export, String ids) {
		if (listFragment != null)
			listFragment.loadLocationAsync(export, ids);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted 8501 or 8502 replays the pending action; denied 8502 also replays it, and denied
		// 24219 only reloads the list.
		if (AppHelper.checkPermissionResult(this, requestCode, grantResults)) 
			switch (requestCode) {
			case 8501:
			case 8502:
				retryPendingAction();
				break;
			}
		else
			switch (requestCode) {
			case 8502:
				retryPendingAction();
				break;
			case 24219:
				refreshList();
				break;
			}
	}

	private void retryPendingAction() {
		// Share mode takes precedence, then an action started from the detail toolbar, then the
		// all-rows share or export.
		if (selectToShare)
			shareSelectedIds();
		else if (detailPane != null && detailPane.fromToolbar)
			detailPane.performPendingAction();
		else
			shareOrExportAll();
	}

	private void refreshList() {
		if (listFragment != null)
			listFragment.restartLoader();
	}

	/**
	 * Pushes the current sort, group and grouping into the fragment; refreshList above only
	 * restarts the loader with the existing arguments.
	 */
	private void reloadList() {
		if (listFragment != null)
			listFragment.updateArguments(buildQuery(), sortId, getSortField(), adapter.getCurrentGroupId(), groupBy);
	}

	private void dismissDetail() {
		if (detailPane != null)
			detailPane.finishWithResult();
		else {
			refreshList();
			// Without a detail pane, any change marks the activity result as OK so the caller can
			// see that data changed.
			resultCode = Activity.RESULT_OK;
			setResultFromState();
		}
	}

	private void addLocation() {
		MeetingNavigator.startLocationDetailSave(this, args, 1500);
	}

	private void finishWithSelection() {
		Intent data = new Intent();
		data.putExtras(args);
		setResult(RESULT_OK, data);
		finish();
	}

	private void applySort(final MenuItem item) {
		// Tapping the checked, unmarked item gives descending with a chevron; tapping it again,
		// now with an icon, returns to ascending; tapping an unchecked item always starts
		// ascending.
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortId = item.getItemId();
		reloadList();

		SharedPreferences.Editor ed = getPrefs().edit();
		ed.putInt(IDMenuSort, sortId);
		ed.putBoolean(SortASC, sortAscending);
		ed.apply();
		updateSortChecks(item);
	}

	private MenuItem citySortItem;
	private MenuItem streetSortItem;
	private MenuItem nameSortItem;

	private void updateSortChecks(MenuItem menuItem) {
		// All three items are cleared first so only the chosen one ends up checked and, when
		// descending, shows the chevron.
		citySortItem.setChecked(false);
		streetSortItem.setChecked(false);
		nameSortItem.setChecked(false);
		menuItem.setChecked(true);
		citySortItem.setIcon(null);
		streetSortItem.setIcon(null);
		nameSortItem.setIcon(null);
		if (!sortAscending)
			menuItem.setIcon(R.drawable.com_ic_chevron_up);
	}

	public static Bundle populateContextMenu(Context context, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, boolean isCurrentFlagged) {
		// A null bundle adds no items and is returned as is, which leaves callers with null args.
		Bundle args = MeetingNavigator.loadLocationBundleFromMenu(menuInfo, context);
		if (args != null) {
			menu.setHeaderTitle(getLocationName(context, args));

			String label = context.getString(2131755695).toLowerCase();
			menu.add(0, 10, 0, context.getString(2131755261, label));
			menu.add(0, 11, 0, context.getString(2131755258, label));

			// Flagged locations get the delete entry (12), the others the unlink entry (14).
			if (isCurrentFlagged)
				menu.add(0, 12, 0, context.getString(2131755256, label));
			else
				menu.add(0, 14, 0, context.getString(2131755257, label));
		}
		return args;
	}

	private AppHelper.GroupFilter getCurrentLocation() {
		return adapter.getSelectedGroup();
	}

	private String getSortField() {
		return sortFieldName(sortId);
	}

	public static String sortFieldName(int sortId) {
		switch (sortId) {
		case 6:
			return "Name";
		case 7:
			return "Street";
		case 8:
			return "City";
		}
		// Unknown sort ids have no field name.
		return null;
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE for the "locations" preference file.
		return getSharedPreferences("locations", 0);
	}

	private String getCurrentName() {
		return getLocationName(this, args);
	}

	public static String getLocationName(Context context, Bundle args) {
		return args.getString("Name");
	}

	private void changeGroup(long currentGroupId) {
		// The group shown before the switch is kept in groupState so the Back key can return to
		// it.
		long selectedGroupId = getCurrentLocation().groupId;
		if (selectedGroupId != currentGroupId) {
			groupState.lastChanged = true;
			groupState.idGroup = selectedGroupId;
			adapter.selectGroup(currentGroupId, false);
		}
	}

	private void showGroupOptions(long idGroup) {
		List<AppHelper.GroupFilter> groupFilters = new ArrayList<>();
		groupFilters.add(new AppHelper.GroupFilter(-2L, getString(2131755168)));
		groupFilters.add(new AppHelper.GroupFilter(1L, getString(2131755465), true));
		groupFilters.add(new AppHelper.GroupFilter(2L, getString(2131755481)));
		groupFilters.add(new AppHelper.GroupFilter(-3L, getString(2131755199), true));
		adapter.showGroupPicker(getString(2131755696), groupFilters, idGroup);
	}

	/**
	 * Tracks one pending return to a previous group; it is saved and restored with the instance
	 * state so a recreated activity still handles Back.
	 */
	private class GroupState {
		public boolean lastChanged = false;
		public long idGroup;
		public void restoreState(Bundle args) {
			lastChanged = args.getBoolean("lastChanged", false);
			idGroup = args.getLong("idGroup");
		}
		public void saveState(Bundle args) {
			args.putBoolean("lastChanged", lastChanged);
			args.putLong("idGroup", idGroup);
		}
		public void applyGroup(AccountTabs adapter) {
			lastChanged = false;
			adapter.selectGroup(idGroup, false);
		}
	}

	private GroupState groupState = new GroupState();

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first returns to the group left by a header click, consuming the key once; a
			// second Back goes to the default handling.
			if (groupState.lastChanged) {
				groupState.applyGroup(adapter);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			if (searchItem.isVisible()) {
				MenuItemCompat.expandActionView(searchItem);
				return true;
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		// Clearing fromToolbar makes retryPendingAction treat later replays as list actions, not
		// detail-pane actions.
		if (detailPane != null)
			detailPane.fromToolbar = false;

		switch (item.getItemId()) {
		case R.id.menu_select:
			startMultiSelection(RESULT_CANCELED);
			return true;
		case R.id.menu_groupby:
			toggleGroupBy(item);
			return true;
		case R.id.com_menu_selectAll:
			listFragment.selectAll();
			return true;
		case R.id.com_menu_unselectAll:
			listFragment.unselectAll();
			return true;
		case R.id.com_menu_cancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		case 7:
		case 6:
		case 8:
			applySort(item);
			return true;
		// The share and export submenu ids share their numbers with the dialog options, so both
		// paths go through the same lastIdMenu switch.
		case 13: case 14: case 11: case 12:
			lastIdMenu = item.getItemId();
			shareOrExportAll();
			return true;
		default:
			return false;
		}
	}

	public static boolean identityFlag(boolean flag) {
		return flag;
	}

	private boolean isCurrentFlagged() {
		AppHelper.GroupFilter curLocation = getCurrentLocation();
		if (curLocation == null)
			return false;
		return curLocation.isLabeled();
	}

	/**
	 * The sort submenu items use ids 6, 7 and 8, matching the sort ids that applySort stores.
	 */
	private void setupSortMenu(Menu menu) {
		setupSearch(menu, searchListener);
		MenuItem item = menu.findItem(R.id.menu_groupby);
		item.setChecked(groupBy);
		sortMenuItem = menu.findItem(R.id.menu_sort);
		updateMenuItemVisibility(sortMenuItem);
		Menu subMenu = sortMenuItem.getSubMenu();
		citySortItem = subMenu.add(Menu.NONE, 6, 2, 2131755280);
		streetSortItem = subMenu.add(Menu.NONE, 7, 3, 2131755343);
		nameSortItem = subMenu.add(Menu.NONE, 8, 4, 2131755173);
		citySortItem.setCheckable(true);
		streetSortItem.setCheckable(true);
		nameSortItem.setCheckable(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.location_activity, menu);
		setupSortMenu(menu);

		MenuItem item = sortMenuItem.getSubMenu().findItem(sortId);
		// If the stored sortId matches no submenu item, the first sort item is checked instead.
		updateSortChecks(item == null? citySortItem : item);
		boolean addMenu = true;
		// Selection mode shows only Cancel and hides share, export and multi-select.
		if (selectionMode) {
			menu.findItem(R.id.com_menu_cancel).setVisible(true);
			addMenu = false;
		}
		if (multiSelect) {
			menu.findItem(R.id.com_menu_selectAll).setVisible(true);
			menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
		}

		if (addMenu) {
			final Menu exportMenu = menu.findItem(R.id.com_menu_share).getSubMenu();
			exportMenu.add(1, 13, 2, 2131755207);
			exportMenu.add(1, 14, 3, 2131755394);

			final Menu exportToEditMenu = menu.findItem(R.id.com_menu_export).getSubMenu();
			exportToEditMenu.add(1, 11, 2, 2131755207);
			exportToEditMenu.add(1, 12, 3, 2131755394);
		}
		else {
			menu.findItem(R.id.com_menu_share).setVisible(false); 
			menu.findItem(R.id.com_menu_export).setVisible(false);
			menu.findItem(R.id.menu_select).setVisible(false);
		}		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// checkedIds and lastIdMenu are saved so a permission replay after recreation still knows
		// what to share.
		outState.putInt("ResultOk", resultCode);
		outState.putString(ListIds, checkedIds);
		outState.putInt("lastIdMenu", lastIdMenu);
		groupState.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		resultCode = savedInstanceState.getInt("ResultOk");
		lastIdMenu = savedInstanceState.getInt("lastIdMenu");
		checkedIds = savedInstanceState.getString(ListIds);
		groupState.restoreState(savedInstanceState);
		// A restored OK result is set again, because the new activity instance starts with no
		// result.
		if (resultCode == Activity.RESULT_OK)
			setResultFromState();
	}

	private int getSelectedCount() {
		// Without a fragment the count is 0 and the ids are null.
		return listFragment != null? listFragment.getCheckedCount() : 0;
	}

	private String getSelectedIds() {
		return listFragment != null? listFragment.getCheckedIds() : null;
	}

	@Override
	public void onDestroy()   {
		// The tab adapter is cleared before the base class tears down the activity.
		if (adapter != null)
			adapter.clear();
		super.onDestroy(); 
	}
}
