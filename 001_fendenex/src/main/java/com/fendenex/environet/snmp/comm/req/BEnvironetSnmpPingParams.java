package com.fendenex.environet.snmp.comm.req;

import com.fendenex.common.util.StringUtils;
import com.tridium.ddf.identify.BDdfIdParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BEnvironetSnmpPingParams represents a list of OID's used to ping an SNMP device.
 */
public class BEnvironetSnmpPingParams extends BDdfIdParams {

	/**
	 * Slot for the {@code oids} property.
	 * @see #getOids
	 * @see #setOids
	 */
	public static final Property oids = newProperty(0, getDefaultPingOids(), null);

	/**
	 * Get the {@code oids} property.
	 * @see #oids
	 */
	public String getOids() { return getString(oids); }

	/**
	 * Set the {@code oids} property.
	 * @see #oids
	 */
	public void setOids(String v) { setString(oids, v, null); }

	//region Type

	@Override
	public Type getType() { return TYPE; }

	/**
	 * Required by the Baja type system for this component to load.
	 */
	public static final Type TYPE = Sys.loadType(BEnvironetSnmpPingParams.class);

	//endregion Type
	
	/** Separator of the OIDs in the oids property. */
	private final static String	OID_LIST_SEP = ",";
	
	/**
	 * Generate the ping OID list.
	 */
	private static String[] defaultOids() {
		final String oids[] = new String[] {
			"1.3.6.1.2.1.1.1.0",	// --> sysDescr
			"1.3.6.1.2.1.1.2.0",	// --> sysObjectID
			"1.3.6.1.2.1.1.5.0"		// --> sysName
		};
		return oids;		
	}
	
	public static String getDefaultPingOids() {
		final List<String> oidList = new ArrayList<String>(Arrays.asList(defaultOids()));
		// Default property value, for example
		// "1.3.6.1.2.1.1.1.0,1.3.6.1.2.1.1.2.0,1.3.6.1.2.1.1.5.0".
		return StringUtils.join(oidList, OID_LIST_SEP, false);
	}

	public static List<String> getDefaultPingOidList() {
		// A new mutable copy on every call, so callers may change it without touching the
		// defaults.
		return new ArrayList<String>(Arrays.asList(defaultOids()));
	}

	/**
	 * Splits the oids property on commas, trimming each entry and dropping blank ones, so " a, ,b
	 * " gives [a, b]; an empty property gives an empty list.
	 */
	public List<String> getPingOidList() {
		String[] oidArray = getOids().split(OID_LIST_SEP);
		ArrayList<String> oidList = new ArrayList<String>();
		for (String oid: oidArray) {
			String oidTrimmed = oid.trim();
			if (oidTrimmed.length() > 0) {
				oidList.add(oidTrimmed);
			}
		}
		return oidList;
	}
}
