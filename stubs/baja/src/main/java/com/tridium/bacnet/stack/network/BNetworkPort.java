// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack.network;

import com.tridium.bacnet.stack.BBacnetMultiPoll;
import com.tridium.bacnet.stack.BBacnetPoll;
import com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A port of the stack: its link, network number and poll service. */
public class BNetworkPort
  extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property portId = newProperty(Flags.READONLY, 1, null);
  public int getPortId() { return getInt(portId); }
  public void setPortId(int v) { setInt(portId, v, null); }

  public static final Property networkNumber = newProperty(0, 1, null);
  public int getNetworkNumber() { return getInt(networkNumber); }
  public void setNetworkNumber(int v) { setInt(networkNumber, v, null); }

  public static final Property link = newProperty(0, new BBacnetIpLinkLayer(), null);
  public BComponent getLink() { return (BComponent)get(link); }

  public static final Property pollService = newProperty(0, new BBacnetMultiPoll(), null);
  public BBacnetPoll getPollService() { return (BBacnetPoll)get(pollService); }
  public void setPollService(BBacnetPoll v) { set(pollService, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkPort.class);

  public void started() throws Exception { updateStatus(); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled && isRunning()) updateStatus();
  }

  private void updateStatus() { setStatus(getEnabled() ? BStatus.ok : BStatus.disabled); }
}
