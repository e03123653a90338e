// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A control point whose output is a BStatusBoolean. */
public class BBooleanPoint
  extends BControlPoint
  implements BIBoolean
{
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, new BStatusBoolean(), null);
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }
  public void setOut(BStatusBoolean v) { set(out, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);

  public Property getOutProperty() { return out; }

  public boolean getBoolean() { return getOut().getValue(); }

  public BFacets getBooleanFacets() { return getFacets(); }
}
