// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Folder of the current client connections. */
public class BServerConnections
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerConnections.class);
}
