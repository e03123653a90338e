// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A role with permissions per category. */
public class BRole
  extends BComponent
  implements BIRole
{
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);
  public BPermissionsMap getPermissions() { return (BPermissionsMap)get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRole.class);

  public String getRoleIdentifier() { return getName(); }
}
