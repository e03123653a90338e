/*
 * Starts an IMDG server on a free local port before any test, then builds in a shared station a
 * Modbus TCP gateway using the Environet poll scheduler, with one device and one numeric proxy
 * point, and waits for the device's uuid to appear as a key in the IMDG's last-successful-poll
 * map. The station is stopped before the IMDG is shut down.
 */
package com.fendenex.environet.modbus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.imdg.ImdgManager;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.tridium.modbusCore.client.point.BModbusClientNumericProxyExt;
import com.tridium.modbusTcp.BModbusTcpGateway;
import com.tridium.modbusTcp.BModbusTcpGatewayDevice;

import java.net.ServerSocket;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Environet poll scheduler on a Modbus gateway of a started station polls the poll groups of
 * the gateway's devices and records each poll of a device in the IMDG's last-successful-poll map.
 */
class BEnvironetBasicPollSchedulerTest {

	private static final BStation station = new BStation();

	@BeforeAll
	static void startImdg() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// IMDG server can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ImdgManager.SERVER_PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
		System.setProperty(ImdgManager.SERVER_HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ImdgManager.GROUP_NAME_PROPERTY, "modbus-poll-test");
		// Host, port and group name are all in place before the server is started.
		ImdgServerManager.getInstance().startup();
	}

	@AfterAll
	static void stop() {
		station.stopStation();
		ImdgServerManager.getInstance().shutdown();
	}

	@Test
	void pollOfADevicesPointsRecordsTheDevicesLastSuccessfulPoll() throws InterruptedException {
		BDriverContainer drivers = new BDriverContainer();
		station.add("Drivers", drivers);
		BModbusTcpGateway gateway = new BModbusTcpGateway();
		gateway.setIpAddress("127.0.0.1");
		gateway.setPollScheduler(new BEnvironetBasicPollScheduler());
		drivers.add("Gateway", gateway);
		BModbusTcpGatewayDevice device = new BModbusTcpGatewayDevice();
		BDeviceData data = new BDeviceData();
		// The uuid is the key the poll is recorded under, which the wait loop below checks.
		data.setUuid("meter-id");
		device.add("DeviceData", data);
		gateway.add("meter", device);
		BNumericPoint kw = new BNumericPoint();
		kw.setProxyExt(new BModbusClientNumericProxyExt());
		((BComponent) device.get("points")).add("kw", kw);
		station.startStation();

		// Waits up to 5 s, checking every 50 ms, for the first recorded poll.
		long end = System.currentTimeMillis() + 5000;
		while (ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, "meter-id") == null) {
			assertTrue(System.currentTimeMillis() < end, "no poll recorded");
			Thread.sleep(50);
		}
	}
}
