// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.category;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A category: an index objects can be put in for permissions and alarm routing. */
public class BCategory
  extends BComponent
{
  public static final Property index = newProperty(0, -1, null);
  public int getIndex() { return getInt(index); }
  public void setIndex(int v) { setInt(index, v, null); }

  public static final Property mode = newProperty(0, BCategoryMode.union, null);
  public BCategoryMode getMode() { return (BCategoryMode)get(mode); }
  public void setMode(BCategoryMode v) { set(mode, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategory.class);
}
