/*
 * Robolectric tests open settings screens through ImportBackupJobsTest.settingsScreen, click
 * preferences by key and answer the dialogs these show. The stored values are then checked through
 * the app's getters or the default shared preferences. The tests cover general and congregation
 * settings, the midweek-day warning, predefined texts, export templates and column resets,
 * language and about, the app password lock, a prompt for long-standing installs, and the reminder
 * alarm set at first start. Jobs.idle follows each dialog action so its effects are in place
 * before assertions. The type and findEdit helpers fill a dialog's first text field and press OK.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.database.DbAdapter;
import app.resources.StringRes;
import com.service.common.CommonUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.security.SecureBaseActivity;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * A new test instance is made for each test, so these fields point at that test's application
     * and its default preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void generalAndCongregationSettingsAreSaved() {
        // Reads the current value first, so the test only checks that one click inverts it,
        // whatever the default is.
        boolean lastNameFirst = DbAdapter.isLastNameFirst(app);
        ImportBackupJobsTest.click(ImportBackupJobsTest.settingsScreen("PREFS_GENERAL"), "prefConfLastNameFirst");
        assertEquals(!lastNameFirst, DbAdapter.isLastNameFirst(app));
        ImportBackupJobsTest.click(ImportBackupJobsTest.settingsScreen("PREFS_LOCALCONGREGATION"), "prefLocalCongregationName");
        type(ShadowDialog.getLatestDialog(), "North Congregation");
        assertEquals("North Congregation", LocalCongregationPreference.getCongregationName(app));
    }

    @Test
    public void midweekMeetingTimeWarnsOnlyForAWeekendDay() {
        // The first OK saves the day the dialog offers, and the closed input shows that no warning
        // stopped it. The neutral button of the newest dialog then brings up an input again, where
        // day position 5 must raise the midweek warning.
        Activity screen = ImportBackupJobsTest.settingsScreen("PREFS_LOCALCONGREGATION");
        ImportBackupJobsTest.click(screen, "prefLocalCongregationMeetingTimesMidweek");
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertFalse(input.isShowing()); // Monday, the day offered: saved without a warning
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Jobs.idle();
        input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) input.findViewById(R.id.spinMeetingDay)).setSelection(5);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals(app.getString(R.string.warning_midweek_day), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void predefinedTextIsSavedAndRead() {
        PreferenceActivity screen = (PreferenceActivity) ImportBackupJobsTest.settingsScreen("PREFS_PREDEFINED_TEXTS");
        ImportBackupJobsTest.click(screen, "prefPredefinedText01");
        EditTextPreference text = (EditTextPreference) screen.findPreference("prefPredefinedText01");
        text.getEditText().setText("Bring your Bible");
        ((AlertDialog) text.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals("Bring your Bible", PredefinedTextsPreference.getPredefinedText01(app));
    }

    @Test
    public void exportTemplateIsChosenAndPositionsReset() throws Exception {
        // Builds a one-page PDF in the cache with a single text field, "Name", at the rectangle
        // from (50, 700) to (250, 720). This gives the template chooser a real file to return.
        File template = new File(app.getCacheDir(), "S-99.pdf");
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(template));
        doc.open();
        doc.add(new Paragraph("S-99"));
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "Name").getTextField());
        doc.close();
        Activity screen = ImportBackupJobsTest.settingsScreen("PREFS_EXPORT");
        ImportBackupJobsTest.click(screen, "prefExportS99");
        // The chooser's result is handed back by hand, with both a file Uri and a "FileName" extra
        // holding the same path.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(template)).putExtra("FileName", template.getPath()));
        assertTrue(ExportPreference.GetS99Enabled(app));
        // Stores a column value of 4 so the S-89 reset has a key to remove. The S-140 reset's
        // message must then not mention S-89.
        prefs.edit().putInt("prefExport89StudentCol", 4).commit();
        ImportBackupJobsTest.click(screen, "prefExportS89ExcelReset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertFalse(prefs.contains("prefExport89StudentCol"));
        ImportBackupJobsTest.click(screen, "prefExportS140ExcelReset");
        String message = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(message, message.contains("S-89"));
    }

    @Test
    public void languageAndAbout() throws Exception {
        PreferenceActivity screen = (PreferenceActivity) ImportBackupJobsTest.settingsScreen(PreferenceBase.ACTION_PREFS_LANGUAGES);
        ListPreference language = (ListPreference) screen.findPreference("prefConflanguage");
        ImportBackupJobsTest.click(screen, "prefConflanguage");
        // The value is read before the click. Choosing item 1 must store exactly entry value 1 and
        // flag the screen's result to restart the activity.
        String value = language.getEntryValues()[1].toString();
        shadowOf((AlertDialog) language.getDialog()).clickOnItem(1);
        Jobs.idle();
        assertEquals(value, prefs.getString("prefConflanguage", ""));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false));
        PreferenceActivity about = (PreferenceActivity) ImportBackupJobsTest.settingsScreen(PreferenceBase.ACTION_PREFS_ABOUT);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The two checks together require the first about entry's title to be exactly "Version
        // 1.0" and to contain the package's versionName.
        assertTrue(String.valueOf(about.getPreferenceScreen().getPreference(0).getTitle()).contains(String.valueOf(version)));
        assertEquals("Version 1.0", String.valueOf(about.getPreferenceScreen().getPreference(0).getTitle()));
    }

    @Test
    public void appPasswordIsAskedForWhenSet() throws Exception {
        PreferenceActivity screen = (PreferenceActivity) ImportBackupJobsTest.settingsScreen(PreferenceBase.ACTION_PREFS_SECURITY);
        ImportBackupJobsTest.click(screen, "prefSecurityPassword");
        EditTextPreference password = (EditTextPreference) screen.findPreference("prefSecurityPassword");
        password.getEditText().setText("secret");
        ((AlertDialog) password.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        // The static unlockedApp field is set to null through reflection, so a newly built main
        // screen starts locked even though this process already set the password.
        Field unlocked = SecureBaseActivity.class.getDeclaredField("unlockedApp");
        unlocked.setAccessible(true);
        unlocked.set(null, null); // a new process starts locked
        Robolectric.buildActivity(MainActivity.class).setup();
        Jobs.idle();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        // Typing the password into the lock dialog and pressing OK must mark the app unlocked.
        type(lock, "secret");
        assertTrue(SecureBaseActivity.isUnlocked(app));
    }

    @Test
    public void otherAppPromptOpensThePlayStore() {
        // FirstInstall is set 400 days back: 400 × 86400 = 34,560,000 seconds before now.
        // lastVersion is Integer.MAX_VALUE and LastSDK is the running SDK level.
        prefs.edit().putLong("FirstInstall", CommonUtils.nowSeconds() - 400L * 86400).putInt("lastVersion", Integer.MAX_VALUE)
                .putInt("LastSDK", android.os.Build.VERSION.SDK_INT).putBoolean("DontAskToEnabled", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.idle();
        // Only the dialog whose title matches updateTitle is confirmed. Any other dialogs shown at
        // start are left alone.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && app.getString(StringRes.updateTitle).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The Play Store intent's data must contain the expected package id, and the data is
        // included in the failure message.
        assertTrue(String.valueOf(store.getData()), String.valueOf(store.getData()).contains("com.service.reports"));
    }

    @Test
    public void publicTalkReminderIsSetAtTheFirstStart() {
        Jobs.startMain();
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The null check comes first, so a missing alarm fails the assertion instead of throwing.
        // The alarm's pending intent must target AlarmReceiver.
        assertTrue(alarm != null && AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()));
    }

    /** Types the text into the dialog's field and answers OK. */
    private static void type(Dialog dialog, String text) {
        // Fills the first EditText found in the dialog's view tree. button1 is the id of an
        // AlertDialog's positive button.
        findEdit(dialog.getWindow().getDecorView()).setText(text);
        ((android.widget.Button) dialog.findViewById(android.R.id.button1)).performClick();
        Jobs.idle();
    }

    private static EditText findEdit(View view) {
        // Searches depth-first in pre-order and returns the first EditText found, or null if the
        // tree has none. The loop condition skips views that are not ViewGroups, so a plain leaf
        // returns null at once.
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
