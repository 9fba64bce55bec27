/*
 * Supplies the app-specific answers that the AppPreferenceHost base asks for. These cover the
 * entries and headers on the settings and import/export screens, and the preference object,
 * fragment or fragment class name for a preference key. They also cover the database adapter,
 * backup key, data folder, reminder channel and resource ids. Key strings such as "PREFS_GENERAL"
 * tie these together: the screen entries carry them, and createPreference,
 * createPreferenceFragment and getPreferenceFragmentClassName each map the same ten keys to
 * matching classes, returning null for any other key. Header-based screens name the fragments by
 * literal class-name strings instead, so a renamed fragment class must be changed in both places.
 */
package com.service.meetingschedule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import androidx.multidex.MultiDex;

import app.database.DbAdapter;
import app.resources.AppPreferenceHost;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS140ExcelPreference;
import com.service.meetingschedule.preferences.ExportS140ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS99Preference;
import com.service.meetingschedule.preferences.ExportS99PreferenceFragment;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.GeneralPreferenceFragment;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.ImportPreferenceFragment;
import com.service.meetingschedule.preferences.LocalCongregationAttendantsPreference;
import com.service.meetingschedule.preferences.LocalCongregationAttendantsPreferenceFragment;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreferenceFragment;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends AppPreferenceHost {

	/**
	 * MultiDex.install comes after super.attachBaseContext because it needs the attached base
	 * context, and runs this early so the extra dex files are loaded before other application code
	 * uses their classes.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	/**
	 * Adds the import entry before the export entry, so they appear in that order; the keys given
	 * here are the ones createPreference and createPreferenceFragment later resolve, and the
	 * numeric title ids are the same ones addImportExportHeaders uses.
	 */
	@Override
	public void addImportExportPreferences(PreferenceScreen preferenceScreen, Activity activity,
			Class<?> classActivity, Preference.OnPreferenceClickListener clickListener) {
		preferenceScreen
				.addPreference(PreferenceBase.getPreference(2131755237, "PREFS_IMPORT",
						activity, classActivity, clickListener));

		preferenceScreen.addPreference(PreferenceBase.getPreference(2131755209,
				"PREFS_EXPORT", activity, classActivity, clickListener));
	}

	/**
	 * Adds the three top-level settings entries in order; the export sub-screen keys and the
	 * attendants key are not listed here and are only handled by the create methods below.
	 */
	@Override
	public void addSettingsPreferences(PreferenceScreen preferenceScreen, Activity activity, Class<?> classActivity,
			Preference.OnPreferenceClickListener clickListener) {
		preferenceScreen.addPreference(PreferenceBase.getPreference(2131755303,
				"PREFS_GENERAL", activity, classActivity, clickListener));

		preferenceScreen.addPreference(PreferenceBase.getPreference(2131755614,
				"PREFS_LOCALCONGREGATION", activity, classActivity, clickListener));

		preferenceScreen.addPreference(PreferenceBase.getPreference(2131755723,
				"PREFS_PREDEFINED_TEXTS", activity, classActivity, clickListener));
	}

	@Override
	public String getBackupKey() {
		return "bks";
	}

	/**
	 * Each call builds a new MeetingScheduleQueries and applies useFixedRequestCode before handing
	 * it out, the same setup the activity code below does before every query; that activity code
	 * closes such helpers with closeHelper when finished.
	 */
	@Override
	public DbAdapter getDbAdapter(Context context, boolean hasWriteAccess) {
		MeetingScheduleQueries dbHelper = new MeetingScheduleQueries(context, hasWriteAccess);
		dbHelper.useFixedRequestCode();
		return dbHelper;
	}

	@Override
	public String getDataFolderName() {
		return "dataMeeting";
	}

	/**
	 * Each recognised key first adds its XML hierarchy to the given activity and only then builds
	 * the matching PreferenceBase, so the activity's screen already holds those preferences when
	 * the object is created. A null prefKey throws NullPointerException at the first equals call.
	 */
	@Override
	public PreferenceBase createPreference(PreferenceActivity activity, String prefKey) {
		if (prefKey.equals("PREFS_GENERAL")) {
			activity.addPreferencesFromResource(R.xml.preferences_general);
			return new GeneralPreference(activity);
		} else if (prefKey.equals("PREFS_LOCALCONGREGATION")) {
			activity.addPreferencesFromResource(R.xml.preferences_localcongregation);
			return new LocalCongregationPreference(activity);
		} else if (prefKey.equals("PREFS_PREDEFINED_TEXTS")) {
			activity.addPreferencesFromResource(R.xml.preferences_predefined_texts);
			return new PredefinedTextsPreference(activity);
		} else if (prefKey.equals("PREFS_IMPORT")) {
			activity.addPreferencesFromResource(R.xml.com_preferences_import);
			return new ImportPreference(activity);
		} else if (prefKey.equals("PREFS_EXPORT")) {
			activity.addPreferencesFromResource(R.xml.preferences_export);
			return new ExportPreference(activity);
		} else if (prefKey.equals("PREFS_EXPORT_S89_PDF")) {
			activity.addPreferencesFromResource(R.xml.preferences_export_s89_pdf);
			return new ExportS89PdfPreference(activity);
		} else if (prefKey.equals("PREFS_EXPORT_S89_EXCEL")) {
			activity.addPreferencesFromResource(R.xml.preferences_export_s89_excel);
			return new ExportS89ExcelPreference(activity);
		} else if (prefKey.equals("PREFS_EXPORT_S99")) {
			activity.addPreferencesFromResource(R.xml.preferences_export_s99);
			return new ExportS99Preference(activity);
		} else if (prefKey.equals("PREFS_EXPORT_S140_EXCEL")) {
			activity.addPreferencesFromResource(R.xml.preferences_export_s140_excel);
			return new ExportS140ExcelPreference(activity);
		} else if (prefKey.equals("PREFS_LOCALCONGREGATION_ATTENDANTS")) {
			activity.addPreferencesFromResource(R.xml.preferences_localcongregation_attendants);
			return new LocalCongregationAttendantsPreference(activity);
		}
		// An unmatched key ends here with null, so callers must handle a null result.
		return null;
	}

	/**
	 * Maps the same ten keys as createPreference to fragment instances, without loading any XML;
	 * keep both lists in step when adding a screen.
	 */
	@Override
	public PreferenceFragmentBase createPreferenceFragment(String prefKey) {
		if (prefKey.equals("PREFS_GENERAL")) {
			return new GeneralPreferenceFragment();
		} else if (prefKey.equals("PREFS_LOCALCONGREGATION")) {
			return new LocalCongregationPreferenceFragment();
		} else if (prefKey.equals("PREFS_PREDEFINED_TEXTS")) {
			return new PredefinedTextsPreferenceFragment();
		} else if (prefKey.equals("PREFS_IMPORT")) {
			return new ImportPreferenceFragment();
		} else if (prefKey.equals("PREFS_EXPORT")) {
			return new ExportPreferenceFragment();
		} else if (prefKey.equals("PREFS_EXPORT_S89_PDF")) {
			return new ExportS89PdfPreferenceFragment();
		} else if (prefKey.equals("PREFS_EXPORT_S89_EXCEL")) {
			return new ExportS89ExcelPreferenceFragment();
		} else if (prefKey.equals("PREFS_EXPORT_S99")) {
			return new ExportS99PreferenceFragment();
		} else if (prefKey.equals("PREFS_EXPORT_S140_EXCEL")) {
			return new ExportS140ExcelPreferenceFragment();
		} else if (prefKey.equals("PREFS_LOCALCONGREGATION_ATTENDANTS")) {
			return new LocalCongregationAttendantsPreferenceFragment();
		}
		return null;
	}

	/**
	 * Uses class literals and getName, so for "PREFS_GENERAL" the result is
	 * "com.service.meetingschedule.preferences.GeneralPreferenceFragment", the same string
	 * addSettingsHeaders writes by hand; a class rename is picked up here automatically but not in
	 * the header methods.
	 */
	@Override
	public String getPreferenceFragmentClassName(String prefKey) {
		Class<?> cls = null;
		if (prefKey.equals("PREFS_GENERAL")) {
			cls = GeneralPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_LOCALCONGREGATION")) {
			cls = LocalCongregationPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_PREDEFINED_TEXTS")) {
			cls = PredefinedTextsPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_IMPORT")) {
			cls = ImportPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_EXPORT")) {
			cls = ExportPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_EXPORT_S89_PDF")) {
			cls = ExportS89PdfPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_EXPORT_S89_EXCEL")) {
			cls = ExportS89ExcelPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_EXPORT_S99")) {
			cls = ExportS99PreferenceFragment.class;
		} else if (prefKey.equals("PREFS_EXPORT_S140_EXCEL")) {
			cls = ExportS140ExcelPreferenceFragment.class;
		} else if (prefKey.equals("PREFS_LOCALCONGREGATION_ATTENDANTS")) {
			cls = LocalCongregationAttendantsPreferenceFragment.class;
		}
		// cls stays null when no branch matched, giving null instead of calling getName on null.
		return cls == null ? null : cls.getName();
	}

	@Override
	public int getLanguagesNameRes() {
		return R.array.LanguagesName;
	}

	@Override
	public int getLanguagesValuesRes() {
		return R.array.LanguagesValues;
	}

	@Override
	public int getVersionNotesResId() {
		return R.array.updateNotes;
	}

	@Override
	public int getVersionCodesResId() {
		return R.array.updateVersions;
	}

	/**
	 * Reflection over the generated R.string class returns one public static Field per string
	 * resource of this app.
	 */
	@Override
	public Field[] getStringFields() {
		return R.string.class.getFields();
	}

	@Override
	public String getReminderChannelId() {
		return "invitations_talks";
	}

	/**
	 * Returns true only when the public-talk reminder setting is on and no reminder PendingIntent
	 * is found; FLAG_NO_CREATE is the platform flag that asks for an existing PendingIntent
	 * without creating one.
	 */
	@Override
	public boolean needsPublicTalkReminder(Context context) {
		if (GeneralPreference.isPublictalkReminderEnabled(context)) {
			if (AlarmReceiver.getPendingReminder(context, PendingIntent.FLAG_NO_CREATE) == null)
				return true;
		}

		return false;
	}

	/**
	 * Builds a fresh Header for each entry, because the list stores references and reusing one
	 * object would leave two list items pointing at the same, last-written values. Fragment names
	 * are literal strings, so they must match the real class names exactly; the title ids repeat
	 * those in addImportExportPreferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void addImportExportHeaders(List<PreferenceActivity.Header> target, Context context) {
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.fragment = "com.service.meetingschedule.preferences.ImportPreferenceFragment";
		header.titleRes = 2131755237;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = "com.service.meetingschedule.preferences.ExportPreferenceFragment";
		header.titleRes = 2131755209;
		target.add(header);
	}

	/**
	 * Header equivalent of addSettingsPreferences: the same three screens, in the same order, with
	 * the same title ids.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void addSettingsHeaders(List<PreferenceActivity.Header> target) {
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.fragment = "com.service.meetingschedule.preferences.GeneralPreferenceFragment";
		header.titleRes = 2131755303;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = "com.service.meetingschedule.preferences.LocalCongregationPreferenceFragment";
		header.titleRes = 2131755614;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = "com.service.meetingschedule.preferences.PredefinedTextsPreferenceFragment";
		header.titleRes = 2131755723;
		target.add(header);
	}
}
