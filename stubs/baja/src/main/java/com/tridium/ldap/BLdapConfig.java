// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Settings common to the LDAP directory kinds (the slots LdapConfigurationService reads and writes). */
public abstract class BLdapConfig
  extends BStruct
{
  public static final Property enableConnectionPooling = newProperty(0, true, null);
  public static final Property connectionUrl = newProperty(0, "ldap://localhost:389", null);
  public static final Property SSL = newProperty(0, false, null);
  public static final Property userLoginAttr = newProperty(0, "uid", null);
  public static final Property userBase = newProperty(0, "", null);
  public static final Property attrEmail = newProperty(0, "mail", null);
  public static final Property attrFullName = newProperty(0, "cn", null);
  public static final Property attrPrototype = newProperty(0, "", null);
  public static final Property cacheExpiration = newProperty(0, BRelTime.makeMinutes(10), null);
  public static final Property connectionTimeout = newProperty(0, 10000, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapConfig.class);
}
