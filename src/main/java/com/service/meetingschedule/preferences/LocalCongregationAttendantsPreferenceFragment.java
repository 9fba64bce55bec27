/*
 * Fragment that loads the attendants settings XML and then attaches a
 * LocalCongregationAttendantsPreference to it. The XML has to be added first, because that
 * helper's constructor looks up each attendants entry by key and casts it.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalCongregationAttendantsPreferenceFragment extends PreferenceFragmentBase {

    /**
     * Keeps the same helper instance that is passed to setPreferenceBase.
     */
    private LocalCongregationAttendantsPreference localCongregationAttendantsPreference;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_localcongregation_attendants);

        setPreferenceBase(localCongregationAttendantsPreference = new LocalCongregationAttendantsPreference(this));
    }


	}
