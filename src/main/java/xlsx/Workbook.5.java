package xlsx;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;
import org.xmlpull.v1.XmlPullParserException;

public class Workbook
{
	private static final String NO_NAMESPACE = null;

	private String title;
	private String application;

	private Font defaultFont;
	private CellFormat headerCell;
	private CellFormat borderStyle;
	private CellFormat defaultCellFormat;

	private List<Extension> extensions;

	private TableStyles defaultSettings;
	private Colors colors;

	int counter = 0;
	private List<Worksheet> sheets = new ArrayList<Worksheet>();

	private List<Drawing> drawings;
	private List<ImageData> media;

	// Styles
	private List<Font> fonts = new ArrayList<Font>();
	private List<CellFormat> cellStyleFormats = new ArrayList<CellFormat>();
	private List<CellFormat> cellFormats = new ArrayList<CellFormat>();
	private List<CellStyle> cellStyles = new ArrayList<CellStyle>();
	private List<DifferentialFormat> dxfs = new ArrayList<DifferentialFormat>();

	private List<Fill> fills = new ArrayList<Fill>();
	private List<Border> borders2 = new ArrayList<Border>();
	private List<NumberFormat> numberFormats = new ArrayList<NumberFormat>();

	private DecimalFormat decimalFormat = null;

	private Font defaultFont2;
	private Fill defaultFill;
	private Border defaultBorder;
	private CellFormat cellStyleXf;

	private Extensions sharedStrings;

	// -----------------------------------------------------
	// TYPES

	private static class Relationship {
		private String id;
		private String type;
		private String target;
		private String targetMode;

		/**
		 * Builds only the id, for example index 3 gives "rId3"; type and target stay null until
		 * set.
		 */
		public Relationship(int index) {
			id = "rId" + index;
		}

		public Relationship(String id, String type, String target, String targetMode) {
			this.id = id;
			this.type = type;
			this.target = target;
			this.targetMode = targetMode;
		}

		public Relationship copy() {
			return new Relationship(id, type, target, targetMode);
		}

		public void write(XmlWriter w) {
			w.openEmptyTag("Relationship").attribute("Id", id).attribute("Type", type);
			// Target and TargetMode are omitted when empty; Type is always written.
			if (!Workbook.isEmpty(target)) {
				w.attribute("Target", target);
			}
			if (!Workbook.isEmpty(targetMode)) {
				w.attribute("TargetMode", targetMode);
			}
			w.closeEmptyTag();
		}
	}

	public static class NumberFormat {
		private int numFmtId;
		private String formatCode;
		public NumberFormat() {}
		public NumberFormat(int id) {
			this.numFmtId = id;
		}
		public NumberFormat(int index, String code) {
			this.formatCode = code;
			// Custom number format ids start after the built-in ones (0..163).
			this.numFmtId = index + 164;
		}
		/**
		 * A format created with only an id writes nothing, since built-in formats are not listed
		 * in numFmts.
		 */
		public void write(XmlWriter w) {
			if (this.formatCode != null)
				w.openEmptyTag("numFmt").intAttribute("numFmtId", this.numFmtId).attribute("formatCode", this.formatCode).closeEmptyTag();
		}
	}

	public static class CellStyle {
		private String name;

		/**
		 * A value of -1 means the attribute is left out when written.
		 */
		private int builtinId = -1;
		private int customBuiltin = -1;
		private int hidden = -1;
		private int iLevel = -1;
		private int xfId = -1;

		public void write(XmlWriter w) {
			w.openEmptyTag("cellStyle");
			if (builtinId >= 0) {
				w.intAttribute("builtinId", builtinId);
			}
			if (customBuiltin != -1) {
				w.intAttribute("customBuiltin", customBuiltin);
			}
			if (hidden != -1) {
				w.intAttribute("hidden", hidden);
			}
			if (iLevel >= 0) {
				w.intAttribute("iLevel", iLevel);
			}
			if (xfId >= 0) {
				w.intAttribute("xfId", xfId);
			}
			if (name != null) {
				w.attribute("name", name);
			}
			w.closeEmptyTag();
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

		public DifferentialFormat(int dxfId) {
			this.dxfId = dxfId;
		}

		/**
		 * Only the parts that are set are written; a dxf with none set writes an empty element.
		 */
		public void write(XmlWriter w) {
			w.beginElement("dxf");
			if (font != null) {
				font.write(w);
			}
			if (fill != null) {
				fill.write(w);
			}
			if (border != null) {
				border.write(w);
			}
			if (numFmt != null) {
				numFmt.write(w);
			}
			if (alignment != null) {
				alignment.write(w);
			}
			if (protection != null) {
				protection.write(w);
			}
			w.endElement();
		}
	}

	public NumberFormat addNumberFormat(String code) {
		NumberFormat numFormat = new NumberFormat(this.numberFormats.size(), code);
		this.numberFormats.add(numFormat);
		return numFormat;
	}

	public CellFormat newStyle() {
		return this.addCellFormat(this.defaultFont2, this.defaultFill, this.defaultBorder);
	}

