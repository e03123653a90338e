// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.config;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The configuration objects of a remote device; holds its device object. */
public class BBacnetConfigDeviceExt
  extends BDeviceExt
{
  public static final Property deviceObject = newProperty(0, new BBacnetDeviceObject(), null);
  public BBacnetDeviceObject getDeviceObject() { return (BBacnetDeviceObject)get(deviceObject); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetConfigDeviceExt.class);
}
