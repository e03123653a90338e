/*
 * Drives a boolean control point from an SNMP get-table component: the point goes true when its
 * flag appears among that table's found values. On station start, on start while the station is
 * already running, or when baseOid changes, it finds the table with a matching baseOid under its
 * grandparent, creating one if none exists, and subscribes an inner subscriber to it. Each table
 * event recomputes pointVal and calls execute, whose onExecute copies pointVal into the output.
 * The point may only sit under a BEnvironetSnmpPointDeviceExt.
 */
package com.fendenex.environet.snmp.point;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpPointDeviceExt;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.List;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Tables;
import javax.baja.control.BBooleanPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetBooleanProxy extends BBooleanPoint {

    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    public static final Property enabled = newProperty(0, true, null);
    public String getBaseOid() { return getString(baseOid); }
    public void setBaseOid(String v) { setString(baseOid, v, null); }
    public static final Property baseOid = newProperty(Flags.READONLY, "",null);
    
    public String getFlag() { return getString(flag); }
    public void setFlag(String v) { setString(flag, v, null); }
    public static final Property flag = newProperty(Flags.READONLY, "",null);

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEnvironetBooleanProxy.class);

    
    /**
     * Created on first subscription and reused afterwards, so at most one subscriber per point
     * exists.
     */
    private SnmpGetTableSubscriber subscriber;
    /**
     * Stays null until the first table event; while null, onExecute leaves the output unchanged.
     */
    private BValue pointVal;
    
	@Override
	public void stationStarted() {
		subscribeToSnmpGetTable();
	}
	
    @Override
    public void started() {  

        // Before the station starts, this is skipped and stationStarted does the subscription
        // instead.
        if (!Sys.isStationStarted()) return;
        subscribeToSnmpGetTable();
    }

    @Override
    public void changed(Property p, Context cx) {

        if (!Sys.isStationStarted()) return;
        
        if (baseOid == p) {
        	subscribeToSnmpGetTable();
        }
        
    }
    
    @Override
    public void onExecute(BStatusValue out, Context cx) {
    	if (pointVal != null) {
    		out.setValueValue(pointVal);
    	}
    }
    
	/**
	 * Unsubscribing an existing subscriber first means a baseOid change drops the old table before
	 * watching the new one.
	 */
	private void subscribeToSnmpGetTable() {
		if (this.subscriber == null) {
			this.subscriber = this.new SnmpGetTableSubscriber();
		} else {
			this.subscriber.unsubscribeAll();
		}
		BSnmpGetTable snmpGetTable = getSnmpGetTable();
		if (snmpGetTable != null) {
			subscriber.subscribe(snmpGetTable);
		}
	}    
    
    private BSnmpGetTable getSnmpGetTable() {
		BSnmpGetTable snmpGetTable = null;
		// The search covers only the grandparent's subtree, and baseOid is placed inside the
		// quotes as given.
		String queryStr = 
				this.getParent().getParentComponent().getSlotPathOrd().toString() + 
				"|bql:SELECT FROM environetCore:SnmpGetTable where baseOid = '" + this.getBaseOid() + "'";
		BITable<BObject> collection = EnvironetUtils.runQueryResolveByStation(queryStr);
		if (collection != null) {
			BIRandomAccessTable<BObject> slurp = Tables.slurp(collection);
			// With several matches the code warns and uses the first row.
			if (slurp.size() > 1) {
				EnvironetLogging.coreWarning(this, "More than one SnmpGetTable found for base oid " + this.getBaseOid());
			}
			if (slurp.size() > 0) {
				snmpGetTable = (BSnmpGetTable) slurp.get(0).rowObject();
			}
		}
		
		// When no table matches, one is created, so the point still gets a source when baseOid is
		// not blank.
		if (snmpGetTable == null) {
			snmpGetTable = addSnmpGetTable();
		}
		
		return snmpGetTable;
	}
    
    private BSnmpGetTable addSnmpGetTable() {
		// A blank baseOid yields null, and subscribeToSnmpGetTable then subscribes to nothing.
		if (StringUtils.isNullOrBlank(this.getBaseOid())) return null;

		BSnmpGetTable snmpGetTable = new BSnmpGetTable();
		snmpGetTable.setBaseOid(this.getBaseOid());
		// The new table is added under the grandparent, the same component the query searches, so
		// later lookups find it.
		this.getParent().getParentComponent().add(null,snmpGetTable);
		return snmpGetTable;
	}
    
    public class SnmpGetTableSubscriber extends Subscriber {
        public void event(BComponentEvent event) {
        	// Only events with id 5 are acted on; all others are ignored.
        	if (5 == event.getId()) {
	            BComponent snmpGetTableObj = event.getSourceComponent();
	            if (snmpGetTableObj instanceof BSnmpGetTable) {
	            	BSnmpGetTable snmpGetTable = (BSnmpGetTable)snmpGetTableObj;
	            	List<String> valuesFound = snmpGetTable.getValuesFoundList();
	            	// Starts false, so an empty list or no match gives false.
	            	BValue val = BBoolean.FALSE;
	            	if (! valuesFound.isEmpty()) {
	            		for (String value: valuesFound) {
	            			// A value matches if it equals the flag, equals it once ";" is
	            			// appended, or starts with flag plus "."; with flag "1.3", "1.3.2"
	            			// matches but "1.30" does not.
	            			if ((value != null) && (
	            					(value + ";").equals(BEnvironetBooleanProxy.this.getFlag())
	            					|| value.equals(BEnvironetBooleanProxy.this.getFlag()) 
	            					|| (value.startsWith(BEnvironetBooleanProxy.this.getFlag() + "."))
	            				)) {
	            				val = BBoolean.TRUE;
	            				break;
	            			}
	            		}
	            	}
	            	// pointVal is set before execute so that onExecute reads the new result.
	            	BEnvironetBooleanProxy.this.pointVal = val;
	            	BEnvironetBooleanProxy.this.execute();
	            }
        	}
        }
    }    

    @Override
    public boolean isParentLegal(BComponent parent) 
    { 
        return parent instanceof BEnvironetSnmpPointDeviceExt; 
    } 
    
}
