// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.workbench;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/** A view or tool of the workbench. */
public class BWbPlugin
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPlugin.class);
}
