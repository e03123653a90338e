// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack.network;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A route: network dnet is reached through the router at routerAddress on port portId. */
public class BBacnetRouterEntry
  extends BComponent
{
  public static final Property dnet = newProperty(0, 0, null);
  public int getDnet() { return getInt(dnet); }
  public void setDnet(int v) { setInt(dnet, v, null); }

  public static final Property portId = newProperty(0, 0, null);
  public int getPortId() { return getInt(portId); }
  public void setPortId(int v) { setInt(portId, v, null); }

  public static final Property portInfo = newProperty(0, "", null);
  public String getPortInfo() { return getString(portInfo); }
  public void setPortInfo(String v) { setString(portInfo, v, null); }

  public static final Property routerAddress = newProperty(0, new BBacnetAddress(), null);
  public BBacnetAddress getRouterAddress() { return (BBacnetAddress)get(routerAddress); }
  public void setRouterAddress(BBacnetAddress v) { set(routerAddress, v, null); }

  public static final Property routerStatus = newProperty(0, "available", null);
  public String getRouterStatus() { return getString(routerStatus); }
  public void setRouterStatus(String v) { setString(routerStatus, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetRouterEntry.class);
}