	/**
	 * The new style gets its own index but shares the same font, fill and border entries as the
	 * source; changing one of those changes both styles.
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

	public CellFormat newStyleWithFont(Font font) {
		return this.addCellFormat(font, this.defaultFill, this.defaultBorder);
	}

	public CellFormat addCellFormat(Font font, Fill fill, Border border) {
		// The index passed in is the list position, which is the xf index cells refer to in the
		// written cellXfs; this holds because entries are only appended.
		CellFormat style = new CellFormat(this.cellFormats.size(), font, fill, border);
		cellFormats.add(style);
		return style;
	}

	public Worksheet addSheet() {
		Worksheet sheet = new Worksheet(this);
		sheets.add(sheet);
		return sheet;
	}

	public Worksheet addSheetWithId(int id) {
		Worksheet sheet = new Worksheet(this, id);
		sheets.add(sheet);
		return sheet;
	}

	public Worksheet addNamedSheet(String name) {
		// A null or empty name keeps the name the new Worksheet already has.
		Worksheet sheet = addSheet();
		if (name != null && name.length() > 0)
			sheet.name = name;
		return sheet;
	}

	public void removeSheet(int index) {
		// An index at or past the sheet count is ignored.
		if (index < sheets.size())
			sheets.remove(index);
	}

	public boolean writeToUri(Context context, Uri uri) throws IOException {
		// Mode "wt" truncates the target, so a shorter archive leaves no trailing bytes of an
		// older file. A null stream from the resolver makes this return false.
		return writeToStream(context, context.getContentResolver().openOutputStream(uri, "wt"));
	}

	public boolean writeToStream(Context context, OutputStream stream) throws IOException {

		if (stream == null) { return false; }

		// The whole archive is built in memory and copied to the stream only after it is complete,
		// so the target receives nothing until every part has been written.
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		ZipOutputStream os = new ZipOutputStream(mem);

		XmlWriter w = new XmlWriter(false);
		// Default entries map file extensions to content types; every worksheet and drawing needs
		// an Override whose PartName matches the path it is written under below, built from
		// sheet.number and dwg.id.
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
			for (Worksheet sheet : sheets) {
				w.openEmptyTag("Override").attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml")
				.attribute("PartName", "/xl/worksheets/sheet" + sheet.number + ".xml").closeEmptyTag();

				// An Override is added only when the sheet reports a drawing and actually returns
				// one.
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

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Formatting in UTC keeps the literal 'Z' suffix accurate whatever the device time zone
		// is.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();

		c.textElementWithAttribute("dcterms:created", "xsi:type", "dcterms:W3CDTF", df.format(cal.getTime()));
		// The title field is what ends up in dc:creator.
		if (title != null)
			c.textElement("dc:creator", title);
		c.endElement();
		c.writeEntry(os, "docProps/core.xml");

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

		// Ids rId1 and rId2 are taken by shared strings and styles, so each sheet.relId must
		// differ from them and from each other within this part.
		wb.openEmptyTag("Relationship").attribute("Id", "rId1").attribute("Target", "sharedStrings.xml").attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings").closeEmptyTag();
		wb.openEmptyTag("Relationship").attribute("Id", "rId2").attribute("Target", "styles.xml").attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles").closeEmptyTag();

		// Sheet file names
		for (Worksheet sheet : sheets) {
			wb.openEmptyTag("Relationship").attribute("Id", sheet.relId).attribute("Target", "worksheets/sheet" + sheet.number + ".xml").attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet").closeEmptyTag();
		}

		wb.endElement();
		wb.writeEntry(os, "xl/_rels/workbook.xml.rels");

		XmlWriter strings = new XmlWriter();
		sharedStrings.write(strings);
		strings.writeEntry(os, "xl/sharedStrings.xml");

		XmlWriter style = new XmlWriter();
		style.beginRootElement("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

		// The styleSheet children must follow the SpreadsheetML schema sequence: numFmts, fonts,
		// fills, borders, cellStyleXfs, cellXfs, cellStyles, dxfs, then table styles and colors.
		// Each count equals its list size.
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

		if (defaultSettings != null)
			defaultSettings.write(style);

		if (colors != null)
			colors.write(style);

		style.endElement(); // #styles
		style.writeEntry(os, "xl/styles.xml");
		////////////////////////////////////////////////////////////////////////

		XmlWriter wbk = new XmlWriter();
		wbk.openStartTag("workbook").pushIndent().indentedAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main").indentedAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").closeStartTag().popIndent();
		wbk.emptyElement("workbookPr");

		// The tab shown as active on open is taken from counter.
		wbk.beginElement("bookViews").emptyElementWithIntAttribute("workbookView", "activeTab", this.counter).endElement();

		wbk.beginElement("sheets");
			for (Worksheet sheet : sheets) {
				// The r:id must match the sheet's entry in workbook.xml.rels, and sheetId reuses
				// the same number as the worksheet file name.
				wbk.openEmptyTag("sheet").attribute("name", sheet.name).attribute("r:id", sheet.relId).intAttribute("sheetId", sheet.number).attribute("state", sheet.visibility()).closeEmptyTag();
			}
		wbk.endElement();

		wbk.endElement();
		wbk.writeEntry(os, "xl/workbook.xml");

		////////////////////////////////////////////////////////////////////////

		for (Worksheet sheet : sheets) {
			XmlWriter wsh = new XmlWriter(); sheet.write(wsh); wsh.writeEntry(os, "xl/worksheets/sheet" + sheet.number + ".xml");

			// A sheet relationships part is written only when the sheet has at least one
			// relationship.
			if (sheet.relationships != null && sheet.relationships.size() > 0) {
				XmlWriter rh = new XmlWriter();
				rh.beginRootElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
				for (Iterator iterator = sheet.relationships.iterator(); iterator.hasNext();) {
					Relationship v = (Relationship) iterator.next();
					v.write(rh);
				}
				rh.endElement();
				rh.writeEntry(os, "xl/worksheets/_rels/sheet" + sheet.number + ".xml.rels");
			}
		}

		// ----------------------------------------------------------------------

		if (drawings != null) {
			for (Drawing dwg : drawings) {
				XmlWriter dw = new XmlWriter(); dwg.write(dw); dw.writeEntry(os, "xl/drawings/drawing" + dwg.id + ".xml");
				XmlWriter dr = new XmlWriter();
				dr.beginRootElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
				// A drawing always gets a relationships part, even when it has no entries;
				// dwg.relationships must not be null.
				for (Iterator iterator = dwg.relationships.iterator(); iterator.hasNext();) {
					Relationship v = (Relationship) iterator.next();
					v.write(dr);
				}
				dr.endElement();
				dr.writeEntry(os, "xl/drawings/_rels/drawing" + dwg.id + ".xml.rels");
			}
		}

		// ----------------------------------------------------------------------

		if (media != null) {
			for (ImageData img : media) {
				// Image names need a png or jpg extension to match the Default content types
				// declared for this package.
				XmlWriter.writeBinaryEntry(os, "xl/media/" + img.name, img.getBytes());
			}
		}

		////////////////////////////////////////////////////////////////////////

		os.finish();
		mem.writeTo(stream);

		closeQuietly(mem);
		closeQuietly(os);
		// The caller's stream is closed here, so it cannot be written to after a successful call.
		closeQuietly(stream);

		return true;
	}

	// -----------------------------------------------------
	// GET

	public Font getDefaultFont() {
		// Created once as a bold copy of the base font, so the fonts list gains only one entry for
		// it however often this is called.
		if (defaultFont == null) {
			defaultFont = copyBaseFont();
			defaultFont.bold = true;
		}
		return defaultFont;
	}

	/**
	 * Built on first use with its own border whose top side is medium; later calls return the same
	 * format.
	 */
	public CellFormat getBorderStyle() {
		if (borderStyle == null) {
			borderStyle = newStyleWithFont(getDefaultFont());
			borderStyle.border = addBorder();
			borderStyle.border.top.style = BorderSide.BorderStyle.medium;
		}
		return borderStyle;
	}

