package app.database;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;

/**
 * ViewPager adapter whose pages are tabs, each with a title and a type. Subclasses create the
 * fragment of a tab type; fragments the pager brings back after a restart go to onFragmentRestored.
 */
public abstract class BaseTabPagerAdapter extends FragmentPagerAdapter {

	public interface PageChangeListener {
		void onPageChanged(int position, int tabType, boolean byUser, boolean firstPage);
	}

	private static class Tab {
		String title;
		final int type;

		Tab(String title, int type) {
			this.title = title;
			this.type = type;
		}
	}

	protected final AppCompatActivity activity;
	protected final Context context;
	protected final ViewPager pager;
	protected final Bundle arguments = new Bundle(), args = arguments;
	protected final String tabKey;
	private final SparseArray<Fragment> fragments = new SparseArray<>();
	private final List<Tab> tabs = new ArrayList<>();
	private final List<PageChangeListener> listeners = new ArrayList<>();
	private Fragment created;
	private boolean scrolling;
	private ViewPager.OnPageChangeListener pageListener;

	public BaseTabPagerAdapter(AppCompatActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.context = activity;
		this.pager = pager;
		tabKey = activity.getClass().getSimpleName() + "Tab";
	}

	/** Copies the screen's arguments (extras or saved state) for the pages. */
	public void readArguments(Bundle bundle) {
		if (bundle != null)
			arguments.putAll(bundle);
	}

	public void initArguments(Bundle bundle) {
		readArguments(bundle);
	}

	public void setExtras(Bundle bundle) {
		readArguments(bundle);
	}

	public void restoreArgs(Bundle bundle) {
		readArguments(bundle);
	}

	/** Creates the fragment of a tab type. */
	public abstract Fragment createFragment(int tabType);

	/** A fragment of the tab type that the fragment manager kept, handed back instead of a new one. */
	public void onFragmentRestored(Fragment fragment, int tabType) {
	}

	public void addTab(int titleRes, int tabType) {
		addTab(activity.getString(titleRes), tabType);
	}

	public void addTab(String title, int tabType) {
		tabs.add(new Tab(title, tabType));
		notifyDataSetChanged();
	}

	public void setTabTitle(String title, int tabType) {
		int position = getTabPosition(tabType);
		if (position >= 0) {
			tabs.get(position).title = title;
			notifyDataSetChanged();
		}
	}

	public void setupPages(int position) {
		setupPages(position, true);
	}

	public void selectPage(int position) {
		setupPages(position);
	}

	public void setupPageListener(int position) {
		setupPages(position);
	}

	public void setInitialTab(int position) {
		setupPages(position);
	}

	public void setCurrentTab(int position, boolean tabsVisible) {
		setupPages(position, tabsVisible);
	}

	public void selectTab(int position, boolean tabsVisible) {
		setupPages(position, tabsVisible);
	}

	/** Sets up the pages, or only moves to position once they are shown. */
	public void selectTab(int position) {
		if (pager.getAdapter() == this)
			pager.setCurrentItem(position);
		else
			setupPages(position);
	}

	/** Shows the pages on the pager, starting at the tab at position; tabsVisible shows the tab strip. */
	public void setupPages(int position, boolean tabsVisible) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof PagerTitleStrip)
				pager.getChildAt(i).setVisibility(tabsVisible ? View.VISIBLE : View.GONE);
		pager.setAdapter(this);
		pager.setCurrentItem(position, false);
		if (pageListener != null)
			pager.removeOnPageChangeListener(pageListener);
		pager.addOnPageChangeListener(pageListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING)
					scrolling = true;
				else if (state == ViewPager.SCROLL_STATE_IDLE)
					scrolling = false;
			}

			@Override
			public void onPageSelected(int position) {
				firePageChanged(position, scrolling, false);
			}
		});
		firePageChanged(pager.getCurrentItem(), false, true);
	}

	private void firePageChanged(int position, boolean byUser, boolean firstPage) {
		if (position < tabs.size())
			for (PageChangeListener listener : new ArrayList<>(listeners))
				listener.onPageChanged(position, tabs.get(position).type, byUser, firstPage);
	}

	/** Adds a listener of page changes; listeners stay until release. */
	public void setPageChangeListener(PageChangeListener listener) {
		listeners.add(listener);
	}

	public int getTabPosition(int tabType) {
		for (int i = 0; i < tabs.size(); i++)
			if (tabs.get(i).type == tabType)
				return i;
		return -1;
	}

	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	/** The type of the tab shown. */
	public int getCurrentTab() {
		int position = pager.getCurrentItem();
		return position < tabs.size() ? tabs.get(position).type : -1;
	}

	/** The title of the tab shown. */
	public CharSequence getCurrentTag() {
		return getCount() > 0 ? getPageTitle(pager.getCurrentItem()) : null;
	}

	public void setPanelVisibility(int visibility) {
		pager.setVisibility(visibility);
	}

	public int getCurrentTabType() {
		return getCurrentTab();
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int getTabType(int position) {
		return tabs.get(position).type;
	}

	/** Restarts the loaders of the list pages shown. */
	public void reloadAll() {
		for (int i = 0; i < fragments.size(); i++)
			if (fragments.valueAt(i) instanceof BaseListFragment) {
				BaseListFragment fragment = (BaseListFragment) fragments.valueAt(i);
				if (fragment.isReady())
					fragment.restartLoader(true, fragment.getLoaderArgs());
			}
	}

	public void refreshList() {
		reloadAll();
	}

	public void reloadData() {
		reloadAll();
	}

	public void release() {
		listeners.clear();
		fragments.clear();
	}

	public void destroy() {
		release();
	}

	public void clear() {
		release();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).title;
	}

	@Override
	public long getItemId(int position) {
		return tabs.get(position).type;
	}

	@Override
	public Fragment getItem(int position) {
		return created = createFragment(tabs.get(position).type);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		created = null;
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (fragment != created)
			onFragmentRestored(fragment, tabs.get(position).type);
		fragments.put(tabs.get(position).type, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(getTabType(position));
		super.destroyItem(container, position, object);
	}

	/** After the shown item was deleted: hides the detail pane, or closes the detail screen. */
	public void onItemDeleted() {
		if (activity instanceof TwoPaneActivity)
			((TwoPaneActivity) activity).hideDetail();
		else
			activity.finish();
	}
}
