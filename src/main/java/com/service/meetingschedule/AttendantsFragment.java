/*
 * Shows a list of weekly attendant assignments and builds spreadsheet workbooks from the same
 * schedule data on background threads. The list state is selectedOption, selectedDate, includeFlag
 * and filterState. It is set through setState, applySelection or restoreState, and saveState
 * stores it in a bundle under the keys that restoreState and AttendantsLoader read back. The
 * adapter's columns follow the congregation's attendant settings, and bindAttendantCell binds each
 * view by cursor column position. Export runs exportCalendarTask, which fills a report sheet plus
 * a schedule sheet and writes the document. Import runs importAttendantsTask, which builds a sheet
 * with writeAttendantsReport and hands it to ImportPreference.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.AssignmentCursorAdapter;
import app.database.DrawerAdapter;
import app.resources.BaseListFragment;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationAttendantsPreference;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;
import xlsx.Workbook.Alignment;
import xlsx.Workbook.CellFormat;
import xlsx.Workbook.Font;
import xlsx.Workbook.Worksheet;
import xlsx.Workbook.Worksheet.Cell;
import xlsx.Workbook.Worksheet.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * List of attendant assignments, with export and import through spreadsheets.
 */
public class AttendantsFragment extends BaseListFragment {

    /**
     * Its getId() is passed as the document option to the card query, both when exporting and in
     * the loader; it must be set before startExport runs.
     */
    private DrawerAdapter.DrawerItem filterState;
    /**
     * Always assigned through setOptionAndDate, which stores a copy, so later changes to the
     * caller's DateValue do not reach it.
     */
    private CommonUtils.DateValue selectedDate;
    /**
     * The values -1 and -10 have meaning in applySelection: leaving -1, or entering or leaving
     * -10, rebuilds the adapter.
     */
    private int selectedOption;
    /**
     * Passed as includePast, showComplete or asc to the queries and saved under
     * MeetingNavigator.sortAscKey.
     */
    public boolean includeFlag;

    /**
     * The label cell at tag1 is always written. The value cell at tag2 is added only when the
     * column is not null, so an unassigned slot still gets a row with just its label. The value is
     * stored HTML; Html.fromHtml(...).toString() turns it into plain text for the spreadsheet
     * cell.
     */
    private static void addOptionalRow(final Context x, final Row row, final CellFormat labelFormat,
        final CellFormat dataFormat, final int tag1, final int tag2, Cursor cursor, final int column, final int descriptionId) {
        row.addCell(tag1, StringUtils.getStringRes(x, descriptionId)).setStyle(labelFormat);

        if (!cursor.isNull(column)) {
            String text = Html.fromHtml(cursor.getString(column)).toString();
            row.addCell(tag2, text).setStyle(dataFormat);
        }
    }

    /**
     * Fills a sheet named IMPORT_ATTENDANTS_MS from the attendant schedule query. It returns false
     * after logging any Exception or Error, true otherwise, and closes the queries object on every
     * path. Callers such as importAttendantsTask use the return value to decide whether to
     * continue.
     */
    public static boolean writeAttendantsReport(final Workbook workbook, final Activity activity,
                                         final CommonUtils.DateValue date, final int optionCode, final boolean includePast) {

        final MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
        try {

            queries.useFixedRequestCode();
            Cursor cursor = queries.queryAttendantSchedule(new CommonUtils.AssignmentFilter(date, optionCode), includePast);

            // Only the Year column is customised: its cell gets the row's full formatted date
            // instead of the raw number.
            CellRenderer renderer = new CellRenderer() {
                @Override
                public boolean writeCell(Worksheet sheet, Cursor cursor, int column, int index, Row row) {
                    // Returning true marks this column as written here. Every other column returns
                    // false, so the caller writes it from the cursor value.
                    if (column == cursor.getColumnIndex("Year")) {
                        // The DateValue is read from the cursor's current row, so this must run
                        // while the cursor is positioned on the row being written.
                        CommonUtils.DateValue date = new CommonUtils.DateValue(cursor);
                        row.addCell(index, date.formatFullDate(activity));
                        return true;
                    }

                    return false;
                }

                // The before and after hooks have nothing to do for this report and are left
                // empty.
                @Override
                public void beforeCell(Worksheet sheet, Cursor cursor, int column, Cell cell, Row row) {

                }

                @Override
                public void afterCell(Worksheet sheet, Cursor cursor, int column, int index, Row row) {

                }
            };

            // The four columns are looked up by cursor column name, and showHeader adds a row of
            // their titles above the data.
            Border2 border = new Border2(activity, cursor);

            border.showHeader = true;
            border.addColumn("Year", activity.getString(R.string.date), 1.4f);
            border.addColumn("AttendantType", activity.getString(2131755417), 1);
            border.addColumn("BrotherName", activity.getString(R.string.assigned_to), 2.8f);
            border.addColumn("Notes", activity.getString(R.string.comments), 3.5f);

            Worksheet sheet = workbook.addNamedSheet("IMPORT_ATTENDANTS_MS");

            sheet.index--;

            ExportHelper.writeCursorToSheet(activity, sheet, cursor, border, renderer);

        } catch (Error e) {
            ErrorReporter.logError(e, activity);
            return false;
        } catch (Exception e) {
            ErrorReporter.logException(e, activity);
            return false;
        } finally {
            queries.close();
        }

        return true;
    }

