package com.fendenex.environet.snmp.traps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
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
import javax.baja.naming.SlotPath;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP network's trap receiver on a loopback port: a trap sent by snmp4j from a device's
 * address becomes an alarm of the device's trap alarm class.
 */
@Timeout(60)
class BEnvironetTrapReceiverTest {

	@TempDir
	static Path home;

	private final BStation station = new BStation();
	private BAlarmService alarmService;
	private BEnvironetTrapReceiver receiver;
	private BEnvironetSnmpDevice device;
	private Snmp sender;
	private int port;

	@BeforeEach
	void startStation() throws IOException {
		System.setProperty("baja.stationHome", home.toString());
		Files.createDirectories(home.resolve("StandardMibs"));
		BFolder services = new BFolder();
		station.add("Services", services);
		alarmService = new BAlarmService();
		services.add("AlarmService", alarmService);
		alarmService.add(SlotPath.escape("Info Alarm Class"), new BAlarmClass());
		BFolder drivers = new BFolder();
		station.add("Drivers", drivers);
		BEnvironetSnmpNetwork network = new BEnvironetSnmpNetwork();
		drivers.add("EnvironetSnmpNetwork", network);
		device = new BEnvironetSnmpDevice();
		device.setEnabled(false);
		((BEnvironetSnmpDeviceId) device.getDeviceId()).setIpAddress("127.0.0.1");
		device.getSnmpTraps().setSnmpTrapsEnabled(true);
		device.add("AlarmSum", new BAlarmSum());
		network.add("ups", device);
		station.startStation();

		receiver = network.getEnvironetTrapReceiver();
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		receiver.setPort(port);
		sender = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
		sender.listen();
	}

	@AfterEach
	void stopStation() throws IOException {
		sender.close();
		station.stopStation();
	}

	private void sendTrap(String text) throws IOException {
		CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99.0.1")));
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99.1.1"), new OctetString(text)));
		sender.send(pdu, target);
	}

	private List<BAlarmRecord> alarms() throws IOException {
		List<BAlarmRecord> list = new ArrayList<>();
		try (AlarmDbConnection c = alarmService.getAlarmDb().getDbConnection(null)) {
			Cursor<BAlarmRecord> cur = c.scan();
			while (cur.next()) {
				list.add(cur.get());
			}
		}
		return list;
	}

	private BAlarmRecord awaitAlarm(int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<BAlarmRecord> list = alarms();
			if (list.size() >= count) {
				return list.get(count - 1);
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void trapFromADeviceBecomesAnAlarmOfItsTrapAlarmClass() throws Exception {
		receiver.setEnabled(true);
		System.out.println("DBG " + device.getSnmpTraps().getParent() + " / " + device.getSnmpTraps().getParent().getParentComponent().getSlotPath() + " / " + device.get("AlarmSum"));
		Thread.sleep(300);
		sendTrap("battery low");

		BAlarmRecord alarm = awaitAlarm(1);
		assertNotNull(alarm, "no alarm for the trap");
		assertEquals("Info$20Alarm$20Class", alarm.getAlarmClass());
		assertTrue(alarm.getAlarmData().gets("details", "").contains("battery low"), alarm.getAlarmData().toString());
		BAlarmClass info = (BAlarmClass) alarmService.get("Info$20Alarm$20Class");
		assertEquals(1, info.getTotalAlarmCount());
		// the device's alarm summary counts the trap as an info alarm
		assertEquals(1, EnvironetUtils.getAlarmSum(device).getStatusCounts().getInfoCount());

		// restartTrapReceiver closes the port and listens again
		receiver.restartTrapReceiver();
		Thread.sleep(300);
		sendTrap("battery replaced");
		alarm = awaitAlarm(2);
		assertNotNull(alarm, "no alarm after the restart");
		assertTrue(alarm.getAlarmData().gets("details", "").contains("battery replaced"));
	}
}
