/*
 * Customises how ExportTask's person sheet is written, as the CellRenderer used for the
 * assignments and complete tables. skipCell rewrites or blanks single data values. renderCell lays
 * out the title row and, for publisher lists, inserts a group header row above it with merged
 * ranges. afterCell writes header-styled cells and merges assignment columns down from nextColumn.
 * renderCell sets headerRow, headerCell, isPublisherView and nextColumn while handling column 0,
 * and later columns and afterCell read them, so column 0 has to be rendered first.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import xlsx.CellRenderer;
import xlsx.Workbook.Alignment;
import xlsx.Workbook.BorderSide;
import xlsx.Workbook.CellFormat;
import xlsx.Workbook.Worksheet;

/**
 * Custom rendering of the meeting cells
 */
class MeetingRowFormatter implements CellRenderer {
    /**
     * Source of the menu id, list mode, activity strings and fragment context used while
     * rendering.
     */
    final ExportTask exportTask;

    /**
     * Extra header row above the column titles
     */
    Worksheet.Row headerRow;

    /**
     * Cell format for the header rows
     */
    CellFormat headerCell;

    /**
     * Row index following the title row, start of the merged ranges
     */
    int nextColumn;

    /**
     * Whether the extra header row is used (assignment exports of publishers)
     */
    public boolean isPublisherView;

    MeetingRowFormatter(ExportTask exportTask) {
        this.exportTask = exportTask;
    }

    @Override
    public boolean skipCell(Worksheet sheet, Cursor reader, int colReader, int colWriter, Worksheet.Row row) {
        // Returning true means the cell was handled here, by writing a value or by leaving it
        // empty; false lets the default writer output the raw cursor value. getColumnIndex gives
        // -1 for a column the cursor lacks, so absent names never match. A stored sex of 1 picks
        // one label and any other value picks the other.
        if (colReader == reader.getColumnIndex("SexMF")) {
            //formatting column "sex"
            if (reader.getInt(colReader) == 1)
                row.setString(colWriter, exportTask.activity.getString(2131755647));
            else
                row.setString(colWriter, exportTask.activity.getString(2131755645));
            // True after either label, so the raw number is never written.
            return true;
        } else {
            // Counts in the three groups below are written only when nonzero; e.g. a Talk value of
            // 0 leaves the cell empty, while 3 reaches the default writer.
            if (colReader == reader.getColumnIndex("BibleReading") ||
                    colReader == reader.getColumnIndex("Assistant") ||
                    colReader == reader.getColumnIndex("InitialCall") ||
                    colReader == reader.getColumnIndex("ReturnVisits") ||
                    colReader == reader.getColumnIndex("Explaining") ||
                    colReader == reader.getColumnIndex("BibleStudy") ||
                    colReader == reader.getColumnIndex("Talk") ||
                    colReader == reader.getColumnIndex("Pioneer")) {
                // zero values stay empty
                if (reader.getInt(colReader) == 0)
                    return true;
            } else if (colReader == reader.getColumnIndex("Prayers") ||
                    colReader == reader.getColumnIndex("ChairmanLAMM") ||
                    colReader == reader.getColumnIndex("Treasures") ||
                    colReader == reader.getColumnIndex("Gems") ||
                    colReader == reader.getColumnIndex("discussion") ||
                    colReader == reader.getColumnIndex("Counselor") ||
                    colReader == reader.getColumnIndex("Living") ||
                    colReader == reader.getColumnIndex("CongregationBS") ||
                    colReader == reader.getColumnIndex("ReaderBS") ||
                    colReader == reader.getColumnIndex("Chairman") ||
                    colReader == reader.getColumnIndex("ReaderW")) {
                // zero values stay empty
                if (reader.getInt(colReader) == 0)
                    return true;
            } else if (colReader == reader.getColumnIndex("FieldServiceMeeting") ||
                    colReader == reader.getColumnIndex("PublicWitnessing") ||
                    colReader == reader.getColumnIndex("PublicMetropolitan")) {
                // zero values stay empty
                if (reader.getInt(colReader) == 0)
                    return true;
            } else if (colReader == reader.getColumnIndex("Frequency") ||
                    colReader == reader.getColumnIndex("PublicWitnessingFrequency") ||
                    colReader == reader.getColumnIndex("FieldServiceMeetingFrequency")) {
                // missing or default (100) frequency stays empty
                if (reader.isNull(colReader) || reader.getInt(colReader) == 100)
                    return true;
            } else if (colReader == reader.getColumnIndex("Status")) {
                // status text from the resources
                int status = reader.getInt(colReader);
                // The status number indexes the status string array; e.g. 1 writes its second
                // entry.
                String[] groups = exportTask.activity.getResources().getStringArray(R.array.status);
                // A negative or too large status leaves the cell empty, since true is still
                // returned.
                if (status >= 0 && status < groups.length)
                    row.setString(colWriter, groups[status]);
                return true;
            }
        }
        // Reached by unlisted columns, nonzero counts and frequencies other than null and 100
        // (e.g. 50), which are all written unchanged.
        return false;
    }

