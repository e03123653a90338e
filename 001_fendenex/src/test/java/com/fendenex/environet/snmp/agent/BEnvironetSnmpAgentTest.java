/*
 * One station is built and started for the whole class. The agent the network holds is then
 * pointed at a free loopback port, and a snmp4j client is opened. After each test, disableAgent
 * empties the alarm table and disables the agent, so each test enables it again after adding its
 * own exports or alarms. get sends a single-binding v2c GET and returns the text of the answered
 * value. The tests cover the value and status columns of exported points, the fault text of an
 * export whose target is missing, alarm-table rows fed through the alarm service's SNMP recipient,
 * and the agent's status when its port is already bound.
 */
package com.fendenex.environet.snmp.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.table.BEnvironetSnmpExportObject;
import com.fendenex.environet.table.BEnvironetSnmpNumericExport;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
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
 * on a loopback port, read with an SNMP get from snmp4j. One station for the class: the station
 * module keeps the first alarm service it finds.
 */
@Timeout(60)
class BEnvironetSnmpAgentTest {

	/**
	 * This is the uuid column of the alarm table, with the row index appended. The first row after
	 * a clear is ".1".
	 */
	static final String ALARM_UUID = "1.3.6.1.4.1.21239.1.3.1.2";

	/**
	 * The field is static, so JUnit fills it before the BeforeAll method. It becomes the station
	 * home shared by every test.
	 */
	@TempDir
	static Path home;

	private static final BStation station = new BStation();
	private static BAlarmService alarmService;
	private static BFolder points;
	private static BEnvironetSnmpAgent agent;
	private static Snmp snmp;
	private static int port;

	@BeforeAll
	static void startStation() throws IOException {
		// This is set before any component is added, so anything the station writes goes to the
		// temporary home.
		System.setProperty("baja.stationHome", home.toString());
		BFolder services = new BFolder();
		station.add("Services", services);
		alarmService = new BAlarmService();
		services.add("AlarmService", alarmService);
		BFolder drivers = new BFolder();
		station.add("Drivers", drivers);
		drivers.add("EnvironetSnmpNetwork", new BEnvironetSnmpNetwork());
		points = new BFolder();
		station.add("Points", points);
		station.startStation();

		// The agent is looked up only after startStation, as the first agent child of the network.
		agent = ((BEnvironetSnmpNetwork) drivers.get("EnvironetSnmpNetwork")).getChildren(BEnvironetSnmpAgent.class)[0];
		// The port is only written into the parameters here. The agent binds it when a test
		// enables it.
		port = freePort();
		agent.getSnmpParameters().setIpAddress("127.0.0.1");
		agent.getSnmpParameters().setPort(port);
		// The client listens on an ephemeral port of its own to receive the agent's responses.
		snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
	}

	@AfterAll
	static void stopStation() throws IOException {
		snmp.close();
		station.stopStation();
	}

	@AfterEach
	void disableAgent() {
		// Clearing makes the next alarm take row 1 again, which the alarm test relies on when it
		// runs after another test.
		agent.clearSnmpAlarmTable();
		agent.setEnabled(false);
	}

	/**
	 * The socket is closed as soon as the OS has chosen a port, so the returned number is free for
	 * the agent to bind.
	 */
	static int freePort() throws IOException {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private String get(String oid) throws IOException {
		// With a 2 s timeout and one retry, an agent that never answers fails the assertNotNull
		// after about 4 s, well inside the class timeout.
		CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(2000);
		target.setRetries(1);
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(new OID(oid)));
		ResponseEvent<UdpAddress> rsp = snmp.get(pdu, target);
		assertNotNull(rsp.getResponse(), "no response from the agent for " + oid);
		// Only the first binding is read. For an absent row the variable is an exception value
		// whose text is "noSuchObject", as the alarm test expects.
		return rsp.getResponse().get(0).getVariable().toString();
	}

