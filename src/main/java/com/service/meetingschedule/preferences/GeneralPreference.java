/*
 * Backs the general settings screen: dialogs for editing congregations and public-talk subjects, a
 * weekly public-talk reminder alarm, and a document-picker choice of outlines folder. The reminder
 * path runs from the checkbox's change listener through a week-day dialog into saveSettings and
 * scheduleNotificationReminder, which computes the next noon on the chosen day and hands it to
 * AlarmScheduler; unchecking cancels the alarm instead. The list dialogs reopen themselves after
 * each add, edit, delete or cancel, and each callback opens and closes its own
 * MeetingScheduleQueries. Successful results from the picker and the selection lists return
 * through onActivityResult, keyed by request codes 10, 1015 and 1025.
 */
package com.service.meetingschedule.preferences;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.resources.AlarmScheduler;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.AlarmReceiver;
import com.service.meetingschedule.MeetingNavigator;
import com.service.meetingschedule.MeetingScheduleQueries;
import com.service.meetingschedule.PublicTalkListActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.SpeakerListActivity;
import app.export.ExportHelper;
import util.ErrorReporter;

import java.util.Calendar;

public class GeneralPreference extends PreferenceBase {

    /**
     * Request code for the folder picker; it must differ from 1015 and 1025, which share the same
     * switch in onActivityResult.
     */
    private static final int GET_OUTLINES_FOLDER = 10;

    private static final String Key_prefGeralPublictalkReminder1 = "prefGeralPublictalkReminder1";
    /**
     * Holds the index chosen in the week-day dialog (0 to 5), not the day number itself; readers
     * add 1 before using it as a day.
     */
    private static final String Key_prefGeralPublictalkReminder1Day = "prefGeralPublictalkReminder1Day";

    private static final String Key_prefOutlinesFolder = "prefOutlinesFolder";
    /**
     * Public so other code can read the stored folder Uri; GetOutlinesFolder reads it together
     * with Key_prefOutlinesFolder.
     */
    public static final String Key_prefOutlinesUri = "prefOutlinesUri";

    private CheckBoxPreference prefGeralPublictalkReminder1;
    private PreferenceScreen prefOutlinesFolder;

