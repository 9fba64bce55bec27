/*
 * Robolectric tests drive MainActivity and its detail screens as a user would: creating locations,
 * service shifts, arrangements and attendant weeks. They check the text shown in the lists, the
 * text handed to the share intent, and the cells of the exported xlsx file. Requests and results
 * between activities are paired by hand: a started intent is taken from the shadow queue, and the
 * saved screen's result intent is passed back with receiveResult. Jobs.idle then runs the queued
 * work. listed and texts flatten view trees into plain strings. newest and xlsxText find an export
 * on disk and read its first sheet back.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FieldServiceJobsTest {

    /**
     * Fills a new location screen and saves it. The id comes from the screen's result intent and
     * is 0 when absent.
     */
    private static long location(String name, boolean witnessing) {
        LocationDetailSave save = Jobs.start(LocationDetailSave.class, new Intent());
        ((EditText) save.findViewById(R.id.txtName)).setText(name);
        ((RadioButton) save.findViewById(witnessing ? R.id.rdoPublicWitnessing : R.id.rdoMeetings)).setChecked(true);
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        return shadowOf(save).getResultIntent().getLongExtra("_id", 0);
    }

    /**
     * Switches the pager to page 2 without animation and idles so that page is attached before its
     * add button is clicked. The new screen gets a location, today's date and 09:00-11:00.
     */
    private static ServiceAssignmentDetailSave newShift(MainActivity main, String location) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2, false);
        Jobs.idle();
        main.findViewById(R.id.fab).performClick();
        // Peeking leaves the intent queued, so after saving, a test can take it with
        // getNextStartedActivity and answer it with the save screen's result.
        ServiceAssignmentDetailSave save = (ServiceAssignmentDetailSave) Jobs.start(ServiceAssignmentDetailSave.class, shadowOf(main).peekNextStartedActivity());
        EditTextAutoComplete place = save.findViewById(R.id.txtLocation);
        place.setText(location);
        place.validateNow();
        ((EditTextDate) save.findViewById(R.id.txtDate)).setDate(CommonUtils.today());
        ((EditText) save.findViewById(R.id.txtHourStart)).setText("09:00");
        ((EditText) save.findViewById(R.id.txtHourEnd)).setText("11:00");
        return save;
    }

    /**
     * Returns the dialog so a caller can check whether it stayed open, which is how a refused hour
     * range shows.
     */
    private static AlertDialog hourDialog(ServiceAssignmentDetailSave save, String start, String end) {
        save.findViewById(R.id.btnAssignmentAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtHourStart)).setText(start);
        ((EditText) dialog.findViewById(R.id.txtHourEnd)).setText(end);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Only adapter items produce text. Each item is rendered fresh with getView(i, null, parent),
     * flattened by texts, and put on its own line. Other ViewGroups are searched recursively,
     * plain TextViews outside adapter views add nothing, and a null adapter adds nothing.
     */
    static String listed(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof android.widget.AdapterView) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                text.append(texts(adapter.getView(i, null, (android.view.ViewGroup) view))).append('\n');
        } else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                text.append(listed(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /**
     * Each TextView adds its text plus one space, even when empty, so blank TextViews between two
     * values show up as extra spaces in the expected strings. Non-text leaf views add nothing.
     */
    static String texts(View view) {
        if (view instanceof android.widget.TextView)
            return ((android.widget.TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    static long publisher(String first, String last) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        return Jobs.db().insertStudentRecord(values);
    }

    /** The rows of the main page of the given type, as text. */
    static String page(MainActivity main, Class<?> type) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return listed(((androidx.fragment.app.ListFragment) f).getListView());
        return "";
    }

    /** Waits for the export thread to write the newest file with the extension (no main-looper idling). */
    static File newest(File dir, String extension) throws InterruptedException {
        // Checks at most 100 times, 50 ms apart, about five seconds in all; the sleep sits in the
        // loop update, so the first check does not wait. It returns the first non-empty match in
        // directory listing order, not by time, which is why the export test deletes earlier files
        // before exporting again. Returns null after the timeout.
        for (int wait = 0; wait < 100; wait++, Thread.sleep(50)) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                if (files[i].getName().endsWith(extension) && files[i].length() > 0)
                    return files[i];
        }
        return null;
    }

    static String xlsxText(File file) throws Exception {
        xlsx.Workbook book = new xlsx.Workbook();
        book.readFromFile(file);
        StringBuilder text = new StringBuilder();
        // Each row gives exactly 20 cells, each followed by '|', with "" for a missing cell, so a
        // whole cell can be matched between bars.
        for (xlsx.Workbook.Worksheet.Row row : book.getSheet(0).getRows())
            for (int i = 0; i < 20; i++)
                text.append(row.getString(i, "")).append('|');
        return text.toString();
    }

    /** The text of the message the activity hands to the share sheet or the mail app. */
    static String sentText(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // one started. A chooser is unwrapped to its inner intent, and missing text becomes the
        // string "null".
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        return String.valueOf(sent.getExtras().get(Intent.EXTRA_TEXT));
    }

    @Test
    public void witnessingShiftIsSavedShownAndShared() {
        MainActivity main = Jobs.startMain();
        location("Square", true);
        long ann = publisher("Ann", "Lee");
        ServiceAssignmentDetailSave save = newShift(main, "Square");
        // Adding the hour range starts the publisher picker, which is answered next with one
        // person id.
        hourDialog(save, "09:00", "10:00");
        Intent picker = shadowOf(save).getNextStartedActivity();
        shadowOf(save).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(ann)).putExtra("IdParent", 0L));
        shadowOf(save).clickMenuItem(R.id.com_menu_share);
        assertTrue(sentText(save).contains("Ann Lee"));
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // Takes the intent queued by the add-button click in newShift and returns the save
        // screen's result to main as its answer.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Jobs.idle();
        assertTrue(page(main, ServiceAssignmentFragment.class).contains("Square    Ann Lee"));
        location("Hall", false);
        // A shift at a location not marked for witnessing uses the conductor field; its shared
        // text is expected to carry the hour and the conductor.
        ServiceAssignmentDetailSave meeting = newShift(main, "Hall");
        EditTextAutoComplete conductor = meeting.findViewById(R.id.txtConductor);
        conductor.setText("Ann Lee");
        conductor.validateNow();
        shadowOf(meeting).clickMenuItem(R.id.com_menu_share);
        String text = sentText(meeting);
        assertTrue(text, text.contains("Hour: 09:00") && text.contains("Conductor: Ann Lee"));
        shadowOf(meeting).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(meeting).getResultIntent());
        Jobs.idle();
        assertTrue(page(main, ServiceAssignmentFragment.class), page(main, ServiceAssignmentFragment.class).contains("Conductor: Ann Lee"));
    }

    @Test
    public void shiftEndingBeforeItsStartIsRefused() {
        MainActivity main = Jobs.startMain();
        location("Square", true);
        ServiceAssignmentDetailSave save = newShift(main, "Square");
        // The end is before the start, so the dialog stays open and no row is added.
        assertTrue(hourDialog(save, "10:00", "09:30").isShowing());
        assertEquals(0, ((LinearLayout) save.findViewById(R.id.viewAssignments)).getChildCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        hourDialog(save, "09:00", "09:40");
        // the span 09:00-11:00 is filled to its end: 09:40-10:20 and 10:20-11:00 follow
        assertEquals(3, ((LinearLayout) save.findViewById(R.id.viewAssignments)).getChildCount());
    }

    @Test
    public void meetingsSitUnderTheirOwnDayAndSuggestTheConductor() {
        ContentValues values = new ContentValues();
        values.put("FirstName", "Al");
        values.put("LastName", "Cole");
        values.put("SexMF", 1);
        Jobs.db().insertStudentRecord(values);
        // two meetings of one month on two days: each row shows its own day's header
        CommonUtils.DateValue day = CommonUtils.today(), other = day.copy();
        // On the 1st the other date is the 2nd; on any other day it is the day before (the 15th
        // gives the 14th), so both stay in one month.
        other.addDays(day.day > 1 ? -1 : 1);
        MeetingScheduleQueries db = Jobs.db();
        db.saveServiceMeetingAssignment(0, day, "10:00", null, null, null);
        db.saveServiceMeetingAssignment(0, other, "10:00", null, null, null);
        db.close();
        MainActivity main = Jobs.startMain();
        location("Hall", false);
        ServiceAssignmentDetailSave save = newShift(main, "Hall");
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ServiceAssignmentFragment) {
                ListView rows = ((ServiceAssignmentFragment) f).getListView();
                assertEquals(2, rows.getAdapter().getCount());
                for (int i = 0; i < 2; i++)
                    assertEquals(View.VISIBLE, ((android.view.ViewGroup) rows.getAdapter().getView(i, null, rows)).getChildAt(0).getVisibility());
            }
        android.widget.AutoCompleteTextView conductor = (android.widget.AutoCompleteTextView) ((EditTextAutoComplete) save.findViewById(R.id.txtConductor)).getTextView();
        conductor.setText("Al");
        // Suggestions appear only after the looper runs, so the loop idles up to 20 rounds until
        // the adapter has items. Exactly one is expected, because one person was inserted in this
        // test.
        for (int i = 0; i < 20 && conductor.getAdapter().getCount() == 0; i++)
            Jobs.idle();
        assertEquals(1, conductor.getAdapter().getCount());
    }

    @Test
    public void arrangementIsSavedListedAndExported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Jobs.startMain();
        long square = location("Square", true);
        main.findViewById(29).performClick();
        ArrangementListActivity list = (ArrangementListActivity) Jobs.startNext(main);
        list.findViewById(R.id.fab).performClick();
        // The request is read before Jobs.startNext opens the detail screen, and is answered with
        // that screen's result once it has saved.
        Intent opened = shadowOf(list).peekNextStartedActivity();
        ArrangementDetailSave save = (ArrangementDetailSave) Jobs.startNext(list);
        ((EditTextAutoComplete) save.findViewById(R.id.txtLocation)).onSearchClick();
        // onSearchClick starts the location picker; its reply is given by hand with the location's
        // id and a name.
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("_id", square).putExtra("Name", "Square"));
        ((android.widget.Spinner) save.findViewById(R.id.spinnerDay)).setSelection(6);
        ((EditText) save.findViewById(R.id.txtHourStart)).setText("09:00");
        ((EditText) save.findViewById(R.id.txtHourEnd)).setText("12:00");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Jobs.idle();
        assertTrue(listed(list.getWindow().getDecorView()), listed(list.getWindow().getDecorView()).contains("Square"));
        shadowOf(list).clickMenuItem(R.id.com_menu_export);
        String cells = xlsxText(newest(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".xlsx"));
        assertTrue(cells, cells.contains("Square") && cells.contains("Saturday") && cells.contains("09:00"));
    }

    /** A new arrangement saved from the list's add button; the first group and the first person checked in their pickers. */
    private static void arrangement(ArrangementListActivity list, long location, int day, String start, String end, boolean groupAndConductor) {
        // The request intent is kept to answer it with the save screen's result at the end.
        list.findViewById(R.id.fab).performClick();
        Intent opened = shadowOf(list).peekNextStartedActivity();
        ArrangementDetailSave save = (ArrangementDetailSave) Jobs.startNext(list);
        ((EditTextAutoComplete) save.findViewById(R.id.txtLocation)).onSearchClick();
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("_id", location).putExtra("Name", "place"));
        ((android.widget.Spinner) save.findViewById(R.id.spinnerDay)).setSelection(day);
        ((EditText) save.findViewById(R.id.txtHourStart)).setText(start);
        ((EditText) save.findViewById(R.id.txtHourEnd)).setText(end);
        if (groupAndConductor) {
            save.findViewById(R.id.btnGroups).performClick();
            AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
            // Checks the first group in the dialog and confirms the choice.
            shadowOf(groups.getListView()).performItemClick(0);
            groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            save.findViewById(R.id.btnConductors).performClick();
            StudentListActivity picker = (StudentListActivity) Jobs.startNext(save);
            ListView persons = WeekendJobsTest.find(picker, MeetingScheduleListFragment.class).listView;
            // The first position after the header views is the first person row.
            shadowOf(persons).performItemClick(persons.getHeaderViewsCount());
            picker.findViewById(R.id.fabCheck).performClick();
            // The picker's own intent serves as the request, and its result code and data go back
            // to the save screen.
            shadowOf(save).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Jobs.idle();
    }

    @Test
    public void arrangementsShowTheirHoursGroupsAndConductorsInTheChosenOrderAndShareTheChecked() throws Exception {
        Jobs.clearFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Jobs.startMain();
        // The group and the person exist before the arrangements, so the group dialog and the
        // person picker each have a first entry to check.
        Jobs.db().findServiceGroupId("North");
        publisher("Ann", "Lee");
        long square = location("Square", true), hall = location("Zion Hall", false);
        main.findViewById(29).performClick();
        ArrangementListActivity list = (ArrangementListActivity) Jobs.startNext(main);
        arrangement(list, square, 6, "09:00", "12:00", false);
        // This one has an empty end hour and gets a group and a conductor.
        arrangement(list, hall, 1, "10:00", "", true);
        String rows = listed(list.getWindow().getDecorView());
        assertTrue(rows, rows.contains("09:00\u279d 12:00") && rows.contains("North") && rows.contains("Ann Lee") && rows.indexOf("Square") < rows.indexOf("Zion Hall")
                && rows.contains(list.getString(R.string.msg_publicWitnessing)) && rows.contains(list.getString(R.string.field_service_meetings)));
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        shadowOf(list).clickMenuItem(R.id.com_menu_export);
        String cells = xlsxText(newest(dir, ".xlsx"));
        assertTrue(cells, cells.contains("12:00") && cells.contains("North") && cells.contains("Ann Lee"));
        // Some row must hold a cell "12:00", then any one cell, then a cell "2" or "2.0", since a
        // number cell may read back with ".0".
        assertTrue(cells, cells.matches("(?s).*\\|12:00\\|[^|]*\\|2(\\.0)?\\|.*"));
        // Removes the first export, so newest() can only find the file made next.
        for (File f : dir.listFiles())
            f.delete();
        shadowOf(list).clickMenuItem(R.id.menu_select);
        ArrangementListActivity select = (ArrangementListActivity) Jobs.start(ArrangementListActivity.class, shadowOf(list).getNextStartedActivity());
        shadowOf(WeekendJobsTest.find(select, LocationListFragment2.class).getListView()).performItemClick(1);
        select.findViewById(R.id.fab).performClick();
        // The dialog's item 2 leads to an xlsx export, as the next lines read it back.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        cells = xlsxText(newest(dir, ".xlsx"));
        assertTrue(cells, cells.contains("Zion Hall") && !cells.contains("Square"));
        list.onOptionsItemSelected(PeopleJobsTest.menuItem(list, 6)); // the checked sort again: descending
        Jobs.idle();
        rows = listed(list.getWindow().getDecorView());
        assertTrue(rows, rows.indexOf("Zion Hall") < rows.indexOf("Square"));
    }

    /**
     * Switches to page 3 and clicks row 1 with its view and id, as a tap would. The detail screen
     * starts from the peeked intent, which stays queued so the test can answer main with the save
     * result.
     */
    private static AttendantAssignmentDetailSave attendantsWeek(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3, false);
        Jobs.idle();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AttendantsFragment) {
                ListView rows = ((AttendantsFragment) f).getListView();
                rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
            }
        return (AttendantAssignmentDetailSave) Jobs.start(AttendantAssignmentDetailSave.class, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void attendantsOfAWeekAreSavedShownAndShared() {
        publisher("Tom", "Hall");
        MainActivity main = Jobs.startMain();
        AttendantAssignmentDetailSave save = attendantsWeek(main);
        LinearLayout reception = save.findViewById(R.id.viewAttendantReception);
        ((EditTextAutoComplete) reception.getChildAt(1)).setText("Tom Hall");
        ((EditTextAutoComplete) reception.getChildAt(1)).validateNow();
        shadowOf(save).clickMenuItem(R.id.com_menu_send);
        assertTrue(sentText(save).contains("Tom Hall"));
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Jobs.idle();
        assertTrue(page(main, AttendantsFragment.class), page(main, AttendantsFragment.class).contains("Tom Hall"));
        assertTrue(page(main, AttendantsFragment.class), page(main, AttendantsFragment.class).contains("Reception: Tom Hall"));
    }

    @Test
    public void attendantSlotsFollowTheCongregationSettings() {
        // commit() writes at once, so the screen opened next reads these counts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("prefAttendantsHall", 3).putInt("prefAttendantsStage", 0).commit();
        AttendantAssignmentDetailSave save = attendantsWeek(Jobs.startMain());
        // Three hall slots give four children, with slot numbers matching child indexes from 1; a
        // stage count of 0 hides the stage layout.
        assertEquals(4, ((LinearLayout) save.findViewById(R.id.viewAttendantHall)).getChildCount());
        assertEquals(View.GONE, save.findViewById(R.id.viewAttendantStage).getVisibility());
        // the person picked for hall slot 2 fills slot 2
        long tom = publisher("Tom", "Hall");
        LinearLayout hall = save.findViewById(R.id.viewAttendantHall);
        ((EditTextAutoComplete) hall.getChildAt(2)).onSearchClick();
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(tom)));
        assertEquals("", ((EditTextAutoComplete) hall.getChildAt(1)).getText().toString());
        assertEquals("Tom Hall", ((EditTextAutoComplete) hall.getChildAt(2)).getText().toString());
        // Settings > Local congregation > attendants: the microphones and stage counts change the slots
        Activity congregation = ImportBackupJobsTest.settingsScreen("PREFS_LOCALCONGREGATION");
        ImportBackupJobsTest.click(congregation, "prefLocalCongregationAttendants");
        Activity attendants = Jobs.startNext(congregation);
        // Each key opens a popup list, and position 2 is picked in each.
        for (String key : new String[] {"prefAttendantsMicrophones", "prefAttendantsStage"}) {
            ImportBackupJobsTest.click(attendants, key);
            android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView counts = SpeakerJobsTest.view(menu.getContentView(), ListView.class);
            counts.performItemClick(counts.getAdapter().getView(2, null, counts), 2, counts.getAdapter().getItemId(2));
            Jobs.idle();
        }
        // A fresh main screen and detail screen read the changed settings.
        save = attendantsWeek(Jobs.startMain());
        assertEquals(3, ((LinearLayout) save.findViewById(R.id.viewAttendantMicrophones)).getChildCount());
        assertEquals(3, ((LinearLayout) save.findViewById(R.id.viewAttendantStage)).getChildCount());
    }
}
