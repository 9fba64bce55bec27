/*
 * Shows and edits one week of a meeting schedule that the hosting ScheduleActivity holds: a header
 * with the week date and type, three living checkboxes, an auxiliary class count and a list of
 * assignment rows. Each WeekSchedule's Assignment objects become AssignmentButton rows. Tapping a
 * row or the add button opens a dialog whose OK handler checks the input, writes it into that
 * Assignment, and then either hands a new one to the activity or refreshes the row. The week date
 * is a base date moved by whole weeks by weekIndex. Whether that date counts as from 2024 switches
 * the dialog between a numeric study point and a number field with a text study point. Living and
 * class changes go to the activity, and the ready flag holds back living updates while state is
 * saved and restored.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import app.resources.TabIndexFragment;
import com.service.common.AppHelper;
import com.service.common.CommonUtils.DateValue;
import util.StringUtils;

/**
 * Must be attached to a ScheduleActivity: onAttach casts the host to it, and onCreateView calls it
 * without a null check.
 */
public class WeekFragment extends TabIndexFragment {

	/**
	 * Type codes kept in Assignment.assignmentType and saved as ints; the dialog also shows the
	 * codes 40 and 50, which have no constant, as return visits.
	 */
	static final int Assignment_TYPE_OTHER = 0;
	static final int Assignment_TYPE_DISCUSSION = 5;
	static final int Assignment_TYPE_BIBLE_READING = 10;
	static final int Assignment_TYPE_INITIAL_CALL = 20;
	static final int Assignment_TYPE_RETURN_VISIT = 30;
	static final int Assignment_TYPE_BIBLE_STUDY = 60;
	static final int Assignment_TYPE_EXPLAINING_DEMO = 65;
	static final int Assignment_TYPE_EXPLAINING_TALK = 66;
	static final int Assignment_TYPE_TALK = 70;

	/**
	 * Base keys for Assignment bundle entries; each gets a suffix for week index and slot, so many
	 * weeks and slots can share one Bundle.
	 */
	private static final String KEY_ASSIGNMENT = "Assignment";
	private static final String KEY_OTHER_TEXT = "OtherTxt";
	private static final String KEY_MINUTES = "Minutes";
	private static final String KEY_STUDYPOINT = "StudyPoint";
	private static final String KEY_STUDYPOINT_TEXT = "StudyPointTxt";
	private static final String KEY_NUMBER = "Number";
	private static final String KEY_VIDEO = "Video";
	/**
	 * Fragment-level keys, with no suffix, written by onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_WEEK_INDEX = "Index";
	private static final String KEY_WEEK_HAS_ASSIGNMENTS = "weekHasAssignments";

	/**
	 * Mutable record for one assignment; the dialog writes its fields directly, and the same
	 * instance is passed to the activity and to its AssignmentButton row.
	 */
	public static class Assignment {

		/**
		 * Used only to build bundle keys; a new assignment takes the current child count of the
		 * assignments layout.
		 */
		private int slot;
		int assignmentType;
		String otherText;
		/**
		 * Zero means no time; the dialog shows an empty field for it.
		 */
		int minutes;
		/**
		 * Numeric study point for weeks before 2024, while studyPointText holds the text form for
		 * weeks from 2024; when both are set, the dialog shows the text.
		 */
		int studyPoint;
		String studyPointText;
		/**
		 * Zero means no number, shown as an empty field.
		 */
		int number;
		boolean video;

		public Assignment(int slot) {
			this.slot = slot;
		}

