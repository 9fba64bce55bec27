package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.service.common.CommonUtils.DateValue;
import com.service.common.preferences.ImportPreferenceBase.ProgressImport;
import com.service.meetingschedule.preferences.ImportPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.export.ExportHelper;
import xlsx.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ImportRowsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final DateValue WED = new DateValue(2021, 2, 10), SAT = new DateValue(2021, 2, 13);

    /** Item id of ImportPreference, one sheet row, and a query that must count 1 afterwards. */
    private static final Object[][] SHEETS = {
            { 0, new Object[] { "Lee", "Ann", 0, 1 }, "SELECT Count(*) FROM students WHERE LastName='Lee' AND FirstName='Ann' AND SexMF=0 AND discussion=1" },
            { 1, new Object[] { "Cole", "Al", 1 }, "SELECT Count(*) FROM students WHERE LastName='Cole' AND FirstName='Al' AND SexMF=1 AND Prayers=1" },
            { 2, new Object[] { "Dunn", "Bo", "East", 1, 0, 0, 0, 0, 0, 1 }, "SELECT Count(*) FROM students s JOIN service_groups g ON s.idGroup=g._id WHERE s.LastName='Dunn' AND g.Name='East' AND s.SexMF=1" },
            { 6, new Object[] { 12, "Hope", "Faith" }, "SELECT Count(*) FROM publictalks t JOIN publictalks_subjects s ON t.idGroup=s._id WHERE t.Number=12 AND t.Title='Hope' AND s.Name='Faith'" },
            { 5, new Object[] { "Ford", "Cy", "12", 3, "Hilltop" }, "SELECT Count(*) FROM students s JOIN congregation c ON s.idCongregation=c._id WHERE s.LastName='Ford' AND c.Name='Hilltop' AND s.ListTalks='12'" },
            { 3, new Object[] { WED, 10, "", 0, 0, "", 0, "Ann Lee" }, "SELECT Count(*) FROM assignments a JOIN students s ON a.idStudent=s._id WHERE a.Assignment=10 AND s.LastName='Lee' AND a.DayWeek=8" },
            { 4, new Object[] { WED, "Al Cole", "", "Bo Dunn" }, "SELECT Count(*) FROM midweek_meetings m JOIN students c ON m.idChairmanLAMM=c._id JOIN students t ON m.idTreasures=t._id WHERE c.LastName='Cole' AND t.LastName='Dunn' AND m.Day=10" },
            { 8, new Object[] { SAT, "Al Cole", 5, 12, "Cy Ford", "", "Hilltop" }, "SELECT Count(*) FROM publictalks_assignments w JOIN publictalks t ON w.idTalk=t._id JOIN students s ON w.idStudent=s._id JOIN students c ON w.idChairman=c._id JOIN congregation g ON w.idCongregation=g._id WHERE t.Number=12 AND s.LastName='Ford' AND c.LastName='Cole' AND g.Name='Hilltop' AND w.Song=5" },
            { 9, new Object[] { "Hall", SAT, "09:30", "Al Cole", "East" }, "SELECT Count(*) FROM service_assignments a JOIN locations l ON a.idLocation=l._id JOIN students s ON a.idConductor=s._id JOIN service_assignments_groups x ON x.idAssignment=a._id JOIN service_groups g ON x.idGroup=g._id WHERE a.idGroup=1 AND l.Name='Hall' AND s.LastName='Cole' AND g.Name='East' AND a.HourStart='09:30'" },
            { 10, new Object[] { "Square", SAT, "10:00", "12:00", "Bo Dunn; Ann Lee" }, "SELECT Count(*) FROM service_assignments a JOIN locations l ON a.idLocation=l._id WHERE a.idGroup=2 AND l.Name='Square' AND (SELECT Count(idPublisher) FROM service_assignments_publishers p WHERE p.idAssignment=a._id AND p.HourStart='10:00')=2" },
            { 11, new Object[] { "Bo Dunn", WED, SAT, 0, 2, "09:00", "11:00" }, "SELECT Count(*) FROM publishers_schedules p JOIN students s ON p.idPublisher=s._id JOIN publishers_schedules_hours h ON h.idSchedule=p._id WHERE s.LastName='Dunn' AND p.DayEnd=13 AND h.DayOfWeek=1 AND h.HourEnd='11:00'" },
            { 12, new Object[] { WED, 2, "Al Cole" }, "SELECT Count(*) FROM attendant_brothers b JOIN attendant_weeks w ON b.idWeek=w._id JOIN students s ON b.idBrother=s._id WHERE b.AttendantType=2 AND s.LastName='Cole' AND w.Day=10" },
            { 13, new Object[] { "Ann Lee", WED, SAT, "trip" }, "SELECT Count(*) FROM absences a JOIN students s ON a.idPublisher=s._id WHERE s.LastName='Lee' AND a.DayIni=10 AND a.DayEnd=13 AND a.Notes='trip'" },
    };

    @Test
    public void eachSheetRowLandsAsItsRows() throws Exception {
        Workbook book = new Workbook();
        for (Object[] sheet : SHEETS) {
            Workbook.Worksheet.Row row = book.addNamedSheet("S" + sheet[0]).addRow();
            Object[] cells = (Object[]) sheet[1];
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] instanceof String)
                    row.setSharedString(i, (String) cells[i]);
                else
                    row.setInteger(i, cells[i] instanceof DateValue ? new DateValue(1899, 11, 30).daysBetween((DateValue) cells[i]) : (Integer) cells[i]);
            }
        }
        File file = tmp.newFile("import.xlsx");
        book.writeToStream(org.robolectric.RuntimeEnvironment.getApplication(), new FileOutputStream(file));
        MainActivity main = Jobs.startMain();
        ProgressImport progress = new ProgressImport(main, new ArrayList<>());
        for (int i = 0; i < SHEETS.length; i++)
            ImportPreference.GetImportListenerBase(main).onClick(new ExportHelper.DocumentSource(file), (Integer) SHEETS[i][0], i + 1, progress);
        MeetingScheduleQueries q = Jobs.db();
        for (Object[] sheet : SHEETS) {
            Cursor c = q.rawQuery((String) sheet[2]);
            c.moveToFirst();
            assertEquals("item " + sheet[0], 1, c.getInt(0));
            c.close();
        }
        assertEquals(SHEETS.length, progress.Imported);
    }
}
