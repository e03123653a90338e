// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

import com.tridium.sys.BTypeConfig;

/**
 * The directory settings of an LDAP scheme: the type (ldap:LdapV3Config, ldap:LdapV2Config or
 * ldap:ActiveDirectoryConfig) and its slots, read and written by name.
 */
public class BLdapTypeConfig
  extends BTypeConfig
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapTypeConfig.class);

  public BLdapTypeConfig()
  {
    setTypeSpec(BTypeSpec.make(BLdapV3Config.TYPE));
  }
}
