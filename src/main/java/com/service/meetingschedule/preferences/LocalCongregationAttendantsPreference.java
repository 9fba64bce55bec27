/*
 * Lets the user pick a count from 0 to 4 for each of six attendant roles, stored as ints under the
 * role keys with a default of 1. Each constructor runs setPreparePreference for every key: it
 * shows the stored value as the summary and installs a click handler that fills the entry's popup
 * menu with items 0 to 4 and saves the picked one. getAttendantsSettings reads all six counts back
 * into an Attendants holder for code outside the screen.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;

public class LocalCongregationAttendantsPreference extends PreferenceBase {

    public static final String KEY_prefAttendantsReception = "prefAttendantsReception";
    public static final String KEY_prefAttendantsHall = "prefAttendantsHall";
    public static final String KEY_prefAttendantsSoundVideo = "prefAttendantsSoundVideo";
    public static final String KEY_prefAttendantsVideoconference = "prefAttendantsVideoconference";
    public static final String KEY_prefAttendantsMicrophones = "prefAttendantsMicrophones";
    public static final String KEY_prefAttendantsStage = "prefAttendantsStage";

    public LocalCongregationAttendantsPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public LocalCongregationAttendantsPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {

        setPreparePreference(KEY_prefAttendantsReception);
        setPreparePreference(KEY_prefAttendantsHall);
        setPreparePreference(KEY_prefAttendantsSoundVideo);
        setPreparePreference(KEY_prefAttendantsVideoconference);
        setPreparePreference(KEY_prefAttendantsMicrophones);
        setPreparePreference(KEY_prefAttendantsStage);
    }

    private static int getAttendants(Context context, String keyPref) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A default of 1 matches the defaults in getAttendantsSettings, so summaries and readers
        // agree before anything is saved.
        return sharedPref.getInt(keyPref, 1);
    }

    public static Attendants getAttendantsSettings(Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Attendants attendants = new Attendants();

        attendants.Reception = sharedPref.getInt(KEY_prefAttendantsReception, 1);
        attendants.Hall = sharedPref.getInt(KEY_prefAttendantsHall, 1);
        attendants.SoundVideo = sharedPref.getInt(KEY_prefAttendantsSoundVideo, 1);
        attendants.Videoconference = sharedPref.getInt(KEY_prefAttendantsVideoconference, 1);
        attendants.Microphones = sharedPref.getInt(KEY_prefAttendantsMicrophones, 1);
        attendants.Stage = sharedPref.getInt(KEY_prefAttendantsStage, 1);

        return attendants;
    }

    private void setAttendantsSummary(SimpleMenuPreference simpleMenuPreference) {

        int value = getAttendants(mContext, simpleMenuPreference.getKey());
        setAttendantsSummary(simpleMenuPreference, value);
    }

    private void setAttendantsSummary(SimpleMenuPreference simpleMenuPreference, int value) {
        simpleMenuPreference.setSummary(String.valueOf(value));
    }

    private void setPreparePreference(String keyPref) {
        // The cast requires every attendants entry in the XML to be a SimpleMenuPreference; a
        // missing key gives null and the summary call throws.
        final SimpleMenuPreference prefAttendants = (SimpleMenuPreference) findPreference(keyPref);

        setAttendantsSummary(prefAttendants);
        prefAttendants.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Menu menu = prefAttendants.getSimpleMenu();

                // Each item's id equals its count, so the click handler reads the number straight
                // from getItemId; for example, item "3" has id 3.
                for (int i = 0; i <= 4; i++) {

                    menu.add(Menu.NONE, i, Menu.NONE, String.valueOf(i));
                }

                prefAttendants.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int value = menuItem.getItemId();
                        setAttendantsSummary(prefAttendants, value);

                        // Saved under the entry's own key, the same key getAttendants and
                        // getAttendantsSettings read.
                        saveSettings(prefAttendants.getKey(), value);
                        return true;
                    }
                });


                prefAttendants.showSimpleMenu();
                return true;
            }
        });
    }

    /**
     * Plain holder of the six counts; each field is 1 when nothing has been saved for its key.
     */
    public static class Attendants {

        public int Reception;
        public int Hall;
        public int SoundVideo;
        public int Videoconference;
        public int Microphones;
        public int Stage;

    }
}
