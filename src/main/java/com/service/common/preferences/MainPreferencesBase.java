/*
 * Single settings activity that shows either the index of screens or the one screen named by the
 * launching intent's action. Each common action builds a PreferenceBase helper on a fresh, empty
 * screen of this activity. Other actions go to the application's AppPreferenceHost, which may
 * return a helper or null. The stored helper then receives activity results, permission answers,
 * saved state and close on destroy.
 */
package com.service.common.preferences;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.resources.AppPreferenceHost;
import app.resources.StringRes;

/**
 * Settings as one list (small screens). Without an action it lists the screens; with a PREFS_*
 * action it shows that screen: the common ones here, the app's through AppPreferenceHost.
 */
public class MainPreferencesBase extends PreferenceActivity {
    protected PreferenceBase preferenceBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // No action, or MAIN, shows the index of screens, built by PreferenceBase with links back
        // to this class.
        if (action == null || Intent.ACTION_MAIN.equals(action)) {
            setPreferenceScreen(PreferenceBase.buildPreferenceScreen(getPreferenceManager().createPreferenceScreen(this), this, MainPreferencesBase.class));
            return;
        }
        if (PreferenceBase.ACTION_PREFS_LANGUAGES.equals(action)) {
            // createScreen runs first because the helper's constructor adds its rows to
            // getPreferenceScreen().
            preferenceBase = new LanguagePreference(createScreen());
        } else if (PreferenceBase.ACTION_PREFS_LOCALBD.equals(action)) {
            preferenceBase = new LocalBDPreference(createScreen());
        } else if (PreferenceBase.ACTION_PREFS_SECURITY.equals(action)) {
            preferenceBase = new SecurityPreference(createScreen());
        } else if (PreferenceBase.ACTION_PREFS_ABOUT.equals(action)) {
            // About keeps no helper, so preferenceBase stays null and the restart-flag path in
            // onActivityResult applies.
            Preference version = new Preference(this);
            try {
                version.setTitle(getString(StringRes.versionLabel, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the app label is used as the title instead.
                version.setTitle(getApplicationInfo().loadLabel(getPackageManager()));
            }
            createScreen().getPreferenceScreen().addPreference(version);
        } else if (PreferenceBase.ACTION_PREFS_ONLINEBD.equals(action)) {
            preferenceBase = new OnlineBDPreference(createScreen());
        } else {
            preferenceBase = ((AppPreferenceHost) getApplicationContext()).createPreference(this, action);
        }
        // State is restored after the helper has added its rows, so the restored values have rows
        // to land on.
        if (preferenceBase != null && savedInstanceState != null)
            preferenceBase.onRestoreInstanceState(savedInstanceState);
    }

    private PreferenceActivity createScreen() {
        // Replaces any current screen with an empty one and returns this activity so it can be
        // handed straight to a helper.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With a helper, the result goes to it. Without one (index or About), a child screen
        // returning RESULT_OK with KEY_RESTART_ACTIVITY set makes this screen restart as well.
        if (preferenceBase != null)
            preferenceBase.onActivityResult(requestCode, resultCode, data);
        else if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false))
            PreferenceBase.setActivityRestart(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (preferenceBase != null)
            preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (preferenceBase != null)
            preferenceBase.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (preferenceBase != null)
            preferenceBase.close();
        super.onDestroy();
    }
}
