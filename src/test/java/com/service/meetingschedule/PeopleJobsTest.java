/*
 * Robolectric tests of the person list reached from MainActivity, covering adding, editing,
 * excluding and deleting persons, multi-select actions, shares and exports, service groups,
 * absences, availability, assignments and family links. setUp opens the list and keeps it in the
 * field list, which the helpers use to start editors and to take their results. A person is added
 * through openNew, fill and save, and then read back with Jobs.db() queries. Robolectric does not
 * hand activity results back on its own, so save, saved and several tests pass each result to the
 * waiting activity with receiveResult. Share checks wait for the started intent and parse the
 * attached workbook.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import xlsx.Workbook;

@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * The person list opened in setUp; drawerRowsListOnlyTheirPersons replaces it with a fresh
     * instance.
     */
    private StudentListActivity list;

    @Before
    public void setUp() throws Exception {
        Jobs.clearFileProviderRoots();
        // Granted before any activity starts, so permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity main = Jobs.startMain();
        // The click on the view with id 20 must start StudentListActivity, because the next
        // started activity is cast to it.
        main.findViewById(20).performClick();
        list = (StudentListActivity) Jobs.startNext(main);
    }

    private StudentDetailSaveActivity openNew() {
        list.findViewById(R.id.actionButton).performClick();
        return (StudentDetailSaveActivity) Jobs.startNext(list);
    }

    /**
     * A null email also leaves the mobile empty; otherwise the mobile is set to "555", which the
     * SMS test looks for.
     */
    private void fill(Activity save, String first, String last, boolean male, int status, String email) {
        ((EditText) save.findViewById(R.id.txtFirstName)).setText(first);
        ((EditText) save.findViewById(R.id.txtLastName)).setText(last);
        ((SwitchCompat) save.findViewById(R.id.switchGender)).setChecked(male);
        status(save).setSelection(status);
        ((EditText) save.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) save.findViewById(R.id.txtMobile)).setText(email == null ? null : "555");
    }

    /**
     * The spinnerBox id occurs in several blocks of the editor (layoutGroupService also has one),
     * so the search is scoped to layoutGroupInfo.
     */
    private static Spinner status(Activity save) {
        return save.findViewById(R.id.layoutGroupInfo).findViewById(R.id.spinnerBox);
    }

    /** Saves the open editor and hands its result back to the list, as the user's Save does. */
    private void save(Activity save, Class<?> type) {
        // Saving must finish the editor; the check below fails if validation kept it open.
        save.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
        Jobs.idle();
        assertTrue(save.isFinishing());
        // The request intent is rebuilt from the editor class so Robolectric can match it to the
        // list's pending request, and the editor's result code and data are passed on.
        shadowOf(list).receiveResult(new Intent(list, type), shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        Jobs.idle();
    }

    private long addPerson(String first, String last, boolean male, int status, String email) {
        StudentDetailSaveActivity save = openNew();
        fill(save, first, last, male, status, email);
        save(save, StudentDetailSaveActivity.class);
        // Looks the person up by "first last"; the result is 0 when nothing was saved, as
        // femaleWithElderStatusIsRefused checks.
        return Jobs.db().getStudentIdByName(first + " " + last);
    }

    /**
     * Returns the cursor on its first row, or null when the query gives no cursor or no rows,
     * which the delete check uses.
     */
    private static Cursor person(long id) {
        Cursor c = Jobs.db().getStudentWithGroup(id);
        return c != null && c.moveToFirst() ? c : null;
    }

    /**
     * Reads one integer column of the person's row; the person must exist.
     */
    private static int field(long id, String column) {
        Cursor c = person(id);
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * Exact text match that searches only visible views; the search does not enter a hidden group,
     * so its children never count.
     */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * The menu info carries the person id at position 0, which tells the list which person the
     * chosen item acts on; the decor view only fills the required view arguments.
     */
    private void contextItem(long id, int itemId) {
        list.onCreateItemContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(list), list.getWindow().getDecorView(),
                new AdapterView.AdapterContextMenuInfo(list.getWindow().getDecorView(), 0, id));
        list.onContextItemSelected(new RoboMenuItem(itemId));
        Jobs.idle();
    }

    /**
     * Matches by adapter item id, not by position, and clicks with a null view; if no row has the
     * id, nothing is clicked.
     */
    private static void clickDialogItem(long itemId) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == itemId) {
                lv.performItemClick(null, i, itemId);
                break;
            }
        Jobs.idle();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
    }

    /**
     * Opens selection mode as a second StudentListActivity, checks every person, and presses the
     * check button, after which the tests pick an action from the dialog that appears.
     */
    private StudentListActivity multiSelect() {
        shadowOf(list).clickMenuItem(R.id.menu_select);
        StudentListActivity select = (StudentListActivity) Jobs.startNext(list);
        shadowOf(select).clickMenuItem(R.id.com_menu_selectAll);
        Jobs.idle();
        select.findViewById(R.id.fabCheck).performClick();
        Jobs.idle();
        return select;
    }

    /**
     * Polls up to 20 idle rounds because the share may be started after background work, and
     * unwraps a chooser to the intent it carries.
     */
    private static Intent started(Activity a) {
        Intent next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            Jobs.idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        return Intent.ACTION_CHOOSER.equals(next.getAction()) ? (Intent) next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    /**
     * Parses the workbook attached to the share as EXTRA_STREAM.
     */
    private static Workbook shared(Activity a) throws Exception {
        Workbook wb = new Workbook();
        assertTrue(wb.readFromUri(a, (Uri) started(a).getParcelableExtra(Intent.EXTRA_STREAM)));
        return wb;
    }

    /**
     * Joins the first 10 rows by 10 columns of the first sheet, each cell followed by '|', so a
     * row holding "Ida" then "Jay" yields "|Ida|Jay|"; absent cells give "".
     */
    private static String cells(Workbook wb) {
        StringBuilder b = new StringBuilder();
        Workbook.Worksheet s = wb.getSheet(0);
        for (int r = 0; r < 10; r++)
            for (int c = 0; c < 10; c++)
                b.append(s.getOrAddRow(r).getString(c, "")).append('|');
        return b.toString();
    }

    /** The options menu the activity builds for its toolbar; fails when the item is not in it. */
    static android.view.MenuItem menuItem(Activity a, int id) {
        // A fresh MenuBuilder lets the activity's own options menu be built and searched without a
        // toolbar.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        android.view.MenuItem item = menu.findItem(id);
        assertTrue(item != null && item.isVisible());
        return item;
    }

    /** Exports through the toolbar item into the emptied export folder and returns the file's cells. */
    static String exported(Activity a, int id) throws Exception {
        java.io.File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Old files are removed so the newest .xlsx afterwards is this export.
        for (java.io.File f : dir.listFiles())
            f.delete();
        a.onOptionsItemSelected(menuItem(a, id));
        return FieldServiceJobsTest.xlsxText(FieldServiceJobsTest.newest(dir, ".xlsx"));
    }

    private StudentDetailActivity openPerson(long id) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this is the list on page 0.
        ListView lv = ((app.resources.BaseListFragment) list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.containerMain + ":0")).listView;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == id) lv.performItemClick(null, i, id);
        return (StudentDetailActivity) Jobs.startNext(list);
    }

    @Test
    public void addEditExcludeAndDeletePerson() {
        long id = addPerson("Ann", "Lee", false, 1, "ann@x.org");
        assertTrue(shows(list.getWindow().getDecorView(), "Ann Lee"));
        assertFalse(Jobs.db().queryStudents(null, null, 2, 0, false, null).moveToFirst());
        // Context item 11 starts the editor taken on the next line.
        contextItem(id, 11);
        StudentDetailSaveActivity edit = (StudentDetailSaveActivity) Jobs.startNext(list);
        ((CheckBox) edit.findViewById(R.id.chkDisabled)).setChecked(true);
        save(edit, StudentDetailSaveActivity.class);
        assertEquals(1, field(id, "Disabled"));
        // Context item 12 asks for confirmation, and the positive button completes the deletion.
        contextItem(id, 12);
        positive();
        assertEquals(null, person(id));
    }

    @Test
    public void statusThresholdUnlocksParts() {
        // The rows shown grow with the status index: index 1 hides viewPrayers, 2 shows it, and 3
        // also shows viewChairmanLAMM.
        StudentDetailSaveActivity save = openNew();
        fill(save, "Bob", "Ray", true, 1, null);
        assertEquals(View.GONE, save.findViewById(R.id.viewPrayers).getVisibility());
        status(save).setSelection(2);
        assertEquals(View.VISIBLE, save.findViewById(R.id.viewPrayers).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.viewChairmanLAMM).getVisibility());
        status(save).setSelection(3);
        assertEquals(View.VISIBLE, save.findViewById(R.id.viewChairmanLAMM).getVisibility());
    }

    @Test
    public void femaleWithElderStatusIsRefused() {
        StudentDetailSaveActivity save = openNew();
        // Status index 3 together with the gender switch off must be refused at save.
        fill(save, "Cat", "Doe", false, 3, null);
        save.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
        assertFalse(save.isFinishing());
        // The error on the gender switch is compared with a string resource looked up by its
        // numeric id.
        assertEquals(save.getString(2131755071), ((SwitchCompat) save.findViewById(R.id.switchGender)).getError());
        assertEquals(0, Jobs.db().getStudentIdByName("Cat Doe"));
    }

    @Test
    public void linkFamilyMember() {
        long parent = addPerson("Dan", "Fox", true, 1, null);
        long child = addPerson("Eve", "Fox", false, 0, null);
        contextItem(parent, 11);
        StudentDetailSaveActivity edit = (StudentDetailSaveActivity) Jobs.startNext(list);
        ((ViewPager) edit.findViewById(R.id.container)).setCurrentItem(1);
        edit.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertTrue(pick.getBooleanExtra("ForMultiSelection", false));
        // The link is stored as soon as the pick result arrives, before Save, which the family
        // query below shows.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(child)).putExtra("IdParent", parent));
        Cursor c = Jobs.db().queryFamily(null, null, -2, 0, false, parent, false, false);
        assertTrue(c.moveToFirst());
        assertEquals(child, c.getLong(c.getColumnIndexOrThrow("_id")));
        save(edit, StudentDetailSaveActivity.class);
        // A third person is added so a second pick can be told apart from the saved link.
        long gil = addPerson("Gil", "Fox", true, 1, null);
        contextItem(parent, 11);
        StudentDetailSaveActivity again = (StudentDetailSaveActivity) Jobs.startNext(list);
        ((ViewPager) again.findViewById(R.id.container)).setCurrentItem(1);
        Jobs.idle();
        assertEquals("Eve Fox|", names(WeekendJobsTest.find(again, MeetingScheduleListFragment.class).listView));
        // A second pick adds its member; the one linked before stays.
        again.findViewById(R.id.fab).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(gil)));
        Jobs.idle();
        assertEquals("Eve Fox|Gil Fox|", names(WeekendJobsTest.find(again, MeetingScheduleListFragment.class).listView));
        // Back and Yes drop only this editing's pick; the saved link stays, and Back on an unchanged person asks nothing.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        positive();
        contextItem(parent, 11);
        StudentDetailSaveActivity third = (StudentDetailSaveActivity) Jobs.startNext(list);
        ((ViewPager) third.findViewById(R.id.container)).setCurrentItem(1);
        Jobs.idle();
        assertEquals("Eve Fox|", names(WeekendJobsTest.find(third, MeetingScheduleListFragment.class).listView));
        // With nothing changed, Back finishes the editor without a dialog.
        third.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(third.isFinishing());
    }

    /**
     * The adapter of a ListView with headers counts header and footer rows too, so the range skips
     * them and reads txtFullName from the person rows only.
     */
    private static String names(ListView lv) {
        StringBuilder b = new StringBuilder();
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
            b.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtFullName)).getText()).append('|');
        return b.toString();
    }

    /**
     * Clicks the drawer row, then reads the list on whichever pager page is now current.
     */
    private String namesIn(int drawerId) {
        ImportBackupJobsTest.clickDrawer(list, drawerId);
        return names(((app.resources.BaseListFragment) list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.containerMain
                + ":" + ((ViewPager) list.findViewById(R.id.containerMain)).getCurrentItem())).listView);
    }

    @Test
    public void drawerRowsListOnlyTheirPersons() {
        long pia = addPerson("Pia", "Rox", false, 1, null), quin = addPerson("Quin", "Sal", true, 1, null), rod = addPerson("Rod", "Tam", true, 1, null);
        MeetingScheduleQueries db = Jobs.db();
        // Group membership, favorite and the three role columns are written straight to the
        // database, and the list is restarted with its own intent so it reloads them.
        long river = db.findServiceGroupId("Riverside");
        db.updateStudent(pia + "," + quin, river);
        db.setFavorite(rod, 1);
        db.updateStudentColumn("Prayers", 1, String.valueOf(quin));
        db.updateStudentColumn("InitialCall", 1, String.valueOf(pia));
        db.updateStudentColumn("Transport", 1, String.valueOf(rod));
        list = Jobs.start(StudentListActivity.class, list.getIntent());
        assertEquals("Pia Rox|", namesIn(-60));
        assertEquals("Pia Rox|Quin Sal|", namesIn((int) river));
        assertEquals("Rod Tam|", namesIn(-240));
        assertEquals("Rod Tam|", namesIn(-10));
        assertEquals("Quin Sal|Rod Tam|", namesIn(-20));
        assertEquals("Pia Rox|", namesIn(-30));
        assertEquals("Quin Sal|", namesIn(-250));
        assertEquals("Pia Rox|Quin Sal|Rod Tam|", namesIn(0));
        ((ViewPager) list.findViewById(R.id.containerMain)).setCurrentItem(1);
        assertEquals("Rod Tam|", namesIn(-203));
    }

    @Test
    public void setRoleOnCheckedPersons() {
        long id = addPerson("Fay", "Gil", true, 0, null);
        StudentListActivity select = multiSelect();
        // Picks the dialog action with item id -50 and confirms it; the stored BibleReading value
        // then reads 1.
        clickDialogItem(-50);
        positive();
        assertEquals(1, field(id, "BibleReading"));
        // The selection activity's result goes back to the list, which must then show the string
        // resource checked below.
        shadowOf(list).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Jobs.idle();
        assertTrue(shows(list.getWindow().getDecorView(), list.getString(2131755519)));
    }

    @Test
    public void emailAndSmsCheckedPersons() {
        addPerson("Gus", "Hay", true, 1, "gus@x.org");
        StudentListActivity select = multiSelect();
        // Action 102 must start an email intent addressed to the checked person.
        clickDialogItem(102);
        assertEquals("gus@x.org", started(select).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The check button is pressed again to reopen the action dialog for the SMS action (101),
        // whose data must carry the mobile "555".
        select.findViewById(R.id.fabCheck).performClick();
        clickDialogItem(101);
        assertTrue(started(select).getData().toString().contains("555"));
    }

    @Test
    public void shareAndExportPersonLists() throws Exception {
        addPerson("Ida", "Jay", true, 1, "ida@x.org");
        shadowOf(list).clickMenuItem(R.id.menu_share_contacts);
        assertTrue(cells(shared(list)).contains("ida@x.org"));
        // These items are only checked to be present and visible in the built menu.
        for (int id : new int[] {R.id.menu_share_names, R.id.menu_share_assignments, R.id.menu_share_complete,
                R.id.menu_export_contacts, R.id.menu_export_assignments, R.id.menu_export_complete, R.id.menu_export_import})
            menuItem(list, id);
        // Called with an item from the built menu, since the shadow's clickMenuItem needs no
        // visible toolbar item.
        list.onOptionsItemSelected(menuItem(list, R.id.menu_share_import));
        String sheet = cells(shared(list));
        assertTrue(sheet, sheet.contains("|Ida|Jay|") && sheet.contains("First name|Last name|"));
        assertTrue(exported(list, R.id.menu_export_names).contains("Ida"));
        shadowOf(list).clickMenuItem(R.id.menu_share_complete);
        StringBuilder text = new StringBuilder();
        // Reads every row and 20 columns, beyond the 10 by 10 that cells covers, because the
        // complete share is wider.
        for (Workbook.Worksheet.Row row : shared(list).getSheet(0).getRows())
            for (int c = 0; c < 20; c++)
                text.append(row.getString(c, "")).append('|');
        assertTrue(text.toString(), text.toString().contains("|Male|"));
    }

    @Test
    public void linkContact() {
        StudentDetailSaveActivity save = openNew();
        fill(save, "Jon", "Kim", true, 1, null);
        save.findViewById(R.id.BtnContact).performClick();
        Intent pick = shadowOf(save).getNextStartedActivity();
        // The contact Uri returned by the picker is stored as the person's IdContact text.
        shadowOf(save).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        save(save, StudentDetailSaveActivity.class);
        Cursor c = person(Jobs.db().getStudentIdByName("Jon Kim"));
        assertEquals("content://com.android.contacts/contacts/7", c.getString(c.getColumnIndexOrThrow("IdContact")));
    }

    @Test
    public void addServiceGroup() {
        shadowOf(list).clickMenuItem(R.id.menu_groups);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Jobs.idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(app.resources.IdRes.nameId)).setText("North");
        positive();
        Cursor c = Jobs.db().queryServiceGroups();
        assertTrue(c.moveToFirst());
        assertEquals("North", c.getString(c.getColumnIndexOrThrow("Name")));
        // Once a group exists, a new person is still saved with no group; the spinner's last row adds one.
        Cursor ola = person(addPerson("Ola", "Pim", true, 1, null));
        assertTrue(ola.isNull(ola.getColumnIndexOrThrow("idGroup")));
        StudentDetailSaveActivity save = openNew();
        fill(save, "Pat", "Quy", true, 1, null);
        Spinner groups = save.findViewById(R.id.layoutGroupService).findViewById(R.id.spinnerBox);
        // Choosing the last spinner row opens a dialog for a new group, and the group entered
        // there ends up as the person's group.
        groups.setSelection(groups.getCount() - 1);
        Jobs.idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(app.resources.IdRes.nameId)).setText("South");
        positive();
        save(save, StudentDetailSaveActivity.class);
        c = person(Jobs.db().getStudentIdByName("Pat Quy"));
        assertEquals("South", c.getString(c.getColumnIndexOrThrow("GroupDesc")));
    }

    /**
     * Page 3 of the list is the absences page, and its action button starts the absence editor.
     * The range runs from fromDays to toDays counted from today, so -1 and 3 run from yesterday to
     * three days on.
     */
    private void addAbsence(String name, int fromDays, int toDays) {
        ((ViewPager) list.findViewById(R.id.containerMain)).setCurrentItem(3);
        Jobs.idle();
        list.findViewById(R.id.actionButton).performClick();
        AbsenceDetailSave save = (AbsenceDetailSave) Jobs.startNext(list);
        ((com.service.common.widgets.EditTextAutoComplete) save.findViewById(R.id.txtStudent)).setText(name);
        CommonUtils.DateValue from = CommonUtils.today(), to = CommonUtils.today();
        from.addDays(fromDays);
        to.addDays(toDays);
        ((EditTextDate) save.findViewById(R.id.txtDateIni)).setDate(from);
        ((EditTextDate) save.findViewById(R.id.txtDateEnd)).setDate(to);
        save(save, AbsenceDetailSave.class);
    }

    private String absencesIn(int drawerId) throws Exception {
        // Applies a drawer filter by its id, then shares the filtered absence list and returns its
        // cells; the "period" label is not checked.
        list.onNavigationItemSelected(new app.database.DrawerAdapter.DrawerItem(drawerId, "period"));
        Jobs.idle();
        shadowOf(list).clickMenuItem(R.id.menu_share_absences_list);
        return cells(shared(list));
    }

    @Test
    public void recordAbsenceListedInItsPeriods() throws Exception {
        addPerson("Kay", "Lam", false, 2, null);
        addPerson("Lou", "Moe", true, 2, null);
        addAbsence("Kay Lam", -1, 3);
        addAbsence("Lou Moe", 5, 9);
        // Kay's range, yesterday to three days on, includes today, while Lou's, five to nine days
        // on, lies wholly ahead, so each of the two filters holds only one of them and 0 holds
        // both.
        String all = absencesIn(0), current = absencesIn(-610), planned = absencesIn(-600);
        assertTrue(all.contains("Kay Lam") && all.contains("Lou Moe"));
        assertTrue(current.contains("Kay Lam") && !current.contains("Lou Moe"));
        assertTrue(planned.contains("Lou Moe") && !planned.contains("Kay Lam"));
        list.findViewById(R.id.actionButton).performClick();
        AbsenceDetailSave save = (AbsenceDetailSave) Jobs.startNext(list);
        ((com.service.common.widgets.EditTextAutoComplete) save.findViewById(R.id.txtStudent)).onSearchClick();
        StudentListActivity picker = (StudentListActivity) Jobs.startNext(save);
        ListView persons = WeekendJobsTest.find(picker, MeetingScheduleListFragment.class).listView;
        assertEquals("Kay Lam|Lou Moe|", names(persons));
        WeekendJobsTest.pickRow(save, picker, 0);
        assertEquals("Kay Lam", String.valueOf(((com.service.common.widgets.EditTextAutoComplete) save.findViewById(R.id.txtStudent)).getText()));
    }

    @Test
    public void absencesTabKeepsItsFilterAfterASaveAndExports() throws Exception {
        addPerson("Kay", "Lam", false, 2, null);
        addPerson("Lou", "Moe", true, 2, null);
        addPerson("Mia", "Ng", false, 2, null);
        addAbsence("Kay Lam", 0, 1);
        addAbsence("Lou Moe", 0, 2);
        addAbsence("Mia Ng", 0, 3);
        // Page 3 must still list all three absences after the repeated saves.
        ListView rows = ((AbsencesFragment) list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.containerMain + ":3")).getListView();
        assertEquals(3, rows.getAdapter().getCount());
        String sheet = exported(list, R.id.menu_export_absences_list);
        // The export row holds the name followed by the start date, formatted as the app shows
        // today's date.
        assertTrue(sheet, sheet.contains("Mia Ng|" + CommonUtils.today().format(list) + "|"));
        menuItem(list, R.id.menu_share_absences_list);
        list.onOptionsItemSelected(menuItem(list, R.id.menu_share_absences_import));
        assertTrue(cells(shared(list)).contains("Mia Ng"));
    }

    /**
     * Shows the given page of the person screen and presses its fab, which starts the editor for
     * that page.
     */
    private void tab(StudentDetailActivity detail, int tab) {
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(tab);
        Jobs.idle();
        detail.findViewById(R.id.fab).performClick();
    }

    /**
     * Like save, but it hands the result to the person screen and does not check that the editor
     * finished.
     */
    private static void saved(StudentDetailActivity detail, Activity save) {
        save.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
        shadowOf(detail).receiveResult(new Intent(detail, save.getClass()), shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        Jobs.idle();
    }

    @Test
    public void recordPublicWitnessingAvailability() throws Exception {
        StudentDetailActivity detail = openPerson(addPerson("Max", "Ng", true, 2, null));
        tab(detail, 1);
        PublisherScheduleDetailSave save = (PublisherScheduleDetailSave) Jobs.startNext(detail);
        ((EditTextDate) save.findViewById(R.id.txtDateIni)).setDate(CommonUtils.today());
        // Day index 1 shows as "Monday" in the hours list.
        addSlot(save, 1, "09:00", "11:00");
        saved(detail, save);
        assertEquals("Monday 09:00-11:00", ((TextView) detail.findViewById(R.id.txtHoursList)).getText().toString());
        shadowOf(detail).clickMenuItem(R.id.menu_share_list);
        assertTrue(cells(shared(detail)).contains("|Monday:|09:00"));
        // the stored schedule reopened from its row keeps a slot added before the editor went to the background and back
        ListView rows = ((app.resources.BaseListFragment) detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1")).listView;
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        // The editor is built from the intent the row click started, with a controller, so it can
        // be sent to the background and back.
        ActivityController<PublisherScheduleDetailSave> edit = Robolectric.buildActivity(PublisherScheduleDetailSave.class, shadowOf(detail).getNextStartedActivity()).setup();
        Jobs.idle();
        addSlot(edit.get(), 2, "10:00", "12:00");
        edit.pause().stop().restart().start().resume();
        Jobs.idle();
        // Two slots remain after the restart: the stored 09:00 slot plus the 10:00 slot added
        // before the pause.
        assertEquals(2, ((ViewGroup) edit.get().findViewById(R.id.viewTimesDet)).getChildCount());
        saved(detail, edit.get());
        // The whole table holds two hour rows after the second save, so resaving does not store
        // the first slot twice.
        assertEquals(2, MidweekJobsTest.count("SELECT * FROM publishers_schedules_hours"));
    }

    /**
     * The day is chosen by spinner index, the times are typed as text, and the pending work
     * finishes before the slot is confirmed.
     */
    private static void addSlot(Activity save, int day, String start, String end) {
        save.findViewById(R.id.btnTimesAdd).performClick();
        AlertDialog slot = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) slot.findViewById(R.id.spinnerBox)).setSelection(day);
        ((EditText) slot.findViewById(R.id.txtHourStart)).setText(start);
        ((EditText) slot.findViewById(R.id.txtHourEnd)).setText(end);
        Jobs.idle();
        positive();
    }

    @Test
    public void shareAndExportPersonDetailsAndHistory() throws Exception {
        long ned = addPerson("Ned", "Orr", true, 1, "ned@x.org");
        // Turns on InitialCall directly, so the text share must name that role.
        Jobs.db().updateStudentColumn("InitialCall", 1, String.valueOf(ned));
        StudentDetailActivity detail = openPerson(ned);
        assertTrue(shows(detail.getWindow().getDecorView(), "Male"));
        assertTrue(shows(detail.getWindow().getDecorView(), detail.getString(2131755529)));
        assertTrue(shows(detail.getWindow().getDecorView(), detail.getString(R.string.student_assignments)));
        shadowOf(detail).clickMenuItem(R.id.menu_share_complete);
        String text = started(detail).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Ned") && text.contains("ned@x.org") && text.contains("Initial call"));
        // Page 2 of the person screen starts the assignment editor; assignment index 1 shows as
        // "Bible reading" in the list share.
        tab(detail, 2);
        AssignmentDetailSave part = (AssignmentDetailSave) Jobs.startNext(detail);
        ((EditTextDate) part.findViewById(R.id.txtDate)).setDate(CommonUtils.today());
        ((Spinner) part.findViewById(R.id.spinAssignment)).setSelection(1);
        saved(detail, part);
        shadowOf(detail).clickMenuItem(R.id.menu_share_list);
        assertTrue(cells(shared(detail)).contains("|Bible reading|"));
        shadowOf(detail).clickMenuItem(R.id.menu_share_list);
        String history = cells(shared(detail));
        // Requires a cell holding a d/m/yyyy-like date followed by a "Bible reading" cell.
        assertTrue(history, history.matches("(?s).*\\|\\d+/\\d+/\\d{4}\\|Bible reading\\|.*"));
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(0);
        Jobs.idle();
        shadowOf(detail).clickMenuItem(R.id.menu_export_complete);
        text = started(detail).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("ned@x.org"));
    }

    @Test
    public void familySectionListsTheLinkedPersons() {
        long dan = addPerson("Dan", "Fox", true, 1, null);
        long eve = addPerson("Eve", "Fox", false, 0, null);
        contextItem(dan, 11);
        StudentDetailSaveActivity edit = (StudentDetailSaveActivity) Jobs.startNext(list);
        ((ViewPager) edit.findViewById(R.id.container)).setCurrentItem(1);
        edit.findViewById(R.id.fab).performClick();
        // Eve is picked as family and saved from Dan's editor; each person's screen then names the
        // other.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(eve)));
        save(edit, StudentDetailSaveActivity.class);
        assertEquals("Eve Fox", ((TextView) openPerson(dan).findViewById(R.id.txtFamily)).getText().toString());
        assertEquals("Dan Fox", ((TextView) openPerson(eve).findViewById(R.id.txtFamily)).getText().toString());
    }
}
