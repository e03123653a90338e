package com.fendenex.environet.snmp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP peer of the driver tests: snmp4j on a free loopback UDP port, answering GET, GETNEXT
 * and SET (v1 and v2c, any community) from its map of values. A GET of an OID it does not hold
 * answers noSuchName.
 */
public final class SnmpPeer
	implements CommandResponder, AutoCloseable
{
	public final Map<OID, Variable> values = new ConcurrentSkipListMap<>();

	private final Snmp snmp;

	private final int port;

	public SnmpPeer() throws IOException {
		// Port 0 lets the operating system pick a free port, and the chosen port is read back from
		// the transport once it is listening.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		snmp.listen();
		port = transport.getListenAddress().getPort();
	}

	public int getPort() {
		return port;
	}

	public SnmpPeer put(String oid, Variable value) {
		values.put(new OID(oid), value);
		return this;
	}

	@Override
	public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		if (request == null) return;
		// Cloning keeps the request ID and the binding list, so each binding can be overwritten in
		// place and the reply still matches the request.
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(PDU.noError);
		response.setErrorIndex(0);
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			OID oid = vb.getOid();
			Variable value = null;
			if (request.getType() == PDU.GETNEXT) {
				OID next = null;
				// Because the keys are ascending, the first key greater than the requested OID is
				// its successor. For example, with keys 1.3.6.1.2 and 1.3.6.1.5, a GETNEXT of
				// 1.3.6.1.3 answers 1.3.6.1.5. Past the last key the value stays null.
				for (OID o : values.keySet()) if (o.compareTo(oid) > 0) { next = o; break; }
				if (next != null) { oid = next; value = values.get(next); }
			} else if (request.getType() == PDU.SET) {
				// SET stores every value it is given without any check and echoes it back, so a
				// later GET returns the new value.
				values.put(oid, vb.getVariable());
				value = vb.getVariable();
			} else {
				value = values.get(oid);
			}
			// The error index is 1-based. A later missing binding overwrites an earlier index, so
			// only the last failure is reported. A failed binding keeps its requested OID with a
			// Null value.
			if (value == null) {
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				response.set(i, new VariableBinding(vb.getOid(), Null.instance));
			} else {
				response.set(i, new VariableBinding(oid, value));
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
				event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
				event.getStateReference(), new StatusInformation());
		} catch (Exception e) {
			// Checked dispatcher errors are rethrown unchecked because processPdu cannot declare
			// them.
			throw new IllegalStateException(e);
		}
		event.setProcessed(true);
	}

	@Override
	public void close() throws IOException {
		snmp.close();
	}
}
