// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.driver.util.BPollFrequency;

/** The proxy points of one device that one poll reads together. */
public class PollList
{
  public PollList(BBacnetDevice device) { this.device = device; }

  public BBacnetDevice getDevice() { return device; }

  public BPollFrequency getPollFrequency() { return device.getConfig().getDeviceObject().getPollFrequency(); }

  public synchronized BBacnetProxyExt[] getProxyExts() { return proxies.toArray(new BBacnetProxyExt[0]); }

  public synchronized void add(BBacnetProxyExt p) { if (!proxies.contains(p)) proxies.add(p); }

  public synchronized boolean remove(BBacnetProxyExt p) { return proxies.remove(p); }

  public synchronized boolean isEmpty() { return proxies.isEmpty(); }

  private final BBacnetDevice device;
  private final List<BBacnetProxyExt> proxies = new ArrayList<>();
}
