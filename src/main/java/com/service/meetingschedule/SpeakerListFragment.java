/*
 * Shows a searchable list of speakers or students read through MeetingScheduleQueries, and exports
 * those lists to spreadsheets. The fragment takes its list arguments from setListArgs,
 * setAssignmentArgs and setStudentArgs, and keeps them across recreation with onSaveInstanceState
 * and restoreState. setupList builds a cursor adapter whose bound columns and row binder depend on
 * those arguments, then starts SpeakerCursorLoader. The loader reads its arguments under the same
 * bundle keys and runs one matching query off the main thread. startTask runs one of three
 * Runnables on a new thread, each querying the database and writing a Workbook through
 * ExportHelper. Group ids at or below MeetingNavigator.unsetLongId encode a talk id, and both the
 * loader and the adapter builder decode them the same way so that query and columns agree.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.SpeakerListActivity.ListType;

import app.database.AssignmentCursorAdapter;
import app.database.CursorListAdapter;
import app.database.CursorListAdapter2;
import app.database.ListCache;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import app.resources.TwoPaneActivity;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields state, subgroup, subgroupId, filter, context, selectedId and the flags set here are
 * not declared in this class, so they come from BaseListFragment; the setters only store values,
 * and the adapter and loader read them the next time setupList, rebuildAdapter or reloadList runs.
 */
public class SpeakerListFragment extends BaseListFragment {
  /**
   * Static nested class, so it cannot read the fragment's fields; every input arrives through the
   * Bundle and is copied once in the constructor, before loadInBackground runs on the loader
   * thread.
   */
  public static final class SpeakerCursorLoader extends CursorLoader {

    private final String query;
    private final String statusFilter;
    private final int viewMode;
    private final int sortOrder;
    /**
     * Not final because loadInBackground overwrites talkId and assignmentOnly when the group id
     * encodes a talk.
     */
    private long talkId;
    private boolean assignmentOnly;
    private final SpeakerListActivity.ListType selectOption;
    private final long studentId;
    private final CommonUtils.DateValue studentRecord;
    private final long cutoffTime;
    private final Context context;

    public SpeakerCursorLoader(final Context context, final Bundle args) {
      super(context);

      this.context = context;
      query = args.getString(KEY_STATE);
      statusFilter = args.getString(KEY_FILTER);
      // Despite the name, this holds the group id read from KEY_SUBGROUP_ID; it is both tested
      // against the cutoff and passed to the queries as the group filter.
      cutoffTime = args.getLong(KEY_SUBGROUP_ID);
      viewMode = args.getInt(itemKey);
      sortOrder = args.getInt(sortKey);
      talkId = args.getLong("idTalk");
      assignmentOnly = args.getBoolean("Assignment");
      // The enum travels as an int ordinal; any value outside 0 to 3 falls back to ListType.none.
      selectOption = toSelectOption(args.getInt("SelectOption"));
      studentId = args.getLong("idStudent");
      // Rebuilds the reference date from the same bundle that onSaveInstanceState fills through
      // DateValue.saveTo.
      studentRecord = new CommonUtils.DateValue(args);
    }

    @Override
    public Cursor loadInBackground() {
      MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
      Cursor cursor = null;

      try {
        queries.useFixedRequestCode();

        // A group id at or below the base encodes a talk, so the talk id is recovered by integer
        // division and the assignment-only view is dropped. For example, a group id of exactly
        // three times the base yields talk id 3.
        if (isBeforeCutoff(cutoffTime)) {
          talkId = cutoffTime / MeetingNavigator.unsetLongId;
          assignmentOnly = false;
        }

        // Branch order matters: assignment-only wins over everything, the speaker type is honoured
        // only for a talk-encoding group, and symposium and visiting come before the default week
        // or talk query.
        if (assignmentOnly) {
          cursor = queries.getPublicTalkStudents(query, talkId);
        } else if (selectOption == SpeakerListActivity.ListType.speaker && isBeforeCutoff(cutoffTime))
          cursor = queries.queryPublicTalkSpeakers(query, talkId, false);
        else if (selectOption == SpeakerListActivity.ListType.symposium)
          cursor = queries.findAvailableStudents(query, statusFilter, cutoffTime, viewMode, sortOrder, studentId);
        else if (selectOption == SpeakerListActivity.ListType.visiting)
          cursor = queries.getStudentsWithAssignmentHistory(query, statusFilter, studentRecord, talkId);
        else {
          // A talk id of zero means no talk is selected, so the week query filtered by group, view
          // mode and sort runs; otherwise the speakers of that talk are listed.
          if (talkId == 0) {
            cursor = queries.queryStudentsWeek(query, statusFilter, cutoffTime, viewMode, sortOrder, false, false);
          } else {
            cursor = queries.queryPublicTalkSpeakers(query, talkId, false);
          }
        }

        // A null cursor is passed through as is, which the loader delivers as an empty result.
        if (cursor != null) {
          // Outside the congregation-header mode getCount is called here, so counting happens on
          // the loader's background thread; in header mode the cursor is wrapped in RowCursor
          // instead.
          if (!SpeakerListActivity.isEmptyCongregationItem(sortOrder, talkId)) {
            cursor.getCount();
          } else {
            return new RowCursor(cursor);
          }
        }

      } finally {
        // Runs on every path, including when a query throws, so the helper's database handle is
        // released.
        queries.closeDatabase();
      }

      return cursor;
    }
  }

  /**
   * Bundle keys shared by onSaveInstanceState, restoreState and the loader's constructor; changing
   * one name breaks both restore and loading.
   */
  private static String sortKey = "IdMenuSort", itemKey = "Item";
  /**
   * Starts as none, which selects the plain list layout and default query until setListArgs or a
   * restore sets it.
   */
  private ListType selectOption = ListType.none;
  private int sortOrder, viewMode;
  private boolean assignmentOnly;
  private CommonUtils.DateValue studentRecord;
  private long talkId, studentId;
  private String studentName;
  /**
   * Passed to the adapter builder as findName, which switches to the contact row layout with phone
   * and email.
   */
  private boolean showContactInfo = false;
  /**
   * Stays null until the symposium header is added in setupList; the null test there keeps the
   * header from being added twice.
   */
  private TextView headerView = null;
  /**
   * Created in onCreate and captured by every row binder to load contact pictures; cleared on
   * destroy and before each adapter rebuild.
   */
  private ListCache rowBinder;
  private CursorListAdapter listAdapter;


