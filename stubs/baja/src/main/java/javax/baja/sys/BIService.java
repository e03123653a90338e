// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A component that Sys.getService finds by one of its service types. */
public interface BIService
  extends BInterface
{
  Type[] getServiceTypes();
}
