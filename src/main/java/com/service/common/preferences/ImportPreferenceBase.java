/*
 * Lets a settings screen import data from a picked spreadsheet, PDF or JWPUB file, and offers
 * static helpers that read dates and times from cells and find contacts for the import code. After
 * the file picker returns, sheets whose names match the subclass's import items are offered in a
 * multi-choice dialog. When none match, or the workbook can't be read, every item is offered in a
 * single-choice list instead. Once contacts permission is settled where needed, a worker thread
 * hands each checked item to the subclass's OnClickImportListener, and progress and the final
 * summary travel back as messages through a handler tied to a progress dialog. The chosen file and
 * item list are kept in fields and saved to the instance-state Bundle, so the permission callback
 * can resume the import.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import app.database.DbAdapter;
import app.resources.PluralsRes;
import app.resources.StringRes;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.CommonUtils.TimeValue;
import com.service.common.widgets.ButtonContact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.export.ExportHelper;

import util.ErrorReporter;
import util.StringUtils;

import xlsx.Workbook;

public abstract class ImportPreferenceBase extends PreferenceBase {
	/**
	 * Request code for the file picker; onActivityResult acts only on this code.
	 */
	protected static final int RESULT_GETFILE = 36;
	/**
	 * Request code passed to AppHelper.checkPermissions; onRequestPermissionsResult resumes the
	 * import when a grant comes back with this code.
	 */
	public static final int PERMISSION_READ_CONTACT = 2874;
	/**
	 * Bundle key for the number of saved import items; each item's own keys carry its position as
	 * a suffix.
	 */
	public static final String Key_itemsDialogSize = "itemsDialogSize";

	public static void callImport(Activity context, String myPackageName) {
		callImport(context, null, myPackageName);
	}

	/**
	 * Sends an ordered broadcast to the given package's AlarmReceiver, naming this app in
	 * fromPackage, and restores the database from the URI string left as the final result data,
	 * passing the activity as restore listener when it implements one.
	 */
	public static void callImport(Activity activity, final PreferenceFragment pref, String myPackageName) {
		Intent intent = new Intent();
		intent.setClassName(myPackageName, myPackageName + ".AlarmReceiver");
		intent.setAction("com.service.import");
		intent.setFlags(536870912);
		intent.putExtra("fromPackage", activity.getPackageName());
		activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String uri = getResultData();
					// The broadcast starts with null data, so an empty result means no receiver
					// supplied a URI; the user is warned and nothing is restored.
					if (StringUtils.isEmpty(uri)) {
						ErrorReporter.showWarning(activity, StringRes.import_no_result);
						return;
					}
					DbAdapter.RestoreListener onRestoreListener = null;
					if (activity instanceof DbAdapter.RestoreListener)
						onRestoreListener = (DbAdapter.RestoreListener) activity;
					Uri uriRestore = Uri.parse(uri);
					DbAdapter.restoreFromUri(activity, onRestoreListener, uriRestore);
					// revokeUriPermission with a package name exists only from API 26 (O), so
					// older releases skip dropping the read grant after the restore call.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						activity.revokeUriPermission(activity.getPackageName(), uriRestore, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} catch (Exception e) {
					ErrorReporter.logError(e, context);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * Items offered for the current file: rebuilt empty for each picked file, then filled by
	 * CheckReadyToImport or ConfirmImport, and reused by onRequestPermissionsResult and by
	 * instance-state saving.
	 */
	private List<ImportItem> itemsDialog;
	/**
	 * File picked last; kept so the import can resume after a permission request or a state
	 * restore.
	 */
	protected ExportHelper.DocumentSource fileResult;
	/**
	 * Set by LoadPreferences when a how-to entry is marked PDF or JWPUB; together with hasJWPUB,
	 * they decide which extra file types the picker accepts.
	 */
	private boolean hasPdf = false;
	private boolean hasJWPUB = false;
	/**
	 * Message codes for MyHandler: title change, new maximum, one step of progress, and closing
	 * with the summary.
	 */
	private static final int Key_UpdateTitle = 101;
	private static final int Key_UpdateMax = 102;
	private static final int Key_Progress = 103;
	private static final int Key_Close = 104;

	/**
	 * Both constructors build the preferences right away, so the getHowToImport override runs
	 * before any subclass constructor body and must not depend on fields set there.
	 */
	public ImportPreferenceBase(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
		LoadPreferences();
	}

	public ImportPreferenceBase(PreferenceFragment pref) {
		super(pref);
		LoadPreferences();
	}

	/**
	 * Shorthand that, when nothing matches, copies row counts into the items instead of showing a
	 * message.
	 */
	private static boolean CheckReadyToImport(final Activity context, final List<ImportItem> itemsQuestion, final ExportHelper.DocumentSource fileResult,
																						final List<ImportItem> itemsToImport, final OnClickImportListener onClickImportListener) {
		return CheckReadyToImport(context, itemsQuestion, fileResult, itemsToImport, onClickImportListener, false);
	}

	/**
	 * Fills itemsQuestion with the items this file can supply and shows them in a multi-choice
	 * dialog, returning true only when that dialog was shown. A PDF or JWPUB file offers every
	 * item of that type. Any other file is read as a workbook, and each sheet is matched by name
	 * to at most one item, which gets the sheet id, a check and the sheet's row count. Exceptions
	 * are shown and give false.
	 */
	public static boolean CheckReadyToImport(final Activity context, final List<ImportItem> itemsQuestion, final ExportHelper.DocumentSource fileResult,
																						final List<ImportItem> itemsToImport, final OnClickImportListener onClickImportListener,
																						final boolean IsDialogSize) {
		try {
			int rowsCount = 0;
			// 8 = PDF file, 512 = JWPUB file
			if (fileResult.isFileType(context, 8)) {
				for (ImportItem item : itemsToImport) {
					if (item.type == ImportItem.Type.PDF)
						itemsQuestion.add(item);
				}
			} else if (fileResult.isFileType(context, 512)) {
				for (ImportItem item : itemsToImport) {
					if (item.type == ImportItem.Type.JWPUB)
						itemsQuestion.add(item);
				}
			} else {
				Workbook workbook = new Workbook();
				// An unreadable workbook returns false at once and leaves item row counts
				// untouched; ConfirmImport then falls back to its single-choice list.
				if (!fileResult.readWorkbook(context, workbook)) return false;
				for (int iSheet = 0; iSheet < workbook.getSheetCount(); iSheet++) {
					Workbook.Worksheet worksheet = workbook.getSheet(iSheet);
					// Holds only the current sheet's count, so after the loop it is the last
					// sheet's count; for example, sheets with 10 and 4 rows leave 4.
					rowsCount = worksheet.getRowCount();
					for (ImportItem item : itemsToImport) {
						// The break stops at the first item whose key matches the sheet name, so
						// one sheet feeds one item.
						if (StringUtils.sameText(item.key, worksheet.name)) {
							item.sheetId = worksheet.getSheetId();
							item.isChecked = true;
							item.rowsCount = rowsCount;
							itemsQuestion.add(item);
							break;
						}
					}
				}
			}
			// A single offered item is pre-checked so pressing OK imports it; with several,
			// matched sheets are already checked while PDF and JWPUB items keep whatever check
			// they had.
			if (itemsQuestion.size() == 1) {
				itemsQuestion.get(0).isChecked = true;
			}
			if (itemsQuestion.size() > 0) {
				boolean[] checkedItems = new boolean[itemsQuestion.size()];
				for (int i = 0; i < itemsQuestion.size(); i++)
					checkedItems[i] = itemsQuestion.get(i).isChecked;
				// Each toggle is written straight into the ImportItem at the same index, which
				// works because getCharSequence lists titles in itemsQuestion order; OK goes on to
				// the contacts-permission check.
				new AlertDialog.Builder(context)
					.setIcon(AppHelper.getDefaultIcon(context))
					.setTitle(StringUtils.appendToString(context, StringRes.import_title, "\n".concat(fileResult.getDisplayName(context))))
					.setMultiChoiceItems(getCharSequence(context, itemsQuestion), checkedItems,
						(dialog, which, isChecked) -> itemsQuestion.get(which).isChecked = isChecked)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> ConfirmDialogImportCheckPermission(context, itemsQuestion, fileResult, onClickImportListener))
					.setNegativeButton(android.R.string.cancel, null)
					.setCancelable(false)
					.show();
				return true;
			} else {
				// With IsDialogSize set, the user is told no sheet matched; otherwise every item
				// gets the last sheet's row count (0 for PDF or JWPUB), so the progress bar has a
				// maximum if one is then picked by hand.
				if (IsDialogSize) {
					ErrorReporter.showMessage(context, StringRes.import_no_sheets);
				} else {
					for (ImportItem item : itemsToImport) {
						item.rowsCount = rowsCount;
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, context);
		}
		return false;
	}

	/**
	 * Creates the progress dialog on the calling UI thread, because its handler binds to the
	 * looper of the thread that constructs it; the import itself then runs on a new thread.
	 */
	public static void ConfirmDialogImport(final Activity context, final List<ImportItem> itemsDialog, final ExportHelper.DocumentSource fileResult,
			final OnClickImportListener onClickImportListener) {
		ProgressImport progressBar = new ProgressImport(context, itemsDialog);
		Runnable runnable = GetRunnableImport(context, itemsDialog, fileResult, onClickImportListener, progressBar);
		new Thread(runnable).start();
	}

	/**
	 * Asks for READ_CONTACTS only when a checked item needs it. When AppHelper.checkPermissions
	 * returns false, nothing starts here; in this class the import restarts from
	 * onRequestPermissionsResult once PERMISSION_READ_CONTACT comes back granted.
	 */
	private static void ConfirmDialogImportCheckPermission(final Activity context, final List<ImportItem> itemsDialog, final ExportHelper.DocumentSource fileResult,
																												 final OnClickImportListener onClickImportListener) {
		boolean checkReadContactPermission = false;
		for (ImportItem item : itemsDialog) {
			if (item.isChecked && item.checkContactPermission) {
				checkReadContactPermission = true;
				break;
			}
		}
		if (!checkReadContactPermission
				|| AppHelper.checkPermissions(context, PERMISSION_READ_CONTACT, Manifest.permission.READ_CONTACTS))
			ConfirmDialogImport(context, itemsDialog, fileResult, onClickImportListener);
	}

	/**
	 * If CheckReadyToImport shows its dialog, that dialog drives the rest. On any false return (no
	 * matching sheet, an unreadable workbook or an exception already reported), every item is
	 * offered in a single-choice list that starts with nothing selected.
	 */
	private void ConfirmImport(final ExportHelper.DocumentSource fileResult) {
		List<ImportItem> itemsToImport = getItemsToImport();
		final OnClickImportListener onClickImportListener = GetImportListener();
		if (CheckReadyToImport(mActivity, itemsDialog, fileResult, itemsToImport, onClickImportListener))
			return;
		new AlertDialog.Builder(mContext)
			.setIcon(AppHelper.getDefaultIcon(mContext))
			.setTitle(StringUtils.appendToString(mContext, StringRes.import_title, "\n".concat(fileResult.getDisplayName(mContext))))
			.setSingleChoiceItems(getCharSequence(itemsToImport), -1, null)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				int sel = AppHelper.getSelectedDialogPosition(dialog);
				// Only a position inside the list starts an import; the list opens with no
				// selection (-1).
				if (sel >= 0 && sel < itemsToImport.size()) {
					ImportItem item = itemsToImport.get(sel);
					// The hand-picked item is read from the first sheet, whatever its name; its
					// row count is the one CheckReadyToImport copied when a sheet was read but
					// none matched.
					item.sheetId = 1;
					item.isChecked = true;
					itemsDialog.add(item);
					ConfirmDialogImportCheckPermission(mActivity, itemsDialog, fileResult, onClickImportListener);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(true)
			.show();
	}

	/**
	 * Runs on the worker thread and, in list order, shows each checked item's title and then has
	 * the listener import it. An exception ends the loop, so later items are skipped and onSuccess
	 * is not posted. The finally block always closes the progress dialog and sends the summary.
	 */
	private static Runnable GetRunnableImport(final Activity context, final List<ImportItem> itemsDialog, final ExportHelper.DocumentSource fileResult,
			final OnClickImportListener onClickImportListener, final ProgressImport progressBar) {
		return () -> {
			try {
				for (ImportItem item : itemsDialog) {
					if (item.isChecked) {
						progressBar.UpdateTitle(item.resTitle);
						onClickImportListener.onClick(fileResult, item.index, item.sheetId, progressBar);
					}
				}
				// onSuccess is posted to the UI thread only after every checked item finished
				// without an exception.
				if (context instanceof DbAdapter.RestoreListener) {
					context.runOnUiThread(new Runnable() {
						public void run() {
							((DbAdapter.RestoreListener) context).onSuccess();
						}
					});
				}
			} catch (Exception e) {
				ErrorReporter.showError(e, context);
			} finally {
				progressBar.CloseProgressBar();
			}
		};
	}

	/**
	 * The digits are read as year, month, day: true only for 8 characters accepted by
	 * StringUtils.isNumeric with year 1900 to 2199, month 1 to 12 and day 1 to 31; for example,
	 * 20001301 fails on month 13.
	 */
	private static boolean IsFormatYYYYDDMM(String s) {
		boolean isFormatYYYYDDMM = false;
		if (StringUtils.isNumeric(s) && s.length() == 8) {
			int year = Integer.parseInt(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(4, 6));
			int day = Integer.parseInt(s.substring(6));
			if (year >= 1900 && year <= 2199 && month >= 1 && month <= 12 && day >= 1 && day <= 31) {
				isFormatYYYYDDMM = true;
			}
		}
		return isFormatYYYYDDMM;
	}

	/**
	 * Builds the import summary from the file types the how-to entries declare, then wires the two
	 * preference clicks. PDF and JWPUB are each appended at most once, and a builder marked with
	 * both adds only PDF the first time it is seen.
	 */
	protected void LoadPreferences() {
		PreferenceScreen prefrence = (PreferenceScreen) findPreference("prefImportTables");
		StringBuilder ListType = new StringBuilder("XSLX");
		for (iStringBuilder builder : getHowToImport()) {
			if (!hasPdf && builder.isPdf) {
				ListType.append(", PDF");
				hasPdf = true;
			} else if (!hasJWPUB) {
				if (builder.isJWPUB) {
					ListType.append(", JWPUB");
					hasJWPUB = true;
				}
			}
		}
		prefrence.setSummary(mContext.getString(StringRes.import_summary, ListType));
		prefrence.setOnPreferenceClickListener(preference -> {
			// file types accepted by the picker: 64 = spreadsheet, 8 = PDF, 512 = JWPUB
			List<Integer> extraMimes = new ArrayList<>();
			extraMimes.add(64);
			if (hasPdf) extraMimes.add(8);
			if (hasJWPUB) extraMimes.add(512);
			Intent intent = ExportHelper.getOpenFileIntent(mContext, extraMimes);
			try {
				// The chosen file comes back through onActivityResult with RESULT_GETFILE.
				startActivityForResult(intent, RESULT_GETFILE);
			} catch (Exception e) {
				ErrorReporter.showError(e, mActivity);
			}
			return true;
		});
		PreferenceScreen prefHowImport = (PreferenceScreen) findPreference("prefImportHowTo");
		prefHowImport.setOnPreferenceClickListener(preference -> {
				// Positions in this list also index getHowToImport, so both overrides must return
				// entries in the same order, with getHowToImport at least as long.
				List<ImportItem> itemsToImport = getItemsToImport();
				// With one item the how-to text opens directly; otherwise a list with the first
				// entry preselected asks which one to show.
				if (itemsToImport.size() == 1) {
					ShowHowImport(0);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
							.setTitle(StringRes.how_to_import).setIcon(AppHelper.getAppIcon(mActivity))
							.setSingleChoiceItems(getCharSequence(itemsToImport), 0, null)
							.setPositiveButton(android.R.string.ok, (dialog, which) -> ShowHowImport(AppHelper.getSelectedDialogPosition(dialog)))
							.setCancelable(true);
					builder.setNegativeButton(android.R.string.cancel, null).show();
				}
				return true;
			});
	}

	@Override
	public void close() {
		dispose();
	}

	/**
	 * Supplies the code that imports one item; it is called on the worker thread with the item's
	 * index and sheet id.
	 */
	public abstract OnClickImportListener GetImportListener();

	/**
	 * Composes the how-to text for one import item, labelling spreadsheet columns with letters in
	 * the order appendColumn is called, and carries the PDF and JWPUB flags that LoadPreferences
	 * and ShowHowImport read.
	 */
	public static class iStringBuilder {
		private final Context context;
		private final StringBuilder text;
		/**
		 * Only 26 column letters exist, so an appendColumn after 26 column steps (appendColumn or
		 * skipColumn) makes charAt throw.
		 */
		private final String alfabet;
		/**
		 * Zero-based index of the next column letter; appendColumn and skipColumn both advance it.
		 */
		private int column;
		public boolean isPdf = false;
		public boolean isJWPUB = false;

		public iStringBuilder(Context context) {
			this.context = context;
			text = new StringBuilder();
			column = 0;
			alfabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}

		/**
		 * Formats the column_name string with the current letter; for example, column 2 gives C.
		 */
		private String GetColumnName() {
			return context.getString(StringRes.column_name, alfabet.charAt(column));
		}

		public iStringBuilder append(int resID) {
			text.append(context.getString(resID));
			return this;
		}

		public iStringBuilder append(String value) {
			text.append(value);
			return this;
		}

		public iStringBuilder appendColumn(int resID) {
			return appendColumn(context.getString(resID));
		}

		/**
		 * Adds a bulleted line made of the column label, separator, a space and the value, then
		 * moves to the next letter; for example, appendColumn, skipColumn, appendColumn labels the
		 * two entries A and C.
		 */
		public iStringBuilder appendColumn(String value) {
			text.append("\n \u2022 ").append(GetColumnName()).append(context.getString(StringRes.label_separator)).append(" ").append(value);
			column++;
			return this;
		}

		/**
		 * Adds the text in parentheses after a space, on the current line.
		 */
		public iStringBuilder appendInfo(int resID) {
			text.append(" (").append(context.getString(resID)).append(")");
			return this;
		}

		public iStringBuilder appendInfoLong(int resID) {
			return appendInfoLong(context.getString(resID));
		}

		/**
		 * Continues the current entry with a semicolon and an indented new line.
		 */
		public iStringBuilder appendInfoLong(String value) {
			text.append(";\n   ").append(value);
			return this;
		}

		public iStringBuilder appendManWoman() {
			return appendInfoLong(StringRes.info_man_woman);
		}

		public iStringBuilder appendNewLine() {
			text.append("\n");
			return this;
		}

		public iStringBuilder appendTitle(int resID) {
			return appendTitle(context.getString(resID));
		}

		public iStringBuilder appendTitle(String value) {
			text.append(value).append(context.getString(StringRes.label_separator));
			return this;
		}

		public iStringBuilder appendYesNo() {
			return appendInfoLong(StringRes.info_yes_no);
		}

		public iStringBuilder setJWPUB(boolean b) {
			isJWPUB = b;
			return this;
		}

		public iStringBuilder setPdf(boolean b) {
			isPdf = b;
			return this;
		}

		/**
		 * Leaves a letter unused so later columns keep their spreadsheet position.
		 */
		public iStringBuilder skipColumn() {
			column++;
			return this;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	/**
	 * One importable table: index and sheetId go to OnClickImportListener, resTitle labels it in
	 * dialogs, and key is matched against sheet names; the check, row count and contacts flag
	 * steer the import.
	 */
	public static class ImportItem {
		private static final String Key_index = "index";
		private static final String Key_resTitle = "resTitle";
		private static final String Key_key = "key";
		private static final String Key_isChecked = "isChecked";
		private static final String Key_sheetId = "sheetId";
		private static final String Key_checkContactPermission = "checkContactPermission";
		private static final String Key_rowsCount = "rowsCount";

		public enum Type {XLSX, PDF, JWPUB}

		int index, resTitle;
		String key;
		Type type;
		boolean isChecked;
		int sheetId;
		/**
		 * When true and the item is checked, READ_CONTACTS is requested before the import starts.
		 */
		boolean checkContactPermission = false;
		/**
		 * Rows expected for this item; the counts of checked items add up to the progress bar
		 * maximum.
		 */
		public int rowsCount;

		public ImportItem(int index, int resTitle, String key) {
			this.index = index;
			this.resTitle = resTitle;
			this.key = key;
			this.type = Type.XLSX;
		}

		public ImportItem(int index, int resTitle, String key, Type type) {
			this(index, resTitle, key);
			this.type = type;
		}

		public ImportItem(int index, int resTitle, String key, boolean checkContactPermission) {
			this(index, resTitle, key);
			this.checkContactPermission = checkContactPermission;
		}

		/**
		 * Reads back what saveInstanceState wrote for position i; each key has i appended, for
		 * example "sheetId2" for the third item.
		 */
		public ImportItem(Bundle state, int i) {
			this.index = state.getInt(Key_index + i);
			this.resTitle = state.getInt(Key_resTitle + i);
			this.key = state.getString(Key_key + i);
			this.isChecked = state.getBoolean(Key_isChecked + i);
			this.sheetId = state.getInt(Key_sheetId + i);
			this.checkContactPermission = state.getBoolean(Key_checkContactPermission + i);
			this.rowsCount = state.getInt(Key_rowsCount + i);
		}

		public void saveInstanceState(Bundle state, int i) {
			state.putInt(Key_index + i, this.index);
			state.putInt(Key_resTitle + i, this.resTitle);
			state.putString(Key_key + i, this.key);
			state.putBoolean(Key_isChecked + i, this.isChecked);
			state.putInt(Key_sheetId + i, this.sheetId);
			state.putBoolean(Key_checkContactPermission + i, this.checkContactPermission);
			state.putInt(Key_rowsCount + i, this.rowsCount);
		}
	}

	/**
	 * Imports one item on the worker thread. Rows are reported through progressBar (Performstep,
	 * addRowFailed, Imported), and an exception thrown here stops the remaining items.
	 */
	@FunctionalInterface
	public interface OnClickImportListener {
		void onClick(ExportHelper.DocumentSource fileResult, int index, int sheetId, ProgressImport progressBar);
	}

	/**
	 * Bridges the worker thread and the progress dialog: its methods run on the worker thread and
	 * only post messages, which MyHandler applies on the thread that created this object.
	 */
	public static class ProgressImport {
		/**
		 * Public so the listener can count imported rows; read once by CloseProgressBar.
		 */
		public int Imported = 0;
		private int Failed = 0;
		private StringBuilder strFailed;
		private Context context;

		/**
		 * Must be constructed on the UI thread, since it shows the dialog and creates the handler
		 * there. The maximum starts as the sum of the checked items' row counts; for example, 10
		 * and 4 give 14.
		 */
		public ProgressImport(Activity context, List<ImportItem> itemsDialog) {
			this.context = context;
			int rowsCount = 0;
			for (ImportItem item : itemsDialog) {
				if (item.isChecked) {
					rowsCount += item.rowsCount;
				}
			}
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setIcon(AppHelper.getDefaultIcon(context));
			dialog.setMessage(context.getString(StringRes.importing));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setTitle(StringRes.importing);
			dialog.setMax(rowsCount);
			dialog.show();
			this.progressHandler = new MyHandler(context, dialog);
		}

		/**
		 * Copies the counts into the message, so the UI thread sees the values as of this call:
		 * arg1 holds failed rows, arg2 imported rows, and obj the failed-row list or null.
		 */
		private void CloseProgressBar() {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_Close;
			msg.arg1 = Failed;
			msg.arg2 = Imported;
			if (strFailed != null)
				msg.obj = strFailed.toString();
			progressHandler.sendMessage(msg);
		}

		private void UpdateTitle(int resTitle) {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_UpdateTitle;
			msg.arg1 = resTitle;
			progressHandler.sendMessage(msg);
		}

		public void Performstep() {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_Progress;
			progressHandler.sendMessage(msg);
		}

		/**
		 * Replaces the maximum computed from the items' row counts.
		 */
		public void UpdateMax(int max) {
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_UpdateMax;
			msg.arg1 = max;
			progressHandler.sendMessage(msg);
		}

		/**
		 * Counts a failed row and adds its number to a comma-separated list; calls with 3 and then
		 * 7 leave " 3, 7".
		 */
		public void addRowFailed(int i) {
			Failed++;
			if (strFailed == null)
				strFailed = new StringBuilder();
			else
				strFailed.append(",");
			strFailed.append(" ").append(i);
		}

		public void addRowFailed(Workbook.Worksheet.Row row) {
			this.addRowFailed(row.rowIndex);
		}

		private final Handler progressHandler;
	}

	/**
	 * Applies progress messages on the looper it was created on. The activity and dialog are held
	 * weakly so queued messages don't keep them alive; once the activity is gone, every message is
	 * dropped, including the final summary.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> wActivity;
		private final WeakReference<ProgressDialog> wProgressDlg;

		public MyHandler(Activity activity, ProgressDialog progressbar) {
			wActivity = new WeakReference<>(activity);
			wProgressDlg = new WeakReference<>(progressbar);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity activity = wActivity.get();
			if (activity == null) return;
			ProgressDialog progressDialog = wProgressDlg.get();
			switch (msg.what) {
				case Key_UpdateTitle:
					if (progressDialog != null)
						progressDialog.setTitle(msg.arg1);
					break;
				case Key_Progress:
					if (progressDialog != null)
						progressDialog.incrementProgressBy(1);
					break;
				case Key_UpdateMax:
					if (progressDialog != null)
						progressDialog.setMax(msg.arg1);
					break;
				// Builds the summary: the imported-rows plural when rows were imported, a
				// nothing-imported line when nothing was imported or failed, and then the failed
				// rows. With a failure list it shows a dialog the user must close with OK;
				// otherwise the text goes to ErrorReporter.showText.
				case Key_Close:
					if (progressDialog != null)
						progressDialog.dismiss();
					int imported = msg.arg2;
					int failed = msg.arg1;
					StringBuilder errors = new StringBuilder();
					if (imported > 0) {
						errors.append(activity.getResources().getQuantityString(PluralsRes.imported_rows, imported, imported));
					} else if (failed == 0) {
						errors.append(activity.getString(StringRes.import_nothing));
					}
					final boolean isCloseNow;
					if (msg.obj != null) {
						isCloseNow = false;
						if (errors.length() > 0) {
							// Bullets are added only when there are two lines; for example, 5
							// imported rows and failed rows 3 and 7 give one bullet with the
							// imported count and one with the failed-rows label followed by " 3,
							// 7".
							errors.insert(0, " \u2022 ").append("\n \u2022 ");
						}
						errors.append(activity.getString(StringRes.import_failed_rows)).append(msg.obj);
					} else {
						isCloseNow = true;
						if (failed > 0) {
							if (errors.length() > 0) errors.append("\n");
							errors.append(activity.getResources().getQuantityString(PluralsRes.failed_rows, failed, failed));
						}
					}
					if (isCloseNow) {
						ErrorReporter.showText(activity, errors.toString());
					} else {
						new AlertDialog.Builder(activity)
								.setIcon(AppHelper.getAppIcon(activity))
								.setTitle(StringRes.import_title)
								.setMessage(errors.toString())
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
					// Lets the host activity reload its data after every import, whatever the
					// outcome.
					if (activity instanceof CallbacksRefresh)
						((CallbacksRefresh) activity).onRefresh();
					break;
			}
		}
	}

	/**
	 * Implemented by activities that need to reload after an import's progress dialog closes.
	 */
	public interface CallbacksRefresh {
		void onRefresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked file resets itemsDialog, so choices from an earlier file never carry over, and
		// is kept in fileResult for a later permission callback or state save.
		if (resultCode != Activity.RESULT_OK) return;
		switch (requestCode) {
			case RESULT_GETFILE:
				try {
					ExportHelper.DocumentSource fileResult = ExportHelper.getDocumentSource(data);
					this.fileResult = fileResult;
					itemsDialog = new ArrayList<>();
					ConfirmImport(fileResult);
				} catch (Exception e) {
					ErrorReporter.showError(e, mActivity);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted result continues; the import then uses itemsDialog and fileResult as they
		// stood when the request was made, or as restored from state.
		if (!AppHelper.checkPermissionResult(mActivity, requestCode, grantResults)) return;
		switch (requestCode) {
			case PERMISSION_READ_CONTACT:
				ConfirmDialogImport(mActivity, itemsDialog, fileResult, GetImportListener());
		}
	}

	/**
	 * Appends size items read from the Bundle in saved order; size should come from
	 * Key_itemsDialogSize, as written by SaveInstanceState.
	 */
	public static void RestoreInstanceState(final Bundle state, final int size, final List<ImportItem> itemsDialog) {
		for (int i = 0; i < size; i++) {
			itemsDialog.add(new ImportItem(state, i));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		this.fileResult = new ExportHelper.DocumentSource(state);
		final int size = state.getInt(Key_itemsDialogSize, 0);
		// With no saved items, itemsDialog is left as it was.
		if (size > 0) {
			itemsDialog = new ArrayList<>();
			RestoreInstanceState(state, size, itemsDialog);
		}
	}

	/**
	 * Writes the item count under Key_itemsDialogSize and each item under its position; a null
	 * list writes nothing, so a restore reads size 0.
	 */
	public static void SaveInstanceState(final Bundle state, final List<ImportItem> itemsDialog) {
		if (itemsDialog == null) return;
		state.putInt(Key_itemsDialogSize, itemsDialog.size());
		int i = 0;
		for (ImportItem itemQuestion : itemsDialog) {
			itemQuestion.saveInstanceState(state, i);
			i++;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// fileResult is null until a file has been picked.
		if (this.fileResult != null)
			this.fileResult.saveInstanceState(state);
		SaveInstanceState(state, itemsDialog);
	}

	/**
	 * which indexes getHowToImport. PDF and JWPUB entries get the short file steps; the others get
	 * the spreadsheet steps with their column list inserted after step 2.
	 */
	private void ShowHowImport(int which) {
		iStringBuilder builder = getHowToImport().get(which);
		if (builder.isPdf || builder.isJWPUB)
			ShowHowImportFilePDF(builder.toString());
		else
			ShowHowImportFileExcel(builder.toString());
	}

	private void ShowHowImportFile(StringBuilder message) {
		new AlertDialog.Builder(mContext).setTitle(StringRes.how_to_import).setIcon(AppHelper.getAppIcon(mContext))
			.setMessage(message.toString()).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
	}

	private void ShowHowImportFileExcel(String ColumnsQuestion) {
		ShowHowImportFile(new StringBuilder(mContext.getString(StringRes.how_to_intro)).append("\n\n")
			.append("1- ").append(StringUtils.joinStrings(mContext, StringRes.how_to_excel_step1, StringRes.how_to_excel_step1_detail)).append("\n\n")
			.append("2- ").append(mContext.getString(StringRes.how_to_excel_step2)).append("\n\n")
			.append(ColumnsQuestion).append("\n\n")
			.append("3- ").append(mContext.getString(StringRes.how_to_excel_step3)).append("\n\n")
			.append("4- ").append(mContext.getString(StringRes.how_to_file_step1)).append("\n\n")
			.append("5- ").append(mContext.getString(StringRes.how_to_file_step2)).append("\n\n")
			.append("6- ").append(mContext.getString(StringRes.how_to_file_step3)).append("\n\n")
			.append("7- ").append(mContext.getString(StringRes.how_to_file_step4)).append("\n\n")
			.append("8- ").append(mContext.getString(StringRes.how_to_excel_step8)));
	}

	/**
	 * Puts the entry's own text first, followed by the four file steps shared with the spreadsheet
	 * guide.
	 */
	private void ShowHowImportFilePDF(String ColumnsQuestion) {
		ShowHowImportFile(new StringBuilder(ColumnsQuestion).append("\n\n")
			.append(mContext.getString(StringRes.how_to_intro)).append("\n\n")
			.append("1- ").append(mContext.getString(StringRes.how_to_file_step1)).append("\n\n")
			.append("2- ").append(mContext.getString(StringRes.how_to_file_step2)).append("\n\n")
			.append("3- ").append(mContext.getString(StringRes.how_to_file_step3)).append("\n\n")
			.append("4- ").append(mContext.getString(StringRes.how_to_file_step4)));
	}

	public abstract List<iStringBuilder> getHowToImport();

	public abstract List<ImportItem> getItemsToImport();

	/**
	 * Looks up a contact by email first, then by each non-empty phone in argument order, and
	 * returns the first lookup URI found, or null when none matches.
	 */
	public static String getContactUri(Context context, String email, final String... phones) {
		String contactUri = StringUtils.isEmpty(email) ? null : getContactUriFromEmail(email, context);
		if (contactUri != null) return contactUri;
		for (String phone : phones) {
			if (StringUtils.isEmpty(phone)) continue;
			contactUri = getContactUriFromPhone(phone, context);
			if (contactUri != null) return contactUri;
		}
		return contactUri;
	}

	/**
	 * Queries a filter URI and builds a lookup URI from the first row's LOOKUP_KEY and _ID,
	 * ignoring any later rows. Query errors are logged and give null, and the cursor is closed in
	 * every case.
	 */
	private static String getContactUri(Uri uri, Context context) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[]{Contacts.LOOKUP_KEY, Phone._ID}, null, null, null);
			if (c.moveToFirst()) {
				return ContentUris.withAppendedId(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, c.getString(0)), c.getInt(1)).toString();
			}
		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	public static String getContactUriFromEmail(String email, Context context) {
		// Uri.encode keeps characters such as '+' or spaces from breaking the path segment.
		Uri uri = Uri.withAppendedPath(CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
		return getContactUri(uri, context);
	}

	public static String getContactUriFromPhone(String phoneNumber, Context context) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		return getContactUri(uri, context);
	}

	/**
	 * Turns dots and dashes into spaces and trims, so "12.34-56" becomes "12 34 56"; a value left
	 * empty becomes null, and empty input is returned as given.
	 */
	public static String getPhoneNumber(String phoneNumber) {
		if (!StringUtils.isEmpty(phoneNumber)) {
			phoneNumber = phoneNumber.replace(".", " ").replace("-", " ").trim();
			if (phoneNumber.equals("")) phoneNumber = null;
		}
		return phoneNumber;
	}

	/**
	 * Returns the thumbnail URI ButtonContact finds for the given URI, or null when the input is
	 * empty or no thumbnail is found.
	 */
	public static String getPhotoUri(Context context, String uriPhotoOrNull) {
		if (!StringUtils.isEmpty(uriPhotoOrNull)) {
			Uri uri = ButtonContact.queryThumbnailUri(context, Uri.parse(uriPhotoOrNull));
			if (uri != null) uriPhotoOrNull = uri.toString();
			else
				uriPhotoOrNull = null;
		} else
			uriPhotoOrNull = null;
		return uriPhotoOrNull;
	}

	private CharSequence[] getCharSequence(List<ImportItem> itemsQuestion) {
		return getCharSequence(mContext, itemsQuestion);
	}

	/**
	 * Titles follow list order, so dialog position i is item i of the same list.
	 */
	private static CharSequence[] getCharSequence(Context context, List<ImportItem> itemsQuestion) {
		CharSequence[] items = new CharSequence[itemsQuestion.size()];
		int sel = 0;
		for (ImportItem item : itemsQuestion) {
			items[sel] = context.getText(item.resTitle);
			sel++;
		}
		return items;
	}

	/**
	 * Reads a cell as a date and never returns null: an empty DateValue stands for no date.
	 * Numbers and text that pass IsFormatYYYYDDMM are read as year, month and day. Any other
	 * non-zero number counts days from the base date, and other text goes to DateValue's text
	 * parser. Booleans, 0 and a Date at epoch 0 give no date.
	 */
	public static DateValue getValueDate(Context context, final Workbook.Worksheet.Row row, final int column) {
		DateValue dateValue = null;
		if (row != null) {
			String text = "";
			switch (row.getType(column)) {
				case Number:
					int value = row.getInt(column, 0);
					if (value != 0) {
						text = String.valueOf(value);
						if (IsFormatYYYYDDMM(text))
							dateValue = getValueDate(text);
						else {
							// Months are zero-based here (11 is December, as the minus one in
							// getValueDate shows), so a day count n lands n days after this base;
							// for example, 1 gives the following day.
							dateValue = new CommonUtils.DateValue(1899, 11, 30); // start excel !!
							dateValue.addDays(value);
						}
					}
					break;
				case Date:
					Date date = row.getDate(column);
					if (date.getTime() != 0) dateValue = new DateValue(row.getDate(column));
					break;
				case Boolean:
					break;
				default:
					text = row.getString(column, "");
					if (IsFormatYYYYDDMM(text))
						dateValue = getValueDate(text);
					else
						dateValue = new DateValue(text, context);
			}
		}
		if (dateValue == null)
			dateValue = new DateValue(); // null date
		return dateValue;
	}

	/**
	 * Converts the month to zero-based for DateValue; the text must already have passed
	 * IsFormatYYYYDDMM.
	 */
	private static DateValue getValueDate(String text) {
		return new DateValue(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)) - 1, Integer.parseInt(text.substring(6)));
	}

	/**
	 * Reads a cell as a time string, or returns null when the cell is boolean, 0, a Date at epoch
	 * 0 or text TimeValue finds empty. Numbers are fractions of a day, Date cells supply their
	 * hours and minutes, and text goes through TimeValue's parser.
	 */
	public static String getValueTime(final Workbook.Worksheet.Row row, final int column) {
		String timeValue = null;
		if (row != null) {
			String str = "";
			switch (row.getType(column)) {
				case Number:
					double value = row.getNumber(column, 0);
					if (value != 0) {
						// fraction of a day converted to minutes
						int intValue = (int) (value * 24d * 60d);
						// The cast truncates to whole minutes: 0.5 gives 720 and 0.75 gives 1080,
						// while 1.25 gives 1800, past one day, which is passed on as is.
						TimeValue time = new TimeValue(0, intValue);
						timeValue = time.format();
					}
					break;
				case Date:
					Date date = row.getDate(column);
					// Date's hour and minute getters read the time in the default time zone.
					if (date.getTime() != 0)
						timeValue = new TimeValue(date.getHours(), date.getMinutes()).format();
					break;
				case Boolean:
					break;
				default:
					str = row.getString(column, "");
					TimeValue time = new TimeValue(str);
					if (!time.isEmpty()) timeValue = time.format();
			}
		}
		return timeValue;
	}

}
