package xlsx;

import android.annotation.SuppressLint;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Workbook {
    private static final String NO_NAMESPACE = null;
    private Font defaultFont;
    private String title;
    private String application;
    private List<Relationship> borders;
    private List<Drawing> drawings;
    private List<ImageData> media;
    private Colors colors;
    private TableStyles defaultSettings;
    private CellFormat headerCell;
    private CellFormat borderStyle;
    private CellFormat defaultCellFormat;
    int counter = 0;
    private List<Worksheet> sheets = new ArrayList<>();
    private List<Font> fonts = new ArrayList<>();
    private List<CellFormat> cellFormats = new ArrayList<>();
    private List<CellFormat> cellStyleFormats = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private List<DifferentialFormat> differentialFormats = new ArrayList<>();
    private List<Fill> fills = new ArrayList<>();
    private List<Border> borderList = new ArrayList<>();
    private List<NumberFormat> numberFormats = new ArrayList<>();
    private DecimalFormat decimalFormat = null;
    private Font currentFont;
    private Fill currentFill;
    private Border currentBorder;
    private CellFormat currentCellFormat;
    private SharedStrings sharedStrings;

    public static class CellStyle {
        private String name;
        private int builtinId = -1;
        private int customBuiltin = -1;
        private int hidden = -1;
        private int iLevel = -1;
        private int xfId = -1;

        public void write(XmlWriter output) {
            output.startEmptyTag("cellStyle");
            // builtinId, iLevel and xfId are written only when not negative. customBuiltin and
            // hidden are written whenever they differ from -1.
            if (this.builtinId >= 0) {
                output.intAttribute("builtinId", this.builtinId);
            }
            if (this.customBuiltin != -1) {
                output.intAttribute("customBuiltin", this.customBuiltin);
            }
            if (this.hidden != -1) {
                output.intAttribute("hidden", this.hidden);
            }
            if (this.iLevel >= 0) {
                output.intAttribute("iLevel", this.iLevel);
            }
            if (this.xfId >= 0) {
                output.intAttribute("xfId", this.xfId);
            }
            if (this.name != null) {
                output.attribute("name", this.name);
            }
            output.endEmptyTag();
        }
    }

    public static class Worksheet {
        private boolean visible = true;
        private List<Column> columns = new ArrayList<>();
        private List<Row> rows = new ArrayList<>();
        private SheetView sheetViews = new SheetView();
        private SheetFormat sheetFormat = new SheetFormat();
        private PageMargins pageMargins = new PageMargins();
        private List<MergedCell> mergedCells;
        public String name;
        private String relId;
        public Workbook workbook;
        private List<XmlWriter.Node> extensions;
        private SheetView.Selection sheetView;
        private String drawingRelId;
        private List<Relationship2> relationships;
        private PageSetup headerFooter;
        private List<Hyperlink> hyperlinks;
        private int number;
        private PrintOptions printOptions;
        public int index;

        public static class MergedCell {
            private CellRange range;

            public MergedCell(int leftCol, int topRow, int rightCol, int bottomRow) {
                this.range = new CellRange(leftCol, topRow, rightCol, bottomRow);
            }

            public MergedCell(String ref) {
                this.range = new CellRange(ref);
            }

            public MergedCell(CellRange range) {
                this.range = range;
            }

            public MergedCell copy() {
                return new MergedCell(this.range.copy());
            }

            public void write(XmlWriter output) {
                output.emptyElement("mergeCell", "ref", this.range.toString());
            }
        }

        public static class Cell {
            private Object value;
            private CellFormula formula;
            private CellFormat style;
            private Worksheet sheet;
            public int column;
            private int row;
            private CellType type;
            private int cellMetadata = -1;
            private int valueMetadata = -1;
            private int phonetic = -1;

            public enum CellType {
                StringX,
                SharedString,
                RichText,
                Number,
                Boolean,
                Date,
                Error;
            }

            public static class CellFormula {
                private String ref;
                private String type;
                private String text;
                private int aca = -1;
                private int bx = -1;
                private int ca = -1;
                private int del1 = -1;
                private int del2 = -1;
                private int dt2D = -1;
                private int si = -1;
                private String r1;
                private String r2;

                public CellFormula(String text) {
                    this.text = text;
                }

                /**
                 * Each attribute is written only when set, where -1 or null means absent. The
                 * formula text goes between the tags.
                 */
                public void write(XmlWriter output) {
                    output.startTag("f");
                    if (this.aca != -1) {
                        output.intAttribute("aca", this.aca);
                    }
                    if (this.bx != -1) {
                        output.intAttribute("bx", this.bx);
                    }
                    if (this.ca != -1) {
                        output.intAttribute("ca", this.ca);
                    }
                    if (this.del1 != -1) {
                        output.intAttribute("del1", this.del1);
                    }
                    if (this.del2 != -1) {
                        output.intAttribute("del2", this.del2);
                    }
                    if (this.dt2D != -1) {
                        output.intAttribute("dt2D", this.dt2D);
                    }
                    if (this.r1 != null) {
                        output.attribute("r1", this.r1);
                    }
                    if (this.r2 != null) {
                        output.attribute("r2", this.r2);
                    }
                    if (this.ref != null) {
                        output.attribute("ref", this.ref);
                    }
                    if (this.si != -1) {
                        output.intAttribute("si", this.si);
                    }
                    if (this.type != null) {
                        output.attribute("t", this.type);
                    }
                    output.closeStartTag(false);
                    output.writeText(this.text);
                    output.closeEndTag(false);
                }
            }

            public Cell(Worksheet sheet, int column, int row) {
                this.sheet = sheet;
                this.column = column;
                this.row = row;
                // New cells are numeric until a setter changes the type.
                this.type = CellType.Number;
            }

            /**
             * The copy shares the value, formula and style objects with this cell. Only the sheet
             * link is new.
             */
            private Cell copy(Worksheet newSheet) {
                Cell cell = new Cell(newSheet, this.column, this.row);
                cell.value = this.value;
                cell.formula = this.formula;
                cell.style = this.style;
                cell.type = this.type;
                cell.cellMetadata = this.cellMetadata;
                cell.valueMetadata = this.valueMetadata;
                cell.phonetic = this.phonetic;
                return cell;
            }

            // Drops a leading '=' and escapes the formula for use as XML text.
            private void setFormulaText(String f) {
                if (f != null) {
                    String body = f;
                    // Only one leading '=' is removed, so "==A1" keeps "=A1".
                    if (body.startsWith("=")) {
                        body = body.substring(1);
                    }
                    // The extra replacements run after escapeXml, so the ampersands they add are
                    // not escaped a second time.
                    f = Workbook.escapeXml(body).replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
                }
                // Any previous formula is replaced. The cell's value and type stay as they were.
                this.formula = new CellFormula(f);
            }

            public CellFormat getStyle() {
                return this.style;
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            public void setNumber(double d) {
                this.value = Double.valueOf(d);
                this.type = CellType.Number;
            }

            public void setInteger(int i) {
                this.value = Integer.valueOf(i);
                this.type = CellType.Number;
            }

            public void setSharedString(String s) {
                // Null or empty text stores no index, so the cell is written as an empty element
                // that still carries t="s". Otherwise the workbook's shared string table supplies
                // the index, which write emits as the value.
                this.value = (s == null || s.length() == 0) ? null : Integer.valueOf(this.sheet.workbook.sharedStrings.getIndex(s));
                this.type = CellType.SharedString;
            }

            public void write(XmlWriter output) {
                // A cell with neither a value nor a formula is written self-closing. It still
                // carries its reference, style and type attributes.
                boolean isEmpty = this.value == null && this.formula == null;
                if (isEmpty) {
                    output.startEmptyTag("c");
                } else {
                    output.startTag("c");
                }
                // The column is zero-based and the row is used as stored, so column 2, row 5 gives
                // "C5".
                output.attribute("r", Column.columnName(this.column) + this.row);
                if (this.style != null) {
                    output.intAttribute("s", this.style.index);
                }
                if (this.cellMetadata != -1) {
                    output.intAttribute("cm", this.cellMetadata);
                }
                if (this.valueMetadata != -1) {
                    output.intAttribute("vm", this.valueMetadata);
                }
                if (this.phonetic != -1) {
                    output.intAttribute("ph", this.phonetic);
                }
                switch (this.type) {
                    case StringX:
                        output.attribute("t", "str");
                        break;
                    case SharedString:
                        output.attribute("t", "s");
                        break;
                    case RichText:
                        output.attribute("t", "inlineStr");
                        break;
                    case Number:
                        output.attribute("t", "n");
                        break;
                    case Boolean:
                        output.attribute("t", "b");
                        break;
                    case Date:
                        output.attribute("t", "d");
                        break;
                    case Error:
                        output.attribute("t", "e");
                        break;
                }
                if (isEmpty) {
                    output.endEmptyTag();
                    return;
                }
                output.finishStartTag();
                if (this.formula != null) {
                    this.formula.write(output);
                }
                if (this.value != null) {
                    switch (this.type) {
                        case SharedString:
                            output.intElement("v", ((Integer) this.value).intValue());
                            break;
                        case RichText:
                            ((InlineString) this.value).write(output);
                            break;
                        case Number:
                            // Integer and Double values are both Number cells. The boxed type
                            // decides whether the value is written as an integer or a double.
                            if (this.value instanceof Integer) {
                                output.intElement("v", ((Integer) this.value).intValue());
                                break;
                            } else {
                                output.doubleElement("v", ((Double) this.value).doubleValue());
                                break;
                            }
                        case Boolean:
                            // Booleans are written as 1 or 0.
                            output.intElement("v", ((Boolean) this.value).booleanValue() ? 1 : 0);
                            break;
                        case Date:
                            output.textElement("v", formatDate((Date) this.value));
                            break;
                        case StringX:
                        default:
                            output.textElement("v", (String) this.value);
                            break;
                    }
                }
                output.endTag();
            }
        }

        public static class InlineString {
            private List<RunProperties> parts = new ArrayList<>();

            /**
             * Parts with null text are skipped, and an empty list gives an empty string.
             */
            public static String joinText(List<RunProperties> parts) {
                StringBuilder sb = new StringBuilder();
                for (RunProperties part : parts) {
                    String text = part.getText();
                    if (text != null) {
                        sb.append(text);
                    }
                }
                return sb.toString();
            }

            public RunProperties addPart(RunProperties part) {
                this.parts.add(part);
                return part;
            }

            public String getText() {
                return joinText(this.parts);
            }

            public void write(XmlWriter output) {
                output.startTag("is").finishStartTag();
                for (RunProperties part : this.parts) {
                    part.write(output);
                }
                output.endTag();
            }
        }

        /**
         * Cells are kept ordered by column, and rows write them in that order.
         */
        public static class Row {
            private List<Cell> cells = new ArrayList<>();
            private Worksheet sheet;
            private CellFormat defaultCellStyle;
            public int row;
            int customFormat = -1;
            public int hidden = -1;
            int outlineLevel = -1;
            int collapsed = -1;
            private float height = -1.0f;
            private int customHeight = -1;
            int phonetic = -1;
            int thickBot = -1;
            int thickTop = -1;
            String spans;
            private CellFormat rowStyle;

            public Row(Worksheet sheet, int row) {
                this.sheet = sheet;
                this.row = row;
            }

            private Cell findCell(int column) {
                for (Cell cell : this.cells) {
                    if (cell.column == column) {
                        return cell;
                    }
                }
                return null;
            }

            public void setDefaultCellStyle(CellFormat style) {
                this.defaultCellStyle = style;
            }

            public void write(XmlWriter output) {
                output.startTag("row").intAttribute("r", this.row);
                if (this.hidden != -1) {
                    output.intAttribute("hidden", this.hidden);
                }
                if (this.outlineLevel != -1) {
                    output.intAttribute("outlineLevel", this.outlineLevel);
                }
                if (this.collapsed != -1) {
                    output.intAttribute("collapsed", this.collapsed);
                }
                if (this.rowStyle != null) {
                    output.intAttribute("s", this.rowStyle.index);
                    output.intAttribute("customFormat", this.customFormat);
                }
                if (this.phonetic != -1) {
                    output.intAttribute("ph", this.phonetic);
                }
                if (this.height != -1.0f) {
                    output.floatAttribute("ht", this.height);
                }
                if (this.customHeight != -1) {
                    output.intAttribute("customHeight", this.customHeight);
                }
                if (this.thickBot != -1) {
                    output.intAttribute("thickBot", this.thickBot);
                }
                if (this.thickTop != -1) {
                    output.intAttribute("thickTop", this.thickTop);
                }
                if (this.spans != null) {
                    output.attribute("spans", this.spans);
                }
                output.finishStartTag();
                for (Cell cell : this.cells) {
                    cell.write(output);
                }
                output.endTag();
            }

            // Inserts the new cell so that the cells stay ordered by column.
            public Cell createCell(int column) {
                Cell cell = new Cell(this.sheet, column, this.row);
                // A row default style, when set, is applied to every cell created afterwards.
                // Existing cells keep theirs.
                if (this.defaultCellStyle != null) {
                    cell.setStyle(this.defaultCellStyle);
                }
                // Appending is the common case when columns arrive in ascending order. An equal
                // column goes to the insertion branch, so a second cell for a column already in
                // use is never appended after the first.
                if (this.cells.size() == 0 || this.cells.get(this.cells.size() - 1).column < column) {
                    this.cells.add(cell);
                } else {
                    // The last cell is already known to be at or past the new column, so the scan
                    // starts one before it. The new cell goes after the last cell with a smaller
                    // column and before any cell with the same column. For columns 1, 3, 5,
                    // creating 4 gives 1, 3, 4, 5, and creating 3 gives 1, 3(new), 3(old), 5, so
                    // findCell then returns the new one.
                    int i = this.cells.size() - 2;
                    while (i >= 0 && this.cells.get(i).column >= column) {
                        i--;
                    }
                    this.cells.add(i + 1, cell);
                }
                return cell;
            }

            public Cell setNumber(int column, double value) {
                Cell cell = createCell(column);
                cell.setNumber(value);
                return cell;
            }

            public Cell setInteger(int column, int value) {
                Cell cell = createCell(column);
                cell.setInteger(value);
                return cell;
            }

            public Cell setSharedString(int column, String value) {
                Cell cell = createCell(column);
                cell.setSharedString(value);
                return cell;
            }

            public Cell setHyperlinkString(int column, String value, String rId) {
                Cell cell = createCell(column);
                cell.setSharedString(value);
                int cellColumn = cell.column;
                int cellRow = cell.row;
                // The hyperlink is registered at the new cell's own column and row.
                this.sheet.addHyperlinkAt(cellColumn, cellRow, rId);
                return cell;
            }

            public Cell setFormula(int column, String formula) {
                Cell cell = createCell(column);
                cell.setFormulaText(formula);
                return cell;
            }

            public Cell setSumFormula(int column, int startRow, int endRow) {
                // The range covers one column between the two rows. Column 2 with rows 1 to 10
                // gives "SUM(C1:C10)".
                return setFormula(column, new CellRange(column, startRow, column, endRow).toSumFormula());
            }

            public void addHeight(float value) {
                // The offset is added to the sheet default, not to this row's current height. With
                // a default of 15, addHeight(5) gives 20 even if the row was already 30.
                setHeight(this.sheet.sheetFormat.defaultRowHeight + value);
            }

            /**
             * Cells are copied in the same column order and bound to the new sheet. Formats are
             * shared with the original row.
             */
            public Row copy(Worksheet sheet) {
                Row result = new Row(sheet, this.row);
                for (Cell cell : this.cells) {
                    result.cells.add(cell.copy(sheet));
                }
                result.defaultCellStyle = this.defaultCellStyle;
                result.customFormat = this.customFormat;
                result.hidden = this.hidden;
                result.outlineLevel = this.outlineLevel;
                result.collapsed = this.collapsed;
                result.height = this.height;
                result.customHeight = this.customHeight;
                result.phonetic = this.phonetic;
                result.spans = this.spans;
                result.thickBot = this.thickBot;
                result.thickTop = this.thickTop;
                result.rowStyle = this.rowStyle;
                return result;
            }

            public float getHeight() {
                // -1 means no height was set, so the sheet's default row height applies.
                if (this.height != -1.0f) {
                    return this.height;
                }
                return this.sheet.sheetFormat.defaultRowHeight;
            }

            public CellFormat getDefaultCellStyle() {
                return this.defaultCellStyle;
            }

            public CellFormat getCellStyle(int column) {
                // A cell must exist at this column.
                return findCell(column).getStyle();
            }

            public double getNumber(int i, double defValue) {
                Cell cell = findCell(i);
                if (cell != null && cell.value != null) {
                    String valueStr = null;
                    switch (cell.type) {
                        case StringX:
                            valueStr = (String) cell.value;
                            break;
                        case SharedString:
                            valueStr = this.sheet.workbook.sharedStrings.getString(((Integer) cell.value).intValue());
                            break;
                        case RichText:
                            valueStr = ((InlineString) cell.value).getText();
                            break;
                        case Number:
                            if (cell.value instanceof Integer) {
                                return ((Integer) cell.value).intValue();
                            }
                            return ((Double) cell.value).doubleValue();
                        case Boolean:
                            return ((Boolean) cell.value).booleanValue() ? 1.0d : 0.0d;
                        case Date:
                            // Dates come back as milliseconds since the epoch.
                            return ((Date) cell.value).getTime();
                    }
                    if (valueStr != null) {
                        try {
                            // Text is parsed as a float, so precision beyond a float is lost. Text
                            // that does not parse yields defValue.
                            return (double) Float.parseFloat(valueStr);
                        } catch (Throwable x) {
                            return defValue;
                        }
                    }
                }
                return defValue;
            }

            public int getInt(int i, int defValue) {
                Cell cell = findCell(i);
                if (cell != null && cell.value != null) {
                    String valueStr = null;
                    switch (cell.type) {
                        case StringX:
                            valueStr = (String) cell.value;
                            break;
                        case SharedString:
                            valueStr = this.sheet.workbook.sharedStrings.getString(((Integer) cell.value).intValue());
                            break;
                        case RichText:
                            valueStr = ((InlineString) cell.value).getText();
                            break;
                        case Number:
                            if (cell.value instanceof Integer) {
                                return ((Integer) cell.value).intValue();
                            }
                            // Doubles are truncated toward zero: 2.9 gives 2 and -2.9 gives -2.
                            return (int) ((Double) cell.value).doubleValue();
                        case Boolean:
                            return ((Boolean) cell.value).booleanValue() ? 1 : 0;
                        case Date:
                            return (int) ((Date) cell.value).getTime();
                    }
                    if (valueStr != null) {
                        try {
                            // Text must be a plain integer. Values such as "2.5" or " 2" yield
                            // defValue.
                            return Integer.parseInt(valueStr);
                        } catch (Throwable x) {
                            return defValue;
                        }
                    }
                }
                return defValue;
            }

            public String getString(int i, String defValue) {
                Cell cell = findCell(i);
                if (cell != null && cell.value != null) {
                    switch (cell.type) {
                        case SharedString:
                            return this.sheet.workbook.sharedStrings.getString(((Integer) cell.value).intValue());
                        case RichText:
                            return ((InlineString) cell.value).getText();
                        case Number:
                            if (cell.value instanceof Integer) {
                                return String.valueOf(cell.value);
                            }
                            if (this.sheet.workbook.decimalFormat == null) {
                                // One formatter is created on first use and kept on the workbook
                                // for all rows. The pattern "#" with at most four fraction digits
                                // and no grouping turns 1234.56789 into "1234.5679". The decimal
                                // separator comes from the default locale.
                                this.sheet.workbook.decimalFormat = new DecimalFormat("#");
                                this.sheet.workbook.decimalFormat.setMaximumFractionDigits(4);
                                this.sheet.workbook.decimalFormat.setGroupingUsed(false);
                            }
                            return this.sheet.workbook.decimalFormat.format(cell.value);
                        case Boolean:
                            // Booleans read back as "1" or "0", matching how they are written.
                            return ((Boolean) cell.value).booleanValue() ? "1" : "0";
                        case Date:
                            return formatDate((Date) cell.value);
                        case StringX:
                        default:
                            return (String) cell.value;
                    }
                }
                return defValue;
            }

            public Date getDate(int i) {
                Cell cell = findCell(i);
                if (cell != null && cell.value != null) {
                    switch (cell.type) {
                        case Date:
                            return (Date) cell.value;
                        default:
                            break;
                    }
                }
                // Missing cells and non-date cells give the epoch rather than null.
                return new Date(0);
            }

            public Cell.CellType getType(int column) {
                Cell cell = findCell(column);
                // A missing cell reports Number, the same type a new cell starts with.
                return cell != null ? cell.type : Cell.CellType.Number;
            }

            public Cell updateSharedString(int column, String value) {
                // An existing cell is reused and keeps its style and position. Otherwise a new
                // cell is created and picks up the row's default style.
                Cell cell = findCell(column);
                if (cell == null) {
                    return setSharedString(column, value);
                }
                cell.setSharedString(value);
                return cell;
            }

            public Cell updateFormula(int column, String formulaText) {
                // An existing cell keeps its style and value; only its formula changes.
                Cell cell = findCell(column);
                if (cell == null) {
                    return setFormula(column, formulaText);
                }
                cell.setFormulaText(formulaText);
                return cell;
            }

            public void setHeight(float height) {
                // Any explicit height marks the row as custom-height, so both attributes are
                // written.
                this.height = height;
                this.customHeight = 1;
            }
        }

        public static class Column {
            int min;
            int max;
            private float width = -1.0f;
            private int customWidth = -1;
            private int bestFit = 1;
            public int hidden = -1;
            int outlineLevel = -1;
            int collapsed = -1;
            private int index;
            int phonetic = -1;
            private CellFormat style;

            public Column(int index) {
                this.index = index;
                // min and max are one-based column numbers, while index is zero-based. Index 0
                // gives min = max = 1.
                this.max = index + 1;
                this.min = index + 1;
            }

            // Converts a column reference such as "AB" or "$AB1" to a zero-based index; digits are skipped.
            @SuppressLint("ObsoleteSdkInt")
            public static int columnIndex(String name) {
                int column = 0;
                int len = 0;
                for (char c : name.toUpperCase(Locale.ROOT).toCharArray()) {
                    // A '$' is accepted only as the first character. Anywhere else, as in "A$1",
                    // it throws.
                    if (c == '$') {
                        if (len != 0) {
                            throw new IllegalArgumentException("Bad col ref format '" + name + "'");
                        }
                    } else if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5' && c != '6' && c != '7' && c != '8' && c != '9') {
                        // Letters form a base-26 number with no zero digit. For "AB", A gives 1,
                        // then B gives 1 * 26 + 1 + 1 = 28, and the method returns 27.
                        column = ((column * 26) + (c - 'A')) + 1;
                    }
                    len++;
                }
                // Subtracting one makes the result zero-based. A name with no letters returns -1.
                return column - 1;
            }

            // Converts a zero-based index to its column letters (0 -> A, 26 -> AA).
            public static String columnName(int index) {
                StringBuilder sb = new StringBuilder();
                int c = index;
                while (true) {
                    // 65 is 'A'. The minus one after the division makes the letters bijective. For
                    // 27, the first pass gives 'B', then 27 / 26 - 1 = 0 gives 'A', then -1 ends
                    // the loop with "AB".
                    sb.insert(0, (char) ((c % 26) + 65));
                    c = (c / 26) - 1;
                    if (c < 0) {
                        return sb.toString();
                    }
                }
            }

            private Column copy() {
                Column col = new Column(this.index);
                col.min = this.min;
                col.max = this.max;
                col.width = this.width;
                col.customWidth = this.customWidth;
                col.bestFit = this.bestFit;
                col.style = this.style;
                col.hidden = this.hidden;
                col.outlineLevel = this.outlineLevel;
                col.collapsed = this.collapsed;
                col.phonetic = this.phonetic;
                return col;
            }

            public void addWidth(float value) {
                // Width starts at the -1 unset marker, so on a column with no width yet,
                // addWidth(10) leaves 9.
                this.width += value;
                this.customWidth = 1;
            }

            public float getWidth() {
                return this.width;
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            public void write(XmlWriter output) {
                output.startEmptyTag("col").intAttribute("min", this.min).intAttribute("max", this.max);
                if (this.width != -1.0f) {
                    output.floatAttribute("width", this.width);
                }
                if (this.customWidth != -1) {
                    output.intAttribute("customWidth", this.customWidth);
                }
                // bestFit starts at 1, so it is written for every column unless it is set to -1.
                if (this.bestFit != -1) {
                    output.intAttribute("bestFit", this.bestFit);
                }
                if (this.hidden != -1) {
                    output.intAttribute("hidden", this.hidden);
                }
                if (this.style != null) {
                    output.intAttribute("style", this.style.index);
                }
                if (this.outlineLevel != -1) {
                    output.intAttribute("outlineLevel", this.outlineLevel);
                }
                if (this.collapsed != -1) {
                    output.intAttribute("collapsed", this.collapsed);
                }
                if (this.phonetic != -1) {
                    output.intAttribute("phonetic", this.phonetic);
                }
                output.endEmptyTag();
            }
        }

        /**
         * References are kept as text. A range has a start and an optional end.
         */
        public static class CellRange {
            private String start;
            private String end;

            public CellRange(String start) {
                this.start = start;
                this.end = null;
            }

            public CellRange(String start, String end) {
                this.start = start;
                this.end = end;
            }

            public CellRange(int column, int row) {
                this(Column.columnName(column), row);
            }

            public CellRange(String column, int row) {
                this(column + row, (String) null);
            }

            public CellRange(int leftCol, int topRow, int rightCol, int bottomRow) {
                // Columns are zero-based and rows are used as given, so (0, 1, 2, 5) gives
                // "A1:C5".
                this(Column.columnName(leftCol) + topRow, Column.columnName(rightCol) + bottomRow);
            }

            public CellRange copy() {
                return new CellRange(this.start, this.end);
            }

            @Override
            public String toString() {
                // A single-cell range has no end and prints without a colon.
                if (this.end == null) {
                    return this.start;
                }
                return this.start.concat(":").concat(this.end);
            }

            public String toSumFormula() {
                return "SUM(" + toString() + ")";
            }
        }
    }

    private class Relationship {
        int id;
        String name;
    }
}
