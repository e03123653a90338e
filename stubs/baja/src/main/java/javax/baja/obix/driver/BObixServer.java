// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.obix.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The oBIX server side of the network. */
public class BObixServer
  extends BComponent
{
  public static final Property allowSessionReuse = newProperty(0, false, null);
  public boolean getAllowSessionReuse() { return getBoolean(allowSessionReuse); }
  public void setAllowSessionReuse(boolean v) { setBoolean(allowSessionReuse, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixServer.class);
}
