// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A unit of measure. The unit database (UnitDatabase) holds the units the project names; a
 * value in the unit is (value * scale + offset) in the base unit of its dimension (temperatures:
 * kelvin).
 */
public final class BUnit
  extends BSimple
{
  public static final BUnit NULL = new BUnit("null", "", BDimension.DEFAULT, 1, 0);
  public static final BUnit DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BUnit.class);

  /** Unit of the database by name; UnitException when there is none. */
  public static BUnit getUnit(String name)
  {
    if (name == null) throw new UnitException("null");
    BUnit u = database().get(name);
    if (u == null) u = database().get(name.toLowerCase());
    if (u == null) throw new UnitException("Unknown unit: " + name);
    return u;
  }

  /** A unit with the name as symbol, scale 1, offset 0. */
  public static BUnit make(String name, BDimension dim) { return make(name, name, dim, 1, 0); }

  public static BUnit make(String name, String symbol, BDimension dim, double scale, double offset)
  {
    BUnit u = database().get(name);
    if (u != null && u.symbol.equals(symbol) && u.dimension.equals(dim)) return u;
    return new BUnit(name, symbol, dim, scale, offset);
  }

  private BUnit(String name, String symbol, BDimension dimension, double scale, double offset)
  {
    this.name = name;
    this.symbol = symbol;
    this.dimension = dimension;
    this.scale = scale;
    this.offset = offset;
  }

  public boolean isNull() { return this == NULL || name.equals("null"); }

  public String getUnitName() { return name; }
  public String getUnitName(Context cx) { return name; }
  public String getSymbol() { return symbol; }
  public String getSymbol(Context cx) { return symbol; }
  public BDimension getDimension() { return dimension; }
  public double getScale() { return scale; }
  public double getOffset() { return offset; }

  public String encodeToString() { return name; }
  public BObject decodeFromString(String s) { return s == null || s.equals("null") || s.isEmpty() ? NULL : getUnit(s); }

  public String toString(Context cx) { return symbol; }

  public boolean equals(Object o) { return o instanceof BUnit && ((BUnit)o).name.equals(name) && ((BUnit)o).symbol.equals(symbol); }
  public int hashCode() { return name.hashCode(); }

  private static synchronized Map<String, BUnit> database()
  {
    if (db != null) return db;
    Map<String, BUnit> m = new LinkedHashMap<>();
    for (String line : UnitDatabase.LINES)
    {
      String[] p = line.split("\\|");
      m.put(p[0], unitOf(p[0], p[1], p.length > 2 ? p[2] : ""));
    }
    db = m;
    return db;
  }

  /** Dimension, scale and offset for a unit of the database. */
  private static BUnit unitOf(String name, String symbol, String group)
  {
    switch (name)
    {
      case "kelvin": return new BUnit(name, symbol, dim(4, 1), 1, 0);
      case "celsius": return new BUnit(name, symbol, dim(4, 1), 1, 273.15);
      case "fahrenheit": return new BUnit(name, symbol, dim(4, 1), 5.0 / 9.0, 273.15 - 32 * 5.0 / 9.0);
      case "meter": return new BUnit(name, symbol, dim(0, 1), 1, 0);
      case "foot": return new BUnit(name, symbol, dim(0, 1), 0.3048, 0);
      case "inch": return new BUnit(name, symbol, dim(0, 1), 0.0254, 0);
      case "kilogram": return new BUnit(name, symbol, dim(1, 1), 1, 0);
      case "pound": return new BUnit(name, symbol, dim(1, 1), 0.45359237, 0);
      case "second": return new BUnit(name, symbol, dim(2, 1), 1, 0);
      case "minute": return new BUnit(name, symbol, dim(2, 1), 60, 0);
      case "hour": return new BUnit(name, symbol, dim(2, 1), 3600, 0);
      case "ampere": return new BUnit(name, symbol, dim(3, 1), 1, 0);
      default: break;
    }
    // In this stub, a unit not named in the switch above gets scale 1 and offset 0 in its group's
    // base dimension, and a unit outside these groups gets no dimension. The framework's unit
    // database gives each unit its own scale, offset and dimension.
    switch (group)
    {
      case "LENGTH": return new BUnit(name, symbol, dim(0, 1), 1, 0);
      case "MASS": return new BUnit(name, symbol, dim(1, 1), 1, 0);
      case "TIME": return new BUnit(name, symbol, dim(2, 1), 1, 0);
      case "ELECTRIC_CURRENT": return new BUnit(name, symbol, dim(3, 1), 1, 0);
      case "CURRENCY": return new BUnit(name, symbol, dim(7, 1), 1, 0);
      default: return new BUnit(name, symbol, BDimension.DEFAULT, 1, 0);
    }
  }

  private static BDimension dim(int index, int exp)
  {
    int[] e = new int[8];
    e[index] = exp;
    return BDimension.make(e);
  }

  private static Map<String, BUnit> db;

  private final String name;
  private final String symbol;
  private final BDimension dimension;
  private final double scale;
  private final double offset;
}
