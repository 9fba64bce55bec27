/*
 * Round-trip tests for the xlsx Workbook, run under Robolectric so the Android Context and Uri
 * calls work. Each test builds a workbook in memory, writes it to a temporary file, reads it into
 * a fresh Workbook and checks sheet names, cell values and styles. The helpers entry and text
 * reopen the written archive as a zip and return one entry's XML, so tests can also assert on
 * markup the Workbook API doesn't expose. Every read follows a write in the same test, and the
 * third test edits the archive between the two.
 */
package xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import xlsx.Workbook.Worksheet;
import xlsx.Workbook.Worksheet.Row;

@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Scans the entries in archive order and returns the first whose name matches exactly, decoded
     * as UTF-8, or null when none does; a null makes the following contains call throw instead of
     * failing the assertion.
     */
    private static String entry(File file, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals(name))
                    return text(zip);
        }
        return null;
    }

    /**
     * Reads only the current entry: ZipInputStream.read returns -1 at that entry's end, so the
     * caller can go on to the next entry afterwards.
     */
    private static String text(ZipInputStream zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    @Test
    public void writesTwoSheetsAndReadsTheSameCells() throws Exception {
        Workbook wb = new Workbook();
        Worksheet first = wb.addNamedSheet("Plan");
        Worksheet second = wb.addNamedSheet("Notes");
        Workbook.CellFormat dateFormat = wb.newStyle();
        dateFormat.numberFormat = wb.addNumberFormat("dd/mm/yyyy");
        // The heading holds & and <, so the writer has to escape them in XML and the reader
        // unescape them for the later equality check to hold.
        first.createHeadingRow("Title & <more>");
        Row row = first.addRow();
        row.setSharedString(0, "Smith \"A\"").setStyle(first.getTitleCellFormat());
        row.setNumber(1, 12.25);
        // 45366 is stored as an integer with a dd/mm/yyyy number format; read back it must still
        // be a Number cell with its format kept.
        row.setInteger(2, 45366).setStyle(dateFormat);
        // Per the assertion that follows, columns 0 to 2 of row 1 give the range A1:C1.
        first.addMergedRange(0, 1, 2, 1);
        second.addRow().setSharedString(0, "Smith \"A\"");
        second.addRow().setSharedString(1, "second");
        File file = tmp.newFile("book.xlsx");
        assertTrue(wb.writeToStream(context, new FileOutputStream(file)));
        assertTrue(entry(file, "xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"A1:C1\"/>"));

        Workbook back = new Workbook();
        assertTrue(back.readFromFile(file));
        assertEquals(2, back.getSheetCount());
        Worksheet plan = back.findSheetById(1);
        assertEquals("Plan", plan.name);
        assertEquals("Notes", back.findSheetById(2).name);
        // Rows are 1-based here: the heading made row 1 and the first addRow made row 2.
        assertEquals("Title & <more>", plan.getOrAddRow(1).getString(0, null));
        Row read = plan.getOrAddRow(2);
        assertEquals("Smith \"A\"", read.getString(0, null));
        assertTrue(read.getCellStyle(0).font.bold);
        assertEquals(12.25, read.getNumber(1, 0), 1e-9);
        assertEquals(45366, read.getInt(2, 0));
        assertNotNull(read.getCellStyle(2).numberFormat);
        assertEquals(Workbook.Worksheet.Cell.CellType.Number, read.getType(2));
        assertEquals("second", back.findSheetById(2).getOrAddRow(2).getString(1, null));
        // the file read back writes again with the merged range kept
        File again = tmp.newFile("again.xlsx");
        assertTrue(back.writeToStream(context, new FileOutputStream(again)));
        assertTrue(entry(again, "xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"A1:C1\"/>"));
    }

    @Test
    public void fillsATemplateLikeExportPreference() throws Exception {
        // a small template: labelled, styled cells and one width per column
        Workbook template = new Workbook();
        Worksheet sheet = template.addNamedSheet("S140");
        for (int col = 0; col < 12; col++) sheet.addColumn(20f);
        Workbook.CellFormat bold = sheet.getTitleCellFormat();
        Row row = sheet.addRowAt(4);
        row.setSharedString(10, "old").setStyle(bold);
        row.setSharedString(9, "keep");
        File file = tmp.newFile("S140.xlsx");
        Uri uri = Uri.fromFile(file);
        assertTrue(template.writeToUri(context, uri));

        Workbook wb = new Workbook();
        assertTrue(wb.readFromUri(context, uri));
        Worksheet worksheet = wb.findSheetById(1);
        // Halves column 10 from 20 to 10, the value checked after the second read.
        worksheet.findColumn(10).setWidth(worksheet.findColumn(10).getWidth() * 0.5f);
        // setCellText takes column then 0-based row: (10, 0) lands in row 1, (10, 3) in row 4 and
        // (3, 29) in row 30, as the read-back checks show; rows 1 and 30 aren't in the template
        // and must be created.
        worksheet.setCellText(10, 0, "Date");
        worksheet.setCellText(1, 0, "Congregation & Co");
        // Overwrites "old" in K4, which must keep its bold style while "keep" in column 9 of the
        // same row stays.
        worksheet.setCellText(10, 3, "Chairman");
        worksheet.setCellText(3, 29, "Conductor");
        assertTrue(wb.writeToUri(context, uri));

        Workbook result = new Workbook();
        assertTrue(result.readFromFile(file));
        Worksheet filled = result.findSheetById(1);
        assertEquals("S140", filled.name);
        assertEquals(10f, filled.findColumn(10).getWidth(), 0.001f);
        assertEquals("Date", filled.getOrAddRow(1).getString(10, null));
        assertEquals("Congregation & Co", filled.getOrAddRow(1).getString(1, null));
        Row labelled = filled.getOrAddRow(4);
        assertEquals("Chairman", labelled.getString(10, null));
        assertTrue(labelled.getCellStyle(10).font.bold);
        assertEquals("keep", labelled.getString(9, null));
        assertEquals("Conductor", filled.getOrAddRow(30).getString(3, null));
        String xml = entry(file, "xl/worksheets/sheet1.xml");
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
        // K4 must appear once and the sheet must still have a single sheetView.
        assertEquals(1, xml.split("r=\"K4\"", -1).length - 1);
        assertEquals(1, xml.split("<sheetView ", -1).length - 1);
    }

    @Test
    public void readsAFileWhoseSheetsWereMovedAndKeepsItsOtherElementsInPlace() throws Exception {
        Workbook wb = new Workbook();
        wb.addNamedSheet("Plan").addRow().setSharedString(0, "plan");
        wb.addNamedSheet("Notes").addRow().setSharedString(0, "notes");
        File file = tmp.newFile("book.xlsx"), moved = tmp.newFile("moved.xlsx");
        assertTrue(wb.writeToStream(context, new FileOutputStream(file)));
        // as saved after Notes was made before Plan: each sheet keeps its file and r:id, the sheetIds follow the new order;
        // the first sheet has a conditional format, which belongs after its cells
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(moved))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String xml = text(in);
                if (e.getName().equals("xl/workbook.xml"))
                    xml = xml.replace("sheetId=\"1\"", "sheetId=\"0\"").replace("sheetId=\"2\"", "sheetId=\"1\"").replace("sheetId=\"0\"", "sheetId=\"2\"");
                if (e.getName().equals("xl/worksheets/sheet1.xml"))
                    xml = xml.replace("</sheetData>", "</sheetData><conditionalFormatting sqref=\"A1\"><cfRule type=\"expression\" priority=\"1\"><formula>TRUE</formula></cfRule></conditionalFormatting>");
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(xml.getBytes("UTF-8"));
            }
        }
        Workbook back = new Workbook();
        assertTrue(back.readFromFile(moved));
        // findSheetById must still return Plan for 1 after the sheetId values were swapped.
        assertEquals("Plan", back.findSheetById(1).name);
        assertEquals("plan", back.findSheetById(1).getOrAddRow(1).getString(0, null));
        assertEquals("Notes", back.findSheetById(2).name);
        File again = tmp.newFile("again.xlsx");
        assertTrue(back.writeToStream(context, new FileOutputStream(again)));
        String xml = entry(again, "xl/worksheets/sheet1.xml");
        // The sheet XML is the failure message; SpreadsheetML orders conditionalFormatting after
        // sheetData and before pageMargins, so the rewrite must keep it between them.
        assertTrue(xml, xml.indexOf("<conditionalFormatting") > xml.indexOf("</sheetData>"));
        assertTrue(xml, xml.indexOf("<conditionalFormatting") < xml.indexOf("<pageMargins"));
    }
}
