/*
 * Forwards search-box text to the location list fragment as its filter.
 */
package com.service.meetingschedule;

import app.resources.TwoPaneActivity;

class QueryListener extends TwoPaneActivity.SearchQueryListener {
	final LocationListActivity owner;
	QueryListener(LocationListActivity owner) {
		owner.super();
		this.owner = owner;
	}
	
	@Override
	public void onQuery(String filter) {
		owner.listFragment.setFilterText(filter);
	}
}
