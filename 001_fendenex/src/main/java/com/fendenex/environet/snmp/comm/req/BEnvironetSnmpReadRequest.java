package com.fendenex.environet.snmp.comm.req;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpReadResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfReadRequest;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  For the BMS, the SNMP "get" (short name in SNMP) is accomplished by the "read" (read name in BMS).
 *  <p>
 * This contains parameters which describe an SNMP read that is required
 * to read an SNMP-Get value.
 * <p>
 * This class extends {@link BDdfReadRequest BDdfReadRequest}
 * and adds a {@link BDdfIdParams BDdfIdParams}
 * object into the discoverParams property.
 */
public class BEnvironetSnmpReadRequest extends BDdfReadRequest  implements BIDdfDiscoverRequest {

	/**
	 * Slot for the {@code discoverParameters} property.
	 * <p>
	 * This contains parameters which describe an SNMP read that is required
	 * to read an SNMP-Get value.
	 * <p>
	 * This class extends {@link BDdfReadRequest BDdfReadRequest}
	 * and adds a {@link BDdfIdParams BDdfIdParams}
	 * object into the discoverParams property.
	 * @see #getDiscoverParameters
	 * @see #setDiscoverParameters
	 */
	public static final Property discoverParameters = newProperty(0, new BEnvironetSnmpReadParams(), null);

	/**
	 * Get the {@code discoverParameters} property.
	 * <p>
	 * This contains parameters which describe an SNMP read that is required
	 * to read an SNMP-Get value.
	 * <p>
	 * This class extends {@link BDdfReadRequest BDdfReadRequest}
	 * and adds a {@link BDdfIdParams BDdfIdParams}
	 * object into the discoverParams property.
	 * @see #discoverParameters
	 */
	public BDdfIdParams getDiscoverParameters() { return (BDdfIdParams)get(discoverParameters); }

	/**
	 * Set the {@code discoverParameters} property.
	 * <p>
	 * This contains parameters which describe an SNMP read that is required
	 * to read an SNMP-Get value.
	 * <p>
	 * This class extends {@link BDdfReadRequest BDdfReadRequest}
	 * and adds a {@link BDdfIdParams BDdfIdParams}
	 * object into the discoverParams property.
	 * @see #discoverParameters
	 */
	public void setDiscoverParameters(BDdfIdParams v) { set(discoverParameters, v, null); }

	//region Type

	@Override
	public Type getType() { return TYPE; }

	/**
	 * Required by the Baja type system for this component to load.
	 */
	public static final Type TYPE = Sys.loadType(BEnvironetSnmpReadRequest.class);

	//endregion Type
	
	@Override
	public byte[] toByteArray() {
		// The payload is the single object identifier; any other parameter type sends an empty
		// payload.
		BDdfIdParams readParams = getReadParameters();
		if (readParams instanceof BEnvironetSnmpReadParams) {
			return ((BEnvironetSnmpReadParams)readParams).getObjectIdentifier().getBytes();
		} else {
			return new byte[0];
		}
	}

	@Override
	public boolean isGroupable() {
		EnvironetLogging.coreTrace(this, "isGroupable called on Read Request");
		// Returning true lets the framework group this read with others.
		return true; 
	}
	
	@Override
	public BIDdfResponse processReceive(IDdfDataFrame receiveFrame) throws DdfResponseException {
		EnvironetLogging.coreTrace(this, "ReadRequest.processReceive(): size="+receiveFrame.getFrameSize());
		BDdfIdParams readParams = getReadParameters();
		// For parameters of any other type, null is returned and the frame is not parsed.
		if (readParams instanceof BEnvironetSnmpReadParams) {
			return new BEnvironetSnmpReadResponse(receiveFrame, (BEnvironetSnmpReadParams)readParams);
		} else {
			return null;
		}
	}
	
	/**
	 * Package-private and set by the discovery framework; null outside discovery.
	 */
	IDdfDiscoverer discoverer = null;
	
	@Override
	public IDdfDiscoverer getDiscoverer() { return discoverer; }
	
	@Override
	public void setDiscoverer(IDdfDiscoverer discoverer) { this.discoverer = discoverer; }	
}
