// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.ping;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

/** Something a ping monitor pings. */
public interface BIPingable
  extends BInterface
{
  /** Starts a ping; the result comes back through pingOk/pingFail. */
  void doPing() throws Exception;

  BPingHealth getHealth();

  String toString(Context cx);
}
