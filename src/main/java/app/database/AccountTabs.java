/*
 * Runs a spinner of GroupFilter items and remembers the chosen groupId in the default
 * SharedPreferences. The spinner sits in the given toolbar, or in the action bar's custom view. A
 * user pick goes from the spinner callback to select, which saves the id and calls the listener.
 * With a pager, each page change looks up the id stored for the new tab type and selects it the
 * same way. setGroups fills the list and restores the stored choice without saving or notifying.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppHelper.GroupFilter;
import com.service.common.widgets.MyToolbar;

import java.util.List;

/**
 * Toolbar picker of a group, congregation or period. The chosen id is saved under the picker's
 * key; with a tab pager each tab keeps its own choice.
 */
public class AccountTabs extends ArrayAdapter<GroupFilter> {

	/** byApp is false only when the user picked the item or a caller asked for a reload. */
	public interface AccountTabListener {
		void onTabSelected(int position, long id, boolean byApp);
	}

	private final AppCompatActivity activity;
	private final MyToolbar toolbar;
	private final BaseTabPagerAdapter pager;
	private final long defaultId;
	private final String key;
	private final SharedPreferences prefs;
	private final Spinner spinner;
	private AccountTabListener listener;
	private CharSequence title;
	private int selected = -1;

	public AccountTabs(AppCompatActivity activity, String key) {
		// With no pager, every choice is stored under the one key "<key>Group". With nothing
		// stored the id is -2, which matches only an item whose groupId is -2, so setGroups
		// otherwise falls back to the first item.
		this(activity, null, null, -2L, key);
	}

	public AccountTabs(AppCompatActivity activity, BaseTabPagerAdapter pager, String key) {
		this(activity, null, pager, -2L, key);
	}

	public AccountTabs(AppCompatActivity activity, BaseTabPagerAdapter pager, long defaultId, String key) {
		this(activity, null, pager, defaultId, key);
	}

