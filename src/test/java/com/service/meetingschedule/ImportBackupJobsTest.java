package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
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
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importsEverySheetKindFromSettings() throws Exception {
        File file = sheets("all.xlsx", "IMPORT_STUDENTS_MS", "Ann Student", "IMPORT_PUBLISHERS_MS", "Paul Publisher",
                "IMPORT_BROTHERS_MS", "Bob Brother", "IMPORT_SCHEDULE_STUDENTS_MS", "20250106|1||||||Ann Student",
                "IMPORT_SCHEDULE_MIDWEEK_MS", "20250106|Bob Brother", "IMPORT_SPEAKERS_MS", "Sam Speaker",
                "IMPORT_PUBLIC_TALKS_MS", "1|Talk title|Subject", "IMPORT_SCHEDULE_WEEKEND_MS", "20250111|Sam Speaker|1",
                "IMPORT_SERVICE_MEETINGS_MS", "Hall A|20250107|09:00|Bob Brother",
                "IMPORT_PUBLIC_WITNESSING_MS", "Cart|20250108|10:00|12:00|Paul Publisher",
                "IMPORT_PW_SCHEDULES_MS", "Paul Publisher|20250101||1|2|10:00|12:00",
                "IMPORT_ATTENDANTS_MS", "20250106|1|Bob Brother", "IMPORT_ABSENCES_MS", "Bob Brother|20250101|20250110|trip");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity screen = settingsScreen("PREFS_IMPORT");
        click(screen, "prefImportTables");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runImport();
        assertEquals(app.getResources().getQuantityString(PluralsRes.imported_rows, 13, 13), message());
        assertEquals(1, count("SELECT * FROM publictalks WHERE Title=?", "Talk title"));
        assertEquals(1, count("SELECT * FROM absences"));
    }

    @Test
    public void importsSheetOpenedWithTheAppAndReportsFailedRows() throws Exception {
        File file = sheets("absences.xlsx", "IMPORT_ABSENCES_MS", "|20250101|20250110", "|20250201|20250210", "20270104|20270301");
        Jobs.start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), XLSX));
        runImport();
        assertTrue(message(), message().contains(app.getString(StringRes.import_failed_rows)));
        assertEquals(0, count("SELECT * FROM absences"));
        assertEquals(0, count("SELECT * FROM students"));
    }

    @Test
    public void importsS34TalkTitlesFromJwpub() throws Exception {
        File db = new File(app.getCacheDir(), "S-34_E.db");
        SQLiteDatabase jw = SQLiteDatabase.openOrCreateDatabase(db, null);
        jw.execSQL("CREATE TABLE Document(DocumentId INTEGER, Title TEXT)");
        jw.execSQL("INSERT INTO Document VALUES(6, '7. A talk from S-34')");
        jw.close();
        File inner = zip(new File(app.getCacheDir(), "contents.zip"), db.getName(), db);
        File file = zip(new File(app.getCacheDir(), "S-34_E.jwpub"), "contents", inner);
        Activity screen = settingsScreen("PREFS_IMPORT");
        click(screen, "prefImportTables");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runImport();
        assertEquals(1, count("SELECT * FROM publictalks WHERE Number=7 AND Title=?", "A talk from S-34"));
    }

    @Test
    public void backsUpAndRestoresLocallyByHandAndAutomatically() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = settingsScreen("PREFS_LOCALBD");
        click(screen, app.getString(StringRes.backupTitle));
        File backup = LocalBDPreference.GetBackupUri(app).backupFile;
        assertTrue(backup.exists());
        ((CheckBoxPreference) ((PreferenceActivity) screen).findPreference("prefDBLocalBackupAuto")).setChecked(true);
        MeetingScheduleQueries db = Jobs.db();
        db.importPublicTalk(12, "Saved by the automatic backup");
        db.close();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(1, count(backup, "SELECT * FROM publictalks WHERE Number=12"));
        click(screen, app.getString(StringRes.restore_prompt));
        File before = copyOf(backup, "before.db");
        db = Jobs.db();
        db.importPublicTalk(13, "Gone after the restore");
        db.close();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(before)));
        Jobs.idle();
        assertEquals(0, count("SELECT * FROM publictalks WHERE Number=13"));
    }

    @Test
    public void restoresBackupOpenedWithTheAppAndRefusesNewerVersion() throws Exception {
        MeetingScheduleQueries db = Jobs.db();
        db.importPublicTalk(21, "In the backup");
        db.close();
        File backup = copyOf(DbAdapter.getDatabaseFile(app), "backup.db");
        MainActivity main = Jobs.start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream"));
        confirm();
        assertEquals(app.getString(StringRes.restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM publictalks WHERE Number=21"));
        SQLiteDatabase newer = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        newer.setVersion(newer.getVersion() + 1);
        newer.close();
        main = Jobs.start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream"));
        confirm();
        assertEquals(app.getString(StringRes.database_from_unknown_newer_version_ota), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void driveBackupFromSettingsTakesTheFallback() {
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("prefDBOnlineAccountDefault", true)
                .putString("prefAccounDefault", "a@b.c").commit();
        PreferenceActivity screen = (PreferenceActivity) settingsScreen("PREFS_ONLINEBD");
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

    private static void assertPlayServicesMissingShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains("Google Play services"));
    }

    private Activity settingsScreen(String key) {
        MainActivity main = Jobs.startMain();
        clickDrawer(main, -22);
        Activity list = Jobs.startNext(main);
        click(list, key);
        return Jobs.startNext(list);
    }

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
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) adapter.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                screen.getPreferenceScreen().onItemClick((AdapterView<?>) null, null, i, 0);
                Jobs.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /** Answers the sheet choice with OK and waits for the import thread to end. */
    private static void runImport() throws InterruptedException {
        confirm();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++)
            Jobs.idle();
        Jobs.idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A workbook with the named sheets; each row's cells are separated by '|'. */
    private File sheets(String name, String... sheetsAndRows) throws Exception {
        Workbook workbook = new Workbook();
        Workbook.Worksheet sheet = null;
        for (String item : sheetsAndRows) {
            if (item.startsWith("IMPORT_")) {
                sheet = workbook.addNamedSheet(item);
                continue;
            }
            Workbook.Worksheet.Row row = sheet.addRow();
            String[] cells = item.split("\\|");
            for (int c = 0; c < cells.length; c++)
                if (!cells[c].isEmpty())
                    row.setText(c, cells[c]);
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.writeToStream(app, out);
        }
        return file;
    }

    private static File zip(File target, String entry, File content) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(java.nio.file.Files.readAllBytes(content.toPath()));
            out.closeEntry();
        }
        return target;
    }

    private File copyOf(File from, String name) throws Exception {
        File to = new File(app.getCacheDir(), name);
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    private int count(String sql, String... args) {
        return count(DbAdapter.getDatabaseFile(app), sql, args);
    }

    private static int count(File file, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }
}
