// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Converts a value read from a device into the proxy point's value, and back for writes. */
public abstract class BProxyConversion
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyConversion.class);

  /** Sets proxyValue from deviceValue; returns proxyValue. */
  public abstract BStatusValue convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue);

  /** Sets deviceValue from proxyValue; returns deviceValue. */
  public abstract BStatusValue convertProxyToDevice(BProxyExt ext, BStatusValue proxyValue, BStatusValue deviceValue);

  /** Copies value and status as they are. */
  protected static BStatusValue copy(BStatusValue from, BStatusValue to)
  {
    if (from.getValueValue().getClass() == to.getValueValue().getClass()) to.setValueValue(from.getValueValue());
    to.setStatus(from.getStatus());
    return to;
  }
}
