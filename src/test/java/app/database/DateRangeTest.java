/*
 * Stores one student with eight absences around two year ends, then counts them through the query
 * layer's date condition for several filter types and reference dates. A second test checks that
 * an absence read back as a Bundle yields its start and end dates under the "Ini" and "End" keys.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Bundle;

import com.service.common.CommonUtils.AssignmentFilter;
import com.service.common.CommonUtils.DateValue;
import com.service.meetingschedule.MeetingNavigator;
import com.service.meetingschedule.MeetingScheduleQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateRangeTest {
    private MeetingScheduleQueries q;

    @Before
    public void absences() {
        q = new MeetingScheduleQueries(RuntimeEnvironment.getApplication(), false);
        q.useFixedRequestCode();
        android.content.ContentValues ann = new android.content.ContentValues();
        ann.put("FirstName", "Ann");
        ann.put("LastName", "Lee");
        q.insertStudentRecord(ann);
        // Months are zero-based, as the bundle test shows (month 11 reads back as "-12-"). These
        // dates are Aug 30 and Sep 1 2020, Nov 15 and Dec 20 2020, Jan 10 and Feb 5 2021, and Aug
        // 31 and Sep 2 2021, so they cross year and month boundaries.
        int[][] dates = { { 2020, 7, 30 }, { 2020, 8, 1 }, { 2020, 10, 15 }, { 2020, 11, 20 }, { 2021, 0, 10 }, { 2021, 1, 5 },
                { 2021, 7, 31 }, { 2021, 8, 2 } };
        for (int[] d : dates)
            q.saveAbsence("Ann Lee", new DateValue(d[0], d[1], d[2]), new DateValue(), null);
    }

    /**
     * WHERE 1 matches every row, so only the appended date condition narrows the count; its bound
     * arguments are built from the same filter.
     */
    private int count(int type, DateValue date) {
        AssignmentFilter filter = new AssignmentFilter(date, type);
        Cursor c = q.rawQueryArgs("SELECT Count(*) FROM absences WHERE 1" + q.buildDateCondition("absences", "Ini", filter),
                q.buildOrderArgs(filter));
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void periodsAcrossTheYearEnd() {
        // Each type selects a different span around the date; the expected numbers count how many
        // of the eight fixture absences fall inside it.
        assertEquals(1, count(1, new DateValue(2021, 0, 20)));
        assertEquals(3, count(2, new DateValue(2021, 0, 20)));
        assertEquals(5, count(3, new DateValue(2021, 1, 20)));
        assertEquals(2, count(8, new DateValue(2021, 0, 1)));
        assertEquals(4, count(4, new DateValue(2020, 3, 1)));
        assertEquals(6, count(5, new DateValue(2021, 0, 20)));
        assertEquals(6, count(5, new DateValue(2020, 8, 1)));
    }

    @Test
    public void absenceBundleReadsTheSuffixedDates() {
        // This absence runs from late December into January, so its two dates lie in different
        // years.
        long id = q.insertAbsence(q.buildAbsenceValues(q.getStudentIdByName("Ann Lee"), new DateValue(2020, 11, 28),
                new DateValue(2021, 0, 3), "x"));
        Bundle bundle = MeetingNavigator.loadAbsenceBundle(id, RuntimeEnvironment.getApplication());
        assertEquals("2020-12-28", new DateValue(bundle, "Ini").getValue());
        assertEquals("2021-01-03", new DateValue(bundle, "End").getValue());
    }
}
