// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.point;

import com.tridium.bacnet.stack.BBacnetPoll;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetPropertyIdentifier;
import javax.baja.bacnet.util.PollList;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BACnet proxy extension: the object and property it reads. While running and enabled it is in
 * its device's poll list, which the network's poll service polls.
 */
public abstract class BBacnetProxyExt
  extends BProxyExt
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property propertyId = newProperty(0, BDynamicEnum.make(BBacnetPropertyIdentifier.presentValue), null);
  public BEnum getPropertyId() { return (BEnum)get(propertyId); }
  public void setPropertyId(BEnum v) { set(propertyId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetProxyExt.class);

  /** Reads the value now (a poll of this point's device poll list). */
  public void forceRead()
  {
    PollList l = pollList();
    if (l != null) l.getDevice().poll(l);
  }

  public void proxyExtStarted()
  {
    if (!getEnabled()) return;
    PollList l = pollList();
    if (l == null) return;
    boolean first = l.isEmpty();
    l.add(this);
    BBacnetPoll s = pollService();
    if (first && s != null) s.subscribe(l);
  }

  public void proxyExtStopped()
  {
    PollList l = pollList();
    if (l == null) return;
    l.remove(this);
    BBacnetPoll s = pollService();
    if (l.isEmpty() && s != null) s.unsubscribe(l);
  }

  private PollList pollList()
  {
    BDevice d = getDevice();
    return d instanceof BBacnetDevice ? lists.computeIfAbsent((BBacnetDevice)d, PollList::new) : null;
  }

  private BBacnetPoll pollService()
  {
    BDevice d = getDevice();
    BDeviceNetwork n = d == null ? null : d.getNetwork();
    return n instanceof BBacnetNetwork ? ((BBacnetNetwork)n).getIpPort().getPollService() : null;
  }

  private static final java.util.Map<BBacnetDevice, PollList> lists = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
}
