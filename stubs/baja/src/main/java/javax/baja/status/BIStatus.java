// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.status;

import javax.baja.sys.BInterface;

/** Something with a status. */
public interface BIStatus
  extends BInterface
{
  BStatus getStatus();
}
