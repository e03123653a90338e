// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** An enum value made at run time: an ordinal within a range (default: the empty range, tag = ordinal). */
public final class BDynamicEnum
  extends BEnum
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.DEFAULT);
  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);

  public static BDynamicEnum make(int ordinal) { return new BDynamicEnum(ordinal, BEnumRange.DEFAULT); }

  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range == null ? BEnumRange.DEFAULT : range); }

  /** Copies the ordinal and range of another enum. */
  public static BDynamicEnum make(BEnum e) { return new BDynamicEnum(e.getOrdinal(), e.getRange()); }

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range = range;
  }

  public int getOrdinal() { return ordinal; }
  public BEnumRange getRange() { return range; }
  public String getTag() { return range.getTag(ordinal); }

  public String encodeToString() { return ordinal + (range.isNull() ? "" : "@" + range.encodeToString()); }

  public BObject decodeFromString(String s)
  {
    int at = s.indexOf('@');
    if (at < 0) return make(Integer.parseInt(s.trim()));
    return make(Integer.parseInt(s.substring(0, at).trim()), (BEnumRange)BEnumRange.DEFAULT.decodeFromString(s.substring(at + 1)));
  }

  public String toString() { return getTag(); }

  public boolean equals(Object o) { return o instanceof BDynamicEnum && ((BDynamicEnum)o).ordinal == ordinal && ((BDynamicEnum)o).range.equals(range); }
  public int hashCode() { return ordinal; }

  private final int ordinal;
  private final BEnumRange range;
}
