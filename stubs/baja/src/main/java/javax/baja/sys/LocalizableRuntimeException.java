// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class LocalizableRuntimeException
  extends BajaRuntimeException
{
  public LocalizableRuntimeException() { super(); }
  public LocalizableRuntimeException(String msg) { super(msg); }
  public LocalizableRuntimeException(String msg, Throwable cause) { super(msg, cause); }
  public LocalizableRuntimeException(Throwable cause) { super(cause); }
}