    @Override
    public void renderCell(Worksheet sheet, Cursor reader, int colReader, Worksheet.Cell cell, Worksheet.Row row) {
        // Column 0 starts the title row, so it sets up the per-sheet state that later columns and
        // afterCell read.
        if (cell.column == 0) {
            // only the assignment exports of publishers get an extra header row
            switch (exportTask.menuItemId) {
                // Only these menus can switch the header row on; any other id leaves
                // isPublisherView at its last value, false on a new instance.
                case R.id.menu_share_assignments:
                case R.id.menu_share_complete:
                case R.id.menu_export_assignments:
                case R.id.menu_export_complete:
                    isPublisherView = exportTask.adapterFactory.listMode == MeetingScheduleListFragment.PersonType.Publishers;
                    break;
            }
            if (isPublisherView) {
                // add a header row above the column titles
                BorderSide.BorderStyle bottomStyle = cell.getFormat().border.bottom.style = BorderSide.BorderStyle.thin;
                headerCell = sheet.copyCellFormat(cell.getFormat());
                headerCell.border = sheet.getDefaultColumn();
                headerCell.border.bottom.style = bottomStyle;
                headerCell.alignment = new Alignment(Alignment.VerticalAlignment.Center, Alignment.HorizontalAlignment.Center);
                // The header row takes the title row's index and the title moves one down; e.g. a
                // title at row 2 leaves the header at 2, the title and sheet.index at 3, and
                // column 0 merged over rows 2-3.
                headerRow = sheet.addRowAt(row.rowIndex);
                row.rowIndex = sheet.index = ++row.rowIndex;
                sheet.addMergedRange(cell.column, headerRow.rowIndex, cell.column, row.rowIndex);
            } else {
                // fixed height for the title row
                row.setHeight(12f);
                // Without the header row, the title row gets height 12 and the title cell format
                // wraps text.
                CellFormat cellFormat = sheet.getTitleCellFormat();
                cellFormat.alignment.wrapText = 1;
            }
            // The first data row comes right after the title, e.g. row 4 when the title sits at 3;
            // afterCell starts its merges here.
            nextColumn = row.rowIndex + 1;
        } else if (colReader == reader.getColumnIndex("PublicWitnessing")) {
            if (!isPublisherView)
                return;
            // This group header spans its own column and the next two, which must be
            // PublicWitnessingFrequency and PublicMetropolitan in that order.
            headerRow.setString(cell.column, exportTask.adapterFactory.context.getString(2131755481)).setStyle(headerCell);
            sheet.addMergedRange(cell.column, headerRow.rowIndex, cell.column + 2, headerRow.rowIndex);
        } else if (colReader == reader.getColumnIndex("FieldServiceMeeting")) {
            if (!isPublisherView)
                return;
            // This group header spans FieldServiceMeeting and the frequency column right after it.
            headerRow.setString(cell.column, exportTask.adapterFactory.context.getString(2131755464)).setStyle(headerCell);
            sheet.addMergedRange(cell.column, headerRow.rowIndex, cell.column + 1, headerRow.rowIndex);
        } else if (colReader == reader.getColumnIndex("FieldServiceMeetingFrequency") ||
                colReader == reader.getColumnIndex("PublicWitnessingFrequency") ||
                colReader == reader.getColumnIndex("PublicMetropolitan")) {
            // ignore
        } else {
            // merge the title with the header row above
            if (isPublisherView) {
                // Columns without a group header, such as the name or GroupDesc, merge their title
                // with the empty header cell above; the frequency and PublicMetropolitan columns
                // skip this because the group merges already cover their header cell.
                sheet.addMergedRange(cell.column, headerRow.rowIndex, cell.column, row.rowIndex);
            }
        }
    }

    @Override
    public void afterCell(Worksheet sheet, Cursor reader, int colReader, int colWriter, Worksheet.Row row) {
        Worksheet.Cell headerWriterCell;
        // Assignment columns get a merged cell bounded by nextColumn and row.rowIndex - 1, e.g. 5
        // and 9 when this row is 10.
        if (colWriter == 0) {
            // Column 0 gets a fixed label instead of the cursor value.
            headerWriterCell = row.setString(colWriter, exportTask.activity.getString(2131755568));
        } else if (colReader == reader.getColumnIndex("BibleReading") ||
                colReader == reader.getColumnIndex("Assistant") ||
                colReader == reader.getColumnIndex("InitialCall") ||
                colReader == reader.getColumnIndex("ReturnVisits") ||
                colReader == reader.getColumnIndex("Explaining") ||
                colReader == reader.getColumnIndex("BibleStudy") ||
                colReader == reader.getColumnIndex("Talk") ||
                colReader == reader.getColumnIndex("Pioneer") ||
                colReader == reader.getColumnIndex("Prayers") ||
                colReader == reader.getColumnIndex("ChairmanLAMM") ||
                colReader == reader.getColumnIndex("Treasures") ||
                colReader == reader.getColumnIndex("Gems") ||
                colReader == reader.getColumnIndex("discussion") ||
                colReader == reader.getColumnIndex("Counselor") ||
                colReader == reader.getColumnIndex("Living") ||
                colReader == reader.getColumnIndex("CongregationBS") ||
                colReader == reader.getColumnIndex("ReaderBS") ||
                colReader == reader.getColumnIndex("Chairman") ||
                colReader == reader.getColumnIndex("ReaderW") ||
                colReader == reader.getColumnIndex("PublicWitnessing") ||
                colReader == reader.getColumnIndex("PublicMetropolitan") ||
                colReader == reader.getColumnIndex("FieldServiceMeeting")) {
            // assignment columns get a cell merged over the data rows
            headerWriterCell = row.mergedCell(colWriter, nextColumn, row.rowIndex - 1);
        } else {
            // Frequency, GroupDesc, name, status and contact columns get only a blank cell, so the
            // merge covers assignment columns alone; e.g. with nextColumn 4 and this row at 12, it
            // spans rows 4-11.
            headerWriterCell = row.blankCell(colWriter);
        }
        // Every cell of this row, whether label, merged or blank, takes the sheet's header format.
        headerWriterCell.setStyle(sheet.getHeaderCellFormat());
    }
}
