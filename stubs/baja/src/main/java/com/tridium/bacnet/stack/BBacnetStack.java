// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack;

import com.tridium.bacnet.stack.network.BBacnetNetworkLayer;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The communication stack of the BACnet network. */
public class BBacnetStack
  extends BComponent
{
  public static final Property network = newProperty(0, new BBacnetNetworkLayer(), null);
  public BBacnetNetworkLayer getNetwork() { return (BBacnetNetworkLayer)get(network); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetStack.class);
}
