// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.nd.point;

import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The proxy extension of a point that mirrors a point of another station. */
public class BNiagaraProxyExt
  extends BProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);
}
