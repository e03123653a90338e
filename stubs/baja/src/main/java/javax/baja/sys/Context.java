// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Extra information passed along with a get, set or invoke. */
public interface Context
{
  /** No context. */
  Context NULL = new BasicContext();
  /** Passed while values are read from storage. */
  Context decoding = new BasicContext();
  /** Passed while values are committed. */
  Context commit = new BasicContext();

  BFacets getFacets();

  BObject getFacet(String name);

  String getLanguage();
}
