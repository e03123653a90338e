// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusTcp;

import com.tridium.modbusCore.client.point.BModbusClientNumericProxyExt;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The points of a Modbus TCP gateway device. */
public class BModbusTcpPointDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpPointDeviceExt.class);

  public Type getDeviceType() { return BModbusTcpGatewayDevice.TYPE; }

  public Type getProxyExtType() { return BModbusClientNumericProxyExt.TYPE; }
}
