// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Where the stand-in reports errors thrown by callbacks (java.util.logging "baja.sys"). */
final class SysLog
{
  static void error(Object where, Throwable e)
  {
    LOG.log(Level.WARNING, "error in " + where, e);
  }

  private static final Logger LOG = Logger.getLogger("baja.sys");

  private SysLog() {}
}
