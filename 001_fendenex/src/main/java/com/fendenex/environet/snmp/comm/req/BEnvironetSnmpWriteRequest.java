/*
 * Sends an SNMP write with an empty body and accepts the reply only when it parses as status '1'
 * with no data strings. Any other reply raises DdfResponseException carrying the raw frame as
 * text; otherwise an empty BEnvironetSnmpWriteResponse is returned.
 */
package com.fendenex.environet.snmp.comm.req;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpWriteResponse;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfWriteRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BEnvironetSnmpWriteRequest is used to write SNMP network data.
 */
public class BEnvironetSnmpWriteRequest extends BDdfWriteRequest {

	//region Type

	@Override
	public Type getType() { return TYPE; }

	public static final Type TYPE = Sys.loadType(BEnvironetSnmpWriteRequest.class);

	//endregion Type

	@Override
	public boolean isGroupable() { 
		EnvironetLogging.coreTrace(this, "isGroupable called on Write Request");
		// Tells the framework that this write may not be grouped with other requests.
		return false; 
	}
	
	@Override
	public byte[] toByteArray() { return new byte[0]; }
	
	@Override
	public BIDdfResponse processReceive(IDdfDataFrame receiveFrame) throws DdfResponseException {
		EnvironetLogging.coreTrace(this, "processReceive: sz="+receiveFrame.getFrameSize());
		SnmpResponse response = new SnmpResponse(receiveFrame);
		// An empty reply frame keeps the default status '1' and has no data, so it passes this
		// check.
		if (!response.isOk() || response.getDataSize() != 0) {
			throw new DdfResponseException("SNMP bad write response - "+
					new String(receiveFrame.getFrameBytes()));
		}
		return new BEnvironetSnmpWriteResponse();
	}
}
