/*
 * Shows one publisher's day assignments in a list and exports the same data to a spreadsheet. For
 * the list, a SimpleCursorAdapter formats the period and availability, and ScheduleCursorLoader
 * runs getDayAssignments in the background with the filter, period type and publisher id taken
 * from the loader arguments. The setters change publisherId, periodType or filter and restart the
 * loader only when a value actually differs. For export, startExport runs a Runnable on a new
 * thread. That task picks a document source, fills one worksheet through fillExportDocument, saves
 * it and passes the resulting Uri to the callback.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.database.CursorListAdapter;
import app.resources.BaseListFragment;
import com.service.common.CommonUtils;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.export.ExportHelper;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Workbook;

public class PublisherScheduleFragment extends BaseListFragment {

	private SimpleCursorAdapter adapter;

	/**
	 * Stays zero until setPublisherFromBundle or either restoreState sets it; saveState and
	 * restoreState(Bundle) keep it under "idPublisher".
	 */
	private long publisherId = 0;
	
	boolean dataLoaded = false;


	private SimpleCursorAdapter createAdapter() {
		return buildAdapter(context);
	}
	
	/**
	 * Binds four cursor columns to four row views. The date view is keyed on the start-year
	 * column, but the binder fills it with the whole period.
	 */
	private static SimpleCursorAdapter buildAdapter(final Context context){
		
		List<String> columnList = new ArrayList<String>();
		List<Integer> viewList = new ArrayList<Integer>();
		
		columnList.add(MeetingScheduleQueries.yearIni);	
		viewList.add(R.id.txtDates);	
	
		columnList.add("availability");	
		viewList.add(R.id.txtAvailability);	

		columnList.add("HoursList");	
		viewList.add(R.id.txtHoursList);	

		columnList.add("Notes");	
		viewList.add(R.id.txtNotes);	
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.publisher_schedule_row,
				null, CursorListAdapter.toStringArray(columnList),
				CursorListAdapter.toIntArray(viewList), 0);
		
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
    		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    			
				// Returning true here means the binder has set the text, so the adapter's default
				// binding is skipped for the date and availability views.
				if(columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearIni)){		
					// cursor columns 1-3 hold the start date, 4-6 the end date
					final CommonUtils.DateValue dateIni = new CommonUtils.DateValue(cursor, 1, 2, 3);
					final CommonUtils.DateValue dateEnd = new CommonUtils.DateValue(cursor, 4, 5, 6);
					final StringBuilder strBuilder = formatPeriod(context, dateIni, dateEnd);
					((TextView)view).setText(strBuilder.toString());
				}
				else if(columnIndex == cursor.getColumnIndex("availability")){
					// A value of exactly 1 picks one resource string; any other value picks the
					// other.
					final int value = cursor.getInt(columnIndex);
					((TextView)view).setText(StringUtils.formatResource(context, 2131755442, value == 1 ? 2131755360 : 2131755287));
				}
				else{
					// The hours list and notes views are hidden when their value is null;
					// returning false lets SimpleCursorAdapter set their text itself.
					view.setVisibility(cursor.isNull(columnIndex) ? View.GONE : View.VISIBLE);
					return false;
				}
				
				return true; 	
			}
		});
		
		return adapter;
	}

	/**
	 * Returns null on any failure, because both Errors and Exceptions are logged here and not
	 * thrown. The file name is a resource string, an underscore and the id, so publisher 42 gives
	 * "<name>_42".
	 */
	public static Uri exportSchedule(final Activity activity, final String title, final long publisherId, final String filter, final long idFilterYear, final ExportHelper.DocumentSource docSource){
		Uri docUri = null;
		
		try{
			final String fileName = activity.getString(2131755487).concat("_").concat(String.valueOf(publisherId));			
			final Workbook workbook = new Workbook();
						
			// fillExportDocument logs its own failures and rethrows them, so a partly filled
			// sheet is not saved.
			fillExportDocument(activity, title, publisherId, filter, idFilterYear, workbook.addSheet());
						
			// Reached only if fillExportDocument returned normally.
			docUri = docSource.save(activity, workbook, fileName);

		} catch (final Error e) {
			ErrorReporter.logError(e, activity);
		} catch (final Exception e) {
			ErrorReporter.logException(e, activity);
		}
		
    	return docUri;
    }

	/**
	 * The task runs off the UI thread (see startExport). It copies periodType, filter and
	 * publisherId when it is created, so a later change does not affect the export.
	 */
	private Runnable createExportTask(final ExportHelper.ExportCallback callback, final Activity activity, final String periodPrompt){
		final long periodTypeValue = periodType;
		final String filterValue = filter;
		final long publisherIdValue = publisherId;
		return new Runnable() {
            @Override
            public void run() {
            	try {
					ExportHelper.DocumentSource docSource = null;
            		
            	    Uri documentUri = null;
            		
					// The source is fetched and checked in one step. When isAvailable returns
					// false, nothing is exported and no message is shown from here.
					if((docSource = ExportHelper.getDocumentSource(activity)).isAvailable(activity, callback)){
						
						ErrorReporter.showMessage(activity, activity.getString(2131755284));
						
						final String title;
						
						// Period type 2 or 3 prefixes periodPrompt with its own label through
						// joinLabel; any other value, for example 1, uses periodPrompt alone as
						// the title.
						final int filterType = (int)periodTypeValue;

						if(filterType == 2)
							title = StringUtils.joinLabel(activity.getString(2131755486), periodPrompt);
						else if(filterType == 3) 
							title = StringUtils.joinLabel(activity.getString(2131755485), periodPrompt);
						else 
							title = periodPrompt;
										
						documentUri = exportSchedule(activity, title, publisherIdValue, filterValue, periodTypeValue, docSource);

						// Runs with whatever exportSchedule returned, including null after a
						// failure. The rank key is computed from the period type and the publisher
						// id.
						ExportHelper.onDocumentCreated(callback, documentUri, activity, activity.getString(2131755484), title, MeetingNavigator.computeRankKey190000(periodTypeValue, publisherIdValue), R.drawable.ic_library_white_24dp, null, MeetingNavigator.getPublishersTitle(activity));
					}
            	} catch (final Error e) {
            		ErrorReporter.logError(e, activity);
		         } catch (final Exception e) {
		        	 ErrorReporter.logException(e, activity);
		         }
            }
        };
	}
	
	/**
	 * Writes a heading row and a title row, then one block for each run of cursor rows sharing an
	 * _id: a date row, an availability row, one bulleted row per entry, and finally the notes.
	 * Errors are logged and rethrown, other exceptions are logged and wrapped in RuntimeException,
	 * and the cursor and helper are closed in every case.
	 */
	public static void fillExportDocument(final Activity activity, final String title, 
			final long publisherId, final String filter, final long idFilterYear, final Workbook.Worksheet worksheet){
		
		final MeetingScheduleQueries dbAdapter = new MeetingScheduleQueries(activity, true);
		Cursor cursor = null;
		
		try{
			dbAdapter.useFixedRequestCode();
			
			cursor = dbAdapter.getDayAssignments(publisherId, filter, idFilterYear, true);
			
			final String headingText 	= activity.getString(2131755484);
			
			final Workbook.CellFormat scheduleDateCellFormat = worksheet.getCellFormat();
			
			scheduleDateCellFormat.font = worksheet.workbook.getDefaultFont();

			final Workbook.CellFormat availabilityCellFormat = worksheet.getCellFormat();
			// The availability cells get their own font object with applyProtection set, separate
			// from the default font used for the date cells.
			availabilityCellFormat.font = worksheet.workbook.copyBaseFont();
			availabilityCellFormat.font.applyProtection = true;

			final Workbook.CellFormat listMarkCellFormat = worksheet.getCellFormat();
			listMarkCellFormat.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);

			final Workbook.CellFormat rtfCellFormat = worksheet.getCellFormat();
			rtfCellFormat.alignment = new Workbook.Alignment();
			rtfCellFormat.alignment.wrapText = 1;

			worksheet.createHeadingRow(headingText);
			worksheet.createTitleRow(title);

			// Column 0 is narrow and holds only the bullet; columns 1 and 2 hold the weekday and
			// the hours, or the notes merged across both.
			worksheet.addColumnWidth(0, 2.4f);
			worksheet.addColumnWidth(2, 16.0f);
			worksheet.addColumnWidth(1, 16.0f);

			// With an empty cursor the sheet keeps only its heading and title rows.
			if(cursor.moveToFirst()) {

				final int iColumnIndex_id 	= cursor.getColumnIndex("_id");

				final int iColumnIndex_yearIni = cursor.getColumnIndex(MeetingScheduleQueries.yearIni);
				final int iColumnIndex_monthIni = cursor.getColumnIndex("Month".concat("Ini"));
				final int iColumnIndex_dayIni = cursor.getColumnIndex("Day".concat("Ini"));

				final int iColumnIndex_yearEnd = cursor.getColumnIndex(MeetingScheduleQueries.yearEnd);
				final int iColumnIndex_monthEnd = cursor.getColumnIndex("Month".concat("End"));
				final int iColumnIndex_dayEnd = cursor.getColumnIndex("Day".concat("End"));

				final int iColumnIndex_fullCode 		= cursor.getColumnIndex("availability");

				final int iColumnIndex_notes 	= cursor.getColumnIndex("Notes");

				final int iColumnIndex_weekDay 	= cursor.getColumnIndex("DayOfWeek");
				final int iColumnIndex_startTime 	= cursor.getColumnIndex("HourStart");
				final int iColumnIndex_stopTime 	= cursor.getColumnIndex("HourEnd");

				// -1 makes the first cursor row always open a new block, provided no _id equals
				// -1.
				long idCurrent = -1;
				// Trace with two entries in the first block: the date row goes to 5, availability
				// to 6, the entries to 7 and 8, and row then points at an unused row 9.
				Workbook.Worksheet.Row row = worksheet.addRowAt(4);
				String currentNotes = null;

				do{
					// Grouping works only if rows with the same _id arrive next to each other in
					// the cursor.
					if(idCurrent != cursor.getLong(iColumnIndex_id)){

						// The previous block's notes fill the spare row left after its entries.
						// Without notes, that row stays empty and separates the blocks; for
						// example, the next date row goes to 10 instead of 11.
						if(!StringUtils.isNullOrEmpty(currentNotes)){
							worksheet.addMergedRange(1, row.rowIndex, 2, row.rowIndex);
							row.setCell(1, currentNotes).setFormat(rtfCellFormat);
							row = worksheet.addRowAt(row.rowIndex + 1);			
						}

						idCurrent = cursor.getLong(iColumnIndex_id);
						currentNotes = cursor.getString(iColumnIndex_notes);
						
						// append service schedule date
						final Workbook.Worksheet.Row scheduleDateRow = worksheet.addRowAt(row.rowIndex + 1);

						// A height of 6 applies to the date row only; the other rows keep the
						// default height.
						scheduleDateRow.setHeight(6.0f);

						scheduleDateRow.setCell(0,
								StringUtils.formatText(activity, formatPeriod(activity,
										new CommonUtils.DateValue(cursor, iColumnIndex_yearIni, iColumnIndex_monthIni, iColumnIndex_dayIni),
										new CommonUtils.DateValue(cursor, iColumnIndex_yearEnd, iColumnIndex_monthEnd, iColumnIndex_dayEnd)).toString()))
												.setFormat(scheduleDateCellFormat);

						final Workbook.Worksheet.Row availabilityRow = worksheet.addRowAt(scheduleDateRow.rowIndex + 1);

						availabilityRow.setCell(0, StringUtils.formatResource(activity, 2131755442, cursor.getInt(iColumnIndex_fullCode) == 1 ? 2131755360 : 2131755287))
						.setFormat(availabilityCellFormat);

						row = worksheet.addRowAt(availabilityRow.rowIndex + 1);
					}

					row.setCell(0, "\u2022").setFormat(listMarkCellFormat);
					row.setCell(1, CommonUtils.getWeekDayName(activity, cursor.getInt(iColumnIndex_weekDay))
							.concat(activity.getString(2131755337))).setFormat(rtfCellFormat);
					final StringBuilder hoursText = new StringBuilder();
					MeetingNavigator.appendNameWithArrow(activity, hoursText, cursor.getString(iColumnIndex_startTime), cursor.getString(iColumnIndex_stopTime));
					row.setCell(2, hoursText.toString())
					.setFormat(rtfCellFormat);

					// Every entry leaves row pointing at a fresh empty row, which either the notes
					// or the next block's gap uses.
					row = worksheet.addRowAt(row.rowIndex + 1);
				}
				while(cursor.moveToNext());

				// The last block's notes are written here, because inside the loop notes are
				// flushed only when the _id changes.
				if(!StringUtils.isNullOrEmpty(currentNotes)){
					worksheet.addMergedRange(1, row.rowIndex, 2, row.rowIndex);
					row.setCell(1, currentNotes).setFormat(rtfCellFormat);
				}
			}			
		} catch (final Error e) {
			ErrorReporter.logError(e, activity);
			// Rethrown so that exportSchedule does not save a sheet that failed while being
			// filled.
			throw e;
		}catch (Exception e) {
			ErrorReporter.logException(e, activity);
			throw new RuntimeException(e);
		} finally{			
			if(cursor != null)cursor.close();
			dbAdapter.closeHelper();
		}	
	}

	/**
	 * The start date always appears, in its own format string. The end date is added after a
	 * space, in a second format string, only when dateEnd is not empty.
	 */
	public static StringBuilder formatPeriod(final android.content.Context context, final CommonUtils.DateValue dateIni, final CommonUtils.DateValue dateEnd){
		final StringBuilder dateText = new StringBuilder();
		dateText.append(context.getString(2131755189, dateIni.toDisplayString(context)));
		
		if(!dateEnd.isEmpty()){
			dateText.append(" ");
			dateText.append(context.getString(2131755190, dateEnd.toDisplayString(context)));
		}		
		return dateText;
	}
	
	public void startExport(final ExportHelper.ExportCallback callback, final String periodPrompt){
		// A new thread is started for each call, and the host activity is captured when the call
		// is made.
		new Thread(createExportTask(callback, getHostActivity(), periodPrompt)).start();
	}

	public void refresh(){
		restartLoader(false, getLoaderArgs());
	}
	
	public void setSelectedId(final long selectedId){
		// Nothing happens when the value is unchanged, which avoids restarting the loader
		// needlessly.
		if(periodType != selectedId){			
			periodType = selectedId;			
			refresh();
		}
	}

	public void setPublisherFromBundle(final Bundle args){
		if(publisherId != args.getLong("_id")){			
			publisherId = args.getLong("_id");			
			refresh();
		}
	}

	public void setFilter(final String filter, final long idFilterYear){
		// One refresh covers a change to either value, or to both at once.
		if(!StringUtils.areEqual(this.filter, filter) || periodType != idFilterYear){
			periodType = idFilterYear;
			this.filter = filter;
			refresh();
		}
	}	

	/**
	 * Only sets the fields. Unlike the setters, it does not refresh, so the loader is not
	 * restarted here.
	 */
	public void restoreState(final long publisherId, final long selectedId, final String filter){		
		this.publisherId = publisherId;
		periodType = selectedId;
		this.filter = filter;
	}

    /**
     * Loads the list cursor off the UI thread. All its query inputs are read once from the Bundle
     * when the loader is constructed.
     */
    public static final class ScheduleCursorLoader extends CursorLoader {

    	private final Context context;
		private final String filterText;
		private final long selectedDate;
		private final long publisherId;

	    public ScheduleCursorLoader(final Context context, final Bundle args) {
	    	super(context);

	    	this.context = context;
			
	    	filterText = args.getString(KEY_FILTER);
			
	    	selectedDate = args.getLong(KEY_PERIOD_TYPE);
	    	
	    	publisherId = args.getLong("idPublisher");
		}

		@Override
	    public Cursor loadInBackground() {

			Cursor c = null;

			final MeetingScheduleQueries dbAdapter = new MeetingScheduleQueries(context, true);
			
			try {			
				dbAdapter.useFixedRequestCode();

				c = dbAdapter.getDayAssignments(publisherId, filterText, selectedDate, false);

				if(c != null)
					c.getCount(); // forces the query to run here
			} finally {
				// Runs even if the query throws, and the exception then propagates out of
				// loadInBackground.
				dbAdapter.closeHelper();
			}

			return c;
	    }

	}

    @Override
	public void restoreState(final Bundle savedInstanceState) {
		// Restores only the publisher id; the period type and filter are not kept in this Bundle.
		publisherId = savedInstanceState.getLong("idPublisher");					
	}

	@Override
	public void saveState(final Bundle outState) {
		outState.putLong("idPublisher", publisherId);
	}
	
	@Override	
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) 
	{
		ScheduleCursorLoader pcl = new ScheduleCursorLoader(context, args);
		
		return pcl; 
	}	
	
	@Override	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		super.onLoadFinished(loader, data);
	};
	
	@Override
	public void setupList(){
		// The adapter starts with a null cursor and is attached before the loader starts, so it is
		// in place when the first cursor arrives.
		adapter = createAdapter();		
		setAdapter(adapter);
		
		initLoader(getLoaderArgs());		
	}	

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		
		optionsMenuEnabled = true;
	}

	@Override	
	public void onDestroy() {
		super.onDestroy();
	}
	
	
}
