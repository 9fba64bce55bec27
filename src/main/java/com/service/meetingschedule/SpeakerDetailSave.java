package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppHelper;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextAutoComplete;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Editor of a speaker (a students row with a congregation): names, congregation, status,
 * approved, disabled, rating, phone, e-mail, notes, contact and the talks given. Returns RESULT_OK
 * with the row's "_id".
 */
public class SpeakerDetailSave extends AppCompatActivity
{
	private Bundle extras;
	private long speakerId = -1;
	private boolean isNew;
	private EditText firstNameText, lastNameText, talksText, mobileText, emailText, notesText;
	private EditTextAutoComplete congregationField;
	private Spinner statusSpinner;
	private CheckBox approvedBox, disabledBox;
	private RatingBar ratingBar;
	private ButtonContact contactButton;

	/** One star per rating point, e.g. 3 gives "★★★". */
	public static String formatRating(int rating)
	{
		StringBuilder stars = new StringBuilder();
		for (int i = 0; i < rating; i++)
			stars.append('★');
		return stars.toString();
	}

	public static String getRatingText(Context context, int rating)
	{
		return context.getString(R.string.speaker_rating) + ": " + formatRating(rating);
	}

	private boolean saveSpeaker()
	{
		if (StringUtils.isEmpty(firstNameText.getText().toString()))
		{
			firstNameText.setError(getString(R.string.invalid_value));
			firstNameText.requestFocus();
			return false;
		}
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			queries.useFixedRequestCode();
			String congregation = congregationField.getText().toString();
			long congregationId = StringUtils.isEmpty(congregation) ? 0 : queries.getCongregationId(congregation);
			ContentValues values = queries.buildSpeakerValues(firstNameText.getText().toString(), lastNameText.getText().toString(),
					congregationId, statusSpinner.getSelectedItemPosition(), AppHelper.checkBoxToInt(approvedBox),
					AppHelper.checkBoxToInt(disabledBox), (int) ratingBar.getRating(), mobileText.getText().toString(),
					emailText.getText().toString(), notesText.getText().toString(), contactButton.getContactUri(),
					contactButton.getThumbnailUri(), talksText.getText().toString(), extras.getInt("Visiting"), extras.getInt("Symposium"));
			if (isNew)
			{
				speakerId = queries.insertStudentRecord(values);
				if (speakerId != -1) return true;
			}
			else if (queries.updateStudentSchedule(speakerId, values))
				return true;
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, this);
		}
		finally
		{
			queries.close();
		}
		ErrorReporter.showSaveFailed(this);
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();

		super.onCreate(savedInstanceState);
		AppHelper.setTitleWithLocale(this, R.string.title_speakers);
		setContentView(R.layout.speaker_activity_save);

		contactButton = (ButtonContact) findViewById(R.id.BtnContact);
		contactButton.setActivityAndMergeListener(this, null);
		firstNameText = (EditText) findViewById(R.id.txtFirstName);
		lastNameText = (EditText) findViewById(R.id.txtLastName);
		congregationField = (EditTextAutoComplete) findViewById(R.id.txtCongregation);
		statusSpinner = (Spinner) findViewById(R.id.spinnerStatus);
		statusSpinner.setAdapter(AppHelper.createStringAdapter(this, R.array.status));
		approvedBox = (CheckBox) findViewById(R.id.chkApproved);
		disabledBox = (CheckBox) findViewById(R.id.chkDisabled);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		talksText = (EditText) findViewById(R.id.txtListTalks);
		mobileText = (EditText) findViewById(R.id.txtPhoneMobile);
		emailText = (EditText) findViewById(R.id.txtEmail);
		notesText = (EditText) findViewById(R.id.TxtNotes);

		if (extras.containsKey("_id"))
			speakerId = extras.getLong("_id");
		isNew = (speakerId == -1);

		if (savedInstanceState == null)
		{
			// A missing Approved key counts as approved, as in SpeakerDetailFragment.
			approvedBox.setChecked(AppHelper.isOne(extras.getInt("Approved", 1)));
			Bundle congregation = extras.containsKey("idCongregation") ? MeetingNavigator.loadCongregationBundle(extras.getLong("idCongregation"), this) : null;
			if (congregation != null)
				congregationField.setText(congregation.getString("Name"));
			if (!isNew)
			{
				firstNameText.setText(extras.getString("FirstName"));
				lastNameText.setText(extras.getString("LastName"));
				if (extras.containsKey("Congregation"))
					congregationField.setText(extras.getString("Congregation"));
				statusSpinner.setSelection(extras.getInt("Status", 0));
				disabledBox.setChecked(AppHelper.isOne(extras.getInt("Disabled")));
				ratingBar.setRating(extras.getInt("Rating", 0));
				talksText.setText(extras.getString("ListTalks"));
				mobileText.setText(extras.getString("PhoneMobile"));
				emailText.setText(extras.getString("Email"));
				notesText.setText(extras.getString("Notes"));
				contactButton.setContactFromStrings(extras.getString("IdContact"), extras.getString("thumbnailUri"));
				AppHelper.setKeyboardPanHidden(this);
			}
		}
		// A new speaker cannot be marked as disabled.
		disabledBox.setEnabled(!isNew);

		getSupportActionBar().setTitle(isNew ? getString(2131755285) : getString(R.string.menu_edit, getString(R.string.speaker)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.com_save_cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.com_menu_save:
				if (saveSpeaker())
				{
					Intent intent = new Intent();
					intent.putExtra("_id", speakerId);
					setResult(RESULT_OK, intent);
					finish();
				}
				return true;
			case R.id.com_menu_cancel:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 78 is the contact picker of ButtonContact.
		if (requestCode == 78)
			contactButton.onActivityResult(resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 78 && AppHelper.checkPermissionResult(this, requestCode, grantResults))
			contactButton.applyPickedContact();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		contactButton.restoreState(savedInstanceState);
		congregationField.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		contactButton.saveState(outState);
		congregationField.saveState(outState);
	}
}
