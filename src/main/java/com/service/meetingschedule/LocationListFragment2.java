/*
 * Lists arrangements from MeetingScheduleQueries through a background CursorLoader and binds them
 * to a row layout with a custom view binder. The same data can be exported on a separate thread to
 * Excel or HTML through ExportHelper. The fragment keeps sortMode, groupBy, groupKey, groupName
 * and groupId: setArguments stores them, saveState and restoreState carry sortMode and groupBy,
 * and updateArguments changes them later, rebuilding the adapter when needed and always reloading.
 * LocationListActivity.identityFlag(groupBy) is consulted in both the adapter and the loader. It
 * chooses between a header adapter over a RowCursor and a plain adapter over the raw cursor, so
 * the two must agree.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.AssignmentCursorAdapter;
import app.database.CursorListAdapter;
import app.database.CursorListAdapter2;
import app.resources.BaseListFragment;
import com.service.common.CommonUtils;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;

import java.util.ArrayList;
import java.util.List;

public class LocationListFragment2 extends BaseListFragment
{
  /**
   * Bundle key for the sort mode, used both in saved state and in the Bundle the loader reads.
   */
  private static String idMenuSortKey = "IdMenuSort";
  /**
   * Follows the SimpleCursorAdapter.ViewBinder contract: returning true means the view was filled
   * here, while returning false lets the adapter set the column text itself after the visibility
   * set below.
   */
  private static boolean bindColumn(final Context context, final View view, final Cursor cursor, final int columnIndex) {
    if (columnIndex == 6) {
      // DayOfWeek
      final StringBuilder sb = new StringBuilder();
      sb.append(CommonUtils.formatWeekday(context, cursor.getInt(columnIndex)));
      sb.append(" ");
      // Column 3 is the row type; type 2 appends the names in columns 8 and 9 through
      // MeetingNavigator.appendNameWithArrow, and any other type appends column 8 alone.
      final int colId = cursor.getInt(3);
      if (colId == 2) {
        MeetingNavigator.appendNameWithArrow(context, sb, cursor.getString(8), cursor.getString(9));
      } else {
        sb.append(cursor.getString(8));
      }
      final int week = cursor.getInt(7);
      // Only weeks 1 to 4 add a second line; for example, week 2 appends array_DaysOption[2],
      // while 0 and values of 5 or more add nothing.
      if ((week > 0) & (week < 5)) {
        sb.append("\n");
        final String[] array_DaysOption = context.getResources().getStringArray(R.array.array_DaysOption);
        sb.append(array_DaysOption[week]);
      }
      // The start date is read from cursor columns 12 to 14 and the end date from columns 15 to
      // 17, passed in the order the DateValue constructor takes.
      final CommonUtils.DateValue dvFrom = new CommonUtils.DateValue(cursor, 14, 13, 12);
      final CommonUtils.DateValue dvTo = new CommonUtils.DateValue(cursor, 17, 16, 15);
      final CommonUtils.DateValue dvToday = CommonUtils.today();
      // A start date before today is shown with one of two strings, depending on whether an end
      // date after it exists. Otherwise an end date alone is shown with a third string. A future
      // start with no end adds no line.
      if (!dvFrom.isEmpty() && dvFrom.isBefore(dvToday)) {
        int stringId;
        if (!dvTo.isEmpty() && dvTo.isAfter(dvFrom)) {
          sb.append("\n (");
          stringId = 2131755186;
        } else {
          sb.append("\n (");
          stringId = 2131755187;
        }
        final String sDateFormat = dvFrom.format(context);
        sb.append(StringUtils.formatString(context, stringId, sDateFormat));
        sb.append(")");
      } else if (!dvTo.isEmpty()){
        sb.append("\n (");
        final String sDateFormat = dvTo.format(context);
        sb.append(StringUtils.formatString(context, 2131755188, sDateFormat));
        sb.append(")");
      }
      TextView textView = (TextView) view;
      textView.setText(sb);
      return true;
    } else if (columnIndex == 3) {
      // Extra Information
      final int typeRow = cursor.getInt(columnIndex);
      switch (typeRow) {
        case 1:
          // Group and conductor names
          String gr1 = cursor.getString(20);
          // Each non-blank name list from columns 20 and 22 gets a bullet prefix; the result is
          // parsed as HTML, so markup inside the names is rendered.
          if (!StringUtils.isBlank(gr1)) gr1 = " \u2022 ".concat(gr1);
          String gr2 = cursor.getString(22);
          if (!StringUtils.isBlank(gr2)) gr2 = " \u2022 ".concat(gr2);
          final String groupInfo = StringUtils.concatParts(gr1, gr2);
          if (StringUtils.isBlank(groupInfo)) {
            view.setVisibility(View.GONE);
          } else {
            view.setVisibility(View.VISIBLE);
            final TextView textView = (TextView) view;
            textView.setText(Html.fromHtml(groupInfo));
          }
          return true;
        case 2:
          // Scheduled shifts
          final int shiftViews = cursor.getInt(10);
          if (shiftViews > 0) {
            view.setVisibility(View.VISIBLE);
            final int publishers = cursor.getInt(11);
            final TextView textView = (TextView) view;
            final CharSequence shiftInfo = " \u2022 "
                .concat(context.getResources().getQuantityString(R.plurals.plurals_shifts, shiftViews, shiftViews))
                .concat(" x ")
                .concat(context.getResources().getQuantityString(R.plurals.plurals_publishers, publishers, publishers));
            textView.setText(shiftInfo);
          } else
            view.setVisibility(View.GONE);
          return true;
        // Other row types leave the view as it is but still return true.
        default:
          return true;
      }
    } else {
      // Hidden if empty
      view.setVisibility((!StringUtils.isBlank(cursor.getString(columnIndex)) ? View.VISIBLE : View.GONE));
      return false;
    }
  }

  /**
   * Copies the filter, group and sort arguments at construction. Each load opens its own database
   * and closes it in the finally block, even when the query returns null.
   */
  public static final class LocationListLoader extends CursorLoader {
    final private Context context;
    final private String filterText;
    final private String groupKey;
    final private long groupId;
    final private int sortMode;
    private boolean groupBy;

    public LocationListLoader(final Context context, final Bundle arguments) {
      super(context);
      this.context = context;
      this.filterText = arguments.getString(BaseListFragment.ARG_FILTER_TEXT);
      this.groupKey = arguments.getString(BaseListFragment.KEY_GROUP_KEY);
      this.groupId = arguments.getLong(BaseListFragment.ARG_GROUP_ID);
      this.sortMode = arguments.getInt(LocationListFragment2.idMenuSortKey);
      this.groupBy = arguments.getBoolean("GroupBy");
    }

    @Override
    public Cursor loadInBackground() {
      // Open Database
      final MeetingScheduleQueries db = new MeetingScheduleQueries(context, true);
      try {
        db.useFixedRequestCode();
        final Cursor cursor = db.queryArrangements(this.filterText, this.groupKey, this.groupId, this.sortMode, this.groupBy, false);
        if (cursor == null)
          return null;
        if (LocationListActivity.identityFlag(this.groupBy)) {
          // Return Adapted Cursor
          return new RowCursor(cursor);
        } else {
          // Ensure the cursor is filled
          cursor.getCount();
          return cursor;
        }
      } finally {
        db.close();
      }
    }
  }

  @Override
  public void setupList() {
    // The adapter is set before the loader starts, so finished loads have a list to fill.
    setListAdapter(this.adapter = buildAdapter());
    // Create the loader
    this.initLoader(getLoaderArgs());
  }

  /**
   * sortMode and groupBy are the values saveState and restoreState carry across recreation.
   */
  private int sortMode;
  private boolean groupBy;

  private CursorListAdapter adapter;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Field Initializers
    this.hasOptionsMenu = true;
    this.retainState = true;
  }

  @Override
  public void restoreState(final Bundle savedInstanceState) {
    this.sortMode = savedInstanceState.getInt(LocationListFragment2.idMenuSortKey);
    this.groupBy = savedInstanceState.getBoolean("GroupBy");
  }

  private CursorListAdapter buildAdapter() {
    return newAdapter(context, this,
      this.groupName, this.sortMode, this.groupBy, null);
  }

  @Override
  public void saveState(final Bundle args) {
    args.putInt(LocationListFragment2.idMenuSortKey, this.sortMode);
    args.putBoolean("GroupBy", this.groupBy);
  }

  /**
   * Column names and view ids are paired by position. The fifth column, GroupDesc, goes to the
   * clickable header view when identityFlag holds and to the group description view otherwise.
   * buildAdapter always passes a null cursor.
   */
  private static CursorListAdapter newAdapter(final Context context, final BaseListFragment listFragment, final String groupName,
                                             final int sortMode, final boolean groupBy, final Cursor cursor) {
    final List<String> columnas = new ArrayList<String>();
    final List<Integer> componentes = new ArrayList<Integer>();
    columnas.add("LocationName");
    componentes.add(R.id.txtName);
    columnas.add("DayOfWeek");
    componentes.add(R.id.text1);
    columnas.add("idGroup");
    componentes.add(R.id.text2);
    columnas.add("Notes");
    componentes.add(R.id.txtNotes);
    final boolean identityFlag = LocationListActivity.identityFlag(groupBy);
    columnas.add("GroupDesc");
    final CursorListAdapter adapter;
    if (identityFlag) {
      componentes.add(R.id.txtHeader);
      adapter = new AssignmentCursorAdapter(context, R.layout.locations_row_list,
          R.layout.com_row_header_clickable,
          cursor, columnas, componentes);
    } else {
      componentes.add(R.id.txtGroupDesc);
      adapter = new CursorListAdapter2(context, R.layout.locations_row_list,
          cursor, columnas, componentes, 0, groupName);
    }
    // Every column binding goes through bindColumn with the adapter's context.
    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
        return bindColumn(context, view, cursor, columnIndex);
      }
    });
    return adapter;
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle arguments) {
    return new LocationListLoader(context, arguments);
  }

  /**
   * Reloads only when the text changes. this.searchText must not be null; a null argument counts
   * as a change.
   */
  public void setFilterText(String filterText) {
    if (!this.searchText.equals(filterText)) {
      this.searchText = filterText;
      this.reloadCursor();
    }
  }

  //
  // Export Excel or HTML features
  //
  private Runnable createLoadTask(final ExportHelper.ExportCallback callback, final Activity activity,
      final String fileNameHtmlBase, final String groupName, final String groupKey,
      final long groupId, final int sortMode, final boolean groupBy) {
    // Runs off the UI thread with its own database handle, which is closed in the finally block.
    return new Runnable() {
      @Override
      public void run() {
        // Open Database
        final MeetingScheduleQueries db = new MeetingScheduleQueries(activity, true);
        try {
          db.useFixedRequestCode();
          // Request Database cursor
          final Cursor cursor;
          // A non-blank group name exports that group through getArrangementsIn; otherwise it uses
          // the list query with the current search text and the last flag set to true.
          if (!StringUtils.isBlank(groupName))
            cursor = db.getArrangementsIn(groupKey, groupName, LocationListFragment2.this.sortMode, true);
          else
            cursor = db.queryArrangements(searchText, groupKey, groupId, LocationListFragment2.this.sortMode, groupBy, true);
          // Scan information from Cursor
          boolean required2ndRow = false;
          boolean required3rdRow = false;
          boolean showYearMeetings = false;
          if (cursor != null && cursor.moveToFirst()) {
            do {
              switch(cursor.getInt(3)) {
                case 1:
                  required3rdRow = true;
                  break;
                case 2:
                  required2ndRow = true;
                  break;
              }
              if (cursor.getInt(7) != 0) {
                showYearMeetings = true;
              }
            } while (cursor.moveToNext());
          }
          // Define Row Styles for XLS
          CellRenderer cellRenderer = new CellRenderer() {
            // Set by styleCell when it sees index 6 and reused by renderCell for columns 6, 20 and
            // 22; it stays null until styleCell has run for index 6.
            Workbook.CellFormat cellFormat;
            CommonUtils.DateValue today = CommonUtils.today();

            @Override
            public void styleCell(final Workbook.Worksheet worksheet, final Cursor cursor, final int index, final Workbook.Worksheet.Cell cell, final Workbook.Worksheet.Row row) {
              // Wrap the day column
              if (index == 6) {
                Workbook.CellFormat column = worksheet.getCellFormat();
                cellFormat = column;
                column.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Automatic);
                column.alignment.wrapText = 1;
              }
            }

            @Override
            public void afterRow(final Workbook.Worksheet worksheet, final Cursor cursor, final int count, final int rowIndex, final Workbook.Worksheet.Row row) {}

            @Override
            public boolean renderCell(final Workbook.Worksheet worksheet, final Cursor cursor, final int columnIndex, final int index, final Workbook.Worksheet.Row row) {
              if (columnIndex == 6) {
                final String dayofweekText = CommonUtils.formatWeekday(activity, cursor.getInt(columnIndex));
                final int week = cursor.getInt(7);
                // Uses the same week 1 to 4 rule as the list binder, but the weekday and the
                // option are joined with a newline in one cell.
                final String name = (((week > 0) & (week < 5)) ?
                  dayofweekText.concat("\n")
                    .concat(activity.getResources().getStringArray(R.array.array_DaysOption)[week]) : dayofweekText);
                row.setCell(index, name)
                   .setFormat(cellFormat);
                return true;
              } else if (columnIndex == 10 || columnIndex == 11) {
                // Columns 10 and 11 return true only when the value is null, and write no cell
                // here.
                return cursor.isNull(columnIndex);
              } else if (columnIndex == 14) {
                final CommonUtils.DateValue dvFrom = new CommonUtils.DateValue(cursor, 14, 13, 12);
                final CommonUtils.DateValue dvTo = new CommonUtils.DateValue(cursor, 17, 16, 15);
                String dateName;
                if (!dvFrom.isEmpty() && dvFrom.isBefore(today)) {
                  if (!dvTo.isEmpty() && dvTo.isAfter(dvFrom)) {
                    dateName = dvFrom.format(context);
                  } else {
                    dateName = StringUtils.formatString(context, 2131755187, dvFrom.format(context));
                  }
                } else if (!dvTo.isEmpty()){
                  dateName = StringUtils.formatString(context, 2131755188, dvTo.format(context));
                } else {
                  return true;
                }
                row.setCell(index, dateName);
                return true;
              } else if (columnIndex == 20 || columnIndex == 22) {
                row.setCell(index, cursor.getString(columnIndex))
                   .setFormat(cellFormat);
                return true;
              } else
                return false;
            }
          };
          // Map Database Columns => Excel and HTML columns cells
          Border2 border = new Border2(activity, cursor);
          // Add Group Column for ALL
          if (((groupId == -2) | (groupName != null)) && !LocationListActivity.identityFlag(groupBy)) {
            border.add("GroupDesc", 2131755411, 3.0f);
          }
          border.add("LocationName", 2131755280, 4.5f);
          // The wider 4.2 width leaves room for the second day line added in renderCell.
          if (showYearMeetings) {
            border.add("DayOfWeek", 2131755062, 4.2f);
          } else {
            border.add("DayOfWeek", 2131755062, 2.0f);
          }
          // Type 2 rows bring the end hour, shifts and publishers; otherwise only the start hour
          // column is added.
          if (required2ndRow) {
            // Add hours, shifts and publishers
            border.add("HourStart",  2131755350, 1.2f);
            border.add("HourEnd",  2131755188, 1.2f);
            border.add("shifts",  2131755768, 1.2f);
            border.add("publishers",  2131755838, 1.5f);
          } else
            border.add("HourStart",  2131755350, 1.2f);

          border.add(MeetingScheduleQueries.yearIni,  2131755186, 2.5f);
          if (required3rdRow) {
            // Add group and conductor names
            border.add("GroupListNames",  2131755840, 4.5f);
            border.add("ConductorListNames",   2131755456, 4.5f);
          }
          border.add("Notes", 2131755293, 4.0f);
          // Export it
          ExportHelper.export(
              callback, cursor, border, null,
              cellRenderer, activity, activity.getString(2131755411), fileNameHtmlBase,
              MeetingNavigator.computeSortKeyStudentOffset(groupId),
              R.drawable.ic_calendar_clock_white_24dp, null, MeetingNavigator.getMeetingsTitle(activity));
        } catch (final Error err) {
          ErrorReporter.reportError(err, activity);
        } catch (final Exception ex) {
          ErrorReporter.reportException(ex, activity);
        } finally {
          db.close();
        }
      }
    };
  }
  // Export Excel or HTML features
  public void startLoad(final ExportHelper.ExportCallback callback,
      final CharSequence filenameBase, final String groupName) {
    // Passes the current groupKey, groupId, sortMode and groupBy to the task as values and runs it
    // on a new plain Thread.
    new Thread(createLoadTask(callback, getActivity(), (String) filenameBase,
        groupName, groupKey, groupId, sortMode, groupBy)).start();
  }

  public void reloadCursor() {
    // Restarts the loader with fresh arguments; the false argument is passed through to
    // restartLoader.
    this.restartLoader(false, getLoaderArgs());
  }

  public void updateArguments(
      final String groupKey, final int sortMode, final String groupName,
      final long groupId, final boolean groupBy) {
    // The adapter type and the fifth binding depend on groupBy, so a change in it forces a
    // rebuild.
    boolean needRebuild = (this.groupBy != groupBy);
    // Assign new values
    this.groupId = groupId;
    this.sortMode = sortMode;
    this.groupBy = groupBy;
    // Need to recreate adapter?
    if (!this.groupKey.equals(groupKey)) {
      this.groupKey = groupKey;
      this.groupName = groupName;
      needRebuild = true;
    }
    // Do we need to rebuild adapter?
    if (needRebuild)
      this.rebuildAdapter();
    // Renew filter
    this.reloadCursor();
  }

  public void rebuildAdapter() {
    // Rebuild Adapter
    this.setListAdapter(this.adapter = buildAdapter());
  }

  /**
   * Only stores the values, with fixedPeriod going into allowEmpty; nothing is reloaded or
   * rebuilt, so it fits before setupList.
   */
  public void setArguments(
      final String groupKey, final int sortMode, final String groupName,
      final boolean groupBy, final long groupId, final boolean fixedPeriod) {
    this.groupKey = groupKey;
    this.sortMode = sortMode;
    this.groupName = groupName;
    this.groupId = groupId;
    this.groupBy = groupBy;
    this.allowEmpty = fixedPeriod;
  }
}
