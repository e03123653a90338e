// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** proxy = device * scale + offset (numeric values; others are copied). */
public class BLinearConversion
  extends BProxyConversion
{
  public static final Property scale = newProperty(0, 1d, null);
  public double getScale() { return getDouble(scale); }
  public void setScale(double v) { setDouble(scale, v, null); }

  public static final Property offset = newProperty(0, 0d, null);
  public double getOffset() { return getDouble(offset); }
  public void setOffset(double v) { setDouble(offset, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinearConversion.class);

  public static BLinearConversion make(double scale, double offset)
  {
    BLinearConversion c = new BLinearConversion();
    c.setScale(scale);
    c.setOffset(offset);
    return c;
  }

  public BStatusValue convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue)
  {
    if (!(deviceValue instanceof BStatusNumeric) || !(proxyValue instanceof BStatusNumeric)) return copy(deviceValue, proxyValue);
    ((BStatusNumeric)proxyValue).setValue(((BStatusNumeric)deviceValue).getValue() * getScale() + getOffset());
    proxyValue.setStatus(deviceValue.getStatus());
    return proxyValue;
  }

  public BStatusValue convertProxyToDevice(BProxyExt ext, BStatusValue proxyValue, BStatusValue deviceValue)
  {
    if (!(deviceValue instanceof BStatusNumeric) || !(proxyValue instanceof BStatusNumeric)) return copy(proxyValue, deviceValue);
    ((BStatusNumeric)deviceValue).setValue((((BStatusNumeric)proxyValue).getValue() - getOffset()) / getScale());
    deviceValue.setStatus(proxyValue.getStatus());
    return deviceValue;
  }
}
