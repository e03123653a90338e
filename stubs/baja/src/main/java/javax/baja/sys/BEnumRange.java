// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordinals with tags: either the values of a frozen enum class, or a dynamic list. An ordinal
 * without a tag has its number as tag.
 */
public final class BEnumRange
  extends BSimple
  implements BIDataValue
{
  public static final BEnumRange NULL = new BEnumRange(null, new LinkedHashMap<>(), new LinkedHashMap<>());
  public static final BEnumRange DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  public static BEnumRange make(int[] ordinals, String[] tags)
  {
    Map<Integer, String> t = new LinkedHashMap<>();
    for (int i = 0; i < ordinals.length; i++) t.put(ordinals[i], tags[i]);
    return new BEnumRange(null, new LinkedHashMap<>(), t);
  }

  /** Tags get the ordinals 0, 1, 2... */
  public static BEnumRange make(String[] tags)
  {
    int[] o = new int[tags.length];
    for (int i = 0; i < o.length; i++) o[i] = i;
    return make(o, tags);
  }

  /** The range of a frozen enum type. */
  public static BEnumRange make(Type frozenType) { return BFrozenEnum.rangeOf(frozenType.getTypeClass()); }

  BEnumRange(Class<?> frozenClass, Map<Integer, ? extends BFrozenEnum> frozen, Map<Integer, String> tags)
  {
    this.frozenClass = frozenClass;
    this.frozen = new LinkedHashMap<>(frozen);
    this.tags = tags;
  }

  public boolean isNull() { return frozenClass == null && tags.isEmpty(); }

  public Type getFrozenType() { return frozenClass == null ? null : Sys.loadType(frozenClass); }

  public int[] getOrdinals()
  {
    int[] o = new int[tags.size()];
    int i = 0;
    for (Integer k : tags.keySet()) o[i++] = k;
    return o;
  }

  public boolean isOrdinal(int ordinal) { return tags.containsKey(ordinal); }

  public boolean isTag(String tag) { return tags.containsValue(tag); }

  public String getTag(int ordinal) { String t = tags.get(ordinal); return t == null ? String.valueOf(ordinal) : t; }

  /**
   * The context is ignored in this stub, so the display tag is always the same as getTag; the
   * framework's range can give a localized display tag for a context.
   */
  public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }

  public int tagToOrdinal(String tag)
  {
    for (Map.Entry<Integer, String> e : tags.entrySet()) if (e.getValue().equals(tag)) return e.getKey();
    try { return Integer.parseInt(tag.trim()); }
    catch (NumberFormatException e) { throw new InvalidEnumException(tag); }
  }

  public BEnum get(int ordinal) { return get(ordinal, true); }

  /** The value of the ordinal; if it is not in the range: InvalidEnumException when strict, else null (frozen) or a dynamic enum. */
  public BEnum get(int ordinal, boolean strict)
  {
    if (frozenClass != null)
    {
      BEnum e = frozen.get(ordinal);
      if (e == null && strict) throw new InvalidEnumException(String.valueOf(ordinal));
      return e;
    }
    if (strict && !tags.containsKey(ordinal) && !tags.isEmpty()) throw new InvalidEnumException(String.valueOf(ordinal));
    return BDynamicEnum.make(ordinal, this);
  }

  public BEnum get(String tag) { return get(tagToOrdinal(tag), true); }

  public String encodeToString()
  {
    if (frozenClass != null) return getFrozenType().toString();
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<Integer, String> e : tags.entrySet())
    {
      if (sb.length() > 1) sb.append(',');
      sb.append(e.getValue()).append('=').append(e.getKey());
    }
    return sb.append('}').toString();
  }

  public BObject decodeFromString(String s)
  {
    s = s.trim();
    if (!s.startsWith("{"))
    {
      try { return make(Sys.getType(s)); } catch (RuntimeException e) { return NULL; }
    }
    String body = s.substring(1, s.length() - 1).trim();
    if (body.isEmpty()) return NULL;
    String[] parts = body.split(",");
    int[] o = new int[parts.length];
    String[] t = new String[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      int eq = parts[i].lastIndexOf('=');
      t[i] = parts[i].substring(0, eq);
      o[i] = Integer.parseInt(parts[i].substring(eq + 1));
    }
    return make(o, t);
  }

  public boolean equals(Object o) { return o instanceof BEnumRange && ((BEnumRange)o).encodeToString().equals(encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }

  private final Class<?> frozenClass;
  private final Map<Integer, BFrozenEnum> frozen;
  private final Map<Integer, String> tags;
}
