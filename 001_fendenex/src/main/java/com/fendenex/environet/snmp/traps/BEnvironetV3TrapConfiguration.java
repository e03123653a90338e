package com.fendenex.environet.snmp.traps;

import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Component used to store configuration information for SNMPv3 traps or informs.
 */
public class BEnvironetV3TrapConfiguration extends BComponent
{

	/**
	 * Slot for the {@code userName} property.
	 * #getUserName
	 * #setUserName
	 */
	public static final Property userName = newProperty(0, "", null);

	/**
	 * Get the {@code userName} property.
	 * #userName
	 */
	public String getUserName() { return getString(userName); }

    /**
	 * Set the {@code userName} property.
	 * #userName
	 */
	public void setUserName(String v) { setString(userName, v, null); }

	/**
	 * Slot for the {@code authProtocol} property.
	 * #getAuthProtocol
	 * #setAuthProtocol
	 */
	public static final Property authProtocol = newProperty(0, "", null);

	/**
	 * Get the {@code authProtocol} property.
	 * #authProtocol
	 */
	public String getAuthProtocol() { return getString(authProtocol); }

	/**
	 * Set the {@code authProtocol} property.
	 * #authProtocol
	 */
	public void setAuthProtocol(String v) { setString(authProtocol, v, null); }

	/**
	 * Slot for the {@code authPassword} property.
	 * #getAuthPassword
	 * #setAuthPassword
	 */
	public static final Property authPassword = newProperty(0, BPassword.DEFAULT, null);

	/**
	 * Get the {@code authPassword} property.
	 * #authPassword
	 */
	public BPassword getAuthPassword() { return (BPassword)get(authPassword); }

	/**
	 * Set the {@code authPassword} property.
	 * #authPassword
	 */
	public void setAuthPassword(BPassword v) { set(authPassword, v, null); }

	/**
	 * Slot for the {@code privProtocol} property.
	 * #getPrivProtocol
	 * #setPrivProtocol
	 */
	public static final Property privProtocol = newProperty(0, "", null);

	/**
	 * Get the {@code privProtocol} property.
	 * #privProtocol
	 */
	public String getPrivProtocol() { return getString(privProtocol); }

	/**
	 * Set the {@code privProtocol} property.
	 * #privProtocol
	 */
	public void setPrivProtocol(String v) { setString(privProtocol, v, null); }

	/**
	 * Slot for the {@code privPassword} property.
	 * #getPrivPassword
	 * #setPrivPassword
	 */
	public static final Property privPassword = newProperty(0, BPassword.DEFAULT, null);

	/**
	 * Get the {@code privPassword} property.
	 * #privPassword
	 */
	public BPassword getPrivPassword() { return (BPassword)get(privPassword); }

	/**
	 * Set the {@code privPassword} property.
	 * #privPassword
	 */
	public void setPrivPassword(BPassword v) { set(privPassword, v, null); }

	//region Type
	@Override
	public Type getType() { return TYPE; }
	/**
	 * Stored as a child property of the trap receiver, which passes itself to SnmpTrapReceiver, so
	 * these settings are read from there.
	 */
	public static final Type TYPE = Sys.loadType(BEnvironetV3TrapConfiguration.class);
	//endregion Type

}
