// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.BDataTypeEnum;
import com.tridium.modbusCore.enums.BRegisterTypeEnum;
import com.tridium.modbusCore.point.BModbusProxyExt;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A numeric value in a register. */
public class BModbusClientNumericProxyExt
  extends BModbusProxyExt
{
  public static final Property dataType = newProperty(0, BDataTypeEnum.integer, null);
  public BDataTypeEnum getDataType() { return (BDataTypeEnum)get(dataType); }
  public void setDataType(BDataTypeEnum v) { set(dataType, v, null); }

  public static final Property regType = newProperty(0, BRegisterTypeEnum.holding, null);
  public BRegisterTypeEnum getRegType() { return (BRegisterTypeEnum)get(regType); }
  public void setRegType(BRegisterTypeEnum v) { set(regType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientNumericProxyExt.class);
}
