/*
 * Adds the language list to a host PreferenceActivity and offers a helper for the locale's date
 * field order. The application must implement AppPreferenceHost, which supplies the language names
 * and values. A change marks data for backup and flags the activity for restart so that the new
 * language is applied.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;

import app.resources.AppPreferenceHost;
import app.resources.StringRes;

/** The language screen: the app language, applied by restarting the calling screen. */
public class LanguagePreference extends PreferenceBase {

    public LanguagePreference(PreferenceActivity activity) {
        super(activity);
        AppPreferenceHost host = (AppPreferenceHost) activity.getApplicationContext();
        ListPreference language = new ListPreference(activity);
        language.setKey("prefConflanguage");
        language.setTitle(StringRes.prefsLanguages);
        language.setEntries(host.getLanguagesNameRes());
        language.setEntryValues(host.getLanguagesValuesRes());
        // An empty default means no explicit language is chosen. The summary "%s" makes
        // ListPreference show the chosen entry's name.
        language.setDefaultValue("");
        language.setSummary("%s");
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                backupManagerDataChanged();
                setActivityRestart(mActivity);
                // Returning true lets the new value be saved under prefConflanguage.
                return true;
            }
        });
        activity.getPreferenceScreen().addPreference(language);
    }

    /** The order of day, month and year in the locale's short date, as 'd', 'm' and 'y'. */
    public static char[] getDateFormatOrder(Context context) {
        // DateFormat returns the characters 'd', 'M' and 'y' in locale order. Lowering them turns
        // the month into 'm', so {'M','d','y'} becomes {'m','d','y'}.
        char[] order = DateFormat.getDateFormatOrder(context);
        for (int i = 0; i < order.length; i++)
            order[i] = Character.toLowerCase(order[i]);
        return order;
    }
}