  /**
   * Values are stored only; nothing reloads until setupList, rebuildAdapter or reloadList is
   * called.
   */
  public void setListArgs(final String state, final int itemSort,
                          String subgroup,
                          long subgroupId, int itemFilter,
                          boolean weekend, boolean isContactInfo, final ListType option) {
    this.state = state;
    sortOrder = itemSort;
    this.subgroup = subgroup;
    this.subgroupId = subgroupId;
    viewMode = itemFilter;
    // The weekend flag is stored as choiceEnabled, and choiceEnabledSet records that the value was
    // given explicitly.
    this.choiceEnabled = weekend; choiceEnabledSet = true;
    showContactInfo = isContactInfo;
    selectOption = option;
  }

  /**
   * Sets up the list of one talk's assignments: with typeFilter true the loader takes its
   * assignment-only branch for asgmtItem, and the select option is reset to none.
   */
  public void setAssignmentArgs(final String state, final int itemSort,
                                String subgroup, boolean typeFilter, long asgmtItem) {
    this.state = state;
    sortOrder = itemSort;
    this.subgroup = subgroup;
    // A fixed group id of -2, which isSpecialStatus treats as special, so congregation names
    // appear in the default row binder.
    subgroupId = -2L;

    assignmentOnly = typeFilter;
    talkId = asgmtItem;

    selectOption = ListType.none;
  }

  /**
   * The name and date are shown in the header that setupList adds for the symposium list, and all
   * three values are kept by onSaveInstanceState.
   */
  public void setStudentArgs(long studentId, String studentName, CommonUtils.DateValue prevNextAssignment) {
    this.studentId = studentId;
    this.studentName = studentName;
    this.studentRecord = prevNextAssignment;
  }

  /**
   * The record must not be null; an empty one is replaced by today so later date comparisons
   * always have a date.
   */
  public void setStudentRecord(final CommonUtils.DateValue record) {
    studentRecord = record;
    if (studentRecord.isEmpty()) {
      studentRecord = CommonUtils.today();
    }
  }

  /**
   * Reloads only when the filter actually changes. this.filter must be non-null.
   */
  public void setFilter(final String listFilter) {
    if (!this.filter.equals(listFilter)) {
      this.filter = listFilter;
      reloadList();
    }
  }

  /**
   * Copies the current fields into the task's parameters before the thread starts, so later
   * changes to the fragment do not affect a running export. tabData and fileName are cast to
   * String and must be Strings.
   */
  public void startTask(final ExportHelper.ExportCallback callback, final int view,
                        final CharSequence tabData, final CharSequence fileName,
                        final String filterString) {
    Thread thread;
    Activity activity = getActivity();

    switch (view) {
      case R.id.menu_export_import:
      case R.id.menu_share_import:
        thread = new Thread(createImportTask(callback, view, activity, (String) tabData, (String) fileName,
            filterString, state, subgroupId, viewMode, sortOrder));
        break;
      case R.id.menu_export_talks:
      case R.id.menu_share_talks:
        thread = new Thread(createTalksExportTask(callback, view, activity, (String) tabData, (String) fileName,
            filterString, state, subgroupId, viewMode, sortOrder));
        break;
      // Every other menu id, such as the complete, contacts and speakers exports, goes to the
      // general list export, which reads the id itself.
      default:
        thread = new Thread(createSpeakerListTask(callback, view, activity, (String) tabData, (String) fileName,
            filterString, state, subgroupId, viewMode, sortOrder, assignmentOnly, talkId));
    }
    thread.start();
  }

  /**
   * Runs on a worker thread: prepares the output document, builds the import workbook, and hands
   * it on only when importSpeakers reported success; failures are reported instead of being thrown
   * out of the thread.
   */
  private Runnable createImportTask(final ExportHelper.ExportCallback callback, final int view, final Activity activity,
                                    final String tabData, final String sheetName, final String filterString,
                                    final String state, final long groupId, final int viewMode, final int sortOrder) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          ExportHelper.DocumentSource source = ExportHelper.getDocumentSource(activity);
          // When preparation fails the task ends silently, before the writing message is shown.
          if (!source.prepare(activity, ExportHelper.getRequest(callback)))
            return;
          ErrorReporter.showMessage(activity, activity.getString(R.string.writing_file));

