// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Thrown by the host framework stand-in. */
public class ModuleException
  extends BajaRuntimeException
{
  public ModuleException() { super(); }
  public ModuleException(String msg) { super(msg); }
  public ModuleException(String msg, Throwable cause) { super(msg, cause); }
  public ModuleException(Throwable cause) { super(cause); }
}
