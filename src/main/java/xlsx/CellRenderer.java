package xlsx;

import android.database.Cursor;

import xlsx.Workbook.Worksheet;
import xlsx.Workbook.Worksheet.Cell;
import xlsx.Workbook.Worksheet.Row;

/**
 * Callbacks of a cursor export (ExportHelper.writeSheet). col is the cursor column, index the
 * sheet column. Implementations override whichever of the names below they use: each group of
 * names shares the one call of its first method.
 */
public interface CellRenderer {
    /** Called for each value; true when the callback wrote or skipped the cell itself. */
    default boolean writeCell(Worksheet sheet, Cursor cursor, int col, int index, Row row) {
        return renderCell(sheet, cursor, col, index, row) || skipCell(sheet, cursor, col, index, row) || skipValue(sheet, cursor, col, index, row);
    }

    default boolean renderCell(Worksheet sheet, Cursor cursor, int col, int index, Row row) { return false; }
    default boolean skipCell(Worksheet sheet, Cursor cursor, int col, int index, Row row) { return false; }
    default boolean skipValue(Worksheet sheet, Cursor cursor, int col, int index, Row row) { return false; }

    /** Called for each header cell after it got the header format. */
    default void styleCell(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {
        onHeader(sheet, cursor, col, cell, row);
        afterCell(sheet, cursor, col, cell, row);
        writeHeader(sheet, cursor, col, cell, row);
        onCellWritten(sheet, cursor, col, cell, row);
        beforeCell(sheet, cursor, col, cell, row);
        onCell(sheet, cursor, col, cell, row);
        renderCell(sheet, cursor, col, cell, row);
    }

    default void onHeader(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}
    default void afterCell(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}
    default void writeHeader(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}
    default void onCellWritten(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}
    default void beforeCell(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}
    default void onCell(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}
    default void renderCell(Worksheet sheet, Cursor cursor, int col, Cell cell, Row row) {}

    /** Called once per column for the row after the last cursor row. */
    default void afterCell(Worksheet sheet, Cursor cursor, int col, int index, Row row) {
        beforeCell(sheet, cursor, col, index, row);
        onRowWritten(sheet, cursor, col, index, row);
        afterRow(sheet, cursor, col, index, row);
        onValue(sheet, cursor, col, index, row);
        finishRow(sheet, cursor, col, index, row);
    }

    default void beforeCell(Worksheet sheet, Cursor cursor, int col, int index, Row row) {}
    default void onRowWritten(Worksheet sheet, Cursor cursor, int col, int index, Row row) {}
    default void afterRow(Worksheet sheet, Cursor cursor, int col, int index, Row row) {}
    default void onValue(Worksheet sheet, Cursor cursor, int col, int index, Row row) {}
    default void finishRow(Worksheet sheet, Cursor cursor, int col, int index, Row row) {}
}
