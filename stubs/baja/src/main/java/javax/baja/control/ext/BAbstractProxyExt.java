// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control.ext;

import javax.baja.control.BPointExtension;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Base of the point extension that gets a proxy point's value from somewhere (a driver). */
public abstract class BAbstractProxyExt
  extends BPointExtension
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);
}
