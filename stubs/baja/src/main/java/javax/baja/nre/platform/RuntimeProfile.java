// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.nre.platform;

/** The runtime profiles a module jar can be built for. */
public enum RuntimeProfile
{
  rt, ux, wb, se, doc
}
