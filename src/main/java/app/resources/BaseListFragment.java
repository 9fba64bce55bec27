/*
 * Shows cursor rows from a LoaderManager loader in a ListFragment and routes taps and context
 * menus to the host activity. Once the view exists, onViewCreated sets choice mode, empty text and
 * options menu, then startList calls setupList and, if loadOnCreate, initLoader with
 * getLoaderArgs; a fragment declared in a layout waits for onActivityCreated instead. Loader
 * arguments are the public filter fields plus what saveState writes. Loader results are swapped
 * into the remembered CursorAdapter, and row taps set selectedRowId before reaching the activity.
 */
package app.resources;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.AppHelper;

/**
 * List fragment whose rows come from a cursor loader. Subclasses create the loader, set the adapter
 * in setupList and keep their own state with saveState/restoreState; the same bundle that saveState
 * fills also carries the loader arguments. Row clicks and context menus go to the host activity.
 */
public abstract class BaseListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle keys; several names alias one string (KEY_SEARCH_TEXT, SEARCH_QUERY_KEY and
     * ARG_FILTER_TEXT all equal "SearchText"), so writing under any alias replaces the same entry.
     */
    public static final String KEY_FILTER = "Filter", FILTER_KEY = KEY_FILTER;
    public static final String KEY_SEARCH = "SearchText", KEY_SEARCH_TEXT = KEY_SEARCH, SEARCH_TEXT_KEY = KEY_SEARCH,
            SEARCH_QUERY_KEY = KEY_SEARCH, ARG_FILTER_TEXT = KEY_SEARCH;
    public static final String KEY_GROUP_ID = "GroupId", ARG_GROUP_ID = KEY_GROUP_ID, ARG_GROUP_NAME = "GroupName";
    public static final String KEY_ORDER_BY = "OrderBy", SORT_KEY = "SortKey", sortKeyName = SORT_KEY;
    public static final String SELECTED_ID_KEY = "SelectedId", SELECTION_KEY = "Selection", KEY_FILTER_IDS = "FilterIds";
    public static final String KEY_TARGET_ID = "TargetId", KEY_CONGREGATION = "idCongregation", KEY_PERIOD_TYPE = "PeriodType";
    public static final String KEY_STATE = "State", KEY_SUBGROUP_ID = "SubgroupId", argumentKey = "FilterKey", KEY_GROUP_KEY = "GroupKey";

    /** Callbacks of the host activity: rows of the list pane, and rows of a detail-pane list. */
    public interface OnSelectionListener {
        /**
         * onListItemClick here always passes isLongClick as false.
         */
        void onItemClick(Cursor cursor, View view, int position, boolean isLongClick);

        void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);

        /**
         * Receives taps on a detail-pane list (see isDetailList) instead of onItemClick; the empty
         * default lets listeners ignore it.
         */
        default void onItemSelected(Cursor cursor, View view, int position, boolean isLongClick) {
        }

        default void onCreateDetailContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        }

        default void onDataChanged() {
        }
    }

    /**
     * These add no methods; a host implementing any of them gets callbacks, because getListener
     * checks only the base interface.
     */
    public interface ListItemListener extends OnSelectionListener {
    }

    public interface ItemActionListener extends OnSelectionListener {
    }

    public interface RowListener extends OnSelectionListener {
    }

    /** Grouped rows for the header adapters; the rows are counted at once, while the database is open. */
    public static class HeaderCursor extends CursorWrapper {
        public HeaderCursor(Cursor cursor) {
            super(cursor);
            cursor.getCount();
        }
    }

    /**
     * Set in onAttach and again from the activity in onCreate; setHeader builds its TextView with
     * it.
     */
    public Context context;
    public ListView listView;
    /**
     * listPane keeps isDetailList false; inTwoPane hides the header through showsHeader.
     */
    public boolean listPane = false, inTwoPane = false;
    public String filter = "", searchText = "", searchQuery = "", selectionFilter = "", orderBy = "", filterIds = "",
            groupKey = "", state = "", groupName, subgroup, sortKey, sortColumn, nameColumn, filterKey;
    /**
     * Copied into the loader arguments by getLoaderArgs under the matching keys.
     */
    public long selectedId, groupId, subgroupId, congregationId, periodType, targetId;
    /** The row last tapped or marked by the host; apart from selectedId, which a subclass may use as its filter. */
    public long selectedRowId;
    /**
     * Of these flags, this class reads loadOnCreate, choiceEnabled with choiceEnabledSet, the
     * three options-menu flags and filterEnabled, and sets initialized and restored.
     */
    protected boolean initialized, restored, retainState, autoLoad, loadEnabled = true, loadRequested, loadOnCreate = true,
            choiceEnabled, choiceEnabledSet, hasOptionsMenu, optionsEnabled, optionsMenuEnabled, showSearchMenu = true,
            searchEnabled = true, filterEnabled, allowEmpty;
    /**
     * Empty-text candidates, tried in this order in onViewCreated; 0 means unset.
     */
    protected int emptyTextRes, emptyMessageResId, infoTextRes, titleResource;
    /**
     * Every loader call uses this id; initLoader(int) and restartLoader(boolean, int) replace it
     * first.
     */
    private int loaderId = 0;
    /**
     * Set by setListAdapter only for a CursorAdapter; the loader callbacks swap cursors into it.
     */
    private CursorAdapter cursorAdapter;
    private TextView headerView;

    /**
     * Subclass state goes here; the same entries are written into each loader argument bundle
     * after the common fields, so a subclass entry under a common key wins.
     */
    public void saveState(Bundle outState) {
    }

    /**
     * Called from onCreate only when saved state exists, before any view is created.
     */
    public void restoreState(Bundle savedState) {
    }

    /** Sets the adapter (and usually starts the loader) once the list view exists. */
    public void setupList() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            restored = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = getListView();
        FragmentActivity activity = getActivity();
        // An explicit choiceEnabled wins once choiceEnabledSet is true; otherwise a
        // TwoPaneActivity host decides through its multiSelect flag, and any other host keeps the
        // default single-tap mode.
        boolean multiple = choiceEnabledSet ? choiceEnabled : activity instanceof TwoPaneActivity && ((TwoPaneActivity) activity).multiSelect;
        if (multiple)
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Long-pressing a row then reaches onCreateContextMenu below.
        registerForContextMenu(listView);
        // E.g. emptyTextRes 0 and emptyMessageResId set: that message is shown; all three 0 keeps
        // the default empty text.
        int emptyRes = emptyTextRes != 0 ? emptyTextRes : emptyMessageResId != 0 ? emptyMessageResId : infoTextRes;
        if (emptyRes != 0)
            setEmptyText(getString(emptyRes));
        setHasOptionsMenu(hasOptionsMenu || optionsEnabled || optionsMenuEnabled);
        // Only fragments added in code start here; layout fragments start in onActivityCreated, so
        // startList runs once per created view.
        if (!isInLayout())
            startList();
    }

    /** A fragment from the layout waits for the activity's onCreate, which sets its arguments. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isInLayout())
            startList();
    }

    private void startList() {
        setupList();
        initialized = true;
        // initLoader reuses a loader that already has this id, so a recreated view gets the last
        // cursor instead of a new query.
        if (loadOnCreate)
            initLoader(getLoaderArgs());
    }

    @Override
    public void onDestroyView() {
        // Cleared so isReady turns false and setHeader builds a fresh header for the next view.
        listView = null;
        headerView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    public boolean isReady() {
        return listView != null && isAdded();
    }

    public boolean isViewReady() {
        return isReady();
    }

    /** MainActivity's pages: a pending reload, and back to the first row. */
    public void loadData() {
        // Rebuilds the arguments from the current fields and restarts without forceLoad.
        restartLoader(false, getLoaderArgs());
    }

    public void resetPosition() {
        if (listView != null)
            listView.setSelection(0);
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    private boolean isDetailList() {
        // True when this fragment is not the list pane, the host is a TwoPaneActivity and this
        // view is a direct child of that activity's view pager.
        return !listPane && getActivity() instanceof TwoPaneActivity && getView() != null
                && getView().getParent() == ((TwoPaneActivity) getActivity()).getViewPager();
    }

    private OnSelectionListener getListener() {
        return getActivity() instanceof OnSelectionListener ? (OnSelectionListener) getActivity() : null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows carry null data (see addHeaderView), so they fail the Cursor check and are
        // ignored, as are taps when the activity does not listen.
        Object item = l.getItemAtPosition(position);
        OnSelectionListener listener = getListener();
        if (!(item instanceof Cursor) || listener == null)
            return;
        // Recorded before the callback so the listener can read it.
        selectedRowId = id;
        if (isDetailList())
            listener.onItemSelected((Cursor) item, v, position, false);
        else
            listener.onItemClick((Cursor) item, v, position, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        OnSelectionListener listener = getListener();
        // Without a listening activity the default fragment handling applies.
        if (listener == null)
            super.onCreateContextMenu(menu, v, menuInfo);
        else if (isDetailList())
            listener.onCreateDetailContextMenu(menu, v, menuInfo);
        else
            listener.onCreateItemContextMenu(menu, v, menuInfo);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Any other adapter clears the reference, so loader results are then not put into the list
        // by this class.
        cursorAdapter = adapter instanceof CursorAdapter ? (CursorAdapter) adapter : null;
        super.setListAdapter(adapter);
    }

    public void setAdapter(CursorAdapter adapter) {
        setListAdapter(adapter);
    }

    public void setCursorAdapter(SimpleCursorAdapter adapter) {
        setListAdapter(adapter);
    }

    public void addHeaderView(View view) {
        // Null data and not selectable: header rows yield no cursor and take no clicks.
        getListView().addHeaderView(view, null, false);
    }

    public int getHeaderCount() {
        return listView == null ? 0 : listView.getHeaderViewsCount();
    }

    /** The header row with the list title is shown only outside the two-pane layout. */
    public boolean showsHeader() {
        return !inTwoPane;
    }

    public void setHeader(boolean visible, String title) {
        // Built once per view and added as a list header; later calls change only text and
        // visibility. Padding is 8dp vertically and 16dp horizontally, e.g. 16 by 32 px at density
        // 2.
        if (headerView == null) {
            headerView = new TextView(context);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            headerView.setPadding(padding * 2, padding, padding * 2, padding);
            addHeaderView(headerView);
        }
        headerView.setText(title);
        // GONE hides the text, but the header stays in the list and still counts in
        // getHeaderCount.
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public Bundle getBundle(int position) {
        Object item = listView == null ? null : listView.getItemAtPosition(position);
        // Header rows, which carry null data, and negative positions such as INVALID_POSITION give
        // null instead of a bundle.
        return item instanceof Cursor ? AppHelper.cursorToBundle((Cursor) item) : null;
    }

    public int getPositionForView(View view) {
        return listView == null ? ListView.INVALID_POSITION : listView.getPositionForView(view);
    }

    private static boolean hasText(String text) {
        return text != null && text.length() > 0;
    }

    /** The loader arguments: the common fields under their keys, then what saveState adds. */
    public Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        // searchText wins over searchQuery, and filter falls back to that search: with filter
        // empty and searchQuery "ab", both Filter and SearchText get "ab".
        String search = hasText(searchText) ? searchText : searchQuery;
        args.putString(KEY_FILTER, hasText(filter) ? filter : search);
        args.putString(KEY_SEARCH, search);
        args.putString(SELECTION_KEY, selectionFilter);
        args.putString(KEY_ORDER_BY, orderBy);
        args.putString(SORT_KEY, sortKey);
        args.putString(KEY_FILTER_IDS, filterIds);
        args.putString(ARG_GROUP_NAME, groupName);
        args.putString(KEY_GROUP_KEY, groupKey);
        args.putString(KEY_STATE, state);
        // The FilterKey entry holds null unless filterEnabled is set.
        args.putString(argumentKey, filterEnabled ? filterKey : null);
        args.putLong(SELECTED_ID_KEY, selectedId);
        args.putLong(KEY_GROUP_ID, groupId);
        args.putLong(KEY_SUBGROUP_ID, subgroupId);
        args.putLong(KEY_CONGREGATION, congregationId);
        args.putLong(KEY_PERIOD_TYPE, periodType);
        args.putLong(KEY_TARGET_ID, targetId);
        // Runs the full save path, the fragment's own state and then saveState, into the
        // arguments, so subclass state goes with them and can overwrite the entries above.
        onSaveInstanceState(args);
        return args;
    }

    public Bundle loaderArgs() {
        return getLoaderArgs();
    }

    public Bundle buildQueryArgs() {
        return getLoaderArgs();
    }

    public Bundle getListData() {
        return getLoaderArgs();
    }

    public int getLoaderId() {
        return loaderId;
    }

    public void setLoaderId(int id) {
        loaderId = id;
    }

    public void initLoader(Bundle args) {
        // If a loader with this id already exists it is kept, with its original arguments; args
        // are used only to create a new one.
        LoaderManager.getInstance(this).initLoader(loaderId, args, this);
    }

    public void initLoader(int id) {
        loaderId = id;
        initLoader(getLoaderArgs());
    }

    public void bindListData(Bundle args) {
        initLoader(args);
    }

    /** Restarts the loader with new arguments; loadNow forces the load at once. */
    public void restartLoader(boolean loadNow, Bundle args) {
        // Replaces any loader under this id with one built from args; forceLoad starts its load
        // immediately.
        Loader<Cursor> loader = LoaderManager.getInstance(this).restartLoader(loaderId, args, this);
        if (loadNow)
            loader.forceLoad();
    }

    /** clear empties the list until the new rows arrive. */
    public void restartLoader(boolean loadNow, boolean clear, Bundle args) {
        // Clearing first shows the empty state while loading, instead of stale rows.
        if (clear && cursorAdapter != null)
            cursorAdapter.swapCursor(null);
        restartLoader(loadNow, args);
    }

    public void restartLoader(boolean loadNow, int id) {
        loaderId = id;
        restartLoader(loadNow, getLoaderArgs());
    }

    public void startLoader(boolean loadNow, int id) {
        restartLoader(loadNow, id);
    }

    public void loadCursor(boolean loadNow, Bundle args) {
        restartLoader(loadNow, args);
    }

    public void startLoad(boolean loadNow, Bundle args) {
        restartLoader(loadNow, args);
    }

    public void setListShown(boolean loadNow, Bundle args) {
        restartLoader(loadNow, args);
    }

    public void updateListState(boolean loadNow, boolean clear, Bundle args) {
        restartLoader(loadNow, clear, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Without a remembered CursorAdapter the data is dropped; swapCursor leaves the old cursor
        // for the loader to close.
        if (cursorAdapter != null)
            cursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is detached before the loader closes it, so the list never reads a closed
        // cursor.
        if (cursorAdapter != null)
            cursorAdapter.swapCursor(null);
    }

    public String getCheckedIds() {
        return listView == null ? "" : AppHelper.getSelectedItemText(listView);
    }

    public int getCheckedCount() {
        return listView == null ? 0 : AppHelper.getCheckedItemCount(listView);
    }

    public void selectAll() {
        setAllChecked(true);
    }

    public void unselectAll() {
        setAllChecked(false);
    }

    private void setAllChecked(boolean checked) {
        if (listView != null)
            for (int i = listView.getHeaderViewsCount(); i < listView.getCount() - listView.getFooterViewsCount(); i++)
                listView.setItemChecked(i, checked);
    }

    /** The row data of the list row that holds the given view (e.g. a clicked header). */
    public Bundle getItemData(View view) {
        return getBundle(getPositionForView(view));
    }

    public void setSelectedId(long id) {
        // Only selectedRowId changes; selectedId, which the loader arguments carry, stays as it
        // was.
        selectedRowId = id;
    }

    /** Marks the list as shown beside a detail pane (then it shows no header row). */
    public void setDisplayed(boolean twoPane) {
        inTwoPane = twoPane;
    }
}
