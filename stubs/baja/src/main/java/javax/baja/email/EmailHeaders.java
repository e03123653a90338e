// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import java.util.ArrayList;
import java.util.List;

/** The extra headers of an e-mail, in order (name, value). */
public class EmailHeaders
{
  public void addHeader(String name, String value) { names.add(name); values.add(value); }

  /** Removes all headers of the name (case-insensitive). */
  public void removeHeader(String name)
  {
    for (int i = names.size() - 1; i >= 0; i--)
      if (names.get(i).equalsIgnoreCase(name)) { names.remove(i); values.remove(i); }
  }

  /** First value of the header, or null. */
  public String getHeader(String name)
  {
    for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(name)) return values.get(i);
    return null;
  }

  public String[] getNames() { return names.toArray(new String[0]); }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < names.size(); i++) sb.append(names.get(i)).append(": ").append(values.get(i)).append('\n');
    return sb.toString();
  }

  private final List<String> names = new ArrayList<>();
  private final List<String> values = new ArrayList<>();
}
