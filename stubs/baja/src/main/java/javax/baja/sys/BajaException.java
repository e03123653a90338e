// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Checked exception of the host framework stand-in. */
public class BajaException
  extends Exception
{
  public BajaException() { super(); }
  public BajaException(String msg) { super(msg); }
  public BajaException(String msg, Throwable cause) { super(msg, cause); }
  public BajaException(Throwable cause) { super(cause); }
}
