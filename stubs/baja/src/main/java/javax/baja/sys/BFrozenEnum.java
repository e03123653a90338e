// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enum with a fixed set of values declared as static final instances in the subclass; the tag of
 * a value is the name of its field (DEFAULT and NULL are aliases, not tags).
 */
public abstract class BFrozenEnum
  extends BEnum
{
  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }

  public String getTag() { return getRange().getTag(ordinal); }

  public BEnumRange getRange() { return rangeOf(getClass()); }

  public String encodeToString() { return getTag(); }

  public BObject decodeFromString(String s) { return getRange().get(s); }

  public String toString() { return getTag(); }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }
  public int hashCode() { return getClass().hashCode() * 31 + ordinal; }

  /** The range of a frozen enum class, read from its static instance fields. */
  static BEnumRange rangeOf(Class<?> cls)
  {
    BEnumRange r = ranges.get(cls);
    if (r != null) return r;
    java.util.LinkedHashMap<Integer, BFrozenEnum> byOrdinal = new java.util.LinkedHashMap<>();
    java.util.LinkedHashMap<Integer, String> tags = new java.util.LinkedHashMap<>();
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !cls.isAssignableFrom(f.getType())) continue;
      if (f.getName().equals("DEFAULT") || f.getName().equals("NULL")) continue;
      try
      {
        f.setAccessible(true);
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        if (e == null) { complete = false; continue; }
        if (!byOrdinal.containsKey(e.ordinal)) { byOrdinal.put(e.ordinal, e); tags.put(e.ordinal, f.getName()); }
      }
      catch (IllegalAccessException ex) { /* skip */ }
    }
    r = new BEnumRange(cls, byOrdinal, tags);
    if (complete) ranges.put(cls, r);
    return r;
  }

  private static final Map<Class<?>, BEnumRange> ranges = new ConcurrentHashMap<>();

  private final int ordinal;
}