    public GeneralPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public GeneralPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    /**
     * Only writes the stored flag to false; it does not cancel an alarm that is already scheduled.
     */
    public static void DisabledPublicTalkReminder(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Key_prefGeralPublictalkReminder1, false);
        editor.apply();
    }

    /**
     * The view binder handles only the Favorite column and returns false for every other column,
     * so the adapter's default text binding fills text1 with Name.
     */
    public static SimpleCursorAdapter GetAdapterCongregation(final Cursor cursor, Activity activity) {

        String[] from = new String[]{"Name", "Favorite"};
        int[] to = new int[]{android.R.id.text1, R.id.ImageFavorite};

        SimpleCursorAdapter notes = new SimpleCursorAdapter(activity, R.layout.congregation_row, cursor, from, to, 0);
        notes.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex != cursor.getColumnIndex("Favorite"))
                    return false;
                ImageView image = (ImageView) view;
                long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // A row whose _id is -2 shows no image at all, whatever its Favorite value.
                if (_id == -2) {
                    image.setImageDrawable(null);
                } else {
                    int favorite = cursor.getInt(columnIndex);
                    // Favorite 0 shows the empty star; any other value shows the filled star.
                    image.setImageResource(favorite == 0 ? R.drawable.com_ic_star_border_24px : R.drawable.ic_baseline_star_24px);
                }
                return true;
            }
        });
        return notes;
    }

    public static ExportHelper.DocumentSource GetOutlinesFolder(Context context) {

        return ExportHelper.getDocumentSource(context, Key_prefOutlinesUri, Key_prefOutlinesFolder);
    }

    private static void InputCongregation(final Activity activity, long idGroup, String nameGroup, int active) {

        View viewDialog = ViewCongregation(activity);

        // An id of -2 marks a congregation that is being added
        CheckBox chkFavorite = viewDialog.findViewById(R.id.chkFavorite);
        chkFavorite.setChecked((idGroup == -2) ? true : active != 0);

        // Each database callback opens a fresh MeetingScheduleQueries, closes it in finally, and
        // then reopens the congregation list, so the list comes back even when the query throws.
        AppHelper.GroupSearchListener listener = new AppHelper.GroupSearchListener() {
            @Override
            public void onCancel() {
                OpenListCongregation(activity);
            }

            @Override
            public boolean onDeleteGroup(long idGroup) {
                MeetingScheduleQueries db = new MeetingScheduleQueries(activity, false);
                try {
                    db.useFixedRequestCode();
                    return db.deleteCongregation(idGroup);
                } finally {
                    db.close();
                    OpenListCongregation(activity);
                }
            }

            @Override
            public boolean onEditGroup(long idGroup, String nameGroup, View viewDialog) {
                // Reads the favorite checkbox from the dialog view handed back by the callback,
                // then stores it as an int through checkBoxToInt.
                int active = AppHelper.checkBoxToInt((CheckBox) viewDialog.findViewById(R.id.chkFavorite));

                MeetingScheduleQueries db = new MeetingScheduleQueries(activity, false);
                try {
                    db.useFixedRequestCode();
                    return db.updateCongregation(idGroup, nameGroup, active);
                } finally {
                    db.close();
                    OpenListCongregation(activity);
                }
            }

            @Override
            public long onNewGroup(String nameGroup, View viewDialog) {

                int active = AppHelper.checkBoxToInt((CheckBox) viewDialog.findViewById(R.id.chkFavorite));

                MeetingScheduleQueries db = new MeetingScheduleQueries(activity, false);
                try {
                    db.useFixedRequestCode();
                    return MeetingNavigator.saveStudentWithPending(nameGroup, active, db);
                } finally {
                    db.close();
                    OpenListCongregation(activity);
                }
            }

            @Override
            public void onSearchClick(long idGroup) {
                Intent intent = new Intent(activity, SpeakerListActivity.class);
                intent.putExtra("ForMultiSelection", true);
                intent.putExtra("IdParent", idGroup);

                // Request code 1025 must match the case that onActivityResult forwards to
                // MeetingNavigator.handleActivityResult.
                activity.startActivityForResult(intent, 1025);
            }
        };

        AppHelper.showGroupDialog(nameGroup, idGroup, activity, R.string.mnu_students, R.string.mnu_add_group, viewDialog, listener);
    }

    private void LoadPreferences() {

        Preference.OnPreferenceChangeListener prefBackup = getPrefBackupChangeListener();

        CheckBoxPreference prefConfLastNameFirst = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
        // Last-name-first only needs the shared backup change listener; its stored value is
        // handled by the preference itself.
        prefConfLastNameFirst.setOnPreferenceChangeListener(prefBackup);

        PreferenceScreen prefPublictalksSubject = (PreferenceScreen) findPreference("prefConfPublicTalksSubject");
        prefPublictalksSubject.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                OpenListPublicTalkSubject(mActivity);
                return true;
            }
        });

        PreferenceScreen prefCongregationPrefs = (PreferenceScreen) findPreference("prefConfCongregation");
        prefCongregationPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                OpenListCongregation(mActivity);
                return true;
            }
        });

        prefGeralPublictalkReminder1 = (CheckBoxPreference) findPreference(Key_prefGeralPublictalkReminder1);
        // The summary is set from the stored day before the listener is attached, so the screen
        // shows the saved day on open.
        setSummaryGeralReminder1();
        prefGeralPublictalkReminder1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Checking the box does not commit here: returning false below keeps it unchecked
                // until a day is picked, and then the dialog checks it. Cancelling the dialog
                // leaves it unchecked and the alarm unchanged.
                if (newValue.equals(Boolean.TRUE)) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle(R.string.name_weekDays);

                    // Offer the week days after the first entry of the array
                    CharSequence[] daysWeek = mContext.getResources().getTextArray(R.array.array_weekDaysLong);
                    CharSequence[] daysWeek2 = new CharSequence[6];
                    // Copies array entries 1 to 6 into slots 0 to 5, so dialog index 0 shows array
                    // entry 1.
                    for (int i = 1; i <= 6; i++) {
                        daysWeek2[i - 1] = daysWeek[i];
                    }

                    alert.setSingleChoiceItems(daysWeek2, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Set by hand because the change listener returned false and so did
                            // not check the box.
                            prefGeralPublictalkReminder1.setChecked(true);

                            saveSettings(Key_prefGeralPublictalkReminder1Day, whichButton);
                            setSummaryGeralReminder1(whichButton);
                            // The scheduler takes the dialog index plus one: picking index 0
                            // schedules day 1, the same offset the no-argument overload and
                            // setSummaryGeralReminder1 use.
                            scheduleNotificationReminder(mContext, true, whichButton + 1);

                            dialog.dismiss();

                            AppHelper.showPermissionPrompt(mContext);
                        }
                    });

                    alert.setNegativeButton(android.R.string.cancel, null);
                    alert.show();
                    return false;
                } else {
                    // Unchecking cancels the pending alarm and returns true so the unchecked value
                    // is stored.
                    scheduleNotificationReminder(mContext, false, 0);
                    backupManagerDataChanged();
                    return true;
                }
            }
        });

        prefOutlinesFolder = (PreferenceScreen) findPreference(Key_prefOutlinesFolder);
        SetSummaryOutlinesFolder();
        prefOutlinesFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = ExportHelper.createOpenIntent(mContext, Key_prefOutlinesUri, Key_prefOutlinesFolder,
                        (String) prefOutlinesFolder.getTitle());
                // The chosen folder comes back to onActivityResult under GET_OUTLINES_FOLDER and
                // is saved by saveOutLineFolder.
                startActivityForResult(intent, GET_OUTLINES_FOLDER);
                return true;
            }
        });

    }

    /**
     * Shows every congregation from getCongregationCursor; tapping a row opens it for editing, and
     * the neutral button opens an empty entry.
     */
    public static void OpenListCongregation(final Activity activity) {

        MeetingScheduleQueries db = new MeetingScheduleQueries(activity, true);
        try {
            db.useFixedRequestCode();

            // Shared static field in MeetingNavigator; it is cleared each time this list opens.
            MeetingNavigator.pendingListIds = "";
            final Cursor cursor = db.getCongregationCursor();
            // A null cursor shows no dialog at all.
            if (cursor != null) {

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.mnu_congregations)
                        .setIcon(AppHelper.getAppIcon(activity))
                        .setAdapter(GetAdapterCongregation(cursor, activity), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Moves the cursor to the tapped position so the reads below come
                                // from that row.
                                cursor.moveToPosition(which);

                                InputCongregation(activity, cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                                        cursor.getInt(cursor.getColumnIndexOrThrow("Favorite")));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.mnu_add_group, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes -2, an empty name and active 0; InputCongregation still
                                // pre-checks the favorite box for -2.
                                InputCongregation(activity, -2, "", 0);
                            }
                        }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                cursor.close();
                            }
                        });
            }
        } catch (Exception ex) {
            // A failure while building the list is reported and no dialog is shown.
            ErrorReporter.report(ex, activity);
        } finally {
            db.close();
        }
    }

    /**
     * Shows the public-talk subjects in a cursor dialog; every callback reopens this list after
     * its query, the same pattern as the congregation list.
     */
    public static void OpenListPublicTalkSubject(final Activity activity) {

        MeetingNavigator.pendingListIds = "";

        MeetingScheduleQueries db = new MeetingScheduleQueries(activity, true);
        try {
            db.useFixedRequestCode();

            final Cursor cursor = db.queryPublicTalkSubjects();
            AppHelper.GroupSearchListener listener = new AppHelper.GroupSearchListener() {
                @Override
                public void onCancel() {
                    OpenListPublicTalkSubject(activity);
                }

                @Override
                public boolean onDeleteGroup(long idGroup) {

                    MeetingScheduleQueries db = new MeetingScheduleQueries(activity, false);
                    try {
                        db.useFixedRequestCode();

                        return db.isPublicTalkSubjectUsed(idGroup);
                    } finally {
                        db.close();
                        OpenListPublicTalkSubject(activity);
                    }
                }

                @Override
                public boolean onEditGroup(long idGroup, String nameGroup, View viewDialog) {

                    MeetingScheduleQueries db = new MeetingScheduleQueries(activity, false);
                    try {
                        db.useFixedRequestCode();
                        return db.updatePublicTalkSubject(idGroup, nameGroup);
                    } finally {
                        db.close();
                        OpenListPublicTalkSubject(activity);
                    }
                }

                @Override
                public long onNewGroup(String nameGroup, View viewDialog) {

                    MeetingScheduleQueries db = new MeetingScheduleQueries(activity, false);
                    try {
                        db.useFixedRequestCode();
                        return MeetingNavigator.saveSubjectWithPending(nameGroup, db);
                    } finally {
                        db.close();
                        OpenListPublicTalkSubject(activity);
                    }
                }

                @Override
                public void onSearchClick(long idGroup) {

                    Intent intent = new Intent(activity, PublicTalkListActivity.class);
                    intent.putExtra("ForMultiSelection", true);
                    intent.putExtra("IdParent", idGroup);

                    // Request code 1015 must match the case in onActivityResult that forwards to
                    // MeetingNavigator.handleActivityResult.
                    activity.startActivityForResult(intent, 1015);
                }
            };

            AppHelper.showCursorDialogSimple(cursor, R.string.mnu_publicsubject, activity, listener);

        } finally {
            db.close();
        }

    }

    private void SetSummaryOutlinesFolder() {

        // Shows the display name of the source stored under the outlines Uri and folder keys.
        prefOutlinesFolder.setSummary(GetOutlinesFolder(mContext).getDisplayName(mContext));
    }

    public static View ViewCongregation(Context context) {
        return AppHelper.inflateLayout(context, R.layout.dialog_congregation);
    }

    private static void cancelNotification(Context context) {
        AlarmScheduler.cancel(context, AlarmReceiver.getPendingIntent(context));
    }

    public static boolean isPublictalkReminderEnabled(Context context) {
        return isPublictalkReminderEnabled(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private static boolean isPublictalkReminderEnabled(SharedPreferences sharedPref) {
        // Defaults to true, so the reminder counts as enabled until the box is unchecked.
        return sharedPref.getBoolean(Key_prefGeralPublictalkReminder1, true);
    }

    private void saveOutLineFolder(Intent resultData) {

        saveSettingsFolderRead(resultData, Key_prefOutlinesUri, Key_prefOutlinesFolder);
        SetSummaryOutlinesFolder();
    }

    /**
     * Reschedules from stored values alone; with nothing stored, enabled is true and the index is
     * 0, so the alarm goes to day 1.
     */
    public static void scheduleNotificationReminder(Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean enable = isPublictalkReminderEnabled(sharedPref);
        int dayWeek = sharedPref.getInt(Key_prefGeralPublictalkReminder1Day, 0);

        scheduleNotificationReminder(context, enable, dayWeek + 1);
    }

    private static void scheduleNotificationReminder(Context context, Calendar calDay) {

        AlarmScheduler.schedule(context, calDay, AlarmReceiver.getPendingIntent(context));
    }

    /**
     * dayWeek must use the same numbering as DateValue.getDay, because the two are compared
     * directly.
     */
    private static void scheduleNotificationReminder(Context context, boolean enable, int dayWeek) {

        if (enable) {

            CommonUtils.DateValue dateSunday = CommonUtils.getToday();
            // If today is already the target day and the hour is 12 or later, the date moves a
            // week ahead; for example, on the target day at 15:00 the alarm goes to the same
            // weekday next week at 12:00, while at 09:00 the else branch sets the day from
            // fromDayIndex.
            if (dateSunday.getDay() == dayWeek &&
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) {

                dateSunday.addDays(7);
            } else {
                dateSunday.setDay(CommonUtils.DateValue.fromDayIndex(dayWeek));
            }
            Calendar calendar = dateSunday.toCalendar();

            // Hour, minute and second are pinned so the reminder fires at 12:00:00 on the chosen
            // date.
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            scheduleNotificationReminder(context, calendar);
        } else {
            cancelNotification(context);
        }

    }

    private void setSummaryGeralReminder1() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        int prefDay = prefs.getInt(Key_prefGeralPublictalkReminder1Day, 0);
        setSummaryGeralReminder1(prefDay);
    }

    private void setSummaryGeralReminder1(int day) {
        // Accepts 0 to 6 and shows the name of day+1; stored values come from the dialog as 0 to
        // 5, and anything out of range leaves the checked summary empty.
        if (day >= 0 && day <= 6) {

            prefGeralPublictalkReminder1.setSummaryOn(CommonUtils.getDayName(mContext, day + 1));

        } else {
            prefGeralPublictalkReminder1.setSummaryOn("");
        }
    }

    @Override
    public void close() {

        // Closing simply hands over to the base class's dispose.
        dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        try {

            // Only successful results are handled, so a cancelled folder picker leaves the saved
            // folder as it was.
            if (resultCode == Activity.RESULT_OK) {

                switch (requestCode) {

                    // Both selection lists started from the group dialogs share one handler in
                    // MeetingNavigator.
                    case 1025:
                    case 1015:

                        MeetingNavigator.handleActivityResult(requestCode, resultCode, resultData, mActivity);
                        break;
                    case GET_OUTLINES_FOLDER:
                        saveOutLineFolder(resultData);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception ex) {
            // Any failure in handling a result is reported instead of being thrown back to the
            // caller.
            ErrorReporter.report(ex, mActivity);
        }
    }
}