	public AccountTabs(AppCompatActivity activity, MyToolbar toolbar, BaseTabPagerAdapter pager, long defaultId, String key) {
		// The spinner at 99 is built on this same context: the toolbar's, or the action bar's
		// themed one when there is one.
		super(toolbar != null ? toolbar.getContext() : themedContext(activity), android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.activity = activity;
		this.toolbar = toolbar;
		this.pager = pager;
		this.defaultId = defaultId;
		this.key = key;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		spinner = new Spinner(getContext());
		spinner.setAdapter(this);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// setGroups and select set selected before calling setSelection, so the spinner
				// callback that follows finds position == selected and neither saves nor notifies
				// again.
				if (position != selected)
					select(position, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		ActionBar actionBar = activity.getSupportActionBar();
		if (toolbar != null)
			toolbar.addView(spinner);
		else if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(spinner);
		}
		if (pager != null)
			pager.setPageChangeListener(new BaseTabPagerAdapter.PageChangeListener() {
				@Override
				public void onPageChanged(int position, int tabType, boolean byUser, boolean firstPage) {
					// Example: moving to the page of tab type 2 reads the id under "<key>Tab2". If
					// that id is in the list, its row is selected and saved back under the same
					// key, because the pager already reports type 2 as current. An id not in the
					// list leaves the selection as it was.
					int index = indexOf(getTabId(tabType));
					if (index >= 0 && index != selected)
						select(index, true);
				}
			});
	}

	private static Context themedContext(AppCompatActivity activity) {
		ActionBar actionBar = activity.getSupportActionBar();
		return actionBar != null ? actionBar.getThemedContext() : activity;
	}

	public void setListener(AccountTabListener listener) {
		this.listener = listener;
	}

	public void setTabListener(AccountTabListener listener) {
		setListener(listener);
	}

	public void setOnGroupChangedListener(AccountTabListener listener) {
		setListener(listener);
	}

	private int currentTab() {
		return pager != null ? pager.getCurrentTab() : -1;
	}

	private String prefKey(int tab) {
		// For key K: tab -1 gives "KGroup", and tab type 3 gives "KTab3".
		return tab < 0 ? key + "Group" : key + "Tab" + tab;
	}

	private int indexOf(long id) {
		// Returns the first item whose groupId matches, so a later item with the same id is never
		// found.
		for (int i = 0; i < getCount(); i++)
			if (getItem(i).groupId == id)
				return i;
		return -1;
	}

	private void select(int position, boolean byApp) {
		// position must lie in 0..getCount()-1, since getItem is called on it. The order is: set
		// selected so the spinner's own callback is skipped, save the id for the tab shown, then
		// run the listener.
		selected = position;
		spinner.setSelection(position);
		long id = getItem(position).groupId;
		prefs.edit().putLong(prefKey(currentTab()), id).apply();
		if (listener != null)
			listener.onTabSelected(position, id, byApp);
	}

	// items

	public void setGroups(String title, List<GroupFilter> items, long id) {
		// The title is only kept for getTitle; setTitle is what shows one on the bar.
		this.title = title;
		// Auto-notify is off, so clear and addAll do not each redraw. The single
		// notifyDataSetChanged redraws once and, in ArrayAdapter, turns auto-notify back on.
		setNotifyOnChange(false);
		super.clear();
		addAll(items);
		notifyDataSetChanged();
		int index = indexOf(id);
		// Example with groupIds 4, 7, 9: id 7 selects index 1, id 5 selects index 0, and an empty
		// list leaves -1. Nothing is saved and the listener is not called.
		selected = index >= 0 ? index : getCount() > 0 ? 0 : -1;
		if (selected >= 0)
			spinner.setSelection(selected);
	}

	public void setGroups(String title, List<GroupFilter> items) {
		setItems(title, items);
	}

	public void setItems(String title, List<GroupFilter> items) {
		// Restores the id stored for the tab now shown, or the Group key when there is no pager.
		setGroups(title, items, getStoredGroupId());
	}

	public void setTabs(String title, List<GroupFilter> items, long id) {
		setGroups(title, items, id);
	}

	public void showGroupPicker(String title, List<GroupFilter> items, long id) {
		setGroups(title, items, id);
	}

	/** The items of the picker shown on the tab at tab. */
	public void setup(String title, List<GroupFilter> items, int tab) {
		// Uses the id stored for tab type tab, even when another tab is shown.
		setGroups(title, items, getTabId(tab));
	}

	public void setup(String title, CharSequence subtitle, List<GroupFilter> items) {
		setItems(title, items);
		setSubtitle(subtitle);
	}

	/** As MainActivity.updateWeekView: the period's name in the subtitle, its dates in the title. */
	public void setOptions(CharSequence periodName, CharSequence dates, List<GroupFilter> items) {
		// setTitle(dates) at once replaces the null title, both on the bar and for getTitle.
		setGroups(null, items, getStoredGroupId());
		setTitle(dates);
		setSubtitle(periodName);
	}

	public void setTitle(CharSequence title) {
		this.title = title;
		if (toolbar != null)
			toolbar.setTitle(title);
		else if (activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setTitle(title);
	}

	public void setSubtitle(CharSequence subtitle) {
		if (toolbar != null)
			toolbar.setSubtitle(subtitle);
		else if (activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setSubtitle(subtitle);
	}

	public void setTabsEnabled(boolean enabled) {
		spinner.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setFabEnabled(boolean enabled) {
		setTabsEnabled(enabled);
	}

	// selection

	public void selectGroup(long id, boolean byApp) {
		// An id not in the list changes nothing: no save and no listener call.
		int index = indexOf(id);
		if (index >= 0)
			select(index, byApp);
	}

	public void selectGroup(long id) {
		selectGroup(id, true);
	}

	public void setGroup(long id, boolean byApp) {
		selectGroup(id, byApp);
	}

	public void selectId(long id) {
		selectGroup(id, true);
	}

	public void selectOption(int id) {
		selectGroup(id, true);
	}

	public void setCurrentGroupId(long id) {
		selectGroup(id, true);
	}

	/** Keeps id as the choice of the tab of type tab. */
	public void selectTab(int tab, long id) {
		// Only the shown tab goes through the spinner. For any other tab the id is just stored,
		// and the page listener selects it when that tab's page is shown.
		if (tab == currentTab())
			selectGroup(id, true);
		else
			prefs.edit().putLong(prefKey(tab), id).apply();
	}

	/** tab is the index of the option in the list. */
	public void selectTabIndex(int tab, boolean smooth) {
		// tab must be a valid index. byApp is false, so the listener treats this as a user pick.
		select(tab, false);
	}

	public int getCurrentTab() {
		// This is the spinner index, -1 before any items, not the pager's tab type.
		return selected;
	}

	// stored ids

	public long getStoredGroupId() {
		return prefs.getLong(prefKey(currentTab()), defaultId);
	}

	public long getDefaultGroupId() {
		return getStoredGroupId();
	}

	public long getInitialTabId() {
		return getStoredGroupId();
	}

	public long findTabId(int tab, long defaultId) {
		return prefs.getLong(prefKey(tab), defaultId);
	}

	public long getTabId(int tab) {
		return findTabId(tab, defaultId);
	}

	public long getOptionId(int tab) {
		return getTabId(tab);
	}

	// the selected item

	public GroupFilter getCurrentGroup() {
		return selected >= 0 && selected < getCount() ? getItem(selected) : null;
	}

	public GroupFilter getSelectedGroup() {
		return getCurrentGroup();
	}

	public GroupFilter getCurrentFilter() {
		return getCurrentGroup();
	}

	public GroupFilter getSelectedOption() {
		return getCurrentGroup();
	}

	public long getSelectedId() {
		GroupFilter group = getCurrentGroup();
		// With no item selected this returns the stored id, so callers get an id before the items
		// are loaded.
		return group != null ? group.groupId : getStoredGroupId();
	}

	public long getCurrentGroupId() {
		return getSelectedId();
	}

	public long getSelectedGroupId() {
		return getSelectedId();
	}

	public long getSelectedTabId() {
		return getSelectedId();
	}

	public long getAccountId() {
		return getSelectedId();
	}

	public long getCurrentId() {
		return getSelectedId();
	}

	public int getWeekTypeTab() {
		// The cast keeps only the low 32 bits of the id.
		return (int) getSelectedId();
	}

	public String getCurrentLabel() {
		GroupFilter group = getCurrentGroup();
		return group != null ? group.getLabel() : null;
	}

	public String getCurrentName() {
		return getCurrentLabel();
	}

	public String getSelection() {
		return getCurrentLabel();
	}

	public CharSequence getSelectedTitle() {
		return getCurrentLabel();
	}

	public CharSequence getQuery() {
		return getCurrentLabel();
	}

	public CharSequence getGroupFilter() {
		return getCurrentLabel();
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getTitlePrefix() {
		return title;
	}
}
