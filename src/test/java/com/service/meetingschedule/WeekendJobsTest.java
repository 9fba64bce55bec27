/*
 * Robolectric tests for the weekend meeting: talks, visiting and local speakers, the weekend
 * assignment editor, invitations and reminders, shared and imported workbooks, settings lists,
 * talk outlines and the S-99 form. They also hold the static helpers that SpeakerJobsTest uses.
 * bottomBar opens a list activity, type and save fill an editor and return its result to the
 * screen that opened it, and pick and pickRow answer a picker the same way. scheduleWeekend builds
 * the shared fixture of one talk, two speakers and one scheduled weekend. shown, rows, cells and
 * sharedSheet turn views or workbooks into bar-separated text, and the tests search that text.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.widgets.EditTextAutoComplete;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeekendJobsTest {

    /**
     * Clicks the view with this id inside the viewBotton bar, idles, and returns the activity that
     * Jobs.startNext gives for main.
     */
    static Activity bottomBar(MainActivity main, int id) {
        main.findViewById(R.id.viewBotton).findViewById(id).performClick();
        Jobs.idle();
        return Jobs.startNext(main);
    }

    /**
     * Clicks the editor's save menu item. When back is not null, it also delivers the editor's
     * result code and result intent to back with receiveResult, using the editor's starting intent
     * as the request. A null back skips that delivery.
     */
    static void save(Activity editor, Activity back) {
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        Jobs.idle();
        if (back != null) {
            shadowOf(back).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            Jobs.idle();
        }
    }

    /**
     * Flattens a view tree into text. A TextView gives its text followed by "|", a ViewGroup gives
     * the text of its children in order, and any other view gives "". Buttons and edit fields
     * count as TextViews. Visibility is not checked, so hidden text is included. For example, a
     * row holding the TextViews "Pioneer" and "Ministerial servant" gives "Pioneer|Ministerial
     * servant|".
     */
    static String shown(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * The view must be an EditText, or the cast throws.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Adds one talk through the list's editor the same way newSpeaker adds a speaker. It returns
     * the saved "_id" only when the save made the editor finish. If the editor stays open, for
     * example because the number is already taken, it returns -1.
     */
    static long newTalk(Activity list, int number, String title) {
        list.findViewById(R.id.actionButton).performClick();
        Activity editor = Jobs.startNext(list);
        type(editor, R.id.txtNumber, String.valueOf(number));
        type(editor, R.id.txtTitle, title);
        save(editor, list);
        return editor.isFinishing() ? shadowOf(editor).getResultIntent().getLongExtra("_id", -1) : -1;
    }

    @Test
    public void publicTalkListAddsTalksAndRefusesATakenNumber() {
        MainActivity main = Jobs.startMain();
        Activity list = bottomBar(main, 11);
        assertTrue(newTalk(list, 5, "Talk five") > 0);
        assertTrue(shown(list.getWindow().getDecorView()).contains("Talk five"));
        // A second talk with number 5 is refused, so newTalk returns -1 and the table still has a
        // single row with that number.
        assertEquals(-1, newTalk(list, 5, "Other five"));
        assertEquals(1, Jobs.db().rawQuery("SELECT * FROM publictalks WHERE Number=5").getCount());
    }

    @Before
    public void grant() throws Exception {
        Jobs.clearFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The row is counted from the first data row, so header views are skipped. The picker's result
     * code and intent are then handed back to from, as if the picker had returned.
     */
    static void pickRow(Activity from, Activity picker, int row) {
        ListView list = find(picker, androidx.fragment.app.ListFragment.class).getListView();
        shadowOf(list).performItemClick(row + list.getHeaderViewsCount());
        Jobs.idle();
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Jobs.idle();
    }

    /**
     * Opens the field's search, which starts a picker, and takes the picker's first data row.
     */
    static void pick(Activity editor, int fieldId) {
        ((EditTextAutoComplete) editor.findViewById(fieldId)).onSearchClick();
        pickRow(editor, Jobs.startNext(editor), 0);
    }

    /**
     * Returns the first top-level fragment of the given type in the activity's support fragment
     * manager, and throws an AssertionError naming the type when none matches. Child fragments are
     * not searched.
     */
    static <T> T find(Activity a, Class<T> type) {
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type);
    }

    /**
     * Polls up to 100 times, idling before each look, for a non-empty file in the app's external
     * files folder whose name starts with prefix. A listFiles result of null counts as an empty
     * folder. If nothing turns up, it throws an AssertionError naming the prefix.
     */
    static File exported(String prefix) {
        for (int i = 0; i < 100; i++) {
            Jobs.idle();
            File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles();
            for (File f : files == null ? new File[0] : files)
                if (f.getName().startsWith(prefix) && f.length() > 0) return f;
        }
        throw new AssertionError(prefix);
    }

    /** A talk and a speaker made in their lists, then put on the first weekend row of the weekend page. */
    static MainActivity scheduleWeekend() {
        MainActivity main = Jobs.startMain();
        newTalk(bottomBar(main, 11), 12, "Talk twelve");
        Activity speakers = bottomBar(main, 10);
        SpeakerJobsTest.newSpeaker(speakers, "Ann", "Visitor", "North", "12");
        // The second speaker has no talks and is kept only for his id, which is fed to the editor
        // below.
        long bob = SpeakerJobsTest.newSpeaker(speakers, "Bob", "Brother", "North", "");
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        Jobs.idle();
        ListView weekend = find(main, SpeakerAssignmentFragment.class).getListView();
        // Tapping the first data row of page 1 of the main pager opens the weekend editor taken
        // next.
        shadowOf(weekend).performItemClick(weekend.getHeaderViewsCount());
        Jobs.idle();
        Activity editor = Jobs.startNext(main);
        // The talk is picked before the speaker, each from the first row of its picker.
        pick(editor, R.id.txtTalk);
        pick(editor, R.id.txtStudent);
        // Request codes 2, 4, 5 and 6, all but 3, get a result carrying the second speaker's id
        // and full name, as if he had been picked for each of those fields.
        for (int target = 2; target <= 6; target++)
            if (target != 3)
                shadowOf(editor).callOnActivityResult(target, Activity.RESULT_OK, new Intent().putExtra("_id", bob).putExtra("FullName", "Bob Brother"));
        save(editor, main);
        return main;
    }

    @Test
    public void weekendMeetingIsScheduledAndShown() {
        MainActivity main = scheduleWeekend();
        String page = shown(find(main, SpeakerAssignmentFragment.class).getListView());
        assertTrue(page, page.contains("Talk twelve") && page.contains("Ann Visitor"));
    }

    @Test
    public void chairmanPickListOpensWithTheBrothersAndTheirLastTime() {
        // Carl is written straight into the database with Chairman set, so he is in the chairman
        // picker before any weekend is saved.
        android.content.ContentValues carl = new android.content.ContentValues();
        carl.put("FirstName", "Carl");
        carl.put("LastName", "Chair");
        carl.put("SexMF", 1);
        carl.put("Status", 2);
        carl.put("Chairman", 1);
        Jobs.db().insertStudentRecord(carl);
        MainActivity main = scheduleWeekend();
        ListView weekend = find(main, SpeakerAssignmentFragment.class).getListView();
        String last = null;
        // The same first row is picked in two rounds. The value kept in last is read in the second
        // round, once the first save has given that brother a last date.
        for (int round = 0; round < 2; round++) {
            shadowOf(weekend).performItemClick(weekend.getHeaderViewsCount());
            Jobs.idle();
            Activity editor = Jobs.startNext(main);
            ((EditTextAutoComplete) editor.findViewById(R.id.txtChairman)).onSearchClick();
            Activity picker = Jobs.startNext(editor);
            ListView brothers = find(picker, androidx.fragment.app.ListFragment.class).getListView();
            assertTrue(rows(brothers), rows(brothers).contains("Carl Chair"));
            // The last date is read from the picker's first data row, which is built with the
            // adapter's own getView.
            last = ((TextView) brothers.getAdapter().getView(brothers.getHeaderViewsCount(), null, brothers).findViewById(R.id.txtLastDate)).getText().toString();
            pickRow(editor, picker, 0);
            save(editor, main);
        }
        android.database.Cursor week = Jobs.db().getAssignmentsByStudent(Jobs.db().getStudentIdByName("Ann Visitor"));
        week.moveToFirst();
        // The last date must start with the weekend's formatted date, which is read from the first
        // assignment of the scheduled speaker.
        assertTrue(last, last.startsWith(new com.service.common.CommonUtils.DateValue(week).format(main)));
    }

    /**
     * Joins shown for every item the adapter can build, creating each view afresh, so rows that
     * are off screen are included.
     */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(shown(list.getAdapter().getView(i, null, list)));
        return s.toString();
    }

    @Test
    public void outgoingTalkIsScheduledInCongregationMode() {
        MainActivity main = Jobs.startMain();
        newTalk(bottomBar(main, 11), 12, "Talk twelve");
        SpeakerJobsTest.newSpeaker(bottomBar(main, 10), "Ann", "Visitor", "North", "12");
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        // MidweekJobsTest.drawer is called with -11 before the fab opens this editor.
        MidweekJobsTest.drawer(main, -11);
        main.findViewById(R.id.fab).performClick();
        Activity editor = Jobs.startNext(main);
        pick(editor, R.id.txtTalk);
        ((EditTextAutoComplete) editor.findViewById(R.id.txtStudent)).onSearchClick();
        Activity picker = Jobs.startNext(editor);

        // The local speaker is created from inside the picker, with empty congregation and talks,
        // and becomes the picker's first row.
        SpeakerJobsTest.newSpeaker(picker, "Carl", "Local", "", "");
        pickRow(editor, picker, 0);
        ((EditTextAutoComplete) editor.findViewById(R.id.txtCongregation)).setText("North");
        java.util.Calendar sunday = java.util.Calendar.getInstance();
        // Calendar counts SUNDAY as 1 through SATURDAY as 7, so adding 8 minus today's value
        // always lands on a Sunday from 1 to 7 days ahead. On a Wednesday (4), 4 days are added;
        // on a Sunday (1), 7 days are added.
        sunday.add(java.util.Calendar.DAY_OF_MONTH, 8 - sunday.get(java.util.Calendar.DAY_OF_WEEK));
        ((com.service.common.widgets.EditTextDate) editor.findViewById(R.id.txtDate)).setDate(sunday.getTimeInMillis());
        save(editor, main);
        String page = rows(find(main, SpeakerAssignmentFragment.class).getListView());
        assertTrue(page, page.contains("North") && page.contains("Carl Local") && page.contains("Talk twelve"));
    }

    /**
     * Takes the next started intent, unwraps it when it is a chooser, and returns its action, a
     * space, EXTRA_TEXT and "sms_body". A missing extra shows up as "null" through string
     * concatenation. A send intent with text "Hi" and no sms_body gives
     * "android.intent.action.SEND Hinull".
     */
    static String sent(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(next.getAction())) next = next.getParcelableExtra(Intent.EXTRA_INTENT);
        return next.getAction() + " " + next.getStringExtra(Intent.EXTRA_TEXT) + next.getStringExtra("sms_body");
    }

    @Test
    public void speakerGetsInvitationAndReminderWithPredefinedTexts() {
        // Predefined texts 01 and 19 are stored before the editor opens, and the invitation and
        // the reminder must open with them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefPredefinedText01", "Dear brother").putString("prefPredefinedText19", "Just a reminder").commit();
        MainActivity main = scheduleWeekend();
        ListView weekend = find(main, SpeakerAssignmentFragment.class).getListView();
        shadowOf(weekend).performItemClick(weekend.getHeaderViewsCount());
        Jobs.idle();
        Activity editor = Jobs.startNext(main);
        // Each menu click starts one activity, and sent takes that one, so item 5 can be clicked
        // twice and read twice.
        shadowOf(editor).clickMenuItem(6);
        String invitation = sent(editor);
        assertTrue(invitation, invitation.contains("Dear brother Ann Visitor") && invitation.contains("Talk twelve"));
        shadowOf(editor).clickMenuItem(5);
        assertTrue(sent(editor).contains("Just a reminder"));
        shadowOf(editor).clickMenuItem(4);
        String details = sent(editor);
        assertTrue(details, details.startsWith(Intent.ACTION_SEND + " ") && details.contains("Talk twelve") && details.contains("Ann Visitor"));
        String day = ((com.service.common.widgets.EditTextDate) editor.findViewById(R.id.txtDate)).getValidDate().format(editor);
        // The date line uses the editor's own date field formatted with the editor's context, so
        // the text matches.
        assertTrue(invitation, invitation.contains("Date: " + day));
        shadowOf(editor).clickMenuItem(5);
        String reminder = sent(editor);
        // The reminder must name the chairman that scheduleWeekend fed in for one of the request
        // codes.
        assertTrue(reminder, reminder.contains("Date: " + day) && reminder.contains("Chairman: Bob Brother"));
    }

    @Test
    public void invitationListShowsTheVisitingSpeakerAndReturnsTheChecked() {
        MainActivity main = scheduleWeekend();
        Activity invitations = bottomBar(main, 9);
        ListView list = find(invitations, SpeakerAssignmentFragment.class).getListView();
        String page = rows(list);
        assertTrue(page, page.contains("Ann Visitor") && page.contains("Talk twelve"));
        long ann = 0;
        // The tap goes to the row containing the visiting speaker, and its item id is recorded so
        // the started intent can be checked against it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (shown(list.getAdapter().getView(i, null, list)).contains("Ann Visitor")) {
                shadowOf(list).performItemClick(i);
                ann = list.getItemIdAtPosition(i);
            }
        // the tap opens that invitation, as in the speakers list
        Intent opened = shadowOf(invitations).getNextStartedActivity();
        assertTrue(String.valueOf(opened), opened != null && ann > 0 && opened.getLongExtra("_id", 0) == ann
                && WeekendAssignmentDetailSave.class.getName().equals(opened.getComponent().getClassName()));
        invitations.findViewById(R.id.fab).performClick();
        // The fab finishes with a result whose "ListIds" extra must not be empty.
        assertTrue(shadowOf(invitations).getResultIntent().getStringExtra("ListIds").length() > 0);
    }

    @Test
    public void weeklyTalkReminderLandsOnTheChosenDayAtNoonAndNotifies() {
        Activity general = ImportBackupJobsTest.settingsScreen("PREFS_GENERAL");
        // The preference is clicked twice before the dialog's item 2 is chosen.
        ImportBackupJobsTest.click(general, "prefGeralPublictalkReminder1");
        ImportBackupJobsTest.click(general, "prefGeralPublictalkReminder1");
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(2);
        Jobs.idle();
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(at.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.WEDNESDAY && at.get(java.util.Calendar.HOUR_OF_DAY) == 12
                && at.get(java.util.Calendar.MINUTE) == 0 && ahead > 0 && ahead <= 7 * 86400000L);
        // The alarm is fired by hand with the intent saved in its PendingIntent, and it must post
        // exactly one notification.
        new AlarmReceiver().onReceive(general, shadowOf(alarm.operation).getSavedIntent());
        android.app.NotificationManager notes = (android.app.NotificationManager) general.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notes).getAllNotifications().size());
        Intent open = shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent();
        com.service.common.CommonUtils.DateValue week = com.service.common.CommonUtils.today();
        week.toWeekStart();
        // The notification opens with Option 6 and the start of the current week.
        assertTrue(open.getIntExtra("Option", 0) == 6 && week.isSameAs(new com.service.common.CommonUtils.DateValue(open.getExtras())));
        String settings = rows(((android.preference.PreferenceActivity) general).getListView());
        // The summary in the settings list must show the name that getDayName gives for 3.
        assertTrue(settings, settings.contains("|" + com.service.common.CommonUtils.getDayName(general, 3) + "|"));
    }

    /**
     * Polls up to 40 times, idling first each time, for the next started activity. It then returns
     * the EXTRA_STREAM of the intent that the chooser wraps in EXTRA_INTENT.
     */
    static android.net.Uri sharedUri(Activity from) {
        Intent chooser = null;
        for (int i = 0; i < 40 && chooser == null; i++) {
            Jobs.idle();
            chooser = shadowOf(from).getNextStartedActivity();
        }
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The cells of the shared workbook, sheet after sheet. */
    static String sharedSheet(Activity from) throws Exception {
        return cells(from, sharedUri(from));
    }

    /**
     * Reads the workbook at file and writes every row of every sheet as 22 cells, columns 0 to 21.
     * Cells are joined with "|", a missing cell becomes "", and column 21 ends the line. A talks
     * row "12", "Talk twelve" therefore reads "12|Talk twelve|" followed by empty cells and a
     * newline, which lets tests search for "\n" plus a row's first cells.
     */
    static String cells(Activity from, android.net.Uri file) throws Exception {
        xlsx.Workbook wb = new xlsx.Workbook();
        assertTrue(wb.readFromUri(from, file));
        StringBuilder b = new StringBuilder();
        for (int s = 0; s < wb.getSheetCount(); s++)
            for (xlsx.Workbook.Worksheet.Row row : wb.getSheet(s).getRows())
                for (int c = 0; c < 22; c++) b.append(row.getString(c, "")).append(c == 21 ? "\n" : "|");
        return b.toString();
    }

    /** Sets the person's columns, given as name and value pairs. */
    private static void set(long id, Object... columnsAndValues) {
        android.content.ContentValues values = new android.content.ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        Jobs.db().updateStudentSchedule(id, values);
    }

    /** The import sheet of the Publishers tab of the persons list (Share > import). */
    static android.net.Uri publishersSheet(MainActivity main) {
        // Opens bottom bar item 20, moves its containerMain pager to page 1, and shares the import
        // sheet from there.
        Activity list = bottomBar(main, 20);
        ((androidx.viewpager.widget.ViewPager) list.findViewById(R.id.containerMain)).setCurrentItem(1);
        Jobs.idle();
        list.onOptionsItemSelected(PeopleJobsTest.menuItem(list, R.id.menu_share_import));
        return sharedUri(list);
    }

    /** Settings > Import > how to import, for the sheet at that place in the list. */
    static String importHelp(int item) {
        ImportBackupJobsTest.click(ImportBackupJobsTest.settingsScreen("PREFS_IMPORT"), "prefImportHowTo");
        android.app.AlertDialog choice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        choice.getListView().setItemChecked(item, true);
        choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        return ImportBackupJobsTest.message();
    }

    /** The help names each column from the first given on as the sheet's header row heads it. */
    static void assertHelpNames(String help, String headers, int first) {
        String[] names = headers.substring(0, headers.indexOf('\n')).split("\\|");
        for (int c = first; c < names.length; c++)
            assertTrue(c + help, help.contains(RuntimeEnvironment.getApplication().getString(R.string.column_name, (char) ('A' + c)) + ": " + names[c]));
    }

    @Test
    public void weekendImportSheetImportsBackOnAFreshDatabase() throws Exception {
        // Carl is left with default columns, while the other brothers and the sister fill most
        // columns, so the sheets carry both empty and filled cells.
        MidweekJobsTest.student("Carl", "Chair");
        set(MidweekJobsTest.student("Eli", "Elder"), "Status", 4, "Pioneer", 1, "Prayers", 1, "PhoneMobile", "555 0101", "Email", "eli@x.org", "Notes", "keys");
        set(MidweekJobsTest.student("Sam", "Servant"), "Status", 3, "ReaderW", 1, "PhoneMobile", "555 0102", "Email", "sam@x.org", "Transport", 1);
        set(MidweekJobsTest.student("Pia", "Lund"), "SexMF", 0, "Status", 2, "Pioneer", 1, "Disabled", 1, "YearBirth", 1990, "MonthBirth", 4,
                "DayBirth", 9, "YearBapt", 2005, "MonthBapt", 6, "DayBapt", 12, "PhoneMobile", "555 0104", "Email", "pia.lund@example.se", "Notes", "ride");
        MainActivity main = scheduleWeekend();
        android.net.Uri publishers = publishersSheet(main);
        String publisherCells = cells(main, publishers);
        // Each expected row starts with "\n" so that it matches from the first cell of a row.
        assertTrue(publisherCells, publisherCells.contains("\nSam|Servant|||||||1|1|||1|||||555 0102|sam@x.org|")
                && publisherCells.contains("\nPia|Lund||||||||0|1|1|||1|05/09/1990|07/12/2005|555 0104|pia.lund@example.se|ride|"));
        // the help of the publishers and brothers sheets names their columns as the sheets head them, and the gender as the sheet gives it
        String help = importHelp(1);
        assertHelpNames(help, publisherCells, 8);
        assertTrue(help, help.contains(": Gender;\n   1 = man, 0 = woman"));
        set(Jobs.db().getStudentIdByName("Ann Visitor"), "Status", 3, "Pioneer", 1, "PhoneMobile", "555 0103", "Email", "ann@x.org", "Notes", "car");
        // The weekend page is read before the database is deleted, so it can be compared after the
        // import.
        String page = rows(find(main, SpeakerAssignmentFragment.class).getListView());
        shadowOf(main).clickMenuItem(R.id.menu_share_import);
        android.net.Uri file = sharedUri(main);
        String sheets = cells(main, file);
        assertTrue(sheets, sheets.contains("|12|Talk twelve|Ann Visitor|") && sheets.contains("\nAnn|Visitor|12|") && sheets.contains("\nCarl|Chair|")
                && sheets.contains("|555 0101|eli@x.org|keys\n") && sheets.contains("|555 0103|ann@x.org|car|"));
        // The header row of the brothers sheet is found by its first three headers, and every
        // column from A is checked.
        assertHelpNames(importHelp(2), sheets.substring(sheets.indexOf("First name|Last name|Prayers|")), 0);
        // The database file is deleted so that the import starts from an empty database.
        RuntimeEnvironment.getApplication().deleteDatabase(app.database.DbAdapter.getDatabaseFile(main).getName());
        ImportBackupJobsTest.importFile(file);
        // the weekend, 3 brothers and 2 speakers; the weeks of only a date store nothing and are not counted
        String imported = RuntimeEnvironment.getApplication().getResources().getQuantityString(app.resources.PluralsRes.imported_rows, 6, 6);
        assertTrue(ImportBackupJobsTest.message(), ImportBackupJobsTest.message().contains(imported));
        // an imported brother's roles have the frequency that the person editor stores for a new one
        android.database.Cursor eli = Jobs.db().rawQueryArgs("SELECT PrayersFrequency FROM students WHERE FirstName=?", new String[] {"Eli"});
        assertTrue(eli.moveToFirst() && eli.getInt(0) == 100);
        main = Jobs.startMain();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        Jobs.idle();
        // The saved page must hold the to-be-defined text.
        assertTrue(page, page.contains(main.getString(R.string.to_be_defined)));
        // After the import, the weekend page must read the same as before.
        assertEquals(page, rows(find(main, SpeakerAssignmentFragment.class).getListView()));
        shadowOf(main).clickMenuItem(R.id.menu_share_import);
        // Sharing again from the imported data must give exactly the same cells, so the sheet
        // round trips.
        assertEquals(sheets, sharedSheet(main));
        // The publishers sheet is checked the same way: a fresh database, an import, then a new
        // share that must match cell for cell.
        RuntimeEnvironment.getApplication().deleteDatabase(app.database.DbAdapter.getDatabaseFile(main).getName());
        ImportBackupJobsTest.importFile(publishers);
        assertEquals(publisherCells, cells(main, publishersSheet(Jobs.startMain())));
    }

    @Test
    public void talkListAndItsImportSheetAreShared() throws Exception {
        Activity talks = bottomBar(Jobs.startMain(), 11);
        newTalk(talks, 12, "Talk twelve");
        // The plain list share and the import sheet are two different menu items, and each is read
        // back from its own chooser.
        shadowOf(talks).clickMenuItem(R.id.menu_share_excel);
        String list = sharedSheet(talks);
        assertTrue(list, list.contains("Talk twelve"));
        shadowOf(talks).clickMenuItem(R.id.menu_share_import);
        String sheet = sharedSheet(talks);
        assertTrue(sheet, sheet.contains("12|Talk twelve"));
        // its first row holds the column names, which the import skips
        assertTrue(sheet, sheet.startsWith(talks.getString(R.string.talk_row_number) + "|" + talks.getString(R.string.talk_row_title) + "|"));
    }

    /**
     * Clicks the list preference for key, presses the neutral button (button3) of its dialog,
     * types name into the first EditText of the input dialog that follows, and confirms with the
     * positive button (button1).
     */
    static void addInListDialog(Activity general, String key, String name) {
        ImportBackupJobsTest.click(general, key);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        Jobs.idle();
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SpeakerJobsTest.view(input.getWindow().getDecorView(), EditText.class).setText(name);
        input.findViewById(android.R.id.button1).performClick();
        Jobs.idle();
    }

    @Test
    public void congregationsAndTalkSubjectsAreAddedInGeneralSettings() {
        Activity general = ImportBackupJobsTest.settingsScreen("PREFS_GENERAL");
        addInListDialog(general, "prefConfCongregation", "South");
        // The added names are checked in the database through their cursors.
        assertTrue(android.database.DatabaseUtils.dumpCursorToString(Jobs.db().getCongregationCursor()).contains("South"));
        addInListDialog(general, "prefConfPublicTalksSubject", "Family life");
        assertTrue(android.database.DatabaseUtils.dumpCursorToString(Jobs.db().queryPublicTalkSubjects()).contains("Family life"));
    }

    @Test
    public void talkOutlineIsOpenedFromTheOutlinesFolder() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outlines");
        folder.mkdirs();
        // The file name is talk number 12 padded to three digits, which the assertion expects at
        // the end of the viewed URI. The bytes only begin like a PDF.
        java.nio.file.Files.write(new File(folder, "012.pdf").toPath(), "%PDF-1.4".getBytes());
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefOutlinesFolder", folder.getPath()).commit();
        Activity talks = bottomBar(Jobs.startMain(), 11);
        newTalk(talks, 12, "Talk twelve");
        ListView list = find(talks, androidx.fragment.app.ListFragment.class).getListView();
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        Jobs.idle();
        Activity detail = Jobs.startNext(talks);
        shadowOf(detail).clickMenuItem(R.id.loc_menu_outline);
        Jobs.idle();
        // Opening the outline posts a notification, and its content intent must be an ACTION_VIEW
        // of that file.
        android.app.Notification note = shadowOf((android.app.NotificationManager) detail.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent view = shadowOf(note.contentIntent).getSavedIntent();
        assertTrue(view.getAction().equals(Intent.ACTION_VIEW) && view.getData().toString().endsWith("012.pdf"));
    }

    @Test
    public void s99FormGetsTheTalkDate() throws Exception {
        File form = new File(RuntimeEnvironment.getApplication().getFilesDir(), "form.pdf");
        com.itextpdf.text.Document doc = new com.itextpdf.text.Document();
        com.itextpdf.text.pdf.PdfWriter writer = com.itextpdf.text.pdf.PdfWriter.getInstance(doc, new java.io.FileOutputStream(form));
        doc.open();
        doc.add(new com.itextpdf.text.Paragraph("S-99"));
        int y = 0;
        // One form field is made for each name in R.array.s99_Years, followed by three talk
        // fields, each one row lower, so every name gets its own box.
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.s99_Years))
            addField(writer, name, y++);
        for (String name : new String[] {"Talk1_1", "Talk194_6", "Talk12_4"})
            addField(writer, name, y++);
        doc.close();
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefExportS99File", form.getPath()).commit();
        MainActivity main = scheduleWeekend();
        Activity talks = bottomBar(main, 11);
        shadowOf(talks).clickMenuItem(R.id.menu_export_s99);
        // The export writes a file whose name starts with "S99", and exported waits for it.
        com.itextpdf.text.pdf.AcroFields fields = new com.itextpdf.text.pdf.PdfReader(exported("S99").getPath()).getAcroFields();
        int year = com.service.common.CommonUtils.today().year;
        // Year1 must hold the current year minus three.
        assertEquals(String.valueOf(year - 3), fields.getField("Year1"));
        // Talk 12 was scheduled by scheduleWeekend, so its field Talk12_4 must not be empty.
        assertTrue(fields.getField("Talk12_4").length() > 0);
    }

    @Test
    public void talkEditorAddsASubjectOrSavesNoneAndTheSubjectTabListsOnlyItsTalks() {
        MainActivity main = Jobs.startMain();
        Activity list = bottomBar(main, 11);
        list.findViewById(R.id.actionButton).performClick();
        Activity editor = Jobs.startNext(list);
        android.app.Dialog open = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A new talk started from the All tab must not open a dialog right away.
        assertTrue("the All tab's new talk asks for no subject", open == null || !open.isShowing());
        type(editor, R.id.txtNumber, "7");
        type(editor, R.id.txtTitle, "Talk seven");
        android.widget.Spinner subjects = editor.findViewById(R.id.spinnerBox);
        int add = subjects.getCount() - 1;
        // The spinner's last entry has item id -2, and selecting it opens the dialog that asks for
        // a new subject name.
        assertEquals(-2, subjects.getAdapter().getItemId(add));
        subjects.getOnItemSelectedListener().onItemSelected(subjects, null, add, -2);
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SpeakerJobsTest.view(input.getWindow().getDecorView(), EditText.class).setText("Family life");
        input.findViewById(android.R.id.button1).performClick();
        Jobs.idle();
        save(editor, list);
        newTalk(list, 8, "Talk eight");
        // talk 7 has the subject added in its editor, talk 8 none
        android.database.Cursor talks = Jobs.db().rawQuery("SELECT s.Name FROM publictalks t LEFT JOIN publictalks_subjects s ON t.idGroup=s._id ORDER BY t.Number");
        assertTrue(talks.moveToFirst() && "Family life".equals(talks.getString(0)) && talks.moveToNext() && talks.isNull(0));
        list = bottomBar(main, 11);
        android.widget.Spinner tabs = SpeakerJobsTest.view(list.getWindow().getDecorView(), android.widget.Spinner.class);
        // The subject tab is found by its label and chosen through the spinner's listener, and it
        // must list talk 7 but not talk 8.
        for (int i = 0; i < tabs.getAdapter().getCount(); i++)
            if ("Family life".equals(String.valueOf(tabs.getAdapter().getItem(i))))
                tabs.getOnItemSelectedListener().onItemSelected(tabs, null, i, tabs.getAdapter().getItemId(i));
        Jobs.idle();
        String tab = rows(find(list, PublicTalkListFragment.class).getListView());
        assertTrue(tab, tab.contains("Talk seven") && !tab.contains("Talk eight"));
    }

    /**
     * Each field is 160 by 15 points and sits 20 points below the one before: row 0 spans y 700 to
     * 715, and row 1 spans y 680 to 695.
     */
    private static void addField(com.itextpdf.text.pdf.PdfWriter writer, String name, int row) throws Exception {
        com.itextpdf.text.pdf.TextField field = new com.itextpdf.text.pdf.TextField(writer,
                new com.itextpdf.text.Rectangle(40, 700 - row * 20, 200, 715 - row * 20), name);
        writer.addAnnotation(field.getTextField());
    }
}
