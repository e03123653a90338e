// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.job;

import com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.job.BJobState;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovers the devices of a BACnet network. The stand-in has no BACnet link: a run finds nothing
 * and ends in success.
 */
public class BBacnetDiscoverDevicesJob
  extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);
  public BJobState getJobState() { return (BJobState)get(jobState); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverDevicesJob.class);

  public BBacnetDiscoverDevicesJob() {}

  public BBacnetDiscoverDevicesJob(BBacnetNetwork network, BDeviceDiscoveryConfig config)
  {
    this.network = network;
    this.config = config;
  }

  public BBacnetNetwork getNetwork() { return network; }

  public BDeviceDiscoveryConfig getConfig() { return config; }

  public void doRun(Context cx)
  {
    set(jobState, BJobState.running, cx);
    set(jobState, BJobState.success, cx);
  }

  private BBacnetNetwork network;
  private BDeviceDiscoveryConfig config;
}
