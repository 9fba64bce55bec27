/*
 * Shows one meeting location's details in a single-tab pager; a nested controller owns the menu
 * items, the floating action button, the detail fragment and the result returned to the caller.
 * The activity hands its lifecycle callbacks to the controller: menu creation and clicks, activity
 * results, permission results and state saving. The controller takes the record id and name from
 * saved state or launch extras and opens the add or edit screen through the detail fragment under
 * request code 1500. When that screen returns RESULT_OK, the controller reloads its state from the
 * returned extras and posts RESULT_OK with the id and name. Share, export and send clicks are
 * stored in lastMenuId so they can be replayed after a permission result.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.security.SecureBaseActivity;
import com.service.common.widgets.MyToolbar;
import app.resources.TwoPaneActivity.ItemSelectListener;
import app.export.ExportHelper.ExportCallback;
import app.database.BaseTabPagerAdapter;

public class LocationDetailActivity extends SecureBaseActivity
{
    /**
     * Created in onCreate; every forwarded callback below depends on it.
     */
    private LocationDetailPagerController controller;

    public static class LocationDetailPagerController extends BaseTabPagerAdapter
    {

        /**
         * Set by createFragment or onFragmentRestored for position 0 and null until then, which is
         * why the add, edit and forward methods check it first.
         */
        private MeetingLocationDetailFragment detailFragment=null;
        /**
         * -1 means no pending action; otherwise it holds the id of the last share, export or send
         * click. It is saved under "lastIdMenu" so performPendingAction can replay it after a
         * permission result or recreation.
         */
        private int lastMenuId=-1;
        private long recordId;
        private ActionBar actionBar=null;
        private MyToolbar toolbar=null;
        private MenuItem addItem=null, deleteItem=null, shareItem=null, exportItem=null, sendItem=null;
        private String name;
        /**
         * Set when a returned result carries ActionBarRefresh; from then on every sendResult
         * passes the flag on so the caller refreshes as well.
         */
        private boolean actionBarRefresh;
        /**
         * Set to true only by the toolbar click listener installed in attachToolbar.
         */
        public boolean fromToolbar=false;
        /**
         * Receives recordId from finishWithResult, in addition to the activity result.
         */
        private ItemSelectListener resultListener;
        private FloatingActionButton fab;
        /**
         * Starts at 0, which is Activity.RESULT_CANCELED, and becomes RESULT_OK in
         * finishWithResult; it decides whether sendResult adds the id and name.
         */
        private int resultCode=0;

        /**
         * onCreate has already set up the layout by now, so setupFab can find the fab view.
         */
        public LocationDetailPagerController(AppCompatActivity activity, ViewPager pager, Bundle argsBundle)
        {
            super(activity, pager);
            readArguments(argsBundle);
            setupFab();
        }

        /**
         * In add mode, delete and add are hidden and the fab shows a plus icon; otherwise they are
         * shown and the fab shows a pencil. The code here only calls it with false.
         */
        private void updateAddMode(boolean isAddMode){
            deleteItem.setVisible(!isAddMode);
            addItem.setVisible(!isAddMode);
            fab.setIcon((isAddMode ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp));
        }

        private boolean deleteRecord(){
            MeetingScheduleQueries db=new MeetingScheduleQueries(activity,false);
            try
            {
                db.useFixedRequestCode();
                return db.isLocationUsed(recordId);
            }
            finally
            {
                db.close();
            }
        }

        /**
         * The dialog's click runs deleteRecord. On true, it reports the id to the listener and the
         * caller, then closes the screen when it is running standalone.
         */
        private void confirmDelete(){
            AppHelper.showRequiredDialog(activity, getName(), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (deleteRecord()){
                        finishWithResult();
                        finishActivity();
                    }
                }
            });
        }

        /**
         * The fab opens the edit screen only while tab 0 is current; on other positions a click
         * does nothing.
         */
        private void setupFab(){
            fab=(FloatingActionButton) activity.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (getCurrentPosition()==0){
                        startEditActivity();
                    }
                }
            });
        }

        /**
         * Hands the share, export or send request to the fragment of the current page; only
         * position 0 is handled.
         */
        private void performMenuAction(ExportCallback exportCallback, int menuId){
            int currentPos=getCurrentPosition();
            switch(currentPos){
                case 0:
                    detailFragment.shareDetails(exportCallback, menuId, getName());
                    break;
            }
        }

        private String getName(){
            return name;
        }

        /**
         * Does nothing until setupMenu has looked up the items, because addItem is still null
         * before that. It runs from setupMenu and on every page change.
         */
        private void updateMenuState(int position){
            if (addItem!=null){
                switch(position){
                    case 0:
                        updateAddMode(false);
                        break;

                }
                exportItem.setVisible(false);
                sendItem.setVisible(true);
                exportItem.setVisible(false);
            }
        }

        /**
         * Each call replaces the previously set result with the current resultCode and extras.
         * Example: after a refresh flag arrives while resultCode is still 0, the caller gets
         * RESULT_CANCELED with only ActionBarRefresh=true.
         */
        private void sendResult(){
            Intent intent=new Intent();
            if (actionBarRefresh){
                intent.putExtra("ActionBarRefresh", actionBarRefresh);
            }
            if (resultCode==Activity.RESULT_OK){
                intent.putExtra(BaseColumns._ID, recordId);
                intent.putExtra("Name", name);
            }
            activity.setResult(resultCode, intent);
        }

        @Override
        public void destroy(){
            super.destroy();
        }

        @Override
        public void selectPage(int position){
            // The listener is installed after the page is selected, so later swipes keep the menu
            // state in step with the page.
            super.selectPage(position);
            setPageChangeListener(new BaseTabPagerAdapter.PageChangeListener(){

                @Override
                public void onPageChanged(int lastPagePosition, int newPosition, boolean swipeActive, boolean isPrimaryPageChange)
                {
                    updateMenuState(newPosition);
                }
            });
        }

        /**
         * Position 0 gets the detail fragment with the pager's arguments, and the reference is
         * kept for later calls; any other position gets a blank fragment.
         */
        @Override
        public Fragment createFragment(int position)
        {
            switch(position){
                case 0:
                    detailFragment=new MeetingLocationDetailFragment();
                    detailFragment.setArguments(arguments);
                    return detailFragment;
                default:
                    return new Fragment();
            }

        }

        /**
         * Re-links detailFragment when the pager restores fragments after recreation; without this
         * the reference would stay null and add, edit and forwarding would silently do nothing.
         */
        @Override
        public void onFragmentRestored(Fragment fragment, int position){
            switch(position){
                case 0:
                    detailFragment=(MeetingLocationDetailFragment) fragment;
                    break;
            }

        }

        @SuppressLint("Range")
        public void bindCursor(Cursor cursor, boolean populateDetails){

        }

        /**
         * Request code 1500 is the one handleActivityResult reacts to.
         */
        public void startAddActivity(){
            if (detailFragment!=null){
                detailFragment.addItem(1500);
            }
        }

        public void startEditActivity(){
            if (detailFragment!=null){
                detailFragment.editItem(1500);
            }
        }

        public void setActionBar(ActionBar bar){
            actionBar=bar;
        }

        /**
         * Toolbar clicks go through the same handleMenuItemClick as options-menu clicks and are
         * marked with fromToolbar.
         */
        public void attachToolbar(MyToolbar toolbar, ItemSelectListener resultListener){
            this.toolbar=toolbar;
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    fromToolbar=true;
                    return handleMenuItemClick(item);
                }
            });
            this.resultListener=resultListener;
        }

        /**
         * Replays the stored click; -1 or any other id matches no case and does nothing.
         */
        public void performPendingAction(){
            int lastIdMenu=lastMenuId;
            switch (lastIdMenu)
            {
                case R.id.com_menu_share:
                    performMenuAction(ExportCallback.Share, lastIdMenu);
                    break;

                case R.id.com_menu_export:
                    performMenuAction(ExportCallback.Export, lastIdMenu);
                    break;

                case R.id.com_menu_send:
                    performMenuAction(ExportCallback.Send, lastIdMenu);
                    break;
            }
        }

        /**
         * Finds the items in the inflated menu, applies the state for the current page, then
         * titles add and delete with the location title.
         */
        public boolean setupMenu(Menu menu){
            addItem  = menu.findItem(R.id.com_menu_add);
            deleteItem  = menu.findItem(R.id.com_menu_delete);
            shareItem  = menu.findItem(R.id.com_menu_share);
            exportItem  = menu.findItem(R.id.com_menu_export);
            sendItem =  menu.findItem(R.id.com_menu_send);
            refreshMenuState();

            addItem.setTitle(activity.getResources().getString(R.string.com_record_add, activity.getString(R.string.full_title_location)));
            deleteItem.setTitle(activity.getResources().getString(R.string.com_record_delete, activity.getString(R.string.full_title_location)));
            return true;
        }

        /**
         * Passes the item id in the bundle on to the detail fragment, if it exists yet.
         */
        public void forwardStateToFragment(Bundle bundle){
            if (detailFragment!=null){
                detailFragment.readItemId(bundle);
            }
        }

        public void forwardExtrasToFragment(Bundle bundle){
            if (detailFragment!=null){
                detailFragment.readItemId(bundle);
            }
        }

        /**
         * The keys match restoreState. "ResultOk" holds the result code itself, not a boolean.
         */
        protected void saveState(Bundle bundle){
            bundle.putInt("ResultOk", resultCode);
            bundle.putBoolean("ActionBarRefresh", actionBarRefresh);
            bundle.putInt("lastIdMenu", lastMenuId);
            bundle.putLong(BaseColumns._ID, recordId);
            bundle.putString("Name", name);
        }

        /**
         * Fed by saved state, launch extras and the edit screen's result extras. Missing keys read
         * as id 0, name null and lastMenuId 0, and the result code defaults to RESULT_CANCELED.
         */
        protected void restoreState(Bundle bundle){
            recordId=bundle.getLong(BaseColumns._ID);
            name=bundle.getString("Name");
            lastMenuId=bundle.getInt("lastIdMenu");
            actionBarRefresh=bundle.getBoolean("ActionBarRefresh", false);
            resultCode=bundle.getInt("ResultOk", Activity.RESULT_CANCELED);
            // A restored RESULT_OK is re-sent so a recreated activity still returns it to the
            // caller.
            if (resultCode==Activity.RESULT_OK){
                sendResult();
            }
            // The action bar is set before restoreState in onCreate, so the title shows the name;
            // the toolbar subtitle is set only once a toolbar is attached.
            if (actionBar!=null){
                actionBar.setTitle(name);
            }
            if (toolbar!=null){
                toolbar.setSubtitle(name);
            }
        }

        public void setupTabs(){
            addTab(R.string.title_tab_location, 0);
        }

        /**
         * The refresh flag is honored for any request code. For 1500 with RESULT_OK, the edit
         * screen returns "_id" and "Name", so restoreState updates the id and the title; without
         * extras the data is reloaded. 1500 returns true whatever the result code.
         */
        protected boolean handleActivityResult(int requestCode, int resultCode, Intent data){
            Bundle bundle=null;
            if (data!=null){
                bundle=data.getExtras();
                if (bundle!=null){
                    if (bundle.getBoolean("ActionBarRefresh", false)){
                        actionBarRefresh=true;
                        sendResult();
                    }
                }
            }
            switch (requestCode){
                case 1500:
                    if (resultCode== Activity.RESULT_OK) {
                        if (bundle!=null){
                            restoreState(bundle);
                            forwardExtrasToFragment(bundle);
                        }
                        else{
                            reloadData();
                        }
                        finishWithResult();
                    }
                    return true;

                default:
                    return false;

          }

        }

        public boolean handleToolbarItem(MenuItem item){
            return false;
        }

        public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        }

        /**
         * Share, export and send are stored before running, so handlePermissionResult can run them
         * again.
         */
        public boolean handleMenuItemClick(MenuItem item){
            switch (item.getItemId())
            {
                case R.id.com_menu_delete:
                    confirmDelete();
                    return true;
                case R.id.com_menu_add:
                    startAddActivity();
                    return true;
                case R.id.com_menu_share:
                case R.id.com_menu_export:
                case R.id.com_menu_send:
                    lastMenuId=item.getItemId();
                    performPendingAction();
                    return true;
            }
            return false;
        }

        /**
         * Request code 8501 replays the pending action only when granted, 8502 replays it either
         * way, and any other code does nothing.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
        {
            boolean granted=AppHelper.checkPermissionResult(activity, requestCode, grantResults);

            boolean doPendingAction=false;
            if (requestCode==8501)
            {
                if (granted)
                {
                    doPendingAction=true;
                }
            }
            else if (requestCode==8502)
            {
                doPendingAction=true;
            }

            if (doPendingAction)
            {
                performPendingAction();
            }
        }

        protected void refreshMenuState(){
            updateMenuState(getCurrentPosition());
        }

        /**
         * The listener is notified first, then RESULT_OK is recorded and sent.
         */
        protected void finishWithResult(){
            if (resultListener!=null) resultListener.onItemSelected(recordId);
            resultCode=Activity.RESULT_OK;
            sendResult();
        }

        /** Closes the detail screen; in the list's two-pane layout the list stays open. */
        private void finishActivity(){
            if (activity instanceof LocationDetailActivity) activity.finish();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The controller's handled/unhandled return value is not used here.
        controller.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The container pager and the fab looked up below are expected in the layout passed here.
        AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.title_activity_location_detail, true);
        Bundle extras = getIntent().getExtras();
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.container);

        controller = new LocationDetailPagerController(LocationDetailActivity.this, pager, extras);
        controller.setupTabs();
        // Must come before restoreState so that the name reaches the action bar title.
        controller.setActionBar(actionBar);
        // Saved state wins over the launch extras, so values updated by an earlier edit survive
        // recreation.
        if (savedInstanceState != null)
        {
            controller.restoreState(savedInstanceState);
        }
        else
        {
            controller.restoreState(extras);
        }

        controller.selectPage(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.location_detail, menu);
        controller.setupMenu(menu);
        return true;
    }

    @Override
    public void onDestroy(){
        controller.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the screen; other items go to the controller.
        if (super.onOptionsItemSelected(item)) return true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;
        }
        if (controller.handleMenuItemClick(item)){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        controller.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Adds the controller's result, pending action, id and name to the saved state.
        controller.saveState(outState);
    }
}
