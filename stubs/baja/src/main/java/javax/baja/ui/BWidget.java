// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A piece of user interface. A station has no user interface: there is no application (null) and
 * a widget's shell is the nearest shell above it, if any.
 */
public class BWidget
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidget.class);

  /** The running user interface application, or null (none in a station). */
  public static BWidgetApplication getApplication() { return application; }

  /** Sets the running application (by a host that has a user interface). */
  public static void setApplication(BWidgetApplication app) { application = app; }

  /** The shell holding this widget, or null. */
  public BWidgetShell getShell()
  {
    for (BComponent c = this; c != null; c = c.getParent())
      if (c instanceof BWidgetShell) return (BWidgetShell)c;
    return null;
  }

  private static volatile BWidgetApplication application;
}
