// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

/** Facets the driver framework puts on slots. */
public interface IDdfFacetConst
{
  /** Marks a slot to be shown as a column in the driver's managers. */
  BFacets MGR_INCLUDE = BFacets.make("mgrInclude", BBoolean.TRUE);
}
