// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Settings of a discovery. */
public class BDdfDiscoveryPreferences
  extends BStruct
  implements IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDiscoveryPreferences.class);
}
