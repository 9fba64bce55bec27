/*
 * Lists the period's student parts with check boxes, loaded from the intent extras through the
 * student-parts query (-4). Each row with a positive _id becomes a Bundle in items and one text
 * line in the list, at the same position. Menu items 1 to 5 choose PDF or Excel and export, share
 * or e-mail delivery. The checked Bundles go to exportSlips, which writes them on a new thread
 * with writePdf or writeExcel and then delivers the resulting Uris.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.DrawerAdapter;
import app.export.ExportHelper;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;
import com.service.pdf.PdfFormFiller;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Workbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The period's student parts with check boxes; the checked ones are written as S-89 slips, to PDF
 * through the form chosen in the export settings or to the S89x4 spreadsheet template.
 */
public class S89ListActivity extends AppCompatActivity {

	/**
	 * Kept in list order: getChecked maps a checked list position i to items.get(i).
	 */
	private final List<Bundle> items = new ArrayList<>();
	private ListView listView;

	private static String slipDate(Activity activity, Bundle item) {
		return AssignmentDetailSave.getPartDate(item).toDisplayString(activity);
	}

	/** Four slips a page for the x4 form, one for the x1 form; the field names carry the slip number from the second on. */
	private static Uri writePdf(Activity activity, List<Bundle> slips, String title) throws Exception {
		boolean x4 = ExportPreference.GetS89x4Enabled(activity);
		ExportHelper.DocumentSource template = x4 ? ExportPreference.GetS89x4File(activity) : ExportPreference.GetS89x1File(activity);
		ExportHelper.DocumentSource folder = ExportPreference.GetExportS89PdfFolder(activity);
		ArrayList<PdfFormFiller> pages = new ArrayList<>();
		// The x1 form gives one slip per page; the x4 form takes up to four, and the last page may
		// be partly filled.
		int perPage = x4 ? 4 : 1;
		// The font size for every field comes from the export size preference; when it is unset,
		// the default string resource is used.
		float size = AppHelper.parseSize(PreferenceManager.getDefaultSharedPreferences(activity).getString(ExportS89PdfPreference.KEY_prefExportS89ConfSize,
				activity.getString(R.string.prefSizeReport)));
		for (int i = 0; i < slips.size(); i += perPage) {
			PdfFormFiller page = new PdfFormFiller(activity);
			// If any page's form cannot be opened, the export returns null and no file is
			// delivered.
			if (!page.openInMemory(template, true))
				return null;
			for (int j = 0; j < perPage && i + j < slips.size(); j++) {
				Bundle item = slips.get(i + j);
				// The first slip on a page uses the plain field names; slots 2 to 4 add "_2" to
				// "_4". For example, the third slip on an x4 page fills "Name_3".
				String suffix = j == 0 ? "" : "_" + (j + 1);
				page.setTextField("Name" + suffix, StringUtils.nullToEmpty(item.getString("StudentName")), size);
				page.setTextField("Assistant" + suffix, StringUtils.nullToEmpty(item.getString("AssistantName")), size);
				page.setTextField("Date" + suffix, slipDate(activity, item), size);
				page.setTextField("Assignment" + suffix, AssignmentDetailSave.getAssignmentName(activity, item.getInt("Assignment")), size);
				// Ticks the box named for the hall and slot: hall 0 in the first slot is "Hall0",
				// hall 1 in the second is "Hall1_2".
				page.fillField("Hall" + item.getInt("Hall") + suffix, true);
			}
			pages.add(page);
		}
		String fileName = ExportHelper.getValidFileName(title);
		// All pages are merged into one PDF named after the title. Its share Uri is returned only
		// when the merge succeeds.
		if (!PdfFormFiller.mergeDocuments(activity, folder, fileName, pages))
			return null;
		return folder.getFile(activity, fileName + ".pdf", false).getShareUri();
	}

	/** The template's four cards on sheet 1, at the positions kept in Settings > Export > S-89 Excel. */
	private static ArrayList<Uri> writeExcel(Activity activity, List<Bundle> slips, String title) throws Exception {
		ExportHelper.DocumentSource template = ExportPreference.GetFileS89x4Excel(activity, ExportPreference.PERMISSION_OPEN_S89x4);
		ExportHelper.DocumentSource folder = ExportPreference.GetExportS89ExcelFolder(activity);
		ExportS89ExcelPreference.SettingsCard card = ExportS89ExcelPreference.GetSettingsCard(activity);
		ExportS89ExcelPreference.SettingsCard.Position[] halls = {card.Hall0, card.Hall1, card.Hall2};
		Workbook workbook = null;
		ArrayList<Uri> uris = new ArrayList<>();
		for (int i = 0; i < slips.size(); i++) {
			// Every fourth slip saves the full workbook and starts a new one from the template.
			// Files are named by card set: with 9 slips, "1" is written at i = 4, "2" at i = 8 and
			// "3" after the loop, since (9 + 3) / 4 = 3.
			if (i % 4 == 0) {
				if (workbook != null)
					uris.add(folder.writeDocument(activity, workbook, title, String.valueOf(i / 4)));
				workbook = new Workbook();
				workbook.readFromUri(activity, template.getUri());
			}
			Workbook.Worksheet sheet = workbook.findSheetById(1);
			Bundle item = slips.get(i);
			// Slot positions are: slip 0 top left, slip 1 shifted right by the separator column,
			// slip 2 shifted down by the separator row, slip 3 shifted both ways.
			int col = i % 2 == 1 ? card.Separator.Col : 0;
			int row = i % 4 >= 2 ? card.Separator.Row : 0;
			sheet.setCellText(card.Student.Col + col, card.Student.Row + row, StringUtils.nullToEmpty(item.getString("StudentName")));
			sheet.setCellText(card.Assistant.Col + col, card.Assistant.Row + row, StringUtils.nullToEmpty(item.getString("AssistantName")));
			sheet.setCellText(card.Date.Col + col, card.Date.Row + row, slipDate(activity, item));
			sheet.setCellText(card.Assignment.Col + col, card.Assignment.Row + row,
					AssignmentDetailSave.getAssignmentName(activity, item.getInt("Assignment")));
			// Hall must be 0, 1 or 2 to pick a position. It is marked with an "X" in that hall's
			// cell.
			ExportS89ExcelPreference.SettingsCard.Position hall = halls[item.getInt("Hall")];
			sheet.setCellText(hall.Col + col, hall.Row + row, "X");
		}
		if (workbook != null)
			uris.add(folder.writeDocument(activity, workbook, title, String.valueOf((slips.size() + 3) / 4)));
		return uris;
	}

