// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.point.BModbusProxyExt;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A string value in consecutive registers. */
public class BModbusClientStringProxyExt
  extends BModbusProxyExt
{
  public static final Property numberRegisters = newProperty(0, 1, null);
  public int getNumberRegisters() { return getInt(numberRegisters); }
  public void setNumberRegisters(int v) { setInt(numberRegisters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientStringProxyExt.class);
}
