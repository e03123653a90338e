// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap;

import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

import com.tridium.ldap.v3.BAuthenticationMechanism;

/** Settings of an LDAP v3 directory. */
public class BLdapV3Config
  extends BLdapConfig
{
  public static final Property bindFormat = newProperty(0, BFormat.make("%user%"), null);
  public static final Property connectionUser = newProperty(0, "", null);
  public static final Property connectionPassword = newProperty(0, BPassword.DEFAULT, null);
  public static final Property authenticationMechanism = newProperty(0, BAuthenticationMechanism.DEFAULT, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapV3Config.class);
}
