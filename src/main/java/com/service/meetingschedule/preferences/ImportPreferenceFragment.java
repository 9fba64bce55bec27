/*
 * Fragment that loads the import settings XML and then attaches an ImportPreference built on this
 * fragment as its preference base.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImportPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.com_preferences_import);

		setPreferenceBase(new ImportPreference(this));
	}
}
