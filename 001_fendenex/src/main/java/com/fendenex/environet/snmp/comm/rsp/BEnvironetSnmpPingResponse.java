/*
 * Turns a received SNMP frame into the result of a device discovery ping. The frame-taking
 * constructor wraps it in an SnmpResponse held in the response field, which both methods read.
 * parseDiscoveryObjects copies the device id returned by getDeviceId and, when the response is ok,
 * fills the system description, object id and name from data items 0, 1 and 2. getResponseId
 * passes on the wrapped response's request id.
 */
package com.fendenex.environet.snmp.comm.rsp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpPingResponse
    extends BDdfResponse
    implements BIDdfDiscoverResponse, EnvironetSnmpResponse
{





  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BEnvironetSnmpPingResponse.class);





  //////////////////////////////////////////////////////
  // Properties
  //////////////////////////////////////////////////////

  
  private SnmpResponse response = null;
    

  

  //////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////

  public BEnvironetSnmpPingResponse() {}
  
    
  /**
    * Builds the response from the received frame.
    */
  public BEnvironetSnmpPingResponse(IDdfDataFrame receiveFrame) {
    response = new SnmpResponse(receiveFrame);
  }
  
  

  //////////////////////////////////////////////////////
  // BIDdfDiscoverResponse Implementation
  //////////////////////////////////////////////////////
  
  /** 
    * Returns a copy of the device id filled with the values from the response,
    * or an empty array if the response carries no data.
    */
  public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context cx) 
  {
  	// Nothing is discovered when there are no data items or the first one is an empty string; the
  	// empty array is returned below.
  	int responseCount = response.getDataSize();
  	if (responseCount > 0 && response.getData(0).length() > 0) {
  		BDdfIdParams devId = getDeviceId();
	    BValue value;
	    if (devId instanceof BEnvironetSnmpDeviceId) {
	    	// Works on a newCopy of the id, so the id returned by getDeviceId is left unchanged by
	    	// the setters below.
	    	BEnvironetSnmpDeviceId deviceId = (BEnvironetSnmpDeviceId) devId.newCopy();
	    	// On a response that is not ok, the copy is still returned, just without new values.
	    	if (response.isOk()) {
	    		// add values to basic info
		    	deviceId.setSysDescr(response.getData(0));
		    	// Later fields depend on the item count: with two items, sysDescr and sysObjectId
		    	// are set and sysName keeps its copied value.
		    	if (responseCount > 1) deviceId.setSysObjectId(response.getData(1));
		    	if (responseCount > 2) deviceId.setSysName(response.getData(2));
	    	}
	    	value = deviceId;
	    }
	    else {
	    	// An id of another type is logged and still returned as a plain copy, so discovery
	    	// yields one object either way.
	    	EnvironetLogging.coreWarning(this,"WARNING:  devId is wrong type: " + devId.getClass());
	    	value = (BDdfIdParams) devId.newCopy();
	    }
	    return new BIDdfDiscoveryObject[] {(BIDdfDiscoveryObject)value};
	  }
	  return new BIDdfDiscoveryObject[0];
  }
  
  
  // Implementation required by EnvironetSnmpResponse interface
  public int getResponseId() {
  	return response.getRequestId();
  }
		
  
}
