/*
 * Builds the S-89 Excel settings screen. The preferences are inflated from
 * R.xml.preferences_export_s89_excel before ExportS89ExcelPreference is created, because its
 * constructor looks each of them up by key.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS89ExcelPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_export_s89_excel);

		setPreferenceBase(new ExportS89ExcelPreference(this));
	}
}