	public static void exportSlips(final Activity activity, final List<Bundle> slips, final ExportHelper.ExportCallback callback, final String title, final boolean excel) {
		// With nothing checked, a message is shown and no thread starts.
		if (slips.isEmpty()) {
			ErrorReporter.showMessage(activity, 2131755087);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ErrorReporter.showMessage(activity, activity.getString(R.string.exporting));
					// The PDF path always yields a one-element list, whose Uri can be null; the
					// Excel path yields one Uri per four slips.
					final ArrayList<Uri> uris = excel ? writeExcel(activity, slips, title) : new ArrayList<>(Collections.singletonList(writePdf(activity, slips, title)));
					// Several files shared or e-mailed are sent together from the UI thread.
					// Otherwise each non-null Uri is delivered on its own.
					if (uris.size() > 1 && callback != ExportHelper.ExportCallback.Export)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ExportHelper.shareMultiple(activity, uris, R.string.app_name);
							}
						});
					else
						for (Uri uri : uris)
							if (uri != null)
								ExportHelper.deliverFile(callback, uri, activity, title, activity.getString(R.string.app_name), 2131755510,
										R.drawable.ic_file_document_outline_white, null, MeetingNavigator.getMeetingsTitle(activity));
				} catch (Exception e) {
					ErrorReporter.logException(e, activity);
				}
			}
		}).start();
	}

	private void load() {
		// With no extras, an empty Bundle is used, so the query gets the default values of each
		// key.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		List<String> rows = new ArrayList<>();
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, true);
		Cursor cursor = null;
		try {
			queries.useFixedRequestCode();
			cursor = queries.getCursorByCard(new DrawerAdapter.DrawerItem(-4, ""), new DrawerAdapter.DrawerItem(extras), new DateValue(extras),
					extras.getInt("Option"), extras.getBoolean(MeetingNavigator.sortAscKey), true);
			if (cursor != null && cursor.moveToFirst())
				do {
					// Rows with _id of 0 or less are left out of both items and the list text,
					// which keeps the two aligned.
					if (cursor.getLong(cursor.getColumnIndex("_id")) <= 0)
						continue;
					Bundle item = AppHelper.cursorToBundle(cursor);
					items.add(item);
					rows.add(slipDate(this, item) + " - " + AssignmentDetailSave.getAssignmentName(this, item.getInt("Assignment")) + "\n"
							+ StringUtils.nullToEmpty(item.getString("StudentName")));
				} while (cursor.moveToNext());
		} catch (Exception e) {
			// On a failure, the rows read so far are still shown.
			ErrorReporter.report(e, this);
		} finally {
			if (cursor != null)
				cursor.close();
			queries.close();
		}
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setContentView(listView);
		// The title string is formatted with an empty argument.
		setTitle(getString(2131755510, ""));
		load();
	}

	private List<Bundle> getChecked() {
		List<Bundle> checked = new ArrayList<>();
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		// Only positions that have an item are read. A null result from the list gives an empty
		// selection.
		for (int i = 0; i < items.size(); i++)
			if (positions != null && positions.get(i))
				checked.add(items.get(i));
		return checked;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids map to delivery: 1 and 2 export, 3 and 4 share, 5 sends the PDF by e-mail.
		menu.add(0, 1, 0, "PDF");
		menu.add(0, 2, 0, "Excel");
		menu.add(0, 3, 0, getString(2131755268) + " PDF");
		menu.add(0, 4, 0, getString(2131755268) + " Excel");
		menu.add(0, 5, 0, "E-mail PDF");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id >= 1 && id <= 5) {
			ExportHelper.ExportCallback callback = id <= 2 ? ExportHelper.ExportCallback.Export : id <= 4 ? ExportHelper.ExportCallback.Share : ExportHelper.ExportCallback.Send;
			Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			// Excel is chosen for ids 2 and 4 only. The title is "S-89 " followed by the period of
			// the extras.
			exportSlips(this, getChecked(), callback, "S-89 " + CommonUtils.getPeriodTitle(this, new DateValue(extras), extras.getInt("Option")), id == 2 || id == 4);
			return true;
		}
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
