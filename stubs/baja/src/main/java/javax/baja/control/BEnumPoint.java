// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A control point whose output is a BStatusEnum. */
public class BEnumPoint
  extends BControlPoint
  implements BIEnum
{
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, new BStatusEnum(), null);
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }
  public void setOut(BStatusEnum v) { set(out, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumPoint.class);

  public Property getOutProperty() { return out; }

  public BEnum getEnum() { return getOut().getValue(); }

  public BFacets getEnumFacets() { return getFacets(); }
}
