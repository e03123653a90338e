/*
 * Point folder type for SNMP proxy points, adding nothing to the inherited DDF point folder except
 * registering its own Type.
 */
package com.fendenex.environet.snmp.point;

import com.tridium.ddf.BDdfPointFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpPointFolder
  extends BDdfPointFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointFolder.class);

}
