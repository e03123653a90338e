// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/** Thrown when an ord cannot be resolved. */
public class SyntaxException
  extends BajaRuntimeException
{
  public SyntaxException() { super(); }
  public SyntaxException(String msg) { super(msg); }
  public SyntaxException(String msg, Throwable cause) { super(msg, cause); }
}
