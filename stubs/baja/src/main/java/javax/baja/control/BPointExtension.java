// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A component placed in a control point that takes part in each execution of the point. */
public abstract class BPointExtension
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointExtension.class);

  /** The point holding this extension, or null. */
  public BControlPoint getParentPoint()
  {
    BComponent p = getParent();
    return p instanceof BControlPoint ? (BControlPoint)p : null;
  }

  /** Called after the point computed its output. */
  public void onExecute(BStatusValue out, Context cx) {}

  public boolean isParentLegal(BComponent parent) { return parent instanceof BControlPoint; }

  /** Whether this extension may sit next to the given sibling (always, here). */
  protected boolean isSiblingLegal(BComponent sibling) { return true; }
}
