package xlsx;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Workbook {
    public static class NumberFormat {
        private int numFmtId;
        private String formatCode;

        public NumberFormat() {
        }

        public NumberFormat(int numFmtId2) {
            this.numFmtId = numFmtId2;
        }

        public NumberFormat(int numFmtId2, String formatCode2) {
            this.formatCode = formatCode2;
            // custom number formats are numbered after the built-in ones
            this.numFmtId = numFmtId2 + 164;
        }

        /**
         * Only formats with a formatCode are written, so ids from the one-argument constructor
         * produce no output. Ids from the two-argument constructor are offset, for example 0
         * becomes 164 and 5 becomes 169.
         */
        public void write(XmlWriter xml) {
            if (this.formatCode != null) {
                xml.startTag("numFmt").intAttribute("numFmtId", this.numFmtId).attribute("formatCode", this.formatCode).endEmptyTag();
            }
        }
    }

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
         * Null or empty text writes no t element at all. With preserveSpace set,
         * xml:space="preserve" is added so the text's spacing is kept.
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

    public static class CellStyle {
        private int xfId = -1;
        private int builtinId = -1;
        private int customBuiltin = -1;
        private int hidden = -1;
        private int iLevel = -1;
        private String name;

        /**
         * -1 means "not set" and omits the attribute. builtinId, iLevel and xfId are written only
         * when non-negative. customBuiltin and hidden are written for any value other than -1.
         */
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
         * Parts that are null are skipped, so a dxf with no parts is written as an empty dxf
         * element. dxfId itself is never written.
         */
        public void write(XmlWriter xml) {
            xml.startParentTag("dxf");
            Font font2 = this.font;
            if (font2 != null) {
                font2.write(xml);
            }
            Fill fill2 = this.fill;
            if (fill2 != null) {
                fill2.write(xml);
            }
            Border border2 = this.border;
            if (border2 != null) {
                border2.write(xml);
            }
            NumberFormat numberFormat = this.numFmt;
            if (numberFormat != null) {
                numberFormat.write(xml);
            }
            Alignment alignment2 = this.alignment;
            if (alignment2 != null) {
                alignment2.write(xml);
            }
            Protection protection2 = this.protection;
            if (protection2 != null) {
                protection2.write(xml);
            }
            xml.endTag();
        }
    }

    private class Relationship {
        int id;
        String name;
    }

    /**
     * A null namespace makes require and getAttributeValue compare names only, so every lookup in
     * this class ignores namespaces.
     */
    private static final String NO_NAMESPACE = null;
    private Extensions extensions;
    private CellFormat headerCell;
    private CellFormat borderStyle;
    private Font font;
    private CellFormat defaultCellFormat;
    private String title;
    private String application;
    private Colors colors;
    private List<Worksheet> sheets = new ArrayList<>();
    private List<Relationship> relationships;
    private List<ImageData> media;
    private List<Drawing> drawings;
    int counter = 0;
    private List<Font> fonts = new ArrayList<>();
    private List<CellFormat> cellStyleFormats = new ArrayList<>();
    private List<CellFormat> cellFormats = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private List<DifferentialFormat> dxfs = new ArrayList<>();
    private List<Fill> fills = new ArrayList<>();
    private List<Border> borders = new ArrayList<>();
    private List<NumberFormat> numberFormats = new ArrayList<>();
    private DecimalFormat decimalFormat = null;
    private TableStyles tableStyles;
    private Font defaultFont;
    private Fill defaultFill;
    private Border defaultBorder;
    private CellFormat cellStyleXf;

    /**
     * Construction order fixes the indices. The default font gets 0 because fonts is still empty.
     * The none fill is added before lightGray. The Normal style points at the first cell style
     * format through its xfId.
     */
    public Workbook() {
        this.fonts.add(this.defaultFont = new Font(this.fonts.size()));
        Font font = this.defaultFont;
        font.size = 10;
        font.color = new Color2(Color2.IndexedColor.Black);
        this.defaultFont.name = "Arial";
        this.defaultFont.family = 2;
        this.defaultFont.scheme = "minor";
        this.defaultFill = addFillByStyle(Fill.FillPatternType.none);
        addFillByStyle(Fill.FillPatternType.lightGray);
        this.defaultBorder = addBorder();
        this.cellStyleXf = newStyle();
        CellFormat cf = new CellFormat(0, this.defaultFont, this.defaultFill, this.defaultBorder);
        this.cellStyleFormats.add(cf);
        CellStyle cs = new CellStyle();
        cs.xfId = cf.index;
        cs.name = "Normal";
        cs.builtinId = 0;
        this.cellStyles.add(cs);
        this.extensions = new Extensions();
    }

    private CellFormat addCellStyleFormat(int index) {
        CellFormat cellFormat = new CellFormat(index);
        this.cellStyleFormats.add(cellFormat);
        return cellFormat;
    }

    private void readColors(XmlPullParser parser, String str) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, str);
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

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // 4 is TEXT. When text is present, nextTag moves on to the closing tag. For an empty
        // element, next() has already landed on the closing tag. Both paths leave the parser on
        // the end tag, and an empty element yields "".
        if (parser.next() == 4) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void readMruColors(XmlPullParser parser, String str) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, str);
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String name = parser.getName();
                if (name.equals("mruColors")) {
                    readColors(parser, name);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    private String readTextElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        String title2 = readText(parser);
        // Checks that readText left the parser on this element's own end tag.
        parser.require(3, NO_NAMESPACE, name);
        return title2;
    }

    /**
     * columnNumber counts col children only, so other elements between them do not shift the
     * numbering.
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
     * -1 doubles as "attribute absent", so an explicit s="-1" also gives null. An index not found
     * in cellFormats gives a fresh CellFormat that is not added to the list, so two lookups of the
     * same unknown index return distinct objects.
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

    private void readDrawing(ZipInputStream is, int r) throws IOException, XmlPullParserException {
        parseDrawing(XmlWriter.newParser(is), r);
    }

    private void readStylesStream(ZipInputStream is) throws IOException, XmlPullParserException {
        parseStyleSheet(XmlWriter.newParser(is));
    }

    /**
     * The root must be xdr:wsDr. Its whole subtree is stored as a single element, and the
     * drawing's index is set to r.
     */
    private void parseDrawing(XmlPullParser parser, int r) throws IOException, XmlPullParserException {
        Drawing drawing = addDrawing();
        drawing.index = r;
        parser.require(2, NO_NAMESPACE, "xdr:wsDr");
        drawing.elements = new ArrayList<>();
        drawing.elements.add(XmlWriter.readElement(parser, parser.getName()));
    }

    private void parseStyleSheet(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, "styleSheet");
        // next() returns 3 (END_TAG) here only at the styleSheet end tag, because every child
        // handler, skipElement included, consumes its child up to and including the child's own
        // end tag. A handler that stopped early would end this loop at a child's end tag. Only
        // type 2 (START_TAG) events are dispatched; text and other events are ignored.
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
                        readCellFormats(parser, tagName);
                        break;
                    default:
                        skipElement(parser);
                        break;
                }
            }
        }
    }

    /**
     * A missing r:id leaves "" rather than null. nextTag expects the element to have no children.
     */
    private void readDrawingRelationship(XmlPullParser parser, String name, Worksheet sheet) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        sheet.drawingRelId = getStringAttribute(parser, "r:id", "");
        parser.nextTag();
    }

    /**
     * The style is added to the list before its attributes and elements are read. Missing
     * attributes keep the style's defaults.
     */
    private void readTableStyle(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        TableStyles.TableStyle style = new TableStyles.TableStyle();
        this.tableStyles.addStyle(style);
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

    private Fill readFill(XmlPullParser parser, String name, int index) throws IOException, XmlPullParserException {
        return readFillElement(parser, name, getFill(index));
    }

    /**
     * nextTag expects tableStyleElement to have no children. A missing dxfId makes dxf null.
     */
    private void readTableStyleElement(XmlPullParser parser, String name, TableStyles.TableStyle style) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        TableStyles.TableStyle.TableStyleElement element = new TableStyles.TableStyle.TableStyleElement();
        style.elements.add(element);
        element.dxf = findDxf(parser, "dxfId");
        element.size = getIntAttribute(parser, "size", element.size);
        element.table = getStringAttribute(parser, "table", element.table);
        parser.nextTag();
    }

    private Fill readFillElement(XmlPullParser parser, String name, Fill fill) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, name);
        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String tagName = parser.getName();
                if (tagName.equals("patternFill")) {
                    fill.patternFill = readPatternFill(parser, tagName);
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
     * tableStyles is assigned before the children are read because readTableStyle adds each style
     * to it.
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
     * Same lookup rule as findCellFormat: -1 gives null, and an unknown index gives a new Fill
     * that is not stored in fills.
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
     * Any Throwable raised by close, including errors, is discarded.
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
     * Ids are positions among fill children only, starting at 0. Skipped elements do not advance
     * id, so the third fill gets id 2 whatever else precedes it.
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
     * A missing, empty or unparseable value returns v unchanged.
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

    private Font readFontElement(XmlPullParser parser, String str, int index) throws IOException, XmlPullParserException {
        return readFont(parser, str, getFont(index));
    }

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
     * A value with a decimal point is truncated toward zero before integer parsing: "12.7" gives
     * 12 and "-2.5" gives -2. A missing, empty or unparseable value returns dflt instead of
     * throwing.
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
                // Boolean children default to true when val is absent, so a bare b element turns
                // bold on.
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
            // Only children read from attributes alone reach this line, and it moves past their
            // end tag. The color and unknown-child cases use continue because their handlers
            // already consume the whole element, and a second nextTag would skip a sibling.
            parser.nextTag();
        }
        return font;
    }

    /**
     * Requires readSheets to have created relationships first. Only sheets already in this.sheets
     * whose number equals sheetId get the name. Two sheets sharing a number are both renamed, and
     * sheets added later are not renamed here. nextTag expects sheet to have no child elements.
     */
    private void readSheet(XmlPullParser parser, String sheetTag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, sheetTag);
        Relationship rel = new Relationship();
        rel.id = getIntAttribute(parser, "sheetId", rel.id);
        rel.name = getStringAttribute(parser, "name", rel.name);
        this.relationships.add(rel);
        for (Worksheet sheet : this.sheets) {
            if (sheet.number == rel.id) {
                sheet.name = rel.name;
            }
        }
        parser.nextTag();
    }

    private String getStringAttribute(XmlPullParser parser, String str, String dflt) {
        String val = parser.getAttributeValue(NO_NAMESPACE, str);
        return val != null ? val : dflt;
    }

    /**
     * Same lookup rule as findCellFormat: -1 gives null, and an unknown index gives a new Font
     * that is not stored in fonts.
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
     * A new list is made for each sheets element, so a second sheets element discards the
     * relationships read from the first.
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

    private boolean getBooleanAttribute(XmlPullParser parser, String name, boolean dflt) {
        String value = parser.getAttributeValue(NO_NAMESPACE, name);
        return value != null ? parseBoolean(value) : dflt;
    }

    /**
     * Ids count font children only, from 0, just as in readFills.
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

    private void readWorksheetStream(ZipInputStream is, int r) throws IOException, XmlPullParserException {
        readWorksheet(XmlWriter.newParser(is), r);
    }

    /**
     * Reading stops when read returns 0 or less. Only the buffer is closed. The stream is left
     * open because closing a ZipInputStream closes the whole archive, and later entries could not
     * be read. Any exception gives null, so callers must handle null as well as an empty array
     * from an empty entry.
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
     * Parts are built with index -1 and are never added to the workbook's font, fill or border
     * lists; they belong only to this dxf. A repeated child replaces the earlier one.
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
                    dxf.protection = parseSheetProtection(parser, tagName);
                    break;
                case "border":
                    dxf.border = parseBorder(parser, tagName, new Border(-1));
                    break;
                case "numFmt":
                    dxf.numFmt = parseNumFmtAttributes(parser, tagName, new NumberFormat());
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
}