    /**
     * colIndex is a position in the cursor, not a view id, so each branch depends on the query's
     * column order. Returning true tells SimpleCursorAdapter the view is fully bound. Returning
     * false lets the adapter set the text itself.
     */
    private static boolean bindAttendantCell(final Context x, final View view, final Cursor cursor, final int colIndex) {
        if (colIndex == 4) {

            // date
            CommonUtils.DateValue date = new CommonUtils.DateValue(
                    cursor.getInt(3),
                    cursor.getInt(colIndex), 1);

            ((TextView) view).setText(date.formatMonthDay(x));

            // consumed
            return true;
        } else if (colIndex == 0) {

            // Hidden when column 0 is greater than zero or when the week type counts as a meeting
            // week. For example, a value of 0 with a non-meeting week type leaves the view
            // visible.
            view.setVisibility(cursor.getInt(0) > 0 || MeetingScheduleQueries.isMeetingWeekType(cursor.getInt(1)) ? View.GONE : View.VISIBLE);

            // consumed
            return true;
        } else if (colIndex == 1) {

            // A positive week type shows its display name. Zero or a negative value hides the
            // view, so recycled rows do not keep an old label.
            int weekType = cursor.getInt(1);
            if (weekType > 0) {
                view.setVisibility(View.VISIBLE);

                ((TextView) view).setText(MeetingSpecialWeekFragment.weekTypeName(x, weekType));
            } else {
                view.setVisibility(View.GONE);
            }

            // consumed
            return true;
        } else if (colIndex == 6) {
            // Columns 6 to 11 each hold one attendant kind and share bindHtmlCell, differing only
            // in the label string placed in front of the value.
            return bindHtmlCell(x, view, cursor, colIndex, R.string.com_attendant_reception);
        } else if (colIndex == 7) {
            return bindHtmlCell(x, view, cursor, colIndex, R.string.ms_attendant_hall);
        } else if (colIndex == 8) {
            return bindHtmlCell(x, view, cursor, colIndex, R.string.ms_attendant_sound_video);
        } else if (colIndex == 9) {
            return bindHtmlCell(x, view, cursor, colIndex, R.string.ms_attendant_videoconference);
        } else if (colIndex == 10) {
            return bindHtmlCell(x, view, cursor, colIndex, R.string.ms_attendant_microphones);
        } else if (colIndex == 11) {
            return bindHtmlCell(x, view, cursor, colIndex, R.string.loc_attendant_stage);
        } else {

            // show value
            view.setVisibility(!StringUtils.isBlank(cursor.getString(colIndex)) ?
                    View.VISIBLE : View.GONE);

            // not consumed
            return false;
        }
    }

    /**
     * A null column clears the text and hides the view. Clearing matters because list rows are
     * recycled and would otherwise keep the previous row's text. Otherwise the colorized label is
     * joined to the stored HTML value and the whole string is parsed, so markup in the value is
     * rendered.
     */
    private static boolean bindHtmlCell(Context x, View view, Cursor cursor, int column, int labelId) {
        TextView text = (TextView) view;

        int visibility;

        if (cursor.isNull(column)) {
            text.setText("");

            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;

            String labelText = StringUtils.getResourceString(x, labelId);

            text.setText(Html.fromHtml(AppHelper.colorizeText(x, labelText, R.color.com_primary_text_dark) + cursor.getString(column)));
        }

        view.setVisibility(visibility);

        // consumed
        return true;
    }

