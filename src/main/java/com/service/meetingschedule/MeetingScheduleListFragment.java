/*
 * Shows people from the meeting-schedule database as a list, in one of four PersonType modes, and
 * exports them to spreadsheet workbooks. The setup and update methods store the mode, sort menu,
 * group, item and assignment arguments in fields. saveState writes those fields, plus the SQL
 * order clause from buildOrderBy, into a bundle that StudentsLoader reads to run the matching
 * query off the main thread. createAdapterFor pairs cursor columns with row views and installs a
 * ViewBinder that turns flag, frequency and date columns into display text. Menu actions start
 * background threads that fill a Workbook through runImport or the group-sheet runnable.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.CursorListAdapter;
import app.database.DbAdapter;
import app.database.HeaderCursorAdapter;
import com.service.meetingschedule.IndexedCursorAdapter;
import app.database.ListCache;
import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.CellRenderer;
import xlsx.ExportColumns;
import xlsx.Workbook;

import java.util.ArrayList;
import java.util.List;

/**
 * A single instance keeps the list state in fields, and update compares old and new values to
 * decide whether the row layout, and so the adapter, must be rebuilt. The static helpers take
 * every value they need as parameters, so other screens can build the same adapters and order
 * clauses without a fragment.
 */
public class MeetingScheduleListFragment extends BaseListFragment {
	/**
	 * Bundle keys written by saveState and read back by both restoreState and StudentsLoader;
	 * renaming one breaks that round trip.
	 */
	public static String filerParentKey = "FilerParent";
	public static String editingModeKey = "EditingMode";
	public static String listModeKey = "ListMode";
	private static String itemKey = "Item";
	
	/**
	 * The adapter currently set on the list, replaced by setupList and rebuildAdapter.
	 */
	private CursorListAdapter adapter;
	/**
	 * Sort menu code: 11 and 12 also give an alphabetical index column (see getIndexColumn), 13
	 * and 21 switch to the date-row layouts (see isDateSort), and buildOrderBy maps each code to
	 * an ORDER BY clause.
	 */
	private int menuSort;
	private boolean sortAscending;
	private String familyName;
	private boolean filerParent;
	private boolean editingMode;
	private ListCache listCache;
	
	/**
	 * A non-zero family id makes StudentsLoader query that family instead of the list mode's own
	 * query.
	 */
	long familyId = 0;
    PersonType listMode;
    /**
     * The value -2000 switches to the assignment row layouts and disables grouping, and -2020
     * stops setupList from drawing the assignment header.
     */
    int itemId;
    boolean groupBy, selectMode;
    /**
     * Set by update when the row layout or index column changes; it stays set until rebuildAdapter
     * runs, even if the fragment was not ready at the time of the update.
     */
    boolean needsRebuild = false;
	/**
	 * Assignment arguments: a date, an "Option" code, an assistant flag, optional names and
	 * checked ids, plus per-person text keyed by row id; null outside assignment selection.
	 */
	Bundle assignmentArgs;
	
	/**
	 * Fills one worksheet of the workbook with the people of the given mode and returns true only
	 * when the sheet was written. The query, the column list and the sheet name all follow
	 * listMode, and the renderer decides cell by cell what to leave blank. A null cursor, or any
	 * Error or Exception thrown while querying or exporting, gives false after the failure is
	 * reported, and the finally block closes both the helper and the cursor on every path.
	 */
	public static boolean runImport(final Workbook workbook, final Activity context, PersonType listMode, String where, AppHelper.GroupFilter filterGroup, int sortColumn, Bundle assignmentArgs) {
		final MeetingScheduleQueries helper = new MeetingScheduleQueries(context, true);
		Cursor c = null;
		try {
			// Every query path in this file calls this on the helper before running its query.
			helper.useFixedRequestCode();
			
			if (listMode == PersonType.Brothers) {
				c = helper.getStudentsCursorWithOptions(where, "", filterGroup, sortColumn, false, assignmentArgs, true, true);
			}
			else if (listMode == PersonType.Publishers) {
				c = helper.getAssignmentsForSelection(where, "", filterGroup, sortColumn, false, assignmentArgs, true, true);
			}
			else {
				c = helper.queryStudentsWithBundle(where, "", filterGroup, sortColumn, false, assignmentArgs, true);
			}
			
			// Returning here still goes through the finally block, so the helper is closed and
			// nothing is added to the workbook.
			if (c == null)
				return false;
			
			// Leaves unset flags and default frequencies empty and marks the cells that match the status
			CellRenderer renderer = new CellRenderer() {
				// Returns true to keep a value out of its cell. getColumnIndex gives -1 for a
				// column the cursor lacks, which never equals a real col, so each mode's cursor
				// only reaches the branches for its own columns. Flag columns are left blank when
				// 0; for example, Talk = 0 gives an empty cell and Talk = 1 writes the 1.
				@Override
				@SuppressLint("Range")
				public boolean skipValue(Workbook.Worksheet sheet, Cursor association, int col, int rowIndex, Workbook.Worksheet.Row row) {
					if (col == association.getColumnIndex("BibleReading") ||
							col == association.getColumnIndex("Assistant") ||
							col == association.getColumnIndex("InitialCall") ||
							col == association.getColumnIndex("ReturnVisits") ||
							col == association.getColumnIndex("Explaining") ||
							col == association.getColumnIndex("BibleStudy") ||
							col == association.getColumnIndex("Talk") ||
							col == association.getColumnIndex("Pioneer") ||
							col == association.getColumnIndex("Disabled")) {
						if (association.getInt(col) == 0)
							return true;
					}
					else if (col == association.getColumnIndex("Prayers") ||
							col == association.getColumnIndex("ChairmanLAMM") ||
							col == association.getColumnIndex("Treasures") ||
							col == association.getColumnIndex("Gems") ||
							col == association.getColumnIndex("discussion") ||
							col == association.getColumnIndex("Counselor") ||
							col == association.getColumnIndex("Living") ||
							col == association.getColumnIndex("CongregationBS") ||
							col == association.getColumnIndex("ReaderBS") ||
							col == association.getColumnIndex("Chairman") ||
							col == association.getColumnIndex("ReaderW")) {
						if (association.getInt(col) == 0)
							return true;
					}
					else if (col == association.getColumnIndex("FieldServiceMeeting") ||
							col == association.getColumnIndex("PublicWitnessing") ||
							col == association.getColumnIndex("Transport") ||
							col == association.getColumnIndex("PublicMetropolitan")) {
						if (association.getInt(col) == 0)
							return true;
					}
					else if (col == association.getColumnIndex("Frequency") ||
							col == association.getColumnIndex("PublicWitnessingFrequency") ||
							col == association.getColumnIndex("FieldServiceMeetingFrequency")) {
						// 100 is the default frequency here, as in bindFrequency, so a null or 100
						// leaves the cell blank and only a custom value such as 50 is written.
						if (association.isNull(col) || association.getInt(col) == 100)
							return true;
					}
					else if (col == association.getColumnIndex("Day".concat("Birth"))) {
						// These four columns never get their raw value written. Each one instead
						// puts a mark on its row when Status is 1, 2, 3 or 4 respectively, so a
						// row with Status 2 gets the mark only in the Bapt day column.
						if (association.getInt(association.getColumnIndex("Status")) == 1)
							row.markCell(rowIndex, 1);
						return true;
					}
					else if (col == association.getColumnIndex("Day".concat("Bapt"))) {
						if (association.getInt(association.getColumnIndex("Status")) == 2)
							row.markCell(rowIndex, 1);
						return true;
					}
					else if (col == association.getColumnIndex("Status")) {
						if (association.getInt(col) == 3)
							row.markCell(rowIndex, 1);
						return true;
					}
					else if (col == association.getColumnIndex("Month".concat("Bapt"))) {
						if (association.getInt(association.getColumnIndex("Status")) == 4)
							row.markCell(rowIndex, 1);
						return true;
					}
					else if (col == association.getColumnIndex("GroupDesc")) {
						// The group name is left blank for rows without an idGroup.
						// getColumnIndexOrThrow throws if the cursor has no idGroup column at all.
						if (association.isNull(association.getColumnIndexOrThrow("idGroup")))
							return true;
					}
					return false;
				}
				// Both remaining renderer hooks are left empty, so only skipValue changes the
				// default output.
				@Override
				public void onCell(Workbook.Worksheet sheet, Cursor cursor, int col, Workbook.Worksheet.Cell item, Workbook.Worksheet.Row description) {
				}
				@Override
				public void onValue(Workbook.Worksheet sheet, Cursor cursor, int col, int row, Workbook.Worksheet.Row description) {
				}
			};
			// Columns are registered in the order below, and the column names given here are the
			// same ones that skipValue tests.
			ExportColumns border = new ExportColumns(context, c);
			border.showHeader = true;
			border.addColumn("FirstName", R.string.label_firstname, 2.5f);
			border.addLocalizedColumn("LastName", 2131755276, 2.5f);
			// Each mode adds its own block of assignment or service columns between the name
			// columns and the shared trailing columns.
			if (listMode == PersonType.Brothers) {
				border.addLocalizedColumn("Prayers", 2131755428, 1.5f);
		    	border.addLocalizedColumn("ChairmanLAMM", 2131755601, 1.5f);
		    	border.addLocalizedColumn("Treasures", 2131755429, 1.5f);
		    	border.addLocalizedColumn("Gems", 2131755423, 1.5f);
		    	border.addLocalizedColumn("discussion", 2131755457, 1.5f);
		    		
		    	border.addLocalizedColumn("Counselor", 2131755420, 1.5f);
		    	border.addLocalizedColumn("Living", 2131755470, 1.5f);
		    	border.addLocalizedColumn("CongregationBS", 2131755421, 1.5f);
		    	border.addLocalizedColumn("ReaderBS", 2131755492, 1.5f);
		    		
		    	border.addLocalizedColumn("Chairman", 2131755602, 1.5f);
		    	border.addLocalizedColumn("ReaderW", 2131755493, 1.5f);
		    }
			else if (listMode == PersonType.Publishers) {
		    	border.addLocalizedColumn("GroupDesc", 2131755839, 2.7f);
		    	border.addLocalizedColumn("FieldServiceMeeting", 2131755454, 1.5f);
		    	border.addLocalizedColumn("FieldServiceMeetingFrequency", 2131755468, 1.5f);
		    	border.addLocalizedColumn("PublicWitnessing", 2131755481, 1.5f);
		    	border.addLocalizedColumn("PublicWitnessingFrequency", 2131755468, 1.5f);
		    	border.addLocalizedColumn("PublicMetropolitan", 2131755483, 1.5f);
		    	border.addLocalizedColumn("Transport", 2131755451, 1.5f);
		    	
		    	border.addLocalizedColumn("SexMF", 2131755232, 1.5f);
		    	border.addLocalizedColumn("Day".concat("Bapt"), 2131755446, 1.7f);
		    } 
		    else {
		    	border.addLocalizedColumn("SexMF", 2131755232, 1.5f);
		    	border.addLocalizedColumn("BibleReading", 2131755520, 1.5f);
		    	border.addLocalizedColumn("Assistant", 2131755439, 1.5f);
		    	border.addLocalizedColumn("InitialCall", 2131755530, 1.5f);
		    	border.addLocalizedColumn("ReturnVisits", 2131755537, 1.5f);
		    	border.addLocalizedColumn("Explaining", 2131755526, 1.5f);
		    	border.addLocalizedColumn("BibleStudy", 2131755522, 1.5f);
		    	border.addLocalizedColumn("Talk", 2131755543, 1.5f);
		    	border.addLocalizedColumn("Frequency", 2131755468, 1.5f);
		    	border.addLocalizedColumn("Day".concat("Birth"), 2131755835, 1.7f);
		    	border.addLocalizedColumn("Day".concat("Bapt"), 2131755446, 1.7f);
		    }
			// Every mode ends with the same trailing columns, from Pioneer through Notes.
			border.addLocalizedColumn("Pioneer", 2131755475, 1.2f);
		    border.addLocalizedColumn("Status", 2131755549, 2f);
		    border.addLocalizedColumn("Month".concat("Bapt"), 2131755460, 2f);
		    border.addLocalizedColumn("Disabled", 2131755198, 2f);
		    border.addLocalizedColumn(MeetingScheduleQueries.yearBirth, 2131755450, 1.7f);
		    border.addLocalizedColumn(MeetingScheduleQueries.yearBapt, 2131755445, 1.7f);
		    
			border.addLocalizedColumn("PhoneMobile", 2131755720, 2.2f);
		    border.addLocalizedColumn("Email", 2131755628, 3.8f);
		    border.addLocalizedColumn("Notes", 2131755293, 5f);
		    // One sheet name is used for each list mode, so a workbook holds at most one sheet per
		    // mode when this runs once per mode.
		    Workbook.Worksheet sheet = workbook.addNamedSheet(listMode == PersonType.Brothers ? "IMPORT_BROTHERS_MS" : listMode == PersonType.Publishers ? "IMPORT_PUBLISHERS_MS" : "IMPORT_STUDENTS_MS");
			sheet.index--;
			ExportHelper.exportToSheet(context, sheet, c, border, renderer);
			
		} catch (final Error e) {
			ErrorReporter.reportError(e, context);
			return false;
		} catch (final Exception e) {
			ErrorReporter.reportException(e, context);
			return false;
		}
		finally {
			helper.closeHelper();
			if (c != null)
				c.close();
		}
		return true;
	}

