package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpPointDiscoveryPreferences;
import com.fendenex.environet.snmp.point.BEnvironetSnmpPointFolder;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;

import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 *  Point device extension for SNMP devices, carrying the point discovery preferences.
 *  Subclass of tridium DDF objects.
 */
public class BEnvironetSnmpPointDeviceExt extends BDdfPointDeviceExt
{
  /**
   * Slot for the {@code discoveryPreferences} property.
   * @see #getDiscoveryPreferences
   * @see #setDiscoveryPreferences
   */
  public static final Property discoveryPreferences = newProperty(4, new BEnvironetSnmpPointDiscoveryPreferences(), null);

  /**
   * Get the {@code discoveryPreferences} property.
   * @see #discoveryPreferences
   */
  public BDdfDiscoveryPreferences getDiscoveryPreferences() { return (BDdfDiscoveryPreferences)get(discoveryPreferences); }

  /**
   * Set the {@code discoveryPreferences} property.
   * @see #discoveryPreferences
   */
  public void setDiscoveryPreferences(BDdfDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * The type is loaded from this class so the framework can resolve getType() to this extension
   * and not to the DDF base.
   */
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointDeviceExt.class);

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  @Override
  public void started()
  {
    // Only logged, not rejected: the extension keeps running even when its parent is not a device.
    if (!(getParent() instanceof BDevice))
      EnvironetLogging.coreError(this, "Points folder is not under a device: " + getSlotPath());
  }

  /**
   * Get the type used for device discovery engine.
   */
  @Override
  public Type getDeviceType()
  {
    // Device discovery creates SNMP devices of this type.
    return BEnvironetSnmpDevice.TYPE;
  }

  /**
   * Get the type used for the top-level point folder
   */
  @Override
  public Type getPointFolderType()
  {
    return BEnvironetSnmpPointFolder.TYPE;
  }

  /**
   * Get the type used for a proxy extension
   */
  @Override
  public Type getProxyExtType()
  {
    return BEnvironetSnmpProxyExt.TYPE;
  }

  /**
   * Returning null means no discovery folder is offered for points of this device.
   */
  @Override
  public BFolder getDiscoveryFolder()
  {
    return null;
  }
}
