/*
 * Keeps the S-140 cell positions as text preferences and turns them into numbers. On construction
 * each key gets its current number as summary and one shared change listener. GetSettingsCard
 * reads all 22 values in KEYS order and spreads them over the SettingsCard fields by position, so
 * KEYS, DEFAULTS and the index mapping there must stay in step.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.AppHelper;
import com.service.common.preferences.PreferenceBase;

/**
 * Cell positions of the S-140 Excel template, stored as text under the prefExport140* keys. The
 * defaults follow the template that ExportPreference.GetFileS140Excel writes.
 */
public class ExportS140ExcelPreference extends PreferenceBase {

    /**
     * Key suffixes after "prefExport140"; the position of each suffix is the index GetSettingsCard
     * reads it at.
     */
    private static final String[] KEYS = {"Hall0Col", "Hall1Col", "Hall2Col", "RowChairman", "RowCounselor1", "RowCounselor2",
            "RowPrayerO", "RowPrayerC", "RowTreasures", "RowGems", "RowBibleReading", "RowMinistry1", "RowMinistry2", "RowMinistry3",
            "RowMinistry4", "RowLiving1", "RowLiving2", "RowLiving3", "RowCongregationBS", "DateCol", "DateRow", "SepRow"};
    /**
     * Default for the key at the same index: RowGems at index 9 defaults to 12. Both arrays hold
     * 22 entries.
     */
    private static final int[] DEFAULTS = {10, 8, 6, 3, 8, 8, 4, 29, 11, 12, 13, 16, 17, 18, 19, 23, 24, 25, 28, 1, 3, 27};

    public static class SettingsCard {
        public int[] hallCols = new int[3];
        public int rowChairman, rowCounselor1, rowCounselor2, rowPrayerO, rowPrayerC, rowTreasures, rowGems, rowBibleReading;
        public int[] rowMinistry = new int[4];
        public int[] rowLiving = new int[3];
        public int rowCongregationBS, dateCol, dateRow, rowSeparator;
    }

    public ExportS140ExcelPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS140ExcelPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary shows the number parsed from the new text, not the raw text.
                // Returning true lets the text be stored, and the backup helper is told the data
                // changed.
                preference.setSummary(String.valueOf(AppHelper.parseIntOrZero((String) newValue)));
                backupManagerDataChanged();
                return true;
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        for (int i = 0; i < KEYS.length; i++) {
            // Each key must exist in R.xml.preferences_export_s140_excel, since the result is used
            // straight away.
            Preference preference = findPreference("prefExport140" + KEYS[i]);
            preference.setSummary(String.valueOf(getValue(prefs, i)));
            preference.setOnPreferenceChangeListener(listener);
        }
    }

    private static int getValue(SharedPreferences prefs, int index) {
        // An unset key falls back to its default written as text, so an unset key and a stored
        // "12" give the same number; the text then goes through AppHelper.parseIntOrZero.
        return AppHelper.parseIntOrZero(prefs.getString("prefExport140" + KEYS[index], String.valueOf(DEFAULTS[index])));
    }

    public static SettingsCard GetSettingsCard(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int[] v = new int[KEYS.length];
        for (int i = 0; i < v.length; i++)
            v[i] = getValue(prefs, i);
        SettingsCard card = new SettingsCard();
        // Indices 0 to 2 are the three hall columns; 11 to 14 fill rowMinistry and 15 to 17 fill
        // rowLiving, matching the numbered suffixes in KEYS.
        System.arraycopy(v, 0, card.hallCols, 0, 3);
        card.rowChairman = v[3];
        card.rowCounselor1 = v[4];
        card.rowCounselor2 = v[5];
        card.rowPrayerO = v[6];
        card.rowPrayerC = v[7];
        card.rowTreasures = v[8];
        card.rowGems = v[9];
        card.rowBibleReading = v[10];
        System.arraycopy(v, 11, card.rowMinistry, 0, 4);
        System.arraycopy(v, 15, card.rowLiving, 0, 3);
        card.rowCongregationBS = v[18];
        card.dateCol = v[19];
        card.dateRow = v[20];
        card.rowSeparator = v[21];
        return card;
    }
}
