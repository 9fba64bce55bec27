package xlsx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Excel Workbook class.  Contains Worksheets.
 */
public class Workbook {

    /**
     * XmlPullParser.require does not test the namespace when it is given as null, so every require
     * below matches on event type and local name only.
     */
    private static final String NO_NAMESPACE = null;

    private String title;
    private String application;
    private List<Relationship> relationships;

    private List<Drawing> drawings;
    private List<ImageData> media;
    private Colors colors;
    private TableStyles defaultSettings;

    private CellFormat headerCell;
    private CellFormat borderStyle;

    public static class CellStyle {
        private String name;
        private int builtinId;
        private int customBuiltin;
        private int hidden;
        private int iLevel;
        private int xfId;

        /**
         * -1 marks an attribute as absent. write() omits builtinId, iLevel and xfId when they are
         * negative. customBuiltin and hidden are omitted only when they equal exactly -1, so other
         * negative values of those two are still written.
         */
        public CellStyle() {
            builtinId = -1;
            customBuiltin = -1;
            hidden = -1;
            iLevel = -1;
            xfId = -1;
        }

        public void write(XmlWriter xml) {
            xml.openTag("cellStyle");
            if (builtinId >= 0) {
                xml.intAttribute("builtinId", builtinId);
            }
            if (customBuiltin != -1) {
                xml.intAttribute("customBuiltin", customBuiltin);
            }
            if (hidden != -1) {
                xml.intAttribute("hidden", hidden);
            }
            if (iLevel >= 0) {
                xml.intAttribute("iLevel", iLevel);
            }
            if (xfId >= 0) {
                xml.intAttribute("xfId", xfId);
            }
            // The name is written after the numeric attributes. It is omitted when null, which is
            // its state unless readCellStyle found a "name" attribute.
            if (name != null) {
                xml.attribute("name", name);
            }
            xml.closeEmptyTag();
        }
    }

    public static class DifferentialFormat {
        public Font font;
        public Fill fill;
        public Border border;
        public NumberFormat numFmt;
        public Alignment alignment;
        public Protection protection;
        private int dxfId;

        public DifferentialFormat(int dxfId) {
            this.dxfId = dxfId;
        }

        /**
         * Parts left null are not written. Those that are set appear in the fixed order font,
         * fill, border, numFmt, alignment, protection.
         */
        public void write(XmlWriter xml) {
            xml.startTag("dxf");
            if (font != null) {
                font.write(xml);
            }
            if (fill != null) {
                fill.write(xml);
            }
            if (border != null) {
                border.write(xml);
            }
            if (numFmt != null) {
                numFmt.write(xml);
            }
            if (alignment != null) {
                alignment.write(xml);
            }
            if (protection != null) {
                protection.write(xml);
            }
            xml.endTag();
        }
    }


    int counter = 0;

    private List<Worksheet> sheets = new ArrayList<>();
    private List<Font> fonts = new ArrayList<>();
    private List<CellFormat> cellStyleFormats = new ArrayList<>();
    private List<CellFormat> cellFormats = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private List<DifferentialFormat> dxfs = new ArrayList<>();
    private List<Fill> fills = new ArrayList<>();
    private List<Border> borders = new ArrayList<>();
    private List<NumberFormat> numberFormats = new ArrayList<>();

    private CellFormat defaultCellFormat;
    private Font defaultFont;
    private Fill defaultFill;
    private Border defaultBorder;

    private CellFormat addCellXf(int id) {
        var xf = new CellFormat(id);
        cellFormats.add(xf);
        return xf;
    }

    private CellFormat cellStyleXf;

    private SharedStringTable sharedStrings;


