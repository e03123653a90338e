// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Settings of a device discovery: the range of device instances asked for. */
public class BDeviceDiscoveryConfig
  extends BStruct
{
  public static final Property lowLimit = newProperty(0, 0, null);
  public int getLowLimit() { return getInt(lowLimit); }

  public static final Property highLimit = newProperty(0, 4194303, null);
  public int getHighLimit() { return getInt(highLimit); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceDiscoveryConfig.class);
}
