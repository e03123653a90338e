// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap;

import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Settings of an LDAP v2 directory. */
public class BLdapV2Config
  extends BLdapConfig
{
  public static final Property connectionUser = newProperty(0, "", null);
  public static final Property connectionPwd = newProperty(0, BPassword.DEFAULT, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapV2Config.class);
}
