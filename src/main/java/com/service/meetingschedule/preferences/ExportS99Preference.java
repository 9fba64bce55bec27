/*
 * Wires two entries of the S99 export settings screen: a report-size entry whose click handler
 * comes from the PDF settings base class, and a reset entry that asks for OK/Cancel and then
 * writes the default size string back into the default shared preferences. Both paths end in
 * setSummarySize, which reads the stored value so the visible summary matches what is saved.
 * LoadPreferences runs from each constructor right after super, so the screen must already hold
 * both keys; otherwise findPreference returns null and the listener calls throw.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppHelper;
import com.service.meetingschedule.R;
import com.service.pdf.PdfSettingsPreferences;

public class ExportS99Preference extends PdfSettingsPreferences {

    /**
     * Used both as the shared-preferences key and as the key of the screen entry, so the lookup
     * and the reset write depend on the two staying equal.
     */
    public static final String KEY_prefExportS99ConfSizeReports = "prefExportS99ConfSizeReports";

    public ExportS99Preference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS99Preference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {

        PreferenceScreen prefConfSizeReports = (PreferenceScreen) findPreference(KEY_prefExportS99ConfSizeReports);

        Preference.OnPreferenceClickListener prefSizeClickListener = getSizeClickListener();
        prefConfSizeReports.setOnPreferenceClickListener(prefSizeClickListener);
        setSummarySize();

        // The reset entry is found by a literal key, which must match the key in the preferences
        // XML.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("prefExportS99Reset");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setIcon(AppHelper.getSecondaryIcon(mContext));
                alert.setTitle(R.string.mnu_pdf_reset);
                alert.setMessage(R.string.mnu_pdf_reset_msg);

                alert.setCancelable(true);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // Stores the same prefSizeReport resource string that setSummarySize gets
                        // as its default, so after a reset the summary shows the default size.
                        editor.putString(KEY_prefExportS99ConfSizeReports, mContext.getString(R.string.prefSizeReport));
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so setSummarySize below already reads the reset value.
                        editor.apply();

                        // Runs only after the write, so the base class's backup hook comes after
                        // the new value is stored.
                        backupManagerDataChanged();
                        setSummarySize();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, null);
                alert.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void setSummarySize() {

        // Reads from the same default shared preferences the reset writes to.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setSummarySize(prefs, KEY_prefExportS99ConfSizeReports, R.string.prefSizeReport);
    }
}
