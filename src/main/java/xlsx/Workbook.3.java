package xlsx;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a workbook archive into style lists, sheets, drawings and media. Style elements are found
 * by id, and the first entry of each style list serves as its default.
 */
public class Workbook {
    private static final String NO_NAMESPACE = null;
    private List<Worksheet> sheets = new ArrayList<Worksheet>();
    private List<Drawing> drawings;
    private List<ImageData> media;
    private List<Font> fonts = new ArrayList<Font>();
    private Font defaultFont2;
    private CellFormat cellStyleXf;
    private List<CellFormat> cellStyleFormats = new ArrayList<CellFormat>();
    private List<CellFormat> cellFormats = new ArrayList<CellFormat>();
    private List<CellStyle> cellStyles = new ArrayList<CellStyle>();
    private List<DifferentialFormat> dxfs = new ArrayList<DifferentialFormat>();
    private List<Fill> fills = new ArrayList<Fill>();
    private Fill defaultFill;
    private Border defaultBorder;
    private List<Border> borders2 = new ArrayList<Border>();
    private List<NumberFormat> numberFormats = new ArrayList<NumberFormat>();
    private String title;

    private static void ignoreException(Exception ex) {
    }

    /**
     * Only "1" and "true" count as true, so "TRUE" or "yes" give false. A null value throws a
     * NullPointerException.
     */
    private static boolean isTrue(String value) {
        return value.equals("1") || value.equals("true");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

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
     * The sentinel -1 means the attribute is absent, and the result is then null. An id with no
     * match gives a new Border that is not added to borders2, so two lookups of the same unknown
     * id return different objects.
     */
    private Border findBorder(XmlPullParser parser, String tag) {
        int id = getIntAttribute(parser, tag, -1);
        if (id == -1) {
            return null;
        }

        for (Border border : borders2) {
            if (border.id == id) {
                return border;
            }
        }

        return new Border(id);
    }

    /**
     * Fills in the Border it is given instead of creating one. An attribute that is absent keeps
     * the Border's current value.
     */
    private Border parseBorder(XmlPullParser parser, String tag, Border border) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        border.diagonalDown = getIntAttribute(parser, "diagonalDown", border.diagonalDown);
        border.diagonalUp = getIntAttribute(parser, "diagonalUp", border.diagonalUp);
        border.outline = getIntAttribute(parser, "outline", border.outline);

        // Event 3 is END_TAG and event 2 is START_TAG. The loop ends at this element's own end
        // tag, and text or other events between children are passed over.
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
                    // An unknown child is skipped as a whole, so its nested end tags cannot end
                    // this loop early.
                    skipElement(parser);
                    break;
            }
        }

        return border;
    }

    private Protection parseProtection(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tagName);
        Protection protection = new Protection();
        protection.hidden = getIntAttribute(parser, "hidden", protection.hidden);
        protection.locked = getIntAttribute(parser, "locked", protection.locked);
        // This leaves the parser on the element's end tag and expects the element to have no
        // children, so the caller's loop resumes after it.
        parser.nextTag();
        return protection;
    }

    /**
     * The style lists are cleared first so that reading a second archive does not append to the
     * first one's entries. Entries are handled in the order the zip stores them.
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
            while (true) {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                String name = entry.getName();
                int index;
                if (name.startsWith("xl/worksheets/sheet")) {
                    index = parseIndexedRef(name, "xl/worksheets/sheet", ".xml");
                    // A negative index means the name did not give a usable number, and the entry
                    // is ignored.
                    if (index >= 0) {
                        readWorksheetStream(zipStream, index);
                    }
                } else if (name.equals("xl/sharedStrings.xml")) {
                    readSharedStringsFile(zipStream);
                } else if (name.equals("xl/styles.xml")) {
                    readStylesStream(zipStream);
                } else if (name.equals("xl/workbook.xml")) {
                    readWorkbookStream(zipStream);
                } else if (name.startsWith("xl/media/")) {
                    if (media == null) {
                        media = new ArrayList<ImageData>();
                    }
                    // Image numbers start at 1 and follow archive order, so the third image read
                    // gets 3.
                    ImageData image = new ImageData(media.size() + 1);
                    // strip the "xl/media/" prefix
                    image.name = name.substring(9);
                    image.bytes = readAllBytes(zipStream);
                    media.add(image);
                } else if (name.startsWith("xl/drawings/drawing")) {
                    index = parseIndexedRef(name, "xl/drawings/drawing", ".xml");
                    if (index >= 0) {
                        readDrawing(zipStream, index);
                    }
                } else if (name.startsWith("xl/drawings/_rels/drawing")) {
                    index = parseIndexedRef(name, "xl/drawings/_rels/drawing", ".xml.rels");
                    if (index < 0) {
                        continue;
                    }
                    // A relationships entry attaches only to a drawing already found at this
                    // point. If findDrawing gives null, the entry is skipped and not read again.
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
                    // Sheet relationships follow the same rule: they are kept only when the sheet
                    // is found when the entry is reached.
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
        } finally {
            // The stream is closed even when parsing throws, and the style defaults below are then
            // not applied.
            closeQuietly(zipStream);
        }
        // After reading, each of these lists holds at least one entry. When nothing was read, the
        // current default field becomes entry 0. Otherwise entry 0 becomes the new default.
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
        // The result is true only when at least one sheet is present, whatever else was read.
        return getSheetCount() > 0;
    }

    private Fill.Pattern parsePatternFill(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        Fill.Pattern pattern = new Fill.Pattern();
        // When patternType is absent, the Pattern's own initial value is kept.
        pattern.patternType = getStringAttribute(parser, "patternType", pattern.patternType);

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("fgColor")) {
                pattern.foregroundColor = readColor(parser, name);
            } else if (name.equals("bgColor")) {
                pattern.backgroundColor = readColor(parser, name);
            } else {
                skipElement(parser);
            }
        }

        return pattern;
    }

    private PhoneticProperties parsePhoneticProperties(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        PhoneticProperties properties = new PhoneticProperties();
        parser.require(2, NO_NAMESPACE, tag);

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

        // Checks that the loop stopped on this element's own end tag.
        parser.require(3, NO_NAMESPACE, tag);
        return properties;
    }

    private PhoneticRun parsePhoneticRun(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        PhoneticRun run = new PhoneticRun();
        parser.require(2, NO_NAMESPACE, tag);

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
                    // When the attribute is absent, the value is 0.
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

    private void parsePageMargins(XmlPullParser parser, String tag, PageMargins margins) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        // Each missing attribute keeps the margin already stored, so the caller's object supplies
        // the defaults.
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

    private void parseRelationships(XmlPullParser parser, List<Relationship2> relationships) throws IOException, XmlPullParserException {
        // The parser must already be on the root "Relationships" start tag. Each Relationship
        // found is appended to the list, and existing entries are kept.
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

    private Relationship2 parseRelationship(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        // Missing attributes become "". When the relationship is written, an empty Target or
        // TargetMode is then left out.
        String id = getStringAttribute(parser, "Id", "");
        String type = getStringAttribute(parser, "Type", "");
        String target = getStringAttribute(parser, "Target", "");
        String targetMode = getStringAttribute(parser, "TargetMode", "");
        parser.nextTag();
        return new Relationship2(id, type, target, targetMode);
    }

    public static class Protection {
        /**
         * -1 means unset, and an unset attribute is not written.
         */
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

    public static class PhoneticProperties {
        public Font font;
        public String alignment;
        public String type;

        public void write(XmlWriter writer) {
            writer.startElement("phoneticPr");
            if (font != null) {
                // The font is written by its index, so that index must match the font's position
                // in the written font list.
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

    public static class NumberFormat {
        private int numFmtId;
        private String formatCode;

        public NumberFormat() {
        }

        public NumberFormat(int index) {
            numFmtId = index;
        }

        public NumberFormat(int index, String code) {
            formatCode = code;
            // custom number formats start at id 164
            numFmtId = index + 164;
        }

        public void write(XmlWriter writer) {
            // A format without a code writes nothing, so ids looked up only by number never
            // produce a numFmt element.
            if (formatCode != null) {
                writer.startElement("numFmt")
                        .intAttribute("numFmtId", numFmtId)
                        .attribute("formatCode", formatCode)
                        .endElement();
            }
        }
    }

    private static class Relationship2 {
        private String id;
        private String type;
        private String target;
        private String targetMode;

        public Relationship2(int id) {
            // For example, 3 gives "rId3".
            this.id = "rId" + id;
        }

        public Relationship2(String id, String type, String target, String targetMode) {
            this.id = id;
            this.type = type;
            this.target = target;
            this.targetMode = targetMode;
        }

        public Relationship2 copy() {
            return new Relationship2(id, type, target, targetMode);
        }

        public void write(XmlWriter writer) {
            // Id and Type are always written, even when null. Target and TargetMode are left out
            // when null or empty.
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
    public static class PhoneticRun {
        private RichText text;
        private int eb;
        private int startBound;

        public void write(XmlWriter writer) {
            writer.openElement("rPh");
            // eb and sb are always written, including when they are 0.
            writer.intAttribute("eb", eb);
            writer.intAttribute("sb", startBound);
            writer.closeElement();
            if (text != null) {
                text.write(writer);
            }
            writer.closeElement();
        }
    }
    private void parseMergeCell(XmlPullParser parser, String tag, Worksheet worksheet, int index) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        String ref = getStringAttribute(parser, "ref", "");
        // A mergeCell without a ref is skipped and adds nothing.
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

    private NumberFormat parseNumFmt(XmlPullParser parser, String tag, NumberFormat format) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        // Attributes that are absent keep the values already in the format passed in.
        format.numFmtId = getIntAttribute(parser, "numFmtId", format.numFmtId);
        format.formatCode = getStringAttribute(parser, "formatCode", format.formatCode);
        parser.nextTag();
        return format;
    }

    private void addNumFmt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        NumberFormat format = new NumberFormat();
        parseNumFmt(parser, tag, format);

        // an already known id only takes the new format code
        for (NumberFormat existing : numberFormats) {
            // Matching is by numFmtId alone. The first entry with that id is kept and takes the
            // new code, so the list never holds two entries with one id.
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

    private NumberFormat findNumFmt(XmlPullParser parser, String elementText) {
        // The sentinel -1 means the attribute is absent, and the result is then null.
        int index = getIntAttribute(parser, elementText, -1);
        if (index == -1) {
            return null;
        }

        for (NumberFormat format : numberFormats) {
            if (format.numFmtId == index) {
                return format;
            }
        }

        // An id that is not listed gives a new format without a code, and it is not added to
        // numberFormats.
        return new NumberFormat(index);
    }
    private void parsePrintOptions(XmlPullParser parser, String tag, PrintOptions options) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        // Each missing attribute keeps the value already stored, and -1 keeps the attribute
        // unwritten.
        options.gridLines = getIntAttribute(parser, "gridLines", options.gridLines);
        options.gridLinesSet = getIntAttribute(parser, "gridLinesSet", options.gridLinesSet);
        options.draft = getIntAttribute(parser, "draft", options.draft);
        options.horizontalCentered = getIntAttribute(parser, "horizontalCentered", options.horizontalCentered);
        options.verticalCentered = getIntAttribute(parser, "verticalCentered", options.verticalCentered);
        parser.nextTag();
    }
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
        pageSetup.fitToWidth = getIntAttribute(parser, "firstPageNumber", pageSetup.fitToWidth);
        pageSetup.horizontalDpi = getIntAttribute(parser, "horizontalDpi", pageSetup.horizontalDpi);
        pageSetup.verticalDpi = getIntAttribute(parser, "verticalDpi", pageSetup.verticalDpi);
        
        String value = getStringAttribute(parser, "orientation", "");
        // An orientation that is absent or not recognised leaves the current value unchanged.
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
    private void parsePane(XmlPullParser parser, String tag, SheetView.Selection.Pane pane) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        SheetView.Selection.Pane parsedPane = new SheetView.Selection.Pane();
        parsedPane.activePane = getStringAttribute(parser, "activePane", parsedPane.activePane);
        parsedPane.state = getStringAttribute(parser, "state", parsedPane.state);
        parsedPane.topLeftCell = getStringAttribute(parser, "topLeftCell", parsedPane.topLeftCell);
        parsedPane.xSplit = getFloatAttribute(parser, "xSplit", parsedPane.xSplit);
        parsedPane.ySplit = getFloatAttribute(parser, "ySplit", parsedPane.ySplit);
        parser.nextTag();
    }
    private BorderSide parseBorderSide(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        BorderSide borderSide = new BorderSide(tag);
        // A missing style is passed to parseStyle as "".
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
    private Alignment parseAlignment(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(2, NO_NAMESPACE, tag);
        Alignment alignment = new Alignment();
        alignment.horizontal = parseHorizontalAlignment(parser, "horizontal");
        alignment.vertical = parseVerticalAlignment(parser, "vertical");
        alignment.readingOrder = parseReadingOrder(parser, "readingOrder");
        // Attributes that are absent keep the values set by the Alignment constructor.
        alignment.indent = getIntAttribute(parser, "indent", alignment.indent);
        alignment.relativeIndent = getIntAttribute(parser, "relativeIndent", alignment.relativeIndent);
        alignment.shrinkToFit = getIntAttribute(parser, "shrinkToFit", alignment.shrinkToFit);
        alignment.wrapText = getIntAttribute(parser, "wrapText", alignment.wrapText);
        alignment.textRotation = getIntAttribute(parser, "textRotation", alignment.textRotation);
        alignment.justifyLastLine = getIntAttribute(parser, "justifyLastLine", alignment.justifyLastLine);
        parser.nextTag();
        return alignment;
    }
    private Alignment.ReadingOrder parseReadingOrder(XmlPullParser parser, String tag) {
        int order = getIntAttribute(parser, tag, -1);
        // Matching is done against enum ordinals, so the number read depends on the declaration
        // order of ReadingOrder. Reordering its constants changes what each number means. An
        // absent attribute gives -1, which matches no ordinal, and the result is then null.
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
    private Alignment.HorizontalAlignment parseHorizontalAlignment(XmlPullParser parser, String tag) {
        String value = getStringAttribute(parser, tag, "");
        // A value that is absent or not recognised gives Automatic, so this method never returns
        // null.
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
    private Alignment.VerticalAlignment parseVerticalAlignment(XmlPullParser parser, String tag) {
        String value = getStringAttribute(parser, tag, "");
        // As with horizontal alignment, a value that is missing or not recognised gives Automatic
        // and never null.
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
    private static class PrintOptions {
        /**
         * -1 means unset for every field here, and unset fields are left out when writing.
         */
        private int verticalCentered = -1;
        private int horizontalCentered = -1;
        private int draft = -1;
        private int gridLinesSet = -1;
        private int gridLines = -1;

        public void write(XmlWriter writer) {
            writer.startElement("printOptions");
            if (gridLines != -1) {
                writer.intAttribute("gridLines", gridLines);
            }
            if (gridLinesSet != -1) {
                writer.intAttribute("gridLinesSet", gridLinesSet);
            }
            if (draft != -1) {
                writer.intAttribute("draft", draft);
            }
            if (horizontalCentered != -1) {
                writer.intAttribute("horizontalCentered", horizontalCentered);
            }
            if (verticalCentered != -1) {
                writer.intAttribute("verticalCentered", verticalCentered);
            }
            writer.endElement();
        }
    }
}
