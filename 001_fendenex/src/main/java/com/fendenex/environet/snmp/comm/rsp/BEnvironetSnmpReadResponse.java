/*
 * Converts SNMP read replies into point values and into point discovery leaves. The two-argument
 * constructor stores a copy of the read parameters and wraps the frame in an SnmpResponse.
 * parseReadValue accepts only an SNMP proxy extension whose point id is an SNMP point id. It then
 * hands off to getReadValue, which chooses the conversion by the kind of the proxy's parent point
 * and takes the response status. When parsing fails, the status is forced to fault and the proxy's
 * fault cause is set. parseDiscoveryObjects uses the stored read parameters to give a discovered
 * leaf the requested object identifier.
 */
package com.fendenex.environet.snmp.comm.rsp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpPointDiscoveryLeaf;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpPointId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.comm.rsp.BIDdfReadResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpReadResponse
    extends BDdfResponse
    implements BIDdfReadResponse, BIDdfDiscoverResponse, EnvironetSnmpResponse
{





  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BEnvironetSnmpReadResponse.class);




  //////////////////////////////////////////////////////
  // Properties
  //////////////////////////////////////////////////////

  private SnmpResponse response = null;
  /**
   * Read only by parseDiscoveryObjects, which copies its object identifier into the new leaf.
   */
  private BEnvironetSnmpReadParams readParams;


  //////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////
  
	/**
    * Two-arg constructor
    * 
    * @param receiveFrame Response frame for this entity
    * @param readParams Request identification parameters, copied to the instance variable
    *    to support discovery functionality.
    */
  public BEnvironetSnmpReadResponse(IDdfDataFrame receiveFrame, 
  																BEnvironetSnmpReadParams readParams) 
  {
		// Copied before the frame is wrapped; a null readParams argument fails here.
		this.readParams = (BEnvironetSnmpReadParams) readParams.newCopy();
    response = new SnmpResponse(receiveFrame);
  }
  
  
  /**
    * No-arg constructor -- never should be called.
    */
  public BEnvironetSnmpReadResponse() {
  	// Records the call in the trace log and leaves both fields null.
  	EnvironetLogging.coreTrace(this, "BEnvironetSnmpReadResponse.constructor(): no-arg constructor called!!!!");
  }
  
    
  
  //////////////////////////////////////////////////////
  // BIDdfReadResponse Implementation
  //////////////////////////////////////////////////////
  
  /**
    * Get the value read from the external device for the given point, 
    * with its status.
    */
  public BStatusValue parseReadValue(IDdfReadable readableSource) {
  	EnvironetLogging.coreTrace(this, "ReadResponse.parseReadValue(): ");
    // Any other readable source, or a point id of another type, yields null.
    if (readableSource instanceof BEnvironetSnmpProxyExt) {
			BEnvironetSnmpProxyExt proxy = (BEnvironetSnmpProxyExt)readableSource;
		  BDdfIdParams pointId = proxy.getPointId();
		  if (pointId instanceof BEnvironetSnmpPointId) {
		  	return getReadValue(proxy, (BEnvironetSnmpPointId)pointId, response);
		  }
    }
    return null;
  }

  
  /**
    * Get the read value.
    */
  private BStatusValue getReadValue(BEnvironetSnmpProxyExt proxy, 
  																BEnvironetSnmpPointId pointId, 
  																SnmpResponse response) 
  {
  	BStatus status; 
  	// This status reflects only the SNMP reply; the parse failures below return fault on their own
  	// whatever it is.
  	if (response.isOk()) status = BStatus.ok;
  	else {
  		status = BStatus.fault;
  		proxy.setFaultCause(EnvironetSnmpUtil.faultString(response.getReceiveStatus()));
  	}
  	// Only the first data item is used for a point value.
  	String receiveString = response.getData(0);
  	// The check skips building the trace string when tracing is off.
  	if (EnvironetLogging.isTraceEnabled()) 
  		EnvironetLogging.coreTrace(this, "ReadResponse.getReadValue(): pointId:" + pointId.getDisplayName(null) + "response=(" + 
  																			response.getReceiveStatus() + "," + 
  																			response.getRequestId() + "," +
  																			receiveString + ")");
    BControlPoint controlPoint = proxy.getParentPoint();
    // Numeric and boolean points check for null, while enum points call length() directly, so a
    // null first value only returns cleanly for numeric, boolean and string points.
    if (controlPoint instanceof BINumeric) {
    	// A null or empty value gives null rather than a status value.
    	if (receiveString == null || receiveString.length() <= 0) {
    		return null;
    	}
    	double value;  
    	try {
    		// For example, "21.5" gives 21.5 with the response status, while "abc" gives NaN with
    		// fault and a fault cause naming the text.
    		value = Double.parseDouble(receiveString); 
    	}
    	catch (NumberFormatException e) {
    		String errMess = "Not a Numeric Value: " + receiveString;
    		proxy.setFaultCause(errMess);
    		value = Double.NaN;
    		return new BStatusNumeric(value, BStatus.fault);
    	}
    	return new BStatusNumeric(value, status);
      
    } else if (controlPoint instanceof BIBoolean) {
    	if (receiveString == null || receiveString.length() <= 0) {
    		return null;
    	}		
    	boolean value;
    	try {
    		// For example, "Yes" gives true; "2" throws in parseBoolean and gives false with
    		// fault.
    		value = parseBoolean(receiveString);
    	} catch (Exception e) {
    		String errMess = "Not a Boolean Value: " + receiveString;
    		proxy.setFaultCause(errMess);
    		value = false;
    		return new BStatusBoolean(value, BStatus.fault);
    	}
    	return new BStatusBoolean(value, status);
      
    } else if (controlPoint instanceof BIEnum) {
    	if (receiveString.length() <= 0) {
    		return null;
    	}		
    	// For example, "3" gives ordinal 3 in the range of the point's current out value, so the
    	// tags already defined on the point are kept.
    	int value = Integer.parseInt(receiveString);
      BStatusEnum e = ((BEnumPoint)controlPoint).getOut();
      BDynamicEnum newE = BDynamicEnum.make(value, e.getValue().getRange());
      return new BStatusEnum(newE, status);
	    
    } else if (controlPoint instanceof BStringPoint) {
    	// A null value becomes an empty string with the response status; trimming happens only
    	// when the proxy's trimStrings flag is set.
    	if (receiveString == null) receiveString = "";
    	else { 
    		if (proxy.getTrimStrings()) {
    			receiveString = receiveString.trim();
    	  }
    	}
    	return new BStatusString(receiveString, status);
      
	  } else 
      throw new IllegalStateException("Unsupported control point type: " + 
        controlPoint.getType() + "! Please have my program fixed.");
  }
  
  
  /** 
    * Helper method for looking at device string output and interpreting 
    * whether it is "true" "false"
    */
  private boolean parseBoolean(String text) throws Exception {
    // Only the first character counts, compared in lower case, so "TRUE", "t" and "1x" are all
    // true. The callers reject empty text before calling, since charAt(0) needs at least one
    // character.
    char first = text.toLowerCase().charAt(0);
    if (first == 't' || first == 'y' || first == '1') return true;
    if (first == 'f' || first == 'n' || first == '0') return false;
    throw new Exception("Error parsing boolean. Value was: " + text);
  }




  //////////////////////////////////////////////////////
  // BIDdfDiscoverResponse Implementation
  //////////////////////////////////////////////////////
  
  /** 
    * Returns one discovery leaf for the requested oid if the response
    * carries data, otherwise none.
    */
  public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context cx) 
  {
		String receiveString = response.getData(0);
		// The array holds one leaf when data item 0 is non-empty and none otherwise, so the loop
		// runs at most once.
		boolean pointFound = receiveString != null && receiveString.length() > 0;
		BEnvironetSnmpPointDiscoveryLeaf[] discoveredPoints = 
										new BEnvironetSnmpPointDiscoveryLeaf[pointFound?1:0];
	  for (int i = 0; i < discoveredPoints.length; i++) {
	  	BEnvironetSnmpPointDiscoveryLeaf leaf = new BEnvironetSnmpPointDiscoveryLeaf();
	  	BDdfIdParams leafReadParams = leaf.getReadParameters();
	  	// The object identifier is set only when the leaf's read parameters are of the SNMP type.
	  	if (leafReadParams instanceof BEnvironetSnmpReadParams){
	  		((BEnvironetSnmpReadParams)leafReadParams).setObjectIdentifier(readParams.getObjectIdentifier());
	  	}
	  	EnvironetLogging.coreMessage(this,"discovered a point with oid: " + readParams.getObjectIdentifier());
	  	discoveredPoints[i] = leaf;
	  }
	  EnvironetLogging.coreMessage(this,"Returning " + discoveredPoints.length + " points discovered.");
	  return discoveredPoints;
  }
  
  
  // Implementation required by EnvironetSnmpResponse interface
  public int getResponseId() {
  	return response.getRequestId();
  }
  
  
}
