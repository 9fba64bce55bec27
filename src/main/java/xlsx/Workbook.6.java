package xlsx;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Workbook {

    private String title;
    private String application;
    private List<Relationship> borders;
    private List<Drawing> drawings;
    private List<ImageData> media;
    private Colors colors;
    private TableStyles defaultSettings;
    int counter = 0;
    private List<Worksheet> sheets = new ArrayList<>();
    private List<Font> fonts = new ArrayList<Font>();
    private List<CellFormat> cellFormats = new ArrayList<>();
    private List<CellFormat> cellStyleFormats = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private List<DifferentialFormat> dxfs = new ArrayList<>();
    private List<Fill> fills = new ArrayList<>();
    private List<Border> borders2 = new ArrayList<>();
    private List<NumberFormat> numberFormats = new ArrayList<>();
    private Font defaultFont2;
    private Fill defaultFill;
    private CellFormat cellStyleXf;
    private SharedStrings sharedStrings;
///*********************/
///* nested structures */
///*********************/

    public static class RichText {
        public boolean preserveSpace = false;
        private String text;

        public RichText() {
        }

        public RichText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void write(XmlWriter writer) {
            // Null or empty text writes no element at all. With preserveSpace,
            // xml:space="preserve" tells readers to keep leading and trailing whitespace.
            if (text != null && text.length() > 0) {
                if (preserveSpace) {
                    writer.textElementWithAttribute("t", "xml:space", "preserve", text);
                } else {
                    writer.textElement("t", text);
                }
            }
        }
    }

    private static class Relationship2 {
        private String id;
        private String type;
        private String target;
        private String targetMode;

        public Relationship2(int id) {
            // Builds the id from the number, so 3 gives "rId3". type, target and targetMode stay
            // null.
            this.id = "rId" + id;
        }

        public Relationship2(String id, String type, String target, String targetMode) {
            this.id = id;
            this.type = type;
            this.target = target;
            this.targetMode = targetMode;
        }

        public Relationship2 copy() {
            return new Relationship2(this.id, this.type, this.target, this.targetMode);
        }

        /**
         * Id and Type are always written. Target and TargetMode are written only when not empty.
         */
        public void write(XmlWriter writer) {
            writer.startEmptyElement("Relationship").attribute("Id", this.id).attribute("Type", this.type);
            if (!isEmpty(target))
                writer.attribute("Target", target);
            if (!isEmpty(this.targetMode))
                writer.attribute("TargetMode", this.targetMode);
            writer.endEmptyElement();
        }
    }

    public static class CellStyle {
        private String name;
        private int builtinId = -1;
        private int customBuiltin = -1;
        private int hidden = -1;
        private int iLevel = -1;
        private int xfId = -1;

        /**
         * builtinId, iLevel and xfId are written only when zero or above. customBuiltin and hidden
         * are written for any value other than -1.
         */
        public void write(XmlWriter writer) {
            writer.startEmptyElement("cellStyle");
            if (builtinId >= 0)
                writer.attribute("builtinId", builtinId);
            if (customBuiltin != -1)
                writer.attribute("customBuiltin", customBuiltin);
            if (hidden != -1)
                writer.attribute("hidden", hidden);
            if (iLevel >= 0)
                writer.attribute("iLevel", iLevel);
            if (xfId >= 0)
                writer.attribute("xfId", xfId);
            if (name != null)
                writer.attribute("name", name);
            writer.endEmptyElement();
        }
    }

    private static class SheetView {

        private List<Selection> views = new ArrayList<>();

        /**
         * All views share one sheetViews element, and an empty list still writes an empty
         * sheetViews.
         */
        public void write(XmlWriter writer) {
            writer.startParentElement("sheetViews");
            for (Selection selection : views)
                selection.write(writer);
            writer.endParentElement();
        }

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

            /**
             * All attributes must be added before closeStartElement. The pane is then written
             * ahead of the selection elements, the child order the spreadsheet schema requires.
             */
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
                    // A zero split means no split in that direction, so the attribute is omitted.
                    if (xSplit != 0.0f)
                        writer.attribute("xSplit", xSplit);
                    if (ySplit != 0f)
                        writer.attribute("ySplit", ySplit);
                    writer.endEmptyElement();
                }
            }
        }
    }

    private static class PrintOptions {
        private int gridLines = -1;
        private int gridLinesSet = -1;
        private int draft = -1;
        private int horizontalCentered = -1;
        private int verticalCentered = -1;

        public void write(XmlWriter writer) {
            writer.startEmptyElement("printOptions");
            if (gridLines != -1)
                writer.attribute("gridLines", gridLines);
            if (gridLinesSet != -1)
                writer.attribute("gridLinesSet", gridLinesSet);
            if (draft != -1)
                writer.attribute("draft", draft);
            if (horizontalCentered != -1)
                writer.attribute("horizontalCentered", horizontalCentered);
            if (verticalCentered != -1)
                writer.attribute("verticalCentered", verticalCentered);
            writer.endEmptyElement();
        }
    }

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
        /**
         * fitToHeight and fitToWidth start at 1 rather than the -1 sentinel, so both are written
         * unless set to -1.
         */
        private int fitToHeight = 1;
        private int fitToWidth = 1;
        private String pageOrder;
        private int paperSize = -1;
        private int scale = -1;
        private int usePrinterDefaults = -1;

        /**
         * Every int field uses -1 for "not set" and every String field uses null, and unset values
         * are left out.
         */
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
            // Orientation is always written, lowercased, so Default becomes "default".
            writer.attribute("orientation", orientation.toString().toLowerCase());
            if (usePrinterDefaults != -1)
                writer.attribute("usePrinterDefaults", usePrinterDefaults);
            writer.endEmptyElement();
        }

        public enum Orientation {Default, portrait, landscape}
    }

    private static class PageMargins {
        private float header = 0.3f;
        private float footer = 0.3f;
        private float top = 0.75f;
        private float bottom = 0.75f;
        private float left = 0.7f;
        private float right = 0.7f;

        /**
         * All six margins are always written, using the field defaults when unchanged.
         */
        public void write(XmlWriter writer) {
            writer.startEmptyElement("pageMargins").attribute("header", header).attribute("footer", footer).attribute("top", top).attribute("bottom", bottom)
                    .attribute("left", left).attribute("right", right).endEmptyElement();
        }

    }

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
         * The source is chosen in this order: bitmap, then file, then bytes. With none set this
         * returns null.
         */
        public byte[] getBytes() throws IOException {
            if (bitmap != null) {
                ByteArrayOutputStream out = null;
                try {
                    out = new ByteArrayOutputStream();
                    // name must be non-null here. Only a name ending in ".jpg" is encoded as JPEG;
                    // every other name is encoded as PNG, always at quality 100. The bitmap is
                    // recycled after encoding, so this path can give bytes only once per
                    // ImageData.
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
                    // The buffer is sized from file.length() cast to int, so the file must be
                    // under 2 GB. readFully throws EOFException if the file turns out shorter than
                    // that length.
                    byte[] data = new byte[(int) file.length()];
                    bis = new BufferedInputStream(new FileInputStream(file));
                    dis = new DataInputStream(bis);
                    dis.readFully(data);
                    return data;
                } finally {
                    // Both streams are closed whatever happens. Closing dis also closes bis, so
                    // the second close only matters when dis was never created.
                    closeQuietly(dis);
                    closeQuietly(bis);
                }
            } else {
                return bytes;
            }
        }
    }

    static class Drawing {
        private int id;
        private List<Relationship2> relationships = new ArrayList<>();
        private List<Anchor> pictures = new ArrayList<>();
        private List<XmlWriter.Element> anchors;

        public Drawing(int id) {
            this.id = id;
        }

        /**
         * Deep copy: each relationship, picture and anchor element is copied, so changes to the
         * copy do not reach this drawing. A null anchors list stays null in the copy.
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
         * The first entry of anchors, if any, acts as a template. Its nodes are written on
         * xdr:wsDr in place of the three default namespace declarations, and its children are
         * written before the pictures. Any further entries in anchors are not written here.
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
            // All attributes and namespaces must be added before this call, because the start tag
            // is closed here.
            writer.closeStartElement().startChildren();
            if (preEl != null && preEl.children != null)
                for (XmlWriter.Element child : preEl.children)
                    child.write(writer);
            for (Anchor anchor : pictures)
                anchor.write(writer);
            writer.endParentElement();
        }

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

            /**
             * locksWithSheet is not a constructor argument, so it is carried over separately.
             */
            private Anchor copy() {
                Anchor other = new Anchor(fromCol, fromRow, toCol, toRow, this.name, this.relId);
                other.locksWithSheet = this.locksWithSheet;
                return other;
            }

            public void write(XmlWriter writer) {
                writer.startElement("xdr:twoCellAnchor").attribute("editAs", "twoCell").closeStartElement();
                // An end index below the start is raised to the start. The fields keep that
                // change, so a later copy or write sees the clamped values.
                if (toCol < fromCol)
                    toCol = fromCol;
                if (toRow < fromRow)
                    toRow = fromRow;

                writer.startParentElement("xdr:from").valueElement("xdr:col", fromCol).valueElement("xdr:colOff", 0)
                        .valueElement("xdr:row", fromRow).valueElement("xdr:rowOff", 0).endParentElement();
                // The "to" marker is exclusive, hence the +1. With fromCol 2 and toCol 2 it is
                // written as col 2 to col 3, which covers exactly one column, and rows work the
                // same way. All offsets are 0, so the picture edges sit on cell borders.
                writer.startParentElement("xdr:to").valueElement("xdr:col", toCol + 1).valueElement("xdr:colOff", 0)
                        .valueElement("xdr:row", toRow + 1).valueElement("xdr:rowOff", 0).endParentElement();
                writer.startParentElement("xdr:pic").startParentElement("xdr:nvPicPr").startEmptyElement("xdr:cNvPr").attribute("id", 0).attribute("name", name).attribute("title", "Image").endEmptyElement()
                        .attributeElement("xdr:cNvPicPr", "preferRelativeResize", 0).endParentElement()
                        .startParentElement("xdr:blipFill").startEmptyElement("a:blip").attribute("cstate", "print").attribute("r:embed", relId).endEmptyElement()
                        .startParentElement("a:stretch").emptyElement("a:fillRect").endParentElement().endParentElement()
                        .startParentElement("xdr:spPr").startElement("a:prstGeom").attribute("prst", "rect").closeStartElement()
                        .emptyElement("a:avLst").endParentElement().emptyElement("a:noFill").endParentElement().endParentElement();
                // fPrintsWithSheet is always 1. LocksWithSheet comes from the field and is 1
                // unless changed.
                writer.startEmptyElement("xdr:clientData").attribute("LocksWithSheet", locksWithSheet).attribute("fPrintsWithSheet", 1).endEmptyElement();
                writer.endParentElement();
            }
        }
    }

    public static class SheetFormat {

        public int baseColWidth = -1;
        public int customHeight = -1;
        /**
         * -1f marks defaultColWidth as unset.
         */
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
            // defaultRowHeight has no sentinel and is always written, as 0 if never assigned.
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

    public static class Protection {
        public int hidden = -1;
        public int locked = -1;

        public void write(XmlWriter writer) {
            // The protection element is written even when both flags are unset.
            writer.startEmptyElement("protection");
            if (hidden != -1)
                writer.attribute("hidden", hidden);
            if (locked != -1)
                writer.attribute("locked", locked);
            writer.endEmptyElement();
        }
    }

    public static class PhoneticRun {
        private int eb;
        private int endBound;
        private RichText text;

        public void write(XmlWriter writer) {
            writer.startParentElement("rPh");
            writer.attribute("eb", eb);
            writer.attribute("sb", endBound);
            writer.endParentElement();
            if (text != null)
                text.write(writer);
            writer.endParentElement();
        }
    }

    public static class PhoneticProperties {
        public Font font;
        public String alignment;
        public String type;

        public void write(XmlWriter writer) {
            writer.startEmptyElement("phoneticPr");
            // fontId is taken from the font's index field.
            if (font != null)
                writer.attribute("fontId", font.index);
            if (alignment != null)
                writer.attribute("alignment", alignment);
            if (type != null)
                writer.attribute("type", type);
            writer.endEmptyElement();
        }

    }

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
            // lowercased constant name, so Center becomes "center".
            if (this.horizontal != HorizontalAlignment.Automatic)
                writer.attribute("horizontal", this.horizontal.toString().toLowerCase());
            if (vertical != VerticalAlignment.Automatic)
                writer.attribute("vertical", vertical.toString().toLowerCase());
            // readingOrder is written as its ordinal: ContextDependent is 0, LeftToRight 1 and
            // RightToLeft 2, so the enum constants must keep this order. It is written whenever
            // non-null, which includes the default.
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
            // A rotation of 0 is omitted. Any other value, negative ones included, is written.
            if (this.textRotation != 0)
                writer.attribute("textRotation", this.textRotation);
            if (this.justifyLastLine != -1)
                writer.attribute("justifyLastLine", this.justifyLastLine);
            writer.endEmptyElement();
        }

        public enum HorizontalAlignment {Automatic, General, Center, Left, Right, Fill, Justify, CenterContinuous, Distributed}

        public enum VerticalAlignment {Automatic, Top, Bottom, Center, Justify, Distributed}

        enum ReadingOrder {ContextDependent, LeftToRight, RightToLeft}
    }


    public static class NumberFormat {
        private int numFmtId;
        private String formatCode;

        public NumberFormat() {
        }

        public NumberFormat(int numFmtId) {
            this.numFmtId = numFmtId;
        }

        // custom number format ids are numbered from 164
        public NumberFormat(int i, String value) {
            this.formatCode = value;
            // Offsets the caller's zero-based index, so i 0 gives id 164 and i 5 gives 169.
            this.numFmtId = i + 164;
        }

        /**
         * Only a format with a formatCode produces a numFmt element. One made from an id alone
         * writes nothing.
         */
        public void write(XmlWriter writer) {
            if (this.formatCode != null)
                writer.startEmptyElement("numFmt").attribute("numFmtId", numFmtId).attribute("formatCode", formatCode).endEmptyElement();
        }
    }

}
