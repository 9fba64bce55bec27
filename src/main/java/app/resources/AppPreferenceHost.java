package app.resources;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.database.DbAdapter;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.preferences.GeneralPreference;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Application base that connects the common screens to the app: its settings screens, data helper,
 * resources and backup keys. The common code casts getApplicationContext() to this type.
 */
public abstract class AppPreferenceHost extends Application {
    // Set while a restored database file replaces the current one, so no backup copies it meanwhile.
    private volatile boolean restoring = false;

    public abstract void addImportExportPreferences(PreferenceScreen preferenceScreen, Activity activity, Class<?> classActivity, Preference.OnPreferenceClickListener clickListener);

    public abstract void addSettingsPreferences(PreferenceScreen preferenceScreen, Activity activity, Class<?> classActivity, Preference.OnPreferenceClickListener clickListener);

    public abstract String getBackupKey();

    public abstract DbAdapter getDbAdapter(Context context, boolean hasWriteAccess);

    public abstract String getDataFolderName();

    public abstract PreferenceBase createPreference(PreferenceActivity activity, String prefKey);

    public abstract PreferenceFragmentBase createPreferenceFragment(String prefKey);

    public abstract String getPreferenceFragmentClassName(String prefKey);

    public abstract int getLanguagesNameRes();

    public abstract int getLanguagesValuesRes();

    public abstract int getVersionNotesResId();

    public abstract int getVersionCodesResId();

    public abstract Field[] getStringFields();

    public abstract String getReminderChannelId();

    public abstract boolean needsPublicTalkReminder(Context context);

    public abstract void addImportExportHeaders(List<PreferenceActivity.Header> target, Context context);

    public abstract void addSettingsHeaders(List<PreferenceActivity.Header> target);

    /** The app's settings follow the languages entry of the main settings list. */
    public void addPreferencesAfterLanguages(PreferenceScreen root, Activity activity, Class<?> classActivity, Preference.OnPreferenceClickListener clickListener) {
        addSettingsPreferences(root, activity, classActivity, clickListener);
    }

    /** Import and export follow the database entries. */
    public void addPreferencesAfterDatabases(PreferenceScreen root, Activity activity, Class<?> classActivity, Preference.OnPreferenceClickListener clickListener) {
        addImportExportPreferences(root, activity, classActivity, clickListener);
    }

    public String getAppName() {
        return getPackageName();
    }

    /** First start after an install, update or OS upgrade: the reminder channel is (re)created. */
    public void onVersionChanged(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(new NotificationChannel(getReminderChannelId(), activity.getString(StringRes.notificationTitle), NotificationManager.IMPORTANCE_DEFAULT));
        }
        scheduleReminder(activity);
    }

    public void onUnchangedStart(Activity activity) {
        scheduleReminder(activity);
    }

    /** Each start: a reminder that is on but has no alarm yet (a fresh install) gets its alarm. */
    private void scheduleReminder(Context context) {
        if (needsPublicTalkReminder(context))
            GeneralPreference.scheduleNotificationReminder(context);
    }

    public boolean isDatabaseInUse(Context context) {
        return restoring;
    }

    public void onRestoreStart() {
        restoring = true;
    }

    public void onDatabaseRestored(Activity activity, DbAdapter.RestoreListener listener) {
        restoring = false;
        DbAdapter.checkDatabase(activity);
        if (BackupHelper.isAvailable())
            new BackupHelper(activity).onDatabaseChanged();
        if (listener != null)
            listener.onSuccess();
    }
}
