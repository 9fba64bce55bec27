/*
 * Binds a preference screen for local congregation settings. Five text values and a hall count
 * live in the default shared preferences, and the midweek and weekend meeting times live in the
 * database behind MeetingScheduleQueries. Both constructors run LoadPreferences, which finds each
 * preference by key, sets its summary from the stored value and installs a click listener that
 * opens an input dialog, a popup menu or a list. Meeting times go from OpenListMeetingTimes (the
 * list of schedules) to InputMeetingTime (one record), and each save or cancel reopens the list
 * and refreshes the summary. Static getters let other code read the stored values without an
 * instance, and the lazily created helper from getmDbHelper is shared by the meeting-time dialogs
 * and released in close.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.AppHelper;
import com.service.common.AppHelper.OnTextEnteredListener;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.CommonUtils.DateValue.DayOfWeek;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.MeetingNavigator;
import com.service.meetingschedule.MeetingScheduleQueries;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleActivity;
import com.service.meetingschedule.StudentListActivity;
import util.ErrorReporter;
import util.StringUtils;

public class LocalCongregationPreference extends PreferenceBase {

  /**
   * Keys into the default shared preferences, also used with findPreference. Each must match the
   * key of a preference in the loaded hierarchy, or the lookup returns null and the listener setup
   * in LoadPreferences throws NullPointerException.
   */
  private static final String KEY_prefLocalZoom = "prefLocalZoom";
  private static final String KEY_prefLocalWatchtowerConductor = "prefLocalWatchtowerConductor";
  private static final String KEY_prefLocalResponsibleName = "prefLocalResponsibleName";
  private final static String KEY_prefLocalCongregationName = "prefLocalCongregationName";
  private static final String KEY_prefLocalCongregationAddress = "prefLocalCongregationAddress";
  private static final String KEY_prefLocalHalls = "prefLocalHalls";
  private static final String KEY_prefLocalCongregationMeetingTimesMidweek =
          "prefLocalCongregationMeetingTimesMidweek";
  private static final String KEY_prefLocalCongregationMeetingTimesWeekend =
          "prefLocalCongregationMeetingTimesWeekend";

  /**
   * Created on first use by getmDbHelper and closed and set back to null in close, so a later call
   * builds a fresh one.
   */
  private MeetingScheduleQueries mDbHelper;
  private SimpleMenuPreference prefHalls;
  private PreferenceScreen prefLocalCongregationAddress;
  private PreferenceScreen prefLocalCongregationMeetingTimesMidWeek;
  private PreferenceScreen prefLocalCongregationMeetingTimesWeekend;
  private PreferenceScreen prefLocalCongregationName;
  private PreferenceScreen prefLocalResponsibleName;
  private PreferenceScreen prefLocalWatchtowerConductor;
  private PreferenceScreen prefLocalZoom;

  /**
   * These values serve as the item ids of the halls popup menu. The chosen id is saved as is, so
   * the stored integer is the hall count itself (0, 1 or 2).
   */
  public static final int HALLS_NONE = 0;
  public static final int HALLS_ONE = 1;
  public static final int HALLS_TWO = 2;

  /**
   * LoadPreferences runs right after super, so the preferences it looks up must already be in the
   * hierarchy handed to the base class.
   */
  public LocalCongregationPreference(PreferenceActivity activity) {
    super(activity);
    LoadPreferences();
  }

  public LocalCongregationPreference(PreferenceFragment fragment) {
    super(fragment);
    LoadPreferences();
  }

  /**
   * Builds a two-line adapter that maps DayOfWeek to text1 and Year to text2, then lets the binder
   * replace the raw numbers with readable text. The cursor must have DayOfWeek and Hour columns,
   * plus whatever columns the DateValue(Cursor) constructor reads.
   */
  private static SimpleCursorAdapter GetAdapterMeetingTime(final Cursor c, final Context ctx) {
    String[] from = new String[]{"DayOfWeek", "Year"};
    int[] to = new int[]{android.R.id.text1, android.R.id.text2};
    SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(ctx,
            R.layout.com_simple_list_item_2, c, from, to, 0);
    dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // The Year slot shows the "valid since" date built from the whole row, and the DayOfWeek
        // slot shows the weekday name joined with Hour. Any other column returns false, so the
        // adapter falls back to its default binding.
        if (columnIndex == cursor.getColumnIndex("Year"))
          ((TextView) view).setText(getMeetingTimeTitle(ctx, new DateValue(cursor)));
        else if (columnIndex == cursor.getColumnIndex("DayOfWeek"))
          ((TextView) view).setText(getMeetingTimeSummary(ctx, cursor, columnIndex));
        else
          return false;
        return true;
      }
    });
    return dataAdapter;
  }

  /**
   * Callbacks for the service group cursor dialog. Each database callback opens its own helper
   * with a fixed request code, closes it in finally, and reopens the group list there, so the list
   * is shown again even after an exception.
   */
  public static AppHelper.GroupSearchListener GetCallBackServiceGroup(final Activity activity) {
    return new AppHelper.GroupSearchListener() {

      @Override
      public void onCancel() {
        OpenListGroupsService(activity);
      }

      @Override
      public boolean onDeleteGroup(long groupId) {
        // Reports false both when deleteServiceGroup says so and when it throws; the error is
        // first sent to ErrorReporter.
        boolean result;
        final MeetingScheduleQueries h = new MeetingScheduleQueries(activity, false);
        try {
          h.useFixedRequestCode();
          result = h.deleteServiceGroup(groupId);
        } catch (Exception e) {
          ErrorReporter.report(e, activity);
          result = false;
        } finally {
          h.closeHelper();
          OpenListGroupsService(activity);
        }
        return result;
      }

      @Override
      public boolean onEditGroup(long groupId, String newName, View view) {
        // Returns what hasServiceGroupName reports for this id and name pair, or false after a
        // reported exception.
        boolean result;
        final MeetingScheduleQueries h = new MeetingScheduleQueries(activity, false);
        try {
          h.useFixedRequestCode();
          result = h.hasServiceGroupName(groupId, newName);
        } catch (Exception e) {
          ErrorReporter.report(e, activity);
          result = false;
        } finally {
          h.closeHelper();
          OpenListGroupsService(activity);
        }
        return result;
      }

      @Override
      public long onNewGroup(String groupName, View transferData) {
        // Stays -1 when saveServiceGroupWithPending throws, which gives the caller a value no
        // stored row id can take.
        long result = -1;
        final MeetingScheduleQueries h = new MeetingScheduleQueries(activity, false);
        try {
          h.useFixedRequestCode();
          result = MeetingNavigator.saveServiceGroupWithPending(groupName, h);
        } catch (Exception e) {
          ErrorReporter.report(e, activity);
        } finally {
          h.closeHelper();
          OpenListGroupsService(activity);
        }
        return result;
      }

      @Override
      public void onSearchClick(long groupId) {
        // Opens the student list in multi-selection mode for this group on tab 1. Request code
        // 1016 must match the check in onActivityResult, which hands the result to
        // MeetingNavigator.
        Intent intent = new Intent(activity, StudentListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("IdParent", groupId);
        intent.putExtra("IdTab", 1);
        activity.startActivityForResult(intent, 1016);
      }
    };
  }

  /**
   * Shows the editor for one meeting time; meetingId -1 means a new record. Example of the day
   * mapping: dayOfWeek 1 (Monday) selects position 0 and 6 (Saturday) selects position 5.
   */
  private void InputMeetingTime(final boolean isWeekendMeeting, final long meetingId,
                                DateValue yearValue, int dayOfWeek,
                                final String sHour, final String sNotes) {
    final View managerView = ViewMeetingTime(mActivity);
    StringUtils.styleCaptions(mActivity, managerView, R.id.txtMeetingDay, R.id.txtHourCaption);
    final EditTextDate txtDate = managerView.findViewById(R.id.txtDate);
    txtDate.setDate(yearValue);
    final Spinner spinMeetingDay = managerView.findViewById(R.id.spinMeetingDay);
    // the spinner starts on Monday, so Sunday (0) is its last entry
    spinMeetingDay.setSelection(dayOfWeek == 0 ? 6 : dayOfWeek - 1);
    final EditTextHour txtHour = managerView.findViewById(R.id.txtHour);
    txtHour.setText(sHour);
    final EditText txtNotes = managerView.findViewById(R.id.TxtNotes);
    txtNotes.setText(sNotes);

    // The positive button is given an empty listener here only so the button exists. Its real
    // handler is attached after show, so a failed validation leaves the dialog open instead of
    // dismissing it.
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).
            setTitle(isWeekendMeeting ? R.string.str_weekEndMetting : R.string.str_midweekMetting).
            setView(managerView).
            setCancelable(false).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).
            setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // forceList true keeps an empty list from bouncing straight back into a new
                // editor.
                OpenListMeetingTimes(getmDbHelper(), isWeekendMeeting, true);
              }
            });
    // The neutral button is only offered for stored records, since a new record (-1) has nothing
    // to remove.
    if (meetingId != -1) {
      builder.setNeutralButton(
              mActivity.getResources().getString(R.string.str_deleteItemThis, ""),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The title comes from the date now in the field, which may already differ from
                  // the stored value.
                  EditTextDate v = ((AlertDialog) dialog).findViewById(R.id.txtDate);
                  AppHelper.showRequiredDialog(mActivity,
                          getMeetingTimeTitle(mActivity, v.getValidDate()),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              // Opens a short-lived helper of its own and refreshes the matching
                              // summary only when isMeetingTimeUsed reports true for this id.
                              // After the helper is closed, the list is reopened in either case.
                              MeetingScheduleQueries h = new MeetingScheduleQueries(mActivity, false);
                              try {
                                h.useFixedRequestCode();
                                if (h.isMeetingTimeUsed(meetingId)) {
                                  if (isWeekendMeeting)
                                    setSummaryMeetingTimesWeekend();
                                  else
                                    setSummaryMeetingTimesMidWeek();
                                }
                              } finally {
                                h.closeHelper();
                              }
                              OpenListMeetingTimes(getmDbHelper(), isWeekendMeeting, true);
                            }
                          });
                }
              });
    }
    final AlertDialog alertDialog = builder.create();

    alertDialog.show();
    // getButton returns the button only after show has run. Replacing its click listener keeps the
    // dialog open until the save path calls dismiss.
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).
            setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                if (txtDate.validate(true, true) && txtHour.validate(true, false)) {
                  final int selectedDay;
                  // Reverses the spinner mapping: position 6 becomes 0 (Sunday) and any other
                  // position p becomes p + 1, so position 4 gives 5.
                  if (spinMeetingDay.getSelectedItemPosition() == 6)
                    selectedDay = 0;
                  else
                    selectedDay = spinMeetingDay.getSelectedItemPosition() + 1;
                  // Day numbers 0 and 6, the ends of the week, count as weekend days for the
                  // mismatch check below.
                  final boolean isWeekendDay = selectedDay == 0 || selectedDay == 6;
                  DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      MeetingScheduleQueries h = new MeetingScheduleQueries(mActivity, false);
                      try {
                        h.useFixedRequestCode();
                        // Built from the validated date, the chosen day number and the raw hour
                        // and notes text; meetingId then decides between insert and update.
                        ContentValues values = h.buildWeekendMeetingValues(
                                isWeekendMeeting,
                                txtDate.getValidDate(),
                                selectedDay,
                                txtHour.getText().toString(),
                                txtNotes.getText().toString());
                        if (meetingId == -1)
                          h.insertMeetingTime(values);
                        else
                          h.updateMeetingTime(meetingId, values);
                        // Only the summary for the kind being edited is refreshed; the other
                        // preference keeps its text.
                        if (isWeekendMeeting)
                          setSummaryMeetingTimesWeekend();
                        else
                          setSummaryMeetingTimesMidWeek();
                      } catch (Exception e) {
                        ErrorReporter.report(e, mActivity);
                      } finally {
                        h.closeHelper();
                      }
                      // Dismiss runs even after a reported error, and the list is reopened with
                      // forceList so it reflects what was stored.
                      alertDialog.dismiss();
                      OpenListMeetingTimes(getmDbHelper(), isWeekendMeeting, true);
                    }
                  };
                  // When the chosen day does not fit the meeting kind, a weekend meeting on a
                  // weekday or a midweek meeting on a weekend day, onSave is handed to a warning
                  // dialog. When the day fits, it is called straight away with the edit dialog and
                  // which 0.
                  if (isWeekendMeeting && !isWeekendDay)
                    ScheduleActivity.showMidweekWarningAlt(mContext, onSave);
                  else if (!isWeekendMeeting && isWeekendDay)
                    ScheduleActivity.showMidweekWarning(mContext, onSave);
                  else
                    onSave.onClick(alertDialog, 0);
                }
              }
            });
  }

  public static void OpenListGroupsService(Activity mActivity) {
    // Clears the pending id list shared through MeetingNavigator before the group dialog opens, so
    // selections from an earlier visit do not carry over.
    MeetingNavigator.pendingListIds = "";

    final MeetingScheduleQueries h = new MeetingScheduleQueries(mActivity, true);
    // The helper is closed in finally once showCursorDialog returns; any exception from the query
    // or the dialog is reported, not thrown.
    try {
      h.useFixedRequestCode();
      AppHelper.showCursorDialog(h.queryServiceGroups(),
              R.string.str_congregationAttendants,
              R.string.str_add, mActivity,
              GetCallBackServiceGroup(mActivity));
    } catch (Exception e) {
      ErrorReporter.report(e, mActivity);
    } finally {
      h.closeHelper();
    }
  }

  /**
   * Opens the editor for a new record. Its valid-from date is set to month 0, day 1 of the year
   * after today, and its default day is Saturday for weekend meetings or Monday for midweek
   * meetings. Hour and notes start as null.
   */
  private void InsertMeetingTime(boolean isWeekendMeeting) {
    DateValue yearValue = CommonUtils.today();
    yearValue.year++;
    yearValue.month = 0;
    yearValue.day = 1;
    InputMeetingTime(isWeekendMeeting, -1, yearValue,
            isWeekendMeeting ?
                    DateValue.DayOfWeek.saturday.ordinal() :
                    DateValue.DayOfWeek.monday.ordinal(), null, null);
  }

  /**
   * Every block follows the same order: find the preference, set its summary from storage, then
   * install the click listener. The text listeners save under preference.getKey(), which is the
   * same constant used for the lookup, so the static getters read back what was entered.
   */
  private void LoadPreferences() {

    prefLocalCongregationName = (PreferenceScreen) findPreference(KEY_prefLocalCongregationName);
    setSummaryCongregationName();
    prefLocalCongregationName.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(final Preference preference) {

        // On OK the text is written to shared preferences and the summary is updated from the
        // entered text, without reading storage back.
        OnTextEnteredListener salidaListener = new OnTextEnteredListener() {
          @Override
          public void onOkClicked(int dialogId, String text) {
            saveSettings(preference.getKey(), text);
            setSummaryCongregationName(text);
          }
        };

        AppHelper.showInputDialogByRes(getCongregationName(mContext),
                R.string.str_partRole_localCongregation,
                R.string.str_personName,
                mActivity, 0, salidaListener);
        return true;
      }
    });

    prefLocalCongregationMeetingTimesMidWeek =
            (PreferenceScreen) findPreference(KEY_prefLocalCongregationMeetingTimesMidweek);
    setSummaryMeetingTimesMidWeek();
    prefLocalCongregationMeetingTimesMidWeek.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {

        // forceList false: when no midweek times exist yet, the click goes straight to a
        // new-record editor instead of an empty list.
        OpenListMeetingTimes(getmDbHelper(), false, false);

        return true;
      }
    });

    prefLocalCongregationMeetingTimesWeekend =
            (PreferenceScreen) findPreference(KEY_prefLocalCongregationMeetingTimesWeekend);
    setSummaryMeetingTimesWeekend();
    prefLocalCongregationMeetingTimesWeekend.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {

        OpenListMeetingTimes(getmDbHelper(), true, false);

        return true;
      }
    });

    prefLocalCongregationAddress = (PreferenceScreen) findPreference(KEY_prefLocalCongregationAddress);
    setSummaryCongregationAddress();
    prefLocalCongregationAddress.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(final Preference preference) {
        OnTextEnteredListener salidaListener = new OnTextEnteredListener() {
          @Override
          public void onOkClicked(int dialogId, String text) {
            saveSettings(preference.getKey(), text);
            setSummaryCongregationAddress(text);
          }
        };

        AppHelper.showInputDialogByResDefault(getCongregationAddress(mContext),
                R.string.str_partRole_localCongregationAddress,
                R.string.str_congregationAddress,
                mActivity, 0, salidaListener);
        return true;
      }
    });

    prefLocalZoom = (PreferenceScreen) findPreference(KEY_prefLocalZoom);
    setSummaryZoom();
    prefLocalZoom.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(final Preference preference) {
        OnTextEnteredListener salidaListener = new OnTextEnteredListener() {
          @Override
          public void onOkClicked(int dialogId, String text) {
            saveSettings(preference.getKey(), text);
            setSummaryZoom(text);
          }
        };

        AppHelper.showInputDialogByResDefault(getZoomId(mContext),
                R.string.str_zoom,
                R.string.str_zoomDescription,
                mActivity, 0, salidaListener);
        return true;
      }
    });
    // Looked up by a literal key and given no summary; a click only opens the service group
    // dialog.
    PreferenceScreen prefConfServiceGroups = (PreferenceScreen) findPreference("prefConfServiceGroups");
    prefConfServiceGroups.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference eventPreference) {
        OpenListGroupsService(mActivity);
        return true;
      }
    });

    prefLocalWatchtowerConductor = (PreferenceScreen) findPreference(KEY_prefLocalWatchtowerConductor);
    setSummaryWatchtowerConductor();
    prefLocalWatchtowerConductor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(final Preference preference) {
        OnTextEnteredListener salidaListener = new OnTextEnteredListener() {
          @Override
          public void onOkClicked(int dialogId, String text) {
            saveSettings(preference.getKey(), text);
            setSummaryWatchtowerConductor(text);
          }
        };

        AppHelper.showInputDialogByRes(getWatchtowerConductor(mContext),
                R.string.str_partRole_localChairman,
                R.string.str_personName,
                mActivity, 0, salidaListener);
        return true;
      }
    });

    prefLocalResponsibleName = (PreferenceScreen) findPreference(KEY_prefLocalResponsibleName);
    setSummaryResponsibleName();
    prefLocalResponsibleName.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(final Preference preference) {
        OnTextEnteredListener salidaListener = new OnTextEnteredListener() {
          @Override
          public void onOkClicked(int dialogId, String text) {
            saveSettings(preference.getKey(), text);
            setSummaryResponsibleName(text);
          }
        };

        AppHelper.showInputDialogByRes(getResponsibleName(mContext),
                R.string.str_programResponsible,
                R.string.str_personName,
                mActivity, 0, salidaListener);
        return true;
      }
    });

    // The popup is filled on each click, and the click listener is set before showSimpleMenu runs.
    prefHalls = (SimpleMenuPreference) findPreference(KEY_prefLocalHalls);
    setHallsSummary();
    prefHalls.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        final Menu menu = prefHalls.getSimpleMenu();

        menu.add(0, HALLS_NONE, 0, String.valueOf(0));
        menu.add(0, HALLS_ONE, 0, String.valueOf(1));
        menu.add(0, HALLS_TWO, 0, String.valueOf(2));

        prefHalls.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {

            // The item id is the hall count, because HALLS_NONE, HALLS_ONE and HALLS_TWO equal the
            // labels 0, 1 and 2. It is saved as an int, which is the type getHalls reads back.
            int nHall = item.getItemId();

            setHallsSummary(nHall);

            saveSettings(KEY_prefLocalHalls, nHall);
            return true;
          }
        });
        prefHalls.showSimpleMenu();

        return true;
      }
    });

    PreferenceScreen pref3 = (PreferenceScreen) findPreference("prefLocalCongregationAttendants");
    pref3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {

        // Returns whatever openPreference reports for the nested screen key.
        return openPreference("PREFS_LOCALCONGREGATION_ATTENDANTS");
      }
    });
  }

  /**
   * Shows the stored schedules for one meeting kind; a null cursor shows nothing. With no rows, a
   * new-record editor opens unless forceList is true, which callers pass after a save or cancel.
   * Otherwise a list dialog appears, and the cursor stays open while that dialog uses it.
   */
  private void OpenListMeetingTimes(MeetingScheduleQueries h, final boolean isWeekendMeeting, final boolean forceList) {
    final Cursor c = h.getMeetingTimesSchedule(isWeekendMeeting);
    if (c != null) {
      if (c.getCount() == 0) {
        if (!forceList)
          InsertMeetingTime(isWeekendMeeting);
      } else {
        new AlertDialog.Builder(mActivity).
                setTitle(R.string.str_scheduleEmpty)
                .setIcon(AppHelper.getAppIcon(mActivity))

                .setAdapter(GetAdapterMeetingTime(c, mActivity), new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // List positions match cursor rows one to one, so moving to which reads the
                    // tapped record's id, date, day, hour and notes.
                    c.moveToPosition(which);
                    InputMeetingTime(isWeekendMeeting,
                            c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)),
                            new DateValue(c),
                            c.getInt(c.getColumnIndexOrThrow("DayOfWeek")),
                            c.getString(c.getColumnIndexOrThrow("Hour")),
                            c.getString(c.getColumnIndexOrThrow("Notes")));
                  }
                }).

                setNegativeButton(R.string.content_cancel, null).

                setNeutralButton(R.string.str_addItem, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    InsertMeetingTime(isWeekendMeeting);
                  }
                }).
                show();
      }
    }
  }

  private static View ViewMeetingTime(Context ctx) {
    return AppHelper.inflateLayout(ctx, R.layout.dialog_meetingtime);
  }

  /**
   * Returns the empty string when nothing has been saved yet.
   */
  public static String getCongregationAddress(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_prefLocalCongregationAddress, "");
  }

  public static String getCongregationName(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_prefLocalCongregationName, "");
  }

  public static int getHalls(Context ctx) {
    // Reads the saved int, or 1 when unset. Turning it into a string and parsing it again gives
    // back the same number.
    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getInt(KEY_prefLocalHalls, 1) +
            "");
  }

  /**
   * Turns a day number from the given column into its weekday name and joins it with the row's
   * Hour. Only 0 to 6 index array_weekDaysLong; for example 3 picks the fourth entry. Any other
   * value leaves the name null before concat.
   */
  public static String getMeetingTimeSummary(Context ctx, Cursor c, int columnIndex) {
    int value = c.getInt(columnIndex);
    String cMap = null;
    if (value >= 0 && value <= 6)
      cMap = ctx.getResources().getStringArray(R.array.array_weekDaysLong)[value];
    return StringUtils.concat(
            cMap,
            c.getString(c.getColumnIndexOrThrow("Hour")));
  }

  /**
   * Joins the "valid since" caption with the display text of the date.
   */
  private static String getMeetingTimeTitle(Context ctx, DateValue value) {
    return StringUtils.concat(ctx.getString(R.string.str_validSince),
            value.toDisplayText(ctx));
  }

  /**
   * Copies the given date, so the caller's value is not changed, and moves the copy to the weekday
   * of the weekend meeting time found for that date. The row is read only when the cursor reports
   * isFirst. Otherwise the default Saturday is kept; cursor and helper are closed in finally.
   */
  public static DateValue getPublictalkAssignmentDate(Context ctx, DateValue wtReviewDate) {
    final DateValue result = wtReviewDate.copy();
    DayOfWeek assignedDay = DayOfWeek.saturday;
    MeetingScheduleQueries h1 = new MeetingScheduleQueries(ctx, true);
    Cursor c = null;
    try {
      h1.useFixedRequestCode();
      c = h1.getMeetingTimes(wtReviewDate, true);
      if (c != null) {
        if (c.isFirst()) {
          int day = c.getInt(c.getColumnIndexOrThrow("DayOfWeek"));
          assignedDay = DayOfWeek.fromNumber(day);
        }
      }
    } finally {
      if (c != null)
        c.close();
      h1.closeHelper();
    }

    result.setDayOfWeek(assignedDay);
    return result;
  }

  public static String getResponsibleName(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_prefLocalResponsibleName, "");
  }

  public static String getWatchtowerConductor(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_prefLocalWatchtowerConductor, "");
  }

  public static String getZoomId(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_prefLocalZoom, "");
  }

  /**
   * Creates the shared helper on first use with the fixed request code, so every meeting-time
   * dialog in this instance reuses one connection until close.
   */
  private MeetingScheduleQueries getmDbHelper() {
    if (mDbHelper == null) {
      mDbHelper = new MeetingScheduleQueries(mActivity, false);
      mDbHelper.useFixedRequestCode();
    }
    return mDbHelper;
  }

  private void setHallsSummary() {
    setHallsSummary(getHalls(mContext));
  }

  /**
   * Shows the number as plain text, for example 2 becomes "2".
   */
  private void setHallsSummary(int nHall) {
    prefHalls.setSummary(nHall + "");
  }

  private void setSummaryCongregationAddress() {
    setSummaryCongregationAddress(getCongregationAddress(mContext));
  }

  private void setSummaryCongregationAddress(String value) {
    // A blank value shows a hint resource in place of an empty summary; the same rule holds for
    // the other text summaries below.
    if (StringUtils.isBlank(value))
      prefLocalCongregationAddress.setSummary(R.string.str_congregationAddress);
    else
      prefLocalCongregationAddress.setSummary(value);
  }

  private void setSummaryCongregationName() {
    setSummaryCongregationName(getCongregationName(mContext));
  }

  private void setSummaryCongregationName(String value) {
    if (StringUtils.isBlank(value))
      prefLocalCongregationName.setSummary(R.string.str_personName);
    else
      prefLocalCongregationName.setSummary(value);
  }

  private void setSummaryMeetingTimesMidWeek() {
    setSummaryMeetingTimesMidWeek(prefLocalCongregationMeetingTimesMidWeek, false);
  }

  /**
   * Serves both meeting kinds despite its name; isWeekend picks which schedule is read. It queries
   * the times valid today and shows the first row's weekday and hour, or the "schedule empty" text
   * when there is no first row.
   */
  private void setSummaryMeetingTimesMidWeek(PreferenceScreen pref, boolean isWeekend) {
    MeetingScheduleQueries h2 = new MeetingScheduleQueries(mContext, true);
    Cursor c = null;
    try {
      h2.useFixedRequestCode();
      c = h2.getMeetingTimes(CommonUtils.today(), isWeekend);
      pref.setSummary((c != null && c.isFirst()) ?
              getMeetingTimeSummary(mContext, c, c.getColumnIndex("DayOfWeek"))
              :
              mContext.getString(R.string.str_scheduleEmpty));
    } finally {
      if (c != null)
        c.close();
      h2.closeHelper();
    }
  }

  private void setSummaryMeetingTimesWeekend() {
    // Reuses the midweek method with the weekend preference and isWeekend set to true.
    setSummaryMeetingTimesMidWeek(prefLocalCongregationMeetingTimesWeekend, true);
  }

  private void setSummaryResponsibleName() {
    setSummaryResponsibleName(getResponsibleName(mContext));
  }

  private void setSummaryResponsibleName(String value) {
    if (StringUtils.isBlank(value))
      prefLocalResponsibleName.setSummary(R.string.str_personName);
    else
      prefLocalResponsibleName.setSummary(value);
  }

  private void setSummaryWatchtowerConductor() {
    setSummaryWatchtowerConductor(getWatchtowerConductor(mContext));
  }

  private void setSummaryWatchtowerConductor(String value) {
    if (StringUtils.isBlank(value))
      prefLocalWatchtowerConductor.setSummary(R.string.str_personName);
    else
      prefLocalWatchtowerConductor.setSummary(value);
  }

  private void setSummaryZoom() {
    setSummaryZoom(getZoomId(mContext));
  }

  private void setSummaryZoom(String value) {
    if (StringUtils.isBlank(value))
      prefLocalZoom.setSummary(R.string.str_zoomDescription);
    else
      prefLocalZoom.setSummary(value);
  }

  /**
   * Runs the base dispose first, then releases the lazily created helper and clears the field so a
   * later getmDbHelper builds a new one.
   */
  @Override
  public void close() {
    super.dispose();
    if (mDbHelper != null) {
      mDbHelper.closeHelper();
      mDbHelper = null;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results for request code 1016, the student search, are forwarded; any
    // exception while handling them is reported, not thrown.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 1016) {
        try {
          MeetingNavigator.handleActivityResult(requestCode, resultCode, data, mActivity);
        } catch (Exception e) {
          ErrorReporter.report(e, mActivity);
        }
      }
    }
  }

}
