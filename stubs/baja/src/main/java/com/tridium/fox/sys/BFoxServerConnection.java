// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.fox.sys;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A client connected to the station, with its last sign-in. */
public class BFoxServerConnection
  extends BComponent
{
  public static final Property lastLoginUsername = newProperty(0, "", null);
  public String getLastLoginUsername() { return getString(lastLoginUsername); }
  public void setLastLoginUsername(String v) { setString(lastLoginUsername, v, null); }

  public static final Property lastLoginTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastLoginTime() { return (BAbsTime)get(lastLoginTime); }
  public void setLastLoginTime(BAbsTime v) { set(lastLoginTime, v, null); }

  public static final Property lastLoginApp = newProperty(0, "", null);
  public String getLastLoginApp() { return getString(lastLoginApp); }
  public void setLastLoginApp(String v) { setString(lastLoginApp, v, null); }

  public static final Property lastLoginAddress = newProperty(0, "", null);
  public String getLastLoginAddress() { return getString(lastLoginAddress); }
  public void setLastLoginAddress(String v) { setString(lastLoginAddress, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxServerConnection.class);
}
