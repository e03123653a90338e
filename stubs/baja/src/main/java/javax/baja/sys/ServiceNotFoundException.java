// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class ServiceNotFoundException
  extends BajaRuntimeException
{
  public ServiceNotFoundException() { super(); }
  public ServiceNotFoundException(String msg) { super(msg); }
  public ServiceNotFoundException(String msg, Throwable cause) { super(msg, cause); }
  public ServiceNotFoundException(Throwable cause) { super(cause); }
}
