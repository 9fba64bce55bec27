/*
 * Lists arrangements in a two-pane layout, filtered by group tabs, sorted by location name or by
 * day and optionally grouped, with the sort and grouping choices kept in the "Arrangements" shared
 * preferences. onCreate reads those preferences, buildQuery and getSortField turn them into
 * arguments for the list presenter, and later menu or tab changes go through refreshList to push
 * new arguments. Launched normally, a row opens the editor and the button creates an arrangement
 * in the current group. Launched with "ForMultiSelection", the button returns the checked ids, or
 * opens a share/export chooser when "SelectToShare" is set. Row actions store the row in the
 * shared args field, which later edit, delete and title calls read.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.AppHelper.GroupFilter;
import com.service.common.CommonUtils;

import app.database.AccountTabs;
import app.database.AccountTabs.AccountTabListener;
import app.database.DbAdapter;
import app.database.DrawerAdapter;
import app.database.DrawerAdapter.DrawerItem;
import app.resources.TwoPaneActivity;

import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

public class ArrangementListActivity extends TwoPaneActivity {
	
	/**
	 * Set from the "SelectToShare" extra, which launchForResult adds only for request code 0; it
	 * decides whether pending actions use the checked ids.
	 */
	private boolean selectToShare = false;
	private MenuItem nameSortItem, daySortItem;
	/**
	 * Captured when the selection dialog opens and kept across instance state, so a share or
	 * export resumed after a permission request still has the ids.
	 */
	private String checkedIds;
	/**
	 * resultCode is restored and re-sent after recreation; lastMenuId records share versus export
	 * so performPendingAction can repeat the choice later.
	 */
	private int resultCode = Activity.RESULT_CANCELED, lastMenuId = -1;
	private MenuItem sortMenuItem = null;
	private boolean groupBy = true;
	private Boolean sortAscending = true;
	// 6 = sort by name, 7 = sort by day
	private int sortMenuId = 6;
	
	/**
	 * Reads idGroup from the clicked header's item data and switches to that tab, recording the
	 * previous tab for Back.
	 */
	public void HeaderClickHandler(View v) {
		Bundle b = presenter.getItemData(v);
		selectGroup(b.getLong("idGroup"));
	}
	 
	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean isLongClick) {
		// In multi-select, taps are left to the list's check handling.
		if (multiSelect)
			return;
		args = AppHelper.cursorToBundle(cursor);
		if (selectionMode) { 
			returnSelection();
		} else {
			openEditor();
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the row menu: 11 edits, then 12 deletes if the current group is checked,
		// otherwise 14 removes; person entries are added with negative ids and handled in
		// onContextItemSelected.
		if (multiSelect)
			return;
		args = MeetingNavigator.loadArrangementBundleFromMenu(menuInfo, this);
		// No bundle for the pressed row means no menu at all.
		if (args == null)
			return;
		
		contextMenu.setHeaderTitle(buildTitle(true, this, args));
		String string = getString(2131755410).toLowerCase(); 
		contextMenu.add(0, 11, 0, getString(2131755258, string));

		if (isCurrentGroupChecked()) {
			contextMenu.add(0, 12, 0, getString(2131755256, string));
		} else {
			contextMenu.add(0, 14, 0, getString(2131755257, string));			
		}
		
		
		Bundle bundle = presenter.getItemData(v);
		if (bundle != null)
			MeetingNavigator.addPersonMenuItems(this, contextMenu, bundle.getString("ConductorListIds"));
	}
	@Override
	public void onItemSelected(Cursor cursor, View view, int position, boolean isLongClick) {

	}
	
	@Override
	public void onCreateDetailContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) { 
	}
	LocationListFragment2 presenter;
	private AccountTabs groupAdapter;
	
	
	
	/**
	 * Offers four fixed filters, two flagged true, and preselects lastGroup.
	 */
	private void showGroupChooser(long lastGroup) { 
		List<GroupFilter> list = new ArrayList<>();
		list.add(new GroupFilter(-2L, getString(2131755168)));
		list.add(new GroupFilter(1L, getString(2131755465), true));
		list.add(new GroupFilter(2L, getString(2131755481)));   
		list.add(new GroupFilter(-3L, getString(2131755199), true));
		groupAdapter.setGroups(getString(2131755411), list,lastGroup); 
	}
	/**
	 * Sends an empty intent so only the stored code reaches the caller.
	 */
	private void sendResult() {
		Intent result = new Intent();
		setResult(resultCode, result);
	}
	/**
	 * Does not call finish: it reloads the list and marks the eventual result as RESULT_OK.
	 */
	private void finishWithResult() {
		clearSelection();
		resultCode = RESULT_OK;
		sendResult();
	}

	private final TwoPaneActivity.SearchQueryListener listCallback =  new SearchQueryListener() {

		@Override
		public void onQuery(String queryString) {
			presenter.setFilterText(queryString);  
		}

	};	
	
	/**
	 * Only the chosen item stays checked, and a chevron-up icon on it marks descending order;
	 * applySortOption later reads that icon back.
	 */
	private void updateSortChecks(MenuItem menuItem) {
	
		nameSortItem.setChecked(false);
		daySortItem.setChecked(false);
		
		menuItem.setChecked(true);
		
		nameSortItem.setIcon(null);
		daySortItem.setIcon(null);		
		
		if (!sortAscending) {
			menuItem.setIcon(R.drawable.com_ic_chevron_up);
		}
		
	} 
	/**
	 * Deletes the row held in args; failures are reported and yield false, and the query object is
	 * closed either way.
	 */
	private boolean deleteArrangement() {
		MeetingScheduleQueries table = new MeetingScheduleQueries(this,false);
		try {
			table.useFixedRequestCode();
			return table.deleteArrangement(args.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.report(e,this);
			return false;
		} finally {
			table.close();
		}
	}	
	/**
	 * On a successful delete the detail pane is hidden as well, since it may show the deleted row.
	 */
	private void confirmDelete() {

		AppHelper.showRequiredDialog(this, getDialogTitle(false), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteArrangement()) {
					finishWithResult();
					hideDetail();
				}
			}

		});
	}
	private boolean deleteCurrentArrangement() {
		return deleteArrangementById(this, args);
	}	
	/**
	 * Calls disableArrangement rather than deleteArrangement, logs instead of reporting failures,
	 * and always closes the query object.
	 */
	public static boolean deleteArrangementById(Context context, Bundle b) {
		MeetingScheduleQueries table = new MeetingScheduleQueries(context,false); 
		try {
			table.useFixedRequestCode();
			return table.disableArrangement(b.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.log(e,context);
			return false;
		} finally {
			table.close();
		}
	}	
	
	/**
	 * Unlike confirmDelete, leaves the detail pane open after success.
	 */
	private void confirmRemove() {

		AppHelper.showOptionalDialog(this, getDialogTitle(false), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteCurrentArrangement()) {
					finishWithResult(); 
				}
			}

		});
	}	
	private void openEditor() {
		MeetingNavigator.startArrangementDetail(this, args, 510); 
	} 
	private String getCheckedIds() {
		return (presenter != null) ? presenter.getCheckedIds() : null;
	}
	private int getCheckedCount() {
		return (presenter != null) ? presenter.getCheckedCount() : 0;
	}
	private String buildQuery() {
		return buildQuery(sortMenuId, sortAscending);
	} 
	/**
	 * Day sort (7) orders by Ini, End, DayOfWeekSort, HourStart, then LocationName; name sort (6)
	 * puts LocationName first and then the same columns. Any other id adds no columns. The
	 * direction for all columns comes from the builder's ascending flag.
	 */
	public static String buildQuery(int idMenuSort, boolean sortAscending) {
		DbAdapter.OrderBuilder order = new DbAdapter.OrderBuilder("arrangements", sortAscending); 

		switch (idMenuSort) {
		case 7:
			order.addCustom(null, "Ini");
			order.addCustom(null, "End"); 
			order.addColumnFor(null, "DayOfWeekSort"); 
			order.addColumnFor(null, "HourStart");  
			order.addColumnFor(null, "LocationName");
			break;
			
		case 6:
			order.addColumnFor(null, "LocationName"); 
			order.addCustom(null, "Ini");
			order.addCustom(null, "End");
			order.addColumnFor(null, "DayOfWeekSort"); 
			order.addColumnFor(null, "HourStart");
			break;
				
		}
		return order.toString();  
	}
	/**
	 * Flips the check, saves it as "GroupBy" and reloads the list.
	 */
	private void toggleGroupBy(MenuItem item) {
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();  		
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("GroupBy", groupBy);
		editor.apply();
		
		refreshList(); 		
	}
	
	/**
	 * Works only on the ids captured in checkedIds and passes no group filter.
	 */
	private void exportOrShareChecked() {		
		
   	switch (lastMenuId) {
		case R.id.com_menu_export:
			sendOperationWithIds(ExportHelper.ExportCallback.Export, checkedIds);

			break; 
		case R.id.com_menu_share:			
			sendOperationWithIds(ExportHelper.ExportCallback.Share, checkedIds);
			break;  
		}		
	}	
	/**
	 * Works on the whole current group filter and passes no id list.
	 */
	private void exportOrShare() {		
		
		switch (lastMenuId) {
		case R.id.com_menu_export:
			sendOperation(ExportHelper.ExportCallback.Export);

			break; 
		case R.id.com_menu_share:			
			sendOperation(ExportHelper.ExportCallback.Share);
			break; 
		} 
			
	}
	private void sendOperation(ExportHelper.ExportCallback callback) {
		if (presenter != null) 
			presenter.startLoad(callback,groupAdapter.getGroupFilter(),null); 
	} 
	private void sendOperationWithIds(ExportHelper.ExportCallback callback, String ids) {
		presenter.startLoad(callback,null, ids);	
	}
	/**
	 * Resumes whichever share or export was waiting, for example after permissions are granted.
	 */
	private void performPendingAction() {
		if (selectToShare)
			exportOrShareChecked();
		else
			exportOrShare();
	}	
	
	private void clearSelection() {
		if (presenter != null)
			presenter.reloadCursor();
	}
	/**
	 * Sends the current order clause, sort id, sort field, selected group and grouping flag;
	 * nothing happens before the presenter exists.
	 */
	private void refreshList() { 
		if (presenter != null)
			presenter.updateArguments(buildQuery(), sortMenuId, getSortField(), groupAdapter.getSelectedGroupId(), groupBy);
	}
	
	private void returnSelection() {
		Intent result = new Intent();
		result.putExtras(args);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The icon is read before updateSortChecks resets checks and icons. Tapping a checked,
	 * iconless name item gives ascending false and shows the chevron. Tapping it again finds the
	 * icon, so ascending is true and the icon is cleared. Tapping the unchecked day item gives
	 * ascending true.
	 */
	private void applySortOption(MenuItem menuItem) {
		sortAscending = (menuItem.getIcon() != null) ? true : !menuItem.isChecked();
		sortMenuId = menuItem.getItemId();
		refreshList();	 
		SharedPreferences.Editor editor = getPrefs().edit();		
		editor.putInt("IdMenuSort", sortMenuId);		
		editor.putBoolean("sortASC", sortAscending);		
		editor.apply();
		updateSortChecks(menuItem);		
	}
	private AppHelper.GroupFilter getCurrentGroup() {
		return groupAdapter.getSelectedGroup();
	}
	private String getSortField() {
		return getSortField(sortMenuId);
	}
	/**
	 * Only name sort (6) has a sort field, "Name"; day sort and unknown ids give null.
	 */
	public static String getSortField(int indexOption) {
		String sortField = null;
		switch (indexOption) {
		case 7: 
			break;  
		case 6: 
			sortField = "Name";
			break; 
		} 
		return sortField; 
	}
	private SharedPreferences getPrefs() {
		return getSharedPreferences("Arrangements", Activity.MODE_PRIVATE);		
	}
	private String getDialogTitle(boolean asIs) {
		return buildTitle(asIs, this, args);
	}	
	/**
	 * Joins the day name with HourStart. With asIs the result is just that, as in the context menu
	 * header; otherwise it is joined with LocationName for dialog titles.
	 */
	public static String buildTitle(boolean asIs, Context context, Bundle args) {
		String dayAndTime = StringUtils.join(CommonUtils.getDayOfWeekName(context, args.getInt("DayOfWeek")), args.getString("HourStart"));
		return asIs ? dayAndTime : StringUtils.joinWithLocation(context, args.getString("LocationName"), dayAndTime);
	}
	/**
	 * Remembers the tab that was active before a header click switched groups, so Back can return
	 * to it once; both fields survive instance state.
	 */
	private class GroupState { 
		public long idGroup; public boolean lastChanged = false;
		
		public void restoreState(Bundle b) {
			lastChanged = b.getBoolean("lastChanged",false);
			idGroup = b.getLong("idGroup");
		}
		public void applyGroup(AccountTabs tabs) {
			// Cleared before switching so a second Back is handled normally.
			lastChanged = false;
			tabs.setGroup(idGroup,false); 
			
		}
		public void saveState(Bundle outState) {
			outState.putBoolean("lastChanged", lastChanged);
			outState.putLong("idGroup", idGroup);			
		}		
		
	}
	private GroupState pendingGroup = new GroupState(); 
	
	private void selectGroup(long idGroup) {
		// Records the old group only when the target differs, so clicking a header of the current
		// group leaves the Back state untouched.
		long current = getCurrentGroup().groupId; 
		if (current != idGroup) {
			pendingGroup.lastChanged = true; pendingGroup.idGroup = current; 
			groupAdapter.setGroup(idGroup,false);
		}
	}
	public static boolean asIs(boolean isChecked) {
		return isChecked; 
	}
	private boolean isCurrentGroupChecked() {
		GroupFilter selectedGroup = getCurrentGroup();
		// No selected group counts as unchecked, which leads to the remove entry rather than
		// delete.
		return (selectedGroup == null) ?  false : selectedGroup.isChecked();
	}
	
	
	private void setupSortMenu(Menu menu) { 
		setupSearch(menu, listCallback);
						
		MenuItem groupMenuItem = menu.findItem(R.id.menu_groupby); 
		groupMenuItem.setChecked(groupBy);		
		
		sortMenuItem = menu.findItem( R.id.menu_sort ); 
		updateMenuItemVisibility(sortMenuItem);
		SubMenu subMenu = sortMenuItem.getSubMenu();


		// Item ids 6 and 7 match the sortMenuId values saved in preferences and the cases in
		// onOptionsItemSelected.
		nameSortItem = subMenu.add(Menu.NONE, 6, 2, 2131755695);
		daySortItem = subMenu.add(Menu.NONE, 7, 3, 2131755186);  		
		 
		nameSortItem.setCheckable(true);
		daySortItem.setCheckable(true); 
	}

	
	private void launchSelector(int requestCode) {

		launchForResult(this, requestCode);
	}
	/**
	 * Request code 0 starts the activity in share mode without waiting for a result; any other
	 * code expects the checked ids back.
	 */
	public static void launchForResult(Activity activity, int requestCode) {
		Intent i = new Intent(activity, ArrangementListActivity.class);
		i.putExtra("ForMultiSelection", true);
		
		if (requestCode == 0) { 
			i.putExtra("SelectToShare", true); 
			activity.startActivity(i);
		} else
			activity.startActivityForResult(i, requestCode);  
	}
	private void showSelectionDialog(List<DrawerItem> items, final DialogInterface.OnClickListener onClickListener) { 
		checkedIds = getCheckedIds();
		
		// With nothing checked only a message is shown, and no dialog opens.
		if (StringUtils.isEmpty(checkedIds))
			
			ErrorReporter.showMessage(this, 2131755087);

		else {
			// The title shows the number of captured ids, then getCheckedCount after the slash;
			// for example, ids "4,9,12" put 3 before the slash.
			String[] ids = checkedIds.split(","); 			
			int checkedCount = getCheckedCount();  
			
			DrawerAdapter adapter = new DrawerAdapter(this, items);
			
			StringBuilder builder = new StringBuilder(groupAdapter.getTitlePrefix());
			builder.append(getString(2131755337));
			builder.append(" ");
			builder.append(ids.length);
			builder.append(" / ");
			builder.append(checkedCount);

			new AlertDialog.Builder(this)
				.setTitle(builder) 
				 		.setIcon(AppHelper.getAccentIcon(this,R.drawable.ic_file_document_outline_white))
						.setAdapter(adapter, onClickListener).setCancelable(true) 
						.setNegativeButton(android.R.string.cancel, null).show(); 			
		}		

	}
	private void showShareOrExportDialog() {
		final List<DrawerItem> items = new ArrayList<>();
		// The first entry carries only a title and no menu id.
		items.add(new DrawerItem(getString(2131755207)));
		
		items.add(new DrawerItem(R.id.com_menu_share, getString(2131755268)));
		items.add(new DrawerItem(R.id.com_menu_export, getString(2131755259)));		
		
		showSelectionDialog(items, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final DrawerItem selectedItem = items.get(which);
				// Stores the chosen id so a permission-deferred retry takes the same branch.
				lastMenuId = selectedItem.getId();				
				
				exportOrShareChecked();

			}
		});		
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null)
		if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			final Intent intent = getIntent(); 
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}
		
		// A return from the share selector (code 0) reloads and marks the result OK whatever its
		// outcome.
		if (requestCode == 0) { refreshList(); finishWithResult(); }					
		
   	if (resultCode == RESULT_OK) 	{
   		switch (requestCode) {
   		case 510:  
   			finishWithResult();
   			break;
   		}
   	} 
	}	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		// Negative ids come from the person entries: the negated id, the title and the group id
		// are passed on to open that person.
		if (itemId < 0) { 
			MeetingNavigator.startStudentDetailActivity(this, (int)-itemId, item.getTitle().toString(), item.getGroupId(), 510); 
			return true;
		} else		
		switch (itemId) {
		case 11:
			openEditor();
			return true;
		case 12:
			confirmDelete();
			return true;
		case 14: 
			confirmRemove();
			return true; 
		}
		
		return super.onContextItemSelected(item);	
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// Extras are read before super.onCreate, and the captured bundle is reused later by the
		// button listener.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			selectToShare = b.getBoolean("SelectToShare", false);
		}
		
		super.onCreate(savedInstanceState); 
		
		AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_fab, 2131755411, false);
		
		groupAdapter = new AccountTabs(this, "Arrangements");
		groupAdapter.setOnGroupChangedListener(new AccountTabListener() {
			
			@Override
			public void onTabSelected(int pos, long virtualId, boolean hasLooked) {
				// The list is reloaded only when the tab callback reports hasLooked as false.
				if (!hasLooked) {
					
					refreshList(); 
				
				}
		    	 		 
			}
		}); 
	
		// Saved preferences override the field defaults before the presenter is built, so the
		// first load already uses them.
		SharedPreferences pref = getPrefs();
		sortMenuId = pref.getInt("IdMenuSort", sortMenuId);		
		sortAscending = pref.getBoolean("sortASC", sortAscending);
		groupBy = pref.getBoolean("GroupBy", groupBy);
		
		long lastGroup = groupAdapter.getDefaultGroupId();
		 
		showGroupChooser(lastGroup);  
		
		presenter = new LocationListFragment2();		
		presenter.setArguments(buildQuery(), sortMenuId, getSortField(), groupBy, lastGroup, multiSelect); 
		
		showFragment(presenter);
			
		FloatingActionButton btnFloat = (FloatingActionButton) findViewById(R.id.fab);

		if (multiSelect) {
			btnFloat.setIcon( R.drawable.com_ic_check_white_32dp );
			btnFloat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectToShare) {
						showShareOrExportDialog();
					} else { 
						Intent data = new Intent();
						// Returns the checked ids, plus IdParent when the caller supplied extras.
						data.putExtra("ListIds", getCheckedIds());
						if (b != null)
							data.putExtra("IdParent", b.getLong("IdParent"));						
						setResult(RESULT_OK, data);
						finish();
					}
					
				} 
			});			
		} else {
	  	btnFloat.setIcon( R.drawable.com_ic_plus_white_24dp );
			btnFloat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MeetingNavigator.startArrangementDetailForGroup(ArrangementListActivity.this, getCurrentGroup().getId(), 510);
				}
			}); 			
		} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.location_activity, menu);
		setupSortMenu(menu); 		
		// A saved sort id with no matching item falls back to name sort.
		MenuItem defaultSortMenuItem = sortMenuItem.getSubMenu().findItem(sortMenuId); 
		updateSortChecks(defaultSortMenuItem == null ? nameSortItem : defaultSortMenuItem);
		
		boolean showEditMenu = true;
		// Selection mode shows cancel and hides share, export and select.
		if (selectionMode) {
			menu.findItem(R.id.com_menu_cancel).setVisible(true);
			showEditMenu = false;
		}
		if (multiSelect) {
			menu.findItem(R.id.com_menu_selectAll).setVisible(true); 
			menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
		}
		if (!showEditMenu)
		{
			menu.findItem(R.id.com_menu_share).setVisible(false); 
			menu.findItem(R.id.com_menu_export).setVisible(false); 
			menu.findItem(R.id.menu_select).setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy() {
		// Releases the tab adapter before the base teardown.
		if (groupAdapter != null)
			groupAdapter.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: 
			// The search key opens the search view only while it is visible; otherwise the key
			// falls through.
			if (searchItem.isVisible()) {
				MenuItemCompat.expandActionView(searchItem);
				return true;
			} break; 
		case KeyEvent.KEYCODE_BACK:
			// Back first restores a tab switched by a header click and is consumed; a second Back
			// proceeds normally.
			if (pendingGroup.lastChanged) {
				pendingGroup.applyGroup(groupAdapter);
				return true;
			}
		
		}    
		  
		return super.onKeyUp(keyCode, event);  
	}		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The base class gets the first chance at every item.
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
		case 6: 
		case 7:
			applySortOption(item);
			return true;		
		case R.id.menu_groupby:
			toggleGroupBy(item);
			return true;
		
		case R.id.com_menu_export:
		case R.id.com_menu_share:
			lastMenuId = item.getItemId();
			exportOrShare();
			return true;	
		
		case R.id.com_menu_selectAll:
			presenter.selectAll();
			return true;
		case R.id.com_menu_unselectAll:
			presenter.unselectAll();
			return true;
	
		case R.id.menu_select:
			launchSelector(0);
			return true;
		case R.id.com_menu_cancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
			
		}	 
		return false; 		
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { 
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// When checkPermissionResult returns false, code 8502 resumes the pending action and 24219
		// reloads the list; otherwise 8501 and 8502 resume it.
		if (!AppHelper.checkPermissionResult(this, requestCode, grantResults))  {

			switch (requestCode) {		
			case 8502:
				performPendingAction(); break;
	
			case 24219:
				clearSelection();
				break;
			}
		
		} else {

			switch (requestCode) {
			case 8501:
				performPendingAction();
				break;
			case 8502:
				performPendingAction(); 
				break; 
			}		
		}
	}	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		resultCode = savedInstanceState.getInt("ResultOk");
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		checkedIds = savedInstanceState.getString("listIdsChecked"); 				
		pendingGroup.restoreState(savedInstanceState); 	
		
		// Re-sends an earlier RESULT_OK so the caller still receives it after recreation.
		if (resultCode == RESULT_OK)
			sendResult();
	} 
		  
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", lastMenuId);
		pendingGroup.saveState(outState);
	} 

}
