/*
 * Static helpers for locating and editing station components. Most lookups build a BQL ord and
 * resolve it against the station or a widget's component space, then walk the cursor into a typed
 * list. Type-not-found and invalid-ord failures are logged through EnvironetLogging and yield an
 * empty list or null. runQueryResolveByStation is the shared resolver for the StatExt,
 * alarm-extension and trap queries. Device lookups treat any component holding a DeviceData child
 * as a device. Display names are edited through the displayNames name map, and point folders are
 * found under either "points" or "Points".
 */
package com.fendenex.environet.util;

import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.tridium.data.BDataRow;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.batchJob.BValueList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BOrd;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BWidget;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * Static utility methods.
 *
 */
public class EnvironetUtils {
	
	/**
	 * The lowercase folder name is always tried first by getPointsFolder, with the capitalized one
	 * as the fallback.
	 */
	private static final String POINTS_DEVICES = "points";
	private static final String POINTS_CIRCUITS = "Points";

	public static void setDisplayName(BComponent comp, String newName, Context context) {
		if ( comp == null || newName == null ) {
			return;
		}

		// Both comp and the component reached through getParent().getParentComponent() go through
		// Environet.lease before their slots are read.
		Environet.lease(comp);
		// Without both ancestors there is nowhere to store the name, so the call is a silent
		// no-op.
		if ( comp.getParent() == null || comp.getParent().getParentComponent() == null)	{
			return;
		}

		BComponent parent = comp.getParent().getParentComponent();
		Environet.lease(parent);
		// The display name is keyed by the property on the ancestor whose name matches comp's slot
		// name; if none matches, nothing changes.
		Property prop = parent.getProperty(comp.getName());
		if ( prop == null ) {
			return;
		}

		// The plain string is wrapped with BFormat.make, so any format patterns in newName are
		// kept as written.
		parent.setDisplayName(prop, BFormat.make(newName), context);
	}
	
	/**
	 * Remove the display name mapping for the given slot name from the component.
	 * @param comp - component whose display names are updated
	 * @param newName - name to remove
	 */
	public static void removeComponentFromDisplayNameMap(BComponent comp, String newName)	{
		// The map is replaced rather than edited: BNameMap.remove returns a new map, which is then
		// set back on the slot.
		BNameMap curMap = (BNameMap)comp.get("displayNames");
		// A missing map or an absent key makes this a no-op, so repeated calls are harmless.
		if ( curMap == null || curMap.get(newName) == null )	{
			return;
		}
		
		BNameMap newMap = BNameMap.remove(curMap, newName);
		comp.set("displayNames", newMap);
	}

	/**
	 * Walk up the tree to find the parent device (a component holding a DeviceData child).
	 * Stops at a driver container or the station.
	 */
	public static BComponent getDeviceForComponentManually(BComponent comp) {
		// The walk starts at comp itself, so a device passed in is returned unchanged.
		if ( comp == null || comp.isNull() ) {
			return null;
		}
		while ( true ) {
			// devComp is only assigned where it is returned at once, so every other exit below
			// returns null.
			BComponent devComp = null;

			// Special determination that this component is a device...
			BObject obj = comp.get("DeviceData");
			if ( obj != null ) {
				devComp = comp;
				return devComp;
			}

			if ( !(comp.getParent() instanceof BComponent) ) { // The parent may not be a component, so there's nothing further to walk
				return devComp;
			}

			comp = (BComponent)comp.getParent();
			// The walk stops before checking a driver container or the station, so neither is ever
			// reported as a device.
			if ( comp == null || (comp instanceof BDriverContainer) || (comp instanceof BStation) ) {
				return devComp;
			}
		}
	}

