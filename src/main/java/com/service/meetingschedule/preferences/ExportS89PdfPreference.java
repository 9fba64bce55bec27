/*
 * Wires the S-89 PDF settings screen. The size entry gets its click behaviour from
 * PdfSettingsPreferences. The reset entry asks for confirmation before writing the default size
 * back, and after a reset the summary is rebuilt from storage.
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

/**
 * Settings screen for the S-89 PDF export: the text size of the slips, plus a reset entry that puts
 * the size back to the default.
 */
public class ExportS89PdfPreference extends PdfSettingsPreferences {

    /**
     * Used by the lookup, the reset and the summary, so all three work on the same stored key.
     */
    public static final String KEY_prefExportS89ConfSize = "prefExportS89ConfSize";

    public ExportS89PdfPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS89PdfPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {

        PreferenceScreen prefConfSize = (PreferenceScreen) findPreference(KEY_prefExportS89ConfSize);
        // The click behaviour comes from the base class; the summary is set once here so the
        // current size shows when the screen opens.
        prefConfSize.setOnPreferenceClickListener(getSizeClickListener());
        setSummarySize();

        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("prefExportS89Reset");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setIcon(AppHelper.getSecondaryIcon(mContext));
                alert.setTitle(R.string.mnu_pdf_reset);
                alert.setMessage(R.string.mnu_pdf_reset_msg);

                // The dialog can be cancelled and its cancel button has no listener, so leaving
                // the dialog changes nothing.
                alert.setCancelable(true);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        // Stores the text of R.string.prefSizeReport, the same default that
                        // setSummarySize is given.
                        editor.putString(KEY_prefExportS89ConfSize, mContext.getString(R.string.prefSizeReport));
                        editor.apply();

                        // The backup helper is told first, then the summary is rebuilt so the
                        // screen shows the reset value without reopening.
                        backupManagerDataChanged();
                        setSummarySize();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, null);
                alert.show();
                return true;
            }
        });
    }

    private void setSummarySize() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setSummarySize(prefs, KEY_prefExportS89ConfSize, R.string.prefSizeReport);
    }
}
