/*
 * Builds one XML document as a string in memory, writes it into a zip archive, and reads XML back
 * into a small element tree that can be copied and written again. Callers chain startTag, then
 * attribute calls, then children or text, then endTag. The '>' of a start tag is held back until
 * content arrives, so an element closed with nothing inside comes out self-closing. A stack of
 * open names drives both the matching end tags and the indentation depth. The many alias methods
 * all forward to a handful of core methods.
 */
package xlsx;

import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds one XML part in memory for Workbook. A start tag stays open until its first child or text
 * ("&gt;") or its end ("/&gt;"), so every open name pairs with every end name below.
 */
public class XmlWriter {
    /**
     * The buffer starts with the declaration, so each part built here carries it; writeEntry
     * encodes the whole buffer as UTF-8, which is the encoding the declaration names.
     */
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    /**
     * Stack of element names still open: startTag pushes a name, endTag pops one, and its size is
     * the current indentation depth.
     */
    private final List<String> open = new ArrayList<>();
    private final boolean indent;
    /**
     * True while the last start tag still lacks its '>', which is the only time attributes can be
     * appended to it.
     */
    private boolean pending;
    /**
     * Set by writeText and cleared by each startTag and endTag, so an element holding text keeps
     * its end tag on the same line, as in <b>x</b>.
     */
    private boolean inline;
    /**
     * Extra indentation levels from pushIndent; only indentedAttribute reads them.
     */
    private int extraIndent;

    public XmlWriter() {
        this(true);
    }

    /** indent: start each element on its own indented line. */
    public XmlWriter(boolean indent) {
        this.indent = indent;
    }

    /**
     * Finishes a held start tag with '>' before a child, text or line break goes inside it; when
     * nothing is held it does nothing, so repeated calls add no second '>'.
     */
    private void closePending() {
        if (pending) {
            sb.append('>');
            pending = false;
        }
    }

    /**
     * Two spaces per level, so depth 2 gives a newline followed by four spaces.
     */
    private void newLine(int depth) {
        sb.append('\n');
        for (int i = 0; i < depth; i++) sb.append("  ");
    }

