/*
 * Shows speakers in a list that can be filtered by congregation tabs, by a navigation drawer entry
 * and by a search query, and sorted by a choice that is saved for each list type. onCreate reads
 * the launch extras before calling super to pick the list type, the header filter and the default
 * sort, then builds the tabs, the drawer and the list fragment. A background loader fills the
 * congregation tabs. In two-pane layouts a detail controller is built on the first click and
 * reused after that. The shared args bundle holds the clicked speaker and feeds the context menu,
 * the dialogs and the editors. lastMenuId and checkedIds keep a pending share, export, SMS or
 * e-mail action alive across permission prompts and activity recreation.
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
import android.view.SubMenu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.resources.TwoPaneActivity;
import app.database.AccountTabs;
import app.database.DbAdapter;
import app.database.DrawerAdapter;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.meetingschedule.preferences.GeneralPreference;

import androidx.core.view.MenuItemCompat;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the drawer callback, as the loader callbacks for the congregation list, and as a
 * Refreshable and BusyAware target for other components.
 */
public class SpeakerListActivity extends TwoPaneActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks<List<AppHelper.GroupFilter>>, AppHelper.Refreshable, AppHelper.BusyAware {

    /**
     * Invitation chosen in handleInvitationAction; it is saved with the instance state so an OK
     * result for request 4189 can still pass it to hasInvitation.
     */
    private long invitationId;
    /**
     * Comma-separated ids of the checked speakers, captured when the selection dialog opens, so
     * the chosen action can run on them later.
     */
    private String checkedIds;

	private NavigationDrawerFragment navigationDrawer;
	/**
	 * Fixed group filter used when there are no account tabs; when tabs exist it is inserted as
	 * their first entry.
	 */
	private AppHelper.GroupFilter headerItem;

	/**
	 * Restored after recreation and applied again through setResultIfNeeded, so the caller still
	 * sees an OK result.
	 */
	private int resultCode = RESULT_CANCELED;

	// Sort menu
	private MenuItem sortMenuItem = null;
	private MenuItem fullNameSortItem;
	private MenuItem lastNameSortItem;
	private MenuItem ratingSortItem;
	private MenuItem congregationSortItem;
	private MenuItem timeSortItem;
	private MenuItem lastSortItem;
	private Boolean sortAscending = true;
	/**
	 * Starts at the congregation order, is replaced per list type in onCreate, and is then
	 * replaced again by the value stored in the list's preferences.
	 */
	private int sortMenuId = 5;
	private boolean sendReminder = false;
	private boolean selectToShare = false;
	private boolean exportMode = false;
	/**
	 * Set from the IdItem extra; it selects the preferences file, the visible sort items and the
	 * args given to the list fragment.
	 */
	private ListType listType = ListType.none;
    /**
     * Turned off for symposium lists; the drawer is then locked and its fragment removed, and
     * IdItem is neither saved nor restored.
     */
    private boolean showDrawer = true;

	/**
	 * False for visiting and symposium lists: no tabs and no congregation loader are created, and
	 * a fixed header is used instead.
	 */
	private boolean useLoader = true;
	/**
	 * Set to this only when the loader is used, so reloadList has callbacks to restart with.
	 */
	private LoaderManager.LoaderCallbacks<List<AppHelper.GroupFilter>> loaderCallbacks;

	/**
	 * Passes each search query on to the list fragment's filter.
	 */
	private final TwoPaneActivity.SearchQueryListener searchListener = new SpeakerSearchListener(this);

    private AccountTabs toolbarHelper = null;

	private List<AppHelper.GroupFilter> congregations = null;

	/**
	 * Package-private so SpeakerSearchListener can reach the fragment.
	 */
	SpeakerListFragment listFragment;

	/**
	 * Created on the first two-pane item click in showDetailPanel; while it is null, results are
	 * set on this activity through setResultIfNeeded.
	 */
	private SpeakerDetailActivity.SpeakerDetailController detailPanel = null;
	/**
	 * Id of the last share, export, SMS or e-mail choice; it is kept so the action can run again
	 * after a permission result.
	 */
	private int lastMenuId = -1;

	/**
	 * Launch id 0 maps to speaker, 2 to visiting and 30 to symposium; none is only the starting
	 * value.
	 */
	protected enum ListType {	none,	speaker,	symposium,	visiting	}

	/**
	 * Returns the selected tab when tabs exist, otherwise headerItem; this can be null when
	 * neither is set.
	 */
	private AppHelper.GroupFilter getCurrentItem() {
		return (toolbarHelper != null ? toolbarHelper.getCurrentGroup() : headerItem);
	}

	/**
	 * Throws if there is no current item, so callers depend on either tabs or a header being
	 * present.
	 */
	private long getCurrentId() { return getCurrentItem().groupId; }

	private String getCurrentTitle() {
		return getItemTitle(getDrawerItem());
	}

	/**
	 * An item with id 0 gets the generic speakers title instead of its own.
	 */
	private String getItemTitle(DrawerAdapter.DrawerItem item) {
		return (item.getId() != 0 ? item.getTitle() : getString(R.string.title_speakers));
	}

	private DrawerAdapter.DrawerItem getDrawerItem() {
		return navigationDrawer.getSelectedItem();
	}

	private int getIdItem() {
		return (int)navigationDrawer.getSelectedItemId();
	}

	private String getSortField() {
		return sortFieldFor(sortMenuId);
	}

	/**
	 * Only full name (2) and last name (3) map to a sort field; every other sort id gives null.
	 */
	private static String sortFieldFor(int aSortMethod) {
		switch (aSortMethod) {
			case 2:
				return "FullName";
			case 3:
				return "LastName";
			default:
				return null;
		}
	}

	/**
	 * Deletes the record whose id is args "_id"; any exception is reported and gives false, and
	 * the query helper is closed in every case.
	 */
	private boolean deleteSpeaker() {
		boolean result = false;
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);
		try {
			db.useFixedRequestCode();
			result = db.deleteStudent(args.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			db.closeHelper();
		}
		return result;
	}

