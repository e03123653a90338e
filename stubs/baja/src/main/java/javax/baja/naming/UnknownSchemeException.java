// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/** Thrown when an ord cannot be resolved. */
public class UnknownSchemeException
  extends BajaRuntimeException
{
  public UnknownSchemeException() { super(); }
  public UnknownSchemeException(String msg) { super(msg); }
  public UnknownSchemeException(String msg, Throwable cause) { super(msg, cause); }
}
