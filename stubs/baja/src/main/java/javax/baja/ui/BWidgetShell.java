// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A top-level window of the user interface. */
public class BWidgetShell
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetShell.class);
}
