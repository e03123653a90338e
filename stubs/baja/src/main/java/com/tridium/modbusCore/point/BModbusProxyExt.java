// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.point;

import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.modbusCore.datatypes.BFlexAddress;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Modbus proxy extension: the data address and poll frequency of the value. The stand-in has no
 * link to a Modbus device, so a poll reads nothing.
 */
public abstract class BModbusProxyExt
  extends BBasicProxyExt
{
  public static final Property dataAddress = newProperty(0, new BFlexAddress(), null);
  public BFlexAddress getDataAddress() { return (BFlexAddress)get(dataAddress); }
  public void setDataAddress(BFlexAddress v) { set(dataAddress, v, null); }

  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusProxyExt.class);
}
