// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.category;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Holds the station's categories as children. */
public class BCategoryService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryService.class);

  /** The category with the index, or null. */
  public BCategory getCategory(int index)
  {
    for (BCategory c : getChildren(BCategory.class)) if (c.getIndex() == index) return c;
    return null;
  }

  public BCategory[] getCategories() { return getChildren(BCategory.class); }
}
