/*
 * Passes every search query from the activity's search view to the speaker list fragment as its
 * filter.
 */
package com.service.meetingschedule;

import app.resources.TwoPaneActivity;

class SpeakerSearchListener extends TwoPaneActivity.SearchQueryListener {
    final SpeakerListActivity activity;

    SpeakerSearchListener(final SpeakerListActivity aActivity) {
        aActivity.super();
        activity = aActivity;
    }

    @Override
    public void onQuery(final String query) {
        activity.listFragment.setFilter(query);
    }
}
