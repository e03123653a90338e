package com.fendenex.environet.snmp.traps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.niagara.admin.svc.NiagaraConfigurationService;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.parameters.BSnmpV3Authentication;
import com.fendenex.environet.util.EnvironetUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP network's trap receiver on a loopback port: a trap sent by snmp4j from a device's
 * address becomes an alarm of the device's trap alarm class. One station for the class: the
 * station module keeps the first alarm service it finds.
 */
@Timeout(60)
class BEnvironetTrapReceiverTest {

	@TempDir
	static Path home;

	private static final BStation station = new BStation();
	private static BAlarmService alarmService;
	private static BEnvironetTrapReceiver receiver;
	private static BEnvironetSnmpDevice device;
	private static Snmp sender;
	private static int port;

	@BeforeAll
	static void startStation() throws IOException {
		System.setProperty("baja.stationHome", home.toString());
		Files.createDirectories(home.resolve("StandardMibs"));
		BFolder services = new BFolder();
		station.add("Services", services);
		alarmService = new BAlarmService();
		services.add("AlarmService", alarmService);
		// SlotPath.escape turns each space into "$20", so the class is later looked up and
		// compared as "Info$20Alarm$20Class".
		alarmService.add(SlotPath.escape("Info Alarm Class"), new BAlarmClass());
		BDriverContainer drivers = new BDriverContainer();
		station.add("Drivers", drivers);
		BEnvironetSnmpNetwork network = new BEnvironetSnmpNetwork();
		drivers.add("EnvironetSnmpNetwork", network);
		device = new BEnvironetSnmpDevice();
		// The device stays disabled, yet the first test shows its traps still raise alarms. The
		// inform test shows that its trap setting decides whether they do.
		device.setEnabled(false);
		((BEnvironetSnmpDeviceId) device.getDeviceId()).setIpAddress("127.0.0.1");
		// This address equals the sender's bind address, which is how the receiver matches
		// incoming traps to this device.
		device.getSnmpTraps().setSnmpTrapsEnabled(true);
		device.add("AlarmSum", new BAlarmSum());
		network.add("ups", device);
		station.startStation();

		receiver = network.getEnvironetTrapReceiver();
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		// The port is only configured here. The receiver starts listening when a test enables it.
		receiver.setPort(port);
		// the sender's own security protocols and models, apart from the shared ones the receiver uses
		SecurityProtocols protocols = new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.none);
		protocols.addAuthenticationProtocol(new AuthSHA());
		// The engine ID is generated locally and engine boots start at 0. The same ID is handed to
		// MPv3 below.
		USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
		// The user has SHA authentication and no privacy, matching the AUTH_NOPRIV target and the
		// receiver's v3 settings in the v3 test.
		usm.addUser(new UsmUser(new OctetString("station"), AuthSHA.ID, new OctetString("authpass123"), null, null));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(usm.getLocalEngineID().getValue(), null,
				protocols, SecurityModels.getCollection(new SecurityModel[] { usm }), CounterSupport.getInstance()));
		sender = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
		sender.listen();
	}

	@AfterAll
	static void stopStation() throws IOException {
		sender.close();
		station.stopStation();
	}

	@AfterEach
	void disableReceiver() {
		receiver.setEnabled(false);
		// The inform test turns the device's traps off, and restoring them here keeps the other
		// tests independent of test order.
		device.getSnmpTraps().setSnmpTrapsEnabled(true);
	}

	/**
	 * sysUpTime and snmpTrapOID come first, as v2c and v3 notifications lay them out. The third
	 * binding carries the text that awaitAlarm looks for in the alarm details.
	 */
	private static PDU trap(PDU pdu, int type, String text) {
		pdu.setType(type);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99.0.1")));
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99.1.1"), new OctetString(text)));
		return pdu;
	}

	private static Target<UdpAddress> v2cTarget() {
		// The timeout only matters for INFORM, which waits for a reply. A plain TRAP send returns
		// without one.
		CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(2000);
		return target;
	}

	private static List<BAlarmRecord> alarms() throws IOException {
		List<BAlarmRecord> list = new ArrayList<>();
		// The try block closes the connection. scan walks every record in the database, including
		// alarms from earlier tests.
		try (AlarmDbConnection c = alarmService.getAlarmDb().getDbConnection(null)) {
			Cursor<BAlarmRecord> cur = c.scan();
			while (cur.next()) {
				list.add(cur.get());
			}
		}
		return list;
	}

	/** The alarm with the text in its details, waited for up to 5 seconds; null if none. */
	private static BAlarmRecord awaitAlarm(String text) throws Exception {
		// 100 passes with 50 ms sleeps give about 5 s before null is returned. Each pass rescans
		// the whole database.
		for (int i = 0; i < 100; i++) {
			for (BAlarmRecord r : alarms()) {
				// The empty default lets records without a details field be skipped instead of
				// failing.
				if (r.getAlarmData().gets("details", "").contains(text)) {
					return r;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void enableReceiver() throws InterruptedException {
		receiver.setEnabled(true);
		// the listener binds its port on its own thread
		Thread.sleep(300);
	}

	@Test
	void trapFromADeviceBecomesAnAlarmOfItsTrapAlarmClass() throws Exception {
		BAlarmClass info = (BAlarmClass) alarmService.get("Info$20Alarm$20Class");
		// Counts are taken before sending, so the assertions check a change of one regardless of
		// alarms other tests raised.
		int alarmsBefore = info.getTotalAlarmCount();
		int infoCountBefore = EnvironetUtils.getAlarmSum(device).getStatusCounts().getInfoCount();
		enableReceiver();
		sender.send(trap(new PDU(), PDU.TRAP, "battery low"), v2cTarget());

		BAlarmRecord alarm = awaitAlarm("battery low");
		assertNotNull(alarm, "no alarm for the trap");
		assertEquals("Info$20Alarm$20Class", alarm.getAlarmClass());
		assertEquals(alarmsBefore + 1, info.getTotalAlarmCount());
		// the device's alarm summary counts the trap as an info alarm
		assertEquals(infoCountBefore + 1, EnvironetUtils.getAlarmSum(device).getStatusCounts().getInfoCount());

		// restartTrapReceiver closes the port and listens again
		receiver.restartTrapReceiver();
		// The receiver rebinds on its own thread, so the test waits before sending again.
		Thread.sleep(300);
		sender.send(trap(new PDU(), PDU.TRAP, "battery replaced"), v2cTarget());
		assertNotNull(awaitAlarm("battery replaced"), "no alarm after the restart");
	}

	/** Enabled with a new port in one update of the station's settings, the receiver listens on the new port. */
	@Test
	void receiverEnabledWithANewPortInOneUpdateListensOnIt() throws Exception {
		// Moving the receiver to the wrong port first means a trap can only arrive if the
		// configuration update moves it back to the original port.
		receiver.setPort(port + 1);
		NiagaraConfigurationDto update = new NiagaraConfigurationDto();
		update.setTrapsEnabled(true);
		update.setTrapsPort(port);
		// The update enables traps and sets the port together. The next trap reaches the receiver
		// only if both take effect.
		new NiagaraConfigurationService().updateConfiguration(update);
		Thread.sleep(300);
		sender.send(trap(new PDU(), PDU.TRAP, "mains restored"), v2cTarget());
		assertNotNull(awaitAlarm("mains restored"), "no alarm on the new port");
	}

	@Test
	void anInformIsAnsweredAndRaisesNoAlarmWhileTheDevicesTrapsAreOff() throws Exception {
		device.getSnmpTraps().setSnmpTrapsEnabled(false);
		enableReceiver();
		// An INFORM send blocks until the receiver replies or the 2 s timeout passes, so a null
		// response means the receiver never answered.
		ResponseEvent<UdpAddress> rsp = sender.send(trap(new PDU(), PDU.INFORM, "door open"), v2cTarget());

		assertNotNull(rsp.getResponse(), "the inform was not answered");
		assertEquals(PDU.RESPONSE, rsp.getResponse().getType());
		// With the device's traps off, the full 5 s poll finds nothing and returns null.
		assertEquals(null, awaitAlarm("door open"));
	}

	@Test
	void v3TrapOfTheConfiguredUserBecomesAnAlarm() throws Exception {
		BEnvironetV3TrapConfiguration v3 = receiver.getEnvironetV3TrapConfiguration();
		v3.setUserName("station");
		// The enum's string form is what the configuration stores as the protocol name.
		v3.setAuthProtocol(BSnmpV3Authentication.sha1.toString());
		v3.setAuthPassword(BPassword.make("authpass123"));
		enableReceiver();

		UserTarget<UdpAddress> target = new UserTarget<>();
		target.setAddress(new UdpAddress("127.0.0.1/" + port));
		target.setVersion(SnmpConstants.version3);
		target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
		target.setSecurityName(new OctetString("station"));
		// v3 needs a ScopedPDU. The receiver must authenticate user "station" with SHA before any
		// alarm is raised.
		sender.send(trap(new ScopedPDU(), PDU.TRAP, "v3 smoke alarm"), target);

		assertNotNull(awaitAlarm("v3 smoke alarm"), "no alarm for the v3 trap");
	}
}
