// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.user;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;

/** Password rules shared by the password schemes: strength and how many old passwords are kept. */
public class BGlobalPasswordConfiguration
  extends BStruct
{
  public static final Property passwordStrength = newProperty(0, new BPasswordStrength(), null);
  public BPasswordStrength getPasswordStrength() { return (BPasswordStrength)get(passwordStrength); }
  public void setPasswordStrength(BPasswordStrength v) { set(passwordStrength, v, null); }

  public static final Property passwordHistoryLength = newProperty(0, 0, null);
  public int getPasswordHistoryLength() { return getInt(passwordHistoryLength); }
  public void setPasswordHistoryLength(int v) { setInt(passwordHistoryLength, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGlobalPasswordConfiguration.class);
}
