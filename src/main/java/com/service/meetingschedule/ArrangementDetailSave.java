/*
 * Activity that creates or edits a recurring arrangement. Its intent extras fill the fields, it
 * saves the main row first and then the group and conductor links under that row's id, and it
 * returns the id to the caller. Pickers for a location (request 1) and for conductors (request 2)
 * report back through onActivityResult, while service groups are chosen in a multi-choice dialog.
 * The statics convert spinner positions to stored values and pick the default publisher count,
 * which is kept in shared preferences.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppHelper;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextHour;

import java.util.Arrays;
import java.util.List;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Editor of a recurring field-service arrangement: location, weekday, hours, service groups,
 * conductors and publisher count. ServiceAssignmentDetailSave is its dated instance and shares
 * the statics below.
 */
public class ArrangementDetailSave extends AppCompatActivity
{
	/**
	 * This preference holds the publisher count last chosen when a new arrangement was saved.
	 */
	private static final String KEY_PUBLISHERS = "prefArrangementPublishers";

	public interface SelectionCallback
	{
		void onSelected(MeetingNavigator.ListSelection listSelection);
	}

	private Bundle extras;
	private EditTextAutoComplete locationInput;
	private Spinner daySpinner, publishersSpinner;
	private EditTextHour hourStartInput, hourEndInput;
	private Button groupsButton, conductorsButton;
	private EditText notesInput;
	private boolean isNew;
	private long arrangementId = -1, locationId = 0;
	/**
	 * Each selection keeps a comma-separated id list for saving and a "; "-joined name list for
	 * its button.
	 */
	private MeetingNavigator.ListSelection groups = new MeetingNavigator.ListSelection(), conductors = new MeetingNavigator.ListSelection();

	/** The publisher count a spinner of array_publishersPW shows: its position plus one. */
	public static int getSpinnerPosition(Spinner spinner)
	{
		// For example, position 0 gives 1 publisher and position 3 gives 4.
		// getPublishersCount(...) - 1 goes the other way when the spinner is filled.
		return spinner.getSelectedItemPosition() + 1;
	}

	/** Day 0 is the spinner's last position, 7; days 1 to 6 keep their number. */
	public static int getDayOfWeekPosition(int dayOfWeek)
	{
		// saveArrangement maps position 7 back to day 0, so the value stored in a row stays 0 for
		// that day.
		return dayOfWeek == 0 ? 7 : dayOfWeek;
	}

	public static void savePublishersPreference(Activity activity, Spinner spinner)
	{
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(KEY_PUBLISHERS, getSpinnerPosition(spinner)).apply();
	}

	/** A new entry starts with the last count chosen for a new one; an existing one keeps its own. */
	public static int getPublishersCount(Activity activity, boolean isNew, Bundle extras)
	{
		if (isNew || extras == null)
			return PreferenceManager.getDefaultSharedPreferences(activity).getInt(KEY_PUBLISHERS, 2);
		return extras.getInt("publishers", 1);
	}