    private void readBorders(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        int i = 0;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("border")) {
                // Only border elements advance the index, so ids match the order of border entries
                // alone.
                readBorder(parser, name, i++);
            } else {
                skipElement(parser);
            }
        }
    }


    private void readRow(XmlPullParser parser, String elementTag, Worksheet worksheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        // Attributes must be read while the row's start tag is current. Once parser.next() moves
        // on, getAttributeValue no longer refers to this element, so all attribute reads stay
        // above the child loop. A row without "r" is placed at row 1.
        int r = getIntAttribute(parser, "r", 1);
        Worksheet.Row row = worksheet.addRowAt(r);
        row.hidden = getIntAttribute(parser, "hidden", row.hidden);
        row.style = findCellFormat(parser);
        row.customFormat = getIntAttribute(parser, "customFormat", row.customFormat);
        row.ph = getIntAttribute(parser, "ph", row.ph);
        row.height = getFloatAttribute(parser, "ht", row.height);
        row.customHeight = getIntAttribute(parser, "customHeight", row.customHeight);
        row.thickBot = getIntAttribute(parser, "thickBot", row.thickBot);
        row.thickTop = getIntAttribute(parser, "thickTop", row.thickTop);
        row.outlineLevel = getIntAttribute(parser, "outlineLevel", row.outlineLevel);
        row.collapsed = getIntAttribute(parser, "collapsed", row.collapsed);
        row.spans = getStringAttribute(parser, "spans", row.spans);

        // The first END_TAG ends the loop. This works only because every child reader, including
        // skipElement, leaves the parser on that child's own end tag. A reader that stops short
        // would make this loop end at the child's end tag instead of the row's.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("c")) {
                readCell(parser, name, row);
            } else {
                skipElement(parser);
            }
        }
    }


    private Drawing addDrawing() {
        if (drawings == null) drawings = new ArrayList<>();
        // Drawing ids start at 1 and equal the list size after the add. The list is created on
        // first use and stays null until a drawing is added.
        Drawing drawing = new Drawing(drawings.size() + 1);
        drawings.add(drawing);
        return drawing;
    }

    private void readCell(XmlPullParser parser, String elementTag, Worksheet.Row row) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        String r = getStringAttribute(parser, "r", "");
        Worksheet.Cell cell = row.cellAt(Worksheet.Column.columnIndex(r));
        cell.style = findCellFormat(parser);
        cell.cellMetadata = getIntAttribute(parser, "cm", cell.cellMetadata);
        cell.valueMetadata = getIntAttribute(parser, "vm", cell.valueMetadata);
        cell.showPhonetic = getIntAttribute(parser, "ph", cell.showPhonetic);
        String t = getStringAttribute(parser, "t", "");

        // A missing or unrecognised "t" makes the cell a Number. "str" and "e" keep the raw text
        // as their value, because the switch below has no case for them.
        cell.type = t.equals("str") ?
                Worksheet.Cell.CellType.StringX :
                t.equals("s") ?
                        Worksheet.Cell.CellType.SharedString :
                        t.equals("inlineStr") ?
                                Worksheet.Cell.CellType.RichText :
                                t.equals("e") ?
                                        Worksheet.Cell.CellType.Error :
                                        t.equals("d") ?
                                                Worksheet.Cell.CellType.Date :
                                                t.equals("b") ?
                                                        Worksheet.Cell.CellType.Boolean :
                                                        Worksheet.Cell.CellType.Number;

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "is":
                    Worksheet.RichText inlineText = new Worksheet.RichText();
                    inlineText.addPart(readRichTextRun2(parser, name));
                    cell.value = inlineText;
                    break;
                case "f":
                    cell.formula = readFormula(parser, name);
                    break;

                case "v":
                    String cellValue = readTextElement(parser, name);

                    Object value = cellValue;
                    // An empty or missing <v> leaves cell.value unchanged, so a value set earlier
                    // from "is" survives it. If both "is" and "v" are present, the one read later
                    // wins.
                    if (value != null && cellValue.length() > 0) {
                        switch (cell.type) {
                            case Date:
                                value = parseDate(cellValue);
                                break;

                            case Boolean:
                                value = parseBoolean(cellValue);
                                break;

                            case Number:
                                // Double.parseDouble throws NumberFormatException on non-numeric
                                // text, and that aborts the whole read. For example, "1.5" gives
                                // 1.5 and "1E3" gives 1000.0.
                                value = Double.parseDouble(cellValue);
                                break;

                            case SharedString:
                                // A shared-string cell holds the Integer index into the shared
                                // string table, not the text. For example, "3" refers to the
                                // fourth si item.
                                value = Integer.valueOf(cellValue);
                                break;

                            default:
                                break;
                        }
                        cell.value = value;
                    }
                    break;
                default:
                    skipElement(parser);
                    break;

            }
        }
        // This confirms that the loop stopped on this cell's own end tag, not on a child's.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, elementTag);
    }
    private void readCellXfAttributes(XmlPullParser parser, String elementTag, CellFormat xf) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        // All ids are resolved while the xf start tag is current, before the child loop moves the
        // parser off it.
        xf.font = findFont(parser, "fontId");
        xf.fill = findFill(parser, "fillId");
        xf.border = findBorder(parser, "borderId");
        xf.numberFormat = findNumFmt(parser, "numFmtId");
        // xfId links this format to an entry of the cell style formats, not to another cellXfs
        // entry.
        xf.parentFormat = findCellStyleFormat(parser, "xfId");
        xf.applyNumberFormat = getIntAttribute(parser, "applyNumberFormat", xf.applyNumberFormat);
        xf.applyAlignment = getIntAttribute(parser, "applyAlignment", xf.applyAlignment);
        xf.applyProtection = getIntAttribute(parser, "applyProtection", xf.applyProtection);
        xf.applyFont = getIntAttribute(parser, "applyFont", xf.applyFont);
        xf.applyFill = getIntAttribute(parser, "applyFill", xf.applyFill);
        xf.applyBorder = getIntAttribute(parser, "applyBorder", xf.applyBorder);
        xf.pivotButton = getIntAttribute(parser, "pivotButton", xf.pivotButton);
        xf.quotePrefix = getIntAttribute(parser, "quotePrefix", xf.quotePrefix);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "alignment":
                    xf.alignment = parseAlignment(parser, name);
                    break;
                case "protection":
                    xf.protection = readProtection(parser, name);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }



    private void readFontProperties(XmlPullParser parser, String elementTag, RunProperties properties) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "t":
                    properties.richText = readRichTextRun(parser, name);
                    // readRichTextRun and readColor have already moved past their own end tag
                    // (readColor does so in its finally), so "continue" skips the nextTag below.
                    // Switching these cases to break would consume the parent's end tag.
                    continue;
                case "color":
                    properties.color = readColor(parser, name);
                    continue;
                case "sz":
                    properties.fontSize = getFloatAttribute(parser, "val", properties.fontSize);
                    break;
                case "b":
                    // When "val" is missing, the flag is set: <b/> means bold. This differs from
                    // sz, charset and family, which keep the previous value when their attribute
                    // is missing.
                    properties.bold = getBooleanAttribute(parser, "val", true);
                    break;
                case "i":
                    properties.italic = getBooleanAttribute(parser, "val", true);
                    break;
                case "u":
                    properties.underline = getBooleanAttribute(parser, "val", true);
                    break;
                case "outline":
                    properties.outline = getBooleanAttribute(parser, "val", true);
                    break;
                case "strike":
                    properties.strike = getBooleanAttribute(parser, "val", true);
                    break;
                case "condense":
                    properties.condense = getBooleanAttribute(parser, "val", true);
                    break;
                case "extend":
                    properties.extend = getBooleanAttribute(parser, "val", true);
                    break;
                case "shadow":
                    properties.shadow = getBooleanAttribute(parser, "val", true);
                    break;
                case "charset":
                    properties.charset = getIntAttribute(parser, "val", properties.charset);
                    break;
                case "family":
                    properties.family = getIntAttribute(parser, "val", properties.family);
                    break;
                case "vertAlign":
                    // A missing val gives "" here rather than the previous value, so a second
                    // vertAlign without val clears the first.
                    properties.vertAlign = getStringAttribute(parser, "val", "");
                    break;
                case "rFont":
                    properties.fontName = getStringAttribute(parser, "val", properties.fontName);
                    break;
                case "scheme":
                    properties.scheme = getStringAttribute(parser, "val", properties.scheme);
                    break;
                default:
                    skipElement(parser);
                    continue;
            }
            // attribute-only elements: move past their end tag
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, elementTag);
    }


    private void readCellXfs(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        int i = 0;

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("xf")) {
                // The id is the zero-based position among xf children of this element. Skipped
                // non-xf children do not advance it. For example, three xf elements get ids 0, 1
                // and 2.
                readCellXfAttributes(parser, name, addCellXf(i++));
            } else {
                skipElement(parser);
            }
        }
    }

    private void readSharedStringItem(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        // The item's index is the table size before the add. Items are therefore numbered 0, 1, 2…
        // in document order, which is the index that shared-string cells store. sharedStrings must
        // already exist; readSharedStringTable creates it.
        SharedStringTable.SharedStringItem item = new SharedStringTable.SharedStringItem(sharedStrings.size());
        sharedStrings.addItem(item);
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) break;
            if (eventType != XmlPullParser.START_TAG) continue;

            String name = parser.getName();
            switch (name) {
                case "t":
                    item.text = readRichTextRun(parser, name);
                    break;
                case "r":
                    item.addRun(readRichTextRun2(parser, name));
                    break;
                case "phoneticPr":
                    item.phonetic = readPhoneticProperties(parser, name);
                    break;
                case "rPh":
                    item.addPhoneticRun(readPhoneticRun(parser, name));
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }


    private void readCellStyle(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        var cellStyle = new CellStyle();
        // The style is added to the list before its attributes are read, so list position follows
        // document order.
        cellStyles.add(cellStyle);
        cellStyle.builtinId = getIntAttribute(parser, "builtinId", cellStyle.builtinId);
        cellStyle.customBuiltin = getIntAttribute(parser, "customBuiltin", cellStyle.customBuiltin);
        cellStyle.hidden = getIntAttribute(parser, "hidden", cellStyle.hidden);
        cellStyle.iLevel = getIntAttribute(parser, "iLevel", cellStyle.iLevel);
        cellStyle.name = getStringAttribute(parser, "name", cellStyle.name);
        cellStyle.xfId = getIntAttribute(parser, "xfId", cellStyle.xfId);
        // A single nextTag reaches this element's end tag only when cellStyle has no child
        // elements. The same holds for the nextTag calls in readColumn, readSheetFormat and
        // readRgbColor.
        parser.nextTag();
    }

    private void readSharedStringsFile(ZipInputStream zip) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlWriter.newParser(zip);
        // readSharedStringTable requires the parser to be on the sst start tag already, so the
        // parser returned by newParser must be positioned there.
        readSharedStringTable(parser);
    }

    private void readCellStyles(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("cellStyle")) {
                readCellStyle(parser, name);
            } else {
                skipElement(parser);
            }
        }
    }

    private void readSharedStringTable(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "sst");
        // Each sst read replaces any earlier table. "count" is copied from the attribute and is
        // not checked against the number of si items actually read.
        sharedStrings = new SharedStringTable();
        sharedStrings.count = getIntAttribute(parser, "count", sharedStrings.count);
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("si")) {
                readSharedStringItem(parser, name);
            } else {
                skipElement(parser);
            }
        }
    }

    private Fill addFill(int id) {
        var fill = new Fill(id);
        fills.add(fill);
        return fill;
    }

    private void readColumn(XmlPullParser parser, String elementTag, Worksheet sheet, int id) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        // The column slot is chosen by the caller's id, not by the min/max attributes read below.
        Worksheet.Column col = sheet.addColumnAt(id);
        col.min = getIntAttribute(parser, "min", col.min);
        col.max = getIntAttribute(parser, "max", col.max);
        col.width = getFloatAttribute(parser, "width", col.width);
        col.customWidth = getIntAttribute(parser, "customWidth", col.customWidth);
        // bestFit defaults to -1 when absent rather than to the column's current value, unlike the
        // other attributes here.
        col.bestFit = getIntAttribute(parser, "bestFit", -1);
        col.hidden = getIntAttribute(parser, "hidden", col.hidden);
        col.style = findCellFormat(parser);
        col.collapsed = getIntAttribute(parser, "collapsed", col.collapsed);
        col.outlineLevel = getIntAttribute(parser, "outlineLevel", col.outlineLevel);
        col.phonetic = getIntAttribute(parser, "phonetic", col.phonetic);
        parser.nextTag();
    }


    private void readSheetData(XmlPullParser parser, String elementTag, Worksheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) break;
            if (eventType != XmlPullParser.START_TAG) continue;

            String name = parser.getName();
            if (name.equals("row")) {
                readRow(parser, name, sheet);
            } else {
                skipElement(parser);
            }
        }
    }


    // the first of indexed, rgb, theme, tint and auto that is set decides the color
    private Color2 readColor(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        try {
            int indexed = getIntAttribute(parser, "indexed", -1);
            if (indexed != -1) {
                var color = new Color2();
                color.indexed = indexed;
                return color;
            }
            String val = getStringAttribute(parser, "rgb", "");
            // An empty rgb attribute counts as absent and falls through to theme.
            if (val.length() > 0) return new Color2(val);
            int theme = getIntAttribute(parser, "theme", -1);
            if (theme != -1) return new Color2(theme);
            float tint = getFloatAttribute(parser, "tint", 0f);
            // -0 is the int zero widened to float, so only a non-zero tint counts. tint="0" falls
            // through to the auto branch.
            if (tint != -0) return new Color2(tint);
            return new Color2(getBooleanAttribute(parser, "auto", false));
        } finally {
            parser.nextTag();
        }
    }

    private void readSheetFormat(XmlPullParser parser, String elementTag, SheetFormat sheetFormat) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        sheetFormat.baseColWidth = getIntAttribute(parser, "baseColWidth", sheetFormat.baseColWidth);
        sheetFormat.customHeight = getIntAttribute(parser, "customHeight", sheetFormat.customHeight);
        sheetFormat.defaultColWidth = getFloatAttribute(parser, "defaultColWidth", sheetFormat.defaultColWidth);
        sheetFormat.defaultRowHeight = getFloatAttribute(parser, "defaultRowHeight", sheetFormat.defaultRowHeight);
        sheetFormat.outlineLevelCol = getIntAttribute(parser, "outlineLevelCol", sheetFormat.outlineLevelCol);
        sheetFormat.outlineLevelRow = getIntAttribute(parser, "outlineLevelRow", sheetFormat.outlineLevelRow);
        sheetFormat.thickBottom = getIntAttribute(parser, "thickBottom", sheetFormat.thickBottom);
        sheetFormat.thickTop = getIntAttribute(parser, "thickTop", sheetFormat.thickTop);
        sheetFormat.zeroHeight = getIntAttribute(parser, "zeroHeight", sheetFormat.zeroHeight);
        parser.nextTag();
    }

    private void readColors(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        // Each colors element replaces the previous Colors. readRgbColor depends on this object,
        // so rgbColor entries are read only inside colors.
        colors = new Colors();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "indexedColors":
                    readIndexedColors(parser, name);
                    break;
                case "mruColors":
                    readMruColors(parser, name);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }


    private void readSheetView(XmlPullParser parser, String elementTag, Worksheet worksheet, SheetView.Selection selection) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        // The view is added before its attributes and children are read. It is listed even if
        // reading it later fails.
        worksheet.sheetViews.views.add(selection);

        selection.colorId = getIntAttribute(parser, "colorId", selection.colorId);
        selection.defaultGridColor = getIntAttribute(parser, "defaultGridColor", selection.defaultGridColor);
        selection.rightToLeft = getIntAttribute(parser, "rightToLeft", selection.rightToLeft);
        selection.topLeftCell = getStringAttribute(parser, "topLeftCell", selection.topLeftCell);
        selection.showGridLines = getIntAttribute(parser, "showGridLines", selection.showGridLines);
        selection.showRowColHeaders = getIntAttribute(parser, "showRowColHeaders", selection.showRowColHeaders);
        selection.showRuler = getIntAttribute(parser, "showRuler", selection.showRuler);
        selection.showFormulas = getIntAttribute(parser, "showFormulas", selection.showFormulas);
        selection.showOutlineSymbols = getIntAttribute(parser, "showOutlineSymbols", selection.showOutlineSymbols);
        selection.showWhiteSpace = getIntAttribute(parser, "showWhiteSpace", selection.showWhiteSpace);
        selection.showZeros = getIntAttribute(parser, "showZeros", selection.showZeros);
        selection.tabSelected = getIntAttribute(parser, "tabSelected", selection.tabSelected);
        selection.workbookViewId = getIntAttribute(parser, "workbookViewId", selection.workbookViewId);
        selection.windowProtection = getIntAttribute(parser, "windowProtection", selection.windowProtection);

        selection.view = getStringAttribute(parser, "view", selection.view);

        selection.zoomScale = getIntAttribute(parser, "zoomScale", selection.zoomScale);
        selection.zoomScaleNormal = getIntAttribute(parser, "zoomScaleNormal", selection.zoomScaleNormal);
        selection.zoomScalePageLayoutView = getIntAttribute(parser, "zoomScalePageLayoutView", selection.zoomScalePageLayoutView);
        selection.zoomScaleSheetLayoutView = getIntAttribute(parser, "zoomScaleSheetLayoutView", selection.zoomScaleSheetLayoutView);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("pane")) {
                // A later pane replaces an earlier one. Every other child is kept as a generic
                // element in document order, and the list is created on first use.
                selection.pane = new SheetView.Selection.Pane();
                parsePane(parser, name, selection.pane);
            } else {
                if (selection.selections == null) {
                    selection.selections = new ArrayList<>();
                }
                selection.selections.add(XmlWriter.readElement(parser, name));
            }
        }
    }

    private Font addFont(int id) {
        var font = new Font(id);
        fonts.add(font);
        return font;
    }

    private void readRgbColor(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        String argb = getStringAttribute(parser, "rgb", "");
        // Entries with an empty rgb are dropped. Later entries then shift down one index: in
        // rgb="", rgb="FF000000" the second becomes index 0.
        if (!argb.equals("")) {
            colors.addIndexedColor(argb);
        }
        parser.nextTag();
    }


    private void readSheetViews(XmlPullParser parser, String elementTag, Worksheet worksheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("sheetView")) {
                readSheetView(parser, name, worksheet, new SheetView.Selection());
            } else {
                skipElement(parser);
            }
        }
    }

    private DifferentialFormat addDxf(int id) {
        var dxf = new DifferentialFormat(id);
        dxfs.add(dxf);
        return dxf;
    }

    private void readIndexedColors(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("rgbColor")) {
                readRgbColor(parser, name);
            } else {
                skipElement(parser);
            }
        }
    }

    private Fill.GradientFill.GradientStop readGradientStop(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        var stop = new Fill.GradientFill.GradientStop();
        // A missing position keeps the stop's default. If a stop has several color children, the
        // last one wins.
        stop.position = getIntAttribute(parser, "position", stop.position);

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("color")) {
                stop.color = readColor(parser, name);
            } else {
                skipElement(parser);
            }
        }
        return stop;
    }

}
