/*
 * Exercises import, backup and restore end to end under Robolectric by driving the app's real
 * screens. Each test builds an input file (a spreadsheet, a zip nested inside a zip around a
 * SQLite file, or a copy of the database), feeds it in through Settings, the drawer or a VIEW
 * intent, and answers the dialogs. It then checks the result by querying the database file
 * directly. The package-visible static helpers let other job tests reach screens the same way.
 * runImport and confirm press the positive button of whatever dialog is latest, so each step
 * depends on the dialog the step before it left showing.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.database.DbAdapter;
import app.database.DrawerAdapter;
import app.resources.PluralsRes;
import app.resources.StringRes;
import com.service.common.preferences.LocalBDPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xlsx.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ImportBackupJobsTest {
    /**
     * The MIME type sent with the VIEW intent so that MainActivity receives the file as a
     * spreadsheet opened with the app.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * All generated files go into this application's cache folder, and count reads this
     * application's database file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importsEverySheetKindFromSettings() throws Exception {
        // Each sheet starts with a row of column names (see sheets); only the rows below it are records.
        String wed = "44265", sat = "20210313"; // 10 March 2021 as Excel's serial day, 13 March as yyyymmdd
        // Every argument starting with IMPORT_ opens a new sheet, and the arguments after it are
        // that sheet's rows. That gives 13 sheets and 14 data rows, two of them in the students
        // sheet. Later rows name people as "First Last" from the people sheets, empty cells
        // between '|' stay blank, and "Bo Dunn; Ann Lee" puts two publishers in a single cell.
        File file = sheets("all.xlsx", "IMPORT_STUDENTS_MS", "Ann|Lee|0|1", "Eve|Ray", "IMPORT_BROTHERS_MS", "Al|Cole|1",
                "IMPORT_PUBLISHERS_MS", "Bo|Dunn|East|1|0|0|0|0|0|1", "IMPORT_PUBLIC_TALKS_MS", "12|Hope|Faith",
                "IMPORT_SPEAKERS_MS", "Cy|Ford|12|3|Hilltop", "IMPORT_SCHEDULE_STUDENTS_MS", wed + "|10||0|0||0|Ann Lee",
                "IMPORT_SCHEDULE_MIDWEEK_MS", wed + "|Al Cole||Bo Dunn", "IMPORT_SCHEDULE_WEEKEND_MS", sat + "|Al Cole|5|12|Hope|Cy Ford|Hilltop",
                "IMPORT_SERVICE_MEETINGS_MS", "Hall|" + sat + "|09:30|Al Cole|East",
                "IMPORT_PUBLIC_WITNESSING_MS", "Square|" + sat + "|10:00|12:00|Bo Dunn; Ann Lee",
                "IMPORT_PW_SCHEDULES_MS", "Bo Dunn|" + wed + "|" + sat + "|0|2|09:00|11:00",
                "IMPORT_ATTENDANTS_MS", wed + "|2|Al Cole", "IMPORT_ABSENCES_MS", "Ann Lee|" + wed + "|" + sat + "|trip");
        importFile(Uri.fromFile(file));
        // The plural for 14 is expected: one count per data row, with none of the 13 header rows
        // counted.
        assertEquals(app.getResources().getQuantityString(PluralsRes.imported_rows, 14, 14), message());
        // Each entry is the FROM/WHERE tail of a query matching one imported record, joined
        // through the linked tables so that names, groups and congregations resolve to the right
        // ids.
        String[] landed = {
                "students WHERE LastName='Lee' AND FirstName='Ann' AND SexMF=0 AND BibleReading=1",
                "students WHERE LastName='Cole' AND FirstName='Al' AND SexMF=1 AND Prayers=1",
                "students s JOIN service_groups g ON s.idGroup=g._id WHERE s.LastName='Dunn' AND g.Name='East' AND s.SexMF=1",
                "publictalks t JOIN publictalks_subjects s ON t.idGroup=s._id WHERE t.Number=12 AND t.Title='Hope' AND s.Name='Faith'",
                "students s JOIN congregation c ON s.idCongregation=c._id WHERE s.LastName='Ford' AND c.Name='Hilltop' AND s.ListTalks='12'",
                "assignments a JOIN students s ON a.idStudent=s._id WHERE a.Assignment=10 AND s.LastName='Lee' AND a.DayWeek=8",
                "midweek_meetings m JOIN students c ON m.idChairmanLAMM=c._id JOIN students t ON m.idTreasures=t._id WHERE c.LastName='Cole' AND t.LastName='Dunn' AND m.Day=10",
                "publictalks_assignments w JOIN publictalks t ON w.idTalk=t._id JOIN students s ON w.idStudent=s._id JOIN students c ON w.idChairman=c._id"
                        + " JOIN congregation g ON w.idCongregation=g._id WHERE t.Number=12 AND s.LastName='Ford' AND c.LastName='Cole' AND g.Name='Hilltop' AND w.Song=5",
                "service_assignments a JOIN locations l ON a.idLocation=l._id JOIN students s ON a.idConductor=s._id JOIN service_assignments_groups x ON x.idAssignment=a._id"
                        + " JOIN service_groups g ON x.idGroup=g._id WHERE a.idGroup=1 AND l.Name='Hall' AND s.LastName='Cole' AND g.Name='East' AND a.HourStart='09:30'",
                "service_assignments a JOIN locations l ON a.idLocation=l._id WHERE a.idGroup=2 AND l.Name='Square'"
                        + " AND (SELECT Count(idPublisher) FROM service_assignments_publishers p WHERE p.idAssignment=a._id AND p.HourStart='10:00')=2",
                "publishers_schedules p JOIN students s ON p.idPublisher=s._id JOIN publishers_schedules_hours h ON h.idSchedule=p._id"
                        + " WHERE s.LastName='Dunn' AND p.DayEnd=13 AND h.DayOfWeek=1 AND h.HourEnd='11:00'",
                "attendant_brothers b JOIN attendant_weeks w ON b.idWeek=w._id JOIN students s ON b.idBrother=s._id WHERE b.AttendantType=2 AND s.LastName='Cole' AND w.Day=10",
                "absences a JOIN students s ON a.idPublisher=s._id WHERE s.LastName='Lee' AND a.DayIni=10 AND a.DayEnd=13 AND a.Notes='trip'"};
        // Exactly 1 proves the record landed once and was not duplicated, and the query itself is
        // the failure message.
        for (String rows : landed)
            assertEquals(rows, 1, count("SELECT 1 FROM " + rows));
        // the people list shows the imported persons only, no one named after a header row
        MainActivity main = Jobs.startMain();
        // The click on view 20 records an activity start, which startNext then launches with its
        // intent.
        main.findViewById(20).performClick();
        ListView people = WeekendJobsTest.find(Jobs.startNext(main), androidx.fragment.app.ListFragment.class).getListView();
        assertEquals(4, people.getAdapter().getCount());
        // Eve Ray has only two cells and appears in no other sheet, so her presence shows that a
        // bare name row still creates a person.
        assertTrue(FieldServiceJobsTest.listed(people).contains("Eve Ray"));
    }

    @Test
    public void importsSheetOpenedWithTheAppAndReportsFailedRows() throws Exception {
        // Two rows leave the name cell empty, and the third has a number where the name should be,
        // so none of them names a person.
        File file = sheets("absences.xlsx", "IMPORT_ABSENCES_MS", "|20250101|20250110", "|20250201|20250210", "20270104|20270301");
        // Opens the sheet the way another app would hand it over, with a VIEW intent carrying the
        // file URI and the spreadsheet type; no Settings screen is involved.
        Jobs.start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), XLSX));
        runImport();
        // The dialog text is passed as the assertion message so that a failure shows what was
        // actually reported.
        assertTrue(message(), message().contains(app.getString(StringRes.import_failed_rows)));
        assertTrue(message(), message().contains("not imported: "));
        assertEquals(0, count("SELECT * FROM absences"));
        // No students either, so a failed row never creates its person as a side effect.
        assertEquals(0, count("SELECT * FROM students"));
    }

    @Test
    public void importsS34TalkTitlesFromJwpub() throws Exception {
        // A minimal SQLite file with a single Document row. The test expects the leading "7. " of
        // the title to become talk number 7 and the rest to become the title.
        File db = new File(app.getCacheDir(), "S-34_E.db");
        SQLiteDatabase jw = SQLiteDatabase.openOrCreateDatabase(db, null);
        jw.execSQL("CREATE TABLE Document(DocumentId INTEGER, Title TEXT)");
        jw.execSQL("INSERT INTO Document VALUES(6, '7. A talk from S-34')");
        jw.close();
        // Wrapped twice: the inner zip holds the database under its own file name, and the outer
        // file holds that zip under the entry "contents".
        File inner = zip(new File(app.getCacheDir(), "contents.zip"), db.getName(), db);
        File file = zip(new File(app.getCacheDir(), "S-34_E.jwpub"), "contents", inner);
        importFile(Uri.fromFile(file));
        assertEquals(1, count("SELECT * FROM publictalks WHERE Number=7 AND Title=?", "A talk from S-34"));
    }

    @Test
    public void backsUpAndRestoresLocallyByHandAndAutomatically() throws Exception {
        // Granted before the backup click, so the local backup can write its file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = settingsScreen("PREFS_LOCALBD");
        click(screen, app.getString(StringRes.backupTitle));
        // The test reads the backup's location from LocalBDPreference and expects the manual
        // backup to have created the file already.
        File backup = LocalBDPreference.GetBackupUri(app).backupFile;
        assertTrue(backup.exists());
        ((CheckBoxPreference) ((PreferenceActivity) screen).findPreference("prefDBLocalBackupAuto")).setChecked(true);
        // The talk is written through the app's own database class after automatic backup has been
        // switched on, so there is a change to back up.
        MeetingScheduleQueries db = Jobs.db();
        db.importPublicTalk(12, "Saved by the automatic backup");
        db.close();
        // Advances the main looper by three seconds; the next line expects the automatic backup to
        // have run within that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // This overload queries the backup file, not the live database.
        assertEquals(1, count(backup, "SELECT * FROM publictalks WHERE Number=12"));
        click(screen, app.getString(StringRes.restore_prompt));
        // This snapshot contains talk 12 but not talk 13, which is added afterwards, so a
        // successful restore must drop 13.
        File before = copyOf(backup, "before.db");
        db = Jobs.db();
        db.importPublicTalk(13, "Gone after the restore");
        db.close();
        // Answers the activity that the restore prompt started with the snapshot's URI, as a file
        // picker would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(before)));
        Jobs.idle();
        assertEquals(0, count("SELECT * FROM publictalks WHERE Number=13"));
    }

    @Test
    public void restoresBackupOpenedWithTheAppAndRefusesNewerVersion() throws Exception {
        MeetingScheduleQueries db = Jobs.db();
        db.importPublicTalk(21, "In the backup");
        db.close();
        // The copy holds talk 21 and serves as the backup that is opened with the app.
        File backup = copyOf(DbAdapter.getDatabaseFile(app), "backup.db");
        MainActivity main = Jobs.start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream"));
        confirm();
        assertEquals(app.getString(StringRes.restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM publictalks WHERE Number=21"));
        // Raising the SQLite user_version by one makes the backup look as if it came from a newer
        // schema than the app's.
        SQLiteDatabase newer = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        newer.setVersion(newer.getVersion() + 1);
        newer.close();
        main = Jobs.start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream"));
        confirm();
        assertEquals(app.getString(StringRes.database_from_unknown_newer_version_ota), ShadowToast.getTextOfLatestToast());
        // Besides the toast, refusing the newer version also finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void driveBackupFromSettingsTakesTheFallback() {
        // Written to the default shared-preferences file, named after the package, so the screens
        // read these values at start.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("prefDBOnlineAccountDefault", true)
                .putString("prefAccounDefault", "a@b.c").commit();
        PreferenceActivity screen = (PreferenceActivity) settingsScreen("PREFS_ONLINEBD");
        // The stored value is true, yet the box must come up unchecked, together with the dialog
        // about the missing services.
        assertFalse(((CheckBoxPreference) screen.findPreference("prefDBOnlineAccountDefault")).isChecked());
        assertPlayServicesMissingShown();
    }

    @Test
    public void driveRestoreFromDrawerTakesTheFallback() {
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("prefDBOnlineAccountDefault", true)
                .putBoolean("prefDBOnlineRestoreMenu", true).putString("prefAccounDefault", "a@b.c").commit();
        clickDrawer(Jobs.startMain(), -21);
        assertPlayServicesMissingShown();
    }

    /**
     * String.valueOf turns a null message into "null", so the contains check fails instead of
     * throwing.
     */
    private static void assertPlayServicesMissingShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains("Google Play services"));
    }

    /** Opens Settings from MainActivity's drawer, then the screen of that key. */
    static Activity settingsScreen(String key) {
        MainActivity main = Jobs.startMain();
        clickDrawer(main, -22);
        Activity list = Jobs.startNext(main);
        click(list, key);
        return Jobs.startNext(list);
    }

    /**
     * Scans the drawer adapter for a DrawerItem with this id, skipping rows of any other type. It
     * builds that row's view and calls performItemClick so the list's listener runs as on a tap,
     * then idles. With no match it fails with the id.
     */
    static void clickDrawer(Activity activity, int id) {
        ListView list = findDrawer(activity.getWindow().getDecorView());
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof DrawerAdapter.DrawerItem && ((DrawerAdapter.DrawerItem) adapter.getItem(i)).getId() == id) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Jobs.idle();
                return;
            }
        throw new AssertionError("no drawer row " + id);
    }

    /**
     * Depth-first search of the view tree. A ListView counts as the drawer only when its adapter
     * is non-empty and its first item is a DrawerItem, and the first match in child order is
     * returned, or null if none is found.
     */
    private static ListView findDrawer(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0
                && ((ListView) view).getAdapter().getItem(0) instanceof DrawerAdapter.DrawerItem)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findDrawer(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Clicks the preference with this key or title, as a tap on its row does. */
    static void click(Activity activity, String keyOrTitle) {
        PreferenceActivity screen = (PreferenceActivity) activity;
        // The root adapter lists the screen's preferences in row order, and onItemClick expects
        // that same position i.
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) adapter.getItem(i);
            // Matches either the key or the title; a preference with a null title compares as
            // "null".
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                screen.getPreferenceScreen().onItemClick((AdapterView<?>) null, null, i, 0);
                Jobs.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /** Imports the file through Settings > Import, with every sheet it offers (people sheets read the contacts). */
    static void importFile(Uri file) throws InterruptedException {
        // READ_CONTACTS is granted up front because the people sheets read the contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity screen = settingsScreen("PREFS_IMPORT");
        click(screen, "prefImportTables");
        // Answers the file chooser that the import preference started, returning the generated
        // file as if the user had picked it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        runImport();
    }

    /** Answers the sheet choice with OK and waits for the result message that ends the import. */
    private static void runImport() throws InterruptedException {
        confirm();
        // Each Jobs.idle sleeps about 500 ms in total, so this waits up to roughly 100 seconds and
        // stops as soon as the latest dialog is no longer the progress dialog. Timing out does not
        // fail here; the message assertions that follow do.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++)
            Jobs.idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog, then idles
     * so the work it starts can deliver.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
    }

    static String message() {
        // An empty string when no alert was shown, so callers' contains checks fail with a
        // readable message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A workbook with the named sheets, each with a row of column names first; each row's cells are separated by '|', digits are numbers. */
    private File sheets(String name, String... sheetsAndRows) throws Exception {
        // A data row listed before any IMPORT_ name has no sheet to go into and fails on the null
        // sheet.
        Workbook workbook = new Workbook();
        Workbook.Worksheet sheet = null;
        for (String item : sheetsAndRows) {
            if (item.startsWith("IMPORT_")) {
                sheet = workbook.addNamedSheet(item);
                // The header row has one cell, "Name"; the importer must skip it, and the people
                // list must not show it.
                sheet.addRow().setText(0, "Name");
                continue;
            }
            Workbook.Worksheet.Row row = sheet.addRow();
            // split drops trailing empty cells but keeps leading ones, so "|20250101|20250110"
            // yields an empty name cell followed by two numbers. Empty cells are skipped and left
            // blank, and digit-only cells are written as integers, so a run of more than ten
            // digits overflows parseInt.
            String[] cells = item.split("\\|");
            for (int c = 0; c < cells.length; c++)
                if (cells[c].matches("\\d+"))
                    row.setInteger(c, Integer.parseInt(cells[c]));
                else if (!cells[c].isEmpty())
                    row.setText(c, cells[c]);
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.writeToStream(app, out);
        }
        return file;
    }

    /**
     * Writes a zip with exactly one entry, read fully into memory from the content file.
     */
    private static File zip(File target, String entry, File content) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(java.nio.file.Files.readAllBytes(content.toPath()));
            out.closeEntry();
        }
        return target;
    }

    /**
     * Overwrites any earlier file of that name in the cache folder, so the same name can be copied
     * again.
     */
    private File copyOf(File from, String name) throws Exception {
        File to = new File(app.getCacheDir(), name);
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    private int count(String sql, String... args) {
        return count(DbAdapter.getDatabaseFile(app), sql, args);
    }

    /**
     * Opens its own read-only connection on each call and closes it afterwards. args bind the ?
     * placeholders, and the result is the number of rows matched.
     */
    private static int count(File file, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }
}
