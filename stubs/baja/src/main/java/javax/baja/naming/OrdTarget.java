// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/** The result of resolving an ord. */
public class OrdTarget
{
  public OrdTarget(BOrd ord, BObject object)
  {
    this.ord = ord;
    this.object = object;
  }

  public BObject get() { return object; }

  public BOrd getOrd() { return ord; }

  /** The object if it is a component, else null. */
  public BComponent getComponent() { return object instanceof BComponent ? (BComponent)object : null; }

  /**
   * Always true in this stub; the framework checks the user's permissions on the target.
   */
  public boolean canRead() { return true; }
  public boolean canWrite() { return true; }

  private final BOrd ord;
  private final BObject object;
}
