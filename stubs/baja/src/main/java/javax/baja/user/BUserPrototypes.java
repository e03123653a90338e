// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Template users: the default prototype plus named ones as children. */
public class BUserPrototypes
  extends BComponent
{
  public static final Property defaultPrototype = newProperty(0, new BUser(), null);
  public BUser getDefaultPrototype() { return (BUser)get(defaultPrototype); }
  public void setDefaultPrototype(BUser v) { set(defaultPrototype, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypes.class);

  /** All prototypes, the default first. */
  public BUser[] getPrototypes() { return getChildren(BUser.class); }
}