	/**
	 * Binds a birth or baptism age line. The resource id and the column suffix ("Birth" or "Bapt")
	 * go to MeetingNavigator.buildAgeText, and an empty result hides the view and clears its text
	 * so a recycled row shows nothing stale. Returning true stops SimpleCursorAdapter from also
	 * writing the raw year value.
	 */
	private static Boolean bindDateView(Context context, View view, Cursor c, int columnIndex, String birth) {
        TextView timeText = (TextView) view;
        String text = MeetingNavigator.buildAgeText(context, columnIndex, c, birth);
        if (StringUtils.isEmpty(text)) {
        	timeText.setVisibility(View.GONE);
        	text = null;
        }
        else {
        	timeText.setVisibility(View.VISIBLE);
        }
        timeText.setText(text);
        return true;
    }
    
	/**
	 * Only the Prayers column, mapped to the assignment view, gets custom text: an HTML summary
	 * with up to three bullet sections chosen by the profile flags. Each section prints one fixed
	 * string when all its flags are set at the default frequency 100, another when none are set,
	 * and otherwise lists the set assignments with their frequencies through appendFrequency. The
	 * GroupDesc column only has its visibility set here.
	 */
	@SuppressLint("Range")
	private static boolean bindBrotherAssignments(Context context, View view, Cursor c, int columnIndex, MeetingNavigator.ProfileFlags f) {
		if (columnIndex == c.getColumnIndex("Prayers")) {
        	TextView textView = (TextView)view;
        	StringBuilder assistantText = new StringBuilder();
        	
        	// With only f.ptcEnabled set, the summary is a single chairman line and the other
        	// sections are skipped.
        	if (f.ptcEnabled && !f.cbeEnabled && !f.lmmoEnabled) {
        		// Only the chairman assignment is shown
        		int mgmt = c.getInt(c.getColumnIndex("Chairman"));
        		int mgmtF = c.getInt(c.getColumnIndex("ChairmanFrequency"));
        		StringBuilder meetings = new StringBuilder();
        		appendFrequency(context, meetings, mgmt, mgmtF, 2131755602);
        		if (meetings.length() > 0) {
        			assistantText.append("\u2022 ");
        			// appendFrequency starts every entry with ", ", so substring(1) drops the
        			// first comma and keeps the space after the bullet.
        			assistantText.append(meetings.substring(1));
        		}
        	}
        	else {
        		// The f.lmmoEnabled section covers nine assignment flags, each with its own
        		// frequency column.
        		if (f.lmmoEnabled) {
	            	int prayers = c.getInt(columnIndex);
	            	int prayersF = c.getInt(c.getColumnIndex("PrayersFrequency"));
	            	int mgmt = c.getInt(c.getColumnIndex("ChairmanLAMM"));
	            	int mgmtF = c.getInt(c.getColumnIndex("ChairmanLAMMFrequency"));
	            	int tres = c.getInt(c.getColumnIndex("Treasures"));
	            	int tresF = c.getInt(c.getColumnIndex("TreasuresFrequency"));
	            	int gems = c.getInt(c.getColumnIndex("Gems"));
	            	int gemsF = c.getInt(c.getColumnIndex("GemsFrequency"));
	            	int discussion = c.getInt(c.getColumnIndex("discussion"));
	            	int discussionF = c.getInt(c.getColumnIndex("DiscussionFrequency"));
	            	int counselor = c.getInt(c.getColumnIndex("Counselor"));
	            	int counselorF = c.getInt(c.getColumnIndex("CounselorFrequency"));
	            	int living = c.getInt(c.getColumnIndex("Living"));
	            	int livingF = c.getInt(c.getColumnIndex("LivingFrequency"));
	            	int cbs = c.getInt(c.getColumnIndex("CongregationBS"));
	            	int cbsF = c.getInt(c.getColumnIndex("CongregationBSFrequency"));
	            	int rbs = c.getInt(c.getColumnIndex("ReaderBS"));
	            	int rbsF = c.getInt(c.getColumnIndex("ReaderBSFrequency"));
	            	// With nine flag columns, a sum of 9 means every flag is set and 0 means none
	            	// is, when each flag holds 0 or 1.
	            	int sum = mgmt + prayers + tres + gems + discussion + counselor + living + cbs + rbs;
	            	// True when every set assignment uses the default frequency 100. Unset
	            	// assignments do not count, so prayers = 0 with any PrayersFrequency still
	            	// passes.
	            	boolean splitEqualFrequency = (mgmt == 0 || mgmtF == 100) && (prayers == 0 || prayersF == 100) && (tres == 0 || tresF == 100) && (gems == 0 || gemsF == 100) && 
	            			(discussion == 0 || discussionF == 100) && 
	            			(counselor == 0 || counselorF == 100) &&
	            			(living == 0 || livingF == 100) &&
	            			(cbs == 0 || cbsF == 100) &&
	            			(rbs == 0 || rbsF == 100);
	            	// The section heading resource depends on whether either of the other sections
	            	// is enabled.
	            	assistantText.append("<font color=\"#404040\">\u2022 ".concat(StringUtils.getStringRes(context, !f.cbeEnabled && !f.ptcEnabled ? 2131755496 : 2131755474)).concat("</font>"));
	            	
	            	// All nine flags set at default frequency collapse to one fixed string instead
	            	// of nine names.
	            	if (sum == 9 && splitEqualFrequency) {
				    	assistantText.append(" ").append(context.getString(2131755433));
	            	}
	            	else if (sum != 0) {
	            		// Eight of nine at default frequency prints a fixed prefix and the one
	            		// missing assignment, found by checking the flags in this fixed order. For
	            		// example, only gems = 0 gives the prefix followed by the Gems string.
	            		if (sum == 8 && splitEqualFrequency) {
	            			assistantText.append(" ").append(context.getString(2131755434)).append(" ");
	            			if (prayers == 0)
	            				assistantText.append(context.getString(2131755428));
	            			else if (mgmt == 0)
	            				assistantText.append(context.getString(2131755600));
	            			else if (tres == 0)
	            				assistantText.append(context.getString(2131755429));
	            			else if (gems == 0)
	            				assistantText.append(context.getString(2131755423));
	            			else if (discussion == 0)
	            				assistantText.append(context.getString(2131755457));
	            			else if (counselor == 0)
	            				assistantText.append(context.getString(2131755418));
	            			else if (living == 0)
	            				assistantText.append(context.getString(2131755470));
	            			else if (cbs == 0)
	            				assistantText.append(context.getString(2131755422));
	            			else if (rbs == 0)
	            				assistantText.append(context.getString(2131755492));
	            		}
	            		else {
	            			// Any other mix lists each set assignment. For example, prayers = 1 at
	            			// 100 and gems = 1 at 0 gives ", Prayers, Gems (red zero-frequency
	            			// text)", appended after the heading.
	            			StringBuilder meetings = new StringBuilder();
	            			appendFrequency(context, meetings, prayers, prayersF, 2131755428);
	            			appendFrequency(context, meetings, mgmt, mgmtF, 2131755600);
	            			appendFrequency(context, meetings, tres, tresF, 2131755429);
	            			appendFrequency(context, meetings, gems, gemsF, 2131755423);
	            			appendFrequency(context, meetings, discussion, discussionF, 2131755457);
	            			appendFrequency(context, meetings, counselor, counselorF, 2131755418);
	            			appendFrequency(context, meetings, living, livingF, 2131755470);
	            			appendFrequency(context, meetings, cbs, cbsF, 2131755422);
	            			appendFrequency(context, meetings, rbs, rbsF, 2131755492);
			            	if (meetings.length() > 0)
								assistantText.append(meetings.substring(1));
	            		}
	            	}
	            	else
	            		assistantText.append(" ").append(context.getString(2131755435));
	        	}
        	
	            // The second section holds the chairman, reader and prayers flags; it is shown
	            // when either f.cbeEnabled or f.ptcEnabled is set, even if the first section was
	            // shown.
	            if (f.cbeEnabled || f.ptcEnabled) {
		        	int mgmt = c.getInt(c.getColumnIndex("Chairman"));
		        	int mgmtF = c.getInt(c.getColumnIndex("ChairmanFrequency"));
		        	int reader = c.getInt(c.getColumnIndex("ReaderW"));
		        	int readerF = c.getInt(c.getColumnIndex("ReaderWFrequency"));
		        	int prayers = c.getInt(c.getColumnIndex("Prayers"));
		        	int prayersF = c.getInt(c.getColumnIndex("PrayersFrequency"));
		        	int sum = mgmt + reader + prayers;
			    	// Same rule as the first section: a flag with frequency 100, or a flag left
			    	// unset, keeps the all-in-one text possible.
			    	boolean splitEqualFrequency = (mgmt == 0 || mgmtF == 100) && (prayers == 0 || prayersF == 100) && (reader == 0 || readerF == 100);
			    	int readerResText = f.lmmoEnabled ? 2131755571 : 2131755496;
			    	// Line breaks go only between sections, so the first section written never
			    	// starts with an empty line.
			    	if (assistantText.length() > 0)
			    		assistantText.append("<br></br>");
			    	assistantText.append("<font color=\"#404040\">\u2022 ").append(StringUtils.getStringRes(context, readerResText)).append("</font>");
			    	if (sum == 3 && splitEqualFrequency) {
				    	assistantText.append(" ").append(context.getString(2131755433));
	            	}
	            	else if (sum != 0) {
	            			StringBuilder meetings = new StringBuilder();
	            			appendFrequency(context, meetings, prayers, prayersF, 2131755428);
	            			appendFrequency(context, meetings, mgmt, mgmtF, 2131755600);
	            			appendFrequency(context, meetings, reader, readerF, 2131755493);
			            	if (meetings.length() > 0)
								assistantText.append(meetings.substring(1));
	            	}
	            	else
	            		assistantText.append(" ").append(context.getString(2131755435));
	        	}
            	
            	// The f.cbeEnabled section covers six attendant flags.
            	if (f.cbeEnabled) {
		        	int atr = c.getInt(c.getColumnIndex("AttendantReception"));
		        	int atrF = c.getInt(c.getColumnIndex("AttendantReceptionFrequency"));
		        	int ahl = c.getInt(c.getColumnIndex("AttendantHall"));
		        	int ahlF = c.getInt(c.getColumnIndex("AttendantHallFrequency"));
		        	int sov = c.getInt(c.getColumnIndex("AttendantSoundVideo"));
		        	int sovF = c.getInt(c.getColumnIndex("AttendantSoundVideoFrequency"));
		        	int vco = c.getInt(c.getColumnIndex("AttendantVideoconference"));
		        	int vcoF = c.getInt(c.getColumnIndex("AttendantVideoconferenceFrequency"));
		        	int mic = c.getInt(c.getColumnIndex("AttendantMicrophones"));
		        	int micF = c.getInt(c.getColumnIndex("AttendantMicrophonesFrequency"));
		        	int sta = c.getInt(c.getColumnIndex("AttendantStage"));
		        	int staF = c.getInt(c.getColumnIndex("AttendantStageFrequency"));
		        	int sum = atr + ahl + sov + vco + mic + sta;
		        	int sumF = 0;
			    	// sumF plays the role of splitEqualFrequency: 1 when no set attendant flag has
			    	// a frequency other than 100. For example, atr = 1 with atrF = 50 makes it 0.
			    	if ((atr != 0 && atrF != 100) || (ahl != 0 && ahlF != 100) || (sov != 0 && sovF != 100) || (vco != 0 && vcoF != 100) || (mic != 0 && micF != 100) || (sta != 0 && staF != 100))
			    		sumF = 0;
			    	else
			    		sumF = 1;
			    	if (assistantText.length() > 0)
			    		assistantText.append("<br></br>");
			    	assistantText.append("<font color=\"#404040\">\u2022 ").append(StringUtils.getStringRes(context, 2131755585)).append("</font>");
			    	if (sum == 6 && sumF == 1) {
				    	assistantText.append(" ").append(context.getString(2131755433));
	            	}
	            	else if (sum != 0) {
	            			StringBuilder meetings = new StringBuilder();
	            			appendFrequency(context, meetings, atr, atrF, 2131755595);
	            			appendFrequency(context, meetings, ahl, ahlF, 2131755591);
	            			appendFrequency(context, meetings, sov, sovF, 2131755587);
	            			appendFrequency(context, meetings, vco, vcoF, 2131755589);
	            			appendFrequency(context, meetings, mic, micF, 2131755586);
	            			appendFrequency(context, meetings, sta, staF, 2131755588);
			            	if (meetings.length() > 0)
			            		assistantText.append(meetings.substring(1));
	            	}
	            	else
	            		assistantText.append(" ").append(context.getString(2131755435));
            	}
        	}
        	
	        // Text is set only when a section was written; with nothing written, the view is
	        // hidden below and keeps whatever text it had.
	        if (assistantText.length() > 0)
	        	textView.setText(Html.fromHtml(assistantText.toString()));
        	
	        // Hiding on empty matters when no profile flag is enabled, because then no section
	        // writes anything.
	        textView.setVisibility(assistantText.length() == 0 ? View.GONE : View.VISIBLE);
            return true;
        }
        else if (columnIndex == c.getColumnIndex("GroupDesc"))
        	view.setVisibility(StringUtils.isEmpty(c.getString(columnIndex)) ? View.GONE : View.VISIBLE);
		// GroupDesc and all other columns return false, so SimpleCursorAdapter still writes their
		// text, including the group name whose visibility was just set.
		return false;
	}

