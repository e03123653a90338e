// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.user;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.naming.SlotPath;
import javax.baja.role.BIRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A station user; the slot name (unescaped) is the user name. */
public class BUser
  extends BComponent
{
  public static final Property fullName = newProperty(0, "", null);
  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property expiration = newProperty(0, BAbsTime.END_OF_TIME, null);
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }

  public static final Property email = newProperty(0, "", null);
  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }

  /** Comma separated role identifiers. */
  public static final Property roles = newProperty(0, "", null);
  public String getRoles() { return getString(roles); }
  public void setRoles(String v) { setString(roles, v, null); }

  public static final Property authenticationSchemeName = newProperty(0, "", null);
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }
  public void setAuthenticationSchemeName(String v) { setString(authenticationSchemeName, v, null); }

  public static final Property prototypeName = newProperty(0, "", null);
  public String getPrototypeName() { return getString(prototypeName); }
  public void setPrototypeName(String v) { setString(prototypeName, v, null); }

  public static final Property autoLogoffSettings = newProperty(0, new BAutoLogoffSettings(), null);
  public BAutoLogoffSettings getAutoLogoffSettings() { return (BAutoLogoffSettings)get(autoLogoffSettings); }
  public void setAutoLogoffSettings(BAutoLogoffSettings v) { set(autoLogoffSettings, v, null); }

  public static final Property authenticator = newProperty(0, new BPasswordAuthenticator(), null);
  public BValue getAuthenticator() { return get(authenticator); }
  public void setAuthenticator(BValue v) { set(authenticator, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  /** The user name: the unescaped slot name. */
  public String getUsername() { return SlotPath.unescape(getName()); }

  /** The roles named in "roles" that the role service has. */
  public Set<BIRole> getRoleSet()
  {
    Set<BIRole> set = new LinkedHashSet<>();
    BRoleService svc = null;
    try { svc = (BRoleService)Sys.getService(BRoleService.TYPE); } catch (RuntimeException e) { return set; }
    for (String id : getRoles().split(","))
    {
      if (id.trim().isEmpty()) continue;
      BIRole r = svc.getRole(id.trim());
      if (r != null) set.add(r);
    }
    return set;
  }

  /** The authentication scheme named by authenticationSchemeName (searched in the station), or null. */
  public BAuthenticationScheme getAuthenticationScheme()
  {
    BComponent root = Sys.getStation();
    return root == null ? null : find(root, getAuthenticationSchemeName());
  }

  private static BAuthenticationScheme find(BComponent c, String name)
  {
    if (c instanceof BAuthenticationScheme && name.equals(((BAuthenticationScheme)c).getSchemeName())) return (BAuthenticationScheme)c;
    for (BComponent k : c.getChildComponents())
    {
      BAuthenticationScheme s = find(k, name);
      if (s != null) return s;
    }
    return null;
  }
}
