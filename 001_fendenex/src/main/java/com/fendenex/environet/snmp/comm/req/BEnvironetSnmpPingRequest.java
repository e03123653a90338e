/*
 * Builds the SNMP ping for the driver framework and answers it: the request body is the list of
 * OIDs to query, and the reply frame is passed whole to BEnvironetSnmpPingResponse. The OIDs come
 * from the ping parameters when they are BEnvironetSnmpPingParams, and from that class's default
 * list otherwise. The constructors only pass their arguments to BDdfPingRequest and trace them,
 * and the discoverer is held for the discover-request interface.
 */
package com.fendenex.environet.snmp.comm.req;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpPingResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import java.util.List;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Performs simple SNMP-Get commands to get some of the common ovject identifies.
 *  <p>
 * This class extends {@link BDdfPingRequest BDdfPingRequest}
 * and adds a {@link BEnvironetSnmpDeviceId BEnvironetSnmpDeviceId}
 * object into the discoverParameters property.
 */
public class BEnvironetSnmpPingRequest
	extends BDdfPingRequest
	implements BIDdfDiscoverRequest {

	/**
	 * Slot for the {@code discoverParameters} property.
	 * @see #getDiscoverParameters
	 * @see #setDiscoverParameters
	 */
	public static final Property discoverParameters = newProperty(0, new BEnvironetSnmpDeviceId(), null);

	/**
	 * Get the {@code discoverParameters} property.
	 * @see #discoverParameters
	 */
	public BDdfIdParams getDiscoverParameters() { return (BDdfIdParams)get(discoverParameters); }

	/**
	 * Set the {@code discoverParameters} property.
	 * @see #discoverParameters
	 */
	public void setDiscoverParameters(BDdfIdParams v) { set(discoverParameters, v, null); }

	//region Type

	@Override
	public Type getType() { return TYPE; }

	public static final Type TYPE = Sys.loadType(BEnvironetSnmpPingRequest.class);

	//endregion Type

	@Override
	public BIDdfResponse processReceive(IDdfDataFrame receiveFrame)
			throws DdfResponseException {
		// The IP lookup and the byte dump are built only when tracing is on, so they cost nothing
		// otherwise.
		if (EnvironetLogging.isTraceEnabled()) {
			BDdfIdParams params = getDiscoverParameters();
			String ip = getIpAddress(params);
			EnvironetLogging.coreTrace(this, "processReceive(): ip="+ip+"  size="+receiveFrame.getFrameSize()+"  contents="+
					EnvironetLogging.dumpBytes(receiveFrame.getFrameBytes(), receiveFrame.getFrameSize()));
		}		
		// No status or content check is made here; the whole frame goes to the response type.
		return new BEnvironetSnmpPingResponse(receiveFrame);
	}

	@Override
	public byte[] toByteArray() {
		// The OIDs go out separated by spaces in the platform default charset; with the defaults
		// the body is "1.3.6.1.2.1.1.1.0 1.3.6.1.2.1.1.2.0 1.3.6.1.2.1.1.5.0".
		String oids = StringUtils.join(getPingOids(), " ", false);
		return oids.getBytes();
	}

	/**
	 * This is only stored for the getter and stays null until setDiscoverer is called.
	 */
	private IDdfDiscoverer discoverer = null;

	@Override
	public IDdfDiscoverer getDiscoverer() { return discoverer; }
	
	@Override
	public void setDiscoverer(IDdfDiscoverer discoverer) { this.discoverer = discoverer; }	
	
	public BEnvironetSnmpPingRequest() {
		EnvironetLogging.coreTrace(this, "constructor");
	}

	/**
	 * Construct a new DdfPingRequest
	 */
	public BEnvironetSnmpPingRequest(BDdfDevice ddfDevice) {
		super(ddfDevice);
		// Each link is checked for null before the id is read, and the IP is looked up only when
		// tracing is on.
		if (ddfDevice != null && ddfDevice.getDeviceId() != null && EnvironetLogging.isTraceEnabled()) {
			BDdfIdParams deviceParams = ddfDevice.getDeviceId();
			String ip = getIpAddress(deviceParams);
			EnvironetLogging.coreTrace(this, "constructor: ddfDevice="+ddfDevice+"(ip="+ip);
		}
		// This logs in every case, so with tracing on a device that has an id is logged twice.
		EnvironetLogging.coreTrace(this, "constructor: ddfDevice="+ddfDevice);
	}
	public BEnvironetSnmpPingRequest(BRelTime responseTimeout,
			int maxRetryCount, BDdfDevice ddfDevice) {
		super(responseTimeout, maxRetryCount, ddfDevice);
		EnvironetLogging.coreTrace(this, 
				"constructor:   responseTimeout="+responseTimeout+
				"  maxRetryCount="+maxRetryCount+"  ddfDevice="+ddfDevice);
	}
	public BEnvironetSnmpPingRequest(BDdfIdParams deviceId, BIDdfPingParams pingParams) {
		super(deviceId, pingParams);
		EnvironetLogging.coreTrace(this, "constructor:   deviceId="+deviceId+"(ip="+getIpAddress(deviceId)+
				"  pingParams="+pingParams);
	}
	public BEnvironetSnmpPingRequest(BRelTime responseTimeout,
			int maxRetryCount, BDdfIdParams deviceId, BIDdfPingParams pingParams) {
		super(responseTimeout, maxRetryCount, deviceId, pingParams);
		EnvironetLogging.coreTrace(this, 
				"constructor:   responseTimeout="+responseTimeout+
				"  maxRetryCount="+maxRetryCount+"  deviceId="+deviceId+
				"(ip="+getIpAddress(deviceId)+"  pingParams="+pingParams);
	}
	
	/**
	 * Fetch the ping OID list.
	 */
	public List<String> getPingOids() {
		List<String> pingOids = null;
		BDdfIdParams params = getPingParameters();
		// Any other parameter type, and null, falls back to a fresh copy of the three default
		// OIDs; a BEnvironetSnmpPingParams whose oids text is blank yields an empty list rather
		// than the defaults.
		if (params instanceof BEnvironetSnmpPingParams) {
			pingOids = ((BEnvironetSnmpPingParams)params).getPingOidList();
		} else {
			pingOids = BEnvironetSnmpPingParams.getDefaultPingOidList();
		}
		return pingOids;
	}

	private String getIpAddress(BDdfIdParams deviceId) {
		// instanceof is false for null, so a null id also gives "<unknown>".
		return (deviceId instanceof BEnvironetSnmpDeviceId) ?
				(((BEnvironetSnmpDeviceId)deviceId).getIpAddress()) : "<unknown>";
	}	
}
