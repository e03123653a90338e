package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpV3Config;
import com.tridium.ddf.DdfFacets;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the SNMP connection properties.
 *
 */
public class BSnmpParameters
   extends BStruct
{
   /*-
   class BSnmpParameters
   {
   properties
   {
      ipAddress : String
      {
         default = "0.0.0.0"
      }
      port : int
      {
         default = 161
      }
      transport : BSnmpTransport
      {
         default = BSnmpTransport.DEFAULT
      }
      snmpVersion : int
      {
         facets={@Facet(name="min",value="1"), @Facet(name="max",value="3")}
         default = 1
      }
      community : String
      {
         default = "public"
      }
      v3Params : BSnmpV3Parameters
      {
         default = new BSnmpV3Parameters()
      }
      timeout : BRelTime
      {
         default = BRelTime.makeSeconds(3)
      }
   }
   }
   -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "ipAddress"

  /**
   * Slot for the {@code ipAddress} property.
   * @see #getIpAddress
   * @see #setIpAddress
   */
  public static final Property ipAddress = newProperty(0, "0.0.0.0", null);
  
  /**
   * Get the {@code ipAddress} property.
   * @see #ipAddress
   */
  public String getIpAddress() { return getString(ipAddress); }
  
  /**
   * Set the {@code ipAddress} property.
   * @see #ipAddress
   */
  public void setIpAddress(String v) { setString(ipAddress, v, null); }

  //endregion Property "ipAddress"

  //region Property "port"

  /**
   * Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, 161, null);
  
  /**
   * Get the {@code port} property.
   * @see #port
   */
  public int getPort() { return getInt(port); }
  
  /**
   * Set the {@code port} property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }

  //endregion Property "port"

  //region Property "transport"

  /**
   * Slot for the {@code transport} property.
   * @see #getTransport
   * @see #setTransport
   */
  public static final Property transport = newProperty(0, BSnmpTransport.DEFAULT, null);
  
  /**
   * Get the {@code transport} property.
   * @see #transport
   */
  public BSnmpTransport getTransport() { return (BSnmpTransport)get(transport); }
  
  /**
   * Set the {@code transport} property.
   * @see #transport
   */
  public void setTransport(BSnmpTransport v) { set(transport, v, null); }

  //endregion Property "transport"

  //region Property "snmpVersion"

  /**
   * Slot for the {@code snmpVersion} property.
   * @see #getSnmpVersion
   * @see #setSnmpVersion
   */
  public static final Property snmpVersion = newProperty(0, 1, DdfFacets.combine(BFacets.make("min",BInteger.make(1)),BFacets.make("max",BInteger.make(3))));
  
  /**
   * Get the {@code snmpVersion} property.
   * @see #snmpVersion
   */
  public int getSnmpVersion() { return getInt(snmpVersion); }
  
  /**
   * Set the {@code snmpVersion} property.
   * @see #snmpVersion
   */
  public void setSnmpVersion(int v) { setInt(snmpVersion, v, null); }

  //endregion Property "snmpVersion"

  //region Property "community"

  /**
   * Slot for the {@code community} property.
   * @see #getCommunity
   * @see #setCommunity
   */
  public static final Property community = newProperty(0, "public", null);
  
  /**
   * Get the {@code community} property.
   * @see #community
   */
  public String getCommunity() { return getString(community); }
  
  /**
   * Set the {@code community} property.
   * @see #community
   */
  public void setCommunity(String v) { setString(community, v, null); }

  //endregion Property "community"

  //region Property "v3Params"

  /**
   * Slot for the {@code v3Params} property.
   * @see #getV3Params
   * @see #setV3Params
   */
  public static final Property v3Params = newProperty(0, new BSnmpV3Parameters(), null);
  
  /**
   * Get the {@code v3Params} property.
   * @see #v3Params
   */
  public BSnmpV3Parameters getV3Params() { return (BSnmpV3Parameters)get(v3Params); }
  
  /**
   * Set the {@code v3Params} property.
   * @see #v3Params
   */
  public void setV3Params(BSnmpV3Parameters v) { set(v3Params, v, null); }

  //endregion Property "v3Params"

  //region Property "timeout"

  /**
   * Slot for the {@code timeout} property.
   * @see #getTimeout
   * @see #setTimeout
   */
  public static final Property timeout = newProperty(0, BRelTime.makeSeconds(3), null);
  
  /**
   * Get the {@code timeout} property.
   * @see #timeout
   */
  public BRelTime getTimeout() { return (BRelTime)get(timeout); }
  
  /**
   * Set the {@code timeout} property.
   * @see #timeout
   */
  public void setTimeout(BRelTime v) { set(timeout, v, null); }

  //endregion Property "timeout"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * This struct is used both for polling targets and, through makeTrap, for trap receivers; both
   * share the same property set.
   */
  public static final Type TYPE = Sys.loadType(BSnmpParameters.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   
   public static BSnmpParameters make(String ipAddress, int port){
      // Only address and port are set; transport, version, community, v3 settings and timeout keep
      // their slot defaults (udp, version 1, "public", empty v3, 3 seconds).
      BSnmpParameters params = new BSnmpParameters();
      params.setIpAddress(ipAddress);
      params.setPort(port);
      return params;
   }
   
   /**
    * 162 is the standard SNMP trap port, as opposed to 161 for agent requests used as the property
    * default.
    */
   public static BSnmpParameters makeTrap(String ipAddress){
      return BSnmpParameters.make(ipAddress, 162);
   }
   
   
   /**
    * Creates an SnmpConfig from the properties in this BSnmpParameters instance.
    */
   public SnmpConfig toSnmpConfig(){
      // The int snmpVersion (facets 1 to 3) is passed straight to SnmpVersion.lookup, so the
      // version numbers must match what that lookup expects; the facets only guide editing and do
      // not stop out-of-range values set in code.
      SnmpConfig params = new SnmpConfig();
      params.setPort(getPort());
      params.setTransport(getTransport().toSnmpTransport());
      params.setSnmpVersion(SnmpVersion.lookup(getSnmpVersion()));
      // One community string is used for both read and write.
      params.setReadCommunity(getCommunity());
      params.setWriteCommunity(getCommunity());
      // The v3 config is always built and attached, even when snmpVersion is 1 or 2.
      SnmpV3Config v3Params = getV3Params().toSnmpV3Config();
      params.setSnmpV3Parameters(v3Params);
      // The BRelTime is converted to milliseconds; the 3 second default becomes 3000.
      params.setTimeout(getTimeout().getMillis());
      return params;
   }
   
}