		/**
		 * A study value of "V" marks a video; otherwise the study value is kept as text when
		 * from2024 is true, or parsed as an int when it is false. wtpt must not be null, because a
		 * switch on a null String throws NullPointerException.
		 */
		public Assignment(int slot, String wtpt, String defaultTime, String study,
				boolean from2024) {
			this.slot = slot;
			boolean video = StringUtils.textEquals(study, "V");
			if (video) {
				this.video = true;
			} else if (from2024) {
				studyPointText = study;
			} else {
				this.studyPoint = AppHelper.parseIntOrZero(study);
			}
			int type;
			// Several codes share a type: "R" and "C" both give a return visit, and "F" and "E"
			// both give a Bible study; any code not listed falls to other.
			switch (wtpt) {
				case "I":
					type = Assignment_TYPE_INITIAL_CALL;
					break;
				case "R":
				case "C":
					type = Assignment_TYPE_RETURN_VISIT;
					break;
				case "F":
				case "E":
					type = Assignment_TYPE_BIBLE_STUDY;
					break;
				case "L":
					type = Assignment_TYPE_BIBLE_READING;
					break;
				case "DP":
					type = Assignment_TYPE_DISCUSSION;
					break;
				case "E1":
					type = Assignment_TYPE_EXPLAINING_DEMO;
					break;
				case "E2":
					type = Assignment_TYPE_EXPLAINING_TALK;
					break;
				case "D":
					// For "D", a study of "V" gives a discussion and clears the video flag set
					// above, so the pair "D"/"V" ends as a discussion that is not a video; any
					// other study gives a talk.
					if (StringUtils.textEquals(study, "V")) {
						type = Assignment_TYPE_DISCUSSION;
						this.video = false;
					} else {
						type = Assignment_TYPE_TALK;
					}
					break;
				default:
					type = Assignment_TYPE_OTHER;
			}
			assignmentType = type;
			minutes = AppHelper.parseIntOrZero(defaultTime);
		}

		/**
		 * Reads back the keys saveToBundle wrote for the same weekIndex and slot; absent keys give
		 * the Bundle defaults of 0, null and false.
		 */
		protected Assignment(Bundle bundle, int weekIndex, int slot) {
			this.slot = slot;
			String postfix = bundleKeySuffix(weekIndex, slot);
			assignmentType = bundle.getInt(KEY_ASSIGNMENT + postfix);
			otherText = bundle.getString(KEY_OTHER_TEXT + postfix);
			minutes = bundle.getInt(KEY_MINUTES + postfix);
			studyPoint = bundle.getInt(KEY_STUDYPOINT + postfix);
			studyPointText = bundle.getString(KEY_STUDYPOINT_TEXT + postfix);
			number = bundle.getInt(KEY_NUMBER + postfix);
			video = bundle.getBoolean(KEY_VIDEO + postfix);
		}

		/**
		 * For week index 3 and slot 0, this gives "_3_0".
		 */
		private String bundleKeySuffix(int weekIndex, int slot) {
			return "_".concat(String.valueOf(weekIndex)).concat("_").concat(String.valueOf(slot));
		}

		/**
		 * The slot itself is not stored; whoever restores must pass the same slot to the Bundle
		 * constructor.
		 */
		public void saveToBundle(Bundle bundle, int weekIndex) {
			String postfix = bundleKeySuffix(weekIndex, slot);
			bundle.putInt(KEY_ASSIGNMENT + postfix, assignmentType);
			bundle.putString(KEY_OTHER_TEXT + postfix, otherText);
			bundle.putInt(KEY_MINUTES + postfix, minutes);
			bundle.putInt(KEY_STUDYPOINT + postfix, studyPoint);
			bundle.putString(KEY_STUDYPOINT_TEXT + postfix, studyPointText);
			bundle.putInt(KEY_NUMBER + postfix, number);
			bundle.putBoolean(KEY_VIDEO + postfix, video);
		}
	}

	/**
	 * Set in onAttach and cleared in onDetach; the null checks on it in refreshAssignments,
	 * setWeek and onViewStateRestored depend on this.
	 */
	private ScheduleActivity scheduleActivity;
	private int weekIndex;
	/**
	 * Derived by offsetWeek in setWeek, or restored in onCreate; hasNumberField and the dialog
	 * date read it.
	 */
	private DateValue weekDate;
	/**
	 * Starts true, so a week without assignments is only disabled through the explicit
	 * setAddEnabled(false) in onCreateView or through a change seen by updateWeekHeader.
	 */
	private boolean weekHasAssignments = true;

	// assignment dialog
	private View numberRow;
	/**
	 * Rebound each time showAssignmentDialog inflates a new dialog view, so the listeners and
	 * updateNumberRowVisibility always work on the latest dialog.
	 */
	private RadioButton bibleReadingButton;
	private RadioButton initialCallButton;
	private RadioButton returnVisitButton;
	private RadioButton bibleStudyButton;
	private RadioButton explainingDemoButton;
	private RadioButton explainingTalkButton;
	private RadioButton talkButton;
	private RadioButton discussionButton;
	private RadioButton otherButton;
	private EditText otherText;
	private CheckBox videoCheck;
	private EditText timeText;
	private EditText studyPointText;
	private EditText studyPointOtherText;
	private EditText numberText;

