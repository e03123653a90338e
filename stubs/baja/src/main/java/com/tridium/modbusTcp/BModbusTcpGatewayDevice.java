// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusTcp;

import com.tridium.modbusCore.client.datatypes.BDevicePollConfig;
import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.enums.BDataTypeEnum;
import com.tridium.modbusCore.enums.BRegisterTypeEnum;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Modbus device behind a Modbus TCP gateway (network). The stand-in keeps its settings; it has
 * no link to a device, so its ping counts as ok.
 */
public class BModbusTcpGatewayDevice
  extends BDevice
{
  public static final Property deviceAddress = newProperty(0, 1, null);
  public int getDeviceAddress() { return getInt(deviceAddress); }
  public void setDeviceAddress(int v) { setInt(deviceAddress, v, null); }

  /**
   * This stub never reads the ping address, its data type or its register type, whereas the real
   * device pings by reading that register.
   */
  public static final Property pingAddress = newProperty(0, new BFlexAddress(), null);
  public BFlexAddress getPingAddress() { return (BFlexAddress)get(pingAddress); }
  public void setPingAddress(BFlexAddress v) { set(pingAddress, v, null); }

  public static final Property pingAddressDataType = newProperty(0, BDataTypeEnum.integer, null);
  public BDataTypeEnum getPingAddressDataType() { return (BDataTypeEnum)get(pingAddressDataType); }
  public void setPingAddressDataType(BDataTypeEnum v) { set(pingAddressDataType, v, null); }

  public static final Property pingAddressRegType = newProperty(0, BRegisterTypeEnum.holding, null);
  public BRegisterTypeEnum getPingAddressRegType() { return (BRegisterTypeEnum)get(pingAddressRegType); }
  public void setPingAddressRegType(BRegisterTypeEnum v) { set(pingAddressRegType, v, null); }

  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public static final Property modbusConfig = newProperty(0, new BModbusConfig(), null);
  public BModbusConfig getModbusConfig() { return (BModbusConfig)get(modbusConfig); }

  public static final Property devicePollConfig = newProperty(0, new BDevicePollConfig(), null);
  public BDevicePollConfig getDevicePollConfig() { return (BDevicePollConfig)get(devicePollConfig); }

  public static final Property points = newProperty(0, new BModbusTcpPointDeviceExt(), null);
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpGatewayDevice.class);

  public Type getNetworkType() { return BModbusTcpGateway.TYPE; }
}
