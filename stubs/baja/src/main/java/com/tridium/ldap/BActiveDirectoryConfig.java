// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Settings of an Active Directory. */
public class BActiveDirectoryConfig
  extends BLdapConfig
{
  public static final Property domain = newProperty(0, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BActiveDirectoryConfig.class);
}
