package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.svc.SnmpV3Config;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the SNMP V3 properties.
 *
 */
public class BSnmpV3Parameters
   extends BStruct
{
   /*-
   class BSnmpV3Parameters
   {
   properties
   {
      userName : String
      {
         default = ""
      }   	
      securityLevel : BSnmpV3SecurityLevel
      {
         default = BSnmpV3SecurityLevel.DEFAULT
      }
      authentication : BSnmpV3Authentication
      {
         default = BSnmpV3Authentication.none
      }
      authPassword : BPassword
      {
         default = BPassword.DEFAULT
      }   	
      privacy : BSnmpV3Privacy
      {
         default = BSnmpV3Privacy.none
      }   
      privacyPassword : BPassword
      {
         default = BPassword.DEFAULT
      }   	   
   }
   }
   -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "userName"

  /**
   * Slot for the {@code userName} property.
   * @see #getUserName
   * @see #setUserName
   */
  public static final Property userName = newProperty(0, "", null);
  
  /**
   * Get the {@code userName} property.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }
  
  /**
   * Set the {@code userName} property.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

  //endregion Property "userName"
  
  //region Property "securityLevel"

  /**
   * Slot for the {@code securityLevel} property.
   * @see #getSecurityLevel
   * @see #setSecurityLevel
   */
  public static final Property securityLevel = newProperty(0, BSnmpV3SecurityLevel.DEFAULT, null);
  
  /**
   * Get the {@code securityLevel} property.
   * @see #securityLevel
   */
  public BSnmpV3SecurityLevel getSecurityLevel() { return (BSnmpV3SecurityLevel)get(securityLevel); }
  
  /**
   * Set the {@code securityLevel} property.
   * @see #securityLevel
   */
  public void setSecurityLevel(BSnmpV3SecurityLevel v) { set(securityLevel, v, null); }

  //endregion Property "securityLevel"

  //region Property "authentication"

  /**
   * Slot for the {@code authentication} property.
   * @see #getAuthentication
   * @see #setAuthentication
   */
  public static final Property authentication = newProperty(0, BSnmpV3Authentication.none, null);
  
  /**
   * Get the {@code authentication} property.
   * @see #authentication
   */
  public BSnmpV3Authentication getAuthentication() { return (BSnmpV3Authentication)get(authentication); }
  
  /**
   * Set the {@code authentication} property.
   * @see #authentication
   */
  public void setAuthentication(BSnmpV3Authentication v) { set(authentication, v, null); }

  //endregion Property "authentication"
  
  //region Property "authPassword"

  /**
   * Slot for the {@code authPassword} property.
   * @see #getAuthPassword
   * @see #setAuthPassword
   */
  public static final Property authPassword = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code authPassword} property.
   * @see #authPassword
   */
  public BPassword getAuthPassword() { return (BPassword)get(authPassword); }
  
  /**
   * Set the {@code authPassword} property.
   * @see #authPassword
   */
  public void setAuthPassword(BPassword v) { set(authPassword, v, null); }

  //endregion Property "authPassword"

  //region Property "privacy"

  /**
   * Slot for the {@code privacy} property.
   * @see #getPrivacy
   * @see #setPrivacy
   */
  public static final Property privacy = newProperty(0, BSnmpV3Privacy.none, null);
  
  /**
   * Get the {@code privacy} property.
   * @see #privacy
   */
  public BSnmpV3Privacy getPrivacy() { return (BSnmpV3Privacy)get(privacy); }
  
  /**
   * Set the {@code privacy} property.
   * @see #privacy
   */
  public void setPrivacy(BSnmpV3Privacy v) { set(privacy, v, null); }

  //endregion Property "privacy"

  //region Property "privacyPassword"

  /**
   * Slot for the {@code privacyPassword} property.
   * @see #getPrivacyPassword
   * @see #setPrivacyPassword
   */
  public static final Property privacyPassword = newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code privacyPassword} property.
   * @see #privacyPassword
   */
  public BPassword getPrivacyPassword() { return (BPassword)get(privacyPassword); }
  
  /**
   * Set the {@code privacyPassword} property.
   * @see #privacyPassword
   */
  public void setPrivacyPassword(BPassword v) { set(privacyPassword, v, null); }

  //endregion Property "privacyPassword"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * The slot table above is generated from the slotomatic block; regenerate after editing the
   * block.
   */
  public static final Type TYPE = Sys.loadType(BSnmpV3Parameters.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
 
  public SnmpV3Config toSnmpV3Config(){
	  // Each enum is mapped through its own converter. Authentication and privacy converters
	  // return null for unknown ordinals, and that null is passed into the config as is.
	  SnmpV3Config v3Config = new SnmpV3Config();
	  v3Config.setUserName(getUserName());
	  // Security level, protocols and passwords are copied independently, and nothing here checks
	  // that they agree. For example, authPriv with privacy none is passed through unchanged.
	  v3Config.setSecurityLevel(getSecurityLevel().toSnmpV3SecurityLevel());
	  // Passwords are copied as their plain values; the empty default is forwarded rather than
	  // treated as absent.
	  v3Config.setAuthPassword(getAuthPassword().getValue());
	  v3Config.setAuthProtocol(getAuthentication().toSnmpV3Authentication());
	  v3Config.setPrivacyPassword(getPrivacyPassword().getValue());
	  v3Config.setPrivacyProtocol(getPrivacy().toSnmpV3Privacy());
	  return v3Config;
  }

	 
}
