package com.fendenex.environet.table;

/**
 * A component that holds export tables and serves their entries over SNMP (the SNMP agent). The
 * export tables and objects below it reach it through their parent, to get their identifiers and
 * to have their registration kept up to date.
 */
public interface SnmpExportObjectContainer
{
	/**
	 * Registers the export object's table entries with the agent.
	 */
	public void registerExportObject(BEnvironetSnmpExportObject obj);

	/**
	 * Removes the export object's table entries from the agent.
	 */
	public void unRegisterExportObject(BEnvironetSnmpExportObject obj);

	/**
	 * Moves the export object's registration from its previous identifier to its current one.
	 */
	public void refreshExportObjectRegistration(BEnvironetSnmpExportObject obj);

	/**
	 * Returns the identifier (OID) a new export object gets.
	 */
	public String getObjectIdentifier(BEnvironetSnmpExportObject obj);

	/**
	 * Returns the identifier (OID) of the given export table.
	 */
	public String getTableObjectIdentifier(BEnvironetSnmpExportTable table);
}
