package com.fendenex.environet.snmp.identify;

import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;
import com.fendenex.environet.snmp.parameters.BSnmpTransport;
import com.fendenex.environet.snmp.parameters.BSnmpV3Parameters;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfDeviceId;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnvironetSnmpDeviceId defines the parameters identify a Snmp device. 
 *
 */
public class BEnvironetSnmpDeviceId
  extends BDdfDeviceId
  implements BIDdfDiscoverParams, BIDdfDiscoveryLeaf
{

  ////////////////////////////////////////////////////////////////
  // ipAddress
  ////////////////////////////////////////////////////////////////

  /**
   * The IP address of the Snmp device.
   */
  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress, v, null); }
  public static final Property ipAddress = newProperty(0, "", MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // port
  ////////////////////////////////////////////////////////////////

  /**
   * The IP port of the SNMP device. Defaults to 161
   */
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }
  public static final Property port = newProperty(0, 161, MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // transport
  ////////////////////////////////////////////////////////////////

  /**
   * The SNMP transport protocol
   */
  public BSnmpTransport getTransport() { return (BSnmpTransport)get(transport); }
  public void setTransport(BSnmpTransport v) { set(transport, v, null); }
  public static final Property transport = newProperty(0, BSnmpTransport.DEFAULT, MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // snmpVersion
  ////////////////////////////////////////////////////////////////

  /**
   * The SNMP version
   */
  public int getSnmpVersion() { return getInt(snmpVersion); }
  public void setSnmpVersion(int v) { setInt(snmpVersion, v, null); }
  /**
   * Facets keep the version in the range 1 to 3.
   */
  public static final Property snmpVersion = newProperty(0, 1, DdfFacets.combine(DdfFacets.MGR_INCLUDE, BFacets.make(BFacets.MIN, BInteger.make(1)), BFacets.make(BFacets.MAX, BInteger.make(3)) ));


  ////////////////////////////////////////////////////////////////
  // community
  ////////////////////////////////////////////////////////////////

  /**
   * The SNMP community string.
   */
  public String getCommunity() { return getString(community); }
  public void setCommunity(String v) { setString(community, v, null); }
  public static final Property community = newProperty(0, "public", MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // v3Params
  ////////////////////////////////////////////////////////////////

  /**
   * The SNMP v3 parameters.
   */
  public BSnmpV3Parameters getV3Params() { return (BSnmpV3Parameters)get(v3Params); }
  public void setV3Params(BSnmpV3Parameters v) { set(v3Params, v, null); }
  public static final Property v3Params = newProperty(0, new BSnmpV3Parameters(), MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // sysDescr
  ////////////////////////////////////////////////////////////////

  public String getSysDescr() { return getString(sysDescr); }
  public void setSysDescr(String v) { setString(sysDescr, v, null); }
  /**
   * Read-only in the editor; the code shown never sets it.
   */
  public static final Property sysDescr = newProperty(Flags.READONLY, "", MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // sysObjectId
  ////////////////////////////////////////////////////////////////

  public String getSysObjectId() { return getString(sysObjectId); }
  public void setSysObjectId(String v) { setString(sysObjectId, v, null); }
  public static final Property sysObjectId = newProperty(Flags.READONLY, "", MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // sysName
  ////////////////////////////////////////////////////////////////

  /**
   * The SNMP system name if known.
   */
  public String getSysName() { return getString(sysName); }
  public void setSysName(String v) { setString(sysName, v, null); }
  public static final Property sysName = newProperty(Flags.READONLY, "", MGR_INCLUDE);


  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpDeviceId.class);


  /**
   * Return the type of ping request to send when discovering devices.
   */
  public Type getPingRequestType()
  {
    return BEnvironetSnmpPingRequest.TYPE;
  }

  /**
   * Build an SnmpConfig structure from the properties of this component.
   * with which to connect to the device.
   */
  public SnmpConfig getSnmpConfig() {
    return getSnmpParameters().toSnmpConfig();
  }

  /**
   * Snapshot of the connection settings; the v3 values are copied into a new object so later edits
   * do not change the config.
   */
  private BSnmpParameters getSnmpParameters() {
    final BSnmpParameters params = new BSnmpParameters();
    params.setIpAddress(getIpAddress());
    params.setPort(getPort());
    params.setTransport(getTransport());
    params.setSnmpVersion(getSnmpVersion());
    params.setCommunity(getCommunity());

    // The timeout comes from the parent device's communicator only when there is one; otherwise
    // BSnmpParameters keeps its own default.
    final BComplex parent = getParent();
    if (parent instanceof BEnvironetSnmpDevice) {
      if(((BEnvironetSnmpDevice)parent).getCommunicator() instanceof BDdfCommunicator) {
    	  BDdfCommunicator communicator = (BDdfCommunicator) ((BEnvironetSnmpDevice)parent).getCommunicator();
          params.setTimeout(communicator.getReceiver().getResponseTimeout());
        }
    }

    final BSnmpV3Parameters v3Params = new BSnmpV3Parameters();
    if (getV3Params() != null) {
      v3Params.setUserName(getV3Params().getUserName());
      v3Params.setSecurityLevel(getV3Params().getSecurityLevel());
      v3Params.setAuthentication(getV3Params().getAuthentication());
      v3Params.setAuthPassword(getV3Params().getAuthPassword());
      v3Params.setPrivacy(getV3Params().getPrivacy());
      v3Params.setPrivacyPassword(getV3Params().getPrivacyPassword());
    }
    params.setV3Params(v3Params);

    return params;
  }

  /**
   * String to use in the auto-name for this discovery.
   */
  public String getDiscoveryName()
  {
    return "ESnmpDevice";
  }

  /**
   * Return the default database types for this discovery object.
   */
  public TypeInfo[] getValidDatabaseTypes()
  {
    return new TypeInfo[] { BEnvironetSnmpDevice.TYPE.getTypeInfo() };
  }
  
  /**
   * Default constructor.
   */
  public BEnvironetSnmpDeviceId()
  {
  }
  
  public BEnvironetSnmpDeviceId(String ipAddr)
  {
    setIpAddress(ipAddr);
  }

  /**
   * Cached network part ending in a dot, taken from the first use and never refreshed afterwards.
   */
  private static StringBuilder localNetworkAddress;
  private static String buildIpAddr(int octet) {
		StringBuilder sb = new StringBuilder();
		if (localNetworkAddress == null) {
			byte[] ipBytes;
			try {
				// Falls back to the platform's host address when the local host name cannot be
				// resolved.
				ipBytes = InetAddress.getLocalHost().getAddress();
			} catch (UnknownHostException e) {
				ipBytes = Sys.getLocalHost().getAddress();
			}
			for (int i = 0; i < ipBytes.length - 1; i++) {
				int temp = ((int) ipBytes[i]) & 0xFF;
				sb.append(temp + ".");
			}
			localNetworkAddress = new StringBuilder(sb);
		} else {
			sb.append(localNetworkAddress);
		}
		// check for invalid host byte
		if ((octet < 0) || (octet > 0xff)) {
			sb.append("xxx");
		} else {
			sb.append(octet);
		}
		return sb.toString();
	}

	private static int getLastOctet(String ipAddr) {
		// retieve the host byte from the ip address
		int index = ipAddr.lastIndexOf('.');
		if (index < 0) {
			// bad ip address
			return -1;
		}
		// extract the host byte from the ip address.
		return Integer.parseInt(ipAddr.substring(index + 1));
	}

	private static String getNetworkOctets(String ipAddr) {
		// retieve the network portion of the ip address
		int index = ipAddr.lastIndexOf('.');
		if (index < 0) {
			// bad ip address
			return "x.x.x.";
		}
		return ipAddr.substring(0, index + 1);
	}

	/**
	 * Get the first discovery item
	 */
	@Override
	public BIDdfDiscoverParams getFirst() {
		// Discovery scans host addresses 1 to 254 on the local network, skipping the network and
		// broadcast host bytes.
		return new BEnvironetSnmpDeviceId(buildIpAddr(1));
	}

	/**
	 * Get the last discovery item
	 */
	@Override
	public BIDdfDiscoverParams getLast() {
		return new BEnvironetSnmpDeviceId(buildIpAddr(254));
	}

	/**
	 * Get the next item from the current
	 */
	@Override
	public BIDdfDiscoverParams getNext() {
		// retieve the host byte of the ip address
		int octet = getLastOctet(getIpAddress());
		if (octet < 0) {
			// bad ip address
			return null;
		}

		// increment to the next host ip address
		octet++;
		// check for invalid host byte
		if ((octet < 0) || (octet > 254)) {
			// reset back to the begining
			octet = 1;
		}
		return new BEnvironetSnmpDeviceId(getNetworkOctets(getIpAddress()) + octet);
	}

	/**
	 * Compare if myself is after the one specified No need to generate a type cast error. This allows and "internal" DiscoveryLeaf
	 * to return false for multiple "different" DiscoveryLeaf's that are not known about.
	 */
	@Override
	public boolean isAfter(BIDdfDiscoverParams arg) {
		// Compares host bytes only; addresses on different networks compare as if they shared one.
		if (!(arg instanceof BEnvironetSnmpDeviceId)) {
			return false;
		}
		int myHostByte = getLastOctet(getIpAddress());
		int hostByte = getLastOctet(((BEnvironetSnmpDeviceId) arg).getIpAddress());
		return (myHostByte > hostByte);
	}

	/**
	 * Return the type of ping request to send when discovering devices.
	 */
	@Override
	public Type getDiscoverRequestType() {
		return BEnvironetSnmpPingRequest.TYPE;
	}

	/**
	 * Return the count to the item indicated
	 */
	@Override
	public int countTo(BIDdfDiscoverParams arg) {
		if (!(arg instanceof BEnvironetSnmpDeviceId)) {
			// A foreign argument counts as the whole range of 254 hosts.
			return 254;
		}

		int myHostByte = getLastOctet(getIpAddress());
		int hostByte = getLastOctet(((BEnvironetSnmpDeviceId) arg).getIpAddress());

		// Negative when the argument comes before this one; for example from .10 to .50 it gives
		// 40.
		int ret = hostByte - myHostByte;
		EnvironetLogging.coreTrace(this, "Discovery Count is " + ret);
		return ret;
	}

	/**
	 * Return the ping request to send when discovering devices.
	 */
	@Override
	public Type[] getDiscoverRequestTypes() {
		return new Type[] {getDiscoverRequestType()};
	}
	
	/**
	 * Return the type of discovery leaf that this Discover Params can create
	 */
	@Override
	public Type getDiscoveryLeafType()
	{
		return this.getType();
	}

}