	/**
	 * Return a List of all components of the given type, found by a BQL query.
	 * Query errors are logged and yield an empty list.
	 * @param obj - widget whose component space is queried; the station is used if null
	 * @param qType - type of the components to find
	 * @return the components found
	 */
	public static List<BComponent> getAllCompsOfType(BWidget obj, Type qType) {
		List<BComponent> entries = new ArrayList<BComponent>();
		BObject tmpObj;
		String objStr;
		// With a widget, the query runs in that widget's component space; without one, it runs in
		// the local station.
		if ( obj != null ) {
			tmpObj = Environet.getSysComponentSpace(obj);
			objStr = obj.toString();
		} else {
			tmpObj = Sys.getStation();
			objStr = "<station>";
		}
		if ( tmpObj == null ) {
			EnvironetLogging.coreError(obj, "getAllCompsOfType: component space not found for : " + objStr);
			return entries;
		}

		BITable result;
		// The type spec becomes the BQL "from" target, e.g. a spec of environetCore:DeviceData
		// gives "station:|slot:/|bql:select from environetCore:DeviceData".
		String queryStr = qType.getTypeSpec().toString(null);
		String typeName = "station:|slot:/|bql:select from " + queryStr;
		try {
			result = (BITable)BOrd.make(typeName).resolve(tmpObj).get();
		} catch (TypeNotFoundException t) {
			EnvironetLogging.coreError(obj, "getAllCompsOfType: could not locate type: " + queryStr);
			return entries;
		} catch (InvalidOrdBaseException i) {
			EnvironetLogging.coreError(obj, "getAllCompsOfType: could not resolve ord: " + typeName +
									   "\n                 resolve obj: " + objStr);
			return entries;
		}

		// Rows may come back as components or as data rows; the slotPathOrd column is fetched once
		// so data rows can be resolved back to their components.
		Column slotPathOrdColumn = result.getColumns().get("slotPathOrd");
		Cursor c = result.cursor();
		while ( c.next() ) {
			Object obj2 = c.get();
			if ( obj2 instanceof BComponent ) {
				entries.add((BComponent)obj2);
			} else if ( obj2 instanceof BDataRow ) {
				BDataRow row = (BDataRow)obj2;
				BOrd ord = BOrd.make(row.cell(slotPathOrdColumn).toString());
				// Each data row's slot path is resolved against the same object the query ran on,
				// and non-component targets are dropped.
				OrdTarget ordTarget = ord.resolve(tmpObj);	
				BObject comp = ordTarget.get();
				if ( comp instanceof BComponent ) {
					entries.add((BComponent)comp);
				}
			} else {
				EnvironetLogging.coreError(obj, "getAllCompsOfType: Unexpected cursor object type: " + obj2.getClass().getName());
			}
		}
		return entries;
	}

	/**
	 * Selects every DeviceData in the station; getDevice appends a uuid filter to this prefix.
	 */
	static final String BQL_QUERY_DEVICE_DATAS_PREFIX = "station:|slot:/|bql:select from environetCore:DeviceData";
	/**
	 * Appended to the prefix to leave out DeviceData whose parent is a RackCollection.
	 */
	static final String BQL_WHERE_CLAUSE_EXCLUDE_RACKS = " where parent.type != environetBilling:RackCollection";

