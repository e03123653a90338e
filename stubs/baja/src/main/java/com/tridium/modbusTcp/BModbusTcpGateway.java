// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusTcp;

import com.tridium.basicdriver.util.BBasicPollScheduler;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A Modbus TCP gateway at ipAddress:port, holding the Modbus devices behind it. */
public class BModbusTcpGateway
  extends BDeviceNetwork
{
  /**
   * Nothing in this stub connects to the gateway, so ipAddress, port, responseTimeout and
   * retryCount are only stored, whereas the real network sends Modbus TCP requests to
   * ipAddress:port using this timeout and retry count.
   */
  public static final Property ipAddress = newProperty(0, "", null);
  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress, v, null); }

  public static final Property port = newProperty(0, 502, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(3), null);
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

  public static final Property retryCount = newProperty(0, 1, null);
  public int getRetryCount() { return getInt(retryCount); }
  public void setRetryCount(int v) { setInt(retryCount, v, null); }

  /** True: received data is processed as whole packets. */
  public static final Property rxProcessMode = newProperty(0, false, null);
  public boolean getRxProcessMode() { return getBoolean(rxProcessMode); }
  public void setRxProcessMode(boolean v) { setBoolean(rxProcessMode, v, null); }

  public static final Property pollScheduler = newProperty(0, new BBasicPollScheduler(), null);
  public BBasicPollScheduler getPollScheduler() { return (BBasicPollScheduler)get(pollScheduler); }
  public void setPollScheduler(BBasicPollScheduler v) { set(pollScheduler, v, null); }

  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }
  public void setTuningPolicies(BTuningPolicyMap v) { set(tuningPolicies, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpGateway.class);

  public Type getDeviceType() { return BModbusTcpGatewayDevice.TYPE; }

  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
}