    /**
     * Detaching the adapter first ensures the list never shows an adapter built for the old
     * attendant settings while a new one is made.
     */
    private void clearAdapter() {
        setListAdapter(null);
    }

    /**
     * Builds two parallel lists where entry i of columns binds to entry i of views. Month, Day,
     * _id and WeekType are always included. Each attendant column is added only when its setting
     * is above zero; for example, with Reception 1 and Hall 0, AttendantReception is mapped and
     * AttendantHall's view is never bound by the adapter. Notes is always last.
     */
    private SimpleCursorAdapter buildAdapter() {
        List<String> columns = new ArrayList<>();
        List<Integer> views = new ArrayList<>();

        columns.add("Month");
        views.add(R.id.txtHeader);

        columns.add("Day");
        views.add(R.id.txtDay);

        columns.add("_id");
        views.add(R.id.txtStatus);

        columns.add("WeekType");
        views.add(R.id.txtWeekType);

        LocalCongregationAttendantsPreference.Attendants attendants = LocalCongregationAttendantsPreference.getAttendantsSettings(context);

        if (attendants.Reception > 0) {
            columns.add("AttendantReception");
            views.add(R.id.txtAttendantReception);
        }
        if (attendants.Hall > 0) {
            columns.add("AttendantHall");
            views.add(R.id.txtAttendantHall);
        }
        if (attendants.SoundVideo > 0) {
            columns.add("AttendantSoundVideo");
            views.add(R.id.txtAttendantSoundVideo);
        }
        if (attendants.Videoconference > 0) {
            columns.add("AttendantVideoconference");
            views.add(R.id.txtAttendantVideoconference);
        }
        if (attendants.Microphones > 0) {
            columns.add("AttendantMicrophones");
            views.add(R.id.txtAttendantMicrophones);
        }
        if (attendants.Stage > 0) {
            columns.add("AttendantStage");
            views.add(R.id.txtAttendantStage);
        }
        columns.add("Notes");
        views.add(R.id.txtNotes);

        // The adapter starts with a null cursor; rows appear only after data is bound to it later.
        SimpleCursorAdapter adapter = new AssignmentCursorAdapter(context,
                R.layout.attendants_assignment_row_list,
                R.layout.com_row_header_clickable,
                null,
                columns,
                views);

        // Routes every binding through bindAttendantCell, which decides per column position
        // whether to bind the view itself or fall back to the default text binding.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                return (bindAttendantCell(context, view, cursor, colIndex));
            }
        });

        return adapter;
    }

    /**
     * The runnable captures its arguments at creation and is run on a new thread by startExport.
     * If the document source cannot create a file it does nothing. Otherwise it adds the report
     * sheet, then the schedule sheet, to one workbook and writes it. The callback is notified only
     * when writeDocument returns a non-null Uri. Any exception is logged and ends the task without
     * notifying.
     */
    private static Runnable exportCalendarTask(final ExportHelper.ExportCallback callback,
                                        final Activity activity, final int optionOrdinal,
                                        final CommonUtils.DateValue date, final int option, final boolean asc) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    ExportHelper.DocumentSource documentSource = ExportHelper.getDocumentSource(activity);
                    if (documentSource.canCreate(activity, callback)) {
                        ErrorReporter.showMessage(activity, activity.getString(R.string.exporting));

                        // One title string is shared by the report's title row, the schedule sheet
                        // and the document name, so all three match.
                        String currTitle = DateUtils.buildTitle(activity, date, option);

                        Workbook workbook = new Workbook();

                        buildReportSheet(activity, workbook, optionOrdinal, date, option, asc, currTitle);

                        SpeakerAssignmentFragment.addScheduleSheet(activity, workbook, date, option, asc, currTitle);

                        String appName = activity.getString(R.string.app_label);

                        Uri targetUri = documentSource.writeDocument(activity, workbook, appName, currTitle);

                        if (targetUri != null) {
                            // The request code is derived from the same date and option that
                            // selected the exported data.
                            int requestCode = MeetingNavigator.computeRankKey110000(date, option);

                            ExportHelper.notifyExportDone(callback, targetUri, activity, appName, currTitle,
                                    requestCode, R.drawable.ic_calendar_clock, null, MeetingNavigator.getMeetingsTitle(activity));
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.logException(e, activity);
                }
            }
        };
    }

    /**
     * The runnable uses selectedDate, selectedOption and includeFlag as they were when it was
     * created. Changes made later do not affect it.
     */
    private Runnable importAttendantsTask(final ExportHelper.ExportCallback callback,
                                           final Activity activity) {
        final CommonUtils.DateValue selectedDate = this.selectedDate.copy();
        final int selectedOption = this.selectedOption;
        final boolean includeFlag = this.includeFlag;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    ExportHelper.DocumentSource documentSource = ExportHelper.getDocumentSource(activity);
                    // Nothing happens unless the document source can open a file; the export
                    // callback is adapted to the open-callback form for this check.
                    if (documentSource.canOpen(activity, ExportHelper.toOpenCallback(callback))) {
                        ErrorReporter.showMessage(activity, activity.getString(R.string.exporting));

                        Workbook workbook = new Workbook();

                        // On failure writeAttendantsReport has already logged the cause, so this
                        // task just skips the hand-off to the importer.
                        boolean success = writeAttendantsReport(workbook, activity,
                                selectedDate, selectedOption, includeFlag);

                        if (success) {
                            int requestCode = MeetingNavigator.computeRankKey180000Alt(selectedDate, selectedOption);

                            ImportPreference.sendReadyToImport(callback, activity, workbook,
                                    documentSource, requestCode, activity.getString(R.string.app_label),
                                    DateUtils.buildTitle(activity, selectedDate, selectedOption), 0L);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.logException(e, activity);
                }
            }
        };
    }

    /**
     * Lays out a two-column sheet: a heading row with the app name, a title row unless openOption
     * is 1, then one block per cursor row. A row whose _id is 0 becomes a month/day header merged
     * across both columns. Any other row becomes a merged date row, one row per enabled attendant
     * kind, an optional notes row, an optional rotated week-type label, and a blank spacer row.
     * Exceptions are reported rather than rethrown, so the workbook may keep a partly filled
     * sheet.
     */
    public static void buildReportSheet(Context context, Workbook workbook,
                                 int documentOption, CommonUtils.DateValue date, int openOption, boolean showComplete, String title) {

        Worksheet sheet;
        MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
        try {
            queries.useFixedRequestCode();
            Cursor cursor = queries.getCursorByCard(documentOption, date, openOption, showComplete, true, false, false);

            String appName = context.getString(R.string.app_label);

            sheet = workbook.addNamedSheet(context.getString(2131755594));

            sheet.createHeadingRow(appName);

            // When openOption is 1 the title row is left out and only the heading row precedes the
            // data.
            if (openOption != 1) {
                sheet.createTitleRow(title);
            }

            sheet.addColumn(24);
            sheet.addColumn(62.4f);

            //
            // styles
            //

            CellFormat headerCellFormat = sheet.getTitleCellFormat();

            // The font object is attached to the header format before it is made bold and larger.
            // Because the format holds the same reference, those later changes still apply to it.
            Font boldFontHeader = sheet.workbook.copyBaseFont();

            headerCellFormat.font = boldFontHeader;

            boldFontHeader.bold = true;
            boldFontHeader.size++;

            headerCellFormat.fill = sheet.getFont("#d9e5fa");

            //
            // date format
            //
            CellFormat dateCellFormat = sheet.getCellFormat();

            dateCellFormat.font = sheet.workbook.copyBaseFont();
            dateCellFormat.font.italic = true;

            dateCellFormat.alignment = new Alignment(Alignment.HorizontalAlignment.Right);

            CellFormat excludedDateCellFormat = sheet.copyCellFormat(dateCellFormat);

            Font dateFont = sheet.workbook.copyBaseFont();

            excludedDateCellFormat.font = dateFont;

            dateFont.italic = true;

            dateFont.bold = true;
            excludedDateCellFormat.alignment = new Alignment(Alignment.HorizontalAlignment.Right);

            CellFormat textCellFormat = sheet.getCellFormat();
            textCellFormat.font = sheet.workbook.getDefaultFont();
            textCellFormat.fill = sheet.getFont("#F1F1F1");

            CellFormat noteCellFormat = sheet.getCellFormat();
            // Notes share the date format's italic font object, so they render in the same italic
            // style.
            noteCellFormat.font = dateCellFormat.font;

            //
            // style to wrap text on lines
            //

            CellFormat wrapCellFormat = sheet.getCellFormat();
            wrapCellFormat.alignment = new Alignment(Alignment.HorizontalAlignment.Left);
            wrapCellFormat.alignment.wrapText = 1;

            // Starts from the wrapping, left-aligned format so long attendant names wrap inside
            // the wide second column.
            CellFormat attendantNameCellFormat = sheet.copyCellFormat(wrapCellFormat);
            attendantNameCellFormat.font = sheet.workbook.getDefaultFont();

            //
            // write rows
            //

            Row aggregateRow = sheet.addRowAt(4);

            // A null or empty cursor leaves the sheet with only its heading and title rows.
            if (cursor != null && cursor.moveToFirst()) {

                // These are spreadsheet column positions, where column 0 holds labels and dates
                // and column 1 holds names, notes and the week label. They are not cursor column
                // positions.
                final int dateIndex = 0;
                final int descriptionIndex = 1;

                // Columns are looked up by name here, unlike bindAttendantCell, so this code does
                // not depend on the query's column order.
                int idColumn = cursor.getColumnIndex("_id");
                int wYear = cursor.getColumnIndex("Year");
                int wMonth = cursor.getColumnIndex("Month");
                int wDay = cursor.getColumnIndex("Day");

                int weekTypeColumn = cursor.getColumnIndex("WeekType");

                int wAttendantReception = cursor.getColumnIndex("AttendantReception");
                int wAttendantHall = cursor.getColumnIndex("AttendantHall");
                int wAttendantSoundVideo = cursor.getColumnIndex("AttendantSoundVideo");
                int wAttendantVideo = cursor.getColumnIndex("AttendantVideoconference");
                int wAttendantMics = cursor.getColumnIndex("AttendantMicrophones");
                int wAttendantStage = cursor.getColumnIndex("AttendantStage");

                int notesColumn = cursor.getColumnIndex("Notes");

                CellFormat imageCellFormat = null;

                LocalCongregationAttendantsPreference.Attendants attendants = LocalCongregationAttendantsPreference.getAttendantsSettings(context);

                // Each pass adds rows after aggregateRow. The row created at index 4 is only a
                // starting point, so the first written row is the one after it.
                do {

                    CommonUtils.DateValue date2 = new CommonUtils.DateValue(cursor, wYear, wMonth, wDay);

                    // a row without id is a header row
                    if (cursor.getLong(idColumn) == 0) {
                        // header row
                        aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                        aggregateRow.setHeight(6);

                        // merge first two columns
                        aggregateRow.addCell(dateIndex, date2.formatMonthDay(context)).setStyle(headerCellFormat);

                        int rowNumber = aggregateRow.rowIndex;

                        // Merges columns 0 and 1 on this single row so the header text spans the
                        // full sheet width.
                        sheet.addMergedRange(dateIndex, rowNumber, descriptionIndex, rowNumber);
                    } else {
                        // data rows
                        aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                        // date
                        aggregateRow.addCell(dateIndex, "   " + date2.formatFullDate(context)).setStyle(textCellFormat);

                        // The empty second cell gets the same style as the first, so both cells of
                        // the merged range are formatted alike.
                        aggregateRow.getCell(descriptionIndex).setStyle(textCellFormat);

                        int rowNumber = aggregateRow.rowIndex;

                        sheet.addMergedRange(dateIndex, rowNumber, descriptionIndex, rowNumber);

                        // first attendant row, where the week type label is placed
                        int rowStart = rowNumber + 1;

                        // An enabled kind adds a row even when nobody is assigned, since
                        // addOptionalRow always writes the label. The checks follow the same
                        // settings as buildAdapter, so the sheet and the list show the same
                        // attendant kinds.
                        if (attendants.Reception > 0) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            addOptionalRow(context, aggregateRow, dateCellFormat, attendantNameCellFormat,
                                    dateIndex, descriptionIndex, cursor, wAttendantReception, R.string.com_attendant_reception);
                        }

                        if (attendants.Hall > 0) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            addOptionalRow(context, aggregateRow, dateCellFormat, attendantNameCellFormat,
                                    dateIndex, descriptionIndex, cursor, wAttendantHall, R.string.ms_attendant_hall);
                        }

                        if (attendants.SoundVideo > 0) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            addOptionalRow(context, aggregateRow, dateCellFormat, attendantNameCellFormat,
                                    dateIndex, descriptionIndex, cursor, wAttendantSoundVideo, R.string.ms_attendant_sound_video);
                        }

                        if (attendants.Videoconference > 0) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            addOptionalRow(context, aggregateRow, dateCellFormat, attendantNameCellFormat,
                                    dateIndex, descriptionIndex, cursor, wAttendantVideo, R.string.ms_attendant_videoconference);
                        }

                        if (attendants.Microphones > 0) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            addOptionalRow(context, aggregateRow, dateCellFormat, attendantNameCellFormat,
                                    dateIndex, descriptionIndex, cursor, wAttendantMics, R.string.ms_attendant_microphones);
                        }

                        if (attendants.Stage > 0) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            addOptionalRow(context, aggregateRow, dateCellFormat, attendantNameCellFormat,
                                    dateIndex, descriptionIndex, cursor, wAttendantStage, R.string.loc_attendant_stage);
                        }

                        // The note goes only into column 1, leaving column 0 empty for that row.
                        if (!StringUtils.isBlank(cursor.getString(notesColumn))) {
                            aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                            aggregateRow.addCell(1, cursor.getString(notesColumn)).setStyle(noteCellFormat);
                        }

                        // For meeting week types, column 1 is merged from rowStart down to the
                        // last row written for this entry, and the uppercase week name is placed
                        // in the top cell. For example, with the date row at 7, three enabled
                        // kinds and a note, rowStart is 8 and the merge covers rows 8 to 11.
                        int weekType = cursor.getInt(weekTypeColumn);
                        if (MeetingScheduleQueries.isMeetingWeekType(weekType)) {
                            // The rotated bold style is created once, on the first meeting week,
                            // and reused for every later one in the same sheet.
                            if (imageCellFormat == null) {
                                imageCellFormat = workbook.newStyle();
                                Font f = workbook.copyBaseFont();

                                imageCellFormat.font = f;

                                f.bold = true;
                                f.size += 4;

                                imageCellFormat.alignment = new Alignment(Alignment.VerticalAlignment.Center,
                                        Alignment.HorizontalAlignment.Center);

                                imageCellFormat.alignment.wrapText = 1;
                                imageCellFormat.alignment.textRotation = 135;
                            }

                            int mcolumn = 1;
                            sheet.addMergedRange(1, rowStart, mcolumn, aggregateRow.rowIndex);

                            sheet.getRowAt(rowStart).setCellText(mcolumn, MeetingSpecialWeekFragment.weekTypeName(context, weekType).toUpperCase()).setStyle(imageCellFormat);
                        }

                        // Adds a spacer row; the next entry's rows begin after it.
                        aggregateRow = sheet.addRowAt(aggregateRow.rowIndex + 1);

                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // Reported rather than rethrown, so exportCalendarTask goes on to add the schedule
            // sheet and write the document.
            ErrorReporter.reportException(e, context);
        } finally {
            queries.close();
        }
    }

    /**
     * Reads filterState, selectedDate, selectedOption and includeFlag on the calling thread and
     * passes them into the runnable before the worker thread starts.
     */
    public void startExport(ExportHelper.ExportCallback callback) {
        Runnable update = exportCalendarTask(callback, getActivity(),
                this.filterState.getId(), selectedDate, selectedOption, includeFlag);

        new Thread(update).start();
    }

    /**
     * importAttendantsTask snapshots the selection here, on the calling thread, before the worker
     * starts.
     */
    public void startImport(ExportHelper.ExportCallback callback) {
        Runnable update = importAttendantsTask(callback, getActivity());

        new Thread(update).start();
    }

    public void restartLoader() {
        setListShown(false, this.getListData());
    }

    /**
     * A redraw is forced only when the option or the date differs from the current one;
     * selectedDate must already be set for the comparison.
     */
    public void selectOption(final int option, final CommonUtils.DateValue date) {

        boolean force = this.selectedOption != option || !this.selectedDate.isSameAs(date);

        applySelection(option, date, force);
    }

    /**
     * recreate is computed before setOptionAndDate because it compares the old option with the new
     * one. For example, going from 3 to -10 or from -10 to 3 gives true, while -10 to -10 gives
     * false. When it is true, the adapter is detached before the list state is updated and rebuilt
     * afterwards, so no binding runs with an adapter built for the old mode.
     */
    public void applySelection(final int option, final CommonUtils.DateValue date,
                               final boolean force) {
        if (force) {

            boolean recreate = this.selectedOption == -1;

            // Because == binds tighter than ^, this is true when exactly one of the old and new
            // options equals -10.
            recreate |= selectedOption == -10 ^ option == -10;

            // set state
            setOptionAndDate(option, date);

            if (recreate) {
                clearAdapter();
            }

            updateListState(false, false, getListData());

            if (recreate) {
                setListAdapter(buildAdapter());
            }
        }
    }

    /**
     * Unlike refreshList, this also restarts the loader, so the data is queried again as well as
     * the columns being rebuilt.
     */
    public void refreshAll() {

        // refresh
        this.clearAdapter();

        this.restartLoader();

        setListAdapter(buildAdapter());
    }

    /**
     * Rebuilds only the adapter, which picks up changed attendant settings without querying again.
     */
    public void refreshList() {
        // refresh
        this.clearAdapter();

        setListAdapter(buildAdapter());
    }

    public void setState(DrawerAdapter.DrawerItem filterState, int selectedOption, CommonUtils.DateValue selectedDate, boolean includeFlag) {
        this.filterState = filterState;

        setOptionAndDate(selectedOption, selectedDate);

        this.includeFlag = includeFlag;
    }

    /**
     * Stores a copy of the date so the fragment's state is separate from the caller's object.
     */
    public void setOptionAndDate(final int option, final CommonUtils.DateValue date) {
        this.selectedOption = option;
        this.selectedDate = date.copy();
    }

    /**
     * Reads the date, "Option", sortAscKey and the drawer item from the loader arguments, under
     * the same keys that saveState writes. It runs the card query on the loader's background
     * thread.
     */
    public static final class AttendantsLoader extends CursorLoader {
        private int selectedOption;
        private CommonUtils.DateValue selectedDate;
        private String queryKey;
        private Context x;
        private boolean includeFlag;
        private DrawerAdapter.DrawerItem filterState;

        public AttendantsLoader(Context x, Bundle args) {
            super(x);

            this.x = x;

            selectedDate = new CommonUtils.DateValue(args);
            selectedOption = args.getInt("Option");

            queryKey = args.getString(SEARCH_QUERY_KEY);

            includeFlag = args.getBoolean(MeetingNavigator.sortAscKey);

            filterState = new DrawerAdapter.DrawerItem(args);
         }

        @Override
        public Cursor loadInBackground() {

            Cursor cursor;
            final MeetingScheduleQueries queries = new MeetingScheduleQueries(x, true);
            try {

                queries.useFixedRequestCode();

                // The final argument is true here but false in buildReportSheet, so the list and
                // the report ask for slightly different card data.
                cursor = queries.getCursorByCard(filterState.getId(), selectedDate, selectedOption, includeFlag, true, false, true);
                if (cursor != null) {
                    // Calling getCount makes the query run and fill the cursor on the background
                    // thread, not later on the UI thread.
                    cursor.getCount();
                }

            } finally {
                // The queries object is closed even if the query throws; the exception itself
                // still propagates to the loader framework.
                queries.close();
            }

            return cursor;
        }
    }

    /**
     * The args bundle carries the selection state that AttendantsLoader unpacks.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AttendantsLoader(context, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showSearchMenu = false;

        titleResource = 2131755086;
    }

    /**
     * Mirrors saveState and reads the same keys, so a restored fragment has the state it had when
     * saved.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        selectedDate = new CommonUtils.DateValue(savedInstanceState);
        selectedOption = savedInstanceState.getInt("Option");
        includeFlag = savedInstanceState.getBoolean(MeetingNavigator.sortAscKey);
        filterState = new DrawerAdapter.DrawerItem(savedInstanceState);
    }

    /**
     * The adapter is built first, so bindListData has columns and views to bind the data to.
     */
    @Override
    public void setupList() {
        setListAdapter(this.buildAdapter());

        // bind data
        bindListData(getListData());
    }

    /**
     * The keys written here must stay in step with restoreState and AttendantsLoader, which read
     * them back.
     */
    @Override
    public void saveState(Bundle outState) {
        selectedDate.saveToBundle(outState);

        outState.putInt("Option", selectedOption);
        outState.putBoolean(MeetingNavigator.sortAscKey, includeFlag);

        outState.putBoolean(MeetingNavigator.sortAscKey, includeFlag);

        filterState.saveToBundle(outState);
    }
}
