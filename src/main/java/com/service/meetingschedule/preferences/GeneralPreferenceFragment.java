/*
 * Builds the general settings screen: after the base onCreate, the preferences are inflated from
 * R.xml.preferences_general, then a GeneralPreference bound to this fragment becomes the
 * preference base.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_general);

		setPreferenceBase(new GeneralPreference(this));
	}
}
