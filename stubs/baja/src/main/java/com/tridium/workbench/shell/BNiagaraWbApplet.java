// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;

/** A workbench shell running inside a web browser. */
public class BNiagaraWbApplet
  extends BWbShell
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbApplet.class);
}