	/**
	 * Return the devices owning the DeviceData components matched by the passed in BQL query.
	 */
	static List<BComponent> getDevices(String bql) {
		List<BComponent> entries = new ArrayList<BComponent>();
		BObject service = (BObject)Sys.getStation();
		BITable queryResult;
		try {
			queryResult = (BITable)BOrd.make(bql).resolve(service).get();
		} catch (TypeNotFoundException t) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getDevices, Error: could not locate type: " + "DeviceData");
			return entries;
		} catch (InvalidOrdBaseException i) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getAllDevices...\n" +
									   "Error: couldn't resolve ord: " + BQL_QUERY_DEVICE_DATAS_PREFIX +
									   "\n                station ord: " + (service != null ? service.toString() : "<null>"));
			return entries;
		}

		Cursor c = queryResult.cursor();
		while (c.next()) {
			BComponent deviceData = (BComponent)c.get();
			// The owning device is the component reached by getParent().getParentComponent(); rows
			// where that is null are skipped rather than added.
			BComponent device = deviceData.getParent().getParentComponent();
			if ( device == null ) {
				continue;
			}
			entries.add(device);
		}
		return entries;
	}

	/**
	 * Return the Device for the given UUID.
	 * If nothing found, then null will be returned.
	 */
	public static BComponent getDevice(String uuid) {
		BComponent retval = null;
		// A uuid containing a single quote would end the quoted BQL literal early, so such ids
		// return null without running a query.
		if ( uuid != null && uuid.indexOf('\'') >= 0 ) {
			return retval;
		}
		String bql = BQL_QUERY_DEVICE_DATAS_PREFIX + " where uuid = '" + uuid + "'";
		BObject service = (BObject)Sys.getStation();
		BITable queryResult;
		try {
			queryResult = (BITable)BOrd.make(bql).resolve(service).get();
		} catch (TypeNotFoundException t) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getDevices, Error: could not locate type: " + "DeviceData");
			return retval;
		} catch (InvalidOrdBaseException i) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getDevice...\n" +
									   "Error: couldn't resolve ord: " + bql +
									   "\n                station ord: " + (service != null ? service.toString() : "<null>"));
			return retval;
		}

		Cursor c = queryResult.cursor();
		// Only the first match is used; if several DeviceData share the uuid, the rest are
		// ignored.
		if (c.next()) {
			BComponent deviceData = (BComponent)c.get();
			retval = deviceData.getParent().getParentComponent();
		}

		return retval;
	}

	public static List<BStatExt> getStatExtensions(String queryStr) {
		List<BStatExt> entries = new ArrayList<BStatExt>();

		// A null query means all StatExt components in the station. A caller-supplied query must
		// select only StatExt components, because each row is cast to BStatExt.
		if ( queryStr == null ) {
			queryStr = "station:|slot:/|bql:SELECT FROM environetCore:StatExt";
		}

		BITable<BObject> queryResult;
		try {
			queryResult = runQueryResolveByStation(queryStr);
		}
		catch (TypeNotFoundException ex) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getStatExtensions, Error: could not locate type: " + "StatExt");
			return entries;
		}
		catch (InvalidOrdBaseException ex) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getStatExtensions...\n" +
									   "Error: couldn't resolve query: " + queryStr);
			return entries;
		}

		Cursor<BObject> c = queryResult.cursor();
		while (c.next()) {
			BStatExt statExt = (BStatExt)c.get();
			entries.add(statExt);
		}

		return entries;
	}

	public static List<BAlarmSourceExt> getAlarmExtensionsByAlarmClass(String guid) {
		// The guid is slot-path escaped before being quoted into the where clause, so characters
		// that are not valid in a slot name are encoded to match the stored value.
		String query = "station:|slot:/|bql:SELECT FROM alarm:AlarmSourceExt where alarmClass = '" + SlotPath.escape(guid) + "'";
		List<BAlarmSourceExt> results = new ArrayList<BAlarmSourceExt>();
		BITable<BObject> queryResult;
		try {
			queryResult = runQueryResolveByStation(query);
		} catch (TypeNotFoundException e) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getAlarmExtensionsByAlarmClass error: could not locate alarm source type", e);
			return results;
		} catch (InvalidOrdBaseException e) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getAlarmExtensionsByAlarmClass: unable to resolve query", e);
			return results;
		}

		Cursor<BObject> c = queryResult.cursor();
		while (c.next()) {
			BAlarmSourceExt extension = (BAlarmSourceExt)c.get();
			results.add(extension);
		}

		return results;
	}

	/**
	 * Return all EnvironetSnmpTraps in the station.
	 */
	public static List<BEnvironetSnmpTraps> getTrapReceivers() {
		String query = "station:|slot:/|bql:SELECT FROM environetCore:EnvironetSnmpTraps";
		List<BEnvironetSnmpTraps> results = new ArrayList<BEnvironetSnmpTraps>();
		BITable<BObject> queryResult;
		try {
			// Resolution errors from the shared resolver surface here as exceptions; each is
			// logged together with its exception and an empty list is returned.
			queryResult = runQueryResolveByStation(query);
		} catch (TypeNotFoundException e) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getTrapReceiversByAlarmClass error: could not locate snmp trap type", e);
			return results;
		} catch (InvalidOrdBaseException e) {
			EnvironetLogging.coreError(null, "EnvironetUtils.getTrapReceiversByAlarmClass: unable to resolve query", e);
			return results;
		}

		Cursor<BObject> c = queryResult.cursor();
		while (c.next()) {
			BEnvironetSnmpTraps trap = (BEnvironetSnmpTraps)c.get();
			results.add(trap);
		}

		return results;
	}

	/**
	 * Resolves a component from a handle ord.
	 * @param obj - may be null
	 */
	public static BComponent getComponentFromOrd(BWidget obj, String ord) {
		// Supposed to start with "h:", so add that if it doesn't
		String tmpStr;
		// "abc" becomes "h:abc", while "h:abc" is used as given.
		if (!ord.startsWith("h:")) {
			tmpStr = "h:" + ord;
		} else
			tmpStr = ord;
		return resolveOrd(obj, tmpStr);
	}

	private static BComponent resolveOrd(BWidget obj, String ord) {
		BComponent comp = null;
		BOrd tmpOrd = BOrd.make(ord);
		try {
			// With a widget, the handle is resolved in that widget's component space; otherwise it
			// is resolved against the station.
			if (obj != null) {
				OrdTarget ordTarget = tmpOrd.resolve(Environet.getSysComponentSpace(obj));
				comp = (BComponent)ordTarget.get();
			} else {
				comp = (BComponent)BOrd.make(ord).resolve(Sys.getStation()).get();
			}
		} catch (Exception e) {
			System.err.println("EnvironetUtils.resolveOrd(BWidget, String) " +
							   "could not resolve ord " + ord);
		}

		return comp;
	}

	public static BAlarmSum getAlarmSum(BComponent component) {
		// The component's own AlarmSum slot wins. Otherwise the points folder is searched,
		// lowercase name first, and null is returned if neither holds one.
		BAlarmSum sum = (BAlarmSum)component.get("AlarmSum");
		if ( sum == null ) {
			BComponent pointsFolder = (BComponent)component.get("points");
			if ( pointsFolder == null ) {
				pointsFolder = (BComponent)component.get("Points");
			}
			if ( pointsFolder != null ) {
				sum = (BAlarmSum)pointsFolder.get("AlarmSum");
			}
		}
		return sum;
	}

	/**
	 * @param propInstances - a list of instances to match
	 * @param property - the property to match against
	 * @param where - true to generate a "where" string at the beginning of the clause.
	 * @return a clause of the form "[where] <property> in ['<instance1>', '<instance2>', ...]"
	 */
	public static String getBqlWhereInClause(List<String> propInstances, String property, boolean where) {
		StringBuilder whereClause = where ? new StringBuilder("where ") : new StringBuilder();
		whereClause.append(property);
		whereClause.append(" in [");
		boolean first = true;
		for (int i=0; i<propInstances.size(); i++) {
			String propInstance = propInstances.get(i);
			// Values containing a single quote are dropped instead of escaped. For example, ["a",
			// "b'c", "d"] with property "uuid" and where=true gives "where uuid in ['a', 'd']".
			if (propInstance != null && propInstance.indexOf('\'') >= 0)
				continue;
			// first stays true until a value is written, so a skipped leading value does not leave
			// a stray comma. An all-skipped or empty list gives "in []".
			if (!first)
				whereClause.append(", ");
			whereClause.append("'").append(propInstance).append("'");
			first = false;
		}
		whereClause.append("]");
		return whereClause.toString();
	}

	public static BITable<BObject> runQueryResolveByStation(String query) {
		BOrd ordQuery = BOrd.make(query);
		// Nothing is caught here; TypeNotFoundException and InvalidOrdBaseException reach the
		// callers, which log them. The result is cast to a table, so the query must be one that
		// yields a table.
		OrdTarget ordTarget = ordQuery.resolve(Sys.getStation());
		return (BITable) ordTarget.get();
	}

	public static BComponent getPointsFolder(BComponent componentWithPoints) {
		BComponent pointsFolder = (BComponent)componentWithPoints.get(POINTS_DEVICES);
		if ( pointsFolder == null ) {
			pointsFolder = (BComponent)componentWithPoints.get(POINTS_CIRCUITS);
		}
		return pointsFolder;
	}

	public static int bValueListIndexOf(BValueList valueList, BValue value) {
		// A null value is never searched for; the method returns -1 for it.
		if (value == null)
			return -1;
		BValue[] vals = valueList.toArray();
		for (int i=0; i<vals.length; i++) {
			// Elements are compared with equals, and the index of the first match is returned. For
			// example, searching [x, y, x] for x gives 0.
			if (vals[i].equals(value))
				return i;
		}
		return -1;
	}
}
