/*
 * Shows public talks in a list and exports them as worksheets. buildAdapter picks one of three row
 * layouts and binders: an unassigned selection, assignment mode, or the plain list. The filter
 * state is kept in fields and read whenever an adapter or loader is built: filter, sortMode,
 * sortColumn, studentId, congregationId and assignmentMode. saveState writes some of that state
 * under the same Bundle keys that PublicTalkCursorLoader reads when it picks one of the query
 * methods. startReport and startExport copy the current state into Runnables and run them on new
 * threads, and buildPublicTalkReport fills a worksheet for import.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.AssignmentCursorAdapter;
import app.database.CursorListAdapter;
import app.database.CursorListAdapter2;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import app.export.ExportHelper;
import app.export.ExportHelper.DocumentSource;
import app.export.ExportHelper.ExportCallback;
import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;
import xlsx.Workbook.Alignment;
import xlsx.Workbook.CellFormat;
import xlsx.Workbook.Worksheet;
import xlsx.Workbook.Worksheet.Cell;
import xlsx.Workbook.Worksheet.Row;

public class PublicTalkListFragment extends BaseListFragment {

	/**
	 * Rebuilt from the current state by setupList and refreshAdapter, then set as the list's
	 * adapter.
	 */
	private CursorListAdapter listAdapter;
	/**
	 * When true, rows show Year and Confirmed columns and the assigned-talk query is used.
	 * setFilterState clears it and setAssignmentFilter sets it.
	 */
	private boolean assignmentMode;
	/**
	 * A value of 5 makes buildAdapter choose IndexedCursorAdapter. The value is also passed to the
	 * queries and saved under sortKeyName.
	 */
	private int sortMode;
	/**
	 * A value of 0 means no student is chosen, which leads the report task to call getTalks.
	 */
	private long studentId;
	/**
	 * Passed as the availability flag to getTalks in reports. Saved under "availability".
	 */
	private boolean showAvailability = true;

    /**
     * Bundle key shared by saveState, restoreState and the loader constructor, so all three agree
     * on where the sort mode is stored.
     */
    private static String sortKeyName = "IdMenuSort";

    /**
     * Returns false after reporting any Error or Exception, and true once the sheet is written.
     * The cursor and the queries object are closed in finally on every path.
     */
    public static boolean buildPublicTalkReport(Workbook wb, Activity act, String search, long congrId, int sortMode) {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(act, true);
        Cursor cur = null;
        try {
            // Only -2L means no group filter (null). Any other value, 0 included, builds a
            // GroupFilter.
            AppHelper.GroupFilter grpFilter = congrId == -2L ? null : new AppHelper.GroupFilter(congrId);
            queries.open();
            cur = queries.getTalksForExport(search, "", grpFilter, sortMode, true);
            // The other renderers in this file add the cell themselves before returning true.
            // Returning true here without adding one skips writing the Disabled cell for talks
            // whose value is 0, while nonzero values fall through to the default writing.
            CellRenderer disableTalkCell = new CellRenderer() {
                @Override
                public boolean writeCell(Worksheet w, Cursor cur, int col, int row, Row r) {
                    if (col == cur.getColumnIndex("Disabled")) {
                        if (cur.getInt(col) == 0) {
                            return true;
                        }
                    }
                    return false;
                }
                @Override
                public void onHeader(Worksheet worksheet, Cursor c, int col, Cell cl, Row r) {
                }
                @Override
                public void afterCell(Worksheet worksheet, Cursor c, int col, int row, Row r) {
                }
            };
            // Each addColumn call names a cursor column, a header string resource and a width, in
            // the order the columns appear.
            Border2 b = new Border2(act, cur);
            b.forImport = true;

            b.addColumn("Number", R.string.talk_row_number, 1.1f);
            b.addColumn("Title", R.string.talk_row_title, 6.5f);
            b.addColumn("Subject", R.string.talk_row_subject, 3.9f);
            b.addColumn("Disabled", 2131755198, 1.2f);
            b.addColumn("Notes", R.string.talk_row_notes, 5f);

            Worksheet ws = wb.addNamedSheet("IMPORT_PUBLIC_TALKS_MS");
            ws.index--;

            // Writes every row of cur through the columns in b, consulting disableTalkCell for
            // each cell.
            ExportHelper.writeSheet(act, ws, cur, b, disableTalkCell);
        } catch (Error err) {
            ErrorReporter.reportError(err, act);
            return false;
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, act);
            return false;
        }
        finally {
            if (cur != null)
                cur.close();
            queries.close();
        }
        return true;
    }

	/**
	 * Passes sortMode 5, assignmentMode false and studentId 0. Unless isUnassignedSelection(5, 0)
	 * holds, this yields an IndexedCursorAdapter keyed on Number.
	 */
	public static CursorListAdapter createAdapter(final Context context) {
        return createAdapterForCursor(context, (Cursor) null);
    }

    public static CursorListAdapter createAdapterForCursor(final Context context, Cursor c) {
        return buildAdapter(context, null, "Number", 5, false, 0L, c);
    }



    /**
     * Builds one of three adapter shapes. A listFragment of null is passed through to
     * chooseLayoutForSelection, as createAdapterForCursor does.
     */
    private static CursorListAdapter buildAdapter(final Context context, BaseListFragment listFragment, String colSort, int sortMode, boolean assignmentMode, long studentId, Cursor c) {
		CursorListAdapter la;

		// Unassigned selection: uses AssignmentCursorAdapter with a clickable header layout, and
		// Subject is bound to txtHeader instead of txtSubject.
		if (PublicTalkListActivity.isUnassignedSelection(sortMode, studentId)) {
			String fromFields[] = new String[]{"Number",
					"Title",
					"Subject",
					"StudentName",
					"Disabled",
					"Notes"};
			int resItem = TwoPaneActivity.chooseLayoutForSelection(context, listFragment,
					R.layout.publictalks_row_list_select_small,
					R.layout.publictalks_row_list_select_normal,
					R.layout.publictalks_row_list_check);
			final int[] toViews = {R.id.txtNumber, R.id.txtTitle, R.id.txtHeader, R.id.txtLast, R.id.txtDisabled, R.id.txtNotes};

			la = new AssignmentCursorAdapter(context, resItem, R.layout.com_row_header_clickable, c, fromFields, toViews);
			la.setViewBinder(new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					return bindPublicTalkCell(context, view, cursor, columnIndex);
				}
			});

		} else {
			if (assignmentMode) {
				String fromFields[] = new String[]{
						"Number",
						"Title",
						"Year",
						"Confirmed",};

				final int[] toViews = {R.id.txtNumber, R.id.txtTitle, R.id.txtDate, R.id.txtConfirmed};

				// Only sort mode 5 gets the indexed adapter; every other mode uses
				// CursorListAdapter2. Both take colSort.
				if (sortMode == 5) {
					la = new IndexedCursorAdapter(context, R.layout.publictalks_row_list_assignments, c,
							fromFields, toViews, 0, colSort);
				} else
					la = new CursorListAdapter2(context, R.layout.publictalks_row_list_assignments, c, fromFields, toViews, 0, colSort);

				la.setViewBinder(new ViewBinder() {

					@SuppressLint("Range")
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						// Formats the date and, for a nonzero idCongregation, appends an arrow and
						// the congregation name, for example "<date> ➔ <Congregation>". Dates
						// today or later get the public-talk primary color; earlier ones get the
						// secondary color.
						if (columnIndex == cursor.getColumnIndex("Year")) {
							CommonUtils.DateValue dt = new CommonUtils.DateValue(cursor);
							StringBuilder sb = new StringBuilder(dt.format(context));
							long idGroup = cursor.getLong(cursor.getColumnIndex("idCongregation"));
							if (idGroup != 0) {
								sb.append(" ");
								sb.append("\u2794");
								sb.append(" ");
								sb.append(cursor.getString(cursor.getColumnIndex("Congregation")));
							}
							TextView txt = (TextView) view;
							txt.setText(sb.toString());
							txt.setTextColor(AppHelper.getColorCompat(context, dt.isSameOrAfter(CommonUtils.today()) ?
									R.color.loc_colorPrimaryPublicTalks : R.color.com_secundary_text_dark));
							return true;
						} else if (columnIndex == cursor.getColumnIndex("Confirmed")) {
							// The confirmed marker is hidden only when Confirmed is 1; any other
							// value shows it.
							view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.GONE : View.VISIBLE);
							return true;
						} else if (columnIndex == cursor.getColumnIndex("Number")) {
							// A talk number of 0 is shown as "?". Nonzero numbers fall through and
							// return false so the adapter writes the number itself.
							if (cursor.getInt(columnIndex) == 0) {
								((TextView) view).setText("?");
								return true;
							}
						} else if (columnIndex == cursor.getColumnIndex("Title")) {
							String title = cursor.getString(columnIndex);
							// A missing or empty title shows the Assignment_Cross string instead.
							if (StringUtils.isEmpty(title)) {
								((TextView) view).setText(R.string.Assignment_Cross);
								return true;
							}
						}
						// Returning false lets the adapter apply its default text binding to this
						// column.
						return false;
					}
				});
			}
			else {
				String fromFields[] = new String[]{"Number",
						"Title",
						"Subject",
						"StudentName",
						"Disabled",
						"Notes"};
				final int[] toViews = {R.id.txtNumber, R.id.txtTitle, R.id.txtSubject, R.id.txtLast, R.id.txtDisabled, R.id.txtNotes};
				int resItem = TwoPaneActivity.chooseLayoutForSelection(context, listFragment,
						R.layout.publictalks_row_list_select_small,
						R.layout.publictalks_row_list_select_normal,
						R.layout.publictalks_row_list_check);
				if (sortMode == 5)
					la = new IndexedCursorAdapter(context, resItem, c,
							fromFields, toViews, 0, colSort);
				else
					la = new CursorListAdapter2(context, resItem, c,
							fromFields, toViews, 0, colSort);

				la.setViewBinder(new ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						// Empty subjects hide the view, but the method still returns false so the
						// default binding sets the text.
						if (columnIndex == cursor.getColumnIndex("Subject")) {
							String subject = cursor.getString(columnIndex);
							if (StringUtils.isEmpty(subject))
								view.setVisibility(View.GONE);
							else {
								view.setVisibility(View.VISIBLE);
							}
							return false;
						} else
							return bindPublicTalkCell(context, view, cursor, columnIndex);
					}
				});
			}
		}
		return la;
	}

	/**
	 * Returns true when it has fully handled the view (StudentName, Disabled). Returns false for
	 * Notes and all other columns so the adapter still writes their text.
	 */
	private static boolean bindPublicTalkCell(Context context, View view, Cursor cursor, int columnIndex) {

		if (columnIndex == cursor.getColumnIndex("StudentName")) {
			// An empty student name hides the view, and the default binding is skipped because
			// true is returned.
			if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
				view.setVisibility(View.GONE);
			}
			else {
				StringBuilder strLast = new StringBuilder();
				strLast.append(cursor.getString(columnIndex));
				// The last date, read from the "Last" column, is appended after a bullet only when
				// it is not empty, for example "<name> • <date>".
				CommonUtils.DateValue dt = new CommonUtils.DateValue(cursor, "Last");
				if (!dt.isEmpty()) {
					strLast.append(" ");
					strLast.append("\u2022");
					strLast.append(" ");
					strLast.append(dt.format(context));
				}
				view.setVisibility(View.VISIBLE);
				TextView text = (TextView) view;

				text.setText(strLast.toString());
				text.setTextColor(AppHelper.getColorCompat(context, dt.isSameOrAfter(CommonUtils.today()) ?
						R.color.loc_colorPrimaryPublicTalks : R.color.com_secundary_text_dark));
			}
			return true;

		} else if (columnIndex == cursor.getColumnIndex("Notes")) {
			// Only visibility is decided here; returning false leaves setting the note text to the
			// adapter.
			String subject = cursor.getString(columnIndex);
			if (StringUtils.isEmpty(subject))
				view.setVisibility(View.GONE);
			else {
				view.setVisibility(View.VISIBLE);
			}
			return false;

		} else if (columnIndex == cursor.getColumnIndex("Disabled")) {
			// Disabled 0 hides the label. Any other value shows "(" + title_disabled + ")" and
			// reaches the final return true.
			if (cursor.getInt(columnIndex) == 0)
				view.setVisibility(View.GONE);
			else {
				TextView text = (TextView) view;
				text.setText("(".concat(context.getString(R.string.title_disabled)).concat(")"));
				view.setVisibility(View.VISIBLE);
			}
		} else
			return false;
		return true;
	}
	
	
    /**
     * Passes this fragment so chooseLayoutForSelection can pick a layout for it, and no cursor.
     */
    private CursorListAdapter createListAdapter() {
    	return buildAdapter(context, this, sortColumn, sortMode, assignmentMode, studentId, null);
    }
    
    /**
     * The workbook is built only if the document source prepares for the callback's format, and it
     * is sent only if buildPublicTalkReport returns true. Failures are reported on the activity
     * and not rethrown, since the task runs on the thread startExport starts.
     */
    private Runnable createExportTask(final ExportCallback callback, final Activity a, final String title, final String search, final long congrId, int sortMode) {
        return new Runnable() {

            @Override
            public void run() {
                try {	
                    DocumentSource ds = ExportHelper.getDocumentSource(a);
                    if (ds.prepare(a, ExportHelper.getFormat(callback))) {
                    	ErrorReporter.showMessage(a, a.getString(R.string.msg_saving));

                		Workbook wb0 = new Workbook();
                		// buildPublicTalkReport reports its own failures and returns false, in
                		// which case nothing is sent.
                		if (buildPublicTalkReport(wb0, a, search, congrId, sortMode))
                			ImportPreference.sendReadyToImport(callback, a, wb0, ds, MeetingNavigator.computeSortKeyPriority(congrId), a.getString(R.string.title_public_talk_list), title, congrId);
                    }
                } catch (Error err) {
                    ErrorReporter.reportError(err, a);
                }
                catch (Exception ex) {
                    ErrorReporter.reportException(ex, a);
                }
            }
        };
    }
    
    /**
     * orderBy receives the fragment's filter field from startReport. All fields are copied at
     * creation, so later changes to the fragment do not affect a running report.
     */
    private Runnable createReportTask(final ExportCallback callback, final Activity a, final String title, 
    		final String search, final String orderBy, final long congrId,  int sortMode, final boolean assignmentMode, 
    		final long studentId, final boolean availability) {
        return new Runnable() {

            @Override
            public void run() {
                // Opened inside the try and closed in finally on every path, including reported
                // errors.
                MeetingScheduleQueries queries = new MeetingScheduleQueries(a, true);
                try {
                	queries.open();
                    Cursor c;
                    // A search takes precedence over the student and assignment choice. These
                    // queries use the captured sortMode parameter, as does the Subject column
                    // check below.
                    if (!StringUtils.isEmpty(search))
                        c = queries.searchTalks(orderBy, search, sortMode);
                    else if (studentId == 0L)
                        c = queries.getTalks(orderBy, "", congrId, sortMode, availability);
                    else if (assignmentMode)
                        c = queries.getAssignedTalks(orderBy, studentId, congrId);
                    else
                        c = queries.getStudentTalks(orderBy, studentId);

                    // In assignment mode, a Congregation cell whose idCongregation is 0 is written
                    // as the at-home string in the bold format; all other cells use default
                    // writing.
                    CellRenderer r = assignmentMode ? new CellRenderer() {
                        CellFormat format;

                        @Override
                        @SuppressLint("Range")
                        public boolean writeCell(Worksheet w, Cursor cursor, int col, int row, Row r) {

                            if (col == cursor.getColumnIndex("Congregation"))
                                if (cursor.getLong(cursor.getColumnIndex("idCongregation")) == 0) {
                                    r.addCell(row, a.getString(R.string.ldt_at_home)).setFormat(format);
                                    return true;
                                }
                            return false;
                        }

                        @Override
                        public void onHeader(Worksheet w, Cursor cursor, int col, Cell c, Row r) {
                            if (col == cursor.getColumnIndex("Number")) {
                                this.format = w.getCellFormat();
                                this.format.font = w.workbook.copyBaseFont();
                                this.format.font.bold = true;
                            }
                        }

                        @Override
                        public void afterCell(Worksheet worksheet, Cursor c, int col, int row, Row r) {
                        }

                    } : new CellRenderer() {
                        CellFormat format;
                        CellFormat wrapFormat;

                        @Override
                        @SuppressLint("Range")
                        public boolean writeCell(Worksheet w, Cursor cursor, int col, int row, Row r) {
                            String value = null;
                            Cell c;
                            CellFormat fmt;

                            // A row with a null Number gets its Subject text written into the
                            // Number cell with the default-font format. Rows with a number return
                            // false for default writing.
                            if (col == cursor.getColumnIndex("Number")) {
                                if (cursor.isNull(col)) {
                                    c = r.addCell(row, cursor.getString(cursor.getColumnIndex("Subject")));
                                    c.setFormat(this.format);
                                    return true;
                                }
                                return false;
                            } else if (col == cursor.getColumnIndex("Title")) {
                                value = cursor.getString(col);
                                // When Disabled is 1, " (" + title_disabled + ")" is appended to
                                // the title before it is written.
                                if (cursor.getInt(cursor.getColumnIndex("Disabled")) == 1)
                                    value = value.concat(" (").concat(PublicTalkListFragment.this.context.getString(R.string.title_disabled)).concat(")");
                                // Title and Notes share the wrapping format; all other columns
                                // return false earlier.
                                fmt = this.wrapFormat;
                            } else if (col == cursor.getColumnIndex("Notes")) {
                                value = cursor.getString(col);
                                fmt = this.wrapFormat;
                            } else {
                                return false;
                            }

                            c = r.addCell(row, value);
                            c.setFormat(fmt);
                            return true;
                        }

                        @Override
                        public void onHeader(Worksheet w, Cursor cursor, int col, Cell c, Row r) {
                            // Both formats are created together at the Number header; wrapFormat
                            // sets wrapText to 1 through a new Alignment.
                            if (col == cursor.getColumnIndex("Number")) {
                                this.format = w.getCellFormat();
                                format.font = w.workbook.getDefaultFont();
                                this.wrapFormat = w.getCellFormat();
                                this.wrapFormat.alignment = new Alignment();
                                this.wrapFormat.alignment.wrapText = 1;
                            }
                        }

                        @Override
                        public void afterCell(Worksheet w, Cursor cursor, int col, int row, Row r) {
                        }
                    };

                    // Assignment mode puts Year and Congregation before Number and Title. Notes is
                    // always the last column.
                    Border2 b = new Border2(a, c);
                    if (assignmentMode) {
                        b.addColumn("Year", R.string.import_Year, 1.5f);
                        b.addColumn("Congregation", R.string.import_congrId, 2.7f);
                    }
                    b.addColumn("Number", R.string.talk_row_number, 1.1f);
                    b.addColumn("Title", R.string.talk_row_title, 6.5f);
                    if (!assignmentMode) {
                        // The test is search != null, so an empty search string also adds Subject,
                        // provided the selection is not an unassigned one.
                        if ((congrId == -2L) || (search != null))
                            if (!PublicTalkListActivity.isUnassignedSelection(sortMode, studentId))
                                b.addColumn("Subject", R.string.talk_row_subject, 3.9f);
                    }
                    b.addColumn("Notes", R.string.talk_row_notes, 5f);
                    String subtitle = title;
                    String sheetName;
                    if (assignmentMode) {
                        sheetName = a.getString(R.string.publictalks_report_title);
                        // congrId is cast to int. Only 1 or 2 appends a local-time string to the
                        // subtitle; any other value keeps the title as is.
                        if ((int) congrId == 1)
                            subtitle = StringUtils.join(subtitle, a.getString(R.string.congregation_localtime1));
                        else if ((int) congrId == 2)
                            subtitle = StringUtils.join(subtitle, a.getString(R.string.congregation_localtime2));
                    } else
                        sheetName = a.getString(R.string.title_public_talk_list);

                    // Hands the cursor, the columns, the renderer, the sheet name, the subtitle
                    // and a sort key computed from student, congregation and mode to the exporter.
                    ExportHelper.exportReport(callback, c, b, null, r, a, sheetName, subtitle, MeetingNavigator.computeSortKeyWeighted(studentId, congrId, assignmentMode), R.drawable.ic_file_document_outline_white, null,
                            MeetingNavigator.getOutlinesTitle(a));

                } catch (Error err) {
                    ErrorReporter.reportError(err, a);
                }
                catch (Exception ex) {
                    ErrorReporter.reportException(ex, a);
                }
                finally {
                	queries.close();
                }
            }
        };
    }

    /**
     * Reloads only when the order actually changes. The orderBy field must be non-null, since
     * equals is called on it.
     */
    public void setOrderBy(String order) {
        if (!orderBy.equals(order)) {
            orderBy = order;
            reloadList();
        }
    }

    /**
     * Copies the current fields into the task and starts it on a new thread. title must be a
     * String at runtime because it is cast.
     */
    public void startReport(final ExportCallback callback, final CharSequence title, final String search) {
        Activity a = getActivity();
        Thread thread = new Thread(createReportTask(callback, a, (String) title, search, filter, congregationId, this.sortMode,
        		assignmentMode, studentId, showAvailability));
        thread.start();
    }

    public void startExport(final ExportCallback callback, final CharSequence title) {
        Activity a = getActivity();
        Thread thread = new Thread(createExportTask(callback, a, (String) title, filter, congregationId, this.sortMode));
        thread.start();
    }

    /**
     * Every state change that affects rows goes through here to restart the loader.
     */
    public void reloadList() {
        restartLoader(false, getLoaderId());
    }

    public void setCongregationId(final long idCongregation) {
        congregationId = idCongregation;
        reloadList();
    }

    /**
     * Reloads only when the bundle's "_id" differs from the current student.
     */
    public void selectStudent(final Bundle bundle) {
        if (studentId != bundle.getLong("_id")) {
            studentId = bundle.getLong("_id");
            reloadList();
        }
    }

	/**
	 * Passes -2L, which the export and report code treat as no congregation filter.
	 */
	public void updateFilter(String search, int mode, String upLimit) {
		updateFilterAndCongregation(search, mode, upLimit, -2L);
	}

	/**
	 * Congregation and sort mode are replaced on every call, and the list always reloads. The
	 * adapter and sortColumn change only when the search text changes. For example, the same
	 * search with a new mode keeps the adapter built for the old mode.
	 */
	public void updateFilterAndCongregation(String search, int mode, String upLimit, long idCongregation) {
		boolean refresh = false;
		congregationId = idCongregation;
		this.sortMode = mode;
		if (!this.filter.equals(search)) {
			this.filter = search;
			refresh = true;
			sortColumn = upLimit;
		}
		if (refresh)
			refreshAdapter();
		reloadList();
	}
	
    public void refreshAdapter() {
    	this.listAdapter = createListAdapter();
        setAdapter(this.listAdapter); 
    }

	/**
	 * Sets state without reloading and clears assignmentMode. congregationId is left unchanged.
	 */
	public void setFilterState(String search, int mode, String upLimit, long idStudent) {
        this.assignmentMode = false;
		this.filter = search;
		this.sortMode = mode;
		sortColumn = upLimit;
		studentId = idStudent;
	}

	/**
	 * assignmentMode must be set after setFilterState, because that call clears it.
	 */
	public void setAssignmentFilter(String search, int mode, String upLimit, long idCongregation, long idStudent) {
		setFilterState(search, mode, upLimit, idStudent);
        this.assignmentMode = true;
        congregationId = idCongregation;
	}

	/**
	 * Marks choiceEnabled as explicitly set, along with the other state. Nothing is reloaded here.
	 */
	public void setFilterWithFlags(String filter, int sortMode, String orderBy, long idCongregation, boolean flag, boolean showAll) {
        this.filter = filter;
        this.sortMode = sortMode;
        sortColumn = orderBy;
        this.congregationId = idCongregation;
        this.choiceEnabled = flag; choiceEnabledSet = true;
        this.showAvailability = showAll;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new PublicTalkCursorLoader(context, args);
	}

	/**
	 * Captures all query criteria once, at construction. idStudent and assignmentMode stay mutable
	 * because loadInBackground may override them.
	 */
	public static final class PublicTalkCursorLoader extends CursorLoader {
		private final Context context;
		private final String filter;
		private final String search;
		private final long idCongregation;
		private long idStudent;
		private final int mode;
		private boolean assignmentMode;
		private boolean publicTalkEnabled;

		public PublicTalkCursorLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			// The "idStudent", "Assignment" and "availability" keys match the ones saveState
			// writes.
			this.filter = args.getString(KEY_FILTER);
			this.search = args.getString(KEY_SEARCH);
			this.idCongregation = args.getLong(KEY_CONGREGATION);
			this.mode = args.getInt(PublicTalkListFragment.sortKeyName);
			this.idStudent = args.getLong("idStudent");
			this.assignmentMode = args.getBoolean("Assignment");
			this.publicTalkEnabled = args.getBoolean("availability");
		}

		@Override
		public Cursor loadInBackground() {
			MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
			Cursor cursor;
			try {
				queries.open();
				long sel = idCongregation;
				long factor = MeetingNavigator.unsetLongId;
				// When the congregation id is not above unsetLongId, the student comes from
				// sel / factor (integer division) and overrides the one from the arguments, and
				// assignment mode is switched off. With both values positive, any sel below factor
				// gives 0, which selects the plain talk list below.
				if (sel <= factor) {
					idStudent = sel / factor;
					assignmentMode = false;
				}
				// With no student, the plain talk list is loaded. Otherwise assignmentMode chooses
				// between assigned talks for the congregation and the student's talks.
				if (idStudent == 0L)
					cursor = queries.getTalks(filter, search, sel, mode, publicTalkEnabled);
				else if (assignmentMode) {
					cursor = queries.getAssignedTalks(filter, idStudent, sel);
				}
				else
					cursor = queries.getStudentTalks(filter, idStudent);
				// A null cursor is returned as is; the finally block still closes the queries.
				if (cursor == null)
					return null;
				// Unassigned selections are wrapped in RowCursor and returned before getCount is
				// called.
				if (PublicTalkListActivity.isUnassignedSelection(mode, idStudent))
					return new RowCursor(cursor);
				// getCount makes the cursor run its query here, on the loader's background thread,
				// before it is returned.
				cursor.getCount();
			} finally {
				queries.close();
			}
			return cursor;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasOptionsMenu = true;
	}

	/**
	 * Reads back the keys saveState writes. filter and congregationId are not restored here.
	 */
	@Override
	public void restoreState(Bundle savedInstanceState) {
		this.sortMode = savedInstanceState.getInt(sortKeyName);
		this.studentId = savedInstanceState
				.getLong("idStudent");
		this.assignmentMode = savedInstanceState.getBoolean("Assignment");
		this.showAvailability = savedInstanceState.getBoolean("availability");
	}


	/**
	 * The adapter is set before initLoader, so the loader's cursor has an adapter to go to.
	 */
	@Override
	public void setupList() {
        this.listAdapter = createListAdapter();
        setAdapter(this.listAdapter);
        initLoader(getLoaderId());
	}

	@Override
	public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt(sortKeyName, this.sortMode);
        savedInstanceState.putLong("idStudent", studentId);
        savedInstanceState.putBoolean("Assignment", assignmentMode);
        savedInstanceState.putBoolean("availability", showAvailability);
    }
	
    /**
     * Only records the id; nothing is reloaded.
     */
    public void selectItem(long idItem) {
        selectedId = idItem;
    }
}
