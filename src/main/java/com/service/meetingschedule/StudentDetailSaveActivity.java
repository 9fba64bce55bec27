/*
 * Edits a student record in a tabbed pager. Tab 0 always holds a StudentSaveFragment form, and tab
 * 1 holds a MeetingScheduleListFragment list of linked family entries, added only when the profile
 * flag lmmoEnabled is set. Save validates and then saves tab 0. Back and Cancel both go through
 * confirmExit, which may remove the record. Row clicks, context menus and the popup menu set
 * selectedRow first and then dispatch through handleMenuAction ids 10–12. Results from started
 * activities and permission requests are routed by request code to the matching page. The favorite
 * flag survives recreation through instance state.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;

import app.database.BaseTabPagerAdapter;
import app.resources.BaseListFragment;
import androidx.core.view.MenuItemCompat;
import util.ErrorReporter;
import com.service.common.AppHelper;

public class StudentDetailSaveActivity extends AppCompatActivity implements BaseListFragment.RowListener
{
	/**
	 * Created in onCreate. Every call into a page fragment goes through this adapter.
	 */
	private DetailPagerAdapter pagerAdapter;
	/**
	 * Assigned in onCreateOptionsMenu. updateFavoriteIcon depends on it, so the icon can only be
	 * updated once the options menu exists.
	 */
	private MenuItem favoriteItem;

	/**
	 * Read from the intent on first creation, read from saved state on recreation, and toggled by
	 * menu item 2.
	 */
	public boolean favorite;
	/**
	 * Returned to the caller through createResultIntent and kept across recreation via the
	 * instance state.
	 */
	public boolean actionBarRefresh = false;

	private FloatingActionButton fab;
	/**
	 * Taken from the intent's "_id" extra. It is -1 when the key is absent, which is add mode.
	 */
	private long studentId;
	private String fullName;
	/**
	 * The row that the next menu action applies to. onItemClick, onCreateItemContextMenu and the
	 * popup listener each set it before handleMenuAction runs.
	 */
	private Bundle selectedRow;

	/**
	 * Holds references to the two page fragments, whether created in createFragment or handed back
	 * in onFragmentRestored, so the activity can call into them. The methods that check for null
	 * do nothing while their page does not exist.
	 */
	public static class DetailPagerAdapter extends BaseTabPagerAdapter
	{
		private StudentSaveFragment detailFragment = null;
		private MeetingScheduleListFragment editFragment = null;
		private long studentId;
		private String fullName;

		public DetailPagerAdapter(AppCompatActivity activity, ViewPager pager, Bundle args, long id, String fullName)
		{
			super(activity, pager);
			// The intent extras are given to restoreArgs, and createFragment then attaches the
			// resulting arguments bundle to page 0.
			restoreArgs(args);
			this.studentId = id;
			this.fullName = fullName;
		}

		@Override
		public Fragment createFragment(int position)
		{
			switch (position)
			{
			case 0:
				detailFragment = new StudentSaveFragment();
				detailFragment.setArguments(arguments);
				return detailFragment;
			case 1:
				// Sets the flag on the shared arguments bundle. The list page itself is configured
				// only through setupFamily with the student id and name, not through that bundle.
				arguments.putBoolean("NEW", true);

				editFragment = new MeetingScheduleListFragment();
				editFragment.setupFamily(studentId, fullName, true, true);
				return editFragment;
			default:
				return new Fragment();
			}
		}

		/**
		 * Re-captures the fragment references by position, so the helper methods below act on the
		 * live fragments instead of keeping stale or null references.
		 */
		@Override
		public void onFragmentRestored(Fragment fragment, int position)
		{
			switch (position)
			{
			case 0:
				detailFragment = (StudentSaveFragment) fragment;
				break;
			case 1:
				editFragment = (MeetingScheduleListFragment) fragment;
				break;
			}
		}

		public void refreshFirstPage()
		{
			if (detailFragment != null) detailFragment.clearContact();
		}

		/**
		 * No null check here: this requires page 0 to have been created or restored.
		 */
		public boolean hasUnsavedChanges()
		{
			return detailFragment.hasUnsavedChanges();
		}

		public void requestFirstPageAction()
		{
			if (detailFragment != null) detailFragment.pauseContact();
		}

		public void forwardFirstPageResult(int resultCode, Intent data)
		{
			if (detailFragment != null) detailFragment.onContactResult(resultCode, data);
		}

		public void refreshSecondPage()
		{
			if (editFragment != null) editFragment.refreshList();
		}

		/**
		 * returnResult runs only when saveIfValid reports success. Otherwise a not-saved message
		 * is shown and the activity stays open.
		 */
		public void saveFirstPage()
		{
			if (detailFragment.saveIfValid())
				detailFragment.returnResult();
			else
				ErrorReporter.showNotSaved(context);
		}

		/**
		 * When validation fails, tab 0 is selected so the form with the problem is visible, and
		 * false is returned so the caller skips saving.
		 */
		public boolean validateFirstPage()
		{
			if (!detailFragment.validateInput())
			{
				selectTab(0);
				return false;
			}

			return true;
		}

		/**
		 * Returns null when the list page does not exist, for example when only tab 0 was added.
		 */
		public Bundle getSelectedRowBundle(View anchor)
		{
			return editFragment != null
					? editFragment.getItemData(anchor)
					: null;
		}
	}

	/**
	 * Item ids 10, 11 and 12 must match the cases in handleMenuAction. Each label is formatted
	 * with the same lowercased string. Both the context menu and the popup menu are built here.
	 */
	public static void addMenuItems(Context context, Menu menu)
	{
		String eventName = context.getString(2131755563)
				.toLowerCase();

		menu.add(0, 10, 0, context.getString(2131755261, eventName));
		menu.add(0, 11, 0, context.getString(2131755258, eventName));
		menu.add(0, 12, 0, context.getString(2131755707, eventName));
	}

	/**
	 * Returns false for ids it does not know, so onContextItemSelected reports the item as
	 * unhandled.
	 */
	private boolean handleMenuAction(int commandId)
	{
		switch (commandId)
		{
		case 10: // Edit...
			openEditor();
			return true;

		case 11: // Copy...
			// Uses request code 520, whose RESULT_OK is handled in onActivityResult by refreshing
			// the list page.
			MeetingNavigator.startStudentDetailSave(this, selectedRow,
					520);
			return true;

		case 12: // Delete...
			deleteAndRefresh();
			return true;
		}

		return false;
	}

	private void updateFavoriteIcon()
	{
		favoriteItem.setIcon(favorite ? R.drawable.ic_star_white
				: R.drawable.ic_star_outline_white);
	}

	/**
	 * Removes the record by studentId, then returns a canceled result that still carries
	 * ActionBarRefresh, then finishes.
	 */
	private void discardAndFinish()
	{
		MeetingNavigator.removeRecord(this, studentId);
		setCancelResult();
		finish();
	}

	private boolean hasAssignments()
	{
		// The query object is closed in finally on every path. Any exception is reported and
		// treated as "no assignments".
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			queries.useFixedRequestCode();
			return queries.hasFamilyRecords(studentId);
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, this);
			return false;
		}
		finally
		{
			queries.close();
		}
	}

	private boolean confirmExit()
	{
		// Leaves without asking only when the form has no unsaved changes and no family records
		// are linked. Otherwise a dialog asks first, and its positive button discards the record.
		// Returns true only when the activity was finished directly.
		if (!pagerAdapter.hasUnsavedChanges()
				&& !hasAssignments())
		{
			discardAndFinish();
			return true;
		}

		// Prompt user to safely abort to prevent data loss...
		new AlertDialog.Builder(this)
				.setTitle(getTitle())
				.setIcon(AppHelper.getSecondaryIcon(this))
				.setMessage(2131755172)
				.setPositiveButton(2131755360, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						discardAndFinish();
					}
				})
				.setNegativeButton(2131755287, null)
				.show();

		return false;
	}

	private void openEditor()
	{
		// Does nothing while no row is selected. The id, name and favorite value come from the
		// selected row's bundle, and request code 520 brings the list refresh back on RESULT_OK.
		if (selectedRow != null)
		{
			MeetingNavigator.startStudentDetailActivity(this,
					selectedRow.getLong("_id"),
					selectedRow.getString("FullName"),
					selectedRow.getInt("Favorite"),
					520);
		}
	}

	/**
	 * Calls updateFamilyMembership for this student and the selected row's id with true.
	 * selectedRow must be non-null here. Failures are reported and yield false.
	 */
	private boolean deleteSelected()
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			queries.useFixedRequestCode();
			return queries.updateFamilyMembership(studentId,
					selectedRow.getLong("_id"), true);
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, this);
			return false;
		}
		finally
		{
			queries.close();
		}
	}

	private void deleteAndRefresh()
	{
		// The list is refreshed only when the update reported success.
		if (deleteSelected()) pagerAdapter.refreshSecondPage();
	}

	private void loadFavorite(Bundle args)
	{
		// A missing "Favorite" key reads as 0 and goes through isOne. The same key is written in
		// onSaveInstanceState, so this serves both the intent and saved state.
		this.favorite = AppHelper.isOne(args.getInt("Favorite"));
	}

	public Intent createResultIntent()
	{
		Intent data = new Intent();
		data.putExtra("ActionBarRefresh", this.actionBarRefresh);
		return data;
	}

	public void EditClickHandler(final View anchor)
	{
		PopupMenu popup = new PopupMenu(this, anchor);
		addMenuItems(this, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The row is looked up at click time from the anchor view, so the action applies
				// to the row that owns the pressed view.
				selectedRow = pagerAdapter.getSelectedRowBundle(anchor);
				StudentDetailSaveActivity.this.handleMenuAction(item.getItemId());
				return true;
			}
		});
		popup.show();
	}

	public void setCancelResult()
	{
		// Flag activities to use to refresh caches when necessary...
		setResult(RESULT_CANCELED, this.createResultIntent());
	}

	@Override
	public void onItemClick(Cursor c, View view, int position, boolean updated)
	{
		// Copies the cursor row into a bundle before opening the editor, so openEditor never reads
		// from the cursor itself.
		this.selectedRow = AppHelper.cursorToBundle(c);
		openEditor();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		this.selectedRow = MeetingNavigator.loadEntryBundleFromMenu(menuInfo, this);
		// When no row can be loaded from the menu info, neither a header nor items are added.
		if (this.selectedRow != null)
		{
			menu.setHeaderTitle(this.selectedRow.getString("FullName"));
			addMenuItems(this, menu);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Code 78 goes to page 0. Code 184, only on RESULT_OK, saves the ids carried in data for
		// this student and refreshes the list. Code 520 refreshes the list on RESULT_OK.
		switch (requestCode)
		{
		case 78:
			pagerAdapter.forwardFirstPageResult(resultCode, data);
			break;

		case 184:
			if (resultCode != RESULT_OK)
				return;
			MeetingNavigator.saveListIdsFromIntent(this, this.studentId, data, true);

			pagerAdapter.refreshSecondPage();
			break;

		case 520:
			if (resultCode == RESULT_OK)
				pagerAdapter.refreshSecondPage();
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return this.handleMenuAction(item.getItemId());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle intentArgs = this.getIntent().getExtras();
		// Missing extras become an empty bundle so the lookups below fall back to their defaults.
		if (intentArgs == null) intentArgs = new Bundle();

		// Add mode is decided by whether the "_id" key exists at all, not by its value.
		boolean addMode = !intentArgs.containsKey("_id");

		this.studentId = intentArgs.getLong("_id", -1);
		this.fullName = intentArgs.getString("FullName");

		super.onCreate(savedInstanceState);

		AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_viewpager_fab,
				2131755835, true);

		this.fab = (FloatingActionButton) findViewById(R.id.fab);
		// Hidden at first because tab 0 is the initial tab. The page listener below shows it only
		// on tab 1.
		this.fab.setVisibility(View.GONE);
		this.fab.setIcon(R.drawable.com_ic_plus_white_24dp);
		this.fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MeetingNavigator.startStudentMultiSelection(StudentDetailSaveActivity.this,
						studentId, fullName, true);
			}
		});

		MeetingNavigator.ProfileFlags profileFlags = new MeetingNavigator.ProfileFlags(this);

		ViewPager viewPager = (ViewPager) findViewById(R.id.container);

		pagerAdapter = new DetailPagerAdapter(this, viewPager, intentArgs,
				this.studentId, this.fullName);

		pagerAdapter.addTab(2131755063, 0);

		// Without this flag only tab 0 exists, and the adapter's list-page reference stays null.
		if (profileFlags.lmmoEnabled)
			pagerAdapter.addTab(2131755463, 1);

		pagerAdapter.setInitialTab(0);
		pagerAdapter
				.setPageChangeListener(new BaseTabPagerAdapter.PageChangeListener()
				{
					@Override
					public void onPageChanged(int oldPos, int newPos, boolean swiped, boolean moveDrawer)
					{
						// The FAB is only used on the second page...
						switch (newPos)
						{
						case 0:
							fab.setVisibility(View.GONE);
							break;
						case 1:
							fab.setVisibility(View.VISIBLE);
							AppHelper.hideKeyboard(StudentDetailSaveActivity.this);
							break;
						}
					}
				});

		// Only on first creation. On recreation, onRestoreInstanceState loads the flag from saved
		// state instead.
		if (savedInstanceState == null) this.loadFavorite(intentArgs);

		ActionBar actionBar = this.getSupportActionBar();

		if (addMode)
			actionBar.setTitle(2131755285);
		else
			actionBar.setTitle(this.getResources().getString(2131755258,
					""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.com_save_cancel, menu);

		// Id 2 matches case 2 in onOptionsItemSelected. The icon is set immediately so it reflects
		// the current favorite value.
		this.favoriteItem = menu.add(0, 2, 0, 2131755211);
		MenuItemCompat.setShowAsAction(this.favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		updateFavoriteIcon();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			return confirmExit();

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items the superclass handles stop here.
		if (super.onOptionsItemSelected(item)) return true;

		switch (item.getItemId())
		{
		case R.id.com_menu_save:
			// Saves only after validation passes. A failed validation has already switched to tab
			// 0.
			if (this.pagerAdapter.validateFirstPage())
				this.pagerAdapter.saveFirstPage();
			return true;
		case R.id.com_menu_cancel:
			confirmExit();
			return true;
		case 2: // Favorite...
			this.favorite = !this.favorite;
			updateFavoriteIcon();
			return true;
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Continues only when checkPermissionResult returns true. Then code 78 calls pauseContact
		// and code 780 calls clearContact on page 0.
		if (!AppHelper.checkPermissionResult(this, requestCode, grantResults)) return;

		switch (requestCode)
		{
		case 78:
			pagerAdapter.requestFirstPageAction();
			break;

		case 780:
			pagerAdapter.refreshFirstPage();
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
		{
			this.loadFavorite(savedInstanceState);
			this.actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored as an int under the "Favorite" key that loadFavorite reads back.
		outState.putInt("Favorite", AppHelper.booleanToInt(this.favorite));
		outState.putBoolean("ActionBarRefresh", this.actionBarRefresh);
	}
}
