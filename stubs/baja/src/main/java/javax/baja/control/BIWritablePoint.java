// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.sys.BInterface;

/** Marks the points with a priority array (in1..in16 and fallback). */
public interface BIWritablePoint
  extends BInterface
{
}
