package app.resources;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import app.database.DbAdapter;

/**
 * Backs up the default preferences and the database file. Subclasses add their own preference
 * files in onCreate after calling super.
 */
public class BackupAgentBase extends BackupAgentHelper {

    @Override
    public void onCreate() {
        Context app = getApplicationContext();
        String key = app instanceof AppPreferenceHost ? ((AppPreferenceHost) app).getBackupKey() : "bks";
        addHelper(key + "Prefs", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
        // FileBackupHelper works relative to getFilesDir(); the database lives in its sibling folder.
        addHelper(key + "Db", new FileBackupHelper(this, "../databases/" + DbAdapter.getDatabaseFile(this).getName()));
    }
}
