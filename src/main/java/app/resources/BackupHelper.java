/*
 * Wraps BackupManager so callers can signal that backed-up data changed; a signal only asks the
 * system to schedule a backup, it runs none itself.
 */
package app.resources;

import android.app.backup.BackupManager;
import android.content.Context;

/** Tells the Android backup service that settings or the database changed. */
public class BackupHelper {
    private static BackupHelper instance;
    private final BackupManager backupManager;

    public BackupHelper(Context context) {
        // The application context keeps the instance, shared or not, from holding on to an
        // activity.
        backupManager = new BackupManager(context.getApplicationContext());
    }

    /**
     * Returns true unconditionally, as isEnabled does.
     */
    public static boolean isAvailable() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Lazy shared instance: only the first caller's context is used, later contexts are ignored.
     */
    public static synchronized BackupHelper getInstance(Context context) {
        if (instance == null)
            instance = new BackupHelper(context);
        return instance;
    }

    public void dataChanged() {
        backupManager.dataChanged();
    }

    /**
     * Sends the same signal as dataChanged.
     */
    public void onDatabaseChanged() {
        backupManager.dataChanged();
    }
}
