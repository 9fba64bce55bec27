package xlsx;

import java.util.ArrayList;
import java.util.List;

public class Workbook {
	private String title;
	private String application;

	int counter = 0;

	private List<Worksheet> sheets = new ArrayList<Worksheet>();
	
	private List<Font> fonts = new ArrayList<Font>();

	private List<CellFormat> cellStyleFormats = new ArrayList<CellFormat>();
	
	private List<CellFormat> cellFormats = new ArrayList<CellFormat>();
	
	private List<CellStyle> cellStyles = new ArrayList<CellStyle>();
	
	private List<Relationship> borders;
	
	private Colors colors;
			
	private Font defaultFont2  ;
	
	private Border defaultBorder;

	private CellFormat borderStyle;

	
	public static class Protection {
		/**
		 * -1 means the attribute is omitted. Other values are written as given.
		 */
		public int hidden = -1;
		
		public int locked = -1;
		
		public void write(XmlWriter writer) {
			writer.startElement("protection");
			if (hidden != -1)
				writer.attribute("hidden", hidden);
			if (locked != -1)
				writer.attribute("locked", locked);
			writer.endElement();
		}
	}
		
	public static class PhoneticRun {
		private RichText text;
		private int endBound;
		private int eb;

		public void write(XmlWriter writer) {
			writer.openBlock("rPh");
			writer.attribute("eb", this.eb);
			writer.attribute("sb", this.endBound);

			writer.endParentElement();
			if (text != null)
				text.write(writer);

			writer.endParentElement();
		}
	}
	
	public static class PhoneticProperties {
		public Font font;
		public String type;
		public String alignment;

		public void write(XmlWriter writer) {
			writer.startElement("phoneticPr");
			if (font != null)
				writer.attribute("fontId", font.index);
			if (alignment != null)
				writer.attribute("alignment", alignment);
			if (type != null)
				writer.attribute("type", type);
			writer.endElement();
		}
	}

	public static class NumberFormat {
		private String formatCode;

		private int numFmtId;

		public NumberFormat() {
		}

		public NumberFormat(int numFmtId) {
			this.numFmtId = numFmtId;
		}
		/**
		 * Writes nothing unless a format code is set, so a NumberFormat built with only an id
		 * produces no numFmt element.
		 */
		public void write(XmlWriter writer) {
			if (this.formatCode != null) {
				writer.startElement("numFmt")
						.attribute("numFmtId", this.numFmtId)
						.attribute("formatCode", this.formatCode)
						.endElement();
			}
		}
		/**
		 * The index is offset, so a format built with 2 gets id 166 and one built with 0 gets id
		 * 164.
		 */
		public NumberFormat(int i, String format) {
			formatCode = format;
			this.numFmtId = i + 164; // custom ids
		}

	}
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
			
			public static class TableStyleElement {
				DifferentialFormat dxfId;
				int size = 1;
				String type;
				
				public void write(XmlWriter writer) {
					writer.startElement("tableStyleElement");
					if (dxfId != null)
						writer.attribute("dxfId", dxfId.dxfId);
					// A size of 1 is the default and is omitted, so 1 can never appear explicitly.
					if (size != 1)
						writer.attribute("size", size);
					if (type != null)
						writer.attribute("type", type);
					writer.endElement();
				}
				
			}

