/*
 * Lists special weeks for a group and date selection, narrowed by search and filter text, and
 * exports the same rows to a spreadsheet on a background thread. For the list, setupList installs
 * the adapter and starts SpecialWeekCursorLoader with the loader args. The setters change groupId,
 * groupSelection, selectionFilter or searchQuery and restart the loader only when a value actually
 * changed. For export, runInBackground runs createLoadTask, which queries the same sorted rows and
 * passes them to ExportHelper.exportCursor with a three-column layout. Both paths turn the numeric
 * WeekType into text through weekTypeName.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils.DateValue;
import app.export.ExportHelper;
import app.export.ExportHelper.ExportCallback;
import app.resources.BaseListFragment;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook.Worksheet;
import xlsx.Workbook.Worksheet.Cell;
import xlsx.Workbook.Worksheet.Row;

public class MeetingSpecialWeekFragment extends BaseListFragment {
	private int groupId;
	private DateValue groupSelection;

	private SimpleCursorAdapter createAdapter() {
		String[] fromColumns = { "Year", "WeekType", "Notes", };
		int[] toViews = { R.id.txtDate, R.id.txtWeekType, R.id.txtNotes };
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.specialweek_row, null, fromColumns, toViews, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The binder returns true only for WeekType and Year, whose text it sets itself,
				// and returns false for every other column.
				if (columnIndex == cursor.getColumnIndex("WeekType")) {
					((TextView) view).setText(weekTypeNameFromCursor(context, cursor, columnIndex));
					return true;
				} else if (columnIndex == cursor.getColumnIndex("Year")) {
					// The date text comes from a DateValue built from the cursor, not from the
					// Year column value alone.
					String dateString = new DateValue(cursor).format(context);
					((TextView) view).setText(dateString);
					return true;
				}
				else if (columnIndex == cursor.getColumnIndex("Notes")) {
					String notes = cursor.getString(columnIndex);
					// Empty notes hide the row's notes view, but returning false still lets the
					// adapter set its text.
					view.setVisibility(StringUtils.isNullOrEmpty(notes) ? View.GONE : View.VISIBLE);
				}

				return false;
			}
		});

		return adapter;
	}

	private Runnable createLoadTask(final ExportCallback callback, final Activity activity, final String Subscription) {
		return new Runnable() {

			@Override
			public void run() {
				// The context is the activity captured when runInBackground was called.
				final Context context = activity;
				MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
				try {
					queries.useFixedRequestCode();

					Cursor c = queries.getSpecialWeeksSorted(groupId, groupSelection, searchQuery, selectionFilter);

					String title = activity.getString(2131755561);
					
					CellRenderer renderer = new CellRenderer() {
						@Override
						public boolean writeCell(Worksheet o, Cursor c, int idx, int jdt, Row row) {
							// Only the WeekType column gets custom text here, using the same
							// mapping as the list.
							if (idx == c.getColumnIndex("WeekType")) {
								row.setText(jdt, weekTypeNameFromCursor(context, c, idx));
								return true;
							}
							
							return false;
						}
						
						@Override
						public void afterCell(Worksheet worksheet, Cursor c, int idx, int jdt, Row row) {
						}
						
						@Override
						public void styleCell(Worksheet o, Cursor c, int idx, Cell cell, Row row) {
						}
					};
					
					Border2 border = new Border2(activity, c);
					border.addColumn("Year", activity.getString(2131755186), 1.4f);
					border.addColumn("WeekType", activity.getString(2131755195), 2.8f);
					border.addColumn("Notes", activity.getString(2131755293), 4.5f);
					
					int sortKey = MeetingNavigator.resolveSortKey(groupId, groupSelection);
					
					ExportHelper.exportCursor(callback, c, border, null, renderer, activity, 
							title, Subscription, sortKey, R.drawable.ic_calendar_multiselect_white, null, MeetingNavigator.getMeetingsTitle(activity));
				} catch (Exception e) {
					ErrorReporter.report(e, activity);
				} finally {
					queries.close();
				}
			}
			
		};
	}

	/**
	 * Week types 1 to 6 each map to a string resource. Any other value, for example 0 or 7,
	 * returns an empty string without a lookup.
	 */
	public static String weekTypeName(Context context, int weekType) {
		int id;
		switch (weekType) {
		case 1:
			id = 2131755632;
			break;
		case 2:
			id = 2131755635;
			break;
		case 3:
			id = 2131755631;
			break;
		case 4:
			id = 2131755633;
			break;
		case 5:
			id = 2131755634;
			break;
		case 6:
			id = 2131755636;
			break;
		default:
			return "";
		}
		
		return context.getString(id);
	}

	public static String weekTypeNameFromCursor(Context context, Cursor cursor, int idx) {
		return weekTypeName(context, cursor.getInt(idx));
	}

	public static final class SpecialWeekCursorLoader extends CursorLoader {
		private Context context;
		private int groupId;
		private DateValue groupSelection;
		private String searchText;
		private String sortKey;

		public SpecialWeekCursorLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			// The loader copies its query inputs from args once, at construction, so new values
			// need a restarted loader.
			groupId = args.getInt("idGroup");
			groupSelection = new DateValue(args);
			searchText = args.getString(SEARCH_TEXT_KEY);
			sortKey = args.getString(SELECTION_KEY);
		}

		@Override
		public Cursor loadInBackground() {
			MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
			Cursor result = null;
			try {
				queries.useFixedRequestCode();
				
				Cursor cursor = queries.getSpecialWeeksSorted(groupId, groupSelection, searchText, sortKey);
				// Touch the cursor so its rows are read before the database is closed.
				if (cursor != null)
					cursor.getCount();
				result = cursor;
			} finally {
				queries.close();
			}
			// The result is null when the query returns no cursor, and a query that throws
			// propagates after the queries are closed.
			return result;
		}

	}
	
	@Override
	public void setupList() {
		SimpleCursorAdapter adapter = createAdapter();
		setCursorAdapter(adapter);
		
		Bundle args = getLoaderArgs();
		initLoader(args);
	}
	
	@Override
	public void restoreState(Bundle savedInstanceState) {
		groupId = savedInstanceState.getInt("idGroup");
		groupSelection = new DateValue(savedInstanceState);
	}
	
	@Override
	public void saveState(Bundle outState) {
		// The int is boxed to an Integer here, and restoreState reads it back with getInt.
		outState.putSerializable("idGroup", groupId);
		groupSelection.saveTo(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SpecialWeekCursorLoader(context, args);
	}

	public void reloadData() {
		Bundle args = getLoaderArgs();
		restartLoader(false, args);
	}

	public void setGroup(int groupId, DateValue groupSelection) {
		boolean needRefresh = false;
		if (this.groupId != groupId) {
			this.groupId = groupId;
			needRefresh = true;
		}
		// When updateFrom reports a change, the passed-in selection is reset and a reload is
		// flagged.
		if (this.groupSelection.updateFrom(groupSelection)) {
			groupSelection.reset();
			needRefresh = true;
		}
		
		// Even when both the group and the selection changed, only one reload runs.
		if (needRefresh)
			reloadData();
	}
	
	public void setFilter(String selection) {
		// areEqual compares the two values, so a null filter does not throw here.
		if (!StringUtils.areEqual(selectionFilter, selection)) {
			selectionFilter = selection;
			reloadData();
		}
	}

	/**
	 * Assigns the values without reloading. The long id is narrowed to int.
	 */
	public void setArguments(long idGroup, DateValue selectedGroup, String selection) {
		this.groupId = (int) idGroup;
		this.groupSelection = selectedGroup;
		this.selectionFilter = selection;
	}
	
	public void setSearchText(String searchText) {
		// searchQuery must be non-null here, because equals is called on it.
		if (!searchQuery.equals(searchText)) {
			searchQuery = searchText;
			reloadData();
		}
	}

	public void runInBackground(ExportCallback callback, String Subscription) {
		// Each call starts a new thread, and no reference to it is kept.
		Thread thread = new Thread(createLoadTask(callback, getActivity(), Subscription));
		thread.start();
	}
}
