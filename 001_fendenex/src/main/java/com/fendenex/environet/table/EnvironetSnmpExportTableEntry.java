package com.fendenex.environet.table;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.environet.table.BEnvironetSnmpExportObject.ExportType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One cell of the export table: one of the values an export object exports (its point value,
 * status or fault cause), registered with the agent under its own OID.
 *
 * An export object's identifier names the cell of its point value, as a table column followed
 * by the row number (for example ...1.3.5 is column 3 of row 5). The status and the fault cause
 * sit in the same row in the next two columns (...1.4.5 and ...1.5.5).
 */
public class EnvironetSnmpExportTableEntry
{
	/**
	 * Export types in column order, starting at the column of the object identifier.
	 */
	private static final ExportType[] COLUMNS = { ExportType.POINT_VALUE, ExportType.POINT_STATUS, ExportType.FAULT_CAUSE };

	private final BEnvironetSnmpExportObject exportObject;
	private final ExportType exportType;

	public EnvironetSnmpExportTableEntry(BEnvironetSnmpExportObject exportObject, ExportType exportType)
	{
		this.exportObject = exportObject;
		this.exportType = exportType;
	}

	/**
	 * The current value of this cell, read from the export object each time.
	 */
	public SnmpObject getValue()
	{
		return exportObject.getExportedValue(exportType);
	}

	/**
	 * Text naming what the cell exports: the target ord of the export object and the export type.
	 */
	public String getTarget()
	{
		return exportObject.getObjectOrd().toString(null) + " (" + exportType + ")";
	}

	/**
	 * The cells of an export object, by OID, in column order.
	 */
	public static HashMap<String, EnvironetSnmpExportTableEntry> getTableEntries(BEnvironetSnmpExportObject obj)
	{
		// A LinkedHashMap behind the HashMap type, so iteration keeps column order: value, then
		// status, then fault cause.
		HashMap<String, EnvironetSnmpExportTableEntry> entries = new LinkedHashMap<String, EnvironetSnmpExportTableEntry>();
		List<String> oids = getTableOids(obj.getObjectIdentifier());
		for (int i = 0; i < oids.size(); i++)
		{
			// oids holds either one entry or COLUMNS.length entries, so i always stays within
			// COLUMNS.
			entries.put(oids.get(i), new EnvironetSnmpExportTableEntry(obj, COLUMNS[i]));
		}
		return entries;
	}

	/**
	 * The OIDs of the cells of the export object with the given identifier, in column order. An
	 * identifier of fewer than two arcs, or whose column arc is not a number, names only the one
	 * cell of the point value.
	 */
	public static List<String> getTableOids(String objectIdentifier)
	{
		List<String> oids = new ArrayList<String>();
		oids.add(objectIdentifier);

		int rowDot = objectIdentifier.lastIndexOf('.');
		// For 1.3.6.1.4.1.9.1.3.5, rowDot is the dot before 5 and columnDot the dot before 3. With
		// no dot, or only a leading one, the single cell is returned.
		int columnDot = rowDot > 0 ? objectIdentifier.lastIndexOf('.', rowDot - 1) : -1;
		if (columnDot < 0)
		{
			return oids;
		}

		long column;
		try
		{
			// An empty column arc, as in two dots in a row, also fails to parse and falls back to
			// the single cell.
			column = Long.parseLong(objectIdentifier.substring(columnDot + 1, rowDot));
		}
		catch (NumberFormatException ex)
		{
			return oids;
		}

		String tablePrefix = objectIdentifier.substring(0, columnDot + 1);
		// row keeps its leading dot (for example .5), so tablePrefix + column + row rebuilds a
		// full OID. The row arc itself is not checked to be a number.
		String row = objectIdentifier.substring(rowDot);
		for (int i = 1; i < COLUMNS.length; i++)
		{
			// Example: ...1.3.5 adds ...1.4.5 and then ...1.5.5.
			oids.add(tablePrefix + (column + i) + row);
		}
		return oids;
	}
}
