// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Maps names to formats; a component keeps its slots' display names in one (property "displayNames"). */
public final class BNameMap
  extends BSimple
{
  public static final BNameMap NULL = new BNameMap(new LinkedHashMap<>());
  public static final BNameMap DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BNameMap.class);

  /** The map with the name set to the format. */
  public static BNameMap make(BNameMap map, String name, BFormat format)
  {
    Map<String, BFormat> m = new LinkedHashMap<>(map == null ? NULL.map : map.map);
    m.put(name, format);
    return new BNameMap(m);
  }

  /** The map without the name. */
  public static BNameMap remove(BNameMap map, String name)
  {
    Map<String, BFormat> m = new LinkedHashMap<>(map.map);
    m.remove(name);
    return new BNameMap(m);
  }

  private BNameMap(Map<String, BFormat> map) { this.map = map; }

  public BFormat get(String name) { return map.get(name); }

  public String[] list() { return map.keySet().toArray(new String[0]); }

  public boolean isNull() { return map.isEmpty(); }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BFormat> e : map.entrySet())
    {
      if (sb.length() > 0) sb.append('\n');
      sb.append(e.getKey()).append('=').append(e.getValue().getFormat());
    }
    return sb.toString();
  }

  public BObject decodeFromString(String s)
  {
    Map<String, BFormat> m = new LinkedHashMap<>();
    for (String line : s.split("\n"))
    {
      int eq = line.indexOf('=');
      if (eq > 0) m.put(line.substring(0, eq), BFormat.make(line.substring(eq + 1)));
    }
    return new BNameMap(m);
  }

  private final Map<String, BFormat> map;
}
