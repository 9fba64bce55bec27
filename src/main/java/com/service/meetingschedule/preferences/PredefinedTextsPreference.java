/*
 * Registers the seven predefined-text preferences and reads them back. Construction passes each
 * key, built as "prefPredefinedText" plus a NUMBERS suffix, with one shared change listener to
 * setPreparePreference. The static getters read the same keys, each falling back to its own string
 * resource.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

/**
 * Texts of the public talk invitations and reminders (they may hold HTML). An unset text reads as
 * its default string.
 */
public class PredefinedTextsPreference extends PreferenceBase {

    /**
     * Suffixes of the keys set up on screen. There is a getter below for each one, so adding a
     * suffix means adding both.
     */
    private static final String[] NUMBERS = {"01", "13", "14", "17", "18", "19", "20"};

    public PredefinedTextsPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public PredefinedTextsPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unlike the numeric settings, the new text itself becomes the summary; true lets
                // it be stored, and the backup helper is told.
                preference.setSummary((String) newValue);
                backupManagerDataChanged();
                return true;
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        for (String number : NUMBERS)
            setPreparePreference(prefs, listener, "prefPredefinedText" + number);
    }

    private static String getText(Context context, String number, int defaultResId) {
        // The resource default is used only when the key is absent, so a stored empty string comes
        // back empty. The default is read from resources on every call, even when the stored text
        // is returned.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefPredefinedText" + number, context.getString(defaultResId));
    }

    public static String getPredefinedText01(Context context) {
        return getText(context, "01", R.string.predefinedText01);
    }

    public static String getPredefinedText13(Context context) {
        return getText(context, "13", R.string.predefinedText13);
    }

    public static String getPredefinedText14(Context context) {
        return getText(context, "14", R.string.predefinedText14);
    }

    public static String getPredefinedText17(Context context) {
        return getText(context, "17", R.string.predefinedText17);
    }

    public static String getPredefinedText18(Context context) {
        return getText(context, "18", R.string.predefinedText18);
    }

    public static String getPredefinedText19(Context context) {
        return getText(context, "19", R.string.predefinedText19);
    }

    public static String getPredefinedText20(Context context) {
        return getText(context, "20", R.string.predefinedText20);
    }
}
