// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of control points. Each kind declares its "out" status value. execute() runs
 * onExecute(out, cx) with the point's own out struct (so what it sets is seen by links and
 * subscribers), then onExecute(out, cx) of each point extension in slot order. A running point
 * executes itself when one of its inputs changes (see isInput), and once when started.
 * The proxyExt (BNullProxyExt when the point is not a proxy) supplies the value of a proxy point.
 */
public abstract class BControlPoint
  extends BComponent
  implements BIStatus
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  /** Runs the point (as a station would after an input changed). */
  public static final Action execute = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);

  /** The property holding the point's output. */
  public abstract Property getOutProperty();

  public BStatusValue getOutStatusValue() { return (BStatusValue)get(getOutProperty()); }

  public BStatusValue getStatusValue() { return getOutStatusValue(); }

  public BStatus getStatus() { return getOutStatusValue().getStatus(); }

  public boolean isWritablePoint() { return this instanceof BIWritablePoint; }

  public BPointExtension[] getExtensions() { return getChildren(BPointExtension.class); }

  /** Computes the output: onExecute of the point, then of each extension. */
  public void execute() { execute(null); }

  public void execute(Context cx)
  {
    BStatusValue out = getOutStatusValue();
    onExecute(out, cx);
    for (BPointExtension ext : getExtensions())
    {
      try { ext.onExecute(out, cx); }
      catch (RuntimeException e) { java.util.logging.Logger.getLogger("control").log(java.util.logging.Level.WARNING, "extension " + ext.getName(), e); }
    }
  }

  public void doExecute() { execute(); }

  /** Sets the output; the base point leaves it to its proxy extension. */
  public void onExecute(BStatusValue out, Context cx) {}

  /** True for the properties whose change makes a running point execute. */
  protected boolean isInput(Property p) { return false; }

  public void started() throws Exception
  {
    execute();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && isInput(p)) execute(cx);
  }
}
