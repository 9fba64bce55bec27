/*
 * Backup agent that registers one SharedPreferences helper, under the key "prefLocal", for a fixed
 * list of named preference files, and after a restore re-schedules the reminder and strips
 * restored export locations from the default preferences.
 */
package com.service.meetingschedule;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.resources.BackupAgentBase;
import com.service.meetingschedule.preferences.GeneralPreference;
import app.export.ExportHelper;

/**
 * Backup agent for the local preference files.
 */
public class MyBackupAgentLocal extends BackupAgentBase {

	@Override
	public void onCreate() {
		super.onCreate();

		// Lists fifteen preference file names; a file left out of this list is not covered by this
		// helper.
		addHelper("prefLocal",
				new SharedPreferencesBackupHelper(this, "meeting", "publictalk", "publictalks", "publictalksAssign",
						"schedule", "speaker", "SpeakersList", "Chairman", "Speakers", "Symposium", "Visiting",
						"specialEvents", "student", "students", "studentsS89"));
	}

	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		GeneralPreference.scheduleNotificationReminder(this);

		// clear invalid URIs/File paths
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// For each export target the name and its Uri are removed when a Uri entry was restored;
		// otherwise, when ExportHelper.usesFileStorage is true, the name and file path are
		// removed. Example: restored prefs holding prefExportS99Uri lose prefExportS99 and
		// prefExportS99Uri, while prefExportS99File is left.
		if (prefs.contains("prefExportS89x1Uri")) {
			editor.remove("prefExportS89x1");
			editor.remove("prefExportS89x1Uri");
		} else if (ExportHelper.usesFileStorage()) {
			editor.remove("prefExportS89x1");
			editor.remove("prefExportS89x1File");
		}
		if (prefs.contains("prefExportS89x4Uri")) {
			editor.remove("prefExportS89x4");
			editor.remove("prefExportS89x4Uri");
		} else if (ExportHelper.usesFileStorage()) {
			editor.remove("prefExportS89x4");
			editor.remove("prefExportS89x4File");
		}

		editor.remove("prefExportS89FolderUri");
		editor.remove("prefExportS89ExcelFolderUri");

		if (prefs.contains("prefExportS99Uri")) {
			editor.remove("prefExportS99");
			editor.remove("prefExportS99Uri");
		} else if (ExportHelper.usesFileStorage()) {
			editor.remove("prefExportS99");
			editor.remove("prefExportS99File");
		}

		editor.remove("prefExportS99FolderUri");
		editor.remove("prefOutlinesUri");
		// All removals go out in one apply, which writes in the background.
		editor.apply();
	}
}
