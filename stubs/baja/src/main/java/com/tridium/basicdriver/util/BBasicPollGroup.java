// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.basicdriver.util;

import com.tridium.basicdriver.point.BBasicProxyExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The proxy extensions of one device with one poll frequency, polled together: the group is
 * subscribed to the poll scheduler of the device's network ("pollScheduler" property) while it has
 * members.
 */
public class BBasicPollGroup
  extends BComponent
  implements BIPollable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollGroup.class);

  public BBasicPollGroup() { this(null, BPollFrequency.normal); }

  private BBasicPollGroup(BDevice device, BPollFrequency frequency)
  {
    this.device = device;
    this.frequency = frequency;
  }

  public BPollFrequency getPollFrequency() { return frequency; }

  public BDevice getDevice() { return device; }

  /** The group the proxy extension is polled in. */
  public static BBasicPollGroup getPollGroup(BBasicProxyExt ext)
  {
    String key = key(ext);
    return groups.computeIfAbsent(key, k -> new BBasicPollGroup(ext.getDevice(), ext.getPollFrequency()));
  }

  public static void register(BBasicProxyExt ext)
  {
    BBasicPollGroup g = getPollGroup(ext);
    boolean first;
    synchronized (g.members)
    {
      if (g.members.contains(ext)) return;
      first = g.members.isEmpty();
      g.members.add(ext);
    }
    BBasicPollScheduler s = g.getScheduler();
    if (first && s != null) s.subscribe(g);
  }

  public static void unregister(BBasicProxyExt ext)
  {
    for (BBasicPollGroup g : groups.values())
    {
      boolean empty;
      synchronized (g.members)
      {
        if (!g.members.remove(ext)) continue;
        empty = g.members.isEmpty();
      }
      BBasicPollScheduler s = g.getScheduler();
      if (empty && s != null) s.unsubscribe(g);
    }
  }

  /** Reads each proxy extension of the group. */
  public void poll() throws Exception
  {
    for (BBasicProxyExt ext : getProxyExts())
    {
      try { ext.read(); }
      catch (Exception e) { ext.readFail(String.valueOf(e)); }
    }
  }

  private BBasicProxyExt[] getProxyExts()
  {
    synchronized (members) { return members.toArray(new BBasicProxyExt[0]); }
  }

  private BBasicPollScheduler getScheduler()
  {
    BDeviceNetwork n = device == null ? null : device.getNetwork();
    if (n == null || n.getProperty("pollScheduler") == null) return null;
    BValue v = n.get("pollScheduler");
    return v instanceof BBasicPollScheduler ? (BBasicPollScheduler)v : null;
  }

  private static String key(BBasicProxyExt ext)
  {
    BDevice d = ext.getDevice();
    return System.identityHashCode(d) + "/" + ext.getPollFrequency().getOrdinal();
  }

  private static final Map<String, BBasicPollGroup> groups = new ConcurrentHashMap<>();

  private final BDevice device;
  private final BPollFrequency frequency;
  private final List<BBasicProxyExt> members = new ArrayList<>();
}
