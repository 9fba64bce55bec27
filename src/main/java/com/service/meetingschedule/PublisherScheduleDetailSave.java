/*
 * Edits or creates one publisher schedule record: the publisher (picked by autocomplete or a
 * selection screen), start and end dates, a yes/no availability, notes and a list of weekly time
 * slots. For an existing record, the header fields come from the intent extras, and loader 0
 * (ScheduleLoader) reads the slot rows on a background thread. onLoadFinished copies those rows
 * into the shared times list and adds one TimeSlotView per slot to timesLayout. The list and the
 * views are kept in step by addTime, removeTime and the restore paths. Saving validates the
 * fields, inserts or updates the record, then hands the slots and the timesChanged flag to
 * saveScheduleHours. Fields and slots are written to instance state so they survive recreation.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import app.database.ListCache;
import app.database.CursorListAdapter;

import app.export.ExportHelper;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PublisherScheduleDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Zero means no publisher is resolved. This value is written by the autocomplete converter,
   * filter and validator, by the selection result and by state restore.
   */
  private long publisherId;
  private ListCache searchHelper;
  private EditTextAutoComplete publisherInput;
  private EditTextDate startDateInput, endDateInput;
  private RadioGroup availabilityGroup;
  private EditText notesInput;
  private LinearLayout timesLayout;
  /**
   * timesChanged becomes true on any confirmed slot dialog or removal. It stops the loader from
   * overwriting the user's slots and is passed on when the hours are persisted.
   */
  private boolean timesChanged, isNewSchedule = false;
  private View.OnClickListener timeClickListener;
  private List<TimeSlot> times = new ArrayList<>();
  private Context context;
  private Bundle intentExtras;
  /**
   * -1 marks a schedule that is not yet stored. onCreate takes the real id from the "_id" extra,
   * and saveSchedule sets it from the insert.
   */
  private long scheduleId = -1;
  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

  /**
   * The Add button opens an empty slot dialog. A single listener is shared by every slot row and
   * finds its row through the clicked view's parent.
   */
  private void initTimeListeners()
  {
    ((Button) findViewById(R.id.btnTimesAdd)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onTimeListChanged();
        showTimeDialog(null);
      }
    });
    timeClickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onTimeListChanged();
        // The cast assumes the clicked view is the container found in TimeSlotView's constructor
        // and that the container's parent is the TimeSlotView itself.
        TimeSlotView timeSlotView = (TimeSlotView) v.getParent();
        showTimeDialog(timeSlotView);
      }
    };
  }

  private void initLoader()
  {
    Bundle args;

    loaderCallbacks = this;
    args = new Bundle();
    args.putLong(BaseColumns._ID, scheduleId);
    // The schedule id goes under "_id", which ScheduleLoader reads. forceLoad asks the loader to
    // query now rather than wait.
    getSupportLoaderManager().initLoader(0, args, loaderCallbacks).forceLoad();

  }

  /**
   * The publisher must resolve to a row id, and each date is validated with the running result. If
   * everything passes and an end date is given, a start after the end fails. For example, start on
   * the 10th and end on the 5th puts the error on the end field.
   */
  private boolean validateInputs()
  {
    boolean valid;

    publisherInput.validateNow();
    valid = publisherInput.validateRowId(true, publisherId);
    if (!startDateInput.validate(valid, true))
      valid = false;
    // Clears any earlier date-order error, because the check below only sets an error and never
    // clears one.
    endDateInput.setError(null);
    if (!endDateInput.validate(valid, false))
      valid = false;
    if (valid)
      if (!endDateInput.isDateEmpty() && startDateInput.getValidDate().isAfter(endDateInput.getValidDate()))
      {
        valid = false;
        endDateInput.setError(context.getString(2131755071));
        endDateInput.requestFocus();
      }
    return valid;
  }

  private TimeSlotView addTimeView(TimeSlot time)
  {
    TimeSlotView timeView;

    timeView = new TimeSlotView(this);
    timeView.bindTime(time);
    timesLayout.addView(timeView);
    timeView.setOnClickListener(timeClickListener);
    return timeView;
  }

  private void addTime(int dayOfWeek, String hourIni, String hourEnd)
  {
    TimeSlot time;

    // The index comes from the number of rows already shown. It matches the slot's list position
    // only while times and timesLayout hold the same slots.
    time = new TimeSlot(timesLayout.getChildCount(), dayOfWeek, hourIni, hourEnd);
    times.add(time);
    addTimeView(time);
  }

  private int getAvailabilityValue()
  {
    // Returns 1 for the Yes button and 0 for anything else, including when no button is checked.
    return (availabilityGroup.getCheckedRadioButtonId() == R.id.rdoAvailabilityYes ? 1 : 0);
  }

  private MeetingScheduleQueries scheduleHelper;

  /**
   * Created lazily for the autocomplete filter queries. It stays open until releaseHelper runs in
   * onDestroy.
   */
  private MeetingScheduleQueries getHelper()
  {
    if (scheduleHelper == null)
    {
      scheduleHelper = new MeetingScheduleQueries(this, true);
      scheduleHelper.useFixedRequestCode();
    }
    return scheduleHelper;
  }

  private String getSaveOrEditTitle(boolean forSave)
  {
    return getString((forSave ? 2131755487 : 2131755484));
  }

  /**
   * Reads "Count" and then one slot per suffix _0 up to _Count-1. The slots are appended, so the
   * list must be empty beforehand.
   */
  private void restoreTimes(Bundle icicle)
  {
    int count;
    TimeSlot time;

    count = icicle.getInt("Count", 0);
    for (int i = 0; i < count; i++)
    {
      time = new TimeSlot(icicle, i);
      times.add(time);
      addTimeView(time);
    }
  }

  /**
   * Each slot is rewritten with its current list position as the index so the keys stay dense. For
   * example, after removing the first of three slots, the two remaining slots (indexes 1 and 2)
   * are saved as _0 and _1, which is what restoreTimes expects.
   */
  private void saveTimes(Bundle outState)
  {
    TimeSlot time;

    outState.putInt("Count", times.size());
    for (int i = 0; i < times.size(); i++)
    {
      time = times.get(i);
      new TimeSlot(i, time.dayOfWeek, time.hourStart, time.hourEnd).SaveInstanceState(outState);
    }
  }

  /**
   * TimeSlot does not override equals, so the list entry is removed by identity: the exact object
   * bound to this view.
   */
  private void removeTime(TimeSlotView timeSlotView)
  {
    timesChanged = true;
    times.remove(timeSlotView.getTime());
    timesLayout.removeView(timeSlotView);
  }

  private void persistTimes(MeetingScheduleQueries helper)
  {
    helper.saveScheduleHours(scheduleId, times, timesChanged);
  }

  /**
   * true checks Yes and false checks No, which matches the 1/0 mapping in getAvailabilityValue.
   */
  private void setAvailability(boolean value)
  {
    availabilityGroup.check((value
                               ? R.id.rdoAvailabilityYes
                               : R.id.rdoAvailabilityNo));
  }

  private void finishOk()
  {
    setResult(RESULT_OK, new Intent());
    finish();
  }

  private void onTimeListChanged()
  {
  }

  private void finishCancelled()
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Clearing the field lets getHelper build a fresh helper if one is needed later.
   */
  private void releaseHelper()
  {
    if (scheduleHelper != null)
    {
      scheduleHelper.closeHelper();
      scheduleHelper = null;
    }
  }

  /**
   * Uses its own helper, which is closed in finally whatever happens. Any exception is reported
   * and turned into false, so the caller does not finish.
   */
  private boolean deleteSchedule()
  {
    MeetingScheduleQueries helper;

    helper = new MeetingScheduleQueries(this, false);
    try
    {
      helper.useFixedRequestCode();
      return helper.deletePublisherSchedule(scheduleId);
    }
    catch (Exception ex)
    {
      ErrorReporter.reportException(ex, this);
      return false;
    }
    finally
    {
      helper.closeHelper();
    }
  }

  private void confirmDelete()
  {
    // The activity finishes with RESULT_OK only when the delete succeeds. Otherwise it stays open.
    AppHelper.showRequiredDialog(this, getSaveOrEditTitle(true), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (deleteSchedule())
          finishOk();
      }
    });
  }

  /**
   * Returns false when the confirmation dialog was shown, in which case the activity finishes only
   * through its positive button. Returns true when nothing changed and the activity has already
   * finished as cancelled.
   */
  private boolean confirmDiscard()
  {
    if (hasChanges())
    {
      new AlertDialog.Builder(this)
        .setTitle(getTitle())
        .setIcon(AppHelper.getSecondaryIcon(this))
        .setMessage(2131755172)
        .setPositiveButton(2131755360, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            finishCancelled();
          }
        })
        .setNegativeButton(2131755287, null)
        .show();
      return false;
    }
    else
    {
      finishCancelled();
      return true;
    }
  }

  /**
   * A null timeView adds a new slot. A non-null one pre-fills the dialog with that slot's values,
   * edits it in place and offers a neutral remove button.
   */
  private void showTimeDialog(final TimeSlotView timeView)
  {
    LayoutInflater inflater;
    View content;
    final Spinner daySpinner;
    final EditTextHour hourStartInput, hourEndInput;
    AlertDialog.Builder alert;
    final AlertDialog dialog;

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    content = inflater.inflate(R.layout.publisher_schedule_dialog, null);
    daySpinner = (Spinner) content.findViewById(R.id.spinnerBox);
    hourStartInput = (EditTextHour) content.findViewById(R.id.txtHourStart);
    hourEndInput = (EditTextHour) content.findViewById(R.id.txtHourEnd);
    StringUtils.formatCaptionsInView(this, content, R.id.txtDayOfWeekCaption, R.id.txtHourStartCaption, R.id.txtHourEndCaption);
    daySpinner.setAdapter(AppHelper.createStringAdapter(this, R.array.array_DaysOfWeek));
    if (timeView != null)
    {
      // The stored day number is converted to a spinner position by ArrangementDetailSave, the
      // reverse of the mapping applied on confirm.
      AppHelper.setSpinnerSelection(daySpinner, ArrangementDetailSave.getDayOfWeekPosition(timeView.getTime().dayOfWeek));
      hourStartInput.setText(timeView.getTime().hourStart);
      hourEndInput.setText(timeView.getTime().hourEnd);
    }
    // The positive listener is left empty here because it is replaced after show(). That way the
    // dialog does not close by itself when the input is invalid; it closes only through
    // dialog.dismiss().
    alert = new AlertDialog.Builder(this)
      .setView(content)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .setCancelable(false);
    if (timeView != null)
      alert.setNeutralButton(getString(2131755256, ""), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          removeTime(timeView);
        }
      });
    dialog = alert.create();
    dialog.show();
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
      .setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          boolean valid;
          int dayOfWeek;

          valid = AppHelper.validateSpinner(daySpinner, PublisherScheduleDetailSave.this, true);
          // The hours are checked only if at least one is filled in. With both left blank, only
          // the day is validated and the slot is saved with empty hours.
          if (!StringUtils.isEmpty(hourStartInput) || !StringUtils.isEmpty(hourEndInput))
          {
            if (!hourStartInput.validate(valid, true))
              valid = false;
            if (!hourEndInput.validate(valid, true))
              valid = false;
            // Both hours must first pass their own validation before the end hour is compared with
            // the start.
            if (valid && !StringUtils.isHourAfter(hourEndInput.getText().toString(),
              hourStartInput.getText().toString()))
            {
              valid = false;
              hourEndInput.setError(getString(2131755071));
              hourEndInput.requestFocus();
            }
          }
          if (valid)
          {
            timesChanged = true;
            dayOfWeek = daySpinner.getSelectedItemPosition();
            // the spinner's last position is stored as day 0
            if (dayOfWeek == 7)
              dayOfWeek = 0;
            // Editing changes the bound TimeSlot object itself, which is also the entry in times,
            // so only the labels need refreshing.
            if (timeView != null)
            {
              timeView.getTime().dayOfWeek = dayOfWeek;
              timeView.getTime().hourStart = hourStartInput.getText().toString();
              timeView.getTime().hourEnd = hourEndInput.getText().toString();
              timeView.updateLabels();
            }
            else
              addTime(dayOfWeek, hourStartInput.getText().toString(), hourEndInput.getText().toString());
            dialog.dismiss();
          }
        }
      });
  }

  /**
   * Builds an HTML summary: publisher, dates, availability, each slot in list order, then the
   * notes. The result goes to the share or send callback. Nothing is validated or saved first.
   */
  private void shareSchedule(ExportHelper.ExportCallback callBack)
  {
    HtmlBuilder builder;

    builder = new HtmlBuilder(this);
    builder.appendTitleRes(2131755484, true);
    builder.appendItem(publisherInput.getText().toString());
    builder.appendTitleRes(2131755191, true);
    builder.appendItemFormatted(2131755187, startDateInput.toString());
    builder.appendItemFormatted(2131755188, endDateInput.toString());
    builder.appendItemFormatted(2131755442, getString(getAvailabilityValue() == 1 ? 2131755360 : 2131755287));
    builder.appendTitle(2131755783);
    for (TimeSlot time : times)
      builder.appendItem(StringUtils.formatLabelValue(this, time.getDayOfWeek(this), time.getHours(this)));
    builder.appendMessageSection(notesInput.getText().toString());
    builder.share(callBack, getSaveOrEditTitle(false));
  }

  /**
   * Opens a fresh helper, closed in finally. Returns true only when validation passes and either
   * the insert yields an id other than -1 or the update succeeds. The hours are written only after
   * the record exists, so a new insert supplies the scheduleId they are stored under. Every other
   * path, including failed validation, shows the not-saved message.
   */
  private boolean saveSchedule()
  {
    MeetingScheduleQueries helper;
    ContentValues values;

    helper = new MeetingScheduleQueries(this, false);
    try
    {
      if (validateInputs())
      {
        helper.useFixedRequestCode();
        values = helper.buildPublisherScheduleValues(publisherId, startDateInput.getValidDate(),
          endDateInput.getValidDate(), getAvailabilityValue(), notesInput.getText().toString());
        if (isNewSchedule)
        {
          scheduleId = helper.insertPublisherSchedule(values);
          if (scheduleId != -1)
          {
            persistTimes(helper);
            return true;
          }
        }
        else
        {
          if (helper.updatePublisherSchedule(scheduleId, values))
          {
            persistTimes(helper);
            return true;
          }
        }
      }
    }
    catch (Exception ex)
    {
      ErrorReporter.reportException(ex, this);
    }
    finally
    {
      helper.closeHelper();
    }

    ErrorReporter.showNotSavedMessage(this);
    return false;
  }

  /**
   * Shared by the intent extras and the saved instance state, so both bundles must use the keys
   * "idPublisher", "FullName", "Ini", "End" and "availability".
   */
  private void restoreFields(Bundle state)
  {
    publisherId = state.getLong("idPublisher");
    publisherInput.setText(state.getString("FullName"));
    startDateInput.restoreState(state, "Ini");
    endDateInput.restoreState(state, "End");
    setAvailability(state.getInt("availability") == 1);
  }

  /**
   * Picking a suggestion records that row's id. A null filter constraint clears the id. Leaving
   * the text triggers the validator's name lookup. The search button opens the student list for
   * selection under request code 3. A long press opens a new student, or the detail of the current
   * one, under the same code.
   */
  private void setupPublisherField()
  {
    CursorListAdapter adapter;

    searchHelper = new ListCache(context);
    adapter = MeetingScheduleListFragment.createNamesAdapter(this.context, searchHelper);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        publisherId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null)
        {
          publisherId = 0;
          return null;
        }
        else
          return getHelper().getStudentsList((String) constraint);
      }
    });
    publisherInput.setAdapter(adapter);
    publisherInput.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text)
      {
        // The lookup result becomes publisherId directly, and zero counts as invalid text.
        publisherId = MeetingNavigator.countByNameLookup(context, text);
        return publisherId != 0;
      }

      public CharSequence fixText(CharSequence invalidText)
      {
        publisherId = 0;
        return null;
      }
    });
    publisherInput.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        Intent intent;

        intent = new Intent(context, StudentListActivity.class);
        intent.putExtra("ForSelection", true);
        startActivityForResult(intent, 3);
      }
    });
    publisherInput.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        Bundle bundle;

        if (publisherId == 0)
          MeetingNavigator.startStudentDetailNew(PublisherScheduleDetailSave.this, 3);
        else
        {
          bundle = MeetingNavigator.loadBundleByIdM(publisherId, context);
          if (bundle != null)
            MeetingNavigator.startStudentDetailActivity(PublisherScheduleDetailSave.this, publisherId,
              bundle.getString("FullName"), bundle.getInt("Favorite"), 3);
        }
        // Returning true consumes the long-click.
        return true;
      }
    });
  }

  @SuppressLint("Range")
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    TimeSlot time;
    int indexDay, indexIni, indexEnd;

    // Only loader 0 is handled. The slot list is rebuilt from the cursor, unless the user has
    // changed it, and each slot's index is its list position.
    if (loader.getId() == 0 && !timesChanged)
    {
      times.clear();
      timesLayout.removeAllViews();
      // A null or empty cursor leaves the slot list empty.
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          indexDay = cursor.getColumnIndexOrThrow("DayOfWeek");
          indexIni = cursor.getColumnIndexOrThrow("HourStart");
          indexEnd = cursor.getColumnIndexOrThrow("HourEnd");
          do
          {
            time = new TimeSlot(times.size(), cursor.getInt(indexDay), cursor.getString(indexIni), cursor.getString(indexEnd));
            times.add(time);
            addTimeView(time);
          }
          while (cursor.moveToNext());
        }
        // The cursor stays owned by the loader once its rows are copied into slots.
      }
    }
  }

  public void onLoaderReset(Loader<Cursor> loader)
  {
  }

  /**
   * The loader id is ignored. Every loader is a ScheduleLoader built from the "_id" in args.
   */
  public Loader<Cursor> onCreateLoader(int idLoader, Bundle args)
  {
    return new ScheduleLoader(this, args);
  }

  /**
   * Request code 3 covers both the selection list and the student detail launched from the
   * publisher field. Either one returns the chosen "_id" and "FullName".
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Bundle extras;

    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK && data != null)
    {
      extras = data.getExtras();
      if (extras != null)
        switch (requestCode)
        {
          case 3:
            publisherId = extras.getLong("_id");
            publisherInput.setText(extras.getString("FullName"));
            break;
        }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Missing extras are replaced by an empty bundle, so later lookups fall back to defaults (0,
    // null) instead of failing.
    intentExtras = getIntent().getExtras();
    if (intentExtras == null)
      intentExtras = new Bundle();
    super.onCreate(savedInstanceState);
    AppHelper.setTitleWithLocale(this, 2131755487);
    setContentView(R.layout.publisher_schedule_save);
    context = this;
    publisherInput = (EditTextAutoComplete) findViewById(R.id.txtPublisher);
    startDateInput = (EditTextDate) findViewById(R.id.txtDateIni);
    endDateInput = (EditTextDate) findViewById(R.id.txtDateEnd);
    availabilityGroup = (RadioGroup) findViewById(R.id.rdoGroupAvailability);
    notesInput = (EditText) findViewById(R.id.TxtNotes);
    timesLayout = (LinearLayout) findViewById(R.id.viewTimesDet);
    StringUtils.formatCaptions(this, R.id.txtDateIniCaption, R.id.txtDateEndCaption);
    initTimeListeners();
    if (intentExtras.containsKey(BaseColumns._ID))
      scheduleId = intentExtras.getLong(BaseColumns._ID);
    isNewSchedule = (scheduleId == -1);
    // The fields are initialized from the extras only on a first start. On recreation,
    // onRestoreInstanceState runs after onCreate and refills them from saved state.
    if (savedInstanceState == null)
    {
      if (isNewSchedule)
      {
        // A caller may preselect the publisher with "idPublisher" and "PublisherName".
        if (intentExtras.containsKey("idPublisher"))
        {
          publisherId = intentExtras.getLong("idPublisher");
          publisherInput.setText(intentExtras.getString("PublisherName"));
        }
        // New schedules start as available, which matches the baseline of 1 that hasChanges uses
        // for new records.
        setAvailability(true);
        if (AppHelper.isEmptyText(publisherInput))
          publisherInput.requestFocus();
      }
      else
      {
        restoreFields(intentExtras);
        notesInput.setText(intentExtras.getString("Notes"));
        initLoader();
        AppHelper.setKeyboardPanHidden(this);
      }
    }
    searchHelper = new ListCache(this);
    setupPublisherField();
    if (isNewSchedule)
      getSupportActionBar().setTitle(2131755285);
    else
      getSupportActionBar().setTitle(getResources().getString(2131755258,""));
  }

  /**
   * Share and send are always shown. Delete is hidden for a schedule that is not yet stored.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuItem item;

    getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
    menu.findItem(R.id.com_menu_share).setVisible(true);
    menu.findItem(R.id.com_menu_send).setVisible(true);
    item = menu.findItem(R.id.com_menu_delete);
    if (isNewSchedule)
      item.setVisible(false);
    else
      item.setTitle(getString(2131755256, getString(2131755487)));
    return true;
  }

  /**
   * Tears down loader 0, the search cache and the lazily created query helper before the base
   * class.
   */
  @Override
  public void onDestroy()
  {
    getSupportLoaderManager().destroyLoader(0);
    searchHelper.close();
    releaseHelper();
    super.onDestroy();
  }

  /**
   * After a successful save, the caller receives the record's id under "_id", including the newly
   * assigned id after an insert.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;

    if (super.onOptionsItemSelected(item))
      return true;
    switch (item.getItemId())
    {
      case R.id.com_menu_delete:
        confirmDelete();
        return true;
      case R.id.com_menu_save:
        if (saveSchedule())
        {
          intent = new Intent();
          intent.putExtra(BaseColumns._ID, scheduleId);
          setResult(RESULT_OK, intent);
          finish();
        }
        return true;
      case R.id.com_menu_cancel:
        confirmDiscard();
        return true;
      case R.id.com_menu_share:
        shareSchedule(ExportHelper.ExportCallback.Share);
        return true;
      case R.id.com_menu_send:
        shareSchedule(ExportHelper.ExportCallback.Send);
        return true;
    }
    return false;
  }

  /**
   * Restores timesChanged along with the slots, so that a later loader delivery does not replace
   * the restored slots.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null)
    {
      restoreFields(savedInstanceState);
      restoreTimes(savedInstanceState);
      timesChanged = savedInstanceState.getBoolean("TimesHasChanged");
    }
  }

  /**
   * These keys must match the ones read by restoreFields and restoreTimes.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putLong("idPublisher", publisherId);
    outState.putString("FullName", publisherInput.getText().toString());
    outState.putInt("availability", getAvailabilityValue());
    outState.putBoolean("TimesHasChanged", timesChanged);
    startDateInput.saveState(outState, "Ini");
    endDateInput.saveState(outState, "End");
    saveTimes(outState);
  }

  /**
   * Compares the current fields with the intent extras as the baseline. Availability is the
   * exception: new schedules are compared with 1. Missing keys read as defaults, so a new schedule
   * opened without a publisher has a baseline id of 0, and choosing publisher 42 makes this return
   * true.
   */
  public boolean hasChanges()
  {
    int availability;

    availability = (isNewSchedule ? 1 : intentExtras.getInt("availability"));
    return (publisherId != intentExtras.getLong("idPublisher") ||
              AppHelper.isDateChangedWithKey(startDateInput, "Ini", intentExtras) ||
              AppHelper.isDateChangedWithKey(endDateInput, "End", intentExtras) ||
              getAvailabilityValue() != availability ||
              timesChanged ||
              AppHelper.isTextChangedFromBundle(notesInput, "Notes", intentExtras));
  }

  // region Subclasses

  public static class TimeSlot
  {
    /**
     * The position used for the bundle key suffix and for the view id. It is fixed when the slot
     * is created.
     */
    final int index;
    protected int dayOfWeek;
    protected String hourStart, hourEnd;

    public TimeSlot(int index, int dayOfWeek, String hourIni, String hourEnd)
    {
      this.index = index;
      this.dayOfWeek = dayOfWeek;
      this.hourStart = hourIni;
      this.hourEnd = hourEnd;
    }

    /**
     * Builds the per-slot key suffix. For example, index 2 gives "_2", so the keys become
     * "DayOfWeek_2", "HourStart_2" and "HourEnd_2".
     */
    private String GetKeyIndex(int index)
    {
      return "_".concat(String.valueOf(index));
    }

    protected TimeSlot(Bundle savedInstanceState, int index)
    {
      String key;

      this.index = index;
      key = GetKeyIndex(index);
      this.dayOfWeek = savedInstanceState.getInt("DayOfWeek".concat(key));
      this.hourStart = savedInstanceState.getString("HourStart".concat(key));
      this.hourEnd = savedInstanceState.getString("HourEnd".concat(key));
    }

    public void SaveInstanceState(Bundle outState)
    {
      String key;

      key = GetKeyIndex(index);
      outState.putInt("DayOfWeek".concat(key), dayOfWeek);
      outState.putString("HourStart".concat(key), hourStart);
      outState.putString("HourEnd".concat(key), hourEnd);
    }

    public String getDayOfWeek(Context context)
    {
      return CommonUtils.getDayOfWeekName(context, dayOfWeek);
    }

    public String getHours(Context context)
    {
      return MeetingNavigator.appendNameWithArrow(context, new StringBuilder(), hourStart, hourEnd).toString();
    }
  }

  /**
   * An inner class, so updateLabels uses the activity's context field, which onCreate sets.
   */
  class TimeSlotView extends RelativeLayout
  {
    private TimeSlot timeSlot;
    private RelativeLayout container;
    private TextView dayText, hoursText;

    public TimeSlotView(Context context)
    {
      super(context);
      LayoutInflater.from(context).inflate(R.layout.service_assignment_button, this, true);
      container = (RelativeLayout) findViewById(R.id.mainLayout);
      dayText = (TextView) findViewById(R.id.txtTitle);
      hoursText = (TextView) findViewById(R.id.txtSubTitle);
    }

    public void updateLabels()
    {
      dayText.setText(timeSlot.getDayOfWeek(context));
      hoursText.setText(timeSlot.getHours(context));
    }

    public TimeSlot getTime()
    {
      return timeSlot;
    }

    public void bindTime(TimeSlot session)
    {
      this.timeSlot = session;
      // The view id is the negated index: slot 0 gets id 0 and slot 3 gets -3.
      setId(-session.index);
      updateLabels();
    }

    /**
     * Clicks are forwarded to the inner container because that is where the listener is installed.
     */
    public boolean performClick()
    {
      return container.performClick();
    }

    public void setOnClickListener(OnClickListener l)
    {
      container.setOnClickListener(l);
    }
  }

  /**
   * Loads the hour rows of the schedule whose id is under "_id" in the loader args.
   */
  public static final class ScheduleLoader extends CursorLoader
  {
    private final Context context;
    private final long scheduleId;

    public ScheduleLoader(Context context, Bundle args)
    {
      super(context);
      this.context = context;
      scheduleId = args.getLong("_id");
    }

    @Override
    public Cursor loadInBackground()
    {
      Cursor cursor;
      MeetingScheduleQueries helper;

      // Each load opens its own helper on the loader thread and closes it in finally.
      helper = new MeetingScheduleQueries(context, true);
      try
      {
        helper.useFixedRequestCode();
        cursor = helper.getScheduleHours(scheduleId);
        // fill the cursor window before the helper is closed
        if (cursor != null)
          cursor.getCount();
      }
      finally
      {
        helper.closeHelper();
      }
      return cursor;
    }
  }

  // endregion
}
