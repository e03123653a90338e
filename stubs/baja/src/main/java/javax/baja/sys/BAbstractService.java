// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/**
 * Base of station services. A service sits anywhere under the station (normally in
 * /Services) and Sys.getService(type) finds it by its service types (by default its own type).
 */
public abstract class BAbstractService
  extends BComponent
  implements BIService
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, javax.baja.status.BStatus.ok, null);
  public javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)get(status); }
  public void setStatus(javax.baja.status.BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractService.class);

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}
}
