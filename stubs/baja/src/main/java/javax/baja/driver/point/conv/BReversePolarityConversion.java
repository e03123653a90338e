// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Inverts boolean values (others are copied). */
public class BReversePolarityConversion
  extends BProxyConversion
{
  public static final BReversePolarityConversion DEFAULT = new BReversePolarityConversion();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReversePolarityConversion.class);

  public BStatusValue convertDeviceToProxy(BProxyExt ext, BStatusValue from, BStatusValue to) { return invert(from, to); }

  public BStatusValue convertProxyToDevice(BProxyExt ext, BStatusValue from, BStatusValue to) { return invert(from, to); }

  private static BStatusValue invert(BStatusValue from, BStatusValue to)
  {
    if (!(from instanceof BStatusBoolean) || !(to instanceof BStatusBoolean)) return copy(from, to);
    ((BStatusBoolean)to).setValue(!((BStatusBoolean)from).getValue());
    to.setStatus(from.getStatus());
    return to;
  }
}
