/*
 * Shows people in up to four tabbed lists (s89, publisher, other and absences) with a navigation
 * drawer of filter options. The activity can also run as a picker, either for one row or, with
 * multi-select, for many rows at once. onCreate reads intent extras and the profile flags to
 * choose the tabs. It restores the sort and group-by settings from a per-mode SharedPreferences
 * file, builds StudentPagerAdapter and AccountTabs, and only then builds the drawer, because the
 * drawer sections depend on the adapter. Drawer picks, sort menu items and search text all go
 * through StudentPagerAdapter, which holds each value until that tab's fragment exists. Checked
 * rows can be messaged, exported or bulk-updated through a picker dialog.
 */
package com.service.meetingschedule;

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
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.database.AccountTabs;
import app.database.BaseTabPagerAdapter;
import app.database.DrawerAdapter;
import app.database.DrawerAdapter.DrawerItem;
import app.resources.TwoPaneActivity;
import app.export.ExportHelper;
import androidx.core.view.MenuItemCompat;
import util.ErrorReporter;
import util.StringUtils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.AppHelper.GroupFilter;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-pane list screen: on wide layouts a click opens StudentDetailController beside the list,
 * and on narrow ones it starts a separate detail activity. It is also the drawer, loader, refresh
 * and busy callback for its own fragments and loader.
 */
