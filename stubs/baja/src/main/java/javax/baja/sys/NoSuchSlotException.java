// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class NoSuchSlotException
  extends BajaRuntimeException
{
  public NoSuchSlotException() { super(); }
  public NoSuchSlotException(String msg) { super(msg); }
  public NoSuchSlotException(String msg, Throwable cause) { super(msg, cause); }
  public NoSuchSlotException(Throwable cause) { super(cause); }
}