			public void write(XmlWriter writer) {
				writer.startParentElement("tableStyle");
				if (name != null)
					writer.attribute("name", name);
				if (pivot != -1)
					writer.attribute("pivot", pivot);
				if (table != -1)
					writer.attribute("table", table);
				// The count comes from the list that is written below, so it always matches the
				// number of child elements.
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
        
		/**
		 * The list is created on first use, so a Colors object that never received a color has a
		 * null list and skips it on write.
		 */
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
			// Indexed colors take precedence. If both lists exist, the MRU colors are not written,
			// and with neither the colors block is empty.
			if ( indexedColors != null)
				indexedColors.write(writer);
			else if (mruColors != null)
				mruColors.write(writer);
			writer.endParentElement();
		}
	}
	
	public static class Color {
		private int theme = -1;
		private float tint = 0;
		private int indexed = -1;
		private boolean auto = false;
		private String rgb;
		
	
		public enum IndexedColor {
			Undefined, Black, White, Red, Green, Blue, Yellow, Magenta, Cyan
		}
	
		public Color() {
		}
	
		/**
		 * An empty or null string is stored unchanged, and write then falls through to the theme,
		 * tint or auto attribute.
		 */
		public Color(String rgb) {
			if (rgb != null && rgb.length() > 0) {
				// Every '#' is removed, not just a leading one.
				rgb = rgb.replace("#", "");
				// A six-digit value gets the opaque alpha prefix, so "#1A2B3C" becomes "FF1A2B3C".
				// Any other length is kept as given.
				if (rgb.length() == 6) {
					rgb = "FF" + rgb;
				}
			}
			this.rgb = rgb;
		}
	
		public Color(IndexedColor indexColor) {
			// Undefined sits at ordinal 0, so it maps to -1, the value meaning "not indexed".
			// Black maps to 0, White to 1 and Cyan to 7, so the enum order must not change.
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
		 * Exactly one attribute is written, picked in this order: indexed, rgb, theme, tint, auto.
		 * A Color built with the no-argument constructor writes auto="0".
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


    public static class RichText {
	
		private String text;
		
	    public boolean preserveSpace = false;


		public RichText() {
	
		}
	
		public RichText(String text) {
		    this.text = text;
		}

		public String getText() {
		    return this.text;
		}
		public void write(XmlWriter writer) {
			// Null or empty text writes no t element at all.
			if (text != null && text.length() > 0) {
			   	// With xml:space="preserve", readers keep leading and trailing spaces in the text.
			   	if (preserveSpace)
	    			writer.textElementWithSpace("t", "xml:space", "preserve", text);
			    else
			    	writer.textElement("t",text);
			}
		}
	
    }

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
		    // A run without rich text reports null, not an empty string.
		    if (richText == null) return null;
		    return richText.getText();
		}

		/**
		 * The rPr block is closed before the text is written, so properties always precede the t
		 * element inside r. Unset sentinels (-1, null, false) produce no child.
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
    

    public static class  SharedStrings {
        private final String xmlns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

        private int count = 0;

        public int size() { return items.size(); }

        /**
         * Returns the id of an existing item with the same escaped text, or appends a new one. The
         * search is linear in the number of unique strings.
         */
        private int getIndex(String value) {
        	// The text is escaped before comparing and storing, so items hold escaped text and
        	// lookups must compare against the escaped form.
        	value = escapeXml(value);

	        // This counts every call, duplicates included. Adding "a", "b" and "a" gives count 3
	        // and uniqueCount 2.
	        this.count++;
	
	        for (SharedStringItem item : items) {
	            if (item.text != null && item.text.getText() != null && item.text.getText().equals(value))
	                return item.id;
	        }
	
	        // The new id equals the list size before the add, so an id always matches its list
	        // position. getString relies on that for its fast path.
	        SharedStringItem ssi = new SharedStringItem(this.size(), value);
	        this.addItem(ssi);
	        return ssi.id;
	    }

        /**
         * Expects a non-negative id. Returns null when no item has that id.
         */
        private String getString(int id) {
            // The fast path checks the item at position id first and falls back to a full scan
            // only if its id differs.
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
             * Children are written in this order: runs, phonetic runs, plain text, phonetic
             * properties. Runs and plain text are not exclusive, so both can appear.
             */
            private void write(XmlWriter writer) {
            	writer.startParentElement("si").endStartTag();
            	
            	if (runs != null)
            		for (RunProperties r : runs)
            			r.write(writer);

            	if (phoneticRuns != null)
            		for (PhoneticRun p : phoneticRuns)
            			p.write(writer);

            	if (text != null)
            		text.write(writer);
            			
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
    		
    		
    
            public String getText() {
                String value = null;
    
                // Runs take precedence over plain text when both are present.
                if (this.runs != null) value = Worksheet.InlineString.concatText(this.runs);
                else if (this.text != null) value = text.getText();
    
                return value;
            }

        }

        public void addItem(SharedStringItem item) { items.add(item); }

        /**
         * count is the total number of lookups and uniqueCount is the number of distinct items
         * written below.
         */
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
	         * Upper case because double is a Java keyword. write lowercases the name, so the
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
	
	    public void parseStyle(String s)
	    {
	        // The style is reset first, so null or any unmatched string leaves it undefined.
	        // Matching is exact and case-sensitive against the enum names.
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
	
	        if (s.equals(BorderStyle.DOUBLE.toString()))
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
	
		public void write(XmlWriter writer) {
			// An undefined style writes no element, so a side that was never given a style is left
			// out entirely.
			if (style != BorderStyle.undefined) {
				
				writer.startParentElement(name)
					.attribute("style", style.toString().toLowerCase())
					.endStartTag();
				
				if (color != null)
					color.write(writer);
				
				writer.endParentElement();
			}
		}
    }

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

        public Border(int index)
        {
            this.index = index;

            // All four sides share this one Color instance, which is indexed color 0.
            Color color = new Color(Color.IndexedColor.Black);

            this.left = new BorderSide("left", color);
            this.right = new BorderSide("right", color);

            this.top = new BorderSide("top", color);
            
            this.bottom = new BorderSide("bottom", color);
        }
    
   /**
    * Attributes left at -1 are omitted. Only non-null sides are written, in the order left, right,
    * top, bottom, diagonal, vertical, horizontal. The three sides not set by the constructor start
    * as null.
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

    public static class Fill {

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
				// Zero is treated as unset for the edges and the degree, so an explicit 0 is never
				// written.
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
			// An empty fill element is written when neither a pattern nor a gradient is set.
			writer.openBlock("fill");
			// a pattern fill takes precedence over a gradient fill
			if (patternFill != null)
				patternFill.write(writer);
			else if (gradientFill != null)
				gradientFill.write(writer);
			writer.endParentElement();
		}

    }

	static public class Font {

        private int index;
        
        /**
         * -1 means no sz element is written. family and charset use the same sentinel.
         */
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

        
        
    	public Font(int index)
    	{
    		this.index = index;
    	}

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
    public static class DifferentialFormat {
    	
        private int dxfId;

    	public Font font;

    	public NumberFormat numFmt;

    	public Fill fill;

    	public Alignment alignment;

    	public Border border;

    	public Protection protection;
    	
    	
    	public DifferentialFormat(int dxfId) {
    		this.dxfId = dxfId;
    	}

		public void write(XmlWriter writer) {
			writer.openBlock("dxf");
			if (font != null)
				font.write(writer);
			if (fill != null)
				fill.write(writer);
			if (border != null)
				border.write(writer);
			if (numFmt != null)
				numFmt.write(writer);
			if (alignment != null)
				alignment.write(writer);
			if (protection != null)
				protection.write(writer);
			writer.endParentElement();
		}

    }
	public static class CellStyle {

		private String name;
		private int builtinId = -1;
		private int customBuiltin = -1;
		private int hidden = -1;
		private int iLevel = -1;
		private int xfId = -1;

		public void write(XmlWriter writer) {
			writer.startElement("cellStyle");
			// builtinId, iLevel and xfId are omitted for any negative value, while customBuiltin
			// and hidden are omitted only at exactly -1.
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
			writer.endElement();
		}

	}





}
