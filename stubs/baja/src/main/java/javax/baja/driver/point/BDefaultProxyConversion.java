// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** No conversion: the device value is the proxy value. */
public class BDefaultProxyConversion
  extends BProxyConversion
{
  public static final BDefaultProxyConversion DEFAULT = new BDefaultProxyConversion();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultProxyConversion.class);

  public BStatusValue convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue) { return copy(deviceValue, proxyValue); }

  public BStatusValue convertProxyToDevice(BProxyExt ext, BStatusValue proxyValue, BStatusValue deviceValue) { return copy(proxyValue, deviceValue); }
}
