// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.category;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** How a category combines with others: union or intersection. */
public final class BCategoryMode
  extends BFrozenEnum
{
  public static final int UNION = 0, INTERSECTION = 1;

  public static final BCategoryMode union = new BCategoryMode(UNION);
  public static final BCategoryMode intersection = new BCategoryMode(INTERSECTION);
  public static final BCategoryMode DEFAULT = union;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryMode.class);

  public static BCategoryMode make(int ordinal) { return (BCategoryMode)union.getRange().get(ordinal); }

  private BCategoryMode(int ordinal) { super(ordinal); }
}
