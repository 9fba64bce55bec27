/*
 * Robolectric tests that drive the speaker screens the way a user would: adding speakers through
 * their editor, opening a speaker's detail pager, filtering with the drawer, sharing and exporting
 * sheets, texting checked speakers, unlinking a speaker, and showing status flags. Navigation and
 * read-back go through WeekendJobsTest's static helpers: bottomBar opens a list, type and save
 * fill and save an editor, and shown or rows flatten the views into bar-separated text. The
 * newSpeaker and view helpers here are also called from WeekendJobsTest. Each test starts from its
 * own MainActivity, and grant must run first.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.WeekendJobsTest.bottomBar;
import static com.service.meetingschedule.WeekendJobsTest.save;
import static com.service.meetingschedule.WeekendJobsTest.shown;
import static com.service.meetingschedule.WeekendJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerJobsTest {

    /**
     * Reuses WeekendJobsTest's setup, so both classes start each test after
     * Jobs.clearFileProviderRoots and with the notification and external storage permissions
     * granted.
     */
    @Before
    public void grant() throws Exception {
        new WeekendJobsTest().grant();
    }

    /**
     * Adds one speaker from a speaker list: clicks the list's action button, fills the editor that
     * Jobs.startNext hands back, saves it, and passes the editor's result back to the list. Talks
     * is the text typed into the talks field, a comma-separated list of talk numbers such as "12,
     * 7". The returned id is the "_id" extra of the editor's result intent, or -1 when that intent
     * has no such extra.
     */
    static long newSpeaker(Activity list, String first, String last, String congregation, String talks) {
        list.findViewById(R.id.actionButton).performClick();
        Activity editor = Jobs.startNext(list);
        type(editor, R.id.txtFirstName, first);
        type(editor, R.id.txtLastName, last);
        ((com.service.common.widgets.EditTextAutoComplete) editor.findViewById(R.id.txtCongregation)).setText(congregation);
        type(editor, R.id.txtListTalks, talks);
        save(editor, list);
        return shadowOf(editor).getResultIntent().getLongExtra("_id", -1);
    }

    /**
     * Depth-first search that returns the first view, in child order, that is an instance of type,
     * counting v itself. It returns null when nothing in the tree matches. For example, a window's
     * decor view gives back the first ListView found below it.
     */
    static <T extends View> T view(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = view(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void speakerTalksTabListsOnlyTheTalksHeGives() throws Exception {
        // Makes three talks, but the speaker is given only 12 and 7, so talk 30 must appear
        // neither in the export nor in his talks tab.
        MainActivity main = Jobs.startMain();
        Activity talks = bottomBar(main, 11);
        WeekendJobsTest.newTalk(talks, 12, "Talk twelve");
        WeekendJobsTest.newTalk(talks, 7, "Talk seven");
        WeekendJobsTest.newTalk(talks, 30, "Talk thirty");
        Activity list = bottomBar(main, 10);
        newSpeaker(list, "Ann", "Visitor", "North", "12, 7");
        String exported = PeopleJobsTest.exported(list, R.id.menu_export_talks); // one row per talk he gives
        // Talk thirty exists in the database, so finding no "thirty" shows that the export is
        // limited to the speaker's own talks.
        assertTrue(exported, exported.contains("|7|Talk seven|") && exported.contains("|12|Talk twelve|") && !exported.contains("thirty"));
        ListView speakers = view(list.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < speakers.getAdapter().getCount(); i++)
            if (shown(speakers.getAdapter().getView(i, null, speakers)).contains("Visitor")) shadowOf(speakers).performItemClick(i);
        Jobs.idle();
        Activity detail = Jobs.startNext(list);
        assertEquals("Talks", ((com.service.common.widgets.ViewCaption) detail.findViewById(R.id.ViewTalksCaption)).getTitle());
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(1);
        Jobs.idle();
        String tab = WeekendJobsTest.rows(WeekendJobsTest.find(detail, PublicTalkListFragment.class).getListView());
        assertTrue(tab, tab.contains("Talk twelve") && tab.contains("Talk seven") && !tab.contains("Talk thirty"));
    }

    /** The rows of the detail's list tab, which its pager tags by position. */
    static String tab(Activity detail, int position) {
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(position);
        // The fragment lookup comes after this idle call, once the page switch has been handled.
        Jobs.idle();
        // FragmentPagerAdapter tags each page it creates as "android:switcher:" followed by the
        // pager's id and the page position, so this finds the page at position without holding the
        // adapter. A page that is not a ListFragment would make the cast throw.
        androidx.fragment.app.Fragment page = ((androidx.fragment.app.FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return WeekendJobsTest.rows(((androidx.fragment.app.ListFragment) page).getListView());
    }

    @Test
    public void talksGivenAreListedWithTheirDatesByTheSpeakerAndByTheTalk() {
        // scheduleWeekend leaves the speaker with talk 12 placed on the first weekend row, which
        // gives him a talk he has given with a date.
        MainActivity main = WeekendJobsTest.scheduleWeekend();
        Activity list = bottomBar(main, 10);
        ListView speakers = WeekendJobsTest.find(list, SpeakerListFragment.class).getListView();
        for (int i = 0; i < speakers.getAdapter().getCount(); i++)
            if (shown(speakers.getAdapter().getView(i, null, speakers)).contains("Ann Visitor")) shadowOf(speakers).performItemClick(i);
        Jobs.idle();
        // Once the speaker has a scheduled talk, tapping him brings up a dialog, and its item 1
        // leads to the detail activity taken on the next line.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        Activity detail = Jobs.startNext(list);
        // The date comes from the speaker's first assignment and is formatted with the same
        // DateValue formatting as the tabs, so the text can be compared directly.
        android.database.Cursor given = Jobs.db().getAssignmentsByStudent(Jobs.db().getStudentIdByName("Ann Visitor"));
        given.moveToFirst();
        String date = new com.service.common.CommonUtils.DateValue(given).format(detail);
        String talks = tab(detail, 2);
        assertTrue(talks, talks.contains("Talk twelve") && talks.contains(date));
        Activity talkList = bottomBar(main, 11);
        ListView rows = WeekendJobsTest.find(talkList, androidx.fragment.app.ListFragment.class).getListView();
        // The first data row after the headers is talk twelve, the only talk there is.
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount());
        Jobs.idle();
        // Position 2 of the talk's own detail pager lists the speakers who gave it, so the same
        // date must appear from this side too.
        String by = tab(Jobs.startNext(talkList), 2);
        assertTrue(by, by.contains("Ann Visitor") && by.contains(date));
    }

    @Test
    public void invitationFiltersListTheSpeakersWithSuchInvitations() {
        Activity list = bottomBar(WeekendJobsTest.scheduleWeekend(), 10);
        // The ListView is looked up once and read again after each drawer click, so the assertions
        // rely on the filter refreshing this same list.
        ListView speakers = WeekendJobsTest.find(list, SpeakerListFragment.class).getListView();
        ImportBackupJobsTest.clickDrawer(list, 1);
        String sent = WeekendJobsTest.rows(speakers);
        // After scheduleWeekend only the first speaker has a talk on the weekend; the other was
        // fed in as a picked person and is expected to drop out under drawer item 1.
        assertTrue(sent, sent.contains("Ann Visitor") && !sent.contains("Bob Brother"));
        ImportBackupJobsTest.clickDrawer(list, 2);
        assertTrue(!WeekendJobsTest.rows(speakers).contains("Ann Visitor"));
        ImportBackupJobsTest.clickDrawer(list, 0);
        String all = WeekendJobsTest.rows(speakers);
        assertTrue(all, all.contains("Ann Visitor") && all.contains("Bob Brother"));
    }

    @Test
    public void speakerListIsShared() throws Exception {
        Activity list = bottomBar(Jobs.startMain(), 10);
        newSpeaker(list, "Ann", "Visitor", "North", "12");
        shadowOf(list).clickMenuItem(R.id.menu_share_speakers);
        String sheet = WeekendJobsTest.sharedSheet(list);
        // Either name order is accepted.
        assertTrue(sheet, sheet.contains("Ann Visitor") || sheet.contains("Visitor, Ann"));
        // Each menu id is looked up through PeopleJobsTest.menuItem and the result is thrown away,
        // so the loop only relies on each lookup getting through.
        for (int id : new int[] {R.id.menu_share_contacts, R.id.menu_share_talks, R.id.menu_share_complete, R.id.menu_share_import,
                R.id.menu_export_speakers, R.id.menu_export_talks, R.id.menu_export_complete, R.id.menu_export_import})
            PeopleJobsTest.menuItem(list, id);
        list.onOptionsItemSelected(PeopleJobsTest.menuItem(list, R.id.menu_share_contacts));
        assertTrue(WeekendJobsTest.sharedSheet(list).contains("Visitor"));
        list.onOptionsItemSelected(PeopleJobsTest.menuItem(list, R.id.menu_share_talks));
        assertTrue(WeekendJobsTest.sharedSheet(list).contains("Visitor"));
        assertTrue(PeopleJobsTest.exported(list, R.id.menu_export_contacts).contains("Visitor"));
    }

    @Test
    public void checkedSpeakersGetAnSms() throws Exception {
        Activity list = bottomBar(Jobs.startMain(), 10);
        // Built by hand rather than with newSpeaker so that a mobile number is saved for the SMS
        // check.
        list.findViewById(R.id.actionButton).performClick();
        Activity editor = Jobs.startNext(list);
        type(editor, R.id.txtFirstName, "Ann");
        type(editor, R.id.txtPhoneMobile, "555123");
        ((com.service.common.widgets.EditTextAutoComplete) editor.findViewById(R.id.txtCongregation)).setText("North");
        save(editor, list);
        shadowOf(list).clickMenuItem(R.id.menu_select);
        Activity select = Jobs.startNext(list);
        ListView rows = WeekendJobsTest.find(select, SpeakerListFragment.class).getListView();
        // Only rows with a positive id are clicked, which leaves out headers and any row without a
        // stored record.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemIdAtPosition(i) > 0) shadowOf(rows).performItemClick(i);
        select.findViewById(R.id.fabCheck).performClick();
        // The first click of fabCheck shows a dialog, and item 1 must start an activity whose data
        // string carries the saved mobile number.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent sms = shadowOf(select).getNextStartedActivity();
        assertTrue(String.valueOf(sms), sms.getDataString().contains("555123"));
        // fabCheck is pressed again because the choice closed the first dialog; item 4 then shares
        // a sheet that must hold the speaker's name.
        select.findViewById(R.id.fabCheck).performClick();
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(4);
        assertTrue(WeekendJobsTest.sharedSheet(select).contains("Ann"));
    }

    @Test
    public void unlinkedSpeakerLeavesTheListsForTheLastTab() {
        Activity list = bottomBar(Jobs.startMain(), 10);
        long id = newSpeaker(list, "Ann", "Visitor", "North", "12");
        // The context menu is built and filled directly, with an AdapterContextMenuInfo whose row
        // id is the new speaker's id at position 0, so no long press is needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((SpeakerListActivity) list).onCreateItemContextMenu(menu, list.getWindow().getDecorView(),
                new AdapterView.AdapterContextMenuInfo(list.getWindow().getDecorView(), 0, id));
        list.onContextItemSelected(menu.findItem(14));
        Jobs.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        ListView speakers = view(list.getWindow().getDecorView(), ListView.class);
        assertFalse(WeekendJobsTest.rows(speakers).contains("Visitor"));
        android.widget.Spinner tabs = view(list.getWindow().getDecorView(), android.widget.Spinner.class);
        // The assertions rely on the last entry of the tab spinner being the one labelled with
        // R.string.disabled.
        int last = tabs.getAdapter().getCount() - 1;
        assertEquals(list.getString(R.string.disabled), String.valueOf(tabs.getAdapter().getItem(last)));
        // The selection listener is called directly with the last position and its item id, and
        // the unlinked speaker must then show up on that tab.
        tabs.getOnItemSelectedListener().onItemSelected(tabs, null, last, tabs.getAdapter().getItemId(last));
        Jobs.idle();
        assertTrue(WeekendJobsTest.rows(speakers).contains("Ann Visitor"));
    }

    @Test
    public void speakerSavedAsPioneerAndServantShowsBothInTheListDetailAndSheets() throws Exception {
        Activity list = bottomBar(Jobs.startMain(), 10);
        list.findViewById(R.id.actionButton).performClick();
        Activity editor = Jobs.startNext(list);
        type(editor, R.id.txtFirstName, "Ann");
        ((com.service.common.widgets.EditTextAutoComplete) editor.findViewById(R.id.txtCongregation)).setText("North");
        ((android.widget.CheckBox) editor.findViewById(R.id.chkPioneer)).setChecked(true);
        ((android.widget.Spinner) editor.findViewById(R.id.spinnerStatus)).setSelection(3); // Ministerial servant
        save(editor, list);
        ListView speakers = view(list.getWindow().getDecorView(), ListView.class);
        String rows = WeekendJobsTest.rows(speakers);
        // The list row joins the pioneer flag and the status with a bullet.
        assertTrue(rows, rows.contains("Pioneer • Ministerial servant"));
        for (int i = 0; i < speakers.getAdapter().getCount(); i++)
            if (shown(speakers.getAdapter().getView(i, null, speakers)).contains("Ann")) shadowOf(speakers).performItemClick(i);
        Jobs.idle();
        Activity detail = Jobs.startNext(list);
        for (int id : new int[] {R.id.txtPioneer, R.id.txtStatus})
            assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
        // shown ends each TextView with "|", so the two fields joined give "Pioneer|Ministerial
        // servant|".
        assertEquals("Pioneer|Ministerial servant|", shown(detail.findViewById(R.id.txtPioneer)) + shown(detail.findViewById(R.id.txtStatus)));
        // Add on his page opens a new speaker of his congregation
        shadowOf(detail).clickMenuItem(R.id.com_menu_add);
        // The editor opened from the detail page must already carry the congregation of the
        // speaker being viewed.
        assertEquals("North", ((com.service.common.widgets.EditTextAutoComplete) Jobs.startNext(detail).findViewById(R.id.txtCongregation)).getText().toString());
        shadowOf(list).clickMenuItem(R.id.menu_share_import);
        String sheet = WeekendJobsTest.sharedSheet(list);
        // The import sheet has separate cells for the flags, while the talks sheet below joins
        // them with a comma.
        assertTrue(sheet, sheet.contains("|Pioneer|Ministerial servant|") && sheet.contains("|North|1|1|"));
        list.onOptionsItemSelected(PeopleJobsTest.menuItem(list, R.id.menu_share_talks));
        sheet = WeekendJobsTest.sharedSheet(list);
        assertTrue(sheet, sheet.contains("Pioneer, Ministerial servant"));
    }

    @Test
    public void speakerIsSavedWithCongregationAndTalksAndListed() {
        MainActivity main = Jobs.startMain();
        // Talk 12 is created first so that the "12" typed into the speaker's talks field has a
        // talk to link to.
        WeekendJobsTest.newTalk(bottomBar(main, 11), 12, "Talk twelve");
        Activity list = bottomBar(main, 10);
        long id = newSpeaker(list, "Ann", "Visitor", "North", "12");
        assertTrue(shown(list.getWindow().getDecorView()).contains("Visitor"));
        // getStudentTalks is called with null and the new id; its first row must be the linked
        // talk's title.
        android.database.Cursor talks = Jobs.db().getStudentTalks(null, id);
        assertTrue(talks.moveToFirst());
        assertEquals("Talk twelve", talks.getString(talks.getColumnIndex("Title")));
    }
}
