// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Scheme in which users sign in against an LDAP directory. */
public class BLdapAuthenticationScheme
  extends BAuthenticationScheme
{
  public static final Property config = newProperty(0, new BLdapTypeConfig(), null);
  public BLdapTypeConfig getConfig() { return (BLdapTypeConfig)get(config); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapAuthenticationScheme.class);

  public BLdapAuthenticationScheme() {}
}
