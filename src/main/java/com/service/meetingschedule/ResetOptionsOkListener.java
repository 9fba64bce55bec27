package com.service.meetingschedule;

import android.content.DialogInterface;

/**
 * OK handler of the reset confirmation. It passes the date and all twenty checkbox states, in
 * order, to applyAssignmentChanges, then dismisses the options dialog.
 */
class ResetOptionsOkListener implements DialogInterface.OnClickListener
{
	final ResetOptionsClickListener outer;

	ResetOptionsOkListener(ResetOptionsClickListener outer)
	{
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		outer.activity.applyAssignmentChanges(outer.dateValue, outer.checkBox1.isChecked(), outer.checkBox2.isChecked(), outer.checkBox3.isChecked(), outer.checkBox4.isChecked(), outer.checkBox5.isChecked(),
				outer.checkBox6.isChecked(), outer.checkBox7.isChecked(), outer.checkBox8.isChecked(), outer.checkBox9.isChecked(), outer.checkBox10.isChecked(),
				outer.checkBox11.isChecked(), outer.checkBox12.isChecked(), outer.checkBox13.isChecked(), outer.checkBox14.isChecked(), outer.checkBox15.isChecked(),
				outer.checkBox16.isChecked(), outer.checkBox17.isChecked(), outer.checkBox18.isChecked(), outer.checkBox19.isChecked(), outer.checkBox20.isChecked());
		outer.dialog.dismiss();
	}
}
