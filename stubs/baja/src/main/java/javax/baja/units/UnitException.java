// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

/** Thrown for an unknown unit. */
public class UnitException
  extends BajaRuntimeException
{
  public UnitException(String msg) { super(msg); }
}
