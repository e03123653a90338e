// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class TypeNotFoundException
  extends BajaRuntimeException
{
  public TypeNotFoundException() { super(); }
  public TypeNotFoundException(String msg) { super(msg); }
  public TypeNotFoundException(String msg, Throwable cause) { super(msg, cause); }
  public TypeNotFoundException(Throwable cause) { super(cause); }
}
