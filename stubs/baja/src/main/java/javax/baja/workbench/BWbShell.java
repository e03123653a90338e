// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.workbench;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;

/** A workbench window: it shows the object of its active ord. */
public class BWbShell
  extends BWidgetShell
{
  public static final Property activeOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getActiveOrd() { BOrd o = (BOrd)get(activeOrd); return o.isNull() ? null : o; }
  public void setActiveOrd(BOrd v) { set(activeOrd, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbShell.class);

  /** The workbench shell holding the widget, or null. */
  public static BWbShell getWbShell(BWidget widget)
  {
    if (widget == null) return null;
    BWidgetShell s = widget instanceof BWidgetShell ? (BWidgetShell)widget : widget.getShell();
    return s instanceof BWbShell ? (BWbShell)s : null;
  }
}
