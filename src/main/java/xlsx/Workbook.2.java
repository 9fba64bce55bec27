package xlsx;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A representation of an Excel workbook.
 * 
 */
public class Workbook
{
	private List<Worksheet> sheets=new ArrayList<Worksheet>(); 
	private Extensions sharedStrings;
	private List<Font> fonts=new ArrayList<Font>();
	private List<CellFormat> cellStyleFormats=new ArrayList<CellFormat>();
	private List<CellFormat> cellFormats=new ArrayList<CellFormat>();
	private List<CellStyle> cellStyles=new ArrayList<CellStyle>();
	private List<DifferentialFormat> dxfs=new ArrayList<DifferentialFormat>(); 
	private List<Border> borders2=new ArrayList<Border>();
	private List<ImageData> media;
	private List<NumberFormat> numberFormats=new ArrayList<NumberFormat>();
	private TableStyles defaultSettings;
	private CellFormat defaultCellFormat;
	private Font defaultFont;
	private List<Drawing> drawings;
	private String application;
	private String title;
	private List<Relationship> borders;


	/**
	 * require() does not check the namespace when it is given as null, so prefixed and unprefixed
	 * elements both match.
	 */
	private static final String NO_NAMESPACE = null;
	

	private class Relationship
	{
		String name;
		int id;
	}
	
	public static class CellStyle
	{
		private String name;
		private int builtinId=-1,
			customBuiltin=-1,
			hidden=-1,
			iLevel=-1,
			xfId=-1;

		public void write(XmlWriter writer)
		{
			writer.openTag("cellStyle");
			// A value of -1 means unset, and the attribute is then omitted.
			if (builtinId>=0) writer.intAttribute("builtinId",builtinId);
			if (customBuiltin!=-1) writer.intAttribute("customBuiltin",customBuiltin);
			if (hidden!=-1) writer.intAttribute("hidden",hidden);
			if (iLevel>=0) writer.intAttribute("iLevel",iLevel);
			if (xfId>=0) writer.intAttribute("xfId",xfId);
			if (name!=null) writer.attribute("name",name);
			writer.closeEmptyTag();
		}
		
		
	}
	public static class DifferentialFormat
	{
		private int dxfId;
		
		public DifferentialFormat(int dxfId)
		{
			this.dxfId=dxfId;
		}
		public Font font;
		public NumberFormat numFmt;
		public Alignment alignment;
		public Border border;
		public Fill fill;
		public Protection protection;
		
		public void write(XmlWriter writer)
		{
			writer.startElement("dxf");
			if (font!=null) font.write(writer);
			if (fill!=null) fill.write(writer);
			if (border!=null) border.write(writer);
			if (numFmt!=null) numFmt.write(writer);
			if (alignment!=null) alignment.write(writer);
			if (protection!=null) protection.write(writer);			
			writer.endElement();
		}
		

	}
	
	int counter=0;
	
	private void readWorksheet(XmlPullParser parser,int index) throws XmlPullParserException, IOException
	{
		int id=index;
		Worksheet worksheet=addSheetWithId(id);
		// The sheet name comes from the relationship whose id equals the sheet index. If several
		// match, the last one wins. With no relationships, the name is left unset.
		if (borders!=null) for (Relationship rel:borders) if (rel.id==id) worksheet.name=rel.name;

		// Parse the worksheet.
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "worksheet");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;

