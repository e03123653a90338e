// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The extension of a proxy point that gets its value from a device. A driver reports a read
 * through readOk(value)/readFail(cause) and a write through writeOk/writeFail (a value read with
 * fault status keeps the fault cause the driver set); the parent point
 * then executes and takes the read value (through the conversion) with this extension's status.
 * On a writable point the point's own out is the value to write (getWriteValue); a change of it
 * calls write(cx).
 * Subclasses may declare their own "enabled", "conversion" or "deviceFacets" property; the base
 * reads them by name.
 */
public abstract class BProxyExt
  extends BAbstractProxyExt
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(getProperty("enabled")); }
  public void setEnabled(boolean v) { setBoolean(getProperty("enabled"), v, null); }

  public static final Property deviceFacets = newProperty(0, BFacets.NULL, null);
  public BFacets getDeviceFacets() { return (BFacets)get(getProperty("deviceFacets")); }
  public void setDeviceFacets(BFacets v) { set(getProperty("deviceFacets"), v, null); }

  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, null);
  public BProxyConversion getConversion() { return (BProxyConversion)get(getProperty("conversion")); }
  public void setConversion(BProxyConversion v) { set(getProperty("conversion"), v, null); }

  /**
   * The name is only stored; nothing here resolves it to a policy, unlike the framework, whose
   * proxies use their named policy.
   */
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public String getTuningPolicyName() { return getString(tuningPolicyName); }
  public void setTuningPolicyName(String v) { setString(tuningPolicyName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);

  /** The type of the device extension ("points") this driver's proxies live under. */
  public Type getDeviceExtType() { return BPointDeviceExt.TYPE; }

  /** The device this proxy's point is under, or null. */
  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BDevice) return (BDevice)c;
    return null;
  }

  /** The last value read from the device (before conversion), or null. */
  public BStatusValue getReadValue() { return readValue; }

  /** The value to write: the writable parent point's out, or null. */
  public BStatusValue getWriteValue()
  {
    BControlPoint p = getParentPoint();
    if (p == null || !(p instanceof BIWritablePoint)) return writeValue;
    return p.getOutStatusValue();
  }

////////////////////////////////////////////////////////////////
// Driver callbacks
////////////////////////////////////////////////////////////////

  public void readOk(BStatusValue v)
  {
    if (v == null) return;
    readValue = (BStatusValue)v.newCopy();
    // a value read in fault keeps the cause the driver gave for it
    if (!v.getStatus().isFault()) setFaultCause("");
    updateStatus();
    executeParent();
  }

  public void readFail(String cause)
  {
    setFaultCause(cause == null ? "" : cause);
    updateStatus();
    executeParent();
  }

  public void writeOk(BStatusValue v)
  {
    if (v != null) writeValue = (BStatusValue)v.newCopy();
    setFaultCause("");
    updateStatus();
  }

  public void writeFail(String cause)
  {
    setFaultCause(cause == null ? "" : cause);
    updateStatus();
  }

  /** Writes the write value to the device; the base has no link and writes nothing. */
  protected boolean write(Context cx) throws Exception { return false; }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    updateStatus();
    proxyExtStarted();
  }

  public void stopped() throws Exception
  {
    proxyExtStopped();
  }

  public void proxyExtStarted() {}

  public void proxyExtStopped() {}

  public void proxyExtChanged(Property p, Context cx) {}

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p.getName().equals("enabled")) updateStatus();
    proxyExtChanged(p, cx);
  }

  /** disabled when this or the device is disabled, down when the device is down, fault with a fault cause, else ok. */
  public void updateStatus()
  {
    BDevice d = getDevice();
    BStatus s;
    if (!getEnabled() || (d != null && d.getStatus().isDisabled())) s = BStatus.disabled;
    else if (d != null && d.getStatus().isDown()) s = BStatus.down;
    else if (getFaultCause() != null && getFaultCause().length() > 0) s = BStatus.fault;
    else s = BStatus.ok;
    if (!s.equals(getStatus())) setStatus(s);
  }

  private void executeParent()
  {
    BControlPoint p = getParentPoint();
    if (p != null) p.execute();
  }

  /**
   * For a point that is not writable, out takes the converted read value; for a writable one a
   * changed out is written. Either way this extension's non-ok status is added to out's status.
   */
  public void onExecute(BStatusValue out, Context cx)
  {
    BControlPoint p = getParentPoint();
    if (p instanceof BIWritablePoint)
    {
      if (getEnabled() && (lastWritten == null || !lastWritten.equivalent(out)))
      {
        lastWritten = (BStatusValue)out.newCopy();
        try { write(cx); }
        catch (Exception e) { writeFail(String.valueOf(e)); }
      }
    }
    else if (readValue != null)
    {
      BProxyConversion c = getConversion();
      if (c == null) c = BDefaultProxyConversion.DEFAULT;
      c.convertDeviceToProxy(this, readValue, out);
    }
    BStatus s = getStatus();
    if (!s.isOk()) out.setStatus(BStatus.make(out.getStatus().getBits() | s.getBits()));
    else if (readValue == null && !(p instanceof BIWritablePoint)) out.setStatus(BStatus.make(out.getStatus().getBits() | BStatus.STALE));
  }

  private volatile BStatusValue readValue;
  private volatile BStatusValue writeValue;
  private volatile BStatusValue lastWritten;
}
