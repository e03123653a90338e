/*
 * Exports a boolean control point's value as an SNMP octet string made from the point's own
 * true/false display text. The table's addObject builds it from a point. The inherited getObject
 * resolves objectOrd and copies the point's status onto this entry. getExportedValue calls
 * getPointValue on every SNMP read.
 */
package com.fendenex.environet.table;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpBooleanExport extends BEnvironetSnmpExportObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BEnvironetSnmpBooleanExport.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    
    /////////////////////////////////////////////////////////////////
    // Properties
    /////////////////////////////////////////////////////////////////
    
    //Icon
    private static final BIcon icon = BIcon.make(BIcon.std("control/booleanPoint.png"), BIcon.std("badges/export.png"));
    
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
    
    //No arg constructor
    public BEnvironetSnmpBooleanExport() { super(); }
    
    //Mapped constructor
    public BEnvironetSnmpBooleanExport(BBooleanPoint point)
    {
    	super();
    	// Stores the target as a slot path ord, which getObject resolves against the component
    	// space on each read.
    	setObjectOrd(point.getSlotPathOrd());
    }
	
////////////////////////////////////////////////////////////////
// Override Methods
////////////////////////////////////////////////////////////////
	  
	public BIcon getIcon() { return icon; }

	public boolean isExportType(BComponent comp)
	{
		return (comp instanceof BBooleanPoint);
	}
	
	public SnmpObject getPointValue()
	{
		SnmpObject value = SnmpObject.makeOctetString("");
		BControlPoint point = getObject();
		// A blank or unresolvable ord gives an empty string; an unresolvable one has already
		// faulted this entry inside getObject.
		if (point == null) return value;
		point.lease();
		
    	if(point instanceof BBooleanPoint)
    	{
    		BBooleanPoint booleanPoint = (BBooleanPoint) point;
    		BFacets facets = booleanPoint.getFacets();
    		// Facets without trueText or falseText fall back to the literal words, so a point with
    		// trueText "On" exports "On" when true.
    		String trueText = facets.gets("trueText", "true");
    		String falseText = facets.gets("falseText", "false");
    		
    		String varText = "";
    		boolean booleanVal = booleanPoint.getBoolean();
    		
    		if(booleanVal){ varText = trueText; } 
    		else { varText = falseText; }
    		
    		value = SnmpObject.makeOctetString(varText);
    		
    	} else {
    		value = SnmpObject.makeOctetString("");
    		// Reached only when the ord names a control point of another kind, because non-point
    		// targets fail the cast in getObject; setPointFail keeps any registration fault
    		// already set.
    		setPointFail("Target is not a Boolean Point: " + getObjectOrd().toString(null));
    	}
    	
    	return value;
	}

}