			String name = parser.getName();
			switch (name)
			{
			case "drawing":readRelId(parser, name, worksheet);break;
			case "sheetFormatPr":readSheetFormat(parser, name, worksheet.sheetFormat); break;
			case "hyperlinks":
				readHyperlinks(parser, name, worksheet);
				break;
				
			case "pageSetup": worksheet.headerFooter=new PageSetup(); parsePageSetup(parser,name,worksheet.headerFooter);break;
			case "printOptions": worksheet.printOptions= new PrintOptions(); parsePrintOptions(parser,name,worksheet.printOptions);break;
			case "pageMargins": parsePageMargins(parser, name, worksheet.pageMargins); break;
			case "mergeCells": parseMergeCells(parser, name, worksheet);break;
			case "cols": readCols (parser,name, worksheet);break; 
			case "sheetData": readSheetData(parser, name, worksheet); break;
			case "sheetViews": readSheetViews(parser, name, worksheet);break;
			// Unknown children are kept whole rather than skipped. The list is created only when
			// the first one appears.
			default: if (worksheet.extensions==null) worksheet.extensions=new ArrayList<>();
				worksheet.extensions.add(XmlWriter.readElement(parser,name));
				break;
			}
		}
	}
	
	// Parses an ISO 8601 date and time, accepting calendar, week and ordinal date forms.
	private static Date parseDate(String date)
	{
		// On null, empty or unparsable input, each field keeps its default or whatever was read
		// before the failure. The exception is swallowed and a Date is still returned.
		int year=0,month=0,day=1,hour=0,minute=0,second=0;
		try
		{
			if (date!=null&&date.length()>0)
			{
				String[] parts=date.split("T");
				if (parts.length>1)
				{
					// The time part is parsed before the date, so a time that fails to parse
					// (fractional seconds, say) also leaves year, month and day at their defaults.
					// The "Z" is dropped and the fields are read as local time.
					String timePart=parts[1].replace("Z", "");
					String[] time=timePart.split(":");
					if (time.length>1)
					{
						hour=Integer.parseInt(time[0]);
						minute=Integer.parseInt(time[1]);
						if (time.length>2) second=Integer.parseInt(time[2]);
					}
					else
					{
						// Basic time form without colons: "143005" gives 14:30:05.
						hour=Integer.parseInt(timePart.substring(0,2));
						if (timePart.length()>=4)
						{
							minute=Integer.parseInt(timePart.substring( 2,4));
							if (timePart.length()>=6) second=Integer.parseInt(timePart.substring(4,6));
						}
					}
				}
				date=parts[0];
				// An omitted year ("--05-17" or "--0517") becomes year 0000, so the date branches
				// below still apply.
				if (date.startsWith("--")) 
				{
					date=date.substring(2);
					date=date.contains("-")?"0000-"+date:"0000"+date;
				}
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
					Calendar cal=Calendar.getInstance();
					cal.set(year,0,1,0,0,0);
					cal.set(Calendar.DAY_OF_WEEK,weekDay==0?Calendar.THURSDAY:weekDay);
					cal.set(Calendar.WEEK_OF_YEAR,weekNo);
					// The year is read back because a week number can land the date in the
					// previous or next year.
					year=cal.get(Calendar.YEAR); 
					month=cal.get(Calendar.MONTH)+1;
					day=cal.get(Calendar.DATE);
				}
				else
				{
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
							// Day 1 is January 1, so "2009-032" gives February 1.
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
						// Six digits are read as YYMMDD with a pivot at 70: "690101" gives 2069,
						// and "700101" gives 1970.
						if (date.length()==6) 
						{
							year=Integer.parseInt(date.substring(0,2)); 
							if (year>=70) year=year+1900; else year=year+2000;
							month=Integer.parseInt(date.substring(2,4));
							day=Integer.parseInt(date.substring(4,6));
						}
						else if (date.length()==7)
						{
							// Seven digits are read as YYYYDDD, an ordinal day.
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
							// YYYYMMDD, YYYYMM or YYYY. Missing parts keep month 0 and day 1.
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
		// The deprecated Date constructor uses the default time zone and normalizes out-of-range
		// fields. A month of 0 therefore rolls back into December of the year before.
		return new Date(year-1900,month-1,day,hour,minute,second);
	}
	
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
	
	private Drawing findDrawing(int relid)
	{
		for (Drawing draw:drawings) if (draw.id==relid) return draw;
		return null;
	}
	
	private DifferentialFormat findOrCreateDxf(XmlPullParser parser,String name)
	{
		int id=getIntAttribute(parser, name, -1);
		if (id==-1) return null;
		// A format created here is not added to dxfs, so two calls with the same unknown id return
		// different objects.
		for (DifferentialFormat dxf:dxfs) if (dxf.dxfId==id) return dxf;
		return new DifferentialFormat(id);
	}	
	
	private static String formatDate(Date date)
	{
		// Seconds are not written, so a value passed through formatDate and then parseDate loses
		// them. The "Z" is literal text, and the fields are local time, which matches how
		// parseDate reads them back.
		String dateString=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(date);
		return dateString;
	}	
	
	private void readDxfs(XmlPullParser parser,String tag) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		int counter=0;
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			// A dxf's id is its position among the dxf children. Other elements are skipped and do
			// not count.
			if (name.equals("dxf")) readCellFormat(parser,name,addDxf(counter++));
			else skipElement(parser);
		}
	}

	private CellFormat findCellFormat(XmlPullParser parser,String attr)
	{
		int id=getIntAttribute(parser, attr, -1);
		if (id==-1) return null;
		// Only cellStyleFormats is searched. A new CellFormat is returned without being added to
		// any list.
		for (CellFormat cf:cellStyleFormats) if (cf.index==id) return cf;
		return new CellFormat(id);
	}
	
	private static String escapeXml(String text)
	{
		// "&" is replaced first so that the "&" of the "&lt;" added afterwards is not escaped
		// again.
		return text.replace("&","&amp;").replace("<", "&lt;");
	}


	private void readCellFormats(XmlPullParser parser,String tag) throws XmlPullParserException, IOException
	{
		// Parse the containing element.
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		int counter=0;
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			if (name.equals("xf")) readCellXfAttributes(parser,name,newCellStyleXf(counter++));
			else skipElement(parser);
		}
	}
	
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Precondition: the parser is on a start tag. On return it sits on the matching end tag,
		// with nested elements counted by depth.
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




	
	private Worksheet.Cell.CellFormula readCellFormula(XmlPullParser parser, String cellRange)
			throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, cellRange);
		// Read the formula's attributes, then its text.
		Worksheet.Cell.CellFormula formula = new Worksheet.Cell.CellFormula("");
		// An absent attribute keeps the default set by the constructor.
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
		formula.t=getStringAttribute(parser,"t",formula.t);
		// Attributes must be read while the parser is still on the start tag. readText moves past
		// it.
		formula.text=readText(parser);
		return formula;
	}
	
	private static int parseIndexedRef(String str,String ref,String term)
	{
		int idx=-1;
		if (!isEmpty(str))
		{
			// Example: str "sheet3.xml", ref "sheet", term ".xml" gives 3. The result is -1 if str
			// is empty or term is not found after position 0. Non-numeric text between ref and
			// term throws NumberFormatException.
			int end=str.indexOf(term);
			if (end>0)  
			{
				String val=str.substring(ref.length(),end);
				idx=Integer.parseInt(val);
			}
		}
		return idx;
	}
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
		// An absent type becomes "" rather than the gradient's own default.
		gradient.type=getStringAttribute(parser, "type", "");

		// Parse the containing element.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name=parser.getName();
			if (name.equals("stop")) gradient.addStop(readRunFormat(parser,name));
			else skipElement(parser);
		}
		return gradient;
	}
	
	private void readHyperlink(XmlPullParser parser,String tag,Worksheet worksheet,int counter) throws IOException,
			XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

		String relId=getStringAttribute(parser,"r:id","");
		String ref=getStringAttribute(parser,"ref","");
		// Hyperlinks without a ref are dropped.
		if (!ref.equals("")) worksheet.addHyperlink(new Worksheet.Hyperlink(relId,ref));
		// Moves to the hyperlink's end tag. This assumes the element has no child elements or
		// text.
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

}