          Workbook workbook = new Workbook();
          if (importSpeakers(workbook, activity, filterString, state,
              new AppHelper.GroupFilter(groupId), viewMode, sortOrder)) {
            // The group id is passed both directly and through computeSortKeySix to the import
            // hand-off.
            ImportPreference.sendReadyToImport(callback, activity, workbook, source,
                MeetingNavigator.computeSortKeySix(groupId), activity.getString(R.string.speakers_table),
                sheetName, groupId);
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
   * Static so it can fill a workbook without a fragment. With an empty filter it lists the group's
   * assignments, otherwise the students named in the id list; it returns false after reporting any
   * failure, and always closes the cursor and the database.
   */
  public static boolean importSpeakers(Workbook workbook, Activity activity, final String filterString, final String state, final AppHelper.GroupFilter groupFilter, final int viewMode, final int sortOrder) {
    MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
    Cursor cursor = null;

    try {
      queries.useFixedRequestCode();

      if (StringUtils.isEmpty(filterString)) {
        cursor = queries.queryAssignments(state, "", groupFilter, viewMode, sortOrder, false, true, true);
      } else {
        cursor = queries.queryStudentsByIds(state, filterString, sortOrder, false, true, true);
      }

      // Returning true tells writeImportSheet the cell was handled, even if left blank; returning
      // false leaves the cell to the default writing.
      CellRenderer renderer = new CellRenderer() {
        @Override
        public boolean writeCell(Workbook.Worksheet worksheet, Cursor mCursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row mRow) {
          // Status is reduced to a single flag: 3 becomes 1 and every other value leaves the cell
          // blank. For example, status 2 writes nothing.
          if (columnIndex == mCursor.getColumnIndex("Status")) {
            if (mCursor.getInt(columnIndex) == 3) {
              mRow.setNumber(rowIndex, 1);
            }
            return true;
          } else if (columnIndex == mCursor.getColumnIndex("Rating")
              || columnIndex == mCursor.getColumnIndex("Pioneer")
              || columnIndex == mCursor.getColumnIndex("Approved")
              || columnIndex == mCursor.getColumnIndex("Visiting")
              || columnIndex == mCursor.getColumnIndex("Symposium")
              || columnIndex == mCursor.getColumnIndex("Disabled")) {
            // Zero flags are left blank; non-zero values fall through to the default writing.
            if (mCursor.getInt(columnIndex) == 0) {
              return true;
            }
          } else if (columnIndex == mCursor.getColumnIndex("Congregation")) {
            // The congregation name is left blank for speakers without a congregation id;
            // getColumnIndexOrThrow throws if the cursor lacks that column.
            if (mCursor.isNull(mCursor.getColumnIndexOrThrow("idCongregation"))) {
              return true;
            }
          }
          return false;
        }

        @Override
        public void writeHeader(Workbook.Worksheet worksheet, Cursor mCursor, int columnIndex, Workbook.Worksheet.Cell mCell, Workbook.Worksheet.Row mRow) {

        }

        @Override
        public void afterCell(Workbook.Worksheet worksheet, Cursor mCursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row mRow) {

        }
      };

      // The column names given here must match the names that writeCell tests, or those cells get
      // no special handling.
      Border2 layout = new Border2(activity, cursor);
      layout.showHeader = true;
      layout.addColumn("FirstName", R.string.label_firstname, 2.5f);
      layout.addColumn("LastName", 2131755276, 2.5f);
      layout.addColumn("ListTalks", R.string.tab_talks, 4f);
      layout.addColumn("Rating", R.string.speaker_rating, 1.5f);
      layout.addColumn("Congregation", R.string.congregation, 2.9f);
      layout.addColumn("Pioneer", 2131755475, 1.2f);
      layout.addColumn("Status", 2131755549, 1.2f);
      layout.addColumn("Approved", R.string.approbated, 1.2f);
      layout.addColumn("Visiting", R.string.visiting, 1.2f);
      layout.addColumn("Symposium", R.string.symposium, 1.2f);
      layout.addColumn("Disabled", 2131755198, 1.2f);
      layout.addColumn("PhoneMobile", R.string.phone, 2f);
      layout.addColumn("Email", R.string.email, 3.8f);
      layout.addColumn("Notes", R.string.notes, 5.0f);

      Workbook.Worksheet worksheet = workbook.addNamedSheet("IMPORT_SPEAKERS_MS");
      worksheet.index--;

      ExportHelper.writeImportSheet(activity, worksheet, cursor, layout, renderer);
    } catch (Error e) {
      ErrorReporter.reportError(e, activity);
      return false;
    } catch (Exception e) {
      ErrorReporter.reportException(e, activity);
      return false;
    } finally {
      if (cursor != null)
        cursor.close();
      queries.closeDatabase();
    }

    return true;
  }

  /**
   * Decides which columns to include from the assignment flag, the menu id and the view mode,
   * picks a cursor the same way the loader does, and exports it. For the contacts export with
   * assignmentOnly false and talkId 0, the sheet gets the _id header column, FullName, ListTalks,
   * PhoneMobile and Email only.
   */
  private Runnable createSpeakerListTask(final ExportHelper.ExportCallback callback, final int view, final Activity activity,
                                         final String tabData, final String sheetName, final String filterString,
                                         final String state, final long subgroupId, final int viewMode,
                                         final int sortOrder, final boolean assignmentOnly, final long talkId) {
    return new Runnable() {
      @Override
      public void run() {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);

        try {
          boolean includeStatus = !assignmentOnly, includePioneer = !assignmentOnly,
              includeCongregation, includeContact = !assignmentOnly, includeNotes;

          // The congregation column only appears outside the congregation-header mode; in that
          // mode congregation names come as header rows instead.
          includeCongregation = !SpeakerListActivity.isEmptyCongregationItem(sortOrder, talkId);

          switch (view) {
            case R.id.menu_export_complete:
            case R.id.menu_share_complete:
              includeNotes = true;
              break;
            case R.id.menu_export_contacts:
            case R.id.menu_share_contacts:
              includePioneer = false;
              includeStatus = false;
              includeCongregation = false;
              includeNotes = false;
              break;
            case R.id.menu_export_speakers:
            case R.id.menu_share_speakers:
              includeContact = false;
              includeNotes = false;
              break;
            default:
              includeNotes = false;
              break;
          }

          // View modes 8 and 9 drop the status column and mode 10 drops the pioneer column, on top
          // of the menu choice.
          switch (viewMode) {
            case 8:
            case 9:
              includeStatus = false;
              break;
            case 10:
              includePioneer = false;
              break;
          }

          queries.useFixedRequestCode();

          Cursor cursor;

          // An empty filter exports the current week or talk list; a filter string selects the
          // listed ids instead.
          if (StringUtils.isEmpty(filterString)) {
            if (talkId == 0) {
              cursor = queries.queryStudentsWeek(state, "", subgroupId, viewMode, sortOrder, false, true);
            } else {
              if (assignmentOnly) {
                cursor = queries.getPublicTalkStudents(state, talkId);
              } else {
                cursor = queries.queryPublicTalkSpeakers(state, talkId, true);
              }
            }
          } else {
            cursor = queries.queryStudentsByIds(state, filterString, sortOrder, false, true, false);
          }

          CellRenderer renderer = new CellRenderer() {
            // Both formats stay null until writeHeader reaches the _id and ListTalks columns, and
            // writeCell applies them afterwards.
            Workbook.CellFormat headerFormat, listFormat;

            @SuppressLint("Range")
            @Override
            public boolean writeCell(Workbook.Worksheet worksheet, Cursor mCursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row mRow) {
              // Rows with _id 0 are congregation header rows: their name is written into the _id
              // column in the bold header format, while ordinary rows leave that cell empty.
              if (columnIndex == mCursor.getColumnIndex("_id")) {
                if (mCursor.getLong(columnIndex) == 0) {
                  String value = mCursor.getString(mCursor.getColumnIndex("Congregation"));
                  mRow.setText(rowIndex, value).setFormat(headerFormat);
                }
                return true;
              } else if (columnIndex == mCursor.getColumnIndex("Status")) {
                if (!mCursor.isNull(columnIndex)) {
                  int statusId = mCursor.getInt(columnIndex);
                  // The status number indexes the status string array; a null or out-of-range
                  // value leaves the cell blank.
                  String[] status = activity.getResources().getStringArray(R.array.status);
                  if (statusId >= 0 && statusId < status.length) {
                    mRow.setText(rowIndex, status[statusId]);
                  }
                }
                return true;
              } else if (columnIndex == mCursor.getColumnIndex("Pioneer")) {
                // Only a pioneer value of 1 writes a label; other values leave the cell empty.
                if (mCursor.getInt(columnIndex) == 1) {
                  mRow.setText(rowIndex, activity.getString(2131755360));
                }
                return true;
              } else if (columnIndex == mCursor.getColumnIndex("ListTalks")) {
                mRow.setText(rowIndex, mCursor.getString(columnIndex)).setFormat(listFormat);
                return true;
              }

              return false;
            }

            @Override
            public void writeHeader(Workbook.Worksheet worksheet, Cursor mCursor, int columnIndex, Workbook.Worksheet.Cell mCell, Workbook.Worksheet.Row mRow) {
              if (columnIndex == mCursor.getColumnIndex("_id")) {
                headerFormat = worksheet.createFormat();
                headerFormat.font = worksheet.workbook.createFont();
                mCell.setSharedString(activity.getString(2131755280));
                // Merges the _id header cell with the next column to its right.
                worksheet.mergeCells(mCell.column, mRow.rowIndex, mCell.column + 1, mRow.rowIndex);
              } else if (columnIndex == mCursor.getColumnIndex("ListTalks")) {
                listFormat = worksheet.createFormat();
                listFormat.alignment = new Workbook.Alignment();
                // Wrap text lets a long list of talks fill several lines within the column.
                listFormat.alignment.wrapText = 1;
              }
            }

            @Override
            public void afterCell(Workbook.Worksheet worksheet, Cursor mCursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row mRow) {

            }
          };

          Border2 layout = new Border2(activity, cursor);
          // The narrow _id column exists only when congregations are shown as header rows rather
          // than as a column.
          if (!includeCongregation) {
            layout.addTitledColumn("_id", "", 0.4f);
          }
          if (assignmentOnly) {
            layout.addColumn("Year", R.string.assignment_date, 1.5f);
          }
          layout.addColumn("FullName", 2131755280, 3.0f);
          // The talk list column is skipped when one talk is selected.
          if (talkId == 0) {
            layout.addColumn("ListTalks", R.string.tab_talks, 4.0f);
          }
          if (includeContact) {
            layout.addColumn("PhoneMobile", R.string.phone, 2.0f);
            layout.addColumn("Email", R.string.email, 3.8f);
          }
          if (includeStatus) {
            layout.addColumn("Status", R.string.news_talk, 2.0f);
          }
          if (includePioneer) {
            layout.addColumn("Pioneer", 2131755475, 1.2f);
          }
          if (includeCongregation) {
            layout.addColumn("Congregation", R.string.congregation, 2.9f);
          }
          if (includeNotes) {
            layout.addColumn("Notes", R.string.notes, 5.0f);
          }

          // Hands the cursor, layout and renderer to ExportHelper, which writes or shares the
          // sheet under the given tab and file names.
          ExportHelper.exportCursor(callback, cursor, layout, null, renderer, activity, tabData,
              sheetName, MeetingNavigator.defaultCongregationId, R.drawable.ic_account_tie_white, null);
        } catch (Error e) {
          ErrorReporter.reportError(e, activity);
        } catch (Exception e) {
          ErrorReporter.reportException(e, activity);
        } finally {
          queries.closeDatabase();
        }
      }
    };
  }

