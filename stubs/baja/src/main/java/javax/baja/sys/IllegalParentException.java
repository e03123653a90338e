// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class IllegalParentException
  extends BajaRuntimeException
{
  public IllegalParentException() { super(); }
  public IllegalParentException(String msg) { super(msg); }
  public IllegalParentException(String msg, Throwable cause) { super(msg, cause); }
  public IllegalParentException(Throwable cause) { super(cause); }
}