	/**
	 * Loads the contact picture into the view from the IdContact value and the thumbnailUri
	 * column, but only with contacts permission. It always returns true, so without permission the
	 * view is left unbound instead of receiving the raw id.
	 */
	@SuppressLint("Range")
	public static boolean bindContactImage(ListCache listCache, boolean contactsEnabled, View view, Cursor c, int columnIndex) {
		if (contactsEnabled)
			listCache.bindContact(view, c.getString(columnIndex), c.getString(c.getColumnIndex("thumbnailUri")));
		return true;
	}
	
	/**
	 * Shows a frequency value: hidden for the default 100 or for null, a fixed string for 0, and
	 * MeetingNavigator.formatPercent for any other value, such as 75.
	 */
	private static Boolean bindFrequency(View view, Cursor c, int columnIndex) {
		int d = c.getInt(columnIndex);
		String text;
		TextView wt = (TextView) view;
		
		// isNull is tested alongside 100 because a SQLite cursor reads null as 0, which would
		// otherwise show the zero-frequency string.
		if (d == 100 || c.isNull(columnIndex)) {
        	text = ""; 
        	wt.setVisibility(View.GONE);
        	wt.setText(text);
        }
	    else {
	    	wt.setVisibility(View.VISIBLE);
	    	if (d == 0)
	    		wt.setText(2131755643);
	    	else { 
	        	text = MeetingNavigator.formatPercent(d);  
	        	wt.setText(text);
	    	}
	    }
	    return true;
    }
    
    /**
     * Writes a status label into the view and adds the Pioneer label after it, joined by
     * StringUtils.join, when the Pioneer column is 1. getColumnIndexOrThrow makes a cursor without
     * a Pioneer column throw here.
     */
    public static Boolean bindStatus(Context context, View view, Cursor c, int columnIndex) {
    	int status = c.getInt(columnIndex);
    	// Status 3 and 4 each have their own resource and any other value shares a third one. The
    	// group sheet reuses the first letters of the 3 and 4 resources as row marks.
    	String text = context.getString(status == 3 ? 2131755548 : status == 4 ? 2131755460 : 2131755446);
        
	    if (c.getInt(c.getColumnIndexOrThrow("Pioneer")) == 1)
	    	text = StringUtils.join(text, context.getString(2131755475));
   	
	    TextView wt = (TextView) view;
	    wt.setText(text);
	    return true;
    }
    

	/**
	 * On the FieldServiceMeeting column, builds up to four HTML bullet lines, one for each service
	 * flag set to 1, with frequencies for the two columns that have them. GroupDesc is treated as
	 * in bindBrotherAssignments.
	 */
	@SuppressLint("Range")
	private static boolean bindPublisherService(Context mContext, View view, Cursor c, int columnIndex) {
		if (columnIndex == c.getColumnIndex("FieldServiceMeeting")) {
			StringBuilder sb = new StringBuilder();
			TextView textView = (TextView)view;
			
			// Order of the lines is fixed; appendRow looks each column up with
			// getColumnIndexOrThrow, so a cursor missing one of these columns throws.
			appendFieldService(mContext, sb, c, columnIndex, "FieldServiceMeetingFrequency", 2131755454);
			appendRow(mContext, sb, c, "PublicWitnessing", "PublicWitnessingFrequency", 2131755481);
			appendRow(mContext, sb, c, "PublicMetropolitan", null, 2131755482);
			appendRow(mContext, sb, c, "Transport", null, 2131755451);
        	
	        // No flag set shows a fallback resource string instead of an empty row.
	        if (sb.length() == 0)
	        	textView.setText(2131755495);
	        else
	        	textView.setText(Html.fromHtml(sb.toString()));
            return true;
        }
        else if (columnIndex == c.getColumnIndex("GroupDesc"))
        	view.setVisibility(StringUtils.isEmpty(c.getString(columnIndex)) ? View.GONE : View.VISIBLE);
		// False again lets SimpleCursorAdapter write the text for GroupDesc and every unhandled
		// column.
		return false;
	}
	
	/**
	 * Binds one of the Prev, Next or Recent assignment columns, where assignmentId is the suffix
	 * of the related columns. A null assignment hides the view. Otherwise the text is the
	 * assistant string, the normal or the alternative assignment text, joined with the formatted
	 * date.
	 */
	@SuppressLint("Range")
	private static Boolean bindAssignment(Context context, View view, Cursor c, int columnIndex, String assignmentId) {
        if (c.isNull(columnIndex)) {
    		view.setVisibility(View.GONE);
    	}
    	else {
    		view.setVisibility(View.VISIBLE);
	    	CommonUtils.DateValue d = new CommonUtils.DateValue(c, assignmentId);
        	// A non-zero Hall<suffix> value selects the alternative text and, for the values 1 and
        	// 2, a parenthesised label; any other non-zero value gets the alternative text with no
        	// label.
        	boolean limitedAvail = c.getInt(c.getColumnIndex("Hall".concat(assignmentId))) != 0;
	    	// The assistant flag wins over both text builders: Assistant<suffix> = 1 always shows
	    	// the assistant string.
	    	String s = (c.getInt(c.getColumnIndex("Assistant".concat(assignmentId))) == 1) ? 
	    			context.getString(2131755439) : !limitedAvail ? 
	    					MeetingCursorQuery.buildAssignmentText(context, c, columnIndex, d, assignmentId) : 
	    	    			MeetingCursorQuery.buildAssignmentTextAlt(context, c, columnIndex, assignmentId);
	    	String n = StringUtils.formatName(context, s, d.format(context));
	    	
	    	// For example, Hall = 2 turns "name, date" into "name, date (label)".
	    	if (limitedAvail) {
	    		switch (c.getInt(c.getColumnIndex("Hall".concat(assignmentId)))) {
	    		case 2:
	    			n = n.concat(" (").concat(context.getString(2131755654)).concat(")");
	    			break;
	    		case 1:
	    			n = n.concat(" (").concat(context.getString(2131755652)).concat(")");
	    			break;
	    		}
	    	}
		    	
		    TextView textView = (TextView)view;
		    textView.setText(n);
        }
        return true;
    }

