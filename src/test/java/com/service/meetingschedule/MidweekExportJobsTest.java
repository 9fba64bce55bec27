/*
 * Robolectric tests that drive MainActivity and the screens it opens, checking how midweek
 * schedules are auto-assigned, cleared and exported as spreadsheets, PDF forms and plain text.
 * setUp seeds one meeting and one student assignment in the current week. Each test adds its own
 * rows through MeetingScheduleQueries, starts the activity through Jobs, clicks menus, dialogs or
 * context menus, and then reads back what was shared. Export runs are asynchronous, so the helpers
 * poll with Jobs.idle until the share chooser appears, then open the streamed file as an xlsx
 * Workbook or as a PDF.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import xlsx.Workbook;

@RunWith(RobolectricTestRunner.class)
public class MidweekExportJobsTest {

    /**
     * First day of the current week. Seeded rows and later date arithmetic are taken from it.
     */
    private DateValue week;

    @Before
    public void setUp() throws Exception {
        // Runs before any share in the test, so Jobs starts with no file-provider roots left over
        // from an earlier test.
        Jobs.clearFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // toWeekStart changes the DateValue in place. week therefore ends up holding the week's
        // first day, not today.
        week = CommonUtils.today();
        week.toWeekStart();
        MeetingScheduleQueries db = Jobs.db();
        // Names are passed as "Last, First" and empty strings leave a role unfilled. The export
        // assertions below expect these names back in "First Last" order.
        db.importMidweekAssignment(week, "Chair, Carl", "Pray, Paul", "Tres, Tom", "Gem, Gus", "", "", "Live, Lou", "", "", "Study, Sam", "Read, Rob", "Close, Cid", "");
        // Student plus assistant on an initial-call part. Exports are expected to show this pair
        // as "student / assistant" in one cell.
        db.saveAssignment("Stud, Ann", "Help, Bea", week, 0, 0, null, WeekFragment.Assignment_TYPE_INITIAL_CALL, "1", 0, 0, 0, null);
        // Every helper opens and closes its own MeetingScheduleQueries, so the seeding connection
        // is closed before the activity reads the data.
        db.close();
    }

    /**
     * Export work is queued, so this helper idles up to 40 times until a started activity appears.
     * It then unwraps the chooser's EXTRA_INTENT and that intent's EXTRA_STREAM. If nothing starts
     * within 40 rounds, chooser stays null and the test fails at the next line.
     */
    private Uri sharedUri(Activity activity) {
        Intent chooser = null;
        for (int i = 0; i < 40 && chooser == null; i++) {
            Jobs.idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private Workbook sharedWorkbook(Activity activity) throws Exception {
        Workbook wb = new Workbook();
        // readFromUri must report success, so an unreadable or missing file fails here rather than
        // in a later cell lookup.
        assertTrue(wb.readFromUri(activity, sharedUri(activity)));
        return wb;
    }

    /**
     * Flattens rows 1 to 79 and columns 0 to 13 into '|'-separated lines, skipping row 0. Adjacent
     * cells "x" and "y" become "x|y|", which is why contains checks such as "|name|name|" match
     * neighbouring columns. getOrAddRow may add empty rows to the in-memory sheet, which is
     * harmless because the sheet is only read.
     */
    private static String text(Workbook.Worksheet sheet) {
        StringBuilder b = new StringBuilder();
        for (int r = 1; r < 80; r++) {
            for (int c = 0; c < 14; c++)
                b.append(sheet.getOrAddRow(r).getString(c, "")).append('|');
            b.append('\n');
        }
        return b.toString();
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Calls the action-bar spinner's listener directly, passing position as both position and id,
     * instead of changing the spinner's selection. Idling lets the reload that follows finish.
     */
    static void choosePeriod(MainActivity main, int position) {
        Spinner spinner = (Spinner) main.getSupportActionBar().getCustomView();
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        Jobs.idle();
    }

    /**
     * The list is measured and laid out at 1000x3000 so its children exist; getChildAt(position)
     * returns null until then. Robolectric shows the context menu as an AlertDialog, so the helper
     * clicks every row of that dialog whose MenuItem id equals item.
     */
    private static void contextMenu(ListView list, int position, int item) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.showContextMenuForChild(list.getChildAt(position));
        Jobs.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (((android.view.MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == item)
                shadowOf(menu).clickOnItem(i);
        Jobs.idle();
    }

    /**
     * Builds "day=chairman/opening prayer/closing prayer " for each row with a positive _id and
     * skips rows without one. For example, day 12 with the chairman and the two prayers set gives
     * "12=Ned New/Al Old/Ned New ".
     */
    private static String chairmen(MainActivity main) {
        StringBuilder b = new StringBuilder();
        MidweekFragment page = WeekendJobsTest.find(main, MidweekFragment.class);
        for (int i = 0; i < page.listView.getCount(); i++) {
            android.os.Bundle row = page.getBundle(i);
            if (row != null && row.getLong("_id") > 0)
                b.append(row.getInt("Day")).append('=').append(row.getString("ChairmanLAMMName")).append('/').append(row.getString("PrayerName_O"))
                        .append('/').append(row.getString("PrayerName_C")).append(' ');
        }
        return b.toString();
    }

    /**
     * Saves two brothers, then imports one meeting per offset, offsets[i] weeks from week, with
     * chairmen[i] as chairman. At most three offsets fit the chairmen array, and the third gets an
     * empty chairman. Returns the meetings' days of month, space-separated. For example, weeks(-5,
     * -1) seeds meetings five weeks and one week back.
     */
    private String weeks(int... offsets) {
        MeetingScheduleQueries db = Jobs.db();
        db.saveBrother("Al", "Old", null, null, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null);
        db.saveBrother("Ned", "New", null, null, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null);
        String[] chairmen = {"Ned New", "Al Old", ""};
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < offsets.length; i++) {
            DateValue day = week.copy();
            day.addDays(7 * offsets[i]);
            db.importMidweekAssignment(day, chairmen[i], "", "", "", "", "", "", "", "", "", "", "", "");
            days.append(day.day).append(' ');
        }
        db.close();
        return days.toString();
    }

    /**
     * Opens the auto menu and presses the given button on its dialog. The second getLatestDialog
     * then returns the dialog that click opened, and its positive button confirms. Swapping these
     * two steps would press buttons on the wrong dialog.
     */
    private static void autoDialog(MainActivity main, int button) {
        shadowOf(main).clickMenuItem(R.id.menu_auto);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
    }

    @Test
    public void autoAssignPicksTheLeastRecentlyAssigned() {
        // days[2] is next week's meeting, which has no chairman. The first brother last chaired
        // five weeks back and the second one week back, so the least recently assigned is the
        // first.
        String[] days = weeks(-5, -1, 1).split(" ");
        MeetingScheduleQueries db = Jobs.db();
        // An empty discussion slot in the current week. The next line marks the student seeded in
        // setUp as able to take a discussion.
        db.saveAssignment(null, null, week, 0, 0, null, WeekFragment.Assignment_TYPE_DISCUSSION, "2", 0, 0, 0, null);
        db.updateStudentColumn("discussion", 1, String.valueOf(db.getStudentIdByName("Ann Stud")));
        db.close();
        MainActivity main = Jobs.startMain();
        // Started from the students' parts (-4): the week's roles are filled, the Discussion goes to the one marked for it.
        MidweekJobsTest.drawer(main, -4);
        autoDialog(main, AlertDialog.BUTTON_POSITIVE);
        MidweekFragment page = WeekendJobsTest.find(main, MidweekFragment.class);
        String discussion = null;
        for (int i = 0; i < page.listView.getCount(); i++)
            if (page.getBundle(i) != null && page.getBundle(i).getInt("Assignment") == WeekFragment.Assignment_TYPE_DISCUSSION)
                discussion = page.getBundle(i).getString("StudentName");
        assertEquals("Ann Stud", discussion);
        // Drawer entry -2 lists the meetings whose chairman and prayer columns chairmen() reads.
        MidweekJobsTest.drawer(main, -2);
        assertTrue(chairmen(main).contains(days[2] + "=Ned New/Al Old/Ned New"));
    }

    @Test
    public void autoAssignWithOnlyPublicTalksLeavesTheHiddenWeekendRoles() {
        // Saturday of the current week, carrying a public-talk row with only a speaker set.
        DateValue saturday = week.copy();
        saturday.addDays(5);
        MeetingScheduleQueries db = Jobs.db();
        db.saveWeekendAssignment(saturday, "", 0, 0, null, "Speak, Sid", 0, null, "", null, null);
        // Both brothers qualify for chairman, weekend reader and prayers. Any role left empty
        // afterwards is therefore left on purpose, not for lack of candidates.
        for (String name : new String[] {"Wes", "Vic"}) {
            String id = String.valueOf(MidweekJobsTest.student(name, "Brother"));
            for (String column : new String[] {"Chairman", "ReaderW", "Prayers"})
                db.updateStudentColumn(column, 1, id);
        }
        db.close();
        MainActivity main = Jobs.startMain();
        // the profiles' first row is the congregation Bible study
        NavigationJobsTest.toggleProfiles(main, 0);
        autoDialog(main, AlertDialog.BUTTON_POSITIVE);
        // the reader and closing prayer rows are hidden without the congregation Bible study profile
        assertTrue(MidweekJobsTest.count("SELECT * FROM publictalks_assignments WHERE idChairman > 0") > 0);
        assertEquals(0, MidweekJobsTest.count("SELECT * FROM publictalks_assignments WHERE idReader > 0 OR idPrayerC > 0"));
    }

    @Test
    public void clearsTheMonthButNoOther() {
        // Meetings five weeks and one week back, plus the current week's meeting seeded in setUp.
        // The neutral button in the auto dialog does the clearing.
        String[] days = weeks(-5, -1).split(" ");
        MainActivity main = Jobs.startMain();
        autoDialog(main, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(chairmen(main).contains("Al Old"));
        assertFalse(chairmen(main).contains("Carl"));
        // At spinner position 5 the meeting five weeks back is listed, and its chairman must have
        // survived the clear.
        choosePeriod(main, 5);
        assertTrue(chairmen(main).contains(days[0] + "=Ned New"));
    }

    @Test
    public void sharesS140() throws Exception {
        // The next month with five Wednesday meetings; its fourth week has a part but no meeting record.
        java.util.List<DateValue> days = new java.util.ArrayList<>();
        // Counts months ahead of the current one. Each pass restarts from the 1st of this month,
        // moves that many months on and collects that month's Wednesdays, until a month has five.
        // The final count is how many times menu_next is pressed below.
        int months = 0;
        while (days.size() < 5) {
            days.clear();
            DateValue day = new DateValue(CommonUtils.today().year, CommonUtils.today().month, 1);
            day.addMonths(++months);
            for (int month = day.month; day.month == month; day.addDays(1))
                if (day.toCalendar().get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.WEDNESDAY)
                    days.add(day.copy());
        }
        MeetingScheduleQueries db = Jobs.db();
        db.importMidweekAssignment(days.get(0), "Chair, Carl", "Pray, Paul", "Tres, Tom", "Gem, Gus", "Coun, Cole", "Coun, Cyd", "Live, Lou", "", "", "Study, Sam", "Read, Rob", "Close, Cid", "");
        db.saveAssignment("Stud, Ann", "Help, Bea", days.get(0), 0, 0, null, WeekFragment.Assignment_TYPE_INITIAL_CALL, "1", 0, 0, 0, null);
        // Weeks 1, 2 and 4 get only a chairman, "ChairN, Carl". Week 3 gets no meeting record,
        // only the part saved next.
        for (int i : new int[] {1, 2, 4})
            db.importMidweekAssignment(days.get(i), "Chair" + i + ", Carl", "", "", "", "", "", "", "", "", "", "", "", "");
        db.saveAssignment("Four, Flo", null, days.get(3), 0, 0, null, WeekFragment.Assignment_TYPE_INITIAL_CALL, "1", 0, 0, 0, null);
        db.close();
        MainActivity main = Jobs.startMain();
        for (int i = 0; i < months; i++)
            shadowOf(main).clickMenuItem(R.id.menu_next);
        shadowOf(main).clickMenuItem(R.id.menu_share_S140);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Workbook wb = sharedWorkbook(main);
        Workbook.Worksheet sheet = wb.findSheetById(1);
        // Row 17, column 10 of the first block holds the seeded student and assistant as one cell.
        assertEquals("Ann Stud / Bea Help", sheet.getOrAddRow(17).getString(10, null));
        assertEquals(main.getString(R.string.label_prayer) + "|Paul Pray", sheet.getOrAddRow(5).getString(9, "") + "|" + sheet.getOrAddRow(5).getString(10, ""));
        // Row 9 must have column 10 empty and the two names imported fifth and sixth in columns 8
        // and 6.
        assertEquals("|Cole Coun|Cyd Coun", sheet.getOrAddRow(9).getString(10, "") + "|" + sheet.getOrAddRow(9).getString(8, "") + "|" + sheet.getOrAddRow(9).getString(6, ""));
        // Two blocks on sheet 1, three on sheet 2, each under the template's labels and 27 rows (SepRow) below the last.
        String[] chairmen = {"Carl Chair", "Carl Chair1", "Carl Chair2", main.getString(R.string.label_breadcrumb), "Carl Chair4"};
        StringBuilder expected = new StringBuilder(), blocks = new StringBuilder();
        // Block b lies on sheet 1 when b < 2 and on sheet 2 otherwise, offset 27 rows per block
        // within its sheet. For example, b = 3 gives sheet 2 and offset 27, so its date and
        // chairman are read from row 31 and its prayer label from row 32.
        for (int b = 0; b < 5; b++) {
            sheet = wb.findSheetById(b < 2 ? 1 : 2);
            int row = (b < 2 ? b : b - 2) * 27;
            // The week without a meeting record (index 3) is expected to carry the
            // label_breadcrumb string where a chairman would be.
            expected.append(days.get(b).formatFullDate(main)).append('|').append(chairmen[b]).append('|').append(main.getString(R.string.label_prayer)).append('\n');
            blocks.append(sheet.getOrAddRow(row + 4).getString(1, "")).append('|').append(sheet.getOrAddRow(row + 4).getString(10, ""))
                    .append('|').append(sheet.getOrAddRow(row + 5).getString(9, "")).append('\n');
        }
        assertEquals(expected.toString(), blocks.toString());
        // sheet is still sheet 2 from the last pass. Row 27 + 17 is the student cell of the week-3
        // block, which has a part but no meeting record.
        assertEquals("Flo Four", sheet.getOrAddRow(27 + 17).getString(10, null));
    }

    @Test
    public void partEditorKeepsAClassroom2Part() {
        // The 15th of the current month, imported as an empty meeting and then set to two halls.
        DateValue day = new DateValue(CommonUtils.today().year, CommonUtils.today().month, 15);
        android.content.ContentValues halls = new android.content.ContentValues();
        halls.put("halls", 2);
        MeetingScheduleQueries db = Jobs.db();
        db.importMidweekAssignment(day, "", "", "", "", "", "", "", "", "", "", "", "", "");
        db.saveMidweekAssignment(day, 6, halls);
        // Bible reading saved in hall 2, the row the loop below looks for.
        db.saveAssignment("Two, Tess", null, day, 0, 0, null, WeekFragment.Assignment_TYPE_BIBLE_READING, "1", 0, 2, 0, null);
        android.content.ContentValues assistant = new android.content.ContentValues();
        assistant.put("FirstName", "Elif");
        assistant.put("LastName", "Ek");
        assistant.put("Assistant", 1);
        // Returns the new student's id, which the final query matches against idAssistant.
        long elif = db.insertStudentRecord(assistant);
        db.close();
        MainActivity main = Jobs.startMain();
        MidweekJobsTest.drawer(main, -4);
        ListView list = MidweekJobsTest.page(main).getListView();
        int row = 0;
        // Steps through the listed rows until the first one whose Hall is 2.
        while (MidweekJobsTest.page(main).getBundle(row).getInt("Hall") != 2)
            row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        // The editor is built from the started intent through a controller, so the test can later
        // recreate it like a rotation.
        org.robolectric.android.controller.ActivityController<AssignmentDetailSave> editor = org.robolectric.Robolectric.buildActivity(
                AssignmentDetailSave.class, shadowOf(main).getNextStartedActivity()).setup();
        AssignmentDetailSave save = editor.get();
        // The assistant picker offers the students marked Assistant, whatever the part; a name typed over the one picked
        // is looked up again, and no person has it, so Save is refused.
        com.service.common.widgets.EditTextAutoComplete assistantField = save.findViewById(R.id.txtAssistant);
        MidweekJobsTest.pick(assistantField, "Elif");
        assistantField.textField.setText("Clara");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // The refused save leaves the editor open. Picking again restores a valid assistant before
        // the rotation.
        assertFalse(save.isFinishing());
        MidweekJobsTest.pick(assistantField, "Elif");
        // A rotation keeps each person field's own text and person.
        editor.recreate();
        Jobs.idle();
        // recreate replaces the activity instance, so the views must be looked up through the new
        // editor.get().
        save = editor.get();
        assertEquals("Tess Two", ((com.service.common.widgets.EditTextAutoComplete) save.findViewById(R.id.txtStudent)).getText().toString());
        assertEquals("Elif Ek", ((com.service.common.widgets.EditTextAutoComplete) save.findViewById(R.id.txtAssistant)).getText().toString());
        // the person fields take typing from a keyboard
        assertTrue(((com.service.common.widgets.EditTextAutoComplete) save.findViewById(R.id.txtAssistant)).textField.onCheckIsTextEditor());
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        // Exactly one row must keep hall 2 with both the picked assistant and the original
        // student.
        assertEquals(1, MidweekJobsTest.count("SELECT * FROM assignments WHERE Hall=2 AND idAssistant=" + elif + " AND idStudent="
                + Jobs.db().getStudentIdByName("Tess Two")));
    }

    @Test
    public void sharesThePageScheduleOnEachPage() throws Exception {
        // Saturday of the current week gets a weekend meeting, a service-meeting leader and an
        // attendant, so every pager page has a name to find.
        DateValue saturday = week.copy();
        saturday.addDays(5);
        MeetingScheduleQueries db = Jobs.db();
        db.saveWeekendAssignment(saturday, "Wchair, Will", 0, 0, null, "Speak, Sid", 0, null, "Wread, Walt", null, null);
        db.saveServiceMeetingAssignment(0, saturday, "10:00", "Lead, Len", null, null);
        db.saveAttendant(saturday, 1, "Usher, Uri", null);
        db.close();
        MainActivity main = Jobs.startMain();
        // names[page] is the text that page index's shared sheet must contain. Entry 0 checks the
        // seeded chairman and opening prayer side by side.
        String[] names = {"|Carl Chair|Paul Pray|", "Will Wchair", "Len Lead", "Uri Usher"};
        for (int page = 0; page < 4; page++) {
            ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(page);
            Jobs.idle();
            shadowOf(main).clickMenuItem(R.id.menu_share_schedule);
            String text = text(sharedWorkbook(main).getSheet(0));
            assertTrue(names[page], text.contains(names[page]));
        }
        // The midweek and the attendants schedules of one period are saved under different names.
        String[] files = new String[4];
        for (int page : new int[] {0, 3}) {
            ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(page);
            Jobs.idle();
            shadowOf(main).clickMenuItem(R.id.menu_share_schedule);
            // Only the shared file's name is kept, to compare the midweek and attendant exports of
            // the same period.
            files[page] = sharedUri(main).getLastPathSegment();
        }
        assertNotEquals(files[0], files[3]);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
        // Position 6 of the period spinner. The exported sheet's name must end with the last day
        // of the month eleven months ahead.
        choosePeriod(main, 6);
        shadowOf(main).clickMenuItem(R.id.menu_share_schedule);
        String title = sharedWorkbook(main).getSheet(0).name;
        // From the 1st of this month, adding 12 months and stepping back one day gives the last
        // day of the month eleven months on. SimpleDateFormat uses the default locale.
        DateValue end = new DateValue(CommonUtils.today().year, CommonUtils.today().month, 1);
        end.addMonths(12);
        end.addDays(-1);
        assertTrue(title, title.endsWith(new java.text.SimpleDateFormat("d MMM yyyy").format(end.toCalendar().getTime())));
    }

    @Test
    public void sharesAReimportableSheet() throws Exception {
        MainActivity main = Jobs.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_share_import);
        Workbook.Worksheet sheet = sharedWorkbook(main).getSheet(0);
        // The sheet name must equal the midweek import constant, which is what lets the file be
        // imported again.
        assertEquals(com.service.meetingschedule.preferences.ImportPreference.IMPORT_SCHEDULE_MIDWEEK, sheet.name);
        // Every row with the seeded chairman in column 1 must carry this week's date in column 0,
        // parsed the way import parses it.
        for (Workbook.Worksheet.Row row : sheet.getRows())
            if ("Carl Chair".equals(row.getString(1, null)))
                assertTrue(week.isSameAs(com.service.common.preferences.ImportPreferenceBase.getValueDate(main, row, 0)));
        assertTrue(text(sheet).contains("|Carl Chair|Paul Pray|Tom Tres|Gus Gem|"));
    }

    @Test
    public void sharesACombinedWeekSheet() throws Exception {
        MeetingScheduleQueries db = Jobs.db();
        db.saveAssignment("Read, Rita", null, week, 0, 0, null, WeekFragment.Assignment_TYPE_BIBLE_READING, "1", 0, 0, 0, null);
        db.close();
        MainActivity main = Jobs.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_share_week);
        Workbook wb = sharedWorkbook(main);
        // The combined week export is expected to hold three sheets.
        assertEquals(3, wb.getSheetCount());
        assertTrue(text(wb.getSheet(0)).contains(week.formatFullDate(main) + "|Carl Chair|"));
        // The reading and the student pair lie beyond the 14 columns that text() covers, so up to
        // 40 columns of every row are joined here.
        StringBuilder cells = new StringBuilder();
        for (Workbook.Worksheet.Row row : wb.getSheet(0).getRows())
            for (int c = 0; c < 40; c++)
                cells.append(row.getString(c, "")).append('|');
        assertTrue(cells.toString().contains("|Rita Read|Ann Stud / Bea Help|"));
        assertTrue(text(wb.getSheet(0)).contains("|Chairman|Opening prayer|"));
    }

    @Test
    public void printsS89ForWeekAndHall() throws Exception {
        // Builds a one-page PDF in memory; the blank paragraph gives the page content. Four text
        // fields and a check field named "Hall0" are then stamped onto page 1 and the result
        // written to a temp file, which serves as the fillable S89 form.
        File form = File.createTempFile("S89", ".pdf");
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, blank);
        doc.open();
        doc.add(new com.itextpdf.text.Paragraph(" "));
        doc.close();
        PdfStamper stamper = new PdfStamper(new PdfReader(blank.toByteArray()), new FileOutputStream(form));
        String[] fields = {"Name", "Assistant", "Date", "Assignment"};
        // Field i spans y = 700-40i to 730-40i. For example, i = 3 ("Assignment") covers 580 to
        // 610.
        for (int i = 0; i < fields.length; i++)
            stamper.addAnnotation(new TextField(stamper.getWriter(), new Rectangle(40, 700 - 40 * i, 400, 730 - 40 * i), fields[i]).getTextField(), 1);
        stamper.addAnnotation(new RadioCheckField(stamper.getWriter(), new Rectangle(40, 500, 60, 520), "Hall0", "Yes").getCheckField(), 1);
        stamper.close();
        // Points the S89 export at the temp form, turns it on and stores "6" as
        // prefExportS89ConfSize, before the activity starts and reads these preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefExportS89x1Uri", Uri.fromFile(form).toString()).putBoolean("prefExportS89x1", true).putString("prefExportS89ConfSize", "6").apply();
        MainActivity main = Jobs.startMain();
        MidweekJobsTest.drawer(main, -4);
        choosePeriod(main, 0);
        // Context-menu item 16 on the first row of the period at spinner position 0 produces the
        // S89 for that part.
        contextMenu(WeekendJobsTest.find(main, MidweekFragment.class).listView, 0, 16);
        // The shared URI's last segment names the output file in the app's external files
        // directory.
        PdfReader reader = new PdfReader(new File(main.getExternalFilesDir(null), sharedUri(main).getLastPathSegment()).getPath());
        String page = PdfTextExtractor.getTextFromPage(reader, 1);
        assertTrue(page.contains("Ann Stud") && page.contains("Bea Help"));
        // A one-element array, because the anonymous listener can write to an array element but
        // not to a local variable.
        final float[] height = {0};
        new com.itextpdf.text.pdf.parser.PdfReaderContentParser(reader).processContent(1, new com.itextpdf.text.pdf.parser.RenderListener() {
            public void renderText(com.itextpdf.text.pdf.parser.TextRenderInfo info) {
                if (info.getText().contains("Ann"))
                    height[0] = info.getAscentLine().getStartPoint().get(1) - info.getDescentLine().getStartPoint().get(1);
            }
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(com.itextpdf.text.pdf.parser.ImageRenderInfo info) {}
        });
        // The ascent-to-descent height of the text run holding the student's name must fall
        // between 3 and 7, around the configured size of 6.
        assertTrue(String.valueOf(height[0]), height[0] > 3 && height[0] < 7);
    }

    @Test
    public void printsOrSendsS89ForChosenAssignments() throws Exception {
        MeetingScheduleQueries db = Jobs.db();
        // Four more return visits for the seeded student in the same week. With the setUp part,
        // the list below has at least five rows.
        for (int i = 0; i < 4; i++)
            db.saveAssignment("Stud, Ann", null, week, 0, 0, null, WeekFragment.Assignment_TYPE_RETURN_VISIT, "1", 0, 0, 0, null);
        db.close();
        MainActivity main = Jobs.startMain();
        MidweekJobsTest.drawer(main, -4);
        main.findViewById(21).performClick();
        Activity list = Jobs.startNext(main);
        ListView rows = findList(list.findViewById(android.R.id.content));
        rows.setItemChecked(0, true);
        // Menu item 4 exports the checked rows. With one row checked, a single workbook is shared.
        shadowOf(list).clickMenuItem(4);
        Workbook.Worksheet sheet = sharedWorkbook(list).findSheetById(1);
        assertEquals("Ann Stud", sheet.getOrAddRow(4).getString(1, null));
        assertEquals("Initial call", sheet.getOrAddRow(7).getString(0, null));
        for (int i = 1; i < 5; i++)
            rows.setItemChecked(i, true);
        // With five rows checked, the chooser's EXTRA_STREAM must carry a list of two files.
        shadowOf(list).clickMenuItem(4);
        Intent chooser = null;
        for (int i = 0; i < 40 && chooser == null; i++) {
            Jobs.idle();
            chooser = shadowOf(list).getNextStartedActivity();
        }
        assertEquals(2, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // These checks still read the workbook from the first share, not from the two files just
        // sent.
        assertEquals("To be given in:", sheet.getOrAddRow(14).getString(0, null));
        assertEquals("X|Main hall", sheet.getOrAddRow(15).getString(2, null) + "|" + sheet.getOrAddRow(15).getString(3, null));
    }

    @Test
    public void sendsOneAssignmentToTheStudent() {
        // The meeting is two days after the week start, while setUp's part is dated at the week
        // start itself. The sent text must use the meeting's date.
        DateValue meeting = week.copy();
        meeting.addDays(2);
        MeetingScheduleQueries db = Jobs.db();
        db.importMidweekAssignment(meeting, "Chair, Carl", "", "", "", "", "", "", "", "", "", "", "", "");
        db.close();
        MainActivity main = Jobs.startMain();
        main.findViewById(20).performClick();
        Activity people = Jobs.startNext(main);
        ListView rows = findList(people.findViewById(android.R.id.content));
        long id = Jobs.db().getStudentIdByName("Ann Stud");
        // Finds the seeded student's row by id, since the people list's order isn't fixed here.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemIdAtPosition(i) == id)
                rows.performItemClick(null, i, id);
        StudentDetailActivity person = (StudentDetailActivity) Jobs.startNext(people);
        ((ViewPager) person.findViewById(R.id.container)).setCurrentItem(2);
        Jobs.idle();
        contextMenu(WeekendJobsTest.find(person, StudentAssignmentListFragment.class).listView, 0, 15);
        // Context-menu item 15 opens a further dialog, and its first entry starts the send.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The started intent is a chooser. The message text sits on the intent wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(person).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Ann Stud") && text.contains("Initial call") && text.contains(meeting.toDisplayString(main)));
    }
}
