/*
 * Builds the online (Drive) database settings screen: an account checkbox that gates every other
 * row, two automatic options, backup now, and clearing cloud backups. Checking the account box
 * doesn't tick it; it starts a sign-in instead. Only a successful sign-in, handled in
 * onActivityResult, saves the account name, ticks the box and refreshes it through
 * DriveBackupManager. Unchecking removes the saved account name.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.drive.backup.DriveBackupManager;
import app.resources.StringRes;

/** The online database screen: the Drive account, automatic and manual backup, clearing the cloud copies. */
public class OnlineBDPreference extends PreferenceBase {
    /**
     * Request codes that onActivityResult tells apart; of these, only REQUEST_SIGN_IN is started
     * in this class.
     */
    private static final int REQUEST_SIGN_IN = 7645, REQUEST_BACKUP = 1006, REQUEST_CHECK = 1009;
    private final CheckBoxPreference account;

    public OnlineBDPreference(PreferenceActivity activity) {
        super(activity);
        account = new CheckBoxPreference(activity);
        // The checkbox persists under this key, and the dependent rows find it through
        // account.getKey().
        account.setKey("prefDBOnlineAccountDefault");
        account.setTitle(StringRes.drive_backup_title);
        account.setSummaryOff(StringRes.drive_summary_off);
        account.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    // Checked only once an account has signed in (onActivityResult).
                    startActivityForResult(DriveBackupManager.getSignInIntentAppData(mActivity), REQUEST_SIGN_IN);
                    // Returning false keeps the box unchecked until onActivityResult ticks it
                    // after sign-in.
                    return false;
                }
                // Turning the box off drops the account saved under "prefAccounDefault", and
                // returning true lets it uncheck.
                deleteSettings("prefAccounDefault");
                return true;
            }
        });
        activity.getPreferenceScreen().addPreference(account);
        // The checked summary shows the saved account name, so it is correct when the screen opens
        // already checked.
        setAccountSummary();

        addCheckBox(activity, "prefDBOnlineBackupAuto", StringRes.online_backup_auto);
        addCheckBox(activity, "prefDBOnlineRestoreMenu", StringRes.online_restore_menu);

        Preference backup = new Preference(activity);
        backup.setTitle(StringRes.online_backup_now);
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new DriveBackupManager(mActivity).backup(false);
                return true;
            }
        });
        activity.getPreferenceScreen().addPreference(backup);
        // Disabled while the account box is unchecked; the clear row below and both option boxes
        // follow the same rule.
        backup.setDependency(account.getKey());

        Preference clear = new Preference(activity);
        clear.setTitle(StringRes.online_clear_backups);
        clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(mActivity).setMessage(StringRes.online_clear_backups_confirm).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DriveBackupManager(mActivity).clearCloudBackups();
                            }
                        }).show();
                return true;
            }
        });
        activity.getPreferenceScreen().addPreference(clear);
        clear.setDependency(account.getKey());

        // When the screen opens already checked, the account row is refreshed through
        // DriveBackupManager; an unchecked box skips this.
        if (account.isChecked())
            new DriveBackupManager(mActivity).refreshPreference(account);
    }

    private void addCheckBox(PreferenceActivity activity, String key, int titleRes) {
        CheckBoxPreference checkBox = new CheckBoxPreference(activity);
        checkBox.setKey(key);
        checkBox.setTitle(titleRes);
        // Option changes go through the same backup change listener that LocalBDPreference uses
        // for automatic backup.
        checkBox.setOnPreferenceChangeListener(getPrefBackupChangeListener());
        activity.getPreferenceScreen().addPreference(checkBox);
        checkBox.setDependency(account.getKey());
    }

    private void setAccountSummary() {
        // Reads the saved account name. It is called again after sign-in so the summary shows the
        // new account.
        account.setSummaryOn(DriveBackupManager.getSavedAccountName(mContext));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_SIGN_IN && data != null) {
            String accountName = DriveBackupManager.getSignedInAccountName(mContext, data);
            // A sign-in that yields no account name leaves the box unchecked and saves nothing.
            if (accountName != null) {
                saveSettings("prefAccounDefault", accountName);
                // setChecked persists true and notifies dependents, so the dependent rows become
                // enabled.
                account.setChecked(true);
                setAccountSummary();
                new DriveBackupManager(mActivity).refreshPreference(account);
            }
        } else if (requestCode == REQUEST_CHECK) {
            new DriveBackupManager(mActivity).refreshPreference(account);
        } else if (requestCode == REQUEST_BACKUP) {
            // A returning REQUEST_BACKUP result runs the backup again, with the same false
            // argument that Backup now uses.
            new DriveBackupManager(mActivity).backup(false);
        }
    }
}
