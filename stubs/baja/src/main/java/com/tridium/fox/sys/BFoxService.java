// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.fox.sys;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's client protocol service: its settings and the current connections. */
public class BFoxService
  extends BAbstractService
{
  public static final Property foxsEnabled = newProperty(0, false, null);
  public boolean getFoxsEnabled() { return getBoolean(foxsEnabled); }
  public void setFoxsEnabled(boolean v) { setBoolean(foxsEnabled, v, null); }

  public static final Property foxsMinProtocol = newProperty(0, BSslTlsEnum.DEFAULT, null);
  public BSslTlsEnum getFoxsMinProtocol() { return (BSslTlsEnum)get(foxsMinProtocol); }
  public void setFoxsMinProtocol(BSslTlsEnum v) { set(foxsMinProtocol, v, null); }

  public static final Property serverConnections = newProperty(Flags.TRANSIENT, new BServerConnections(), null);
  public BServerConnections getServerConnections() { return (BServerConnections)get(serverConnections); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxService.class);
}
