package com.fendenex.environet.snmp.discover;

/**
 * Points for the standard system group under 1.3.6.1.2.1.
 */
public class Mib1213 extends MibPoints	
{
	/**
	 * Built once when the class loads; the base constructor fills the list.
	 */
	public static final Mib1213 MIBPOINTS = new Mib1213();
	protected void loadPoints()
	{
		// Start with prefix
		prefix = "1.3.6.1.2.1";	
		
		// The order of the 'add...' calls below is important, since point lookups
		// are done by index into this list.

		addPoint("sysDescr",    "1.1.0", BEnvironetMibPointTypeEnum.string_type , false);
		// Only sysContact, sysName and sysLocation are writable in this table.
		addPoint("sysObjectID", "1.2.0", BEnvironetMibPointTypeEnum.string_type , false);
		addPoint("sysUpTime",   "1.3.0", BEnvironetMibPointTypeEnum.integer_type, false);
		addPoint("sysContact",  "1.4.0", BEnvironetMibPointTypeEnum.string_type , true);
		addPoint("sysName",     "1.5.0", BEnvironetMibPointTypeEnum.string_type , true);
		addPoint("sysLocation", "1.6.0", BEnvironetMibPointTypeEnum.string_type , true);
		addPoint("sysServices", "1.7.0", BEnvironetMibPointTypeEnum.integer_type, false);
		
		// Not in the system group order; its position still fixes the indexes of the points after
		// it.
		addPoint("transmission","10.0",  BEnvironetMibPointTypeEnum.integer_type, false);
		
		addPoint("ifNumber", "2.1.0", BEnvironetMibPointTypeEnum.integer_type, false);
	}

}
