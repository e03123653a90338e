// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import java.nio.charset.StandardCharsets;

/**
 * Path of slot names from the space root, shown as "slot:/a/b". Names are escaped: characters
 * other than letters, digits and '_' become $xx (hex of the UTF-8 bytes); a leading digit too.
 */
public class SlotPath
{
  public SlotPath(String[] names) { this.names = names.clone(); }

  public SlotPath(String body)
  {
    if (body.startsWith("slot:")) body = body.substring(5);
    java.util.List<String> l = new java.util.ArrayList<>();
    for (String p : body.split("/")) if (!p.isEmpty()) l.add(p);
    this.names = l.toArray(new String[0]);
  }

  public String[] getNames() { return names.clone(); }

  public int depth() { return names.length; }

  public String getBody()
  {
    StringBuilder sb = new StringBuilder();
    for (String n : names) sb.append('/').append(n);
    return sb.length() == 0 ? "/" : sb.toString();
  }

  public String toString() { return "slot:" + getBody(); }

  public boolean equals(Object o) { return o instanceof SlotPath && o.toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }

  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || (c >= '0' && c <= '9' && i > 0);
      if (ok) { sb.append(c); continue; }
      for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) sb.append('$').append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0) return s;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 2 < s.length())
      {
        try { out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; continue; }
        catch (RuntimeException e) { /* not an escape */ }
      }
      byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
      out.write(b, 0, b.length);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  public static boolean isValidName(String s) { return s != null && !s.isEmpty() && escape(s).equals(s); }

  private final String[] names;
}
