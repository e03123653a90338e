// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An enum value in some bits of a register. */
public class BModbusClientEnumBitsProxyExt
  extends BModbusClientNumericBitsProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientEnumBitsProxyExt.class);
}
