// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet;

import com.tridium.bacnet.stack.BBacnetStack;

import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.bacnet.point.BBacnetTuningPolicyMap;
import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BACnet network: the communication stack (bacnetComm), the station's own device
 * (localDevice), the tuning policies and the remote devices.
 */
public class BBacnetNetwork
  extends BDeviceNetwork
{
  public static final Property bacnetComm = newProperty(0, new BBacnetStack(), null);
  public BComponent getBacnetComm() { return (BComponent)get(bacnetComm); }

  public static final Property localDevice = newProperty(0, new BLocalBacnetDevice(), null);
  public BLocalBacnetDevice getLocalDevice() { return (BLocalBacnetDevice)get(localDevice); }

  public static final Property tuningPolicies = newProperty(0, new BBacnetTuningPolicyMap(), null);
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetwork.class);

  public Type getDeviceType() { return BBacnetDevice.TYPE; }

  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  /** The network's BACnet/IP port (of its stack). */
  public com.tridium.bacnet.stack.network.BNetworkPort getIpPort() { return ((BBacnetStack)getBacnetComm()).getNetwork().getIpPort(); }
}
