// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class DuplicateSlotException
  extends BajaRuntimeException
{
  public DuplicateSlotException() { super(); }
  public DuplicateSlotException(String msg) { super(msg); }
  public DuplicateSlotException(String msg, Throwable cause) { super(msg, cause); }
  public DuplicateSlotException(Throwable cause) { super(cause); }
}
