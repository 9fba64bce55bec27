/*
 * Builds the local database settings screen and holds static helpers for the backup location and
 * for restoring a file opened with the app. Backup now calls DbAdapter with a request code; if a
 * permission answer comes back granted under that code, the same call is repeated. Restore opens
 * the system document picker and passes the chosen Uri to DbAdapter, flagging a restart on
 * success. The hosting screen has to forward results and permission answers here for these flows
 * to finish.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.database.DbAdapter;
import app.resources.AppPreferenceHost;
import app.resources.BoolRes;
import app.resources.StringRes;

import java.io.File;

/** The local database screen: automatic backup, backup now and restore from a file. */
public class LocalBDPreference extends PreferenceBase {
    /**
     * Request codes that tag the permission request and the picker result, so the forwarded
     * callbacks know which flow they belong to.
     */
    private static final int REQUEST_BACKUP = 7643, REQUEST_RESTORE = 7644;

    /** Where a local backup goes: a file, or a content Uri (then fromMediaStore tells its origin). */
    public static class BackupResult {
        public File backupFile;
        public Uri backupUri;
        public boolean fromMediaStore;

        public String getPath() {
            // A file takes precedence over a Uri, and with neither set the path is empty.
            // GetBackupUri sets only the file, so its path is an absolute file path.
            return backupFile != null ? backupFile.getAbsolutePath() : backupUri != null ? backupUri.toString() : "";
        }
    }

    public LocalBDPreference(PreferenceActivity activity) {
        super(activity);
        CheckBoxPreference auto = new CheckBoxPreference(activity);
        auto.setKey("prefDBLocalBackupAuto");
        auto.setTitle(StringRes.backupMessageDetail);
        // The default comes from a boolean resource, so the app decides whether automatic backup
        // starts on.
        auto.setDefaultValue(activity.getResources().getBoolean(BoolRes.prefDBLocalBackupAuto));
        auto.setOnPreferenceChangeListener(getPrefBackupChangeListener());
        activity.getPreferenceScreen().addPreference(auto);

        Preference backup = new Preference(activity);
        backup.setTitle(StringRes.backupTitle);
        // The summary shows the backup file's absolute path. Calling GetBackupUri here also
        // creates the data folder.
        backup.setSummary(GetBackupUri(activity).getPath());
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When DbAdapter has to request a permission, the answer comes back through
                // onRequestPermissionsResult under REQUEST_BACKUP.
                DbAdapter.backupLocalWithPermission(mActivity, REQUEST_BACKUP, false, true);
                return true;
            }
        });
        activity.getPreferenceScreen().addPreference(backup);

        Preference restore = new Preference(activity);
        restore.setTitle(StringRes.restore_prompt);
        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Any MIME type is accepted, but only openable documents are offered. The picked
                // Uri arrives in onActivityResult as data.getData().
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_RESTORE);
                return true;
            }
        });
        activity.getPreferenceScreen().addPreference(restore);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and missing data are ignored.
        if (requestCode == REQUEST_RESTORE && resultCode == Activity.RESULT_OK && data != null) {
            DbAdapter.restoreFromUri(mActivity, new DbAdapter.RestoreListener() {
                @Override
                public void onSuccess() {
                    // A restart is flagged only on success. onFailure does nothing here, so the
                    // screen stays as it is.
                    setActivityRestart(mActivity);
                }

                @Override
                public void onFailure() {
                }
            }, data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries the backup only when the first permission was granted. An empty result array,
        // which a cancelled request can give, does nothing.
        if (requestCode == REQUEST_BACKUP && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            DbAdapter.backupLocalWithPermission(mActivity, REQUEST_BACKUP, false, true);
    }

    /** The backup file: the database's name in the app's data folder on the external files dir. */
    public static BackupResult GetBackupUri(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, and the internal
        // files dir is then used instead.
        File base = context.getExternalFilesDir(null);
        File folder = new File(base != null ? base : context.getFilesDir(), ((AppPreferenceHost) context.getApplicationContext()).getDataFolderName());
        // The mkdirs result is ignored, so an existing folder is fine.
        folder.mkdirs();
        BackupResult result = new BackupResult();
        // Example: a database file app.db and a data folder named Data give <external files
        // dir>/Data/app.db.
        result.backupFile = new File(folder, DbAdapter.getDatabaseFile(context).getName());
        return result;
    }

    /**
     * A file opened with the app (VIEW intent) is offered for restore. Returns true when the
     * intent was such a file; the restore runs once the user confirms.
     */
    public static boolean RestoringFile(final Activity activity, Intent intent) {
        // A null intent, a missing data Uri or any action other than VIEW returns false without
        // showing a dialog.
        final Uri uri = intent == null ? null : intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent == null ? null : intent.getAction()) || uri == null)
            return false;
        new AlertDialog.Builder(activity).setMessage(StringRes.restore_prompt).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity receives success or failure only if it implements
                        // RestoreListener; otherwise null is passed as the listener.
                        DbAdapter.restoreFromUri(activity, activity instanceof DbAdapter.RestoreListener ? (DbAdapter.RestoreListener) activity : null, uri);
                    }
                }).show();
        // True means the confirmation dialog was shown, not that a restore ran or succeeded.
        return true;
    }
}
