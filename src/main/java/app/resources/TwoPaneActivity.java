/*
 * Base activity for a list screen that adds a detail pane with its own toolbar, tab strip, pager
 * and button, but only when the boolean resource allows it and no selection mode is set. onCreate
 * reads selection flags and the theme from the intent extras. setupLayout then picks the layout
 * and binds the detail views, which showDetail, hideDetail, showDetailTitle and showMenu drive.
 * args must be non-null before showDetail or showDetailTitle, since both read its "_id".
 */
package app.resources;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerTitleStrip;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.security.SecureBaseActivity;
import com.service.common.widgets.MyToolbar;
import androidx.core.view.MenuItemCompat;

/**
 * Activity showing a list and, when the two pane layout is used,
 * a detail pane next to it.
 */
public abstract class TwoPaneActivity extends SecureBaseActivity implements BaseListFragment.OnSelectionListener {

    private MyToolbar toolbar = null;
    protected FloatingActionButton actionButton;
    protected boolean selectionMode = false;
    protected boolean multiSelect = false;
    protected MenuItem searchItem = null;
    private FloatingActionButton detailButton;
    /**
     * Tracks the detail pane state even in single pane mode; showDetail and hideDetail act only on
     * a change.
     */
    private int panelVisibility = View.INVISIBLE;
    private PagerTitleStrip tabStrip;
    private ViewPager viewPager;
    private int menuId;
    private boolean twoPane = false;
    /**
     * Id of the item last put in the detail pane, compared by hideDetail with args.
     */
    private long currentId;
    protected Bundle args;

    /**
     * Chooses the layout according to the device screen size
     * regardless of selection mode
     * @return singleCol or doubleCol
     */
    public static int chooseLayout(Context ctx, BaseListFragment f, int singleCol, int doubleCol) {
        return chooseLayoutForWidth(ctx, f, singleCol, doubleCol, 300);
    }

    public static int chooseLayoutForWidth( Context ctx, BaseListFragment f, int singleCol, int doubleCol, int minimumColumnWidth) {
        float zoomFactor = 1;
        // Only a two pane host shrinks the usable width: a detail fragment gets the larger share
        // and the list pane the smaller.
        if( ctx instanceof TwoPaneActivity && ((TwoPaneActivity) ctx).isTwoPane() ) {
            if( f != null && !f.listPane)
                zoomFactor = 0.5714286f;
            else
                zoomFactor = 0.42857143f;
        }
        float screenWidth = AppHelper.getScreenWidthDp(ctx);
        // Example: 800dp in the list pane gives 800 × 0.42857143 ≈ 343 > 300, so doubleCol; 600dp
        // there gives about 257, so singleCol.
        int layout = (screenWidth * zoomFactor > minimumColumnWidth) ? doubleCol : singleCol;
        return layout;
    }

    public static int chooseLayoutForChoiceMode(Context ctx, BaseListFragment f, int singleCol, int doubleCol) {
        // Ignores screen size; no fragment or a detached one gives singleCol.
        return (f != null && !f.isDetached() && f.getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) ?
                doubleCol : singleCol;
    }

    public static int chooseLayoutForSelection(Context ctx, BaseListFragment f, int singleCol, int doubleCol, int multiCol) {
        // Multiple choice mode wins over width; otherwise the 300dp width rule decides.
        if( f != null && f.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE )
            return multiCol;
        else
            return chooseLayout(ctx, f, singleCol, doubleCol);
    }

    protected MyToolbar getToolbar() {
        return this.toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    protected SearchView searchView;

    protected void setupSearch(Menu menu, SearchQueryListener queryTextListener) {
        // Search item
        searchItem = menu.findItem(IdRes.search);
        if( !getResources().getBoolean(BoolRes.showSearch ) )
            MenuItemCompat.setShowAsAction(searchItem, View.GONE);
        // Null when the menu item has no action view, in which case no listener or stored query is
        // applied.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if( searchView != null ){
            // Get the search view and listen for typed queries
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setIconifiedByDefault(false);
            String query = AppHelper.getSearchQuery(this);
            // A stored query reopens the search field with its text, passing false so the query is
            // not submitted again.
            if( query != null ) {
                MenuItemCompat.expandActionView(searchItem);
                searchView.setQuery(query,false);
            }
        }
    }

    /**
     * Both callbacks forward the text to onQuery. onQueryTextChange returns false; onQueryTextSubmit also clears the search view
     * focus and returns true.
     */
    public abstract class SearchQueryListener implements SearchView.OnQueryTextListener {
        protected SearchQueryListener() {
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            onQuery(newText);
            return false;
        }

        public abstract void onQuery(String newText);

        @Override
        public boolean onQueryTextSubmit(String newText) {
            onQuery(newText);
            // searchView is the enclosing activity's field, set by setupSearch before this
            // listener is attached.
            searchView.clearFocus();
            return true;
        }
    }

    protected void updateMenuItemVisibility(MenuItem menuItem) {
        if( !getResources().getBoolean(BoolRes.showMenuItem))
            MenuItemCompat.setShowAsAction(menuItem, View.VISIBLE);
    }

