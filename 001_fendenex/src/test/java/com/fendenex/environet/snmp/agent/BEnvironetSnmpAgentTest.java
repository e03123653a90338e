package com.fendenex.environet.snmp.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.table.BEnvironetSnmpExportObject;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.List;

import javax.baja.alarm.BAlarmService;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP agent the SNMP network adds, serving the station's points through its export table
 * on a loopback port, read with an SNMP get from snmp4j.
 */
@Timeout(60)
class BEnvironetSnmpAgentTest {

	@TempDir
	static Path home;

	private final BStation station = new BStation();
	private BFolder points;
	private BEnvironetSnmpAgent agent;
	private Snmp snmp;
	private int port;

	@BeforeEach
	void startStation() throws IOException {
		System.setProperty("baja.stationHome", home.toString());
		BFolder services = new BFolder();
		station.add("Services", services);
		services.add("AlarmService", new BAlarmService());
		BFolder drivers = new BFolder();
		station.add("Drivers", drivers);
		drivers.add("EnvironetSnmpNetwork", new BEnvironetSnmpNetwork());
		points = new BFolder();
		station.add("Points", points);
		station.startStation();

		agent = ((BEnvironetSnmpNetwork) drivers.get("EnvironetSnmpNetwork")).getChildren(BEnvironetSnmpAgent.class)[0];
		port = freePort();
		agent.getSnmpParameters().setIpAddress("127.0.0.1");
		agent.getSnmpParameters().setPort(port);
		snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
	}

	@AfterEach
	void stopStation() throws IOException {
		snmp.close();
		station.stopStation();
	}

	static int freePort() throws IOException {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private String get(String oid) throws IOException {
		CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(2000);
		target.setRetries(1);
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(new OID(oid)));
		ResponseEvent<UdpAddress> rsp = snmp.get(pdu, target);
		assertNotNull(rsp.getResponse(), "no response from the agent for " + oid);
		return rsp.getResponse().get(0).getVariable().toString();
	}

	@Test
	void getReadsTheExportedPointValues() throws IOException {
		BNumericWritable numeric = new BNumericWritable();
		BBooleanWritable bool = new BBooleanWritable();
		bool.setFacets(BFacets.make(BFacets.make("trueText", "On"), BFacets.make("falseText", "Off")));
		BEnumWritable enumPoint = new BEnumWritable();
		BStringWritable string = new BStringWritable();
		points.add("temp", numeric);
		points.add("fan", bool);
		points.add("mode", enumPoint);
		points.add("label", string);
		numeric.set(BDouble.make(21.5));
		bool.set(BBoolean.TRUE);
		enumPoint.set(BDynamicEnum.make(2, BEnumRange.make(new String[] { "off", "auto", "cool" })));
		string.set(BString.make("rack 4"));

		for (BFolder p : new BFolder[] { points }) {
			for (Object c : p.getChildComponents()) {
				agent.getExports().addObject(c);
			}
		}
		agent.setEnabled(true);

		List<BEnvironetSnmpExportObject> exports = agent.getExportPoints();
		assertEquals(4, exports.size());
		// settable points sit under the enterprise OID's read/write table, numbered by position
		assertEquals("1.3.6.1.4.1.21239.1.6.1.1.1.3.1", exports.get(0).getObjectIdentifier());
		assertEquals("21.5", get(exports.get(0).getObjectIdentifier()));
		assertEquals("On", get(exports.get(1).getObjectIdentifier()));
		assertEquals("cool", get(exports.get(2).getObjectIdentifier()));
		assertEquals("rack 4", get(exports.get(3).getObjectIdentifier()));
		// the status column of the same row
		assertEquals("{ok}", get("1.3.6.1.4.1.21239.1.6.1.1.1.4.1"));

		numeric.set(BDouble.make(22));
		assertEquals("22.0", get(exports.get(0).getObjectIdentifier()));
	}
}
