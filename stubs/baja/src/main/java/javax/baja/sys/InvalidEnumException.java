// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class InvalidEnumException
  extends BajaRuntimeException
{
  public InvalidEnumException() { super(); }
  public InvalidEnumException(String msg) { super(msg); }
  public InvalidEnumException(String msg, Throwable cause) { super(msg, cause); }
  public InvalidEnumException(Throwable cause) { super(cause); }
}
