/*
 * Runs the edit screen for one person's scheduling record. It fills a large form from the fragment
 * arguments or from saved state, and shows or hides assignment rows by gender, by the selected
 * status position and by the profile's rights flags. It then writes the form back through
 * MeetingScheduleQueries. Each assignment frequency is kept as an Integer tag on its button, a
 * missing tag reads as 100, and a dialog edits it. Loader 0 on the host activity fills the
 * service-group spinner and selects groupId when the cursor arrives. saveIfValid runs
 * validateInput before saveStudent, because validation also unchecks boxes that the current gender
 * and status hide.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.resources.ItemFragment;
import util.ErrorReporter;
import util.StringUtils;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.LocalCongregationAttendantsPreference;

/**
 * The fragment is its own loader callback for the group list. The host must be a
 * StudentDetailSaveActivity, since onAttach casts the activity to that type without a check.
 */
public class StudentSaveFragment extends ItemFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Set in onAttach and cleared in onDetach. The contact button, the loader manager, the group
	 * dialog and returnResult all go through it, so none of them may run while the fragment is
	 * detached.
	 */
	private StudentDetailSaveActivity activity;
	/**
	 * Built at the start of onCreateView. Its lmmo, so, cbe and ptc flags decide which form
	 * sections stay visible and which status rows can be picked.
	 */
	private MeetingNavigator.ProfileFlags assignmentRights;
	private EditText firstNameText;
	private EditText lastNameText;
	private ButtonContact contactButton;
	private SwitchCompat genderSwitch;
	private CheckBox disabledBox;
	private CheckBox bibleReadingBox;
	private CheckBox assistantBox;
	private CheckBox initialCallBox;
	private CheckBox returnVisitsBox;
	private CheckBox bibleStudyBox;
	private CheckBox explainingBox;
	private CheckBox talkBox;
	/**
	 * Holds the overall frequency, saved under the "Frequency" key. hasUnsavedChanges compares it
	 * against 100 when the argument is absent.
	 */
	private ViewFrequency frequencyView;
	private View assignmentOthersCaptionView;
	private View attendantsView;
	private View prayersView;
	private CheckBox prayersBox;
	private View chairmanLammView;
	private CheckBox chairmanLammBox;
	private View treasuresView;
	private CheckBox treasuresBox;
	private View gemsView;
	private CheckBox gemsBox;
	private View discussionView;
	private CheckBox discussionBox;
	private View counselorView;
	private CheckBox counselorBox;
	private View livingView;
	private CheckBox livingBox;
	private View congregationBsView;
	private CheckBox congregationBsBox;
	private View readerBsView;
	private CheckBox readerBsBox;
	private View chairmanPmView;
	private CheckBox chairmanPmBox;
	private View readerWView;
	private CheckBox readerWBox;
	private Spinner groupSpinner;
	private CheckBox publicWitnessingBox;
	private CheckBox publicMetropolitanBox;
	private CheckBox transportBox;
	private CheckBox fieldServiceMeetingBox;
	private View attendantReceptionView;
	private CheckBox attendantReceptionBox;
	private View attendantHallView;
	private CheckBox attendantHallBox;
	private View attendantSoundVideoView;
	private CheckBox attendantSoundVideoBox;
	private View attendantVideoconferenceView;
	private CheckBox attendantVideoconferenceBox;
	private View attendantMicrophonesView;
	private CheckBox attendantMicrophonesBox;
	private View attendantStageView;
	private CheckBox attendantStageBox;
	private Spinner statusSpinner;
	private EditTextDate birthDate;
	private TableRow baptismRow;
	private EditTextDate baptismDate;
	private CheckBox pioneerBox;
	private EditText mobileText;
	private EditText emailText;
	private EditText notesText;
	/**
	 * Loaded once in onCreateView. A zero count hides the matching attendant row for good, because
	 * updateAttendantVisibility only changes rows whose count is above zero.
	 */
	private LocalCongregationAttendantsPreference.Attendants attendants;
	/**
	 * The group to select once the loader delivers the group list. A value of 0 means that nothing
	 * is preselected.
	 */
	private long groupId = 0;
	/**
	 * Nothing in the shown code reads or writes this flag.
	 */
	private boolean loaderStarted = false;
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	/**
	 * Created with no cursor. onLoadFinished and onLoaderReset swap its cursor in and out.
	 */
	private CursorAdapter groupAdapter;
	private StatusSpinnerAdapter statusAdapter;

	/**
	 * The rest of the fragment uses fixed thresholds on this position: 2 and above counts as a
	 * publisher (baptism row, pioneer box, readers, prayers, attendants), and 3 and above opens
	 * the other male meeting assignments.
	 */
	private int getSelectedStatusPosition() {
		return statusSpinner.getSelectedItemPosition();
	}

	/**
	 * Each frequency button stores its value as an Integer tag through setFrequencyButton, and its
	 * label shows that value formatted. The tag, not the label, is what gets saved.
	 */
	private Button prayersFrequencyButton;
	private Button chairmanLammFrequencyButton;
	private Button treasuresFrequencyButton;
	private Button gemsFrequencyButton;
	private Button discussionFrequencyButton;
	private Button counselorFrequencyButton;
	private Button livingFrequencyButton;
	private Button congregationBsFrequencyButton;
	private Button readerBsFrequencyButton;
	private Button chairmanFrequencyButton;
	private Button readerWFrequencyButton;
	private Button publicWitnessingFrequencyButton;
	private Button fieldServiceMeetingFrequencyButton;
	private Button attendantReceptionFrequencyButton;
	private Button attendantHallFrequencyButton;
	private Button attendantSoundVideoFrequencyButton;
	private Button attendantVideoconferenceFrequencyButton;
	private Button attendantMicrophonesFrequencyButton;
	private Button attendantStageFrequencyButton;

	/**
	 * Finds the checkbox that belongs to the given frequency button and returns its label, which
	 * becomes the title of the frequency dialog. Each comparison is against a field set in
	 * bindFrequencyButtons, so that method must run first.
	 */
	private CharSequence getFrequencyTitle(Button frequencyButton) {
		CheckBox checkBox = null;
		if (prayersFrequencyButton.equals(frequencyButton))
			checkBox = prayersBox;
		else if (chairmanLammFrequencyButton.equals(frequencyButton))
			checkBox = chairmanLammBox;
		else if (treasuresFrequencyButton.equals(frequencyButton))
			checkBox = treasuresBox;
		else if (gemsFrequencyButton.equals(frequencyButton))
			checkBox = gemsBox;
		else if (discussionFrequencyButton.equals(frequencyButton))
			checkBox = discussionBox;
		else if (counselorFrequencyButton.equals(frequencyButton))
			checkBox = counselorBox;
		else if (livingFrequencyButton.equals(frequencyButton))
			checkBox = livingBox;
		else if (congregationBsFrequencyButton.equals(frequencyButton))
			checkBox = congregationBsBox;
		else if (readerBsFrequencyButton.equals(frequencyButton))
			checkBox = readerBsBox;
		else if (chairmanFrequencyButton.equals(frequencyButton))
			checkBox = chairmanPmBox;
		else if (readerWFrequencyButton.equals(frequencyButton))
			checkBox = readerWBox;
		else if (publicWitnessingFrequencyButton.equals(frequencyButton))
			checkBox = publicWitnessingBox;
		else if (fieldServiceMeetingFrequencyButton.equals(frequencyButton))
			checkBox = fieldServiceMeetingBox;
		else if (attendantReceptionFrequencyButton.equals(frequencyButton))
			checkBox = attendantReceptionBox;
		else if (attendantHallFrequencyButton.equals(frequencyButton))
			checkBox = attendantHallBox;
		else if (attendantSoundVideoFrequencyButton.equals(frequencyButton))
			checkBox = attendantSoundVideoBox;
		else if (attendantVideoconferenceFrequencyButton.equals(frequencyButton))
			checkBox = attendantVideoconferenceBox;
		else if (attendantMicrophonesFrequencyButton.equals(frequencyButton))
			checkBox = attendantMicrophonesBox;
		else if (attendantStageFrequencyButton.equals(frequencyButton))
			checkBox = attendantStageBox;
		// A button outside the list gives a null title, and the dialog then shows no title text.
		if (checkBox != null)
			return checkBox.getText();
		else
			return null;
	}

	/**
	 * Used only when a new record is created, so the overall frequency starts from whatever
	 * ViewFrequency treats as its default.
	 */
	private void resetFrequency() {
		frequencyView.resetToDefault();
	}

	/**
	 * Stores the button's current tag under the given key. An untagged button is written as 100,
	 * which restoreFrequency then turns into a real tag.
	 */
	private void putFrequency(Button frequencyButton, String key, Bundle outState) {
		outState.putInt(key, getFrequencyTag(frequencyButton));
	}

	/**
	 * Reads the value that setFrequencyButton stored. If the button was never set (a new record,
	 * for instance), the tag is null and the result is 100. A button set to 50 returns 50.
	 */
	private int getFrequencyTag(Button frequencyButton) {
		Object tag = frequencyButton.getTag();
		if (tag == null)
			return 100;
		else
			return (Integer)tag;
	}

	/**
	 * Status adapter that disables some drop-down rows according to the rights flags and the
	 * gender mode. Only the row's appearance and selectability change; the string array stays the
	 * same.
	 */
	private static class StatusSpinnerAdapter extends ArrayAdapter<String> {
		MeetingNavigator.ProfileFlags assignmentRights;
		/**
		 * Kept in step with the gender switch by setGenderMode, so rows 3 and 4 can only be picked
		 * when the switch is on.
		 */
		public boolean attendantStatusesEnabled = false;

		public StatusSpinnerAdapter(Context context, int resource, String[] objects, MeetingNavigator.ProfileFlags assignmentRights) {
			super(context, resource, objects);
			this.assignmentRights = assignmentRights;
		}

		@Override
		public boolean isEnabled(int position) {
			// Row 0 needs lmmoEnabled, and row 1 needs lmmoEnabled or soEnabled. For example, a
			// profile with only soEnabled can pick rows 1 and 2, plus rows 3 and 4 only when the
			// switch is on.
			switch (position) {
				case 0:
					return assignmentRights.lmmoEnabled;
				case 1:
					return assignmentRights.lmmoEnabled || assignmentRights.soEnabled;
				case 3:
				case 4:
					return attendantStatusesEnabled;

			}
			// Row 2, and any row past 4, is always enabled.
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each row instead of treating every
			// row as selectable.
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Greys out the rows that isEnabled rejects, so a disabled row looks the way it
			// behaves.
			View v = super.getDropDownView(position, convertView, parent);
			boolean isEnabled = isEnabled(position);
			v.setEnabled(isEnabled);
			return v;
		}
	}

	private void setupStatusSpinner() {
		// Reads assignmentRights, so it must run after that field is built in onCreateView.
		statusAdapter = new StatusSpinnerAdapter(context, R.layout.com_spinnerbox_item, context.getResources().getStringArray(com.service.meetingschedule.R.array.status), assignmentRights);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		statusSpinner.setAdapter(statusAdapter);
	}

	/**
	 * Looks up every frequency button and attaches one shared click handler. restoreState,
	 * onSaveInstanceState and saveStudent all use these fields, so this must run before any of
	 * them.
	 */
	private void bindFrequencyButtons(View view) {
		prayersFrequencyButton = view.findViewById(R.id.btnPrayersFrequency);
		chairmanLammFrequencyButton = view.findViewById(R.id.btnChairmanLAMMFrequency);
		treasuresFrequencyButton = view.findViewById(R.id.btnTreasuresFrequency);
		gemsFrequencyButton = view.findViewById(R.id.btnGemsFrequency);
		discussionFrequencyButton = view.findViewById(R.id.btnDiscussionFrequency);
		counselorFrequencyButton = view.findViewById(R.id.btnCounselorFrequency);
		livingFrequencyButton = view.findViewById(R.id.btnLivingFrequency);
		congregationBsFrequencyButton = view.findViewById(R.id.btnCongregationBSFrequency);
		readerBsFrequencyButton = view.findViewById(R.id.btnReaderBSFrequency);
		chairmanFrequencyButton = view.findViewById(R.id.btnChairmanPMFrequency);
		readerWFrequencyButton = view.findViewById(R.id.btnReaderWFrequency);
		publicWitnessingFrequencyButton = view.findViewById(R.id.btnPublicWitnessingFrequency);
		fieldServiceMeetingFrequencyButton = view.findViewById(R.id.btnFieldServiceMeetingFrequency);
		attendantReceptionFrequencyButton = view.findViewById(R.id.btnAttendantReceptionFrequency);
		attendantHallFrequencyButton = view.findViewById(R.id.btnAttendantHallFrequency);
		attendantSoundVideoFrequencyButton = view.findViewById(R.id.btnAttendantSoundVideoFrequency);
		attendantVideoconferenceFrequencyButton = view.findViewById(R.id.btnAttendantVideoconferenceFrequency);
		attendantMicrophonesFrequencyButton = view.findViewById(R.id.btnAttendantMicrophonesFrequency);
		attendantStageFrequencyButton = view.findViewById(R.id.btnAttendantStageFrequency);
		// One listener serves every button. The clicked view tells it which button to read and
		// which one to update.
		final View.OnClickListener onFrequencyButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Button button = (Button)view;
				// A fresh ViewFrequency is built for each click and started at the button's
				// current value, so cancelling throws away only the dialog's copy.
				final ViewFrequency frequencyView = new ViewFrequency(context);
				frequencyView.setFrequency(getFrequencyTag(button));
				int padding = (int) AppHelper.dpToPx(context, 8.0F);
				frequencyView.setPadding(padding, (int) AppHelper.dpToPx(context, 16.0F), padding, padding);

				// The cancel button has no handler, so dismissing the dialog leaves the button's
				// tag and label unchanged.
				new AlertDialog.Builder(context)
						.setTitle(getFrequencyTitle(button))
						.setView(frequencyView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Only OK writes the chosen value back into the button's tag and
								// label.
								setFrequencyButton(button, frequencyView.getFrequencyValue());
							}

						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		};
		prayersFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		chairmanLammFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		treasuresFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		gemsFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		discussionFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		counselorFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		livingFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		congregationBsFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		readerBsFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		chairmanFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		readerWFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		publicWitnessingFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		fieldServiceMeetingFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		attendantReceptionFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		attendantHallFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		attendantSoundVideoFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		attendantVideoconferenceFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		attendantMicrophonesFrequencyButton.setOnClickListener(onFrequencyButtonClick);
		attendantStageFrequencyButton.setOnClickListener(onFrequencyButtonClick);
	}

	/**
	 * Keeps the label and the tag in step. Every code path that sets a frequency goes through
	 * here.
	 */
	private void setFrequencyButton(Button button, int frequency) {
		button.setText(MeetingNavigator.formatPercent(frequency));
		button.setTag(frequency);
	}

	private void restoreFrequency(Button frequencyButton, String key, Bundle savedInstanceState) {
		// A key missing from the bundle gives 100. Editing a record whose arguments have no
		// frequency keys therefore shows 100 on every button.
		setFrequencyButton(frequencyButton, (savedInstanceState.containsKey(key)) ? savedInstanceState.getInt(key) : 100);
	}

	/**
	 * Only the male mode shows the bible reading and talk boxes and enables status rows 3 and 4.
	 * The switch label changes between two string resources.
	 */
	private void setGenderMode(boolean isMale) {
		bibleReadingBox.setVisibility(isMale ? View.VISIBLE : View.GONE);
		talkBox.setVisibility(isMale ? View.VISIBLE : View.GONE);
		genderSwitch.setText(isMale ? 2131755646 : 2131755644);
		// This only changes what the drop-down allows next. A status that is already selected
		// stays selected even after the switch is turned off.
		statusAdapter.attendantStatusesEnabled = isMale;
	}

	/**
	 * Reads the meeting assignment flags from the arguments. A missing key reads as 0, so a new
	 * record starts with every box unchecked. The "discussion" key is spelled the same way in
	 * hasUnsavedChanges, and the two must change together.
	 */
	private void setAssignmentChecks() {
		prayersBox.setChecked(AppHelper.isOne(args.getInt("Prayers")));
		chairmanLammBox.setChecked(AppHelper.isOne(args.getInt("ChairmanLAMM")));
		treasuresBox.setChecked(AppHelper.isOne(args.getInt("Treasures")));
		gemsBox.setChecked(AppHelper.isOne(args.getInt("Gems")));
		discussionBox.setChecked(AppHelper.isOne(args.getInt("discussion")));
		counselorBox.setChecked(AppHelper.isOne(args.getInt("Counselor")));
		livingBox.setChecked(AppHelper.isOne(args.getInt("Living")));
		congregationBsBox.setChecked(AppHelper.isOne(args.getInt("CongregationBS")));
		readerBsBox.setChecked(AppHelper.isOne(args.getInt("ReaderBS")));
		chairmanPmBox.setChecked(AppHelper.isOne(args.getInt("Chairman")));
		readerWBox.setChecked(AppHelper.isOne(args.getInt("ReaderW")));
	}

	/**
	 * Recomputes which rows are visible from the gender switch, the status position, the attendant
	 * counts and the cbe flag. The gender and status listeners call it, and so does the edit path
	 * in onCreateView.
	 */
	private void updateAttendantVisibility() {
		int statusPosition = getSelectedStatusPosition();
		boolean isMale = genderSwitch.isChecked();
		if (isMale) {
			prayersView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
			// A row stays visible when its box is already checked, even below status 3. For
			// example, a male at status 2 with treasures checked still sees the treasures row,
			// while an unchecked one is hidden.
			chairmanLammView.setVisibility(statusPosition >= 3 || chairmanLammBox.isChecked() ? View.VISIBLE : View.GONE);
			treasuresView.setVisibility(statusPosition >= 3 || treasuresBox.isChecked() ? View.VISIBLE : View.GONE);
			gemsView.setVisibility(statusPosition >= 3 || gemsBox.isChecked() ? View.VISIBLE : View.GONE);
			discussionView.setVisibility(statusPosition >= 3 || discussionBox.isChecked() ? View.VISIBLE : View.GONE);
			counselorView.setVisibility(statusPosition >= 3 || counselorBox.isChecked() ? View.VISIBLE : View.GONE);
			livingView.setVisibility(statusPosition >= 3 || livingBox.isChecked() ? View.VISIBLE : View.GONE);
			congregationBsView.setVisibility(statusPosition >= 3 || congregationBsBox.isChecked() ? View.VISIBLE : View.GONE);
			chairmanPmView.setVisibility(statusPosition >= 3 || chairmanPmBox.isChecked() ? View.VISIBLE : View.GONE);
			// Rows are only changed when their configured count is above zero, so a row hidden for
			// a zero count in onCreateView stays hidden.
			if (attendants.Reception > 0)
				attendantReceptionView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
			if (attendants.Hall > 0)
				attendantHallView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
			if (attendants.Stage > 0)
				attendantStageView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
		} else {
			// When female, every male-only row is hidden, whatever the status or the checked
			// state.
			prayersView.setVisibility(View.GONE);
			chairmanLammView.setVisibility(View.GONE);
			treasuresView.setVisibility(View.GONE);
			gemsView.setVisibility(View.GONE);
			discussionView.setVisibility(View.GONE);
			counselorView.setVisibility(View.GONE);
			livingView.setVisibility(View.GONE);
			congregationBsView.setVisibility(View.GONE);
			chairmanPmView.setVisibility(View.GONE);
			attendantReceptionView.setVisibility(View.GONE);
			attendantHallView.setVisibility(View.GONE);
			attendantStageView.setVisibility(View.GONE);
		}
		// These rows depend on status alone, for either gender: 2 and above shows them.
		assignmentOthersCaptionView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
		readerBsView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
		readerWView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
		// The sound/video, microphones and videoconference rows and the whole attendants block
		// need cbeEnabled. Without it the block is hidden at every status.
		if (assignmentRights.cbeEnabled) {
			if (attendants.SoundVideo > 0)
				attendantSoundVideoView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
			if (attendants.Microphones > 0)
				attendantMicrophonesView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
			if (attendants.Videoconference > 0)
				attendantVideoconferenceView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
			attendantsView.setVisibility(statusPosition >= 2 ? View.VISIBLE : View.GONE);
		} else {
			attendantsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Intentionally empty: the form needs no refresh when the item id changes.
	 */
	@Override
	protected void onItemIdChanged() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		args = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the form in a fixed order: find the views, apply the attendant counts, bind the
		// frequency buttons, set up the status spinner, attach the listeners, apply the rights
		// flags, and finally fill the values on a first creation only.
		View view = inflater.inflate(R.layout.student_fragment_save, container, false);

		// This must come before setupStatusSpinner and the rights checks below, since both read
		// it.
		assignmentRights = new MeetingNavigator.ProfileFlags(context);

		this.firstNameText = view.findViewById(R.id.txtFirstName);
		this.lastNameText = view.findViewById(R.id.txtLastName);
		this.contactButton = view.findViewById(R.id.BtnContact);
		this.genderSwitch = view.findViewById(R.id.switchGender);
		this.disabledBox = view.findViewById(R.id.chkDisabled);
		this.bibleReadingBox = view.findViewById(R.id.chkBibleReading);
		this.assistantBox = view.findViewById(R.id.chkAssistant);
		this.initialCallBox = view.findViewById(R.id.chkInitialCall);
		this.returnVisitsBox = view.findViewById(R.id.chkReturnVisits);
		this.bibleStudyBox = view.findViewById(R.id.chkBibleStudy);
		this.explainingBox = view.findViewById(R.id.chkExplaining);
		this.talkBox = view.findViewById(R.id.chkTalk);
		this.frequencyView = view.findViewById(R.id.viewFrequency);
		this.assignmentOthersCaptionView = view.findViewById(R.id.ViewAssignmentOthersCaption);
		this.attendantsView = view.findViewById(R.id.viewAttendants);
		this.prayersView = view.findViewById(R.id.viewPrayers);
		this.prayersBox = view.findViewById(R.id.chkPrayers);
		this.chairmanLammView = view.findViewById(R.id.viewChairmanLAMM);
		this.chairmanLammBox = view.findViewById(R.id.chkChairmanLAMM);
		this.treasuresView = view.findViewById(R.id.viewTreasures);
		this.treasuresBox = view.findViewById(R.id.chkTreasures);
		this.gemsView = view.findViewById(R.id.viewGems);
		this.gemsBox = view.findViewById(R.id.chkGems);
		this.discussionView = view.findViewById(R.id.viewDiscussion);
		this.discussionBox = view.findViewById(R.id.chkDiscussion);
		this.counselorView = view.findViewById(R.id.viewCounselor);
		this.counselorBox = view.findViewById(R.id.chkCounselor);
		this.livingView = view.findViewById(R.id.viewLiving);
		this.livingBox = view.findViewById(R.id.chkLiving);
		this.congregationBsView = view.findViewById(R.id.viewCongregationBS);
		this.congregationBsBox = view.findViewById(R.id.chkCongregationBS);
		this.readerBsView = view.findViewById(R.id.viewReaderBS);
		this.readerBsBox = view.findViewById(R.id.chkReaderBS);
		this.chairmanPmView = view.findViewById(R.id.viewChairmanPM);
		this.chairmanPmBox = view.findViewById(R.id.chkChairmanPM);
		this.readerWView = view.findViewById(R.id.viewReaderW);
		this.readerWBox = view.findViewById(R.id.chkReaderW);
		// The group spinner and the status spinner share the spinnerBox id, so each lookup is
		// limited to its container layout.
		this.groupSpinner = view.findViewById(R.id.layoutGroupService).findViewById(R.id.spinnerBox);
		this.publicWitnessingBox = view.findViewById(R.id.chkPublicWitnessing);
		this.publicMetropolitanBox = view.findViewById(R.id.chkPublicMetropolitan);
		this.transportBox = view.findViewById(R.id.chkTransport);
		this.fieldServiceMeetingBox = view.findViewById(R.id.chkFieldServiceMeeting);
		this.attendantReceptionView = view.findViewById(R.id.viewAttendantReception);
		this.attendantReceptionBox = view.findViewById(R.id.chkAttendantReception);
		this.attendantHallView = view.findViewById(R.id.viewAttendantHall);
		this.attendantHallBox = view.findViewById(R.id.chkAttendantHall);
		this.attendantSoundVideoView = view.findViewById(R.id.viewAttendantSoundVideo);
		this.attendantSoundVideoBox = view.findViewById(R.id.chkAttendantSoundVideo);
		this.attendantVideoconferenceView = view.findViewById(R.id.viewAttendantVideoconference);
		this.attendantVideoconferenceBox = view.findViewById(R.id.chkAttendantVideoconference);
		this.attendantMicrophonesView = view.findViewById(R.id.viewAttendantMicrophones);
		this.attendantMicrophonesBox = view.findViewById(R.id.chkAttendantMicrophones);
		this.attendantStageView = view.findViewById(R.id.viewAttendantStage);
		this.attendantStageBox = view.findViewById(R.id.chkAttendantStage);

		// A zero count hides the row now. updateAttendantVisibility never turns such a row back
		// on.
		this.attendants = LocalCongregationAttendantsPreference.getAttendantsSettings(context);
		if (attendants.Reception == 0)
			attendantReceptionView.setVisibility(View.GONE);
		if (attendants.Hall == 0)
			attendantHallView.setVisibility(View.GONE);
		if (attendants.SoundVideo == 0)
			attendantSoundVideoView.setVisibility(View.GONE);
		if (attendants.Videoconference == 0)
			attendantVideoconferenceView.setVisibility(View.GONE);
		if (attendants.Microphones == 0)
			attendantMicrophonesView.setVisibility(View.GONE);
		if (attendants.Stage == 0)
			attendantStageView.setVisibility(View.GONE);

		// Must come before restoreState in the edit path, because restoreState writes into these
		// buttons.
		bindFrequencyButtons(view);

		statusSpinner = view.findViewById(R.id.layoutGroupInfo).findViewById(R.id.spinnerBox);
		// Sets statusAdapter, which setGenderMode writes to, so this must happen before any gender
		// change below.
		setupStatusSpinner();
		this.birthDate = view.findViewById(R.id.txtDateBirth);
		this.baptismRow = view.findViewById(R.id.tableRowBaptism);
		this.baptismDate = view.findViewById(R.id.txtDateBapt);
		this.pioneerBox = view.findViewById(R.id.chkPioneer);
		this.mobileText = view.findViewById(R.id.txtMobile);
		this.emailText = view.findViewById(R.id.txtEmail);
		this.notesText = view.findViewById(R.id.TxtNotes);

		// When a contact is picked, the names are merged into the name fields. A phone or email
		// from the contact replaces the field. When the contact has none, a non-empty field is
		// copied into the current contact data instead.
		contactButton.setActivityAndMergeListener(activity, new ButtonContact.ContactMergeListener() {
			@Override
			public void onContactsMerge(ButtonContact.ContactData picked, ButtonContact.ContactData current) {
				ButtonContact.mergeContactFields(picked, current, firstNameText, lastNameText, true);

				if (picked.mobilePhone != null) {
					mobileText.setText(picked.mobilePhone);
				} else if (!StringUtils.isEmpty(mobileText)) {
					current.mobilePhone = mobileText.getText().toString();
				}
				if (picked.email != null) {
					emailText.setText(picked.email);
				} else if (!StringUtils.isEmpty(emailText)) {
					current.email = emailText.getText().toString();
				}
			}
		});
		// Any gender change re-applies the gender mode and then the row visibility.
		genderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setGenderMode(b);
				updateAttendantVisibility();
			}
		});
		// Status positions 2 and above show the baptism row and the pioneer box, and the
		// assignment rows are then recomputed.
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				boolean isPublisher = i >= 2;
				baptismRow.setVisibility(isPublisher ? View.VISIBLE : View.GONE);
				pioneerBox.setVisibility(isPublisher ? View.VISIBLE : View.GONE);
				updateAttendantVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Which sections stay visible for each rights flag: student assignments need lmmo; the
		// gender switch needs lmmo, so or cbe; the other-assignments block needs lmmo, ptc or cbe.
		if (!assignmentRights.lmmoEnabled)
			view.findViewById(R.id.viewAssignmentsStudent).setVisibility(View.GONE);

		if (!assignmentRights.lmmoEnabled && !assignmentRights.soEnabled && !assignmentRights.cbeEnabled)
			genderSwitch.setVisibility(View.GONE);

		if (!assignmentRights.lmmoEnabled && !assignmentRights.ptcEnabled && !assignmentRights.cbeEnabled) {
			view.findViewById(R.id.viewAssignmentsOther).setVisibility(View.GONE);
		} else {
			// Inside the other-assignments block, the prayer section needs lmmo or cbe, the MW
			// section needs lmmo, the PM section needs cbe or ptc, and the CBE section needs cbe.
			if (!assignmentRights.lmmoEnabled && !assignmentRights.cbeEnabled)
				view.findViewById(R.id.viewAssignmentsPrayer).setVisibility(View.GONE);

			if (!assignmentRights.lmmoEnabled)
				view.findViewById(R.id.viewAssignmentsMW).setVisibility(View.GONE);

			if (!assignmentRights.cbeEnabled && !assignmentRights.ptcEnabled)
				view.findViewById(R.id.viewAssignmentsPM).setVisibility(View.GONE);

			if (!assignmentRights.cbeEnabled)
				view.findViewById(R.id.viewAssignmentsCBE).setVisibility(View.GONE);
		}

		// Only a profile with soEnabled gets the group spinner and its loader. Without it the
		// publisher section is hidden, and groupSpinner keeps no adapter.
		if (assignmentRights.soEnabled) {
			setupGroupSpinner();
		} else {
			view.findViewById(R.id.viewPublisher).setVisibility(View.GONE);
		}

		// Values are filled here only on a first creation. After a recreation, onViewStateRestored
		// applies the saved bundle instead.
		if (savedInstanceState == null) {
			// An "_id" key in the arguments means an existing record is being edited. Without one,
			// the form starts a new record, possibly prefilled.
			if (args.containsKey("_id")) {
				// The arguments use the same keys as the saved state, so the same restore fills
				// the status, the dates, the group and the frequency buttons.
				restoreState(args);

				contactButton.setContactFromStrings(args.getString("IdContact"), args.getString("thumbnailUri"));

				firstNameText.setText(args.getString("FirstName"));
				lastNameText.setText(args.getString("LastName"));

				// A missing SexMF argument reads as 1, which turns the switch on.
				genderSwitch.setChecked(args.getInt("SexMF", 1) == 1);
				// setChecked only calls the listener when the state actually changes, so the mode
				// is applied explicitly here for a switch that was already on.
				setGenderMode(genderSwitch.isChecked());

				disabledBox.setChecked(AppHelper.isOne(args.getInt("Disabled")));
				bibleReadingBox.setChecked(AppHelper.isOne(args.getInt("BibleReading")));
				assistantBox.setChecked(AppHelper.isOne(args.getInt("Assistant")));
				initialCallBox.setChecked(AppHelper.isOne(args.getInt("InitialCall")));
				returnVisitsBox.setChecked(AppHelper.isOne(args.getInt("ReturnVisits")));
				bibleStudyBox.setChecked(AppHelper.isOne(args.getInt("BibleStudy")));
				explainingBox.setChecked(AppHelper.isOne(args.getInt("Explaining")));
				talkBox.setChecked(AppHelper.isOne(args.getInt("Talk")));
				// A missing Frequency argument reads as 0 here, while hasUnsavedChanges compares
				// against 100.
				frequencyView.setFrequency(args.getInt("Frequency"));
				updateAttendantVisibility();

				setAssignmentChecks();

				pioneerBox.setChecked(AppHelper.isOne(args.getInt("Pioneer")));
				publicWitnessingBox.setChecked(AppHelper.isOne(args.getInt("PublicWitnessing")));
				publicMetropolitanBox.setChecked(AppHelper.isOne(args.getInt("PublicMetropolitan")));
				transportBox.setChecked(AppHelper.isOne(args.getInt("Transport")));
				fieldServiceMeetingBox.setChecked(AppHelper.isOne(args.getInt("FieldServiceMeeting")));
				attendantReceptionBox.setChecked(AppHelper.isOne(args.getInt("AttendantReception")));
				attendantHallBox.setChecked(AppHelper.isOne(args.getInt("AttendantHall")));
				attendantSoundVideoBox.setChecked(AppHelper.isOne(args.getInt("AttendantSoundVideo")));
				attendantVideoconferenceBox.setChecked(AppHelper.isOne(args.getInt("AttendantVideoconference")));
				attendantMicrophonesBox.setChecked(AppHelper.isOne(args.getInt("AttendantMicrophones")));
				attendantStageBox.setChecked(AppHelper.isOne(args.getInt("AttendantStage")));

				mobileText.setText(args.getString("PhoneMobile"));
				emailText.setText(args.getString("Email"));
				notesText.setText(args.getString("Notes"));

				AppHelper.setKeyboardPanHidden(activity);
			} else {
				// New record: the contact is cleared, the switch starts on, and the frequency
				// starts at its default. Only the FirstName, Status, Pioneer and idGroup arguments
				// can prefill anything.
				contactButton.reset();
				genderSwitch.setChecked(true);

				resetFrequency();

				setAssignmentChecks();

				if (args.containsKey("FirstName")) {
					firstNameText.setText(args.getString("FirstName"));
				}
				// The selection listener then shows or hides the baptism and pioneer rows for this
				// position.
				if (args.containsKey("Status"))
					statusSpinner.setSelection(args.getInt("Status", 0));
				if (args.containsKey("Pioneer"))
					pioneerBox.setChecked(AppHelper.isOne(args.getInt("Pioneer")));

				// An idGroup of -2 is the same id that the group spinner uses for its group-picker
				// row. It is mapped to 0, so onLoadFinished preselects nothing.
				groupId = args.getLong("idGroup");
				if (groupId == -2)
					groupId = 0L;
			}
		}


		// a new student cannot be marked as disabled
		if (hasNoItem()) {
			disabledBox.setEnabled(false);
		}

		return view;
	}

	/**
	 * Gives the spinner an adapter with no cursor and starts loader 0, whose result arrives in
	 * onLoadFinished. Any failure during setup is shown to the user through ErrorReporter rather
	 * than thrown.
	 */
	private void setupGroupSpinner() {
		try {
			groupAdapter = AppHelper.createNameAdapterWithLayout(context, null);
			groupSpinner.setAdapter(groupAdapter);
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The row whose id is -2 opens the new-group dialog instead of acting as a
					// real group.
					if (id == -2)
						showGroupPicker();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Kept in a field so showGroupPicker can start the same loader again after a group is
			// created.
			loaderCallbacks = this;
			// The loader lives on the activity's LoaderManager, so onDestroy removes it from
			// there.
			activity.getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
	}

	/**
	 * Joins the two name fields through AppHelper. returnResult sends the result back to the
	 * caller.
	 */
	private String getFullName() {
		return AppHelper.joinNameFromFields(context, firstNameText, lastNameText);
	}

	/**
	 * A key missing from the arguments reads as 0, so for a new record any checked box counts as a
	 * change.
	 */
	private boolean isCheckBoxChanged(CheckBox checkBox, String argumentsKey) {
		return checkBox.isChecked() != AppHelper.isOne(args.getInt(argumentsKey));
	}

	/**
	 * A null argument is treated as an empty string, so an empty field on a new record does not
	 * count as a change.
	 */
	private boolean isTextChanged(EditText editText, String argumentsKey) {
		return !StringUtils.isEqual(editText.getText().toString(), StringUtils.nullToEmpty(args.getString(argumentsKey)));
	}

	/**
	 * Compares the field's valid date with a DateValue built from the same argument key.
	 */
	private boolean isDateChanged(EditTextDate dateText, String argumentsKey) {
		return !dateText.getValidDate().matches(new CommonUtils.DateValue(args, argumentsKey));
	}

	/**
	 * Shows the add-group dialog. On confirmation, the group's id is looked up by name and stored
	 * in groupId, and the list is reloaded so onLoadFinished can select it.
	 */
	private void showGroupPicker() {
		AppHelper.showAddGroupDialog(activity, new AppHelper.GroupCreateListener() {
			@Override
			public long onNewGroup(String groupName, View dialogView) {
				final MeetingScheduleQueries helper = new MeetingScheduleQueries(context, false);
				try {
					helper.useFixedRequestCode();
					// The helper is closed in the finally block even if the lookup throws.
					groupId = helper.findServiceGroupId(groupName);
				} finally {
					helper.close();
				}
				// Restarting loader 0 fetches a list that includes the new group. onLoadFinished
				// then matches groupId against it.
				AppHelper.startFragmentLoader(StudentSaveFragment.this, 0, null, loaderCallbacks, false);
				// Flags the host to refresh its action bar and sets its cancel result, so leaving
				// without saving still reports that the group list changed.
				activity.actionBarRefresh = true;
				activity.setCancelResult();
				return groupId;
			}
		});
		// Runs as soon as the dialog is shown and clears the spinner selection, so the picker row
		// does not stay selected.
		groupSpinner.setSelection(-1);
	}

	/**
	 * Shared by the edit path (with the arguments) and by onViewStateRestored (with the saved
	 * bundle). The keys must match those written in onSaveInstanceState. Any frequency key that is
	 * missing becomes 100.
	 */
	private void restoreState(Bundle savedState) {
		statusSpinner.setSelection(savedState.getInt("Status", 0));
		birthDate.restoreState(savedState, "Birth");
		baptismDate.restoreState(savedState, "Bapt");
		// groupId is not applied to the spinner here. The selection only happens once the loader
		// delivers the list.
		groupId = savedState.getLong("idGroup");

		restoreFrequency(prayersFrequencyButton, "PrayersFrequency", savedState);
		restoreFrequency(chairmanLammFrequencyButton, "ChairmanLAMMFrequency", savedState);
		restoreFrequency(treasuresFrequencyButton, "TreasuresFrequency", savedState);
		restoreFrequency(gemsFrequencyButton, "GemsFrequency", savedState);
		restoreFrequency(discussionFrequencyButton, "DiscussionFrequency", savedState);
		restoreFrequency(counselorFrequencyButton, "CounselorFrequency", savedState);
		restoreFrequency(livingFrequencyButton, "LivingFrequency", savedState);
		restoreFrequency(congregationBsFrequencyButton, "CongregationBSFrequency", savedState);
		restoreFrequency(readerBsFrequencyButton, "ReaderBSFrequency", savedState);
		restoreFrequency(chairmanFrequencyButton, "ChairmanFrequency", savedState);
		restoreFrequency(readerWFrequencyButton, "ReaderWFrequency", savedState);
		restoreFrequency(publicWitnessingFrequencyButton, "PublicWitnessingFrequency", savedState);
		restoreFrequency(fieldServiceMeetingFrequencyButton, "FieldServiceMeetingFrequency", savedState);
		restoreFrequency(attendantReceptionFrequencyButton, "AttendantReceptionFrequency", savedState);
		restoreFrequency(attendantHallFrequencyButton, "AttendantHallFrequency", savedState);
		restoreFrequency(attendantSoundVideoFrequencyButton, "AttendantSoundVideoFrequency", savedState);
		restoreFrequency(attendantVideoconferenceFrequencyButton, "AttendantVideoconferenceFrequency", savedState);
		restoreFrequency(attendantMicrophonesFrequencyButton, "AttendantMicrophonesFrequency", savedState);
		restoreFrequency(attendantStageFrequencyButton, "AttendantStageFrequency", savedState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
			contactButton.restoreState(savedInstanceState);
		}
	}

	public void clearContact() {
		contactButton.resolveContactId();
	}

	/**
	 * Compares each form value with the matching argument. The SexMF default of 1, the Frequency
	 * default of 100 and the Status default of 0 match the defaults used when the form is filled.
	 * The chain stops at the first difference found.
	 */
	public boolean hasUnsavedChanges() {
		return isTextChanged(firstNameText, "FirstName") ||
				isTextChanged(lastNameText, "LastName") ||
				!StringUtils.isEqual(contactButton.getContactUri(), args.getString("IdContact")) ||
				!StringUtils.isEqual(contactButton.getThumbnailUri(), args.getString("thumbnailUri")) ||
				(genderSwitch.isChecked() != (args.getInt("SexMF", 1) == 1)) ||
				isCheckBoxChanged(disabledBox, "Disabled") ||
				isCheckBoxChanged(bibleReadingBox, "BibleReading") ||
				isCheckBoxChanged(assistantBox, "Assistant") ||
				isCheckBoxChanged(initialCallBox, "InitialCall") ||
				isCheckBoxChanged(returnVisitsBox, "ReturnVisits") ||
				isCheckBoxChanged(bibleStudyBox, "BibleStudy") ||
				isCheckBoxChanged(explainingBox, "Explaining") ||
				isCheckBoxChanged(talkBox, "Talk") ||
				frequencyView.getFrequencyValue() != args.getInt("Frequency", 100) ||
				isCheckBoxChanged(prayersBox, "Prayers") ||
				isCheckBoxChanged(chairmanLammBox, "ChairmanLAMM") ||
				isCheckBoxChanged(treasuresBox, "Treasures") ||
				isCheckBoxChanged(gemsBox, "Gems") ||
				isCheckBoxChanged(discussionBox, "discussion") ||
				isCheckBoxChanged(counselorBox, "Counselor") ||
				isCheckBoxChanged(livingBox, "Living") ||
				isCheckBoxChanged(congregationBsBox, "CongregationBS") ||
				isCheckBoxChanged(readerBsBox, "ReaderBS") ||
				isCheckBoxChanged(chairmanPmBox, "Chairman") ||
				isCheckBoxChanged(readerWBox, "ReaderW") ||
				(getSelectedStatusPosition() != args.getInt("Status", 0)) ||
				isCheckBoxChanged(pioneerBox, "Pioneer") ||
				isDateChanged(birthDate, "Birth") ||
				isDateChanged(baptismDate, "Bapt") ||
				AppHelper.isSpinnerChangedFromBundle(groupSpinner, "idGroup", args) ||
				isCheckBoxChanged(publicWitnessingBox, "PublicWitnessing") ||
				isCheckBoxChanged(publicMetropolitanBox, "PublicMetropolitan") ||
				isCheckBoxChanged(transportBox, "Transport") ||
				isCheckBoxChanged(fieldServiceMeetingBox, "FieldServiceMeeting") ||
				isCheckBoxChanged(attendantReceptionBox, "AttendantReception") ||
				isCheckBoxChanged(attendantHallBox, "AttendantHall") ||
				isCheckBoxChanged(attendantSoundVideoBox, "AttendantSoundVideo") ||
				isCheckBoxChanged(attendantVideoconferenceBox, "AttendantVideoconference") ||
				isCheckBoxChanged(attendantMicrophonesBox, "AttendantMicrophones") ||
				isCheckBoxChanged(attendantStageBox, "AttendantStage") ||
				isTextChanged(mobileText, "PhoneMobile") ||
				isTextChanged(emailText, "Email") ||
				isTextChanged(notesText, "Notes");
	}

	public void pauseContact() {
		contactButton.applyPickedContact();
	}

	public void onContactResult(int requestCode, Intent data) {
		contactButton.onActivityResult(requestCode, data);
	}

	/**
	 * Reads every form value, builds one ContentValues through the helper, and then inserts or
	 * updates. The result is false when an insert returns -1, when the update reports failure, or
	 * when any exception is reported.
	 */
	public boolean saveStudent() {
		boolean result = false;
		MeetingScheduleQueries helper = new MeetingScheduleQueries(activity, false);
		try {
			helper.useFixedRequestCode();

			final String firstName = firstNameText.getText().toString();
			final String lastName = lastNameText.getText().toString();
			final String contactUri = contactButton.getContactUri();
			final String thumbnailUri = contactButton.getThumbnailUri();
			final boolean isMale = genderSwitch.isChecked();
			final Integer disabled = AppHelper.checkBoxToInt(disabledBox);
			final int bibleReading = AppHelper.checkBoxToInt(bibleReadingBox);
			final int assistant = AppHelper.checkBoxToInt(assistantBox);
			final int initialCall = AppHelper.checkBoxToInt(initialCallBox);
			final int returnVisits = AppHelper.checkBoxToInt(returnVisitsBox);
			final int bibleStudy = AppHelper.checkBoxToInt(bibleStudyBox);
			final int explaining = AppHelper.checkBoxToInt(explainingBox);
			final int talk = AppHelper.checkBoxToInt(talkBox);
			final int frequency = frequencyView.getFrequencyValue();
			final int prayers = AppHelper.checkBoxToInt(prayersBox);
			final int chairmanLamm = AppHelper.checkBoxToInt(chairmanLammBox);
			final int treasures = AppHelper.checkBoxToInt(treasuresBox);
			final int gems = AppHelper.checkBoxToInt(gemsBox);
			final int discussion = AppHelper.checkBoxToInt(discussionBox);
			final int counselor = AppHelper.checkBoxToInt(counselorBox);
			final int living = AppHelper.checkBoxToInt(livingBox);
			final int congregationBs = AppHelper.checkBoxToInt(congregationBsBox);
			final int readerBs = AppHelper.checkBoxToInt(readerBsBox);
			final int chairman = AppHelper.checkBoxToInt(chairmanPmBox);
			final int readerW = AppHelper.checkBoxToInt(readerWBox);
			final int prayersF = getFrequencyTag(prayersFrequencyButton);
			final int chairmanLammF = getFrequencyTag(chairmanLammFrequencyButton);
			final int treasuresF = getFrequencyTag(treasuresFrequencyButton);
			final int gemsF = getFrequencyTag(gemsFrequencyButton);
			final int discussionF = getFrequencyTag(discussionFrequencyButton);
			final int counselorF = getFrequencyTag(counselorFrequencyButton);
			final int livingF = getFrequencyTag(livingFrequencyButton);
			final int congregationBsF = getFrequencyTag(congregationBsFrequencyButton);
			final int readerBsF = getFrequencyTag(readerBsFrequencyButton);
			final int chairmanF = getFrequencyTag(chairmanFrequencyButton);
			final int readerWF = getFrequencyTag(readerWFrequencyButton);
			final int status = getSelectedStatusPosition();
			final CommonUtils.DateValue birthDate = this.birthDate.getValidDate();
			final CommonUtils.DateValue baptismDate = this.baptismDate.getValidDate();
			final int pioneer = AppHelper.checkBoxToInt(pioneerBox);
			final long idGroup = AppHelper.getSelectedItemId(groupSpinner);
			final int fieldServiceMeeting = AppHelper.checkBoxToInt(fieldServiceMeetingBox);
			final int fieldServiceMeetingF = getFrequencyTag(fieldServiceMeetingFrequencyButton);
			final int publicWitnessing = AppHelper.checkBoxToInt(publicWitnessingBox);
			final int publicWitnessingF = getFrequencyTag(publicWitnessingFrequencyButton);
			final int publicMetropolitan = AppHelper.checkBoxToInt(publicMetropolitanBox);
			final int transport = AppHelper.checkBoxToInt(transportBox);
			final int attendantReception = AppHelper.checkBoxToInt(attendantReceptionBox);
			final int attendantReceptionF = getFrequencyTag(attendantReceptionFrequencyButton);
			final int attendantHall = AppHelper.checkBoxToInt(attendantHallBox);
			final int attendantHallF = getFrequencyTag(attendantHallFrequencyButton);
			final int attendantSoundVideo = AppHelper.checkBoxToInt(attendantSoundVideoBox);
			final int attendantSoundVideoF = getFrequencyTag(attendantSoundVideoFrequencyButton);
			final int attendantVideoconference = AppHelper.checkBoxToInt(attendantVideoconferenceBox);
			final int attendantVideoconferenceF = getFrequencyTag(attendantVideoconferenceFrequencyButton);
			final int attendantMicrophones = AppHelper.checkBoxToInt(attendantMicrophonesBox);
			final int attendantMicrophonesF = getFrequencyTag(attendantMicrophonesFrequencyButton);
			final int attendantStage = AppHelper.checkBoxToInt(attendantStageBox);
			final int attendantStageF = getFrequencyTag(attendantStageFrequencyButton);
			// The favorite flag comes from the host activity, not from a view in this form.
			final int favorite = AppHelper.booleanToInt(activity.favorite);
			final String mobilePhone = mobileText.getText().toString();
			final String email = emailText.getText().toString();
			final String notes = notesText.getText().toString();

			ContentValues values = helper.buildStudentValues(firstName, lastName, contactUri, thumbnailUri, isMale, disabled, bibleReading, assistant,
					initialCall, returnVisits, bibleStudy, explaining, talk, frequency, prayers, chairmanLamm,
					treasures, gems, discussion, counselor, living, congregationBs, readerBs, chairman,
					readerW, prayersF, chairmanLammF, treasuresF, gemsF, discussionF, counselorF, livingF,
					congregationBsF, readerBsF, chairmanF, readerWF, status, birthDate, baptismDate, pioneer, idGroup,
					fieldServiceMeeting, fieldServiceMeetingF, publicWitnessing, publicWitnessingF, publicMetropolitan, transport, attendantReception, attendantReceptionF, attendantHall, attendantHallF,
					attendantSoundVideo, attendantSoundVideoF, attendantVideoconference, attendantVideoconferenceF, attendantMicrophones, attendantMicrophonesF, attendantStage, attendantStageF, favorite,
					mobilePhone, email, notes);

			// For a new record the inserted id is stored in itemId, so returnResult can send it
			// back and the next save updates this row instead of inserting again.
			if (hasNoItem()) {
				itemId = helper.insertStudentRecord(values);
				result = itemId != -1;
			} else {
				result = helper.updateStudentSchedules(itemId, values);
			}
		} catch (Exception e) {
			// Errors are reported rather than thrown, and the helper is always closed in the
			// finally block.
			ErrorReporter.reportError(e, context);
		} finally {
			helper.close();
		}
		return result;
	}

	/**
	 * Validation must run first, because it also unchecks assignment boxes that the current gender
	 * and status hide, so those flags are not saved.
	 */
	public boolean saveIfValid() {
		if (this.validateInput()) {
			return saveStudent();
		} else {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		// Loader 0 was started on the activity's manager, so it must be removed explicitly before
		// the fragment goes away.
		activity.getSupportLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	/**
	 * Loads the service-group list on the loader's background thread. The args passed in are not
	 * used.
	 */
	public static final class StudentCursorLoader extends CursorLoader {
		private final Context context;

		public StudentCursorLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			MeetingScheduleQueries helper = new MeetingScheduleQueries(context, true);
			try {
				helper.useFixedRequestCode();
				cursor = helper.queryServiceGroupList();
				if (cursor != null) {
					// Calling getCount makes the cursor run its query on this background thread
					// instead of later, when the list is first read.
					cursor.getCount();
				}
			} finally {
				helper.close();
			}
			return cursor;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new StudentCursorLoader(context, args);
	}

	@SuppressLint("Range")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Hands the cursor to the adapter, then selects the row whose _id equals groupId. For
		// example, with groupId 7 and rows having ids 3 and 7, position 1 is selected.
		if (loader.getId() == 0) {
			groupAdapter.swapCursor(cursor);
			if (groupId != 0 && cursor != null && cursor.moveToFirst()) {
				do {
					long current = cursor.getLong(cursor.getColumnIndex("_id"));
					if (groupId == current) {
						groupSpinner.setSelection(cursor.getPosition());
						return;
					}
				} while (cursor.moveToNext());
				// group not in the list: the current selection is kept
				return;
			}
			// Reached when groupId is 0, the cursor is null, or the cursor is empty. The spinner
			// then has no selection.
			groupSpinner.setSelection(-1);
		}
	}

	/**
	 * Checks the form and, when valid, unchecks boxes that the gender and status do not allow. The
	 * result is false when the first name is empty, or when the switch is off at status position 3
	 * or above.
	 */
	public boolean validateInput() {
		boolean result = true;
		int position = getSelectedStatusPosition();

		// The check is called before reading result, so its error is shown on the field even when
		// another check fails.
		result = AppHelper.validateNotEmpty(firstNameText, context, true) && result;

		// Switch off at position 3 sets the same message on the switch and on the selected status
		// view. Any other combination clears both errors.
		if (!genderSwitch.isChecked() && position >= 3) {
			genderSwitch.setError(context.getString(2131755071));
			TextView statusTextView = (TextView)statusSpinner.getSelectedView();
			if (statusTextView != null)
				statusTextView.setError(context.getString(2131755071));
			result = false;
		} else {
			genderSwitch.setError(null);
			TextView statusTextView = (TextView)statusSpinner.getSelectedView();
			if (statusTextView != null)
				statusTextView.setError(null);
		}

		// Runs only on valid input. With the switch on at position 2, prayers is kept and the
		// other male assignments are cleared. At position 1 all of them are cleared.
		if (result) {
			if (genderSwitch.isChecked()) {
				if (position < 2) {
					prayersBox.setChecked(false);
				}
				if (position < 3) {
					chairmanLammBox.setChecked(false);
				}
				if (position < 3) {
					treasuresBox.setChecked(false);
				}
				if (position < 3) {
					gemsBox.setChecked(false);
				}
				if (position < 3) {
					discussionBox.setChecked(false);
				}
				if (position < 3) {
					counselorBox.setChecked(false);
				}
				if (position < 3) {
					livingBox.setChecked(false);
				}
				if (position < 3) {
					congregationBsBox.setChecked(false);
				}
				if (position < 3) {
					chairmanPmBox.setChecked(false);
				}
			} else {
				prayersBox.setChecked(false);
				chairmanLammBox.setChecked(false);
				treasuresBox.setChecked(false);
				gemsBox.setChecked(false);
				discussionBox.setChecked(false);
				counselorBox.setChecked(false);
				livingBox.setChecked(false);
				congregationBsBox.setChecked(false);
				chairmanPmBox.setChecked(false);
			}
			// The two reader boxes need position 2 or above, for either gender.
			if (position < 2) {
				readerBsBox.setChecked(false);
				readerWBox.setChecked(false);
			}
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the status, contact, dates, group id and every frequency tag. restoreState reads
		// the same keys back after a recreation.
		super.onSaveInstanceState(outState);
		outState.putInt("Status", getSelectedStatusPosition());
		contactButton.saveState(outState);
		birthDate.saveState(outState, "Birth");
		baptismDate.saveState(outState, "Bapt");

		putFrequency(prayersFrequencyButton, "PrayersFrequency", outState);
		putFrequency(chairmanLammFrequencyButton, "ChairmanLAMMFrequency", outState);
		putFrequency(treasuresFrequencyButton, "TreasuresFrequency", outState);
		putFrequency(gemsFrequencyButton, "GemsFrequency", outState);
		putFrequency(discussionFrequencyButton, "DiscussionFrequency", outState);
		putFrequency(counselorFrequencyButton, "CounselorFrequency", outState);
		putFrequency(livingFrequencyButton, "LivingFrequency", outState);
		putFrequency(congregationBsFrequencyButton, "CongregationBSFrequency", outState);
		putFrequency(readerBsFrequencyButton, "ReaderBSFrequency", outState);
		putFrequency(chairmanFrequencyButton, "ChairmanFrequency", outState);
		putFrequency(readerWFrequencyButton, "ReaderWFrequency", outState);
		// Saves the spinner's current selected id, which restoreState puts into groupId for
		// onLoadFinished to select again.
		outState.putLong("idGroup", AppHelper.getSelectedItemId(groupSpinner));
		putFrequency(publicWitnessingFrequencyButton, "PublicWitnessingFrequency", outState);
		putFrequency(fieldServiceMeetingFrequencyButton, "FieldServiceMeetingFrequency", outState);
		putFrequency(attendantReceptionFrequencyButton, "AttendantReceptionFrequency", outState);
		putFrequency(attendantHallFrequencyButton, "AttendantHallFrequency", outState);
		putFrequency(attendantSoundVideoFrequencyButton, "AttendantSoundVideoFrequency", outState);
		putFrequency(attendantVideoconferenceFrequencyButton, "AttendantVideoconferenceFrequency", outState);
		putFrequency(attendantMicrophonesFrequencyButton, "AttendantMicrophonesFrequency", outState);
		putFrequency(attendantStageFrequencyButton, "AttendantStageFrequency", outState);
	}

	/**
	 * Sends back the record id (set by an insert in saveStudent), the joined full name and the
	 * favorite flag, then closes the host activity.
	 */
	public void returnResult() {
		Intent resultIntent = activity.createResultIntent();
		resultIntent.putExtra("_id", itemId);
		resultIntent.putExtra("FullName", getFullName());
		resultIntent.putExtra("Favorite", AppHelper.booleanToInt(activity.favorite));
		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is discarding.
		groupAdapter.swapCursor(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that no reference to the old activity is kept after detaching.
		activity = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws a ClassCastException for any other host activity type.
		this.activity = (StudentDetailSaveActivity)activity;
	}
}
