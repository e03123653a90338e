// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.BStatusTypeEnum;
import com.tridium.modbusCore.point.BModbusProxyExt;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A boolean value in a coil or input bit. */
public class BModbusClientBooleanProxyExt
  extends BModbusProxyExt
{
  public static final Property statusType = newProperty(0, BStatusTypeEnum.coil, null);
  public BStatusTypeEnum getStatusType() { return (BStatusTypeEnum)get(statusType); }
  public void setStatusType(BStatusTypeEnum v) { set(statusType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientBooleanProxyExt.class);
}
