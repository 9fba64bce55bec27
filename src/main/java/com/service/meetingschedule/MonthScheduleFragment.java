/*
 * Shows a month and year with arrow buttons, a meeting-day spinner and two check boxes, and keeps
 * the hosting ScheduleActivity in step with the chosen date. The month buttons shift the shared
 * DateValue in place and call refresh. refresh recomputes the weekday index and passes both date
 * and index to the activity before redrawing. The date and index are saved to and restored from
 * the instance-state bundle. The titles box is stored in the activity's private preferences under
 * "titles".
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import app.resources.TabIndexFragment;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;

public class MonthScheduleFragment extends TabIndexFragment {
	private ScheduleActivity activity;
	
	/**
	 * monthText starts null and is only assigned in onCreateView, so updateViews treats it as the
	 * sign that the views exist; setMeeting may run earlier and then only stores its values.
	 */
	private TextView monthText = null;
	private TextView yearText;
	
	private Spinner daySpinner;
	
	private CheckBox downloadCheck;
	private CheckBox titlesCheck;

	private int meetingIndex;
	private DateValue meeting;
	
	private void refresh() {
		// The index is derived from the date, so it must be recomputed after every month shift
		// before the activity is told about either value.
		meetingIndex = ScheduleActivity.dayOfWeekFromMonday(activity, meeting);
		
		activity.setMeetingDate(meeting);
		activity.setMeetingIndex(meetingIndex);
		
		updateViews();
	}
	
	private void updateViews() {
		if (monthText != null && meeting != null) {
			monthText.setText(CommonUtils.getMonthName(activity, meeting.month));
		
			yearText.setText(String.valueOf(meeting.year));
	        
	       	daySpinner.setSelection(meetingIndex);
	       	
			// When isFrom2024 is false the box is unchecked as well as disabled, so
			// isTitlesChecked reports false for such dates; if the listener is already attached,
			// that false is also written to preferences.
			if (AssignmentDetailSave.isFrom2024(meeting)) {
				titlesCheck.setEnabled(true);
			} else {
				titlesCheck.setChecked(false);
				titlesCheck.setEnabled(false);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// meeting stays null until setMeeting or a restore, so it is written only when present;
		// onCreate reads it back whenever a saved bundle exists.
		if (meeting != null)
			meeting.writeToBundle(outState);
		outState.putInt("MeetingIndex", meetingIndex);
	}
	
	public void setMeeting(DateValue meeting, int meetingIndex) {
		this.meeting = meeting;
		this.meetingIndex = meetingIndex;
		
		updateViews();
	}

	public boolean isDownloadChecked() {
		return downloadCheck.isChecked();
	}

	public boolean isTitlesChecked() {
		return titlesCheck.isChecked();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast makes the host a ScheduleActivity; any other host activity throws
		// ClassCastException here.
		this.activity = (ScheduleActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			meeting = new DateValue(savedInstanceState);
			
			meetingIndex = savedInstanceState.getInt("MeetingIndex");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.schedule_fragment_start, container, false);
		
		monthText = (TextView)root.findViewById(R.id.txtMonth);
		yearText = (TextView)root.findViewById(R.id.txtYear);

		daySpinner = (Spinner)root.findViewById(R.id.spinMeetingDay);
		
		downloadCheck = (CheckBox)root.findViewById(R.id.chkDownload);
		titlesCheck = (CheckBox)root.findViewById(R.id.chkTitles);
		// Preferences come from the host activity, so with no activity attached the box keeps its
		// layout default and changes are not saved.
		if (activity != null) {
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			titlesCheck.setChecked(prefs.getBoolean("titles", false));
			
			titlesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("titles", isChecked).apply();
				}
			});
		}
		
		// Runs before the spinner listener is attached, so views show a date restored in onCreate
		// or passed earlier through setMeeting.
		updateViews();
		
	    daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    		
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
	    		// Only a day that differs from the stored index is forwarded; a selection equal to
	    		// it, such as the one made by updateViews, causes no activity call.
	    		if (meetingIndex != position) {
		    		meetingIndex = position;
		    		activity.setMeetingIndex(meetingIndex);
	    		}
			}

	    	@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button previousButton = (Button)root.findViewById(R.id.btnMonthPrevious);
		Button nextButton = (Button)root.findViewById(R.id.btnMonthNext);

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shifts the date in place; refresh then recomputes the weekday index for the new
				// month and redraws.
				meeting.addMonths(-1);
				
				refresh();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				meeting.addMonths(+1);
				
				refresh();
			}
		});

		return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Drops the activity reference when the fragment leaves its host.
		activity = null;
	}
}
