// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A plain context holding facets. */
public class BasicContext
  implements Context
{
  public BasicContext() { this(BFacets.NULL); }

  public BasicContext(BFacets facets) { this.facets = facets == null ? BFacets.NULL : facets; }

  public BasicContext(Context base, BFacets facets) { this(BFacets.make(base == null ? null : base.getFacets(), facets)); }

  public BFacets getFacets() { return facets; }

  public BObject getFacet(String name) { return facets.get(name); }

  public String getLanguage() { return java.util.Locale.getDefault().getLanguage(); }

  private final BFacets facets;
}
