// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.authn;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Folder of the authentication schemes of the station; holds only schemes. */
public class BAuthenticationSchemeFolder
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFolder.class);

  public boolean isChildLegal(BComponent child) { return child instanceof BAuthenticationScheme; }
}
