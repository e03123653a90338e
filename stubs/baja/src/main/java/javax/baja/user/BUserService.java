// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.user;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Holds the station's users as children (plus the user prototypes). */
public class BUserService
  extends BAbstractService
{
  public static final Property userPrototypes = newProperty(0, new BUserPrototypes(), null);
  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);

  /** The user with the user name, or null. */
  public BUser getUser(String username)
  {
    if (username == null) return null;
    Object v = get(SlotPath.escape(username));
    if (v instanceof BUser) return (BUser)v;
    for (BUser u : getUsers()) if (username.equals(u.getUsername())) return u;
    return null;
  }

  public BUser[] getUsers() { return getChildren(BUser.class); }
}
