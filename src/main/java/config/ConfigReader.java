package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Reads the reminder settings: the app's default preferences. */
public class ConfigReader {

    public static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
