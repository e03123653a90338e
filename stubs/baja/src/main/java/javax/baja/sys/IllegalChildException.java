// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class IllegalChildException
  extends BajaRuntimeException
{
  public IllegalChildException() { super(); }
  public IllegalChildException(String msg) { super(msg); }
  public IllegalChildException(String msg, Throwable cause) { super(msg, cause); }
  public IllegalChildException(Throwable cause) { super(cause); }
}
