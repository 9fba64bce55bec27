/*
 * Lists one student's assignments from a cursor loaded in the background and can export the same
 * query as a spreadsheet. The setters compare a new student, week type, assistant mode or filter
 * with the stored value and restart the loader only on a change. The loader builds its query from
 * the loader arguments bundle. The adapter's view binder chooses text and visibility per column
 * and uses the shared bindCellView for time, hall and week-type cells. exportReport runs a task on
 * a new thread that reruns the query, lays out columns and cell rendering, and passes everything
 * to ExportHelper.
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
import app.resources.BaseListFragment;
import com.service.common.CommonUtils.DateValue;
import app.export.ExportHelper;
import app.export.ExportHelper.ExportCallback;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;
import xlsx.Workbook.Worksheet;

public class StudentAssignmentListFragment extends BaseListFragment {
	private long studentId;
	private boolean assignmentAssistant;
	private long weekType;

	/**
	 * The loader reads student, group, filter and assistant flag from the bundle once in its
	 * constructor; each load opens a new MeetingScheduleQueries.
	 */
	public static final class StudentAssignmentLoader extends CursorLoader {
		
		
		private Context context;
		private long studentId;

		private long groupId;

		private String filter;

		private boolean assistantMode;
		
		public StudentAssignmentLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			
			studentId = args.getLong("idStudent");
			groupId = args.getLong("idGroup");
			filter = args.getString(KEY_FILTER);
			assistantMode = args.getBoolean("AssignmentAssistant");
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			MeetingScheduleQueries ms = new MeetingScheduleQueries(context, true);
			
			try {
				ms.useFixedRequestCode();
			
				cursor = ms.loadStudentAssignments(studentId, groupId, filter, assistantMode);
				if(cursor!=null) {
					// runs the query here in the background
					cursor.getCount();
				}
			} finally {
				// The query helper is closed whether or not loading threw; the cursor is returned
				// to the loader framework.
				ms.close();
			}
			
			return cursor;
		}
		
	}
	
	private SimpleCursorAdapter createAdapter() {
		// from and to are paired by position, so from[i] fills view to[i], for example "Hall" goes
		// to R.id.txtHall; both hold eleven entries and must be edited together.
		final String[] from = {
				"Year",
				"Hall",
				"WeekType",
				"Assignment",
				"Time",
				"StudyPointTxt",
				"StudentName",
				"AssistantName",
				"AssignmentAssistant",
				"Notes",
				"AssignmentNotes",
		};
		final int[] to = {
				R.id.txtDate,
				R.id.txtHall,
				R.id.txtWeekType,
				R.id.txtAssignment,
				R.id.txtTime,
				R.id.txtStudyPoint,
				R.id.txtStudent,
				R.id.txtAssistant,
				R.id.txtAssignmentAssistant,
				R.id.txtNotes,
				R.id.txtNotesAssistant
		};
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.student_assignment_row_student, null, from, to, 0);

		// we create the ViewBinder-object and override the method setViewValue.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            	// Returning true means the binder set the view itself; returning false lets
            	// SimpleCursorAdapter apply its default text binding after any visibility change
            	// made here.
            	if (columnIndex == cursor.getColumnIndex("Assignment")) {
            		// A non-null AssignmentAssistant marks a row where the student assists; the
            		// main assignment text is then blanked and hidden, and the assistant column
            		// carries the text.
            		if (cursor.isNull(cursor.getColumnIndexOrThrow(
            				"AssignmentAssistant"
            				))) {
            			((TextView)view).setText(
            				MeetingCursorQuery.getAssignmentText(context, cursor, columnIndex)
            			);
            			view.setVisibility(View.VISIBLE);
            		} else {
            			((TextView)view).setText("");
            			view.setVisibility(View.GONE);
            		}
            		
            		return true;
            	} else if (columnIndex == cursor.getColumnIndex("AssignmentAssistant")) {
           			((TextView)view).setText(
       					cursor.isNull(columnIndex)?
       						"":
	            			MeetingCursorQuery.getAssignmentText(context, cursor, columnIndex)
           			);

            		return true;
            	} else if (columnIndex == cursor.getColumnIndex("Year")) {
           			((TextView)view).setText(
       					new DateValue(cursor).formatDate(context)
           			);

            		return true;
    			} else if (columnIndex == cursor.getColumnIndex(
    					"AssistantName"
    					)) {
                	// Assistant rows show a fixed string resource and return true; other rows get
                	// their visibility from whether the name is empty and return false so the
                	// default binding fills in the name.
                	if (!cursor.isNull(cursor.getColumnIndexOrThrow(
        					"AssignmentAssistant"
        					))) {
            			((TextView)view).setText(
           					context.getString(
            					2131755439
            				)
               			);
                		view.setVisibility(View.VISIBLE);

                		return true;
            		} else
                		view.setVisibility(
               				StringUtils.isEmpty(cursor.getString(columnIndex))?
               					View.GONE:
               						View.VISIBLE
                			);

            		return false;
    			} else if (columnIndex == cursor.getColumnIndex(
    					"StudentName") ||
    					columnIndex == cursor.getColumnIndex(
    							"Notes") ||
    					columnIndex == cursor.getColumnIndex(
    							"AssignmentNotes")
    					) {
    				view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex))?
    						View.GONE:
    						View.VISIBLE
    						);

            		return false;
    			} else if (columnIndex == cursor.getColumnIndex(
    					"StudyPointTxt"
    					)) {
    				// Study points show only on non-assistant rows that have text or a numeric
    				// StudyPoint. Text wins; otherwise a resource label plus the number is shown,
    				// so StudyPoint 7 gives the label followed by " 7".
    				if (cursor.isNull(cursor.getColumnIndexOrThrow(
            				"AssignmentAssistant"
            				)) &&
            			(!cursor.isNull(columnIndex) ||
            					!cursor.isNull(cursor.getColumnIndexOrThrow(
            							"StudyPoint")))) {
	    				view.setVisibility(View.VISIBLE);
	    				
	    				if (!cursor.isNull(columnIndex))
	    					((TextView)view).setText(cursor.getString(columnIndex));
	    				else {
	    					((TextView)view).setText(
	               				context.getString(
	               					2131755772
	               				).concat(" ").concat(
	               					String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(
	               							"StudyPoint")))
	               				)
	               			);
	    				}
	    				
	            		return true;
    				}

    				view.setVisibility(View.GONE);
    				
            		return true;
            	} else if (bindCellView(
            			context, 
            			view, 
            			cursor, 
            			columnIndex,
            			"AssignmentAssistant")) {
            		// Any other column falls back to bindCellView, with AssignmentAssistant as the
            		// column marking assistant rows so their Time view is hidden.
            		return true;
            	}
            	
                return false;
            }
        });
        
        return adapter;
	}
	
	/**
	 * The task reads studentId, weekType, assignmentAssistant and the filter field when it runs;
	 * the filter parameter is passed only to the export call.
	 */
	private Runnable createReportTask(ExportCallback exportCallback,
			Activity activity, String filter) {
		return new Runnable() {
			
			@Override
			public void run() {
				MeetingScheduleQueries ms = new MeetingScheduleQueries(activity, true);
				
				Cursor cursor = null;
				try {
					ms.useFixedRequestCode();
				
					cursor = ms.loadStudentAssignments(studentId, weekType, StudentAssignmentListFragment.this.filter, assignmentAssistant);
					String title;
					// weekType 1 and 2 select their own title resources; any other value, such as
					// 0, uses the default title.
					switch((int)weekType) {
					case 1:
						title = activity.getString(2131755437);
						break;
				
					case 2:
						title = activity.getString(2131755438);
						break;
					
					default:
						title = activity.getString(2131755436);
					}
					// renderCell returns true when it wrote the cell, false to leave default
					// rendering; hallFormat and boldFormat are assigned in styleCell when the Hall
					// column is styled and read here.
					CellRenderer r = new CellRenderer() {
						Workbook.CellFormat boldFormat;
						Workbook.CellFormat hallFormat;

						@Override
						public boolean renderCell(Worksheet worksheet,
								Cursor cursor,
								int cellIndex, int rowIndex, Worksheet.Row row) {
							if (cellIndex == cursor.getColumnIndex("Assignment")) {
								row.setText(
									rowIndex,
									MeetingCursorQuery.getAssignmentTitle(activity, cursor, cellIndex)
								);
								
								return true;
							} else if (cellIndex == cursor.getColumnIndex("Hall")) {
			            		// WeekType 1 rows get a fixed resource text in the hall format
			            		// instead of a hall name.
			            		if (cursor.getInt(cursor.getColumnIndexOrThrow(
			            				"WeekType")) == 1) {
			            			row.setText(
				            			rowIndex,
			            				activity.getString(
				            				2131755632
				            			)
			            			).setFormat(hallFormat);
			            		} else {
			            			row.setText(
				            			rowIndex,
				            			MidweekFragment.getHallName(activity, cursor.getInt(cellIndex))
			            			);
			            		}
			            		
			            		return true;
							} else if (cellIndex == cursor.getColumnIndex("StudyPointTxt")) {
	                			// Assistant rows get a bold resource label; other rows with no
	                			// study-point text but a nonzero StudyPoint get it as a number;
	                			// every remaining case returns false.
	                			if (!cursor.isNull(cursor.getColumnIndexOrThrow(
	                					"AssignmentAssistant"
										))) {
	    	                			row.setText(
										rowIndex,
										activity.getString(2131755439)
	    	                			).setFormat(boldFormat);

	    	                			return true;
	                			} else if (cursor.isNull(cellIndex) &&
	                					cursor.getInt(cursor.getColumnIndexOrThrow(
	                							"StudyPoint")) != 0) {
	                				row.setNumber(
		                				rowIndex, 
		                				cursor.getInt(cursor.getColumnIndexOrThrow(
		                						"StudyPoint"))
	                				);
	                				
	                				return true;
	    	                	}
							} else if (cellIndex == cursor.getColumnIndex(
									"StudentName")) {
								row.setText(
									rowIndex,
									cursor.getString(cellIndex)
								).setFormat(
									boldFormat
								);
								
								return true;
							}
							
							return false;
						}

						@Override
						public void finishRow(
								Worksheet worksheet, Cursor cursor,
								int cellIndex, int rowIndex,
								Worksheet.Row row) {
						}

						@Override
						public void styleCell(Worksheet worksheet,
								Cursor cursor, int cellIndex,
								Worksheet.Cell cell,
								Worksheet.Row row) {
							// Both formats are created only while styling the Hall column: a
							// red-font hall format and a bold format that renderCell uses for
							// StudentName and assistant labels.
							if (cellIndex == cursor.getColumnIndex(
									"Hall")) {
								hallFormat = worksheet.getCellFormat();
					            hallFormat.font =
					            	worksheet.workbook.copyBaseFont();
					            hallFormat.font.color = new Workbook.Color("C0392B");
					            
					            boldFormat = worksheet.getCellFormat();
					            boldFormat.font = worksheet.workbook.copyBaseFont();
					            boldFormat.font.bold = true;
							}
						}
					};
					
					// Column order and relative widths define the sheet; assistant mode adds a
					// StudentName column and widens the study-point column from 0.7 to 1.4.
					Border2 columnLayout = new Border2(activity, cursor);
					columnLayout.addColumn("Year", activity.getString(2131755186), 1.5f);
					columnLayout.addColumn("Assignment", activity.getString(2131755417), 3);
					if (assignmentAssistant) {
						columnLayout.addColumn("StudyPointTxt", activity.getString(2131755772), 1.4f);
						columnLayout.addColumn("AssistantName", activity.getString(2131755439), 2.5f);
						columnLayout.addColumn("StudentName", activity.getString(2131755563), 2.5f);
					} else {
						columnLayout.addColumn("StudyPointTxt", activity.getString(2131755772), 0.7f);
						columnLayout.addColumn("AssistantName", activity.getString(2131755439), 2.5f);
					}
					columnLayout.addColumn("Hall", activity.getString(2131755649), 2.5f);
					
					columnLayout.addColumn("Notes", activity.getString(2131755293), 3);
					
					ExportHelper.exportCursor(
	        			exportCallback, 
	    	        	cursor, 
	    	        	columnLayout,
	    	        	activity.getString(
	    	        		2131755474
	    	        	),
	        			r,
	        			activity,
	        			title,
	        			filter,
	    				MeetingNavigator.computeSortKeyTimes1000(studentId, (int)weekType),
	    				R.drawable.ic_calendar_clock,
	    				null,
	        			MeetingNavigator.getPublishersTitle(activity)
	        		);
				} catch (Exception e) {
					// The task runs on a bare thread, so any failure in the query or export is
					// reported rather than thrown; ms is still closed in finally.
					ErrorReporter.report(e, activity);
				} finally {
					ms.close();
				}
			}

		};
	}
	
    /**
     * Returns true for Time, Hall and WeekType cells it has bound and false for all others. Time
     * is hidden when it is 0, or when assistantNameColumn is non-null and that column is non-null
     * in the row; a null column name skips the assistant check. Time 5 on a normal row formats a
     * string resource with "5".
     */
    public static boolean bindCellView(final Context context, View view,
			Cursor cursor, int cellIndex,
			String assistantNameColumn) {
		if (cellIndex == cursor.getColumnIndex("Time")) {
    		// show the time only if set and not for an assistant
			if (cursor.getInt(cellIndex) == 0 ||
					assistantNameColumn != null &&
						!cursor.isNull(cursor.getColumnIndexOrThrow(
							assistantNameColumn
						))) {
				view.setVisibility(View.GONE);
			} else {
				((TextView)view).setText(
					context.getString(
						2131755503,
						String.valueOf(
							cursor.getInt(
								cellIndex
							)
						)
					)
				);
				view.setVisibility(View.VISIBLE);
			}
			return true;
		} else if (cellIndex == cursor.getColumnIndex("Hall")) {
			// Rows with WeekType 1 show an empty hall.
			int WeekType = cursor.getInt(
					cursor.getColumnIndexOrThrow("WeekType")
			);
			((TextView)view).setText(
    			WeekType == 1?
    				"":
    				MeetingCursorQuery.getHallText(context, cursor, cellIndex)
    		);
			return true;
		} else if (cellIndex == cursor.getColumnIndex("WeekType")) {
			// INVISIBLE rather than GONE keeps the week-type view's space in the row layout.
			view.setVisibility(cursor.getInt(cellIndex) == 1?
					View.VISIBLE:
					View.INVISIBLE
			);
			return true;
		}
		
		return false;
	}

	public void exportReport(ExportCallback exportCallback, final String filter) {
		// getActivity() is captured now, when exportReport is called, and the query and export run
		// off the main thread.
		new Thread(createReportTask(exportCallback, getActivity(), filter)).start();
	}

	public void reloadCursor() {
		restartLoader(
			false,
			getLoaderArgs()
		);
	}
	
	public void setWeekType(long weekType) {
		// Each setter is a no-op when the value is unchanged, so repeated calls do not restart the
		// loader.
		if (this.weekType != weekType) {
			this.weekType = weekType;
			
			reloadCursor();
		}
	}

	public void setStudentArgs(Bundle args) {
		// The student id is read from the "_id" key here, while saved state uses "idStudent".
		if (studentId != args.getLong("_id")) {
			studentId = args.getLong("_id");

			reloadCursor();
		}
	}

	public void setAssistantMode(Boolean assistantMode) {
		if (assignmentAssistant != assistantMode) {
			assignmentAssistant = assistantMode;
			
			reloadCursor();
		}
	}

	/**
	 * Filter and week type are compared together and both stored before a single reload.
	 */
	public void setFilter(String filter, long weekType) {
		if (
			!StringUtils.isEqual(this.filter, filter) ||
			this.weekType != weekType
		) {
			this.weekType = weekType;
			this.filter = filter;
			
			reloadCursor();
		}
	}

	public void configure(long studentId, long weekType, String filter,
			boolean assignmentAssistant) {
		// Unlike the setters, configure stores its values without restarting the loader.
		this.studentId = studentId;
		this.weekType = weekType;
		this.filter = filter;
		this.assignmentAssistant = assignmentAssistant;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new StudentAssignmentLoader(context, args);
	}
	
	@Override
	public void restoreState(Bundle state) {
		// Only the student and assistant flag are restored; saveState does not write week type or
		// filter.
		studentId = state.getLong("idStudent");
		assignmentAssistant = state.getBoolean("AssignmentAssistant");
	}
	
	@Override
	public void setupList() {
		// The adapter starts without a cursor; the loader started here delivers one.
		setCursorAdapter(createAdapter());
		initLoader(getLoaderArgs());
	}
	
	@Override
	public void saveState(Bundle state) {
		state.putLong("idStudent", studentId);
		state.putBoolean("AssignmentAssistant", assignmentAssistant);
	}
}
