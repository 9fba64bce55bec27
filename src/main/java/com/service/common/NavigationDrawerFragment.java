package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.database.DrawerAdapter;
import app.database.DrawerAdapter.DrawerItem;
import app.database.DrawerAdapter.DrawerItemType;
import app.resources.ActivityLayoutRes;
import app.resources.StringRes;

/**
 * Hosts the drawer list. drawerListView is assigned only in onCreateView, so setUp and most accessors below
 * throw NullPointerException if called before onCreateView has run.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Tracks whether the user has already opened the drawer manually.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "pnavigation_drawer_learned";

    // A referência para o action bar.
    private ActionBar getActionBar()
    {
        // The cast throws ClassCastException unless getActivity() returns an AppCompatActivity.
        // getSupportActionBar returns null when the host has no support action bar, and
        // setUpInternal then fails on its first use.
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private DrawerAdapter adapter;
	private ListView drawerListView;
	private View fragmentContainerView;
	private boolean locked = false;

	private int selectedPosition = 0;
	private boolean userLearnedDrawer;
	private boolean fromSavedInstanceState;
	public FrameLayout contentOverlay = null;
	public boolean closeOnItemClick = true;

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, List<DrawerItem> items)
    {
		// Reuses the current selectedPosition, so a position restored in onCreate before setUp is kept.
		setUpWithPosition(fragmentId, drawerLayout, items, selectedPosition);
	}

    private DrawerLayout drawerLayout;

    public void setUpWithPosition(int fragmentId, DrawerLayout drawerLayout, List<DrawerItem> items, int position)
    {
        // A negative position falls back to lookup by id -1, which logs the reserved-id warning
        // and normally checks nothing.
        setUpInternal(fragmentId, drawerLayout, items, position, -1);
    }

    private void setUpInternal
        (int fragmentId, DrawerLayout drawerLayout, List<DrawerItem> items, int position, long selectedItemId)
    {
        // items.get(0) is evaluated only when drawerLayout is null, so an empty list fails here
        // only in that case.
        if (drawerLayout == null && items.get(0).getItemType() == DrawerItemType.AppHeader)
        {
            items.get(0).setChecked(false);
        }

        ActionBar actionBar = getActionBar();
        adapter = new DrawerAdapter(actionBar.getThemedContext(), items);
        drawerListView.setAdapter(adapter);
        // A negative position means "select by id". An id that matches no row yields -1, which
        // setCheckedPosition ignores.
        setCheckedPosition(position < 0 ? getPositionById(selectedItemId) : position, true);

        // closeDrawer and the auto-open below pass this view, so it must be resolved before either
        // can run.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Without a DrawerLayout no toggle is created. drawerToggle stays null, so
        // isDrawerToggleEnabled reports false and onOptionsItemSelected and onConfigurationChanged skip it. The
        // drawerLayout field and drawerToggle are set together, so whenever the field is non-null
        // the toggle is too.
        if (this.drawerLayout != null)
        {
            // ActionBarDrawerToggle estabelece a ligação entre o "gaveta" objeto DrawerLayout
            // e os elementos do ActionBar para a navegação. O ícone da gaveta será mostrado
            // no lugar do ícone up / home na ActionBar, automaticamente, seleção do ícone e manejando
            // eventos deslizante do DrawerLayout.
            drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, StringRes.drawer_open, StringRes.drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (!isAdded()) {
                        return;
                    }
                    // Written once and persisted with apply(), so the write completes
                    // asynchronously. onCreate reads it back on the next creation.
                    if (!userLearnedDrawer) {
                        // A gaveta foi aberta pela primeira vez. Registre isso, de modo que quando a aplicativo for movido para o
                        // fundo, vamos saber que o usuário aprendeu mais sobre o drawer.
                        userLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }
                    // Disables the overlay and hides its children. onDrawerClosed reverses both steps.
                    if (contentOverlay != null) {
                        contentOverlay.setEnabled(false);
                        for (int i = 0; i < contentOverlay.getChildCount(); i++) {
                            contentOverlay.getChildAt(i).setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (!isAdded()) {
                        return;
                    }
                    if (contentOverlay != null) {
                        contentOverlay.setEnabled(true);
                        for (int i = 0; i < contentOverlay.getChildCount(); i++) {
                            contentOverlay.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            // Se o usuário não abrir o drawer manualmente, os "drawers" abrem
            // automaticamente exibido. Depois que o usuário vê a gaveta, ele não será
            // mais aberta automaticamente, por padrão.
            if (!userLearnedDrawer && !fromSavedInstanceState)
            {
                this.drawerLayout.openDrawer(fragmentContainerView);
            }

            // Adia a chamada ao toggle da gaveta para a fila de mensagens do layout.
            this.drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });

            // Define a escuta de gaveta.
            this.drawerLayout.setDrawerListener(drawerToggle);
        }
    }

	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is long pressed, only if adapter != null
		 */
		boolean onItemLongClicked(DrawerItem item);

		/**
		 * Called when an item in the navigation drawer is selected only if adapter != null
		 */
		void onNavigationItemSelected(DrawerItem item);
	}

	/**
	 * Checking always happens. The drawer closes only when a DrawerLayout exists and
	 * closeOnItemClick is set. The callback is skipped while callbacks or adapter is null.
	 */
	private void selectItem(int position) {
		setCheckedPosition(position, true);
		if (drawerLayout != null && closeOnItemClick) {
			closeDrawer();
		}
		if (callbacks != null && adapter != null) {
			callbacks.onNavigationItemSelected(adapter.getItem(position));
		}
    }

    /**
     * Requires setUp with a non-null DrawerLayout; otherwise drawerLayout is null and this throws.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NavigationDrawerCallbacks. The rethrow only
			// replaces the message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After this, selectItem and long clicks still update the list but fire no callback.
		callbacks = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null)
        {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }
		
		// If setUp has not supplied an adapter yet, this only records and checks the position.
		selectItem(selectedPosition);
	}
	
	/**
	 * Returns null while the list view does not exist.
	 */
	public long[] getCheckedItemIds() {
		if (drawerListView != null)
			return drawerListView.getCheckedItemIds();
		return null;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	
	public boolean isDrawerToggleEnabled() {
		return !locked && drawerToggle != null;
	}
	
	/**
	 * -1 signals "nothing selected", the same value getPositionById treats as reserved.
	 */
	public long getSelectedItemId() {
		DrawerItem item = getSelectedItem();
		return item != null ? item.getId() : -1;
	}
	
	public DrawerItem getItemAt(int position) {
		return adapter.getItem(position);
	}
		
	public DrawerItem getItemById(long id) {
		return getItemAt(getPositionById(id));
	}
	
	/**
	 * Returns null when the stored position is -1, out of range, or no longer checked in the list,
	 * for example after clearSelection.
	 */
	public DrawerItem getSelectedItem() {
		if (selectedPosition != -1 && drawerListView != null && 
				selectedPosition < drawerListView.getCount() && drawerListView.isItemChecked(selectedPosition))
			return (DrawerItem) drawerListView.getItemAtPosition(selectedPosition);
		return null;
	}
	
	public DrawerItem getRawItemAt(int position) {
		return adapter.getRawItem(position);
	}
	
	public DrawerItem getRawItemById(long id) {
		return getRawItemAt(getPositionById(id));
	}
	
	/**
	 * Linear scan over the list. -1 doubles as the "not found" result, which is why an id of -1 is
	 * warned about.
	 */
	public int getPositionById(long id) {
		if (id == -1)
			Log.e("AVISO!", "O id -1 é reservado para outros items");
		for (int index = 0; index <= drawerListView.getCount() - 1; index++) {
			if (((DrawerItem)drawerListView.getItemAtPosition(index)).getId() == id)
				return index;
		}
		return -1;
	}
	
	public List<DrawerItem> getItems() {
		return adapter.getItemList();
	}
	
	/**
	 * The flag is stored even without a DrawerLayout, so isDrawerToggleEnabled reflects it either
	 * way.
	 */
	public void setDrawerLocked(boolean locked) {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(!locked);
		}
		this.locked = locked;
	}

	/**
	 * Only -1 is rejected. Any other out-of-range position goes straight to the adapter.
	 */
	public boolean setItemVisible(int position, boolean checked) {
		if (position != -1 && adapter != null) {
			getItemAt(position).setChecked(checked);		
			return true;
		}
		return false;
	}
	
	public boolean setItemCheckedById(long id, boolean checked) {
		return setItemVisible(getPositionById(id), checked);
	}
	
	/**
	 * selectedPosition changes only when checking. It is recorded even when the list view is
	 * missing, although false is returned then.
	 */
	public boolean setCheckedPosition(int position, boolean checked) {
		if (position != -1) {
			if (checked)
				selectedPosition = position;
            if (drawerListView != null)
            {
                drawerListView.setItemChecked(position, checked);
                return true;
            }
		}
		return false;
	}
	
	public void enableMultipleChoice() {
		drawerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	public boolean setCheckedById(long id, boolean checked) {
		return setCheckedPosition(getPositionById(id), checked);
	}
	
	/**
	 * Resets selectedPosition to -1, so getSelectedItem returns null and onSaveInstanceState saves -1.
	 */
	public void clearSelection() {
		drawerListView.clearChoices();
		drawerListView.setSelection(-1);
		selectedPosition = -1;
	}
	
	public boolean isItemChecked(long id) {
		int position = getPositionById(id);
		if (position != -1 && adapter != null)
			return drawerListView.isItemChecked(position);
		return false;
	}
	
	public void notifyAdapterChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate and re-selected there.
		outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Infla o layout para esse fragmento
		drawerListView = (ListView) inflater.inflate(
				ActivityLayoutRes.drawer_list, container, false);
		drawerListView.setDividerHeight(0);
		
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		
		drawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				// Reports the long click as unhandled when no callback or adapter is available.
				if (callbacks != null && adapter != null)
					handled = callbacks.onItemLongClicked(adapter.getItem(position));
				return handled;
			}
		});
		return drawerListView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets first chance at the menu item; anything it does not consume goes to the
		// superclass.
		if (drawerToggle != null) {
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}
	
	public void setUpWithId(int fragmentId, DrawerLayout drawerLayout, List<DrawerItem> items, long selectedId) {
		// Position -1 forces the selection to be resolved by selectedId.
		setUpInternal(fragmentId, drawerLayout, items, -1, selectedId);
	}
}