	/**
	 * Handles the student list's Frequency and Assistant columns and returns false for all others.
	 * The Assistant column gets a summary of the student's allowed parts: five flags for everyone,
	 * plus BibleReading and Talk when SexMF is 1.
	 */
	@SuppressLint("Range")
	private static boolean bindStudentAssignments(Context context, View view, Cursor c, int columnIndex) {
		// The Frequency column is delegated to bindFrequency.
		if (columnIndex == c.getColumnIndex("Frequency"))
			return bindFrequency(view, c, columnIndex);
		else if (columnIndex == c.getColumnIndex("Assistant")) {
        	TextView textView = (TextView)view;
        	int assistant = c.getInt(columnIndex);
        	int call = c.getInt(c.getColumnIndex("InitialCall"));
        	int visits = c.getInt(c.getColumnIndex("ReturnVisits"));
        	int study = c.getInt(c.getColumnIndex("BibleStudy"));
        	int explaining = c.getInt(c.getColumnIndex("Explaining"));
        	// read and talk stay 0 when SexMF is not 1, so they drop out of every sum and list
        	// below.
        	boolean isBrother = c.getInt(c.getColumnIndex("SexMF")) == 1;
        	int read = 0, talk = 0;
        	if (isBrother) {
        		read = c.getInt(c.getColumnIndex("BibleReading"));
        		talk = c.getInt(c.getColumnIndex("Talk"));
        	}
        	
        	// Exact matches come first: all flags set, only the assistant flag set, or no flag set
        	// each show a single fixed string.
        	if (isBrother) {
	        	if (assistant == 1 && call == 1 && visits == 1 && study == 1 && explaining == 1 && read == 1 && talk == 1) {
	            	textView.setText(2131755433);
	            	return true;
	            }
	        	else if (assistant == 1 && call == 0 && visits == 0 && study == 0 && explaining == 0 && read == 0 && talk == 0) {
	        		textView.setText(2131755441);
					return true;
	        	}
	            else if (assistant == 0 && call == 0 && visits == 0 && study == 0 && explaining == 0 && read == 0 && talk == 0) {
	            	textView.setText(2131755435);
					return true;
	            }
	        	
	        	// Six of seven set gives a prefix and the missing part, checked in this order. For
	        	// example, talk = 0 with the rest 1 gives the prefix plus the Talk string.
	        	int all = assistant + call + visits + study + read + explaining + talk;
	        	if (all == 6) {
	        		StringBuilder b = new StringBuilder(context.getString(2131755434));

	        		if (read == 0)
	        			b.append(" ").append(context.getString(2131755519));
	        		else if (call == 0)
	        			b.append(" ").append(context.getString(2131755529));
	        		else if (visits == 0)
	        			b.append(" ").append(context.getString(2131755537));
	        		else if (study == 0)
	        			b.append(" ").append(context.getString(2131755521));
	        		else if (explaining == 0)
	        			b.append(" ").append(context.getString(2131755523));
	        		else if (talk == 0)
	        			b.append(" ").append(context.getString(2131755541));
	        		else if (assistant == 0)
	        			b.append(" ").append(context.getString(2131755439));
	
	        		String str = b.toString();
	        		textView.setText(str);
	            	return true;
	            }
            }
        	else if (assistant == 1 && call == 1 && visits == 1 && study == 1 && explaining == 1) {
        		textView.setText(2131755433);
        		return true;
            }
        	else if (assistant == 1 && call == 0 && visits == 0 && study == 0 && explaining == 0) {
            	textView.setText(2131755441);
				return true;
            }
            else if (assistant == 0 && call == 0 && visits == 0 && study == 0 && explaining == 0) {
            	textView.setText(2131755435);
				return true;
            }
        	else {
	        	// Four of five set gives a prefix and the one missing part, as with six of seven
	        	// above.
	        	int all = assistant + call + visits + study + explaining;
	        	if (all == 4) {
	        		StringBuilder b = new StringBuilder(context.getString(2131755434));
	
	        		if (call == 0)
	        			b.append(" ").append(context.getString(2131755529));
	        		else if (visits == 0)
	        			b.append(" ").append(context.getString(2131755537));
	        		else if (study == 0)
	        			b.append(" ").append(context.getString(2131755521));
	        		else if (explaining == 0)
	        			b.append(" ").append(context.getString(2131755523));
	        		else if (assistant == 0)
	        			b.append(" ").append(context.getString(2131755439));
	
	        		String str = b.toString();
	        		textView.setText(str);
	            	return true;
	            }
        	}
        	
        	// Any other mix lists the set parts in a fixed order. Each entry starts with ", " and
        	// substring(2) drops the first one. For example, call = 1 and visits = 1 give
        	// "InitialCall, ReturnVisits" as localized strings.
        	StringBuilder assistantText = new StringBuilder();
        	if (isBrother) {
	        	if (read == 1)
	        		assistantText.append(", ").append(context.getString(2131755519));
	        	if (call == 1)
	        		assistantText.append(", ").append(context.getString(2131755529));
	        	if (visits == 1)
	        		assistantText.append(", ").append(context.getString(2131755537));
	            if (study == 1)
	            	assistantText.append(", ").append(context.getString(2131755521));
	        	if (explaining == 1)
	        		assistantText.append(", ").append(context.getString(2131755523));
	        	if (talk == 1)
	        		assistantText.append(", ").append(context.getString(2131755541));
	        	if (assistant == 1)
	        		assistantText.append(", ").append(context.getString(2131755439));
        	}
        	else {
	        	if (call == 1)
	        		assistantText.append(", ").append(context.getString(2131755529));
	        	if (visits == 1)
	        		assistantText.append(", ").append(context.getString(2131755537));
	            if (study == 1)
	            	assistantText.append(", ").append(context.getString(2131755521));
	        	if (explaining == 1)
	        		assistantText.append(", ").append(context.getString(2131755523));
	        	if (assistant == 1)
	        		assistantText.append(", ").append(context.getString(2131755439));
        	}
	        	
        	// An empty list writes an empty string, which replaces any text left from a recycled
        	// row.
        	if (assistantText.length() > 0)
        		textView.setText(assistantText.substring(2));
        	else
        		textView.setText("");
            return true;
        }
		return false;
	}
	
	/**
	 * Builds an adapter from the current field values; nameColumn and groupId are fields of
	 * BaseListFragment.
	 */
	private CursorListAdapter queryAdapter() {
		return createAdapterFor(context, this, listCache, groupId, itemId, groupBy, nameColumn, menuSort, filerParent, assignmentArgs, listMode);
	}

