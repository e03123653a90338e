// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The host machine a space lives on. */
public class BHost
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BHost.class);

  public static final BHost LOCAL = new BHost();

  public String getHostName() { return Sys.getLocalHost().getHostName(); }

  public String getNavName() { return getHostName(); }

  public String getNavDisplayName(Context cx) { return getHostName(); }
}
