/*
 * Asks for confirmation before applying twenty checkbox choices for one date through the
 * activity's applyAssignmentChanges. The listener keeps the activity, the date, the checkbox views
 * and the options dialog. A click shows a confirmation dialog, and its OK button runs
 * ResetOptionsOkListener. That listener reads the boxes at that moment, applies them and closes
 * the options dialog. The flow matches the apply listener, except for the title, the message and
 * the activity method it reaches.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.service.common.AppHelper;
import com.service.common.CommonUtils.DateValue;

/**
 * Fields are package-private and final so that the OK listener reads them straight from this
 * instance.
 */
class ResetOptionsClickListener implements View.OnClickListener
{
	final MainActivity activity;
	final DateValue dateValue;
	final CheckBox checkBox1;
	final CheckBox checkBox2;
	final CheckBox checkBox3;
	final CheckBox checkBox4;
	final CheckBox checkBox5;
	final CheckBox checkBox6;
	final CheckBox checkBox7;
	final CheckBox checkBox8;
	final CheckBox checkBox9;
	final CheckBox checkBox10;
	final CheckBox checkBox11;
	final CheckBox checkBox12;
	final CheckBox checkBox13;
	final CheckBox checkBox14;
	final CheckBox checkBox15;
	final CheckBox checkBox16;
	final CheckBox checkBox17;
	final CheckBox checkBox18;
	final CheckBox checkBox19;
	final CheckBox checkBox20;
	final AlertDialog dialog;

	/**
	 * The checkboxes are forwarded positionally, so their order here must match the parameter
	 * order of applyAssignmentChanges.
	 */
	ResetOptionsClickListener(MainActivity activity, DateValue dateValue, final CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9, CheckBox checkBox10, CheckBox checkBox11, CheckBox checkBox12, CheckBox checkBox13, CheckBox checkBox14, CheckBox checkBox15, CheckBox checkBox16, CheckBox checkBox17, CheckBox checkBox18, CheckBox checkBox19, CheckBox checkBox20, AlertDialog dialog)
	{

		this.activity = activity;
		this.dateValue = dateValue;
		this.checkBox1 = checkBox1;
		this.checkBox2 = checkBox2;
		this.checkBox3 = checkBox3;
		this.checkBox4 = checkBox4;
		this.checkBox5 = checkBox5;
		this.checkBox6 = checkBox6;
		this.checkBox7 = checkBox7;
		this.checkBox8 = checkBox8;
		this.checkBox9 = checkBox9;
		this.checkBox10 = checkBox10;
		this.checkBox11 = checkBox11;
		this.checkBox12 = checkBox12;
		this.checkBox13 = checkBox13;
		this.checkBox14 = checkBox14;
		this.checkBox15 = checkBox15;
		this.checkBox16 = checkBox16;
		this.checkBox17 = checkBox17;
		this.checkBox18 = checkBox18;
		this.checkBox19 = checkBox19;
		this.checkBox20 = checkBox20;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		// The back key and outside touches cannot close this confirmation, so only OK or Cancel
		// ends it. Cancel has no listener, so it keeps the options dialog open and applies
		// nothing. The message is a single resource id with no format arguments.
		new AlertDialog.Builder(activity).
				setIcon(AppHelper.getAccentIcon(activity,R.drawable.ic_checkbox_marked_circle_plus_outline))
				.setTitle(2131755174).setMessage(2131755413).
						setCancelable(false).
						setPositiveButton(android.R.string.ok, new ResetOptionsOkListener(this)).
						setNegativeButton(android.R.string.cancel, null).show();
	}
}
