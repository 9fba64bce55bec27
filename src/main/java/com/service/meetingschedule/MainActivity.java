/*
 * The main schedule screen shows up to four paged lists (midweek, weekend, field service and
 * attendants). It also owns a navigation drawer rebuilt by a background loader, a bottom bar,
 * options and context menus, and bulk routines that fill or clear assignments for a period.
 * onCreate reads the profile flags and drawer selections from the "meeting" preferences, builds
 * SchedulePagerAdapter and its tabs, and starts PersonLoader. PersonLoader returns the drawer
 * items and their section ranges as ListData, and onLoadFinished uses them to re-check the
 * selection and show or hide sections per tab. Six DateValue fields hold the period for each tab
 * option, and getWeekByTab picks one. These are mutated in place and pushed to the adapter, and
 * PendingState keeps the period before a jump so that Back can return to it.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.ListActivity;
import com.service.common.widgets.ButtonContact;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationAttendantsPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import app.database.DbAdapter;
import bottombar.BottomBar;
import bottombar.BottomBarItem;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import app.database.AccountTabs;
import app.database.DrawerAdapter.DrawerItem;
import app.drive.backup.DriveBackupManager;
import tabs.ListUtils;
import app.database.BaseTabPagerAdapter;
import util.ErrorReporter;
import util.StringUtils;

/**
 * The activity acts as its own loader callback, drawer callback, list click and context-menu
 * listener, restore listener and rating-flow listener. Most state lives in fields that these
 * callbacks share, so the order of onCreate, onLoadFinished and onCreateOptionsMenu matters.
 */
