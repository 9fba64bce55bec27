/*
 * Robolectric tests of the midweek schedule screens. They cover building a month programme in
 * ScheduleActivity, editing parts, notes and halls, and what MidweekFragment lists as a result.
 * Tests press views and menu items by id, then check the database directly through count and
 * table; both run SQL on a fresh MeetingScheduleQueries and close it. Several static helpers
 * (student, pick, count, page, rows, drawer, context) are also used by MidweekExportJobsTest.
 * buildMonth opens the schedule editor, saves it unchanged and hands RESULT_OK back to
 * MainActivity, so the month's meetings and slots exist before the UI checks.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidweekJobsTest {

    @Test
    public void buildMonthListsItsWeeksOnTheMidweekPage() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        // A default month save must create at least four meetings and sixteen slots.
        assertTrue(count("SELECT * FROM midweek_meetings") >= 4);
        assertTrue(count("SELECT * FROM assignments") >= 16);
        // texts() ends each visible TextView with " · ", so this only proves that the first row
        // shows some text.
        assertTrue(rows(main).get(0).contains("·"));
        String classroom = MidweekFragment.getHallName(main, 1);
        assertTrue(String.join("|", rows(main)).contains(classroom));
        // A classroom's block shows when it has parts: an imported week stores 0 halls, a week may have no classroom parts.
        MeetingScheduleQueries db = Jobs.db();
        ContentValues halls = new ContentValues();
        halls.put("halls", 0);
        // Today's meeting is stored with 0 halls. The classroom must still be listed, because its
        // parts remain.
        db.saveMidweekAssignment(CommonUtils.today(), 4, halls);
        main.reloadData();
        Jobs.idle();
        assertTrue(String.join("|", rows(main)).contains(classroom));
        halls.put("halls", 1);
        db.saveMidweekAssignment(CommonUtils.today(), 4, halls);
        // Clears hall 1 on every day of the month, not only meeting days. With halls set back to 1
        // and no classroom parts left, the classroom block must disappear.
        for (CommonUtils.DateValue d = new CommonUtils.DateValue(CommonUtils.today().year, CommonUtils.today().month, 1); d.month == CommonUtils.today().month; d.addDays(1))
            db.clearHall(d, 1);
        db.close();
        main.reloadData();
        Jobs.idle();
        assertFalse(String.join("|", rows(main)).contains(classroom));
    }

    @Test
    public void monthProgrammeTakesTheMeetingDayHallsAndTypedParts() {
        // A meeting-time record with Weekend 0 and DayOfWeek 4. The asserts below expect it at
        // day-spinner position 3 and the saved meetings on Thursdays.
        ContentValues time = new ContentValues();
        time.put("Year", 2000);
        time.put("Month", 0);
        time.put("Day", 1);
        time.put("Weekend", 0);
        time.put("DayOfWeek", 4);
        MeetingScheduleQueries db = Jobs.db();
        db.insertMeetingTime(time);
        db.close();
        MainActivity main = Jobs.startMain();
        main.findViewById(19).performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        ScheduleActivity schedule = (ScheduleActivity) Jobs.startNext(main);
        android.widget.Spinner day = (android.widget.Spinner) schedule.findViewById(R.id.spinMeetingDay);
        assertEquals(7, day.getCount());
        assertEquals(3, day.getSelectedItemPosition());
        // Moving to the next month and back must keep the chosen meeting day.
        for (int button : new int[] {R.id.btnMonthNext, R.id.btnMonthPrevious}) {
            schedule.findViewById(button).performClick();
            assertEquals(3, day.getSelectedItemPosition());
        }
        View week = firstWeekPage(schedule);
        // Adds an "Other" part with its own text and a time of 7. The week's part list must then
        // hold five rows.
        week.findViewById(R.id.btnAdd).performClick();
        AlertDialog part = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) part.findViewById(R.id.rdoOther)).setChecked(true);
        ((EditText) part.findViewById(R.id.txtOther)).setText("Song practice");
        ((EditText) part.findViewById(R.id.txtTime)).setText("7");
        ok(part);
        android.view.ViewGroup parts = (android.view.ViewGroup) week.findViewById(R.id.viewAssignments);
        assertEquals(5, parts.getChildCount());
        shadowOf(schedule).clickMenuItem(R.id.com_menu_save);
        // The schedule was started for a result, so MainActivity needs this result handed over
        // before it reloads.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        Jobs.idle();
        // Two rows must carry the typed part, with equal row counts in hall 0 and hall 1.
        assertEquals(2, count("SELECT * FROM assignments WHERE Assignment=0 AND Time=7 AND OtherTxt='Song practice' AND Notes IS NULL"));
        assertEquals(count("SELECT * FROM assignments WHERE Hall=0"), count("SELECT * FROM assignments WHERE Hall=1"));
        try (Cursor cursor = Jobs.db().rawQuery("SELECT Year, Month, Day FROM midweek_meetings")) {
            // moveToFirst must succeed, so an empty meetings table fails instead of passing
            // silently.
            assertTrue(cursor.moveToFirst());
            do
                assertEquals(java.util.Calendar.THURSDAY, new CommonUtils.DateValue(cursor).toCalendar().get(java.util.Calendar.DAY_OF_WEEK));
            while (cursor.moveToNext());
        }
        // A part's date is its meeting's, the month's first Thursday included where its week starts before the month.
        drawer(main, -4);
        MidweekExportJobsTest.choosePeriod(main, 1);
        main.findViewById(21).performClick();
        Activity slips = Jobs.startNext(main);
        android.widget.ListAdapter slipRows = MidweekExportJobsTest.findList(slips.findViewById(android.R.id.content)).getAdapter();
        // TreeSets make the comparison independent of order and duplicates.
        java.util.Set<String> thursdays = new java.util.TreeSet<>(), listed = new java.util.TreeSet<>();
        for (CommonUtils.DateValue d = new CommonUtils.DateValue(CommonUtils.today().year, CommonUtils.today().month, 1); d.month == CommonUtils.today().month; d.addDays(1))
            if (d.toCalendar().get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.THURSDAY)
                thursdays.add(d.toDisplayString(main));
        // Each slip's text before " - " is taken as its displayed date.
        for (int i = 0; i < slipRows.getCount(); i++)
            listed.add(slipRows.getItem(i).toString().split(" - ")[0]);
        assertEquals(thursdays, listed);
        // One slip per stored assignment.
        assertEquals(count("SELECT * FROM assignments"), slipRows.getCount());
        // A reopened month changes the rows of the part edited, in each hall with their students, and keeps the others:
        // a classroom's deleted slot, an imported part of a classroom only, a week whose main hall was cleared; a second
        // Return visit whose first has no classroom slot.
        long ann = student("Ann", "Lee");
        db = Jobs.db();
        ContentValues student = new ContentValues();
        student.put("idStudent", ann);
        db.updateAssignments(CommonUtils.today(), 1, java.util.Collections.singletonList(WeekFragment.Assignment_TYPE_BIBLE_STUDY), student);
        // Deletes the first two hall-1 rows whose Assignment is 10 or 30. These are the
        // classroom's removed slots that the reopen must not bring back.
        try (Cursor slot = db.rawQuery("SELECT _id FROM assignments WHERE Hall=1 AND Assignment IN (10, 30) ORDER BY _id LIMIT 2")) {
            while (slot.moveToNext())
                db.deleteAssignment(slot.getLong(0));
        }
        // Steps forward from the 1st to the month's first Thursday.
        CommonUtils.DateValue thursday = new CommonUtils.DateValue(CommonUtils.today().year, CommonUtils.today().month, 1);
        while (thursday.toCalendar().get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.THURSDAY)
            thursday.addDays(1);
        // A part saved in hall 1 only. A reopen must keep it although the main hall has no
        // counterpart.
        db.saveAssignment("Bo", "", thursday, 0, 0, "", WeekFragment.Assignment_TYPE_INITIAL_CALL, "12", 0, 1, 0, "");
        for (int hall = 0; hall < 2; hall++)
            db.saveAssignment("", "", thursday, 0, 0, "", WeekFragment.Assignment_TYPE_RETURN_VISIT, "Use a tract", 0, hall, 0, "");
        thursday.addDays(7);
        // The following Thursday's main hall is cleared, and that week must also come back
        // unchanged.
        db.clearHall(thursday, 0);
        db.close();
        // Snapshot of hall 0 and 1 rows outside the parts edited below. It excludes Assignment 0
        // and 70, the first two rows of type 60 and the lowest-id row of type 30, and must read
        // the same after the edits are saved.
        String others = "SELECT * FROM assignments WHERE Hall<2 AND Assignment NOT IN (0, 70) AND _id NOT IN (SELECT _id FROM assignments WHERE Assignment=60 ORDER BY _id LIMIT 2)"
                + " AND _id<>(SELECT min(_id) FROM assignments WHERE Assignment=30)", kept = table(others);
        main.findViewById(19).performClick();
        org.robolectric.android.controller.ActivityController<ScheduleActivity> reopened = org.robolectric.Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Jobs.idle();
        android.view.ViewGroup shown = (android.view.ViewGroup) firstWeekPage(reopened.get()).findViewById(R.id.viewAssignments);
        // The part typed earlier must show with its text and the resource string formatted with
        // "7".
        assertTrue(texts(shown), texts(shown).contains("Song practice · " + main.getString(2131755503, "7")));
        // After Month Next the page shows the next month's week, after Previous its own again; its edits are stored.
        reopened.get().findViewById(R.id.btnMonthNext).performClick();
        // The same page now shows the next month's week, which has four rows.
        assertEquals(4, shown.getChildCount());
        reopened.get().findViewById(R.id.btnMonthPrevious).performClick();
        for (int row : new int[] {2, 3}) {
            ((android.view.ViewGroup) shown.getChildAt(row)).getChildAt(0).performClick();
            part = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) part.findViewById(R.id.txtTime)).setText("9");
            if (row == 3) { // a video part needs no number
                ((EditText) part.findViewById(R.id.txtNumber)).setText("");
                ((android.widget.CheckBox) part.findViewById(R.id.chkVideo)).setChecked(true);
            }
            ok(part);
            // A part with valid input closes its dialog on OK.
            assertFalse(part.isShowing());
        }
        // Song practice removed, classroom 2 raised and a Talk added are kept by a rotation and saved.
        ((android.view.ViewGroup) shown.getChildAt(4)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((EditText) firstWeekPage(reopened.get()).findViewById(R.id.txtAuxiliary)).setText("2");
        firstWeekPage(reopened.get()).findViewById(R.id.btnAdd).performClick();
        part = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) part.findViewById(R.id.rdoTalk)).setChecked(true);
        ((EditText) part.findViewById(R.id.txtStudyPointTxt)).setText("Be kind");
        ok(part);
        reopened.recreate();
        Jobs.idle();
        shadowOf(reopened.get()).clickMenuItem(R.id.com_menu_save);
        // The rows outside the edit are byte-for-byte the same strings as before the reopen.
        assertEquals(kept, table(others));
        // The edited time of 9 must reach both halls' rows, and the type-60 rows must keep the
        // student set earlier.
        assertEquals(2, count("SELECT * FROM assignments WHERE Time=9 AND Assignment=60 AND idStudent=" + ann));
        assertEquals(2, count("SELECT * FROM assignments WHERE Time=9 AND Assignment=30"));
        assertEquals(0, count("SELECT * FROM assignments WHERE OtherTxt='Song practice'"));
        // Raising classrooms to 2 adds six hall-2 rows.
        assertEquals(6, count("SELECT * FROM assignments WHERE Hall=2"));
        assertEquals(3, count("SELECT * FROM assignments WHERE Assignment=70 AND StudyPointTxt='Be kind'"));
        assertEquals(3, count("SELECT * FROM assignments WHERE StudyPointTxt='Use a tract'"));
        // Lowered to one classroom, the week keeps no classroom-2 rows and reopens with one; next month's week without a
        // record, whose only part is in classroom 1, is saved with no row added.
        CommonUtils.DateValue later = thursday.copy();
        while (later.month == thursday.month)
            later.addDays(7);
        db = Jobs.db();
        // The only part of that next-month week, saved in classroom 1, with no meeting record for
        // the week.
        db.saveAssignment("", "", later, 0, 0, "", WeekFragment.Assignment_TYPE_RETURN_VISIT, "Ask a question", 0, 1, 0, "");
        db.close();
        kept = table("SELECT * FROM assignments WHERE Hall<2");
        // Pass 0 reopens with 2 classrooms and lowers them to 1. Pass 1 must reopen with 1, then
        // moves to the next month before saving, so the week without a record is saved too.
        for (int reopen = 0; reopen < 2; reopen++) {
            main.findViewById(19).performClick();
            reopened = org.robolectric.Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            Jobs.idle();
            EditText auxiliary = firstWeekPage(reopened.get()).findViewById(R.id.txtAuxiliary);
            assertEquals(reopen == 0 ? "2" : "1", auxiliary.getText().toString());
            auxiliary.setText("1");
            if (reopen == 1)
                reopened.get().findViewById(R.id.btnMonthNext).performClick();
            shadowOf(reopened.get()).clickMenuItem(R.id.com_menu_save);
        }
        assertEquals(0, count("SELECT * FROM assignments WHERE Hall=2"));
        // Comparing only up to the last seeded row's _id proves that no hall 0 or 1 row was added
        // by the saves.
        assertEquals(kept, table("SELECT * FROM assignments WHERE Hall<2 AND _id<=(SELECT max(_id) FROM assignments WHERE StudyPointTxt='Ask a question')"));
        assertEquals(1, count("SELECT * FROM assignments WHERE StudyPointTxt='Ask a question'"));
    }

    /**
     * Returns the view of the first WeekFragment that has one, in getFragments order, or null when
     * none has been created yet.
     */
    private static View firstWeekPage(ScheduleActivity schedule) {
        for (androidx.fragment.app.Fragment fragment : schedule.getSupportFragmentManager().getFragments())
            if (fragment instanceof WeekFragment && fragment.getView() != null)
                return fragment.getView();
        return null;
    }

    @Test
    public void monthProgrammeTakesALivingPartTickedAfterTheAppCameBack() {
        MainActivity main = Jobs.startMain();
        main.findViewById(19).performClick();
        org.robolectric.android.controller.ActivityController<ScheduleActivity> schedule = org.robolectric.Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Jobs.idle();
        // Runs the activity through a full background-and-return cycle with a saved state, so the
        // checkbox below is ticked on a restored screen.
        schedule.pause().saveInstanceState(new android.os.Bundle()).stop().restart().start().resume();
        ((androidx.viewpager.widget.ViewPager) schedule.get().findViewById(R.id.container)).setCurrentItem(1);
        Jobs.idle();
        ((android.widget.CheckBox) firstWeekPage(schedule.get()).findViewById(R.id.chkLiving2)).setChecked(true);
        shadowOf(schedule.get()).clickMenuItem(R.id.com_menu_save);
        // Ticking the second living part must store livings=2 on one meeting.
        assertEquals(1, count("SELECT * FROM midweek_meetings WHERE livings=2"));
    }

    @Test
    public void assignStudentToASlotFromItsRow() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        long ann = student("Ann", "Lee");
        drawer(main, -4);
        ListView list = page(main).getListView();
        // Clicking the first row opens the assignment editor for that slot.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(main).peekNextStartedActivity();
        AssignmentDetailSave save = (AssignmentDetailSave) Jobs.startNext(main);
        pick((EditTextAutoComplete) save.findViewById(R.id.txtStudent), "Ann");
        // The hall spinner offers two halls for the built month.
        assertEquals(2, ((android.widget.Spinner) save.findViewById(R.id.spinHall)).getCount());
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        assertEquals(1, count("SELECT * FROM assignments WHERE idStudent=" + ann));
        // The editor was started for a result, so the result is handed back before the list
        // reloads.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());
        Jobs.idle();
        assertTrue(rows(main).get(0).contains("Ann"));
    }

    @Test
    public void noteFromContextMenuIsSavedAndShown() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        assign(main, student("Ann", "Lee"));
        // Context item 15 opens the note dialog for row 0. edit() finds its text field by
        // searching the decor view.
        context(main, 0, 15);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(dialog.getWindow().getDecorView()).setText("Bring a Bible");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals(1, count("SELECT * FROM assignments WHERE Notes='Bring a Bible'"));
        assertTrue(String.join("|", rows(main)).contains("Bring a Bible"));
        long first = page(main).getListView().getItemIdAtPosition(0), second = page(main).getListView().getItemIdAtPosition(1);
        ContentValues values = new ContentValues();
        values.put("idStudent", student("Bo", "Kim"));
        MeetingScheduleQueries db = Jobs.db();
        // A different student on the second row, so the two notes belong to distinct assignments.
        db.updateAssignment(second, values);
        db.close();
        main.reloadData();
        Jobs.idle();
        context(main, 1, 15);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(dialog.getWindow().getDecorView()).setText("Bring a pen");
        ok(dialog);
        // Reopening row 0's note must show its own note, not the one just typed on row 1.
        context(main, 0, 15);
        assertEquals("Bring a Bible", edit(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView()).getText().toString());
        assertEquals(1, count("SELECT * FROM assignments WHERE _id=" + first + " AND Notes='Bring a Bible'"));
        assertEquals(1, count("SELECT * FROM assignments WHERE _id=" + second + " AND Notes='Bring a pen'"));
        assertTrue(rows(main).get(1).contains("Bring a pen"));
    }

    @Test
    public void specialWeekBlocksItsMeeting() {
        MainActivity main = Jobs.startMain();
        MeetingScheduleQueries db = Jobs.db();
        // A special week with type 2 and empty text, built from the first listed row's date.
        db.insertSpecialWeek(db.buildScheduleValues(new CommonUtils.DateValue(page(main).getBundle(0)), 2, ""));
        db.close();
        main.reloadData();
        Jobs.idle();
        // itemId 0 only builds the menu. Item 11 must be missing for the blocked week.
        Menu menu = context(main, 0, 0);
        assertNull(menu.findItem(11));
        ListView list = page(main).getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(SpecialEventsDetailSave.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editMidweekWeekSavesItsPartsAndShowsThem() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        String[] names = {"Al", "Bo", "Cy", "Dan", "Ed", "Fay"};
        // names[i] is picked into fields[i]. For example, the first name goes into the chairman
        // field.
        int[] fields = {R.id.txtChairman, R.id.txtPrayer_O, R.id.txtTreasures, R.id.txtLiving1, R.id.txtBibleStudy, R.id.txtReader};
        for (String name : names)
            student(name, "Kim");
        drawer(main, -2);
        ListView list = page(main).getListView();
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getItemIdAtPosition(last));
        Intent next = shadowOf(main).peekNextStartedActivity();
        MidweekAssignmentDetailSave save = (MidweekAssignmentDetailSave) Jobs.startNext(main);
        // The editor shows a dialog on opening, which is confirmed first so the person fields can
        // be reached.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        for (int i = 0; i < names.length; i++)
            pick((EditTextAutoComplete) save.findViewById(fields[i]), names[i]);
        // Menu item 4 opens the songs and titles dialog.
        shadowOf(save).clickMenuItem(4);
        AlertDialog songs = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) songs.findViewById(R.id.txtSongS)).setText("12");
        ((EditText) songs.findViewById(R.id.txtTreasures)).setText("Wise words");
        ok(songs);
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());
        Jobs.idle();
        // All six person columns must be set, and the song and title typed in the dialog stored.
        assertEquals(1, count("SELECT * FROM midweek_meetings WHERE idChairmanLAMM>0 AND idPrayerO>0 AND idTreasures>0 AND idLiving1>0"
                + " AND idCongregationBS>0 AND idReaderBS>0 AND SongS=12 AND titleTreasures='Wise words'"));
        assertTrue(rows(main).get(last).contains("Al Kim"));
    }

    @Test
    public void newAssignmentFromFabIsSavedUnderItsWeek() {
        MainActivity main = Jobs.startMain();
        long ann = student("Ann", "Lee");
        drawer(main, -4);
        main.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        AssignmentDetailSave save = (AssignmentDetailSave) Jobs.startNext(main);
        CommonUtils.DateValue day = CommonUtils.today();
        // The 17th of the current month, entered through the date picker.
        day = new CommonUtils.DateValue(day.year, day.month, 17);
        save.findViewById(R.id.txtDate).findViewById(app.resources.IdRes.date_button).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.year, day.month, day.day);
        ok(picker);
        pick((EditTextAutoComplete) save.findViewById(R.id.txtStudent), "Ann");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // The editor's own result intent is handed back, so MainActivity sees what was saved.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Jobs.idle();
        // The row is keyed by its week. If toWeekStart moves the 17th back to the 15th, the row
        // must have DayWeek=15.
        day.toWeekStart();
        assertEquals(1, count("SELECT * FROM assignments WHERE idStudent=" + ann + " AND DayWeek=" + day.day));
        assertTrue(rows(main).get(0).contains("Ann"));
    }

    @Test
    public void emptySlotIsDeletedFromItsContextMenu() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        drawer(main, -4);
        int before = count("SELECT * FROM assignments");
        long id = page(main).getListView().getItemIdAtPosition(0);
        // Context item 12 on row 0, then its confirmation dialog.
        context(main, 0, 12);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(before - 1, count("SELECT * FROM assignments"));
        assertEquals(0, count("SELECT * FROM assignments WHERE _id=" + id));
    }

    @Test
    public void clearingAHallEmptiesOnlyThatHallInThatWeek() {
        // commit, not apply, so the preference is written before MainActivity starts and reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("prefLocalHalls", 1).commit();
        MainActivity main = Jobs.startMain();
        main.findViewById(19).performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        ScheduleActivity schedule = (ScheduleActivity) Jobs.startNext(main);
        // Meeting index 2 is chosen in the schedule before saving.
        schedule.setMeetingIndex(2);
        shadowOf(schedule).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        drawer(main, -4);
        NavigationJobsTest.period(main, 6);
        // At period position 6 the list can be empty; the next period is then shown.
        if (page(main).getListView().getAdapter().getCount() == 0)
            shadowOf(main).clickMenuItem(R.id.menu_next);
        Jobs.idle();
        android.os.Bundle row = page(main).getBundle(0);
        // Row 0's week key, used to scope the counts to that week.
        String week = " WHERE YearWeek=" + row.getInt("YearWeek") + " AND MonthWeek=" + row.getInt("MonthWeek") + " AND DayWeek=" + row.getInt("DayWeek");
        int before = count("SELECT * FROM assignments");
        context(main, 0, 13);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(0, count("SELECT * FROM assignments" + week + " AND Hall=" + row.getInt("Hall")));
        // Four rows remain in the week and the total drops by four, so the week held eight rows
        // and half were in the cleared hall.
        assertEquals(4, count("SELECT * FROM assignments" + week));
        assertEquals(before - 4, count("SELECT * FROM assignments"));
    }

    /**
     * Presses the positive button and lets the work it queues finish.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
    }

    /**
     * Sets the student on row 0 straight in the database, then reloads, bypassing the editor.
     */
    private static void assign(MainActivity main, long student) {
        drawer(main, -4);
        ContentValues values = new ContentValues();
        values.put("idStudent", student);
        MeetingScheduleQueries db = Jobs.db();
        db.updateAssignment(page(main).getListView().getItemIdAtPosition(0), values);
        db.close();
        main.reloadData();
        Jobs.idle();
    }

    /**
     * Saves the month programme unchanged. The editor must finish, and its result is handed back
     * so the list reloads with the new slots.
     */
    private static void buildMonth(MainActivity main) {
        main.findViewById(19).performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        ScheduleActivity schedule = (ScheduleActivity) Jobs.startNext(main);
        shadowOf(schedule).clickMenuItem(R.id.com_menu_save);
        assertTrue(schedule.isFinishing());
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        Jobs.idle();
    }

    /**
     * Inserts a student with SexMF 1 and every part flag set, so the student is offered for any
     * part. Returns the new row id and closes the connection even if the insert throws.
     */
    static long student(String first, String last) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", 1);
        for (String column : new String[] {"BibleReading", "InitialCall", "ReturnVisits", "BibleStudy", "Explaining", "Talk", "Status"})
            values.put(column, 1);
        MeetingScheduleQueries db = Jobs.db();
        try {
            return db.insertStudentRecord(values);
        } finally {
            db.close();
        }
    }

    /**
     * Focuses the field, types the text and idles so suggestions are filtered, then shows the
     * dropdown and completes with its first entry. That entry is whatever the filter lists first,
     * not necessarily an exact match.
     */
    static void pick(EditTextAutoComplete field, String text) {
        field.textField.requestFocus();
        field.textField.setText(text);
        Jobs.idle();
        field.textField.showDropDown();
        Jobs.idle();
        field.textField.setListSelection(0);
        field.textField.performCompletion();
        Jobs.idle();
    }

    /**
     * Returns the number of rows the query yields. The cursor closes before the connection.
     */
    static int count(String sql) {
        MeetingScheduleQueries db = Jobs.db();
        try (Cursor cursor = db.rawQuery(sql)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Dumps every row as text so two snapshots compare as strings. Without ORDER BY, equal
     * snapshots also need the rows in the same order.
     */
    private static String table(String sql) {
        MeetingScheduleQueries db = Jobs.db();
        try (Cursor cursor = db.rawQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext())
                rows.append(android.database.DatabaseUtils.dumpCurrentRowToString(cursor));
            return rows.toString();
        } finally {
            db.close();
        }
    }

    /**
     * Returns the first MidweekFragment the fragment manager holds, or null when none is attached.
     */
    static MidweekFragment page(MainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof MidweekFragment)
                return (MidweekFragment) fragment;
        return null;
    }

    /**
     * Inflates a fresh view for every adapter item, not only the ones on screen, and flattens each
     * with texts().
     */
    static List<String> rows(MainActivity main) {
        ListView list = page(main).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /**
     * A hidden view yields "" together with its whole subtree; a visible TextView yields its text
     * plus " · "; groups join their children. For example, a row with a visible "A" and a hidden
     * "B" gives "A · ".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof android.widget.TextView)
            return ((android.widget.TextView) view).getText() + " · ";
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /**
     * Depth-first search returning the first EditText, or null when there is none.
     */
    static EditText edit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            if (edit(((android.view.ViewGroup) view).getChildAt(i)) != null)
                return edit(((android.view.ViewGroup) view).getChildAt(i));
        return null;
    }

    /**
     * Finds the drawer position for the entry id and clicks it with a freshly built view. Idling
     * lets the page switch finish.
     */
    static void drawer(MainActivity main, long id) {
        com.service.common.NavigationDrawerFragment fragment = (com.service.common.NavigationDrawerFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) fragment.getView();
        int position = fragment.getPositionById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
        Jobs.idle();
    }

    /**
     * Builds the context menu by calling the fragment's handler with menu info for the given row.
     * A nonzero itemId is then selected through the activity, while 0 only returns the menu for
     * inspection.
     */
    static Menu context(MainActivity main, int position, int itemId) {
        ListView list = page(main).getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        page(main).onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position)));
        if (itemId != 0)
            main.onContextItemSelected(menu.findItem(itemId));
        Jobs.idle();
        return menu;
    }
}
