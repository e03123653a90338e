package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the SNMP Agent properties.
 *
 */
public class BSnmpAgentParameters
   extends BStruct
{
   /*-
   class BSnmpAgentParameters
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
      version1Enabled : boolean
      {
         default = true
      }
      version2Enabled : boolean
      {
         default = true
      }
      version3Enabled : boolean
      {
         default = false
      }
      community : String
      {
         default = "public"
      }
      v3Params : BSnmpV3Parameters
      {
         default = new BSnmpV3Parameters()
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

  //region Property "version1Enabled"

  /**
   * Slot for the {@code version1Enabled} property.
   * @see #getVersion1Enabled
   * @see #setVersion1Enabled
   */
  public static final Property version1Enabled = newProperty(0, BBoolean.TRUE.getBoolean(), null);
  
  /**
   * Get the {@code version1Enabled} property.
   * @see #version1Enabled
   */
  public boolean getVersion1Enabled() { return getBoolean(version1Enabled); }
  
  /**
   * Set the {@code version1Enabled} property.
   * @see #version1Enabled
   */
  public void setVersion1Enabled(boolean v) { setBoolean(version1Enabled, v, null); }

  //endregion Property "version1Enabled"

  //region Property "version2Enabled"

  /**
   * Slot for the {@code version2Enabled} property.
   * @see #getVersion2Enabled
   * @see #setVersion2Enabled
   */
  public static final Property version2Enabled = newProperty(0, BBoolean.TRUE.getBoolean(), null);
  
  /**
   * Get the {@code version2Enabled} property.
   * @see #version2Enabled
   */
  public boolean getVersion2Enabled() { return getBoolean(version2Enabled); }
  
  /**
   * Set the {@code version2Enabled} property.
   * @see #version2Enabled
   */
  public void setVersion2Enabled(boolean v) { setBoolean(version2Enabled, v, null); }

  //endregion Property "version2Enabled"

  //region Property "version3Enabled"

  /**
   * Slot for the {@code version3Enabled} property.
   * @see #getVersion3Enabled
   * @see #setVersion3Enabled
   */
  public static final Property version3Enabled = newProperty(0, BBoolean.FALSE.getBoolean(), null);
  
  /**
   * Get the {@code version3Enabled} property.
   * @see #version3Enabled
   */
  public boolean getVersion3Enabled() { return getBoolean(version3Enabled); }
  
  /**
   * Set the {@code version3Enabled} property.
   * @see #version3Enabled
   */
  public void setVersion3Enabled(boolean v) { setBoolean(version3Enabled, v, null); }

  //endregion Property "version3Enabled"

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

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type registration loads through the class literal, so the generated slot table above must stay
   * in step with the slotomatic block at the top; edit the block and regenerate rather than hand
   * editing the slots.
   */
  public static final Type TYPE = Sys.loadType(BSnmpAgentParameters.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   
   
   /**
    * Hand coded method to return true if community string is valid, false otherwise.
    */
   public boolean communityStringIsValid(){
      // The community string is checked with the same name rule the SNMP service applies, so a
      // value accepted here is one the service will accept. The check reads the current property
      // value on each call and caches nothing.
      return SnmpServiceManager.nameIsLegal(getCommunity());
   }

   /**
    * Hand coded method to return true if user name is valid, false otherwise.
    */
   
   public boolean userNameIsValid(){
      // Only the v3 user name is checked here; the auth and privacy passwords pass through
      // unchecked. The default user name is empty, so whether a fresh struct passes depends
      // entirely on nameIsLegal.
      return SnmpServiceManager.nameIsLegal(getV3Params().getUserName());
   }   
}
