/*
 * Activity that creates or edits one public talk: number, title, group, disabled flag and notes.
 * The "_id" extra decides the mode, and the launching extras double as the original values that
 * hasUnsavedChanges compares against. The group spinner is filled by loader 0, which runs
 * PublicTalkLoader off the main thread, and onLoadFinished then selects the row matching groupId.
 * Saving validates the fields, checks the number through updatePublicTalkNumber, inserts or
 * updates the row and returns id, number and title with RESULT_OK; back and cancel both go through
 * confirmDiscard.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.service.common.AppHelper;
import util.ErrorReporter;
import util.StringUtils;

public class PublicTalkDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private Context context;
	private boolean isNewTalk = false;
	private EditText numberField;
	private EditText titleField;
	private CheckBox disabledCheckBox;
	private EditText notesField;
	private Spinner groupSpinner;
	/**
	 * Group to select once the loader delivers its cursor; set from the extras, from saved state
	 * or from a newly created group. A value of 0 means onLoadFinished searches for no group.
	 */
	private long groupId = -1L;
	private SimpleCursorAdapter groupAdapter;
	/**
	 * -1 marks a new talk; set from the "_id" extra or from the id insertPublicTalk returns.
	 */
	private long talkId = -1L;
	/**
	 * Original values the activity was started with; never null after onCreate, since a missing
	 * extras bundle is replaced with an empty one.
	 */
	private Bundle extras;
	/**
	 * Kept so the add-group listener can restart loader 0 with these callbacks.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

	/**
	 * Cancel editing and close the activity.
	 */
	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * User wants to discard changes.
	 */
	private void discardAndFinish() {
		cancelAndFinish();
	}

	/**
	 * Setup group spinner.
	 */
	private void setupGroupSpinner() {
		// The adapter starts with no cursor; rows arrive in onLoadFinished. Picking the row whose
		// id is -2 opens the add-group dialog rather than choosing a group. Errors are reported
		// and swallowed, which can leave the spinner without rows.
		try {
			groupAdapter = AppHelper.createNameAdapter(this, null);
			groupSpinner.setAdapter(groupAdapter);
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (id == -2L) {
						createGroup();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// nothing to do
				}
			});

			loaderCallbacks = this;
			getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		}
	}

	/**
	 * Allow user to add a group.
	 */
	private void createGroup() {
		// The listener saves the group, stores its id in groupId and restarts loader 0, so
		// onLoadFinished reselects the new group from fresh rows; closeHelper runs even when
		// saving throws.
		AppHelper.showAddGroupDialog(this, new AppHelper.GroupCreateListener() {
			@Override
			public long onNewGroup(String group, View view) {
				MeetingScheduleQueries dbHelper = new MeetingScheduleQueries(PublicTalkDetailSave.this, false);
				try {
					dbHelper.useFixedRequestCode();
					groupId = MeetingNavigator.saveSubjectWithPending(group, dbHelper);
					AppHelper.startLoader(PublicTalkDetailSave.this, 0, null, loaderCallbacks,
							false);
					return groupId;
				} finally {
					dbHelper.closeHelper();
				}
			}
		});
		// Sets INVALID_POSITION right after opening the dialog, so the selection is moved off the
		// -2 row.
		groupSpinner.setSelection(Spinner.INVALID_POSITION);
	}

	/**
	 * Ask the user if he really wants to discard all fields.
	 */
	private boolean confirmDiscard() {
		// Returns false when a confirmation dialog was shown and the activity stays open, and true
		// when it was finished at once; onKeyDown passes this on as its result.
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(AppHelper.getSecondaryIcon(this))
					.setMessage(2131755172).setPositiveButton(2131755360,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									discardAndFinish();
								}
							})
					.setNegativeButton(2131755287, null).show();

			return false;
		}
		discardAndFinish();
		return true;
	}

	/**
	 * User wants to navigate to existing talk.
	 */
	private void openSelectedGroup() {
		// Looks up the talk by the entered number; when none is found nothing opens.
		Bundle data = MeetingNavigator.loadPublicTalkByNumberBundle(AppHelper.getIntValue(numberField), this);
		if (data != null) {
			MeetingNavigator.startPublicTalkDetailActivity(this, data.getLong("_id"), data.getInt("Number"),
					data.getString("Title"), 0);
		}
	}

	/**
	 * Save all entered data if input fields are filled correctly.
	 * 
	 * @return true, if data was correctly saved
	 */
	private boolean saveTalk() {
		boolean result = false;

		MeetingScheduleQueries dbHelper = new MeetingScheduleQueries(this, false);
		try {

			if (validateInput()) {
				dbHelper.useFixedRequestCode();

				// A false result shows a dialog whose OK opens the talk found for this number.
				// Returning here still runs the finally block that closes the helper, but skips
				// the generic error below.
				if (!dbHelper.updatePublicTalkNumber(numberField, talkId)) {
					new AlertDialog.Builder(this).setTitle(numberField.getText())
							.setIcon(AppHelper.getSecondaryIcon(this)).setMessage(StringUtils
									.getTwoPartMessage(this, 2131755713, 2131755714))
							.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openSelectedGroup();
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
					return false;
				}

				// The number is stored as an int, the group as the spinner's selected item id and
				// the checkbox as an int.
				ContentValues values = dbHelper.buildServiceGroupValues(AppHelper.getIntValue(numberField),
						titleField.getText().toString(), AppHelper.getSelectedItemId(groupSpinner),
						AppHelper.checkBoxToInt(disabledCheckBox), notesField.getText().toString());

				// insertPublicTalk's -1 on failure becomes result false; on success talkId holds
				// the new id that is returned to the caller.
				if (isNewTalk) {
					talkId = dbHelper.insertPublicTalk(values);
					result = (talkId != -1L);
				} else {
					result = dbHelper.updatePublicTalkRow(talkId, values);
				}
			}

		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			dbHelper.closeHelper();
		}

		// Also reached when validation fails, since result then stays false.
		if (!result) {
			ErrorReporter.showGenericError(this);
		}
		return result;
	}

	/**
	 * Restore the group id from the given bundle.
	 */
	private void restoreGroupId(Bundle savedInstanceState) {
		// Bundle.getLong returns 0 for a missing "idGroup" key, which onLoadFinished treats as no
		// group to look for.
		groupId = savedInstanceState.getLong("idGroup");
	}

	/**
	 * Validate information entered by the user before persisting to database.
	 * 
	 * @return true, if given values are fine.
	 */
	private boolean validateInput() {
		boolean result = AppHelper.validateNotEmpty(numberField, this, true);

		// The call comes before && result so the title is validated even when the number already
		// failed; the third argument carries the earlier outcome.
		result = AppHelper.validateNotEmpty(titleField, this, result) && result;

		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() != 0) {
			return;
		}

		groupAdapter.swapCursor(cursor);
		int position = Spinner.INVALID_POSITION;
		// With groupId 0 or no rows, setSelection gets INVALID_POSITION. Otherwise the rows are
		// scanned by "_id": for groupId 7 and ids 3, 7, 9 the spinner moves to position 1; if 7 is
		// absent the current selection is left unchanged.
		if (groupId != 0L && cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("_id");
			do {
				if (groupId == cursor.getLong(columnIndex)) {
					position = cursor.getPosition();
					break;
				}
			} while (cursor.moveToNext());
			if (position == Spinner.INVALID_POSITION) {
				// group not found: keep the current selection
				return;
			}
		}
		groupSpinner.setSelection(position);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		groupAdapter.swapCursor(null);
	}

	/**
	 * Loads the sorted group rows for the spinner; the args bundle is ignored.
	 */
	public static final class PublicTalkLoader extends CursorLoader {

		private final Context context;

		public PublicTalkLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			MeetingScheduleQueries dbHelper = new MeetingScheduleQueries(context, true);
			try {
				dbHelper.useFixedRequestCode();
				cursor = dbHelper.queryPublicTalkSubjectsSorted();
				if (cursor != null) {
					// getCount makes the cursor run its query here, on the loader's background
					// thread, before closeHelper runs.
					cursor.getCount();
				}
			} finally {
				dbHelper.closeHelper();
			}

			return cursor;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new PublicTalkLoader(this, args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.setTitleWithLocale(this, 2131755739);
		setContentView(R.layout.publictalk_activity_save);
		extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}

		context = this;
		numberField = (EditText) findViewById(R.id.txtNumber);
		titleField = (EditText) findViewById(R.id.txtTitle);
		disabledCheckBox = (CheckBox) findViewById(R.id.chkDisabled);
		groupSpinner = (Spinner) findViewById(R.id.spinnerBox);
		notesField = (EditText) findViewById(R.id.TxtNotes);

		// determine mode
		if (extras.containsKey("_id")) {
			talkId = extras.getLong("_id");
		}

		isNewTalk = (talkId == -1L);

		// Fields are filled from extras only on a fresh start; after recreation the views keep
		// their own state and groupId comes from onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			if (isNewTalk) {
				// A new talk may arrive with a preset group and title; getLong gives 0 when no
				// group was passed.
				groupId = extras.getLong("idGroup");
				titleField.setText(extras.getString("Title"));
			} else {
				restoreGroupId(extras);
				numberField.setText(String.valueOf(extras.getInt("Number")));
				titleField.setText(extras.getString("Title"));
				disabledCheckBox.setChecked(AppHelper.isOne(extras.getInt("Disabled")));
				notesField.setText(extras.getString("Notes"));
				AppHelper.setKeyboardPanHidden(this);
			}
		}

		// Runs after the views are found, since it sets the adapter on groupSpinner and starts the
		// loader.
		setupGroupSpinner();
		if (isNewTalk) {
			getSupportActionBar().setTitle(2131755285);
		} else {
			getSupportActionBar().setTitle(getResources().getString(2131755258, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return confirmDiscard();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (super.onOptionsItemSelected(menuItem)) {
			return true;
		}

		switch (menuItem.getItemId()) {
		
		case R.id.com_menu_cancel:
			confirmDiscard();
			return true;
		
		case R.id.com_menu_save:
			// The result intent carries the saved id, which for a new talk is the one
			// insertPublicTalk just returned.
			if (saveTalk()) {
				Intent result = new Intent();
				result.putExtra("_id", talkId);
				result.putExtra("Number", AppHelper.getIntValue(numberField));
				result.putExtra("Title", titleField.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			restoreGroupId(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the spinner's current selection rather than groupId, so a group the user picked
		// survives recreation.
		outState.putLong("idGroup", AppHelper.getSelectedItemId(groupSpinner));
	}

	/**
	 * Check if any changes have been made to the values of the editor fields.
	 * 
	 * @return true, if editor fields have been changed
	 */
	public boolean hasUnsavedChanges() {
		// Stops at the first field that differs from the value in extras.
		return AppHelper.isIntChangedFromBundle(numberField, "Number", extras)
				|| AppHelper.isTextChangedFromBundle(titleField, "Title", extras)
				|| AppHelper.isCheckBoxChanged(disabledCheckBox, "Disabled", extras)
				|| AppHelper.isSpinnerChangedFromBundle(groupSpinner, "idGroup", extras)
				|| AppHelper.isTextChangedFromBundle(notesField, "Notes", extras);
	}
}
