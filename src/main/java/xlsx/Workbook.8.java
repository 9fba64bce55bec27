package xlsx;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Workbook {
	private static final String NULL_STRING = null;
	private Font baseFont;
	private String title;
	private String creator;
	private List<Relationship> relationships;
	private List<Drawing> drawings;
	private List<Media> media;
	private Row row;
	private WorkbookView workbookView;
	private CellFormat borderStyle;
	private CellFormat headerStyle;
	private CellFormat plainStyle;
	int drawingCounter = 0;
	private List<Worksheet> sheets = new ArrayList<Worksheet>();
	private List<Font> fonts = new ArrayList<Font>();
	private List<CellFormat> cellFormats = new ArrayList<CellFormat>();
	private List<CellFormat> cellStyleFormats = new ArrayList<CellFormat>();
	private List<CellStyle> cellStyles = new ArrayList<CellStyle>();
	private List<DefinedName> definedNames = new ArrayList<DefinedName>();
	private List<Fill> fills = new ArrayList<Fill>();
	private List<Border> borders = new ArrayList<Border>();
	private List<NumberFormat> numberFormats = new ArrayList<NumberFormat>();
	private DecimalFormat decimalFormat = null;
	private Font font;
	private Border border;
	private CalcProperties calcProperties;

	public static class Worksheet {
		public Workbook workbook;

		public int index;
		private int number;
		private List<Column> columns = new ArrayList<Column>();
		private List<Row> rows = new ArrayList<Row>();
		private List<MergedCell> mergedCells;
		private List<Hyperlink> hyperlinks;
		private String relId;
		private String drawingRelId;
		private List<Relationship2> relationships;
		public String name;
		private SheetView.Selection sheetView;
		private SheetView sheetViews = new SheetView();
		private SheetFormat sheetFormat = new SheetFormat();
		private PageSetup headerFooter;
		private PageMargins pageMargins = new PageMargins();
		private PrintOptions printOptions;
		private List<XmlWriter.Extension> extensions;
		private boolean visible = true;
	
		public Worksheet(Workbook workbook, int n) {
			this.workbook = workbook;
			this.number = n;
			this.name = "Sheet" + n;
			// Sheet 1 gets rId3, sheet 2 gets rId4.
			this.relId = "rId" + (n + 2);
			this.sheetFormat.defaultRowHeight = 15f;
			this.sheetView = new SheetView.Selection();
			this.sheetView.workbookViewId = 0;
			this.sheetView.showRowColHeaders = 1;
			this.sheetView.showGridLines = 1;
			this.sheetViews.views.add(this.sheetView);
		}

		public Worksheet(Workbook workbook) {
			// The number comes from the workbook's sheet count, but this constructor does not add
			// the sheet to that list, so two sheets built before either is added share a number.
			this(workbook, workbook.sheets.size() + 1);
		}

		public void addRowHeight(float h) {
			// Adds to the default height rather than replacing it; 15 plus 3 gives 18.
			this.sheetFormat.defaultRowHeight += h;
		}

		public MergedCell addMergedRange(int col, int row, int col2, int row2) {
			return addMergedCell(new MergedCell(col, row, col2, row2));
		}

		public Row addRow() {
			// The number is the row count plus one, not the highest row number plus one: with rows
			// 1 and 5 this adds row 3.
			return addRowAt(rows.size() + 1);
		}

		public Row addRowAt(int rowNumber) {
			// index records the last row number added here; getOrAddRow restores it afterwards.
			this.index = rowNumber;
			Row r = new Row(this, rowNumber);
			int n = rows.size();
			// keep the rows ordered by row number
			if (n != 0 && rows.get(n - 1).rowNumber >= rowNumber) {
				n = rows.size() - 2;
				while (n >= 0 && rows.get(n).rowNumber >= rowNumber)
					n--;
				rows.add(n + 1, r);
			} else
				rows.add(r);
			return r;
		}

		public CellFormat getCellFormat() {
			return this.workbook.newStyle();
		}

		public CellFormat copyCellFormat(CellFormat base) {
			return this.workbook.copyStyle(base);
		}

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
			// Only reached when a drawing relationship exists, so getDrawing looks the drawing up
			// and never creates one here. The copied drawing is numbered after the workbook's
			// existing drawings.
			if (hasDrawing()) {
				ws.drawingRelId = this.drawingRelId;
				Drawing dw = getDrawing();
				if (dw != null) { 
					Drawing copy = dw.copy();
					copy.id = workbook.drawings.size() + 1;
					workbook.drawings.add(copy);
				}
			}
			if (relationships != null) {
				ws.relationships = new ArrayList<Relationship2>();
					for (Relationship2 rel : relationships) {
						Relationship2 cp = rel.copy();
						// The copied drawing relationship is pointed at a drawing file named after
						// the new sheet's number.
						if (cp.id.equals(ws.drawingRelId))
							cp.target = "../drawings/drawing" + ws.number + ".xml";
						ws.relationships.add(cp);
					}
			}
			if (hyperlinks != null) {
				ws.hyperlinks = new ArrayList<Hyperlink>();
				for (Hyperlink hl : hyperlinks)
					ws.hyperlinks.add(hl.copy());
			}
			
			// These parts are shared with the source sheet, not copied, so a later change on
			// either sheet, such as addRowHeight, shows on both. Rows, columns, merged cells and
			// hyperlinks above are copied.
			ws.extensions = this.extensions;
			ws.sheetFormat = this.sheetFormat;
			ws.sheetViews = this.sheetViews;
			ws.pageMargins = this.pageMargins;
			ws.headerFooter = this.headerFooter;
			ws.printOptions = this.printOptions;
			return ws;
		}

		public String formatRange(int startCol, int startRow) {
			return new CellRange(startCol, startRow).toString();
		}

		public float getRowHeight() {
			return sheetFormat.defaultRowHeight;
		}

		public Row getOrAddRow(int rowNumber) {
			for (Row row : rows) {
				if (row.rowNumber == rowNumber)
					return row;
			}
			// addRowAt overwrites index with the new row number; the finally block puts the old
			// value back, so a lookup never moves index, even when addRowAt throws.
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

		public int rowCount() {
			return rows.size();
		}

		public int getNumber() {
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

		public Column findColumn(int col) {
			for (Column c : columns) {
				if (c.index == col)
					return c;
			}
			return null;
		}

		private Relationship2 addRelationship() {
			if (relationships == null)
				relationships = new ArrayList<Relationship2>();
			// Ids run rId1, rId2 and so on per sheet; nothing is removed, so they stay unique
			// within the sheet.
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

		private Relationship2 addHyperlinkRelationship(Hyperlink hl, String refId) {
			Relationship2 rel = addRelationship();
			rel.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
			rel.target = refId;
			rel.targetMode = "External";
			// The hyperlink element refers to its target through this relationship id.
			hl.relId = rel.id;
			return rel;
		}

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

		public Row createTitleRow(String title) {
			Row row;
			if (title != null && title.length() > 0) {
				// A non-empty title goes in column 0 of row 3; otherwise row 2 is used and left
				// without a style.
				row = addRowAt(3);
				row.setRowStyle(getBodyCellFormat());
				row.addCellText(0, title);
			} else
				row = addRowAt(2);
			return row;
		}

		public Row createLabelRow(String title, String label, int col) {
			Row row = createTitleRow(title);
			if (label != null && label.length() > 0) {
				CellFormat style;
				if (row.getStyle() != null)
					style = this.copyCellFormat(row.getStyle());
				else {
					// Without a row style the row moves down one, from 2 to 3, by changing its
					// number in place; its position in rows is not re-sorted.
					row.rowNumber++;
					style = this.workbook.newStyle();
				}
				style.font = workbook.copyBaseFont();
				style.font.italic = true;
				style.alignment = new Alignment(Alignment.HorizontalAlignment.Right);
				row.addCellText(col, label).setStyle(style);
			}
			return row;
		}

		public Row createHeadingRow(String text) {
			Row row = this.addRow();
			// Heading rows are 1.2 times the current height, so a height of 15 becomes 18, and use
			// a bold 14-point copy of the base font.
			row.setHeight(row.getHeight() * 1.2f);
			Font font = workbook.copyBaseFont();
			font.bold = true;
			font.size = 14;
			CellFormat format = workbook.newStyleWithFont(font);
			row.addCellText(0, text).setStyle(format);
			return row;
		}

		public void write(XmlWriter xmlWriter) {
			// Child elements are written in the sequence the SpreadsheetML schema requires, from
			// sheetViews through pageMargins, pageSetup and drawing; reordering them makes the
			// file invalid.
			xmlWriter.startElement("worksheet").writeRootNamespace().namespace("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
					.namespace("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").closeStartTag().writeLineBreak();
			if (this.extensions != null) {
				for (XmlWriter.Extension e : extensions) {
					e.write(xmlWriter);
				}
			}
			sheetViews.write(xmlWriter);
			sheetFormat.write(xmlWriter);
			// An empty cols element is not allowed, so it is left out when no columns exist;
			// sheetData is always written, even with no rows.
			if (columns.size() > 0) {
				xmlWriter.startBlock("cols");
				for (Column col : columns)
					col.write(xmlWriter);
				xmlWriter.endElement();
			}
			xmlWriter.startBlock("sheetData");
			for (Row row : rows)
				row.write(xmlWriter);
			xmlWriter.endElement();
			if (mergedCells != null && mergedCells.size() > 0) {
				xmlWriter.startElement("mergeCells").attribute("count", mergedCells.size()).closeStartTag();
				for (MergedCell mc : mergedCells)
					mc.write(xmlWriter);
				xmlWriter.endElement();
			}
			if (hyperlinks != null && hyperlinks.size() > 0) {
				xmlWriter.startBlock("hyperlinks");
				for (Hyperlink hl : hyperlinks)
					hl.write(xmlWriter);
				xmlWriter.endElement();
			}
			if (printOptions != null)
				printOptions.write(xmlWriter);
			pageMargins.write(xmlWriter);
			if (headerFooter != null)
				headerFooter.write(xmlWriter);
			if (drawingRelId != null)
				xmlWriter.emptyElement("drawing", "r:id", drawingRelId);
			xmlWriter.endElement();
		}

		public Fill getFill(String color) {
			return workbook.addSolidFillRgb(color);
		}

		public Border getBorder() {
			return workbook.addBorder();
		}

		private Drawing getDrawing() {
			if (hasDrawing()) {
				Relationship2 rel = findRelationship(drawingRelId);
				if (rel != null) {
					// A negative index from the target path is treated as no drawing.
					int i = Workbook.parseIndexedRef(rel.target, "../drawings/drawing", ".xml");
					return i >= 0 ? workbook.findDrawing(i) : null;
				}
				return null;
			}
			// A sheet without a drawing gets one on first call, along with a sheet relationship
			// whose id is kept in drawingRelId.
			Drawing dw = workbook.addRowBreak();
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

		private String visibility() {
			return visible ? "visible" : "hidden";
		}

		public Column addColumn(float width) {
			// The new column's index is the current column count, so the first one gets 0.
			return addColumnWidth(columns.size(), width);
		}

		public Column addColumnAt(int col) {
			return addColumnWidth(col, -1f);
		}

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

		private static class Hyperlink {
			private CellRange range;
			private String relId;
	
			/**
			 * relId stays null until addHyperlinkRelationship assigns one.
			 */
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
		
		public static class CellRange {
			private String start, end;
		
			public CellRange(int col, int row) {
				this(Column.columnName(col), row);
			}
		
			public CellRange(int startCol, int startRow, int endCol, int endRow) {
				this(Column.columnName(startCol) + startRow, Column.columnName(endCol) + endRow);
			}
		
			/**
			 * Builds a single reference: the row is appended to startRef and end stays null, so no
			 * colon is written.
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
		
			public String toSumFormula() {
				return "SUM(" + toString() + ")";
			}
		}
		
		public static class MergedCell {
			private CellRange range;
		
			public MergedCell(int startCol, int startRow, int endCol, int endRow) {
				this.range = new CellRange(startCol, startRow, endCol, endRow);
			}
		
			/**
			 * The whole string becomes the start, so a range such as "A1:B2" is written back
			 * unchanged.
			 */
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
		
		public static class InlineString {
			private List<RunProperties> parts = new ArrayList<RunProperties>();
		
			/**
			 * Parts with null text are skipped; an empty list gives an empty string.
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
		
	}

	private static class PrintOptions {
		private int gridLines = -1;
		private int gridLinesSet = -1;
		private int draft = -1;
		private int horizontalCentered = -1;
		private int verticalCentered = -1;

		/**
		 * Each field at -1 means its attribute is left out.
		 */
		public void write(XmlWriter w) {
			w.startEmptyElement("printOptions");
			if (gridLines != -1)
				w.attribute("gridLines", gridLines);
			if (gridLinesSet != -1)
				w.attribute("gridLinesSet", gridLinesSet);
			if (draft != -1)
				w.attribute("draft", draft);
			if (horizontalCentered != -1)
				w.attribute("horizontalCentered", horizontalCentered);
			if (verticalCentered != -1)
				w.attribute("verticalCentered", verticalCentered);
			w.endEmptyElement();
		}
	}

	/**
	 * Margins are in inches, as the pageMargins element defines them.
	 */
	private static class PageMargins {
		private float header = 0.3f;
		private float footer = 0.3f;
		private float top = 0.75f;
		private float bottom = 0.75f;
		private float left = 0.7f;
		private float right = 0.7f;

		public void write(XmlWriter w) {
			w.startEmptyElement("pageMargins").attribute("header", header).attribute("footer", footer).attribute("top", top).attribute("bottom", bottom).attribute("left", left)
					.attribute("right", right).endEmptyElement();
		}
	}

	private static class Relationship2 {
		private String id;
		private String type;
		private String target;
		private String targetMode;

		public Relationship2(int i) {
			this.id = "rId" + i;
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

		public void write(XmlWriter xmlWriter) {
			xmlWriter.startEmptyElement("Relationship").attribute("Id", id).attribute("Type", type);
			if (!isEmpty(target))
				xmlWriter.attribute("Target", target);
			if (!isEmpty(targetMode))
				xmlWriter.attribute("TargetMode", targetMode);
			xmlWriter.endEmptyElement();
		}

	}

	public static class Protection {
		public int hidden = -1;
		public int locked = -1;

		/**
		 * A field at -1 leaves its attribute out.
		 */
		public void write(XmlWriter xmlWriter) {
			xmlWriter.startEmptyElement("protection");
			if (this.hidden != -1)
				xmlWriter.attribute("hidden", hidden);
			if (this.locked != -1)
				xmlWriter.attribute("locked", locked);
			xmlWriter.endEmptyElement();
		}

	}

	public static class NumberFormat {
		private int numFmtId;
		private String formatCode;

		public NumberFormat() {
		}

		public NumberFormat(int numFmtId) {
			this.numFmtId = numFmtId;
		}

		public NumberFormat(int id, String formatCode) {
			this.formatCode = formatCode;
			// custom number format ids follow the built-in ones
			this.numFmtId = id + 164;
		}

		public void write(XmlWriter w) {
			// Formats made from an id alone have no code and write nothing, so only custom formats
			// are emitted.
			if (formatCode != null)
				w.startEmptyElement("numFmt").attribute("numFmtId", numFmtId).attribute("formatCode", formatCode).endEmptyElement();
		}
	}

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
		 * Each apply field at -1 and each null reference leaves its attribute out; the ids written
		 * are the index fields of the number format, parent format, font, fill and border.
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
			// Alignment and protection are child elements, so they follow closeStartTag.
			if (this.alignment != null)
				this.alignment.write(w);
			if (this.protection != null)
				this.protection.write(w);
			w.endElement();
		}

	}
}