  /**
   * Lays the sheet out row by row instead of through a column layout. Each speaker gets a name and
   * phone row, a status and email row, and, if talks exist, a small label row followed by one row
   * per talk number and title. Rows with _id 0 become merged congregation headers.
   */
  private Runnable createTalksExportTask(final ExportHelper.ExportCallback callback, final int view, final Activity activity,
                                         final String tabData, final String sheetName, final String filterString,
                                         final String state, final long subgroupId, final int viewMode,
                                         final int sortOrder) {
    return new Runnable() {
      @Override
      public void run() {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
        Cursor cursor = null;

        try {
          ExportHelper.DocumentSource source = ExportHelper.getDocumentSource(activity);
          if (!source.prepareExport(activity, callback))
            return;
          ErrorReporter.showMessage(activity, activity.getString(R.string.writing_file));

          // The congregation column is added only when sort order 5 is not used and the group id
          // is -5 or -2.
          boolean groupedSort = sortOrder == 5;
          boolean includeCongregation = !groupedSort && (subgroupId == -5L || subgroupId == -2L);

          Workbook workbook = new Workbook();
          Workbook.Worksheet worksheet = workbook.addSheet();
          worksheet.setTabName(tabData);
          worksheet.setTitle(sheetName);

          String[] titles;
          float[] widths;

          // The titles and widths arrays always have matching lengths, three or four, since the
          // loop below indexes both with the same counter.
          if (!includeCongregation) {
            titles = new String[]{
                SpeakerListFragment.this.context.getString(R.string.news_talk),
                "",
                SpeakerListFragment.this.context.getString(2131755175)
            };
            widths = new float[]{18.4f, 8.8f, 48.0f};
          } else {
            titles = new String[]{
                SpeakerListFragment.this.context.getString(R.string.news_talk),
                "",
                SpeakerListFragment.this.context.getString(2131755175),
                SpeakerListFragment.this.context.getString(R.string.congregation)
            };
            widths = new float[]{18.4f, 8.8f, 24f, 24f};
          }

          Workbook.CellFormat titleFormat = worksheet.getTitleFormat();
          // Column titles go on row 5, and every later row is reached by stepping one past the
          // previous row.
          Workbook.Worksheet.Row row = worksheet.getRow(5);

          for (int i = 0; i < titles.length; i++) {
            worksheet.addColumnWidth(widths[i]);
            row.setText(i, titles[i]).setFormat(titleFormat);
          }
          // Header
          worksheet.mergeCells(0, row.rowIndex, 1, row.rowIndex);

          Workbook.CellFormat headerFormat = worksheet.createFormat();
          headerFormat.font = worksheet.workbook.createBaseFont();
          headerFormat.font.bold = true;

          Workbook.CellFormat listFormat = worksheet.createFormat();
          listFormat.fill = worksheet.getFont("E9E9E9");
          listFormat.border = workbook.addBorder();
          listFormat.border.left.style = Workbook.BorderSide.BorderStyle.none;
          listFormat.border.right.style = Workbook.BorderSide.BorderStyle.none;
          listFormat.border.top.style = Workbook.BorderSide.BorderStyle.none;
          listFormat.border.bottom.style = Workbook.BorderSide.BorderStyle.none;

          // baseFormat and nameFormat share the fill and border objects of listFormat, so the name
          // block is shaded the same way as the list cells.
          Workbook.CellFormat baseFormat = worksheet.createFormat();
          baseFormat.font = headerFormat.font;
          baseFormat.fill = listFormat.fill;
          baseFormat.border = listFormat.border;

          Workbook.CellFormat nameFormat = worksheet.createFormat();
          nameFormat.font = workbook.createFont();
          nameFormat.fill = listFormat.fill;
          nameFormat.border = listFormat.border;

          Workbook.CellFormat headerNewFormat = worksheet.createFormat();
          headerNewFormat.font = workbook.createFont();
          headerNewFormat.fill = worksheet.getFont("CCCCFF");
          headerNewFormat.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Center);

          queries.useFixedRequestCode();
          // Any non-null filter string selects speakers by id list; only null falls back to the
          // week query.
          if (filterString != null) {
            cursor = queries.queryStudentsByIds(state, filterString, sortOrder, true, true, false);
          } else {
            cursor = queries.queryStudentsWeek(state, "", subgroupId, viewMode, sortOrder, true, true);
          }

          // An empty result writes nothing, saves no file and opens nothing.
          if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex("_id");
            int nameColumn = cursor.getColumnIndex("FullName");
            int statusColumn = cursor.getColumnIndex("Status");
            int pioneerColumn = cursor.getColumnIndex("Pioneer");
            int emailColumn = cursor.getColumnIndex("Email");
            int phoneColumn = cursor.getColumnIndex("PhoneMobile");
            int numberColumn = cursor.getColumnIndex("Number");
            int titleColumn = cursor.getColumnIndex("Title");
            int congregationColumn = cursor.getColumnIndex("Congregation");

            // Starting at 0 means the first speaker row always opens a new block, because real
            // speaker ids differ from 0. The cursor repeats a speaker once per talk, so comparing
            // with lastId keeps the name block to one per speaker.
            long lastId = 0;

            do {
              // A congregation header row spans columns 0 to 2.
              if (cursor.getLong(idColumn) == 0) {
                row = worksheet.getRow(row.rowIndex + 1);
                row.setText(0, cursor.getString(congregationColumn)).setFormat(headerNewFormat);
                worksheet.mergeCells(0, row.rowIndex, 2, row.rowIndex);
              } else if (lastId != cursor.getLong(idColumn)) {
                lastId = cursor.getLong(idColumn);

                Workbook.Worksheet.Row mRow = worksheet.getRow(row.rowIndex + 1);
                mRow.setText(0, cursor.getString(nameColumn)).setFormat(nameFormat);
                // Three leading spaces indent the status text, and a length above 3 therefore
                // means the pioneer label was already added. With pioneer and status 3 the text
                // becomes the pioneer label, a comma and one status string; with status 3 alone a
                // different status string and a trailing space are used.
                StringBuilder statusBuild = new StringBuilder("   ");

                if (cursor.getInt(pioneerColumn) == 1)
                  statusBuild.append(SpeakerListFragment.this.context.getString(2131755475));
                if (cursor.getInt(statusColumn) == 3) {
                  String appendStr;
                  if (statusBuild.length() > 3) {
                    statusBuild.append(", ");
                    appendStr = SpeakerListFragment.this.context.getString(2131755549);
                  } else {
                    statusBuild.append(SpeakerListFragment.this.context.getString(2131755548));
                    appendStr = " ";
                  }
                  statusBuild.append(appendStr);
                }

                mRow.addEmpty(1).setFormat(listFormat);
                mRow.setText(2, cursor.getString(phoneColumn)).setFormat(listFormat);
                if (includeCongregation) {
                  mRow.setText(3, cursor.getString(congregationColumn)).setFormat(listFormat);
                }

                mRow = worksheet.getRow(mRow.rowIndex + 1);
                mRow.setText(0, statusBuild.toString()).setFormat(baseFormat);
                mRow.addEmpty(1).setFormat(listFormat);
                mRow.setText(2, cursor.getString(emailColumn)).setFormat(listFormat);
                if (includeCongregation) {
                  mRow.addEmpty(3).setFormat(listFormat);
                }

                // The label row is added only when this first cursor row carries a talk number,
                // and it is then followed by a fresh row for the talks.
                row = worksheet.getRow(mRow.rowIndex + 1);
                if (!cursor.isNull(numberColumn)) {
                  row.setHeight(5f);
                  String docNum = SpeakerListFragment.this.context.getString(R.string.doc_num);
                  row.setText(1, docNum).setFormat(headerFormat);
                  row = worksheet.getRow(row.rowIndex + 1);
                }
              }

              // Every cursor row with a talk number writes that number and title, so a speaker's
              // talks fill consecutive rows under the block.
              if (!cursor.isNull(numberColumn)) {
                row.setNumber(0, cursor.getInt(numberColumn));
                row.setText(1, cursor.getString(titleColumn));
              }
              row = worksheet.getRow(row.rowIndex + 1);
            } while (cursor.moveToNext());

            worksheet.getRow(row.rowIndex + 4);

            // The workbook is opened only when saving returned a document Uri.
            Uri docUri = source.saveWorkbook(activity, workbook, tabData, sheetName);
            if (docUri != null) {
              ExportHelper.openExported(callback, docUri, activity, tabData, sheetName, MeetingNavigator.defaultCongregationId, R.drawable.ic_account_tie_white);
            }
          }
        } catch (Error e) {
          ErrorReporter.reportError(e, activity);
        } catch (Exception e) {
          ErrorReporter.reportException(e, activity);
        } finally {
          if (cursor != null) {
            cursor.close();
          }

          queries.closeDatabase();
        }
      }
    };
  }

  /**
   * Builds an adapter without a fragment, using fixed values: group -2, view mode 0, sort 2, no
   * talk and no assignment filter, so the non-contact branch of buildListAdapter is taken.
   */
  public static CursorListAdapter buildNameAdapter(final Context context, final ListCache rowBinder,
                                                   final CommonUtils.DateValue record, final ListType selectOption) {
    return buildListAdapter(context, null, rowBinder, false, -2, 0, "FullName", 2, false, 0, record, selectOption);
  }

  /**
   * Passes showContactInfo as findName, so contact mode replaces all speaker columns with phone
   * and email.
   */
  private CursorListAdapter createAdapter() {
    return buildListAdapter(context, this, rowBinder, showContactInfo, subgroupId, viewMode, subgroup, sortOrder, assignmentOnly, talkId, studentRecord, selectOption);
  }


  /**
   * dbColumns and ctrlIds are parallel lists: the column at each position is bound to the view id
   * at the same position, so entries are always added in pairs. The chosen view binder then
   * overrides how individual columns are shown.
   */
  private static CursorListAdapter buildListAdapter(final Context context, final BaseListFragment fragment,
                                                    final ListCache rowBinder, boolean findName, long subgroupId,
                                                    int viewMode, String subgroup, int sortOrder,
                                                    boolean assignmentOnly, long talkId,
                                                    final CommonUtils.DateValue record, final ListType selectOption) {
    CursorListAdapter listAdapter;
    List<String> dbColumns = new ArrayList<>();
    List<Integer> ctrlIds = new ArrayList<>();

    dbColumns.add("IdContact");
    ctrlIds.add(R.id.quickContactBg);
    dbColumns.add("FullName");
    ctrlIds.add(R.id.txtFullName);

    // Checked once when the adapter is built; the binders keep this value, so a later permission
    // grant only takes effect after a new adapter is built.
    final boolean hasContactsPermission = AppHelper.hasPermission(context, android.Manifest.permission.READ_CONTACTS);
    final SimpleCursorAdapter.ViewBinder rowViewBinder;

    if (findName) {
      dbColumns.add("PhoneMobile");
      ctrlIds.add(R.id.txtPhoneMobile);
      dbColumns.add("Email");
      ctrlIds.add(R.id.txtEmail);

      listAdapter = new CursorListAdapter2(context, R.layout.student_row_remind, null, dbColumns, ctrlIds, 0, subgroup);
      rowViewBinder = new SimpleCursorAdapter.ViewBinder() {

        @SuppressLint("Range")
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
          if (columnIndex == cursor.getColumnIndex("IdContact")) {
            if (hasContactsPermission) {
              rowBinder.bindContact(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
            }
            return true;
          }
          return false;
        }
      };
    } else {
      // Decodes a talk-encoding group id the same way the loader does, so the bound columns match
      // the cursor that loader returns.
      if (isBeforeCutoff(subgroupId)) {
        talkId = subgroupId / MeetingNavigator.unsetLongId;
        assignmentOnly = false;
      }

      dbColumns.add("Rating");
      ctrlIds.add(R.id.txtRating);

      // The talk list column is only bound for non-symposium lists that are neither assignment
      // lists nor lists of one talk's speakers.
      if (selectOption != SpeakerListActivity.ListType.symposium) {
        if (!assignmentOnly && !isBeforeCutoff(subgroupId)) {
          dbColumns.add("ListTalks");
          ctrlIds.add(R.id.txtListTalks);
        }
      }

      if (assignmentOnly) {
        dbColumns.add("Confirmed");
        ctrlIds.add(R.id.txtConfirmed);

        dbColumns.add("Year");
        ctrlIds.add(R.id.txtDate);
      } else {
        if (selectOption != ListType.visiting) {
          dbColumns.add("Invitations");
          ctrlIds.add(R.id.txtInvitations);

          dbColumns.add("Number");
          ctrlIds.add(R.id.txtLastDate);
        }
      }

      // In congregation-header mode the congregation name goes to the header view and the status
      // column to the congregation text view.
      if (SpeakerListActivity.isEmptyCongregationItem(sortOrder, talkId)) {
        dbColumns.add("Congregation");
        ctrlIds.add(R.id.txtHeader);

        dbColumns.add("Status");
        ctrlIds.add(R.id.txtCongregation);
      } else {
        if (selectOption == SpeakerListActivity.ListType.symposium) {
          dbColumns.add("Status");
          ctrlIds.add(R.id.txtCongregation);
        } else {
          if (selectOption == SpeakerListActivity.ListType.visiting) {
            dbColumns.add("Status");
            ctrlIds.add(R.id.txtStatus);

            // The Prev and Next suffixes also name the date blocks that bindPrevNextCell reads
            // through DateValue, so column and block names must stay in step.
            dbColumns.add("Congregation".concat("Prev"));
            ctrlIds.add(R.id.txtAssignmentPrev);
            dbColumns.add("Congregation".concat("Next"));
            ctrlIds.add(R.id.txtAssignmentNext);

            dbColumns.add("Year".concat("Recent"));
            ctrlIds.add(R.id.txtAssignmentRecent);

          } else {
            dbColumns.add("Congregation");
            ctrlIds.add(R.id.txtCongregation);
          }
        }
      }

      // Assignment lists use their own row layout; the plain list lets TwoPaneActivity choose
      // among the small, normal and check layouts.
      int resourceId;
      if (assignmentOnly) {
        resourceId = R.layout.speaker_row_assignment;
      } else if (selectOption == ListType.none) {
        resourceId = TwoPaneActivity.chooseLayoutForSelection(context, fragment,
            R.layout.speaker_row_list_select_small,
            R.layout.speaker_row_list_select_normal,
            R.layout.speaker_row_list_check);
      } else if (selectOption == ListType.visiting) {
        resourceId = R.layout.speaker_row_list_visit;
      } else {
        resourceId = R.layout.speaker_row_list_select_normal;
      }

      // The header-mode adapter takes a second layout used for the congregation header rows.
      if (SpeakerListActivity.isEmptyCongregationItem(sortOrder, talkId)) {
        listAdapter = new AssignmentCursorAdapter(context, resourceId, R.layout.com_row_header, null, dbColumns, ctrlIds);

        rowViewBinder = new SimpleCursorAdapter.ViewBinder() {

          @SuppressLint("Range")
          @Override
          public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (columnIndex == cursor.getColumnIndex("IdContact")) {
              if (hasContactsPermission) {
                rowBinder.bindContact(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
              }
              return true;
            }

            // Any column other than IdContact goes to the shared binder for rating, counts, status
            // and invitations.
            return bindRowColumn(context, view, cursor, columnIndex, subgroupId);
          }
        };
      } else {
        if (selectOption == ListType.visiting) {
          listAdapter = new CursorListAdapter2(context, resourceId, null, dbColumns, ctrlIds, 0, subgroup);

          rowViewBinder = new SimpleCursorAdapter.ViewBinder() {

            @SuppressLint("Range")
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
              if (columnIndex == cursor.getColumnIndex("IdContact")) {
                if (hasContactsPermission) {
                  rowBinder.bindContact(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                }
                return true;
              }
              if (columnIndex == cursor.getColumnIndex("Congregation".concat("Prev"))) {
                return bindPrevNextCell(context, view, cursor, columnIndex, record, "Prev");
              }
              if (columnIndex == cursor.getColumnIndex("Congregation".concat("Next"))) {
                return bindPrevNextCell(context, view, cursor, columnIndex, record, "Next");
              }
              if (columnIndex == cursor.getColumnIndex("Year".concat("Recent"))) {
                CommonUtils.DateValue recent = new CommonUtils.DateValue(cursor, "Recent");
                if (recent.isEmpty()) {
                  view.setVisibility(View.GONE);
                } else {
                  view.setVisibility(View.VISIBLE);
                  StringBuilder desc = new StringBuilder(recent.format(context));
                  String lastAssignmentStr = context.getString(R.string.last_assignment);
                  desc.append(" (");
                  desc.append(lastAssignmentStr);
                  desc.append(")");
                  ((TextView) view).setText(desc.toString());
                }
                return true;
              }
              if (columnIndex == cursor.getColumnIndex("Confirmed")) {
                // The confirmation marker is shown for any value other than 1 and hidden for 1.
                view.setVisibility(cursor.getInt(columnIndex) != 1 ? View.VISIBLE : View.GONE);
                return true;
              }
              if (columnIndex == cursor.getColumnIndex("Rating")) {
                return bindRatingCell(context, view, cursor, columnIndex);
              }
              if (columnIndex == cursor.getColumnIndex("Status")) {
                return bindStatusCell(context, view, cursor, columnIndex);
              }
              // Empty text hides the view; returning false lets SimpleCursorAdapter set the text
              // itself.
              view.setVisibility(!StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.VISIBLE : View.GONE);
              return false;
            }
          };
        } else {
          listAdapter = new CursorListAdapter2(context, resourceId, null, dbColumns, ctrlIds, 0, subgroup);

          rowViewBinder = new SimpleCursorAdapter.ViewBinder() {

            @SuppressLint("Range")
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
              if (columnIndex == cursor.getColumnIndex("IdContact")) {
                if (hasContactsPermission) {
                  rowBinder.bindContact(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                }
                return true;
              }

              // Dates after today get the accent colour, and other dates get the secondary text
              // colour.
              if (columnIndex == cursor.getColumnIndex("Year")) {
                CommonUtils.DateValue assignmentDate = new CommonUtils.DateValue(cursor);
                TextView recentText = (TextView) view;
                recentText.setText(assignmentDate.format(context));
                recentText.setTextColor(AppHelper.getColorCompat(context, assignmentDate.isAfter(CommonUtils.today()) ? R.color.loc_colorAccentPublicTalks : R.color.com_secundary_text_dark));
                return true;
              }
              if (columnIndex == cursor.getColumnIndex("Confirmed")) {
                view.setVisibility(cursor.getInt(columnIndex) != 1 ? View.VISIBLE : View.GONE);
                return true;
              }

              // Builds a bullet-joined line: the congregation name only for special group ids,
              // then the pioneer and status parts. substring(3) drops the first three-character
              // separator, so for a special group and a pioneer the text reads as the congregation
              // name, a bullet, then the pioneer label.
              if (columnIndex == cursor.getColumnIndex("Congregation")) {
                StringBuilder status = new StringBuilder();
                if (isSpecialStatus(subgroupId)) {
                  status.append(" • ");
                  status.append(cursor.getString(columnIndex));
                }

                appendStatus(context, cursor, status);
                if (status.length() == 0) {
                  view.setVisibility(View.GONE);
                } else {
                  ((TextView) view).setVisibility(View.VISIBLE);
                  ((TextView) view).setText(status.toString().substring(3));
                }
                return true;
              }

              return bindRowColumn(context, view, cursor, columnIndex, subgroupId);
            }
          };
        }
      }
    }

    // One binder per adapter; it is chosen above from the same flags that chose the columns.
    listAdapter.setViewBinder(rowViewBinder);

    return listAdapter;
  }

  /**
   * Shows the date of the previous or next assignment, an arrow and the congregation. The text
   * turns red when that date lies within 30 days, before or after, of the reference record. An
   * empty date hides the view. Always returns true so the adapter does not overwrite the text.
   */
  private static boolean bindPrevNextCell(Context context, View view, Cursor cursor, int columnIndex, CommonUtils.DateValue studentRecord, String blockName) {
    CommonUtils.DateValue asgmtDate = new CommonUtils.DateValue(cursor, blockName);
    if (asgmtDate.isEmpty()) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);
      StringBuilder name = new StringBuilder(asgmtDate.format(context));
      name.append(" ➔ ");
      name.append(cursor.getString(columnIndex));
      ((TextView) view).setText(name.toString());
      ((TextView) view).setTextColor(AppHelper.getColorCompat(context, Math.abs(asgmtDate.daysBetween(studentRecord)) <= 30 ? R.color.com_accent_red : R.color.com_secundary_text_dark));
    }

    return true;
  }

  /**
   * Reads the date block named Last and returns it formatted, or an empty builder with the view
   * hidden when there is no date. The colour marks dates after today.
   */
  private static StringBuilder bindCongregationView(Context context, View view, Cursor cursor, int columnIndex, long subgroupId) {
    StringBuilder status = new StringBuilder();
    CommonUtils.DateValue assignmentDate = new CommonUtils.DateValue(cursor, "Last");
    if (assignmentDate.isEmpty()) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);
      status.append(assignmentDate.format(context));
      ((TextView) view).setTextColor(AppHelper.getColorCompat(context, assignmentDate.isAfter(CommonUtils.today()) ? R.color.loc_colorAccentPublicTalks : R.color.loc_colorPrimarySpeaker));
    }
    return status;
  }

  /**
   * Returns true when the view was fully bound here. Number and the yearLast column share the
   * last-date text; Number also appends its count, so a count of 4 adds a bullet and 4 after the
   * date, while 0 adds nothing.
   */
  private static boolean bindRowColumn(Context context, View view, Cursor cursor, int columnIndex, long subgroupId) {
    StringBuilder status;
    if (columnIndex == cursor.getColumnIndex("Rating")) {
      return bindRatingCell(context, view, cursor, columnIndex);
    } else if (columnIndex == cursor.getColumnIndex("Number")) {
      status = bindCongregationView(context, view, cursor, columnIndex, subgroupId);
      int numTalks = cursor.getInt(columnIndex);

      if (numTalks != 0) {
        status.append(" • ");
        status.append(numTalks);
      }
    } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleQueries.yearLast)) {
      status = bindCongregationView(context, view, cursor, columnIndex, subgroupId);
    } else if (columnIndex == cursor.getColumnIndex("Status")) {
      return bindStatusCell(context, view, cursor, columnIndex);
    } else if (columnIndex == cursor.getColumnIndex("Invitations")) {
      int invitations = cursor.getInt(columnIndex);
      String desc = "";

      TextView label = (TextView) view;

      // Zero invitations hides the label and clears its text; any other count picks the matching
      // plural form.
      if (invitations == 0) {
        label.setVisibility(View.GONE);
      } else {
        label.setVisibility(View.VISIBLE);
        desc = context.getResources().getQuantityString(R.plurals.plurals_pending_invitations, invitations, invitations);
      }
      label.setText(desc);
      return true;
    } else {
      view.setVisibility(!StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.VISIBLE : View.GONE);
      return false;
    }

    ((TextView) view).setText(status.toString());
    return true;
  }

  /**
   * A rating of 0 hides the view and clears its text; other values are formatted by
   * SpeakerDetailSave.formatRating.
   */
  private static boolean bindRatingCell(Context context, View view, Cursor cursor, int columnIndex) {
    int rating = cursor.getInt(columnIndex);
    TextView ratingView = (TextView) view;
    String ratingText;

    if (rating == 0) {
      ratingView.setVisibility(View.GONE);
      ratingText = "";
    } else {
      ratingView.setVisibility(View.VISIBLE);
      ratingText = SpeakerDetailSave.formatRating(rating);
    }
    ratingView.setText(ratingText);
    return true;
  }

  /**
   * Each part appended by appendPioneerAndStatus starts with the three-character bullet separator,
   * so substring(3) removes only the first one; with no parts the view is hidden.
   */
  private static boolean bindStatusCell(Context context, View view, Cursor cursor, int columnIndex) {
    StringBuilder status = new StringBuilder();
    appendPioneerAndStatus(context, cursor, status, columnIndex);
    if (status.length() == 0) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);
      ((TextView) view).setText(status.toString().substring(3));
    }
    return true;
  }

  /**
   * Looks up the Status column by name for callers bound to a different column, such as the
   * Congregation binder.
   */
  private static void appendStatus(final Context context, final Cursor cursor, final StringBuilder status) {
    final int columnIndex = cursor.getColumnIndex("Status");
    appendPioneerAndStatus(context, cursor, status, columnIndex);
  }

  /**
   * Adds a bulleted pioneer label when Pioneer is 1 and a bulleted status label when the given
   * column holds 3; the pioneer part always comes first.
   */
  @SuppressLint("Range")
  private static void appendPioneerAndStatus(final Context context, final Cursor cursor, final StringBuilder status, final int columnIndex) {
    if (cursor.getInt(cursor.getColumnIndex("Pioneer")) == 1) {
      status.append(" • ");
      status.append(context.getString(2131755475));
    }
    if (cursor.getInt(columnIndex) == 3) {
      status.append(" • ");
      status.append(context.getString(2131755548));
    }
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // The args come from initLoader or restartLoader with getLoaderArgs, so each reload sees the
    // current arguments.
    return new SpeakerCursorLoader(context, args);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    optionsEnabled = true;
    // Must run before setupList or rebuildAdapter, since the row binders capture this cache when
    // they are built.
    rowBinder = new ListCache(context);

    // The lists of one talk's speakers get a different info text than the assignment and week
    // lists.
    if (!assignmentOnly && talkId != 0) {
      infoTextRes = R.string.action_search;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    rowBinder.clear();
  }

  /**
   * Reads back the same keys that onSaveInstanceState writes, including the select option stored
   * as an ordinal.
   */
  @Override
  public void restoreState(final Bundle savedInstanceState) {
    sortOrder = savedInstanceState.getInt(sortKey);
    viewMode = savedInstanceState.getInt(itemKey);
    talkId = savedInstanceState.getLong("idTalk");
    assignmentOnly = savedInstanceState.getBoolean("Assignment");

    selectOption = toSelectOption(savedInstanceState.getInt("SelectOption"));
    studentId = savedInstanceState.getLong("idStudent");
    studentName = savedInstanceState.getString("StudentName");
    studentRecord = new CommonUtils.DateValue(savedInstanceState);
  }

  @Override
  public void setupList() {
    // Only the symposium list adds a header, showing the student's name combined with the
    // reference date when one is set.
    switch (selectOption) {
      case symposium:
        if (!StringUtils.isEmpty(studentName) && headerView == null) {
          View student = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.com_header_list, null);
          headerView = student.findViewById(R.id.txtHeader);
          addHeaderView(student);

          String dateStr;
          if (studentRecord != null && !studentRecord.isEmpty()) {
            dateStr = studentRecord.format(context);
            headerView.setText(StringUtils.combine(studentName, dateStr));
          } else {
            headerView.setText(studentName);
          }
        }
        break;
      default:
    }

    // A new adapter is built on every call, so column choices follow the current arguments before
    // the loader is started.
    listAdapter = createAdapter();

    setListAdapter(listAdapter);
    initLoader(getLoaderArgs());
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    outState.putInt(sortKey, sortOrder);
    outState.putInt(itemKey, viewMode);
    outState.putLong("idTalk", talkId);
    outState.putBoolean("Assignment", assignmentOnly);

    // Stored as an ordinal, so the enum order must stay in step with the cases in toSelectOption.
    outState.putInt("SelectOption", selectOption.ordinal());
    outState.putLong("idStudent", studentId);
    outState.putString("StudentName", studentName);
    // Skipped when there is no record; restoreState then builds the date from a bundle without it.
    if (studentRecord != null)
      studentRecord.saveTo(outState);
  }

  public void reloadList() {
    // Restarting with fresh arguments makes the loader run its query again with the current
    // fields.
    restartLoader(false, getLoaderArgs());
  }

  public void restoreTalkId(Bundle args) {
    // Reloads only when the talk id in args differs from the current one.
    if (talkId != args.getLong("_id")) {
      talkId = args.getLong("_id");
      reloadList();
    }
  }

  public void updateSelectionDefault(String state, int sort, String subgroup) {
    // Falls back to group -2 and view mode 0.
    updateSelection(state, sort, subgroup, -2, 0);
  }

  /**
   * Rebuilds the adapter only when the new group id changes the special-status or talk-encoding
   * classification, or the state string changes, since those decide which columns and binders
   * apply; the list is reloaded in every case. Moving between two ids that are both special and on
   * the same side of the cutoff only reloads.
   */
  public void updateSelection(String state, int sort, String subgroup, long itemId, int itemFilter) {
    boolean recreateAdapter = isSpecialStatus(subgroupId) != isSpecialStatus(itemId);
    recreateAdapter = recreateAdapter || isBeforeCutoff(subgroupId) != isBeforeCutoff(itemId);

    subgroupId = itemId;
    sortOrder = sort;

    // this.state must be non-null here, as equals is called on it.
    if (!this.state.equals(state)) {
      this.state = state;
      this.subgroup = subgroup;
      recreateAdapter = true;
    }

    viewMode = itemFilter;
    if (recreateAdapter) {
      rebuildAdapter();
    }
    reloadList();
  }

  public void rebuildAdapter() {
    // The contact cache is cleared before the new adapter binds rows again.
    rowBinder.clear();
    listAdapter = createAdapter();
    setListAdapter(listAdapter);
  }

  /**
   * The inverse of ordinal() for ListType; unknown values fall back to none.
   */
  private static ListType toSelectOption(int select) {
    switch (select) {
      case 0:
        return ListType.none;
      case 1:
        return ListType.speaker;
      case 2:
        return ListType.symposium;
      case 3:
        return ListType.visiting;
      default:
        return ListType.none;
    }
  }

  private static boolean isSpecialStatus(long subgroupId) {
    // Only the low 32 bits are compared after the cast, so -2L gives -2 and matches, and any
    // talk-encoding id also counts as special.
    int intId = (int) subgroupId;
    return intId == -5 || intId == -3 || intId == -2 || isBeforeCutoff(subgroupId);
  }

  // Group ids at or below this base encode a talk id
  private static boolean isBeforeCutoff(long subgroupId) {
    return subgroupId <= MeetingNavigator.unsetLongId;
  }

  public void setCheckedId(long id) {
    // Stores the id as the selection.
    selectedId = id;
  }
}
