/*
 * Shows one meeting location, loaded by item id, in labeled views, and lets the caller start add
 * or edit screens or share the shown details as HTML. onCreateView binds the views and then calls
 * onItemIdChanged, which fills them from the bundle that MeetingNavigator returns. The args and
 * groupId kept from that load are reused later by addItem, editItem and shareDetails, so those
 * calls rely on a view having been created first.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.common.AppHelper;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;
import app.export.ExportHelper.ExportCallback;
import app.resources.ItemFragment;

public class MeetingLocationDetailFragment extends ItemFragment {
	
	private TextView nameView;
	private TextView disabledView;
	private ViewCaption notesCaption;
	private TextView notesView;
	private ViewPlace placeView;
	private long groupId;
	private ViewCaption titleCaption;
	
	@Override
	protected void onItemIdChanged() {
		// When loading gives null, an empty Bundle stands in, so the getters below return null or
		// 0: the name shows blank and the disabled label stays hidden.
		if ((args = MeetingNavigator.loadLocationBundle(itemId, context)) == null)
			args = new Bundle();

		nameView.setText(args.getString("Name"));
		disabledView.setVisibility(args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);
		
		groupId = args.getLong("idGroup");
		// A groupId of exactly 2 picks one caption string, and any other value picks the other.
		titleCaption.setTitle(groupId == 2 ? 2131755481 : 2131755465);
		
		placeView.setText(args);

		boolean v = AppHelper.bindTextView(notesView, args.getString("Notes"));
		// The notes caption is shown only when bindTextView reports that it bound text.
		notesCaption.setVisibility(!v ? View.GONE : View.VISIBLE);
	}

	public void addItem(int requestCode) {
		MeetingNavigator.startLocationDetailForGroup(getActivity(), groupId, requestCode);
	}

	public void editItem(int requestCode) {
		MeetingNavigator.startLocationDetailSave(getActivity(), args, requestCode);
	}
	
	public void shareDetails(ExportCallback callback, int idsTitle, String Subscription) {
		HtmlBuilder b = new HtmlBuilder(context);

		b.appendTitleText(titleCaption.getTitle());
		b.appendItem(nameView.getText().toString());
		placeView.fillDetails(b);
		b.appendMessageSection(args.getString("Notes"));
		b.share(callback, Subscription);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.location_detail_fragment, container, false);
		
		titleCaption = (ViewCaption)v.findViewById(R.id.ViewTitleCaption);
		nameView = (TextView) v.findViewById(R.id.txtName);
		disabledView = (TextView) v.findViewById(R.id.txtDisabled);
		placeView = (ViewPlace) v.findViewById(R.id.viewPlace);
		notesCaption = (ViewCaption)v.findViewById(R.id.ViewNotesCaption);
		notesView = (TextView) v.findViewById(R.id.txtNotes);
		
		// The first fill has to run after every findViewById above, because onItemIdChanged writes
		// into all those views.
		onItemIdChanged();
		
		return v;
	}
}