	@Test
	void getReadsTheExportedPointValues() throws IOException {
		BNumericWritable numeric = new BNumericWritable();
		BBooleanWritable bool = new BBooleanWritable();
		// The trueText facet is what makes the agent serve "On" rather than "true" for this point.
		bool.setFacets(BFacets.make(BFacets.make("trueText", "On"), BFacets.make("falseText", "Off")));
		BEnumWritable enumPoint = new BEnumWritable();
		BStringWritable string = new BStringWritable();
		points.add("temp", numeric);
		points.add("fan", bool);
		points.add("mode", enumPoint);
		points.add("label", string);
		numeric.set(BDouble.make(21.5));
		bool.set(BBoolean.TRUE);
		// Ordinal 2 in the range off, auto, cool selects "cool", the text the agent serves.
		enumPoint.set(BDynamicEnum.make(2, BEnumRange.make(new String[] { "off", "auto", "cool" })));
		string.set(BString.make("rack 4"));
		// Exports are added in child order, so export indexes 0 to 3 match temp, fan, mode and
		// label in the assertions below.
		for (Object point : points.getChildComponents()) {
			agent.getExports().addObject(point);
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

		// The value is changed after export, and 22 now reads as "22.0", so each GET reads the
		// point's current value.
		numeric.set(BDouble.make(22));
		assertEquals("22.0", get(exports.get(0).getObjectIdentifier()));
	}

	/**
	 * The record is offnormal in defaultAlarmClass with the given uuid. Routed through the alarm
	 * service, it reaches the SNMP recipient, which adds a table row once addToSnmpAlarmTable is
	 * set.
	 */
	private void routeAlarm(String uuid) {
		BAlarmRecord r = new BAlarmRecord();
		r.setUuid(BUuid.make(uuid));
		r.setTimestamp(BAbsTime.make());
		r.setSourceState(BSourceState.offnormal);
		r.setAlarmClass("defaultAlarmClass");
		alarmService.routeAlarm(r);
	}

	@Test
	void alarmTableFillsKeepsItsRowsOverARestartAndIsCleared() throws IOException {
		// This is the first SNMP recipient child of the alarm service. Its flag is not reset by
		// disableAgent, so the test clears it itself at the end.
		BEnvironetSnmpRecipient recipient = alarmService.getChildren(BEnvironetSnmpRecipient.class)[0];
		recipient.setAddToSnmpAlarmTable(true);
		agent.setEnabled(true);
		String uuid1 = "00000000-0000-0000-0000-000000000001";
		String uuid2 = "00000000-0000-0000-0000-000000000002";
		routeAlarm(uuid1);
		routeAlarm(uuid2);
		// the uuid column (.1.3.1.2) gets one row per alarm
		assertEquals(uuid1, get(ALARM_UUID + ".1"));
		assertEquals(uuid2, get(ALARM_UUID + ".2"));

		// After the restart, row 2 still answers with the second uuid, so the rows are kept across
		// the restart.
		agent.restartAgent();
		assertEquals(uuid2, get(ALARM_UUID + ".2"));

		agent.clearSnmpAlarmTable();
		// Once cleared, row 1 no longer exists, and the next alarm takes index 1 again.
		assertEquals("noSuchObject", get(ALARM_UUID + ".1"));
		routeAlarm("00000000-0000-0000-0000-000000000003");
		assertEquals("00000000-0000-0000-0000-000000000003", get(ALARM_UUID + ".1"));
		recipient.setAddToSnmpAlarmTable(false);
	}

	@Test
	void anExportWhoseTargetIsNoPointReportsAFault() throws IOException {
		BEnvironetSnmpNumericExport export = new BEnvironetSnmpNumericExport();
		// This ord names a slot that does not exist under Points, so the export cannot resolve its
		// object.
		export.setObjectOrd(BOrd.make("station:|slot:/Points/missing"));
		agent.getExports().add("broken", export);
		agent.setEnabled(true);

		String oid = export.getObjectIdentifier();
		assertEquals("", get(oid));
		// Swapping column 3 for 4 in the same row reads the status column, and column 5 holds the
		// fault text checked next.
		assertEquals("{fault}", get(oid.replace(".1.6.1.2.1.3.", ".1.6.1.2.1.4.")));
		assertTrue(get(oid.replace(".1.6.1.2.1.3.", ".1.6.1.2.1.5.")).startsWith("Unable to resolve objectOrd"));
		// Removing the export keeps it from showing up in the other tests' export list.
		agent.getExports().remove("broken");
	}

	@Test
	void aTakenPortFaultsTheAgentAndRestartStartsNoStoppedAgent() throws IOException {
		// The agent's port is held on loopback while the agent is enabled, so its start fails and
		// it reports fault. The socket is closed when the block ends.
		try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))) {
			agent.setEnabled(true);
			assertEquals(BStatus.fault, agent.getStatus());
		}
		// a failed start leaves no agent running, and restartAgent only restarts a running one
		agent.restartAgent();
		// With no agent running, restartAgent starts nothing and the status stays fault.
		assertEquals(BStatus.fault, agent.getStatus());

		// Toggling enabled off and on starts the agent again, and now that the port is free its
		// status becomes ok.
		agent.setEnabled(false);
		agent.setEnabled(true);
		assertEquals(BStatus.ok, agent.getStatus());
	}
}