	/**
	 * Asks for confirmation with the speaker's name; after a successful delete the result is
	 * reported and the detail pane is closed.
	 */
	private void confirmDelete() {
		AppHelper.showRequiredDialog(this, args.getString("FullName"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (deleteSpeaker()) {
							finishEditing();
							hideDetail();
						}
					}
				});
	}

	/**
	 * A separate preferences file for each list type, so each list remembers its own sort order
	 * and direction.
	 */
	private SharedPreferences getListPreferences() {
		String preferencesName;
		switch (listType) {
			case speaker:
				preferencesName = "Speakers";
				break;
			case symposium:
				preferencesName = "Symposium";
				break;
			case visiting:
				preferencesName = "Visiting";
				break;
			default:
				preferencesName = "SpeakersList";
				break;
		}
		return this.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Disables rather than deletes the record for args "_id"; errors are reported and give false.
	 */
	private boolean unlinkSpeaker() {
		boolean result = false;
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);
		try {
			db.useFixedRequestCode();
			result = db.disableStudent(args.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			db.closeHelper();
		}
		return result;
	}

    public static boolean isEmptyCongregationItem(int aModel, long aGroupId) {
        return isEmptyCongregation(aModel, aGroupId, false);
    }

	/**
	 * Same confirm-then-refresh flow as confirmDelete, using the optional dialog and
	 * unlinkSpeaker.
	 */
	private void confirmUnlink() {
		AppHelper.showOptionalDialog(this, args.getString("FullName"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (unlinkSpeaker()) {
							finishEditing();
							hideDetail();
						}
					}
				});
	}

	// Sort id 5 is the congregation order
	public static boolean isEmptyCongregation(int aModel, long aGroupId, boolean aAsText) {
		// True only for numeric mode with sort model 5 and group 0; for example (5, 0, false)
		// gives true, while (5, 0, true) and (4, 0, false) give false.
		return !aAsText && aModel == 5 && aGroupId == 0;
	}

	/**
	 * Hands the whole args bundle to SpeakerDetailSave with request 3500, so an OK result follows
	 * the same path as the detail editor.
	 */
	private void openSaveEditor() {
		Intent out = new Intent (this, SpeakerDetailSave.class);
		out.putExtras(args);
		startActivityForResult(out	, 3500);
	}

	/**
	 * Decides whether the context menu offers delete (current group active) or relink (group
	 * inactive or missing).
	 */
	private boolean isCurrentItemValid() {
		AppHelper.GroupFilter item = getCurrentItem();
		return (item != null ? item.isActive() : false);
	}

	/**
	 * Stores the loaded list and puts headerItem in front of it, so the header becomes the first
	 * tab; because the list is changed in place, congregations includes the header too. Any
	 * exception is reported instead of thrown.
	 */
	private void setCongregationList(List<AppHelper.GroupFilter> values) {
		try {
			this.congregations = values;

			if (this.headerItem != null) {
				values.add(0, this.headerItem);
			}
			toolbarHelper.setGroups(getString(R.string.title_speakers), this.congregations);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}

	/**
	 * Id 0 opens the speaker editor. A negative id asks to delete invitation -id and refreshes on
	 * success. A positive id with no data opens that invitation. A positive id carrying a Long
	 * starts a new invitation.
	 */
	private void handleInvitationAction(DrawerAdapter.DrawerItem anChoice) {
		final int id = anChoice.getId();
		if (id == 0) {
			openSpeakerDetail();
		} else if (id < 0) { // delete
			AppHelper.showRequiredDialog(this, (String)anChoice.getData(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The id was negated when the item was built, so for example item id
							// -17 deletes invitation 17.
							if (hasInvitation( -id)) {
								refreshList();
							}
						}
					});
		} else {
            if (id > 0 && anChoice.getData() == null) {
                InvitationListActivity.openInvitation(this, anChoice.getId());
                return;
            }

            this.invitationId = anChoice.getId();
			long inactiveTime = ((Long)anChoice.getData());
			// A stored inactive time of 0 means there is no limit, so the default DateValue is
			// used in its place.
			CommonUtils.DateValue limitDate = (inactiveTime == 0L ? new CommonUtils.DateValue() : new CommonUtils.DateValue(Long.valueOf(inactiveTime)));
			InvitationListActivity.openNewInvitation(this, this.invitationId, limitDate);
		}
	}

	private String getCheckedIds() {
		// Null when the fragment does not exist; showSelectionDialog treats this the same as an
		// empty selection.
		return (listFragment != null ? listFragment.getCheckedIds() : null); 
	}

	// Sort item ids: 2 full name, 3 last name, 4 rating, 5 congregation, 6 last talk, 7 time
	private void setupSortMenu(Menu menu) {
		// Search is set up on the same menu first, so the search item is ready before the sort
		// submenu is built.
		setupSearch(menu, searchListener);
		sortMenuItem = menu.findItem(R.id.menu_sort);
		updateMenuItemVisibility(sortMenuItem);
		SubMenu sm = sortMenuItem.getSubMenu();
		fullNameSortItem = sm.add(0, 2, 1, R.string.sort_fullname);
		lastNameSortItem = sm.add(0, 3, 2, R.string.sort_lastname);
		ratingSortItem = sm.add(0, 4, 3, R.string.ratings);
		congregationSortItem = sm.add(0, 5, 4, R.string.sort_group);
		lastSortItem = sm.add(0, 6, 5, R.string.sort_last);
		// Order 0 puts the time item first in the submenu whenever it is visible.
		timeSortItem = sm.add(0, 7, 0, R.string.sort_time);
		// Time sort is hidden by default; visiting lists show it and hide last-talk and
		// congregation sort instead.
		MenuItem hiddenItem = timeSortItem;
		if (listType == ListType.visiting) {
			congregationSortItem.setVisible(false);
			hiddenItem = lastSortItem;
		}
		hiddenItem.setVisible(false);
		// Symposium lists keep the default hidden time item and also hide congregation sort.
		if (listType == ListType.symposium) {
			congregationSortItem.setVisible(false);
		}

		// Checkable items are needed for checkSortItem's check mark, and onSortChanged reads that
		// checked state back.
		fullNameSortItem.setCheckable(true);
		lastNameSortItem.setCheckable(true);
		ratingSortItem.setCheckable(true);
		congregationSortItem.setCheckable(true);
		lastSortItem.setCheckable(true);
		timeSortItem.setCheckable(true);
	}

    private int getCheckedCount() {
        return (listFragment != null ? listFragment.getCheckedCount() : 0);
    }

	private String buildSortQuery() {
		// Builds the order clause from the current sort id and direction; it is rebuilt each time
		// the list is updated.
		return createSortQuery(this, sortMenuId, sortAscending);
	}

	private void startMultiSelection(int anOpcion, int requestCode) {
		launchMultiSelection(this, anOpcion, requestCode);
	}

    /**
     * Ids 3 and the default (2 and any unknown id) are name orders by themselves. Ids 4 to 7 add
     * their own columns and then append the default name order as a tie-breaker. Rating, Status
     * and the time columns get !ascending, the opposite of the flag given to the builder, while
     * GroupSort is always passed true.
     */
    private static String createSortQuery(Context aParent, int aSortMethod, boolean ascending) {
        DbAdapter.OrderBuilder orderBuilder = new DbAdapter.OrderBuilder("students", ascending);
		boolean addDefaultName = true;
		switch (aSortMethod) {
			case 3:
				orderBuilder.addLastFirstName(false);
				addDefaultName = false;
				break;
			case 4:
				orderBuilder.addColumnDirection("students", "Rating", !ascending);
				break;
			case 5:
				orderBuilder.addColumnFor(null, "Congregation");
                orderBuilder.addColumnDirection(null, "GroupSort", true);
                orderBuilder.addWithDirection("Status", !ascending);
				break;
			case 6:
				orderBuilder.addCustom(null, "Last");
				break;
			case 7:
				// Produces the expression MIN(TimeNext, TimePrev), which orders by the smaller of
				// the two times, then by each time alone.
				orderBuilder.addColumnDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !ascending);
				orderBuilder.addColumnDirection(null, "TimeNext", !ascending);
				orderBuilder.addColumnDirection(null, "TimePrev", !ascending);
				break;
			default:
				orderBuilder.addFirstLastName(false);
				addDefaultName = false;
		}
		if (addDefaultName)
			orderBuilder.addNameOrderDefault(aParent, false);
		return orderBuilder.toString();
	}

	/**
	 * With requestCode 0 the new instance opens in share mode with startActivity, because nothing
	 * is returned to the caller. Any other code starts it for a result that carries ListIds.
	 */
	public static void launchMultiSelection(Activity aParent, int opcion, int requestCode) {
		Intent intent = new Intent(aParent, SpeakerListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra("Option", opcion );
		if (requestCode == 0) {
			intent.putExtra("SelectToShare", true);
			aParent.startActivity(intent);
		} else
			aParent.startActivityForResult(intent, requestCode);
	}

	/**
	 * Entries built with an id are selectable list filters: 0 to 4 for invitation states, 7 for
	 * the last talk, 11 to 14 for talk letters and 8 to 10 for groups. The selected id reaches the
	 * fragment through getIdItem.
	 */
	private void setupDrawer(int selectedId) {
		List<DrawerAdapter.DrawerItem> items = new ArrayList<DrawerAdapter.DrawerItem>();
		items.add(new DrawerAdapter.DrawerItem(getString(R.string.title_speakers), true));
		items.add(new DrawerAdapter.DrawerItem(0, getString(R.string.sendinvitation)));
		items.add(new DrawerAdapter.DrawerItem(1, getString(R.string.sentinvitation)));
		items.add(new DrawerAdapter.DrawerItem(2, getString(R.string.weekendassigned)));
		items.add(new DrawerAdapter.DrawerItem(3, getString(R.string.postponed)));
		items.add(new DrawerAdapter.DrawerItem(4, getString(R.string.canceled)));
		items.add(new DrawerAdapter.DrawerItem());
		items.add(new DrawerAdapter.DrawerItem(getString(R.string.ratings)));
		items.add(new DrawerAdapter.DrawerItem(7, getString(R.string.invitation_last_talk)));
		items.add(new DrawerAdapter.DrawerItem(11, getString(R.string.invitation_by_talk, "A")));
		items.add(new DrawerAdapter.DrawerItem(12, getString(R.string.invitation_by_talk, "B")));
		items.add(new DrawerAdapter.DrawerItem(13, getString(R.string.invitation_by_talk, "C")));
		items.add(new DrawerAdapter.DrawerItem(14, getString(R.string.invitation_by_talk, "D")));
		items.add(new DrawerAdapter.DrawerItem());

		items.add(new DrawerAdapter.DrawerItem(getString(R.string.sort_group)));
		items.add(new DrawerAdapter.DrawerItem(8, getString(R.string.groupmale)));
		items.add(new DrawerAdapter.DrawerItem(9, getString(R.string.groupfemale)));
		items.add(new DrawerAdapter.DrawerItem(10, getString(R.string.grouprandom)));
		items.add(new DrawerAdapter.DrawerItem());

		final FragmentManager fragmentManager = getSupportFragmentManager();
		navigationDrawer = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
		final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		navigationDrawer.setUpWithId(R.id.navigation_drawer, drawerLayout, items, selectedId);
        // The drawer is still set up before removal, so the selected id and the callbacks stay
        // consistent for the fixed symposium view.
        if (!showDrawer) {
            navigationDrawer.setDrawerLocked(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(navigationDrawer);
            fragmentTransaction.commit();
        }
	}

	/**
	 * Does nothing but show a message when no ids are checked. Otherwise it opens a dialog titled
	 * with the current title and the selection counts, and the listener receives an index into
	 * items.
	 */
	private void showSelectionDialog(final List<DrawerAdapter.DrawerItem> items, DialogInterface.OnClickListener listener) {
		checkedIds = getCheckedIds();
		if (StringUtils.isEmpty(checkedIds))
		    ErrorReporter.showMessage(this, R.string.nothing_selected);
		else {
			// The dialog shows two counts: the ids in the captured string and the fragment's
			// checked count, for example "3 / 3".
			String[] oIds = checkedIds.split(",");
			int checked = getCheckedCount();
            int count = oIds.length;

			DrawerAdapter adapter = new DrawerAdapter(this, items);
			StringBuilder caption = new StringBuilder(getCurrentTitle());
			caption.append(getString(R.string.selected_items)).append(" ").append(count).append(" / ").append(checked);

			new AlertDialog.Builder(this)
					.setTitle(caption)
					.setIcon(AppHelper.getAccentIcon(this, R.drawable.ic_account_tie_white))
					.setAdapter(adapter, listener)
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	private void openCongregationList() {
		GeneralPreference.OpenListCongregation(this);
	}

	private void openSpeakerDetail()	 {
		openSpeakerEditor(args);
	}

	// 101: send SMS, 102: send e-mail to the checked speakers
	private void runPendingAction() {
		ExportHelper.ExportCallback callback;
		switch (lastMenuId) {
			case R.id.menu_share_speakers:
			case R.id.menu_share_contacts:
			case R.id.menu_share_talks:
			case R.id.menu_share_complete:
				callback = ExportHelper.ExportCallback.Share;
				break;
			case R.id.menu_export_speakers:
			case R.id.menu_export_contacts:
			case R.id.menu_export_talks:
			case R.id.menu_export_complete:
				callback = ExportHelper.ExportCallback.Export;
				break;
			case 101:
				sendSms(checkedIds, null);
				return;
			case 102:
				sendEmail(checkedIds, null, null);
				return;
			default:
				return;
		}
		shareSelected(callback, lastMenuId, checkedIds);
	}

	private void openSpeakerEditor(Bundle aBundle) {
		// Opens the detail screen with request 3500 for the args speaker, passing its id, its
		// joined name and its Favorite value.
		MeetingNavigator.startSpeakerDetail(this, aBundle.getLong("_id"), AppHelper.joinNameFromBundle(this, aBundle), aBundle.getInt("Favorite"), 3500);
	}

	private void shareItems(ExportHelper.ExportCallback callback, int idMenuItem) {
		// Exports what the current tab selects, with the tab title, and passes no explicit id
		// list.
		listFragment.startTask(callback, idMenuItem, toolbarHelper.getTitle(), toolbarHelper.getSelection(), null);
	}

	/**
	 * Entries without an id act as group headings for the send, share and export choices.
	 */
	private void showShareExportDialog() {
        final List<DrawerAdapter.DrawerItem> items = new ArrayList<DrawerAdapter.DrawerItem>();
        items.add(new DrawerAdapter.DrawerItem(getString(R.string.send_to)));
        items.add(new DrawerAdapter.DrawerItem(101, getString(R.string.menu_sms)));
        items.add(new DrawerAdapter.DrawerItem(102, getString(R.string.menu_email)));
        items.add(new DrawerAdapter.DrawerItem(getString(R.string.media_share)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_share_speakers, getString(R.string.title_speakers)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_share_contacts, getString(R.string.settings_contact_backup)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_share_talks, getString(R.string.title_speechschedule)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_share_complete, getString(R.string.full_data)));
        items.add(new DrawerAdapter.DrawerItem(getString(R.string.media_export)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_export_speakers, getString(R.string.title_speakers)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_export_contacts, getString(R.string.settings_contact_backup)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_export_talks, getString(R.string.title_speechschedule)));
        items.add(new DrawerAdapter.DrawerItem(R.id.menu_export_complete, getString(R.string.full_data)));

		showSelectionDialog(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen id is stored before it runs, so continueAfterPermission can repeat it
				// after a permission prompt.
				lastMenuId = items.get(which).getId();
				runPendingAction();
			}
		});
	}

	private void shareSelected(ExportHelper.ExportCallback callback, int aCode, String aList) {
		// Passes the explicit id list and no tab selection, which is the opposite of shareItems.
		listFragment.startTask(callback, aCode, this.toolbarHelper.getTitle(), null, aList);
	}

	private boolean showInvitationDialog() {
		// Returns false when the speaker has no invitations, so the caller can open the detail
		// screen instead.
		long mInvitations = args.getInt("Invitations");
		if (mInvitations == 0)
			return false;

        final List<DrawerAdapter.DrawerItem> items = new ArrayList<DrawerAdapter.DrawerItem>();
		// In single-pane mode there is no detail pane, so the dialog also gets the speaker's name
		// and an edit entry with id 0.
		if (!isTwoPane()) {
            items.add(new DrawerAdapter.DrawerItem(args.getString("FullName")));
            items.add(new DrawerAdapter.DrawerItem(0, getString(R.string.menu_edit, getString(R.string.student))));
        }
		fillInvitationItems(items);
		DrawerAdapter adapter = new DrawerAdapter(this, items);

		new AlertDialog.Builder(this)
                .setTitle(R.string.sent_invitations)
				.setIcon(AppHelper.getAccentIcon(this, R.drawable.ic_email_plus_outline_white))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        handleInvitationAction(items.get(which));
					}
				})
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	/**
	 * Also covers the two import ids that the dialog path does not list; it returns false for
	 * every other id so the menu handler can report the item as not handled.
	 */
	private boolean runShareExportAction() {
		ExportHelper.ExportCallback callback;
		switch (lastMenuId) {
            case R.id.menu_share_speakers:
			case R.id.menu_share_contacts:
			case R.id.menu_share_talks:
			case R.id.menu_share_complete:
			case R.id.menu_share_import:
				callback = ExportHelper.ExportCallback.Share;
				break;
			case R.id.menu_export_speakers:
			case R.id.menu_export_contacts:
			case R.id.menu_export_talks:
			case R.id.menu_export_complete:
			case R.id.menu_export_import:
				callback = ExportHelper.ExportCallback.Export;
				break;
			default: return false;
		}
		shareItems(callback, lastMenuId);
		return true;
	}

    private void setListSelection(final long id) {
        if (listFragment != null)
            listFragment.setCheckedId(id);
    }

    /**
     * The first call builds the controller: tabs come before pages and restoreState comes before
     * the menu. Its toolbar listener re-checks the returned id and reloads the list. Later calls
     * only restore and save state from the new args.
     */
    private void showDetailPanel() {
        if (detailPanel == null) {
            showDetailTitle(R.string.student);
            detailPanel = new SpeakerDetailActivity.SpeakerDetailController(this, getViewPager(), args);
            detailPanel.addTabs();
            detailPanel.setToolbar(getToolbar(), new ItemSelectListener() {
                @Override
                public void onItemSelected(long id) {
                    setListSelection(id);
                    refreshList();
                }
            });
            detailPanel.setupTabs();
            detailPanel.setupPages(0);
            detailPanel.restoreState(args);
            detailPanel.setupMenu(showMenu(R.menu.speaker_detail));
        } else {
            detailPanel.restoreState(args);
            detailPanel.saveFragmentState(args);
            if (showDetail())
                detailPanel.updateFabMenus();
        }
    }

    /**
     * Reloads the speaker rows in the fragment; unlike reloadList, it does not touch the
     * congregation tabs.
     */
    private void refreshList() {
        if (listFragment != null) {
            listFragment.reloadList();
        }
    }

    private void reloadList() {
        // Restarts the congregation loader 0, whose result replaces the tab groups in
        // onLoadFinished.
        restartLoader(0, null, loaderCallbacks);
    }

    private void updateTitle(DrawerAdapter.DrawerItem item) {
        final AccountTabs helper = this.toolbarHelper;
        final String title = getItemTitle(item);
        if (helper != null)
            helper.setTitle(title);
        else
            setTitle(title);
    }

	@Override
	public void onNavigationItemSelected(DrawerAdapter.DrawerItem item) {
        // A negative item is not a filter, so the check mark goes back to position 1.
        if (item.getId() < 0)
            navigationDrawer.setCheckedPosition(1, true);
        updateTitle(item);

		// Drawer id 2 covers all congregations, so the tab selection is reset to group 0 when tabs
		// exist.
		if (item.getId() == 2) {	
			AccountTabs helper = this.toolbarHelper;
			if (helper != null) {
				helper.selectGroup(0L);
			}
		}
		updateListFragment();
	}

	@Override
	public void refresh() {
		reloadList();
	}

	@Override
	public boolean isBusy() {
		if (listFragment != null) {
			resetSelection();
			refreshList();
			return true;
		}
		return false;
	}

	@Override
	public void onItemSelected(Cursor aCursor, View view, int i, boolean aForced) {
		if (detailPanel != null)
			detailPanel.selectCursorItem(aCursor, aForced);
	}

    /**
     * The detail pane gets the first chance to handle the result. RESTART_ACTIVITY passes the
     * result back, finishes and relaunches with the same intent. Request 0 always updates the
     * list. OK results select the returned id (3500), forward to MeetingNavigator (1025) or delete
     * the pending invitation (4189).
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        super.onActivityResult(aRequestCode, aResultCode, aIntent);
        boolean handled = false;
        if (detailPanel != null) {
            handled = detailPanel.onActivityResult(aRequestCode, aResultCode, aIntent);
            if (handled)
                return;
        }
        if (aIntent != null && aIntent.getBooleanExtra("RESTART_ACTIVITY", false)) {
            Intent in = getIntent();
            setResult(aResultCode, aIntent);
            finish();
            startActivity(in);
            return;
        }

        if (aRequestCode == 0) {
            updateListFragment();
            finishEditing();
        }
        if (aResultCode == RESULT_OK) {
            long lastId = getReturnExtraId(aIntent);

            switch (aRequestCode) {
                case 3500: {
                    setListSelection(lastId);
                    finishEditing();
                    break;
                }
                case 1025: {
                    MeetingNavigator.handleActivityResult(aRequestCode, aResultCode, aIntent, this);
                    refreshList();
                    break;
                }
                case 4189: {
                    if (hasInvitation(invitationId))
                        refreshList();
                    break;
                }
            }
        }
    }

	/**
	 * The detail pane's context menu is handled first; the ids 10 to 14 below come from
	 * buildContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();

        boolean handled = false;
        if (detailPanel != null)
            handled = detailPanel.handleContextItem(item);
		if (handled)
            return true;
		else
		switch (id) {
			case 10:
				openSpeakerDetail();
				return true;
			case 11:
				openSaveEditor();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.speaker_activity, menu);
		setupSortMenu(menu);
		// The stored sort id may not be in the submenu, and then full name is the checked item.
		MenuItem item = sortMenuItem.getSubMenu().findItem(sortMenuId);
		if (item == null) item = fullNameSortItem;

		boolean showActions = true;
		// In selection mode the share, export, multi-select, thumbnail and congregation actions
		// are hidden, and only cancel is offered.
		if (selectionMode) {
			menu.findItem(R.id.com_menu_cancel).setVisible(true);
			menu.findItem(R.id.menu_groups).setVisible(false);
			showActions = false;
		}
		if (multiSelect) {
			menu.findItem(R.id.com_menu_selectAll).setVisible(true);
			menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
		}
		if (!showActions) {
			menu.findItem(R.id.com_menu_share).setVisible(false);
			menu.findItem(R.id.com_menu_export).setVisible(false);
			menu.findItem(R.id.menu_select).setVisible(false);
			menu.findItem(R.id.menu_thumbnails).setVisible(false);
		}
		checkSortItem(item);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // In multi-select mode no context menu is built and args keeps the previously clicked
        // speaker.
        if (!multiSelect)
            args = buildContextMenu(this, menu, v, menuInfo, isCurrentItemValid());
    }

	@Override
	public void onCreateDetailContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (detailPanel != null)
			detailPanel.populateContextMenu(menu, v, menuInfo);
	}

	// Context menu ids: 10 open, 11 edit, 12 delete, 14 unlink
	public static Bundle buildContextMenu(Context context, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, boolean isValid) {
		// Returns null and adds nothing when no speaker bundle can be read from menuInfo.
		// Otherwise the header is the full name, and delete (valid group) or relink (invalid
		// group) is added after open and edit.
		Bundle data = MeetingNavigator.loadStudentsCongregationBundleFromMenu(menuInfo, context);
		if (data != null) {
			menu.setHeaderTitle(data.getString("FullName"));
			String speakerLabel = context.getString(R.string.student);
			speakerLabel = speakerLabel.toLowerCase();
			menu.add(0, 10, 0, context.getString(R.string.menu_open, speakerLabel));
			menu.add(0, 11, 0, context.getString(R.string.menu_edit, speakerLabel));
			int menuId;
			String menuTitle;
			if (isValid) {
				menuId = 12;
				menuTitle = context.getString(R.string.menu_delete, speakerLabel);
			} else {
				menuId = 14;
				menuTitle = context.getString(R.string.menu_relink, speakerLabel);
			}
			menu.add(0, menuId, 0, menuTitle);
		}
		return data;
	}

	private boolean hasInvitation(long id) {
		// Returns whether InvitationListActivity.deleteInvitation succeeded; callers refresh the
		// list only on true.
		return InvitationListActivity.deleteInvitation(this, id); 
	}

	/**
	 * Reads the congregation list on a background thread; the query helper is closed even when the
	 * query throws.
	 */
	private static final class SpeakerListLoader extends AsyncTaskLoader<List<AppHelper.GroupFilter>> {

		private Context context;

		public SpeakerListLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		@Override
		public List<AppHelper.GroupFilter> loadInBackground() {
			MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
			try {
				queries.useFixedRequestCode();
				return queries.getCongregationList();
			} finally {
				queries.closeHelper();
			}
		}

	}

	@Override
	public Loader<List<AppHelper.GroupFilter>> onCreateLoader(int id, Bundle args) {
		return new SpeakerListLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<List<AppHelper.GroupFilter>> loader, List<AppHelper.GroupFilter> data) {
		// Only loader 0 (congregations) is handled; other ids are ignored.
		switch (loader.getId()) {
			case 0: setCongregationList(data); break;
			default: break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<AppHelper.GroupFilter>> loader) {
		// Empties the tabs, because the old groups are no longer valid once the loader is reset.
		this.toolbarHelper.clear();
	}

	/**
	 * In two-pane mode a click stores the row, offers invitations and updates the detail pane. In
	 * single-pane mode a click in selection mode returns the row, and otherwise it opens the
	 * invitation dialog or, when there are none, the editor. Clicks are ignored in multi-select
	 * mode.
	 */
	@Override
	public void onItemClick(Cursor aCursor, View view, int aPos, boolean aLong) {
		if (isTwoPane()) {
			args = AppHelper.cursorToBundle(aCursor);
			showInvitationDialog();
			showDetailPanel();
		} else if (multiSelect)
			return;
		else {
			args = AppHelper.cursorToBundle(aCursor);
			if (selectionMode) {
				finishWithResult(); 
			} else if (!showInvitationDialog()) 
				openSpeakerDetail();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate so the list type, titles and header are known
		// when the layout is set up.
		int idMenu = 0, idTitle = R.string.title_speakers;
		int title = 0;
		final Bundle extras = getIntent().getExtras();
		long idSelected = 0L;
		long idForOption = 0L;
		String tabPrefix = "";
		boolean tablet = false;
		if (extras != null) {
			this.selectToShare = extras.getBoolean("SelectToShare", false);
			this.sendReminder = extras.getBoolean("SendRemind ", false);
			this.exportMode = extras.getBoolean(SpeakerAssignmentFragment.forInvitationKey, false);
			idMenu = extras.getInt("IdItem", 0);
			switch (idMenu){
				case 0:
					this.listType = ListType.speaker;
					this.sortMenuId = 6;
					this.sortAscending = true;
					idForOption = extras.getLong("idTalk", 0L);
					if (extras.containsKey("idOption")) {
						tabPrefix = "group";
						if (extras.containsKey("idCongregation"))
							idSelected = extras.getLong("idCongregation");
						else if (extras.containsKey("Congregation")) {
							this.headerItem = new AppHelper.GroupFilter(extras.getLong("idOption"), extras.getString("Congregation"));
						} else if (savedInstanceState == null) {
							idSelected = extras.getLong("idOption");
						}
					}
					break;
				case 2:
					this.listType = ListType.visiting;
					this.sortMenuId = 7;
					this.sortAscending = true;
					idForOption = extras.getLong("idTalk", 0L);
					title = R.string.title_visitingSpeakers;
					idTitle = R.string.weekendassigned;
					this.useLoader = false;
					break;
				case 30:
					this.listType = ListType.symposium;
					this.sortMenuId = 6;
					this.sortAscending = true;
					title = R.string.title_symposiumSpeakers;
					idTitle = R.string.title_speakers;
					this.useLoader = false;
					this.showDrawer = false;
					// The symposium list shows no drawer, so drawer id 0 is used and the two-pane
					// layout is forced.
					idMenu = 0;
					tablet = true;
					break;
			}
			// A talk filter header replaces any congregation header; its id is the talk id
			// multiplied by MeetingNavigator.unsetLongId.
			if (idForOption != 0L) {
				this.headerItem = new AppHelper.GroupFilter(idForOption * MeetingNavigator.unsetLongId,
						StringUtils.formatString(this, R.string.tabbed_topic_prefix,
								String.valueOf(extras.getInt("Number", 0))));
				tabPrefix = "talk";
			}
			// Without a loader there are no tabs, so a fixed header with group id 0 replaces any
			// congregation or talk header and getCurrentItem always has a value.
			if (!this.useLoader) {
				this.headerItem = new AppHelper.GroupFilter(0L, getString(R.string.title_visitingSpeakers));
			}
		}

		super.onCreate(savedInstanceState);

		setupLayout(R.layout.speaker_activity, R.layout.speaker_activity_twopanes, idTitle, tablet);
		if (title != 0) {
			getSupportActionBar().setTitle(title);
		}

        if (useLoader) {
            this.toolbarHelper = new AccountTabs(this, tabPrefix);
            this.toolbarHelper.setListener(new AccountTabs.AccountTabListener() {
                @Override
                public void onTabSelected(int position, long id, boolean apply) {
                    if (!apply)
                        updateListFragment();
                }
            });
        }
        // headerItem is null only when the loader is used, so toolbarHelper exists in this branch.
        if (headerItem == null) {
            if (idSelected == 0L)
                idSelected = this.toolbarHelper.getSelectedId();
            else if (useLoader)
                this.toolbarHelper.selectId(idSelected);
        } else if (savedInstanceState == null) {
            idSelected = headerItem.groupId;
			if (useLoader)
				this.toolbarHelper.selectId(idSelected);
		}

		// A restored drawer choice replaces the launch IdItem, except for symposium lists, which
		// save none.
		if (savedInstanceState != null && showDrawer)
            idMenu = savedInstanceState.getInt("IdItem");
		SharedPreferences prefs = getListPreferences();
		// These are read after the list type is set, so they come from that type's file; stored
		// values override the defaults from the switch.
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending);

        setupDrawer(idMenu);

        listFragment = (SpeakerListFragment) findListFragment();
		listFragment.setListArgs(buildSortQuery(), sortMenuId, getSortField(), idSelected, idMenu, multiSelect, sendReminder, listType);
		if (listType == ListType.symposium) {
			// Symposium lists can only be set inside the extras block, so extras is not null here.
			listFragment.setStudentArgs(extras.getLong("idStudent", 0L),
                    (extras.getString("StudentName", "")),
					new CommonUtils.DateValue(extras));
		} else if (listType == ListType.visiting) {
			listFragment.setStudentRecord(new CommonUtils.DateValue(extras));
		}

        setupFab();
		// The check button replaces the add button. In share mode it opens the share and export
		// dialog. Otherwise it returns the checked ids and IdParent, unless sendReminder is set,
		// in which case the click does nothing here.
		if (multiSelect) {
			actionButton.setVisibility(View.GONE);
			FloatingActionButton checkButton = (FloatingActionButton) findViewById(R.id.fabCheck);
			checkButton.setVisibility(View.VISIBLE);
			checkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectToShare) {
						showShareExportDialog();
					} else if (!sendReminder) {
						Intent output = new Intent();
						output.putExtra("ListIds", getCheckedIds());
						if (extras != null)
							output.putExtra("IdParent",
									extras.getLong("IdParent"));
						setResult(RESULT_OK, output);
						finish();
					}
				}
			});
		} else if (exportMode) {
			actionButton.setVisibility(View.GONE);
			// With a talk filter no check button is shown; without one the button ends with an OK
			// result that has no data.
			if (idForOption == 0L) {
				FloatingActionButton checkButton = (FloatingActionButton) findViewById(R.id.fabCheck);
				checkButton.setVisibility(View.VISIBLE);
				checkButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_file_document_outline_white));
				checkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent output = new Intent();
						setResult(RESULT_OK, output);
						finish();
					}
				});
			}
		} else {
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds a new speaker for the current list type and group value, with request
					// 3500 like the editor.
					MeetingNavigator.startSpeakerDetailWithType(SpeakerListActivity.this, listType, getCurrentItem().getValue(), 3500);
				}
			});
		}

        if (useLoader) {
            loaderCallbacks = this;
            // Started last, after the fragment and the tabs exist, so onLoadFinished can fill the
            // tabs.
            initLoader(0, null, this);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        if (super.onOptionsItemSelected(aMenuItem))
            return true;

        // Cleared so that a later permission result runs the list action instead of the detail
        // pane's export.
        if (detailPanel != null)
			detailPanel.handledFromToolbar = false;
		switch (aMenuItem.getItemId()) {
            case R.id.menu_search:
                return false;
            case R.id.com_menu_selectAll:
                listFragment.selectAll();
				return true;
			case R.id.com_menu_unselectAll:
                listFragment.unselectAll();
				return true;
            case R.id.com_menu_cancel:
                setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.menu_groups:
				openCongregationList(); return true;
			case R.id.menu_thumbnails:
				openThumbnails(); return true;
			case R.id.menu_select:
				// Opens a new instance in share mode for the current drawer filter; request 0
				// means no result is expected.
				startMultiSelection(getDrawerItem().getId(), 0); return true;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
			    onSortChanged(aMenuItem);
				return true;
            case android.R.id.home:
                // Without a drawer toggle the home button closes the activity.
                if (!navigationDrawer.isDrawerToggleEnabled())
                    finish();
                return false;
            default:
			    break;
		}

		// Unmatched ids are kept in lastMenuId and tried as share or export actions.
		lastMenuId = aMenuItem.getItemId();
		if (runShareExportAction())
			return true;
		return false;
	}

	/**
	 * The order matters: share mode repeats the dialog choice, then a pending detail-toolbar
	 * export, and otherwise the list-wide action.
	 */
	private void continueAfterPermission() {
		if (selectToShare)
			runPendingAction();
		else if (detailPanel != null && detailPanel.handledFromToolbar)
			detailPanel.exportMenuAction();
		else
			runShareExportAction();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 8501 and 8502 continue the pending action when granted, and 8502 continues even when
		// denied; 24219 opens thumbnails when granted and only refreshes when denied.
		if (AppHelper.checkPermissionResult(this, requestCode, grantResults)) {
			switch (requestCode) {
				case 8501:
				case 8502:
					continueAfterPermission();
					break;
				case 24219:
					resetSelection();
					openThumbnails();
					break;
				default:
					break;
			}
		} else {
			switch (requestCode) {
				case 8502:
					continueAfterPermission();
					break;
				case 24219:
					refreshList();
					break;
				default:
					break;
			}
		}
	}

	private void openThumbnails() {
		AppHelper.requestContactsAndLoad(this);
	}

    @Override
	public boolean onItemLongClicked(DrawerAdapter.DrawerItem item) {
		return false;
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				// The search key expands the search view only when the search item is visible.
				if (this.searchItem.isVisible()) {
					MenuItemCompat.expandActionView(searchItem);
					return true;
				}
			default:
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved OK result is applied again after recreation; the other values restore the
		// pending action.
		resultCode  = savedInstanceState.getInt("ResultOk");
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		checkedIds = savedInstanceState.getString("listIdsChecked");
		invitationId = savedInstanceState.getLong("idInvitation"); 
		if (resultCode == RESULT_OK)
			setResultIfNeeded();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", lastMenuId);
		outState.putLong("idInvitation", invitationId); 
		// IdItem is saved only when the drawer exists, matching how onCreate reads it.
		if (showDrawer)
			outState.putInt("IdItem", getIdItem());
	}

	@Override
	public void onDestroy() {
		// The loader is destroyed and the tabs are cleared before super, while toolbarHelper is
		// still reachable.
		destroyLoader(0);
		AccountTabs helper = this.toolbarHelper;
		if (helper != null) {
			helper.clear();
		}
		super.onDestroy();
	}

    private void setResultIfNeeded()
    { if (detailPanel == null) {
        Intent i = new Intent();
        setResult(resultCode, i);
    } }

    private void resetSelection() {
        // Rebuilds the fragment's adapter, which clears the checked rows.
        if (listFragment != null)
            listFragment.rebuildAdapter();
    }

    /**
     * Without a detail pane, it refreshes the list and records OK so the caller learns of the
     * change even if the user just goes back.
     */
    private void finishEditing() {
        if (detailPanel != null)
            detailPanel.notifyResult();
        else {
            refreshList();
            resultCode = RESULT_OK;
            setResultIfNeeded();
        }
    }

    private void finishWithResult() {
		// Returns the clicked speaker's whole bundle to the caller.
		final Intent intent = new Intent();
		intent.putExtras(args);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * All items are unchecked and lose their icons before the chosen one is marked. A chevron icon
	 * marks descending order, and onSortChanged reads it back.
	 */
	private void checkSortItem(MenuItem anItem) {
		fullNameSortItem.setChecked(false);
		lastNameSortItem.setChecked(false);
		ratingSortItem.setChecked(false);
		congregationSortItem.setChecked(false);
		lastSortItem.setChecked(false);
		timeSortItem.setChecked(false);
		anItem.setChecked(true);
		fullNameSortItem.setIcon(null);
		lastNameSortItem.setIcon(null);
		ratingSortItem.setIcon(null);
		congregationSortItem.setIcon(null);
		lastSortItem.setIcon(null);
		timeSortItem.setIcon(null);
		if (!sortAscending)
			anItem.setIcon(R.drawable.com_ic_chevron_up);
	}

	/**
	 * Joins the addresses as ";a;b" and strips the first character to get "a;b"; with no rows the
	 * string is empty. Query errors are reported, and the mail app still opens with what was
	 * collected.
	 */
	private void sendEmail(String aList, String aSubject, String aBody) {
		StringBuilder buf = new StringBuilder();
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, true);
		Cursor c = null;
		try {
			db.useFixedRequestCode();
			c = db.getStudentsByIds(aList, "Email");
			if (c != null && c.moveToFirst()) {
				do {	buf.append(";").append(c.getString(0));	} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			if (c != null)	c.close();
			db.closeHelper();
		}
		ErrorReporter.sendEmail(this, buf.length() > 0 ? buf.substring(1) : "", aSubject, aBody);
	}

	/**
	 * Each number gets a trailing separator, for example "123;456;", and the whole string is
	 * passed on without trimming.
	 */
	private void sendSms(String aList, String aMsg) {
		StringBuilder buf = new StringBuilder();
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, true);
		Cursor c = null;
		try {
			db.useFixedRequestCode();
			c = db.getStudentsByIds(aList, "PhoneMobile");
			if (c != null && c.moveToFirst()) {
				do {	buf.append(c.getString(0)).append(";");	} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			if (c != null)	c.close();
			db.closeHelper();
		}
		ErrorReporter.sendSms(this, buf.toString(), aMsg);
	}

    private void onSortChanged(MenuItem aMenu) {
        // An unchecked item sorts ascending. Clicking the checked item with no icon switches to
        // descending. Clicking it again while it shows the chevron switches back to ascending.
        sortAscending = (aMenu.getIcon() != null || !aMenu.isChecked());
        sortMenuId = aMenu.getItemId();
        updateListFragment();
        // Saved to the current list type's preferences, so onCreate restores the sort next time.
        SharedPreferences.Editor edit = getListPreferences().edit();
        edit.putInt("IdMenuSort", sortMenuId);
        edit.putBoolean("sortASC", sortAscending);
        edit.apply();
        checkSortItem(aMenu);
    }

	private void fillInvitationItems(List<DrawerAdapter.DrawerItem> items) {
		Cursor c = null;
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, true);
		try {
			queries.useFixedRequestCode();
			// Loads the assignments of the args speaker and adds them as dialog entries using
			// today's date.
			c = queries.getAssignmentsByStudent(args.getLong("_id"));
			InvitationListActivity.addInvitationItems(this, items, c, true, new CommonUtils.DateValue());
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {		
			if (c != null)
				c.close();
			queries.closeHelper();
		}
	}

    private void updateListFragment() {
        // Sends the current sort, the current group id and the drawer id to the fragment;
        // getCurrentId requires a current tab or header.
        if (listFragment != null)
            listFragment.updateSelection(buildSortQuery(), sortMenuId, getSortField(), getCurrentId(), getIdItem());
    }

}
