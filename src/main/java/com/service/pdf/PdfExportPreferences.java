/*
 * Preference screen logic for choosing the export folder and for checking a picked PDF before its
 * location is saved. LoadPreferences wires the folder entry to a picker launched with request code
 * GET_XLS_FOLDER. onActivityResult then stores the chosen folder and refreshes the entry's
 * summary. saveSettingsFilePDF opens the picked document with PdfFormFiller and rejects it when it
 * has no form fields; otherwise it hands the selection to the base class saveSettingsFile.
 */
package com.service.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.preferences.PreferenceBase;

import app.export.ExportHelper;
import util.ErrorReporter;

public class PdfExportPreferences extends PreferenceBase {

	/**
	 * Set in LoadPreferences, so LoadPreferences must run before the summary helper or the click
	 * listener use it.
	 */
	private PreferenceScreen prefExportXlsFolder;
	/**
	 * Request code that onActivityResult matches to recognise the folder picker's result.
	 */
	private static final int GET_XLS_FOLDER = 10;

	public PdfExportPreferences(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
	}


	public PdfExportPreferences(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
	}


	private void SetSummaryExportXlsFolder() {
		prefExportXlsFolder.setSummary(ExportHelper.getExportFolder(mContext).getDisplayPath());
	}


	/**
	 * Builds a two-line summary: the formatted off message with the named preference's text
	 * inserted, a newline, then the hint text.
	 */
	public static String getSummaryPdfOff(Context context, int prefIdName)
	{
		return context.getString(PdfStringIds.pdfOffFormat, context.getString(prefIdName)).concat("\n")
				.concat(context.getString(PdfStringIds.pdfOffHint));
	}


	/**
	 * Stores the folder under the same two keys the picker intent was built with, then refreshes
	 * the summary so it shows the new path.
	 */
	private void saveExportFolder(Intent data){
		saveSettingsFolderWrite(data, "prefExportXlsUri", "prefExportXlsFolder");
		SetSummaryExportXlsFolder();
	}


	/**
	 * Returns false without saving when the document cannot be opened, or when it has no fields,
	 * in which case a dialog is shown. With null data, or after a reported exception, it still
	 * falls through to saveSettingsFile. The filler is released in the finally block whichever way
	 * the try ends.
	 */
	public static boolean saveSettingsFilePDF(PreferenceBase preferenceBase, Intent data, String strUri, String strFolder) {
		if (data != null) {
			PdfFormFiller pdfFormFiller = new PdfFormFiller(preferenceBase.mActivity);
			try {
				ExportHelper.DocumentSource sourceFile;
				// In content URI mode the document comes from the intent's data; otherwise its
				// absolute path comes from the "FileName" extra.
				if (ExportHelper.useContentUris()) {
					Uri uri = data.getData();
					sourceFile = new ExportHelper.DocumentSource(uri);
				}
				else {
					String strAbsPathOut = data.getExtras().getString("FileName");
					sourceFile = new ExportHelper.DocumentSource(strAbsPathOut);
				}
				if (!pdfFormFiller.openReader(sourceFile)){
					return false;
				}
				if (pdfFormFiller.hasFields()) {
					if (pdfFormFiller.annotsMerged) {
						// annotations were registered as form fields, write the document back to the file
						pdfFormFiller.writeToFile(sourceFile);
					}
				}
				else {
					pdfFormFiller.showErrorDialog(sourceFile);
					return false;
				}
			} catch (Exception e) {
				ErrorReporter.showException(e, preferenceBase.mActivity);
			}
			finally {
				pdfFormFiller.releaseResources();
			}
		}
		return preferenceBase.saveSettingsFile(data, strUri, strFolder);
	}


	protected boolean saveSettingsFilePDF(Intent data, String strUri, String strFolder) {
		return saveSettingsFilePDF(this, data, strUri, strFolder);
	}

	
	protected void LoadPreferences()
	{
		prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");

		SetSummaryExportXlsFolder();

		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = ExportHelper.getFolderPickerIntent(mContext, "prefExportXlsUri", "prefExportXlsFolder", (String) prefExportXlsFolder.getTitle());
				startActivityForResult(intent, GET_XLS_FOLDER);
				return true;
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed picks are ignored, so data is only read on RESULT_OK.
		if (resultCode != Activity.RESULT_OK) return;
		switch (requestCode) {
			case GET_XLS_FOLDER : {
				// Exceptions while saving are shown to the user instead of escaping the result
				// callback.
				try {
					saveExportFolder(data);
				} catch (Exception e) {
					ErrorReporter.showException(e, mActivity);
				}
				break;
			}
		}
	}
}