	/** Offers the service groups with those in idsPrev ("3,7") checked; OK hands the new choice on. */
	public static void showMultiChoiceDialog(Activity activity, String idsPrev, final SelectionCallback callback)
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
		Cursor cursor = null;
		final long[] ids;
		final String[] names;
		final boolean[] checked;
		try
		{
			queries.useFixedRequestCode();
			// Every group row is copied into arrays and the cursor is closed before the dialog
			// opens, so the listeners never touch the database.
			cursor = queries.queryServiceGroups();
			int count = cursor == null ? 0 : cursor.getCount();
			ids = new long[count];
			names = new String[count];
			checked = new boolean[count];
			// The earlier ids are matched as strings. For example, "3,7" against groups 3, 5 and 7
			// checks the first and third. An empty or null idsPrev checks none.
			List<String> prev = Arrays.asList(StringUtils.isEmpty(idsPrev) ? new String[0] : idsPrev.split(","));
			for (int i = 0; i < count && cursor.moveToPosition(i); i++)
			{
				ids[i] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				names[i] = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				checked[i] = prev.contains(String.valueOf(ids[i]));
			}
		}
		finally
		{
			if (cursor != null) cursor.close();
			queries.closeHelper();
		}
		new AlertDialog.Builder(activity)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// Ticks only change the local array, and nothing is reported until OK.
						// Cancel drops the changes.
						checked[which] = isChecked;
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						StringBuilder idList = new StringBuilder(), nameList = new StringBuilder();
						for (int i = 0; i < ids.length; i++)
						{
							if (!checked[i]) continue;
							// The separator is added before every item but the first. Checking
							// groups 3 and 7 named A and B gives ids "3,7" and names "A; B", and
							// checking none gives empty strings.
							idList.append(idList.length() == 0 ? "" : ",").append(ids[i]);
							nameList.append(nameList.length() == 0 ? "" : "; ").append(names[i]);
						}
						MeetingNavigator.ListSelection selection = new MeetingNavigator.ListSelection();
						selection.ids = idList.toString();
						selection.names = nameList.toString();
						callback.onSelected(selection);
					}
				})
				.show();
	}

	private void updateButtons()
	{
		// An empty selection shows the button's label in place of names.
		groupsButton.setText(StringUtils.isEmpty(groups.names) ? getString(R.string.groups) : groups.names);
		conductorsButton.setText(StringUtils.isEmpty(conductors.names) ? getString(R.string.conductors) : conductors.names);
	}

	private boolean validateInput()
	{
		// Every check runs even after a failure, and each receives whether all earlier ones
		// passed.
		boolean valid = locationInput.validateRowId(true, locationId);
		if (!hourStartInput.validate(valid, true))
			valid = false;
		if (!hourEndInput.validate(valid, false))
			valid = false;
		return valid;
	}

	private boolean saveArrangement()
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			if (!validateInput())
				return false;
			queries.useFixedRequestCode();
			int day = daySpinner.getSelectedItemPosition();
			// Position 7 is stored as day 0, and the publisher count is the spinner position plus
			// one.
			ContentValues values = queries.buildArrangementValues(locationId, day == 7 ? 0 : day,
					hourStartInput.getText().toString(), hourEndInput.getText().toString(),
					getSpinnerPosition(publishersSpinner), notesInput.getText().toString());
			boolean saved;
			if (isNew)
			{
				// The chosen count is remembered only when creating, and before the insert, so it
				// is kept even if the insert fails.
				savePublishersPreference(this, publishersSpinner);
				arrangementId = queries.insertArrangement(values);
				saved = arrangementId != -1;
			}
			else
				saved = queries.updateArrangement(arrangementId, values);
			if (saved)
			{
				// The links are saved only after the main row exists, because a new row's id is
				// only known after the insert.
				queries.saveArrangementGroups(arrangementId, groups.ids);
				queries.saveArrangementConductors(arrangementId, conductors.ids);
				return true;
			}
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, this);
		}
		finally
		{
			queries.closeHelper();
		}
		// Errors and a failed insert or update both end here. A failed validation returned
		// earlier, leaving the fields to show their own errors.
		ErrorReporter.showSaveFailed(this);
		return false;
	}

	private boolean deleteArrangement()
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			queries.useFixedRequestCode();
			return queries.deleteArrangement(arrangementId);
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, this);
			return false;
		}
		finally
		{
			queries.closeHelper();
		}
	}

	private void restoreFields(Bundle bundle)
	{
		locationId = bundle.getLong("idLocation");
		locationInput.setText(bundle.getString("LocationName"));
		// A stored day of 0 selects position 7, and other days select their own position.
		AppHelper.setSpinnerSelection(daySpinner, getDayOfWeekPosition(bundle.getInt("DayOfWeek")));
		hourStartInput.setText(bundle.getString("HourStart"));
		hourEndInput.setText(bundle.getString("HourEnd"));
		// Each selection is rebuilt from the bundle with its key prefix, replacing the objects
		// that the button callbacks change.
		groups = new MeetingNavigator.ListSelection(bundle, "GroupList");
		conductors = new MeetingNavigator.ListSelection(bundle, "ConductorList");
		updateButtons();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();

		super.onCreate(savedInstanceState);
		AppHelper.setTitleWithLocale(this, R.string.Arrangement_title);
		setContentView(R.layout.arrangement_activity_save);

		locationInput = (EditTextAutoComplete) findViewById(R.id.txtLocation);
		daySpinner = (Spinner) findViewById(R.id.spinnerDay);
		daySpinner.setAdapter(AppHelper.createStringAdapter(this, R.array.array_DaysOfWeek));
		hourStartInput = (EditTextHour) findViewById(R.id.txtHourStart);
		hourEndInput = (EditTextHour) findViewById(R.id.txtHourEnd);
		publishersSpinner = (Spinner) findViewById(R.id.spinnerPublishers);
		publishersSpinner.setAdapter(AppHelper.createStringAdapter(this, R.array.array_publishersPW));
		groupsButton = (Button) findViewById(R.id.btnGroups);
		conductorsButton = (Button) findViewById(R.id.btnConductors);
		notesInput = (EditText) findViewById(R.id.TxtNotes);

		locationInput.setOnClickSearchListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ArrangementDetailSave.this, LocationListActivity.class);
				intent.putExtra("ForSelection", true);
				// Request code 1 comes back to onActivityResult as a location id and name.
				startActivityForResult(intent, 1);
			}
		});
		groupsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMultiChoiceDialog(ArrangementDetailSave.this, groups.ids, new SelectionCallback()
				{
					@Override
					public void onSelected(MeetingNavigator.ListSelection listSelection)
					{
						// The existing selection object gets the new ids and names, so the list
						// shown and the list saved stay the same.
						groups.ids = listSelection.ids;
						groups.names = listSelection.names;
						updateButtons();
					}
				});
			}
		});
		conductorsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ArrangementDetailSave.this, StudentListActivity.class);
				intent.putExtra("SelectToPublisher", true);
				intent.putExtra("ForMultiSelection", true);
				intent.putExtra("ForSelection", true);
				// Request code 2 comes back with "ListIds", and the names are looked up in
				// onActivityResult.
				intent.putExtra("IdItem", -2000);
				startActivityForResult(intent, 2);
			}
		});

		if (extras.containsKey("_id"))
			arrangementId = extras.getLong("_id");
		isNew = (arrangementId == -1);

		// The publisher count is set only on first creation. After recreation the spinner keeps
		// the state it restored.
		if (savedInstanceState == null)
		{
			AppHelper.setSpinnerSelection(publishersSpinner, getPublishersCount(this, isNew, extras) - 1);
			if (!isNew)
			{
				restoreFields(extras);
				notesInput.setText(extras.getString("Notes"));
				AppHelper.setKeyboardPanHidden(this);
			}
			else
				updateButtons();
		}

		getSupportActionBar().setTitle(isNew ? getString(R.string.Schedule_ServiceAssignmentNew)
				: getString(R.string.Arrangement_EditTitle, getString(R.string.arrangement_noun)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		MenuItem deleteMenu = menu.findItem(R.id.com_menu_delete);
		if (isNew)
			deleteMenu.setVisible(false);
		else
			deleteMenu.setTitle(getString(2131755256, getString(R.string.arrangement_noun)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.com_menu_delete:
				AppHelper.showRequiredDialog(this, locationInput.getText().toString(), (dialog, which) -> {
					if (deleteArrangement())
					{
						setResult(RESULT_OK, new Intent());
						finish();
					}
				});
				return true;
			case R.id.com_menu_save:
				if (saveArrangement())
				{
					Intent intent = new Intent();
					intent.putExtra("_id", arrangementId);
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
		// Cancelled pickers and results without extras leave the fields unchanged.
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null)
			return;
		Bundle result = data.getExtras();
		// 1 is the location picker, 2 the conductors picker.
		if (requestCode == 1)
		{
			locationId = result.getLong("_id");
			locationInput.setText(result.getString("Name"));
		}
		else if (requestCode == 2)
		{
			MeetingScheduleQueries queries = new MeetingScheduleQueries(this, true);
			try
			{
				queries.useFixedRequestCode();
				conductors.ids = result.getString("ListIds");
				// The picker returns only ids, so the names for the button are read from the
				// database.
				conductors.names = queries.getStudentNames(conductors.ids);
			}
			finally
			{
				queries.closeHelper();
			}
			updateButtons();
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
		outState.putLong("idLocation", locationId);
		outState.putString("LocationName", locationInput.getText().toString());
		// Position 7 is stored as day 0, which restoreFields maps back to 7.
		outState.putInt("DayOfWeek", daySpinner.getSelectedItemPosition() % 7);
		outState.putString("HourStart", hourStartInput.getText().toString());
		outState.putString("HourEnd", hourEndInput.getText().toString());
		// These keys are the "GroupList" and "ConductorList" prefixes with "Ids" and "Names"
		// appended, which restoreFields reads as prefixes.
		outState.putString("GroupListIds", groups.ids);
		outState.putString("GroupListNames", groups.names);
		outState.putString("ConductorListIds", conductors.ids);
		outState.putString("ConductorListNames", conductors.names);
	}
}
