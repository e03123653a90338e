// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control.ext;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The proxy extension of a point that is not a proxy. */
public class BNullProxyExt
  extends BAbstractProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullProxyExt.class);

  public boolean isNull() { return true; }
}
