package xlsx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Workbook {
    /**
     * Number format as held in the styles part: an id that cell formats write as numFmtId, and a
     * format code that only custom formats carry; readers and findNumFmt match formats by this id.
     */
    public static class NumberFormat {
        private int numFmtId;
        private String formatCode;

        public NumberFormat() {
        }

        public NumberFormat(int numFmtId2) {
            this.numFmtId = numFmtId2;
        }

        /**
         * Takes a zero-based position among custom formats rather than a final id: position 0
         * becomes id 164 and position 1 becomes 165. addNumberFormat passes the current list size
         * as that position.
         */
        public NumberFormat(int numFmtId2, String formatCode2) {
            this.formatCode = formatCode2;
            // custom number formats are numbered after the built-in ones
            this.numFmtId = numFmtId2 + 164;
        }

        /**
         * Only formats with a code are written. findNumFmt hands out detached formats with a null
         * code for ids the list lacks, so those ids appear only as numFmtId on cell formats and
         * never as numFmt elements.
         */
        public void write(XmlWriter xml) {
            if (this.formatCode != null) {
                xml.startTag("numFmt").intAttribute("numFmtId", this.numFmtId).attribute("formatCode", this.formatCode).endEmptyTag();
            }
        }
    }

    /**
     * Plain text of a t element, plus the flag that makes write add xml:space="preserve" so
     * leading and trailing blanks are kept by readers of the file.
     */
    public static class RichText {
        private String text;
        public boolean preserveSpace = false;

        public RichText() {
        }

        public RichText(String text2) {
            this.text = text2;
        }

        public String getText() {
            return this.text;
        }

        /**
         * Null or empty text writes nothing at all, not even an empty t element, so an empty run
         * or item has no t child on output.
         */
        public void write(XmlWriter xml) {
            String str = this.text;
            if (str != null && str.length() > 0) {
                if (this.preserveSpace) {
                    xml.textElementWithAttribute("t", "xml:space", "preserve", this.text);
                    return;
                }
                xml.textElement("t", this.text);
            }
        }
    }

    /**
     * Named cell style from the cellStyles list, pointing through xfId at a cell style format.
     * Unset values are negative: write leaves out builtinId, iLevel and xfId when below 0, and
     * customBuiltin and hidden when -1.
     */
    public static class CellStyle {
        private int xfId = -1;
        private int builtinId = -1;
        private int customBuiltin = -1;
        private int hidden = -1;
        private int iLevel = -1;
        private String name;

        public void write(XmlWriter xml) {
            xml.startTag("cellStyle");
            int i = this.builtinId;
            if (i >= 0) {
                xml.intAttribute("builtinId", i);
            }
            int i2 = this.customBuiltin;
            if (i2 != -1) {
                xml.intAttribute("customBuiltin", i2);
            }
            int i3 = this.hidden;
            if (i3 != -1) {
                xml.intAttribute("hidden", i3);
            }
            int i4 = this.iLevel;
            if (i4 >= 0) {
                xml.intAttribute("iLevel", i4);
            }
            int i5 = this.xfId;
            if (i5 >= 0) {
                xml.intAttribute("xfId", i5);
            }
            String str = this.name;
            if (str != null) {
                xml.attribute("name", str);
            }
            xml.endEmptyTag();
        }
    }

    /**
     * Formatting record of the dxfs list, referenced by table style elements through dxfId. Its
     * parts are built by readDxf as detached objects with index -1, not entries of the workbook's
     * font, fill or border lists.
     */
    public static class DifferentialFormat {
        private int dxfId;
        public Font font;
        public Fill fill;
        public Border border;
        public NumberFormat numFmt;
        public Alignment alignment;
        public Protection protection;

        public DifferentialFormat(int id) {
            this.dxfId = id;
        }

        /**
         * Children are written in the order font, numFmt, fill, alignment, protection, border, and
         * any part left null is skipped, so a dxf with no parts writes an empty dxf element.
         */
        public void write(XmlWriter xml) {
            xml.startParentTag("dxf");
            Font font2 = this.font;
            if (font2 != null) {
                font2.write(xml);
            }
            NumberFormat numberFormat = this.numFmt;
            if (numberFormat != null) {
                numberFormat.write(xml);
            }
            Fill fill2 = this.fill;
            if (fill2 != null) {
                fill2.write(xml);
            }
            Alignment alignment2 = this.alignment;
            if (alignment2 != null) {
                alignment2.write(xml);
            }
            Protection protection2 = this.protection;
            if (protection2 != null) {
                protection2.write(xml);
            }
            Border border2 = this.border;
            if (border2 != null) {
                border2.write(xml);
            }
            xml.endTag();
        }
    }

    /**
     * One sheet entry of workbook.xml: its sheetId, its display name and the r:id that points into
     * the workbook relationships. readArchive uses relId to find which sheet file the name belongs
     * to.
     */
    private class Relationship {
        int id;
        String name;
        String relId;
    }

    /**
     * Null namespace: require does not check the element's namespace, and attribute lookups pass
     * no namespace, so prefixed names such as r:id are given in full.
     */
    private static final String NO_NAMESPACE = null;
    /**
     * Formats handed out by getHeaderStyle, getBorderStyle and getPlainStyle; each is created on
     * first use and then reused, so repeated calls add no further entries to the style lists.
     */
    private CellFormat headerCell;
    private CellFormat borderStyle;
    private CellFormat defaultCellFormat;
    private String title;
    private String application;
    private Colors colors;
    /**
     * Sheets in workbook order. This order decides their order in workbook.xml and in the content
     * types, while each file name comes from the sheet's number.
     */
    private List<Worksheet> sheets = new ArrayList<>();
    /**
     * Sheet entries read from workbook.xml by readSheets; null until a workbook part has been
     * read, and replaced by a fresh list on every sheets element.
     */
    private List<Relationship> relationships;
    /**
     * Images read from xl/media entries, written back under xl/media with the same names; null
     * until the first image is met.
     */
    private List<ImageData> media;
    /**
     * Drawings, each numbered by id; the id picks the drawingN.xml file name and is the number a
     * sheet's drawing relationship points at.
     */
    private List<Drawing> drawings;
    /**
     * Written as the activeTab of the single workbook view in workbook.xml; it starts at 0.
     */
    int counter = 0;
    /**
     * Style lists written to styles.xml. An entry's index is its id in the file and has to equal
     * its position, because references write the stored index and the list is written in its own
     * order.
     */
    private List<Font> fonts = new ArrayList<>();
    private List<CellFormat> cellStyleFormats = new ArrayList<>();
    private List<CellFormat> cellFormats = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private List<DifferentialFormat> dxfs = new ArrayList<>();
    private List<Fill> fills = new ArrayList<>();
    private List<NumberFormat> numberFormats = new ArrayList<>();
    /**
     * Formatter shared by every Row.getString on this workbook, created the first time a double
     * cell is read as text.
     */
    private DecimalFormat decimalFormat = null;
    private TableStyles tableStyles;
    /**
     * Bold copy of the base font, built by getDefaultFont; defaultFont2 below is the plain base
     * font that copyBaseFont copies and that newStyle uses.
     */
    private Font defaultFont;
    private Fill defaultFill;
    private Border defaultBorder;
    /**
     * The first cell format (index 0), built in the constructor from the default font, fill and
     * border; readArchive replaces it with the file's first cell format when the file has any.
     */
    private CellFormat cellStyleXf;
    private Font defaultFont2;
    /**
     * Borders of the workbook; each Border's index is its borderId in cell formats.
     */
    private List<Border> borders2 = new ArrayList<>();
    /**
     * Shared string table; a cell of type SharedString stores an index into it, and
     * readSharedStrings replaces it when a file is read.
     */
    private SharedStrings sharedStrings;

    /**
     * Seeds the minimum style set a package needs: font 0 (Arial 10, black), fill 0 with pattern
     * none, fill 1 with lightGray, border 0, cell format 0 and the Normal style pointing at cell
     * style format 0. Each add uses the list size as index, so the order of these calls fixes the
     * ids.
     */
    public Workbook() {
        this.fonts.add(this.defaultFont2 = new Font(this.fonts.size()));
        Font font = this.defaultFont2;
        font.size = 10;
        font.color = new Color(Color.IndexedColor.Black);
        this.defaultFont2.name = "Arial";
        this.defaultFont2.family = 2;
        this.defaultFont2.scheme = "minor";
        this.defaultFill = addFillByStyle(Fill.FillPatternType.none);
        addFillByStyle(Fill.FillPatternType.lightGray);
        this.defaultBorder = addBorder();
        this.cellStyleXf = newStyle();
        // The cell style format is built directly with index 0 rather than through
        // addCellStyleFormat, holding the same default font, fill and border as cell format 0.
        CellFormat cf = new CellFormat(0, this.defaultFont2, this.defaultFill, this.defaultBorder);
        this.cellStyleFormats.add(cf);
        CellStyle cs = new CellStyle();
        cs.xfId = cf.index;
        cs.name = "Normal";
        cs.builtinId = 0;
        this.cellStyles.add(cs);
        this.sharedStrings = new SharedStrings();
    }

    /**
     * Appends a style format with the given id; readCellStyleFormats passes the running position,
     * so id and position agree.
     */
    private CellFormat addCellStyleFormat(int index) {
        CellFormat cellFormat = new CellFormat(index);
        this.cellStyleFormats.add(cellFormat);
        return cellFormat;
    }

    /**
     * Adds each color child of mruColors to the colors object that parseColors created for the
     * same colors element, so parseColors must have set it first. Other children are skipped.
     */
    private void readMruColors(XmlPullParser parser, String str) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, str);
        // Event 2 is START_TAG, 3 END_TAG and 4 TEXT in XmlPullParser. The loop ends at the first
        // end tag on this level, which is mruColors' own, because every child reader returns on
        // its child's end tag.
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String name = parser.getName();
                if (name.equals("color")) {
                    this.colors.addMruColor(readColor(parser, name));
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Returns the element's text, or an empty string when it has none. After a TEXT event nextTag
     * moves to the end tag; with no text, next has already landed there. Either way the parser is
     * left on the end tag the caller expects.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == 4) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Reads a text-only element and checks it ends on its own end tag; a child element inside
     * makes the second require throw.
     */
    private String readTextElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        String title2 = readText(parser);
        parser.require(3, NO_NAMESPACE, name);
        return title2;
    }

    /**
     * Each col child becomes a Column numbered by its position among col elements (0, 1, 2 ...);
     * readColumn then copies the min and max attributes over the position-based defaults.
     */
    private void readCols(XmlPullParser parser, String name, Worksheet sheet) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        int columnNumber = 0;
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String colTag = parser.getName();
                if (colTag.equals("col")) {
                    readColumn(parser, colTag, sheet, columnNumber);
                    columnNumber++;
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Resolves the s attribute: absent gives null, a listed index gives the shared object, and any
     * other index gives a detached CellFormat carrying only that number, which still writes back
     * as the same s. Sheets read before styles.xml get detached formats, since readArchive empties
     * the list first.
     */
    private CellFormat findCellFormat(XmlPullParser parser) {
        int index = getIntAttribute(parser, "s", -1);
        if (index == -1) {
            return null;
        }
        for (CellFormat cellFormat : this.cellFormats) {
            if (cellFormat.index == index) {
                return cellFormat;
            }
        }
        return new CellFormat(index);
    }

    /**
     * r is the number taken from the drawing's file name.
     */
    private void readDrawing(ZipInputStream is, int r) throws IOException, XmlPullParserException {
        parseDrawing(XmlWriter.newParser(is), r);
    }

    private void readStylesStream(ZipInputStream is) throws IOException, XmlPullParserException {
        parseStyleSheet(XmlWriter.newParser(is));
    }

    /**
     * Adds a drawing and replaces its position-based id with the file number r, so sheet
     * relationships naming drawingN.xml find it. The whole xdr:wsDr root is kept as one raw
     * element that Drawing.write replays; nothing inside is parsed.
     */
    private void parseDrawing(XmlPullParser parser, int r) throws IOException, XmlPullParserException {
        Drawing drawing = addDrawing();
        drawing.id = r;
        parser.require(2, NO_NAMESPACE, "xdr:wsDr");
        drawing.anchors = new ArrayList<>();
        drawing.anchors.add(XmlWriter.readElement(parser, parser.getName()));
    }

    /**
     * Dispatches each top-level styles child to its reader. cellXfs and cellStyleXfs resolve ids
     * against the fonts, fills, borders, numFmts and style formats read earlier in this pass, so
     * those must come first for shared objects to be found. Unknown children are skipped and not
     * kept.
     */
    private void parseStyleSheet(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, "styleSheet");
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String tagName = parser.getName();
                switch (tagName) {
                    case "numFmts":
                        parseNumFmts(parser, tagName);
                        break;
                    case "colors":
                        parseColors(parser, tagName);
                        break;
                    case "cellStyles":
                        readCellStyles(parser, tagName);
                        break;
                    case "cellStyleXfs":
                        readCellStyleFormats(parser, tagName);
                        break;
                    case "dxfs":
                        readDxfs(parser, tagName);
                        break;
                    case "borders":
                        readBorders(parser, tagName);
                        break;
                    case "fills":
                        readFills(parser, tagName);
                        break;
                    case "fonts":
                        readFonts(parser, tagName);
                        break;
                    case "tableStyles":
                        readTableStyles(parser, tagName);
                        break;
                    case "cellXfs":
                        readCellXfs(parser, tagName);
                        break;
                    default:
                        skipElement(parser);
                        break;
                }
            }
        }
    }

    /**
     * Stores the drawing element's r:id; Worksheet.getDrawing later follows it through the sheet's
     * relationships to the drawing number. nextTag expects the end tag next, so the element must
     * have no children.
     */
    private void readDrawingRelationship(XmlPullParser parser, String name, Worksheet sheet) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        sheet.drawingRelId = getStringAttribute(parser, "r:id", "");
        parser.nextTag();
    }

    /**
     * Adds the style to tableStyles before filling it, so readTableStyles must have created
     * tableStyles first. Missing attributes keep null name and pivot and table -1, which write
     * then leaves out.
     */
    private void readTableStyle(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        TableStyles.TableStyle style = new TableStyles.TableStyle();
        this.tableStyles.addTableStyle(style);
        style.name = getStringAttribute(parser, "name", style.name);
        style.pivot = getIntAttribute(parser, "pivot", style.pivot);
        style.table = getIntAttribute(parser, "table", style.table);
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String elementTag = parser.getName();
                if (elementTag.equals("tableStyleElement")) {
                    readTableStyleElement(parser, elementTag, style);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Creates the fill with the given id in the fills list, then reads the element into it.
     */
    private Fill readFill(XmlPullParser parser, String name, int index) throws IOException, XmlPullParserException {
        return readFillElement(parser, name, addFill(index));
    }

    /**
     * dxfId resolves to the DifferentialFormat with that id; if dxfs has not been read yet, a
     * detached one carrying only the id is made, which still writes the same dxfId. size keeps 1
     * and type null when absent.
     */
    private void readTableStyleElement(XmlPullParser parser, String name, TableStyles.TableStyle style) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        TableStyles.TableStyle.TableStyleElement element = new TableStyles.TableStyle.TableStyleElement();
        style.elements.add(element);
        element.dxfId = findOrCreateDxf(parser, "dxfId");
        element.size = getIntAttribute(parser, "size", element.size);
        element.type = getStringAttribute(parser, "type", element.type);
        parser.nextTag();
    }

    /**
     * Reads a fill element into the given Fill; pattern and gradient are both stored when present,
     * and Fill.write prefers the pattern.
     */
    private Fill readFillElement(XmlPullParser parser, String name, Fill fill) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String tagName = parser.getName();
                if (tagName.equals("patternFill")) {
                    fill.patternFill = parsePatternFill(parser, tagName);
                } else if (tagName.equals("gradientFill")) {
                    fill.gradientFill = readGradientFill(parser, tagName);
                } else {
                    skipElement(parser);
                }
            }
        }
        return fill;
    }

    /**
     * Replaces any earlier tableStyles object, so only the last tableStyles element of a part
     * survives; default style names stay null when absent.
     */
    private void readTableStyles(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        TableStyles styles = new TableStyles();
        this.tableStyles = styles;
        styles.defaultPivotStyle = getStringAttribute(parser, "defaultPivotStyle", styles.defaultPivotStyle);
        TableStyles current = this.tableStyles;
        current.defaultTableStyle = getStringAttribute(parser, "defaultTableStyle", current.defaultTableStyle);
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String styleTag = parser.getName();
                if (styleTag.equals("tableStyle")) {
                    readTableStyle(parser, styleTag);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Same lookup as findCellFormat but over fills and under the attribute name given: absent
     * gives null, an unknown id a detached Fill with that index.
     */
    private Fill findFill(XmlPullParser parser, String name) {
        int index = getIntAttribute(parser, name, -1);
        if (index == -1) {
            return null;
        }
        for (Fill fill : this.fills) {
            if (fill.index == index) {
                return fill;
            }
        }
        return new Fill(index);
    }

    /**
     * Reads a t element and keeps its xml:space="preserve" flag so RichText.write emits it again;
     * any other xml:space value is dropped.
     */
    private RichText readRichText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        RichText richText = new RichText();
        if (getStringAttribute(parser, "xml:space", "").equals("preserve")) {
            richText.preserveSpace = true;
        }
        richText.text = readText(parser);
        parser.require(3, NO_NAMESPACE, name);
        return richText;
    }

    /**
     * Builds one run from an element laid out like r (its rPr and t children), also used for the
     * is element of inline strings.
     */
    private RunProperties readRichTextRun2(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        RunProperties run = new RunProperties();
        readFontProperties(parser, name, run);
        return run;
    }

    /**
     * Closes and discards any Throwable from close; null is ignored, so finally blocks can pass
     * streams that never opened.
     */
    private static void closeQuietly(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Each fill gets its position among fill children as id (0, 1, 2 ...), matching the fillId
     * values cell formats use.
     */
    private void readFills(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        int id = 0;
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String fillName = parser.getName();
                if (fillName.equals("fill")) {
                    readFill(parser, fillName, id);
                    id++;
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    private void readWorkbookStream(ZipInputStream is) throws IOException, XmlPullParserException {
        parseWorkbook(XmlWriter.newParser(is));
    }

    /**
     * Parses a float attribute; an absent, empty or unparsable value returns the default v
     * unchanged.
     */
    private float getFloatAttribute(XmlPullParser parser, String name, float v) {
        String value = parser.getAttributeValue(NO_NAMESPACE, name);
        if (value != null && value.length() > 0) {
            try {
                v = Float.parseFloat(value);
            } catch (Throwable th) {
            }
        }
        return v;
    }

    /**
     * Appends a font with the given id to the fonts list, then reads the font element into it.
     */
    private Font readFontElement(XmlPullParser parser, String str, int index) throws IOException, XmlPullParserException {
        return readFont(parser, str, addFont(index));
    }

    /**
     * Only the sheets list of workbook.xml is read; every other child is skipped and not kept,
     * since writeToStream builds workbook.xml afresh.
     */
    private void parseWorkbook(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, "workbook");
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String tagName = parser.getName();
                if (tagName.equals("sheets")) {
                    readSheets(parser, tagName);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Parses an int attribute; a value with a decimal point is truncated through float first, so
     * "3.7" gives 3 and "-1.5" gives -1. Absent, empty or unparsable values return dflt.
     */
    private int getIntAttribute(XmlPullParser parser, String str, int dflt) {
        String val = parser.getAttributeValue(NO_NAMESPACE, str);
        if (val != null && val.length() > 0) {
            try {
                if (val.contains(".")) {
                    val = String.valueOf((int) Float.parseFloat(val));
                }
                return Integer.parseInt(val);
            } catch (Throwable th) {
            }
        }
        return dflt;
    }

    /**
     * Reads the child elements of a font into font. Attribute-only children break to nextTag,
     * which moves to their end tag; color and unknown children are consumed by readColor and
     * skipElement, so they continue past that step, as a second move would overrun the next
     * sibling.
     */
    private Font readFont(XmlPullParser parser, String fontTag, Font font) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, fontTag);
        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "vertAlign":
                    font.vertAlign = getStringAttribute(parser, "val", "");
                    break;
                case "extend":
                    font.extend = getBooleanAttribute(parser, "val", true);
                    break;
                case "family":
                    font.family = getIntAttribute(parser, "val", font.family);
                    break;
                case "outline":
                    font.outline = getBooleanAttribute(parser, "val", true);
                    break;
                case "scheme":
                    font.scheme = getStringAttribute(parser, "val", font.scheme);
                    break;
                case "shadow":
                    font.shadow = getBooleanAttribute(parser, "val", true);
                    break;
                case "strike":
                    font.strike = getBooleanAttribute(parser, "val", true);
                    break;
                case "condense":
                    font.condense = getBooleanAttribute(parser, "val", true);
                    break;
                // A flag element without val, as <b/>, means true; val="0" or "false" means false.
                case "b":
                    font.bold = getBooleanAttribute(parser, "val", true);
                    break;
                case "i":
                    font.italic = getBooleanAttribute(parser, "val", true);
                    break;
                case "u":
                    font.underline = getBooleanAttribute(parser, "val", true);
                    break;
                case "sz":
                    // Font sizes are whole numbers here: a size such as 10.5 is truncated to 10 by
                    // getIntAttribute.
                    font.size = getIntAttribute(parser, "val", font.size);
                    break;
                case "name":
                    font.name = getStringAttribute(parser, "val", "");
                    break;
                case "color":
                    // readColor consumes the element itself
                    font.color = readColor(parser, name);
                    continue;
                case "charset":
                    font.charset = getIntAttribute(parser, "val", font.charset);
                    break;
                default:
                    skipElement(parser);
                    continue;
            }
            parser.nextTag();
        }
        return font;
    }

    /**
     * Requires readSheets to have created relationships first. Only sheets already in this.sheets
     * whose number equals sheetId get the name. Two sheets sharing a number are both renamed, and
     * sheets added later are not renamed here; readArchive then names each sheet through its r:id
     * where the workbook's relationships were read. nextTag expects sheet to have no child elements.
     */
    private void readSheet(XmlPullParser parser, String sheetTag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, sheetTag);
        Relationship rel = new Relationship();
        rel.id = getIntAttribute(parser, "sheetId", rel.id);
        rel.name = getStringAttribute(parser, "name", rel.name);
        rel.relId = getStringAttribute(parser, "r:id", "");
        this.relationships.add(rel);
        for (Worksheet sheet : this.sheets) {
            if (sheet.number == rel.id) {
                sheet.name = rel.name;
            }
        }
        parser.nextTag();
    }

    /**
     * Returns the attribute's raw text, or dflt when absent; an empty value comes back as the
     * empty string, not dflt.
     */
    private String getStringAttribute(XmlPullParser parser, String str, String dflt) {
        String val = parser.getAttributeValue(NO_NAMESPACE, str);
        return val != null ? val : dflt;
    }

    /**
     * Resolves a font id: absent gives null, a listed id its font, any other id a detached Font
     * that keeps the number for writing.
     */
    private Font findFont(XmlPullParser parser, String name) {
        int index = getIntAttribute(parser, name, -1);
        if (index == -1) {
            return null;
        }
        for (Font font : this.fonts) {
            if (font.index == index) {
                return font;
            }
        }
        return new Font(index);
    }

    /**
     * Starts a fresh relationships list on every sheets element, so readArchive's naming pass only
     * sees entries from the last workbook part read.
     */
    private void readSheets(XmlPullParser parser, String sheetsTag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, sheetsTag);
        this.relationships = new ArrayList<>();
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String name = parser.getName();
                if (name.equals("sheet")) {
                    readSheet(parser, name);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Absent gives dflt; any present value other than "1" or "true" gives false.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String name, boolean dflt) {
        String value = parser.getAttributeValue(NO_NAMESPACE, name);
        return value != null ? isTrue(value) : dflt;
    }

    /**
     * Fonts get ids by position among font children, matching the fontId values in cell formats.
     */
    private void readFonts(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        int id = 0;
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String fontTag = parser.getName();
                if (fontTag.equals("font")) {
                    readFontElement(parser, fontTag, id);
                    id++;
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * r is the number from the worksheet's file name and becomes the sheet's number.
     */
    private void readWorksheetStream(ZipInputStream is, int r) throws IOException, XmlPullParserException {
        readWorksheet(XmlWriter.newParser(is), r);
    }

    /**
     * Reads the entry until read returns 0 or less and returns the bytes; any exception yields
     * null rather than a partial array. Only the buffer is closed, not the zip stream, so
     * readArchive can go on to the next entry.
     */
    private static byte[] readAllBytes(ZipInputStream is) {
        ByteArrayOutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            out = new ByteArrayOutputStream();
            while (true) {
                int read = is.read(buf);
                if (read <= 0) {
                    break;
                }
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        } catch (Exception e) {
            ignoreException(e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Reads a dxf's parts into detached objects (border, fill and font with index -1) that belong
     * to this dxf alone and are not added to the workbook lists; unknown children are skipped.
     */
    private void readDxf(XmlPullParser parser, String name, DifferentialFormat dxf) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case "protection":
                    dxf.protection = parseProtection(parser, tagName);
                    break;
                case "border":
                    dxf.border = parseBorder(parser, tagName, new Border(-1));
                    break;
                case "numFmt":
                    dxf.numFmt = parseNumFmt(parser, tagName, new NumberFormat());
                    break;
                case "fill":
                    dxf.fill = readFillElement(parser, tagName, new Fill(-1));
                    break;
                case "font":
                    dxf.font = readFont(parser, tagName, new Font(-1));
                    break;
                case "alignment":
                    dxf.alignment = parseAlignment(parser, tagName);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }

	
	/**
	 * Adds a sheet numbered by the file index and names it from a workbook entry whose sheetId
	 * equals that number, when workbook.xml was read first. Known children are parsed into the
	 * sheet; any other child is kept whole in extensions so Worksheet.write can place it back.
	 */
	private void readWorksheet(XmlPullParser parser,int index) throws XmlPullParserException, IOException
	{
		int id=index;
		Worksheet worksheet=addSheetWithId(id);
		if (relationships!=null) for (Relationship rel:relationships) if (rel.id==id) worksheet.name=rel.name;

		// Parse the worksheet.
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "worksheet");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			switch (name)
			{
			case "drawing":readDrawingRelationship(parser, name, worksheet);break;
			case "sheetFormatPr":readSheetFormat(parser, name, worksheet.sheetFormat); break;
			case "hyperlinks":
				readHyperlinks(parser, name, worksheet);
				break;
				
			// The pageSetup element is stored in the field named headerFooter, which
			// Worksheet.write emits after pageMargins.
			case "pageSetup": worksheet.headerFooter=new PageSetup(); parsePageSetup(parser,name,worksheet.headerFooter);break;
			case "printOptions": worksheet.printOptions= new PrintOptions(); parsePrintOptions(parser,name,worksheet.printOptions);break;
			// pageMargins updates the sheet's existing margins object, so attributes the element
			// lacks keep the PageMargins defaults.
			case "pageMargins": parsePageMargins(parser, name, worksheet.pageMargins); break;
			case "mergeCells": parseMergeCells(parser, name, worksheet);break;
			case "cols": readCols (parser,name, worksheet);break; 
			case "sheetData": readSheetData(parser, name, worksheet); break;
			case "sheetViews": readSheetViews(parser, name, worksheet);break;
			default: if (worksheet.extensions==null) worksheet.extensions=new ArrayList<>();
				worksheet.extensions.add(XmlWriter.readElement(parser,name));
				break;
			}
		}
	}
	
	// Parses an ISO 8601 date and time, accepting calendar, week and ordinal date forms.
	private static Date parseDate(String date)
	{
		// Parts the text omits keep these defaults, for example day 1 and time 00:00:00.
		int year=0,month=0,day=1,hour=0,minute=0,second=0;
		try
		{
			if (date!=null&&date.length()>0)
			{
				// Splits the date from the time at T: "2021-03-04T05:06:07Z" gives the date
				// "2021-03-04" and the time "05:06:07Z".
				String[] parts=date.split("T");
				if (parts.length>1)
				{
					// The time part is parsed before the date, so a time that fails to parse
					// (a malformed one, say) also leaves year, month and day at their defaults.
					// The "Z" is dropped and the fields are read as local time.
					String timePart=parts[1].replace("Z", "");
					// With colons, "05:06:07.250" yields hour 5, minute 6 and second 7; the
					// fraction after "." or "," is dropped.
					String[] time=timePart.split(":");
					if (time.length>1)
					{
						hour=Integer.parseInt(time[0]);
						minute=Integer.parseInt(time[1]);
						if (time.length>2) second=Integer.parseInt(time[2].split("[.,]")[0]);
					}
					else
					{
						// Without colons the time is read in fixed pairs: "0506" gives 05:06 and
						// "050607" gives 05:06:07.
						hour=Integer.parseInt(timePart.substring(0,2));
						if (timePart.length()>=4)
						{
							minute=Integer.parseInt(timePart.substring( 2,4));
							if (timePart.length()>=6) second=Integer.parseInt(timePart.substring(4,6));
						}
					}
				}
				date=parts[0];
				// A leading "--" marks a date without a year, which is given year 0000: "--03-04"
				// becomes "0000-03-04" and "--0304" becomes "00000304".
				if (date.startsWith("--")) 
				{
					date=date.substring(2);
					date=date.contains("-")?"0000-"+date:"0000"+date;
				}
				// Week dates: "2020-W05-3" gives year 2020, week 5, weekday 3, and the compact
				// "2020W053" is read by position to the same values. A missing week number counts
				// as 0.
				if (date.contains("W"))
				{
					parts=date.split("-");
					int weekNo,weekDay=0;
					if (parts.length>1)
					{
						year=Integer.parseInt(parts[0]);
						weekNo=Integer.parseInt(parts[1].substring(1));
						if (parts.length>2) weekDay=Integer.parseInt(parts[2]);
					}
					else
					{
						year=Integer.parseInt(date.substring(0,4));
						if (date.length()>=6)
						{
							weekNo=Integer.parseInt(date.substring(5,7));
							if (date.length()>=8) weekDay=Integer.parseInt(date.substring(7,8));
						}
						else weekNo=0;
					}
					// ISO weeks start on Monday and week 1 is the first with at least four days.
					// Weekday 1..7 (Monday..Sunday) maps to Calendar's Sunday-based numbers by
					// d%7+1, so 3 becomes 4 (Wednesday) and 7 becomes 1 (Sunday); no weekday picks
					// Thursday.
					Calendar cal=Calendar.getInstance();
					cal.setFirstDayOfWeek(Calendar.MONDAY);
					cal.setMinimalDaysInFirstWeek(4);
					cal.set(year,0,1,0,0,0);
					cal.set(Calendar.DAY_OF_WEEK,weekDay==0?Calendar.THURSDAY:weekDay%7+1);
					cal.set(Calendar.WEEK_OF_YEAR,weekNo);
					year=cal.get(Calendar.YEAR); 
					month=cal.get(Calendar.MONTH)+1;
					day=cal.get(Calendar.DATE);
				}
				else
				{
					// A two-part date is year and month ("2021-03"), or year and day of year when
					// the second part has three digits: "2021-032" is day 32, which is 1 February.
					parts=date.split("-");
					if (parts.length==2)
					{
						year=Integer.parseInt(parts[0]);
						if (parts[1].length()!=3) month=Integer.parseInt(parts[1]);
						else
						{
							// A three digit second part is the day of the year.
							int yearDay=Integer.parseInt(parts[1]);
							Calendar cal=Calendar.getInstance();
							cal.set(year,0,1,0,0,0);
							cal.add(Calendar.DAY_OF_YEAR,yearDay-1);
							month=cal.get(Calendar.MONTH)+1;
							day=cal.get(Calendar.DATE);
						}
					}
					else if (parts.length>2) 
					{
						year=Integer.parseInt(parts[0]);
						month=Integer.parseInt(parts[1]);
						day=Integer.parseInt(parts[2]);
					}
					else
					{
						// Undelimited dates are told apart by length: six digits are YYMMDD with
						// 70..99 in the 1900s and 00..69 in the 2000s ("210304" is 4 March 2021),
						// seven digits are YYYYDDD, and other lengths are YYYY with optional MM
						// and DD.
						if (date.length()==6) 
						{
							year=Integer.parseInt(date.substring(0,2)); 
							if (year>=70) year=year+1900; else year=year+2000;
							month=Integer.parseInt(date.substring(2,4));
							day=Integer.parseInt(date.substring(4,6));
						}
						else if (date.length()==7)
						{
							year=Integer.parseInt(date.substring(0,4));
							int yearDay=Integer.parseInt(date.substring(4,7));
							Calendar cal=Calendar.getInstance();
							cal.set(year,0,1,0,0,0);
							cal.add(Calendar.DAY_OF_YEAR,yearDay-1);
							month=cal.get(Calendar.MONTH)+1;
							day=cal.get(Calendar.DATE);
						}
						else
						{
							year=Integer.parseInt(date.substring(0,4));
							if (date.length()>=6)
							{	
								month=Integer.parseInt(date.substring(4,6));
								if (date.length()>=8) day=Integer.parseInt(date.substring(6,8));
							}
						}
					}
				}
			}
		}
		catch (Exception e) { ignoreException(e); }
		// Date counts years from 1900 and months from 0 and reads the fields in the default time
		// zone. A text that fails part way keeps whatever fields were parsed before the failure.
		return new Date(year-1900,month-1,day,hour,minute,second);
	}
	
	/**
	 * Print options of a sheet; each field uses -1 for unset and write leaves out every attribute
	 * still at -1.
	 */
	private static class PrintOptions
	{
		private int
		gridLines=-1,
		gridLinesSet=-1,
		draft=-1,
		horizontalCentered=-1,
		verticalCentered=-1;
		
		public void write(XmlWriter writer)
		{
			writer.openTag("printOptions");
			if (gridLines!=-1) writer.intAttribute("gridLines",gridLines);
			if (gridLinesSet!=-1) writer.intAttribute("gridLinesSet",gridLinesSet);
			if (draft!=-1) writer.intAttribute("draft",draft);
			if (horizontalCentered!=-1) writer.intAttribute("horizontalCentered",horizontalCentered);
			if (verticalCentered!=-1) writer.intAttribute("verticalCentered",verticalCentered);
			writer.closeEmptyTag();
		}
	}
	
	/**
	 * Finds a drawing by its id, which is its file number; gives null when none matches or no
	 * drawings exist yet.
	 */
	private Drawing findDrawing(int relid)
	{
		if (drawings!=null) for (Drawing draw:drawings) if (draw.id==relid) return draw;
		return null;
	}
	
	/**
	 * Resolves a dxfId attribute: absent gives null, and an id not yet in dxfs gives a detached
	 * DifferentialFormat that is not added to the list.
	 */
	private DifferentialFormat findOrCreateDxf(XmlPullParser parser,String name)
	{
		int id=getIntAttribute(parser, name, -1);
		if (id==-1) return null;
		for (DifferentialFormat dxf:dxfs) if (dxf.dxfId==id) return dxf;
		return new DifferentialFormat(id);
	}	
	
	private static String formatDate(Date date)
	{
		// Seconds are written, so a value passed through formatDate and then parseDate keeps
		// them. The "Z" is literal text, and the fields are local time, which matches how
		// parseDate reads them back.
		String dateString=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
		return dateString;
	}	
	
	/**
	 * Each dxf gets its position among dxf children as id, which is what dxfId attributes in table
	 * styles refer to.
	 */
	private void readDxfs(XmlPullParser parser,String tag) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		int counter=0;
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			if (name.equals("dxf")) readDxf(parser,name,addDxf(counter++));
			else skipElement(parser);
		}
	}

	/**
	 * Resolves the xfId of a cell format to a cell style format; cellStyleXfs must have been read
	 * before cellXfs for the shared object to be found.
	 */
	private CellFormat findCellStyleFormat(XmlPullParser parser,String attr)
	{
		int id=getIntAttribute(parser, attr, -1);
		if (id==-1) return null;
		for (CellFormat cf:cellStyleFormats) if (cf.index==id) return cf;
		return new CellFormat(id);
	}
	
	private static String escapeXml(String text)
	{
		// "&" is replaced first so that the "&" of the "&lt;" added afterwards is not escaped
		// again.
		return text.replace("&","&amp;").replace("<", "&lt;");
	}


	/**
	 * Style formats get ids by position and share readCellXfAttributes with cell formats, so both
	 * kinds accept the same attributes and children.
	 */
	private void readCellStyleFormats(XmlPullParser parser,String tag) throws XmlPullParserException, IOException
	{
		// Parse the containing element.
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		int counter=0;
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			if (name.equals("xf")) readCellXfAttributes(parser,name,addCellStyleFormat(counter++));
			else skipElement(parser);
		}
	}
	
	/**
	 * Consumes the current element and all it contains by counting depth: <a><b/></a> goes 1, then
	 * 2 at b, 1 at b's end and 0 at a's end. It returns on the element's own end tag, the spot
	 * every reader leaves, so the caller's loop carries on. Off a start tag it throws
	 * IllegalStateException.
	 */
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
		
		parser.getName();
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
			case XmlPullParser.END_TAG:
				depth--;
				parser.getName();
				break;
			case XmlPullParser.START_TAG:
				depth++;
				parser.getName();
				for (int i=0;i<parser.getAttributeCount();i++)
				{
					parser.getAttributeName(i);
					parser.getAttributeValue(i);
				}
				break;
			case XmlPullParser.TEXT:
				parser.getText();
				break;
		      }
		  }
	}




	
	/**
	 * Reads the f element's attributes, each keeping its -1 or null default when absent so
	 * CellFormula.write leaves it out, then its text; readText ends on the f end tag.
	 */
	private Worksheet.Cell.CellFormula readCellFormula(XmlPullParser parser, String cellRange)
			throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, cellRange);
		// Read the formula's attributes, then its text.
		Worksheet.Cell.CellFormula formula = new Worksheet.Cell.CellFormula("");
		formula.aca=getIntAttribute(parser,"aca",formula.aca);
		formula.bx=getIntAttribute(parser,"bx",formula.bx);
		formula.ca=getIntAttribute(parser,"ca",formula.ca);
		formula.del1=getIntAttribute(parser,"del1",formula.del1);
		formula.del2=getIntAttribute(parser,"del2",formula.del2);
		formula.dt2D=getIntAttribute(parser,"dt2D",formula.dt2D);
		formula.r1=getStringAttribute(parser,"r1",formula.r1);
		formula.r2=getStringAttribute(parser,"r2",formula.r2);
		formula.ref=getStringAttribute(parser,"ref",formula.ref);
		formula.si=getIntAttribute(parser,"si",formula.si);
		formula.type=getStringAttribute(parser,"t",formula.type);
		formula.text=readText(parser);
		return formula;
	}
	
	/**
	 * Returns the number between prefix ref and the first term in str:
	 * ("xl/worksheets/sheet3.xml", "xl/worksheets/sheet", ".xml") gives 3. Empty str, or term
	 * missing or at position 0, gives -1; non-numeric text between them throws
	 * NumberFormatException. str must start with ref, since only its length is used.
	 */
	private static int parseIndexedRef(String str,String ref,String term)
	{
		int idx=-1;
		if (!isEmpty(str))
		{
			int end=str.indexOf(term);
			if (end>0)  
			{
				String val=str.substring(ref.length(),end);
				idx=Integer.parseInt(val);
			}
		}
		return idx;
	}
	/**
	 * Reads the gradient's edge and angle attributes, where 0 is kept when absent so write omits
	 * them, then each stop child in document order.
	 */
	private Fill.GradientFill readGradientFill(XmlPullParser parser,String fill) throws IOException,
			XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, fill);
		Fill.GradientFill gradient=new Fill.GradientFill();
		gradient.top=getFloatAttribute(parser,"top",gradient.top);
		gradient.bottom=getFloatAttribute(parser,"bottom",gradient.bottom);
		gradient.left=getFloatAttribute(parser,"left",gradient.left);
		gradient.right=getFloatAttribute(parser,"right",gradient.right);
		gradient.degree=getIntAttribute(parser,"degree",gradient.degree);
		gradient.type=getStringAttribute(parser, "type", "");

		// Parse the containing element.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			if (name.equals("stop")) gradient.addStop(readGradientStop(parser,name));
			else skipElement(parser);
		}
		return gradient;
	}
	
	/**
	 * Keeps the hyperlink's r:id and ref; an element without ref is dropped. The r:id is meant to
	 * match an entry of the sheet's relationships, which readArchive reads from the sheet's rels
	 * file.
	 */
	private void readHyperlink(XmlPullParser parser,String tag,Worksheet worksheet,int counter) throws IOException,
			XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

		String relId=getStringAttribute(parser,"r:id","");
		String ref=getStringAttribute(parser,"ref","");
		if (!ref.equals("")) worksheet.addHyperlink(new Worksheet.Hyperlink(relId,ref));
		parser.nextTag();
	}
	
	private void readHyperlinks(XmlPullParser parser,String tag,Worksheet worksheet) throws IOException,
			XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag); 

		// Parse the containing element.
		int counter=0;
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			if (name.equals("hyperlink")) readHyperlink(parser,name,worksheet,counter++);
			else skipElement(parser);
		}
	}


    /**
     * Discards the exception; callers use it where a failure falls back to a default or partial
     * value.
     */
    private static void ignoreException(Exception ex) {
    }

    /**
     * Only "1" and "true" count as true, so "TRUE" or "yes" give false.
     */
    private static boolean isTrue(String value) {
        return value.equals("1") || value.equals("true");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Appends a border with the given id to the border list, then reads the element into it.
     */
    private Border parseBorderById(XmlPullParser parser, String tagName, int id) throws IOException, XmlPullParserException {
        Border border = addBorder(id);
        return parseBorder(parser, tagName, border);
    }

    private Border addBorder(int id) {
        Border border = new Border(id);
        borders2.add(border);
        return border;
    }

    /**
     * Same lookup as findFont but over borders: absent gives null, an unknown id a detached Border
     * with that index.
     */
    private Border findBorder(XmlPullParser parser, String tag) {
        int id = getIntAttribute(parser, tag, -1);
        if (id == -1) {
            return null;
        }

        for (Border border : borders2) {
            if (border.index == id) {
                return border;
            }
        }

        return new Border(id);
    }

    /**
     * Reads the border's three flags, then each side by element name. Sides the element lacks keep
     * what the Border constructor set, so left, right, top and bottom always exist, with style
     * undefined, which write skips.
     */
    private Border parseBorder(XmlPullParser parser, String tag, Border border) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        border.diagonalDown = getIntAttribute(parser, "diagonalDown", border.diagonalDown);
        border.diagonalUp = getIntAttribute(parser, "diagonalUp", border.diagonalUp);
        border.outline = getIntAttribute(parser, "outline", border.outline);

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "vertical":
                    border.vertical = parseBorderSide(parser, name);
                    break;
                case "bottom":
                    border.bottom = parseBorderSide(parser, name);
                    break;
                case "diagonal":
                    border.diagonal = parseBorderSide(parser, name);
                    break;
                case "top":
                    border.top = parseBorderSide(parser, name);
                    break;
                case "left":
                    border.left = parseBorderSide(parser, name);
                    break;
                case "right":
                    border.right = parseBorderSide(parser, name);
                    break;
                case "horizontal":
                    border.horizontal = parseBorderSide(parser, name);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }

        return border;
    }

    /**
     * Only hidden and locked are read; nextTag then expects the protection end tag.
     */
    private Protection parseProtection(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tagName);
        Protection protection = new Protection();
        protection.hidden = getIntAttribute(parser, "hidden", protection.hidden);
        protection.locked = getIntAttribute(parser, "locked", protection.locked);
        parser.nextTag();
        return protection;
    }

    /**
     * Reads the zip entry by entry in stored order. Style lists, drawings and media are emptied
     * first but sheets are not, so sheets present before the read stay and count toward the
     * result. Cross-part lookups follow that order: a worksheet read before styles.xml gets
     * detached formats, and rels attach only to drawings or sheets already read.
     */
    private boolean readArchive(FileInputStream fileStream) throws IOException, XmlPullParserException {
        ZipInputStream zipStream = null;
        try {
            fonts.clear();
            fills.clear();
            cellFormats.clear();
            cellStyleFormats.clear();
            numberFormats.clear();
            cellStyles.clear();
            dxfs.clear();
            borders2.clear();
            if (drawings != null) {
                drawings.clear();
            }
            if (media != null) {
                media.clear();
            }
            zipStream = new ZipInputStream(fileStream);
            List<Relationship2> workbookRelationships = null;
            while (true) {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                String name = entry.getName();
                int index;
                // A name such as "xl/worksheets/sheet2.xml" yields 2; rels entries start with
                // "xl/worksheets/_rels", so they never match this branch.
                if (name.startsWith("xl/worksheets/sheet")) {
                    index = parseIndexedRef(name, "xl/worksheets/sheet", ".xml");
                    if (index >= 0) {
                        readWorksheetStream(zipStream, index);
                    }
                } else if (name.equals("xl/sharedStrings.xml")) {
                    readSharedStringsFile(zipStream);
                } else if (name.equals("xl/styles.xml")) {
                    readStylesStream(zipStream);
                } else if (name.equals("xl/workbook.xml")) {
                    readWorkbookStream(zipStream);
                } else if (name.equals("xl/_rels/workbook.xml.rels")) {
                    readRelationships(zipStream, workbookRelationships = new ArrayList<Relationship2>());
                } else if (name.startsWith("xl/media/")) {
                    if (media == null) {
                        media = new ArrayList<ImageData>();
                    }
                    // Images are numbered 1, 2, ... in the order their entries are met.
                    ImageData image = new ImageData(media.size() + 1);
                    // strip the "xl/media/" prefix
                    image.name = name.substring(9);
                    // A read that fails leaves bytes null; the image is still added to the list.
                    image.bytes = readAllBytes(zipStream);
                    media.add(image);
                } else if (name.startsWith("xl/drawings/drawing")) {
                    // "xl/drawings/drawing4.xml" yields 4; the rels entries under
                    // "xl/drawings/_rels" do not start with this prefix.
                    index = parseIndexedRef(name, "xl/drawings/drawing", ".xml");
                    if (index >= 0) {
                        readDrawing(zipStream, index);
                    }
                } else if (name.startsWith("xl/drawings/_rels/drawing")) {
                    index = parseIndexedRef(name, "xl/drawings/_rels/drawing", ".xml.rels");
                    if (index < 0) {
                        continue;
                    }
                    // Drawing rels attach only when that drawing was read earlier in the archive;
                    // otherwise the entry is passed over.
                    Drawing drawing = findDrawing(index);
                    if (drawing == null) {
                        continue;
                    }
                    if (drawing.relationships == null) {
                        drawing.relationships = new ArrayList<Relationship2>();
                    }
                    readRelationships(zipStream, drawing.relationships);
                } else if (name.startsWith("xl/worksheets/_rels/sheet")) {
                    index = parseIndexedRef(name, "xl/worksheets/_rels/sheet", ".xml.rels");
                    if (index < 0) {
                        continue;
                    }
                    // Sheet rels attach only when that sheet was read earlier; they hold the
                    // targets of drawing and hyperlink r:ids.
                    Worksheet sheet = findSheetById(index);
                    if (sheet == null) {
                        continue;
                    }
                    if (sheet.relationships == null) {
                        sheet.relationships = new ArrayList<Relationship2>();
                    }
                    readRelationships(zipStream, sheet.relationships);
                }
            }
            // A sheet's name is that of the entry whose r:id points at its file, as its sheetId
            // need not be the file's number (after sheets were moved or deleted).
            if (relationships != null && workbookRelationships != null) {
                for (Relationship rel : relationships) {
                    for (Relationship2 target : workbookRelationships) {
                        if (target.id.equals(rel.relId) && target.target.contains("worksheets/sheet")) {
                            // For a target "worksheets/sheet2.xml" the text after the last slash,
                            // "sheet2.xml", yields 2, the number of the sheet the name belongs to.
                            Worksheet sheet = findSheetById(parseIndexedRef(target.target.substring(target.target.lastIndexOf('/') + 1), "sheet", ".xml"));
                            if (sheet != null) {
                                sheet.name = rel.name;
                            }
                        }
                    }
                }
            }
        } finally {
            closeQuietly(zipStream);
        }
        // Each of these four lists needs an entry 0 for the defaults: if the file had none, the
        // constructor's object goes back in; otherwise entry 0 becomes the default that newStyle
        // and copyBaseFont use from then on.
        if (fonts.size() == 0) {
            fonts.add(defaultFont2);
        } else {
            defaultFont2 = fonts.get(0);
        }
        if (fills.size() == 0) {
            fills.add(defaultFill);
        } else {
            defaultFill = fills.get(0);
        }
        if (borders2.size() == 0) {
            borders2.add(defaultBorder);
        } else {
            defaultBorder = borders2.get(0);
        }
        if (cellFormats.size() == 0) {
            cellFormats.add(cellStyleXf);
        } else {
            cellStyleXf = cellFormats.get(0);
        }
        // True when the workbook ends up holding at least one sheet.
        return getSheetCount() > 0;
    }

    /**
     * patternType stays null when absent; fgColor and bgColor go through readColor, which ends on
     * their own end tags.
     */
    private Fill.PatternFill parsePatternFill(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        Fill.PatternFill pattern = new Fill.PatternFill();
        pattern.patternType = getStringAttribute(parser, "patternType", pattern.patternType);

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("fgColor")) {
                pattern.fgColor = readColor(parser, name);
            } else if (name.equals("bgColor")) {
                pattern.bgColor = readColor(parser, name);
            } else {
                skipElement(parser);
            }
        }

        return pattern;
    }

    /**
     * Takes font, type and alignment from the phoneticPr attributes; fontId resolves through the
     * font list, so a sharedStrings part read before styles.xml gets a detached font with the same
     * id.
     */
    private PhoneticProperties parsePhoneticProperties(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        PhoneticProperties properties = new PhoneticProperties();
        parser.require(2, NO_NAMESPACE, tag);
        properties.font = findFont(parser, "fontId");
        properties.type = getStringAttribute(parser, "type", properties.type);
        properties.alignment = getStringAttribute(parser, "alignment", properties.alignment);

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "fontId":
                    properties.font = findFont(parser, name);
                    break;
                case "type":
                    properties.type = getStringAttribute(parser, name, "");
                    break;
                case "alignment":
                    properties.alignment = getStringAttribute(parser, name, "");
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }

        parser.require(3, NO_NAMESPACE, tag);
        return properties;
    }

    /**
     * eb and sb come from the rPh attributes with 0 when absent; the t child supplies the text.
     */
    private PhoneticRun parsePhoneticRun(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        PhoneticRun run = new PhoneticRun();
        parser.require(2, NO_NAMESPACE, tag);
        run.eb = getIntAttribute(parser, "eb", 0);
        run.startBound = getIntAttribute(parser, "sb", 0);

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "t":
                    run.text = readRichText(parser, name);
                    break;
                case "eb":
                    run.eb = getIntAttribute(parser, name, 0);
                    break;
                case "sb":
                    run.startBound = getIntAttribute(parser, name, 0);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }

        parser.require(3, NO_NAMESPACE, tag);
        return run;
    }

    /**
     * Overwrites only the margins the element carries; the others keep the PageMargins defaults.
     */
    private void parsePageMargins(XmlPullParser parser, String tag, PageMargins margins) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        margins.top = getFloatAttribute(parser, "top", margins.top);
        margins.bottom = getFloatAttribute(parser, "bottom", margins.bottom);
        margins.left = getFloatAttribute(parser, "left", margins.left);
        margins.right = getFloatAttribute(parser, "right", margins.right);
        margins.header = getFloatAttribute(parser, "header", margins.header);
        margins.footer = getFloatAttribute(parser, "footer", margins.footer);
        parser.nextTag();
    }

    private void readRelationships(ZipInputStream zipStream, List<Relationship2> relationships) throws IOException, XmlPullParserException {
        parseRelationships(XmlWriter.newParser(zipStream), relationships);
    }

    /**
     * Appends each Relationship child to the given list, so a list passed in twice collects the
     * entries of both parts.
     */
    private void parseRelationships(XmlPullParser parser, List<Relationship2> relationships) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, "Relationships");

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Relationship")) {
                relationships.add(parseRelationship(parser, name));
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Absent attributes become empty strings; Relationship2.write leaves out an empty Target or
     * TargetMode, but writes Id and Type as they are.
     */
    private Relationship2 parseRelationship(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        String id = getStringAttribute(parser, "Id", "");
        String type = getStringAttribute(parser, "Type", "");
        String target = getStringAttribute(parser, "Target", "");
        String targetMode = getStringAttribute(parser, "TargetMode", "");
        parser.nextTag();
        return new Relationship2(id, type, target, targetMode);
    }

    /**
     * -1 means unset; write emits only the attributes that were set.
     */
    public static class Protection {
        public int hidden = -1;
        public int locked = -1;

        public void write(XmlWriter xmlWriter) {
            xmlWriter.startElement("protection");
            if (hidden != -1) {
                xmlWriter.intAttribute("hidden", hidden);
            }
            if (locked != -1) {
                xmlWriter.intAttribute("locked", locked);
            }
            xmlWriter.endElement();
        }
    }

    /**
     * write refers to the font by its index, so the font should sit at that position in the fonts
     * list.
     */
    public static class PhoneticProperties {
        public Font font;
        public String alignment;
        public String type;

        public void write(XmlWriter writer) {
            writer.startElement("phoneticPr");
            if (font != null) {
                writer.intAttribute("fontId", font.index);
            }
            if (alignment != null) {
                writer.attribute("alignment", alignment);
            }
            if (type != null) {
                writer.attribute("type", type);
            }
            writer.endElement();
        }
    }

    /**
     * Margins in the units of the pageMargins element: defaults are 0.7 left and right, 0.75 top
     * and bottom, 0.3 header and footer, and all six are always written.
     */
    private static class PageMargins {
        private float header = 0.3f;
        private float footer = 0.3f;
        private float top = 0.75f;
        private float bottom = 0.75f;
        private float left = 0.7f;
        private float right = 0.7f;

        public void write(XmlWriter writer) {
            writer.startElement("pageMargins")
                    .floatAttribute("header", header)
                    .floatAttribute("footer", footer)
                    .floatAttribute("top", top)
                    .floatAttribute("bottom", bottom)
                    .floatAttribute("left", left)
                    .floatAttribute("right", right)
                    .endElement();
        }
    }

    /**
     * One Relationship entry of a .rels part, used for the workbook, sheets and drawings alike.
     */
    private static class Relationship2 {
        private String id;
        private String type;
        private String target;
        private String targetMode;

        /**
         * Numbered relationships get ids "rId1", "rId2" ...; Worksheet.addRelationship passes the
         * list size plus 1.
         */
        public Relationship2(int id) {
            this.id = "rId" + id;
        }

        public Relationship2(String id, String type, String target, String targetMode) {
            this.id = id;
            this.type = type;
            this.target = target;
            this.targetMode = targetMode;
        }

        /**
         * Copies all four fields, so retargeting a copy, as Worksheet.copy does for drawings,
         * leaves the source untouched.
         */
        public Relationship2 copy() {
            return new Relationship2(id, type, target, targetMode);
        }

        public void write(XmlWriter writer) {
            writer.startElement("Relationship")
                    .attribute("Id", id)
                    .attribute("Type", type);
            if (!isEmpty(target)) {
                writer.attribute("Target", target);
            }
            if (!isEmpty(targetMode)) {
                writer.attribute("TargetMode", targetMode);
            }
            writer.endElement();
        }
    }
    /**
     * Writes rPh with eb and sb always present, then its text when there is one.
     */
    public static class PhoneticRun {
        private RichText text;
        private int eb;
        private int startBound;

        public void write(XmlWriter writer) {
            writer.openElement("rPh");
            writer.intAttribute("eb", eb);
            writer.intAttribute("sb", startBound);
            writer.closeStartTag();
            if (text != null) {
                text.write(writer);
            }
            writer.closeElement();
        }
    }
    /**
     * A mergeCell without ref is dropped; the range is stored as its text, such as "A1:C3".
     */
    private void parseMergeCell(XmlPullParser parser, String tag, Worksheet worksheet, int index) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        String ref = getStringAttribute(parser, "ref", "");
        if (!ref.equals("")) {
            worksheet.addMergedCell(new Worksheet.MergedCell(ref));
        }
        parser.nextTag();
    }

    private void parseMergeCells(XmlPullParser parser, String tag, Worksheet worksheet) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        int index = 0;

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("mergeCell")) {
                parseMergeCell(parser, name, worksheet, index);
                index++;
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads the id as stored in the file, without the 164 offset the two-argument constructor
     * adds.
     */
    private NumberFormat parseNumFmt(XmlPullParser parser, String tag, NumberFormat format) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        format.numFmtId = getIntAttribute(parser, "numFmtId", format.numFmtId);
        format.formatCode = getStringAttribute(parser, "formatCode", format.formatCode);
        parser.nextTag();
        return format;
    }

    /**
     * Parses one numFmt and merges it by id into numberFormats.
     */
    private void addNumFmt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        NumberFormat format = new NumberFormat();
        parseNumFmt(parser, tag, format);

        // an already known id only takes the new format code
        for (NumberFormat existing : numberFormats) {
            if (existing.numFmtId == format.numFmtId) {
                existing.formatCode = format.formatCode;
                return;
            }
        }

        numberFormats.add(format);
    }

    private void parseNumFmts(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("numFmt")) {
                addNumFmt(parser, name);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * An id not in numberFormats, such as a built-in one, gives a detached NumberFormat with that
     * id and no code, which cell formats still write as numFmtId.
     */
    private NumberFormat findNumFmt(XmlPullParser parser, String elementText) {
        int index = getIntAttribute(parser, elementText, -1);
        if (index == -1) {
            return null;
        }

        for (NumberFormat format : numberFormats) {
            if (format.numFmtId == index) {
                return format;
            }
        }

        return new NumberFormat(index);
    }
    /**
     * Overwrites only the options present; the rest keep -1 and are not written.
     */
    private void parsePrintOptions(XmlPullParser parser, String tag, PrintOptions options) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        options.gridLines = getIntAttribute(parser, "gridLines", options.gridLines);
        options.gridLinesSet = getIntAttribute(parser, "gridLinesSet", options.gridLinesSet);
        options.draft = getIntAttribute(parser, "draft", options.draft);
        options.horizontalCentered = getIntAttribute(parser, "horizontalCentered", options.horizontalCentered);
        options.verticalCentered = getIntAttribute(parser, "verticalCentered", options.verticalCentered);
        parser.nextTag();
    }
    /**
     * Reads page setup attributes over the PageSetup defaults. orientation is matched exactly
     * against portrait, landscape and default; an absent or other value keeps portrait.
     */
    private void parsePageSetup(XmlPullParser parser, String tag, PageSetup pageSetup) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        pageSetup.blackAndWhite = getIntAttribute(parser, "blackAndWhite", pageSetup.blackAndWhite);
        pageSetup.cellComments = getStringAttribute(parser, "cellComments", pageSetup.cellComments);
        pageSetup.copies = getIntAttribute(parser, "copies", pageSetup.copies);
        pageSetup.draft = getIntAttribute(parser, "draft", pageSetup.draft);
        pageSetup.errors = getStringAttribute(parser, "errors", pageSetup.errors);
        pageSetup.firstPageNumber = getIntAttribute(parser, "firstPageNumber", pageSetup.firstPageNumber);
        pageSetup.useFirstPageNumber = getIntAttribute(parser, "useFirstPageNumber", pageSetup.useFirstPageNumber);
        pageSetup.fitToHeight = getIntAttribute(parser, "fitToHeight", pageSetup.fitToHeight);
        pageSetup.fitToWidth = getIntAttribute(parser, "fitToWidth", pageSetup.fitToWidth);
        pageSetup.horizontalDpi = getIntAttribute(parser, "horizontalDpi", pageSetup.horizontalDpi);
        pageSetup.verticalDpi = getIntAttribute(parser, "verticalDpi", pageSetup.verticalDpi);
        
        String value = getStringAttribute(parser, "orientation", "");
        switch (value) {
            case "portrait":
                pageSetup.orientation = PageSetup.Orientation.portrait;
                break;
            case "landscape":
                pageSetup.orientation = PageSetup.Orientation.landscape;
                break;
            case "default":
                pageSetup.orientation = PageSetup.Orientation.Default;
                break;
        }
        
        pageSetup.pageOrder = getStringAttribute(parser, "pageOrder", pageSetup.pageOrder);
        pageSetup.paperSize = getIntAttribute(parser, "paperSize", pageSetup.paperSize);
        pageSetup.scale = getIntAttribute(parser, "scale", pageSetup.scale);
        pageSetup.usePrinterDefaults = getIntAttribute(parser, "usePrinterDefaults", pageSetup.usePrinterDefaults);
        parser.nextTag();
    }
    /**
     * Reads the pane's attributes; zero splits stay 0 and are left out when written.
     */
    private void parsePane(XmlPullParser parser, String tag, SheetView.Selection.Pane pane) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        SheetView.Selection.Pane parsedPane = pane;
        parsedPane.activePane = getStringAttribute(parser, "activePane", parsedPane.activePane);
        parsedPane.state = getStringAttribute(parser, "state", parsedPane.state);
        parsedPane.topLeftCell = getStringAttribute(parser, "topLeftCell", parsedPane.topLeftCell);
        parsedPane.xSplit = getFloatAttribute(parser, "xSplit", parsedPane.xSplit);
        parsedPane.ySplit = getFloatAttribute(parser, "ySplit", parsedPane.ySplit);
        parser.nextTag();
    }
    /**
     * The side is named after its element (left, top, diagonal ...), and write uses that name as
     * the element name again. An absent style gives undefined.
     */
    private BorderSide parseBorderSide(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        BorderSide borderSide = new BorderSide(tag);
        borderSide.parseStyle(getStringAttribute(parser, "style", ""));

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("color")) {
                borderSide.color = readColor(parser, name);
            } else {
                skipElement(parser);
            }
        }

        return borderSide;
    }
    /**
     * Absent horizontal and vertical give Automatic and an absent readingOrder gives null, so
     * write leaves all three out; a new Alignment() instead writes readingOrder 0.
     */
    private Alignment parseAlignment(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        Alignment alignment = new Alignment();
        alignment.horizontal = parseHorizontalAlignment(parser, "horizontal");
        alignment.vertical = parseVerticalAlignment(parser, "vertical");
        alignment.readingOrder = parseReadingOrder(parser, "readingOrder");
        alignment.indent = getIntAttribute(parser, "indent", alignment.indent);
        alignment.relativeIndent = getIntAttribute(parser, "relativeIndent", alignment.relativeIndent);
        alignment.shrinkToFit = getIntAttribute(parser, "shrinkToFit", alignment.shrinkToFit);
        alignment.wrapText = getIntAttribute(parser, "wrapText", alignment.wrapText);
        alignment.textRotation = getIntAttribute(parser, "textRotation", alignment.textRotation);
        alignment.justifyLastLine = getIntAttribute(parser, "justifyLastLine", alignment.justifyLastLine);
        parser.nextTag();
        return alignment;
    }
    /**
     * Maps 0, 1 and 2 to the enum by ordinal; any other value or none gives null.
     */
    private Alignment.ReadingOrder parseReadingOrder(XmlPullParser parser, String tag) {
        int order = getIntAttribute(parser, tag, -1);
        if (order == Alignment.ReadingOrder.LeftToRight.ordinal()) {
            return Alignment.ReadingOrder.LeftToRight;
        } else if (order == Alignment.ReadingOrder.RightToLeft.ordinal()) {
            return Alignment.ReadingOrder.RightToLeft;
        } else if (order == Alignment.ReadingOrder.ContextDependent.ordinal()) {
            return Alignment.ReadingOrder.ContextDependent;
        } else {
            return null;
        }
    }
    /**
     * Matched exactly, so "Center" or "CENTER" fall back to Automatic, which write omits.
     */
    private Alignment.HorizontalAlignment parseHorizontalAlignment(XmlPullParser parser, String tag) {
        String value = getStringAttribute(parser, tag, "");
        switch (value) {
            case "justify":
                return Alignment.HorizontalAlignment.Justify;
            case "fill":
                return Alignment.HorizontalAlignment.Fill;
            case "general":
                return Alignment.HorizontalAlignment.General;
            case "right":
                return Alignment.HorizontalAlignment.Right;
            case "left":
                return Alignment.HorizontalAlignment.Left;
            case "distributed":
                return Alignment.HorizontalAlignment.Distributed;
            case "center":
                return Alignment.HorizontalAlignment.Center;
            case "centerContinuous":
                return Alignment.HorizontalAlignment.CenterContinuous;
            default:
                return Alignment.HorizontalAlignment.Automatic;
        }
    }
    /**
     * Unknown or absent values give Automatic, which write leaves out.
     */
    private Alignment.VerticalAlignment parseVerticalAlignment(XmlPullParser parser, String tag) {
        String value = getStringAttribute(parser, tag, "");
        switch (value) {
            case "distributed":
                return Alignment.VerticalAlignment.Distributed;
            case "center":
                return Alignment.VerticalAlignment.Center;
            case "bottom":
                return Alignment.VerticalAlignment.Bottom;
            case "top":
                return Alignment.VerticalAlignment.Top;
            case "justify":
                return Alignment.VerticalAlignment.Justify;
            default:
                return Alignment.VerticalAlignment.Automatic;
        }
    }


    /**
     * Appends a cell format with the given id; readCellXfs passes its running position.
     */
    private CellFormat addCellXf(int id) {
        var xf = new CellFormat(id);
        cellFormats.add(xf);
        return xf;
    }


    /**
     * Borders get ids by position among border children, matching borderId in cell formats.
     */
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
                parseBorderById(parser, name, i++);
            } else {
                skipElement(parser);
            }
        }
    }


    /**
     * Adds the row at its r number (1 when absent) through addRowAt, which keeps rows sorted and
     * also sets the sheet's index field. The s attribute resolves to a cell format, and each c
     * child is read in order.
     */
    private void readRow(XmlPullParser parser, String elementTag, Worksheet worksheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        int r = getIntAttribute(parser, "r", 1);
        Worksheet.Row row = worksheet.addRowAt(r);
        row.hidden = getIntAttribute(parser, "hidden", row.hidden);
        row.rowStyle = findCellFormat(parser);
        row.customFormat = getIntAttribute(parser, "customFormat", row.customFormat);
        row.phonetic = getIntAttribute(parser, "ph", row.phonetic);
        row.height = getFloatAttribute(parser, "ht", row.height);
        row.customHeight = getIntAttribute(parser, "customHeight", row.customHeight);
        row.thickBot = getIntAttribute(parser, "thickBot", row.thickBot);
        row.thickTop = getIntAttribute(parser, "thickTop", row.thickTop);
        row.outlineLevel = getIntAttribute(parser, "outlineLevel", row.outlineLevel);
        row.collapsed = getIntAttribute(parser, "collapsed", row.collapsed);
        row.spans = getStringAttribute(parser, "spans", row.spans);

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


    /**
     * Creates a drawing with id one past the current count and appends it; parseDrawing then
     * overwrites the id with the file number.
     */
    private Drawing addDrawing() {
        if (drawings == null) drawings = new ArrayList<>();
        Drawing drawing = new Drawing(drawings.size() + 1);
        drawings.add(drawing);
        return drawing;
    }

    /**
     * Creates the cell at the column of its r reference: "C7" gives column 2, the digits being
     * skipped, and the row comes from the Row. An absent r gives "" and column -1.
     */
    private void readCell(XmlPullParser parser, String elementTag, Worksheet.Row row) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        String r = getStringAttribute(parser, "r", "");
        Worksheet.Cell cell = row.createCell(Worksheet.Column.columnIndex(r));
        cell.style = findCellFormat(parser);
        cell.cellMetadata = getIntAttribute(parser, "cm", cell.cellMetadata);
        cell.valueMetadata = getIntAttribute(parser, "vm", cell.valueMetadata);
        cell.phonetic = getIntAttribute(parser, "ph", cell.phonetic);
        String t = getStringAttribute(parser, "t", "");

        // "n", an absent t or any unknown value gives Number.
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
                // An inline string is read as one run from the is element itself, its t child
                // giving the text.
                case "is":
                    Worksheet.InlineString inlineText = new Worksheet.InlineString();
                    inlineText.addPart(readRichTextRun2(parser, name));
                    cell.value = inlineText;
                    break;
                case "f":
                    cell.formula = readCellFormula(parser, name);
                    break;

                case "v":
                    // The text is converted by the type from t: with t="b" "1" becomes true, with
                    // t="s" "3" becomes shared string index 3, t="d" goes through parseDate and a
                    // plain number through Double.parseDouble. Other types keep the text, and an
                    // empty v leaves the value unset.
                    String cellValue = readTextElement(parser, name);

                    Object value = cellValue;
                    if (value != null && cellValue.length() > 0) {
                        switch (cell.type) {
                            case Date:
                                value = parseDate(cellValue);
                                break;

                            case Boolean:
                                value = isTrue(cellValue);
                                break;

                            case Number:
                                value = Double.parseDouble(cellValue);
                                break;

                            case SharedString:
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
        // The loop must end on the c end tag; require throws otherwise.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, elementTag);
    }
    /**
     * Resolves fontId, fillId, borderId, numFmtId and xfId against the lists read so far, then
     * reads alignment and protection children. Apply flags and the rest keep -1 when absent, so
     * write omits them.
     */
    private void readCellXfAttributes(XmlPullParser parser, String elementTag, CellFormat xf) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

        xf.font = findFont(parser, "fontId");
        xf.fill = findFill(parser, "fillId");
        xf.border = findBorder(parser, "borderId");
        xf.numberFormat = findNumFmt(parser, "numFmtId");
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
                    xf.protection = parseProtection(parser, name);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }



    /**
     * Fills one RunProperties from an r or is element and its rPr child: rPr recurses into the
     * same object and t gives the text. Children consumed by their own reader (t, color, rPr,
     * unknown) continue; attribute-only ones break to the nextTag below.
     */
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
                    properties.richText = readRichText(parser, name);
                    continue;
                case "color":
                    properties.color = readColor(parser, name);
                    continue;
                case "rPr":
                    readFontProperties(parser, name, properties);
                    continue;
                case "sz":
                    // Run sizes stay float, so 10.5 is kept as 10.5, unlike Font.size.
                    properties.fontSize = getFloatAttribute(parser, "val", properties.fontSize);
                    break;
                case "b":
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


    /**
     * Cell formats get ids by position, matching the s attribute on rows, cells and columns.
     */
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
        // already exist; readSharedStrings creates it.
        SharedStrings.SharedStringItem item = new SharedStrings.SharedStringItem(sharedStrings.size());
        sharedStrings.addItem(item);
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) break;
            if (eventType != XmlPullParser.START_TAG) continue;

            String name = parser.getName();
            // An si may hold plain text, runs, phonetic runs and phonetic properties; each is
            // stored and written back by SharedStringItem.write.
            switch (name) {
                case "t":
                    item.text = readRichText(parser, name);
                    break;
                case "r":
                    item.addRun(readRichTextRun2(parser, name));
                    break;
                case "phoneticPr":
                    item.phonetic = parsePhoneticProperties(parser, name);
                    break;
                case "rPh":
                    item.addPhoneticRun(parsePhoneticRun(parser, name));
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }


    /**
     * Adds the style before reading its attributes; missing ones keep -1 or null, which
     * CellStyle.write leaves out.
     */
    private void readCellStyle(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        var cellStyle = new CellStyle();
        cellStyles.add(cellStyle);
        cellStyle.builtinId = getIntAttribute(parser, "builtinId", cellStyle.builtinId);
        cellStyle.customBuiltin = getIntAttribute(parser, "customBuiltin", cellStyle.customBuiltin);
        cellStyle.hidden = getIntAttribute(parser, "hidden", cellStyle.hidden);
        cellStyle.iLevel = getIntAttribute(parser, "iLevel", cellStyle.iLevel);
        cellStyle.name = getStringAttribute(parser, "name", cellStyle.name);
        cellStyle.xfId = getIntAttribute(parser, "xfId", cellStyle.xfId);
        parser.nextTag();
    }

    private void readSharedStringsFile(ZipInputStream zip) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlWriter.newParser(zip);
        // readSharedStrings requires the parser to be on the sst start tag already, so the
        // parser returned by newParser must be positioned there.
        readSharedStrings(parser);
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

    /**
     * Replaces the whole table, so the constructor's empty one and any earlier strings are
     * dropped. count keeps the file's total of references; uniqueCount is recomputed from the
     * items on write.
     */
    private void readSharedStrings(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "sst");
        sharedStrings = new SharedStrings();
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

    /**
     * Appends a fill with the given id; readFills passes its running position.
     */
    private Fill addFill(int id) {
        var fill = new Fill(id);
        fills.add(fill);
        return fill;
    }

    /**
     * The column is created at position id with min and max id+1, then the attributes override
     * them, so a col from 2 to 5 keeps that range. bestFit falls back to -1, not the Column
     * default 1, so none is added on write; customWidth stays 1 from addColumnWidth when absent.
     */
    private void readColumn(XmlPullParser parser, String elementTag, Worksheet sheet, int id) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        Worksheet.Column col = sheet.addColumnAt(id);
        col.min = getIntAttribute(parser, "min", col.min);
        col.max = getIntAttribute(parser, "max", col.max);
        col.width = getFloatAttribute(parser, "width", col.width);
        col.customWidth = getIntAttribute(parser, "customWidth", col.customWidth);
        col.bestFit = getIntAttribute(parser, "bestFit", -1);
        col.hidden = getIntAttribute(parser, "hidden", col.hidden);
        col.style = findCellFormat(parser);
        col.collapsed = getIntAttribute(parser, "collapsed", col.collapsed);
        col.outlineLevel = getIntAttribute(parser, "outlineLevel", col.outlineLevel);
        col.phonetic = getIntAttribute(parser, "phonetic", col.phonetic);
        parser.nextTag();
    }


    /**
     * Reads each row in order; rows are kept sorted by addRowAt whatever order the file uses.
     */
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
    private Color readColor(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        // nextTag runs in finally, so the parser ends on the color end tag whichever branch
        // returns; the color element must have no children.
        try {
            int indexed = getIntAttribute(parser, "indexed", -1);
            if (indexed != -1) {
                var color = new Color();
                color.indexed = indexed;
                return color;
            }
            String val = getStringAttribute(parser, "rgb", "");
            if (val.length() > 0) return new Color(val);
            int theme = getIntAttribute(parser, "theme", -1);
            if (theme != -1) return new Color(theme);
            float tint = getFloatAttribute(parser, "tint", 0f);
            if (tint != -0) return new Color(tint);
            return new Color(getBooleanAttribute(parser, "auto", false));
        } finally {
            parser.nextTag();
        }
    }

    /**
     * Attributes the element lacks keep their defaults; defaultRowHeight stays 15 from the
     * Worksheet constructor.
     */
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

    /**
     * Creates colors anew for each colors element; readIndexedColors and readMruColors add into
     * it.
     */
    private void parseColors(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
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


    /**
     * Adds the view to the sheet's list before reading it, keeping views in file order. A pane
     * child is parsed; any other child, such as selection, is kept whole and written back after
     * the pane.
     */
    private void readSheetView(XmlPullParser parser, String elementTag, Worksheet worksheet, SheetView.Selection selection) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);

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

    /**
     * Appends a font with the given id; readFonts passes its running position.
     */
    private Font addFont(int id) {
        var font = new Font(id);
        fonts.add(font);
        return font;
    }

    /**
     * An rgbColor without rgb is not added to the palette.
     */
    private void readRgbColor(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        String argb = getStringAttribute(parser, "rgb", "");
        if (!argb.equals("")) {
            colors.addIndexedColor(argb);
        }
        parser.nextTag();
    }


    private void readSheetViews(XmlPullParser parser, String elementTag, Worksheet worksheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        // the file's views replace the default view the Worksheet constructor added
        worksheet.sheetViews.views.clear();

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

    /**
     * Appends a dxf with the given id; readDxfs passes its running position.
     */
    private DifferentialFormat addDxf(int id) {
        var dxf = new DifferentialFormat(id);
        dxfs.add(dxf);
        return dxf;
    }

    /**
     * Collects each rgbColor's value into the palette in document order.
     */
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

    /**
     * position is read as an int, so a fractional stop such as 0.5 becomes 0.
     */
    private Fill.GradientFill.GradientStop readGradientStop(XmlPullParser parser, String elementTag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, elementTag);
        var stop = new Fill.GradientFill.GradientStop();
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


	/**
	 * The id is 164 plus the current list size, so in a new workbook the first added format gets
	 * 164 and the next 165.
	 */
	public NumberFormat addNumberFormat(String code) {
		NumberFormat numFormat = new NumberFormat(this.numberFormats.size(), code);
		this.numberFormats.add(numFormat);
		return numFormat;
	}

	/**
	 * Appends a cell format using the current default font, fill and border; its index is the list
	 * size, and cells using it write that as s.
	 */
	public CellFormat newStyle() {
		return this.addCellFormat(this.defaultFont2, this.defaultFill, this.defaultBorder);
	}

	/**
	 * Appends a new format that shares the font, fill, border, number format and alignment objects
	 * of copy; protection, parent format and apply flags are not taken. Changing the shared font
	 * later changes both formats.
	 */
	public CellFormat copyStyle(CellFormat copy) {
		CellFormat style = newStyle();
		style.font = copy.font;
		style.fill = copy.fill;
		style.border = copy.border;
		style.numberFormat = copy.numberFormat;
		style.alignment = copy.alignment;
		return style;
	}

	/**
	 * Appends a cell format with the given font and the default fill and border.
	 */
	public CellFormat newStyleWithFont(Font font) {
		return this.addCellFormat(font, this.defaultFill, this.defaultBorder);
	}

	/**
	 * The index is the list size at the time of the call, so the new format is the last entry and
	 * its id is its position.
	 */
	public CellFormat addCellFormat(Font font, Fill fill, Border border) {
		CellFormat style = new CellFormat(this.cellFormats.size(), font, fill, border);
		cellFormats.add(style);
		return style;
	}

	/**
	 * The new sheet is numbered one past the highest existing number, named "SheetN" and given
	 * relationship id rId(N+2).
	 */
	public Worksheet addSheet() {
		Worksheet sheet = new Worksheet(this);
		sheets.add(sheet);
		return sheet;
	}

	/**
	 * The id is used as given; it sets the file name sheetN.xml and the r:id rId(N+2).
	 */
	public Worksheet addSheetWithId(int id) {
		Worksheet sheet = new Worksheet(this, id);
		sheets.add(sheet);
		return sheet;
	}

	/**
	 * A null or empty name keeps the default "SheetN".
	 */
	public Worksheet addNamedSheet(String name) {
		Worksheet sheet = addSheet();
		if (name != null && name.length() > 0)
			sheet.name = name;
		return sheet;
	}

	/**
	 * Removes by position; an index past the end is ignored, and the numbers of the other sheets
	 * do not change.
	 */
	public void removeSheet(int index) {
		if (index < sheets.size())
			sheets.remove(index);
	}

	/**
	 * Opens the target in "wt" mode (write and truncate) and closes it after writing, whatever the
	 * outcome.
	 */
	public boolean writeToUri(Context context, Uri uri) throws IOException {
		OutputStream stream = context.getContentResolver().openOutputStream(uri, "wt");
		try {
			return writeToStream(context, stream);
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Returns false only for a null stream; any write error throws instead, and a finished write
	 * returns true.
	 */
	public boolean writeToStream(Context context, OutputStream stream) throws IOException {

		if (stream == null) { return false; }

		// The package is built in memory and copied to stream only once every entry is written, so
		// an exception part way leaves stream untouched.
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		ZipOutputStream os = new ZipOutputStream(mem);

		// [Content_Types].xml: Default entries map extensions to types, and Override entries name
		// each main part with its own type.
		XmlWriter w = new XmlWriter(false);
		w.beginRootElement("Types", "http://schemas.openxmlformats.org/package/2006/content-types");

		// For extensions
		w.openEmptyTag("Default").attribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml").attribute("Extension", "rels").closeEmptyTag();
		w.openEmptyTag("Default").attribute("ContentType", "application/xml").attribute("Extension", "xml").closeEmptyTag();
		w.openEmptyTag("Default").attribute("ContentType", "image/png").attribute("Extension", "png").closeEmptyTag();
		w.openEmptyTag("Default").attribute("ContentType", "image/jpeg").attribute("Extension", "jpg").closeEmptyTag();

		w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml").attribute("PartName", "/docProps/app.xml").closeEmptyTag();
		w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml").attribute("PartName", "/docProps/core.xml").closeEmptyTag();

		w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml").attribute("PartName", "/xl/sharedStrings.xml").closeEmptyTag();
		w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml").attribute("PartName", "/xl/styles.xml").closeEmptyTag();

		w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml").attribute("PartName", "/xl/workbook.xml").closeEmptyTag();
			// Each sheet's part name uses its number, the same number the workbook relationships
			// and the sheet loop below use, so the three stay in step.
			for (Worksheet sheet : sheets) {
				w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml")
				.attribute("PartName", "/xl/worksheets/sheet" + sheet.number + ".xml").closeEmptyTag();

				// getDrawing only looks up here, since hasDrawing is true; a relationship that
				// leads to no drawing gives null and no Override.
				if (sheet.hasDrawing()) {
					Drawing dwg = sheet.getDrawing();
					if (dwg != null) {
						w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml")
						.attribute("PartName", "/xl/drawings/drawing" + dwg.id + ".xml").closeEmptyTag();
					}
				}

			}

		w.endElement();

		w.writeEntry(os, "[Content_Types].xml");

		// app.xml carries only the Application element, and only when application is set.
		XmlWriter app = new XmlWriter();
		app.beginRootElement("Properties", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
		if (application != null)
			app.textElement("Application", this.application);
		app.endElement();
		app.writeEntry(os, "docProps/app.xml");

		XmlWriter c = new XmlWriter(false);
		c.openStartTag("cp:coreProperties")
			.pushIndent()
				.indentedAttribute("xmlns:cp",       "http://schemas.openxmlformats.org/package/2006/metadata/core-properties")
				.indentedAttribute("xmlns:dc",       "http://purl.org/dc/elements/1.1/")
				.indentedAttribute("xmlns:dcterms",  "http://purl.org/dc/terms/")
				.indentedAttribute("xmlns:dcmitype", "http://purl.org/dc/dcmitype/")
				.indentedAttribute("xmlns:xsi",      "http://www.w3.org/2001/XMLSchema-instance")
			.closeStartTag()
		.popIndent();

		// The created stamp is the current time formatted in UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();

		c.textElementWithAttribute("dcterms:created", "xsi:type", "dcterms:W3CDTF", df.format(cal.getTime()));
		// The title field is written as dc:creator.
		if (title != null)
			c.textElement("dc:creator", title);
		c.endElement();
		c.writeEntry(os, "docProps/core.xml");

		// Package relationships: rId1 the workbook, rId2 and rId3 the two property parts.
		XmlWriter r = new XmlWriter(false);
		r.beginRootElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");

		// OPC Package Specification serialization relationships
		r.openEmptyTag("Relationship").pushIndent().indentedAttribute("Id", "rId1").attribute("Target", "xl/workbook.xml").indentedAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").closeEmptyTag().popIndent();
		r.openEmptyTag("Relationship").pushIndent().indentedAttribute("Id", "rId2").attribute("Target", "docProps/app.xml").indentedAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties").closeEmptyTag().popIndent();
		r.openEmptyTag("Relationship").pushIndent().indentedAttribute("Id", "rId3").attribute("Target", "docProps/core.xml").indentedAttribute("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties").closeEmptyTag().popIndent();

		r.endElement();
		r.writeEntry(os, "_rels/.rels");

		// Workbook relationships
		XmlWriter wb = new XmlWriter(false);
		wb.beginRootElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");

		// rId1 and rId2 are taken by shared strings and styles, which is why a sheet numbered N
		// uses rId(N+2): sheet 1 is rId3.
		wb.openEmptyTag("Relationship").attribute("Id", "rId1").attribute("Target", "sharedStrings.xml").attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings").closeEmptyTag();
		wb.openEmptyTag("Relationship").attribute("Id", "rId2").attribute("Target", "styles.xml").attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles").closeEmptyTag();

		// Sheet file names
		for (Worksheet sheet : sheets) {
			// workbook.xml below writes the same relId for each sheet, so the two parts agree even
			// when the read file used other ids.
			wb.openEmptyTag("Relationship").attribute("Id", sheet.relId).attribute("Target", "worksheets/sheet" + sheet.number + ".xml").attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet").closeEmptyTag();
		}

		wb.endElement();
		wb.writeEntry(os, "xl/_rels/workbook.xml.rels");

		XmlWriter strings = new XmlWriter();
		// The shared strings part is always written, even when the table is empty.
		sharedStrings.write(strings);
		strings.writeEntry(os, "xl/sharedStrings.xml");

		// Each list is written with count set to its size. Entries write their own index, so
		// within a list the order must match the ids.
		XmlWriter style = new XmlWriter();
		style.beginRootElement("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

		style.openStartTag("numFmts").intAttribute("count", numberFormats.size()).closeStartTag();
			for (NumberFormat nf : numberFormats) { nf.write(style); }
		style.endElement();

		style.openStartTag("fonts").intAttribute("count", fonts.size()).closeStartTag();
			for (Font font : fonts) { font.write(style); }
		style.endElement();

		// This element contains the fills used in this workbook.
		style.openStartTag("fills").intAttribute("count", fills.size()).closeStartTag();
			for (Fill fill : fills) { fill.write(style); }
		style.endElement();

		// This element contains border formatting information.
		style.openStartTag("borders").intAttribute("count", borders2.size()).closeStartTag();
			for (Border border : borders2) { border.write(style); }
		style.endElement();

		// This element contains the master formatting records (xf) of the cell styles.
		style.openStartTag("cellStyleXfs").intAttribute("count", cellStyleFormats.size()).closeStartTag();
			for (CellFormat st : cellStyleFormats) { st.write(style); }
		style.endElement();

		style.openStartTag("cellXfs").intAttribute("count", cellFormats.size()).closeStartTag();
			for (CellFormat st : cellFormats) { st.write(style); }
		style.endElement();

		// This element contains the named cell styles that correspond to each cell style xf.
		style.openStartTag("cellStyles").intAttribute("count", cellStyles.size()).closeStartTag();
		for (CellStyle cstyle : cellStyles) { cstyle.write(style); }
		style.endElement();

		style.openStartTag("dxfs").intAttribute("count", dxfs.size()).closeStartTag();
			for (DifferentialFormat dxf : dxfs) { dxf.write(style); }
		style.endElement();

		// tableStyles and colors exist only after a read that met them.
		if (tableStyles != null)
			tableStyles.write(style);

		if (colors != null)
			colors.write(style);

		style.endElement(); // #styles
		style.writeEntry(os, "xl/styles.xml");
		////////////////////////////////////////////////////////////////////////

		XmlWriter wbk = new XmlWriter();
		// The workbook part declares the main and relationship namespaces and holds only
		// workbookPr, one book view and the sheets.
		wbk.openStartTag("workbook").pushIndent().indentedAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main").indentedAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").closeStartTag().popIndent();
		wbk.emptyElement("workbookPr");

		wbk.beginElement("bookViews").emptyElementWithIntAttribute("workbookView", "activeTab", this.counter).endElement();

		wbk.beginElement("sheets");
			// sheetId is the sheet number, r:id its relId and state comes from the visible flag.
			for (Worksheet sheet : sheets) {
				wbk.openEmptyTag("sheet").attribute("name", sheet.name).attribute("r:id", sheet.relId).intAttribute("sheetId", sheet.number).attribute("state", sheet.visibility()).closeEmptyTag();
			}
		wbk.endElement();

		wbk.endElement();
		wbk.writeEntry(os, "xl/workbook.xml");

		////////////////////////////////////////////////////////////////////////

		for (Worksheet sheet : sheets) {
			// Each sheet writes sheetN.xml, and its rels part only when it has relationships.
			XmlWriter wsh = new XmlWriter(); sheet.write(wsh); wsh.writeEntry(os, "xl/worksheets/sheet" + sheet.number + ".xml");

			if (sheet.relationships != null && sheet.relationships.size() > 0) {
				XmlWriter rh = new XmlWriter();
				rh.beginRootElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
				for (Iterator iterator = sheet.relationships.iterator(); iterator.hasNext();) {
					Relationship2 v = (Relationship2) iterator.next();
					v.write(rh);
				}
				rh.endElement();
				rh.writeEntry(os, "xl/worksheets/_rels/sheet" + sheet.number + ".xml.rels");
			}
		}

		// ----------------------------------------------------------------------

		if (drawings != null) {
			// Every drawing writes its part and a rels part, the latter even when it holds no
			// relationships.
			for (Drawing dwg : drawings) {
				XmlWriter dw = new XmlWriter(); dwg.write(dw); dw.writeEntry(os, "xl/drawings/drawing" + dwg.id + ".xml");
				XmlWriter dr = new XmlWriter();
				dr.beginRootElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
				for (Iterator iterator = dwg.relationships.iterator(); iterator.hasNext();) {
					Relationship2 v = (Relationship2) iterator.next();
					v.write(dr);
				}
				dr.endElement();
				dr.writeEntry(os, "xl/drawings/_rels/drawing" + dwg.id + ".xml.rels");
			}
		}

		// ----------------------------------------------------------------------

		if (media != null) {
			// Image bytes come from getBytes, which may compress a bitmap or read a file at this
			// point.
			for (ImageData img : media) {
				XmlWriter.writeBinaryEntry(os, "xl/media/" + img.name, img.getBytes());
			}
		}

		////////////////////////////////////////////////////////////////////////

		os.finish();
		mem.writeTo(stream);

		closeQuietly(mem);
		closeQuietly(os);
		closeQuietly(stream);

		return true;
	}

	// -----------------------------------------------------
	// GET

	public Font getDefaultFont() {
		// A bold copy of the base font, added to fonts once and reused on later calls.
		if (defaultFont == null) {
			defaultFont = copyBaseFont();
			defaultFont.bold = true;
		}
		return defaultFont;
	}

	public CellFormat getBorderStyle() {
		// Uses the bold font and a new border whose top side is medium; the side keeps the black
		// color set by the Border constructor.
		if (borderStyle == null) {
			borderStyle = newStyleWithFont(getDefaultFont());
			borderStyle.border = addBorder();
			borderStyle.border.top.style = BorderSide.BorderStyle.medium;
		}
		return borderStyle;
	}

	public CellFormat getHeaderStyle() {
		// Bold font, vertical center, a new border with a medium bottom and a solid fill from
		// "#F8F8F8", which Color turns into "FFF8F8F8".
		if (headerCell == null) {
			headerCell = newStyleWithFont(getDefaultFont());
			headerCell.alignment = new Alignment(Alignment.VerticalAlignment.Center);
			headerCell.border = addBorder();
			headerCell.border.bottom.style = BorderSide.BorderStyle.medium;
			headerCell.fill = addSolidFill(new Color("#F8F8F8"));
		}

		return headerCell;
	}

	public CellFormat getPlainStyle() {
		// The bold font with the default fill and border, made once.
		if (defaultCellFormat == null) {
			defaultCellFormat = newStyleWithFont(getDefaultFont());
		}
		return defaultCellFormat;
	}

	/**
	 * Returns null for an index past the end; a negative index reaches List.get and throws.
	 */
	public Worksheet getSheet(int index) {
		if (index < sheets.size())
			return sheets.get(index);
		return null;
	}

	/**
	 * Matches the sheet number, not the position; the first match wins.
	 */
	public Worksheet findSheetById(int id) {
		for (Worksheet sheet : sheets) {
			if (sheet.number == id)
				return sheet;
		}
		return null;
	}

	/**
	 * index must name an existing sheet. The copy gets the next free number and its own file name,
	 * while its display name is set to name as given.
	 */
	public Worksheet copySheet(int index, String name) {
		Worksheet copy = getSheet(index).copy();
		sheets.add(copy);
		copy.name = name;
		return copy;
	}

	public int getSheetCount() {
		return sheets.size();
	}

	// -----------------------------------------------------
	// READ DATA

	public boolean readFromUri(Context context, Uri uri) throws IOException, XmlPullParserException {
		// Opens the URI read-only through the content resolver and reads it as a zip; both the
		// stream and the descriptor are closed afterwards.
		FileInputStream stream = null;
		ParcelFileDescriptor descriptor = null;
		try {
			descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			stream = new FileInputStream(descriptor.getFileDescriptor());
			return readArchive(stream);
		} finally {
			closeQuietly(stream);
			closeQuietly(descriptor);
		}
	}

	/**
	 * Reads the file as an xlsx archive and closes it afterwards; the result is readArchive's.
	 */
	public boolean readFromFile(File file) throws IOException, XmlPullParserException {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			return readArchive(stream);
		} finally {
			closeQuietly(stream);
		}
	}

	public boolean readFromPath(String path) throws IOException, XmlPullParserException {
		return readFromFile(new File(path));
	}

	// -----------------------------------------------------
	// ADD
	// --------------------------------------------------------------------

	public Fill addSolidFillRgb(String color) {

		// The text goes through Color, so "#336699" and "336699" both become "FF336699".
		return this.addSolidFill(new Color(color));
	}

	/**
	 * Appends a border whose index is the list size; its four sides start undefined, so it writes
	 * an empty border until styles are set.
	 */
	public Border addBorder() {
		Border border = new Border(this.borders2.size());
		this.borders2.add(border);
		return border;
	}

	/**
	 * A solid pattern with color as foreground; each call adds a new fill even for a color already
	 * used.
	 */
	public Fill addSolidFill(Color color) {
		Fill.PatternFill pattern = new Fill.PatternFill(Fill.FillPatternType.solid, color);
		return addPatternFill(pattern);
	}

	/**
	 * The fill's index is the list size, making it the last entry and its id its position.
	 */
	public Fill addPatternFill(Fill.PatternFill pattern) {
		Fill fill = new Fill(this.fills.size(), pattern);
		this.fills.add(fill);
		return fill;
	}

	public Fill addFillByStyle(Fill.FillPatternType style) {
		Fill.PatternFill pattern = new Fill.PatternFill(style);
		return this.addPatternFill(pattern);
	}

	// --------------------------------------------------------------------

	public Font copyBaseFont() {
		// Appends a copy of the current base font, which is font 0 after a read.
		return copyFont(defaultFont2);
	}

	public Font createFont() { return copyBaseFont(); }
	public Font createBaseFont() { return copyBaseFont(); }

	/**
	 * Appends a new font at index fonts.size() with base's fields; color is the same object, not a
	 * copy, and applyProtection is not taken.
	 */
	public Font copyFont(Font base) {
		Font font = new Font(this.fonts.size());
		font.color = base.color;
		font.size = base.size;
		font.name = base.name;
		font.family = base.family;
		font.scheme = base.scheme;
		font.bold = base.bold;
		font.italic = base.italic;
		font.underline = base.underline;
		font.outline = base.outline;
		font.shadow = base.shadow;
		font.strike = base.strike;
		font.charset = base.charset;
		font.condense = base.condense;
		font.extend = base.extend;
		font.vertAlign = base.vertAlign;
		this.fonts.add(font);
		return font;
	}


    /**
     * Holds the sheetViews list; each Selection is one sheetView element.
     */
    private static class SheetView {

        private List<Selection> views = new ArrayList<>();

        public void write(XmlWriter writer) {
            writer.startParentElement("sheetViews");
            for (Selection selection : views)
                selection.write(writer);
            writer.endParentElement();
        }

        /**
         * Every int setting uses -1 for unset and is written only when set; the pane and any kept
         * child elements follow the attributes.
         */
        private static class Selection {
            private int colorId = -1;
            private int defaultGridColor = -1;
            private int rightToLeft = -1;
            private int showGridLines = -1;
            private int showRowColHeaders = -1;
            private int showRuler = -1;
            private int showFormulas = -1;
            private int showOutlineSymbols = -1;
            private int showWhiteSpace = -1;
            private int showZeros = -1;
            private int tabSelected = -1;
            private int workbookViewId = -1;
            private int windowProtection = -1;
            private int zoomScale = -1;
            private int zoomScaleNormal = -1;
            private int zoomScalePageLayoutView = -1;
            private int zoomScaleSheetLayoutView = -1;
            private String topLeftCell;
            private String view;
            private Pane pane;
            private List<XmlWriter.Element> selections;

            public void write(XmlWriter writer) {
                writer.startElement("sheetView");
                if (colorId != -1)
                    writer.attribute("colorId", colorId);
                if (defaultGridColor != -1)
                    writer.attribute("defaultGridColor", defaultGridColor);
                if (rightToLeft != -1)
                    writer.attribute("rightToLeft", rightToLeft);
                if (topLeftCell != null)
                    writer.attribute("topLeftCell", topLeftCell);
                if (showGridLines != -1)
                    writer.attribute("showGridLines", showGridLines);
                if (showRowColHeaders != -1)
                    writer.attribute("showRowColHeaders", showRowColHeaders);
                if (showRuler != -1)
                    writer.attribute("showRuler", showRuler);
                if (showFormulas != -1)
                    writer.attribute("showFormulas", showFormulas);
                if (showOutlineSymbols != -1)
                    writer.attribute("showOutlineSymbols", showOutlineSymbols);
                if (showWhiteSpace != -1)
                    writer.attribute("showWhiteSpace", showWhiteSpace);
                if (showZeros != -1)
                    writer.attribute("showZeros", showZeros);
                if (tabSelected != -1)
                    writer.attribute("tabSelected", tabSelected);
                if (workbookViewId != -1)
                    writer.attribute("workbookViewId", workbookViewId);
                if (windowProtection != -1)
                    writer.attribute("windowProtection", windowProtection);
                if (view != null)
                    writer.attribute("view", view);
                if (zoomScale != -1)
                    writer.attribute("zoomScale", zoomScale);
                if (zoomScaleNormal != -1)
                    writer.attribute("zoomScaleNormal", zoomScaleNormal);
                if (zoomScalePageLayoutView != -1)
                    writer.attribute("zoomScalePageLayoutView", zoomScalePageLayoutView);
                if (zoomScaleSheetLayoutView != -1)
                    writer.attribute("zoomScaleSheetLayoutView", zoomScaleSheetLayoutView);
                writer.closeStartElement();
                if (pane != null)
                    pane.write(writer);
                if (selections != null)
                    for (XmlWriter.Element selection : selections)
                        selection.write(writer);
                writer.endParentElement();
            }

            /**
             * A pane of a split or frozen view; a split of 0 is left out when written.
             */
            private static class Pane {
                private String activePane;
                private String state;
                private String topLeftCell;
                private float xSplit = 0;
                private float ySplit = 0;

                public void write(XmlWriter writer) {
                    writer.startEmptyElement("pane");
                    if (activePane != null)
                        writer.attribute("activePane", activePane);
                    if (state != null)
                        writer.attribute("state", state);
                    if (topLeftCell != null)
                        writer.attribute("topLeftCell", topLeftCell);
                    if (xSplit != 0.0f)
                        writer.attribute("xSplit", xSplit);
                    if (ySplit != 0f)
                        writer.attribute("ySplit", ySplit);
                    writer.endEmptyElement();
                }
            }
        }
    }

    /**
     * orientation is always written, lower-cased (Default becomes "default"); fitToHeight and
     * fitToWidth start at 1 and are written unless -1; other fields only when set.
     */
    public static class PageSetup {
        private Orientation orientation = Orientation.portrait;
        private int horizontalDpi = -1;
        private int verticalDpi = -1;
        private int blackAndWhite = -1;
        private String cellComments;
        private int copies = -1;
        private int draft = -1;
        private String errors;
        private int firstPageNumber = -1;
        private int useFirstPageNumber = -1;
        private int fitToHeight = 1;
        private int fitToWidth = 1;
        private String pageOrder;
        private int paperSize = -1;
        private int scale = -1;
        private int usePrinterDefaults = -1;

        public void write(XmlWriter writer) {
            writer.startEmptyElement("pageSetup");
            if (horizontalDpi != -1)
                writer.attribute("horizontalDpi", horizontalDpi);
            if (verticalDpi != -1)
                writer.attribute("verticalDpi", verticalDpi);
            if (blackAndWhite != -1)
                writer.attribute("blackAndWhite", blackAndWhite);
            if (cellComments != null)
                writer.attribute("cellComments", cellComments);
            if (copies != -1)
                writer.attribute("copies", copies);
            if (draft != -1)
                writer.attribute("draft", draft);
            if (errors != null)
                writer.attribute("errors", errors);
            if (firstPageNumber != -1)
                writer.attribute("firstPageNumber", firstPageNumber);
            if (useFirstPageNumber != -1)
                writer.attribute("useFirstPageNumber", useFirstPageNumber);
            if (fitToHeight != -1)
                writer.attribute("fitToHeight", fitToHeight);
            if (fitToWidth != -1)
                writer.attribute("fitToWidth", fitToWidth);
            if (pageOrder != null)
                writer.attribute("pageOrder", pageOrder);
            if (paperSize != -1)
                writer.attribute("paperSize", paperSize);
            if (scale != -1)
                writer.attribute("scale", scale);
            writer.attribute("orientation", orientation.toString().toLowerCase());
            if (usePrinterDefaults != -1)
                writer.attribute("usePrinterDefaults", usePrinterDefaults);
            writer.endEmptyElement();
        }

        public enum Orientation {Default, portrait, landscape}
    }

    /**
     * An image of the media folder, written under its name; its bytes come from a bitmap, a file
     * or a byte array.
     */
    static class ImageData {
        private String name;
        private int index;
        private File file;
        private byte[] bytes;
        private Bitmap bitmap;

        public ImageData(int index) {
            this.index = index;
        }

        /**
         * Takes the first source present: a bitmap is compressed at quality 100, as JPEG when the
         * name ends in ".jpg" and PNG otherwise, then recycled; a file is read whole; else the
         * stored bytes, which may be null.
         */
        public byte[] getBytes() throws IOException {
            if (bitmap != null) {
                ByteArrayOutputStream out = null;
                try {
                    out = new ByteArrayOutputStream();
                    bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
                    bitmap.recycle();
                    return out.toByteArray();
                } finally {
                    closeQuietly(out);
                }
            } else if (file != null) {
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                try {
                    byte[] data = new byte[(int) file.length()];
                    bis = new BufferedInputStream(new FileInputStream(file));
                    dis = new DataInputStream(bis);
                    dis.readFully(data);
                    return data;
                } finally {
                    closeQuietly(dis);
                    closeQuietly(bis);
                }
            } else {
                return bytes;
            }
        }
    }

    /**
     * A drawing part: id gives the file number, relationships its rels, pictures the anchors added
     * in code, and anchors the raw wsDr element kept from a read.
     */
    static class Drawing {
        private int id;
        private List<Relationship2> relationships = new ArrayList<>();
        private List<Anchor> pictures = new ArrayList<>();
        private List<XmlWriter.Element> anchors;

        public Drawing(int id) {
            this.id = id;
        }

        /**
         * Deep-copies relationships, pictures and kept elements but keeps the id; Worksheet.copy
         * gives the copy a new one.
         */
        private Drawing copy() {
            Drawing drawing = new Drawing(id);
            if (relationships != null) {
                drawing.relationships = new ArrayList<>();
                for (Relationship2 relationship1 : relationships) {
                    drawing.relationships.add(relationship1.copy());
                }
            }
            if (pictures != null) {
                drawing.pictures = new ArrayList<>();
                for (Anchor anchor : pictures) {
                    drawing.pictures.add(anchor.copy());
                }
            }
            if (anchors != null) {
                drawing.anchors = new ArrayList<>();
                for (XmlWriter.Element anchor : anchors) {
                    drawing.anchors.add(anchor.copy());
                }
            }
            return drawing;
        }

        /**
         * When a wsDr element was read, its nodes go inside the new start tag and its children are
         * replayed; otherwise the three standard namespaces are declared. Pictures added in code
         * follow the replayed children.
         */
        public void write(XmlWriter writer) {
            XmlWriter.Element preEl = null;
            if (anchors != null && anchors.size() > 0)
                preEl = anchors.get(0);
            writer.startElement("xdr:wsDr").writeNamespaces();
            if (preEl != null) {
                for (XmlWriter.Element.Node node : preEl.nodes)
                    node.write(writer);
            } else {
                writer.namespaceAttribute("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing").namespaceAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main").namespaceAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            }
            writer.closeStartElement().startChildren();
            if (preEl != null && preEl.children != null)
                for (XmlWriter.Element child : preEl.children)
                    child.write(writer);
            for (Anchor anchor : pictures)
                anchor.write(writer);
            writer.endParentElement();
        }

        /**
         * A picture placed over whole cells from fromCol/fromRow to toCol/toRow, zero-based, with
         * relId naming the image relationship.
         */
        static class Anchor {

            private int fromCol;
            private int fromRow;
            private int toCol;
            private int toRow;
            private String name;
            private String relId;
            private int locksWithSheet = 1;

            private Anchor(int fromCol, int fromRow, int toCol, int toRow, String name, String relId) {
                this.fromCol = fromCol;
                this.fromRow = fromRow;
                this.toCol = toCol;
                this.toRow = toRow;
                this.name = name;
                this.relId = relId;
            }

            private Anchor copy() {
                Anchor other = new Anchor(fromCol, fromRow, toCol, toRow, this.name, this.relId);
                other.locksWithSheet = this.locksWithSheet;
                return other;
            }

            public void write(XmlWriter writer) {
                writer.startElement("xdr:twoCellAnchor").attribute("editAs", "twoCell").closeStartElement();
                // An end before the start is raised to it, changing the fields themselves. The to
                // marker is one past the last cell, so fromCol 2 and toCol 2 give a picture one
                // column wide, ending where column 3 starts.
                if (toCol < fromCol)
                    toCol = fromCol;
                if (toRow < fromRow)
                    toRow = fromRow;

                writer.startParentElement("xdr:from").valueElement("xdr:col", fromCol).valueElement("xdr:colOff", 0)
                        .valueElement("xdr:row", fromRow).valueElement("xdr:rowOff", 0).endParentElement();
                writer.startParentElement("xdr:to").valueElement("xdr:col", toCol + 1).valueElement("xdr:colOff", 0)
                        .valueElement("xdr:row", toRow + 1).valueElement("xdr:rowOff", 0).endParentElement();
                // The picture embeds the image through relId and stretches it over the anchor's
                // cells.
                writer.startParentElement("xdr:pic").startParentElement("xdr:nvPicPr").startEmptyElement("xdr:cNvPr").attribute("id", 0).attribute("name", name).attribute("title", "Image").endEmptyElement()
                        .attributeElement("xdr:cNvPicPr", "preferRelativeResize", 0).endParentElement()
                        .startParentElement("xdr:blipFill").startEmptyElement("a:blip").attribute("cstate", "print").attribute("r:embed", relId).endEmptyElement()
                        .startParentElement("a:stretch").emptyElement("a:fillRect").endParentElement().endParentElement()
                        .startParentElement("xdr:spPr").startElement("a:prstGeom").attribute("prst", "rect").closeStartElement()
                        .emptyElement("a:avLst").endParentElement().emptyElement("a:noFill").endParentElement().endParentElement();
                // fPrintsWithSheet is always 1. fLocksWithSheet comes from the field and is 1
                // unless changed.
                writer.startEmptyElement("xdr:clientData").attribute("fLocksWithSheet", locksWithSheet).attribute("fPrintsWithSheet", 1).endEmptyElement();
                writer.endParentElement();
            }
        }
    }

    /**
     * defaultRowHeight is always written; defaultColWidth only when not -1, and the int settings
     * only when not -1.
     */
    public static class SheetFormat {

        public int baseColWidth = -1;
        public int customHeight = -1;
        float defaultColWidth = -1f;
        float defaultRowHeight;
        public int outlineLevelCol = -1;
        public int outlineLevelRow = -1;
        public int thickBottom = -1;
        public int thickTop = -1;

        public int zeroHeight = -1;

        public void write(XmlWriter writer) {
            writer.startEmptyElement("sheetFormatPr");
            if (baseColWidth != -1)
                writer.attribute("baseColWidth", baseColWidth);
            if (customHeight != -1)
                writer.attribute("customHeight", customHeight);
            if (defaultColWidth != -1f)
                writer.attribute("defaultColWidth", defaultColWidth);
            writer.attribute("defaultRowHeight", defaultRowHeight);
            if (outlineLevelCol != -1)
                writer.attribute("outlineLevelCol", outlineLevelCol);
            if (outlineLevelRow != -1)
                writer.attribute("outlineLevelRow", outlineLevelRow);
            if (thickBottom != -1)
                writer.attribute("thickBottom", thickBottom);
            if (thickTop != -1)
                writer.attribute("thickTop", thickTop);
            if (zeroHeight != -1)
                writer.attribute("zeroHeight", zeroHeight);
            writer.endEmptyElement();
        }
    }

    /**
     * Cell alignment; Automatic, -1 and a rotation of 0 mean unset and are left out, while
     * readingOrder is written whenever it is not null.
     */
    public static class Alignment {
        HorizontalAlignment horizontal = HorizontalAlignment.Automatic;
        VerticalAlignment vertical = VerticalAlignment.Automatic;
        ReadingOrder readingOrder = ReadingOrder.ContextDependent;
        int indent = -1;
        int relativeIndent = -1;
        public int shrinkToFit = -1;
        public int wrapText = -1;
        public int justifyLastLine = -1;
        public int textRotation = 0;

        public Alignment() {
        }

        public Alignment(HorizontalAlignment horizontal) {
            this.horizontal = horizontal;
        }

        public Alignment(VerticalAlignment vertical) {
            this.vertical = vertical;
        }

        public Alignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        public void write(XmlWriter writer) {
            writer.startEmptyElement("alignment");

            // Automatic means the attribute is left out. Any other value is written as its
            // constant name with its first letter lowercased, so Center becomes "center".
            if (this.horizontal != HorizontalAlignment.Automatic)
                writer.attribute("horizontal", this.horizontal.toString().substring(0, 1).toLowerCase() + this.horizontal.toString().substring(1));
            // Vertical values are simply lower-cased, which fits because every vertical name is
            // one word: Center becomes "center".
            if (vertical != VerticalAlignment.Automatic)
                writer.attribute("vertical", vertical.toString().toLowerCase());
            // readingOrder is written as its ordinal: ContextDependent 0, LeftToRight 1,
            // RightToLeft 2.
            if (this.readingOrder != null)
                writer.attribute("readingOrder", this.readingOrder.ordinal());
            if (this.indent != -1)
                writer.attribute("indent", this.indent);
            if (this.relativeIndent != -1)
                writer.attribute("relativeIndent", this.relativeIndent);
            if (this.shrinkToFit != -1)
                writer.attribute("shrinkToFit", this.shrinkToFit);
            if (this.wrapText != -1)
                writer.attribute("wrapText", this.wrapText);
            if (this.textRotation != 0)
                writer.attribute("textRotation", this.textRotation);
            if (this.justifyLastLine != -1)
                writer.attribute("justifyLastLine", this.justifyLastLine);
            writer.endEmptyElement();
        }

        public enum HorizontalAlignment {Automatic, General, Center, Left, Right, Fill, Justify, CenterContinuous, Distributed}

        public enum VerticalAlignment {Automatic, Top, Bottom, Center, Justify, Distributed}

        /**
         * Order matters: the ordinal is the value stored in the file.
         */
        enum ReadingOrder {ContextDependent, LeftToRight, RightToLeft}
    }

	/**
	 * Table styles read from styles.xml, written back with a count equal to the styles held.
	 */
	public static class TableStyles {
		
		String defaultPivotStyle;
		String defaultTableStyle;
		
		List<TableStyle> tableStyleList = new ArrayList<TableStyle>();

		
		public void addTableStyle(TableStyle ts) {
			tableStyleList.add(ts);
		}
		
		public static class TableStyle {
			String name;
			int pivot = -1;
			int table = -1;

			List<TableStyleElement> elements = new ArrayList<TableStyleElement>();
			
			/**
			 * size is written only when not 1, its default; dxfId writes the id of the linked
			 * format.
			 */
			public static class TableStyleElement {
				DifferentialFormat dxfId;
				int size = 1;
				String type;
				
				public void write(XmlWriter writer) {
					writer.startElement("tableStyleElement");
					if (dxfId != null)
						writer.attribute("dxfId", dxfId.dxfId);
					if (size != 1)
						writer.attribute("size", size);
					if (type != null)
						writer.attribute("type", type);
					writer.endElement();
				}
				
			}

			/**
			 * count is written from the number of elements, which follow the start tag in stored
			 * order.
			 */
			public void write(XmlWriter writer) {
				writer.startParentElement("tableStyle");
				if (name != null)
					writer.attribute("name", name);
				if (pivot != -1)
					writer.attribute("pivot", pivot);
				if (table != -1)
					writer.attribute("table", table);
				writer.attribute("count", elements.size());
				writer.endStartTag();
				for ( TableStyleElement e : elements) {
					e.write(writer);
				}

				writer.endParentElement();
				
			}
			
			
		}

		public void write(XmlWriter writer) {
			writer.startParentElement("tableStyles");
			if (defaultPivotStyle != null)
				writer.attribute("defaultPivotStyle", defaultPivotStyle);
			if (defaultTableStyle != null)
				writer.attribute("defaultTableStyle", defaultTableStyle);
			writer.attribute("count", tableStyleList.size());
			writer.endStartTag();
			
			for (TableStyle t : tableStyleList) 
				t.write(writer);

			writer.endParentElement();
					
		}
	}
	/**
	 * Custom indexed palette and recently used colors. write emits indexedColors when present and
	 * otherwise mruColors, so the two never appear together.
	 */
	public static class Colors {
		
		public static class MruColors {
			List<Color> colors = new ArrayList<Color>();
	        
	        public void add(Color color) {
	        	colors.add(color);
	        }

			public void write(XmlWriter writer) {
				
				writer.openBlock("mruColors");
				for (Color c : colors) 
					c.write(writer);

				writer.endParentElement();
			}
	
		}
		
		public static class IndexedColors {
			
			List<String> rgbs = new ArrayList<String>();
						
	        public void add(String s) {
	        	rgbs.add(s);
	        }
	        
			public void write(XmlWriter writer) {
				
				writer.openBlock("indexedColors");
				for (String c : rgbs)
					writer.startElement("rgbColor").attribute("rgb", c).endElement();

				writer.endParentElement();
			}
		}
		
		IndexedColors indexedColors;
		MruColors mruColors;
        
		public void addIndexedColor(String s) {
			if (indexedColors == null)
				indexedColors = new IndexedColors();
			indexedColors.add(s);
		}
		
		public void addMruColor(Color c) {
			if (mruColors == null)
				mruColors = new MruColors();
			mruColors.add(c);
		}
		
		public void write(XmlWriter writer) {
			
			writer.openBlock("colors");
			if ( indexedColors != null)
				indexedColors.write(writer);
			else if (mruColors != null)
				mruColors.write(writer);
			writer.endParentElement();
		}
	}
	
	/**
	 * A color reference of one kind; indexed, theme and tint use -1, -1 and 0 for unset, and rgb
	 * null.
	 */
	public static class Color {
		private int theme = -1;
		private float tint = 0;
		private int indexed = -1;
		private boolean auto = false;
		private String rgb;
		
	
		/**
		 * Undefined maps to -1 through ordinal()-1, so Black is index 0 and White 1.
		 */
		public enum IndexedColor {
			Undefined, Black, White, Red, Green, Blue, Yellow, Magenta, Cyan
		}
	
		public Color() {
		}
	
		/**
		 * A leading "#" is removed and a six-digit value gains "FF" in front: "#F8F8F8" becomes
		 * "FFF8F8F8". Other lengths are kept as given.
		 */
		public Color(String rgb) {
			if (rgb != null && rgb.length() > 0) {
				rgb = rgb.replace("#", "");
				if (rgb.length() == 6) {
					rgb = "FF" + rgb;
				}
			}
			this.rgb = rgb;
		}
	
		public Color(IndexedColor indexColor) {
			this.indexed = indexColor.ordinal() - 1;
		}
	
		public Color(boolean auto) {
			this.auto = auto;
		}
	
		public Color(int theme) {
			this.theme = theme;
		}
	
		public Color(float tint) {
			this.tint = tint;
		}
		
		public void write(XmlWriter writer) {
			write(writer,"color");
		}
	    
		/**
		 * Writes one attribute under element path, picking the first set kind in the order
		 * indexed, rgb, theme, tint, and otherwise auto as 1 or 0. readColor uses the same order,
		 * so a read color writes back its own kind.
		 */
		public void write(XmlWriter writer, String path) {
			if (indexed != -1)
				writer.attribute(path, "indexed", indexed);
			else if (rgb != null)
				writer.attribute(path, "rgb", rgb);
			else if (theme != -1)
				writer.attribute(path, "theme", theme);
			else if (tint != 0)
				writer.attribute(path, "tint", tint);
			else
				writer.attribute(path, "auto", auto ? 1 : 0);
		}

	}

    /**
     * One rich text run: its rPr properties and its text. family, charset and fontSize use -1 for
     * unset.
     */
    public static class RunProperties {
		
		private RichText richText;
	
		public Color color;
	
		private int family = -1;
		
		private String fontName;
	
		public String scheme;
		
		public boolean bold = false;
		
		public boolean italic = false;
		
		public boolean underline = false;
		
		public float fontSize = -1;

		public boolean strike = false;

		public int charset = -1;
		
		public boolean condense = false;
        public String vertAlign;
        public boolean outline = false;
        public boolean shadow=false;
		public boolean extend = false;
		
		
	
		public String getText() {
		    if (richText == null) return null;
		    return richText.getText();
		}

		/**
		 * Writes r, then rPr with the set properties, then the text; flags such as b are written
		 * only when true.
		 */
		public void write(XmlWriter writer) {
			writer.openBlock("r");
		    writer.openBlock("rPr");
		    if (fontSize != -1)
		    	writer.attribute("sz", "val",fontSize);
			if (color != null)
			    	color.write(writer);
			
		        if (fontName != null)
		        	writer.attribute("rFont", "val", fontName);
	
		        if (family != -1)
		        	writer.attribute("family", "val", family);
		    
		        if (scheme != null)
		        	writer.attribute("scheme", "val", scheme);
	
		        if (vertAlign != null)
		        	writer.attribute("vertAlign", "val", vertAlign);
	
		        
		        if (bold)
		        	writer.flag("b");
	
		        if (italic)
		        	writer.flag("i");
		        
		        if (underline)
		        	writer.flag("u");

		        if (outline)
		        	writer.flag("outline");
		        
		        if (shadow)
		        	writer.flag("shadow");

		        
		        if (strike)
		        	writer.flag("strike");
		        
		        if (charset != -1)
		        	writer.attribute("charset", "val", charset);

		        if (condense)
		        	writer.flag("condense");
		        
		        if (extend)
		        	writer.flag("extend");
	
		        
		        writer.endParentElement();
			
			if (richText != null)
		          this.richText.write(writer);
			
			writer.endParentElement();
		}
    }
    

    /**
     * count is the number of cell references made through getIndex or read from the file, while
     * the uniqueCount written is the number of items.
     */
    public static class  SharedStrings {
        private final String xmlns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

        private int count = 0;

        public int size() { return items.size(); }

        /**
         * Returns the id of an existing item with the same text, or appends a new one. The
         * search is linear in the number of unique strings.
         */
        private int getIndex(String value) {
        	// Items hold plain text; XmlWriter escapes it when the table is written.

	        this.count++;
	
	        for (SharedStringItem item : items) {
	            if (item.text != null && item.text.getText() != null && item.text.getText().equals(value))
	                return item.id;
	        }
	
	        SharedStringItem ssi = new SharedStringItem(this.size(), value);
	        this.addItem(ssi);
	        return ssi.id;
	    }

        /**
         * Items usually sit at the position equal to their id, so a direct lookup is tried first
         * and a scan covers other layouts. An unknown id gives null.
         */
        private String getString(int id) {
            if (id < this.size()) {
                SharedStringItem item = items.get(id);
                if (item.id == id) return item.getText();
            }
    
            for (SharedStringItem item : items) {
                if (item.id == id) return item.getText();
            }
    
            return null;
        }

        private List<SharedStringItem> items = new ArrayList<SharedStringItem>();

        /**
         * One si entry; id is its index in the table, set at creation from the table size.
         */
        private static class SharedStringItem {
	
    		public RichText text;

            private List<RunProperties> runs = null;
    		
            private PhoneticProperties phonetic;
            
            private List<PhoneticRun> phoneticRuns = null;
            
            private int id;
    
            public SharedStringItem(int id)
            {
                this.id = id;
            }
    
            public SharedStringItem(int id, String value)
            {
                this.id = id;
                this.text = new RichText(value);
            }

            /**
             * Children are written in this order: plain text, runs, phonetic runs, phonetic
             * properties. Runs and plain text are not exclusive, so both can appear.
             */
            private void write(XmlWriter writer) {
            	writer.startParentElement("si").endStartTag();

            	if (text != null)
            		text.write(writer);
            	
            	if (runs != null)
            		for (RunProperties r : runs)
            			r.write(writer);

            	if (phoneticRuns != null)
            		for (PhoneticRun p : phoneticRuns)
            			p.write(writer);
            			
            	if (phonetic != null)
            		phonetic.write(writer);

            	writer.endParentElement();
            	
            }
            
            public PhoneticRun addPhoneticRun(PhoneticRun phrun) {
                if (this.phoneticRuns == null) this.phoneticRuns = new ArrayList<PhoneticRun>();
                this.phoneticRuns.add(phrun);
                return phrun;
            }
    		
            public RunProperties addRun(RunProperties run) {
                if (this.runs == null) this.runs = new ArrayList<RunProperties>();
                this.runs.add(run);
                return run;
            }
    		
    		
    
            /**
             * Runs win over plain text: when present, their texts are joined in order.
             */
            public String getText() {
                String value = null;
    
                if (this.runs != null) value = Worksheet.InlineString.joinText(this.runs);
                else if (this.text != null) value = text.getText();
    
                return value;
            }

        }

        public void addItem(SharedStringItem item) { items.add(item); }

        public void write(XmlWriter writer) {
        	writer.startParentElement("sst")
        		.attribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
        		.attribute("count", count)
        		.attribute("uniqueCount", this.size())
        		.endStartTag();

        	for (SharedStringItem item : items)
        		item.write(writer);

        	writer.endParentElement();
        }

    }

	/**
	 * One side of a border, written as an element named after the side. Style undefined means the
	 * side is not written at all.
	 */
	public static class BorderSide {
	
	    public BorderStyle style = BorderStyle.undefined;
	
	    public Color color;
	
		private String name;
	
	    public BorderSide(String name)
	    {
	        this.name = name;
	    }
	
	    public BorderSide(String name, Color color)
	    {
	        this(name);
	        this.color = color;
	    }
	
	    public enum BorderStyle {
	        undefined,
	        none,
	        thin,
	        medium,
	        thick,
	        dotted,
	        hair,
	        /**
	         * Upper case because double is a Java keyword. write maps it to lower case, so the
	         * output is still "double".
	         */
	        DOUBLE,
	        dashDot,
	        dashDotDot,
	        dashed,
	        mediumDashDot,
	        mediumDashDotDot,
	        mediumDashed,
	        slantDashDot
	    }
	
	    /**
	     * Resets to undefined first, so null, empty or unknown text leaves the side unwritten.
	     * Only "double" is matched without regard to case.
	     */
	    public void parseStyle(String s)
	    {
	        this.style = BorderStyle.undefined;
	
	        if (s == null) return;
	
	        if (s.equals(BorderStyle.none.toString()))
	        {
	            this.style = BorderStyle.none;
	            return;
	        }
	
	        if (s.equals(BorderStyle.thin.toString()))
	        {
	            this.style = BorderStyle.thin;
	            return;
	        }
	
	        if (s.equals(BorderStyle.medium.toString()))
	        {
	            this.style = BorderStyle.medium;
	            return;
	        }
	        if (s.equals(BorderStyle.thick.toString()))
	        {
	            this.style = BorderStyle.thick;
	            return;
	        }
	        if (s.equals(BorderStyle.dotted.toString()))
	        {
	            this.style = BorderStyle.dotted;
	            return;
	        }
	
	        if (s.equals(BorderStyle.hair.toString()))
	        {
	            this.style = BorderStyle.hair;
	            return;
	        }
	
	        if (s.equalsIgnoreCase(BorderStyle.DOUBLE.toString()))
	        {
	            this.style = BorderStyle.DOUBLE;
	            return;
	        }
	
	        if (s.equals(BorderStyle.dashDot.toString()))
	        {
	            this.style = BorderStyle.dashDot;
	            return;
	        }
	
	        if (s.equals(BorderStyle.dashDotDot.toString()))
	        {
	            this.style = BorderStyle.dashDotDot;
	            return;
	        }
	
	        if (s.equals(BorderStyle.dashed.toString()))
	        {
	            this.style = BorderStyle.dashed;
	            return;
	        }
	
	        if (s.equals(BorderStyle.mediumDashDot.toString()))
	        {
	            this.style = BorderStyle.mediumDashDot;
	            return;
	        }
	
	        if (s.equals(BorderStyle.mediumDashDotDot.toString()))
	        {
	            this.style = BorderStyle.mediumDashDotDot;
	            return;
	        }
	
	        if (s.equals(BorderStyle.mediumDashed.toString()))
	        {
	            this.style = BorderStyle.mediumDashed;
	            return;
	        }
	
	        if (s.equals(BorderStyle.slantDashDot.toString()))
	        {
	            this.style = BorderStyle.slantDashDot;
	        }
	    }
	
		/**
		 * The DOUBLE constant is written as "double"; every other style by its constant name.
		 */
		public void write(XmlWriter writer) {
			if (style != BorderStyle.undefined) {
				
				writer.startParentElement(name)
					.attribute("style", style == BorderStyle.DOUBLE ? "double" : style.toString())
					.endStartTag();
				
				if (color != null)
					color.write(writer);
				
				writer.endParentElement();
			}
		}
    }

    /**
     * A border record; diagonalDown, diagonalUp and outline use -1 for unset and index is its
     * borderId.
     */
    public static class Border {
    	
        public BorderSide left;

        public BorderSide right;

        public BorderSide top;

        public BorderSide bottom;
        
        public BorderSide diagonal;

        public BorderSide vertical;
        
        public BorderSide horizontal;
        
        public int diagonalDown = -1;

        public int diagonalUp = -1;
        
        public int outline = -1;
        
        private int index;

        /**
         * The four main sides share one black Color object; diagonal, vertical and horizontal stay
         * null until read.
         */
        public Border(int index)
        {
            this.index = index;

            Color color = new Color(Color.IndexedColor.Black);

            this.left = new BorderSide("left", color);
            this.right = new BorderSide("right", color);

            this.top = new BorderSide("top", color);
            
            this.bottom = new BorderSide("bottom", color);
        }
    
   /**
    * Sides are written in the order left, right, top, bottom, diagonal, vertical, horizontal, and
    * each one writes only when its style is set.
    */
   public void write(XmlWriter writer) {
	   writer.startParentElement("border");
	   if (diagonalDown != -1)
		   writer.attribute("diagonalDown",diagonalDown);
	   if (diagonalUp != -1)
		   writer.attribute("diagonalUp", diagonalUp);
	   if (outline != -1) 
		   writer.attribute("outline",outline);
	   writer.endStartTag();
	   if (left != null)
		   left.write(writer);
	   if (right != null)
		   right.write(writer);
	   if (top != null) 
		   top.write(writer);
	   if (bottom != null)
		   bottom.write(writer);
	   if (diagonal != null) 
		   diagonal.write(writer);
	   if (vertical != null)
		   vertical.write(writer);
	   if (horizontal != null)
		   horizontal.write(writer);
	   
	   writer.endParentElement();
	   
    }
}

    /**
     * A fill record whose index is its fillId; it holds a pattern fill, a gradient fill or both.
     */
    public static class Fill {

		/**
		 * Constant names are written as they are, as patternType.
		 */
		private enum FillPatternType {
	        none, lightGray, solid;
		}
	
        private int index;

		PatternFill patternFill;
		
		GradientFill gradientFill;
		
		public static class GradientFill {
			
			private List<GradientStop> stops = new ArrayList<GradientStop>();
			
			String type;
			
			float top;
			float bottom;
			float left;
			float right;
			int degree;
			
			public static class GradientStop {
				
				private Color color;
				
				private int position;

				public void write(XmlWriter writer) {
					writer.startParentElement("stop")
						.attribute("position", position)
						.endStartTag();
					if (color != null)
						color.write(writer);
					writer.endParentElement();
					
				}
			}
			
			public void addStop(GradientStop stop) {
				stops.add(stop);
			}

			public void write(XmlWriter writer) {
				writer.startParentElement("gradientFill");

				if ( type != null)
					writer.attribute("type",type);
				if (top != 0)
					writer.attribute("top",top);
				if (bottom !=0)
					writer.attribute("bottom", bottom);
				if (left != 0)
					writer.attribute("left", left);
				if (right != 0)
					writer.attribute("right",right);
				if (degree != 0)
					writer.attribute("degree", degree);
				
				writer.endStartTag();
				
				for (GradientStop stop : stops)
					stop.write(writer);
				
				writer.endParentElement();
				
			}
			
		}
		
		public static class PatternFill {
			public Color fgColor;
			public Color bgColor;
	
			public String patternType;
	
			public PatternFill() {
				
			}
			
			public PatternFill(FillPatternType type) {
				this.patternType = type.toString();
			}
	
			public PatternFill(FillPatternType type, Color color) {
				this(type);
				this.fgColor = color;
			}
	
			public void write(XmlWriter writer) {
				writer.startParentElement("patternFill")
					.attribute("patternType",patternType)
					.endStartTag();
				if (fgColor != null)
					fgColor.write(writer,"fgColor");
				if (bgColor != null)
					bgColor.write(writer,"bgColor");
				writer.endParentElement();
				
			}
			
			
		}
	
	    public Fill(int index)
	    {
	        this.index = index;
	    }

	    public Fill(int index, PatternFill patternFill)
	    {
	        this.index = index;
	        this.patternFill = patternFill;
	    }

		public void write(XmlWriter writer) {
			writer.openBlock("fill");
			// a pattern fill takes precedence over a gradient fill
			if (patternFill != null)
				patternFill.write(writer);
			else if (gradientFill != null)
				gradientFill.write(writer);
			writer.endParentElement();
		}

    }

	/**
	 * A font record whose index is its fontId; size, family and charset use -1 for unset.
	 */
	static public class Font {

        private int index;
        
        public int size = -1;
        
        public Color color;
        
        private String name;
        
        private int family = -1;
        
        public int charset = -1;
 
        public boolean bold;

        public boolean italic;

        public boolean underline;
        
        public boolean outline;
        
        public boolean shadow;

        public boolean strike;
        
        public boolean condense = false;
        
        public String scheme;

        public String vertAlign;

        public boolean extend = false;

        public boolean applyProtection;
        
    	public Font(int index)
    	{
    		this.index = index;
    	}

    	/**
    	 * Properties are written as child elements in a fixed order, flags only when true.
    	 */
    	public void write(XmlWriter writer) {
    		writer.openBlock("font");
    		if (size != -1)
    			writer.attribute("sz", "val", size);
    		if (color != null)
    			color.write(writer);
    		if (name != null)
    			writer.attribute("name", "val", name);
    		if (family != -1)
    			writer.attribute("family","val",family);
    		if (scheme != null)
    			writer.attribute("scheme", "val", scheme);
    		if (vertAlign != null)
    			writer.attribute("vertAlign", "val", vertAlign);
    		if (bold) 
    			writer.flag("b");
    		if (italic)
    			writer.flag("i");
    		if (underline)
    			writer.flag("u");
    		if (outline)
    			writer.flag("outline");
    		if (shadow)
    			writer.flag("shadow");
    		if (strike)
    			writer.flag("strike");
    		if (charset != -1)
    			writer.attribute("charset", "val", charset);
    		if (condense)
    			writer.flag("condense");
    		if (extend)
    			writer.flag("extend");
    		writer.endParentElement();
		}

		
	}


	/**
	 * A worksheet: rows, columns, merged cells, hyperlinks, views and page settings, plus kept
	 * elements it does not parse. It reaches shared strings and styles through workbook.
	 */
	public static class Worksheet {
		public Workbook workbook;

		/**
		 * Set to the row number of the last addRowAt call; getOrAddRow puts it back after its own
		 * add.
		 */
		public int index;
		/**
		 * The sheet number: file name sheetN.xml, sheetId in workbook.xml and relId rId(N+2).
		 */
		private int number;
		private List<Column> columns = new ArrayList<Column>();
		private List<Row> rows = new ArrayList<Row>();
		private List<MergedCell> mergedCells;
		private List<Hyperlink> hyperlinks;
		private String relId;
		private String drawingRelId;
		private List<Relationship2> relationships;
		public String name;
		/**
		 * The default view made by the constructor; readSheetViews removes it from the list, but
		 * this field still refers to it.
		 */
		private SheetView.Selection sheetView;
		private SheetView sheetViews = new SheetView();
		private SheetFormat sheetFormat = new SheetFormat();
		private PageSetup headerFooter;
		private PageMargins pageMargins = new PageMargins();
		private PrintOptions printOptions;
		/**
		 * Children read but not parsed, written back by writeExtensions at their schema place.
		 */
		private List<XmlWriter.Element> extensions;
		private boolean visible = true;
	
		/**
		 * Sheet 1 gets the name "Sheet1" and relId "rId3", since rId1 and rId2 are taken in the
		 * workbook relationships.
		 */
		public Worksheet(Workbook workbook, int n) {
			this.workbook = workbook;
			this.number = n;
			this.name = "Sheet" + n;
			this.relId = "rId" + (n + 2);
			this.sheetFormat.defaultRowHeight = 15f;
			this.sheetView = new SheetView.Selection();
			this.sheetView.workbookViewId = 0;
			this.sheetView.showRowColHeaders = 1;
			this.sheetView.showGridLines = 1;
			this.sheetViews.views.add(this.sheetView);
		}

		public Worksheet(Workbook workbook) {
			// The number is one past the highest sheet number in the workbook, but this
			// constructor does not add the sheet to that list, so two sheets built before either
			// is added share a number.
			this(workbook, nextSheetNumber(workbook));
		}

		private static int nextSheetNumber(Workbook workbook) {
			int n = 0;
			for (Worksheet sheet : workbook.sheets)
				if (sheet.number > n)
					n = sheet.number;
			return n + 1;
		}

		/**
		 * Adds to the sheet's default row height rather than setting it.
		 */
		public void addRowHeight(float h) {
			this.sheetFormat.defaultRowHeight += h;
		}

		/**
		 * Zero-based columns and 1-based rows: (0, 1, 2, 3) merges A1:C3.
		 */
		public MergedCell addMergedRange(int col, int row, int col2, int row2) {
			return addMergedCell(new MergedCell(col, row, col2, row2));
		}

		/**
		 * Adds at row count + 1, so it follows the last row only when rows are numbered 1..n
		 * without gaps.
		 */
		public Row addRow() {
			return addRowAt(rows.size() + 1);
		}

		/**
		 * Inserts so rows stay sorted: with rows 1, 2, 5, adding 3 gives 1, 2, 3, 5. An equal
		 * number goes before the existing row, so two rows can share a number.
		 */
		public Row addRowAt(int rowNumber) {
			this.index = rowNumber;
			Row r = new Row(this, rowNumber);
			int n = rows.size();
			// keep the rows ordered by row number
			if (n != 0 && rows.get(n - 1).rowIndex >= rowNumber) {
				n = rows.size() - 2;
				while (n >= 0 && rows.get(n).rowIndex >= rowNumber)
					n--;
				rows.add(n + 1, r);
			} else
				rows.add(r);
			return r;
		}

		/**
		 * Each call appends a new cell format to the workbook.
		 */
		public CellFormat getCellFormat() {
			return this.workbook.newStyle();
		}

		public CellFormat copyCellFormat(CellFormat base) {
			return this.workbook.copyStyle(base);
		}

		/**
		 * Adds the hyperlink and an external relationship targeting refId, whose id the hyperlink
		 * takes.
		 */
		private void addHyperlinkAt(int col, int row, String refId) {
			Hyperlink hl = new Hyperlink(col, row);
			this.addHyperlink(hl);
			this.addHyperlinkRelationship(hl, refId);
		}

		private void addHyperlink(Hyperlink hl) {
			if (hyperlinks == null)
				hyperlinks = new ArrayList<Hyperlink>();
			hyperlinks.add(hl);
		}

		private MergedCell addMergedCell(MergedCell mc) {
			if (mergedCells == null)
				mergedCells = new ArrayList<MergedCell>();
			mergedCells.add(mc);
			return mc;
		}

		/**
		 * The copy gets the next free number and its own rows, cells, columns, merged cells,
		 * relationships and hyperlinks, and any drawing is duplicated under a new id. Extensions,
		 * sheet format, views, margins, page setup and print options are shared with the source,
		 * so a change to one shows in both.
		 */
		public Worksheet copy() {
			Worksheet ws = new Worksheet(workbook);
			ws.name = name;
			ws.visible = visible;
			for (Row row : rows)
				ws.rows.add(row.copy(ws));
			for (Column col : columns)
				ws.columns.add(col.copy());
			if (mergedCells != null) {
				ws.mergedCells = new ArrayList<MergedCell>();
				for (MergedCell mc : mergedCells)
					ws.mergedCells.add(mc.copy());
			}
			Drawing drawingCopy = null;
			if (hasDrawing()) {
				ws.drawingRelId = this.drawingRelId;
				Drawing dw = getDrawing();
				if (dw != null) { 
					Drawing copy = dw.copy();
					copy.id = workbook.drawings.size() + 1;
					workbook.drawings.add(copy);
					drawingCopy = copy;
				}
			}
			if (relationships != null) {
				ws.relationships = new ArrayList<Relationship2>();
					for (Relationship2 rel : relationships) {
						Relationship2 cp = rel.copy();
						// The copied drawing relationship is pointed at the copied drawing's file.
						if (drawingCopy != null && cp.id.equals(ws.drawingRelId))
							cp.target = "../drawings/drawing" + drawingCopy.id + ".xml";
						ws.relationships.add(cp);
					}
			}
			if (hyperlinks != null) {
				ws.hyperlinks = new ArrayList<Hyperlink>();
				for (Hyperlink hl : hyperlinks)
					ws.hyperlinks.add(hl.copy());
			}
			
			ws.extensions = this.extensions;
			ws.sheetFormat = this.sheetFormat;
			ws.sheetViews = this.sheetViews;
			ws.pageMargins = this.pageMargins;
			ws.headerFooter = this.headerFooter;
			ws.printOptions = this.printOptions;
			return ws;
		}

		/**
		 * (0, 5) gives "A5".
		 */
		public String formatRange(int startCol, int startRow) {
			return new CellRange(startCol, startRow).toString();
		}

		public float getRowHeight() {
			return sheetFormat.defaultRowHeight;
		}

		/**
		 * Finds the row with that number, or adds it while keeping the index field unchanged.
		 */
		public Row getOrAddRow(int rowNumber) {
			for (Row row : rows) {
				if (row.rowIndex == rowNumber)
					return row;
			}
			int i = this.index;
			try {
				return addRowAt(rowNumber);
			} finally {
				this.index = i;
			}
		}

		public List<Row> getRows() {
			return rows;
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getSheetId() {
			return number;
		}

		public CellFormat getHeaderCellFormat() {

			return workbook.getBorderStyle();
		}

		public CellFormat getTitleCellFormat() {
			return this.workbook.getHeaderStyle();
		}

		public CellFormat getBodyCellFormat() {
			return this.workbook.getPlainStyle();
		}

		/**
		 * col is zero-based and min and max one-based: col 2 matches a column with min 1 and max
		 * 3.
		 */
		public Column findColumn(int col) {
			for (Column c : columns) {
				if (c.min <= col + 1 && col + 1 <= c.max)
					return c;
			}
			return null;
		}

		/**
		 * The next relationship gets id "rId" plus count + 1.
		 */
		private Relationship2 addRelationship() {
			if (relationships == null)
				relationships = new ArrayList<Relationship2>();
			Relationship2 rel = new Relationship2(relationships.size() + 1);
			relationships.add(rel);
			return rel;
		}

		private Relationship2 addDrawingRelationship(Drawing drawing) {
			Relationship2 rel = addRelationship();
			rel.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
			rel.target = "../drawings/drawing" + drawing.id + ".xml";
			return rel;
		}

		/**
		 * refId becomes the target with TargetMode External, and the hyperlink stores the new
		 * relationship's id.
		 */
		private Relationship2 addHyperlinkRelationship(Hyperlink hl, String refId) {
			Relationship2 rel = addRelationship();
			rel.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
			rel.target = refId;
			rel.targetMode = "External";
			hl.relId = rel.id;
			return rel;
		}

		/**
		 * Creates the page setup on first use and sets its orientation.
		 */
		public void setHeaderFooter(PageSetup.Orientation orientation) {
			if (headerFooter == null)
				headerFooter = new PageSetup();
			headerFooter.orientation = orientation;
		}

		public void setCellText(int colIndex, int lineNumber, String str) {
			int rowIndex = lineNumber + 1;
			setRowCellText(colIndex, rowIndex, str);
		}

		public void setRowCellText(int columnIndex, int rowIndex, String str) {
			Row row = getOrAddRow(rowIndex);
			row.setCellText(columnIndex, str);
		}

		/**
		 * A title goes in row 3, column 0, with the body format as the row default; without one,
		 * an empty row 2 is added.
		 */
		public Row createTitleRow(String title) {
			Row row;
			if (title != null && title.length() > 0) {
				row = addRowAt(3);
				row.setDefaultCellStyle(getBodyCellFormat());
				row.setSharedString(0, title);
			} else
				row = addRowAt(2);
			return row;
		}

		/**
		 * With a row default the label copies it; otherwise the row is moved to the next number
		 * and a new format is made. Either way the label gets an italic base font, right alignment
		 * and its own cell at col.
		 */
		public Row createLabelRow(String title, String label, int col) {
			Row row = createTitleRow(title);
			if (label != null && label.length() > 0) {
				CellFormat style;
				if (row.getDefaultCellStyle() != null)
					style = this.copyCellFormat(row.getDefaultCellStyle());
				else {
					row.rowIndex++;
					style = this.workbook.newStyle();
				}
				style.font = workbook.copyBaseFont();
				style.font.italic = true;
				style.alignment = new Alignment(Alignment.HorizontalAlignment.Right);
				row.setSharedString(col, label).setStyle(style);
			}
			return row;
		}

		/**
		 * The row is 1.2 times the current height, 18 with the default 15, and holds text in
		 * column 0 with a bold 14-point copy of the base font.
		 */
		public Row createHeadingRow(String text) {
			Row row = this.addRow();
			row.setHeight(row.getHeight() * 1.2f);
			Font font = workbook.copyBaseFont();
			font.bold = true;
			font.size = 14;
			CellFormat format = workbook.newStyleWithFont(font);
			row.setSharedString(0, text).setStyle(format);
			return row;
		}

		/** The order of a worksheet's children in the SpreadsheetML schema. */
		private static final List<String> CHILD_ORDER = Arrays.asList("sheetPr", "dimension", "sheetViews", "sheetFormatPr", "cols",
				"sheetData", "sheetCalcPr", "sheetProtection", "protectedRanges", "scenarios", "autoFilter", "sortState", "dataConsolidate",
				"customSheetViews", "mergeCells", "phoneticPr", "conditionalFormatting", "dataValidations", "hyperlinks", "printOptions",
				"pageMargins", "pageSetup", "headerFooter", "rowBreaks", "colBreaks", "customProperties", "cellWatches", "ignoredErrors",
				"smartTags", "drawing", "legacyDrawing", "legacyDrawingHF", "drawingHF", "picture", "oleObjects", "controls",
				"webPublishItems", "tableParts", "extLst");

		/**
		 * Writes the kept children that the schema places from the first name up to the second
		 * (to the end for null). A null first name also takes the children the schema does not name.
		 */
		private void writeExtensions(XmlWriter xmlWriter, String from, String to) {
			if (this.extensions != null) {
				// indexOf gives -1 for null or an unlisted name, so a null from starts at -1 and
				// takes unlisted children; a null to runs to the list's end.
				int start = CHILD_ORDER.indexOf(from), end = to == null ? CHILD_ORDER.size() : CHILD_ORDER.indexOf(to);
				for (XmlWriter.Element e : extensions) {
					int at = CHILD_ORDER.indexOf(e.name);
					if (at >= start && at < end) {
						e.write(xmlWriter);
					}
				}
			}
		}

		public void write(XmlWriter xmlWriter) {
			// Child elements are written in the sequence the SpreadsheetML schema requires, from
			// sheetViews through pageMargins, pageSetup and drawing, and the kept children that
			// were read but not parsed each at its place among them; reordering them makes the
			// file invalid.
			xmlWriter.startElement("worksheet").writeRootNamespace().namespace("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
					.namespace("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").closeStartTag().writeLineBreak();
			// Here start is -1 and end 2, so sheetPr, dimension and any child the schema list does
			// not name come first.
			writeExtensions(xmlWriter, null, "sheetViews");
			sheetViews.write(xmlWriter);
			sheetFormat.write(xmlWriter);
			if (columns.size() > 0) {
				xmlWriter.startBlock("cols");
				for (Column col : columns)
					col.write(xmlWriter);
				xmlWriter.endElement();
			}
			// sheetData is always written, even with no rows.
			xmlWriter.startBlock("sheetData");
			for (Row row : rows)
				row.write(xmlWriter);
			xmlWriter.endElement();
			writeExtensions(xmlWriter, "sheetCalcPr", "mergeCells");
			if (mergedCells != null && mergedCells.size() > 0) {
				xmlWriter.startElement("mergeCells").attribute("count", mergedCells.size()).closeStartTag();
				for (MergedCell mc : mergedCells)
					mc.write(xmlWriter);
				xmlWriter.endElement();
			}
			writeExtensions(xmlWriter, "phoneticPr", "hyperlinks");
			if (hyperlinks != null && hyperlinks.size() > 0) {
				xmlWriter.startBlock("hyperlinks");
				for (Hyperlink hl : hyperlinks)
					hl.write(xmlWriter);
				xmlWriter.endElement();
			}
			if (printOptions != null)
				printOptions.write(xmlWriter);
			// pageMargins is always written, with defaults when the sheet never set them.
			pageMargins.write(xmlWriter);
			if (headerFooter != null)
				headerFooter.write(xmlWriter);
			writeExtensions(xmlWriter, "headerFooter", "drawing");
			if (drawingRelId != null)
				xmlWriter.emptyElement("drawing", "r:id", drawingRelId);
			writeExtensions(xmlWriter, "legacyDrawing", null);
			xmlWriter.endElement();
		}

		/**
		 * Each call adds a new solid fill to the workbook, even for the same color; getFont and
		 * createFill do the same.
		 */
		public Fill getFill(String color) {
			return workbook.addSolidFillRgb(color);
		}

		public Fill getFont(String color) { return getFill(color); }
		public Fill createFill(String color) { return getFill(color); }
		public CellFormat createFormat() { return getCellFormat(); }
		public CellFormat addCellFormat() { return getTitleCellFormat(); }
		public CellFormat getTitleFormat() { return getTitleCellFormat(); }
		public Border getDefaultColumn() { return newBorder(); }
		public Row getRow(int rowNumber) { return getOrAddRow(rowNumber); }
		public Row getRowAt(int rowNumber) { return getOrAddRow(rowNumber); }
		public Row rowAt(int rowNumber) { return getOrAddRow(rowNumber); }
		public Row addRowAfter(int rowNumber) { return addRowAt(rowNumber); }
		public MergedCell merge(int col, int row, int col2, int row2) { return addMergedRange(col, row, col2, row2); }
		public MergedCell mergeCells(int col, int row, int col2, int row2) { return addMergedRange(col, row, col2, row2); }
		public Column setColumnWidth(int col, float width) { return addColumnWidth(col, width); }
		public Column addColumnWidth(float width) { return addColumn(width); }
		public Row setTitle(String text) { return createHeadingRow(text); }
		public Row setSubtitle(String title) { return createTitleRow(title); }
		public void setTabName(String name) { this.name = name; }

		/**
		 * Each call appends a new border to the workbook.
		 */
		public Border newBorder() {
			return workbook.addBorder();
		}

		/**
		 * With drawingRelId set, follows its relationship target "../drawings/drawing3.xml" to
		 * drawing 3, or null. Without one it creates a drawing and its relationship and sets
		 * drawingRelId, so the call itself attaches a drawing.
		 */
		private Drawing getDrawing() {
			if (hasDrawing()) {
				Relationship2 rel = findRelationship(drawingRelId);
				if (rel != null) {
					int i = Workbook.parseIndexedRef(rel.target, "../drawings/drawing", ".xml");
					return i >= 0 ? workbook.findDrawing(i) : null;
				}
				return null;
			}
			Drawing dw = workbook.addDrawing();
			drawingRelId = addDrawingRelationship(dw).id;
			return dw;
		}

		private Relationship2 findRelationship(String id) {
			if (relationships != null) {
				for (Relationship2 rel : relationships) {
					if (rel.id.equals(id))
						return rel;
				}
			}
			return null;
		}

		/**
		 * The value of the state attribute in workbook.xml.
		 */
		private String visibility() {
			return visible ? "visible" : "hidden";
		}

		/**
		 * The new column takes the next position, the current count.
		 */
		public Column addColumn(float width) {
			return addColumnWidth(columns.size(), width);
		}

		/**
		 * Width -1 is not written, but customWidth is still 1.
		 */
		public Column addColumnAt(int col) {
			return addColumnWidth(col, -1f);
		}

		/**
		 * Columns are appended without checking for one already at that position.
		 */
		public Column addColumnWidth(int col, float width) {
			Column c = new Column(col);
			c.width = width;
			c.customWidth = 1;
			columns.add(c);
			return c;
		}

		private boolean hasDrawing() {
			return drawingRelId != null;
		}

		/**
		 * A hyperlink: the cell range it covers and the r:id of its relationship.
		 */
		private static class Hyperlink {
			private CellRange range;
			private String relId;
	
			public Hyperlink(int col, int row) {
				this.range = new CellRange(col, row);
			}
	
			public Hyperlink(String refId, String range) {
				this(refId, new CellRange(range));
			}
	
			public Hyperlink(String refId, CellRange range) {
				this.relId = refId;
				this.range = range;
			}
	
			public Hyperlink copy() {
				return new Hyperlink(relId, range.copy());
			}
	
			public void write(XmlWriter xmlWriter) {
				xmlWriter.startEmptyElement("hyperlink").attribute("r:id", relId).attribute("ref", range.toString()).endEmptyElement();
			}
	
		}
		
		/**
		 * A cell reference or range, held as text; end is null for a single cell.
		 */
		public static class CellRange {
			private String start, end;
		
			public CellRange(int col, int row) {
				this(Column.columnName(col), row);
			}
		
			public CellRange(int startCol, int startRow, int endCol, int endRow) {
				this(Column.columnName(startCol) + startRow, Column.columnName(endCol) + endRow);
			}
		
			/**
			 * Appends endRow to startRef: ("B", 4) gives "B4".
			 */
			public CellRange(String startRef, int endRow) {
				this(startRef + endRow, null);
			}
		
			public CellRange(String start) {
				this.start = start;
				this.end = null;
			}
		
			public CellRange(String start, String end) {
				this.start = start;
				this.end = end;
			}
		
			public CellRange copy() {
				return new CellRange(start, end);
			}
		
			@Override
			public String toString() {
				return end == null ? start : start.concat(":").concat(end);
			}
		
			/**
			 * "A1:B3" gives "SUM(A1:B3)".
			 */
			public String toSumFormula() {
				return "SUM(" + toString() + ")";
			}
		}
		
		public static class MergedCell {
			private CellRange range;
		
			public MergedCell(int startCol, int startRow, int endCol, int endRow) {
				this.range = new CellRange(startCol, startRow, endCol, endRow);
			}
		
			public MergedCell(String range) {
				this.range = new CellRange(range);
			}
		
			public MergedCell(CellRange range) {
				this.range = range;
			}
		
			public MergedCell copy() {
				return new MergedCell(range.copy());
			}
		
			public void write(XmlWriter xmlWriter) {
				xmlWriter.emptyElement("mergeCell", "ref", range.toString());
			}
		
		}
		
		/**
		 * Inline rich text of a cell, a list of runs written inside an is element.
		 */
		public static class InlineString {
			private List<RunProperties> parts = new ArrayList<RunProperties>();
		
			/**
			 * Joins run texts in order, skipping runs without text.
			 */
			public static String joinText(List<RunProperties> parts) {
				StringBuilder sb = new StringBuilder();
				for (RunProperties rp : parts) {
					String t = rp.getText();
					if (t != null)
						sb.append(t);
				}
				return sb.toString();
			}
		
			public RunProperties addPart(RunProperties rp) {
				this.parts.add(rp);
				return rp;
			}
		
			public String getText() {
				return joinText(parts);
			}
		
			public void write(XmlWriter xmlWriter) {
				xmlWriter.startElement("is").closeStartTag();
				for (RunProperties rp : parts)
					rp.write(xmlWriter);
				xmlWriter.endElement();
			}
		
		}

        /**
         * One cell: value, optional formula, format and type, plus metadata fields that use -1 for
         * unset.
         */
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

            /**
             * A new cell is a Number until a setter changes its type.
             */
            public Cell(Worksheet sheet, int column, int row) {
                this.sheet = sheet;
                this.column = column;
                this.row = row;
                this.type = CellType.Number;
            }

            /**
             * Value, formula and style are shared with the source cell, not copied.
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

            // Drops a leading '='; XmlWriter escapes the formula text when it is written.
            private void setFormulaText(String f) {
                if (f != null) {
                    String body = f;
                    if (body.startsWith("=")) {
                        body = body.substring(1);
                    }
                    f = body;
                }
                this.formula = new CellFormula(f);
            }

            public CellFormat getFormat() {
                return this.style;
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            public void setFormat(CellFormat style) { setStyle(style); }

            public void setNumber(double d) {
                this.value = Double.valueOf(d);
                this.type = CellType.Number;
            }

            public void setInteger(int i) {
                this.value = Integer.valueOf(i);
                this.type = CellType.Number;
            }

            /**
             * Null or empty text leaves value null, so the cell writes empty though still typed as
             * a shared string; otherwise the text is found or added in the workbook table and its
             * id stored.
             */
            public void setSharedString(String s) {
                this.value = (s == null || s.length() == 0) ? null : Integer.valueOf(this.sheet.workbook.sharedStrings.getIndex(s));
                this.type = CellType.SharedString;
            }

            /**
             * A cell with neither value nor formula is written as an empty c element. The type
             * attribute is always written, Number included as "n", and the formula comes before
             * the value.
             */
            public void write(XmlWriter output) {
                boolean isEmpty = this.value == null && this.formula == null;
                if (isEmpty) {
                    output.startEmptyTag("c");
                } else {
                    output.startTag("c");
                }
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
                            if (this.value instanceof Integer) {
                                output.intElement("v", ((Integer) this.value).intValue());
                                break;
                            } else {
                                output.doubleElement("v", ((Double) this.value).doubleValue());
                                break;
                            }
                        case Boolean:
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

        /**
         * One row of cells, kept sorted by column; unset settings use -1 or null and are not
         * written.
         */
        public static class Row {
            private List<Cell> cells = new ArrayList<>();
            private Worksheet sheet;
            private CellFormat defaultCellStyle;
            public int rowIndex;
            /**
             * When not -1 it overrides rowStyle as s and forces customFormat 1.
             */
            public int styleIndex = -1;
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
                this.rowIndex = row;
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

            /**
             * r is always written, with the other attributes only when set, followed by the cells
             * in column order.
             */
            public void write(XmlWriter output) {
                output.startTag("row").intAttribute("r", this.rowIndex);
                if (this.hidden != -1) {
                    output.intAttribute("hidden", this.hidden);
                }
                if (this.outlineLevel != -1) {
                    output.intAttribute("outlineLevel", this.outlineLevel);
                }
                if (this.collapsed != -1) {
                    output.intAttribute("collapsed", this.collapsed);
                }
                if (this.rowStyle != null || this.styleIndex != -1) {
                    output.intAttribute("s", this.styleIndex != -1 ? this.styleIndex : this.rowStyle.index);
                    if (this.customFormat != -1 || this.styleIndex != -1) output.intAttribute("customFormat", this.styleIndex != -1 ? 1 : this.customFormat);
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
                Cell cell = new Cell(this.sheet, column, this.rowIndex);
                if (this.defaultCellStyle != null) {
                    cell.setStyle(this.defaultCellStyle);
                }
                // With cells in columns 1 and 4, adding 2 places it between them; a column already
                // present gets a second cell placed before the first.
                if (this.cells.size() == 0 || this.cells.get(this.cells.size() - 1).column < column) {
                    this.cells.add(cell);
                } else {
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

            public Cell addCell(int column, String value) { return setSharedString(column, value); }
            public Cell setCellValue(int column, String value) { return setSharedString(column, value); }
            public Cell setText(int column, String value) { return setSharedString(column, value); }
            public Cell setCell(int column, String value) { return setSharedString(column, value); }
            public Cell setString(int column, String value) { return setSharedString(column, value); }
            public Cell addEmptyCell(int column) { return createCell(column); }
            public Cell addEmpty(int column) { return createCell(column); }
            public Cell blankCell(int column) { return createCell(column); }
            public Cell addNumberCell(int column, int value) { return setInteger(column, value); }
            public Cell markCell(int column, int value) { return setInteger(column, value); }
            public String getText(int i, String defValue) { return getString(i, defValue); }
            // The totals cell below a block: the sum of this column over rows fromRow..toRow.
            public Cell mergedCell(int column, int fromRow, int toRow) { return setSumFormula(column, fromRow, toRow); }
            public void setLastColumn(int column) { this.spans = "1:" + column; }

            /**
             * Creates a shared-string cell, then a hyperlink over that cell with rId as its
             * external target.
             */
            public Cell setHyperlink(int column, String value, String rId) {
                Cell cell = createCell(column);
                cell.setSharedString(value);
                int cellColumn = cell.column;
                int cellRow = cell.row;
                this.sheet.addHyperlinkAt(cellColumn, cellRow, rId);
                return cell;
            }

            public Cell setFormula(int column, String formula) {
                Cell cell = createCell(column);
                cell.setFormulaText(formula);
                return cell;
            }

            /**
             * Column 2, rows 3 to 7 gives the formula text "SUM(C3:C7)".
             */
            public Cell setSumFormula(int column, int startRow, int endRow) {
                return setFormula(column, new CellRange(column, startRow, column, endRow).toSumFormula());
            }

            /**
             * Sets the height to the sheet default plus value, 15 + 3 = 18 by default.
             */
            public void addHeight(float value) {
                setHeight(this.sheet.sheetFormat.defaultRowHeight + value);
            }

            /**
             * Cells are copied into the target sheet; formats are shared.
             */
            public Row copy(Worksheet sheet) {
                Row result = new Row(sheet, this.rowIndex);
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
                result.styleIndex = this.styleIndex;
                return result;
            }

            /**
             * Returns the row's own height when set, else the sheet default.
             */
            public float getHeight() {
                if (this.height != -1.0f) {
                    return this.height;
                }
                return this.sheet.sheetFormat.defaultRowHeight;
            }

            /**
             * Returns the cell, creating an empty one with the row's default format when missing.
             */
            public Cell getCell(int column) {
                Cell cell = findCell(column);
                return cell != null ? cell : createCell(column);
            }

            public CellFormat getDefaultCellStyle() {
                return this.defaultCellStyle;
            }

            /**
             * The cell must exist; a missing one makes findCell return null.
             */
            public CellFormat getCellStyle(int column) {
                return findCell(column).getFormat();
            }

            /**
             * Text types are parsed through Float.parseFloat, so "0.1" comes back as
             * 0.10000000149011612. Booleans give 1 or 0, dates their epoch milliseconds, and
             * missing or unparsable values defValue.
             */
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
                            return ((Date) cell.value).getTime();
                    }
                    if (valueStr != null) {
                        try {
                            return (double) Float.parseFloat(valueStr);
                        } catch (Throwable x) {
                            return defValue;
                        }
                    }
                }
                return defValue;
            }

            /**
             * Text types must hold a whole number: "3.5" fails Integer.parseInt and gives
             * defValue. Doubles are truncated toward zero.
             */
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
                            return (int) ((Double) cell.value).doubleValue();
                        case Boolean:
                            return ((Boolean) cell.value).booleanValue() ? 1 : 0;
                        case Date:
                            return (int) ((Date) cell.value).getTime();
                    }
                    if (valueStr != null) {
                        try {
                            return Integer.parseInt(valueStr);
                        } catch (Throwable x) {
                            return defValue;
                        }
                    }
                }
                return defValue;
            }

            /**
             * Doubles are formatted with up to four decimals and no grouping, so 3.14159 gives
             * "3.1416"; the separator follows the default locale. Booleans give "1" or "0" and
             * dates formatDate's text.
             */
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
                                this.sheet.workbook.decimalFormat = new DecimalFormat("#");
                                this.sheet.workbook.decimalFormat.setMaximumFractionDigits(4);
                                this.sheet.workbook.decimalFormat.setGroupingUsed(false);
                            }
                            return this.sheet.workbook.decimalFormat.format(cell.value);
                        case Boolean:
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

            /**
             * A missing cell or any other type gives new Date(0), the epoch.
             */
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
                return new Date(0);
            }

            /**
             * A missing cell reports Number, the type new cells start with.
             */
            public Cell.CellType getType(int column) {
                Cell cell = findCell(column);
                return cell != null ? cell.type : Cell.CellType.Number;
            }

            /**
             * An existing cell keeps its format but is switched to a shared string.
             */
            public Cell setCellText(int column, String value) {
                Cell cell = findCell(column);
                if (cell == null) {
                    return setSharedString(column, value);
                }
                cell.setSharedString(value);
                return cell;
            }

            /**
             * An existing cell keeps its value and format; only the formula is replaced.
             */
            public Cell updateFormula(int column, String formulaText) {
                Cell cell = findCell(column);
                if (cell == null) {
                    return setFormula(column, formulaText);
                }
                cell.setFormulaText(formulaText);
                return cell;
            }

            /**
             * Setting a height also marks it custom.
             */
            public void setHeight(float height) {
                this.height = height;
                this.customHeight = 1;
            }
        }

        /**
         * A column range (min to max, one-based) with width and format; index is its zero-based
         * position.
         */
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

            /**
             * min and max both become index+1: position 0 covers column 1.
             */
            public Column(int index) {
                this.index = index;
                this.max = index + 1;
                this.min = index + 1;
            }

            // Converts a column reference such as "AB" or "$AB1" to a zero-based index; digits are skipped.
            @SuppressLint("ObsoleteSdkInt")
            public static int columnIndex(String name) {
                int column = 0;
                int len = 0;
                // "AB" gives 1 after A and 1*26+1+1 = 28 after B, returned as 27. A "$" after any
                // other character throws.
                for (char c : name.toUpperCase(Locale.ROOT).toCharArray()) {
                    if (c == '$') {
                        if (len != 0) {
                            throw new IllegalArgumentException("Bad col ref format '" + name + "'");
                        }
                    } else if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5' && c != '6' && c != '7' && c != '8' && c != '9') {
                        column = ((column * 26) + (c - 'A')) + 1;
                    }
                    len++;
                }
                return column - 1;
            }

            // Converts a zero-based index to its column letters (0 -> A, 26 -> AA).
            public static String columnName(int index) {
                // 27 gives "B" and leaves 27/26-1 = 0, then "A", so the result is "AB".
                StringBuilder sb = new StringBuilder();
                int c = index;
                while (true) {
                    sb.insert(0, (char) ((c % 26) + 65));
                    c = (c / 26) - 1;
                    if (c < 0) {
                        return sb.toString();
                    }
                }
            }

            /**
             * Copies every field; the format object is shared.
             */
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

            /**
             * Adds to the current width and marks it custom.
             */
            public void addWidth(float value) {
                this.width += value;
                this.customWidth = 1;
            }

            public float getWidth() {
                return this.width;
            }

            public void setWidth(float width) {
                this.width = width;
                this.customWidth = 1;
            }

            // Font.size holds whole points, so 11.2 becomes 11; a column without a style has no font to size.
            public void setFontSize(float size) { if (style != null && style.font != null) style.font.size = Math.round(size); }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            /**
             * min and max are always written, other attributes only when set.
             */
            public void write(XmlWriter output) {
                output.startEmptyTag("col").intAttribute("min", this.min).intAttribute("max", this.max);
                if (this.width != -1.0f) {
                    output.floatAttribute("width", this.width);
                }
                if (this.customWidth != -1) {
                    output.intAttribute("customWidth", this.customWidth);
                }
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
	}


	/**
	 * A cell format record (xf): links to font, fill, border, number format and parent style
	 * format, plus apply flags that use -1 for unset.
	 */
	public static class CellFormat {
		public NumberFormat numberFormat;
		public int applyAlignment = -1;
		public CellFormat parentFormat;
		public int applyProtection = -1;
		public int applyBorder = -1;
		public int applyFill = -1;
		public int applyFont = -1;
		public int applyNumberFormat = -1;
		public int pivotButton = -1;
		public int quotePrefix = -1;
		public Alignment alignment;
		public Protection protection;
		private int index;
		public Font font;
		public Fill fill;
		public Border border;

		public CellFormat(int index) {
			this.index = index;
		}

		public CellFormat(int index, Font font, Fill fill, Border border) {
			this.index = index;
			this.font = font;
			this.fill = fill;
			this.border = border;
		}

		/**
		 * Links are written as the index of the linked object, so those objects must sit at that
		 * position in their lists.
		 */
		public void write(XmlWriter w) {
			w.startElement("xf");
			if (this.numberFormat != null)
				w.attribute("numFmtId", numberFormat.numFmtId);
			if (this.applyNumberFormat != -1)
				w.attribute("applyNumberFormat", applyNumberFormat);
			if (this.parentFormat != null)
				w.attribute("xfId", parentFormat.index);
			if (this.font != null)
				w.attribute("fontId", font.index);
			if (this.applyFont != -1)
				w.attribute("applyFont", applyFont);
			if (this.fill != null)
				w.attribute("fillId", fill.index);
			if (this.applyFill != -1)
				w.attribute("applyFill", applyFill);
			if (this.border != null)
				w.attribute("borderId", border.index);
			if (this.applyBorder != -1)
				w.attribute("applyBorder", applyBorder);
			if (this.pivotButton != -1)
				w.attribute("pivotButton", pivotButton);
			if (this.quotePrefix != -1)
				w.attribute("quotePrefix", quotePrefix);
			if (this.applyAlignment != -1)
				w.attribute("applyAlignment", applyAlignment);
			if (this.applyProtection != -1)
				w.attribute("applyProtection", applyProtection);
			w.closeStartTag();
			if (this.alignment != null)
				this.alignment.write(w);
			if (this.protection != null)
				this.protection.write(w);
			w.endElement();
		}

	}
}
