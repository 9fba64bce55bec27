/*
 * Manages the export settings screen and builds the Excel templates the exports use. Checkboxes
 * and folder entries start document or folder pickers with a request code. onActivityResult sends
 * each picked result to a save method, which stores it under a pair of URI and file keys and
 * refreshes that entry's summary. Opening or resetting a template can need a storage permission;
 * the same code comes back through onRequestPermissionsResult, which runs the action again. Static
 * accessors rebuild documents and folders from the same keys. If a template is missing, it is
 * copied from the app assets and placeholder labels are written into it.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;
import com.service.pdf.PdfExportPreferences;

import app.export.ExportHelper;
import app.export.ExportHelper.DocumentSource;

import util.ErrorReporter;
import util.StringUtils;

import xlsx.Workbook;
import xlsx.Workbook.Worksheet;

public class ExportPreference extends PdfExportPreferences {

	/**
	 * Request codes for startActivityForResult. onActivityResult chooses the handler by the code
	 * alone, so each one must differ from the others and from the templates-folder code handled
	 * there.
	 */
	private static final int GET_S140EXCEL_FOLDER = 515;
	private static final int GET_S89EXCEL_FOLDER = 112;
	private static final int GET_S89_FOLDER = 32;
	private static final int GET_S89x1_FILE = 30;
	private static final int GET_S89x4_FILE = 31;
	private static final int GET_S99_FILE = 35;
	private static final int GET_S99_FOLDER = 36;
	/**
	 * Each document or folder is stored under two keys, a URI key and a file or folder key. The
	 * two are always passed together to ExportHelper or DocumentSource. The public keys can be
	 * read by other classes.
	 */
	private static final String KEY_prefExportS140Excel = "prefExportS140Excel";
	private static final String KEY_prefExportS140ExcelFolder = "prefExportS140ExcelFolder";
	public static final String KEY_prefExportS140ExcelFolderUri = "prefExportS140ExcelFolderUri";
	private static final String KEY_prefExportS89ExcelFolder = "prefExportS89ExcelFolder";
	public static final String KEY_prefExportS89ExcelFolderUri = "prefExportS89ExcelFolderUri";
	private static final String KEY_prefExportS89Excelx4 = "prefExportS89Excelx4";
	private static final String KEY_prefExportS89Folder = "prefExportS89Folder";
	public static final String KEY_prefExportS89FolderUri = "prefExportS89FolderUri";
	public static final String KEY_prefExportS89x1 = "prefExportS89x1";
	public static final String KEY_prefExportS89x1File = "prefExportS89x1File";
	public static final String KEY_prefExportS89x1Uri = "prefExportS89x1Uri";
	public static final String KEY_prefExportS89x4 = "prefExportS89x4";
	public static final String KEY_prefExportS89x4File = "prefExportS89x4File";
	public static final String KEY_prefExportS89x4Uri = "prefExportS89x4Uri";
	public static final String KEY_prefExportS99 = "prefExportS99";
	public static final String KEY_prefExportS99File = "prefExportS99File";
	private static final String KEY_prefExportS99Folder = "prefExportS99Folder";
	public static final String KEY_prefExportS99FolderUri = "prefExportS99FolderUri";
	public static final String KEY_prefExportS99Uri = "prefExportS99Uri";
	/**
	 * Permission request codes passed to checkOrRequestPermission and copyAssetToUri.
	 * onRequestPermissionsResult maps each code back to the action that asked for it, so that
	 * action runs again once permission is granted.
	 */
	public static final int PERMISSION_OPEN_S140 = 244;
	public static final int PERMISSION_OPEN_S89x4 = 124;
	public static final int PERMISSION_RESET_S140 = 1140;
	public static final int PERMISSION_RESET_S89 = 1200;
		
	/**
	 * These are assigned only in LoadPreferences. The summary setters and save methods dereference
	 * them, so they must not run before loading finishes.
	 */
	private CheckBoxPreference 	prefS89x1, prefS89x4, prefConfS99;
	private PreferenceScreen prefExportS89ExcelFolder, prefExportS89Folder,
			prefExportTemplatesFolder, prefExportS89Excelx4,
			prefExportS99Folder, prefExportS140ExcelFolder, prefExportS140Excel;

	/**
	 * Both constructors pass the host to the base class first, then bind this class's preferences.
	 * Listeners are attached only once that binding has finished.
	 */
	public ExportPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

		
	@Override
	protected void LoadPreferences() {
		// Loads the base class's preferences before this class looks up its own entries.
		super.LoadPreferences();
		
		prefExportTemplatesFolder = (PreferenceScreen) findPreference("prefExportTemplatesFolder");
		// When a templates folder is mandatory, the entry shows the current folder and opens a
		// folder picker when clicked. Otherwise it is removed from the "prefExportXls" group, and
		// no listener is attached.
		if (PreferenceBase.isFolderAssetMandatory()) {
			SetSummaryExportTemplatesFolder();
			prefExportTemplatesFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference aPref) {
					startActivityForFolderAsset();
					return true;
				}
			});
		} else {
			removePreference("prefExportXls", prefExportTemplatesFolder);
		}

		
		prefS89x1 = (CheckBoxPreference) findPreference(KEY_prefExportS89x1);
		prefS89x1.setSummaryOff(mContext.getString(R.string.ExportSchedule_UseTemplate, mContext.getString(R.string.label_S89PDF)));
		SetSummaryS89x1File();
		prefS89x1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference aPref, Object newValue) {
				// Checking the box does not apply the change directly. It returns false, so the
				// box stays unchecked, and opens a create-file picker. saveS89x1File ticks the box
				// only after the chosen file has been saved. Unchecking releases the persisted URI
				// permission, tells the backup manager, and returns true so the box clears.
				if (newValue.equals(true)) {
					Intent intent = ExportHelper.createCreateFileIntent(mContext, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);					
					startActivityForResult(intent, GET_S89x1_FILE);
					return false; 										
				} else {
					releasePersistableUriPermissionDocument(KEY_prefExportS89x1Uri);
					backupManagerDataChanged();
					return true;
				}
			}
		});

		prefS89x4 = (CheckBoxPreference) findPreference(KEY_prefExportS89x4);
		// The unchecked summary comes from getSummaryPdfOff, whereas the S89x1 and S99 boxes use
		// the UseTemplate text.
		prefS89x4.setSummaryOff(getSummaryPdfOff(mContext, R.string.label_S89PDF));
		SetSummaryS89x4File();
		prefS89x4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference aPref, Object newValue) {
				// Same flow as the S89x1 box: the box is checked only in saveS89x4File after a
				// successful pick; unchecking releases the permission.
				if (newValue.equals(true)) {
					Intent intent = ExportHelper.createCreateFileIntent(mContext, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);					
					startActivityForResult(intent, GET_S89x4_FILE);
					return false; 										
				} else {
					releasePersistableUriPermissionDocument(KEY_prefExportS89x4Uri);
					backupManagerDataChanged();
					return true;
				}
			}
		});

		prefExportS89Folder = (PreferenceScreen) findPreference(KEY_prefExportS89Folder);
		SetSummaryExportS89PdfFolder();
		prefExportS89Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPref) {

				// The picker intent is built from this folder's stored URI and folder keys plus
				// the entry title. The result comes back as GET_S89_FOLDER and is stored by
				// saveS89PdfFolder.
				Intent intent = ExportHelper.createFolderPickIntent(mContext, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder, (String) prefExportS89Folder.getTitle());					
				startActivityForResult(intent, GET_S89_FOLDER);
				return true;
			}
		});

		
		((PreferenceScreen) findPreference("prefExportS89Conf"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference aPref) {
						// Opens the sub-screen registered under this name; openPreference's result
						// becomes the click result.
						return openPreference("PREFS_EXPORT_S89_PDF");
					}
				});

		
		prefExportS89ExcelFolder = (PreferenceScreen) findPreference(KEY_prefExportS89ExcelFolder);
		SetSummaryExportS89ExcelFolder();
		prefExportS89ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPref) {

				// The chosen folder is stored under the S89 Excel keys by saveS89ExcelFolder when
				// GET_S89EXCEL_FOLDER returns.
				Intent intent = ExportHelper.createFolderPickIntent(mContext, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder, (String) prefExportS89ExcelFolder.getTitle());					
				startActivityForResult(intent, GET_S89EXCEL_FOLDER);
				return true;
			}
		});
		
		prefExportS89Excelx4 = (PreferenceScreen) findPreference(KEY_prefExportS89Excelx4);
		SetSummaryExportS89ExcelFilex4();
		prefExportS89Excelx4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPref) {
				// Opening may first create the template from assets and ask for storage
				// permission; see openS89Excelx4.
				openS89Excelx4();
				return true;
			}

		});

		// Preferences S89 Excel sub settings
		((PreferenceScreen) findPreference("prefExportS89ExcelConf"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference aPref) {
						return openPreference("PREFS_EXPORT_S89_EXCEL");
					}
				});

		// Reset S89
		((PreferenceScreen) findPreference("prefExportS89ExcelReset"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference aPref) {
						// Asks for confirmation first. ResetS89 runs only on OK; cancel, or
						// dismissing the dialog, changes nothing.
						new AlertDialog.Builder(mContext)
								.setIcon(AppHelper.getSecondaryIcon(mContext))
								.setTitle(R.string.title_S89settingsReset)
								.setMessage(StringUtils.getFormattedString(mContext, R.string.text_restorepositionquestion, R.string.label_S89Excel))
								.setCancelable(true)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												ResetS89();
											}
										}).setNegativeButton(android.R.string.cancel, null)
								.show();
						return true;
					}
				});

		
		prefConfS99 = (CheckBoxPreference) findPreference(KEY_prefExportS99);
		prefConfS99.setSummaryOff(mContext.getString(R.string.ExportSchedule_UseTemplate, mContext.getString(R.string.label_S99PDF)));
		SetSummaryS99();
		prefConfS99.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference aPref, Object newValue) {
				// Same checkbox flow as S89x1, except that unchecking also deletes the stored S99
				// file name, not just the URI permission.
				if (newValue.equals(true)) {
					Intent intent = ExportHelper.createCreateFileIntent(mContext, KEY_prefExportS99Uri, KEY_prefExportS99File);					
					startActivityForResult(intent, GET_S99_FILE);
					return false;
				} else {
					releasePersistableUriPermissionDocument(KEY_prefExportS99Uri);
					backupManagerDataChanged();
					deleteSettings(KEY_prefExportS99File);
					return true;
				}
			}
		});

		prefExportS99Folder = (PreferenceScreen) findPreference(KEY_prefExportS99Folder);
		SetSummaryExportS99Folder();
		prefExportS99Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPref) {

				// The result comes back as GET_S99_FOLDER and is handled by saveS99Folder.
				Intent intent = ExportHelper.createFolderPickIntent(mContext, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder, (String) prefExportS99Folder.getTitle());					
				startActivityForResult(intent, GET_S99_FOLDER);
				return true;
			}
		});
		
		((PreferenceScreen) findPreference("prefExportS99Conf"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference aPref) {
						return openPreference("PREFS_EXPORT_S99");
					}
				});

		
		prefExportS140ExcelFolder = (PreferenceScreen) findPreference(KEY_prefExportS140ExcelFolder);
		SetSummaryExportS140ExcelFolder();
		prefExportS140ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPref) {

				// The result comes back as GET_S140EXCEL_FOLDER and is handled by
				// saveS140ExcelFolder.
				Intent intent = ExportHelper.createFolderPickIntent(mContext, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder, (String) prefExportS140ExcelFolder.getTitle());					
				startActivityForResult(intent, GET_S140EXCEL_FOLDER);
				return true;
			}
		});
		
		prefExportS140Excel = (PreferenceScreen) findPreference(KEY_prefExportS140Excel);
		SetSummaryExportS140ExcelFile();
		prefExportS140Excel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference aPref) {
				// May create S140.xlsx from assets before opening it; see openS140Excel.
				openS140Excel();
				return true;
			}

		});

		// Reset S140
		((PreferenceScreen) findPreference("prefExportS140ExcelReset"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference aPref) {
						// Confirmation before ResetS140; only OK clears the stored positions.
						new AlertDialog.Builder(mContext)
								.setIcon(AppHelper.getSecondaryIcon(mContext))
								.setTitle(R.string.title_S140settingsReset)
								.setMessage(StringUtils.getFormattedString(mContext, R.string.text_restorepositionquestion, R.string.label_S89Excel))
								.setCancelable(true)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												ResetS140();
											}
										}).setNegativeButton(android.R.string.cancel, null)
								.show();
						return true;
					}
				});

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The base class handles its own results first. Only RESULT_OK is processed here. A
		// cancelled picker leaves settings untouched, so a checkbox that returned false on check
		// stays unchecked.
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
					// Templates folder picked
					case 7642 :
						// Both Excel template files are looked up inside the templates folder, so
						// their summaries are refreshed along with the folder's own summary.
						saveFolderAsset(intent);
						SetSummaryExportTemplatesFolder();
						SetSummaryExportS89ExcelFilex4();						
						SetSummaryExportS140ExcelFile();						
						return;
					case GET_S89x1_FILE :
						saveS89x1File(intent);
						return;
					case GET_S89x4_FILE :
						saveS89x4File(intent);
						return;
					case GET_S99_FILE :
						saveS99File(intent);
						return;
					case GET_S89_FOLDER : {
						saveS89PdfFolder(intent);
						return;
					}
					case GET_S99_FOLDER : {
						saveS99Folder(intent);
						return;
					}
					case GET_S89EXCEL_FOLDER: {
						saveS89ExcelFolder(intent);
						return;
					}
					case GET_S140EXCEL_FOLDER: {
						saveS140ExcelFolder(intent);
						return;
					}
				}
			} catch (Exception ex) {
				// Any failure while saving a picked document or folder is reported, not thrown.
				// The settings written before the failure stay as they are.
				ErrorReporter.reportException(ex, mActivity);
			}
		}
	}
	
	private void saveS99File(Intent intent) {
		// The box is ticked and the summary refreshed only when saveSettingsFilePDF reports
		// success. A failed save leaves the box off, matching the false returned by the change
		// listener.
		if (saveSettingsFilePDF(intent, KEY_prefExportS99Uri, KEY_prefExportS99File)) {			
			SetSummaryS99();
			prefConfS99.setChecked(true);
		}
	}

	private void saveS89x1File(Intent intent) {
		if (saveSettingsFilePDF(intent, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File)) {
			SetSummaryS89x1File();
			prefS89x1.setChecked(true);
		}
	}

	private void saveS89x4File(Intent intent) {
		if (saveSettingsFilePDF(intent, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File)) {
			SetSummaryS89x4File();
			prefS89x4.setChecked(true);
		}
	}
	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Nothing happens unless checkPermissionResult accepts the grant. Each case runs the same
		// method that requested the permission, which checks again before acting.
		if (AppHelper.checkPermissionResult(mActivity, requestCode, grantResults)) {
			switch (requestCode) {
				case PERMISSION_OPEN_S89x4: {
					openS89Excelx4();
					break;
				}
				case PERMISSION_OPEN_S140: {
					openS140Excel();
					break;
				}
				case PERMISSION_RESET_S89: {
					ResetS89();
					break;
				}
				case PERMISSION_RESET_S140: {
					ResetS140();
					break;
				}
			}
		}
	}

	/**
	 * Clears the stored S89 Excel write positions. checkOrRequestPermission returns false while
	 * permission is missing; the method then stops and runs again from onRequestPermissionsResult
	 * with PERMISSION_RESET_S89.
	 */
	private void ResetS89() {
		DocumentSource file = GetFileS89x4Excel(mActivity);
		if (file.checkOrRequestPermission(mActivity, PERMISSION_RESET_S89)) {
			// The keys are cleared only when the template file is absent or writable. A read-only
			// existing file leaves every key in place and shows a message instead.
			if (!file.exists(mActivity) || file.isWritable(mActivity)) {				
				SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				
				prefEditor.remove("prefExport89StudentCol");
				prefEditor.remove("prefExport89StudentRow");
				prefEditor.remove("prefExport89AssistantCol");
				prefEditor.remove("prefExport89AssistantRow");
				prefEditor.remove("prefExport89DateCol");
				prefEditor.remove("prefExport89DateRow");
				prefEditor.remove("prefExport89AssignmentCol");
				prefEditor.remove("prefExport89AssignmentRow");
				prefEditor.remove("prefExport89Hall0Col");
				prefEditor.remove("prefExport89Hall0Row");
				prefEditor.remove("prefExport89Hall1Col");
				prefEditor.remove("prefExport89Hall1Row");
				prefEditor.remove("prefExport89Hall2Col");
				prefEditor.remove("prefExport89Hall2Row");
				prefEditor.remove("prefExport89SepCol");
				prefEditor.remove("prefExport89SepRow");
								
				// apply writes asynchronously; the backup manager is told of the change and the
				// user is told the reset is done.
				prefEditor.apply();
				backupManagerDataChanged();
				ErrorReporter.showMessage(mContext, R.string.reset_done);
			} else {
				ErrorReporter.showMessage(mContext,  R.string.readonly_file);
			}
		}
	}

	/**
	 * Same flow as ResetS89 for the S140 positions, using PERMISSION_RESET_S140 for the retry.
	 */
	private void ResetS140() {
		DocumentSource file = GetFileS140Excel(mActivity);
		if (file.checkOrRequestPermission(mActivity, PERMISSION_RESET_S140)) {
			if (!file.exists(mActivity) || file.isWritable(mActivity)) {				
				SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				
				prefEditor.remove("prefExport140Hall0Col");
				prefEditor.remove("prefExport140Hall1Col");
				prefEditor.remove("prefExport140Hall2Col");
				prefEditor.remove("prefExport140RowChairman");
				prefEditor.remove("prefExport140RowCounselor1");
				prefEditor.remove("prefExport140RowCounselor2");
				prefEditor.remove("prefExport140RowPrayerO");
				prefEditor.remove("prefExport140RowPrayerC");
				prefEditor.remove("prefExport140RowTreasures");
				prefEditor.remove("prefExport140RowGems");
				prefEditor.remove("prefExport140RowBibleReading");
				prefEditor.remove("prefExport140RowMinistry1");
				prefEditor.remove("prefExport140RowMinistry2");
				prefEditor.remove("prefExport140RowMinistry3");
				prefEditor.remove("prefExport140RowMinistry4");
				prefEditor.remove("prefExport140RowLiving1");
				prefEditor.remove("prefExport140RowLiving2");
				prefEditor.remove("prefExport140RowLiving3");				
				prefEditor.remove("prefExport140RowCongregationBS");
				prefEditor.remove("prefExport140DateCol");
				prefEditor.remove("prefExport140DateRow");
				prefEditor.remove("prefExport140SepRow");
								
				prefEditor.apply();
				backupManagerDataChanged();
				ErrorReporter.showMessage(mContext, R.string.reset_done);
			} else {
				ErrorReporter.showMessage(mContext,  R.string.readonly_file);
			}
		}
	}

	
	/**
	 * Opens the S89x4 template in an external viewer. It does nothing further when
	 * DefineFolderAsset returns true. Otherwise it fetches the file, creating it from assets if
	 * missing, and opens it only if it now exists. The summary is refreshed afterwards because the
	 * file may have just been created. Errors are reported, not thrown.
	 */
	private void openS89Excelx4()	{
		try {
			if (!DefineFolderAsset()) {
				DocumentSource file = GetFileS89x4Excel(mActivity, PERMISSION_OPEN_S89x4);
				if (file.exists(mContext)) {
					ExportHelper.openDocument(file.getUri(mContext), mActivity, (String) prefExportS89Excelx4.getTitle());
					SetSummaryExportS89ExcelFilex4();
				}
			}
		} catch (Exception ex) {
			ErrorReporter.reportException(ex, mActivity);
		}
	}


	/**
	 * Same flow as openS89Excelx4, for S140.xlsx with PERMISSION_OPEN_S140.
	 */
	private void openS140Excel()	{
		try {
			if (!DefineFolderAsset()) {
				DocumentSource file = GetFileS140Excel(mActivity, PERMISSION_OPEN_S140);
				if (file.exists(mContext)) {
					ExportHelper.openDocument(file.getUri(mContext), mActivity, (String) prefExportS140Excel.getTitle());
					SetSummaryExportS140ExcelFile();
				}
			}
		} catch (Exception ex) {
			ErrorReporter.reportException(ex, mActivity);
		}
	}


	/**
	 * Stores the picked folder under its URI and folder keys through the base class, then shows
	 * its display name. The three folder savers below follow the same pattern.
	 */
	private void saveS89ExcelFolder(Intent intent) {
		saveSettingsFolderWrite(intent, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
		SetSummaryExportS89ExcelFolder();
	}
	
	private void saveS140ExcelFolder(Intent intent) {
		saveSettingsFolderWrite(intent, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder);
		SetSummaryExportS140ExcelFolder();
	}
	
	private void saveS89PdfFolder(Intent intent) {
		saveSettingsFolderWrite(intent, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
		SetSummaryExportS89PdfFolder();
	}

	private void saveS99Folder(Intent intent) {
		saveSettingsFolderWrite(intent, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);		
		SetSummaryExportS99Folder();
	}

	/**
	 * Shows the templates folder's display name, or a "required" message when none has been chosen
	 * yet.
	 */
	private void SetSummaryExportTemplatesFolder() {
		if (PreferenceBase.HasFolderAsset(mContext)) {
			DocumentSource folder = PreferenceBase.GetPrefFolderAsset(mContext);
			prefExportTemplatesFolder.setSummary(folder.getDisplayName());
		} else {
			prefExportTemplatesFolder.setSummary(R.string.FolderAssetRequired);					
		}
	}

	/**
	 * Only the checked summary is set here; the unchecked summary is set once in LoadPreferences.
	 */
	private void SetSummaryS89x4File() {
		DocumentSource file = GetS89x4File(mContext);
		prefS89x4.setSummaryOn(file.getSummary(mContext));
	}

	private void SetSummaryS89x1File() {
		DocumentSource file = GetS89x1File(mContext);
		prefS89x1.setSummaryOn(file.getSummary(mContext));
	}


	private void SetSummaryS99() {
		DocumentSource file = GetS99File(mContext);
		prefConfS99.setSummaryOn(file.getSummary(mContext));
	}

	private void SetSummaryExportS89PdfFolder() {
		prefExportS89Folder.setSummary(GetExportS89PdfFolder(mContext).getDisplayName());
	}

	private void SetSummaryExportS89ExcelFolder() {
		prefExportS89ExcelFolder.setSummary(GetExportS89ExcelFolder(mContext).getDisplayName());
	}

	private void SetSummaryExportS99Folder() {
		prefExportS99Folder.setSummary(GetExportS99Folder(mContext).getDisplayName());
	}

	private void SetSummaryExportS89ExcelFilex4() {
		// Shows the template file that would be used inside the templates folder; it is looked up
		// without creating it.
		prefExportS89Excelx4.setSummary(GetFileS89x4Excel(mContext).getDisplayName(mContext));
	}

	private void SetSummaryExportS140ExcelFile() {
		prefExportS140Excel.setSummary(GetFileS140Excel(mContext).getDisplayName(mContext));
	}

	private void SetSummaryExportS140ExcelFolder() {
		prefExportS140ExcelFolder.setSummary(GetExportS140ExcelFolder(mContext).getDisplayName());
	}

	/**
	 * Reads the checkbox state straight from the default shared preferences; false when it was
	 * never set.
	 */
	public static boolean GetS89x4Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ExportPreference.KEY_prefExportS89x4, false);
	}

	/**
	 * Builds the document from the stored key pair on each call; nothing is checked or cached
	 * here.
	 */
	public static DocumentSource GetS89x4File(Context context) {
		return new DocumentSource(context, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
	}

	public static boolean GetS89x1Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ExportPreference.KEY_prefExportS89x1, false);
	}

	public static DocumentSource GetS89x1File(Context context) {
		return new DocumentSource(context, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
	}

	public static boolean GetS99Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ExportPreference.KEY_prefExportS99, false);
	}

	public static DocumentSource GetS99File(Context context) {
		return new DocumentSource(context, KEY_prefExportS99Uri, KEY_prefExportS99File);
	}

	public static DocumentSource GetExportS89PdfFolder(Context context) {
		// Folders are rebuilt from their URI and folder keys by ExportHelper.getSavedFolder, like
		// the file accessors above.
		return ExportHelper.getSavedFolder(context, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
	}

	public static DocumentSource GetExportS89ExcelFolder(Context context) {
		return ExportHelper.getSavedFolder(context, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
	}

	public static DocumentSource GetExportS99Folder(Context context) {
		return ExportHelper.getSavedFolder(context, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);						
	}

	public static DocumentSource GetExportS140ExcelFolder(Context context) {
		return ExportHelper.getSavedFolder(context, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder);						
	}

	
	/**
	 * Deletes the current template. The next call to GetFileS89x4Excel(Activity, int) finds it
	 * missing and builds it again from assets.
	 */
	public static void DeleteCurrentS89x4Excel(Context context) {
		ExportHelper.deleteDocument(context, GetFileS89x4Excel(context));									
	}

	public static void DeleteCurrentS140Excel(Context context) {
		ExportHelper.deleteDocument(context, GetFileS140Excel(context));									
	}

	/**
	 * Lookup only: returns the template location in the templates folder without creating the file
	 * or asking for permission.
	 */
	private static DocumentSource GetFileS89x4Excel(Context context)
	{
		return PreferenceBase.GetFolderAssetFileResult(context, "S89x4.xlsx");
	}

	private static DocumentSource GetFileS140Excel(Context context)
	{
		return PreferenceBase.GetFolderAssetFileResult(context, "S140.xlsx");
	}

	/**
	 * Returns the S89x4 template, creating it if it does not exist. The asset is copied into the
	 * templates folder; requestCode lets that copy ask for permission. The copy is then filled
	 * with placeholder labels in four blocks of one sheet and written back. If the copy yields no
	 * URI, the read fails, or an error is thrown, the original lookup result is returned, which
	 * may still point to a file that does not exist.
	 */
	public static DocumentSource GetFileS89x4Excel(Activity activity, int requestCode) {
		DocumentSource templateSource = GetFileS89x4Excel(activity);
		if (!templateSource.exists(activity)) {
			final String assetFileName = "S89x4.xlsx";
			Uri uri = ExportHelper.copyAssetToUri(activity, PreferenceBase.GetFolderAsset(activity), assetFileName, requestCode);
			if (uri != null) {
				try {
					Workbook wb = new Workbook();
					if (wb.readFromUri(activity, uri)) {
						// Define write positions within template
						ExportS89ExcelPreference.SettingsCard.Position schedsstart = ExportS89ExcelPreference.getSeparator(activity);
						int worksheetCnt = 0;
						do {
							++worksheetCnt;
							int colOffset = 0; 
							int rowOffset = 0;
							// Block 1 uses offset (0, 0), block 2 (Col, 0), block 3 (0, Row),
							// block 4 (Col, Row). For example, with Col 6 and Row 22, the student
							// label of block 4 lands at column 6, row 25 (3 + 22).
							switch (worksheetCnt) {
							case 2:
								colOffset = schedsstart.Col;
								rowOffset = 0;
								break;
							case 3:
								rowOffset = schedsstart.Row;
								colOffset = 0;
								break;
							case 4:
								rowOffset = schedsstart.Row;
								colOffset = schedsstart.Col;
								break;
							}
							
							// Write template 
							Worksheet worksheet = wb.findSheetById(1);
							
							// Rows 0 to 4 and 13 to 20 of each block receive placeholder labels;
							// cells between them are not written here.
							worksheet.setCellText(0 + colOffset, 0 + rowOffset, activity.getString(R.string.label_savingHeader));
							worksheet.setCellText(0 + colOffset, 1 + rowOffset, StringUtils.getString(activity, R.string.label_breadcrumb));
							worksheet.setCellText(0 + colOffset, 2 + rowOffset, StringUtils.getString(activity, R.string.label_date));
							worksheet.setCellText(0 + colOffset, 3 + rowOffset, StringUtils.getString(activity, R.string.label_student));
							worksheet.setCellText(0 + colOffset, 4 + rowOffset, StringUtils.getString(activity, R.string.label_assistant));					
																								
							worksheet.setCellText(0 + colOffset, 13 + rowOffset, activity.getString(R.string.Team_Bible));
							worksheet.setCellText(3 + colOffset, 14 + rowOffset, activity.getString(R.string.label_chairman));
							worksheet.setCellText(3 + colOffset, 16 + rowOffset, activity.getString(R.string.label_count));
							worksheet.setCellText(3 + colOffset, 18 + rowOffset, activity.getString(R.string.label_lastName));
							String s140section1 = activity.getString(R.string.label_TreasuresMinimized);
							String s140section2 = activity.getString(R.string.label_GemsMinimized);
							String s140section3 = activity.getString(R.string.label_BibleStudyMinimized);
							
							// The three parts of the note to the student share one cell, separated by single spaces.
							worksheet.setCellText(0 + colOffset, 20 + rowOffset
									, s140section1 + " " 
									+ s140section2 + " " 
									+ s140section3);
						} while (worksheetCnt < 4);
						
						// Write the file
						wb.writeToUri(activity, uri);
						// Returns a source for the new copy instead of templateSource, so callers
						// get the file just written.
						return new DocumentSource(uri);					
					}				
				} catch (Error ex) {
					// Both Error and Exception are caught, so a failing workbook read or write
					// only gets reported, and the method falls through to return the lookup
					// result.
					ErrorReporter.reportError(ex, activity);					
				} catch (Exception ex) {
					ErrorReporter.reportException(ex, activity);					
				}
			}
		}
		return templateSource;						
	}

	/**
	 * Builds the S140 template the same way: copy from assets, fill placeholder labels, write
	 * back. Two sheets each get two schedule blocks. Failures fall through to the plain lookup
	 * result, as in the S89x4 version.
	 */
	public static DocumentSource GetFileS140Excel(Activity activity, int requestCode) {
		DocumentSource templateSource = GetFileS140Excel(activity);
		if (!templateSource.exists(activity)) {
			final String assetFileName = "S140.xlsx";
			Uri uri = ExportHelper.copyAssetToUri(activity, PreferenceBase.GetFolderAsset(activity), assetFileName, requestCode);
			if (uri != null) {
				try {
					Workbook wb = new Workbook();
					if (wb.readFromUri(activity, uri)) {
						// Define write positions within template
						ExportS140ExcelPreference.SettingsCard stdTemplate = ExportS140ExcelPreference.GetSettingsCard(activity);
						String congregationName = LocalCongregationPreference.getCongregationName(activity);
						// A blank congregation name is replaced by a placeholder string so the
						// header cell is never left empty.
						if (StringUtils.isBlank(congregationName))
							congregationName = activity.getString(R.string.Replacement_Congregation);						
						String pairNumber = StringUtils.localize(activity, activity.getString(R.string.Numeral_1) + "/" + activity.getString(R.string.label_date));
						String pairSepChar = activity.getString(R.string.label_breadcrumb) + "/" + activity.getString(R.string.label_breadcrumb);
						String pairRole = StringUtils.localize(activity, activity.getString(R.string.RoleStudent) + "/" + activity.getString(R.string.RoleAssistant));  
						// The hall count only matters when it is zero; in that case column 10 is
						// narrowed on both sheets.
						int hasHalls = LocalCongregationPreference.getHalls(activity);  
						// Worksheet 2 continues below the schedule of worksheet 1
						Worksheet worksheet = null;
						int worksheetCnt = 0;
						do {
							++worksheetCnt;
							boolean writeHeader = false;
							int rowOffset = 0;
							// Passes 1 and 3 select sheets 1 and 2 and write at row offset 0 with
							// a header. Passes 2 and 4 keep the previous sheet and write at
							// rowSeparator. With rowSeparator 32, for example, the second block's
							// chairman row 3 is written at row 35.
							switch (worksheetCnt) {
							case 1:
								worksheet = wb.findSheetById(1);
								// Halves the current width of column 10 once per sheet, on the
								// pass that selects that sheet.
								if (hasHalls == 0) worksheet.findColumn(10).setWidth(worksheet.findColumn(10).getWidth() * 0.5f);  
								writeHeader = true;
								break;
							case 3:
								worksheet = wb.findSheetById(2);
								if (hasHalls == 0) worksheet.findColumn(10).setWidth(worksheet.findColumn(10).getWidth() * 0.5f);  
								writeHeader = true;
								break;
							default:
								rowOffset = stdTemplate.rowSeparator;								
								break;
							}
							
							// Place header
							if (writeHeader) {
								// The date label and congregation name go in row 0 only, so a
								// sheet's second block has no header.
								worksheet.setCellText(10, 0, activity.getString(R.string.label_dateCol));
								worksheet.setCellText(1, 0, congregationName);
							}
							// Chairman, opening prayer...
							worksheet.setCellText(1, rowOffset + 3,
									activity.getString(R.string.label_student).toUpperCase()
									+ " | " + activity.getString(R.string.label_name));
							worksheet.setCellText(10, rowOffset + 3, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 4, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 5, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 7, activity.getString(R.string.label_breadcrumb));						
							worksheet.setCellText(9, rowOffset + 3, StringUtils.getString(activity, R.string.label_opening));  
							worksheet.setCellText(9, rowOffset + 4, StringUtils.getString(activity, R.string.label_prayer));
							worksheet.setCellText(9, rowOffset + 5, StringUtils.getString(activity, R.string.label_songs));
							worksheet.setCellText(9, rowOffset + 7, StringUtils.getString(activity, R.string.label_closing));
							
							// Conductor
							worksheet.setCellText(3, rowOffset + 7, activity.getString(R.string.label_conductor));
							
							// Each part title is followed by a minutes label built by getTitleMin.
							worksheet.setCellText(3, rowOffset + 8, getTitleMin(activity, R.string.label_counsel, "1"));
							
							// Treasures
							worksheet.setCellText(1, rowOffset + 10, activity.getString(R.string.Section_Treasures).toUpperCase());
							worksheet.setCellText(3, rowOffset + 11, getTitleMin(activity, R.string.label_S140_Discussion, "10"));
							worksheet.setCellText(3, rowOffset + 12, getTitleMin(activity, R.string.label_S140_Talk, "10"));
							worksheet.setCellText(3, rowOffset + 13, getTitleMin(activity, R.string.label_reading, "4"));
							// Treasures partners
							worksheet.setCellText(6, rowOffset + 10, activity.getString(R.string.label_lastName));
							worksheet.setCellText(8, rowOffset + 10, activity.getString(R.string.label_count));
							worksheet.setCellText(10, rowOffset + 10, activity.getString(R.string.label_chairman));
							worksheet.setCellText(10, rowOffset + 11, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 12, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 13, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(6, rowOffset + 13, activity.getString(R.string.label_breadcrumb));														  
							worksheet.setCellText(8, rowOffset + 13, activity.getString(R.string.label_breadcrumb));														  
							worksheet.setCellText(5, rowOffset + 13, StringUtils.getString(activity, R.string.Numeral_1));

							// Ministry
							worksheet.setCellText(1, rowOffset + 15, activity.getString(R.string.Section_Ministry).toUpperCase());
							worksheet.setCellText(3, rowOffset + 16, getTitleMin(activity, R.string.label_S140_Discussion, "X"));
							worksheet.setCellText(3, rowOffset + 17, getTitleMin(activity, R.string.label_S140_Discussion, "X"));
							worksheet.setCellText(3, rowOffset + 18, getTitleMin(activity, R.string.label_S140_Discussion, "X"));
							worksheet.setCellText(3, rowOffset + 19, getTitleMin(activity, R.string.label_S140_Discussion, "X"));
							// Ministry partners, fill for every part
							worksheet.setCellText(5, rowOffset + 16, pairNumber);
							worksheet.setCellText(5, rowOffset + 17, pairNumber);
							worksheet.setCellText(5, rowOffset + 18, pairNumber);							
							worksheet.setCellText(5, rowOffset + 19, pairNumber);
							worksheet.setCellText(6, rowOffset + 16, pairSepChar);
							worksheet.setCellText(6, rowOffset + 17, pairSepChar);
							worksheet.setCellText(6, rowOffset + 18, pairSepChar);
							worksheet.setCellText(6, rowOffset + 19, pairSepChar);
							worksheet.setCellText(8, rowOffset + 16, pairSepChar);
							worksheet.setCellText(8, rowOffset + 17, pairSepChar);
							worksheet.setCellText(8, rowOffset + 18, pairSepChar);
							worksheet.setCellText(8, rowOffset + 19, pairSepChar);
							worksheet.setCellText(10, rowOffset + 16, pairSepChar);
							worksheet.setCellText(10, rowOffset + 17, pairSepChar);
							worksheet.setCellText(10, rowOffset + 18, pairSepChar);
							worksheet.setCellText(10, rowOffset + 19, pairSepChar);

							// Living
							worksheet.setCellText(1, rowOffset + 21, activity.getString(R.string.Section_Living).toUpperCase());
							worksheet.setCellText(3, rowOffset + 22, activity.getString(R.string.label_conductor));
							worksheet.setCellText(3, rowOffset + 23, getTitleMin(activity, R.string.label_S140_Discussion, "XX"));
							worksheet.setCellText(3, rowOffset + 24, getTitleMin(activity, R.string.label_S140_Discussion, "XX"));
							worksheet.setCellText(3, rowOffset + 25, getTitleMin(activity, R.string.label_S140_Discussion, "XX"));
							worksheet.setCellText(3, rowOffset + 26, getTitleMin(activity, R.string.label_S140_Video, "30"));
							worksheet.setCellText(3, rowOffset + 27, getTitleMin(activity, R.string.label_S140_Service, "3"));
							worksheet.setCellText(3, rowOffset + 28, getTitleMin(activity, R.string.label_S140_Discussion, "30"));
							worksheet.setCellText(3, rowOffset + 29, activity.getString(R.string.label_conductor));

							worksheet.setCellText(10, rowOffset + 23, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 24, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 25, activity.getString(R.string.label_breadcrumb));														  
							worksheet.setCellText(10, rowOffset + 26, pairSepChar);														  
							worksheet.setCellText(9, rowOffset + 26, pairRole);
							worksheet.setCellText(10, rowOffset + 28, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(10, rowOffset + 29, activity.getString(R.string.label_breadcrumb));
							worksheet.setCellText(9, rowOffset + 29, StringUtils.getString(activity, R.string.label_closing));
							// Sets the style index of the closing row's row record, in each block,
							// to 1.
							worksheet.getRowAt(rowOffset + 29).styleIndex = 1;

							// Write the file
							if (worksheetCnt >= 4) {
								wb.writeToUri(activity, uri);
								return new DocumentSource(uri);								
							}
						} while (true);
					}				
				} catch (Error ex) {
					ErrorReporter.reportError(ex, activity);					
				} catch (Exception ex) {
					ErrorReporter.reportException(ex, activity);					
				}
			}
		}
		return templateSource;
	}

	public static String getTitleMin(Context context, int resourceId, String value) {
		// Resolves the resource string, then joins it to the minutes label as the overload below
		// does.
		return getTitleMin(context, context.getString(resourceId), value);
	}

	public static String getTitleMin(Context context, String title, String value) {
		// For example, a title of "Reading" with value "4" gives "Reading", a space, and then the
		// label_minutes string formatted with "4".
		return title + " " + context.getString(R.string.label_minutes, value);
	}

	
}
