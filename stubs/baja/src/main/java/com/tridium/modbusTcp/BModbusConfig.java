// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusTcp;

import com.tridium.modbusCore.enums.BDataByteOrderEnum;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Byte orders of a device, used instead of the network's when overrideNetwork is set. */
public class BModbusConfig
  extends BStruct
{
  public static final Property overrideNetwork = newProperty(0, false, null);
  public boolean getOverrideNetwork() { return getBoolean(overrideNetwork); }
  public void setOverrideNetwork(boolean v) { setBoolean(overrideNetwork, v, null); }

  public static final Property floatByteOrder = newProperty(0, BDataByteOrderEnum.bigEndian, null);
  public BDataByteOrderEnum getFloatByteOrder() { return (BDataByteOrderEnum)get(floatByteOrder); }
  public void setFloatByteOrder(BDataByteOrderEnum v) { set(floatByteOrder, v, null); }

  public static final Property longByteOrder = newProperty(0, BDataByteOrderEnum.bigEndian, null);
  public BDataByteOrderEnum getLongByteOrder() { return (BDataByteOrderEnum)get(longByteOrder); }
  public void setLongByteOrder(BDataByteOrderEnum v) { set(longByteOrder, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusConfig.class);
}
