// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.BRegisterTypeEnum;
import com.tridium.modbusCore.point.BModbusProxyExt;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A boolean value in one bit of a register. */
public class BModbusClientRegisterBitProxyExt
  extends BModbusProxyExt
{
  public static final Property bitNumber = newProperty(0, 0, null);
  public int getBitNumber() { return getInt(bitNumber); }
  public void setBitNumber(int v) { setInt(bitNumber, v, null); }

  public static final Property regType = newProperty(0, BRegisterTypeEnum.holding, null);
  public BRegisterTypeEnum getRegType() { return (BRegisterTypeEnum)get(regType); }
  public void setRegType(BRegisterTypeEnum v) { set(regType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientRegisterBitProxyExt.class);
}