	// fragment fields
	private TextView weekText = null;
	private CheckBox livingCheck1, livingCheck2, livingCheck3;
	private TextView weekTypeText;
	private TextView auxiliaryCaption;
	private EditText auxiliaryText;
	private LinearLayout assignmentsLayout;
	private Button addButton;

	/**
	 * While false, changes to the living checkboxes still toggle the third box's visibility but
	 * are not reported to the activity.
	 */
	private boolean ready = false;

	/**
	 * Shows the dialog to edit an assignment. If {@code assignmentButton} is
	 * {@code null}, a new assignment is added.
	 */
	private void showAssignmentDialog(final AssignmentButton assignmentButton,
			final Assignment assignment) {

		// For a new assignment (null button), only the number is loaded into the fields below;
		// type, time and study point start empty.
		LayoutInflater inflater = (LayoutInflater) scheduleActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.schedule_dialog_assignment, null);
		StringUtils.styleCaptions(scheduleActivity, v, R.id.txtTimeCaption, R.id.txtStudyPointCaption,
				R.id.txtNumberCaption);
		timeText = (EditText) v.findViewById(R.id.txtTime);
		studyPointText = (EditText) v.findViewById(R.id.txtStudyPoint);
		studyPointOtherText = (EditText) v.findViewById(R.id.txtStudyPointTxt);
		numberText = (EditText) v.findViewById(R.id.txtNumber);
		numberRow = v.findViewById(R.id.tableRowNumber);
		bibleReadingButton = (RadioButton) v.findViewById(R.id.rdoBibleReading);
		initialCallButton = (RadioButton) v.findViewById(R.id.rdoInitialCall);
		returnVisitButton = (RadioButton) v.findViewById(R.id.rdoReturnVisit);
		bibleStudyButton = (RadioButton) v.findViewById(R.id.rdoBibleStudy);
		explainingDemoButton = (RadioButton) v.findViewById(R.id.rdoExplainingDemo);
		explainingTalkButton = (RadioButton) v.findViewById(R.id.rdoExplainingTalk);
		talkButton = (RadioButton) v.findViewById(R.id.rdoTalk);
		discussionButton = (RadioButton) v.findViewById(R.id.rdoDiscussion);
		otherButton = (RadioButton) v.findViewById(R.id.rdoOther);
		otherText = (EditText) v.findViewById(R.id.txtOther);
		videoCheck = (CheckBox) v.findViewById(R.id.chkVideo);
		DateValue dv = weekDate;
		((TextView) v.findViewById(R.id.txtDate)).setText(dv.format(scheduleActivity));

		// the study point is entered as text when the number field is used
		if (hasNumberField()) {
			studyPointText.setVisibility(View.GONE);
			studyPointOtherText.setVisibility(View.VISIBLE);
		} else {
			studyPointText.setVisibility(View.VISIBLE);
			studyPointOtherText.setVisibility(View.GONE);
		}

