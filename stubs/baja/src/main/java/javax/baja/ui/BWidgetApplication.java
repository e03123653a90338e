// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A user interface application: its shells are its children. */
public class BWidgetApplication
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetApplication.class);

  public BWidgetShell[] getShells() { return getChildren(BWidgetShell.class); }
}
