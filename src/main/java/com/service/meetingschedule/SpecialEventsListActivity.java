/*
 * Shows special weeks in a hosted MeetingSpecialWeekFragment. Tabs choose a period group, and
 * next/previous move the date held in dateValue; there is also a search box and two sort choices.
 * The activity owns the state and pushes it to the fragment through setGroup, setFilter and
 * setSearchText, and the sort choice persists in the "specialEvents" preferences. Adding or
 * opening an item starts SpecialEventsDetailSave with request code 510. A RESULT_OK from that
 * screen, or a successful delete, refreshes the list and sets this activity's own result to
 * RESULT_OK. Share or export requests are kept in pendingMenuId so they can be replayed after a
 * permission result.
 */
package com.service.meetingschedule;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.security.SecureBaseActivity;

import androidx.core.view.MenuItemCompat;
import app.database.AccountTabs;
import app.database.DbAdapter;
import app.resources.BaseListFragment;
import app.export.ExportHelper;
import util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class SpecialEventsListActivity extends SecureBaseActivity
		implements BaseListFragment.ListItemListener
{
	/**
	 * Bundle for the row last tapped or long-pressed. Edit, delete and the dialog titles all read
	 * it.
	 */
	private Bundle selectedItem;
	/**
	 * Starts at today or at the value saved under "Year". Its year is the subtitle of the -2 tab.
	 */
	private CommonUtils.DateValue dateValue;

	private MeetingSpecialWeekFragment weekFragment;

	/**
	 * Stays RESULT_CANCELED until data changes. It is saved with the instance state so a change is
	 * still reported after recreation.
	 */
	private int resultCode = RESULT_CANCELED;
	private MenuItem nextItem;
	private MenuItem previousItem;
	private SearchView searchView;

	private AccountTabs accountTabs;
	private List<AppHelper.GroupFilter> navItems;

	/**
	 * Choosing the other sort item sorts ascending, and choosing the checked item again flips
	 * direction. Example: a checked item with no icon is ascending, so icon null and checked give
	 * false (descending). checkSortItem then adds the chevron, and the next tap sees an icon and
	 * returns to ascending.
	 */
	private void applySort(MenuItem item)
	{
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortId = item.getItemId();

		applySortQuery(buildSortQuery());

		// Persisted so that onCreate starts with the same order next time.
		SharedPreferences.Editor settings = getSharedPreferences("specialEvents", MODE_PRIVATE).edit();
		settings.putInt("IdMenuSort", sortId);
		settings.putBoolean("sortASC", sortAscending);
		settings.apply();

		checkSortItem(item);
	}


	private String getSelectedName()
	{
		return new CommonUtils.DateValue(selectedItem).getDisplayText(this);
	}

	private Boolean sortAscending = false;
	/**
	 * The default 6 matches the id given to sortFirstItem in onCreateOptionsMenu.
	 */
	private int sortId = 6;
	private MenuItem sortFirstItem;
	private MenuItem sortSecondItem;


	/**
	 * Change and submit both forward the text to the fragment. Submit also clears focus and
	 * reports the event as handled.
	 */
	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
	{
		private void submitQuery(String query)
		{
			if (weekFragment != null)
				weekFragment.setSearchText(query);
		}

		@Override
		public boolean onQueryTextChange(String query)
		{
			submitQuery(query);
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			submitQuery(query);
			searchView.clearFocus();
			return true;
		}
	};

	/**
	 * The order of navItems matters: getNavLabel reads labels by position (index 4 for id 6, 3 for
	 * id 10, 1 for id 1, 2 for id 2), so reordering these adds breaks the subtitles.
	 */
	private void setupNavigation(long startPeriod)
	{
		navItems = new ArrayList<>();
		navItems.add(new AppHelper.GroupFilter(-2L, getString(2131755168)));
        navItems.add(new AppHelper.GroupFilter(1L, getString(2131755632), true));
		navItems.add(new AppHelper.GroupFilter(2L, getString(2131755635)));
        navItems.add(new AppHelper.GroupFilter(10L, getString(2131755630)));
		navItems.add(new AppHelper.GroupFilter(6L, getString(2131755636)));

		accountTabs.setup(
				getString(2131755561),
				getNavLabel(startPeriod),
				navItems
		);
	}

	private void setResultCode()
	{
		Intent intent = new Intent();
		setResult(resultCode, intent);
	}

	private void setResultOk()
	{
		resultCode = RESULT_OK;
		setResultCode();
	}

	/**
	 * Clears the check and icon on both items so that only the chosen one is marked. The chevron
	 * appears only when sorting descending.
	 */
	private void checkSortItem(MenuItem item)
	{
		sortFirstItem.setChecked(false);
		sortSecondItem.setChecked(false);
		item.setChecked(true);

		sortFirstItem.setIcon(null);
		sortSecondItem.setIcon(null);

		if (!sortAscending)
			item.setIcon(R.drawable.com_ic_chevron_up);
	}

    /**
     * Exceptions are reported and fall through to false.
     */
    private boolean deleteSelected()
    {
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
    	try
    	{
	    	queries.useFixedRequestCode();
			return queries.deleteSpecialWeek(selectedItem.getLong("_id"));
    	}
    	catch (Exception e)
    	{
    		ErrorReporter.reportError(e, this);
    	}
    	finally  
    	{
			queries.close();
    	}

		return false;
    }
  
    private void confirmDelete()
    {
		// The list refreshes and the result becomes RESULT_OK only when the confirmed delete
		// succeeds.
		AppHelper.showRequiredDialog(SpecialEventsListActivity.this, getSelectedName(), (dialog, which) -> {
			if (deleteSelected())
			{
				refreshList(); // List is updated
				setResultOk();				 
			}
		});
    }

	

	/**
	 * Tab -2 and any unknown id show the year number of dateValue instead of a tab label.
	 */
	private CharSequence getNavLabel(long tabId)
	{
		switch ((int)tabId)
		{
			case 6:
				return navItems.get(4).toString();
			case 10:
				return navItems.get(3).toString();
			case 1:
				return navItems.get(1).toString();
			case 2:
				return navItems.get(2).toString();
			case -2:
			default:
				return String.valueOf(dateValue.year);
		}
	}

	private String buildSortQuery()
	{
		// The sort direction is set once on the builder, and the branches below decide only the
		// order of the columns.
		DbAdapter.OrderBuilder orderBuilder = new DbAdapter.OrderBuilder("specialweeks", sortAscending);

		// Sort id 7 orders by week type first
		if (sortId != 7)
		{
			orderBuilder.addDefaultOrder();
			orderBuilder.addColumn("WeekType");
		}
		else
		{
			orderBuilder.addColumn("WeekType");
			orderBuilder.addDefaultOrder();
		}

		return orderBuilder.toString();
	}

	private void nextPeriod()
	{
		// Refreshes right after the move so the fragment and subtitle pick up dateValue for the
		// current tab.
		CommonUtils.moveNext(dateValue, 4); 
		refreshList();
	}

    private void previousPeriod()
    {
		CommonUtils.movePrevious(dateValue, 4);
		refreshList();
	}

    /**
     * The fragment does the share or export work, titled with the selected tab's name.
     */
    private void shareOrExport(ExportHelper.ExportCallback callback)
    {
    	if (weekFragment != null)
    		weekFragment.runInBackground(callback, accountTabs.getSelectedTitle().toString());
    }
    
	/**
	 * -1 means nothing pending. It survives recreation through the saved state so
	 * onRequestPermissionsResult can replay it.
	 */
	private int pendingMenuId = -1;
	/**
	 * Maps the pending menu id to an export callback. Any other id, including -1, returns false
	 * and does nothing.
	 */
	private boolean handleShareExport()
	{
		ExportHelper.ExportCallback callback;
		switch (pendingMenuId)
		{
			case R.id.com_menu_export:
				callback = ExportHelper.ExportCallback.Export;
				break;
			case R.id.com_menu_share:
				callback = ExportHelper.ExportCallback.Share;
				break;
			default:
				return false;
		}

		shareOrExport(callback);
		return true;
	}
  
  	private void refreshList()
  	{	
		applyPeriod(accountTabs.getSelectedTabId());
	}

    private void applyPeriod(long tabId)
    {
		// The subtitle is always updated, but the fragment only when it exists.
		accountTabs.setSubtitle(getNavLabel(tabId));

    	if (weekFragment != null)
    		weekFragment.setGroup((int)tabId, dateValue);
    }  

	private	void applySortQuery(String sortQuery)
	{
		if (weekFragment!=null)
			weekFragment.setFilter(sortQuery);
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_fab, 2131755561, false);
        		
        if (savedInstanceState != null) 
        {
        	dateValue = new CommonUtils.DateValue(savedInstanceState, "Year");    		
        } 
        else 
        {
    		dateValue = CommonUtils.today();
    	}


		accountTabs = new AccountTabs(this, "specialEvents");
		// Reselecting a tab does not reload the list. The next and previous arrows appear only on
		// the -2 tab, which pages through dateValue.
		accountTabs.setTabListener(new AccountTabs.AccountTabListener()
		{
			@Override
			public void onTabSelected(int position, long tabId, boolean reselected)
			{
				if (!reselected)
					applyPeriod(tabId);

				nextItem.setVisible(tabId == -2L);
				previousItem.setVisible(tabId == -2L);
			}
		});


		// Loaded before buildSortQuery is called below, so the fragment starts with the persisted
		// order.
		SharedPreferences settings = getSharedPreferences("specialEvents", MODE_PRIVATE);
		sortId = settings.getInt("IdMenuSort", sortId);
		sortAscending = settings.getBoolean("sortASC", sortAscending);

		long startPeriod = accountTabs.getInitialTabId();

        weekFragment = new MeetingSpecialWeekFragment();
		// The fragment receives the starting tab, date and sort order before it is added.
		weekFragment.setArguments(startPeriod, dateValue, buildSortQuery());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, weekFragment);
		ft.commit();

		// Creates navItems before getNavLabel indexes into it for the initial subtitle.
		setupNavigation(startPeriod);

		final FloatingActionButton fab = findViewById(R.id.fab);
		fab.setIcon(R.drawable.com_ic_plus_white_24dp);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				addNew();
			}
		});
    }
    
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		getMenuInflater().inflate(R.menu.specialevents_activity, menu);

		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		if (searchView != null)
		{
			searchView.setOnQueryTextListener(queryListener);
			searchView.setIconifiedByDefault(false);
		}

		nextItem = menu.findItem(R.id.menu_next);
		previousItem = menu.findItem(R.id.menu_previous);

		MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
		
		SubMenu subMenu = sortMenuItem.getSubMenu();
		
		// Ids 6 and 7 are the values stored in sortId and routed to applySort by
		// onOptionsItemSelected.
		sortFirstItem = subMenu.add(
				Menu.NONE,
				6,
				2,
				2131755186);	
		
		sortSecondItem = subMenu.add(
				Menu.NONE,
				7,
				2,
				2131755462);			

		sortFirstItem.setCheckable(true);
		sortSecondItem.setCheckable(true);

		MenuItem checkSortItem = sortMenuItem.getSubMenu().findItem(sortId);
		
		// A stored sortId that matches no item falls back to the first sort item for the check
		// mark.
		if (checkSortItem == null)
		{
			checkSortItem = sortFirstItem;
		}

        checkSortItem(checkSortItem);


	    return super.onCreateOptionsMenu(menu); 
	}

	public void addNew()
	{
		Intent intent = new Intent(this, SpecialEventsDetailSave.class);

		// Preselect the week type of the current tab in the new event
		int weektypeTab = accountTabs.getWeekTypeTab();
		// A tab week type of 0 means none, so no preselection is passed to the detail screen.
		if (weektypeTab != 0)
			intent.putExtra("WeekType", weektypeTab);

		startActivityForResult(intent, 510);
	}

	public void editSelected()
	{
		MeetingNavigator.startSpecialEventsDetail(this, selectedItem, 510);
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean viewLink)
	{
		// The cursor row is copied into a Bundle before the detail screen is opened for it.
		selectedItem= AppHelper.cursorToBundle(cursor);
		editSelected();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// When the row cannot be loaded, no header or items are added. Items 11 and 12 are handled
		// in onContextItemSelected.
		selectedItem = MeetingNavigator.loadSpecialWeekByIdBundleFromMenu(menuInfo, this);			
		if (selectedItem!=null)
		{
			menu.setHeaderTitle(getSelectedName());
			String name = getString(2131755560).toLowerCase();

		    menu.add(0, 11, 0,getString(2131755258, name));
		    menu.add(0, 12, 0,getString(2131755256, name));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{	
		switch (item.getItemId())
		{
	        case 11:
				editSelected();
	            break;
	        case 12:
	        	confirmDelete();
	            break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
            case 510: // New or edit event
				// Only a RESULT_OK from the detail screen refreshes; a cancel leaves the list as
				// it is.
				if (resultCode == RESULT_OK)
                {
					refreshList();
					setResultOk();
                }
			break;	
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {   
		super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
        // When the permission is granted, request 8501 or 8502 replays the pending share/export.
        // When it is denied, only 8502 does.
        if (AppHelper.checkPermissionResult(this, requestCode, grantResults) ? 
				(requestCode == 8501 || requestCode == 8502) : 
				(requestCode == 8502)) 
        {
        	handleShareExport();
        }
    }
      
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (super.onOptionsItemSelected(item)) 
		{ 
		    return true; 
		}

		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return false;
            case R.id.com_menu_cancel:
            	setResult(RESULT_CANCELED);
        		finish();
            break;
	        case R.id.com_menu_export:
	        case R.id.com_menu_share:
	        	// Stored before running so the same request can be replayed after a permission
	        	// result or recreation.
	        	pendingMenuId = item.getItemId();
	    		return handleShareExport();
			case R.id.menu_previous:
				previousPeriod();
			break;
			case R.id.menu_next:
				nextPeriod();
			break;
			case 6:
			case 7:
				applySort(item);
			break;
			default:
				return false;
		}

		return true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// A recreated activity starts with RESULT_CANCELED, so an earlier RESULT_OK is set again
		// here.
		pendingMenuId = savedInstanceState.getInt("lastIdMenu");
		resultCode = savedInstanceState.getInt("ResultOk");
		if (resultCode == RESULT_OK)
			setResultCode();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState); 
        outState.putInt("lastIdMenu", pendingMenuId);
        outState.putInt("ResultOk", resultCode);
        if (dateValue != null)
        {
        	dateValue.saveState(outState, "Year");
        }
    }

    @Override
	public void onDestroy()
	{
		// The null check covers a destroy before onCreate assigned accountTabs.
		if (accountTabs != null)
			accountTabs.clear();

		super.onDestroy();
	}
}