		// Other and the eight named types are made exclusive by hand: checking other unchecks all
		// eight, and ocl below unchecks other when any of them is checked.
		otherButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					bibleReadingButton.setChecked(false);
					initialCallButton.setChecked(false);
					returnVisitButton.setChecked(false);
					bibleStudyButton.setChecked(false);
					explainingDemoButton.setChecked(false);
					explainingTalkButton.setChecked(false);
					talkButton.setChecked(false);
					discussionButton.setChecked(false);
					otherText.setVisibility(View.VISIBLE);
					updateNumberRowVisibility();
				}
			}
		});

		CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					otherButton.setChecked(false);
					otherText.setVisibility(View.GONE);
					updateNumberRowVisibility();
				}
			}
		};
		bibleReadingButton.setOnCheckedChangeListener(ocl);
		initialCallButton.setOnCheckedChangeListener(ocl);
		returnVisitButton.setOnCheckedChangeListener(ocl);
		bibleStudyButton.setOnCheckedChangeListener(ocl);
		explainingDemoButton.setOnCheckedChangeListener(ocl);
		explainingTalkButton.setOnCheckedChangeListener(ocl);
		talkButton.setOnCheckedChangeListener(ocl);
		discussionButton.setOnCheckedChangeListener(ocl);

		videoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// a video needs no study point and no number
				studyPointText.setEnabled(!isChecked);
				studyPointOtherText.setEnabled(!isChecked);
				numberText.setEnabled(!isChecked);
			}
		});

		// Setting a button checked here fires its listener, which also sets the visibility of the
		// other text and the number row.
		if (assignmentButton != null) {
			int type = assignment.assignmentType;
			switch (type) {
				case Assignment_TYPE_BIBLE_READING:
					bibleReadingButton.setChecked(true);
					break;
				case Assignment_TYPE_INITIAL_CALL:
					initialCallButton.setChecked(true);
					break;
				case Assignment_TYPE_RETURN_VISIT:
				// Codes 40 and 50 show as return visit, and pressing OK saves them as 30, so
				// editing such a row changes its stored type.
				case 40:
				case 50:
					returnVisitButton.setChecked(true);
					break;
				case Assignment_TYPE_BIBLE_STUDY:
					bibleStudyButton.setChecked(true);
					break;
				case Assignment_TYPE_EXPLAINING_DEMO:
					explainingDemoButton.setChecked(true);
					break;
				case Assignment_TYPE_EXPLAINING_TALK:
					explainingTalkButton.setChecked(true);
					break;
				case Assignment_TYPE_DISCUSSION:
					discussionButton.setChecked(true);
					break;
				case Assignment_TYPE_TALK:
					talkButton.setChecked(true);
					break;
				case Assignment_TYPE_OTHER:
					otherButton.setChecked(true);
					break;
				// An unknown type leaves every button unchecked, so OK fails until the user picks
				// one.
				default:
			}
			otherText.setText(assignment.otherText);
			videoCheck.setChecked(assignment.video);
			// Minutes of 0 show as an empty field rather than "0".
			int t = assignment.minutes;
			if (t == 0) {
				timeText.setText("");
			} else {
				timeText.setText(String.valueOf(t));
			}
			// Both fields are cleared first; a non-empty studyPointText takes priority, and a
			// numeric point of 0 stays blank.
			studyPointText.setText("");
			studyPointOtherText.setText("");
			String sp = assignment.studyPointText;
			if (!StringUtils.isNullOrEmpty(sp)) {
				studyPointOtherText.setText(sp);
			} else {
				t = assignment.studyPoint;
				if (t != 0) {
					studyPointText.setText(String.valueOf(t));
				}
			}
		}
		// Runs for new assignments too, so the number the add button set beforehand appears
		// prefilled.
		int n = assignment.number;
		if (n == 0) {
			numberText.setText("");
		} else {
			numberText.setText(String.valueOf(n));
		}

		AlertDialog.Builder b = new AlertDialog.Builder(scheduleActivity).setView(v).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton(android.R.string.cancel, null).setCancelable(false);
		// Delete is offered only for existing rows; it removes the assignment from the activity's
		// week and the row from the layout, and the default button handling then closes the
		// dialog.
		if (assignmentButton != null) {
			b.setNeutralButton(scheduleActivity.getString(R.string.res_delete, ""),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							scheduleActivity.removeAssignment(assignment, weekIndex);
							assignmentsLayout.removeView(assignmentButton);
						}
					});
		}
		final AlertDialog dlg = b.create();
		dlg.show();
		// modify the "ok" button on created dialog and bypass the default dismissal
		Button btnPositive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		// The dialog stays open when input fails, and closes only through dlg.dismiss() at the end
		// of the valid branch.
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// At least 1 radio must be selected
				boolean ok = true;
				if (!(bibleReadingButton.isChecked() || initialCallButton.isChecked() ||
						returnVisitButton.isChecked() || bibleStudyButton.isChecked() ||
						explainingDemoButton.isChecked() || explainingTalkButton.isChecked() ||
						talkButton.isChecked() || discussionButton.isChecked() ||
						otherButton.isChecked())) {
					// The error is shown on the Bible reading button as the anchor for the group,
					// whichever type is missing.
					bibleReadingButton.setError(scheduleActivity.getString(R.string.H2U_NoAssignmentType));
					ok = false;
				}

				// In number mode a bible reading with no number gets 3, and a number is then
				// required, and otherwise a study point; neither is required when the video box is checked.
				if (hasNumberField()) {
					// default number for a bible reading
					if (StringUtils.isEmpty(numberText) && bibleReadingButton.isChecked()) {
						numberText.setText("3");
					}
					if (!videoCheck.isChecked()
							&& !AppHelper.validateNotEmpty(numberText, scheduleActivity, ok)) {
						ok = false;
					}
				} else {
					// the study point is required unless it is a video
					if (!videoCheck.isChecked()
							&& !AppHelper.validateNotEmpty(studyPointText, scheduleActivity, ok)) {
						ok = false;
					}
				}

				if (ok) {
					// The first checked button in this order wins, and if none match the type
					// falls to other; otherText is saved only for other, so switching away keeps
					// the old text in the object.
					if (bibleReadingButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_BIBLE_READING;
					} else if (initialCallButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_INITIAL_CALL;
					} else if (returnVisitButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_RETURN_VISIT;
					} else if (bibleStudyButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_BIBLE_STUDY;
					} else if (explainingDemoButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_EXPLAINING_DEMO;
					} else if (explainingTalkButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_EXPLAINING_TALK;
					} else if (talkButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_TALK;
					} else if (discussionButton.isChecked()) {
						assignment.assignmentType = Assignment_TYPE_DISCUSSION;
					} else {
						assignment.assignmentType = Assignment_TYPE_OTHER;
						assignment.otherText = otherText.getText().toString();
					}
					assignment.video = videoCheck.isChecked();
					assignment.minutes = AppHelper.getIntValue(timeText);
					// The number is saved in both modes; before 2024 it is read from the number
					// row even though no number is required.
					assignment.number = AppHelper.getIntValue(numberText);
					// Only one study point field is written; the other keeps its previous value in
					// the Assignment.
					if (hasNumberField()) {
						assignment.studyPointText = studyPointOtherText.getText().toString();
					} else {
						assignment.studyPoint = AppHelper.getIntValue(studyPointText);
					}
					// A null button means the dialog was opened by the add button, so the
					// assignment is given to the activity and a new row is added; otherwise the
					// existing row is redrawn from the changed object.
					if (assignmentButton == null) {
						// new - insert it into the list
						scheduleActivity.addAssignment(assignment, weekIndex);
						addAssignmentRow(assignment);
					} else {
						assignmentButton.refresh(weekDate);
					}
					dlg.dismiss();
				}
			}
		});
	}

	/**
	 * The row is hidden when Bible study is checked, or when the week has no number field and
	 * neither initial call nor return visit is checked. For example, a return visit before 2024
	 * shows it, and a Bible study from 2024 hides it. It is called only from radio listeners, so a
	 * new dialog keeps the layout's own visibility until a type is picked.
	 */
	private void updateNumberRowVisibility() {
		int visibility = bibleStudyButton.isChecked()
				|| !(hasNumberField() || initialCallButton.isChecked() || returnVisitButton.isChecked()) ?
				View.GONE :
				View.VISIBLE;
		numberRow.setVisibility(visibility);
	}

	/**
	 * Null items are skipped; each row shares the single rowClickListener built in onCreate.
	 */
	private void addAssignmentRow(Assignment assignment) {
		if (assignment == null) {
			return;
		}
		AssignmentButton assignmentButton = new AssignmentButton(scheduleActivity);
		assignmentButton.setAssignment(assignment, weekDate);
		assignmentsLayout.addView(assignmentButton);
		assignmentButton.setOnClickListener(rowClickListener);
	}

	private View.OnClickListener rowClickListener;

	/**
	 * weekIndex is 1-based: index 1 keeps the date, and index 3 adds 14 days. The days are added
	 * to the result of date.copy(), not to date.
	 */
	public static DateValue offsetWeek(DateValue date, int weekIndex) {
		DateValue weekDate = date.copy();
		weekDate.addDays(
				(weekIndex - 1) * 7); // advance the date by whole weeks

		return weekDate;
	}

	/**
	 * Context.getDrawable exists only from API 21, so older devices use Resources.getDrawable.
	 */
	private Drawable getDrawableCompat(int id) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			return scheduleActivity.getDrawable(id);
		} else {
			return scheduleActivity.getResources().getDrawable(id);
		}
	}

	/**
	 * Looks only at the last child. With no row, or a last child that is not an AssignmentButton,
	 * it returns 2, so the add button numbers the first assignment 3. After a row numbered 5 the
	 * next is 6, and after a row numbered 0 it is 1.
	 */
	private int lastAssignmentNumber() {
		if (assignmentsLayout != null) {
			int count = assignmentsLayout.getChildCount();
			if (count > 0) {
				View child = assignmentsLayout.getChildAt(count - 1);
				if (child instanceof AssignmentButton) {
					return ((AssignmentButton) child).getAssignment().number;
				}
			}
		}
		// without a previous row the next number is 3
		return 2;
	}

	/**
	 * An empty title falls back to the given string resource, and minutes above 0 are appended in
	 * a muted colour. For example, title "X" with 5 minutes gives "X" followed by the coloured
	 * minutes text. The whole string goes through Html.fromHtml, so markup in the title is
	 * interpreted too.
	 */
	private Spanned formatStudyPointLabel(String studyPoint, int minutes, int strnotitle) {
		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.isNullOrEmpty(studyPoint) ? getString(strnotitle) : studyPoint);
		if (minutes > 0) {
			sb.append(" ").append(AppHelper.colorizeText(scheduleActivity, scheduleActivity.getString(
					R.string.res_minutes, String.valueOf(minutes)),
					R.color.com_tertiary_text_dark));
		}
		return Html.fromHtml(sb.toString());
	}

	private boolean hasNumberField() {
		return AssignmentDetailSave.isFrom2024(weekDate);
	}

	/**
	 * A null schedule adds no rows and also skips updating the living checkboxes.
	 */
	private void addAssignmentRows(ScheduleActivity.WeekSchedule weekSchedule) {
		if (weekSchedule != null) {
			for (Assignment item : weekSchedule.assignments) {
				addAssignmentRow(item);
			}
			updateLivingCheckboxes(weekSchedule);
		}
	}

	/**
	 * Disabling also hides every child of the assignments layout, and enabling shows them all
	 * again; the disabled plus icon is a tinted copy.
	 */
	private void setAddEnabled(boolean enabled) {
		if (enabled) {
			addButton.setEnabled(true);
			addButton.setTextColor(
					AppHelper.getColorCompat(scheduleActivity, R.color.com_primary_text_dark));
			addButton.setCompoundDrawablesWithIntrinsicBounds(
					getDrawableCompat(R.drawable.com_ic_plus_grey_36dp), null, null, null);
			auxiliaryText.setEnabled(true);
			auxiliaryText.setTextColor(
					AppHelper.getColorCompat(scheduleActivity, R.color.com_edittext_textcolor));
		} else {
			addButton.setEnabled(false);
			addButton.setTextColor(
					AppHelper.getColorCompat(scheduleActivity, R.color.com_tertiary_text_dark));
			addButton.setCompoundDrawablesWithIntrinsicBounds(
					AppHelper.getTintedIcon(scheduleActivity, R.drawable.com_ic_plus_grey_36dp,
							R.color.com_tertiary_text_dark), null, null, null);
			auxiliaryText.setEnabled(false);
			auxiliaryText.setTextColor(
					AppHelper.getColorCompat(scheduleActivity, R.color.com_tertiary_text_dark));
		}
		for (int i = 0; i < assignmentsLayout.getChildCount(); i++) {
			View view = assignmentsLayout.getChildAt(i);
			view.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns early until onCreateView has bound weekText and a week date and schedule exist.
	 */
	private void updateWeekHeader(ScheduleActivity.WeekSchedule ws) {
		if (weekText == null || weekDate == null || ws == null) {
			return;
		}
		weekText.setText(weekDate.format(getContext()));
		boolean hasAssignments = ws.hasAssignments;
		int weekType = ws.weekType;
		// Week type 0 hides the type label; any other type shows its name from
		// MeetingSpecialWeekFragment.
		if (weekType == 0) {
			weekTypeText.setText("");
			weekTypeText.setVisibility(View.GONE);
		} else {
			weekTypeText.setText(MeetingSpecialWeekFragment.weekTypeName(scheduleActivity, weekType));
			weekTypeText.setVisibility(View.VISIBLE);
		}
		// Only a change of the flag calls setAddEnabled, so repeated headers for the same week do
		// not toggle the views again.
		if (weekHasAssignments != hasAssignments) {
			weekHasAssignments = hasAssignments;
			setAddEnabled(hasAssignments);
		}
		// week type 1 has no auxiliary class
		if (ws.weekType == 1) {
			auxiliaryText.setVisibility(View.GONE);
			auxiliaryCaption.setVisibility(View.GONE);
		} else {
			auxiliaryText.setVisibility(View.VISIBLE);
			auxiliaryCaption.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The livingCheck2 check stands for all the views having been bound. A livingCount of 1 leaves
	 * both boxes unchecked, 2 checks the second, and 3 checks both. The first box is only
	 * relabelled, never checked here.
	 */
	public void updateLivingCheckboxes(ScheduleActivity.WeekSchedule week) {
		if (week == null || livingCheck2 == null) {
			return;
		}
		// setChecked fires the listeners; with ready false they only adjust the third box's
		// visibility.
		livingCheck2.setChecked(week.livingCount >= 2);
		livingCheck3.setChecked(week.livingCount >= 3);

		livingCheck1.setText(formatStudyPointLabel(week.living1Title, week.living1Time,
				R.string.misc_workbook));
		livingCheck2.setText(formatStudyPointLabel(week.living2Title, week.living2Time, R.string.res_lr1));
		livingCheck3.setText(formatStudyPointLabel(week.living3Title, week.living3Time, R.string.res_lr2));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// ready is cleared here and set again at the end of onViewStateRestored or in onResume. Any setChecked on the living
		// checkboxes in between fires their listeners without passing a count to setWeekLivings.
		ready = false;
		weekDate.saveToBundle(outState);
		outState.putInt(KEY_WEEK_INDEX, weekIndex);
		outState.putBoolean(KEY_WEEK_HAS_ASSIGNMENTS, weekHasAssignments);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// With saved state, the checkboxes keep what super.onViewStateRestored restored; only a
		// freshly created view is filled from the activity's week.
		if (savedInstanceState == null && scheduleActivity != null) {
			updateLivingCheckboxes(scheduleActivity.getWeek(weekIndex));
		}
		ready = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ready = true;
	}

	/**
	 * Rebuilds the rows from the activity's current data, for example after the schedule changed
	 * outside this fragment.
	 */
	public void refreshAssignments() {
		if (scheduleActivity == null || assignmentsLayout == null) {
			return;
		}
		ScheduleActivity.WeekSchedule weekSchedule = scheduleActivity.getWeek(weekIndex);
		// remove existing assignment views
		for (int i = assignmentsLayout.getChildCount() - 1; i >= 0; i--) {
			View view = assignmentsLayout.getChildAt(i);
			if (view instanceof AssignmentButton) {
				assignmentsLayout.removeView(view);
			}
		}
		addAssignmentRows(weekSchedule);
	}

	/**
	 * weekIndex must already be correct, since it decides both the offset and which WeekSchedule
	 * is read.
	 */
	public void setWeek(DateValue date) {
		DateValue weekDate = offsetWeek(date, weekIndex);
		// update the view only if the week has changed
		if (this.weekDate == null || !this.weekDate.isSameDay(weekDate)) {
			this.weekDate = weekDate;
			// notify the assignments that week has changed
			if (scheduleActivity != null) {
				updateWeekHeader(scheduleActivity.getWeek(weekIndex));
				if (assignmentsLayout != null) {
					for (int i = 0; i < assignmentsLayout.getChildCount(); i++) {
						View subview = assignmentsLayout.getChildAt(i);
						if (subview instanceof AssignmentButton) {
							((AssignmentButton) subview).refresh(this.weekDate);
						}
					}
				}
			}
		}
	}

	/**
	 * The index is stored before setWeek because setWeek derives the date from it.
	 */
	public void setWeekAndIndex(DateValue date, int weekIndex) {
		this.weekIndex = weekIndex;
		setWeek(date);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not a ScheduleActivity throws ClassCastException here.
		scheduleActivity = (ScheduleActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rowClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the dialog on the row's own Assignment object, so edits change it in
				// place.
				AssignmentButton button = (AssignmentButton) v.getParent();
				showAssignmentDialog(button, button.getAssignment());
			}
		};
		if (savedInstanceState != null) {
			// This reads back the values written by onSaveInstanceState.
			weekDate = new DateValue(savedInstanceState);
			weekIndex = savedInstanceState.getInt(KEY_WEEK_INDEX);
			weekHasAssignments = savedInstanceState.getBoolean(KEY_WEEK_HAS_ASSIGNMENTS);
		}
	}

	/**
	 * The order matters: rows are added before the disabled state is applied, so
	 * setAddEnabled(false) hides them too. The living and class listeners are attached only after
	 * their initial values are set, so filling the view reports nothing to the activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_fragment_week, container, false);

		livingCheck1 = (CheckBox) v.findViewById(R.id.chkLiving1);
		livingCheck2 = (CheckBox) v.findViewById(R.id.chkLiving2);
		livingCheck3 = (CheckBox) v.findViewById(R.id.chkLiving3);
		weekText = (TextView) v.findViewById(R.id.txtWeek);
		weekTypeText = (TextView) v.findViewById(R.id.txtWeekType);
		assignmentsLayout = (LinearLayout) v.findViewById(R.id.viewAssignments);
		auxiliaryText = (EditText) v.findViewById(R.id.txtAuxiliary);
		auxiliaryCaption = (TextView) v.findViewById(R.id.txtAuxiliaryCaption);
		StringUtils.styleCaption(scheduleActivity, auxiliaryCaption);
		addButton = (Button) v.findViewById(R.id.btnAdd);

		// set selections/texts
		ScheduleActivity.WeekSchedule ws = scheduleActivity.getWeek(weekIndex);
		addAssignmentRows(ws);
		// set the enabled/disabled state, regardless if there are rows added
		if (!weekHasAssignments) {
			setAddEnabled(false);
		}
		updateWeekHeader(ws);
		// Only counts of 1 or 2 are shown; any other value, including a missing schedule, leaves
		// the field empty.
		int i = (ws == null) ? 0 : ws.classCount;
		if (i == 1 || i == 2) {
			auxiliaryText.setText(String.valueOf(i));
		} else {
			auxiliaryText.setText("");
		}

		// the third checkbox is only shown together with the second one
		if (livingCheck2.isChecked()) {
			livingCheck3.setVisibility(View.VISIBLE);
		}

		// Unchecked gives a count of 1; checked gives 2, or 3 when the third box is already
		// checked. The third box's visibility follows this box.
		livingCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int lcount = 1;
				if (isChecked) {
					lcount = 2;
					if (livingCheck3.isChecked()) {
						lcount = 3;
					}
				}
				if (ready) scheduleActivity.setWeekLivings(weekIndex, lcount);
				livingCheck3.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		// Checked gives 3 whatever the second box shows; unchecked falls back to 2 or 1 depending
		// on the second box.
		livingCheck3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int lcount = 1;
				if (isChecked) {
					lcount = 3;
				} else {
					if (livingCheck2.isChecked()) lcount = 2;
				}
				if (ready) scheduleActivity.setWeekLivings(weekIndex, lcount);
			}
		});

		auxiliaryText.addTextChangedListener(new TextWatcher() {

			@Override public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including clearing the field, sends the raw text; the ready flag
				// does not gate this.
				scheduleActivity.setWeekClasses(weekIndex, s.toString());
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slot is the current child count, so with two rows the new assignment gets
				// slot 2.
				Assignment assignment = new Assignment(assignmentsLayout.getChildCount());
				if (hasNumberField()) {
					// Only weeks from 2024 get a preset number; older weeks leave it 0, so the
					// number field starts empty.
					assignment.number = lastAssignmentNumber() + 1;
				}
				showAssignmentDialog(null, assignment);
			}
		});

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After this, refreshAssignments, setWeek and onViewStateRestored skip their work because of their null
		// checks.
		scheduleActivity = null;
	}

}