    /**
     * In attribute mode, quote, newline, CR and tab become character references, because XML
     * parsers turn raw whitespace in attribute values into spaces; in text they stay raw. Example:
     * a"b plus a newline becomes a&quot;b&#10; as an attribute but stays unchanged as text. Null
     * gives "".
     */
    static String escape(String s, boolean attr) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(attr ? "&quot;" : "\""); break;
                case '\n': b.append(attr ? "&#10;" : "\n"); break;
                case '\r': b.append(attr ? "&#13;" : "\r"); break;
                case '\t': b.append(attr ? "&#9;" : "\t"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Whole floats lose their ".0": 10.0f gives "10" and 1.5f gives "1.5". A value outside the int
     * range fails the comparison after the saturating cast, so 3e9f goes through Float.toString as
     * "3.0E9".
     */
    private static String number(float f) {
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }

    /**
     * Whole doubles below 1e15 in magnitude print as longs, so 2.0 gives "2". 1e15 itself gives
     * "1.0E15", and 2.5 gives "2.5".
     */
    private static String number(double d) {
        return d == (long) d && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    // ---- open an element
    public XmlWriter startTag(String name) {
        // Finishing the parent's held start tag first makes the parent a container rather than a
        // self-closing element.
        closePending();
        // The depth is read before the push, so the root starts at column 0 and each child sits
        // two spaces deeper. Example: startTag("a"), textElement("b","x"), endTag() appends
        // "\n<a>\n  <b>x</b>\n</a>".
        if (indent) newLine(open.size());
        sb.append('<').append(name);
        open.add(name);
        pending = true;
        inline = false;
        return this;
    }

    /**
     * Each of these names forwards unchanged to startTag. The "Empty" names give a self-closing
     * element only when endTag follows with no child or text in between.
     */
    public XmlWriter openTag(String name) { return startTag(name); }
    public XmlWriter startElement(String name) { return startTag(name); }
    public XmlWriter startEmptyElement(String name) { return startTag(name); }
    public XmlWriter startEmptyTag(String name) { return startTag(name); }
    public XmlWriter openEmptyTag(String name) { return startTag(name); }
    public XmlWriter startParentTag(String name) { return startTag(name); }
    public XmlWriter startParentElement(String name) { return startTag(name); }
    public XmlWriter beginElement(String name) { return startTag(name); }
    public XmlWriter openStartTag(String name) { return startTag(name); }
    public XmlWriter openElement(String name) { return startTag(name); }
    public XmlWriter openBlock(String name) { return startTag(name); }
    public XmlWriter startBlock(String name) { return startTag(name); }

    /** Opens the root element with its default namespace. */
    public XmlWriter beginRootElement(String name, String namespace) {
        return startTag(name).attribute("xmlns", namespace);
    }

    // ---- attributes of the open start tag
    public XmlWriter attribute(String name, String value) {
        // Appends straight to the buffer, so it must come while the start tag is still held,
        // before any child, text or closeStartTag; after that it would land in element content.
        sb.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
        return this;
    }

    public XmlWriter attribute(String name, int value) { return attribute(name, Integer.toString(value)); }
    public XmlWriter attribute(String name, float value) { return attribute(name, number(value)); }
    public XmlWriter intAttribute(String name, int value) { return attribute(name, value); }
    public XmlWriter floatAttribute(String name, float value) { return attribute(name, value); }
    /**
     * Namespace declarations are plain attributes here; the caller passes the name with its xmlns
     * prefix.
     */
    public XmlWriter namespace(String name, String uri) { return attribute(name, uri); }
    public XmlWriter namespaceAttribute(String name, String uri) { return attribute(name, uri); }

    /** Writes the attribute on its own line, indented one level per pushIndent. */
    public XmlWriter indentedAttribute(String name, String value) {
        // open.size() already counts the element being written, so with no pushIndent the root's
        // attributes sit two spaces in, one level deeper than its start tag. The newline takes the
        // place of the separating space.
        newLine(open.size() + extraIndent);
        sb.append(name).append("=\"").append(escape(value, true)).append('"');
        return this;
    }

    // Callers write their namespace declarations as attributes, so these only keep the chain.
    public XmlWriter writeNamespaces() { return this; }
    public XmlWriter writeRootNamespace() { return this; }

    public XmlWriter pushIndent() { extraIndent++; return this; }
    /**
     * Stops at zero, so an extra pop has no effect.
     */
    public XmlWriter popIndent() { if (extraIndent > 0) extraIndent--; return this; }

    // ---- close the start tag (children follow)
    public XmlWriter closeStartTag() { closePending(); return this; }
    /**
     * The flag is ignored.
     */
    public XmlWriter closeStartTag(boolean unused) { return closeStartTag(); }
    public XmlWriter endStartTag() { return closeStartTag(); }
    public XmlWriter finishStartTag() { return closeStartTag(); }
    public XmlWriter closeStartElement() { return closeStartTag(); }
    public XmlWriter startChildren() { return closeStartTag(); }

    // ---- end the innermost open element
    public XmlWriter endTag() {
        // Pops the innermost name. With nothing open, ArrayList.remove(-1) throws
        // IndexOutOfBoundsException, so each endTag needs an earlier startTag.
        String name = open.remove(open.size() - 1);
        // Nothing was written since the start tag, so the element closes as <name/>.
        if (pending) {
            sb.append("/>");
            pending = false;
        } else {
            // If text came just before, the end tag stays on that line; otherwise it starts a new
            // line at the parent's depth.
            if (indent && !inline) newLine(open.size());
            sb.append("</").append(name).append('>');
        }
        // Cleared so that the parent's end tag, which follows this child, goes on a new line.
        inline = false;
        return this;
    }

    public XmlWriter endElement() { return endTag(); }
    public XmlWriter endEmptyTag() { return endTag(); }
    public XmlWriter endEmptyElement() { return endTag(); }
    public XmlWriter closeEmptyTag() { return endTag(); }
    public XmlWriter endParentElement() { return endTag(); }
    public XmlWriter closeElement() { return endTag(); }
    /**
     * The flag is ignored.
     */
    public XmlWriter closeEndTag(boolean unused) { return endTag(); }

    // ---- text and whole elements
    public XmlWriter writeText(String text) {
        closePending();
        sb.append(escape(text, false));
        inline = true;
        return this;
    }

    public XmlWriter writeLineBreak() {
        closePending();
        // With indent on, startTag and endTag already write newlines, so this call only finishes
        // the held start tag; without indent it puts a literal newline into the content.
        if (!indent) sb.append('\n');
        return this;
    }

    /**
     * Always written with a start and an end tag, even for empty text: writeText("") still
     * finishes the held tag, giving <name></name>.
     */
    public XmlWriter textElement(String name, String text) { return startTag(name).writeText(text).endTag(); }

    public XmlWriter textElementWithAttribute(String name, String attr, String value, String text) {
        return startTag(name).attribute(attr, value).writeText(text).endTag();
    }

    public XmlWriter valueElement(String name, int value) { return textElement(name, Integer.toString(value)); }
    public XmlWriter intElement(String name, int value) { return valueElement(name, value); }
    public XmlWriter doubleElement(String name, double value) { return textElement(name, number(value)); }

    /** A child element carrying one attribute, such as &lt;sz val="10"/&gt;. */
    public XmlWriter attribute(String element, String attr, String value) { return startTag(element).attribute(attr, value).endTag(); }
    public XmlWriter attribute(String element, String attr, int value) { return startTag(element).attribute(attr, value).endTag(); }
    public XmlWriter attribute(String element, String attr, float value) { return startTag(element).attribute(attr, value).endTag(); }
    public XmlWriter emptyElement(String name, String attr, String value) { return attribute(name, attr, value); }
    public XmlWriter emptyElementWithIntAttribute(String name, String attr, int value) { return attribute(name, attr, value); }
    public XmlWriter attributeElement(String name, String attr, int value) { return attribute(name, attr, value); }
    /**
     * Nothing is written between the two calls, so this gives <name/>.
     */
    public XmlWriter emptyElement(String name) { return startTag(name).endTag(); }
    public XmlWriter flag(String name) { return emptyElement(name); }

    // ---- archive entries
    public void writeEntry(ZipOutputStream os, String name) throws IOException {
        // Encodes the whole buffer, declaration included. The writer is not reset, so a second
        // call writes the same bytes plus anything added since.
        writeBinaryEntry(os, name, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void writeBinaryEntry(ZipOutputStream os, String name, byte[] data) throws IOException {
        // putNextEntry closes any entry still open in the stream, and closeEntry finishes this one
        // so the next call starts cleanly. Null data gives an empty entry.
        os.putNextEntry(new ZipEntry(name));
        if (data != null) os.write(data);
        os.closeEntry();
    }

    // ---- reading
    /** A namespace-unaware parser standing on the root start tag; element and attribute names keep their prefixes. */
    public static XmlPullParser newParser(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, names keep their prefixes and xmlns declarations arrive
        // as ordinary attributes. readElement keeps them as nodes, and Element.write writes them
        // back.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the declaration or the bytes.
        parser.setInput(in, null);
        // Skips the declaration and any whitespace; throws XmlPullParserException if the first
        // content is not a tag.
        parser.nextTag();
        return parser;
    }

    /** Keeps the whole element the parser stands on and leaves the parser on its end tag. */
    public static Element readElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // Throws unless the parser stands on a START_TAG with this name; the null namespace
        // matches any namespace.
        parser.require(XmlPullParser.START_TAG, null, name);
        Element element = new Element(name);
        for (int i = 0; i < parser.getAttributeCount(); i++)
            element.nodes.add(new Element.Node(parser.getAttributeName(i), parser.getAttributeValue(i)));
        // next() reports only start tags, end tags, text and document end. Each nested call
        // returns while standing on its child's END_TAG, so this loop's next() steps past it and
        // stops only at this element's own END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (element.children == null) element.children = new ArrayList<>();
                element.children.add(readElement(parser, parser.getName()));
            } else if (parser.getEventType() == XmlPullParser.TEXT && (!parser.isWhitespace() || element.children == null)) {
                element.text = element.text == null ? parser.getText() : element.text + parser.getText();
            }
        }
        // Drops blank text gathered before the first child. A formatted container therefore ends
        // with null text, while <t> </t> with no children keeps " ".
        if (element.children != null && element.text != null && element.text.trim().isEmpty()) element.text = null;
        return element;
    }

    /** An element kept as read: its attributes (nodes), child elements and text. */
    public static class Element {
        public String name;
        public List<Node> nodes = new ArrayList<>();
        public List<Element> children;
        public String text;

        public Element(String name) {
            this.name = name;
        }

        /**
         * Deep copy: nodes and children are rebuilt, and the text string is shared, since strings
         * are immutable.
         */
        public Element copy() {
            Element e = new Element(name);
            for (Node n : nodes) e.nodes.add(new Node(n.name, n.value));
            if (children != null) {
                e.children = new ArrayList<>();
                for (Element c : children) e.children.add(c.copy());
            }
            e.text = text;
            return e;
        }

        /**
         * Attributes go out first, while the start tag is still held; then all children, then the
         * text. Text is therefore always written after every child.
         */
        public void write(XmlWriter writer) {
            writer.startTag(name);
            for (Node n : nodes) n.write(writer);
            if (children != null)
                for (Element c : children) c.write(writer);
            if (text != null) writer.writeText(text);
            writer.endTag();
        }

        /**
         * One attribute, kept as a name and a value.
         */
        public static class Node {
            public String name;
            public String value;

            public Node(String name, String value) {
                this.name = name;
                this.value = value;
            }

            public void write(XmlWriter writer) {
                writer.attribute(name, value);
            }
        }
    }
}
