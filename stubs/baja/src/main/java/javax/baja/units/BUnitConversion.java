// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.units;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Which unit system values are shown in: none (as stored), metric or english. */
public final class BUnitConversion
  extends BFrozenEnum
{
  public static final int NONE = 0, METRIC = 1, ENGLISH = 2;

  public static final BUnitConversion none = new BUnitConversion(NONE);
  public static final BUnitConversion metric = new BUnitConversion(METRIC);
  public static final BUnitConversion english = new BUnitConversion(ENGLISH);
  public static final BUnitConversion DEFAULT = none;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnitConversion.class);

  public static BUnitConversion make(int ordinal) { return (BUnitConversion)none.getRange().get(ordinal); }
  public static BUnitConversion make(String tag) { return (BUnitConversion)none.getRange().get(tag); }

  private BUnitConversion(int ordinal) { super(ordinal); }
}
