// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A set of named bits; subclasses keep their bit names in a Support. */
public abstract class BBitString
  extends BSimple
{
  public static final Type TYPE = Sys.loadType(BBitString.class);

  public abstract boolean getBit(int ordinal);

  public abstract int[] getOrdinals();

  public abstract boolean isOrdinal(int ordinal);

  public abstract String getTag(int ordinal);

  public abstract String getDisplayTag(int ordinal, Context cx);

  /** The value with the given bits set. */
  public abstract BBitString getInstance(int[] ordinals);

  public abstract boolean isTag(String tag);

  public abstract int tagToOrdinal(String tag);

  public boolean isEmpty()
  {
    for (int o : getOrdinals()) if (getBit(o)) return false;
    return true;
  }

  public String getEmptyTag() { return "none"; }

  public boolean getBit(String tag) { return getBit(tagToOrdinal(tag)); }

  /** Tags of the set bits joined by ','; the empty tag when none is set. */
  public String encodeToString()
    throws java.io.IOException
  {
    List<String> l = new ArrayList<>();
    for (int o : getOrdinals()) if (getBit(o)) l.add(getTag(o));
    return l.isEmpty() ? getEmptyTag() : String.join(",", l);
  }

  public BObject decodeFromString(String s)
    throws java.io.IOException
  {
    List<Integer> l = new ArrayList<>();
    for (String t : s.split(",")) if (!t.trim().isEmpty() && isTag(t.trim())) l.add(tagToOrdinal(t.trim()));
    return getInstance(l.stream().mapToInt(Integer::intValue).toArray());
  }

  /** Bit names of a bit string class. */
  public static class Support
  {
    public Support(BBitString instance) { this.instance = instance; }

    public void add(int ordinal, String tag) { tags.put(ordinal, tag); }

    public int[] getOrdinals() { return tags.keySet().stream().mapToInt(Integer::intValue).toArray(); }

    public boolean isOrdinal(int ordinal) { return tags.containsKey(ordinal); }

    public String getTag(int ordinal) { String t = tags.get(ordinal); return t == null ? String.valueOf(ordinal) : t; }

    public String getDisplayTag(int ordinal, Context cx) { return getTag(ordinal); }

    public boolean isTag(String tag) { return tags.containsValue(tag); }

    public int tagToOrdinal(String tag)
    {
      for (Map.Entry<Integer, String> e : tags.entrySet()) if (e.getValue().equals(tag)) return e.getKey();
      throw new InvalidEnumException(tag);
    }

    public BBitString getInstance() { return instance; }

    private final BBitString instance;
    private final Map<Integer, String> tags = new LinkedHashMap<>();
  }
}
