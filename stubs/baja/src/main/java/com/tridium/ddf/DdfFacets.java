// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import javax.baja.sys.BFacets;

/** Helpers to combine slot facets. */
public final class DdfFacets
  implements IDdfFacetConst
{
  private DdfFacets() {}

  public static BFacets combine(BFacets a, BFacets b) { return BFacets.make(a, b); }

  public static BFacets combine(BFacets a, BFacets b, BFacets c) { return BFacets.make(BFacets.make(a, b), c); }
}
