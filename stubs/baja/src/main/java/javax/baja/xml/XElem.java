// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XML element: name, attributes in order, child elements and text. */
public class XElem
{
  public XElem(String name) { this.name = name; }

  public String name() { return name; }

  /** Attribute value, or null. */
  public String get(String attr) { return attrs.get(attr); }

  public String get(String attr, String def) { String v = attrs.get(attr); return v == null ? def : v; }

  /** Index of the attribute, or -1. */
  public int attrIndex(String attr)
  {
    int i = 0;
    for (String k : attrs.keySet()) { if (k.equals(attr)) return i; i++; }
    return -1;
  }

  public int attrSize() { return attrs.size(); }

  public XElem[] elems() { return children.toArray(new XElem[0]); }

  /** Child elements with the name. */
  public XElem[] elems(String name)
  {
    List<XElem> l = new ArrayList<>();
    for (XElem e : children) if (e.name.equals(name)) l.add(e);
    return l.toArray(new XElem[0]);
  }

  /** First child element with the name, or null. */
  public XElem elem(String name)
  {
    for (XElem e : children) if (e.name.equals(name)) return e;
    return null;
  }

  public String text() { return text.toString(); }

  public XElem addAttr(String name, String value) { attrs.put(name, value); return this; }

  public XElem addContent(XElem child) { children.add(child); return this; }

  void appendText(String s) { text.append(s); }

  private final String name;
  private final Map<String, String> attrs = new LinkedHashMap<>();
  private final List<XElem> children = new ArrayList<>();
  private final StringBuilder text = new StringBuilder();
}
