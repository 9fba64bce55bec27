/*
 * Robolectric tests run against the app database from Jobs.db(). They check that the schema
 * exists, then store data either directly through MeetingScheduleQueries or by filling an activity
 * and clicking its save item. Each result is read back through SQL counts or the query cursors the
 * screens use. Screen work is finished with Jobs.idle before the database is read, so writes made
 * after a click are visible.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.service.common.CommonUtils.DateValue;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.database.DrawerAdapter.DrawerItem;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private MeetingScheduleQueries q;

    @Before
    public void open() {
        q = Jobs.db();
    }

    /**
     * Arguments are turned into strings for the bind array. The method returns the first column of
     * the first row as a long, so it serves both for counts and for fetching a single _id, and it
     * closes the cursor before returning.
     */
    private long count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = String.valueOf(args[i]);
        Cursor c = q.rawQueryArgs(sql, values);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private long person(String first, String last) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", 1);
        return q.insertStudentRecord(values);
    }

    /**
     * The texts alternate between a view id written as a decimal string and the text for that
     * view: "" + R.id.txtName, "Hall" fills that field. An odd number of strings throws at texts[i
     * + 1]. A null intent is replaced by an empty one.
     */
    private static <T extends Activity> T screen(Class<T> type, Intent intent, String... texts) {
        T activity = Jobs.start(type, intent == null ? new Intent() : intent);
        for (int i = 0; i < texts.length; i += 2)
            ((EditText) activity.findViewById(Integer.parseInt(texts[i]))).setText(texts[i + 1]);
        return activity;
    }

    private static void save(Activity activity) {
        // Idling after the click lets the work queued by the save finish before the test reads the
        // database.
        shadowOf(activity).clickMenuItem(R.id.com_menu_save);
        Jobs.idle();
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Leaves the cursor on the matching row, so text() reads from that row; throws AssertionError
     * when no row has the id.
     */
    private static Cursor row(Cursor c, long id) {
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            if (c.getLong(c.getColumnIndexOrThrow("_id")) == id)
                return c;
        throw new AssertionError("no row " + id);
    }

    @Test
    public void schemaIsCreatedOnFirstOpen() {
        // The list names 23 tables, so a count of 23 means each one exists.
        assertEquals(23, count("SELECT Count(*) FROM sqlite_master WHERE type='table' AND name IN ('students','students_family',"
                + "'congregation','service_groups','publictalks_subjects','publictalks','publictalks_assignments','specialweeks',"
                + "'midweek_meetings','assignments','attendant_weeks','attendant_brothers','locations','arrangements',"
                + "'arrangements_groups','arrangements_conductors','service_assignments','service_assignments_publishers',"
                + "'service_assignments_groups','publishers_schedules','publishers_schedules_hours','absences','meeting_times')"));
        assertTrue(q.isTableEmpty("students"));
    }

    @Test
    public void savedStudentIsListedWithGroup() {
        Jobs.startMain();
        MeetingNavigator.saveServiceGroupWithPending("North", q);
        Activity activity = screen(StudentDetailSaveActivity.class, null, "" + R.id.txtFirstName, "Ann", "" + R.id.txtLastName, "Lee");
        ((Spinner) activity.findViewById(R.id.layoutGroupService).findViewById(R.id.spinnerBox)).setSelection(1);
        save(activity);
        Cursor c = q.queryStudents(null, "Ann", -2, 0, false, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("North", text(c, "GroupDesc"));
        assertNull(text(c, "Congregation"));
        assertEquals(0, q.queryStudents(null, null, -3, 0, false, null).getCount());
    }

    @Test
    public void locationDeleteRemovesTheRow() {
        Activity save = screen(LocationDetailSave.class, null, "" + R.id.txtName, "Hall");
        save.findViewById(R.id.rdoMeetings).performClick();
        save(save);
        // count() returns the first column, so here it yields the new location's _id.
        long id = count("SELECT _id FROM locations WHERE Name='Hall'");
        Activity detail = Jobs.start(LocationDetailActivity.class, new Intent().putExtra("_id", id).putExtra("Name", "Hall"));
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals(0, count("SELECT Count(*) FROM locations"));
    }

    @Test
    public void specialWeekOncePerDate() {
        // The same date and selection are saved twice through the screen; the single row
        // afterwards shows that the second save adds none.
        for (int i = 0; i < 2; i++) {
            Activity activity = Jobs.start(SpecialEventsDetailSave.class, new Intent());
            ((EditTextDate) activity.findViewById(R.id.txtDate)).setDate(new DateValue(2021, 2, 10));
            ((Spinner) activity.findViewById(R.id.spinnerBox)).setSelection(2);
            save(activity);
        }
        assertEquals(1, count("SELECT Count(*) FROM specialweeks"));
    }

    @Test
    public void midweekWeekComesBackWithNames() {
        long chairman = person("Al", "Cole"), reader = person("Bo", "Dunn");
        DateValue date = new DateValue(2021, 2, 10);
        long id = q.insertMidweekAssignment(q.buildMeetingValuesWithSongs(date, chairman, 0, 0, 0, 0, 0, 0, 0, 0, 0, reader, 0,
                1, 1, 5, 6, 7, 15, 0, 0, null, "Gems", null, null, null, "n"));
        // row() finds the inserted week among the cursor's rows, where the person ids come back as
        // names.
        Cursor c = row(q.getCursorByCard(new DrawerItem(-2, ""), new DrawerItem(-5, ""), date, 1, true, false), id);
        assertEquals("Al Cole", text(c, "ChairmanLAMMName"));
        assertEquals("Bo Dunn", text(c, "ReaderBSName"));
        assertEquals("Gems", text(c, "titleTreasures"));
    }

    @Test
    public void weekendAssignmentComesBackThroughScheduleCursor2() {
        long speaker = person("Cy", "Ford"), chairman = person("Di", "Gray");
        long talk = q.insertPublicTalk(q.buildServiceGroupValues(12, "Hope", 0, 0, null));
        DateValue date = new DateValue(2021, 2, 13);
        long id = q.insertPublicTalkAssignment(q.buildMeetingValues(date, talk, "Hope", speaker, "Cy Ford", 0, 1, 0, chairman, 3,
                0, 0, 0, null));
        Cursor c = row(q.queryAssignments(date, 1, true, false), id);
        assertEquals("Cy Ford", text(c, "StudentName"));
        assertEquals("Di Gray", text(c, "ChairmanName"));
        assertEquals(12, c.getInt(c.getColumnIndexOrThrow("Number")));
        assertEquals("Hope", text(c, "Title"));
    }

    /**
     * Stores one service assignment from the first to the last hour, then one shift for each pair
     * of consecutive hours, with publishers[i] as comma-separated ids. Hours 09:00, 10:00, 11:00
     * with publishers "a,b" and "c" give 09:00-10:00 with a and b, and 10:00-11:00 with c.
     * publishers needs hours.length - 1 entries.
     */
    private long service(DateValue date, String[] hours, String... publishers) {
        long id = q.insertServiceAssignment(q.buildMeetingTimeValues(0, 2, date, hours[0], hours[hours.length - 1], 2, 0, null));
        List<ServiceAssignmentDetailSave.AssignmentRow> rows = new java.util.ArrayList<>();
        for (int i = 0; i + 1 < hours.length; i++) {
            ServiceAssignmentDetailSave.AssignmentRow row = new ServiceAssignmentDetailSave.AssignmentRow(i, hours[i], hours[i + 1]);
            row.publishers = new MeetingNavigator.ListSelection();
            row.publishers.ids = publishers[i];
            rows.add(row);
        }
        q.saveAssignmentPublishers(id, rows, true);
        return id;
    }

    @Test
    public void serviceShiftsKeepTheirPublishers() {
        long a = person("Ed", "Hale"), b = person("Fay", "Irwin"), c = person("Gus", "Jay");
        long id = service(new DateValue(2021, 2, 12), new String[] { "09:00", "10:00", "11:00" }, a + "," + b, "" + c);
        // readRows rebuilds the shifts from the stored rows; the second one starts at 10:00, the
        // hour it shares with the first.
        List<ServiceAssignmentDetailSave.AssignmentRow> rows = ServiceAssignmentDetailSave.readRows(q.getServiceShifts(id));
        assertEquals(2, rows.size());
        assertEquals(a + "," + b, rows.get(0).publishers.ids);
        assertEquals("10:00", rows.get(1).hourStart);
        assertEquals("" + c, rows.get(1).publishers.ids);
    }

    @Test
    public void periodClearEmptiesOnlyThatPeriod() {
        long p = person("Hal", "King");
        DateValue jan = new DateValue(2021, 0, 13), feb = new DateValue(2021, 1, 10);
        // The same person is put into a midweek, a weekend and a service entry for each of the two
        // months.
        for (DateValue d : Arrays.asList(jan, feb)) {
            q.insertMidweekAssignment(q.createMidweekValues(d, p));
            q.insertPublicTalkAssignment(q.buildMeetingValues(d, 0, null, 0, null, 0, 0, 0, p, 0, 0, 0, 0, null));
            service(d, new String[] { "09:00", "10:00" }, "" + p);
        }
        MainActivity main = Jobs.startMain();
        // With every flag true, each kind of assignment is cleared for the period of the January
        // date.
        main.applyAssignmentChanges(jan, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true);
        // Count(column) counts non-null values, so these checks hold whether the January rows are
        // deleted or only lose their person. The single value left is the one in the row with
        // Month=1.
        assertEquals(1, count("SELECT Count(idChairmanLAMM) FROM midweek_meetings"));
        assertEquals(1, count("SELECT Count(*) FROM midweek_meetings WHERE Month=1 AND idChairmanLAMM=?", p));
        assertEquals(1, count("SELECT Count(*) FROM publictalks_assignments WHERE Month=1 AND idChairman=?", p));
        assertEquals(1, count("SELECT Count(idChairman) FROM publictalks_assignments"));
        assertEquals(1, count("SELECT Count(idPublisher) FROM service_assignments_publishers"));
    }
}