    public void hideDetail(){
        // hide the details if the item shown is the current one
        if( panelVisibility == View.VISIBLE && !(args != null && currentId != args.getLong("_id")) ) {
            setPanelVisibility(View.INVISIBLE);
            if ( toolbar != null ) {
                toolbar.setDisplayShowTitleEnabled(false);
                // Group 0 of the detail toolbar menu is hidden with the title and shown again by
                // showDetail.
                toolbar.getMenu().setGroupVisible( 0, false );
            }
            if( detailButton != null )
                detailButton.setVisibility(View.GONE);
        }
    }

    /**
     * shows the detail pane in two pane mode
     * @return true if the detail pane was made visible, otherwise false
     */
    protected boolean showDetail(){
        // Recorded before the visibility check, so hideDetail compares against the latest item
        // even when the pane is already open.
        currentId = args.getLong("_id");
        // show the details if the pane is hidden
        if( panelVisibility != View.VISIBLE ){
            setPanelVisibility(View.VISIBLE);
            if ( toolbar != null ) {
                toolbar.getMenu().setGroupVisible( 0, true );
                toolbar.setDisplayShowTitleEnabled(true);
            }
            if( detailButton != null )
                detailButton.setVisibility(View.VISIBLE);
            return true;
        } else
            return false;
    }

    public interface ItemSelectListener {
        public void onItemSelected(long id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = this.getIntent().getExtras();
        if( extras != null ){
            multiSelect = extras.getBoolean("ForMultiSelection",multiSelect);
            // Multi selection implies selection mode even if ForSelection is absent.
            selectionMode = multiSelect || extras.getBoolean("ForSelection", selectionMode);
            // An explicit theme extra wins; otherwise selection mode gets ThemeRes.end. Both run
            // before super.onCreate so the theme applies to views created afterwards.
            if( extras.containsKey("theme") )
               setTheme(extras.getInt("theme"));
            else if( selectionMode )
                setTheme(ThemeRes.end);
        }
        super.onCreate(savedInstanceState);
    }

    public void setupLayout(int singleLayoutId, int xlayoutId, int titleId, boolean showIcon) {
        // Selection mode skips this, leaving twoPane false as initialised, so the single layout is
        // used.
        if( !selectionMode )
            twoPane = getResources().getBoolean(BoolRes.twoPane);
        AppHelper.setupDialogTitle(this, twoPane ? xlayoutId : singleLayoutId, titleId, showIcon);

        if( twoPane ) {
            // The two pane layout must contain the detail pane and its toolbar; both are
            // dereferenced without a null check.
            View v = findViewById(IdRes.detailPane );
            tabStrip = (PagerTitleStrip) v.findViewById(IdRes.tabStrip);
            viewPager = (ViewPager) v.findViewById(IdRes.viewPager);
            if( tabStrip != null )
                tabStrip.setVisibility(View.INVISIBLE);
            View detailview = findViewById(IdRes.detailView);
            if( detailview != null )
                detailview.setVisibility(View.VISIBLE);
            toolbar = (MyToolbar) v.findViewById(IdRes.detailToolbar);
            toolbar.setContentInsetsRelative(AppHelper.dpToPixels(this, getResources().getDimension(DimenRes.toolbarInset)), 0);
            detailButton = (FloatingActionButton) v.findViewById(IdRes.detailButton);
            if( detailButton != null ) {
                detailButton.setVisibility(View.GONE);
                detailButton.setSize(1);
            }
        }
    }

    private void setPanelVisibility( int visibility ){
        // Only the tab strip and pager follow this; callers handle the toolbar and button.
        panelVisibility = visibility;
        if( tabStrip != null )
            tabStrip.setVisibility(panelVisibility);
        if( viewPager != null )
            viewPager.setVisibility(panelVisibility);
    }

    protected void showDetailTitle(int titleId) {
        // Marks the pane visible without setPanelVisibility, so the tab strip and pager keep their
        // current visibility.
        currentId = args.getLong("_id");
        toolbar.setTitle(titleId);
        if( detailButton != null )
            detailButton.setVisibility(View.VISIBLE);
        panelVisibility = View.VISIBLE;

        if( detailButton != null )
        detailButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    public void showFragment(BaseListFragment f) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adds into the pager container; commit is asynchronous, so the fragment is not yet
        // attached on return.
        ft.add(IdRes.viewPager, f);
        ft.commit();
    }

    protected void setupFab() {
        actionButton = (FloatingActionButton) findViewById(IdRes.actionButton);
        if( twoPane )
            actionButton.setSize(1);
    }

    public BaseListFragment findListFragment() {
        BaseListFragment fragment = (BaseListFragment)
                getSupportFragmentManager().findFragmentById(IdRes.listFragment);
        // Assumes the layout holds a BaseListFragment with this id. The flags tell it whether it
        // shares the screen and that it is the list pane, which chooseLayoutForWidth reads.
        fragment.inTwoPane = twoPane;
        fragment.listPane = true;
        return fragment;
    }

    public Menu showMenu(int menuId) {
        this.menuId = menuId;
        if( tabStrip != null )
            tabStrip.setVisibility(View.VISIBLE);
        if( this.toolbar != null ) {
            // Inflates into the detail toolbar; without that toolbar, as in single pane mode, it
            // returns null.
            toolbar.inflateMenu(menuId);
            return toolbar.getMenu();
        } else
            return null;
    }

    public boolean isDetailVisible() {
        return panelVisibility == View.VISIBLE;
    }
}
