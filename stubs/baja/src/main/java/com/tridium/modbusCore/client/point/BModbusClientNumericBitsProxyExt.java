// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.point;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A numeric value in some bits of a register. */
public class BModbusClientNumericBitsProxyExt
  extends BModbusClientNumericProxyExt
{
  public static final Property beginningBit = newProperty(0, 0, null);
  public int getBeginningBit() { return getInt(beginningBit); }
  public void setBeginningBit(int v) { setInt(beginningBit, v, null); }

  public static final Property numberOfBits = newProperty(0, 1, null);
  public int getNumberOfBits() { return getInt(numberOfBits); }
  public void setNumberOfBits(int v) { setInt(numberOfBits, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientNumericBitsProxyExt.class);
}
