// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A point found by a point discovery. */
public class BDdfPointDiscoveryLeaf
  extends BComponent
  implements BIDdfDiscoveryLeaf, IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPointDiscoveryLeaf.class);

  public String getDiscoveryName() { return getName(); }

  public TypeInfo[] getValidDatabaseTypes() { return new TypeInfo[0]; }
}
