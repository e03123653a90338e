// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A double with a status. */
public class BStatusNumeric
  extends BStatusValue
  implements BINumeric
{
  public static final Property value = newProperty(0, 0d, null);
  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

  public BStatusNumeric() {}
  public BStatusNumeric(double v) { setValue(v); }
  public BStatusNumeric(double v, BStatus s) { setValue(v); setStatus(s); }

  public Property getValueProperty() { return value; }

  public double getNumeric() { return getValue(); }

  public BFacets getNumericFacets() { return BFacets.NULL; }

  public String valueToString(Context cx)
  {
    double v = getValue();
    // Only the precision facet applies here, so precision 1 shows 72.456 as 72.5; the real class
    // shows units too, which are ignored here.
    if (cx != null && cx.getFacets() != null && cx.getFacets().get(BFacets.PRECISION) != null)
      return String.format("%." + cx.getFacets().geti(BFacets.PRECISION, 2) + "f", v);
    return BDouble.make(v).toString();
  }
}
