// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** An enumerated value: an ordinal with a tag, belonging to a range. */
public abstract class BEnum
  extends BSimple
  implements BIEnum, BIDataValue
{
  public static final Type TYPE = Sys.loadType(BEnum.class);

  public abstract int getOrdinal();

  public abstract String getTag();

  public abstract BEnumRange getRange();

  public String getDisplayTag(Context cx) { return getRange().getDisplayTag(getOrdinal(), cx); }

  /** True for every ordinal except 0. */
  public boolean isActive() { return getOrdinal() != 0; }

  public BEnum getEnum() { return this; }

  public String toString(Context cx) { return getDisplayTag(cx); }
}
