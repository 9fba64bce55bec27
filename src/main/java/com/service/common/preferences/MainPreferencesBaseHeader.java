/*
 * Header-based settings activity that places the common screens around the headers the application
 * adds. Each header built here opens MainPreferencesBase with its action. Fragment headers are
 * accepted only for subclasses of PreferenceFragmentBase. A result carrying the restart flag
 * restarts this activity too.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import app.resources.AppPreferenceHost;
import app.resources.StringRes;

import java.util.List;

/**
 * Settings with headers (larger screens). The app's screens are fragments named by
 * AppPreferenceHost; the common screens open MainPreferencesBase with their action.
 */
public class MainPreferencesBaseHeader extends PreferenceActivity {

    public static String getPreferenceFragmentName(String action, Context context) {
        // The application must implement AppPreferenceHost, which maps each action to its fragment
        // class name.
        return ((AppPreferenceHost) context.getApplicationContext()).getPreferenceFragmentClassName(action);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        AppPreferenceHost host = (AppPreferenceHost) getApplicationContext();
        // The resulting order is language, the app's settings, online database, local database,
        // the app's import/export, security, and about.
        target.add(header(StringRes.prefsLanguages, PreferenceBase.ACTION_PREFS_LANGUAGES));
        host.addSettingsHeaders(target);
        target.add(header(StringRes.prefsOnlineDb, PreferenceBase.ACTION_PREFS_ONLINEBD));
        target.add(header(StringRes.prefsLocalDb, PreferenceBase.ACTION_PREFS_LOCALBD));
        host.addImportExportHeaders(target, this);
        target.add(header(StringRes.prefsSecurity, PreferenceBase.ACTION_PREFS_SECURITY));
        target.add(header(StringRes.prefsAbout, PreferenceBase.ACTION_PREFS_ABOUT));
    }

    private Header header(int titleRes, String action) {
        Header header = new Header();
        header.titleRes = titleRes;
        // The header opens MainPreferencesBase through an intent carrying the action, rather than
        // opening a fragment.
        header.intent = PreferenceBase.getIntentPreference(action, this, MainPreferencesBase.class);
        return header;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            // Unknown class names, and classes that don't extend PreferenceFragmentBase, are
            // refused.
            return PreferenceFragmentBase.class.isAssignableFrom(Class.forName(fragmentName));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false))
            PreferenceBase.setActivityRestart(this);
    }
}
