// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.xml;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads an XML document into XElem trees (using the JDK's SAX parser). */
public class XParser
{
  public static XParser make(InputStream in) { return new XParser(in); }

  private XParser(InputStream in) { this.in = in; }

  /** The root element; an exception when the text is not well-formed XML. */
  public XElem parse()
    throws Exception
  {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    final Deque<XElem> stack = new ArrayDeque<>();
    final XElem[] root = new XElem[1];
    f.newSAXParser().parse(in, new DefaultHandler()
    {
      public void startElement(String uri, String localName, String qName, Attributes atts)
      {
        XElem e = new XElem(qName);
        for (int i = 0; i < atts.getLength(); i++) e.addAttr(atts.getQName(i), atts.getValue(i));
        if (stack.isEmpty()) root[0] = e; else stack.peek().addContent(e);
        stack.push(e);
      }

      public void endElement(String uri, String localName, String qName) { stack.pop(); }

      public void characters(char[] ch, int start, int length) { if (!stack.isEmpty()) stack.peek().appendText(new String(ch, start, length)); }
    });
    return root[0];
  }

  private final InputStream in;
}