	public CellFormat getHeaderStyle() {
		// Built once with a medium bottom border, centred vertically and a light grey solid fill;
		// repeated calls add no new fonts, fills, borders or formats.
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
		// Shares the bold default font; created on first call only.
		if (defaultCellFormat == null) {
			defaultCellFormat = newStyleWithFont(getDefaultFont());
		}
		return defaultCellFormat;
	}

	/**
	 * Returns null when the index is at or past the sheet count.
	 */
	public Worksheet getSheet(int index) {
		if (index < sheets.size())
			return sheets.get(index);
		return null;
	}

	public Worksheet findSheetById(int id) {
		// Returns the first sheet whose number matches, or null when none does.
		for (Worksheet sheet : sheets) {
			if (sheet.number == id)
				return sheet;
		}
		return null;
	}

	public Worksheet copySheet(int index, String name) {
		Worksheet copy = getSheet(index).copy();
		// The copy is appended at the end and renamed after it is added.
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
		FileInputStream stream = null;
		try {
			ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			stream = new FileInputStream(descriptor.getFileDescriptor());
			return readArchive(stream);
		} finally {
			// The stream is closed on both success and exception.
			closeQuietly(stream);
		}
	}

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

		return this.addSolidFill(new Color(color));
	}

	public Border addBorder() {
		// The border's index is its position in borders2, which is the order they are written in.
		Border border = new Border(this.borders2.size());
		this.borders2.add(border);
		return border;
	}

	public Fill addSolidFill(Color color) {
		Fill.PatternFill pattern = new Fill.PatternFill(Fill.FillPatternType.solid, color);
		return addPatternFill(pattern);
	}

	public Fill addPatternFill(Fill.PatternFill pattern) {
		// The fill's index is its position in fills, matching the written order.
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
		// Requires defaultFont2 to be set, since every attribute is read from it.
		return copyFont(defaultFont2);
	}

	public Font copyFont(Font base) {
		// A copy gets the next font index and is appended, so changing it never alters the base
		// font's entry.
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

	// -----------------------------------------------------

}
