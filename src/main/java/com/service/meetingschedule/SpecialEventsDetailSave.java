/*
 * Creates or edits one special-week record. onCreate reads the launch extras to choose between a
 * new event (no "_id") and an existing one, then fills the spinner, date box and notes. The
 * options menu drives save, delete, cancel and share. Saving validates the fields, checks that the
 * date is unique in "specialweeks", and then inserts or updates through a MeetingScheduleQueries
 * instance that is closed on every path. On success the activity finishes with RESULT_OK so the
 * caller can refresh.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppHelper;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.EditTextDate;

import app.export.ExportHelper;
import util.ErrorReporter;

public class SpecialEventsDetailSave extends AppCompatActivity
{
	private Bundle extras;
	private EditTextDate dateBox;
	private Spinner weekTypeSpinner;
	private EditText notesField;
	private boolean isNew = false;
	/**
	 * -1 means no stored row. onCreate derives isNew from it, and a successful insert replaces it
	 * with the new row id.
	 */
	private long eventId = -1;

	private void finishWithResult()
	{
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private boolean deleteEvent()
	{
		// Exceptions are reported and turned into false, so the confirm callback leaves the screen
		// open when the delete fails.
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			queries.useFixedRequestCode();
			return queries.deleteSpecialWeek(eventId);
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

	private void confirmDelete()
	{
		// The delete runs only inside the dialog's confirm callback, and the screen closes only if
		// the delete reported success.
		AppHelper.showRequiredDialog(SpecialEventsDetailSave.this, getItemLabel(), (dialog, which) -> {
			if (deleteEvent())
			{
				finishWithResult();
			}
		});
	}

	/**
	 * Returns true only when validation passes, the date is unique and the write succeeds. A
	 * duplicate date shows its own message and returns early. A validation failure, a failed write
	 * or an exception falls through to the generic save-failed message.
	 */
	private boolean saveEvent()
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try
		{
			if (validateInput())
			{
					queries.useFixedRequestCode();
					// eventId is passed so that an existing record does not clash with its own
					// date. A new record passes -1.
					if (queries.isDateUnique("specialweeks", dateBox, "Week", eventId))
					{
							ContentValues values = queries.buildScheduleValues(
									dateBox.getValidDate(),
									weekTypeSpinner.getSelectedItemPosition(),
									notesField.getText().toString()
							);

							if (isNew)
							{
								// A result of -1 counts as failure. eventId then stays -1 and
								// isNew stays true, so a retry inserts again.
								eventId = queries.insertSpecialWeek(values);
								if (eventId != -1) return true;
							}
							else
							{
								if (queries.updateSpecialWeek(eventId, values)) return true;
							}
					}
					else
					{
						ErrorReporter.showMessage(this, 2131755794);
						return false;
					}
			}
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
	 * Serves both the initial fill when editing (launch extras) and recreation (saved state). Both
	 * bundles use the same "WeekType" key, and the date box reads its own keys.
	 */
	private void restoreFields(Bundle bundle)
	{
		weekTypeSpinner.setSelection(bundle.getInt("WeekType", 0));
		dateBox.setDate(bundle);
	}

	/**
	 * Both checks always run. The result so far is handed to the date box's validate call. Spinner
	 * position 0 counts as no week type chosen.
	 */
	private boolean validateInput()
	{
		boolean isValid = true;
		if (weekTypeSpinner.getSelectedItemPosition() == 0)
		{
			ErrorReporter.showMessage(this, 2131755128);
			weekTypeSpinner.requestFocus();
			isValid = false;
		}

		if (!dateBox.validate(isValid, true))
		{
			isValid = false;
		}

		return isValid;
	}

	private String getItemLabel()
	{
		return getString(2131755560);
	}

	private void loadWeekTypes()
	{
		weekTypeSpinner.setAdapter(AppHelper.createStringAdapter(this, R.array.specialevents));
	}

	private void cancelEdit()
	{
		setResult(RESULT_CANCELED);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// An empty Bundle replaces a missing one, so the containsKey and get calls below need no
		// null checks.
		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		
		super.onCreate(savedInstanceState);
		AppHelper.setTitleWithLocale(this, 2131755561); 
		setContentView(R.layout.specialevents_activity_save);

		dateBox = (EditTextDate)findViewById(R.id.txtDate);
		weekTypeSpinner = (Spinner)findViewById(R.id.spinnerBox);
		loadWeekTypes();
		notesField = (EditText)findViewById(R.id.TxtNotes);
    	
		if (extras.containsKey("_id"))
			eventId = extras.getLong("_id");
		isNew = (eventId==-1);
		
	    // Fields are seeded from the extras only on a first launch. After recreation,
	    // onRestoreInstanceState restores them instead.
	    if (savedInstanceState == null)
    	{
    		Bundle fields = extras;
    		if (isNew)
    		{
    			// The list screen may pass a preselected week type for a new event.
    			if (fields.containsKey("WeekType")) 
    				weekTypeSpinner.setSelection(extras.getInt("WeekType", 0));
    		}
    		else
    		{ // Editing an existing event
    			restoreFields(fields);
				
				notesField.setText(extras.getString("Notes"));
				
				AppHelper.setKeyboardPanHidden(this);
    		}
    	}

		if (isNew)
			getSupportActionBar().setTitle(2131755285);
		else
			getSupportActionBar().setTitle(getResources().getString(2131755258,""));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	    
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.com_save_cancel_delete, menu);
		menu.findItem(R.id.com_menu_share).setVisible(true);
		menu.findItem(R.id.com_menu_send).setVisible(true);
	    
	    MenuItem deleteMenu = menu.findItem(R.id.com_menu_delete); 
    	if (isNew)
    		deleteMenu.setVisible(false);
    	else
    		deleteMenu.setTitle(getString(2131755256,getString(2131755560)));
    	
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item)) 
		{ 
		    return true; 
		}

		ExportHelper.ExportCallback callback;
		switch (item.getItemId())
		{
            case R.id.com_menu_delete:
                confirmDelete();
                return true;
            case R.id.com_menu_save:
				// On success the id is returned. For a new event this is the freshly inserted row
				// id.
				if (saveEvent())
				{
					Intent intent = new Intent();
					intent.putExtra("_id", eventId); // Sets as updated	
					setResult(RESULT_OK, intent);
					finish();
				}
                return true;
			case R.id.com_menu_cancel:
				cancelEdit();
				return true;
            // Send and share break out of the switch to shareEvent with different callbacks. Every
            // other case returns early.
            case R.id.com_menu_send:
				callback = ExportHelper.ExportCallback.Send;
            	break;
            case R.id.com_menu_share:
				callback = ExportHelper.ExportCallback.Share;
            	break;
			default:
				return false;
		}

		shareEvent(callback);
		return true;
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
        // Written under the same key that restoreFields reads back.
        outState.putInt("WeekType", weekTypeSpinner.getSelectedItemPosition());
        dateBox.saveState(outState);
    }

	/**
	 * Builds the HTML from the values currently on screen, so unsaved edits are included in what
	 * is shared.
	 */
	public void shareEvent(ExportHelper.ExportCallback callback)
	{
		HtmlBuilder html = new HtmlBuilder(this);

		html.appendSectionIfAnyText(
				2131755560,
				weekTypeSpinner.getSelectedItem().toString(),
				dateBox.toString()
		);
		html.appendMessageSection(notesField.getText().toString());

		html.share(callback, getItemLabel());
	}
}
