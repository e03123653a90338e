// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.status;

import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A boolean with a status. */
public class BStatusBoolean
  extends BStatusValue
  implements BIBoolean
{
  public static final Property value = newProperty(0, false, null);
  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);

  public BStatusBoolean() {}
  public BStatusBoolean(boolean v) { setValue(v); }
  public BStatusBoolean(boolean v, BStatus s) { setValue(v); setStatus(s); }

  public Property getValueProperty() { return value; }

  public boolean getBoolean() { return getValue(); }
}
