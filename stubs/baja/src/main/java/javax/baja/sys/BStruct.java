// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.io.IOException;

/** A complex with only frozen properties, copied by value. Encodes as "name=value;..." of its simple properties. */
public abstract class BStruct
  extends BComplex
{
  public static final Type TYPE = Sys.loadType(BStruct.class);

  public String getTypeDisplayName(Context cx) { return getType().getTypeName(); }

  /** Encodes the simple-valued properties as text. */
  public String encodeToString()
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (!(v instanceof BSimple)) continue;
      if (sb.length() > 0) sb.append(';');
      sb.append(p.getName()).append('=').append(escape(((BSimple)v).encodeToString()));
    }
    return sb.toString();
  }

  /** Sets the simple-valued properties from text made by encodeToString; returns this. */
  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s == null || s.isEmpty()) return this;
    for (String part : splitUnescaped(s))
    {
      int eq = part.indexOf('=');
      if (eq < 0) continue;
      Property p = getProperty(part.substring(0, eq));
      if (p == null) continue;
      BValue cur = get(p);
      if (cur instanceof BSimple) set(p, (BValue)((BSimple)cur).decodeFromString(unescape(part.substring(eq + 1))), Context.decoding);
    }
    return this;
  }

  public void encode(java.io.DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(java.io.DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String toString(Context cx)
  {
    try { return encodeToString(); } catch (IOException e) { return getType().toString(); }
  }

  public String toString() { return toString(null); }

  private static String escape(String s) { return s.replace("\\", "\\\\").replace(";", "\\;"); }

  private static String unescape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
      sb.append(c);
    }
    return sb.toString();
  }

  private static java.util.List<String> splitUnescaped(String s)
  {
    java.util.List<String> list = new java.util.ArrayList<>();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) { sb.append(c).append(s.charAt(++i)); continue; }
      if (c == ';') { list.add(sb.toString()); sb.setLength(0); continue; }
      sb.append(c);
    }
    list.add(sb.toString());
    return list;
  }
}
