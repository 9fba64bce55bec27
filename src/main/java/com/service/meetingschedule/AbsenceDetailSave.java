/*
 * Activity that adds or edits one absence record for a publisher, with a person, a start date, an
 * end date and notes. The intent extras choose the mode, and for an edit they also fill the
 * fields. A publisher picker started with request code 1 can set the person, and the
 * instance-state hooks keep the person and dates across recreation. Save and delete each open
 * their own MeetingScheduleQueries and close it in a finally block. A successful save returns the
 * row id to the caller.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppHelper;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import util.ErrorReporter;

/**
 * Screen for adding or editing one absence of a publisher: person, from, to and reason. An
 * absenceId of -1 means a new entry.
 */
public class AbsenceDetailSave extends AppCompatActivity
{
	private Bundle extras;
	private EditTextAutoComplete personField;
	private EditTextDate dateIniBox;
	private EditTextDate dateEndBox;
	private EditText notesField;
	private boolean isNew = false;
	private long absenceId = -1;
	private long publisherId = 0;

	/**
	 * Returns true only if the query layer reports the row removed. Any exception is reported and
	 * counts as failure.
	 */
	private boolean deleteAbsence()
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			queries.useFixedRequestCode();
			return queries.deleteAbsence(absenceId);
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, this);
			return false;
		}
		finally
		{
			queries.close();
		}
	}

	/**
	 * A failed validation returns false with no save-failed message, because the fields show their
	 * own errors. A failed insert (id -1), an update returning false, or an exception falls
	 * through to the shared save-failed message.
	 */
	private boolean saveAbsence()
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			if (validateInput())
			{
				queries.useFixedRequestCode();
				ContentValues values = queries.buildAbsenceValues(publisherId, dateIniBox.getValidDate(),
						dateEndBox.getValidDate(), notesField.getText().toString());
				if (isNew)
				{
					absenceId = queries.insertAbsence(values);
					if (absenceId != -1) return true;
				}
				else if (queries.updateAbsence(absenceId, values))
					return true;
			}
			else
				return false;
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

	/**
	 * Each later check gets whether all earlier ones passed, and every check still runs, so each
	 * field marks its own error.
	 */
	private boolean validateInput()
	{
		// Without a picked publisher, the id is looked up from the typed name, so a name typed in
		// by hand can still save.
		if (publisherId == 0)
			publisherId = MeetingNavigator.countByNameLookup(this, personField.getText());
		boolean isValid = personField.validateRowId(true, publisherId);
		if (!dateIniBox.validate(isValid, true))
			isValid = false;
		if (!dateEndBox.validate(isValid, false))
			isValid = false;
		return isValid;
	}

	/**
	 * Serves both the editor's intent extras and a saved instance state, which use the same keys.
	 */
	private void restoreFields(Bundle bundle)
	{
		publisherId = bundle.getLong("idPublisher");
		personField.setText(bundle.getString("FullName"));
		dateIniBox.restoreState(bundle, "Ini");
		dateEndBox.restoreState(bundle, "End");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The extras are read before super.onCreate, and a missing bundle is replaced by an empty
		// one, so later lookups never see null.
		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();

		super.onCreate(savedInstanceState);
		AppHelper.setTitleWithLocale(this, R.string.absences);
		setContentView(R.layout.absence_activity_save);

		personField = (EditTextAutoComplete)findViewById(R.id.txtStudent);
		dateIniBox = (EditTextDate)findViewById(R.id.txtDateIni);
		dateEndBox = (EditTextDate)findViewById(R.id.txtDateEnd);
		notesField = (EditText)findViewById(R.id.TxtNotes);
		personField.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MeetingNavigator.startStudentSelectToPublisher(AbsenceDetailSave.this, new Bundle(), 1);
			}
		});

		if (extras.containsKey("_id"))
			absenceId = extras.getLong("_id");
		// Without an "_id" extra, absenceId keeps its -1 default and the screen works as an
		// insert.
		isNew = (absenceId == -1);

		// On recreation the fields are not taken from the extras, so that onRestoreInstanceState
		// can restore what the user had changed.
		if (savedInstanceState == null && !isNew)
		{
			restoreFields(extras);
			notesField.setText(extras.getString("Notes"));
			AppHelper.setKeyboardPanHidden(this);
		}

		if (isNew)
			getSupportActionBar().setTitle(2131755285);
		else
			getSupportActionBar().setTitle(getResources().getString(2131755258, ""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		MenuItem deleteMenu = menu.findItem(R.id.com_menu_delete);
		// A new entry has no row to delete, so the delete item is hidden.
		if (isNew)
			deleteMenu.setVisible(false);
		else
			deleteMenu.setTitle(getString(2131755256, getString(R.string.absences)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass gets the item first, and an item it handles stops here.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.com_menu_delete:
				// The delete runs only after the confirmation dialog, which shows the person's
				// name. The screen closes only if the delete succeeds.
				AppHelper.showRequiredDialog(this, personField.getText().toString(), (dialog, which) -> {
					if (deleteAbsence())
					{
						setResult(RESULT_OK, new Intent());
						finish();
					}
				});
				return true;
			case R.id.com_menu_save:
				if (saveAbsence())
				{
					Intent intent = new Intent();
					// The caller gets the saved row id, which is the new id after an insert.
					intent.putExtra("_id", absenceId);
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
		// Request code 1 is the publisher picker.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getExtras() != null)
		{
			publisherId = data.getExtras().getLong("_id");
			personField.setText(data.getExtras().getString("FullName"));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) restoreFields(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("idPublisher", publisherId);
		outState.putString("FullName", personField.getText().toString());
		dateIniBox.saveState(outState, "Ini");
		dateEndBox.saveState(outState, "End");
	}
}
