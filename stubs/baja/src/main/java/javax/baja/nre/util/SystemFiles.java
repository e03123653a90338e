// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.nre.util;

import java.io.File;

/** Host directories. */
public final class SystemFiles
{
  /** Host installation directory: system property "baja.home", else the working directory. */
  public static File getNiagaraHomeDirectory()
  {
    return new File(System.getProperty("baja.home", System.getProperty("user.dir")));
  }

  private SystemFiles() {}
}
