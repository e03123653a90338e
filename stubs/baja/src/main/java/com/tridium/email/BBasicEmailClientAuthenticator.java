// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.email;

import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Sign-in with an account name and password. */
public class BBasicEmailClientAuthenticator
  extends BEmailClientAuthenticator
{
  public static final Property account = newProperty(0, "", null);
  public String getAccount() { return getString(account); }
  public void setAccount(String v) { setString(account, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicEmailClientAuthenticator.class);

  public BBasicEmailClientAuthenticator() {}
}