	/**
	 * Picks the row layout, the column-to-view pairs and the ViewBinder from the item, the sort
	 * and listMode. columns and views are parallel lists, so entry i of one belongs to entry i of
	 * the other. Assignment mode (item -2000) uses per-mode assignment layouts; a date sort uses
	 * the date layouts; everything else uses the plain list layouts. Grouped lists get a
	 * HeaderCursorAdapter with GroupDesc in the header view, and other lists get an
	 * IndexedCursorAdapter on indexColumn.
	 */
	private static CursorListAdapter createAdapterFor(final Context context, BaseListFragment fragment, final ListCache listCache, long filterId, int item, boolean groupBy, String indexColumn, int sortMenu, boolean filerParent, Bundle assignmentArgs, PersonType listMode) {
		// Every layout starts with the contact picture and the full name.
		List<String> columns = new ArrayList<>();
		List<Integer> views = new ArrayList<>();
		columns.add("IdContact");
		views.add(R.id.quickContactBg);
		columns.add("FullName");
		views.add(R.id.txtFullName);
		// Permission is checked once and captured by the binders, so a permission granted later
		// takes effect only after a new adapter is built.
		final boolean hasContacts = AppHelper.hasPermission(context, "android.permission.READ_CONTACTS");
		Integer assignmentView = R.id.txtAssignments;
		CursorListAdapter adapter;
		SimpleCursorAdapter.ViewBinder binder;
		// Assignment mode: the three person types each use their own layout and binder.
		if (item == -2000) {
			if (listMode == PersonType.Brothers) {
				columns.add("Status");
				views.add(R.id.txtStatus);
				columns.add(MeetingScheduleQueries.lastAssignment);
				views.add(R.id.txtLastDate);
				// The row _id is bound to the assignment view so the binder can look up the text
				// that assignmentArgs stores under that id.
				columns.add("_id");
				views.add(assignmentView);
				adapter = new IndexedCursorAdapter(context, R.layout.student_row_assignments_brothers, null, columns, views, 0, indexColumn);
				binder = createBrothersBinder(context, assignmentArgs, listCache, hasContacts);
			}
			else if (listMode == PersonType.Publishers) {
				columns.add("Status");
				views.add(R.id.txtStatus);
				columns.add(MeetingScheduleQueries.prevAssignment);
				views.add(R.id.txtAssignmentPrev);
				columns.add(MeetingScheduleQueries.nextAssignment);
				views.add(R.id.txtAssignmentNext);
				// The conductors option shows a last-assignment line and uses its own binder;
				// other publisher rows show the Transport flag instead.
				if (isConductorsOption(assignmentArgs)) {
					columns.add(MeetingScheduleQueries.lastAssignment);
					views.add(R.id.txtAssignmentLast);
					adapter = new IndexedCursorAdapter(context, R.layout.student_row_assignments_conductors, null, columns, views, 0, indexColumn);
					binder = createConductorsBinder(context, assignmentArgs, listCache, hasContacts);
				}
				else {
					columns.add("Transport");
					views.add(R.id.txtTransport);
					adapter = new IndexedCursorAdapter(context, R.layout.student_row_assignments_publisher, null, columns, views, 0, indexColumn);
					binder = createPublishersBinder(context, assignmentArgs, listCache, hasContacts);
				}
			}
			else {
				columns.add("AssignmentPrev");
				views.add(R.id.txtAssignmentPrev);
				columns.add("AssignmentNext");
				views.add(R.id.txtAssignmentNext);
				columns.add("AssignmentRecent");
				views.add(R.id.txtAssignmentRecent);
				// The assistant-count column is added only when the arguments ask for assistants.
				if (hasAssistantFlag(assignmentArgs)) {
					columns.add("AssignmentAssistant");
					views.add(R.id.txtAssistant);
				}
				adapter = new IndexedCursorAdapter(context, R.layout.student_row_assignments, null, columns, views, 0, indexColumn);
				binder = createAssignmentsBinder(context, listCache, hasContacts);
			}
		}
		else {
			// Date-sort layouts show birth and baptism lines; assignmentColumn holds the brothers'
			// column and is replaced for publishers in the plain list branch.
			boolean dateSort = isDateSort(sortMenu);
			String assignmentColumn = "Prayers";
			if (dateSort) {
				columns.add(MeetingScheduleQueries.yearBirth);
				views.add(R.id.txtBirthday);
				columns.add(MeetingScheduleQueries.yearBapt);
				views.add(R.id.txtBaptism);
				if (listMode == PersonType.Students) {
					columns.add("Assistant");
					views.add(R.id.txtAssignment);
					columns.add("Frequency");
					views.add(R.id.txtFrequency);
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearBirth))
								return bindDateView(context, view, cursor, 2131755448, "Birth");
							if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearBapt))
								return bindDateView(context, view, cursor, 2131755443, "Bapt");
							if (columnIndex == cursor.getColumnIndex("IdContact"))
								return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
							return bindStudentAssignments(context, view, cursor, columnIndex);
						}
					};
				}
				else if (listMode == PersonType.Brothers) {
					columns.add("Prayers");
					views.add(R.id.txtAssignment);
					// Profile flags are read once, when the adapter is built, and shared by every
					// row the binder draws.
					final MeetingNavigator.ProfileFlags flags = new MeetingNavigator.ProfileFlags(context);
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearBirth))
								return bindDateView(context, view, cursor, 2131755448, "Birth");
							if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearBapt))
								return bindDateView(context, view, cursor, 2131755443, "Bapt");
							if (columnIndex == cursor.getColumnIndex("IdContact"))
								return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
							return bindBrotherAssignments(context, view, cursor, columnIndex, flags);
						}
					};
				}
				else {
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearBirth))
								return bindDateView(context, view, cursor, 2131755448, "Birth");
							if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearBapt))
								return bindDateView(context, view, cursor, 2131755443, "Bapt");
							if (columnIndex == cursor.getColumnIndex("IdContact"))
								return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
							return bindPublisherService(context, view, cursor, columnIndex);
						}
					};
				}
				// The layout choice among the three date-row layouts depends on the fragment;
				// grouping then decides the adapter type.
				int layout = TwoPaneActivity.chooseLayoutForSelection(context, fragment, R.layout.student_row_dates_select_small,
						R.layout.student_row_dates_select_normal, R.layout.student_row_dates_check);
				// A grouped list adds GroupDesc as the header text, and HeaderCursorAdapter gets a
				// separate header layout.
				if (isGrouped(item, groupBy)) {
					columns.add("GroupDesc");
					views.add(R.id.txtHeader);
					adapter = new HeaderCursorAdapter(context, layout, R.layout.com_row_header_clickable, null, columns, views);
				}
				else {
					adapter = new IndexedCursorAdapter(context, layout, null, columns, views, 0, indexColumn);
				}
			}
			else {
				// Students show assignment and frequency, Publishers the service column and
				// Brothers the Prayers column; the Assignments mode adds no assignment column.
				if (listMode == PersonType.Students) {
					columns.add("Assistant");
					views.add(R.id.txtAssignment);
					columns.add("Frequency");
					views.add(R.id.txtFrequency);
				}
				else if (listMode != PersonType.Brothers) {
					// Only reached for Publishers and Assignments; Assignments skips this block
					// and so gets no assignment column.
					if (listMode == PersonType.Publishers) {
						assignmentColumn = "FieldServiceMeeting";
						columns.add(assignmentColumn);
						views.add(assignmentView);
					}
				}
				else {
					columns.add(assignmentColumn);
					views.add(assignmentView);
				}
				int layout;
				// filerParent takes priority over the mode when picking the plain-list layout.
				if (filerParent)
					layout = R.layout.student_row_list_3dots;
				else if (listMode == PersonType.Students)
					layout = TwoPaneActivity.chooseLayoutForChoiceMode(context, fragment, R.layout.student_row_list_select, R.layout.student_row_list_check);
				else
					layout = R.layout.student_row_group;
				if (isGrouped(item, groupBy)) {
					columns.add("GroupDesc");
					views.add(R.id.txtHeader);
					adapter = new HeaderCursorAdapter(context, layout, R.layout.com_row_header_clickable, null, columns, views);
				}
				else {
					// Without a grouped header, non-student rows show their group name inside the
					// row instead.
					if (listMode != PersonType.Students) {
						columns.add("GroupDesc");
						views.add(R.id.txtGroup);
					}
					adapter = new IndexedCursorAdapter(context, layout, null, columns, views, 0, indexColumn);
				}
				// Binder choice: Students and Brothers get their own binders, and Publishers and
				// Assignments share bindPublisherService.
				if (listMode == PersonType.Students) {
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							if (columnIndex == cursor.getColumnIndex("IdContact"))
								return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
							return bindStudentAssignments(context, view, cursor, columnIndex);
						}
					};
				}
				else if (listMode == PersonType.Brothers) {
					final MeetingNavigator.ProfileFlags flags = new MeetingNavigator.ProfileFlags(context);
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							if (columnIndex == cursor.getColumnIndex("IdContact"))
								return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
							return bindBrotherAssignments(context, view, cursor, columnIndex, flags);
						}
					};
				}
				else {
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							if (columnIndex == cursor.getColumnIndex("IdContact"))
								return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
							return bindPublisherService(context, view, cursor, columnIndex);
						}
					};
				}
			}
		}
		// The binder is set last, once the adapter type is known.
		adapter.setViewBinder(binder);
		return adapter;
	}

	/**
	 * Builds a stand-alone adapter for the given mode: filter -2, no item or grouping, FullName
	 * index and sort 23, which is neither a date sort nor item -2000, so the plain list layout is
	 * used.
	 */
	private static CursorListAdapter createAdapter(Context context, ListCache listCache, PersonType listMode) {
		return createAdapterFor(context, null, listCache, -2L, 0, false, "FullName", 23, false, null, listMode);
	}

	public static CursorListAdapter newBrothersAdapter(Context context, ListCache listCache) {
		return createAdapter(context, listCache, PersonType.Brothers);
	}

	/**
	 * Name-only adapter: the binder handles just the contact picture.
	 */
	public static CursorListAdapter createNamesAdapter(Context context, final ListCache listCache) {
		List<String> columns = new ArrayList<>();
		List<Integer> views = new ArrayList<>();
		columns.add("IdContact");
		views.add(R.id.quickContactBg);
		columns.add("FullName");
		views.add(R.id.txtFullName);
		columns.add("GroupDesc");
		views.add(R.id.txtGroup);
		final boolean hasContacts = AppHelper.hasPermission(context, "android.permission.READ_CONTACTS");
		IndexedCursorAdapter adapter = new IndexedCursorAdapter(context, R.layout.student_row_names, null, columns, views, 0, "FullName");
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("IdContact"))
					return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
				// Returning false leaves FullName and GroupDesc to the default text binding.
				return false;
			}
		});
		return adapter;
	}

	private boolean isAssistantMode() {
		return hasAssistantFlag(assignmentArgs);
	}

	public static CursorListAdapter createPublishersAdapter(Context context, ListCache listCache) {
		return createAdapter(context, listCache, PersonType.Publishers);
	}

	/**
	 * A null bundle, or one without the key, gives false.
	 */
	private static boolean hasAssistantFlag(Bundle bundle) {
		if (bundle == null)
			return false;
		return bundle.getBoolean("AssignmentAssistant");
	}

	public static CursorListAdapter createStudentsAdapter(Context context, ListCache listCache) {
		return createAdapter(context, listCache, PersonType.Students);
	}

	/**
	 * Text for a frequency: 0 gives a fixed resource, 100 gives an empty string, and any other
	 * value, such as 25, goes through MeetingNavigator.formatPercent.
	 */
	public static String formatFrequency(Context context, int frequency) {
		if (frequency != 0) {
			if (frequency != 100)
				return MeetingNavigator.formatPercent(frequency);
			return "";
		}
		return context.getString(2131755643);
	}

	/**
	 * Builds the job that prepares an import file on a worker thread. prepareImport must succeed
	 * first; then a message is shown, runImport fills a new workbook from the fragment's current
	 * state, and the workbook goes to ImportPreference.sendReadyToImport with a title and sort key
	 * for the mode. Failures are reported and end the job without sending anything.
	 */
	private Runnable createImportRunnable(final ExportHelper.ExportCallback target, int menuId, final Activity activity, String title, final String fileName, String description) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ExportHelper.Exporter exporter = ExportHelper.getExporter(activity);
					// Nothing happens at all when the exporter declines to prepare the import
					// target.
					if (exporter.prepareImport(activity, ExportHelper.toImportTarget(target))) {
						ErrorReporter.showMessage(activity, activity.getString(2131755284));
						Workbook workbook = new Workbook();
						// When runImport returns false it has already reported its failure, so
						// nothing is sent.
						if (runImport(workbook, activity, listMode, orderBy, new AppHelper.GroupFilter(groupId), itemId, assignmentArgs)) {
							String sheetTitle = listMode == PersonType.Brothers ? activity.getString(2131755583)
									: listMode == PersonType.Students ? activity.getString(2131755564) : activity.getString(2131755838);
							ImportPreference.sendReadyToImport(target, activity, workbook, exporter,
									MeetingNavigator.computeSortKeyByTypeB(listMode, groupId, itemId), sheetTitle, fileName, groupId);
						}
					}
				} catch (Error e) {
					ErrorReporter.reportError(e, activity);
				} catch (Exception e) {
					ErrorReporter.reportException(e, activity);
				}
			}
		};
	}

	/**
	 * Index column for the fast-scroll index: menu 11 gives FullName, 12 gives LastName, and any
	 * other code gives null.
	 */
	private String getIndexColumn() {
		int menuSort = this.menuSort;
		if (menuSort != 11) {
			if (menuSort != 12)
				return null;
			return "LastName";
		}
		return "FullName";
	}

	/**
	 * All other export menu actions are handled by ExportTask, which receives this fragment and
	 * the menu arguments.
	 */
	private Runnable createExportRunnable(ExportHelper.ExportCallback target, int menuId, Activity activity, String title, String fileName, String description, String extra) {
		return new ExportTask(this, activity, extra, menuId, description, target, title, fileName);
	}

	/**
	 * Builds "date (weekday hour) • frequency" for the columns with the given suffix. The weekday
	 * comes from DayOfWeek<suffix> and the hour from HourStart<suffix>; the frequency is read from
	 * the unsuffixed Frequency column. For example, with frequency 100 the text ends at the
	 * closing parenthesis.
	 */
	private static String formatAssignmentDate(Context context, CommonUtils.DateValue date, View view, Cursor cursor, String suffix, boolean withHour, boolean withFrequency) {
		StringBuilder builder = new StringBuilder(date.format(context));
		builder.append(" (");
		builder.append(getDayOfWeek(context, cursor, "DayOfWeek" + suffix));
		if (withHour) {
			builder.append(" ");
			builder.append(cursor.getString(cursor.getColumnIndexOrThrow("HourStart" + suffix)));
		}
		builder.append(")");
		// Only a non-default frequency is appended; 0 still shows, as formatFrequency's fixed
		// string.
		if (withFrequency) {
			int frequency = cursor.getInt(cursor.getColumnIndexOrThrow("Frequency"));
			if (frequency != 100) {
				builder.append(" \u2022 ");
				builder.append(formatFrequency(context, frequency));
			}
		}
		return builder.toString();
	}

	// Exports the publishers as a sheet with one block of columns per service group
	private Runnable createGroupsRunnable(final ExportHelper.ExportCallback target, final Activity activity, final String sortOrder) {
		// The sheet has a title row, fixed-height spacer rows and a group row. Each group gets a
		// block of three columns (mark, name, spacer) and its members listed below the group row,
		// so groups sit side by side. Nothing is saved or shared when the query returns no rows.
		return new Runnable() {
			@Override
			public void run() {
				ExportHelper.Exporter exporter = ExportHelper.getExporter(activity);
				if (exporter.prepare(activity, target)) {
					MeetingScheduleQueries helper = new MeetingScheduleQueries(activity, true);
					Cursor c = null;
					try {
						// Sorting by GroupDesc first keeps each group's rows together; otherwise a
						// group appearing again later would open a second block.
						String order = "GroupDesc," + sortOrder;
						helper.useFixedRequestCode();
						c = helper.queryPublishers(order, "", -2L, 0, false, null);
						// moveToFirst is false for an empty result, so the do-while below always
						// has a current row.
						if (c != null && c.moveToFirst()) {
							int groupIndex = c.getColumnIndex("GroupDesc");
							int idGroupIndex = c.getColumnIndex("idGroup");
							int nameIndex = c.getColumnIndex("FullName");
							int statusIndex = c.getColumnIndex("Status");
							int pioneerIndex = c.getColumnIndex("Pioneer");
							String title = activity.getString(2131755840);
							Workbook workbook = new Workbook();
							Workbook.Worksheet sheet = workbook.addSheet();
							Workbook.CellFormat titleStyle = sheet.getCellFormat();
							Workbook.Font titleFont = sheet.workbook.createFont();
							titleStyle.font = titleFont;
							titleFont.bold = true;
							titleFont.size = 14;
							Workbook.Alignment.VerticalAlignment vertical = Workbook.Alignment.VerticalAlignment.Center;
							Workbook.Alignment.HorizontalAlignment horizontal = Workbook.Alignment.HorizontalAlignment.Center;
							titleStyle.alignment = new Workbook.Alignment(vertical, horizontal);
							titleStyle.fill = sheet.createFill("#A4C2F4");
							Workbook.Worksheet.Row titleRow = sheet.addRow();
							titleRow.setHeight(30.0F);
							titleRow.addCell(0, title).setStyle(titleStyle);
							sheet.addRowAfter(3).setHeight(48.0F);
							Workbook.CellFormat groupStyle = sheet.getCellFormat();
							Workbook.Font groupFont = sheet.workbook.createFont();
							groupStyle.font = groupFont;
							groupFont.bold = true;
							groupFont.size = 12;
							groupStyle.alignment = new Workbook.Alignment(vertical, horizontal);
							groupStyle.fill = sheet.createFill("#C9DAF8");
							Workbook.CellFormat markStyle = sheet.getCellFormat();
							Workbook.Font markFont = sheet.workbook.createFont();
							markStyle.font = markFont;
							markFont.italic = true;
							markFont.color = new Workbook.Color("#999999");
							markStyle.alignment = new Workbook.Alignment(horizontal);
							markStyle.fill = sheet.createFill("#F3F3F3");
							// Marks are single letters: the first letter of each status resource
							// and of the pioneer resource.
							String elder = activity.getString(2131755460).substring(0, 1);
							String servant = activity.getString(2131755548).substring(0, 1);
							String pioneer = activity.getString(2131755475).substring(0, 1);
							Workbook.Worksheet.Row groupRow = sheet.addRowAfter(4);
							groupRow.setHeight(20.0F);
							int rowIndex = groupRow.rowIndex;
							// Starting at -3 makes the first group's block begin at column 0, and
							// then 3, 6 and so on for later groups.
							int col = -3;
							String lastGroup = null;
							int nameCol;
							do {
								String group;
								// Rows without an idGroup share one fixed label, so they form one
								// block even if their GroupDesc values differ.
								if (c.isNull(idGroupIndex))
									group = activity.getString(2131755068);
								else
									group = StringUtils.nullToEmpty(c.getString(groupIndex));
								if (!StringUtils.areEqual(lastGroup, group)) {
									// A new group starts a new block of three columns
									col += 3;
									groupRow.addCell(col, group).setStyle(groupStyle);
									int groupRowIndex = groupRow.rowIndex;
									int nextCol = col + 1;
									sheet.merge(col, groupRowIndex, nextCol, groupRowIndex);
									sheet.setColumnWidth(col, 2.96F);
									sheet.setColumnWidth(nextCol, 21.92F);
									sheet.setColumnWidth(col + 2, 2.22F);
									// The row counter restarts at the group row for each new
									// group, so every block's members begin on the same row.
									rowIndex = groupRow.rowIndex;
									lastGroup = group;
								}
								// getRow fetches the row at that index, so the first group's rows
								// are shared by the blocks that follow.
								rowIndex++;
								Workbook.Worksheet.Row row = sheet.getRow(rowIndex);
								String mark;
								// Status 4 gives one letter and 3 another, and Pioneer = 1 appends
								// its letter; for example, status 4 with Pioneer 1 gives two
								// letters.
								if (c.getInt(statusIndex) == 4)
									mark = elder;
								else if (c.getInt(statusIndex) == 3)
									mark = servant;
								else
									mark = "";
								if (c.getInt(pioneerIndex) == 1)
									mark = mark.concat(pioneer);
								row.addCell(col, mark).setStyle(markStyle);
								nameCol = col + 1;
								row.addCell(nameCol, c.getString(nameIndex));
							} while (c.moveToNext());
							// The title row is merged from column 0 to the last group's name
							// column, so it spans every block.
							sheet.merge(0, 1, nameCol, 1);
							Workbook.CellFormat dateStyle = sheet.getCellFormat();
							(dateStyle.font = sheet.workbook.createFont()).italic = true;
							dateStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
							// Today's date goes in the last name column, right-aligned, so it
							// lines up with the right edge of the title.
							Workbook.Worksheet.Row dateRow = sheet.addRowAfter(2);
							dateRow.addCell(nameCol, CommonUtils.today().format(activity)).setStyle(dateStyle);
							dateRow.setLastColumn(nameCol + 1);
							Uri uri = exporter.saveWorkbook(activity, workbook, title);
							// Sharing happens only when the workbook was saved and returned a uri.
							if (uri != null) {
								ExportHelper.shareFile(target, uri, activity, activity.getString(2131755838), title, MeetingNavigator.defaultTypeId,
										R.drawable.ic_account_supervisor_circle_white_24dp, null, MeetingNavigator.getPublishersTitle(activity));
							}
						}
					} catch (Error e) {
						ErrorReporter.reportError(e, activity);
					} catch (Exception e) {
						ErrorReporter.reportException(e, activity);
					} finally {
						helper.closeHelper();
						if (c != null)
							c.close();
					}
				}
			}
		};
	}

	private static String getDayOfWeek(Context context, Cursor cursor, String column) {
		return CommonUtils.getDayOfWeekName(context, cursor.getInt(cursor.getColumnIndexOrThrow(column)));
	}

	private String getOrderBy() {
		return buildOrderBy(context, menuSort, sortAscending, itemId, groupBy, listMode, isConductorsMode());
	}

	/**
	 * 13 and 21 are the birth and baptism date orders in buildOrderBy.
	 */
	private static boolean isDateSort(int sortMenu) {
		return sortMenu == 13 || sortMenu == 21;
	}

	/**
	 * Builds an ORDER BY clause for the students table. Each sort menu code adds its own columns;
	 * most codes then append the default name order as a tie-breaker (addName), while 12 and the
	 * default case sort by name alone. Time columns use the opposite of ascending, so an ascending
	 * list shows the most recent times first.
	 */
	public static String buildOrderBy(Context context, int sortMenu, boolean ascending, int item, boolean groupBy, PersonType listMode, Boolean conductors) {
		DbAdapter.OrderBuilder orderBy = new DbAdapter.OrderBuilder("students", ascending);
		boolean addName;
		switch (sortMenu) {
		// Code 5 orders assignment mode by the assistant count and then by the earlier of the next
		// or previous time; outside assignment mode only the name order applies.
		case 5:
			if (item == -2000) {
				orderBy.addColumnFor(null, "AssignmentAssistant");
				orderBy.addColumnDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !ascending);
				orderBy.addColumnDirection(null, "TimeNext", !ascending);
				orderBy.addColumnDirection(null, "TimePrev", !ascending);
			}
			addName = true;
			break;
		// Code 6 applies the time order in every mode.
		case 6:
			orderBy.addColumnDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !ascending);
			orderBy.addColumnDirection(null, "TimeNext", !ascending);
			orderBy.addColumnDirection(null, "TimePrev", !ascending);
			addName = true;
			break;
		// Code 7: by last time and then by assignment number, only in assignment mode.
		case 7:
			if (item == -2000) {
				orderBy.addColumnDirection(null, "TimeLast", !ascending);
				orderBy.addColumnDirection(null, "AssignmentNumber", ascending);
			}
			addName = true;
			break;
		// Code 8 adds TimeLast first for conductors, and the row ids as a final key only for
		// non-conductors. The Boolean argument is unboxed here.
		case 8:
			if (item == -2000) {
				if (conductors)
					orderBy.addColumnDirection(null, "TimeLast", !ascending);
				orderBy.addColumnDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !ascending);
				orderBy.addColumnDirection(null, "TimeNext", !ascending);
				orderBy.addColumnDirection(null, "TimePrev", !ascending);
				orderBy.addColumnDirection(null, "HourStart".concat("Next"), ascending);
				orderBy.addColumnDirection(null, "HourStart".concat("Prev"), ascending);
				if (!conductors) {
					orderBy.addColumnDirection(null, "_id".concat("Next"), ascending);
					orderBy.addColumnDirection(null, "_id".concat("Prev"), ascending);
				}
			}
			addName = true;
			break;
		// Code 12 sorts by last name, then first name, and skips the default name order.
		case 12:
			orderBy.addLastFirstName(false);
			addName = false;
			break;
		// Codes 13 and 21 sort by the birth or baptism date, which isDateSort pairs with the date
		// layouts.
		case 13:
			orderBy.addDateOrder("Birth");
			addName = true;
			break;
		case 21:
			orderBy.addDateOrder("Bapt");
			addName = true;
			break;
		// Code 22 sorts by frequency, with columns that depend on the mode and on grouping.
		case 22: {
			addName = true;
			// Students and assignment mode use the single Frequency column.
			if (listMode == PersonType.Students || item == -2000) {
				orderBy.addColumn("Frequency");
				break;
			}
			String column;
			// For Brothers, the profile flags choose the columns, following the sections shown by
			// bindBrotherAssignments.
			if (listMode == PersonType.Brothers) {
				MeetingNavigator.ProfileFlags flags = new MeetingNavigator.ProfileFlags(context);
				// Grouped lists sort by each frequency column in turn; only chairman when ptc
				// alone is enabled.
				if (isGrouped(item, groupBy)) {
					if (flags.ptcEnabled && !flags.cbeEnabled && !flags.lmmoEnabled) {
						orderBy.addColumn("ChairmanFrequency");
						break;
					}
					orderBy.addColumn("PrayersFrequency");
					if (flags.lmmoEnabled) {
						orderBy.addColumn("ChairmanLAMMFrequency");
						orderBy.addColumn("TreasuresFrequency");
						orderBy.addColumn("GemsFrequency");
						orderBy.addColumn("DiscussionFrequency");
						orderBy.addColumn("CounselorFrequency");
						orderBy.addColumn("LivingFrequency");
						orderBy.addColumn("CongregationBSFrequency");
						orderBy.addColumn("ReaderBSFrequency");
					}
					// Without cbe or ptc the grouped order ends after the lmmo columns, before
					// Chairman and ReaderW are added.
					if (!flags.cbeEnabled && !flags.ptcEnabled)
						break;
					orderBy.addColumn("ChairmanFrequency");
					column = "ReaderWFrequency";
				}
				else {
					// Sorts by the sum of the frequencies, unset ones count as 100
					if (flags.ptcEnabled && !flags.cbeEnabled && !flags.lmmoEnabled) {
						column = " IfNull(".concat("ChairmanFrequency").concat(", 100)");
					}
					else {
						// Builds one SUM-like expression. For example, with only lmmo enabled the
						// nine IfNull terms add up, so a brother with all defaults sorts at 900.
						column = "IfNull(".concat("PrayersFrequency".concat(", 100)"));
						if (flags.lmmoEnabled) {
							column = column.concat("+ IfNull(").concat("ChairmanLAMMFrequency")
									.concat(", 100)").concat("+ IfNull(")
									.concat("TreasuresFrequency").concat(", 100)")
									.concat("+ IfNull(").concat("GemsFrequency")
									.concat(", 100)").concat("+ IfNull(")
									.concat("DiscussionFrequency").concat(", 100)")
									.concat("+ IfNull(").concat("CounselorFrequency")
									.concat(", 100)").concat("+ IfNull(")
									.concat("LivingFrequency").concat(", 100)")
									.concat("+ IfNull(")
									.concat("CongregationBSFrequency").concat(", 100)")
									.concat("+ IfNull(").concat("ReaderBSFrequency")
									.concat(", 100)");
						}
						if (flags.cbeEnabled || flags.ptcEnabled) {
							column = column.concat("+ IfNull(").concat("ChairmanFrequency")
									.concat(", 100)").concat("+ IfNull(")
									.concat("ReaderWFrequency").concat(", 100)");
						}
					}
				}
			}
			else {
				// Assignments mode gets only the name order under code 22.
				if (listMode != PersonType.Publishers)
					break;
				if (isGrouped(item, groupBy)) {
					orderBy.addColumn("PublicWitnessingFrequency");
					orderBy.addColumn("FieldServiceMeetingFrequency");
					break;
				}
				// Ungrouped Publishers sort by the two service frequencies added together, with
				// null counted as 100.
				column = "IfNull(".concat("PublicWitnessingFrequency".concat(", 100)")
						.concat("+ IfNull(").concat("FieldServiceMeetingFrequency")
						.concat(", 100)"));
			}
			orderBy.addColumn(column);
			break;
		}
		// Code 23 is the plain name order, the code used by createAdapter and setupFamily.
		case 23:
			addName = true;
			break;
		// Unknown codes, such as 11, sort by first name, then last name.
		default:
			orderBy.addFirstLastName(false);
			addName = false;
			break;
		}
		// The default name order is appended last, so it only breaks ties left by the earlier
		// columns.
		if (addName)
			orderBy.addNameOrderDefault(context, false);
		return orderBy.toString();
	}

	private boolean isConductorsMode() {
		return isConductorsOption(assignmentArgs);
	}

	/**
	 * getInt gives 0 for a missing "Option" key, so only an explicit -220 switches on conductors
	 * mode.
	 */
	public static boolean isConductorsOption(Bundle bundle) {
		if (bundle == null)
			return false;
		return bundle.getInt("Option") == -220;
	}

	/**
	 * Appends one assignment entry when flag is 1. Every entry starts with ", " and callers strip
	 * the first one. Frequency 0 adds the zero-frequency string in red in parentheses, 100 adds
	 * nothing, and any other value adds it formatted, for example ", name (formatted 40)".
	 */
	private static void appendFrequency(Context context, StringBuilder builder, int flag, int frequency, int resId) {
		if (flag == 1) {
			builder.append(", ");
			builder.append(context.getString(resId));
			String s;
			// For 0, s holds the closing font tag so the red span ends before the ")".
			if (frequency == 0) {
				builder.append(" (");
				builder.append("<font color=\"#C0392B\">");
				builder.append(context.getString(2131755643));
				s = "</font>";
			}
			else {
				if (frequency == 100)
					return;
				builder.append(" (");
				s = MeetingNavigator.formatPercent(frequency);
			}
			builder.append(s);
			builder.append(")");
		}
	}

	/**
	 * menuSort must be stored before getIndexColumn runs, because it reads the field rather than
	 * the argument.
	 */
	private void applySort(int menuSort, boolean sortAscending, int itemId) {
		this.itemId = itemId;
		this.menuSort = menuSort;
		this.sortAscending = sortAscending;
		nameColumn = getIndexColumn();
	}

	/**
	 * Appends one HTML bullet line when the flag column is 1, with a line break only when
	 * something came before it. A null frequencyColumn, or a null value in it, gives no frequency
	 * part. 0 gives red zero-frequency text and 100 gives none.
	 */
	private static void appendFieldService(Context context, StringBuilder builder, Cursor cursor, int columnIndex, String frequencyColumn, int resId) {
		if (cursor.getInt(columnIndex) == 1) {
			if (builder.length() > 0)
				builder.append("<br></br>");
			builder.append("<font color=\"#404040\">\u2022 ");
			builder.append(context.getString(resId));
			builder.append("</font>");
			// PublicMetropolitan and Transport are passed with a null frequency column, so they
			// never show a frequency.
			if (frequencyColumn != null) {
				int frequencyIndex = cursor.getColumnIndexOrThrow(frequencyColumn);
				if (!cursor.isNull(frequencyIndex)) {
					int frequency = cursor.getInt(frequencyIndex);
					if (frequency == 0) {
						builder.append(" (");
						builder.append("<font color=\"#C0392B\">");
						builder.append(context.getString(2131755643));
						builder.append("</font>");
					}
					else {
						if (frequency == 100)
							return;
						builder.append(" (");
						builder.append(MeetingNavigator.formatPercent(frequency));
					}
					builder.append(")");
				}
			}
		}
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from the
	 * cursor.
	 */
	private static void appendRow(Context context, StringBuilder builder, Cursor cursor, String column, String frequencyColumn, int resId) {
		appendFieldService(context, builder, cursor, cursor.getColumnIndexOrThrow(column), frequencyColumn, resId);
	}

	/**
	 * Binder for brothers in assignment mode: contact picture, status, last assignment with
	 * frequency, and a line built from the per-person text in assignmentArgs plus the row's own
	 * Assignment column.
	 */
	@SuppressLint("Range")
	private static SimpleCursorAdapter.ViewBinder createBrothersBinder(final Context context, final Bundle assignmentArgs, final ListCache listCache, final boolean hasContacts) {
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("IdContact"))
					return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
				if (columnIndex == cursor.getColumnIndex("Status"))
					return bindStatus(context, view, cursor, columnIndex);
				// An empty "Last" date hides the line; otherwise the date is joined with
				// formatFrequency, which is empty for 100.
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.lastAssignment)) {
					CommonUtils.DateValue last = new CommonUtils.DateValue(cursor, "Last");
					if (last.isEmpty()) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						int frequency = cursor.getInt(cursor.getColumnIndex("Frequency"));
						String text = formatFrequency(context, frequency);
						((TextView) view).setText(StringUtils.join(last.format(context), text));
					}
					return true;
				}
				// assignmentArgs stores optional text under each row's _id as a string, for
				// example "42" for row id 42.
				if (columnIndex == cursor.getColumnIndex("_id")) {
					String text = null;
					Bundle bundle = assignmentArgs;
					if (bundle != null)
						text = bundle.getString(String.valueOf(cursor.getLong(columnIndex)));
					// When an Assignment column has a value, its text is built for the arguments'
					// date (or today without arguments) and appended after a bullet.
					int assignmentIndex = cursor.getColumnIndex("Assignment");
					if (assignmentIndex > 0 && !cursor.isNull(assignmentIndex)) {
						Bundle args = assignmentArgs;
						CommonUtils.DateValue date = args != null ? new CommonUtils.DateValue(args) : CommonUtils.today();
						String assignment = MeetingCursorQuery.buildAssignmentText(context, cursor, assignmentIndex, date, "");
						if (assignment != null)
							text = StringUtils.appendNullable(text, " \u2022 ".concat(assignment));
					}
					if (StringUtils.isEmpty(text)) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(text);
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Binder for the conductors list in assignment mode: last, previous and next assignment lines,
	 * with colours chosen by distance from the date in assignmentArgs.
	 */
	private static SimpleCursorAdapter.ViewBinder createConductorsBinder(final Context context, final Bundle assignmentArgs, final ListCache listCache, final boolean hasContacts) {
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("IdContact"))
					return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
				if (columnIndex == cursor.getColumnIndex("Status"))
					return bindStatus(context, view, cursor, columnIndex);
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.lastAssignment)) {
					CommonUtils.DateValue last = new CommonUtils.DateValue(cursor, "Last");
					if (last.isEmpty()) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(formatAssignmentDate(context, last, view, cursor, "Last", true, true));
					}
					return true;
				}
				// The previous line is hidden when it has the same date as the last line. Its
				// frequency is shown only when there is no last line, so the frequency appears
				// once between the two.
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.prevAssignment)) {
					CommonUtils.DateValue prev = new CommonUtils.DateValue(cursor, "Prev");
					CommonUtils.DateValue last = new CommonUtils.DateValue(cursor, "Last");
					if (!prev.isEmpty() && !prev.isSameDate(last)) {
						view.setVisibility(View.VISIBLE);
						TextView textView = (TextView) view;
						textView.setText(formatAssignmentDate(context, prev, view, cursor, "Prev", true, last.isEmpty()));
						// Within three days of the arguments' date, on either side, uses the
						// recent colour; for example, a previous assignment two days before is
						// highlighted.
						textView.setTextColor(Math.abs(prev.daysBetween(new CommonUtils.DateValue(assignmentArgs))) <= 3
								? AppHelper.getColorCompat(context, R.color.loc_colorRecent)
								: last.isEmpty()
								? AppHelper.getColorCompat(context, R.color.com_secundary_text_dark)
								: AppHelper.getColorCompat(context, R.color.com_tertiary_text_dark));
					}
					else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				// The next line never shows a frequency, and uses the recent colour when within
				// three days of the arguments' date.
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.nextAssignment)) {
					CommonUtils.DateValue next = new CommonUtils.DateValue(cursor, "Next");
					if (next.isEmpty()) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						TextView textView = (TextView) view;
						textView.setText(formatAssignmentDate(context, next, view, cursor, "Next", true, false));
						textView.setTextColor(Math.abs(new CommonUtils.DateValue(assignmentArgs).daysBetween(next)) <= 3
								? AppHelper.getColorCompat(context, R.color.loc_colorRecent)
								: AppHelper.getColorCompat(context, R.color.com_tertiary_text_dark));
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Grouping applies only when groupBy is set and the list is not in assignment mode (-2000).
	 */
	public static boolean isGrouped(int item, boolean groupBy) {
		return isGroupedHeader(item, groupBy, false);
	}

	/**
	 * Binder for publishers in assignment mode: previous line with frequency, next line without
	 * it, and the Transport view shown only when its flag is 1.
	 */
	private static SimpleCursorAdapter.ViewBinder createPublishersBinder(final Context context, Bundle bundle, final ListCache listCache, final boolean hasContacts) {
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("IdContact"))
					return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
				if (columnIndex == cursor.getColumnIndex("Status"))
					return bindStatus(context, view, cursor, columnIndex);
				// An empty date hides the view, so rows with no previous or next assignment take
				// less space.
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.prevAssignment)) {
					CommonUtils.DateValue prev = new CommonUtils.DateValue(cursor, "Prev");
					if (prev.isEmpty()) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(formatAssignmentDate(context, prev, view, cursor, "Prev", true, true));
					}
					return true;
				}
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.nextAssignment)) {
					CommonUtils.DateValue next = new CommonUtils.DateValue(cursor, "Next");
					if (next.isEmpty()) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(formatAssignmentDate(context, next, view, cursor, "Next", true, false));
					}
					return true;
				}
				// Returning true keeps the raw 0 or 1 from being written into the Transport view.
				if (columnIndex == cursor.getColumnIndex("Transport")) {
					if (cursor.getInt(columnIndex) == 1)
						view.setVisibility(View.VISIBLE);
					else
						view.setVisibility(View.GONE);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * disabled turns grouping off regardless of the other two values.
	 */
	public static boolean isGroupedHeader(int item, boolean groupBy, boolean disabled) {
		return !disabled && groupBy && item != -2000;
	}

	/**
	 * Binder for students in assignment mode: three assignment lines through bindAssignment, and a
	 * pluralised assistant count that is hidden when zero.
	 */
	private static SimpleCursorAdapter.ViewBinder createAssignmentsBinder(final Context context, final ListCache listCache, final boolean hasContacts) {
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("IdContact"))
					return bindContactImage(listCache, hasContacts, view, cursor, columnIndex);
				if (columnIndex == cursor.getColumnIndex("AssignmentPrev"))
					return bindAssignment(context, view, cursor, columnIndex, "Prev");
				if (columnIndex == cursor.getColumnIndex("AssignmentNext"))
					return bindAssignment(context, view, cursor, columnIndex, "Next");
				if (columnIndex == cursor.getColumnIndex("AssignmentRecent"))
					return bindAssignment(context, view, cursor, columnIndex, "Recent");
				// getQuantityString picks the plural form from times and also formats it into the
				// text, for example times = 3.
				if (columnIndex == cursor.getColumnIndex("AssignmentAssistant")) {
					int times = cursor.getInt(columnIndex);
					if (times == 0) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(context.getResources()
								.getQuantityString(R.plurals.plurals_times_assistant, times, times));
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * The loader restarts only when the text actually changes, so repeated identical filter calls
	 * cost nothing.
	 */
	public void setFilter(String text) {
		if (!searchText.equals(text)) {
			searchText = text;
			refreshList();
		}
	}

	/**
	 * Import menu ids run createImportRunnable and every other id runs createExportRunnable, each
	 * on a new thread.
	 */
	public void runMenuAction(ExportHelper.ExportCallback target, int menuId, CharSequence title, CharSequence fileName, CharSequence description, String extra) {
		(menuId != R.id.menu_export_import && menuId != R.id.menu_share_import
				? new Thread(createExportRunnable(target, menuId, getActivity(), (String) title, (String) fileName, (String) description, extra))
				: new Thread(createImportRunnable(target, menuId, getActivity(), (String) title, (String) fileName, extra))).start();
	}

	/**
	 * The order clause is computed on the calling thread before the worker starts.
	 */
	public void exportList(ExportHelper.ExportCallback target) {
		FragmentActivity activity = getActivity();
		new Thread(createGroupsRunnable(target, activity, getOrderBy())).start();
	}

	/**
	 * Stores all list settings and sets the Students mode; setupBrothers and setupPublishers call
	 * this and then overwrite listMode.
	 */
	public void setupStudents(long groupId, int menuSort, boolean sortAscending, int itemId, boolean groupBy, boolean selectMode, long familyId, String familyName, boolean filerParent, boolean editingMode, Bundle assignmentArgs) {
		applySort(menuSort, sortAscending, itemId);
		this.groupId = groupId;
		this.groupBy = groupBy;
		this.selectMode = selectMode;
		this.familyId = familyId;
		this.familyName = familyName;
		this.filerParent = filerParent;
		this.editingMode = editingMode;
		this.assignmentArgs = assignmentArgs;
		listMode = PersonType.Students;
	}

	/**
	 * Restarting the loader runs the query again with the current loader arguments.
	 */
	public void refreshList() {
		restartLoader(false, getLoaderArgs());
	}

	/**
	 * Family lists use group -2, sort 23, no item, no grouping and no assignment arguments.
	 */
	public void setupFamily(long familyId, String familyName, boolean filerParent, boolean editingMode) {
		setupStudents(-2L, 23, true, 0, false, false, familyId, familyName, filerParent, editingMode, null);
	}

	/**
	 * Applies new list settings. When the fragment is ready, the list is reloaded, and the adapter
	 * is detached and rebuilt when the layout or the index column changed.
	 */
	public void update(long groupId, int menuSort, boolean sortAscending, int itemId, boolean groupBy) {
		// Layout changes need a new adapter
		if (isGrouped(this.itemId, this.groupBy) != isGrouped(itemId, groupBy) || isDateSort(this.menuSort) != isDateSort(menuSort)
				|| ((this.itemId == -2000) ^ (itemId == -2000))) {
			needsRebuild = true;
		}
		// These fields must be set before applySort recomputes the index column, which update then
		// compares with the old one.
		this.groupId = groupId;
		this.itemId = itemId;
		this.groupBy = groupBy;
		String oldIndexColumn = nameColumn;
		applySort(menuSort, sortAscending, itemId);
		if (!StringUtils.areEqual(oldIndexColumn, nameColumn))
			needsRebuild = true;
		// Before the fragment is ready, only the fields change and needsRebuild stays set.
		if (isReady()) {
			if (needsRebuild)
				setAdapter(null);
			refreshList();
			if (needsRebuild)
				rebuildAdapter();
		}
	}

	/**
	 * listMode must be set after setupStudents, which always sets it to Students.
	 */
	public void setupBrothers(long groupId, int menuSort, boolean sortAscending, int itemId, boolean groupBy, boolean selectMode, Bundle assignmentArgs) {
		setupStudents(groupId, menuSort, sortAscending, itemId, groupBy, selectMode, 0L, null, false, false, assignmentArgs);
		listMode = PersonType.Brothers;
	}

	/**
	 * Re-applies the current settings with a new group id; this causes a rebuild only if the index
	 * column changes.
	 */
	public void updateDate(long groupId) {
		update(groupId, menuSort, sortAscending, itemId, groupBy);
	}

	public void setupPublishers(long groupId, int menuSort, boolean sortAscending, int itemId, boolean groupBy, boolean selectMode, Bundle assignmentArgs) {
		setupStudents(groupId, menuSort, sortAscending, itemId, groupBy, selectMode, 0L, null, false, false, assignmentArgs);
		listMode = PersonType.Publishers;
	}

	public void updateGroupBy(boolean groupBy) {
		update(groupId, menuSort, sortAscending, itemId, groupBy);
	}

	/**
	 * The bundle comes from the loader arguments and must hold the keys that saveState writes.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new StudentsLoader(context, bundle);
	}

	public void updateItemId(int itemId) {
		update(groupId, menuSort, sortAscending, itemId, groupBy);
	}

	public void updateMode(int menuSort, boolean sortAscending) {
		update(groupId, menuSort, sortAscending, itemId, groupBy);
	}

	/**
	 * The empty-text resource is set only when assignmentArgs is already set at this point.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		autoLoad = true;
		listCache = new ListCache(context);
		if (assignmentArgs != null)
			emptyTextRes = 2131755086;
	}

	/**
	 * The cache is cleared before the new adapter starts binding rows, and the rebuild flag is
	 * reset afterwards.
	 */
	public void rebuildAdapter() {
		listCache.clear();
		setAdapter(adapter = queryAdapter());
		needsRebuild = false;
	}

	public void setChoiceEnabled(boolean enabled) {
		choiceEnabled = enabled;
		choiceEnabledSet = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listCache.clear();
	}

	/**
	 * Mirrors saveState key for key; an unknown mode value falls back to Students through
	 * fromValue.
	 */
	@Override
	public void restoreState(Bundle bundle) {
		menuSort = bundle.getInt("IdMenuSort");
		sortAscending = bundle.getBoolean("sortASC");
		groupBy = bundle.getBoolean("GroupBy");
		itemId = bundle.getInt(itemKey);
		familyId = bundle.getLong("idFamily");
		familyName = bundle.getString("FamilyName");
		filerParent = bundle.getBoolean(filerParentKey);
		editingMode = bundle.getBoolean(editingModeKey);
		listMode = PersonType.fromValue(bundle.getInt(listModeKey));
		assignmentArgs = bundle.getBundle("Assignment");
	}

	/**
	 * After each load, the checked state of rows is restored from the cursor's Checked column when
	 * the arguments carry ListIds. This is done only while no row is checked, so a reload does not
	 * undo the user's own choices.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		Bundle assignmentArgs = this.assignmentArgs;
		// Restores the checked rows passed in with the arguments
		if (assignmentArgs != null && assignmentArgs.containsKey("ListIds") && AppHelper.getCheckedItemCount(listView) == 0 && cursor != null
				&& cursor.moveToFirst()) {
			// Positions are offset by the header count because list positions include header rows.
			int checkedIndex = cursor.getColumnIndexOrThrow("Checked");
			int position = 0;
			int headerCount = getHeaderCount();
			do {
				if (cursor.getInt(checkedIndex) == 1)
					listView.setItemChecked(position + headerCount, true);
				position++;
			} while (cursor.moveToPosition(position));
		}
	}

	/**
	 * Sets the list header, either the family title or the assignment date and name, then installs
	 * the adapter and starts the loader.
	 */
	@Override
	public void setupList() {
		String title;
		// The family header is used unless filerParent is set.
		if (familyId != 0L && !filerParent) {
			if (showsHeader()) {
				title = StringUtils.formatRes(context, 2131755463, familyName);
				setHeader(true, title);
			}
		}
		else if (assignmentArgs != null && itemId != -2020 && showsHeader()) {
			// A missing date in the arguments falls back to today.
			CommonUtils.DateValue date = new CommonUtils.DateValue(assignmentArgs);
			if (date.isEmpty())
				date = CommonUtils.today();
			StringBuilder builder = new StringBuilder(date.format(context));
			// Publisher headers add the weekday and, when present, the start hour.
			if (listMode == PersonType.Publishers) {
				builder.append(" (");
				builder.append(date.formatDayOfWeek(context));
				String hourStart = assignmentArgs.getString("HourStart");
				if (!StringUtils.isEmpty(hourStart)) {
					builder.append(" ");
					builder.append(hourStart);
				}
				builder.append(")");
			}
			// Label priority: assistant mode, then an Assignment id, then a plain Hint.
			String assignment = null;
			if (isAssistantMode()) {
				assignment = assignmentArgs.containsKey("idStudent") ? context.getString(2131755440, assignmentArgs.getString("StudentName"))
						: context.getString(2131755439);
			}
			else if (assignmentArgs.containsKey("Assignment")) {
				assignment = MeetingCursorQuery.getAssignmentName(context, assignmentArgs.getInt("Assignment"), date);
			}
			else if (assignmentArgs.containsKey("Hint")) {
				assignment = assignmentArgs.getString("Hint");
			}
			title = StringUtils.join(builder.toString(), assignment);
			setHeader(true, title);
		}
		// The adapter must be set before initLoader so the loaded cursor has an adapter to go to.
		setAdapter(adapter = queryAdapter());
		initLoader(getLoaderArgs());
	}

	/**
	 * The keys must match those read by restoreState and by StudentsLoader. The order clause is
	 * stored here so the loader can read it from the same bundle.
	 */
	@Override
	public void saveState(Bundle bundle) {
		bundle.putInt("IdMenuSort", menuSort);
		bundle.putBoolean("sortASC", sortAscending);
		bundle.putBoolean("GroupBy", groupBy);
		bundle.putInt(itemKey, itemId);
		bundle.putLong("idFamily", familyId);
		bundle.putString("FamilyName", familyName);
		bundle.putBoolean(filerParentKey, filerParent);
		bundle.putBoolean(editingModeKey, editingMode);
		bundle.putInt(listModeKey, listMode.getValue());
		bundle.putBundle("Assignment", assignmentArgs);
		// The order clause is rebuilt from the current settings each time the state is saved.
		bundle.putString(BaseListFragment.KEY_ORDER_BY, getOrderBy());
	}

	/**
	 * Loads the people cursor in the background using the settings copied from the bundle when the
	 * loader is created, so later field changes need a new loader.
	 */
	public static final class StudentsLoader extends CursorLoader {
		private final Context context;
		private final String orderBy;
		private final String filter;
		private final long groupId;
		private final int itemId;
		private final long familyId;
		private final boolean filerParent;
		private final boolean editingMode;
		private boolean groupBy;
		private final PersonType listMode;
		private final Bundle assignmentArgs;

		/**
		 * Keys match saveState and BaseListFragment's filter and group keys; a missing key reads
		 * as 0, false or null.
		 */
		public StudentsLoader(Context context, Bundle bundle) {
			super(context);
			this.context = context;
			orderBy = bundle.getString(BaseListFragment.KEY_ORDER_BY);
			filter = bundle.getString(BaseListFragment.KEY_FILTER);
			groupId = bundle.getLong(BaseListFragment.KEY_GROUP_ID);
			itemId = bundle.getInt(itemKey);
			familyId = bundle.getLong("idFamily");
			filerParent = bundle.getBoolean(filerParentKey);
			editingMode = bundle.getBoolean(editingModeKey);
			groupBy = bundle.getBoolean("GroupBy");
			listMode = PersonType.fromValue(bundle.getInt(listModeKey));
			assignmentArgs = bundle.getBundle("Assignment");
		}

		/**
		 * Runs the query for the family or mode, wraps it for grouped lists, and closes the helper
		 * on every path while returning the cursor open.
		 */
		@Override
		public Cursor loadInBackground() {
			MeetingScheduleQueries helper = new MeetingScheduleQueries(context, true);
			Cursor cursor;
			try {
				helper.useFixedRequestCode();
				long familyId = this.familyId;
				// A family id takes priority over the list mode. The Assignments query does not
				// receive itemId or assignmentArgs.
				if (familyId != 0L) {
					cursor = helper.queryFamily(orderBy, filter, groupId, itemId, groupBy, familyId, filerParent, editingMode);
				}
				else {
					PersonType listMode = this.listMode;
					if (listMode == PersonType.Brothers)
						cursor = helper.queryBrothers(orderBy, filter, groupId, itemId, groupBy, assignmentArgs);
					else if (listMode == PersonType.Publishers)
						cursor = helper.queryPublishers(orderBy, filter, groupId, itemId, groupBy, assignmentArgs);
					else if (listMode == PersonType.Assignments)
						cursor = helper.queryAssignments(orderBy, filter, groupId, groupBy);
					else
						cursor = helper.queryStudents(orderBy, filter, groupId, itemId, groupBy, assignmentArgs);
				}
				if (cursor == null)
					return null;
				// Grouped lists get a HeaderCursor wrapper, which the HeaderCursorAdapter uses for
				// its header rows.
				if (isGrouped(itemId, groupBy))
					return new BaseListFragment.HeaderCursor(cursor);
				// Calling getCount runs the query here in the background, so the UI thread does
				// not have to fill the cursor.
				cursor.getCount();
			}
			finally {
				helper.closeHelper();
			}
			return cursor;
		}
	}

	/**
	 * The int values are what saveState stores and the loader reads back.
	 */
	public enum PersonType {
		Students(0),
		Publishers(1),
		Brothers(2),
		Assignments(3);

		private final int value;

		PersonType(int value) {
			this.value = value;
		}

		/**
		 * Unknown values, for example 7, fall back to Students.
		 */
		public static PersonType fromValue(int value) {
			for (PersonType type : values()) {
				if (type.getValue() == value)
					return type;
			}
			return Students;
		}

		public int getValue() {
			return value;
		}
	}
}
