/*
 * Shows one public talk as a three-page swiping screen: a detail page, a list of speakers and a
 * list of the talk's assignments. Each page has its own options menu, context menus and
 * floating-button action. The activity has no logic of its own and forwards each lifecycle, menu,
 * click, permission and result callback to a nested controller that extends the tab pager adapter.
 * The controller holds the talk's id, number and title, the sort choices for each list (kept in
 * the "publictalk" preferences), and the bundle of the row last clicked or long-pressed, which
 * later menu actions read. Child screens are started with request codes 1500, 1510 and 1530; their
 * results decide which lists reload and whether a RESULT_OK intent with the talk's id, number and
 * title is set for the caller.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.security.SecureBaseActivity;
import com.service.common.widgets.MyToolbar;
import com.service.meetingschedule.preferences.GeneralPreference;

import app.database.BaseTabPagerAdapter;
import app.database.DbAdapter;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Receives list clicks and context-menu requests from the list fragments through ListItemListener
 * and hands them, like every other callback here, to the controller built in onCreate.
 */
public class PublicTalkDetailActivity extends SecureBaseActivity implements BaseListFragment.ListItemListener {
    private PublicTalkDetailController controller;

    @Override
    public void onItemClick(Cursor cursor, View view, int position, boolean isLongClick) {
        // The long-click flag is passed on, but selectFromCursor does not read it, so a short and
        // a long click open the same screen.
        controller.selectFromCursor(cursor, isLongClick);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The controller stores the row's bundle in selectedBundle here; onContextItemSelected
        // later acts on that stored bundle rather than on the MenuItem's own info.
        controller.populateContextMenu(menu, view, menuInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes 1500, 1510 and 1530 update lists or the activity result; any
        // other code makes the controller return false and changes nothing.
        controller.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The controller consumes context item ids 10, 11, 14 and 21; any other id goes to the
        // default handling.
        if (controller.handleContextItem(item)) return true;
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_viewpager_fab, 2131755739, true);
        Bundle extras = getIntent().getExtras();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The controller constructor reads the saved sort choices from preferences and builds both
        // ORDER BY strings before any tab exists, so fragments created for the tabs receive the
        // persisted order.
        controller = new PublicTalkDetailController(this, findViewById(R.id.container), extras);
        controller.addTabs();
        // The action bar must be set before restoreState, because restoreState writes the subtitle
        // only to an action bar or toolbar it already holds.
        controller.setActionBar(actionBar);
        // After recreation the saved bundle wins; on first launch the intent extras supply _id,
        // Number and Title under the same keys that saveState writes, and any missing key falls
        // back to 0 or null.
        if (savedInstanceState != null) {
            controller.restoreState(savedInstanceState);
        } else {
            controller.restoreState(extras);
        }
        // Installs the page listener that switches menu items and the floating button per page,
        // starting on the detail page.
        controller.setupPageListener(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publictalk_detail, menu);
        // The sort submenus arrive empty from the menu resource; setupMenu adds their items at
        // runtime and keeps the references that the page listener toggles.
        controller.setupMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance; only if it declines is Up handled as finish and
        // the rest routed to the controller.
        if (super.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return controller.handleMenuItem(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 8501 and 8502 rerun the export, send or share chosen last; see
        // handlePermissionResult.
        controller.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the result code, refresh flag, last menu id and talk identity so a recreated
        // activity restores the same result intent and subtitle.
        controller.saveState(outState);
    }

    /**
     * Acts both as the pager adapter for the three pages and as the screen's controller. Page 0 is
     * the talk detail fragment, page 1 the speaker list and page 2 the assignment list. The
     * fragment fields stay null until the pager creates or restores them, so every caller checks
     * them. Sort state for pages 1 and 2 is kept apart: the menu id, ascending flag and ORDER BY
     * string each exist twice.
     */
    public static class PublicTalkDetailController extends BaseTabPagerAdapter {
        /**
         * Set once any child returns ActionBarRefresh; from then on it is copied into every result
         * intent and saved across recreation.
         */
        private boolean actionBarRefresh;
        private MenuItem addItemMenu;
        /**
         * ORDER BY text for the assignment list, built in initFab and handed to the page-2
         * fragment when createFragment builds it.
         */
        public String assignmentSortQuery;
        private SpeakerListFragment assignmentsFragment = null;
        private ActionBar actionBar = null;
        private MyToolbar toolbar = null;
        private MenuItem deleteItemMenu;
        private PublicTalkDetailFragment detailFragment = null;
        private MenuItem exportMenu;
        private FloatingActionButton fab;
        /**
         * Set to true when a menu click arrives through the toolbar given to setToolbar; nothing
         * in this class resets it.
         */
        public boolean fromToolbar = false;
        /**
         * Id of the export, send or share item chosen last, kept so a permission result can rerun
         * the same action; -1 until one is chosen.
         */
        private int lastMenuId;
        private int number;
        /**
         * Bundle for the row last clicked or long-pressed on page 1 or 2; the dialogs and screens
         * opened from menus read _id, FullName, Favorite or idStudent from it, and it can be null.
         */
        private Bundle selectedBundle;
        private MenuItem sendMenu;
        private MenuItem shareMenu;
        private MenuItem sortAssignmentMenu;
        /**
         * Menu id of the chosen assignment sort (11, 12, 14 or 15); 15 unless preferences hold
         * another.
         */
        private int sortAssignmentMenuId;
        private MenuItem sortDateAssignments;
        private MenuItem sortDateStudents;
        private MenuItem sortFirstNameAssignments;
        private MenuItem sortFirstNameStudents;
        private MenuItem sortMenu;
        /**
         * Menu id of the chosen speaker sort (2, 3, 4 or 5); 2 unless preferences hold another.
         */
        private int sortMenuId;
        private MenuItem sortNameAssignments;
        private MenuItem sortNameStudents;
        private MenuItem sortOtherAssignments;
        private MenuItem sortOtherStudents;
        public String studentSortQuery;
        private SpeakerListFragment studentsFragment = null;
        private String title;
        /**
         * Boxed direction flag for the speaker list; the constructor gives it a value before
         * initFab unboxes it.
         */
        private Boolean sortAscending;
        /**
         * Direction flag for the assignment list, false until preferences say otherwise; in the
         * menu the chevron icon marks the false state.
         */
        private Boolean sortAscendingAssignment = false;

        /**
         * Becomes Activity.RESULT_OK after any change made through this screen; while it stays 0
         * (RESULT_CANCELED) the result intent carries no talk fields.
         */
        private int resultCode = 0;
        private long itemId;
        /**
         * Optional listener given to setToolbar; finishWithResult passes it the talk id.
         */
        private TwoPaneActivity.ItemSelectListener resultListener;

        /**
         * Sets defaults first, then lets the base adapter take the arguments, and finally reads
         * preferences in initFab, which override the sort defaults. The order matters because
         * initFab builds the ORDER BY strings from whatever values are set by then.
         */
        public PublicTalkDetailController(AppCompatActivity activity, ViewPager pager, Bundle args) {
            super(activity, pager);
            shareMenu = null;
            exportMenu = null;
            sendMenu = null;
            sortAscending = true;
            sortMenuId = 2;
            sortAssignmentMenuId = 15;
            sortMenu = null;
            sortAssignmentMenu = null;
            lastMenuId = -1;

            initArguments(args);
            initFab();
        }

        /**
         * Filter for the file-path branch of showOutlines; it drops directories and applies the
         * same name rule as the tree-URI branch.
         */
        private static FilenameFilter createPdfFilter(final int number) {
            return new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (new File(dir, filename).isFile()) {
                        return isMatchingFile(filename, number);
                    }
                    return false;
                }

            };
        }

        /**
         * Maps a sort menu id to the column name given to the list fragments. Both pages share it:
         * speaker id 2 and assignment id 11 give FullName, 3 and 12 give LastName, and every other
         * id gives null.
         */
        private static String sortColumnFor(int menuItemId) {
            switch (menuItemId) {
                case 2:
                case 11:
                    return "FullName";
                case 3:
                case 12:
                    return "LastName";
                default:
                    return null;
            }
        }

        /**
         * Fills the talk number into a format string; it serves as the delete prompt and as the
         * export info text on page 0.
         */
        private String getNumberMessage() {
            return StringUtils.format(activity.getString(2131755541), String.valueOf(number));
        }

        // Outline documents (.pdf/.docx) named after the talk number, plain or zero-padded to three digits
        private static boolean isMatchingFile(String name, int number) {
            // Example for number 7: "7.pdf", "007.docx" and "outline_007.pdf" match, but "17.pdf"
            // does not, since it neither starts with "7." nor contains "_7.". The name is
            // lowercased first, so ".PDF" also counts.
            final String newName = name.toLowerCase();
            if (newName.endsWith(".pdf") || newName.endsWith(".docx")) {
                final String num1 = String.valueOf(number);
                final String num2 = AppHelper.formatWithZeros(number, 3);
                return (newName.startsWith(num1.concat(".")) || newName.startsWith(num2.concat("."))
                        || newName.contains("_".concat(num1).concat(".")) || newName.contains("_".concat(num2).concat(".")));
            }
            return false;
        }

        /**
         * Routes options-menu and toolbar clicks. Ids 2 to 5 are the speaker sort items and 11,
         * 12, 14 and 15 the assignment sort items that setupMenu adds at runtime. These small ids
         * share values with context-menu ids, but context clicks reach handleContextItem instead.
         * Unknown ids return false so the activity reports the click as unhandled.
         */
        private boolean handleMenuItem(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case 2:
                case 3:
                case 4:
                case 5:
                    applyStudentSort(menuItem);
                    return true;
                case 11:
                case 12:
                case 14:
                case 15:
                    applyAssignmentSort(menuItem);
                    return true;
                case R.id.com_menu_add:
                    addItem();
                    return true;
                case R.id.com_menu_delete:
                    confirmDelete();
                    return true;
                case R.id.com_menu_export:
                case R.id.com_menu_send:
                case R.id.com_menu_share:
                    // Remembered before running so that handlePermissionResult can replay the same
                    // action through performMenuAction.
                    lastMenuId = menuItem.getItemId();
                    performMenuAction();
                    return true;
                case R.id.loc_menu_outline:
                    // Looks up outline files by the talk's number, not by its database id.
                    showOutlines(activity, number);
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Shares one outline file. An image MIME type goes through exportDocument, and every other
         * type goes through exportDocumentWithMime with its own MIME type. The subject and icon
         * are built from the talk number. Any exception, including a failure to resolve the
         * document, is logged and not thrown.
         */
        private static void shareOutline(Activity activity, int number, ExportHelper.DocumentSource documentFile) {
            try {
                final Uri uri = documentFile.getUri(activity);
                final String filename = documentFile.getDisplayName(activity);
                final String ext = documentFile.getMimeType(activity);
                // Compares the document's MIME type with ExportHelper.getMimeType(8); the match
                // sets sendImage, which picks exportDocument below.
                final boolean sendImage = StringUtils.isSameType(ext, ExportHelper.getMimeType(8));
                final String subject = StringUtils.buildTitle(activity, activity.getString(2131755739), String.valueOf(number));
                final Bitmap icon = AlarmReceiver.getIconBitmap(activity, number);
                if (sendImage) {
                    ExportHelper.exportDocument(ExportHelper.ExportCallback.Export, uri, activity, subject, filename, MeetingNavigator.computeSortKeyScaled(0, number), R.drawable.ic_note_text_outline_white_24px,
                            icon, MeetingNavigator.getOutlinesTitle(activity));
                } else {
                    ExportHelper.exportDocumentWithMime(ExportHelper.ExportCallback.Export, uri, activity, subject, filename, "", MeetingNavigator.computeSortKeyScaled(1, number), ext, R.drawable.ic_note_text_outline_white_24px,
                            icon, MeetingNavigator.getOutlinesTitle(activity));
                }
            } catch (Exception e1) {
                ErrorReporter.logError(e1, activity);
            }
        }

        /**
         * Shows and hides menu items and sets the floating button's icon for a page type. It does
         * nothing until setupMenu has stored addItemMenu, because the page listener can fire
         * before the options menu exists. Page 0 gets add/delete, the pencil button and send in
         * place of export. Pages 1 and 2 hide add/delete, show the plus button and export, and
         * each shows only its own sort menu.
         */
        private void updateMenuVisibility(int page) {

            if (addItemMenu != null) {
                boolean activityMode = true;
                boolean showSend = false;

                switch (page) {
                    case 0:
                        showSend = true;
                        activityMode = false;
                        setEditMode(false);
                        sortMenu.setVisible(false);
                        sortAssignmentMenu.setVisible(false);
                        break;
                    case 1:
                        activityMode = true;
                        setEditMode(true);
                        sortMenu.setVisible(true);
                        sortAssignmentMenu.setVisible(false);
                        break;
                    case 2:
                        activityMode = true;
                        setEditMode(true);
                        sortMenu.setVisible(false);
                        sortAssignmentMenu.setVisible(true);
                        break;
                    default:
                        showSend = true;
                        activityMode = false;
                        break;
                }
                exportMenu.setVisible(!showSend);
                sendMenu.setVisible(showSend);
                exportMenu.setVisible(activityMode);
            }
        }

        /**
         * Builds the intent returned to the caller: ActionBarRefresh only when set, and id, number
         * and title only for RESULT_OK. finishWithResult, restoreState and handleActivityResult
         * all call it, and each call replaces the earlier result.
         */
        private void setResultIntent() {
            Intent result = new Intent();
            if (actionBarRefresh) {
                result.putExtra("ActionBarRefresh", actionBarRefresh);
            }
            if (resultCode == Activity.RESULT_OK) {
                result.putExtra("_id", itemId);
                result.putExtra("Number", number);
                result.putExtra("Title", title);
            }
            activity.setResult(resultCode, result);
        }

        private void openEditor() {
            // Starts a new assignment for this talk with request code 1530; a RESULT_OK then
            // reloads page 2.
            MeetingNavigator.startWeekendAssignmentNew(activity, itemId, number, title, 1530);
        }

        /**
         * Makes the given item the only checked assignment sort and puts the up-chevron on it only
         * when the order is descending. applyAssignmentSort reads that check mark and icon on the
         * next tap to decide the new direction.
         */
        private void checkSortAssignment(MenuItem menuItem) {
            sortNameAssignments.setChecked(false);
            sortFirstNameAssignments.setChecked(false);
            sortOtherAssignments.setChecked(false);
            sortDateAssignments.setChecked(false);
            menuItem.setChecked(true);
            sortNameAssignments.setIcon(null);
            sortFirstNameAssignments.setIcon(null);
            sortOtherAssignments.setIcon(null);
            sortDateAssignments.setIcon(null);
            if (!sortAscendingAssignment) {
                menuItem.setIcon(R.drawable.com_ic_chevron_up);
            }
        }

        /**
         * Same scheme as checkSortAssignment, applied to the speaker sort items and keyed on
         * sortAscending.
         */
        private void checkSortStudent(MenuItem menuItem) {
            sortNameStudents.setChecked(false);
            sortFirstNameStudents.setChecked(false);
            sortDateStudents.setChecked(false);
            sortOtherStudents.setChecked(false);
            menuItem.setChecked(true);
            sortNameStudents.setIcon(null);
            sortFirstNameStudents.setIcon(null);
            sortDateStudents.setIcon(null);
            sortOtherStudents.setIcon(null);
            if (!sortAscending) {
                menuItem.setIcon(R.drawable.com_ic_chevron_up);
            }
        }

        /**
         * Opens a query helper, asks isPublicTalkUsed for the talk id, and closes the helper in
         * finally even if the query throws. In confirmDelete, the returned boolean decides whether
         * the result and deletion callbacks run.
         */
        private boolean deleteEntry() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
            try {
                queries.useFixedRequestCode();
                return queries.isPublicTalkUsed(itemId);
            } finally {
                queries.closeHelper();
            }
        }

        /**
         * In edit mode (pages 1 and 2) add and delete are hidden and the button shows a plus;
         * otherwise they show and the button shows a pencil.
         */
        private void setEditMode(boolean isEdit) {
            deleteItemMenu.setVisible(!isEdit);
            addItemMenu.setVisible(!isEdit);
            fab.setIcon(isEdit ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp);
        }

        /**
         * Asks for confirmation with the talk-number message. On confirm, a true result from
         * deleteEntry sets RESULT_OK and calls onItemDeleted; false leaves the screen unchanged.
         */
        private void confirmDelete() {
            AppHelper.showRequiredDialog(activity, getNumberMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (deleteEntry()) {
                        finishWithResult();
                        onItemDeleted();
                    }
                }
            });
        }

        /**
         * Calls disableStudent for the _id in selectedBundle. An exception is logged and turns
         * into false, and the helper is closed in every case.
         */
        private boolean removeRecord() {
            boolean result = false;
            MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
            try {
                queries.useFixedRequestCode();
                result = queries.disableStudent(selectedBundle.getLong("_id"));
            } catch (Exception e) {
                ErrorReporter.logError(e, activity);
            } finally {
                queries.closeHelper();
            }
            return result;
        }

        /**
         * Does nothing without a selected row; otherwise asks with the row's FullName and, if
         * removeRecord reports success, marks the result OK and reloads page 1.
         */
        private void confirmRemove() {
            if (selectedBundle == null) {
                return;
            }
            AppHelper.showOptionalDialog(activity, selectedBundle.getString("FullName"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (removeRecord()) {
                        finishWithResult();
                        refreshStudents();
                    }
                }
            });
        }

        /**
         * Builds the assignment ORDER BY from sortAssignmentMenuId and sortAscendingAssignment. Id
         * 12 orders by last then first name only. Id 14 orders by congregation, then by the custom
         * publictalks_assignments order. Ids 11, 15 and any other id add only the custom order.
         */
        private String buildAssignmentQuery() {
            DbAdapter.OrderBuilder builder = new DbAdapter.OrderBuilder("students", sortAscendingAssignment);
            boolean done = true;
            switch (sortAssignmentMenuId) {
                case 12:
                    done = false;
                    builder.addLastFirstName(false);
                    break;
                case 14:
                    builder.addColumnFor(null, "Congregation");
                default:
                    break;
            }
            if (done) {
                builder.addCustom("publictalks_assignments", "");
            }
            return builder.toString();
        }

        /**
         * Builds the speaker ORDER BY. Id 4 orders by Rating in the direction opposite to
         * sortAscending, then by the default name order. Id 3 uses last-first name only. Id 5 uses
         * congregation, then the default name order. Id 2 and any other id use first-last name
         * only.
         */
        private String buildStudentQuery() {
            DbAdapter.OrderBuilder builder = new DbAdapter.OrderBuilder("students", sortAscending);
            boolean done = true;
            switch (sortMenuId) {
                case 4:
                    builder.addColumnDirection("students", "Rating", !sortAscending);
                    break;
                case 3:
                    done = false;
                    builder.addLastFirstName(false);
                    break;
                case 5:
                    builder.addColumnFor(null, "Congregation");
                    break;
                default:
                    done = false;
                    builder.addFirstLastName(false);
                    break;
            }
            if (done) {
                builder.addNameOrderDefault(activity, false);
            }
            return builder.toString();
        }

        /**
         * Restores both sort choices from the "publictalk" preferences, using the constructor's
         * values as defaults, builds both ORDER BY strings and wires the floating button. The
         * button edits the talk on page 0 and creates an assignment on page 2; on page 1 it does
         * nothing, and the page listener hides it there.
         */
        private void initFab() {
            final SharedPreferences prefs = activity.getSharedPreferences("publictalk", Context.MODE_PRIVATE);
            sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
            sortAssignmentMenuId = prefs.getInt("IdMenuSortAssignment", sortAssignmentMenuId);
            sortAscending = prefs.getBoolean("sortASC", sortAscending);
            sortAscendingAssignment = prefs.getBoolean("sortASCAssignment", sortAscendingAssignment);
            studentSortQuery = buildStudentQuery();
            assignmentSortQuery = buildAssignmentQuery();
            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (getCurrentTab()) {
                        case 0:
                            editItem();
                            break;
                        case 1:
                            break;
                        case 2:
                            openEditor();
                            break;
                    }
                }
            });
        }

        /**
         * Runs export, send or share for the current page. Page 0 shows an info dialog with the
         * number message. Pages 1 and 2 start their list fragment's task with a title that joins
         * the talk number and title. Any other page does nothing.
         */
        private void exportSelected(ExportHelper.ExportCallback callback, int menuId) {
            final String title;
            switch (getCurrentTab()) {
                case 0:
                    detailFragment.showInfoDialog(callback, menuId, getNumberMessage());
                    break;
                case 1:
                    title = StringUtils.joinNumberTitle(String.valueOf(number), this.title);
                    studentsFragment.startTask(callback, menuId, activity.getString(2131755557), title, null);
                    break;
                case 2:
                    title = StringUtils.joinNumberTitle(String.valueOf(number), this.title);
                    assignmentsFragment.startTask(callback, menuId, activity.getString(2131755436), title, null);
                    break;
            }
        }

        /**
         * Opens the student detail screen for the selected row with its _id, FullName and Favorite
         * values and request code 1510, whose RESULT_OK reloads pages 1 and 2. Without a selected
         * row it returns at once.
         */
        private void toggleFavorite() {
            if (selectedBundle == null) {
                return;
            }
            MeetingNavigator.startStudentDetailActivity(activity, selectedBundle.getLong("_id"), selectedBundle.getString("FullName"), selectedBundle.getInt("Favorite"), 1510);
        }

        /**
         * Opens the weekend-assignment detail for the selected bundle with request code 1530; a
         * RESULT_OK reloads page 2.
         */
        private void openNotes() {
            if (selectedBundle == null) {
                return;
            }
            MeetingNavigator.startWeekendAssignmentDetail(activity, selectedBundle, 1530);
        }

        /**
         * Finds outline documents for a talk number in the configured folder and shares them. A
         * folder chosen as a tree URI is listed through DocumentFile; otherwise the plain file
         * path is listed with createPdfFilter, after a storage check. No match shows a message
         * naming the folder, and one match is shared at once. Several matches open a chooser: a
         * tap shares one file, and the positive button shares them all.
         */
        public static void showOutlines(final Activity activity, final int number) {
            ExportHelper.DocumentSource documentFolder = GeneralPreference.GetOutlinesFolder(activity);
            final ArrayList<ExportHelper.DocumentSource> documents = new ArrayList<>();
            if (documentFolder.getTreeUri() != null) {
                final DocumentFile dir = DocumentFile.fromTreeUri(activity, documentFolder.getTreeUri());
                if (dir != null) {
                    for (DocumentFile currentFile : dir.listFiles()) {
                        if (isMatchingFile(currentFile.getName(), number)) {
                            documents.add(new ExportHelper.DocumentSource(currentFile.getUri()));
                        }
                    }
                }
            } else {
                // When storage is unavailable the method ends here with an error, without the
                // no-match message.
                if (ExportHelper.isStorageUnavailable()) {
                    ErrorReporter.showErrorResource(activity, 2131755638);
                    return;
                } else {
                    if (documentFolder.getFile().exists()) {
                        File[] files = documentFolder.getFile().listFiles(createPdfFilter(number));
                        // File.listFiles returns null on an I/O error or when the path is not a
                        // directory, so that case counts as no matches.
                        if (files != null) {
                            for (File file : files) {
                                documents.add(new ExportHelper.DocumentSource(file));
                            }
                        }
                    }
                }
            }
            if (documents.size() == 0) {
                ErrorReporter.showMessage(activity, StringUtils.formatWith(activity.getString(2131755718), documentFolder.getFolderName()));
            } else if (documents.size() == 1) {
                shareOutline(activity, number, documents.get(0));
            } else {
                // Names are resolved once, in list order, so the dialog rows line up by index with
                // documents, which the click handler relies on.
                final CharSequence[] presentationsNames = new CharSequence[documents.size()];
                int index = 0;
                for (ExportHelper.DocumentSource document : documents) {
                    presentationsNames[index++] = document.getDisplayName(activity);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringUtils.buildTitle(activity, activity.getString(2131755739), String.valueOf(number)))
                    .setIcon(AppHelper.getAppIcon(activity))
                    .setItems(presentationsNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareOutline(activity, number, documents.get(which));
                        }
                    })
                    .setPositiveButton(2131755268, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ArrayList<Uri> files = new ArrayList<>();
                                for (ExportHelper.DocumentSource document : documents) {
                                    files.add(document.getUri(activity));
                                }
                                // An exception while resolving any URI aborts the whole share and
                                // is only logged.
                                ExportHelper.shareMultiple(activity, files, 2131755716);
                            } catch (Exception e1) {
                                ErrorReporter.logError(e1, activity);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            }
        }

        /**
         * Decides the new direction from the tapped item's current state. An unchecked item gives
         * ascending. The checked item without an icon (ascending) gives descending, and the
         * checked item with the icon (descending) gives ascending again. The new order is applied
         * to page 2 and saved to preferences. checkSortAssignment runs last, so the icon is read
         * before it changes.
         */
        private void applyAssignmentSort(MenuItem menuItem) {
            sortAscendingAssignment = (menuItem.getIcon() != null || !menuItem.isChecked());
            sortAssignmentMenuId = menuItem.getItemId();
            String sortOrder = buildAssignmentQuery();
            applyAssignmentFilter(sortOrder);
            final SharedPreferences prefs = activity.getSharedPreferences("publictalk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IdMenuSortAssignment", sortAssignmentMenuId);
            editor.putBoolean("sortASCAssignment", sortAscendingAssignment);
            editor.apply();
            checkSortAssignment(menuItem);
        }

        /**
         * Same toggle and persistence as applyAssignmentSort, for page 1 under the IdMenuSort and
         * sortASC keys.
         */
        private void applyStudentSort(MenuItem menuItem) {
            sortAscending = (menuItem.getIcon() != null || !menuItem.isChecked());
            sortMenuId = menuItem.getItemId();
            String sortOrder = buildStudentQuery();
            applyStudentFilter(sortOrder);
            final SharedPreferences prefs = activity.getSharedPreferences("publictalk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IdMenuSort", sortMenuId);
            editor.putBoolean("sortASC", sortAscending);
            editor.apply();
            checkSortStudent(menuItem);
        }

        @Override
        public void release() {
            super.release();
        }

        @Override
        public void setupPageListener(int defaultPage) {
            super.setupPageListener(defaultPage);
            setPageChangeListener(new PageChangeListener() {
                @Override
                public void onPageChanged(int page, int pageType, boolean autoSwipe, boolean updateTitle) {
                    updateMenuVisibility(pageType);
                    fab.setVisibility(pageType == 1 ? View.INVISIBLE: View.VISIBLE);
                }
            });
        }

        /**
         * This tab order fixes the page numbers 0, 1 and 2 that every switch in this class uses.
         */
        public void addTabs() {
            addTab(2131755063, 0);
            addTab(2131755557, 1);
            addTab(2131755436, 2);
        }

        /**
         * A child returning ActionBarRefresh sets the flag and refreshes the result intent first,
         * whatever the request code. For 1500, from the detail fragment's editors, extras reload
         * the talk identity and detail page, otherwise the list is refreshed, and the result
         * becomes OK. For 1510 both lists reload; for 1530 only assignments. Known codes return
         * true even when the child was cancelled.
         */
        protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            Bundle extras = null;
            if (data != null) {
                extras = data.getExtras();
                if (extras != null) {
                    if (extras.getBoolean("ActionBarRefresh", false)) {
                        actionBarRefresh = true;
                        setResultIntent();
                    }
                }
            }
            switch (requestCode) {
                case 1500:
                    if (resultCode == Activity.RESULT_OK) {
                        if (extras != null) {
                            restoreState(extras);
                            restoreDetailState(extras);
                        } else {
                            refreshList();
                        }
                        finishWithResult();
                    }
                    return true;
                case 1510:
                    if (resultCode == Activity.RESULT_OK) {
                        refreshStudents();
                        refreshAssignments();
                    }
                    return true;
                case 1530:
                    if (resultCode == Activity.RESULT_OK) {
                        refreshAssignments();
                    }
                    return true;
            }
            return false;
        }

        public boolean handleContextItem(MenuItem item) {
            switch (item.getItemId()) {
                case 10:
                    // Assignment rows carry the speaker under idStudent, so on page 2 the bundle
                    // is swapped for the speaker's own bundle before a speaker screen opens; on
                    // page 1 it already is one.
                    if (getCurrentTab() == 2) {
                        selectedBundle = MeetingNavigator.getStudentWithGroupBundle(selectedBundle.getLong("idStudent"), activity);
                    }
                    toggleFavorite();
                    return true;
                case 11:
                    if (getCurrentTab() == 2) {
                        selectedBundle = MeetingNavigator.getStudentWithGroupBundle(selectedBundle.getLong("idStudent"), activity);
                    }
                    MeetingNavigator.startSpeakerDetailSave(activity, selectedBundle, 1510);
                    return true;
                // Ids 14 and 21 use selectedBundle as it is; confirmRemove and openNotes return
                // early when it is null.
                case 14:
                    confirmRemove();
                    return true;
                case 21:
                    openNotes();
                    return true;
            }
            return false;
        }

        @Override
        public Fragment createFragment(int position) {
            // Each page's fragment is kept in a field so menus and results can reach it. Pages 1
            // and 2 use the same fragment class and differ in ORDER BY, sort id, sort column and
            // the true flag for the assignment page; both get the talk id. Page 0 receives the
            // adapter's args.
            switch (position) {
                case 0:
                    detailFragment = new PublicTalkDetailFragment();
                    detailFragment.setArguments(args);
                    return detailFragment;
                case 1:
                    studentsFragment = new SpeakerListFragment();
                    studentsFragment.setAssignmentArgs(studentSortQuery, sortMenuId, sortColumnFor(sortMenuId), false, itemId);
                    return studentsFragment;
                case 2:
                    assignmentsFragment = new SpeakerListFragment();
                    assignmentsFragment.setAssignmentArgs(assignmentSortQuery, sortAssignmentMenuId, sortColumnFor(sortAssignmentMenuId), true, itemId);
                    return assignmentsFragment;
                default:
                    return new Fragment();
            }
        }

        /**
         * Page 1 builds its menu through SpeakerListActivity. Page 2 loads the assignment bundle
         * and, when found, adds items 21, 10 and 11 under the row's date as header.
         * handleContextItem later reads the stored bundle, which can be null on page 2. Page 0
         * adds nothing.
         */
        public void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            switch (getCurrentTab()) {
                case 1:
                    selectedBundle = SpeakerListActivity.buildContextMenu(activity, menu, view, menuInfo, false);
                    break;
                case 2:
                    Bundle bundle = MeetingNavigator.loadWeekendAssignmentBundleFromMenu(menuInfo, activity);
                    selectedBundle = bundle;
                    if (bundle != null) {
                        menu.setHeaderTitle(new CommonUtils.DateValue(selectedBundle).getDisplayText(activity));
                        String value = activity.getString(2131755417).toLowerCase();
                        menu.add(Menu.NONE, 21, Menu.NONE, activity.getString(2131755261, value));
                        value = activity.getString(2131755551).toLowerCase();
                        // Items 10 and 11 put the same lowercased label into two different format
                        // strings.
                        menu.add(Menu.NONE, 10, Menu.NONE, activity.getString(2131755261, value));
                        menu.add(Menu.NONE, 11, Menu.NONE, activity.getString(2131755258, value));
                    }
                    break;
            }
        }

        @SuppressLint("Range")
        public void selectFromCursor(Cursor cursor, boolean isLongClick) {
            Bundle newBundle;
            switch (getCurrentTab()) {
                case 1:
                    newBundle = MeetingNavigator.getStudentWithGroupBundle(cursor.getLong(cursor.getColumnIndex("_id")), activity);
                    selectedBundle = newBundle;
                    toggleFavorite();
                    break;
                case 2:
                    newBundle = MeetingNavigator.loadWeekendAssignmentBundle(cursor.getLong(cursor.getColumnIndex("_id")), activity);
                    selectedBundle = newBundle;
                    openNotes();
                    break;
            }
        }

        @Override
        public void onFragmentRestored(Fragment fragment, int position) {
            switch (position) {
                case 0:
                    detailFragment = (PublicTalkDetailFragment) fragment;
                    break;
                case 1:
                    studentsFragment = (SpeakerListFragment) fragment;
                    break;
                case 2:
                    assignmentsFragment = (SpeakerListFragment) fragment;
                    break;
            }
        }

        /**
         * Reruns the last export, send or share after a permission answer: code 8501 only when
         * granted, code 8502 whether granted or not.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            if (AppHelper.checkPermissionResult(activity, requestCode, grantResults)) {
                switch (requestCode) {
                    case 8501:
                    case 8502:
                        performMenuAction();
                        break;
                }
            } else {
                switch (requestCode) {
                    case 8502:
                        performMenuAction();
                        break;
                }
            }
        }

        protected void updateMenu() {
            // Passes the current tab index where the page listener passes a page type.
            updateMenuVisibility(getCurrentTab());
        }

        /**
         * Marks the screen's outcome as changed: the two-pane listener, if any, gets the talk id,
         * and the result intent is rebuilt with RESULT_OK. The activity stays open.
         */
        protected void finishWithResult() {
            if (resultListener != null) {
                resultListener.onItemSelected(itemId);
            }
            resultCode = Activity.RESULT_OK;
            setResultIntent();
        }

        /**
         * Both add and edit hand the work to the detail fragment with request code 1500 and do
         * nothing before page 0's fragment exists; the 1500 result then reloads the talk.
         */
        public void addItem() {
            if (detailFragment != null) {
                detailFragment.saveGroupStatus(1500);
            }
        }

        public void editItem() {
            if (detailFragment != null) {
                detailFragment.saveRowStatus(1500);
            }
        }

        public void setActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /**
         * Used when the screen runs in a toolbar instead of the options menu: clicks go through
         * handleMenuItem with fromToolbar set, and the listener is stored for finishWithResult.
         */
        public void setToolbar(MyToolbar toolbar, TwoPaneActivity.ItemSelectListener resultListener) {
            this.toolbar = toolbar;
            this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    fromToolbar = true;
                    return handleMenuItem(item);
                }
            });
            this.resultListener = resultListener;
        }

        /**
         * Maps lastMenuId to an export callback; when no export, send or share id is remembered (0
         * or -1), nothing runs.
         */
        public void performMenuAction() {
            ExportHelper.ExportCallback callback = null;
            switch (lastMenuId) {
                case R.id.com_menu_export:
                    callback = ExportHelper.ExportCallback.Export;
                    break;
                case R.id.com_menu_send:
                    callback = ExportHelper.ExportCallback.Send;
                    break;
                case R.id.com_menu_share:
                    callback = ExportHelper.ExportCallback.Share;
                    break;
            }
            if (callback != null) {
                exportSelected(callback, lastMenuId);
            }
        }

        /**
         * Looks up the inflated items, adds four checkable items to each sort submenu and restores
         * their check mark and icon from the saved sort id. If that id is not in the submenu, it
         * falls back to name sort for speakers and date sort for assignments. updateMenu must run
         * after the items exist, since updateMenuVisibility touches them.
         */
        public boolean setupMenu(Menu menu) {
            addItemMenu = menu.findItem(R.id.com_menu_add);
            deleteItemMenu = menu.findItem(R.id.com_menu_delete);
            shareMenu = menu.findItem(R.id.com_menu_share);
            exportMenu = menu.findItem(R.id.com_menu_export);
            sendMenu = menu.findItem(R.id.com_menu_send);
            sortMenu = menu.findItem(R.id.menu_sort);
            sortAssignmentMenu = menu.findItem(R.id.menu_sort_assignment);
            SubMenu submenu = sortMenu.getSubMenu();
            sortNameStudents = submenu.add(Menu.NONE, 2, 1, 2131755275);
            sortFirstNameStudents = submenu.add(Menu.NONE, 3, 2, 2131755276);
            sortDateStudents = submenu.add(Menu.NONE, 4, 3, 2131755488);
            sortOtherStudents = submenu.add(Menu.NONE, 5, 4, 2131755611);
            submenu = sortAssignmentMenu.getSubMenu();
            sortNameAssignments = submenu.add(Menu.NONE, 11, 1, 2131755275);
            sortFirstNameAssignments = submenu.add(Menu.NONE, 12, 2, 2131755276);
            sortOtherAssignments = submenu.add(Menu.NONE, 14, 4, 2131755611);
            sortDateAssignments = submenu.add(Menu.NONE, 15, 4, 2131755186);
            sortNameStudents.setCheckable(true);
            sortFirstNameStudents.setCheckable(true);
            sortDateStudents.setCheckable(true);
            sortOtherStudents.setCheckable(true);
            sortNameAssignments.setCheckable(true);
            sortFirstNameAssignments.setCheckable(true);
            sortOtherAssignments.setCheckable(true);
            sortDateAssignments.setCheckable(true);
            MenuItem item = sortMenu.getSubMenu().findItem(sortMenuId);
            if (item == null) {
                item = sortNameStudents;
            }
            checkSortStudent(item);
            item = sortAssignmentMenu.getSubMenu().findItem(sortAssignmentMenuId);
            if (item == null) {
                item = sortDateAssignments;
            }
            checkSortAssignment(item);
            updateMenu();
            Resources res = activity.getResources();
            addItemMenu.setTitle(res.getString(2131755254,
                    activity.getString(2131755739)));
            deleteItemMenu.setTitle(res.getString(2131755256,
                    activity.getString(2131755739)));
            return true;
        }

        /**
         * Gives each existing fragment the out-state bundle; fragments not yet created are
         * skipped.
         */
        public void saveFragmentState(Bundle outState) {
            if (detailFragment != null) {
                detailFragment.readItemId(outState);
            }
            if (studentsFragment != null) {
                studentsFragment.restoreTalkId(outState);
            }
            if (assignmentsFragment != null) {
                assignmentsFragment.restoreTalkId(outState);
            }
        }

        public void refreshAssignments() {
            if (assignmentsFragment != null) {
                assignmentsFragment.reloadList();
            }
        }

        /**
         * Pushes a new ORDER BY and sort column to page 2 when its fragment exists; with no
         * fragment the call has no effect.
         */
        public void applyAssignmentFilter(String query) {
            if (assignmentsFragment != null) {
                assignmentsFragment.updateSelectionDefault(query, sortAssignmentMenuId, sortColumnFor(sortAssignmentMenuId));
            }
        }

        public void restoreDetailState(Bundle savedInstanceState) {
            if (detailFragment != null) {
                detailFragment.readItemId(savedInstanceState);
            }
        }

        public void refreshStudents() {
            if (studentsFragment != null) {
                studentsFragment.reloadList();
            }
        }

        /**
         * Same as applyAssignmentFilter, for page 1 with the speaker sort id and column.
         */
        public void applyStudentFilter(String query) {
            if (studentsFragment != null) {
                studentsFragment.updateSelectionDefault(query, sortMenuId, sortColumnFor(sortMenuId));
            }
        }

        /**
         * These keys match those read by restoreState and supplied by the launching intent.
         */
        protected void saveState(Bundle outState) {
            outState.putInt("ResultOk", resultCode);
            outState.putBoolean("ActionBarRefresh", actionBarRefresh);
            outState.putInt("lastIdMenu", lastMenuId);
            outState.putLong("_id", itemId);
            outState.putInt("Number", number);
            outState.putString("Title", title);
        }

        /**
         * Reads the talk identity and result state from saved state or launch extras and rebuilds
         * the result intent if it was OK. It then shows the number-based subtitle on the action
         * bar and on the toolbar, whichever are set. On first launch lastIdMenu is absent and
         * becomes 0, which matches none of the cases in performMenuAction.
         */
        protected void restoreState(Bundle savedInstanceState) {
            itemId = savedInstanceState.getLong("_id");
            number = savedInstanceState.getInt("Number");
            title = savedInstanceState.getString("Title");
            final String subTitle = StringUtils.format(activity.getString(2131755294), String.valueOf(number));
            lastMenuId = savedInstanceState.getInt("lastIdMenu");
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            resultCode = savedInstanceState.getInt("ResultOk", 0);
            if (resultCode == Activity.RESULT_OK) {
                setResultIntent();
            }
            if (actionBar != null) {
                actionBar.setTitle(subTitle);
            }
            if (toolbar != null) {
                toolbar.setSubtitle(subTitle);
            }
        }
    }
}
