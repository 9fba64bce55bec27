/*
 * Keeps the S-89 card positions as pairs of text preferences, one column and one row per name, and
 * turns them into numbers. Construction gives all 16 preferences their current number as summary
 * and one shared change listener. GetSettingsCard builds one Position per NAMES index, and
 * getSeparator reads only index 7, so NAMES and DEFAULTS must stay in the same order.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.AppHelper;
import com.service.common.preferences.PreferenceBase;

/**
 * Cell positions (column, row) of the S-89 Excel template, stored as text under
 * prefExport89{Name}{Col|Row}; Sep is the offset of the next card on the page.
 */
public class ExportS89ExcelPreference extends PreferenceBase {

    private static final String[] NAMES = {"Student", "Assistant", "Date", "Assignment", "Hall0", "Hall1", "Hall2", "Sep"};
    /**
     * One {column, row} default per entry of NAMES; for example, Sep defaults to column 6, row 22.
     */
    private static final int[][] DEFAULTS = {{1, 3}, {1, 4}, {1, 2}, {0, 6}, {2, 14}, {2, 16}, {2, 18}, {6, 22}};

    public static class SettingsCard {
        public static class Position {
            public int Col, Row;
        }

        public Position Student, Assistant, Date, Assignment, Hall0, Hall1, Hall2, Separator;
    }

    public ExportS89ExcelPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS89ExcelPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Shows the parsed number, lets the text be stored by returning true, and tells
                // the backup helper.
                preference.setSummary(String.valueOf(AppHelper.parseIntOrZero((String) newValue)));
                backupManagerDataChanged();
                return true;
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        for (int i = 0; i < NAMES.length; i++) {
            for (int j = 0; j < 2; j++) {
                Preference preference = findPreference(getKey(i, j));
                preference.setSummary(String.valueOf(getValue(prefs, i, j)));
                preference.setOnPreferenceChangeListener(listener);
            }
        }
    }

    private static String getKey(int index, int rowPart) {
        // A rowPart of 0 gives the column key and any other value gives the row key, so getKey(7,
        // 1) is "prefExport89SepRow".
        return "prefExport89" + NAMES[index] + (rowPart == 0 ? "Col" : "Row");
    }

    private static int getValue(SharedPreferences prefs, int index, int rowPart) {
        // An unset key reads as its default written as text, such as "22" for the separator row,
        // and is then parsed by AppHelper.parseIntOrZero.
        return AppHelper.parseIntOrZero(prefs.getString(getKey(index, rowPart), String.valueOf(DEFAULTS[index][rowPart])));
    }

    private static SettingsCard.Position getPosition(SharedPreferences prefs, int index) {
        // Each call builds a new Position, so cards returned by GetSettingsCard share no objects.
        SettingsCard.Position position = new SettingsCard.Position();
        position.Col = getValue(prefs, index, 0);
        position.Row = getValue(prefs, index, 1);
        return position;
    }

    public static SettingsCard GetSettingsCard(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SettingsCard card = new SettingsCard();
        card.Student = getPosition(prefs, 0);
        card.Assistant = getPosition(prefs, 1);
        card.Date = getPosition(prefs, 2);
        card.Assignment = getPosition(prefs, 3);
        card.Hall0 = getPosition(prefs, 4);
        card.Hall1 = getPosition(prefs, 5);
        card.Hall2 = getPosition(prefs, 6);
        card.Separator = getPosition(prefs, 7);
        return card;
    }

    public static SettingsCard.Position getSeparator(Activity activity) {
        // Gives the same values as GetSettingsCard().Separator without reading the other keys.
        return getPosition(PreferenceManager.getDefaultSharedPreferences(activity), 7);
    }
}
