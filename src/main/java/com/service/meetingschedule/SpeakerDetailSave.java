/*
 * Edits one speaker row. onCreate binds the widgets and, on a first start, fills them from the
 * intent extras; saveSpeaker turns the fields into row values and inserts a row when no "_id"
 * extra arrived, or updates that row otherwise. A successful save from the menu returns the row's
 * id to the caller, and cancel returns RESULT_CANCELED. The contact button and the congregation
 * field carry their own state across recreation through the instance-state callbacks.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import app.resources.ActivityLayoutRes;

import com.service.common.AppHelper;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextAutoComplete;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Editor of a speaker (a students row with a congregation): names, congregation, status, pioneer,
 * approved, disabled, rating, phone, e-mail, notes, contact and the talks given. Returns RESULT_OK
 * with the row's "_id".
 */
public class SpeakerDetailSave extends AppCompatActivity
{
	/**
	 * Never null after onCreate: an intent without extras gets an empty Bundle, so saveSpeaker
	 * reads 0 for "Visiting" and "Symposium" in that case.
	 */
	private Bundle extras;
	/**
	 * -1 means no row yet; onCreate takes it from the "_id" extra, and a successful insert
	 * replaces it with the new row's id.
	 */
	private long speakerId = -1;
	/**
	 * Decided once in onCreate, so a speaker inserted by a failed-then-retried save is not
	 * switched to update mode within this screen.
	 */
	private boolean isNew;
	private EditText firstNameText, lastNameText, talksText, mobileText, emailText, notesText;
	private EditTextAutoComplete congregationField;
	private Spinner statusSpinner;
	private CheckBox approvedBox, disabledBox, pioneerBox;
	private RatingBar ratingBar;
	private ButtonContact contactButton;

	/** One star per rating point, e.g. 3 gives "★★★". */
	public static String formatRating(int rating)
	{
		// A rating of 0 or below appends nothing and gives an empty string.
		StringBuilder stars = new StringBuilder();
		for (int i = 0; i < rating; i++)
			stars.append('★');
		return stars.toString();
	}

	public static String getRatingText(Context context, int rating)
	{
		// For rating 2 this yields the localized label, then ": ★★".
		return context.getString(R.string.speaker_rating) + ": " + formatRating(rating);
	}

	private boolean saveSpeaker()
	{
		// The first name is the only field checked; when it is empty nothing is written and no
		// save-failed message is shown.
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
			// An empty congregation is stored as id 0; any other text is resolved to an id by
			// name.
			long congregationId = StringUtils.isEmpty(congregation) ? 0 : queries.getCongregationId(congregation);
			// The status is the spinner position, which equals the Status value because the list
			// is a prefix of R.array.status; the rating is truncated, so 3.5 stars store 3.
			ContentValues values = queries.buildSpeakerValues(firstNameText.getText().toString(), lastNameText.getText().toString(),
					congregationId, statusSpinner.getSelectedItemPosition(), AppHelper.checkBoxToInt(pioneerBox),
					AppHelper.checkBoxToInt(approvedBox), AppHelper.checkBoxToInt(disabledBox), (int) ratingBar.getRating(), mobileText.getText().toString(),
					emailText.getText().toString(), notesText.getText().toString(), contactButton.getContactUri(),
					contactButton.getThumbnailUri(), talksText.getText().toString(), extras.getInt("Visiting"), extras.getInt("Symposium"));
			if (isNew)
			{
				// The insert reports failure as -1, which falls through to the save-failed message
				// below.
				speakerId = queries.insertStudentRecord(values);
				if (speakerId != -1) return true;
			}
			else if (queries.updateStudentSchedule(speakerId, values))
				return true;
		}
		catch (Exception e)
		{
			// The error is reported and control still reaches the save-failed message, while
			// finally closes the queries either way.
			ErrorReporter.reportError(e, this);
		}
		finally
		{
			queries.close();
		}
		// Reached only when the insert returned -1, the update returned false, or an exception was
		// caught.
		ErrorReporter.showSaveFailed(this);
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Extras are read before super.onCreate so that every later step can rely on a non-null
		// bundle.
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
		// R.array.status without its last row (5, Pioneer): a speaker's Pioneer is the flag of
		// pioneerBox, which the speakers list and sheet read; the rows keep their positions as Status.
		String[] statuses = getResources().getStringArray(R.array.status);
		// With six statuses, the spinner offers positions 0 to 4 only.
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, ActivityLayoutRes.listItemLayout, Arrays.copyOf(statuses, statuses.length - 1));
		statusAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		statusSpinner.setAdapter(statusAdapter);
		pioneerBox = (CheckBox) findViewById(R.id.chkPioneer);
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

		// On recreation the fields are not refilled, so the view state the system restores is
		// kept.
		if (savedInstanceState == null)
		{
			// A missing Approved key counts as approved, as in SpeakerDetailFragment.
			approvedBox.setChecked(AppHelper.isOne(extras.getInt("Approved", 1)));
			// The congregation given by id applies to new and existing speakers; for an existing
			// one a "Congregation" extra then replaces that text.
			Bundle congregation = extras.containsKey("idCongregation") ? MeetingNavigator.loadCongregationBundle(extras.getLong("idCongregation"), this) : null;
			if (congregation != null)
				congregationField.setText(congregation.getString("Name"));
			if (!isNew)
			{
				firstNameText.setText(extras.getString("FirstName"));
				lastNameText.setText(extras.getString("LastName"));
				if (extras.containsKey("Congregation"))
					congregationField.setText(extras.getString("Congregation"));
				// A person's Status 5 (Pioneer) shows as the Pioneer flag.
				int status = extras.getInt("Status", 0);
				// The last status is outside the spinner's range, so it selects position 0; with
				// six statuses, Status 5 selects 0 and ticks the Pioneer box on the next line.
				statusSpinner.setSelection(status < statuses.length - 1 ? status : 0);
				pioneerBox.setChecked(AppHelper.isOne(extras.getInt("Pioneer")) || status == statuses.length - 1);
				disabledBox.setChecked(AppHelper.isOne(extras.getInt("Disabled")));
				// A missing Rating shows zero stars.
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
		// Items the superclass consumes are not handled again here.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.com_menu_save:
				if (saveSpeaker())
				{
					Intent intent = new Intent();
					// For a new speaker this is the id returned by the insert; otherwise it is the
					// id that was edited.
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
		// The picked contact is applied only when the permission result for the contact picker is
		// accepted.
		if (requestCode == 78 && AppHelper.checkPermissionResult(this, requestCode, grantResults))
			contactButton.applyPickedContact();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after super so that these widgets restore on top of the default view state.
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
