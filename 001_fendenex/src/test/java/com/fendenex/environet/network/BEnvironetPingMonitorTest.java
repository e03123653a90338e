/*
 * Builds one station for the whole class and shares it across both tests. The station holds an
 * alarm service, the Environet service, the SNMP network and a Modbus gateway. After the station
 * starts, the IMDG member is started by hand and the Environet monitor is put into the station.
 * Each test adds its own devices through device() and reads the IMDG's last-successful-poll map
 * through lastPoll(). Because the Modbus network is shared, each test flags it and calls
 * addToNetwork itself, so neither test depends on the other running first.
 */
package com.fendenex.environet.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.evo.imdg.ImdgManager;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.tridium.modbusTcp.BModbusTcpGateway;
import com.tridium.modbusTcp.BModbusTcpGatewayDevice;

import java.net.ServerSocket;

import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Environet ping monitor in a started station: it replaces the ping monitor of the SNMP
 * network (and of a network flagged to use it), and records the time of a successful ping of a
 * device in the IMDG's last-successful-poll map, unless the device is to be ignored.
 */
class BEnvironetPingMonitorTest {

	/**
	 * Static, so the station and both networks live across the two tests until stopStation runs.
	 */
	private static final BStation station = new BStation();
	private static final BEnvironetSnmpNetwork snmp = new BEnvironetSnmpNetwork();
	private static final BModbusTcpGateway modbus = new BModbusTcpGateway();

	@BeforeAll
	static void startStation() throws Exception {
		// Port 0 makes the OS pick a free port. The socket is closed before the IMDG member
		// starts, so the member can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ImdgManager.SERVER_PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
		System.setProperty(ImdgManager.SERVER_HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ImdgManager.GROUP_NAME_PROPERTY, "ping-test");
		BFolder services = new BFolder();
		station.add("Services", services);
		services.add("AlarmService", new BAlarmService());
		services.add("EnvironetService", new BEnvironetService());
		BDriverContainer drivers = new BDriverContainer();
		station.add("Drivers", drivers);
		drivers.add("SnmpNetwork", snmp);
		drivers.add("ModbusGateway", modbus);
		// The order here is station start, then IMDG member startup, then addToStation, so the
		// monitor is added to networks that are already running.
		station.startStation();
		// The EnvironetService does both behind its licence check, which refuses here.
		ImdgServerManager.getInstance().startup();
		BEnvironetPingMonitor.addToStation();
	}

	@AfterAll
	static void stopStation() {
		station.stopStation();
		// The IMDG member is shut down only after the station has stopped.
		ImdgServerManager.getInstance().shutdown();
	}

	/**
	 * Each call adds a new child to the shared Modbus network, so the names must differ across
	 * tests. Here they are pdu, disabled and maintained, and the uuid becomes the name plus "-id",
	 * for example "pdu-id".
	 */
	private static BModbusTcpGatewayDevice device(String name) {
		BModbusTcpGatewayDevice device = new BModbusTcpGatewayDevice();
		BDeviceData data = new BDeviceData();
		device.add("DeviceData", data);
		modbus.add(name, device);
		// Set after it is placed: placing it in a running station gives it a new uuid.
		data.setUuid(name + "-id");
		return device;
	}

	/**
	 * Returns null when the map holds nothing for the uuid, which is how the tests tell that a
	 * ping was not recorded.
	 */
	private static Object lastPoll(String uuid) {
		return ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, uuid);
	}

	@Test
	void snmpNetworkGetsTheEnvironetMonitorAndAnsweredPingsAreRecorded() {
		assertTrue(snmp.getMonitor() instanceof BEnvironetPingMonitor);
		assertEquals(BBoolean.TRUE, snmp.get("useEnvironetPingMonitor"));
		assertEquals(BPingMonitor.class, modbus.getMonitor().getClass());
		assertEquals(BBoolean.FALSE, modbus.get("useEnvironetPingMonitor"));

		// The flag is set before addToNetwork is called, and only then does the gateway's monitor
		// become the Environet one.
		modbus.set("useEnvironetPingMonitor", BBoolean.TRUE);
		BEnvironetPingMonitor.addToNetwork(modbus);
		assertTrue(modbus.getMonitor() instanceof BEnvironetPingMonitor);

		BModbusTcpGatewayDevice device = device("pdu");
		// A failed ping leaves no entry, so the entry that appears after pingOk must come from the
		// successful ping.
		device.pingFail("timeout");
		assertNull(lastPoll("pdu-id"));
		device.pingOk();
		assertNotNull(lastPoll("pdu-id"));
	}

	@Test
	void disabledDevicesAndDevicesInMaintenanceAreIgnored() {
		// Repeated here so this test holds whether or not the other test has already swapped the
		// monitor.
		modbus.set("useEnvironetPingMonitor", BBoolean.TRUE);
		BEnvironetPingMonitor.addToNetwork(modbus);

		BModbusTcpGatewayDevice disabled = device("disabled");
		disabled.setEnabled(false);
		disabled.pingOk();
		assertNull(lastPoll("disabled-id"));

		BModbusTcpGatewayDevice maintained = device("maintained");
		BAlarmSum alarmSum = new BAlarmSum();
		maintained.add("AlarmSum", alarmSum);
		// The alarm sum's subscriptions are refreshed before it is put in maintenance, and only
		// then is the ping sent.
		alarmSum.refreshSubscriptions();
		alarmSum.setInMaintenance(true);
		maintained.pingOk();
		assertNull(lastPoll("maintained-id"));
	}
}
