// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack.link.ip;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The IP link of a network port: the network adapter (an enum over this host's interfaces). */
public class BBacnetIpLinkLayer
  extends BComponent
{
  public static final Property adapter = newProperty(0, BDynamicEnum.make(0, adapters()), null);
  public BEnum getAdapter() { return (BEnum)get(adapter); }
  public void setAdapter(BEnum v) { set(adapter, v instanceof BDynamicEnum ? v : BDynamicEnum.make(v), null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetIpLinkLayer.class);

  private static BEnumRange adapters()
  {
    List<String> names = new ArrayList<>();
    try { for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) names.add(n.getName()); }
    catch (Exception e) { /* none */ }
    if (names.isEmpty()) names.add("lo");
    return BEnumRange.make(names.toArray(new String[0]));
  }
}
