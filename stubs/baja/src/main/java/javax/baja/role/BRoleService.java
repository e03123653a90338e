// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.role;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Holds the station's roles as children. */
public class BRoleService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleService.class);

  /** The role with the identifier, or null. */
  public BIRole getRole(String id)
  {
    BValue v = id == null ? null : get(id);
    return v instanceof BIRole ? (BIRole)v : null;
  }

  public BIRole[] getRoles() { return getChildren(BIRole.class); }
}
