/*
 * Forwards each search query typed in the activity's search view to the pager adapter, which
 * filters only the current tab.
 */
package com.service.meetingschedule;

import app.resources.TwoPaneActivity;

class StudentSearchListener extends TwoPaneActivity.SearchQueryListener {

    final StudentListActivity listActivity;

    StudentSearchListener(StudentListActivity activity) {
        activity.super();
        listActivity = activity;
    }
    
    @Override
    public void onQuery(String aQuery) {
        listActivity.pagerAdapter.filterBySearch(aQuery);
    }

}
