// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack.network;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The network layer of the stack: its IP port and router table. */
public class BBacnetNetworkLayer
  extends BComponent
{
  public static final Property ipPort = newProperty(0, new BNetworkPort(), null);
  public BNetworkPort getIpPort() { return (BNetworkPort)get(ipPort); }

  public static final Property routerTable = newProperty(0, new BBacnetRouterTable(), null);
  public BBacnetRouterTable getRouterTable() { return (BBacnetRouterTable)get(routerTable); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetworkLayer.class);
}