public class StudentListActivity extends TwoPaneActivity
implements
	NavigationDrawerFragment.NavigationDrawerCallbacks,
	LoaderManager.LoaderCallbacks<Cursor>,
	AppHelper.Refreshable,
	AppHelper.BusyAware {
	
	/**
	 * Result handed back by finishWithResult. finishOrRefresh sets it to RESULT_OK, and it is kept
	 * across recreation under "ResultOk", so a restored instance still reports the change it made
	 * earlier.
	 */
	private int resultCode = RESULT_CANCELED;
	
	/**
	 * Set from the intent extras "SelectToShare", "SelectToS89", "SelectToOther",
	 * "SelectToPublisher" and "SelectToArrangement". They choose the preferences file, the drawer
	 * header and the tabs. selectToShare also makes the check button open the export picker
	 * instead of returning ids.
	 */
	private boolean selectToShare = false;
	private boolean selectS89 = false;
	private boolean selectOther = false;
	private boolean selectPublisher = false;
	private boolean selectArrangement = false;
	/**
	 * False when the intent carries a nonzero "Option". The drawer is then locked and hidden, and
	 * the drawer selection is neither saved nor restored, so the opening option stays fixed.
	 */
	private boolean saveItemState = true;
	
	/**
	 * Persisted under "GroupBy" in the mode's preferences file and pushed to every tab through
	 * StudentPagerAdapter.setGroupByMode.
	 */
	private boolean groupBy = true;
	/**
	 * Which tab types are added to the pager: 0 s89, 1 publisher, 2 other, 3 absences. The same
	 * flags also choose the bulk options in showExportMenu and the group list in
	 * setGroupOptionsForTab.
	 */
	private boolean s89Tab, publisherTab, otherTab, absencesTab;

	private MenuItem groupByMenuItem,
			selectMenuItem,
			shareMenuItem,
			exportMenuItem,
			shareAbsencesMenuItem,
			exportAbsencesMenuItem;
	/**
	 * Built in setupMenuItems, so they stay null until onCreateOptionsMenu has run. checkSortItem
	 * and checkAbsencesSortItem dereference them and must not be called earlier.
	 */
	private MenuItem sortMenuItem = null;
	private MenuItem sortAbsencesMenuItem = null;
	private MenuItem sortItem5,
		sortItem6,
		sortItem7,
		sortItem8,
		sortItem11,
		sortItem12,
		sortItem13,
		sortItem21,
		sortItem22,
		sortAbsencesItem31,
		sortAbsencesItem32,
		sortAbsencesItem33;
	/**
	 * Last chosen sort for the three list tabs, stored as "IdMenuSort" and "sortASC". The default
	 * 11 is SORT_TITLE_ASC.
	 */
	private Boolean sortAscending = true;
	private int sortMenuId = 11;
	/**
	 * Absences sort, stored as "IdMenuSortAbsences" and "sortASCAbsences". The default 6 is not an
	 * absences submenu id, so onCreateOptionsMenu falls back to SORT_AB_PUBLISHER_ASC when nothing
	 * is saved.
	 */
	private Boolean sortAscendingAbsences = false;
	private int sortAbsencesMenuId = 6;
	private MeetingNavigator.ProfileFlags userRights;
	private long familyId;
	private final TwoPaneActivity.SearchQueryListener searchListener = new StudentSearchListener(this);

	private List<GroupFilter> mainGroupOptions = null;
	private List<GroupFilter> s89GroupOptions = null;
	private List<GroupFilter> absencesGroupOptions = null;
	/**
	 * Created by openStudentDetail on the first two-pane click. While it is non-null, activity
	 * results, context menus and finishOrRefresh go to it first.
	 */
	private StudentDetailActivity.StudentDetailController detailFragment = null;

	/**
	 * Each records the id that was current before a header click changed the selection. The first
	 * Back press restores it (see onKeyUp), and both survive recreation under the "status" and
	 * "group" key prefixes.
	 */
	private PendingSelection pendingStatusSelection = new PendingSelection("status");
	private PendingSelection pendingGroupSelection = new PendingSelection("group");

	/**
	 * Survive the permission round trip and recreation. performPendingMenuAction and
	 * dispatchMenuAction read them, after the picker dialog or a permission grant, to finish the
	 * action the user chose.
	 */
	private int lastMenuId = -1;
	private String lastTitle, listIdsChecked;
    /**
     * Assigned only when setupDrawer starts the group loader. reloadStudents passes it to
     * restartLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    private AccountTabs listManager;
	/**
	 * Index ranges [start, end) into the drawer item list, filled in by setupDrawer as items are
	 * added. updateDrawerSelection shows each range for one tab type. populateFromCursor grows or
	 * shrinks the tail range as group rows load. Ranges that setupDrawer skips stay 0..0, so their
	 * loops do nothing.
	 */
	private int generalSectionEnd = 0,
		generalSectionEndAlt = 0,
		publisherSectionStart = 0,
		publisherSectionEnd = 0,
		congregationSectionStart = 0,
		congregationSectionEnd = 0,
		meetingSectionStart = 0,
		meetingSectionEnd = 0,
		tailSectionStart = 0,
		tailSectionEnd = 0;
    
	/**
	 * Permission request codes routed in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CONTACTS_S89 = 8501;

	private static final int REQUEST_CONTACTS_PUBLISHER = 8502;

	private static final int REQUEST_CONTACTS_ABSENCES = 24219;

	NavigationDrawerFragment navigationDrawer;
	
	StudentPagerAdapter pagerAdapter;

	private final int tabCount = 3;

	/**
	 * Request codes checked in onActivityResult after the detail and absence screens return.
	 */
	private static final int STUDENT_UPDATE_REQUEST_CODE = 500;
	
	private static final int VIEW_MEETING_REQUEST_CODE = 550;
	
	private static final int EXPORT_LEGACY_REQUEST_CODE = 1016;

	private static final int GROUP_SUBMENU = R.id.menu_sort;
	
	private static final int GROUP_ABSENCES_SUBMENU = R.id.menu_sort_absences;
	
	private static final int MENU_GROUPBY = R.id.menu_groupby;
	
	private static final int MENU_SELECT = R.id.menu_select;
	
	private static final int MENU_SHARE = R.id.com_menu_share;
	
	private static final int MENU_EXPORT = R.id.com_menu_export;
	
	private static final int SHARE_ABSENCES = R.id.menu_share_absences;
	
	private static final int EXPORT_ABSENCES = R.id.menu_export_absences;
	
	/**
	 * These sort ids double as the MenuItem ids added in setupMenuItems and as the values saved
	 * under "IdMenuSort". The 5–8 ids belong to single-mode pickers, and the 31–33 ids belong to
	 * the absences submenu.
	 */
	private static final int SORT_TITLE_ASC_S89 = 5;
	
	private static final int SORT_GROUP_ASC_S89 = 6;
	
	private static final int SORT_TITLE_ASC_OTHER = 7;
	
	private static final int SORT_TITLE_ASC_PUBLISHER = 8;
	
	private static final int SORT_TITLE_ASC = 11;
	
	private static final int SORT_ROLE_ASC = 21;
	
	private static final int SORT_TYPE_ASC = 22;
	
	private static final int SORT_TITLE_DESC = 12;
	
	private static final int SORT_GROUP_ASC = 13;
	
	private static final int SORT_AB_PUBLISHER_ASC = 31;
	
	private static final int SORT_AB_TITLE_ASC = 32;
	
	private static final int SORT_AB_TITLE_DESC = 33;
	
	/**
	 * Context-menu ids. They share numbers with some sort ids, but context items arrive through
	 * onContextItemSelected and options items through onOptionsItemSelected, so they never meet in
	 * one switch.
	 */
	private static final int MENU_DELETE = 12;

	private static final int MENU_UNLINK = 14;
	
	private static final int MENU_EDIT = 10;
	
	private static final int MENU_EDIT_LOCAL = 11;
	
	private static final int MENU_DETAIL = 26;

	/**
	 * Used as DrawerItem ids in the export picker and matched in performPendingMenuAction.
	 */
	private static final int SHARE_SMS = 101;

	private static final int SHARE_EMAIL = 102;

    /**
     * Loader id for the background query that fills the drawer's group rows.
     */
    private static final int SEARCH_REQUEST_CODE = 173;
    
	private static final int MENU_THUMBNAILS = R.id.menu_thumbnails;

	private static final int MENU_GROUPS = R.id.menu_groups;

	private static final int MENU_EXPORT_NAMES = R.id.menu_export_names;

	private static final int MENU_SHARE_NAMES = R.id.menu_share_names;

	private static final int MENU_EXPORT_IMPORT = R.id.menu_export_import;

	private static final int MENU_SHARE_IMPORT = R.id.menu_share_import;

	private static final int MENU_EXPORT_CONTACTS = R.id.menu_export_contacts;

	private static final int MENU_SHARE_CONTACTS = R.id.menu_share_contacts;

	private static final int MENU_EXPORT_COMPLETE = R.id.menu_export_complete;

	private static final int MENU_SHARE_COMPLETE = R.id.menu_share_complete;

	private static final int MENU_EXPORT_ASSIGNMENTS = R.id.menu_export_assignments;

	private static final int MENU_SHARE_ASSIGNMENTS = R.id.menu_share_assignments;

	private static final int MENU_EXPORT_ABSENCES_LIST = R.id.menu_export_absences_list;

	private static final int MENU_SHARE_ABSENCES_LIST = R.id.menu_share_absences_list;

	private static final int MENU_EXPORT_ABSENCES_IMPORT = R.id.menu_export_absences_import;

	private static final int MENU_SHARE_ABSENCES_IMPORT = R.id.menu_share_absences_import;

	private static final int MENU_EXPORT_GROUPS = R.id.menu_export_groups;

	private static final int MENU_SHARE_GROUPS = R.id.menu_share_groups;

    /**
     * Unchecks all nine list sort items and checks only aItem, so they act as one radio group. It
     * also clears every icon and puts the chevron on aItem only when the sort is descending.
     * onSortItemSelected later reads that icon to decide the next direction.
     */
    private void checkSortItem(MenuItem aItem) {
        sortItem5.setChecked(false);
        sortItem6.setChecked(false);
        sortItem7.setChecked(false);
        sortItem8.setChecked(false);
        sortItem11.setChecked(false);
        sortItem12.setChecked(false);
        sortItem13.setChecked(false);
        sortItem21.setChecked(false);
        sortItem22.setChecked(false);
        aItem.setChecked(true);
        sortItem5.setIcon(null);
        sortItem6.setIcon(null);
        sortItem7.setIcon(null);
        sortItem8.setIcon(null);
        sortItem11.setIcon(null);
        sortItem12.setIcon(null);
        sortItem13.setIcon(null);
        sortItem21.setIcon(null);
        sortItem22.setIcon(null);
        if (!sortAscending) {
            aItem.setIcon(R.drawable.com_ic_chevron_up);
        }
    }

    /**
     * The same exclusive check and chevron rule for the three absences sort items, driven by
     * sortAscendingAbsences.
     */
    private void checkAbsencesSortItem(MenuItem aItem) {
        sortAbsencesItem31.setChecked(false);
        sortAbsencesItem32.setChecked(false);
        sortAbsencesItem33.setChecked(false);
        aItem.setChecked(true);
        sortAbsencesItem31.setIcon(null);
        sortAbsencesItem32.setIcon(null);
        sortAbsencesItem33.setIcon(null);
        if (!sortAscendingAbsences) {
            aItem.setIcon(R.drawable.com_ic_chevron_up);
        }
    }

    /**
     * Opens a query service, asks it about the row whose "_id" is in args (set when the context
     * menu was built) and returns its boolean. Any exception is reported and gives false. The
     * service is closed in every path.
     */
    private boolean deleteStudent() {
		MeetingScheduleQueries svc = new MeetingScheduleQueries(this, false);
		try {
			svc.useFixedRequestCode();
			return svc.hasAbsence(args.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			svc.close();
		}
        return false;
    }

	/**
	 * Calls deleteStudent2 for the context row's "_id" and returns its result. An exception is
	 * reported and counts as false.
	 */
	private boolean excludeStudent() {
		MeetingScheduleQueries svc = new MeetingScheduleQueries(this, false);
		try {
			svc.useFixedRequestCode();
			return svc.deleteStudent2(args.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			svc.close();
		}
        return false;
	}
	
	/**
	 * On the absences tab the dialog shows buildContextHeader and, on confirmation, calls
	 * deleteStudent. On the list tabs the dialog is titled with the row's "FullName", uses a
	 * message joined from four string resources, and calls excludeStudent. Only a true result
	 * refreshes the screen, and on the list tabs it also closes the detail panel.
	 */
	private void confirmDeleteStudent() {
		DialogInterface.OnClickListener deleteClick;
		if (getTabIndex() == 3) {
			deleteClick = new DialogInterface.OnClickListener() {
				public void onClick(@NonNull DialogInterface aDialog, int which) {
					if (deleteStudent()) {
						finishOrRefresh();
					}
				}
			};
			AppHelper.showRequiredDialog(this,
                    buildContextHeader(),
                    deleteClick);
		}
		else {
			deleteClick = new DialogInterface.OnClickListener() {
				public void onClick(@NonNull DialogInterface aDialog, int which) {
					if (excludeStudent()) {
						finishOrRefresh();
						hideDetail();
					}
				}
			};
			AppHelper.showMessageDialog(this, args.getString("FullName"),
					StringUtils.buildString(this,
							2131755149,
							2131755836,
							2131755837,
							2131755193),
					deleteClick);
		}
	}

	/**
	 * Calls disableStudentRecord for the context row's "_id" and returns its result. Failures are
	 * reported and return false.
	 */
	private boolean unlinkStudent() {
		MeetingScheduleQueries svc = new MeetingScheduleQueries(this, false);
		try {
			svc.useFixedRequestCode();
			return svc.disableStudentRecord(args.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			svc.close();
		}
        return false;
    }

    /**
     * Asks for confirmation under the row's "FullName". A successful unlink refreshes the lists
     * and hides the detail pane.
     */
    private void confirmUnlinkStudent() {
		AppHelper.showOptionalDialog(this, args.getString("FullName"), new DialogInterface.OnClickListener() {
			public void onClick(@NonNull DialogInterface aDialog, int which) {
                if (unlinkStudent()) {
					finishOrRefresh();
					hideDetail();
				}
			}
		});
    }

    /**
     * Absence rows open the absence editor, and the other tabs open StudentDetailSaveActivity with
     * the whole context bundle. Each uses its own request code, so onActivityResult can reselect
     * the returned row on the right tab.
     */
    private void editStudent() {
		if (getTabIndex() == 3) {
			MeetingNavigator.startAbsenceDetail(this, args, VIEW_MEETING_REQUEST_CODE);
		}
		else {
			Intent lIntent = new Intent(this, StudentDetailSaveActivity.class);
			lIntent.putExtras(args);
			startActivityForResult(lIntent, STUDENT_UPDATE_REQUEST_CODE);
		}
	}

	/**
	 * Merges loaded group rows into the drawer's tail section. That section starts with three
	 * fixed items (separator, header, -240 entry), so row n lands at tailSectionStart + 3 + n.
	 * Existing slots are reused, extra rows are appended and surplus slots are removed. Example:
	 * start 40 and end 43 with a 2-row cursor appends at 43 and 44, so end becomes 45. A later
	 * 1-row cursor reuses slot 43 and removes [44, 45), so end becomes 44.
	 */
	private void populateFromCursor(Cursor aData) {
		try {
			if (aData == null || aData.isClosed()) {
				return;
			}
			int lIdColumn, lTextColumn, lIdValue;
			// Appending with add lands in the tail only because setupDrawer builds the tail
			// section last.
			List<DrawerItem> list = navigationDrawer.getItems();
			if (aData.moveToFirst()) {

				lIdColumn = aData.getColumnIndex("_id");
				lTextColumn = aData.getColumnIndex("Name");

				do {
					lIdValue = tailSectionStart + 3 + aData.getPosition();
					if (lIdValue < tailSectionEnd) {
						DrawerItem item = list.get(lIdValue);
						// The row id is cast to int, since DrawerItem ids are ints.
						item.setId((int) aData.getLong(lIdColumn));
						item.setTitle(aData.getString(lTextColumn));
					}
					else {
						list.add(new DrawerItem((int) aData.getLong(lIdColumn),
								aData.getString(lTextColumn)));
						tailSectionEnd++;
					}
				} while (aData.moveToNext());
			}
			if (tailSectionEnd > tailSectionStart + 3 + aData.getCount()) {
				list.subList(tailSectionStart + 3 + aData.getCount(),
					tailSectionEnd).clear();
				tailSectionEnd = tailSectionStart + 3 + aData.getCount();
			}
			// Passing true notifies the drawer adapter of the changed items and rechecks the
			// current tab's saved option.
			updateDrawerSelection(pagerAdapter.getCurrentTab(), true);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			// The cursor is closed here after its rows are copied into drawer items, including
			// when copying fails.
			if (aData != null) aData.close();
		}
	}

	/**
	 * Both values are gathered by the pager adapter from the s89, publisher and other tabs;
	 * absences rows are never included.
	 */
	private String getCheckedIds() {
		return pagerAdapter.collectListIds();
	}

	private int getCheckedCount() {
		return pagerAdapter.countSelected();
	}

	private String getCurrentTitle() {
		return titleOf(getSelectedGroup());
	}

	/**
	 * Flips the check mark, persists it under "GroupBy" in the current mode's preferences file and
	 * pushes the new mode to every tab.
	 */
	private void toggleGroupBy(@NonNull MenuItem item) {
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();
		SharedPreferences.Editor lPrefs = getStudentPrefs().edit();
		lPrefs.putBoolean("GroupBy", groupBy);
		lPrefs.apply();
		pagerAdapter.setGroupByMode(groupBy);
	}

	/**
	 * A missing selection or the id-0 drawer entry gives the fixed default title. Any other entry
	 * gives its own title.
	 */
	private String titleOf(@Nullable DrawerItem aGroup) {
		return aGroup == null || aGroup.getId() == 0 ?
				getString(2131755611) :
				aGroup.getTitle();
	}

	/**
	 * Builds the drawer items for the current mode and rights, and records where each section
	 * starts and ends so updateDrawerSelection can show one section per tab. Option ids are the
	 * negative codes that groupFieldName, updateMultiField and optionLabelRes map, for example
	 * -250 to "Prayers". The single-mode pickers use a header plus a -2000 or -2020 entry, and
	 * -2000 disables the group-by menu item. If building throws, the drawer is still set up with
	 * the items added so far.
	 */
	private void setupDrawer(int aTabId, int aMenuId) {
		List<DrawerItem> lItems = new ArrayList<>();
		boolean lLoadGroups = false;
		try {
			if (selectOther) {
				lItems.add(new DrawerItem(getString(2131755583), true));
				// In the "other" picker the header shows the label of the option in the Assistant
				// bundle, and unknown values give the default label. The pager adapter must
				// already exist here. Without an Assistant bundle this access throws and the catch
				// below reports it, leaving only the header.
				int found = optionLabelRes(pagerAdapter.assistantBundle.getInt("Option"));
				lItems.add(new DrawerItem(getString(found)));
				lItems.add(new DrawerItem(-2000, getString(2131755748)));
				lLoadGroups = false;
			}
			else if (selectS89) {
				lItems.add(new DrawerItem(getString(2131755564), true));
				lItems.add(new DrawerItem(-2000, getString(2131755748)));
				lLoadGroups = false;
			}
			else if (selectPublisher) {
				lItems.add(new DrawerItem(getString(2131755838), true));
				lItems.add(new DrawerItem(-2000, getString(2131755748)));
				lLoadGroups = false;
			}
			else if (selectArrangement) {
				lItems.add(new DrawerItem(getString(2131755838), true));
				lItems.add(new DrawerItem(-2020, getString(2131755748)));
				lLoadGroups = false;
			}
			else {
				// Only the normal list mode with soEnabled loads group rows from the database.
				lItems.add(new DrawerItem(getString(2131755611), true));
				if (userRights.soEnabled) {
					lLoadGroups = true;
				}
				else {
					lLoadGroups = false;
				}
			}
			// Id 0 is the entry that titleOf and getSubtitle treat as "no specific option".
			lItems.add(new DrawerItem(0, getString(2131755168)));
			lItems.add(new DrawerItem(-10, getString(2131755214)));
			// The "other" picker stops after the general items, so every section index stays 0 and
			// updateDrawerSelection loops over empty ranges.
			if (!selectOther) {
				lItems.add(new DrawerItem(-20, getString(2131755646)));
				lItems.add(new DrawerItem(-30, getString(2131755644)));
				// Items from generalSectionEnd up to generalSectionEndAlt are shown only on the
				// s89 tab (type 0).
				generalSectionEnd = lItems.size();
				lItems.add(new DrawerItem());
				lItems.add(new DrawerItem(getString(2131755436)));
				lItems.add(new DrawerItem(-40, getString(2131755435)));
				lItems.add(new DrawerItem(-110, getString(2131755441)));
				lItems.add(new DrawerItem(-50, getString(2131755519)));
				lItems.add(new DrawerItem(-100, getString(2131755439)));
				lItems.add(new DrawerItem(-60, getString(2131755529)));
				lItems.add(new DrawerItem(-70, getString(2131755537)));
				lItems.add(new DrawerItem(-80, getString(2131755521)));
				lItems.add(new DrawerItem(-85, getString(2131755523)));
				lItems.add(new DrawerItem(-90, getString(2131755541)));
				lItems.add(new DrawerItem());
				lItems.add(new DrawerItem(getString(2131755468)));
				lItems.add(new DrawerItem(-120, getString(2131755643)));
				lItems.add(new DrawerItem(-130, getString(2131755642)));
				lItems.add(new DrawerItem(-140, getString(2131755641)));
				lItems.add(new DrawerItem(-150, getString(2131755640)));
				generalSectionEndAlt = lItems.size();
				// The tab sections below are built only when the pager adapter already exists.
				// onCreate guarantees that by creating it before calling setupDrawer.
				if (pagerAdapter != null) {
					publisherSectionStart = lItems.size();
					if (userRights.soEnabled) {
						lItems.add(new DrawerItem());
						lItems.add(new DrawerItem(getString(2131755464)));
						lItems.add(new DrawerItem(-220, getString(2131755454)));
						lItems.add(new DrawerItem(-230, getString(2131755455)));
						lItems.add(new DrawerItem());
						lItems.add(new DrawerItem(getString(2131755481)));
						lItems.add(new DrawerItem(-200, getString(2131755409)));
						lItems.add(new DrawerItem(-201, getString(2131755408)));
						lItems.add(new DrawerItem(-202, getString(2131755483)));
						lItems.add(new DrawerItem(-203, getString(2131755451)));
					}
					publisherSectionEnd = lItems.size();
					congregationSectionStart = lItems.size();
					if (userRights.lmmoEnabled) {
						lItems.add(new DrawerItem());
						lItems.add(new DrawerItem(getString(2131755698)));
						lItems.add(new DrawerItem(-250, getString(2131755428)));
						lItems.add(new DrawerItem(-260, getString(2131755600)));
						lItems.add(new DrawerItem(-270, getString(2131755429)));
						lItems.add(new DrawerItem(-280, getString(2131755423)));
						lItems.add(new DrawerItem(-290, getString(2131755418)));
						lItems.add(new DrawerItem(-400, getString(2131755470)));
						lItems.add(new DrawerItem(-410, getString(2131755422)));
						lItems.add(new DrawerItem(-420, getString(2131755492)));
					}
					// The -250 entry appears here only when cbe is enabled and the lmmo section
					// above has not already added it, so the same id is not listed twice.
					if (userRights.cbeEnabled || userRights.ptcEnabled) {
						lItems.add(new DrawerItem());
						lItems.add(new DrawerItem(getString(2131755702)));
						if (userRights.cbeEnabled && !userRights.lmmoEnabled) {
							lItems.add(new DrawerItem(-250, getString(2131755428)));
						}
						lItems.add(new DrawerItem(-430, getString(2131755600)));

						if (userRights.cbeEnabled) {
							lItems.add(new DrawerItem(-440, getString(2131755493)));

							lItems.add(new DrawerItem());
							lItems.add(new DrawerItem(getString(2131755594)));

							lItems.add(new DrawerItem(-450, getString(2131755168)));
							lItems.add(new DrawerItem(-460, getString(2131755595)));
							lItems.add(new DrawerItem(-470, getString(2131755591)));
							lItems.add(new DrawerItem(-480, getString(2131755587)));
							lItems.add(new DrawerItem(-490, getString(2131755589)));
							lItems.add(new DrawerItem(-500, getString(2131755586)));
							lItems.add(new DrawerItem(-510, getString(2131755588)));
						}
					}
					congregationSectionEnd = lItems.size();
					meetingSectionStart = lItems.size();
					lItems.add(new DrawerItem());
					lItems.add(new DrawerItem(getString(2131755575)));

					lItems.add(new DrawerItem(-600, getString(2131755574)));

					lItems.add(new DrawerItem(-610, getString(2131755573)));

					meetingSectionEnd = lItems.size();
					// Tail section: separator, header and the fixed -240 entry, which selectGroup
					// uses for group id 0. populateFromCursor appends loaded group rows after
					// these three items.
					tailSectionStart = lItems.size();
					lItems.add(new DrawerItem());
					lItems.add(new DrawerItem(getString(2131755840)));
					lItems.add(new DrawerItem(-240, getString(2131755068)));

					tailSectionEnd = lItems.size();
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		}
		// aMenuId becomes the drawer's initial selection. updateDrawerSelection runs without
		// notifying the adapter, because the items were just handed over.
		navigationDrawer =  (NavigationDrawerFragment)getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
		DrawerLayout lLayout = findViewById(R.id.drawer_layout);
		navigationDrawer.setUpWithId(R.id.navigation_drawer, lLayout, lItems, aMenuId);
		updateDrawerSelection(aTabId, false);
		// A picker opened for one fixed option gets a locked, hidden drawer so the option cannot
		// be changed.
		if (!saveItemState) {
			navigationDrawer.setDrawerLocked(true);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(navigationDrawer);
			transaction.commit();
		}
		// The group loader starts only here. onLoadFinished destroys it after one delivery, and
		// reloadStudents restarts it using the stored callbacks.
		if (lLoadGroups) {
            loaderCallbacks = this;
			initLoader(SEARCH_REQUEST_CODE, null, this);
		}
	}

	/**
	 * Order matters here. The detail panel may consume the result first. A null Intent is replaced
	 * so the extras reads below cannot fail. "RESTART_ACTIVITY" passes the result on and
	 * relaunches this screen with the same intent. Request code 0, from startMultiSelect in share
	 * mode, always refreshes, whatever the result code. A RESULT_OK then reselects the returned id
	 * on the list tabs or the absences tab, or finishes a legacy export.
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
        if (detailFragment != null &&
				detailFragment.handleActivityResult(aRequestCode, aResultCode, aData)) {
            return;
        }
		if (aData == null) {
			aData = new Intent();
		}
		if (aData.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent lIntent = getIntent();
			setResult(aResultCode, aData);
			finish();
			startActivity(lIntent);
		}
		else {
			if (aRequestCode == 0) {
				refreshLists();
				finishOrRefresh();
			}
			else if (aData.getBooleanExtra("ActionBarRefresh", false)) {
				reloadStudents();
			}
			if (aResultCode == RESULT_OK) {
				long lId = getReturnExtraId(aData);
				switch (aRequestCode) {
					case STUDENT_UPDATE_REQUEST_CODE:
						updateSelectedStudent(lId);
						finishOrRefresh();
						break;
					case EXPORT_LEGACY_REQUEST_CODE:
						MeetingNavigator.handleActivityResult(aRequestCode, aResultCode, aData, this);
						openGroups();
						refreshLists();
						break;
					case VIEW_MEETING_REQUEST_CODE:
						updateAbsenceSelection(lId);
						finishOrRefresh();
						break;
				}
			}
		}
	}

	/**
	 * The current status filter held by AccountTabs; it may be null.
	 */
	private GroupFilter getCurrentGroup() {
		return listManager.getCurrentFilter();
	}

	private void openGroups() {
		LocalCongregationPreference.OpenListGroupsService(this);
	}

	private int getTabIndex() {
		return pagerAdapter.getCurrentTab();
	}

	/**
	 * Completes the action picked in the export picker, using lastMenuId and the ids captured in
	 * listIdsChecked. SMS and email go straight to the checked people's numbers or addresses.
	 * Share and export ids go to the current fragment along with the explicit id list. Any other
	 * id is a bulk option such as -50, which reaches confirmBulkAction with lastTitle and, once
	 * confirmed, updateMultiField.
	 */
	private void performPendingMenuAction() {
		ExportHelper.ExportCallback action = null;
		switch (lastMenuId) {
			case SHARE_SMS:
				sendSms(listIdsChecked, null);
				return;
			case SHARE_EMAIL:
				sendEmail(listIdsChecked, null, null);
				return;
			case MENU_EXPORT_COMPLETE:
			case MENU_EXPORT_ASSIGNMENTS:
			case MENU_EXPORT_NAMES:
			case MENU_EXPORT_CONTACTS:
				action = ExportHelper.ExportCallback.Export;
				break;
			case MENU_SHARE_COMPLETE:
			case MENU_SHARE_ASSIGNMENTS:
			case MENU_SHARE_NAMES:
			case MENU_SHARE_CONTACTS:
				action = ExportHelper.ExportCallback.Share;
				break;
			default:
				confirmBulkAction(lastMenuId, lastTitle);
				return;
		}
		performMenuActionWithText(action, lastMenuId, listIdsChecked);
	}

	/**
	 * Picks the status passed to the new-record screen. A real, non-deletable filter gives its own
	 * groupId. Otherwise the default comes from the tab: 0 gives 0, 2 gives 4, and 1 or any other
	 * tab gives 1. On tab 3 the value depends on which tab flags are set; for example s89Tab gives
	 * 0.
	 */
	private int getInitialStatusCode() {
		GroupFilter group = getCurrentGroup();
		if (group == null || group.isPlaceholder() || group.isDeletable()) {
            switch (pagerAdapter.getCurrentTab()) {
                case 0: {
                    return 0;
                }
                case 2: {
                    return 4;
                }
                case 3: {
                    if (s89Tab) {
                        return 0;
                    }
                    else if (publisherTab) {
                        return 1;
                    }
                    else if (otherTab) {
                        return 4;
                    }
                    return 1;
                }
                default: {
                    return 1;
                }

            }
        }
        return (int) group.groupId;
	}

	/**
	 * Runs a share or export on the current tab's fragment with the drawer and filter labels as
	 * captions and no explicit id list. performMenuActionWithText passes the checked ids instead.
	 */
	private void performMenuAction(ExportHelper.ExportCallback aAction, int aMenuId) {
		pagerAdapter.performAction(aAction,
				aMenuId,
				pagerAdapter.getCurrentTag(),
				getSubtitle(),
				getSecondarySubtitle(),
				null);
	}

	@Nullable
	private DrawerItem getSelectedGroup() {
		return  navigationDrawer.getSelectedItem();

	}

	private void performMenuActionWithText(ExportHelper.ExportCallback aAction, int aMenuId, String aList) {
		pagerAdapter.performAction(aAction,
				aMenuId,
				pagerAdapter.getCurrentTag(),
				getSubtitle(),
				getSecondarySubtitle(),
				aList);
	}

	/**
	 * The drawer's long id is truncated to int, matching the int option ids built in setupDrawer.
	 */
	private int getSelectedId() {
		return (int) navigationDrawer.getSelectedItemId();
	}

	/**
	 * Routes options-menu ids that name a share or export action. The share variants get
	 * ExportCallback.Share and the export variants get ExportCallback.Export. The group entries
	 * export the current tab's list through runPublicationAction. Returns false for any other id,
	 * and onOptionsItemSelected passes that on as "not handled".
	 */
	private boolean dispatchMenuAction() {
		switch (lastMenuId) {
			case MENU_EXPORT_NAMES:
			case MENU_SHARE_NAMES:
			case MENU_EXPORT_IMPORT:
			case MENU_SHARE_IMPORT:
			case MENU_EXPORT_COMPLETE:
			case MENU_EXPORT_CONTACTS:
			case MENU_SHARE_COMPLETE:
			case MENU_SHARE_CONTACTS:
			case MENU_EXPORT_ASSIGNMENTS:
			case MENU_SHARE_ASSIGNMENTS:
				performMenuAction((lastMenuId == MENU_SHARE_NAMES ||
                        lastMenuId == MENU_SHARE_IMPORT ||
						lastMenuId == MENU_SHARE_CONTACTS ||
						lastMenuId == MENU_SHARE_COMPLETE ||
						lastMenuId == MENU_SHARE_ASSIGNMENTS) ?
						ExportHelper.ExportCallback.Share :
						ExportHelper.ExportCallback.Export,
                        lastMenuId);
				return true;
			case MENU_EXPORT_ABSENCES_LIST:
			case MENU_SHARE_ABSENCES_LIST:
			case MENU_EXPORT_ABSENCES_IMPORT:
			case MENU_SHARE_ABSENCES_IMPORT:
				performMenuAction((lastMenuId == MENU_SHARE_ABSENCES_LIST ||
						lastMenuId == MENU_SHARE_ABSENCES_IMPORT) ?
						ExportHelper.ExportCallback.Share :
						ExportHelper.ExportCallback.Export,
                        lastMenuId);
				return true;
			case MENU_SHARE_GROUPS:
			case MENU_EXPORT_GROUPS: {
				runPublicationAction(lastMenuId == MENU_SHARE_GROUPS ?
						ExportHelper.ExportCallback.Share :
						ExportHelper.ExportCallback.Export);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Maps a drawer option id to the column name sent to the new-record screen, so a record
	 * created while an option is selected starts with that field. Ids without a column here, such
	 * as -20, -50 or -600, return null.
	 */
	static String groupFieldName(int optionId) {
		switch (optionId) {
			case -510:
				return "AttendantStage";
			case -500:
				return "AttendantMicrophones";
			case -490:
				return "AttendantVideoconference";
			case -480:
				return "AttendantSoundVideo";
			case -470:
				return "AttendantHall";
			case -460:
				return "AttendantReception";
			case -440:
				return "ReaderW";
			case -430:
				return "Chairman";
			case -420:
				return "ReaderBS";
			case -410:
				return "CongregationBS";
			case -400:
				return "Living";
			case -300:
				return "discussion";
			case -290:
				return "Counselor";
			case -280:
				return "Gems";
			case -270:
				return "Treasures";
			case -260:
				return "ChairmanLAMM";
			case -250:
				return "Prayers";
		}
		return null;
	}

	private void runPublicationAction(ExportHelper.ExportCallback callback) {
		pagerAdapter.applyActionToFragment(callback);
	}

	/**
	 * Each select mode has its own preferences file, so a picker does not overwrite the main
	 * list's sort settings. The checks run in order s89, other, publisher, arrangement; for
	 * example selectOther alone gives "studentsOther", and no flag gives "students".
	 */
	private String getPreferencesName() {
		return selectS89 ? "studentsS89" :
				(selectOther ? "studentsOther" :
						(selectPublisher ? "studentsPublisher" :
								(selectArrangement ? "studentsArrangement" : "students")));
	}

	/**
	 * Resumes the action that asked for a permission. In share mode that is the picked bulk or
	 * export action. When the detail toolbar started it, the detail export runs. Otherwise the
	 * options-menu action in lastMenuId is dispatched again.
	 */
	private void resumeAfterPermission() {
		if (selectToShare) {
			performPendingMenuAction();
		}
		else if (detailFragment != null && detailFragment.touchedFromToolbar) {
			detailFragment.handleMenuExport();
		}
		else {
			dispatchMenuAction();
		}
	}

	/**
	 * String resource for a drawer option id, used for the "other" picker header. Ids not listed,
	 * including 0, get the default resource.
	 */
	public static int optionLabelRes(int aOption) {
		int lLabel;
		switch (aOption) {
			case -510:
				lLabel = 2131755588;
				break;
			case -500:
				lLabel = 2131755586;
				break;
			case -490:
				lLabel = 2131755589;
				break;
			case -480:
				lLabel = 2131755587;
				break;
			case -470:
				lLabel = 2131755591;
				break;
			case -460:
				lLabel = 2131755595;
				break;
			case -450:
				lLabel = 2131755594;
				break;
			case -440:
				lLabel = 2131755493;
				break;
			case -430:
				lLabel = 2131755602;
				break;
			case -420:
				lLabel = 2131755492;
				break;
			case -410:
				lLabel = 2131755422;
				break;
			case -400:
				lLabel = 2131755470;
				break;
			case -290:
				lLabel = 2131755418;
				break;
			case -280:
				lLabel = 2131755423;
				break;
			case -270:
				lLabel = 2131755429;
				break;
			case -260:
				lLabel = 2131755601;
				break;
			case -250:
				lLabel = 2131755428;
				break;
            default:
                lLabel = 2131755597;
                break;
		}
		return lLabel;
	}

	private void refreshLists() {
		pagerAdapter.refreshAllFragments();
	}

	/**
	 * Opens the preferences file for the current mode (see getPreferencesName) in private mode.
	 */
	private SharedPreferences getStudentPrefs() {
		return getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
	}

	/**
	 * On the publisher tab (1) a header click selects that group in the drawer. Elsewhere it
	 * switches the status filter. Both record the previous value so Back can undo the change.
	 */
	public void HeaderClickHandler(View aView) {
		Bundle bundle = pagerAdapter.getClickedItemData(aView);
		if (pagerAdapter.getCurrentTab() == 1) {
			selectGroup(bundle.getLong("idGroup"));
		}
		else {
			selectStatus(bundle.getInt("Status"));
		}
	}

	/**
	 * Stores the id for the current tab only and pushes it to that tab's fragment, or marks the
	 * tab pending.
	 */
	private void applyStudentId(long aId) {
		pagerAdapter.setIdOnFragments(aId);
	}

	/**
	 * No subtitle while the id-0 drawer entry is selected; otherwise the current filter label from
	 * AccountTabs.
	 */
	private CharSequence getSubtitle() {
        return navigationDrawer.getSelectedItemId() == 0 ?
				null :
				listManager.getCurrentLabel();
	}

	private void reloadStudents() {
		restartLoader(SEARCH_REQUEST_CODE, null, loaderCallbacks);
	}

	/**
	 * Id -2 is the first entry of every option list built in initGroupOptions. That entry gets no
	 * secondary subtitle.
	 */
	private CharSequence getSecondarySubtitle() {
		return listManager.getCurrentId() == -2 ?
				null :
				listManager.getCurrentName();
	}

	private void applyMenuSelection(int aMenuId) {
		pagerAdapter.setSortOption(aMenuId);
	}

	/**
	 * Tab 0, and any value not listed, gets the s89 tab title resource.
	 */
	private String getTabTitle() {
		int lTitle;
		switch (pagerAdapter.getCurrentTab()) {
			case 3:
				lTitle = 2131755575;
				break;
			case 1:
				lTitle = 2131755838;
				break;
			case 2:
				lTitle = 2131755583;
				break;
            default:
				lTitle = 2131755564;
				break;
		}
		return getString(lTitle);
	}

	private void applySortOption(int itemId, boolean aAscending) {
		pagerAdapter.setSortDirection(itemId, aAscending);
	}

	/**
	 * Uses the tab title when the drawer holds no raw item for the selected id, and the raw item's
	 * title otherwise.
	 */
	private String buildSubtitle(DrawerItem item, DrawerItem aSelected) {
		return  aSelected == null ?
				getTabTitle() :
				aSelected.getTitle();
	}

	private void applyAbsencesSortOption(int aMenuId, boolean aAscending) {
		pagerAdapter.setAbsencesSort(aMenuId, aAscending);
	}

    /**
     * Does nothing when the status is already current. Otherwise it remembers the old groupId so
     * the next Back press restores it, then switches the filter without applying it as a restore.
     */
    private void selectStatus(long aStatusId) {
		long lGroupId = getCurrentGroup().groupId;
		if (lGroupId != aStatusId) {
			pendingStatusSelection.changed = true;
			pendingStatusSelection.savedId = lGroupId;
			listManager.selectGroup(aStatusId, false);
		}
	}
	
	/**
	 * Builds the absence header: the full name on one line, then the "Ini" date, followed by an
	 * arrow and the "End" date only when an end date is set.
	 */
	private String buildContextHeader() {
		StringBuilder lValue = new StringBuilder();
		lValue.append(args.getString("FullName")).append("\n");
		CommonUtils.DateValue lFrom = new CommonUtils.DateValue(args, "Ini");
		CommonUtils.DateValue lTo =  new CommonUtils.DateValue(args, "End");
		lValue.append(lFrom.formatDate(this));
		if (!lTo.isEmpty()) {
			lValue.append(" \u2794 ").append(lTo.formatDate(this));
		}
		return lValue.toString();
	}

	private void selectAllItems() {
		pagerAdapter.selectAllFragments();
	}

	/**
	 * Group id 0 maps to -240, the fixed entry at the head of the tail section. A real change
	 * remembers the old drawer id for Back, checks the new entry and applies it to the current
	 * tab.
	 */
	private void selectGroup(long aGroupId) {
		if (aGroupId == 0) {
			aGroupId = -240;
		}
		long lGroupId = navigationDrawer.getSelectedItemId();
		if (lGroupId != aGroupId) {
			pendingGroupSelection.changed = true;
			pendingGroupSelection.savedId = lGroupId;
			navigationDrawer.setCheckedById(aGroupId, true);
			applyMenuSelection((int) aGroupId);
		}
	}
	
	/**
	 * In single-selection mode a click ends the activity with the clicked row's bundle as the
	 * result.
	 */
	private void returnSelectionResult() {
		Intent result = new Intent();
		result.putExtras(args);
		setResult(RESULT_OK, result);
		finish();
    }

    /**
     * Decides between the delete and unlink entries in the context menu. Only a deletable current
     * filter allows delete; a null filter gives unlink.
     */
    private boolean isRemovable() {
		GroupFilter lSelection = getCurrentGroup();
		if (lSelection == null) {
			return false;
		}
		return lSelection.isDeletable();
    }

    /**
     * Looks up the "Email" column for the comma-separated ids and joins the values with ";". The
     * leading separator is stripped, so rows a and b give "a;b", and no rows give "". Lookup
     * errors are reported, but the mail is still sent with whatever was collected.
     */
    private void sendEmail(String aList, String aSubject, String aBody) {
		StringBuilder list = new StringBuilder();
		Cursor c = null;
		MeetingScheduleQueries svc = new MeetingScheduleQueries(this, true);
		try {
			svc.useFixedRequestCode();
			c = svc.getStudentsByIds(aList, "Email");
			if (c != null && c.moveToFirst()) {
				do {
					list.append(";").append(c.getString(0));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			if (c != null) c.close();
			svc.close();
		}
		ErrorReporter.sendEmail(this,
				list.length() > 0 ? list.substring(1) : "",
				aSubject, aBody);
	}

	/**
	 * Builds the three filter lists, each bracketed by the -2 and -3 entries, then installs the
	 * one that matches the starting tab.
	 */
	private void initGroupOptions(int aType) {
		mainGroupOptions = new ArrayList<>();
		mainGroupOptions.add(new GroupFilter(-2, getString(2131755168)));
		mainGroupOptions.add(new GroupFilter(0, getString(2131755564), true));
		mainGroupOptions.add(new GroupFilter(1, getString(2131755838)));
		mainGroupOptions.add(new GroupFilter(2, getString(2131755447)));
		mainGroupOptions.add(new GroupFilter(5, getString(2131755476)));
		mainGroupOptions.add(new GroupFilter(3, getString(2131755550)));
		mainGroupOptions.add(new GroupFilter(4, getString(2131755461)));
		mainGroupOptions.add(new GroupFilter(-3, getString(2131755199), true));
		s89GroupOptions = new ArrayList<>();
		s89GroupOptions.add(new GroupFilter(-2, getString(2131755168)));
		s89GroupOptions.add(new GroupFilter(1, getString(2131755838), true));
		s89GroupOptions.add(new GroupFilter(2, getString(2131755447)));
		s89GroupOptions.add(new GroupFilter(5, getString(2131755476)));
		s89GroupOptions.add(new GroupFilter(3, getString(2131755550)));
		s89GroupOptions.add(new GroupFilter(4, getString(2131755461)));
		s89GroupOptions.add(new GroupFilter(-3, getString(2131755199), true));
		absencesGroupOptions = new ArrayList<>();
		absencesGroupOptions.add(new GroupFilter(-2, getString(2131755168)));
		absencesGroupOptions.add(new GroupFilter(2, getString(2131755447), true));
		absencesGroupOptions.add(new GroupFilter(5, getString(2131755476)));
		absencesGroupOptions.add(new GroupFilter(3, getString(2131755550)));
		absencesGroupOptions.add(new GroupFilter(4, getString(2131755461)));
		absencesGroupOptions.add(new GroupFilter(-3, getString(2131755199), true));
		setGroupOptionsForTab(aType);
	}

	/**
	 * Collects the "PhoneMobile" column for the ids, each followed by ";", so two numbers give
	 * "1;2;". Errors are reported and the SMS is still opened with what was collected.
	 */
	private void sendSms(String aList, String aText) {
		StringBuilder list = new StringBuilder();
		Cursor c = null;
		MeetingScheduleQueries svc = new MeetingScheduleQueries(this, true);
		try {
			svc.useFixedRequestCode();
			c = svc.getStudentsByIds(aList, "PhoneMobile");
			if (c != null && c.moveToFirst()) {
				do {
					list.append(c.getString(0)).append(";");
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			if (c != null) c.close();
			svc.close();
		}
		ErrorReporter.sendSms(this, list.toString(), aText);
	}
	
	/**
	 * Caches the menu items, then adds the sort items in code with their sort ids as item ids and
	 * ordering values 1–14, plus three absences items. Picker-only sort items are hidden outside
	 * their mode. Visibility is synced to the current tab once the adapter exists.
	 */
	private void setupMenuItems(Menu menu) {
		setupSearch(menu, searchListener);
		selectMenuItem = menu.findItem(MENU_SELECT);
		shareMenuItem = menu.findItem(MENU_SHARE);
		exportMenuItem = menu.findItem(MENU_EXPORT);
		shareAbsencesMenuItem = menu.findItem(SHARE_ABSENCES);
		exportAbsencesMenuItem = menu.findItem(EXPORT_ABSENCES);
		groupByMenuItem = menu.findItem(MENU_GROUPBY);
		groupByMenuItem.setChecked(groupBy);
		if (navigationDrawer != null) {
			groupByMenuItem.setEnabled(navigationDrawer.getSelectedItemId() != -2000);
		}
		sortMenuItem = menu.findItem(GROUP_SUBMENU);
		updateMenuItemVisibility(sortMenuItem);
		sortAbsencesMenuItem = menu.findItem(GROUP_ABSENCES_SUBMENU);
		updateMenuItemVisibility(sortAbsencesMenuItem);
		SubMenu submenu = sortMenuItem.getSubMenu();
		sortItem5 = submenu.add(0, SORT_TITLE_ASC_S89, 1, 2131755260);
		sortItem6 = submenu.add(0, SORT_GROUP_ASC_S89, 2, 2131755191);
		sortItem7 = submenu.add(0, SORT_TITLE_ASC_OTHER, 3, 2131755260);
		sortItem8 = submenu.add(0, SORT_TITLE_ASC_PUBLISHER, 4, 2131755260);
		sortItem11 = submenu.add(0, SORT_TITLE_ASC, 10, 2131755275);
		sortItem12 = submenu.add(0, SORT_TITLE_DESC, 11, 2131755276);
		sortItem13 = submenu.add(0, SORT_GROUP_ASC, 12, 2131755449);
		sortItem21 = submenu.add(0, SORT_ROLE_ASC, 13, 2131755444);
		sortItem22 = submenu.add(0, SORT_TYPE_ASC, 14, 2131755468);
		submenu = sortAbsencesMenuItem.getSubMenu();
		sortAbsencesItem31 = submenu.add(0, SORT_AB_PUBLISHER_ASC, 2, 2131755191);
		sortAbsencesItem32 = submenu.add(0, SORT_AB_TITLE_ASC, 10, 2131755275);
		sortAbsencesItem33 = submenu.add(0, SORT_AB_TITLE_DESC, 11, 2131755276);
		sortItem5.setCheckable(true);
		sortItem6.setCheckable(true);
		sortItem7.setCheckable(true);
		sortItem8.setCheckable(true);
		sortItem11.setCheckable(true);
		sortItem12.setCheckable(true);
		sortItem13.setCheckable(true);
		sortItem21.setCheckable(true);
		sortItem22.setCheckable(true);
		sortAbsencesItem31.setCheckable(true);
		sortAbsencesItem32.setCheckable(true);
		sortAbsencesItem33.setCheckable(true);
		if (!selectS89) {
			sortItem5.setVisible(false);
			sortItem6.setVisible(false);
		}
		if (!selectOther) {
			sortItem7.setVisible(false);
		}
		if (!selectPublisher) {
			sortItem8.setVisible(false);
		}
		if (pagerAdapter != null) {
			updateMenuVisibility(getTabIndex());
		}
    }

	private void onSortItemSelected(@NonNull MenuItem item) {
		// The direction toggles on repeated taps. Tapping the checked ascending item (no icon)
		// gives descending. Tapping it again (chevron shown) gives ascending. Tapping an unchecked
		// item starts ascending. The choice goes to all three list tabs, is persisted, and is
		// redrawn by checkSortItem.
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();
		applySortOption(sortMenuId, sortAscending);
		SharedPreferences.Editor lPrefs = getStudentPrefs().edit();
		lPrefs.putInt("IdMenuSort", sortMenuId);
		lPrefs.putBoolean("sortASC", sortAscending);
		lPrefs.apply();
		checkSortItem(item);
	}

	/**
	 * Same toggle and persistence for the absences submenu, applied only to the absences tab.
	 */
	private void onSortAbsencesSelected(@NonNull MenuItem item) {
		sortAscendingAbsences = item.getIcon() != null || !item.isChecked();
		sortAbsencesMenuId = item.getItemId();
		applyAbsencesSortOption(sortAbsencesMenuId, sortAscendingAbsences);
		SharedPreferences.Editor lPrefs = getStudentPrefs().edit();
		lPrefs.putInt("IdMenuSortAbsences", sortAbsencesMenuId);
		lPrefs.putBoolean("sortASCAbsences", sortAscendingAbsences);
		lPrefs.apply();
		checkAbsencesSortItem(item);
	}

	/**
	 * Launches another instance of this activity in multi-select mode for the given drawer option
	 * and current tab type. onCreate uses "IdTab" to keep only that tab. Request code 0 also sets
	 * "SelectToShare", so the new instance shows the export picker instead of returning ids.
	 */
	private void startMultiSelect(int aOption, int aRequestCode) {
		Intent lSelectIntent = new Intent(this, StudentListActivity.class);
		lSelectIntent.putExtra("ForMultiSelection", true);
		lSelectIntent.putExtra("Option", aOption);
		lSelectIntent.putExtra("IdTab", getTabIndex());
		if (aRequestCode == 0) {
			lSelectIntent.putExtra("SelectToShare", true);
			startActivityForResult(lSelectIntent, 0);
		}
		else {
			startActivityForResult(lSelectIntent, aRequestCode);
		}
	}

	private void deselectAll() {
		pagerAdapter.deselectAllFragments();
	}

	/**
	 * listIdsChecked is captured before the dialog so the click handler and any later permission
	 * retry act on the same ids. With nothing checked it warns and stops. The title pairs the
	 * number of collected ids with getCheckedCount; for example "4,9" with two checked rows shows
	 * 2 / 2.
	 */
	private void showPickerDialog(final List<DrawerItem> aItems,
								  DialogInterface.OnClickListener aAction) {
		listIdsChecked = getCheckedIds();
		if (StringUtils.isEmpty(listIdsChecked)) {
			ErrorReporter.showWarning(this, 2131755087);
			return;
		}
		String[] list = listIdsChecked.split(",");
		int lCount = getCheckedCount();
		DrawerAdapter drwAdapter = new DrawerAdapter(this, aItems);
		StringBuilder lTitle = new StringBuilder(getCurrentTitle())
                .append(getString(2131755337))
                .append(" ").append(list.length).append(" / ").append(lCount);
		new AlertDialog.Builder(this)
			.setTitle(lTitle)
			.setIcon(AppHelper.getAccentIcon(this,
					R.drawable.ic_library_white_24dp))
			.setAdapter(drwAdapter, aAction)
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Maps an option id to a column and updates that column to 1 for every id in listIdsChecked.
	 * Options -20 and -30 keep the default "SexMF" column and write 1 and 0 respectively. Any
	 * unmapped id returns false without touching the database, and failures are reported and also
	 * return false.
	 */
	private boolean updateMultiField(int aOption) {
		String lField = "SexMF";
		int lNewValue = 1;
		switch (aOption) {
			case -510:
				lField = "AttendantStage";
				break;
			case -500:
				lField = "AttendantMicrophones";
				break;
			case -490:
				lField = "AttendantVideoconference";
				break;
			case -480:
				lField = "AttendantSoundVideo";
				break;
			case -470:
				lField = "AttendantHall";
				break;
			case -460:
				lField = "AttendantReception";
				break;
			case -440:
				lField = "ReaderW";
				break;
			case -430:
				lField = "Chairman";
				break;
			case -420:
				lField = "ReaderBS";
				break;
			case -410:
				lField = "CongregationBS";
				break;
			case -400:
				lField = "Living";
				break;
			case -300:
				lField = "discussion";
				break;
			case -290:
				lField = "Counselor";
				break;
			case -280:
				lField = "Gems";
				break;
			case -270:
				lField = "Treasures";
				break;
			case -260:
				lField = "ChairmanLAMM";
				break;
			case -250:
				lField = "Prayers";
				break;
			case -220:
				lField = "FieldServiceMeeting";
				break;
			case -203:
				lField = "Transport";
				break;
			case -202:
				lField = "PublicMetropolitan";
				break;
			case -200:
				lField = "PublicWitnessing";
				break;
			case -100:
				lField = "Assistant";
				break;
			case -90:
				lField = "Talk";
				break;
			case -85:
				lField = "Explaining";
				break;
			case -80:
				lField = "BibleStudy";
				break;
			case -70:
				lField = "ReturnVisits";
				break;
			case -60:
				lField = "InitialCall";
				break;
			case -50:
				lField = "BibleReading";
				break;
			case -30:
				lNewValue = 0;
				break;
			case -20:
				break;
			default:
				return false;
		}
		MeetingScheduleQueries svc = new MeetingScheduleQueries(this, false);
		try {
			svc.useFixedRequestCode();
			return svc.updateStudentColumn(lField,
					lNewValue,
					listIdsChecked);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			svc.close();
		}
        return false;
	}

	private void editCurrentStudent() {
		openEditor(args);
	}

	private void showThumbnails() {
		AppHelper.requestContactsAndLoad(this);
	}

	/**
	 * Absence rows go to the absence screen. Other rows go to the detail activity, whose result
	 * reselects the row.
	 */
	private void openEditor(Bundle aArgs) {
		if (getTabIndex() == 3) {
			MeetingNavigator.startAbsenceDetail(this, aArgs, VIEW_MEETING_REQUEST_CODE);
		}
		else {
			openDetailActivity(aArgs);
		}
	}

	/**
	 * Shows the chosen option's title as a bullet above a fixed message. Only a successful update
	 * refreshes the lists.
	 */
	private void confirmBulkAction(final int aOption, String aTitle) {
		DialogInterface.OnClickListener lAction = new DialogInterface.OnClickListener() {
			public void onClick(@NonNull DialogInterface aDialog, int which) {
				if (updateMultiField(aOption)) {
					refreshLists();
					finishOrRefresh();
				}
			}
		};
		String lMessage = " \u2022 ".concat(aTitle).concat("\n\n")
                .concat(getString(2131755790));
		AppHelper.showMessageDialog(this, getString(2131755146), lMessage, lAction);
	}

	/**
	 * A null bundle, such as a failed lookup in onContextItemSelected, starts nothing.
	 */
	private void openDetailActivity(Bundle args) {
		if (args != null) {
			MeetingNavigator.startStudentDetailActivity(this,
					args.getLong("_id"),
					AppHelper.joinNameFromBundle(this, args),
					args.getInt("Favorite"),
					STUDENT_UPDATE_REQUEST_CODE);
		}
	}

    /**
     * Runs the service-group query on the loader thread. The args bundle is ignored. A null result
     * or a failure gives null, which populateFromCursor skips.
     */
    private static final class StudentCursorLoader extends CursorLoader {
		private Context context;

		public StudentCursorLoader(@NonNull Context context, Bundle args ) {
			super(context);
			this.context = context;
		}

		@Override
		public Cursor loadInBackground() {
			MeetingScheduleQueries svc = new MeetingScheduleQueries(context, true);
			try {
                svc.useFixedRequestCode();
                Cursor cursor = svc.queryServiceGroups();
				if (cursor == null)
					return null;
				// Ensure the cursor window is filled
				cursor.getCount();
				return cursor;
			} catch (Exception e) {
				ErrorReporter.reportInBackground(e, getContext());
			} finally {
                svc.close();
            }
			return null;
		}
    }

	/**
	 * Builds the share-mode picker. Headers without ids are followed by messaging, share and
	 * export entries and then the bulk field options for the tab this instance shows. In
	 * multi-select mode onCreate turns on only one of s89Tab, publisherTab or otherTab, so at most
	 * one block is added. The tapped entry's id and title are stored before
	 * performPendingMenuAction runs, so a permission retry can repeat it.
	 */
	private void showExportMenu() {
		final List<DrawerItem> lOptions = new ArrayList<>();
        lOptions.add(new DrawerItem(getString(2131755762)));
        lOptions.add(new DrawerItem(SHARE_SMS,
                getString(2131755720)));
        lOptions.add(new DrawerItem(SHARE_EMAIL,
                getString(2131755628)));
        lOptions.add(new DrawerItem(getString(2131755268)));
        lOptions.add(new DrawerItem(MENU_SHARE_NAMES,
                getString(2131755706)));
        lOptions.add(new DrawerItem(MENU_SHARE_CONTACTS,
                getString(2131755704)));
        lOptions.add(new DrawerItem(MENU_SHARE_ASSIGNMENTS,
                getString(2131755436)));
        lOptions.add(new DrawerItem(MENU_SHARE_COMPLETE,
                getString(2131755703)));
        lOptions.add(new DrawerItem(getString(2131755259)));
        lOptions.add(new DrawerItem(MENU_EXPORT_NAMES,
                getString(2131755706)));
        lOptions.add(new DrawerItem(MENU_EXPORT_CONTACTS,
                getString(2131755704)));
        lOptions.add(new DrawerItem(MENU_EXPORT_ASSIGNMENTS,
                getString(2131755436)));
        lOptions.add(new DrawerItem(MENU_EXPORT_COMPLETE,
                getString(2131755703)));
		lOptions.add(new DrawerItem(getString(2131755459)));
		if (s89Tab) {
			lOptions.add(new DrawerItem(-20, getString(2131755646)));
			lOptions.add(new DrawerItem(-30, getString(2131755644)));
			lOptions.add(new DrawerItem(-50, getString(2131755519)));
			lOptions.add(new DrawerItem(-100, getString(2131755439)));
			lOptions.add(new DrawerItem(-60, getString(2131755529)));
			lOptions.add(new DrawerItem(-70, getString(2131755537)));
			lOptions.add(new DrawerItem(-85, getString(2131755523)));
			lOptions.add(new DrawerItem(-80, getString(2131755521)));
			lOptions.add(new DrawerItem(-90, getString(2131755541)));
		}
		else if (publisherTab) {
			lOptions.add(new DrawerItem(-20, getString(2131755646)));
			lOptions.add(new DrawerItem(-30, getString(2131755644)));
			lOptions.add(new DrawerItem(-220, getString(2131755454)));
			lOptions.add(new DrawerItem(-200, getString(2131755481)));
			lOptions.add(new DrawerItem(-202, getString(2131755482)));
			lOptions.add(new DrawerItem(-203, getString(2131755451)));
		}
		else if (otherTab) {
			lOptions.add(new DrawerItem(-250, getString(2131755428)));
			if (userRights.lmmoEnabled) {
				lOptions.add(new DrawerItem(-260, getString(2131755601)));
				lOptions.add(new DrawerItem(-270, getString(2131755429)));
				lOptions.add(new DrawerItem(-280, getString(2131755423)));
				lOptions.add(new DrawerItem(-300, getString(2131755457)));
				lOptions.add(new DrawerItem(-290, getString(2131755419)));
				lOptions.add(new DrawerItem(-400, getString(2131755470)));
				lOptions.add(new DrawerItem(-410, getString(2131755421)));
				lOptions.add(new DrawerItem(-420, getString(2131755492)));
			}
			if (userRights.ptcEnabled || userRights.cbeEnabled) {
				lOptions.add(new DrawerItem(-430, getString(2131755602)));
			}
			if (userRights.cbeEnabled) {
				lOptions.add(new DrawerItem(-440, getString(2131755493)));
				lOptions.add(new DrawerItem(-460, getString(2131755595)));
				lOptions.add(new DrawerItem(-470, getString(2131755591)));
				lOptions.add(new DrawerItem(-480, getString(2131755587)));
				lOptions.add(new DrawerItem(-490, getString(2131755589)));
				lOptions.add(new DrawerItem(-500, getString(2131755586)));
				lOptions.add(new DrawerItem(-510, getString(2131755588)));
			}
		}
		showPickerDialog(lOptions, new DialogInterface.OnClickListener() {
			public void onClick(@NonNull DialogInterface aDialog, int which) {
				lastMenuId = lOptions.get(which).getId();
				lastTitle =  lOptions.get(which).getTitle();
				performPendingMenuAction();
			}
		});
	}

	/**
	 * Reselects the id on the three list tabs only. Absences use updateAbsenceSelection.
	 */
	private void updateSelectedStudent(long aId) {
		pagerAdapter.setSelectedIdOnFragments(aId);
	}

	private void updateAbsenceSelection(long aId) {
		pagerAdapter.setAbsencesSelectedId(aId);
	}

	/**
	 * Chooses the filter list for a tab type: 1 uses the s89 list, 2 the absences list, 0 and
	 * other values the main list. For type 3 the choice depends on the tab flags; for example with
	 * s89Tab off and publisherTab on it uses the s89 list.
	 */
	private void setGroupOptionsForTab(int aType) {
		List<GroupFilter> lValues;
		switch (aType) {
			case 1:
				lValues = s89GroupOptions;
				break;
			case 2:
				lValues = absencesGroupOptions;
				break;
			case 3: {
				if (!s89Tab) {
					if (publisherTab) {
						lValues = s89GroupOptions;
					}
					else if (otherTab) {
						lValues = absencesGroupOptions;
					}
					else {
						lValues = mainGroupOptions;
					}
				}
				else {
					lValues = mainGroupOptions;
				}
				break;
			}
            default:
			    lValues = mainGroupOptions;
                break;
		}
		listManager.setItems(getCurrentTitle(), lValues);
	}

	/**
	 * The first call builds the detail panel, wires its toolbar and menu, and restores it from
	 * args. A toolbar selection then reselects that id in the lists and refreshes them. Later
	 * calls only restore and save the new args, and refresh the panel menu when the panel is
	 * visible.
	 */
	private void openStudentDetail() {
		if (detailFragment == null) {
			showDetailTitle(2131755835);
			detailFragment = new StudentDetailActivity.StudentDetailController(this, getViewPager(), args);
			detailFragment.addMenuItems(userRights);
			detailFragment.attachToolbar(getToolbar(), new TwoPaneActivity.ItemSelectListener() {
				@Override
				public void onItemSelected(long aId) {
					updateSelectedStudent(aId);
					refreshLists();
				}
			});
			detailFragment.setupFilters();
			detailFragment.setPanelVisibility(View.VISIBLE);
			detailFragment.restoreState(args);
			detailFragment.bindMenu(showMenu(R.menu.student_detail));
		}
		else {
			detailFragment.restoreState(args);
			detailFragment.saveFragments(args);
			if (isDetailVisible()) {
				detailFragment.refreshMenuVisibility();
			}
		}
	}

	/**
	 * Looks up the raw drawer item by id for the tab caption, updates the list title, and disables
	 * group-by while the -2000 picker entry is selected. Each step is skipped while its target
	 * does not exist yet.
	 */
	private void onGroupSelected(@NonNull DrawerItem group) {
		DrawerItem lGroup = navigationDrawer.getRawItemById(group.getId());
		if (listManager != null) {
			listManager.setTitle(titleOf(group));
		}
		if (pagerAdapter != null) {
			pagerAdapter.setTabTitle(buildSubtitle(group, lGroup), pagerAdapter.getCurrentTab());
		}
		if (groupByMenuItem != null) {
			groupByMenuItem.setEnabled(group.getId() != -2000);
		}
	}

	/**
	 * The absences tab (3) swaps in its own sort, share and export items. In selection mode the
	 * action items are left as onCreateOptionsMenu hid them.
	 */
	private void updateMenuVisibility(int aType) {
		final boolean lForAbsences = aType == 3;
		if (sortMenuItem != null) {
            sortMenuItem.setVisible(!lForAbsences);
        }
		if (sortAbsencesMenuItem != null) {
            sortAbsencesMenuItem.setVisible(lForAbsences);
        }
		if (!selectionMode) {
			if (selectMenuItem != null) {
				selectMenuItem.setEnabled(!lForAbsences);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setVisible(!lForAbsences);
			}
			if (exportMenuItem != null){
				exportMenuItem.setVisible(!lForAbsences);
			}
			if (shareAbsencesMenuItem != null) {
				shareAbsencesMenuItem.setVisible(lForAbsences);
			}
			if (exportAbsencesMenuItem != null) {
				exportAbsencesMenuItem.setVisible(lForAbsences);
			}
		}
	}

	/**
	 * Shows only the drawer section for tab type aType. The status tail appears only on the
	 * publisher tab and only when at least one group row loaded, that is when tailSectionEnd >
	 * tailSectionStart + 3. The -20 and -30 entries are marked on tabs 0 and 1. With aUpdateMenu
	 * the adapter is notified and the tab's stored option id is checked again.
	 */
	private void updateDrawerSelection(int aType, boolean aUpdateMenu) {
		final boolean lForS89, lForPublisher, lForOther, lForAbsences, lShowStatus;
		lForS89 = aType == 0;
		lForPublisher = aType == 1;
		lForOther = aType == 2;
		lForAbsences = aType == 3;
		lShowStatus = lForPublisher && tailSectionEnd > tailSectionStart + 3;
		navigationDrawer.setItemCheckedById(-20L, lForS89 || lForPublisher);
		navigationDrawer.setItemCheckedById(-30L, lForS89 || lForPublisher);
		for (int i = generalSectionEnd, l = generalSectionEndAlt; i < l; i++) {
			navigationDrawer.setItemVisible(i, lForS89);
		}
		for (int i = publisherSectionStart, l = publisherSectionEnd; i < l; i++) {
			navigationDrawer.setItemVisible(i, lForPublisher);
		}
		for (int i = tailSectionStart, l = tailSectionEnd; i < l; i++) {
			navigationDrawer.setItemVisible(i, lShowStatus);
		}
		for (int i = congregationSectionStart, l = congregationSectionEnd; i < l; i++) {
			navigationDrawer.setItemVisible(i, lForOther);
		}
		for (int i = meetingSectionStart, l = meetingSectionEnd; i < l; i++) {
			navigationDrawer.setItemVisible(i, lForAbsences);
		}
		if (aUpdateMenu) {
			navigationDrawer.notifyAdapterChanged();
			if (lForS89) {
				navigationDrawer.setCheckedById(pagerAdapter.s89SortOption, true);
			}
			else if (lForPublisher) {
				navigationDrawer.setCheckedById(pagerAdapter.publisherSortOption, true);
			}
			else if (lForOther) {
				navigationDrawer.setCheckedById(pagerAdapter.otherSortOption, true);
			}
			else if (lForAbsences) {
				navigationDrawer.setCheckedById(pagerAdapter.absencesSortOption, true);
			}
		}
	}

	/**
	 * Only sets the activity result, and only when no detail panel exists. It does not finish the
	 * activity.
	 */
	private void finishWithResult() {
		if (detailFragment == null) {
			Intent lData = new Intent();
			setResult(resultCode, lData);
		}
	}

	/**
	 * With a detail panel, the panel is told that a result changed. Otherwise all lists are
	 * refreshed and RESULT_OK is recorded for when the activity finishes.
	 */
	private void finishOrRefresh() {
		if (detailFragment != null) {
			detailFragment.notifyResultChanged();
		}
		else {
			refreshLists();
			resultCode = RESULT_OK;
			finishWithResult();
		}
	}

	/**
	 * Remembers one previous selection so Back can undo a header click. Keys combine the prefix
	 * and a suffix, so the status instance saves "statuslastChanged" and "statusidGroup". Each
	 * apply call clears changed first, so a later Back press goes on to the next handler.
	 */
	private class PendingSelection {
		public boolean changed = false;
		public long savedId;
		private final String keyPrefix;

		PendingSelection(String aKeyPrefix) {
			keyPrefix = aKeyPrefix;
		}

		public void restoreState(Bundle aState) {
			changed = aState.getBoolean(keyPrefix + "lastChanged", false);
			savedId = aState.getLong(keyPrefix + "idGroup");
		}

		public void applyToDrawer(NavigationDrawerFragment aDrawer) {
			changed = false;
			aDrawer.setCheckedById(savedId, true);
			applyMenuSelection((int) savedId);
		}

		/**
		 * Reapplies the saved status and pushes its id to the current tab's fragment.
		 */
		public void applyToList(AccountTabs aList) {
			changed = false;
			aList.selectGroup(savedId, true);
			applyStudentId(savedId);
		}

		public void saveState(@NonNull Bundle aState) {
			aState.putBoolean(keyPrefix + "lastChanged", changed);
			aState.putLong(keyPrefix + "idGroup", savedId);
		}
	}

	/**
	 * Builds the row context menu and stores the row bundle in args for the context item handlers.
	 * Nothing is shown in multi-select mode. Absence rows offer edit, delete and open-person.
	 * Other rows offer two edit entries plus delete or unlink, depending on isRemovable.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aInfo) {
		int lHint;
		Bundle lArgs;
		if (!multiSelect) {
			if (getTabIndex() == 3) {
				args = MeetingNavigator.loadAbsenceBundleFromMenu(aInfo, this);
				if (args != null) {
					aMenu.setHeaderTitle(buildContextHeader());
					String lMeetingValue = getString(2131755572).toLowerCase();
					aMenu.add(0, MENU_EDIT_LOCAL, 0,
							getString(2131755258, lMeetingValue));
					aMenu.add(0, MENU_DELETE, 0,
							getString(2131755256, lMeetingValue));
					lHint = 2131755835;
					aMenu.add(0, MENU_DETAIL, 0,
							getString(2131755261, getString(lHint)));
				}
			}
			else {
				lArgs = MeetingNavigator.getStudentWithGroupBundleFromMenu(aInfo, this);
				args = lArgs;
				if (lArgs != null) {
					aMenu.setHeaderTitle(lArgs.getString("FullName"));
					lHint = pagerAdapter.getCurrentTab() == 0 ? 2131755563 : 2131755835;
							String lValue = getString(lHint).toLowerCase();
					aMenu.add(0, MENU_EDIT, 0,
							getString(2131755261, lValue));
					aMenu.add(0, MENU_EDIT_LOCAL, 0,
							getString(2131755258, lValue));
					if (isRemovable()) {
						aMenu.add(0, MENU_DELETE, 0,
								getString(2131755256, lValue));
					}
					else {
						aMenu.add(0, MENU_UNLINK, 0,
								getString(2131755257, lValue));
					}
				}
			}
		}
	}

    /**
     * Every drawer entry given an explicit id in setupDrawer has zero or a negative id, so a
     * positive id means a group row loaded by populateFromCursor. That row opens the group editor.
     */
    @Override
    public boolean onItemLongClicked(DrawerItem aItem) {
        if (aItem.getId() > 0) {
            AppHelper.showGroupEditorWithDefaults(aItem.getTitle(),
                    aItem.getId(),
                    this,
                    getString(2131755840),
                    LocalCongregationPreference.GetCallBackServiceGroup(this));
            return true;
        }
        return false;
    }

    @Override
	public void onCreateDetailContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aInfo) {
		if (detailFragment != null) {
			detailFragment.buildContextMenu(aMenu, aView, aInfo);
		}
	}

	/**
	 * Updates titles first, then pushes the option id to the current tab.
	 */
	@Override
	public void onNavigationItemSelected(@NonNull DrawerItem position) {
		onGroupSelected(position);
		applyMenuSelection(position.getId());
	}

	/**
	 * The loader is destroyed after one delivery, so the drawer is filled once per initLoader or
	 * restartLoader call.
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == SEARCH_REQUEST_CODE) {
			populateFromCursor(data);
			destroyLoader(SEARCH_REQUEST_CODE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		return new StudentCursorLoader(this, bundle);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {

	}

	/**
	 * Rebuilds each existing fragment's adapter and reloads every tab, then always reports busy.
	 */
	@Override
	public boolean isBusy() {
		pagerAdapter.notifyFragments();
		pagerAdapter.refreshAllFragments();
		return true;
	}

	@Override
	public void refresh() {
		reloadStudents();
	}

	@Override
	public void onItemSelected(Cursor aData, View aView, int aPosition, boolean aLongClick) {
		if (detailFragment != null) {
			detailFragment.selectCursorRow(aData, aLongClick);
		}
	}

	/**
	 * In two-pane mode, clicks outside the absences tab open the detail panel. Otherwise, outside
	 * multi-select, the row becomes args and is either returned as the picker result or opened for
	 * editing. Multi-select clicks do nothing here.
	 */
	@Override
	public void onItemClick(@NonNull Cursor aData, View aView, int aPosition, boolean aLongClick) {
		if (isTwoPane() && getTabIndex() != 3) {
			this.args = AppHelper.cursorToBundle(aData);
			openStudentDetail();
		}
		else if (!multiSelect) {
			this.args = AppHelper.cursorToBundle(aData);
			if (selectionMode) {
				returnSelectionResult();
			}
			else {
				editCurrentStudent();
			}
		}
	}

	/**
	 * The detail panel gets the first chance to handle the item. MENU_DETAIL opens the person
	 * linked to an absence through its "idPublisher".
	 */
	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		if (detailFragment != null && detailFragment.handleContextItem(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case MENU_EDIT:
				editCurrentStudent();
				return true;
			case MENU_DETAIL:
				long lId = args.getLong("idPublisher");
				openDetailActivity(MeetingNavigator.getStudentWithGroupBundle(lId, this));
				return true;
			case MENU_EDIT_LOCAL:
				editStudent();
				return true;
			case MENU_DELETE:
				confirmDeleteStudent();
				return true;
			case MENU_UNLINK:
				confirmUnlinkStudent();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up in a fixed order: tab flags and extras, saved preferences, instance state, layout,
	 * pager and tabs, AccountTabs, adapter configuration, tab selection, then drawer and filter
	 * options, which need the adapter, and finally the floating buttons.
	 */
	@Override
	protected void onCreate(Bundle aInstanceState) {
		super.onCreate(aInstanceState);
        Bundle lArgs = getIntent().getExtras();
		// Tabs come from the profile flags, and absences always starts enabled. The extras below
		// can narrow this to one tab.
		userRights = new MeetingNavigator.ProfileFlags(this);
		s89Tab = false;
		publisherTab = false;
		otherTab = false;
		absencesTab = true;
		if (userRights.lmmoEnabled) {
			s89Tab = true;
		}
		if (userRights.soEnabled) {
			publisherTab = true;
		}
		if (userRights.lmmoEnabled || userRights.ptcEnabled || userRights.cbeEnabled) {
			otherTab = true;
		}
		int lItemId = 0;
		long mSubTitle = 0;
        Bundle lAssistant = null;
		String mTitle = "";
        boolean lInChildActivity = false;
        boolean lInEditMode = false;
		if (lArgs != null) {
			selectToShare = lArgs.getBoolean("SelectToShare", false);
			selectS89 = lArgs.getBoolean("SelectToS89", false);
			selectOther = lArgs.getBoolean("SelectToOther", false);
			selectPublisher = lArgs.getBoolean("SelectToPublisher", false);
			selectArrangement = lArgs.getBoolean("SelectToArrangement", false);
			lItemId = lArgs.getInt("IdItem", 0);
			lAssistant = lArgs.getBundle("Assistant");
            // Each single-mode picker keeps one tab and, except arrangement, starts on its own
            // sort item.
            if (selectS89) {
                sortMenuId = SORT_TITLE_ASC_S89;
                s89Tab = true;
                publisherTab = false;
                otherTab = false;
                absencesTab = false;
            }
            else if (selectOther) {
                sortMenuId = SORT_TITLE_ASC_OTHER;
                s89Tab = false;
                publisherTab = false;
                otherTab = true;
                absencesTab = false;
            }
            else if (selectPublisher) {
                sortMenuId = SORT_TITLE_ASC_PUBLISHER;
                s89Tab = false;
                publisherTab = true;
                otherTab = false;
                absencesTab = false;
            }
            else if (selectArrangement) {
                s89Tab = false;
                publisherTab = true;
                otherTab = false;
                absencesTab = false;
            } else if (multiSelect && lArgs.containsKey("IdTab")) {
				int tabId = lArgs.getInt("IdTab");
				s89Tab = tabId == 0;
				publisherTab = tabId == 1;
				otherTab = tabId == 2;
                absencesTab = false;
            }
            else if (selectionMode) {
                absencesTab = false;
            }
			if (lArgs.containsKey("idFamily")) {
				familyId = lArgs.getLong("idFamily");
			}
            // A nonzero "Option" becomes the starting drawer option for every tab and freezes the
            // drawer (saveItemState false).
            if (lArgs.containsKey("Option")) {
                lItemId = lArgs.getInt("Option");
                if (lItemId != 0) {
                    saveItemState = false;
                }
            }
            // Opening for one person shows only the s89 tab, filtered to that id and name.
            if (lArgs.containsKey("idStudent")) {
                mSubTitle = lArgs.getLong("idStudent", 0);
                mTitle = lArgs.getString("FullName");
                lInChildActivity = lArgs.getBoolean(MeetingScheduleListFragment.filerParentKey,
						false);
				lInEditMode = lArgs.getBoolean(MeetingScheduleListFragment.editingModeKey,
						false);
                s89Tab = true;
                publisherTab = false;
                otherTab = false;
                absencesTab = false;
            }
		}
		SharedPreferences lPrefs = getStudentPrefs();
		// Saved sort settings are read only outside the s89, other and publisher pickers, so those
		// keep the sort chosen above.
		if (!selectS89 && !selectOther && !selectPublisher) {
			sortMenuId = lPrefs.getInt("IdMenuSort", sortMenuId);
			sortAscending = lPrefs.getBoolean("sortASC", sortAscending);
		}
		if (absencesTab) {
			sortAbsencesMenuId = lPrefs.getInt("IdMenuSortAbsences",
					sortAbsencesMenuId);
			sortAscendingAbsences = lPrefs.getBoolean("sortASCAbsences",
					sortAscendingAbsences);
		}
		groupBy = lPrefs.getBoolean("GroupBy", groupBy);
		// Restores the drawer option only when saveItemState allows it, so a fixed "Option" is
		// never overwritten.
		if (aInstanceState != null) {
            if (saveItemState) {
                lItemId = aInstanceState.getInt("IdItem");
            }
            pendingStatusSelection.restoreState(aInstanceState);
			pendingGroupSelection.restoreState(aInstanceState);
		}
		// Tabs are shown when more than one tab exists, or always in share and arrangement modes.
		int tabCount = 0;
		tabCount = s89Tab ? tabCount + 1 : tabCount;
		tabCount = publisherTab ? tabCount + 1 : tabCount;
		tabCount = otherTab ? tabCount + 1 : tabCount;
		tabCount = absencesTab ? tabCount + 1 : tabCount;
        boolean lTabsEnabled = tabCount > 1 ||
				selectToShare ||
				selectArrangement;
        setupLayout(R.layout.student_activity,
				R.layout.student_activity_twopanes,
				2131755611,
				lTabsEnabled);
		pagerAdapter = new StudentPagerAdapter(this,
				(ViewPager)findViewById(R.id.containerMain),
				isTwoPane());
		// Each tab is added with its title resource and type number 0–3. getCurrentTab reports
		// that type number.
		if (s89Tab) {
			pagerAdapter.addTab(2131755564, 0);
		}
		if (publisherTab) {
			pagerAdapter.addTab(2131755838,
					1);
		}
		if (otherTab) {
			pagerAdapter.addTab(2131755583,
				2);
		}
		if (absencesTab) {
			pagerAdapter.addTab(2131755575,
					3);
		}
		// Each page change re-syncs the drawer sections, the filter list and the menu for the new
		// tab type, once the drawer exists.
		pagerAdapter.setPageChangeListener(new BaseTabPagerAdapter.PageChangeListener() {
			public void onPageChanged(int aPosition, int aType, boolean aByUser, boolean aPageLoad) {
				if (navigationDrawer != null) {
					updateDrawerSelection(aType, true);
					setGroupOptionsForTab(aType);
					updateMenuVisibility(aType);
				}
			}
		});
		listManager = new AccountTabs(this, pagerAdapter, getPreferencesName());
		// Every tab starts with the same drawer option lItemId. lInChildActivity and lInEditMode
		// go to the adapter's showTitles and showExtras.
		pagerAdapter.configure(
				listManager.getTabId(0),
				listManager.getTabId(1),
                listManager.getTabId(2),
                listManager.getTabId(3),
                sortMenuId,
                sortAscending,
                sortAbsencesMenuId,
                sortAscendingAbsences,
                groupBy,
                lItemId,
				lItemId,
				lItemId,
				lItemId,
                multiSelect,
				mSubTitle,
                mTitle,
                lInChildActivity,
				lInEditMode,
                lAssistant);
		// "IdTab" holds a tab type, converted here to a pager position. Without it the first tab
		// opens.
		int lTab = 0;
		if (lArgs != null && lArgs.containsKey("IdTab")) {
			int lValue = lArgs.getInt("IdTab");
			lTab = pagerAdapter.getTabPosition(lValue);
		}
		pagerAdapter.selectTab(lTab, lTabsEnabled);
        setupFab();
		listManager.setListener(new AccountTabs.AccountTabListener() {
			@Override
			public void onTabSelected(int position, long aItemId, boolean aName) {
				if (!aName) {
					applyStudentId(aItemId);
				}
			}
		});

		// Reads the tab actually selected, because the requested type may not exist.
		lTab = pagerAdapter.getCurrentTab();
		setupDrawer(lTab, lItemId);
		initGroupOptions(lTab);
        // In multi-select mode the check button either opens the export picker (share mode) or
        // returns "ListIds", "idFamily" and "IdParent" to the caller.
        if (multiSelect) {
            actionButton.setVisibility(View.GONE);
            FloatingActionButton lCheckButton = findViewById(R.id.fabCheck);
            lCheckButton.setVisibility(View.VISIBLE);
            lCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
					if (selectToShare) {
						showExportMenu();
					}
					else {
						Intent lData = new Intent();
						lData.putExtra("ListIds", getCheckedIds());
						lData.putExtra("idFamily", familyId);
						if (lArgs != null) {
							lData.putExtra("IdParent", lArgs.getLong("IdParent"));
						}
						setResult(RESULT_OK, lData);
						finish();
					}
                }
            });
		}
		else if (selectionMode) {
			actionButton.setVisibility(View.GONE);
		}
		else {
			// The normal button creates an absence on tab 3. On other tabs it creates a record
			// whose status comes from getInitialStatusCode and whose preset field comes from the
			// selected drawer option.
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					if (getTabIndex() == 3) {
						MeetingNavigator.startAbsenceDetailNew(StudentListActivity.this,
								VIEW_MEETING_REQUEST_CODE);
					}
					else {
						MeetingNavigator.startStudentDetailSaveForStatus(StudentListActivity.this,
								getInitialStatusCode(),
								groupFieldName(getSelectedId()),
								STUDENT_UPDATE_REQUEST_CODE);
					}
				}
			});
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.student_activity, menu);
		int lValue;
		setupMenuItems(menu);
		// A saved sort id missing from this submenu falls back to the default. For example the
		// absences default 6 is not an absences item, so SORT_AB_PUBLISHER_ASC gets the check.
		lValue = sortMenuItem.getSubMenu().findItem(sortMenuId) == null ?
			SORT_TITLE_ASC :
			sortMenuId;
		checkSortItem(sortMenuItem.getSubMenu().findItem(lValue));
		lValue = sortAbsencesMenuItem.getSubMenu().findItem(sortAbsencesMenuId) == null ?
				SORT_AB_PUBLISHER_ASC :
				sortAbsencesMenuId;
		checkAbsencesSortItem(sortAbsencesMenuItem.getSubMenu().findItem(lValue));
		// Selection mode shows cancel and hides the action items. Otherwise the group share and
		// export entries appear only with soEnabled.
		if (selectionMode) {
			menu.findItem(R.id.com_menu_cancel).setVisible(true);
			shareMenuItem.setVisible(false);
			exportMenuItem.setVisible(false);
			selectMenuItem.setVisible(false);
			menu.findItem(MENU_THUMBNAILS).setVisible(false);
			menu.findItem(MENU_GROUPS).setVisible(false);
		}
		else if (userRights.soEnabled) {
			shareMenuItem.getSubMenu().
					findItem(MENU_SHARE_GROUPS).
					setVisible(true);
			menu.findItem(MENU_EXPORT).
					getSubMenu().
					findItem(MENU_EXPORT_GROUPS).
					setVisible(true);
		}
        if (multiSelect) {
            menu.findItem(R.id.com_menu_selectAll).setVisible(true);
            menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
        }
        if (!userRights.soEnabled) {
			menu.findItem(MENU_GROUPS).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears AccountTabs and the group loader before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (listManager != null) {
			listManager.clear();
		}
		destroyLoader(SEARCH_REQUEST_CODE);
		super.onDestroy();
	}

	/**
	 * Back first undoes a pending status change and then a pending group change, one per press,
	 * before the default handling.
	 */
	@Override
	public boolean onKeyUp(int aCode, KeyEvent aEvent) {
		switch (aCode) {
			case KeyEvent.KEYCODE_SEARCH:
				if (searchItem.isVisible()) {
					MenuItemCompat.expandActionView(searchItem);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (pendingStatusSelection.changed) {
					pendingStatusSelection.applyToList(listManager);
					return true;
				}
				if (pendingGroupSelection.changed) {
					pendingGroupSelection.applyToDrawer(navigationDrawer);
					return true;
				}
				break;
		}
		return super.onKeyUp(aCode, aEvent);
	}

	/**
	 * The base class handles items first. touchedFromToolbar is cleared so a later permission
	 * retry resumes the list action, not the detail export. Home finishes only when the drawer
	 * toggle is off. Any id not listed is treated as a share or export action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
        if (super.onOptionsItemSelected(aItem)) {
            return true;
        }
        if (detailFragment != null) {
            detailFragment.touchedFromToolbar = false;
        }
        switch (aItem.getItemId()) {
            case android.R.id.home:
                if (!navigationDrawer.isDrawerToggleEnabled()) {
                    finish();
                }
                break;
            case R.id.menu_search:
                return false;
            case SORT_AB_PUBLISHER_ASC:
            case SORT_AB_TITLE_ASC:
            case SORT_AB_TITLE_DESC:
                onSortAbsencesSelected(aItem);
                return true;
            case SORT_GROUP_ASC:
            case SORT_GROUP_ASC_S89:
            case SORT_ROLE_ASC:
            case SORT_TITLE_ASC:
            case SORT_TITLE_ASC_OTHER:
            case SORT_TITLE_ASC_PUBLISHER:
            case SORT_TITLE_ASC_S89:
            case SORT_TITLE_DESC:
            case SORT_TYPE_ASC:
                onSortItemSelected(aItem);
                return true;
            case R.id.com_menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.com_menu_unselectAll:
                deselectAll();
                return true;
            case R.id.com_menu_selectAll:
                selectAllItems();
                return true;
            case MENU_GROUPBY:
                toggleGroupBy(aItem);
                return true;
            case MENU_GROUPS:
                openGroups();
                return true;
            case MENU_THUMBNAILS:
                showThumbnails();
                return true;
            case MENU_SELECT:
                // Request code 0 opens a new list in share mode; its result refreshes the lists.
                startMultiSelect(getSelectedGroup().getId(), 0);
                return true;
            default:
                lastMenuId = aItem.getItemId();
                return dispatchMenuAction();
        }
        return false;
	}
	
    /**
     * A granted absences request refreshes and then loads the thumbnails. A granted S89 or
     * publisher request resumes the pending action. When denied, absences only refresh and the
     * publisher action still resumes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (AppHelper.checkPermissionResult(this, requestCode, grantResults)) {
			switch (requestCode) {
				case REQUEST_CONTACTS_ABSENCES:
					refreshAllPages();
					showThumbnails();
					break;
				case REQUEST_CONTACTS_S89:
				case REQUEST_CONTACTS_PUBLISHER:
					resumeAfterPermission();
					break;
			}
		}
		else {
			switch (requestCode) {
				case REQUEST_CONTACTS_ABSENCES:
					refreshLists();
					break;
				case REQUEST_CONTACTS_PUBLISHER:
					resumeAfterPermission();
					break;
			}
		}
    }

	private void refreshAllPages() {
		pagerAdapter.notifyFragments();
	}

    /**
     * The assignment inside the condition restores resultCode. A saved RESULT_OK is reapplied
     * through finishWithResult before the pending-action fields are restored.
     */
    @Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
        if ((resultCode = bundle.getInt("ResultOk")) == RESULT_OK) {
			finishWithResult();
		}
		lastMenuId = bundle.getInt("lastIdMenu");
		lastTitle = bundle.getString("lastTitle");
		listIdsChecked = bundle.getString("listIdsChecked");
		AssignmentDetailSave.restoreState(bundle);
	}

	/**
	 * Saves the result code and the pending action with its ids and title so a permission retry
	 * after recreation can finish it. The drawer option is saved only when saveItemState allows
	 * it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle aState) {
		super.onSaveInstanceState(aState);
        aState.putInt("ResultOk", resultCode);
		aState.putString("listIdsChecked", listIdsChecked);
		aState.putInt("lastIdMenu", lastMenuId);
		aState.putString("lastTitle", lastTitle);
        if (saveItemState) {
            aState.putInt("IdItem", getSelectedId());
        }
		pendingStatusSelection.saveState(aState);
		pendingGroupSelection.saveState(aState);
		AssignmentDetailSave.saveState(aState);
	}

	/**
	 * Holds each tab's settings. When a tab's fragment does not exist yet, a setter only stores
	 * the value and sets that tab's pending flag. onFragmentRestored pushes the stored values once
	 * the fragment appears.
	 */
	public static class StudentPagerAdapter extends BaseTabPagerAdapter {
		/**
		 * Per-tab flags telling onFragmentRestored to push the stored values into a fragment
		 * created after they changed.
		 */
		private boolean absencesPending;
		private boolean otherPending;
		private boolean publisherPending;
		private Bundle assistantBundle;
		private boolean showExtras;
		private boolean showTitles;
		private String studentName;
		private int absencesSortId;
		/**
		 * Per-tab drawer option ids. They are public because updateDrawerSelection reads them to
		 * recheck the drawer when the tab changes.
		 */
		public int absencesSortOption;
		private boolean absencesSortAscending;
		private long absencesId;
		private long otherId;
		public int otherSortOption;
		private long publisherId;
		public int publisherSortOption;
		/**
		 * One sort id and direction shared by the three list tabs; absences keep their own.
		 */
		private int sortId;
		private boolean sortAscending;
		public boolean groupBy;
		private boolean s89Pending;
        private long s89Id;
        public int s89SortOption;

        private MeetingScheduleListFragment s89Fragment = null;
		private MeetingScheduleListFragment publisherFragment = null;
		private MeetingScheduleListFragment otherFragment = null;
		private AbsencesFragment absencesFragment =  null;

		private long studentIdValue = 0;

		protected boolean selectMode = false;

		private boolean twoPane;

        public StudentPagerAdapter(
                AppCompatActivity aContainer,
                ViewPager aPager,
                boolean aTwoPane) {
            super(aContainer, aPager);
            twoPane = aTwoPane;
        }

        /**
         * With the fragment present its loader restarts now. Otherwise the refresh waits as a
         * pending flag.
         */
        private void refreshAbsencesFragment() {
            if (absencesFragment != null) {
                absencesFragment.restartLoader();
            }
            else {
                absencesPending = true;
            }

        }

		private void refreshOtherFragment() {
			if (otherFragment != null) {
				otherFragment.refreshList();
			}
			else {
				otherPending = true;
			}
		}

		private void refreshPublisherFragment() {
			if (publisherFragment != null) {
				publisherFragment.refreshList();
			}
			else {
				publisherPending = true;
			}
		}

		private void refreshS89Fragment() {
			if (s89Fragment != null) {
				s89Fragment.refreshList();
			}
			else {
				s89Pending = true;
			}
		}

		/**
		 * Cases 0–3 build the s89, publisher, other and absences fragments, each seeded with the
		 * values stored so far, which is why configure must run first. The absences fragment
		 * starts with loading disabled. Any other value gets an empty Fragment.
		 */
		@Override
		public Fragment createFragment(int aPosition) {
			switch (aPosition) {
				case 0:
					s89Fragment = new MeetingScheduleListFragment();
					s89Fragment.setDisplayed(twoPane);
					s89Fragment.setupStudents(s89Id,
							sortId,
							sortAscending,
							s89SortOption,
							groupBy,
							selectMode,
							studentIdValue,
							studentName,
							showTitles,
							showExtras,
							assistantBundle);
					return s89Fragment;
				case 1:
					publisherFragment = new MeetingScheduleListFragment();
					publisherFragment.setDisplayed(twoPane);
					publisherFragment.setupPublishers(publisherId,
							sortId,
							sortAscending,
							publisherSortOption,
							groupBy,
							selectMode,
							assistantBundle);
					return publisherFragment;
				case 2:
					otherFragment = new MeetingScheduleListFragment();
					otherFragment.setDisplayed(twoPane);
					otherFragment.setupBrothers(otherId,
							sortId,
							sortAscending,
							otherSortOption,
							groupBy,
							selectMode,
							assistantBundle);
					return otherFragment;
				case 3:
					absencesFragment = new AbsencesFragment();
					absencesFragment.setLoadEnabled(false);
					absencesFragment.restoreState(absencesId,
							absencesSortId,
							absencesSortAscending,
							absencesSortOption,
							groupBy);
					return absencesFragment;
				default:
					return new Fragment();
			}
		}

        /**
         * Reattaches a fragment recreated by the system and pushes the stored values when the tab
         * is pending or the fragment asks for a rebuild or reload, then clears the flag.
         */
        @Override
        public void onFragmentRestored(Fragment aInstance, int aPosition) {
			switch (aPosition) {
				case 0:
					s89Fragment = (MeetingScheduleListFragment) aInstance;
					s89Fragment.setDisplayed(twoPane);
					if (s89Pending || s89Fragment.needsRebuild) {
						s89Fragment.update(s89Id, sortId, sortAscending, s89SortOption, groupBy);
						s89Pending = false;
					}
					break;
				case 1:
					publisherFragment = (MeetingScheduleListFragment) aInstance;
					publisherFragment.setDisplayed(twoPane);
					if (publisherPending || publisherFragment.needsRebuild) {
						publisherFragment.update(publisherId, sortId, sortAscending, publisherSortOption, groupBy);
						publisherPending = false;
					}
					break;
				case 2:
					otherFragment = (MeetingScheduleListFragment) aInstance;
					otherFragment.setDisplayed(twoPane);
					if (otherPending || otherFragment.needsRebuild) {
						otherFragment.update(otherId, sortId, sortAscending, otherSortOption, groupBy);
						otherPending = false;
					}
					break;
				case 3:
					absencesFragment = (AbsencesFragment) aInstance;
					absencesFragment.setLoadEnabled(false);
					if (absencesPending || absencesFragment.needsReload) {
						absencesFragment.updateSettings(absencesId,
								absencesSortId,
								absencesSortAscending,
								absencesSortOption,
								groupBy);
						absencesPending = false;
					}
					break;
			}
		}

		/**
		 * Filters the current tab only. A tab whose fragment does not exist yet ignores the query.
		 */
		public void filterBySearch(String aQuery) {
			switch (getCurrentTab()) {
				case 0:
					if (s89Fragment == null)
						return;
					s89Fragment.setFilter(aQuery);
					break;
				case 1:
					if (publisherFragment == null)
						return;
					publisherFragment.setFilter(aQuery);
					break;
				case 2:
					if (otherFragment == null)
						return;
					otherFragment.setFilter(aQuery);
					break;
				case 3:
					if (absencesFragment == null)
						return;
					absencesFragment.setFilter(aQuery);
					break;
			}
		}

		/**
		 * Joins the checked ids in the order s89, other, publisher with ","; absences rows are
		 * never included.
		 */
		public String collectListIds() {
			String lS89Ids = s89Fragment != null ? s89Fragment.getCheckedIds() : null;
			String lPublisherIds = publisherFragment != null ?
					publisherFragment.getCheckedIds() :
					null;
			String lOtherIds = otherFragment != null ? otherFragment.getCheckedIds() : null;
			lS89Ids = StringUtils.join(lS89Ids, ",", lOtherIds);
			return StringUtils.join(lS89Ids, ",", lPublisherIds);
		}

		public int countSelected() {
			int lValue = 0;
			lValue += s89Fragment != null ?
					s89Fragment.getCheckedCount() :
					0;
			lValue += publisherFragment != null ?
					publisherFragment.getCheckedCount() :
					0;
			lValue += otherFragment != null ?
					otherFragment.getCheckedCount() :
					0;
			return lValue;
		}

		/**
		 * Runs on the current tab only and returns silently when its fragment is missing. The
		 * absences fragment takes no id list.
		 */
		public void performAction(ExportHelper.ExportCallback aAction,
								  int aMenuId, CharSequence aGroup,
								  CharSequence aStudent,
								  CharSequence aTitle,
								  String aList) {
			switch (getCurrentTab()) {
				case 0:
					if (s89Fragment == null) {
						return;
					}
					s89Fragment.runMenuAction(aAction,
							aMenuId,
							aGroup,
							aStudent,
							aTitle,
							aList);
					break;
				case 1:
					if (publisherFragment == null) {
						return;
					}
					publisherFragment.runMenuAction(aAction,
							aMenuId,
							aGroup,
							aStudent,
							aTitle,
							aList);
					break;
				case 2:
					if (otherFragment == null) {
						return;
					}
					otherFragment.runMenuAction(aAction,
							aMenuId,
							aGroup,
							aStudent,
							aTitle,
							aList);
					break;
				case 3:
					if (absencesFragment == null) {
						return;
					}
					absencesFragment.runMenuAction(aAction,
							aMenuId,
							aGroup,
							aStudent,
							aTitle);
					break;
			}
		}

		/**
		 * Exports the whole list of the current list tab. The absences tab and missing fragments
		 * are ignored.
		 */
		public void applyActionToFragment(ExportHelper.ExportCallback aAction) {
			switch (getCurrentTab()) {
				case 0:
					if (s89Fragment == null) {
						return;
					}
					s89Fragment.exportList(aAction);
					break;
				case 1:
					if (publisherFragment == null) {
						return;
					}
					publisherFragment.exportList(aAction);
					break;
				case 2:
					if (otherFragment == null) {
						return;
					}
					otherFragment.exportList(aAction);
					break;
			}
		}

		public void refreshAllFragments() {
			refreshS89Fragment();
			refreshPublisherFragment();
			refreshOtherFragment();
			refreshAbsencesFragment();
		}

		/**
		 * The id is stored even when the fragment is missing, so onFragmentRestored can push it
		 * later.
		 */
		public void setIdOnFragments(long aId) {
			switch (getCurrentTab()) {
				case 0:
					s89Id = aId;
					if (s89Fragment != null) {
						s89Fragment.updateDate(aId);
					}
					else {
						s89Pending = true;
					}
					break;
				case 1:
					publisherId = aId;
					if (publisherFragment != null) {
						publisherFragment.updateDate(aId);
					}
					else {
						publisherPending = true;
					}
					break;
				case 2:
					otherId = aId;
					if (otherFragment != null) {
						otherFragment.updateDate(aId);
					}
					else {
						otherPending = true;
					}
					break;
				case 3:
					absencesId = aId;
					if (absencesFragment != null) {
						absencesFragment.setPublisherId(aId);
					}
					else {
						absencesPending = true;
					}
					break;
			}
		}

		/**
		 * Applies to all four tabs; missing fragments are marked pending.
		 */
		public void setGroupByMode(boolean aMode) {
			groupBy = aMode;
			if (s89Fragment != null) {
				s89Fragment.updateGroupBy(aMode);
			}
			else {
				s89Pending = true;
			}
			if (publisherFragment != null) {
				publisherFragment.updateGroupBy(aMode);
			}
			else {
				publisherPending = true;
			}
			if (otherFragment != null) {
				otherFragment.updateGroupBy(aMode);
			}
			else {
				otherPending = true;
			}
			if (absencesFragment != null) {
				absencesFragment.setGroupBy(aMode);
			}
			else {
				absencesPending = true;
			}

		}

		/**
		 * Updates only the current tab's option id. The absences tab receives it as a filter id.
		 */
		public void setSortOption(int itemId) {
			switch (getCurrentTab()) {
				case 0:
					s89SortOption = itemId;
					if (s89Fragment != null) {
						s89Fragment.updateItemId(itemId);
					}
					else {
						s89Pending = true;
					}
					break;
				case 1:
					publisherSortOption = itemId;
					if (publisherFragment != null) {
						publisherFragment.updateItemId(itemId);
					}
					else {
						publisherPending = true;
					}
					break;
				case 2:
					otherSortOption = itemId;
					if (otherFragment != null) {
						otherFragment.updateItemId(itemId);
					}
					else {
						otherPending = true;
					}
					break;
				case 3:
					absencesSortOption = itemId;
					if (absencesFragment != null) {
						absencesFragment.setFilterId(itemId);
					}
					else {
						absencesPending = true;
					}
					break;
			}
		}

		/**
		 * Updates the shared sort of the three list tabs. The absences tab is not touched.
		 */
		public void setSortDirection(int itemId, boolean aSortAscending) {
			sortId = itemId;
			sortAscending = aSortAscending;
			if (s89Fragment != null) {
				s89Fragment.updateMode(itemId, aSortAscending);
			}
			else {
				s89Pending = true;
			}
			if (publisherFragment != null) {
				publisherFragment.updateMode(itemId, aSortAscending);
			}
			else {
				publisherPending = true;
			}
			if (otherFragment != null) {
				otherFragment.updateMode(itemId, aSortAscending);
			}
			else {
				otherPending = true;
			}
		}

		public void setAbsencesSort(int aMenuId, boolean aSortAscending) {
			absencesSortId = aMenuId;
			absencesSortAscending = aSortAscending;
			if (absencesFragment != null) {
				absencesFragment.setSort(aMenuId, aSortAscending);
			}
			else {
				absencesPending = true;
			}
		}

		/**
		 * Rebuilds existing adapters only; missing fragments are not marked pending.
		 */
		public void notifyFragments() {
			if (s89Fragment != null) {
				s89Fragment.rebuildAdapter();
			}
			if (publisherFragment != null) {
				publisherFragment.rebuildAdapter();
			}
			if (otherFragment != null) {
				otherFragment.rebuildAdapter();
			}
			if (absencesFragment != null) {
				absencesFragment.rebuildAdapter();
			}
		}

		/**
		 * Acts only while a list tab is current; on tab 3 or any other value it returns without
		 * selecting.
		 */
		public void selectAllFragments() {
			// each tab also covers the tabs that follow it
			switch (getCurrentTab()) {
				case 0:
					if (s89Fragment != null) {
						s89Fragment.selectAll();
					}
				case 1:
					if (publisherFragment != null) {
						publisherFragment.selectAll();
					}
				case 2:
                    if (otherFragment != null) {
                        otherFragment.selectAll();
                    }
					break;
				default:
					return;
			}
		}

		public void deselectAllFragments() {
			// each tab also covers the tabs that follow it
			switch (getCurrentTab()) {
				case 0:
					if (s89Fragment != null) {
						s89Fragment.unselectAll();
					}
				case 1:
					if (publisherFragment != null) {
						publisherFragment.unselectAll();
					}
				case 2:
					if (otherFragment != null) {
						otherFragment.unselectAll();
					}
					break;
				default:
					return;
			}
		}

		/**
		 * If the current tab's fragment is missing, control falls through to the next tab's
		 * fragment. Null is returned when no later fragment exists either.
		 */
		public @Nullable
        Bundle getClickedItemData(View aView) {
			switch (getCurrentTab()) {
				case 0:
					if (s89Fragment != null) {
						return s89Fragment.getItemData(aView);
					}
				case 1:
					if (publisherFragment != null) {
						return publisherFragment.getItemData(aView);
					}
				case 2:
					if (otherFragment != null) {
						return otherFragment.getItemData(aView);
					}
				case 3:
					if (absencesFragment != null) {
						return absencesFragment.getItemData(aView);
					}
					break;
			}
			return null;
		}

		/**
		 * Not stored for later, so a fragment created afterwards does not receive this id.
		 */
		public void setSelectedIdOnFragments(long aId) {
			if (s89Fragment != null) {
				s89Fragment.setSelectedId(aId);
			}
			if (publisherFragment != null) {
				publisherFragment.setSelectedId(aId);
			}

			if (otherFragment != null) {
				otherFragment.setSelectedId(aId);
			}
		}

		public void setAbsencesSelectedId(long aId) {
			if (absencesFragment != null) {
				absencesFragment.setSelectedId(aId);
			}
		}

		/**
		 * Copies every initial setting; called once from onCreate before any fragment is created.
		 * aNoContacts is stored as showTitles and aShowExtras as showExtras.
		 */
		public void configure(long aS89Id,
							  long aPublisherId,
							  long aOtherId,
							  long aAbsencesId,
							  int aSortId,
							  boolean aSortAscending,
							  int aAbsencesSortId,
							  boolean aAbsencesSortAscending,
							  boolean aGroupBy,
							  int aS89Option,
							  int aPublisherOption,
							  int aOtherOption,
							  int aAbsencesOption,
							  boolean aSelectionMode,
							  long aStudentId,
							  String aStudentName,
							  boolean aNoContacts,
							  boolean aShowExtras,
							  Bundle aAssistantBundle) {
			sortId = aSortId;
			sortAscending = aSortAscending;
			absencesSortId = aAbsencesSortId;
			absencesSortAscending = aAbsencesSortAscending;
			groupBy = aGroupBy;
			s89SortOption = aS89Option;
			publisherSortOption = aPublisherOption;
			otherSortOption = aOtherOption;
			absencesSortOption = aAbsencesOption;
			s89Id = aS89Id;
			publisherId = aPublisherId;
			otherId = aOtherId;
			absencesId = aAbsencesId;
			selectMode = aSelectionMode;
			studentIdValue = aStudentId;
			studentName = aStudentName;
			showTitles = aNoContacts;
			showExtras = aShowExtras;
			assistantBundle = aAssistantBundle;

		}
	}

}
