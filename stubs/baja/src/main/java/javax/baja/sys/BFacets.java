// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.units.BUnit;

/**
 * Named values describing another value (units, precision, min, max, range, true/false text...).
 * Facets are also a Context, so they can be passed to toString(Context).
 */
public final class BFacets
  extends BSimple
  implements Context, BIDataValue
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String RADIX = "radix";
  public static final String SHOW_SECONDS = "showSeconds";
  public static final String SHOW_MILLISECONDS = "showMilliseconds";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String MULTI_LINE = "multiLine";

  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  public static final BFacets DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BFacets.class);

  public static BFacets make(String key, BObject value)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    if (value != null) m.put(key, value);
    return new BFacets(m);
  }

  public static BFacets make(String key, String value) { return make(key, BString.make(value)); }
  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }
  public static BFacets make(String key, boolean value) { return make(key, BBoolean.make(value)); }
  public static BFacets make(String key, double value) { return make(key, BDouble.make(value)); }

  public static BFacets make(String[] keys, BObject[] values)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) if (values[i] != null) m.put(keys[i], values[i]);
    return new BFacets(m);
  }

  public static BFacets make(Map<String, ? extends BObject> map) { return new BFacets(new LinkedHashMap<>(map)); }

  /** Union; entries of b win. Either may be null. */
  public static BFacets make(BFacets a, BFacets b)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    if (a != null) m.putAll(a.map);
    if (b != null) m.putAll(b.map);
    return new BFacets(m);
  }

  public static BFacets make(BFacets a, String key, BObject value) { return make(a, make(key, value)); }

  public static BFacets make(BUnit units, int precision)
  {
    return make(new String[] { UNITS, PRECISION }, new BObject[] { units, BInteger.make(precision) });
  }

  /** Facets of an int: units (may be null), min and max. */
  public static BFacets makeInt(BUnit units, int min, int max)
  {
    return make(new String[] { UNITS, MIN, MAX }, new BObject[] { units, BInteger.make(min), BInteger.make(max) });
  }

  public static BFacets makeInt(int min, int max) { return makeInt(null, min, max); }

  private BFacets(Map<String, BObject> map) { this.map = map; }

  public BObject get(String key) { return map.get(key); }

  public BObject get(String key, BObject def) { BObject v = map.get(key); return v == null ? def : v; }

  /** The value as a string, or def. */
  public String gets(String key, String def) { BObject v = map.get(key); return v == null ? def : v.toString(); }

  public int geti(String key, int def) { BObject v = map.get(key); return v instanceof BINumeric ? (int)((BINumeric)v).getNumeric() : def; }

  public double getd(String key, double def) { BObject v = map.get(key); return v instanceof BINumeric ? ((BINumeric)v).getNumeric() : def; }

  public boolean getb(String key, boolean def) { BObject v = map.get(key); return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def; }

  public BUnit getUnits() { BObject v = map.get(UNITS); return v instanceof BUnit ? (BUnit)v : null; }

  public String[] list() { return map.keySet().toArray(new String[0]); }

  public int size() { return map.size(); }

  public boolean isNull() { return map.isEmpty(); }

  // Context
  public BFacets getFacets() { return this; }
  public BObject getFacet(String name) { return get(name); }
  public String getLanguage() { return java.util.Locale.getDefault().getLanguage(); }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (sb.length() > 0) sb.append('|');
      // Each value is written as key=module:Type:value using the full type name. Niagara's own
      // facet text uses short type codes such as s:, i:, b: and d:. Such text does not decode to
      // the same values here.
      sb.append(e.getKey()).append('=').append(e.getValue().getType()).append(':').append(e.getValue());
    }
    return sb.toString();
  }

  /** Reads text made by encodeToString (values of simple types only). */
  public BObject decodeFromString(String s)
  {
    if (s == null || s.isEmpty()) return NULL;
    Map<String, BObject> m = new LinkedHashMap<>();
    for (String part : s.split("\\|"))
    {
      int eq = part.indexOf('=');
      String key = part.substring(0, eq);
      String rest = part.substring(eq + 1);
      int c1 = rest.indexOf(':');
      int c2 = rest.indexOf(':', c1 + 1);
      try
      {
        Type t = Sys.getType(rest.substring(0, c2));
        BObject def = t.getInstance();
        m.put(key, def instanceof BSimple ? ((BSimple)def).decodeFromString(rest.substring(c2 + 1)) : BString.make(rest.substring(c2 + 1)));
      }
      catch (Exception e)
      {
        m.put(key, BString.make(rest.substring(c2 + 1)));
      }
    }
    return new BFacets(m);
  }

  public String toString() { return encodeToString(); }

  public boolean equals(Object o) { return o instanceof BFacets && ((BFacets)o).map.equals(map); }
  public int hashCode() { return map.hashCode(); }

  private final Map<String, BObject> map;
}