public class MainActivity extends ListActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
		LoaderManager.LoaderCallbacks<MainActivity.ListData>,
		BaseListFragment.OnSelectionListener,
		DbAdapter.RestoreListener, AppHelper.RatingFlowListener {

	/**
	 * This holds the last ListData delivered by PersonLoader and is null until the first load
	 * finishes. Its start/end fields are drawer positions, so they go stale whenever the drawer
	 * list is rebuilt, and they are replaced only in onLoadFinished.
	 */
	private ListData loaderData;
	
	/**
	 * These are the current drawer choice for each section: midweek uses ids -2..-4, hall -5..-8,
	 * weekend -9..-11, field service -15..-17 and attendants -18. Each change is written to the
	 * "meeting" preferences and pushed to the pager adapter.
	 */
	private DrawerItem midweekItem;
	private DrawerItem hallItem;
	private DrawerItem weekendItem;
	private DrawerItem fieldServiceItem;
	private DrawerItem attendantsItem;
	
	/**
	 * Each period length has its own cursor: getWeekByTab maps option 6 to weekly, 8 to bimonthly,
	 * 2 to quarter, 3 to biannual, 4 to year, and anything else (1, -10) to monthDate. These
	 * objects are mutated in place, so anything that must survive a change stores a copy.
	 */
	private DateValue weeklyDate;
	private DateValue monthDate;
	private DateValue bimonthlyDate;
	private DateValue quarterDate;
	private DateValue biannualDate;
	private DateValue yearDate;
	
	/**
	 * These profile flags decide which pages, drawer sections and dialog groups exist. A change
	 * restarts the activity.
	 */
	private MeetingNavigator.ProfileFlags settings;
	/**
	 * This is the list of items offered for import. It is replaced by checkImportIntent or
	 * restored from saved state, saved again in onSaveInstanceState, and read when permission
	 * request 2874 is granted.
	 */
	private List<ImportPreferenceBase.ImportItem> importItems;
	
	private SchedulePagerAdapter pagerAdapter;
	private AccountTabs tabsHelper;
	private BottomBar bottomBar;
	private NavigationDrawerFragment drawerFragment;
	protected FloatingActionButton fab;
	
	/**
	 * These menu references stay null until onCreateOptionsMenu runs, which is why
	 * updateMenuVisibility tests each one before use.
	 */
	private MenuItem nextItem;
	private MenuItem previousItem;
	private MenuItem groupByItem;
	private MenuItem studentNewItem;
	private MenuItem speakerNewItem;
	private MenuItem serviceNewItem;
	private MenuItem shareS140Item;
	private MenuItem exportS140Item;
	private MenuItem sortItem;
	private MenuItem sortMenu;
	
	/**
	 * This is the row bundle captured when a context menu was built. onContextItemSelected,
	 * showHallDialog and printWeek read it afterwards, so it must describe the row whose menu is
	 * open.
	 */
	private Bundle contextBundle;
	private DrawerLayout drawerLayout;
	private View drawerView;
	/**
	 * This is set to this activity in onCreate so that reloadLoader can restart loader 0 with the
	 * same callbacks.
	 */
	private LoaderManager.LoaderCallbacks<ListData> loaderCallbacks;
	
	/**
	 * The sort direction, the id of the checked sort menu item (6 is the item added in
	 * onCreateOptionsMenu) and the field-service grouping flag. They persist as "sortASC",
	 * "IdMenuSort" and "GroupBy".
	 */
	private Boolean sortAscending = Boolean.TRUE;
	private int sortMenuId = 6;
	private boolean groupBy = false;
	
	/**
	 * This records the tab option, its period and the drawer ids that were active before a
	 * programmatic jump, so that the Back key can undo the jump once.
	 */
	private final PendingState pendingState = new PendingState();
	
	/**
	 * highlightImport becomes true after refresh() and decides whether the import drawer row is
	 * visible when the drawer is rebuilt.
	 */
	private boolean highlightImport = false;
	/**
	 * The export or share action is remembered so that it can run later, after a permission prompt
	 * completes. The context row position is used by the default branch of handleExportOrShare.
	 * Both are kept across recreation.
	 */
	private int lastMenuId = -1;
	private int lastPosition = -1;
	
	/**
	 * If the stored field-service id is not a row in the current drawer, setCheckedById returns
	 * false and the default -15 row is checked instead.
	 */
	private void ensureFieldServiceTab() {
		if (!drawerFragment.setCheckedById(fieldServiceItem.getId(), true))
			drawerFragment.setCheckedById(-15L, true);
	}
	
	/**
	 * On API 26 and above, the talk title stored by setMenuTooltip is read back. Older versions
	 * have no tooltip, so the title is loaded from a bundle looked up by the item id negated back
	 * to a positive id.
	 */
	private String getMenuItemTitle(MenuItem menuItem) {
		if (Build.VERSION.SDK_INT >= 26)
			return menuItem.getTooltipText().toString();
		
		return MeetingNavigator.loadBundleById(-menuItem.getItemId(), this).getString("Title");
	}
	
	/**
	 * The fallback is the -5 hall row, which the loader always adds.
	 */
	private void ensureHallTab() {
		if (!drawerFragment.setCheckedById(hallItem.getId(), true))
			drawerFragment.setCheckedById(-5L, true);
	}
	
	/**
	 * The default -18 entry gets a fixed title string; any other entry shows its own label.
	 */
	private String getAttendantsTitle(DrawerItem option) {
		if (option.getId() == -18)
			return getString(2131755594);
		
		return option.getLabel();
	}
	
	/**
	 * The fallback is -2. The loader adds the midweek rows only when that page is enabled, so the
	 * fallback may also find nothing.
	 */
	private void ensureMidweekTab() {
		if (!drawerFragment.setCheckedById(midweekItem.getId(), true))
			drawerFragment.setCheckedById(-2L, true);
	}
	
	/**
	 * The default -15 entry gets a fixed title string, and other entries show their label.
	 */
	private String getFieldServiceTitle(DrawerItem option) {
		if (option.getId() == -15)
			return getString(2131755464);
		
		return option.getLabel();
	}
	
	/**
	 * The loader adds the -9 row only when the flag is set, so without it the fallback must be
	 * -10, which is always present.
	 */
	private void ensureWeekendTab() {
		if (!drawerFragment.setCheckedById(weekendItem.getId(), true))
			drawerFragment.setCheckedById(settings.cbeEnabled ? -9L : -10L, true);
	}
	
	/**
	 * The tab title is derived from the hall choice alone: hall -5 gives a fixed string, and any
	 * other hall shows its label.
	 */
	private String getMidweekTitle(DrawerItem midweekOption, DrawerItem hallOption) {
		if (hallOption.getId() == -5)
			return getString(2131755474);
		
		return hallOption.getLabel();
	}
	
	/**
	 * This clears the chosen assignment kinds for the period in dateValue. Flags are grouped into
	 * five categories, and a helper runs only when at least one flag in its group is set. Each
	 * helper catches and reports its own exceptions, so one failing category does not stop later
	 * ones, and the success message still appears. The finally block closes the query object and
	 * reloads the pages even when an exception escapes.
	 */
	final void applyAssignmentChanges(DateValue dateValue
			, boolean savePrayersMW
			, boolean saveChairmanLAMM
			, boolean saveTreasures
			, boolean saveGems
			, boolean saveCounselor
			, boolean saveCongregationBS
			, boolean saveReaderBS
			, boolean saveBibleReading
			, boolean saveDiscussion
			, boolean savePrayersWE
			, boolean saveChairmanPM
			, boolean saveReaderW
			, boolean saveFieldServiceMeeting
			, boolean savePublicWitnessing
			, boolean saveReception
			, boolean saveHall
			, boolean saveSoundVideo
			, boolean saveVideoconference
			, boolean saveMicrophones
			, boolean saveStage) {
		MeetingScheduleQueries schedule = new MeetingScheduleQueries(this, false);
		try {
			schedule.useFixedRequestCode();
			
			if (savePrayersMW || saveChairmanLAMM || saveTreasures || saveGems || saveCounselor || saveCongregationBS || saveReaderBS)
				clearMidweekFields(schedule, dateValue, savePrayersMW, saveChairmanLAMM, saveTreasures, saveGems, saveCounselor, saveCongregationBS, saveReaderBS);
			
			if (saveBibleReading || saveDiscussion)
				clearStudentAssignments(schedule, dateValue, saveBibleReading, saveDiscussion);
			
			if (savePrayersWE || saveChairmanPM || saveReaderW)
				clearChairmanFields(schedule, dateValue, savePrayersWE, saveChairmanPM, saveReaderW);
			
			if (saveFieldServiceMeeting || savePublicWitnessing)
				clearConductorAndPublisher(schedule, dateValue, saveFieldServiceMeeting, savePublicWitnessing);
			
			if (saveReception || saveHall || saveSoundVideo || saveVideoconference || saveMicrophones || saveStage)
				clearBrotherAssignments(schedule, dateValue, saveReception, saveHall, saveSoundVideo, saveVideoconference, saveMicrophones, saveStage);
			
			ErrorReporter.showMessage(this, 2131755141);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			schedule.close();
			reloadData();
		}
	}
	
	/**
	 * The default -9 weekend entry gets a fixed title string; other entries use their label.
	 */
	private String getWeekTitleForTab(DrawerItem option) {
		if (option.getId() == -9)
			return getString(2131755571);
		
		return option.getLabel();
	}
	
	/**
	 * The six flags map in order to card numbers 1 to 6 (reception, hall, sound/video,
	 * videoconference, microphones, stage, as the caller passes them). Each selected card gets its
	 * own update that nulls idBrother.
	 */
	private void clearBrotherAssignments(MeetingScheduleQueries schedule, DateValue dateValue, boolean deleteAttendants1, boolean deleteAttendants2, boolean deleteAttendants3, boolean deleteAttendants4, boolean deleteAttendants5, boolean deleteAttendants6) {
		try {
			if (deleteAttendants1) {
				ContentValues values = new ContentValues();
				values.putNull("idBrother");
				schedule.saveAttendantBrothers(dateValue, 1, 1, values);
			}
			if (deleteAttendants2) {
				ContentValues values = new ContentValues();
				values.putNull("idBrother");
				schedule.saveAttendantBrothers(dateValue, 1, 2, values);
			}
			if (deleteAttendants3) {
				ContentValues values = new ContentValues();
				values.putNull("idBrother");
				schedule.saveAttendantBrothers(dateValue, 1, 3, values);
			}
			if (deleteAttendants4) {
				ContentValues values = new ContentValues();
				values.putNull("idBrother");
				schedule.saveAttendantBrothers(dateValue, 1, 4, values);
			}
			if (deleteAttendants5) {
				ContentValues values = new ContentValues();
				values.putNull("idBrother");
				schedule.saveAttendantBrothers(dateValue, 1, 5, values);
			}
			if (deleteAttendants6) {
				ContentValues values = new ContentValues();
				values.putNull("idBrother");
				schedule.saveAttendantBrothers(dateValue, 1, 6, values);
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * This is the single private preferences file for everything persisted by this screen:
	 * profile-related drawer choices, sort, grouping and the last tab.
	 */
	private SharedPreferences getMeetingPreferences() {
		return getSharedPreferences("meeting", 0);
	}
	
	/**
	 * All chosen columns go into one ContentValues, so unselected columns are not part of the
	 * update and keep their values. The counselor and prayer flags each clear two columns. If
	 * every flag were false, an empty set would be sent, but the caller guards against that.
	 */
	private void clearMidweekFields(MeetingScheduleQueries schedule, DateValue dateValue, boolean deletePrayers, boolean deleteChairmanLAMM, boolean deleteTreasures, boolean deleteGems, boolean deleteCounselor, boolean deleteCongregationBS, boolean deleteReaderBS) {
		try {
			ContentValues values = new ContentValues();
			if (deleteChairmanLAMM)
				values.putNull("idChairmanLAMM");
			if (deleteCounselor) {
				values.putNull("idCounselor1");
				values.putNull("idCounselor2");
			}
			if (deleteCongregationBS)
				values.putNull("idCongregationBS");
			if (deleteReaderBS)
				values.putNull("idReaderBS");
			if (deleteTreasures)
				values.putNull("idTreasures");
			if (deletePrayers) {
				values.putNull("idPrayerO");
				values.putNull("idPrayerC");
			}
			if (deleteGems)
				values.putNull("idGems");
			
			schedule.saveMidweekAssignment(dateValue, 1, values);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * The hall and midweek ids are passed as -1, so Back restores only the tab and period, not
	 * drawer choices.
	 */
	private void openWeek(DateValue dateValue, int option) {
		selectWeekAndTab(dateValue, option, -1, -1);
	}
	
	/**
	 * The conductor and the publishers are stored through different update calls, so each gets its
	 * own value set.
	 */
	private void clearConductorAndPublisher(MeetingScheduleQueries schedule, DateValue dateValue, boolean deleteConductor, boolean deletePublisher) {
		try {
			if (deleteConductor) {
				ContentValues values = new ContentValues();
				values.putNull("idConductor");
				schedule.updateServiceAssignmentRecord(dateValue, 1, values);
			}
			if (deletePublisher) {
				ContentValues values = new ContentValues();
				values.putNull("idPublisher");
				schedule.updateServiceAssignmentPublishers(dateValue, 1, values);
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * This jumps to a tab option and a date while remembering where the user was. The current
	 * tab's date is copied before anything changes, because getWeekByTab returns the live object
	 * that may be overwritten below when both options share it.
	 */
	private void selectWeekAndTab(DateValue date, int option, int hallId, int midweekId) {
		int tabId = getCurrentTabId();
		
		// The changed flag makes the next Back press revert instead of leaving the activity. Only
		// one level is kept, so a second jump overwrites the first.
		pendingState.changed = true;
		pendingState.lastDate = getWeekByTab(tabId).copy();
		pendingState.option = tabId;
		pendingState.hallId = hallId;
		pendingState.midweekId = midweekId;
		
		// The date is copied at the option's granularity. -10 and weekly copy the whole date, 8,
		// 1, 2 and 3 copy year and month, and 4 copies the year only. The target field is modified
		// in place, so the period stored for that option changes with it.
		DateValue dateValue = getWeekByTab(option);
		dateValue.year = date.year;
		
		// tab is the index of the option in the list built by setupSortMenu: 6→0, 1→1, 8→2, 2→3,
		// 3→4, 4→5 and -10→6. For example, option 2 copies year and month into quarterDate and
		// selects index 3.
		int tab = 4;
		switch (option) {
			case -10:
				dateValue.month = date.month;
				dateValue.day = date.day;
				tab = 6;
				break;
			case 8:
				dateValue.month = date.month;
				tab = 2;
				break;
			case 1:
				dateValue.month = date.month;
				tab = 1;
				break;
			case 2:
				dateValue.month = date.month;
				tab = 3;
				break;
			case 3:
				dateValue.month = date.month;
				break;
			case 4:
				tab = 5;
				break;
			default:
				dateValue.month = date.month;
				dateValue.day = date.day;
				tab = 0;
		}
		
		// Selecting the tab that is already shown would change nothing, so only another tab is
		// selected; showWeek then refreshes the titles and pages.
		if (tabsHelper.getCurrentTab() != tab)
			tabsHelper.selectTabIndex(tab, true);
		showWeek(option);
	}
	
	/**
	 * Assignment type codes 10 and 5 are the same codes that addStudents fills. One update nulls
	 * idStudent for every listed type in the period.
	 */
	private void clearStudentAssignments(MeetingScheduleQueries schedule, DateValue dateValue, boolean deleteBibleReading, boolean deleteDiscussion) {
		try {
			ContentValues values = new ContentValues();
			values.putNull("idStudent");
			
			List<Integer> assignments = new ArrayList<>();
			if (deleteBibleReading)
				assignments.add(10);
			if (deleteDiscussion)
				assignments.add(5);
			
			schedule.updateAssignments(dateValue, 1, assignments, values);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * This shows the weekly option 6 at the given date, without restoring drawer choices on Back.
	 */
	private void openWeekInAttendantsTab(DateValue dateValue) {
		openWeek(dateValue, 6);
	}
	
	/**
	 * The first flag is the caller's weekend prayer flag and clears idPrayerC. The chairman and
	 * reader flags clear their own columns, all in one update.
	 */
	private void clearChairmanFields(MeetingScheduleQueries schedule, DateValue dateValue, boolean deletePrayerC, boolean deleteChairman, boolean deleteReader) {
		try {
			ContentValues values = new ContentValues();
			if (deleteChairman)
				values.putNull("idChairman");
			if (deleteReader)
				values.putNull("idReader");
			if (deletePrayerC)
				values.putNull("idPrayerC");
			
			schedule.updatePublicTalkAssignmentsForWeek(dateValue, 1, values);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * This returns true for any import intent, even one without a data URI, so onCreate then skips
	 * the startup prompts. importItems is replaced by a new list that CheckReadyToImport fills. An
	 * exception is reported and treated as no import.
	 */
	private boolean checkImportIntent() {
		try {
			if (ExportHelper.isImportIntent(getIntent())) {
				ExportHelper.ImportSource source = getImportSource();
				if (source != null)
					ImportPreferenceBase.CheckReadyToImport(this, importItems = new ArrayList<>(), source,
							ImportPreference.getItemsToImportBase(), ImportPreference.GetImportListenerBase(this), true);
				
				return true;
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		
		return false;
	}
	
	/**
	 * This returns the query's own result, or false when it throws. The query object is closed
	 * either way, and callers reload only on true.
	 */
	private boolean deleteItemById(long id) {
		MeetingScheduleQueries schedule = new MeetingScheduleQueries(this, false);
		try {
			schedule.useFixedRequestCode();
			
			return schedule.deleteAssignment(id);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
			return false;
		}
		finally {
			schedule.close();
		}
	}
	
	/**
	 * On recreation, a pending import list is restored only when "itemsDialogSize" is positive,
	 * and the method returns false. On a fresh start, an import intent is checked first and a
	 * local database restore second. True tells onCreate that one of them is handling the intent.
	 */
	private boolean restoreOrImport(Bundle icicle) {
		if (icicle != null) {
			int itemsCount = icicle.getInt("itemsDialogSize", 0);
			if (itemsCount > 0)
				ImportPreferenceBase.RestoreInstanceState(icicle, itemsCount, importItems = new ArrayList<>());
			
			return false;
		}
		
		return checkImportIntent() || LocalBDPreference.RestoringFile(this, getIntent());
	}
	
	/**
	 * This clears one hall of one week and returns false on failure, so the dialog reloads only
	 * after a real change.
	 */
	private boolean deleteWeekAssignment(DateValue dateValue, int hall) {
		MeetingScheduleQueries schedule = new MeetingScheduleQueries(this, false);
		try {
			schedule.useFixedRequestCode();
			
			return schedule.clearHall(dateValue, hall);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
			return false;
		}
		finally {
			schedule.close();
		}
	}
	
	/**
	 * This runs only without saved state. Each period gets a new object before initDates sets the
	 * starting values.
	 */
	private void initWeekPages() {
		weeklyDate = new DateValue();
		monthDate = new DateValue();
		bimonthlyDate = new DateValue();
		quarterDate = new DateValue();
		biannualDate = new DateValue();
		yearDate = new DateValue();
		
		CommonUtils.initDates(weeklyDate, monthDate, bimonthlyDate, quarterDate, biannualDate, yearDate);
	}
	
	/**
	 * The hall number picks the confirm message: 1, 2, or anything else. The date and hall come
	 * from contextBundle, so this must follow a context menu on a hall row.
	 */
	private void showHallDialog() {
		final DateValue dateValue = new DateValue(contextBundle, "Week");
		final int hall = contextBundle.getInt("Hall");
		
		AppHelper.showConfirmDialog(this,
				StringUtils.formatString(this, hall != 1 ? hall != 2 ? 2131755650 : 2131755654 : 2131755652, dateValue.toDisplayString(this)),
				2131755626,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (deleteWeekAssignment(dateValue, hall))
							reloadData();
					}
				});
	}
	
	/**
	 * Only ids -2 and -3 count. -4, the entry HallClickHandler switches to, reports false, so rows
	 * are then handled per hall.
	 */
	private boolean isMidweekTabSelected() {
		int id = midweekItem.getId();
		
		return id == -3 || id == -2;
	}
	
	/**
	 * Deletion uses the "_id" of the given bundle, and the list reloads only when the delete
	 * reports success.
	 */
	private void confirmDeleteDialog(final Bundle bundle) {
		AppHelper.showMessageDialog(this, getString(2131755417),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deleteItemById(bundle.getLong("_id")))
						reloadData();
				}
			});
	}
	
	/**
	 * The bar is created in code and placed in the viewBotton frame. The ids given to addItem are
	 * the ones switched in the listener and in updateBottomBarVisibility. This must run after
	 * pagerAdapter exists, because its last step reads the current tab type.
	 */
	private void setupBottomBar() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.navigation_drawer);
		
		bottomBar = new BottomBar(this, null);
		
		FrameLayout frame = (FrameLayout) findViewById(R.id.viewBotton);
		frame.addView(bottomBar);
		frame.setVisibility(View.VISIBLE);
		
		if (bottomBar != null) {
			bottomBar.setOnMenuItemSelectedListener(new BottomBar.OnMenuItemSelectedListener() {
				
				@Override
				public void onMenuItemSelected(BottomBarItem item) {
					switch (item.getId()) {
						case 29:
							openArrangementList();
							break;
						case 31:
							openLocationList();
							break;
						case 50:
							openSpecialEventsList();
							break;
						case 100:
							drawerLayout.openDrawer(drawerView);
							break;
						case 9:
							openInvitationList();
							break;
						case 10:
							openSpeakerList();
							break;
						case 11:
							openPublicTalkList();
							break;
						case 19:
							openSchedule();
							break;
						case 20:
							openStudentList();
							break;
						case 21:
							openS89List();
							break;
						case 22:
							handleExportOrShareMenu(R.id.menu_export_S140);
							break;
						default:
							break;
					}
				}
			});
			
			// In two-pane mode, separators bracket the items. Otherwise, item 100, which opens the
			// drawer, is added only when the bottom-navigation resource flag is set.
			boolean twoPanes = getResources().getBoolean(R.bool.com_useDrawerTwoPanes);
			if (twoPanes)
				bottomBar.addSeparator();
			else if (getResources().getBoolean(R.bool.loc_useBottomNavigationDrawner))
				bottomBar.addItem(100, 2131755708, R.drawable.ic_menu);
			
			bottomBar.addItem(19, 2131755738, R.drawable.ic_calendar_edit);
			bottomBar.addItem(9, 2131755666, R.drawable.ic_email_plus_outline);
			bottomBar.addItem(29, 2131755411, R.drawable.ic_calendar_clock);
			bottomBar.addItem(20, 2131755611, R.drawable.ic_library);
			bottomBar.addItem(10, 2131755557, R.drawable.ic_account_tie);
			bottomBar.addItem(11, 2131755542, R.drawable.ic_file_document_outline);
			bottomBar.addItem(21, 2131755510, R.drawable.ic_file_document_box_outline);
			bottomBar.addItem(22, 2131755507, R.drawable.ic_file_document_box_outline);
			bottomBar.addItem(31, 2131755696, R.drawable.ic_home_city_outline);
			bottomBar.addItem(50, 2131755561, R.drawable.ic_calendar_multiselect);
			
			if (twoPanes)
				bottomBar.addSeparator();
			
			bottomBar.setBackgroundColorId(R.color.com_bottom);
			
			updateBottomBarVisibility(pagerAdapter.getCurrentTabType());
		}
	}
	
	/**
	 * This returns null when there is no intent or the intent has no data URI. checkImportIntent
	 * then skips the readiness check.
	 */
	private ExportHelper.ImportSource getImportSource() {
		Intent intent = getIntent();
		if (intent != null && intent.getData() != null)
			return new ExportHelper.ImportSource(intent.getData());
		
		return null;
	}
	
	/**
	 * Option -10 has a fixed string. Every other option gets a period title computed from the date
	 * and option by CommonUtils.
	 */
	private CharSequence getWeekSubtitle(DateValue dateValue, int option) {
		if (option != -10)
			return CommonUtils.getPeriodTitle(this, dateValue, option);
		
		return getString(2131755168);
	}
	
	/**
	 * Request code 0 makes onActivityResult reload every page and reset list positions on return,
	 * whatever the result.
	 */
	private void openInvitationList() {
		Intent intent = new Intent(this, InvitationListActivity.class);
		intent.putExtra("Option", getCurrentTabId());
		getCurrentWeekItem().putExtras(intent);
		intent.putExtra("ForMultiSelection", true);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Each of options 2, 3, 8, 1, 4 and 6 maps to its own string. Any other option, such as -10,
	 * falls through to the last one. The date argument is not read here.
	 */
	private CharSequence getWeekTitle(DateValue dateValue, int option) {
		return getString(option != 2 ? option != 3 ? option != 8 ? option != 1 ? option != 4 ? option != 6 ? 2131755754 : 2131755300 : 2131755301 : 2131755298 : 2131755297 : 2131755296 : 2131755299);
	}
	
	/**
	 * Request code 535 refreshes only the field-service page on RESULT_OK.
	 */
	private void openLocationList() {
		startActivityForResult(new Intent(this, LocationListActivity.class), 535);
	}
	
	/**
	 * The menu item's check state is the source of truth. It is flipped, mirrored into groupBy and
	 * persisted, and the adapter then reloads the field-service list with its position reset.
	 */
	private void toggleGroupBy(MenuItem item) {
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();
		
		SharedPreferences.Editor editor = getMeetingPreferences().edit();
		editor.putBoolean("GroupBy", groupBy);
		editor.apply();
		
		pagerAdapter.setGroupBy(groupBy);
	}
	
	/**
	 * Person entries are added with negated ids, so negating restores the record id. Group -n
	 * carries a talk number, group 2 marks the special-event entries, order 1 marks weekend
	 * speaker entries, and everything else opens student detail. In those last two cases, the
	 * group is the favourite value passed through.
	 */
	private void handleContextMenuItem(MenuItem item) {
		int groupId = item.getGroupId();
		
		if (groupId < 0) {
			// public talks are added with the negative talk number as group
			MeetingNavigator.startPublicTalkDetailActivity(this, -item.getItemId(), -groupId, getMenuItemTitle(item), 525);
		}
		else if (groupId == 2) {
			openSpecialEvent(-item.getItemId());
		}
		else if (item.getOrder() == 1) {
			MeetingNavigator.startSpeakerDetail(this, -item.getItemId(), item.getTitle().toString(), item.getGroupId(), 510);
		}
		else {
			MeetingNavigator.startStudentDetailActivity(this, -item.getItemId(), item.getTitle().toString(), item.getGroupId(), 510);
		}
	}
	
	/**
	 * A row opens its special event only when it has one and its week type is a meeting type.
	 * Otherwise the saved midweek bundle is loaded by "_id"; when none exists, a bundle with just
	 * the date is used, so the detail opens for a new record.
	 */
	private void openSpecialEventOrAssignment(Bundle bundle) {
		long specialId = bundle.getLong("idSpecialEvent");
		
		if (specialId != 0L && MeetingScheduleQueries.isMeetingWeekType(bundle.getInt("WeekType"))) {
			openSpecialEvent(specialId);
		}
		else {
			Bundle weekBundle = MeetingNavigator.loadMidweekAssignmentsBundle(bundle.getLong("_id"), this);
			if (weekBundle == null) {
				weekBundle = new Bundle();
				new DateValue(bundle).saveToBundle(weekBundle);
			}
			
			MeetingNavigator.startMidweekAssignmentDetail(this, weekBundle, 510);
		}
	}
	
	/**
	 * The four flags map in order to the entries of array_profile. The OK button is disabled while
	 * no entry is checked, so at least one page always remains. Settings are saved and the
	 * activity restarted only when a flag actually changed, because pages and drawer sections are
	 * built from these flags only at start.
	 */
	private void showProfileDialog() {
		boolean[] selection = new boolean[4];
		selection[0] = settings.cbeEnabled;
		selection[1] = settings.ptcEnabled;
		selection[2] = settings.lmmoEnabled;
		selection[3] = settings.soEnabled;
		
		new AlertDialog.Builder(this)
			.setIcon(AppHelper.getIconDrawable(this, R.drawable.ic_account_cog))
			.setTitle(2131755733)
			.setMultiChoiceItems(R.array.array_profile, selection, new DialogInterface.OnMultiChoiceClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					AlertDialog checkOptions = (AlertDialog) dialog;
					checkOptions.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checkOptions.getListView().getCheckedItemCount() > 0);
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView listView = ((AlertDialog) dialog).getListView();
					boolean changed = false;
					
					if (settings.cbeEnabled != listView.isItemChecked(0)) {
						settings.cbeEnabled = listView.isItemChecked(0);
						changed = true;
					}
					
					if (settings.ptcEnabled != listView.isItemChecked(1)) {
						settings.ptcEnabled = listView.isItemChecked(1);
						changed = true;
					}
					
					if (settings.lmmoEnabled != listView.isItemChecked(2)) {
						settings.lmmoEnabled = listView.isItemChecked(2);
						changed = true;
					}
					
					if (settings.soEnabled != listView.isItemChecked(3)) {
						settings.soEnabled = listView.isItemChecked(3);
						changed = true;
					}
					
					if (changed) {
						settings.saveToPreferences(MainActivity.this);
						restartActivity();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(false)
			.show();
	}
	
	/**
	 * The current option's period object is advanced in place and every page is reloaded with its
	 * position reset.
	 */
	private void goToNextWeek() {
		int id = getCurrentTabId();
		CommonUtils.nextPeriod(getCurrentWeekItem(), id);
		showWeek(id);
	}
	
	private void openPublicTalkList() {
		startActivityForResult(new Intent(this, PublicTalkListActivity.class), 525);
	}
	
	/**
	 * This mirrors goToNextWeek, stepping the same shared period object backwards.
	 */
	private void goToPreviousWeek() {
		int id = getCurrentTabId();
		CommonUtils.previousPeriod(getCurrentWeekItem(), id);
		showWeek(id);
	}
	
	/**
	 * Besides the period, this passes the sort flag and the hall selection. Request code 0 reloads
	 * every page on return.
	 */
	private void openS89List() {
		Intent intent = new Intent(this, S89ListActivity.class);
		intent.putExtra("Option", getCurrentTabId());
		getCurrentWeekItem().putExtras(intent);
		intent.putExtra(MeetingNavigator.sortAscKey, sortAscending);
		hallItem.putExtras(intent);
		intent.putExtra("ForMultiSelection", true);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * The dialog works on a copy of monthDate, so stepping months here never moves the main month
	 * tab. Each group has a master box and item boxes. A group is hidden when its profile page is
	 * off, and its boxes are then never set by this code.
	 */
	private void showAutoAssignDialog() {
		View dialogView = AppHelper.inflateLayout(this, R.layout.assignment_auto_dialog);
		final DateValue dateValue = monthDate.copy();
		
		final TextView txtMonth = (TextView) dialogView.findViewById(R.id.txtMonth);
		final TextView txtYear = (TextView) dialogView.findViewById(R.id.txtYear);
		
		final AppHelper.RatingFlowListener updateLabels = new AppHelper.RatingFlowListener() {
			@Override
			public void refresh() {
				txtMonth.setText(CommonUtils.getMonthName(MainActivity.this, dateValue.month));
				txtYear.setText(String.valueOf(dateValue.year));
			}
		};
		updateLabels.refresh();
		
		Button btnPrevMonth = (Button) dialogView.findViewById(R.id.btnMonthPrevious);
		Button btnNextMonth = (Button) dialogView.findViewById(R.id.btnMonthNext);
		
		btnPrevMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateValue.addMonths(-1);
				updateLabels.refresh();
			}
		});
		
		btnNextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateValue.addMonths(1);
				updateLabels.refresh();
			}
		});
		
		final CheckBox chkPrayersMW = (CheckBox) dialogView.findViewById(R.id.chkPrayersMW);
		final CheckBox chkChairmanLAMM = (CheckBox) dialogView.findViewById(R.id.chkChairmanLAMM);
		final CheckBox chkTreasures = (CheckBox) dialogView.findViewById(R.id.chkTreasures);
		final CheckBox chkGems = (CheckBox) dialogView.findViewById(R.id.chkGems);
		final CheckBox chkBibleReading = (CheckBox) dialogView.findViewById(R.id.chkBibleReading);
		final CheckBox chkDiscussion = (CheckBox) dialogView.findViewById(R.id.chkDiscussion);
		final CheckBox chkCounselor = (CheckBox) dialogView.findViewById(R.id.chkCounselor);
		final CheckBox chkCongregationBS = (CheckBox) dialogView.findViewById(R.id.chkCongregationBS);
		final CheckBox chkReaderBS = (CheckBox) dialogView.findViewById(R.id.chkReaderBS);
		final CheckBox chkStudentAssignments = (CheckBox) dialogView.findViewById(R.id.chkStudentAssignments);
		final CheckBox chkLiving = (CheckBox) dialogView.findViewById(R.id.chkLiving);
		// The master box's clickable flag works as a re-entrancy guard. When an item listener
		// changes the master, it first makes it unclickable, so the master's own listener skips
		// re-applying the state to every item. It then makes it clickable again.
		final CheckBox chkMW = (CheckBox) dialogView.findViewById(R.id.chkMeetingMidweek);
		
		if (!settings.lmmoEnabled) {
			dialogView.findViewById(R.id.viewMeetingMidweek).setVisibility(View.GONE);
		}
		else {
			CompoundButton.OnCheckedChangeListener cbMwListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (chkMW.isClickable()) {
						chkPrayersMW.setChecked(isChecked);
						chkChairmanLAMM.setChecked(isChecked);
						chkTreasures.setChecked(isChecked);
						chkGems.setChecked(isChecked);
						chkBibleReading.setChecked(isChecked);
						chkDiscussion.setChecked(isChecked);
						chkCounselor.setChecked(isChecked);
						chkCongregationBS.setChecked(isChecked);
						chkReaderBS.setChecked(isChecked);
					}
				}
			};
			
			chkMW.setOnCheckedChangeListener(cbMwListener);
			
			// Trace: unchecking Gems makes the master unclickable and unchecked without touching
			// the other items, then clickable again. Checking an item while others are still off
			// returns early and leaves the master as it is. Checking the last missing item turns
			// the master on silently.
			CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						chkMW.setClickable(false);
						chkMW.setChecked(false);
					} else {
						boolean allChecked =
							chkPrayersMW.isChecked() &&
							chkChairmanLAMM.isChecked() &&
							chkTreasures.isChecked() &&
							chkGems.isChecked() &&
							chkBibleReading.isChecked() &&
							chkDiscussion.isChecked() &&
							chkCounselor.isChecked() &&
							chkCongregationBS.isChecked() &&
							chkReaderBS.isChecked();
						
						if (allChecked) {
							chkMW.setClickable(false);
							chkMW.setChecked(true);
						} else {
							return;
						}
					}
					
					chkMW.setClickable(true);
				}
			};
			
			chkPrayersMW.setOnCheckedChangeListener(cbListener);
			chkChairmanLAMM.setOnCheckedChangeListener(cbListener);
			chkTreasures.setOnCheckedChangeListener(cbListener);
			chkGems.setOnCheckedChangeListener(cbListener);
			chkBibleReading.setOnCheckedChangeListener(cbListener);
			chkDiscussion.setOnCheckedChangeListener(cbListener);
			chkCounselor.setOnCheckedChangeListener(cbListener);
			chkCongregationBS.setOnCheckedChangeListener(cbListener);
			chkReaderBS.setOnCheckedChangeListener(cbListener);
			
			// These two boxes can never stay checked: a check is undone at once and a message
			// dialog explains why. They are not passed to the apply or reset listeners.
			CompoundButton.OnCheckedChangeListener cbLiv = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						buttonView.setChecked(false);
						new AlertDialog.Builder(MainActivity.this)
							.setIcon(AppHelper.getDefaultIcon(MainActivity.this))
							.setTitle(buttonView.getText())
							.setMessage(2131755414)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					}
				}
			};
			
			chkStudentAssignments.setOnCheckedChangeListener(cbLiv);
			chkLiving.setOnCheckedChangeListener(cbLiv);
			
			// Checking the master last cascades through its listener, so every midweek item starts
			// checked.
			chkMW.setChecked(true);
		}
		
		final CheckBox chkPrayersWE = (CheckBox) dialogView.findViewById(R.id.chkPrayersWE);
		final CheckBox chkChairmanPM = (CheckBox) dialogView.findViewById(R.id.chkChairmanPM);
		final CheckBox chkReaderW = (CheckBox) dialogView.findViewById(R.id.chkReaderW);
		final CheckBox chkWE = (CheckBox) dialogView.findViewById(R.id.chkMeetingWeekend);
		
		if (!settings.cbeEnabled && !settings.ptcEnabled) {
			dialogView.findViewById(R.id.viewMeetingWeekend).setVisibility(View.GONE);
		}
		else {
			// Without that flag, the prayer and reader boxes are hidden. The master then sets them
			// only when the flag is on, and treats them as satisfied when testing whether all
			// boxes are checked.
			if (!settings.cbeEnabled) {
				chkPrayersWE.setVisibility(View.GONE);
				chkReaderW.setVisibility(View.GONE);
			}
			
			CompoundButton.OnCheckedChangeListener cbWeListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (chkWE.isClickable()) {
						chkPrayersWE.setChecked(isChecked && settings.cbeEnabled);
						chkChairmanPM.setChecked(isChecked);
						chkReaderW.setChecked(isChecked && settings.cbeEnabled);
					}
				}
			};
			
			chkWE.setOnCheckedChangeListener(cbWeListener);
			
			CompoundButton.OnCheckedChangeListener cbWeItemListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						chkWE.setClickable(false);
						chkWE.setChecked(false);
					} else {
						boolean allChecked =
							(chkPrayersWE.isChecked() || !settings.cbeEnabled) &&
							chkChairmanPM.isChecked() &&
							(chkReaderW.isChecked() || !settings.cbeEnabled);
						
						if (allChecked) {
							chkWE.setClickable(false);
							chkWE.setChecked(true);
						} else {
							return;
						}
					}
					chkWE.setClickable(true);
				}
			};
			
			chkPrayersWE.setOnCheckedChangeListener(cbWeItemListener);
			chkChairmanPM.setOnCheckedChangeListener(cbWeItemListener);
			chkReaderW.setOnCheckedChangeListener(cbWeItemListener);
			
			chkWE.setChecked(true);
		}
		
		final CheckBox chkFieldServiceMeeting = (CheckBox) dialogView.findViewById(R.id.chkFieldServiceMeeting);
		final CheckBox chkPublicWitnessing = (CheckBox) dialogView.findViewById(R.id.chkPublicWitnessing);
		final CheckBox chkService = (CheckBox) dialogView.findViewById(R.id.chkService);
		
		// The field-service group uses the same master/item pattern with two items.
		if (!settings.soEnabled) {
			dialogView.findViewById(R.id.viewService).setVisibility(View.GONE);
		}
		else {
			chkService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (chkService.isClickable()) {
						chkFieldServiceMeeting.setChecked(isChecked);
						chkPublicWitnessing.setChecked(isChecked);
					}
				}
			});
			
			CompoundButton.OnCheckedChangeListener cbSoListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						chkService.setClickable(false);
						chkService.setChecked(false);
					} else {
						boolean allChecked =
							chkFieldServiceMeeting.isChecked() &&
							chkPublicWitnessing.isChecked();
						
						if (allChecked) {
							chkService.setClickable(false);
							chkService.setChecked(true);
						} else {
							return;
						}
					}
					chkService.setClickable(true);
				}
			};
			
			chkFieldServiceMeeting.setOnCheckedChangeListener(cbSoListener);
			chkPublicWitnessing.setOnCheckedChangeListener(cbSoListener);
			
			chkService.setChecked(true);
		}
		
		final CheckBox chkAttendantReception = (CheckBox) dialogView.findViewById(R.id.chkAttendantReception);
		final CheckBox chkAttendantHall = (CheckBox) dialogView.findViewById(R.id.chkAttendantHall);
		final CheckBox chkAttendantSoundVideo = (CheckBox) dialogView.findViewById(R.id.chkAttendantSoundVideo);
		final CheckBox chkAttendantVideoconference = (CheckBox) dialogView.findViewById(R.id.chkAttendantVideoconference);
		final CheckBox chkAttendantMicrophones = (CheckBox) dialogView.findViewById(R.id.chkAttendantMicrophones);
		final CheckBox chkAttendantStage = (CheckBox) dialogView.findViewById(R.id.chkAttendantStage);
		final CheckBox chkAttendants = (CheckBox) dialogView.findViewById(R.id.chkAttendants);
		
		// The attendants group depends on the same flag as the attendants page and uses the
		// master/item pattern over six cards.
		if (!settings.cbeEnabled) {
			dialogView.findViewById(R.id.viewAttendants).setVisibility(View.GONE);
		} else {
			CompoundButton.OnCheckedChangeListener convListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (chkAttendants.isClickable()) {
						chkAttendantReception.setChecked(isChecked);
						chkAttendantHall.setChecked(isChecked);
						chkAttendantSoundVideo.setChecked(isChecked);
						chkAttendantVideoconference.setChecked(isChecked);
						chkAttendantMicrophones.setChecked(isChecked);
						chkAttendantStage.setChecked(isChecked);
					}
				}
			};
			
			chkAttendants.setOnCheckedChangeListener(convListener);
			
			CompoundButton.OnCheckedChangeListener cbl = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						chkAttendants.setClickable(false);
						chkAttendants.setChecked(false);
					} else {
						boolean allChecked =
							chkAttendantReception.isChecked() &&
							chkAttendantHall.isChecked() &&
							chkAttendantSoundVideo.isChecked() &&
							chkAttendantVideoconference.isChecked() &&
							chkAttendantMicrophones.isChecked() &&
							chkAttendantStage.isChecked();
						
						if (allChecked) {
							chkAttendants.setClickable(false);
							chkAttendants.setChecked(true);
						} else {
							return;
						}
					}
					chkAttendants.setClickable(true);
				}
			};
			
			chkAttendantReception.setOnCheckedChangeListener(cbl);
			chkAttendantHall.setOnCheckedChangeListener(cbl);
			chkAttendantSoundVideo.setOnCheckedChangeListener(cbl);
			chkAttendantVideoconference.setOnCheckedChangeListener(cbl);
			chkAttendantMicrophones.setOnCheckedChangeListener(cbl);
			chkAttendantStage.setOnCheckedChangeListener(cbl);
			
			chkAttendants.setChecked(true);
		}
		
		AlertDialog choiceDialog = new AlertDialog.Builder(this)
			.setIcon(AppHelper.getIconDrawable(this, R.drawable.ic_checkbox_marked_circle_plus_outline))
			.setTitle(2131755412)
			.setView(dialogView)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(android.R.string.cancel, null)
			.setNeutralButton(2131755174, null)
			.create();
		
		// Dialog buttons exist only after show(). Replacing their click listeners afterwards also
		// stops the dialog from closing by itself, so the listener objects, which receive the
		// dialog, decide when it closes.
		choiceDialog.show();
		
		choiceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ApplyOptionsClickListener(this, dateValue,
			chkPrayersMW,
			chkChairmanLAMM,
			chkTreasures,
			chkGems,
			chkCounselor,
			chkCongregationBS,
			chkReaderBS,
			chkBibleReading,
			chkDiscussion,
			chkPrayersWE,
			chkChairmanPM,
			chkReaderW,
			chkFieldServiceMeeting,
			chkPublicWitnessing,
			chkAttendantReception,
			chkAttendantHall,
			chkAttendantSoundVideo,
			chkAttendantVideoconference,
			chkAttendantMicrophones,
			chkAttendantStage,
			choiceDialog));
		
		choiceDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ResetOptionsClickListener(this, dateValue,
			chkPrayersMW,
			chkChairmanLAMM,
			chkTreasures,
			chkGems,
			chkCounselor,
			chkCongregationBS,
			chkReaderBS,
			chkBibleReading,
			chkDiscussion,
			chkPrayersWE,
			chkChairmanPM,
			chkReaderW,
			chkFieldServiceMeeting,
			chkPublicWitnessing,
			chkAttendantReception,
			chkAttendantHall,
			chkAttendantSoundVideo,
			chkAttendantVideoconference,
			chkAttendantMicrophones,
			chkAttendantStage,
			choiceDialog));
	}
	
	/**
	 * Request code 515 refreshes only the midweek page and the drawer on RESULT_OK.
	 */
	private void openSchedule() {
		Intent intent = new Intent(this, ScheduleActivity.class);
		getCurrentWeekItem().putExtras(intent);
		startActivityForResult(intent, 515);
	}
	
	/**
	 * This dispatches on the remembered lastMenuId, either at once or after a permission result.
	 * 16 is the print entry of the hall context menu. The default case sends the assignment at
	 * lastPosition, which only a context menu sets.
	 */
	private void handleExportOrShare() {
		switch (lastMenuId) {
			case 16:
				printWeek();
				break;
			case R.id.menu_export_S140:
				pagerAdapter.exportS140(ExportHelper.ExportCallback.Export);
				break;
			case R.id.menu_export_import:
				pagerAdapter.exportImport(ExportHelper.ExportCallback.Export);
				break;
			case R.id.menu_export_schedule:
				pagerAdapter.exportSchedule(ExportHelper.ExportCallback.Export);
				break;
			case R.id.menu_export_week:
				pagerAdapter.exportWeek(ExportHelper.ExportCallback.Export);
				break;
			case R.id.menu_share_S140:
				pagerAdapter.exportS140(ExportHelper.ExportCallback.Share);
				break;
			case R.id.menu_share_import:
				pagerAdapter.exportImport(ExportHelper.ExportCallback.Share);
				break;
			case R.id.menu_share_schedule:
				pagerAdapter.exportSchedule(ExportHelper.ExportCallback.Share);
				break;
			case R.id.menu_share_week:
				pagerAdapter.exportWeek(ExportHelper.ExportCallback.Share);
				break;
			default:
				AssignmentDetailSave.sendAssignment(this, pagerAdapter.getBundle(lastPosition));
		}
	}
	
	private void openSpeakerList() {
		startActivityForResult(new Intent(this, SpeakerListActivity.class), 510);
	}
	
	/**
	 * The id is stored first so that the deferred run in onRequestPermissionsResult knows which
	 * action was asked for. It runs at once unless checkPermission reports that it has just asked.
	 */
	private void handleExportOrShareMenu(int menuId) {
		lastMenuId = menuId;
		
		if (ExportHelper.checkPermission(this) != ExportHelper.PromptState.Asked)
			handleExportOrShare();
	}
	
	private void openSpecialEventsList() {
		startActivityForResult(new Intent(this, SpecialEventsListActivity.class), 510);
	}
	
	/**
	 * The hall name and date come from the hall row's contextBundle, and the title reuses the date
	 * display string.
	 */
	private void printWeek() {
		DateValue dateValue = new DateValue(contextBundle, "Week");
		int hall = contextBundle.getInt("Hall");
		
		AssignmentDetailSave.exportHallList(this, contextBundle, StringUtils.formatString(this, 2131755510, dateValue.toDisplayString(this)), MidweekFragment.getHallName(this, hall));
	}
	
	/**
	 * The IdTab extra depends on context: the weekend tab sends 1, the field-service tab sends 2,
	 * and the midweek tab sends 2 only in mode -3. Other cases send nothing.
	 */
	private void openStudentList() {
		Intent intent = new Intent(this, StudentListActivity.class);
		
		int tabType = pagerAdapter.getCurrentTabType();
		if (tabType != 0) {
			if (tabType == 2)
				intent.putExtra("IdTab", 1);
			else if (tabType == 3)
				intent.putExtra("IdTab", 2);
		}
		else if (midweekItem.getId() == -3)
			intent.putExtra("IdTab", 2);
		
		startActivityForResult(intent, 0);
	}
	
	/**
	 * This reloads every page without resetting list positions, then rebuilds the drawer through
	 * the loader.
	 */
	public void reloadData() {
		reloadAndRefresh(false);
	}
	
	private void openArrangementList() {
		startActivityForResult(new Intent(this, ArrangementListActivity.class), 535);
	}
	
	/**
	 * reloadAll(true) scrolls each list back to its start. The loader restart refreshes the
	 * drawer's person sections.
	 */
	private void reloadAndRefresh(boolean updatePagerPositions) {
		pagerAdapter.reloadAll(updatePagerPositions);
		reloadLoader();
	}
	
	/**
	 * A profile with no page enabled, as on first run, is switched to all four pages and saved
	 * before the choice dialog opens, so the screen can be built even if the user keeps the
	 * defaults.
	 */
	private void loadProfile(SharedPreferences prefs) {
		settings = new MeetingNavigator.ProfileFlags(prefs, false);
		
		if (!settings.anyEnabled()) {
			settings.cbeEnabled = true;
			settings.ptcEnabled = true;
			settings.lmmoEnabled = true;
			settings.soEnabled = true;
			
			settings.saveToPreferences(this);
			
			showProfileDialog();
		}
	}
	
	private void refreshFieldServicePage() {
		pagerAdapter.refreshFieldService();
	}
	
	/**
	 * The same intent is reused, so any import or restore data it carries is seen again by the new
	 * instance.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	private void showWeek(int option) {
		updateWeekView(option, true);
	}
	
	/**
	 * Successful completion calls onSuccess, which reloads the drawer.
	 */
	private void startSync() {
		new DriveBackupManager(this, this).restore();
	}
	
	/**
	 * With showRegardlessOfTab, existing fragments switch period and all lists reload with reset
	 * positions. Otherwise setPeriod only updates fragments that exist and marks the others
	 * pending. The title bar is updated in both cases.
	 */
	private void updateWeekView(int option, boolean showRegardlessOfTab) {
		DateValue dateValue = getWeekByTab(option);
		tabsHelper.setSubtitle(getWeekTitle(dateValue, option));
		tabsHelper.setTitle(getWeekSubtitle(dateValue, option));
		
		if (showRegardlessOfTab) {
			pagerAdapter.changePeriod(option, dateValue);
			pagerAdapter.reloadAll(true);
		}
		else
			pagerAdapter.setPeriod(option, dateValue);
	}
	
	/**
	 * Saved on Back, home and state save. onCreate uses it only when more than one page exists and
	 * the value is still below the page count.
	 */
	private void saveLastTab() {
		try {
			getMeetingPreferences().edit().putInt("LastTab", pagerAdapter.getCurrentPosition()).apply();
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * After a midweek detail returns OK, the drawer is also reloaded, because its person sections
	 * may have changed.
	 */
	private void refreshMidweekPage() {
		pagerAdapter.refreshMidweek();
		reloadLoader();
	}
	
	/**
	 * The order of this list defines the tab indexes used by selectWeekAndTab, from 6 at index 0
	 * to -10 at index 6. Changing it changes which period each index shows.
	 */
	private void setupSortMenu(int option) {
		List<AppHelper.GroupFilter> options = new ArrayList<>();
		
		options.add(new AppHelper.GroupFilter(6L, getString(2131755300)));
		options.add(new AppHelper.GroupFilter(1L, getString(2131755298)));
		options.add(new AppHelper.GroupFilter(8L, getString(2131755297), true));
		options.add(new AppHelper.GroupFilter(2L, getString(2131755299)));
		options.add(new AppHelper.GroupFilter(3L, getString(2131755296)));
		options.add(new AppHelper.GroupFilter(4L, getString(2131755301)));
		options.add(new AppHelper.GroupFilter(-10L, getString(2131755168), true));
		
		DateValue dateValue = getWeekByTab(option);
		tabsHelper.setOptions(getWeekTitle(dateValue, option), getWeekSubtitle(dateValue, option), options);
	}
	
	/**
	 * Restarting loader 0 runs PersonLoader again, and onLoadFinished rebuilds the drawer from the
	 * result.
	 */
	private void reloadLoader() {
		restartLoader(0, null, loaderCallbacks);
	}
	
	/**
	 * Each pass inserts one empty row (brother 0) for the card. A count of zero or less inserts
	 * nothing.
	 */
	private void insertAttendantRows(MeetingScheduleQueries schedule, long attendantId, int inserts, int idCard) {
		for (int i = 1; i <= inserts; i++) {
			schedule.insertAttendantBrother(attendantId, idCard, 0L);
		}
	}
	
	/**
	 * A choice equal to the stored one returns false, so callers skip reloading and retitling.
	 * Otherwise it is stored, persisted under "Attendants" and handed to the adapter.
	 */
	private boolean setAttendantsSetting(DrawerItem option) {
		DrawerItem selectedOption = attendantsItem;
		
		if (selectedOption != null && selectedOption.getId() == option.getId())
			return false;
		
		attendantsItem = option;
		
		SharedPreferences prefs = getMeetingPreferences();
		attendantsItem.saveTo(prefs, "Attendants");
		pagerAdapter.setFieldServiceItem(attendantsItem);
		
		return true;
	}
	
	/**
	 * The drawer is reloaded too, so name changes from the weekend detail appear in the person
	 * sections.
	 */
	private void refreshWeekendPage() {
		pagerAdapter.refreshWeekend();
		reloadLoader();
	}
	
	/**
	 * Role entries use order 2, so handleContextMenuItem sends them to student detail unless their
	 * favourite group is negative or 2.
	 */
	private static void buildMenuFromBundle(ContextMenu menu, Bundle bundle, String idKey, String titleKey, String favoriteKey) {
		addMenuFromBundle(menu, bundle, idKey, titleKey, favoriteKey, 2);
	}
	
	/**
	 * The weekend tab shows the button only for weekend entry -11, and the field-service tab
	 * always shows it. INVISIBLE, unlike GONE, keeps the button's layout space.
	 */
	private void updateFabVisibility(int tabType) {
		if (tabType != 1 ? tabType == 2 : weekendItem.getId() == -11)
			fab.setVisibility(View.VISIBLE);
		else
			fab.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * refresh is false while the drawer is being rebuilt, because onLoadFinished then refreshes
	 * each touched page once.
	 */
	private void selectAttendants(DrawerItem option, boolean refresh) {
		if (option != null && setAttendantsSetting(option)) {
			if (refresh)
				pagerAdapter.reloadAttendants(true);
			pagerAdapter.setTabTitle(getAttendantsTitle(option), 3);
		}
	}
	
	/**
	 * The stored id is negated to form the menu id; a missing key gives 0 and adds nothing. An id
	 * already in the menu is skipped, so a person holding two roles in one week appears once. The
	 * favourite value becomes the group id.
	 */
	private static void addMenuFromBundle(ContextMenu menu, Bundle bundle, String idKey, String titleKey, String favoriteKey, int order) {
		long id = -bundle.getLong(idKey);
		
		if (id != 0L) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getItemId() == id)
					return;
			}
			
			menu.add(bundle.getInt(favoriteKey), (int) id, order, bundle.getString(titleKey));
		}
	}
	
	/**
	 * This returns false when the choice is unchanged. Otherwise it stores, persists under
	 * "FieldService" and updates the field-service fragment's view options.
	 */
	private boolean setFieldServiceSetting(DrawerItem option) {
		DrawerItem selectedOption = fieldServiceItem;
		
		if (selectedOption != null && selectedOption.getId() == option.getId())
			return false;
		
		fieldServiceItem = option;
		
		SharedPreferences prefs = getMeetingPreferences();
		fieldServiceItem.saveTo(prefs, "FieldService");
		pagerAdapter.setFieldServiceItem(fieldServiceItem);
		
		return true;
	}
	
	/**
	 * The title is set on tab index 2 only when the choice really changed.
	 */
	private void selectFieldService(DrawerItem option, boolean refresh) {
		if (option != null && setFieldServiceSetting(option)) {
			if (refresh)
				pagerAdapter.reloadFieldService(true);
			pagerAdapter.setTabTitle(getFieldServiceTitle(option), 2);
		}
	}
	
	/**
	 * Tab types 0 to 2 start the matching new-assignment screen. Type 3 does nothing.
	 */
	private void onFabClick() {
		int tabType = pagerAdapter.getCurrentTabType();
		switch (tabType) {
			case 0:
				MeetingNavigator.startAssignmentDetailNew(this, 515);
				break;
			case 1:
				openSpeakerAssignmentNew();
				break;
			case 2:
				openServiceAssignmentNew();
				break;
		}
	}
	
	/**
	 * This stores the hall choice, persists it with saveDefault rather than a named key, and
	 * passes both midweek and hall items to the adapter.
	 */
	private boolean setWeekendSettingInternal(DrawerItem option) {
		DrawerItem selectedOption = hallItem;
		
		if (selectedOption != null && selectedOption.getId() == option.getId())
			return false;
		
		hallItem = option;
		
		SharedPreferences prefs = getMeetingPreferences();
		hallItem.saveDefault(prefs);
		pagerAdapter.setMidweekItems(midweekItem, hallItem);
		
		return true;
	}
	
	/**
	 * A hall change retitles tab 0, because the midweek title is derived from the hall choice.
	 */
	private void selectHall(DrawerItem option, boolean refresh) {
		if (option != null && setWeekendSettingInternal(option)) {
			if (refresh)
				pagerAdapter.refreshMidweek();
			pagerAdapter.setTabTitle(getMidweekTitle(midweekItem, option), 0);
		}
	}
	
	/**
	 * The dialog appears only when the reminder preference is on and permission 3 is still needed.
	 * The positive button opens the app's system settings, and the return value tells whether the
	 * dialog was shown.
	 */
	private boolean showPublicTalkReminder() {
		if (GeneralPreference.isPublictalkReminderEnabled(this) && AppHelper.needsPermission(this, 3)) {
			new AlertDialog.Builder(this)
				.setIcon(AppHelper.getDefaultIcon(this))
				.setTitle(2131755740)
				.setMessage(2131755325)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppHelper.openAppSettings(MainActivity.this);
					}
				})
				.setNegativeButton(2131755290, null)
				.show();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tooltips exist from API 26. Older versions keep no title, which is why getMenuItemTitle
	 * reloads it.
	 */
	private void setMenuTooltip(MenuItem item, String text) {
		if (Build.VERSION.SDK_INT >= 26)
			item.setTooltipText(text);
	}
	
	/**
	 * The title is recomputed from the current hall choice, because the midweek title depends on
	 * it.
	 */
	private void selectMidweek(DrawerItem option, boolean refresh) {
		if (option != null && setMidweekSetting(option)) {
			if (refresh)
				pagerAdapter.refreshMidweek();
			pagerAdapter.setTabTitle(getMidweekTitle(option, hallItem), 0);
		}
	}
	
	/**
	 * Another pending prompt takes priority, and the reminder is left for a later start.
	 */
	private boolean checkPublicTalkReminder() {
		if (AppHelper.hasPendingPrompt(this))
			return false;
		
		return showPublicTalkReminder();
	}
	
	/**
	 * Trace by tab type: 0 shows the student and S140 items, 1 shows the speaker item, 2 shows the
	 * service and grouping items, and 3 hides all of them.
	 */
	private void updateMenuVisibility(int tabType) {
		boolean midweek = false;
		boolean weekend = true;
		boolean fieldService;
		
		if (tabType != 0) {
			if (tabType == 1) {
				fieldService = false;
			} else {
				fieldService = tabType == 2;
				weekend = false;
			}
		} else {
			fieldService = false;
			midweek = true;
			weekend = false;
		}
		
		if (studentNewItem != null)
			studentNewItem.setVisible(midweek);
		
		if (speakerNewItem != null)
			speakerNewItem.setVisible(weekend);
		
		if (serviceNewItem != null)
			serviceNewItem.setVisible(fieldService);
		
		if (groupByItem != null)
			groupByItem.setVisible(fieldService);
		
		if (shareS140Item != null)
			shareS140Item.setVisible(midweek);
		
		if (exportS140Item != null)
			exportS140Item.setVisible(midweek);
	}
	
	/**
	 * The drawer is in multiple-choice mode with one checked row per section, so the old row is
	 * unchecked before the new one takes over.
	 */
	private void changeAttendantsTab(DrawerItem option, boolean refresh) {
		if (option.getId() != attendantsItem.getId()) {
			showSettingChangedMessage(option);
			drawerFragment.setCheckedById(attendantsItem.getId(), false);
			selectAttendants(option, refresh);
		}
	}
	
	/**
	 * Builds the menu for a student assignment row. Rows with no student (empty slots)
	 * get delete (12), or open (11) when a special event is set. Other rows get open (11), note
	 * (15) and their persons except excludedId. Returns the row bundle, or null when there is
	 * none.
	 */
	public static Bundle buildAssignmentContextMenu(Context context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, long excludedId) {
		// The menu's target row is loaded into a bundle. The person ids are negated to form menu
		// ids, so handleContextMenuItem can undo the sign.
		Bundle bundle = MeetingNavigator.loadAssignmentDetailsBundleFromMenu(menuInfo, context);
		
		if (bundle != null) {
			menu.setHeaderTitle(new DateValue(bundle).toDisplayString(context));
			
			if (bundle.getLong("idStudent") == 0L) {
				if (bundle.getLong("idSpecialEvent") == 0L)
					menu.add(0, 12, 0, context.getString(2131755256, context.getString(2131755417).toLowerCase()));
				else
					menu.add(0, 11, 0, context.getString(2131755258, context.getString(2131755560).toLowerCase()));
			}
			else {
				menu.add(0, 11, 0, context.getString(2131755258, context.getString(2131755417).toLowerCase()));
				menu.add(0, 15, 0, context.getString(2131755293));
				
				long studentId = bundle.getLong("idStudent");
				long assistantId = bundle.getLong("idAssistant");
				int studentFavorite = bundle.getInt("StudentFavorite");
				int assistantFavorite = bundle.getInt("AssistantFavorite");
				
				if (studentId != 0L && studentId != excludedId)
					menu.add(studentFavorite, (int) -studentId, 0, bundle.getString("StudentName"));
				
				if (assistantId != 0L && assistantId != excludedId)
					menu.add(assistantFavorite, (int) -assistantId, 0, bundle.getString("AssistantName"));
			}
		}
		
		return bundle;
	}
	
	/**
	 * Trace: tab 0 shows item 19 plus either 21 or 22 depending on mode -3, tab 1 shows 9, 10 and
	 * 11, tab 2 shows 29 and 31, and tab 3 hides all of these. Items 50 and 100 are never hidden
	 * here.
	 */
	private void updateBottomBarVisibility(int tabType) {
		boolean weekend = false;
		boolean fieldService = false;
		boolean midweek = false;
		
		switch (tabType) {
			case 0:
				midweek = true;
				break;
			case 1:
				weekend = true;
				break;
			case 2:
				fieldService = true;
				break;
		}
		
		bottomBar.setItemVisible(9, weekend);
		bottomBar.setItemVisible(10, weekend);
		bottomBar.setItemVisible(11, weekend);
		bottomBar.setItemVisible(29, fieldService);
		bottomBar.setItemVisible(31, fieldService);
		bottomBar.setItemVisible(19, midweek);
		bottomBar.setItemVisible(21, midweek && midweekItem.getId() != -3);
		bottomBar.setItemVisible(22, midweek && midweekItem.getId() == -3);
	}
	
	/**
	 * Same pattern as changeAttendantsTab, for ids -15 to -17.
	 */
	private void changeFieldService(DrawerItem option, boolean refresh) {
		if (option.getId() != fieldServiceItem.getId()) {
			showSettingChangedMessage(option);
			drawerFragment.setCheckedById(fieldServiceItem.getId(), false);
			selectFieldService(option, refresh);
		}
	}
	
	/**
	 * The search lists brothers in the order built by buildOrderBy and returns the first id not
	 * excluded, or -1. The cursor is always closed, and exceptions propagate to the caller.
	 */
	private long findBrotherId(MeetingScheduleQueries schedule, Bundle bundle, long... excludedIds) {
		Cursor cursor = null;
		try {
			cursor = schedule.searchStudents(MeetingScheduleListFragment.buildOrderBy(this, 7, true, -2000, false, MeetingScheduleListFragment.PersonType.Brothers, Boolean.FALSE), null, -2L, -2000, false, bundle);
			return findFirstMatchingId(cursor, excludedIds);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * A new choice is saved under "Midweek", and the adapter receives it together with the current
	 * hall choice.
	 */
	private boolean setMidweekSetting(DrawerItem option) {
		DrawerItem selectedOption = midweekItem;
		
		if (selectedOption != null && selectedOption.getId() == option.getId())
			return false;
		
		midweekItem = option;
		
		SharedPreferences prefs = getMeetingPreferences();
		midweekItem.saveTo(prefs, "Midweek");
		pagerAdapter.setMidweekItems(midweekItem, hallItem);
		
		return true;
	}
	
	/**
	 * A position of -1, meaning the id is not in the drawer, is ignored. refresh is false, so the
	 * caller's next step does the reload.
	 */
	private void selectHallIndex(int position) {
		if (position != -1) {
			drawerFragment.setCheckedPosition(position, true);
			changeHall(drawerFragment.getRawItemAt(position), false);
		}
	}
	
	/**
	 * This runs the same search as findBrotherId, for the midweek and weekend slot searches.
	 */
	private long findBrotherIdFromCursor(MeetingScheduleQueries schedule, Bundle bundle, long... excludedIds) {
		Cursor cursor = null;
		try {
			cursor = schedule.searchStudents(MeetingScheduleListFragment.buildOrderBy(this, 7, true, -2000, false, MeetingScheduleListFragment.PersonType.Brothers, Boolean.FALSE), null, -2L, -2000, false, bundle);
			return findFirstMatchingId(cursor, excludedIds);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * The ranges are half-open drawer positions. Person sections that were not built keep start 0
	 * and end -1, so their loops do nothing. Each section is shown only on its tab: midweek, halls
	 * and students on 0; weekend and speakers on 1; field service and leaders on 2; attendants and
	 * attendant persons on 3.
	 */
	private void updateAttendantPositions(int tabType, boolean update) {
		if (loaderData == null || drawerFragment == null)
			return;
		
		boolean showWeekend = tabType == 1;
		boolean showMidweek = tabType == 0;
		boolean showHalls = tabType == 0;
		boolean showStudents = tabType == 0;
		boolean showFieldService = tabType == 2;
		boolean showAttendants = tabType == 3;
		
		for (int i = loaderData.weekendStart; i < loaderData.weekendEnd; i++)
			drawerFragment.setItemVisible(i, showWeekend);
		
		for (int i = loaderData.speakersStart; i < loaderData.speakersEnd; i++)
			drawerFragment.setItemVisible(i, showWeekend);
		
		for (int i = loaderData.midweekStart; i < loaderData.midweekEnd; i++)
			drawerFragment.setItemVisible(i, showMidweek);
		
		for (int i = loaderData.hallStart; i < loaderData.hallEnd; i++)
			drawerFragment.setItemVisible(i, showHalls);
		
		for (int i = loaderData.studentsStart; i < loaderData.studentsEnd; i++)
			drawerFragment.setItemVisible(i, showStudents);
		
		for (int i = loaderData.fieldServiceStart; i < loaderData.fieldServiceEnd; i++)
			drawerFragment.setItemVisible(i, showFieldService);
		
		for (int i = loaderData.leadersStart; i < loaderData.leadersEnd; i++)
			drawerFragment.setItemVisible(i, showFieldService);
		
		for (int i = loaderData.attendantsStart; i < loaderData.attendantsEnd; i++)
			drawerFragment.setItemVisible(i, showAttendants);
		
		for (int i = loaderData.attendantPersonsStart; i < loaderData.attendantPersonsEnd; i++)
			drawerFragment.setItemVisible(i, showAttendants);
		
		if (update)
			drawerFragment.notifyAdapterChanged();
	}
	
	/**
	 * Same pattern as changeAttendantsTab, for hall ids -5 to -8.
	 */
	private void changeHall(DrawerItem option, boolean refresh) {
		if (option.getId() != hallItem.getId()) {
			showSettingChangedMessage(option);
			drawerFragment.setCheckedById(hallItem.getId(), false);
			selectHall(option, refresh);
		}
	}
	
	/**
	 * The negative assignment code selects the role searched for. The assistant flag is cleared so
	 * that only main holders are proposed.
	 */
	private long findMidweekAssignment(MeetingScheduleQueries schedule, DateValue dateValue, long weekId, int assignment, long... excludedIds) {
		Bundle bundle = MidweekAssignmentDetailSave.createSearchBundle(dateValue, assignment, weekId);
		bundle.putBoolean("AssignmentAssistant", false);
		
		return findBrotherIdFromCursor(schedule, bundle, excludedIds);
	}
	
	/**
	 * The chevron icon on the chosen item is the stored descending marker, which changeSortOrder
	 * reads back. Only the default item's check and icon are cleared here.
	 */
	private void checkSortMenuItem(MenuItem item) {
		sortItem.setChecked(false);
		item.setChecked(true);
		
		sortItem.setIcon(null);
		if (!sortAscending)
			item.setIcon(R.drawable.com_ic_chevron_up);
	}
	
	private void openServiceAssignmentNew() {
		MeetingNavigator.startServiceAssignmentNew(this, 535);
	}
	
	/**
	 * Like selectHallIndex; -1 is ignored.
	 */
	private void selectMidweekIndex(int position) {
		if (position != -1) {
			drawerFragment.setCheckedPosition(position, true);
			changeMidweek(drawerFragment.getRawItemAt(position), false);
		}
	}
	
	private long findWeekendAssignment(MeetingScheduleQueries schedule, DateValue dateValue, long weekId, long speakerId, int assignment, long... excludedIds) {
		return findBrotherIdFromCursor(schedule, WeekendAssignmentDetailSave.buildSearchArgs(dateValue, assignment, weekId, speakerId), excludedIds);
	}
	
	/**
	 * The FAB is updated right away, because its visibility on the weekend tab depends on whether
	 * this entry is -11.
	 */
	private boolean setWeekendSetting(DrawerItem option) {
		DrawerItem selectedOption = weekendItem;
		
		if (selectedOption != null && selectedOption.getId() == option.getId())
			return false;
		
		weekendItem = option;
		
		updateFabVisibility(pagerAdapter.getCurrentTabType());
		
		SharedPreferences prefs = getSharedPreferences("meeting", 0);
		weekendItem.saveTo(prefs, "Weekend");
		pagerAdapter.setWeekendItem(weekendItem);
		
		return true;
	}
	
	/**
	 * The flag tells the new-assignment screen whether entry -11 is active; request code 525
	 * refreshes the weekend page on return.
	 */
	private void openSpeakerAssignmentNew() {
		MeetingNavigator.startNewWeekendAssignment(this, weekendItem.getId() == -11, 525);
	}
	
	/**
	 * Besides the usual switch, the bottom-bar items 21 and 22 swap, because their visibility
	 * depends on mode -3.
	 */
	private void changeMidweek(DrawerItem option, boolean refresh) {
		if (option.getId() != midweekItem.getId()) {
			showSettingChangedMessage(option);
			drawerFragment.setCheckedById(midweekItem.getId(), false);
			selectMidweek(option, refresh);
			
			bottomBar.setItemVisible(21, midweekItem.getId() != -3);
			bottomBar.setItemVisible(22, midweekItem.getId() == -3);
		}
	}
	
	// returns the first row whose id is not one of the excluded ids
	private long findFirstMatchingId(Cursor cursor, long... excludedIds) {
		// Each row's id is checked against every excluded id, which may include -1 placeholders
		// for empty slots. The result is -1 for a null or empty cursor, or when every row is
		// excluded.
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("_id");
			
			do {
				long rowId = cursor.getLong(idIndex);
				boolean excluded = false;
				
				for (long excludedId : excludedIds) {
					if (excludedId == rowId) {
						excluded = true;
						break;
					}
				}
				
				if (!excluded)
					return rowId;
			} while (cursor.moveToNext());
			
			return -1L;
		}
		
		return -1L;
	}
	
	/**
	 * The toast shows a fixed prefix, then the entry's label and subtitle joined on the next line.
	 */
	private void showSettingChangedMessage(DrawerItem item) {
		ErrorReporter.showText(this, getString(2131755605) + "\n" + StringUtils.joinNames(item.getLabel(), item.getSubtitle()));
	}
	
	/**
	 * This parallels applyAssignmentChanges with the same flag groups, but fills empty slots
	 * instead of clearing them. Each add helper reports its own errors, so the success message and
	 * the reload in finally still follow a partial failure.
	 */
	final void saveAssignmentChanges(DateValue dateValue
			, boolean savePrayersMW
			, boolean saveChairmanLAMM
			, boolean saveTreasures
			, boolean saveGems
			, boolean saveCounselor
			, boolean saveCongregationBS
			, boolean saveReaderBS
			, boolean saveBibleReading
			, boolean saveDiscussion
			, boolean savePrayersWE
			, boolean saveChairmanPM
			, boolean saveReaderW
			, boolean saveFieldServiceMeeting
			, boolean savePublicWitnessing
			, boolean saveReception
			, boolean saveHall
			, boolean saveSoundVideo
			, boolean saveVideoconference
			, boolean saveMicrophones
			, boolean saveStage) {
		MeetingScheduleQueries schedule = new MeetingScheduleQueries(this, false);
		try {
			schedule.useFixedRequestCode();
			
			if (savePrayersMW || saveChairmanLAMM || saveTreasures || saveGems || saveCounselor || saveCongregationBS || saveReaderBS)
				addMidweekAssignments(schedule, dateValue, savePrayersMW, saveChairmanLAMM, saveTreasures, saveGems, saveCounselor, saveCongregationBS, saveReaderBS);
			
			if (saveBibleReading || saveDiscussion)
				addStudents(schedule, dateValue, saveBibleReading, saveDiscussion);
			
			if (savePrayersWE || saveChairmanPM || saveReaderW)
				addWeekendAssignments(schedule, dateValue, savePrayersWE, saveChairmanPM, saveReaderW);
			
			if (saveFieldServiceMeeting || savePublicWitnessing)
				addConductors(schedule, dateValue, saveFieldServiceMeeting, savePublicWitnessing);
			
			if (saveReception || saveHall || saveSoundVideo || saveVideoconference || saveMicrophones || saveStage)
				addAttendantAssignments(schedule, dateValue, saveReception, saveHall, saveSoundVideo, saveVideoconference, saveMicrophones, saveStage);
			
			ErrorReporter.showMessage(this, 2131755141);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			schedule.close();
			reloadData();
		}
	}
	
	private void changeWeekend(DrawerItem option, boolean refresh) {
		if (option.getId() != weekendItem.getId()) {
			showSettingChangedMessage(option);
			drawerFragment.setCheckedById(weekendItem.getId(), false);
			selectWeekend(option, refresh);
		}
	}
	
	/**
	 * Publishers are listed in the order from buildOrderBy, with the published filter passed
	 * through. As in findBrotherId, the cursor is always closed and -1 means no candidate.
	 */
	private long findPublisherId(MeetingScheduleQueries schedule, Bundle bundle, Boolean isPublished, long... excludedIds) {
		Cursor cursor = null;
		try {
			cursor = schedule.getAssignmentsByDate(MeetingScheduleListFragment.buildOrderBy(this, 8, true, -2000, false, MeetingScheduleListFragment.PersonType.Publishers, isPublished), null, -2L, -2000, false, bundle);
			return findFirstMatchingId(cursor, excludedIds);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * True when MidweekFragment.isWeekOption accepts the current tab option. Midweek rows are then
	 * handled by week, not by assignment.
	 */
	private boolean isCongregationMode() {
		return MidweekFragment.isWeekOption(getCurrentTabId(), false);
	}
	
	/**
	 * rows is the count already stored and validRows the configured count. With 1 stored and 3
	 * wanted, the pre-increment loop runs for slots 2 and 3. ids is shared by all six cards of the
	 * week, so a brother placed on one card is excluded from the next. When no candidate is found,
	 * the slot stays empty.
	 */
	private void addAttendantRows(MeetingScheduleQueries schedule, long weekId, DateValue weekDate, boolean saveAttendant, int rows, int idCard, int validRows, List<Long> ids) {
		if (saveAttendant && rows < validRows) {
			Bundle bundle = AttendantAssignmentDetailSave.buildBundleFor(weekId, weekDate, idCard);
			
			while (++rows <= validRows) {
				long id = findBrotherId(schedule, bundle, AppHelper.toLongArray(ids));
				if (id > 0L) {
					ids.add(id);
					schedule.addAttendantBrother(weekId, idCard, id);
				}
			}
		}
	}
	
	private void selectWeekend(DrawerItem option, boolean refresh) {
		if (option != null && setWeekendSetting(option)) {
			if (refresh)
				pagerAdapter.reloadWeekend(true);
			pagerAdapter.setTabTitle(getWeekTitleForTab(option), 1);
		}
	}
	
	/**
	 * The published filter is TRUE and the search bundle carries the current shift state.
	 */
	private long findServiceAssignmentId(MeetingScheduleQueries schedule, DateValue dateValue, long serviceId, long currentId, String hourStart, ServiceAssignmentDetailSave.AssignmentState state) {
		return findPublisherId(schedule, ServiceAssignmentDetailSave.buildDetailBundle(dateValue, serviceId, currentId, hourStart, state), Boolean.TRUE);
	}
	
	/**
	 * Cursor columns are read by position: 0 is the week id, 1 the week type, 3 to 5 the date, and
	 * 12 to 17 the stored counts of the six cards. Assembly weeks are skipped. The configured
	 * counts per card come from the local congregation attendant settings.
	 */
	private void addAttendantAssignments(MeetingScheduleQueries schedule, DateValue dateValue, boolean saveReception, boolean saveHall, boolean saveSoundVideo, boolean saveVideoconference, boolean saveMicrophones, boolean saveStage) {
		Cursor cursor = null;
		try {
			cursor = schedule.getAttendantsCursor(-18, dateValue, 1, true, false, false, false);
			if (cursor != null && cursor.moveToFirst()) {
				LocalCongregationAttendantsPreference.Attendants attendants = LocalCongregationAttendantsPreference.getAttendantsSettings(this);
				
				do {
					if (!MeetingScheduleQueries.isAssemblyWeek(cursor.getInt(1))) {
						DateValue weekDateValue = new DateValue(cursor, 3, 4, 5);
						long weekId = findAttendantRecord(schedule, cursor.getLong(0), weekDateValue, attendants);
						
						ArrayList<Long> ids = new ArrayList<>();
						
						addAttendantRows(schedule, weekId, weekDateValue, saveReception, cursor.getInt(12), 1, attendants.Reception, ids);
						addAttendantRows(schedule, weekId, weekDateValue, saveHall, cursor.getInt(13), 2, attendants.Hall, ids);
						addAttendantRows(schedule, weekId, weekDateValue, saveSoundVideo, cursor.getInt(14), 3, attendants.SoundVideo, ids);
						addAttendantRows(schedule, weekId, weekDateValue, saveVideoconference, cursor.getInt(15), 4, attendants.Videoconference, ids);
						addAttendantRows(schedule, weekId, weekDateValue, saveMicrophones, cursor.getInt(16), 5, attendants.Microphones, ids);
						addAttendantRows(schedule, weekId, weekDateValue, saveStage, cursor.getInt(17), 6, attendants.Stage, ids);
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Week type 0 opens the service assignment detail. Any other type opens the special event
	 * whose id is "_id" negated.
	 */
	private void openWeekDetail(Bundle bundle) {
		if (bundle == null)
			return;
		
		if (bundle.getInt("WeekType") == 0)
			MeetingNavigator.startServiceAssignmentDetail(this, bundle, 510);
		else
			openSpecialEvent(-bundle.getLong("_id"));
	}
	
	/**
	 * The search also gets the current shift rows, including ids added earlier in this run, and
	 * uses the unpublished filter.
	 */
	private long findSpeakerAssignmentId(MeetingScheduleQueries schedule, DateValue dateValue, long id, String hourStart, String hourEnd, List<ServiceAssignmentDetailSave.AssignmentRow> list) {
		return findPublisherId(schedule, ServiceAssignmentDetailSave.buildHourBundle(dateValue, id, hourStart, hourEnd, list), Boolean.FALSE);
	}
	
	/**
	 * This fills empty midweek roles for every week row in the period. Null columns become -1,
	 * marking an empty slot, and filled slots are kept. The order matters: each search excludes
	 * people already chosen for that week, so later roles see earlier picks. For example, the
	 * chairman found first is excluded from both counselor searches.
	 */
	@SuppressLint("Range")
	private void addMidweekAssignments(MeetingScheduleQueries schedule, DateValue dateValue, boolean savePrayers, boolean saveChairmanLAMM, boolean saveTreasures, boolean saveGems, boolean saveCounselor, boolean saveCongregationBS, boolean saveReaderBS) {
		Cursor cursor = null;
		try {
			cursor = schedule.getCursorByCard(midweekItem, hallItem, dateValue, 1, true, false);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				int dayIndex = cursor.getColumnIndex("Day");
				int specialEventIndex = cursor.getColumnIndex("idSpecialEvent");
				int weekTypeIndex = cursor.getColumnIndex("WeekType");
				int chairmanLAMMIndex = cursor.getColumnIndex("idChairmanLAMM");
				int prayerOIndex = cursor.getColumnIndex("idPrayerO");
				int treasuresIndex = cursor.getColumnIndex("idTreasures");
				int gemsIndex = cursor.getColumnIndex("idGems");
				int hallsIndex = cursor.getColumnIndex("halls");
				int counselor1Index = cursor.getColumnIndex("idCounselor1");
				int counselor2Index = cursor.getColumnIndex("idCounselor2");
				int congregationBSIndex = cursor.getColumnIndex("idCongregationBS");
				int readerBSIndex = cursor.getColumnIndex("idReaderBS");
				int prayerCIndex = cursor.getColumnIndex("idPrayerC");
				
				LocalCongregationPreference.getHalls(this);
				
				do {
					// Rows with a special event of a meeting week type, and rows whose id is 0,
					// are skipped.
					if ((cursor.isNull(specialEventIndex) || !MeetingScheduleQueries.isMeetingWeekType(cursor.getInt(weekTypeIndex))) && cursor.getLong(idIndex) != 0L) {
						long weekId = cursor.getLong(idIndex);
						DateValue weekDateValue = new DateValue(cursor, yearIndex, monthIndex, dayIndex);
						
						int halls = cursor.getInt(hallsIndex);
						
						long chairmanLAMMId = !cursor.isNull(chairmanLAMMIndex) ? cursor.getLong(chairmanLAMMIndex) : -1L;
						long prayerOId = !cursor.isNull(prayerOIndex) ? cursor.getLong(prayerOIndex) : -1L;
						long treasuresId = !cursor.isNull(treasuresIndex) ? cursor.getLong(treasuresIndex) : -1L;
						long gemsId = !cursor.isNull(gemsIndex) ? cursor.getLong(gemsIndex) : -1L;
						long counselor1Id = !cursor.isNull(counselor1Index) ? cursor.getLong(counselor1Index) : -1L;
						long counselor2Id = !cursor.isNull(counselor2Index) ? cursor.getLong(counselor2Index) : -1L;
						long congregationBSId = !cursor.isNull(congregationBSIndex) ? cursor.getLong(congregationBSIndex) : -1L;
						long readerBSId = !cursor.isNull(readerBSIndex) ? cursor.getLong(readerBSIndex) : -1L;
						long prayerCId = !cursor.isNull(prayerCIndex) ? cursor.getLong(prayerCIndex) : -1L;
						
						if (saveChairmanLAMM && chairmanLAMMId == -1L)
							chairmanLAMMId = findMidweekAssignment(schedule, weekDateValue, weekId, -260, counselor1Id, counselor2Id, congregationBSId);
						
						// The second counselor is searched only when the week has at least two
						// halls.
						if (saveCounselor) {
							if (halls >= 1 && counselor1Id == -1L)
								counselor1Id = findMidweekAssignment(schedule, weekDateValue, weekId, -290, chairmanLAMMId, counselor2Id);
							
							if (halls >= 2 && counselor2Id == -1L)
								counselor2Id = findMidweekAssignment(schedule, weekDateValue, weekId, -290, chairmanLAMMId, counselor1Id);
						}
						
						if (saveCongregationBS && congregationBSId == -1L)
							congregationBSId = findMidweekAssignment(schedule, weekDateValue, weekId, -410, chairmanLAMMId, treasuresId, readerBSId);
						
						// The reader search excludes the study conductor found just above, so the
						// two cannot be the same person.
						long readerId = saveReaderBS && readerBSId == -1L ? findMidweekAssignment(schedule, weekDateValue, weekId, -420, congregationBSId) : readerBSId;
						
						if (saveTreasures && treasuresId == -1L)
							treasuresId = findMidweekAssignment(schedule, weekDateValue, weekId, -270, congregationBSId, gemsId);
						
						if (savePrayers) {
							if (prayerOId == -1L)
								prayerOId = findMidweekAssignment(schedule, weekDateValue, weekId, -250, prayerCId);
							
							if (prayerCId == -1L)
								prayerCId = findMidweekAssignment(schedule, weekDateValue, weekId, -250, prayerOId);
						}
						
						if (saveGems && gemsId == -1L)
							gemsId = findMidweekAssignment(schedule, weekDateValue, weekId, -280, treasuresId);
						
						// The three -1 arguments fill value slots this routine never searches. The
						// update is written even when nothing new was found.
						schedule.updateMidweek(weekId, schedule.createMidweekValues(weekDateValue, chairmanLAMMId, prayerOId, treasuresId, gemsId, counselor1Id, counselor2Id, -1L, -1L, -1L, congregationBSId, readerId, prayerCId));
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Trace: choosing the checked item while it has no chevron gives false (descending); choosing
	 * it again finds the chevron and gives true. An unchecked item always gives true. The new id
	 * and direction are persisted, and every page reloads through the adapter.
	 */
	private void changeSortOrder(MenuItem item) {
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();
		
		pagerAdapter.setSortAsc(sortAscending);
		
		SharedPreferences.Editor editor = getMeetingPreferences().edit();
		editor.putInt("IdMenuSort", sortMenuId);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();
		
		checkSortMenuItem(item);
	}
	
	/**
	 * The first row of the student search is the proposal, with no exclusions. It returns -1 when
	 * nothing matches, and exceptions propagate to addStudents.
	 */
	private long findStudentAssignmentId(MeetingScheduleQueries schedule, DateValue dateValue, long rowId, int assignmentType) {
		Cursor cursor = null;
		try {
			Bundle bundle = AssignmentDetailSave.createSearchBundle(dateValue, rowId, assignmentType, true);
			bundle.putBoolean("AssignmentAssistant", false);
			
			cursor = schedule.queryStudents(MeetingScheduleListFragment.buildOrderBy(this, 5, true, -2000, false, MeetingScheduleListFragment.PersonType.Students, Boolean.FALSE), null, -2L, -2000, false, bundle);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getLong(cursor.getColumnIndex("_id"));
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return -1L;
	}
	
	/**
	 * The term id comes from the flags: both give -15, conductor only gives -16, publishers only
	 * give -17, the same ids as the field-service drawer entries. Rows in group 1 get a conductor;
	 * other rows get publishers.
	 */
	private void addConductors(MeetingScheduleQueries schedule, DateValue dateValue, boolean saveConductor, boolean savePublishers) {
		int termId = saveConductor && savePublishers ? -15 : saveConductor ? -16 : -17;
		Cursor cursor = null;
		try {
			cursor = schedule.getServiceAssignmentsByTerm(new DrawerItem(termId, ""), dateValue, 1, true, false, false, false);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				int dayIndex = cursor.getColumnIndex("Day");
				int hourStartIndex = cursor.getColumnIndex("HourStart");
				int hourEndIndex = cursor.getColumnIndex("HourEnd");
				int locationIndex = cursor.getColumnIndex("idLocation");
				int groupIndex = cursor.getColumnIndex("idGroup");
				int conductorIndex = cursor.getColumnIndex("idConductor");
				int publishersIndex = cursor.getColumnIndex("publishers");
				int shiftsIndex = cursor.getColumnIndex("shifts");
				
				do {
					long id = cursor.getLong(idIndex);
					DateValue weekDateValue = new DateValue(cursor, yearIndex, monthIndex, dayIndex);
					int locationId = cursor.getInt(locationIndex);
					int groupId = cursor.getInt(groupIndex);
					String hourStart = cursor.getString(hourStartIndex);
					String hourEnd = cursor.getString(hourEndIndex);
					
					if (groupId != 1) {
						int shifts = cursor.getInt(shiftsIndex);
						int publishersCount = cursor.getInt(publishersIndex);
						List<ServiceAssignmentDetailSave.AssignmentRow> rows;
						
						// A shift count of zero or less means shifts are stored per record and
						// read from the database. A positive count splits the hour range into that
						// many rows.
						if (shifts <= 0) {
							rows = ServiceAssignmentDetailSave.readRows(schedule.getServiceShifts(id));
						}
						else {
							rows = new ArrayList<>();
							ServiceAssignmentDetailSave.buildHourRanges(shifts, hourStart, hourEnd, rows);
						}
						
						boolean hasNew = false;
						for (ServiceAssignmentDetailSave.AssignmentRow row : rows) {
							if (row.publishers == null)
								row.publishers = new MeetingNavigator.ListSelection();
							
							// New publishers start after those already stored. For ids "12,40" the
							// index starts at 3, and with publishersCount 4 two more searches run.
							// The search sees the rows, so each pick can take earlier picks into
							// account.
							int index = row.publishers.hasIds() ? row.publishers.ids.split(",").length + 1 : 1;
							
							for (; index <= publishersCount; index++) {
								long publisherId = findSpeakerAssignmentId(schedule, weekDateValue, id, row.hourStart, row.hourEnd, rows);
								if (publisherId > 0L) {
									if (row.publishers.hasIds())
										row.publishers.ids = row.publishers.ids.concat(",").concat(String.valueOf(publisherId));
									else
										row.publishers.ids = String.valueOf(publisherId);
									hasNew = true;
								}
							}
						}
						
						if (hasNew) {
							// A negative id means the service record does not exist yet, so it is
							// inserted first and its new id receives the publishers.
							if (id < 0L)
								id = schedule.insertServiceAssignment(schedule.createServiceValues(locationId, groupId, weekDateValue, hourStart, hourEnd, cursor.getInt(publishersIndex), 0L, null));
							
							schedule.saveServicePublishers(id, rows, true);
						}
					}
					else {
						// An existing conductor is kept, and a new one is searched only when the
						// column is null. A found conductor is inserted with a new record or
						// updated in place.
						long conductorId = !cursor.isNull(conductorIndex) ? cursor.getLong(conductorIndex) : -1L;
						
						if (conductorId == -1L) {
							Bundle bundle = AppHelper.cursorToBundle(cursor);
							conductorId = findServiceAssignmentId(schedule, weekDateValue, id, conductorId, hourStart, new ServiceAssignmentDetailSave.AssignmentState(bundle));
						}
						
						if (conductorId != -1L) {
							if (id < 0L) {
								schedule.insertServiceAssignment(schedule.createServiceValues(locationId, groupId, weekDateValue, hourStart, hourEnd, 0, conductorId, null));
							}
							else {
								ContentValues values = new ContentValues();
								values.put("idConductor", Long.valueOf(conductorId));
								schedule.updateServiceAssignment(id, values);
							}
						}
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * The request code 510 reloads all pages on RESULT_OK.
	 */
	private void openSpecialEvent(long specialId) {
		MeetingNavigator.startSpecialEventsDetail(this, MeetingNavigator.loadSpecialWeekByIdBundle(specialId, this), 510);
	}
	
	/**
	 * This returns the live period object of the current tab option, not a copy.
	 */
	private DateValue getCurrentWeekItem() {
		return getWeekByTab(getCurrentTabId());
	}
	
	/**
	 * Only rows whose idStudent is null are filled, so existing students stay. A filled row is
	 * also marked not absent. Types other than 5 and 10 are skipped.
	 */
	private void addStudents(MeetingScheduleQueries schedule, DateValue dateValue, boolean saveBibleReading, boolean saveDiscussion) {
		Cursor cursor = null;
		try {
			List<Integer> assignments = new ArrayList<>();
			if (saveBibleReading)
				assignments.add(10);
			if (saveDiscussion)
				assignments.add(5);
			
			cursor = schedule.getAssignmentsByWeek(dateValue, assignments);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int idStudentIndex = cursor.getColumnIndex("idStudent");
				int typeIndex = cursor.getColumnIndex("Assignment");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				int dayIndex = cursor.getColumnIndex("Day");
				
				do {
					if (cursor.isNull(idStudentIndex)) {
						long rowId = cursor.getLong(idIndex);
						int assignmentType = cursor.getInt(typeIndex);
						DateValue weekDateValue = new DateValue(cursor, yearIndex, monthIndex, dayIndex);
						
						long studentId;
						switch (assignmentType) {
							case 5:
							case 10:
								studentId = findStudentAssignmentId(schedule, weekDateValue, rowId, assignmentType);
								break;
							default:
								studentId = -1L;
						}
						
						if (studentId != -1L) {
							ContentValues values = new ContentValues();
							values.put("idStudent", Long.valueOf(studentId));
							values.put("Absent", Integer.valueOf(0));
							schedule.updateAssignment(rowId, values);
						}
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * A negative Assignment value marks a row with no assignment. Without a special event it
	 * offers deletion; with one it opens the event. Other rows open the student assignment detail
	 * with request code 515.
	 */
	private void openMidweekDetailOrSpecial(Bundle bundle) {
		if (bundle.getInt("Assignment") < 0) {
			long specialId = bundle.getLong("idSpecialEvent");
			
			if (specialId == 0L)
				confirmDeleteDialog(bundle);
			else
				openSpecialEvent(specialId);
		}
		else
			MeetingNavigator.startAssignmentDetail(this, bundle, 515);
	}
	
	/**
	 * Several options share monthDate: 1, -10 and any unknown value all return it.
	 */
	private DateValue getWeekByTab(int option) {
		switch (option) {
			case 2:
				return quarterDate;
			case 3:
				return biannualDate;
			case 4:
				return yearDate;
			case 6:
				return weeklyDate;
			case 8:
				return bimonthlyDate;
			default:
				return monthDate;
		}
	}
	
	/**
	 * Empty weekend roles are filled for each week row. The chairman search excludes the speaker
	 * and the reader, the reader search excludes the speaker and the chairman, and the prayer
	 * search excludes the chairman. The closing prayer is searched only when the row's Prayer
	 * value is 0.
	 */
	private void addWeekendAssignments(MeetingScheduleQueries schedule, DateValue dateValue, boolean savePrayer, boolean saveChairman, boolean saveReader) {
		Cursor cursor = null;
		try {
			cursor = schedule.queryAssignments(dateValue, 1, true, false);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				int dayIndex = cursor.getColumnIndex("Day");
				int studentIdIndex = cursor.getColumnIndex("idStudent");
				int chairmanIndex = cursor.getColumnIndex("idChairman");
				int readerIndex = cursor.getColumnIndex("idReader");
				int prayerCIndex = cursor.getColumnIndex("idPrayerC");
				int prayerIndex = cursor.getColumnIndex("Prayer");
				int confirmedIndex = cursor.getColumnIndex("Confirmed");
				int specialEventIndex = cursor.getColumnIndex("idSpecialEvent");
				int weekTypeIndex = cursor.getColumnIndex("WeekType");
				
				do {
					if ((cursor.isNull(specialEventIndex) || !MeetingScheduleQueries.isMeetingWeekType(cursor.getInt(weekTypeIndex))) && cursor.getLong(idIndex) != 0L) {
						long weekId = cursor.getLong(idIndex);
						DateValue weekDateValue = new DateValue(cursor, yearIndex, monthIndex, dayIndex);
						
						int prayer = cursor.getInt(prayerIndex);
						int confirmed = cursor.getInt(confirmedIndex);
						
						long speakerId = !cursor.isNull(studentIdIndex) ? cursor.getLong(studentIdIndex) : -1L;
						long chairmanId = !cursor.isNull(chairmanIndex) ? cursor.getLong(chairmanIndex) : -1L;
						long readerId = !cursor.isNull(readerIndex) ? cursor.getLong(readerIndex) : -1L;
						long prayerCId = !cursor.isNull(prayerCIndex) ? cursor.getLong(prayerCIndex) : -1L;
						
						if (saveChairman && chairmanId == -1L)
							chairmanId = findWeekendAssignment(schedule, weekDateValue, weekId, speakerId, -430, speakerId, readerId);
						
						if (saveReader && readerId == -1L)
							readerId = findWeekendAssignment(schedule, weekDateValue, weekId, speakerId, -440, speakerId, chairmanId);
						
						if (savePrayer && prayerCId == -1L && prayer == 0)
							prayerCId = findWeekendAssignment(schedule, weekDateValue, weekId, speakerId, -250, chairmanId);
						
						ContentValues values = schedule.createWeekendValues(confirmed, prayer);
						if (chairmanId != -1L)
							values.put("idChairman", Long.valueOf(chairmanId));
						
						if (prayerCId != -1L)
							values.put("idPrayerC", Long.valueOf(prayerCId));
						
						if (readerId != -1L)
							values.put("idReader", Long.valueOf(readerId));
						
						// A negative id means no weekend record exists. The insert also needs the
						// date and the week-start date under the "Week" prefix.
						if (weekId < 0L) {
							weekDateValue.putValues(values);
							
							DateValue weekStart = weekDateValue.copy();
							weekStart.toWeekStart();
							weekStart.putValuesWithPrefix(values, "Week");
							schedule.insertWeekend(values);
						}
						else
							schedule.updateWeekend(weekId, values);
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Request code 510 reloads every page on RESULT_OK.
	 */
	private void openAssignmentDetail(Bundle bundle) {
		MeetingNavigator.startWeekendAssignmentDetail(this, bundle, 510);
	}
	
	/**
	 * The selected option is the tab's GroupFilter, whose group id is the period option.
	 */
	private AppHelper.GroupFilter getCurrentTabItem() {
		return tabsHelper.getSelectedOption();
	}
	
	/**
	 * A negative id with an assembly week type opens the special event. A positive id loads the
	 * saved attendants bundle. Otherwise a bundle with only the date opens the detail for a new
	 * record.
	 */
	private void openWeekFromBundle(Bundle bundle) {
		if (bundle == null)
			return;
		
		long id = bundle.getLong("_id");
		
		if (id < 0L && MeetingScheduleQueries.isAssemblyWeek(bundle.getInt("WeekType"))) {
			openSpecialEvent(bundle.getLong("idSpecialEvent"));
		}
		else {
			Bundle weekBundle = null;
			if (id > 0L)
				weekBundle = MeetingNavigator.loadAttendantsWeekBundle(bundle.getLong("_id"), this);
			
			if (weekBundle == null) {
				weekBundle = new Bundle();
				new DateValue(bundle).saveToBundle(weekBundle);
			}
			
			MeetingNavigator.startAttendantAssignmentDetail(this, weekBundle, 510);
		}
	}
	
	/**
	 * This gives the period option id (6, 1, 8, 2, 3, 4 or -10), not a page index.
	 */
	private int getCurrentTabId() {
		return (int) getCurrentTabItem().groupId;
	}
	
	/**
	 * The fallback -18 is the only attendants row the loader adds.
	 */
	private void ensureAttendantsTab() {
		if (!drawerFragment.setCheckedById(attendantsItem.getId(), true))
			drawerFragment.setCheckedById(-18L, true);
	}
	
	/**
	 * A negative id means the week has no attendant record. One is inserted along with the
	 * configured number of empty rows for each card. A failed insert returns -1 unchanged.
	 */
	private long findAttendantRecord(MeetingScheduleQueries schedule, long weekId, DateValue weekDateValue, LocalCongregationAttendantsPreference.Attendants attendants) {
		if (weekId < 0L) {
			weekId = schedule.insertAttendant(schedule.createAttendantValues(weekDateValue, ""));
			
			if (weekId != -1L) {
				insertAttendantRows(schedule, weekId, attendants.Reception, 1);
				insertAttendantRows(schedule, weekId, attendants.Hall, 2);
				insertAttendantRows(schedule, weekId, attendants.SoundVideo, 3);
				insertAttendantRows(schedule, weekId, attendants.Videoconference, 4);
				insertAttendantRows(schedule, weekId, attendants.Microphones, 5);
				insertAttendantRows(schedule, weekId, attendants.Stage, 6);
			}
		}
		
		return weekId;
	}
	
	/**
	 * This takes the tapped view and works only on the midweek tab. In mode -2 or -3 it switches
	 * the drawer to -4 and remembers the old id for Back, and the hall comes from which view was
	 * tapped. In other modes the hall comes from the row.
	 */
	public void HallClickHandler(View view) {
		if (pagerAdapter.getCurrentTabType() == 0) {
			Bundle bundle = pagerAdapter.getBundleForView(view);
			
			int hall = 0;
			int midweekId = -1;
			
			if (isMidweekTabSelected()) {
				int position = drawerFragment.getPositionById(-4L);
				if (position != -1) {
					midweekId = midweekItem.getId();
					selectMidweekIndex(position);
				}
				
				if (view.getId() == R.id.viewHall2)
					hall = 2;
				else if (view.getId() == R.id.viewHall1)
					hall = 1;
			}
			else
				hall = bundle.getInt("Hall");
			
			int hallId = hallItem.getId();
			// hallFirst is the first per-hall row. With one hall, hall 0 selects -6 and hall 1
			// selects -7, while hall 2 lands on the separator at hallEnd - 1 and is skipped. With
			// two halls, hall 2 selects -8.
			int selectedHall = loaderData.hallFirst + hall;
			if (selectedHall < loaderData.hallEnd - 1)
				selectHallIndex(selectedHall);
			
			// This jumps to the weekly view of the row's week and records the previous hall and
			// midweek ids so that Back restores them.
			selectWeekAndTab(new DateValue(bundle, "Week"), 6, hallId, midweekId);
		}
	}
	
	/**
	 * Tabs 1 and 3 open the monthly view at the row's date. Tab 2 opens the weekly view at the
	 * start of the row's week. Tab 0 uses the row's "Week" date: weekly outside congregation mode,
	 * monthly inside it.
	 */
	public void HeaderClickHandler(View view) {
		Bundle bundle = pagerAdapter.getBundleForView(view);
		int tabType = pagerAdapter.getCurrentTabType();
		DateValue dateValue;
		
		if (tabType != 1 && tabType != 3) {
			if (tabType == 2) {
				DateValue weekStart = new DateValue(bundle);
				weekStart.toWeekStart();
				openWeek(weekStart, 6);
				return;
			}
			
			if (!isCongregationMode()) {
				openWeek(new DateValue(bundle, "Week"), 6);
				return;
			}
			
			dateValue = new DateValue(bundle, "Week");
		}
		else {
			dateValue = new DateValue(bundle);
		}
		
		openWeek(dateValue, 1);
	}
	
	/**
	 * Only loader 0 exists. The drawer is rebuilt, section visibility is set without notifying
	 * (setUp just ran), and each section is given a checked row when it lacks one. Every checked
	 * id is then applied without refresh, and each touched page refreshes once.
	 */
	@Override
	public void onLoadFinished(Loader<ListData> loader, ListData data) {
		if (loader.getId() == 0) {
			loaderData = data;
			
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerFragment.clearSelection();
			drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, data.items);
			drawerFragment.setCheckedPosition(0, false);
			drawerFragment.setItemVisible(data.importPosition, highlightImport);
			updateAttendantPositions(pagerAdapter.getCurrentTabType(), false);
			
			// When nothing at all is checked, every section falls back to its stored or default
			// row. Otherwise only the sections missing a check do.
			if (drawerFragment.getSelectedItem() == null) {
				ensureMidweekTab();
				ensureHallTab();
				ensureWeekendTab();
				ensureFieldServiceTab();
				ensureAttendantsTab();
			}
			else {
				if (!drawerFragment.isItemChecked(-2L) && !drawerFragment.isItemChecked(-3L) && !drawerFragment.isItemChecked(-4L))
					ensureMidweekTab();
				
				if (!drawerFragment.isItemChecked(-5L) && !drawerFragment.isItemChecked(-6L) && !drawerFragment.isItemChecked(-7L) && !drawerFragment.isItemChecked(-8L))
					ensureHallTab();
				
				if (!drawerFragment.isItemChecked(-9L) && !drawerFragment.isItemChecked(-10L) && !drawerFragment.isItemChecked(-11L))
					ensureWeekendTab();
				
				if (!drawerFragment.isItemChecked(-15L) && !drawerFragment.isItemChecked(-16L) && !drawerFragment.isItemChecked(-17L))
					ensureFieldServiceTab();
				
				if (!drawerFragment.isItemChecked(-18L))
					ensureAttendantsTab();
			}
			
			long[] ids = drawerFragment.getCheckedItemIds();
			boolean checkMidweek = false;
			boolean checkWeekend = false;
			boolean checkFieldService = false;
			boolean checkAttendant = false;
			
			for (long id : ids) {
				switch ((int) id) {
					case -18:
						selectAttendants(drawerFragment.getItemById(id), false);
						checkAttendant = true;
						break;
					case -17:
					case -16:
					case -15:
						selectFieldService(drawerFragment.getItemById(id), false);
						checkFieldService = true;
						break;
					case -11:
					case -10:
					case -9:
						selectWeekend(drawerFragment.getItemById(id), false);
						checkWeekend = true;
						break;
					case -8:
					case -7:
					case -6:
					case -5:
						selectHall(drawerFragment.getItemById(id), false);
						checkMidweek = true;
						break;
					case -4:
					case -3:
					case -2:
						selectMidweek(drawerFragment.getItemById(id), false);
						checkMidweek = true;
						break;
					default:
						break;
				}
			}
			
			if (checkMidweek)
				pagerAdapter.refreshMidweek();
			
			if (checkWeekend)
				pagerAdapter.refreshWeekend();
			
			if (checkFieldService)
				pagerAdapter.refreshFieldService();
			
			if (checkAttendant)
				pagerAdapter.refreshAttendants();
			
			// With the bottom-navigation flag, the drawer opens from the bar, so the action bar's
			// home button is disabled.
			if (getResources().getBoolean(R.bool.loc_useBottomNavigationDrawner)) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(false);
					actionBar.setHomeButtonEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Tab 0 routes by mode: -2/-3 opens the week or its special event, a summary row jumps to
	 * monthly or weekly, congregation mode jumps to weekly, and other rows open the assignment.
	 * Tab 1 with entry -11 or -10 loads the full saved bundle by id, falling back to the date
	 * alone.
	 */
	@Override
	@SuppressLint("Range")
	public void onItemClick(Cursor cursor, View view, int targetId, boolean isPersistentCard) {
		Bundle bundle;
		switch (pagerAdapter.getCurrentTabType()) {
			case 0:
				bundle = AppHelper.cursorToBundle(cursor);
				if (isMidweekTabSelected()) {
					openSpecialEventOrAssignment(bundle);
				}
				else if (ListUtils.isSummaryRow(bundle.getLong("_id"))) {
					if (isCongregationMode())
						openWeek(new DateValue(bundle, "Week"), 1);
					else
						openWeek(new DateValue(bundle, "Week"), 6);
				}
				else if (isCongregationMode()) {
					openWeekInAttendantsTab(new DateValue(bundle, "Week"));
				}
				else {
					openMidweekDetailOrSpecial(bundle);
				}
				break;
			case 1:
				int weekendId = weekendItem.getId();
				
				if (weekendId != -11 && weekendId != -10) {
					bundle = AppHelper.cursorToBundle(cursor);
				}
				else {
					bundle = MeetingNavigator.loadWeekendAssignmentBundle(cursor.getLong(cursor.getColumnIndex("_id")), this);
					if (bundle == null) {
						bundle = new Bundle();
						new DateValue(cursor).saveToBundle(bundle);
					}
				}
				
				openAssignmentDetail(bundle);
				break;
			case 2:
				openWeekDetail(AppHelper.cursorToBundle(cursor));
				break;
			case 3:
				openWeekFromBundle(AppHelper.cursorToBundle(cursor));
				break;
		}
	}
	
	/**
	 * Pages reload without resetting list positions, and the drawer is left as it is.
	 */
	@Override
	public void onDataChanged() {
		pagerAdapter.reloadAll(false);
	}
	
	/**
	 * The old drawer list is emptied, but loaderData keeps its stale ranges until the next load.
	 */
	@Override
	public void onLoaderReset(Loader<ListData> loader) {
		if (loaderData != null)
			loaderData.items.clear();
	}
	
	/**
	 * A finished restore may change people and settings, so the drawer is rebuilt.
	 */
	@Override
	public void onSuccess() {
		reloadLoader();
	}
	
	// A failed restore leaves the data as it was, so there is nothing to reload.
	@Override
	public void onFailure() {
	}
	
	/**
	 * lastPosition is stored first because the default export action and the bundle lookups use
	 * it. Summary rows get no menu. Every branch leaves the row bundle in contextBundle for
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			lastPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			
			int specialEventId;
			String specialEventTitle;
			
			switch (pagerAdapter.getCurrentTabType()) {
				case 0:
					if (ListUtils.isSummaryItem(menuInfo))
						return;
					
					// Congregation mode offers print (16), every student and assistant of that
					// hall and week, and clear hall (13). The query object is opened with true, as
					// in PersonLoader, and closed in finally.
					if (!isMidweekTabSelected()) {
						if (isCongregationMode()) {
							contextBundle = pagerAdapter.getBundle(lastPosition);
							if (contextBundle != null) {
								DateValue dateValue = new DateValue(contextBundle, "Week");
								int hall = contextBundle.getInt("Hall");
								
								menu.setHeaderTitle(dateValue.toDisplayString(this));
								menu.add(0, 16, 0, getString(2131755510));
								
								Cursor cursor = null;
								MeetingScheduleQueries schedule = new MeetingScheduleQueries(this, true);
								try {
									schedule.useFixedRequestCode();
									
									cursor = schedule.getAssistantAssignments(dateValue, hall);
									if (cursor != null && cursor.moveToFirst()) {
										int studentIdIndex = cursor.getColumnIndex("idStudent");
										int studentNameIndex = cursor.getColumnIndex("StudentName");
										int studentFavoriteIndex = cursor.getColumnIndex("StudentFavorite");
										int assistantIdIndex = cursor.getColumnIndex("idAssistant");
										int assistantNameIndex = cursor.getColumnIndex("AssistantName");
										int assistantFavoriteIndex = cursor.getColumnIndex("AssistantFavorite");
										
										do {
											if (!cursor.isNull(studentIdIndex))
												menu.add(cursor.getInt(studentFavoriteIndex), -cursor.getInt(studentIdIndex), 0, cursor.getString(studentNameIndex));
											
											if (!cursor.isNull(assistantIdIndex))
												menu.add(cursor.getInt(assistantFavoriteIndex), -cursor.getInt(assistantIdIndex), 0, cursor.getString(assistantNameIndex));
										} while (cursor.moveToNext());
									}
								}
								catch (Exception e) {
									ErrorReporter.report(e, this);
								}
								finally {
									if (cursor != null)
										cursor.close();
									
									schedule.close();
								}
								
								menu.add(0, 13, 0, getString(2131755256, getString(2131755436)));
							}
							return;
						}
						
						// In the remaining midweek modes, the shared builder lists the
						// assignment's people with no id excluded.
						contextBundle = buildAssignmentContextMenu(this, menu, menuInfo, 0L);
						return;
					}
					
					// In mode -2/-3, "open" appears only when the week type and date allow
					// assigning. Each role holder is then added once; addMenuFromBundle skips an
					// id already in the menu.
					contextBundle = pagerAdapter.getBundle(lastPosition);
					if (contextBundle == null)
						return;
					
					DateValue date = new DateValue(contextBundle, "Week");
					menu.setHeaderTitle(date.toDisplayString(this));
					
					int weekType = contextBundle.getInt("WeekType");
					if (MeetingScheduleQueries.canAssign(weekType, date))
						menu.add(0, 11, 0, getString(2131755258, getString(2131755754).toLowerCase()));
					
					buildMenuFromBundle(menu, contextBundle, "idChairmanLAMM", "ChairmanLAMMName", "ChairmanLAMMFavorite");
					buildMenuFromBundle(menu, contextBundle, "idPrayerO", "PrayerName_O", "PrayerFavorite_O");
					buildMenuFromBundle(menu, contextBundle, "idTreasures", "TreasuresName", "TreasuresFavorite");
					buildMenuFromBundle(menu, contextBundle, "idGems", "GemsName", "GemsFavorite");
					buildMenuFromBundle(menu, contextBundle, "idCounselor1", "Counselor1Name", "Counselor1Favorite");
					buildMenuFromBundle(menu, contextBundle, "idCounselor2", "Counselor2Name", "Counselor2Favorite");
					buildMenuFromBundle(menu, contextBundle, "idLiving1", "Living1Name", "Living1Favorite");
					buildMenuFromBundle(menu, contextBundle, "idLiving2", "Living2Name", "Living2Favorite");
					buildMenuFromBundle(menu, contextBundle, "idLiving3", "Living3Name", "Living3Favorite");
					buildMenuFromBundle(menu, contextBundle, "idCongregationBS", "CongregationBSName", "CongregationBSFavorite");
					buildMenuFromBundle(menu, contextBundle, "idReaderBS", "ReaderBSName", "ReaderBSFavorite");
					buildMenuFromBundle(menu, contextBundle, "idPrayerC", "PrayerName_C", "PrayerFavorite_C");
					
					// A positive week type adds an entry for its special event at the end (group
					// 2, order 3). handleContextMenuItem recognizes it by group 2.
					if (weekType <= 0)
						return;
					
					specialEventId = (int) -contextBundle.getLong("idSpecialEvent");
					specialEventTitle = WeekTypes.getName(this, weekType);
					break;
				case 1:
					contextBundle = pagerAdapter.getBundle(lastPosition);
					if (contextBundle == null)
						return;
					
					menu.setHeaderTitle(new DateValue(contextBundle).toDisplayString(this));
					menu.add(0, 11, 0, getString(2131755258, getString(2131755417).toLowerCase()));
					menu.add(0, 15, 0, getString(2131755293));
					
					// The talk entry's group is the talk number negated, which
					// handleContextMenuItem treats as a talk and negates back. The talk title is
					// kept as its tooltip.
					long talkId = contextBundle.getLong("idTalk");
					if (talkId != 0L)
						setMenuTooltip(menu.add(-contextBundle.getInt("Number"), (int) -talkId, 0,
								StringUtils.formatPair(getString(2131755739), String.valueOf(contextBundle.getInt("Number")))), contextBundle.getString("Title"));
					
					// Speaker entries use order 1, so handleContextMenuItem opens speaker detail
					// for them.
					addMenuFromBundle(menu, contextBundle, "idStudent", "StudentName", "StudentFavorite", 1);
					addMenuFromBundle(menu, contextBundle, "idSymposium", "SymposiumName", "SymposiumFavorite", 1);
					
					buildMenuFromBundle(menu, contextBundle, "idChairman", "ChairmanName", "ChairmanFavorite");
					buildMenuFromBundle(menu, contextBundle, "idReader", "ReaderName", "ReaderFavorite");
					buildMenuFromBundle(menu, contextBundle, "idPrayerC", "PrayerName_C", "PrayerFavorite_C");
					
					int weekendWeekType = contextBundle.getInt("WeekType");
					if (weekendWeekType <= 0)
						return;
					
					specialEventId = (int) -contextBundle.getLong("idSpecialEvent");
					specialEventTitle = WeekTypes.getName(this, weekendWeekType);
					break;
				case 2:
					contextBundle = pagerAdapter.getBundle(lastPosition);
					if (contextBundle != null) {
						menu.setHeaderTitle(new DateValue(contextBundle).toDisplayString(this));
						menu.add(0, 11, 0, getString(2131755258, getString(2131755763).toLowerCase()));
						
						long conductorId = contextBundle.getLong("idConductor");
						if (conductorId != 0L)
							menu.add(contextBundle.getInt("ConductorFavorite"), (int) -conductorId, 0, contextBundle.getString("ConductorName"));
						
						MeetingNavigator.addPersonMenuItems(this, menu, contextBundle.getString("PublisherListIds"));
					}
					return;
				case 3:
					contextBundle = pagerAdapter.getBundle(lastPosition);
					if (contextBundle != null) {
						menu.setHeaderTitle(new DateValue(contextBundle).toDisplayString(this));
						
						// Assembly weeks offer no "open" entry and no person list, only the
						// special-event entry when the week type is positive.
						int attendantsWeekType = contextBundle.getInt("WeekType");
						if (!MeetingScheduleQueries.isAssemblyWeek(attendantsWeekType)) {
							menu.add(0, 11, 0, getString(2131755258, getString(2131755590).toLowerCase()));
							MeetingNavigator.addPersonMenuItems(this, menu, contextBundle.getString("AttendantListIds"));
						}
						
						if (attendantsWeekType > 0)
							menu.add(2, (int) -contextBundle.getLong("idSpecialEvent"), 100, WeekTypes.getName(this, attendantsWeekType));
					}
					return;
				default:
					return;
			}
			
			menu.add(2, specialEventId, 3, specialEventTitle);
		}
		catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}
	
	/**
	 * The selected drawer position decides the kind: rows inside the speakers section open the
	 * speaker editor, and all others open the student editor. This returns true only when a bundle
	 * was found.
	 */
	@Override
	public boolean onItemLongClicked(DrawerItem selectedOption) {
		int index = drawerFragment.getSelectedPosition();
		
		if (loaderData.speakersStart <= index && index < loaderData.speakersEnd) {
			Bundle bundle = MeetingNavigator.loadBundleByIdK(selectedOption.getId(), this);
			if (bundle != null) {
				MeetingNavigator.startSpeakerDetailSave(this, bundle, 510);
				return true;
			}
		}
		else {
			Bundle bundle = MeetingNavigator.getStudentWithGroupBundle(selectedOption.getId(), this);
			if (bundle != null) {
				MeetingNavigator.startStudentDetailSave(this, bundle, 510);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any call marks the import row as highlighted, so it stays visible when the drawer is
	 * rebuilt. If the drawer already exists, the row is shown at once.
	 */
	@Override
	public void refresh() {
		highlightImport = true;
		if (loaderData != null) {
			drawerFragment.setItemVisible(loaderData.importPosition, true);
			drawerFragment.notifyAdapterChanged();
		}
	}
	
	/**
	 * Action rows (-20 to -23) are unchecked at once so they do not stay selected in
	 * multiple-choice mode. Section rows switch that section's choice. Any other row is a person,
	 * opened as a speaker inside the speakers section and as a student elsewhere.
	 */
	@Override
	public void onNavigationItemSelected(DrawerItem selectedOption) {
		switch (selectedOption.getId()) {
			case -23:
				drawerFragment.setCheckedById(selectedOption.getId(), false);
				showProfileDialog();
				break;
			case -22:
				drawerFragment.setCheckedById(selectedOption.getId(), false);
				AppHelper.openSettings(this);
				break;
			case -21:
				drawerFragment.setCheckedById(selectedOption.getId(), false);
				startSync();
				break;
			case -20:
				drawerFragment.setCheckedById(selectedOption.getId(), false);
				AppHelper.requestReviewIfSupported(this);
				break;
			case -18:
				changeAttendantsTab(selectedOption, true);
				break;
			case -17:
			case -16:
			case -15:
				changeFieldService(selectedOption, true);
				break;
			case -11:
				// When the monthly-style option -10 is active, choosing -11 first switches the
				// view to the monthly option 1, then falls through to the normal weekend change.
				if (getCurrentTabId() == -10)
					openWeek(monthDate, 1);
				// fall through
			case -10:
			case -9:
				changeWeekend(selectedOption, true);
				break;
			case -8:
			case -7:
			case -6:
			case -5:
				changeHall(selectedOption, true);
				break;
			case -4:
			case -3:
			case -2:
				changeMidweek(selectedOption, true);
				break;
			default:
				int index = drawerFragment.getSelectedPosition();
				drawerFragment.setCheckedPosition(index, false);
				
				if (loaderData.speakersStart <= index && index < loaderData.speakersEnd)
					MeetingNavigator.startSpeakerDetail(this, selectedOption.getId(), selectedOption.getLabel(), 1, 510);
				else
					MeetingNavigator.startStudentDetailActivity(this, selectedOption.getId(), selectedOption.getLabel(), 1, 510);
				break;
		}
	}
	
	/**
	 * The loader receives the profile flags as they are at creation. A profile change restarts the
	 * activity, which creates a new loader.
	 */
	@Override
	public Loader<ListData> onCreateLoader(int id, Bundle args) {
		return new PersonLoader(this, settings);
	}
	
	/**
	 * A result carrying RESTART_ACTIVITY is forwarded as this activity's own result before
	 * restarting. Otherwise the request code decides the scope: 0 reloads everything with reset
	 * positions, 510 reloads everything, 515, 525 and 535 refresh one page, and 1007 starts the
	 * backup restore.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			setResult(resultCode, data);
			restartActivity();
			return;
		}
		
		switch (requestCode) {
			case 0:
				reloadAndRefresh(true);
				break;
			case 207:
				AppHelper.markRatedIfReturnedLater(this);
				break;
			case 510:
				if (resultCode == RESULT_OK)
					reloadData();
				break;
			case 515:
				if (resultCode == RESULT_OK)
					refreshMidweekPage();
				break;
			case 525:
				if (resultCode == RESULT_OK)
					refreshWeekendPage();
				break;
			case 535:
				if (resultCode == RESULT_OK)
					refreshFieldServicePage();
				break;
			case 1007:
				if (resultCode == RESULT_OK)
					startSync();
				break;
			case 9243:
				AppHelper.notifyActivityResult(this, resultCode);
				break;
		}
	}
	
	/**
	 * The current tab decides how item ids are read: 11 opens, 12 deletes, 13 clears a hall, 15
	 * adds a note, 16 prints, and any other id is a person, talk or event entry. This returns
	 * false only for an unknown tab type.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (pagerAdapter.getCurrentTabType()) {
			case 0:
				switch (item.getItemId()) {
					case 11:
						if (isMidweekTabSelected())
							openSpecialEventOrAssignment(contextBundle);
						else
							openMidweekDetailOrSpecial(contextBundle);
						return true;
					case 12:
						confirmDeleteDialog(contextBundle);
						return true;
					case 13:
						showHallDialog();
						return true;
					case 15:
						AssignmentDetailSave.addNote(this, contextBundle);
						return true;
					case 16:
						handleExportOrShareMenu(item.getItemId());
						return true;
					default:
						handleContextMenuItem(item);
						return true;
				}
			case 1:
				switch (item.getItemId()) {
					case 11:
						openAssignmentDetail(contextBundle);
						return true;
					case 15:
						WeekendAssignmentDetailSave.addNote(this, contextBundle);
						return true;
					default:
						handleContextMenuItem(item);
						return true;
				}
			case 2:
				if (item.getItemId() != 11) {
					handleContextMenuItem(item);
					return true;
				}
				openWeekDetail(contextBundle);
				return true;
			case 3:
				if (item.getItemId() != 11) {
					handleContextMenuItem(item);
					return true;
				}
				openWeekFromBundle(contextBundle);
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * The steps run in a set order. Flags come first, then the layout, the dates and the drawer
	 * choices, which are needed to build the adapter and tabs. The bottom bar needs the adapter,
	 * and the loader starts last, when every field its callbacks read is set.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		SharedPreferences prefs = getMeetingPreferences();
		loadProfile(prefs);
		
		// Example: midweek and weekend pages on, the service page on and attendants off give a
		// page count of 3. The count must match the tabs added below, because it bounds the
		// restored last tab.
		int midweekPage = settings.lmmoEnabled ? 1 : 0;
		int weekendPage = settings.cbeEnabled || settings.ptcEnabled ? 1 : 0;
		
		int pageCount = weekendPage != 0 ? midweekPage + 1 : midweekPage;
		if (settings.soEnabled)
			pageCount++;
		if (settings.cbeEnabled)
			pageCount++;
		
		AppHelper.setupDialogTitle(this, R.layout.com_activity_drawer, 2131755581, true);
		
		if (!restoreOrImport(icicle) && !AppHelper.showStartupDialogs(this, icicle, false, AppHelper.PromptType.ServiceReports,
				AppHelper.PromptType.Territory, AppHelper.PromptType.Secretary,
				AppHelper.PromptType.Toolmaps, AppHelper.PromptType.WaterMeter))
			checkPublicTalkReminder();
		
		if (icicle != null) {
			weeklyDate = new DateValue(icicle, "Weekly");
			monthDate = new DateValue(icicle, "Month");
			bimonthlyDate = new DateValue(icicle, "Bimonthly");
			quarterDate = new DateValue(icicle, "Quartely");
			biannualDate = new DateValue(icicle, "Bianual");
			yearDate = new DateValue(icicle, "Year");
			lastMenuId = icicle.getInt("lastIdMenu");
			lastPosition = icicle.getInt("lastPosition");
			
			pendingState.restore(icicle);
			AssignmentDetailSave.restoreState(icicle);
		}
		else
			initWeekPages();
		
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFabClick();
			}
		});
		
		// Each choice starts from a default and is replaced by the stored value when present, then
		// limited to the ids its section can hold.
		weekendItem = new DrawerItem(-9, getString(2131755754));
		weekendItem = new DrawerItem(prefs, "Weekend", weekendItem);
		weekendItem.setAllowedIds(-9, -10, -11);
		
		fieldServiceItem = new DrawerItem(-15, getString(2131755754));
		fieldServiceItem = new DrawerItem(prefs, "FieldService", fieldServiceItem);
		fieldServiceItem.setAllowedIds(-15, -16, -17);
		
		attendantsItem = new DrawerItem(-18, getString(2131755754));
		
		midweekItem = new DrawerItem(-2, getString(2131755754));
		midweekItem = new DrawerItem(prefs, "Midweek", midweekItem);
		midweekItem.setAllowedIds(-2, -3, -4);
		
		hallItem = new DrawerItem(-5, getString(2131755655));
		hallItem = new DrawerItem(prefs, hallItem);
		// The allowed hall ids follow the hall count exactly as the loader builds the hall
		// section: 1 allows -5 to -7, 2 allows -5 to -8, and any other count allows -5 only.
		switch (LocalCongregationPreference.getHalls(this)) {
			case 1:
				hallItem.setAllowedIds(-5, -6, -7);
				break;
			case 2:
				hallItem.setAllowedIds(-5, -6, -7, -8);
				break;
			default:
				hallItem.setAllowedIds(-5);
		}
		
		// Without the flag, the drawer has no -9 row, so a stored -9 or -11 is replaced by -10.
		if (!settings.cbeEnabled && weekendItem.getId() != -10)
			weekendItem = new DrawerItem(-10, getString(2131755740));
		
		pagerAdapter = new SchedulePagerAdapter(this, (ViewPager) findViewById(R.id.container), midweekItem, hallItem, weekendItem, fieldServiceItem, attendantsItem);
		
		if (midweekPage != 0)
			pagerAdapter.addTab(getMidweekTitle(midweekItem, hallItem), 0);
		
		if (weekendPage != 0)
			pagerAdapter.addTab(getWeekTitleForTab(weekendItem), 1);
		
		if (settings.soEnabled)
			pagerAdapter.addTab(getFieldServiceTitle(fieldServiceItem), 2);
		
		if (settings.cbeEnabled)
			pagerAdapter.addTab(getAttendantsTitle(attendantsItem), 3);
		
		tabsHelper = new AccountTabs(this, pagerAdapter, 1L, "meeting");
		tabsHelper.setListener(new AccountTabs.AccountTabListener() {
			@Override
			public void onTabSelected(int position, long option, boolean pageShowed) {
				// Choosing option -10 while weekend entry -11 is active switches the weekend entry
				// to -10.
				if (option == -10L && weekendItem.getId() == -11) {
					drawerFragment.setCheckedById(-10L, true);
					changeWeekend(drawerFragment.getItemById(-10L), pageShowed);
				}
				
				if (!pageShowed) {
					showWeek((int) option);
					
					// keep the other tabs on the same period
					switch (pagerAdapter.getCurrentTabType()) {
						case 0:
							tabsHelper.selectTab(1, option);
							tabsHelper.selectTab(2, option);
							tabsHelper.selectTab(3, option);
							break;
						case 1:
							tabsHelper.selectTab(0, option);
							tabsHelper.selectTab(2, option);
							tabsHelper.selectTab(3, option);
							break;
						case 2:
							tabsHelper.selectTab(1, option);
							tabsHelper.selectTab(0, option);
							tabsHelper.selectTab(3, option);
							break;
						case 3:
							tabsHelper.selectTab(1, option);
							tabsHelper.selectTab(0, option);
							tabsHelper.selectTab(2, option);
							break;
					}
				}
				
				// Option -10 has no period to step through, so the next and previous items are
				// hidden. nextItem and previousItem are set by onCreateOptionsMenu.
				nextItem.setVisible(option != -10L);
				previousItem.setVisible(option != -10L);
			}
		});
		
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending);
		groupBy = prefs.getBoolean("GroupBy", groupBy);
		
		// The stored tab is used only when there is more than one page, and it falls back to 0
		// when it no longer exists, for example after pages were turned off.
		int startTab = 0;
		if (pageCount > 1)
			startTab = prefs.getInt("LastTab", 0);
		
		if (pageCount <= startTab)
			startTab = 0;
		
		// The adapter's option, date and flags are set before the first page is shown, so
		// fragments created for it are configured from the start.
		pagerAdapter.option = (int) tabsHelper.getOptionId(startTab);
		pagerAdapter.date = getWeekByTab(pagerAdapter.option);
		pagerAdapter.sortAsc = sortAscending;
		pagerAdapter.groupBy = groupBy;
		pagerAdapter.setCurrentTab(startTab, true);
		
		updateFabVisibility(pagerAdapter.getCurrentTabType());
		
		setupBottomBar();
		
		pagerAdapter.setPageChangeListener(new BaseTabPagerAdapter.PageChangeListener() {
			@Override
			public void onPageChanged(int position, int tabType, boolean pageSelected, boolean firstOpen) {
				updateBottomBarVisibility(tabType);
				updateMenuVisibility(tabType);
				updateAttendantPositions(tabType, true);
				updateFabVisibility(tabType);
			}
		});
		
		// The drawer allows several checked rows, one per section, which the ensure and change
		// methods rely on.
		NavigationDrawerFragment fragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment = fragment;
		
		if (fragment != null)
			fragment.enableMultipleChoice();
		
		setupSortMenu(pagerAdapter.option);
		
		loaderCallbacks = this;
		initLoader(0, null, this);
	}
	
	/**
	 * The week share and export items need at least two of the midweek, attendants and service
	 * pages; the weekend-only flag is not counted. The default sort item is added in code with id
	 * 6, and the stored sort id is checked when the menu has it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		nextItem = menu.findItem(R.id.menu_next);
		previousItem = menu.findItem(R.id.menu_previous);
		
		groupByItem = menu.findItem(R.id.menu_groupby);
		groupByItem.setChecked(groupBy);
		
		studentNewItem = menu.findItem(R.id.menu_student_assignment_new);
		speakerNewItem = menu.findItem(R.id.menu_speaker_assignment_new);
		serviceNewItem = menu.findItem(R.id.menu_service_assignment_new);
		shareS140Item = menu.findItem(R.id.menu_share_S140);
		exportS140Item = menu.findItem(R.id.menu_export_S140);
		
		int tabsCount = settings.lmmoEnabled ? 1 : 0;
		if (settings.cbeEnabled)
			tabsCount++;
		
		if ((settings.soEnabled ? tabsCount + 1 : tabsCount) < 2) {
			menu.findItem(R.id.menu_share_week).setVisible(false);
			menu.findItem(R.id.menu_export_week).setVisible(false);
		}
		
		sortMenu = menu.findItem(R.id.menu_sort);
		sortItem = sortMenu.getSubMenu().add(0, 6, 2, 2131755186);
		sortItem.setCheckable(true);
		
		MenuItem selectedSort = sortMenu.getSubMenu().findItem(sortMenuId);
		checkSortMenuItem(selectedSort == null ? sortItem : selectedSort);
		
		updateMenuVisibility(pagerAdapter.getCurrentTabType());
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Loader 0 is destroyed, the tabs adapter is emptied and the pager adapter is released before
	 * the framework teardown.
	 */
	@Override
	public void onDestroy() {
		destroyLoader(0);
		
		ArrayAdapter tabs = tabsHelper;
		if (tabs != null)
			tabs.clear();
		
		BaseTabPagerAdapter adapter = pagerAdapter;
		if (adapter != null)
			adapter.destroy();
		
		super.onDestroy();
	}
	
	/**
	 * With a pending jump, Back restores the old drawer choices and then the period, and consumes
	 * the event so the activity stays open. Otherwise the last tab is saved and the key goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pendingState.changed) {
				int option = pendingState.option;
				
				int midweekId = pendingState.midweekId;
				if (midweekId != -1)
					selectMidweekIndex(drawerFragment.getPositionById(midweekId));
				
				int hallId = pendingState.hallId;
				if (hallId != -1)
					selectHallIndex(drawerFragment.getPositionById(hallId));
				
				pendingState.revert(tabsHelper, getWeekByTab(option));
				return true;
			}
			
			saveLastTab();
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The base class handles the item first, for example the drawer toggle. Home finishes the
	 * activity only when no drawer toggle is active. Sort items 6 and 7 both go through
	 * changeSortOrder.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
			case 6:
			case 7:
				changeSortOrder(item);
				return true;
			case android.R.id.home:
				if (!drawerFragment.isDrawerToggleEnabled()) {
					saveLastTab();
					finish();
				}
				break;
			case R.id.menu_auto:
				showAutoAssignDialog();
				return true;
			case R.id.menu_currentweek:
				openWeekInAttendantsTab(CommonUtils.today());
				return true;
			case R.id.menu_export_S140:
			case R.id.menu_export_import:
			case R.id.menu_export_schedule:
			case R.id.menu_export_week:
			case R.id.menu_share_S140:
			case R.id.menu_share_import:
			case R.id.menu_share_schedule:
			case R.id.menu_share_week:
				handleExportOrShareMenu(item.getItemId());
				return true;
			case R.id.menu_groupby:
				toggleGroupBy(item);
				return true;
			case R.id.menu_next:
				goToNextWeek();
				return true;
			case R.id.menu_previous:
				goToPreviousWeek();
				return true;
			case R.id.menu_service_assignment_new:
				openServiceAssignmentNew();
				return true;
			case R.id.menu_speaker_assignment_new:
				openSpeakerAssignmentNew();
				return true;
			case R.id.menu_student_assignment_new:
				MeetingNavigator.startAssignmentDetailNew(this, 515);
				return true;
			default:
				break;
		}
		
		return false;
	}
	
	/**
	 * Granted: 21 reloads the drawer so contact photos appear, 2874 confirms the pending import,
	 * and 8501 and 8502 run the remembered export. Denied: 1928 turns off the public talk
	 * reminder, 8502 still runs the export, and any other code does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (AppHelper.checkPermissionResult(this, requestCode, grantResults)) {
			if (requestCode == 21) {
				reloadLoader();
				return;
			}
			
			if (requestCode == 2874) {
				ImportPreferenceBase.ConfirmDialogImport(this, importItems, getImportSource(), ImportPreference.GetImportListenerBase(this));
				return;
			}
			
			if (requestCode != 8501 && requestCode != 8502)
				return;
		}
		else {
			if (requestCode == 1928) {
				GeneralPreference.DisabledPublicTalkReminder(this);
				return;
			}
			
			if (requestCode != 8502)
				return;
		}
		
		handleExportOrShare();
	}
	
	/**
	 * Shared resume checks from AppHelper run on every return to the screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		AppHelper.onResumeCheck(this);
	}
	
	/**
	 * The keys must match the ones onCreate reads, including their spellings "Quartely" and
	 * "Bianual".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (weeklyDate != null)
			weeklyDate.writeToBundle(outState, "Weekly");
		if (monthDate != null)
			monthDate.writeToBundle(outState, "Month");
		if (bimonthlyDate != null)
			bimonthlyDate.writeToBundle(outState, "Bimonthly");
		if (quarterDate != null)
			quarterDate.writeToBundle(outState, "Quartely");
		if (biannualDate != null)
			biannualDate.writeToBundle(outState, "Bianual");
		if (yearDate != null)
			yearDate.writeToBundle(outState, "Year");
		
		if (importItems != null)
			ImportPreferenceBase.SaveInstanceState(outState, importItems);
		
		pendingState.save(outState);
		
		outState.putInt("lastIdMenu", lastMenuId);
		outState.putInt("lastPosition", lastPosition);
		
		AssignmentDetailSave.saveState(outState);
		saveLastTab();
	}
	
	/**
	 * Builds the whole drawer list on a background thread from the profile flags and the local
	 * database, and records where each section starts and ends.
	 */
	public static final class PersonLoader extends AsyncTaskLoader<ListData> {
		
		/**
		 * The activity is kept for strings, resources, permission checks and database access
		 * throughout loading.
		 */
		private Activity activity;
		private MeetingNavigator.ProfileFlags settings;
		
		public PersonLoader(Activity activity, MeetingNavigator.ProfileFlags settings) {
			super(activity);
			this.activity = activity;
			this.settings = settings;
		}
		
		/**
		 * Each person row becomes a drawer item that may join several sections. The first list to
		 * take it keeps the original, and later lists get clones, so each list owns its own
		 * object. Sections with no members are not added and keep their 0 and -1 ranges.
		 */
		private void loadPersonOptions(ListData data, MeetingScheduleQueries schedule) {
			Cursor cursor = null;
			try {
				cursor = schedule.getStudentsCursor();
				if (cursor != null && cursor.moveToFirst()) {
					List<DrawerItem> normalPersons = new ArrayList<>();
					List<DrawerItem> brotherPersons = new ArrayList<>();
					List<DrawerItem> speakerPersons = new ArrayList<>();
					List<DrawerItem> attendantPersons = new ArrayList<>();
					
					int idIndex = cursor.getColumnIndex("_id");
					int fullNameIndex = cursor.getColumnIndex("FullName");
					int contactIndex = cursor.getColumnIndex("thumbnailUri");
					int approvedIndex = cursor.getColumnIndex("Approved");
					int congregationIndex = cursor.getColumnIndex("idCongregation");
					int statusIndex = cursor.getColumnIndex("Status");
					int attendantReceptionIndex = cursor.getColumnIndex("AttendantReception");
					int attendantHallIndex = cursor.getColumnIndex("AttendantHall");
					int attendantSoundVideoIndex = cursor.getColumnIndex("AttendantSoundVideo");
					int attendantVideoConferenceIndex = cursor.getColumnIndex("AttendantVideoconference");
					int attendantMicrophonesIndex = cursor.getColumnIndex("AttendantMicrophones");
					int attendantStageIndex = cursor.getColumnIndex("AttendantStage");
					
					// Contact permission is checked once, on the first row with a photo: -1 means
					// unknown, 1 granted, 0 denied. Denial requests code 21 after the loop, and a
					// grant reloads the drawer.
					int permission = -1;
					do {
						DrawerItem option = new DrawerItem((int) cursor.getLong(idIndex), cursor.getString(fullNameIndex), R.drawable.ic_account_star);
						if (!cursor.isNull(contactIndex)) {
							if (permission == -1)
								permission = AppHelper.hasPermission(activity, "android.permission.READ_CONTACTS") ? 1 : 0;
							
							if (permission == 1)
								option.setIcon(ButtonContact.loadCircularPhoto(activity, Uri.parse(cursor.getString(contactIndex))));
						}
						
						// Local means no congregation. Speakers are non-local people plus local
						// people whose Approved is 1. Leaders are local with Status of 1 or more.
						// Attendants are local with any attendant flag set.
						boolean isLocal = cursor.isNull(congregationIndex);
						boolean isSpeaker = !(cursor.isNull(congregationIndex) && cursor.getInt(approvedIndex) != 1);
						boolean isLeader = cursor.isNull(congregationIndex) && cursor.getInt(statusIndex) >= 1;
						boolean isAttendant = cursor.isNull(congregationIndex) && (cursor.getInt(attendantReceptionIndex) == 1
								|| cursor.getInt(attendantHallIndex) == 1 || cursor.getInt(attendantReceptionIndex) == 1
								|| cursor.getInt(attendantSoundVideoIndex) == 1 || cursor.getInt(attendantVideoConferenceIndex) == 1
								|| cursor.getInt(attendantMicrophonesIndex) == 1 || cursor.getInt(attendantStageIndex) == 1);
						
						if (isLocal)
							normalPersons.add(option);
						
						if (isSpeaker) {
							if (isLocal)
								brotherPersons.add(option.clone());
							else
								brotherPersons.add(option);
						}
						
						if (isLeader)
							speakerPersons.add(option.clone());
						
						if (isAttendant)
							attendantPersons.add(option.clone());
					} while (cursor.moveToNext());
					
					// Each section is a header, its people and an empty separator. Its end
					// position comes after the separator, which HallClickHandler's bound relies on
					// for halls.
					if (normalPersons.size() > 0) {
						data.studentsStart = data.items.size();
						data.items.add(new DrawerItem(activity.getString(2131755611)));
						data.items.addAll(normalPersons);
						data.items.add(new DrawerItem());
						data.studentsEnd = data.items.size();
					}
					
					if (brotherPersons.size() > 0) {
						data.speakersStart = data.items.size();
						data.items.add(new DrawerItem(activity.getString(2131755557)));
						data.items.addAll(brotherPersons);
						data.items.add(new DrawerItem());
						data.speakersEnd = data.items.size();
					}
					
					if (speakerPersons.size() > 0) {
						data.leadersStart = data.items.size();
						data.items.add(new DrawerItem(activity.getString(2131755838)));
						data.items.addAll(speakerPersons);
						data.items.add(new DrawerItem());
						data.leadersEnd = data.items.size();
					}
					
					if (attendantPersons.size() > 0) {
						data.attendantPersonsStart = data.items.size();
						data.items.add(new DrawerItem(activity.getString(2131755594)));
						data.items.addAll(attendantPersons);
						data.items.add(new DrawerItem());
						data.attendantPersonsEnd = data.items.size();
					}
					
					if (permission == 0)
						AppHelper.checkPermissions(activity, 21, "android.permission.READ_CONTACTS");
				}
			}
			catch (Exception e) {
				ErrorReporter.report(e, activity);
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		/**
		 * The order is fixed: title, import row, weekend, midweek, field service, attendants,
		 * halls, then people, and the optional restore, profile and settings rows. Person ranges
		 * start at 0 and -1 so a skipped section hides nothing. On an error, the list built so far
		 * is returned.
		 */
		@Override
		public ListData loadInBackground() {
			ListData data = new ListData();
			
			data.items = new ArrayList<>();
			data.speakersStart = 0;
			data.speakersEnd = -1;
			data.studentsStart = 0;
			data.studentsEnd = -1;
			data.leadersStart = 0;
			data.leadersEnd = -1;
			data.attendantPersonsStart = 0;
			data.attendantPersonsEnd = -1;
			
			MeetingScheduleQueries schedule = new MeetingScheduleQueries(activity, true);
			try {
				schedule.useFixedRequestCode();
				
				// The import row's position is recorded so that its visibility can be toggled
				// later without searching the list.
				data.items.add(new DrawerItem(activity.getString(2131755581), true));
				data.importPosition = data.items.size();
				data.items.add(new DrawerItem(-20, activity.getString(2131755170), activity.getResources().getDrawable(R.drawable.com_ic_file_download_red_36dp)));
				
				data.weekendStart = data.items.size();
				data.items.add(new DrawerItem(activity.getString(2131755571)));
				// The -9 row depends on the profile flag, while -10 and -11 are always present.
				// This matches the fallback in ensureWeekendTab.
				if (settings.cbeEnabled)
					data.items.add(new DrawerItem(-9, activity.getString(2131755754), activity.getString(2131755759), R.drawable.ic_home_account));
				data.items.add(new DrawerItem(-10, activity.getString(2131755740), activity.getString(2131755614), R.drawable.ic_home_import_outline));
				data.items.add(new DrawerItem(-11, activity.getString(2131755556), activity.getString(2131755436), R.drawable.ic_home_export_outline));
				data.items.add(new DrawerItem());
				data.weekendEnd = data.items.size();
				
				data.midweekStart = data.items.size();
				// Without the midweek page, only the separator is added, so this section is a
				// single empty row.
				if (settings.lmmoEnabled) {
					data.items.add(new DrawerItem(activity.getString(2131755474)));
					data.items.add(new DrawerItem(-2, activity.getString(2131755754), activity.getString(2131755759), R.drawable.ic_home_account));
					data.items.add(new DrawerItem(-3, activity.getString(2131755436), activity.getString(2131755583), R.drawable.ic_account_tie_white));
					data.items.add(new DrawerItem(-4, activity.getString(2131755436), activity.getString(2131755564), R.drawable.ic_library_white_24dp));
				}
				data.items.add(new DrawerItem());
				data.midweekEnd = data.items.size();
				
				data.fieldServiceStart = data.items.size();
				data.items.add(new DrawerItem(activity.getString(2131755464)));
				data.items.add(new DrawerItem(-15, activity.getString(2131755754), activity.getString(2131755759), R.drawable.ic_home_account));
				data.items.add(new DrawerItem(-16, activity.getString(2131755466), activity.getString(2131755467), R.drawable.ic_briefcase_variant_outline));
				data.items.add(new DrawerItem(-17, activity.getString(2131755481), activity.getString(2131755436), R.drawable.ic_archive_outline));
				data.items.add(new DrawerItem());
				data.fieldServiceEnd = data.items.size();
				
				data.attendantsStart = data.items.size();
				data.items.add(new DrawerItem(activity.getString(2131755594)));
				data.items.add(new DrawerItem(-18, activity.getString(2131755754), activity.getString(2131755759), R.drawable.ic_home_account));
				data.items.add(new DrawerItem());
				data.attendantsEnd = data.items.size();
				
				int hallCount = LocalCongregationPreference.getHalls(activity);
				data.hallStart = data.items.size();
				data.items.add(new DrawerItem(activity.getString(2131755656)));
				// With no halls, only -5 exists and hallFirst points to it. Otherwise -5 is
				// followed by the per-hall rows -6 and -7, plus -8 for two halls, and hallFirst
				// points to -6.
				if (hallCount == 0) {
					data.hallFirst = data.items.size();
					data.items.add(new DrawerItem(-5, activity.getString(2131755650), R.drawable.ic_sofa));
				}
				else {
					data.items.add(new DrawerItem(-5, activity.getString(2131755655), R.drawable.ic_home_account));
					data.hallFirst = data.items.size();
					data.items.add(new DrawerItem(-6, activity.getString(2131755650), R.drawable.ic_sofa));
					data.items.add(new DrawerItem(-7, activity.getString(2131755651), R.drawable.ic_group_white_24px));
					if (hallCount == 2)
						data.items.add(new DrawerItem(-8, activity.getString(2131755653), R.drawable.ic_group_white_24px));
				}
				data.items.add(new DrawerItem());
				data.hallEnd = data.items.size();
				
				loadPersonOptions(data, schedule);
				
				if (AppHelper.isOnlineRestoreAvailable(activity))
					data.items.add(new DrawerItem(-21, activity.getString(2131755130), R.drawable.com_ic_system_update_alt_white_24px));
				
				data.items.add(new DrawerItem(-23, activity.getString(2131755733), R.drawable.ic_account_cog));
				data.items.add(new DrawerItem(-22, activity.getString(2131755267), R.drawable.com_ic_settings_white_24px));
			}
			catch (Exception e) {
				ErrorReporter.report(e, activity);
			}
			finally {
				schedule.close();
			}
			
			return data;
		}
	}
	
	// start/end positions of the drawer sections
	public static class ListData {
		/**
		 * These are drawer positions. Each end is exclusive and lies after the section's
		 * separator, and hallFirst is the first per-hall row.
		 */
		List<DrawerItem> items;
		int importPosition;
		int weekendStart;
		int weekendEnd;
		int midweekStart;
		int midweekEnd;
		int fieldServiceStart;
		int fieldServiceEnd;
		int attendantsStart;
		int attendantsEnd;
		int hallStart;
		int hallFirst;
		int hallEnd;
		int speakersStart;
		int speakersEnd;
		int studentsStart;
		int studentsEnd;
		int leadersStart;
		int leadersEnd;
		int attendantPersonsStart;
		int attendantPersonsEnd;
	}
	
	/**
	 * This holds one level of undo for jumps made by selectWeekAndTab. It is saved and restored
	 * with the instance state.
	 */
	private class PendingState {
		public DateValue lastDate;
		public int option;
		public int hallId;
		public int midweekId;
		public boolean changed = false;
		
		/**
		 * Missing keys give option 6 and a not-changed flag, so nothing reverts after a clean
		 * start.
		 */
		public void restore(Bundle icicle) {
			changed = icicle.getBoolean("lastChanged", false);
			option = icicle.getInt("Option", 6);
			lastDate = new DateValue(icicle, "lastDate");
			hallId = icicle.getInt("Hall");
			midweekId = icicle.getInt("Midweek");
		}
		
		/**
		 * The saved date is copied into the live period object of the saved option, both drawer
		 * ids are cleared, and the view returns to that option with every page reloaded.
		 */
		public void revert(AccountTabs tabs, DateValue item) {
			changed = false;
			item.year = lastDate.year;
			item.month = lastDate.month;
			item.day = lastDate.day;
			hallId = -1;
			midweekId = -1;
			tabs.selectOption(option);
			updateWeekView(option, true);
		}
		
		/**
		 * lastDate is written only when set, because it stays null until the first jump.
		 */
		public void save(Bundle outState) {
			outState.putBoolean("lastChanged", changed);
			if (lastDate != null)
				lastDate.writeToBundle(outState, "lastDate");
			outState.putInt("Option", option);
			outState.putInt("Hall", hallId);
			outState.putInt("Midweek", midweekId);
		}
	}
	
	/**
	 * Holds the period, sort and grouping state shared by the four list fragments and keeps a
	 * reference to each fragment once created. When a reload is asked for before a fragment
	 * exists, a pending flag is set instead, so the fragment loads when it is restored.
	 */
	public static class SchedulePagerAdapter extends BaseTabPagerAdapter {
		/**
		 * This is the current period option and its date object, passed to every fragment when it
		 * is created or restored.
		 */
		public int option;
		public DateValue date;
		public boolean sortAsc;
		private SpeakerAssignmentFragment weekendFragment = null;
		private MidweekFragment midweekFragment = null;
		private ServiceAssignmentFragment fieldServiceFragment = null;
		private AttendantsFragment attendantsFragment = null;
		private boolean groupBy = true;
		private boolean midweekPending = false;
		private boolean weekendPending = false;
		private boolean fieldServicePending = false;
		private boolean attendantsPending = false;
		private DrawerItem midweekItem;
		private DrawerItem hallItem;
		private DrawerItem weekendItem;
		private DrawerItem fieldServiceItem;
		private DrawerItem attendantsItem;
		
		/**
		 * The drawer choices given here configure fragments as they are created. Later changes
		 * arrive through the setter methods.
		 */
		public SchedulePagerAdapter(AppCompatActivity activity, ViewPager pager, DrawerItem midweekItem, DrawerItem hallItem, DrawerItem weekendItem,
				DrawerItem fieldServiceItem, DrawerItem attendantsItem) {
			super(activity, pager);
			this.midweekItem = midweekItem;
			this.hallItem = hallItem;
			this.weekendItem = weekendItem;
			this.fieldServiceItem = fieldServiceItem;
			this.attendantsItem = attendantsItem;
		}
		
		/**
		 * A missing fragment is marked pending so that it loads once it is restored.
		 */
		private void reloadWeekend(boolean resetPosition) {
			SpeakerAssignmentFragment fragment = weekendFragment;
			if (fragment != null) {
				fragment.reload();
				if (resetPosition)
					weekendFragment.resetPosition();
			}
			else
				weekendPending = true;
		}
		
		/**
		 * The position picks the fragment kind: 0 midweek, 1 weekend, 2 field service, 3
		 * attendants. Each new fragment is kept and configured from the adapter's current state,
		 * and any other position gets an empty fragment.
		 */
		@Override
		public Fragment createFragment(int position) {
			switch (position) {
				case 0:
					(midweekFragment = new MidweekFragment()).setup(midweekItem, hallItem, option, date, sortAsc);
					return midweekFragment;
				case 1:
					(weekendFragment = new SpeakerAssignmentFragment()).configure(weekendItem, option, date, sortAsc);
					return weekendFragment;
				case 2:
					(fieldServiceFragment = new ServiceAssignmentFragment()).setListState(fieldServiceItem, option, date, sortAsc, groupBy);
					return fieldServiceFragment;
				case 3:
					(attendantsFragment = new AttendantsFragment()).setState(attendantsItem, option, date, sortAsc);
					return attendantsFragment;
				default:
					return new Fragment();
			}
		}
		
		/**
		 * Fragments recreated by the framework are re-linked and reconfigured here. A pending
		 * reload runs only if the fragment is ready, and the flag is cleared either way.
		 */
		@Override
		public void onFragmentRestored(Fragment fragment, int position) {
			switch (position) {
				case 0:
					(midweekFragment = (MidweekFragment) fragment).setup(midweekItem, hallItem, option, date, sortAsc);
					if (midweekPending) {
						if (midweekFragment.isReady())
							midweekFragment.loadData();
						midweekPending = false;
					}
					break;
				case 1:
					(weekendFragment = (SpeakerAssignmentFragment) fragment).configure(weekendItem, option, date, sortAsc);
					if (weekendPending) {
						if (weekendFragment.isReady())
							weekendFragment.loadData();
						weekendPending = false;
					}
					break;
				case 2:
					(fieldServiceFragment = (ServiceAssignmentFragment) fragment).setListState(fieldServiceItem, option, date, sortAsc, groupBy);
					if (fieldServicePending) {
						if (fieldServiceFragment.isReady())
							fieldServiceFragment.loadData();
						fieldServicePending = false;
					}
					break;
				case 3:
					(attendantsFragment = (AttendantsFragment) fragment).setState(attendantsItem, option, date, sortAsc);
					if (attendantsPending) {
						if (attendantsFragment.isReady())
							attendantsFragment.loadData();
						attendantsPending = false;
					}
					break;
			}
		}
		
		/**
		 * Only the fragment of the current tab exports. Nothing happens when it has not been
		 * created.
		 */
		public void exportSchedule(ExportHelper.ExportCallback callback) {
			switch (getCurrentTabType()) {
				case 0:
					if (midweekFragment != null)
						midweekFragment.exportSchedule(callback);
					break;
				case 1:
					if (weekendFragment != null)
						weekendFragment.startExport(callback);
					break;
				case 2:
					if (fieldServiceFragment != null)
						fieldServiceFragment.exportCalendar(callback);
					break;
				case 3:
					if (attendantsFragment != null)
						attendantsFragment.startExport(callback);
					break;
			}
		}
		
		/**
		 * The week export is built from the adapter's own state, so it works even when no midweek
		 * fragment exists.
		 */
		public void exportWeek(ExportHelper.ExportCallback callback) {
			MidweekFragment.exportWeek(callback, activity, midweekItem, hallItem, date, option, sortAsc);
		}
		
		/**
		 * As with exportSchedule, the current tab's fragment handles the call, and a missing
		 * fragment means nothing happens.
		 */
		public void exportImport(ExportHelper.ExportCallback callback) {
			switch (getCurrentTabType()) {
				case 0:
					if (midweekFragment != null)
						midweekFragment.exportImport(callback);
					break;
				case 1:
					if (weekendFragment != null)
						weekendFragment.startImport(callback);
					break;
				case 2:
					if (fieldServiceFragment != null)
						fieldServiceFragment.importSchedule(callback);
					break;
				case 3:
					if (attendantsFragment != null)
						attendantsFragment.startImport(callback);
					break;
			}
		}
		
		/**
		 * When the "convertPDF" default preference is set, the export runs at once. Otherwise a
		 * dialog with a checkbox bound to that preference is shown first. OK exports with the
		 * adapter's current date and option, and the neutral button opens the store page for the
		 * package named in the call.
		 */
		public void exportS140(final ExportHelper.ExportCallback callback) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (prefs.getBoolean("convertPDF", false)) {
				MidweekFragment.exportS140(callback, activity, date, option);
			}
			else {
				FragmentActivity context = activity;
				View view = AppHelper.buildCheckboxView(context,
						StringUtils.concatLines(StringUtils.joinStrings(context, 2131755810, 2131755811, 2131755812), activity.getString(2131755180)),
						prefs, "convertPDF");
				
				new AlertDialog.Builder(activity)
					.setTitle(2131755507)
					.setIcon(AppHelper.getDefaultIcon(activity))
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SchedulePagerAdapter adapter = SchedulePagerAdapter.this;
							MidweekFragment.exportS140(callback, adapter.activity, adapter.date, adapter.option);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setNeutralButton("Microsoft Excel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppHelper.openPlayStorePage(SchedulePagerAdapter.this.activity, "com.microsoft.office.excel");
						}
					})
					.show();
			}
		}
		
		/**
		 * Fragments that exist get the new period without being reloaded here. Missing ones are
		 * marked pending.
		 */
		public void setPeriod(int option, DateValue date) {
			this.option = option;
			this.date = date;
			
			if (midweekFragment != null)
				midweekFragment.setPeriod(option, date);
			else
				midweekPending = true;
			
			if (weekendFragment != null)
				weekendFragment.setOptionAndDate(option, date);
			else
				weekendPending = true;
			
			if (fieldServiceFragment != null)
				fieldServiceFragment.setOption(option, date);
			else
				fieldServicePending = true;
			
			if (attendantsFragment != null)
				attendantsFragment.setOptionAndDate(option, date);
			else
				attendantsPending = true;
		}
		
		/**
		 * Each page reloads, or is marked pending when its fragment does not exist yet.
		 */
		public void reloadAll(boolean resetPosition) {
			reloadMidweek(resetPosition);
			reloadWeekend(resetPosition);
			reloadFieldService(resetPosition);
			reloadAttendants(resetPosition);
		}
		
		public void refreshAttendants() {
			reloadAttendants(false);
		}
		
		/**
		 * resetPosition is used only when the caller asks for it.
		 */
		public void reloadAttendants(boolean resetPosition) {
			AttendantsFragment fragment = attendantsFragment;
			if (fragment != null) {
				fragment.refreshAll();
				if (resetPosition)
					attendantsFragment.resetPosition();
			}
			else
				attendantsPending = true;
		}
		
		public void refreshFieldService() {
			reloadFieldService(false);
		}
		
		public void reloadFieldService(boolean resetPosition) {
			ServiceAssignmentFragment fragment = fieldServiceFragment;
			if (fragment != null) {
				fragment.refreshAll();
				if (resetPosition)
					fieldServiceFragment.resetPosition();
			}
			else
				fieldServicePending = true;
		}
		
		/**
		 * The grouping flag is stored for fragments created later and set directly on an existing
		 * one, then the list reloads from the top.
		 */
		public void setGroupBy(boolean groupBy) {
			this.groupBy = groupBy;
			if (fieldServiceFragment != null)
				fieldServiceFragment.groupByDay = groupBy;
			reloadFieldService(true);
		}
		
		public void refreshMidweek() {
			reloadMidweek(false);
		}
		
		/**
		 * A missing fragment is marked pending instead of being reloaded.
		 */
		public void reloadMidweek(boolean resetPosition) {
			MidweekFragment fragment = midweekFragment;
			if (fragment != null) {
				fragment.reload();
				if (resetPosition)
					midweekFragment.resetPosition();
			}
			else
				midweekPending = true;
		}
		
		/**
		 * One flag is copied to a differently named field on each fragment, then every page
		 * reloads without resetting positions.
		 */
		public void setSortAsc(boolean sortAsc) {
			this.sortAsc = sortAsc;
			
			if (weekendFragment != null)
				weekendFragment.showAll = sortAsc;
			
			if (midweekFragment != null)
				midweekFragment.sortAsc = sortAsc;
			
			if (fieldServiceFragment != null)
				fieldServiceFragment.includeHidden = sortAsc;
			
			if (attendantsFragment != null)
				attendantsFragment.includeFlag = sortAsc;
			
			reloadAll(false);
		}
		
		public void refreshWeekend() {
			reloadWeekend(false);
		}
		
		/**
		 * The row bundle comes from the current tab's fragment, or null when that fragment does
		 * not exist.
		 */
		public Bundle getBundle(int position) {
			BaseListFragment fragment = null;
			switch (getCurrentTabType()) {
				case 0:
					fragment = midweekFragment;
					break;
				case 1:
					fragment = weekendFragment;
					break;
				case 2:
					fragment = fieldServiceFragment;
					break;
				case 3:
					fragment = attendantsFragment;
					break;
			}
			
			if (fragment != null)
				return fragment.getBundle(position);
			
			return null;
		}
		
		/**
		 * The tapped view is first mapped to a list position on the current tab.
		 */
		public Bundle getBundleForView(View view) {
			return getBundle(getPositionForView(view));
		}
		
		/**
		 * This returns -1 when the current tab's fragment does not exist.
		 */
		public int getPositionForView(View view) {
			BaseListFragment fragment = null;
			switch (getCurrentTabType()) {
				case 0:
					fragment = midweekFragment;
					break;
				case 1:
					fragment = weekendFragment;
					break;
				case 2:
					fragment = fieldServiceFragment;
					break;
				case 3:
					fragment = attendantsFragment;
					break;
			}
			
			if (fragment != null)
				return fragment.getPositionForView(view);
			
			return -1;
		}
		
		/**
		 * The fragment is updated only when it exists. Otherwise the new item is used when the
		 * fragment is created or restored.
		 */
		public void setFieldServiceItem(DrawerItem item) {
			fieldServiceItem = item;
			if (fieldServiceFragment != null)
				fieldServiceFragment.setViewOptions(item);
		}
		
		/**
		 * Both midweek and hall choices are kept together, because the midweek list depends on
		 * both.
		 */
		public void setMidweekItems(DrawerItem midweekItem, DrawerItem hallItem) {
			this.midweekItem = midweekItem;
			this.hallItem = hallItem;
			if (midweekFragment != null)
				midweekFragment.setItems(midweekItem, hallItem);
		}
		
		/**
		 * Unlike setPeriod, missing fragments are not marked pending, because callers follow this
		 * with reloadAll.
		 */
		public void changePeriod(int option, DateValue date) {
			this.option = option;
			this.date = date;
			
			if (midweekFragment != null)
				midweekFragment.changePeriod(option, date);
			
			if (weekendFragment != null)
				weekendFragment.selectOption(option, date);
			
			if (fieldServiceFragment != null)
				fieldServiceFragment.selectOption(option, date);
			
			if (attendantsFragment != null)
				attendantsFragment.selectOption(option, date);
		}
		
		/**
		 * The new weekend choice is stored for later creation and applied to the existing
		 * fragment.
		 */
		public void setWeekendItem(DrawerItem item) {
			weekendItem = item;
			if (weekendFragment != null)
				weekendFragment.setSettings(item);
		}
	}
}
