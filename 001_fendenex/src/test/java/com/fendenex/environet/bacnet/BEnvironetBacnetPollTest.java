package com.fendenex.environet.bacnet;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.imdg.ImdgManager;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.tridium.bacnet.stack.network.BNetworkPort;

import java.net.ServerSocket;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.point.BBacnetNumericProxyExt;
import javax.baja.bacnet.point.BBacnetPointFolder;
import javax.baja.bacnet.util.PollList;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Environet multi poll as the poll service of a network port in a started station: its
 * threads poll the subscribed poll lists, and an Environet BACnet device records each successful
 * poll in the IMDG's last-successful-poll map, under its own DeviceData or that of each of its
 * point folders. The stand-in has no BACnet link, so only a poll list with nothing to read
 * succeeds; a list with a point to read fails and records nothing.
 */
class BEnvironetBacnetPollTest {

	private static final BStation station = new BStation();
	private static final BEnvironetBacnetMultiPoll multiPoll = new BEnvironetBacnetMultiPoll();
	private static final BBacnetNetwork network = new BBacnetNetwork();

	@BeforeAll
	static void startStation() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes before the member binds it,
		// so the port is only likely to still be free.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ImdgManager.SERVER_PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
		System.setProperty(ImdgManager.SERVER_HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ImdgManager.GROUP_NAME_PROPERTY, "bacnet-poll-test");
		// The member starts after the three properties are set, so it reads this port, host and
		// group.
		ImdgServerManager.getInstance().startup();
		BDriverContainer drivers = new BDriverContainer();
		station.add("Drivers", drivers);
		drivers.add("BacnetNetwork", network);
		BFolder stack = new BFolder();
		station.add("Stack", stack);
		BNetworkPort port = new BNetworkPort();
		// The multi poll is set on the port before the port joins the station, so starting the
		// station starts it as the port's poll service.
		port.setPollService(multiPoll);
		stack.add("IpPort", port);
		station.startStation();
	}

	@AfterAll
	static void stopStation() {
		// The station stops before the member, so no poll thread writes to the map after it shuts
		// down.
		station.stopStation();
		ImdgServerManager.getInstance().shutdown();
	}

	private static BEnvironetBacnetDevice device(String name, BComponent dataHolder, String uuid) {
		BEnvironetBacnetDevice device = new BEnvironetBacnetDevice();
		network.add(name, device);
		BDeviceData data = new BDeviceData();
		// With no holder given, the DeviceData goes on the device itself.
		dataHolder = dataHolder == null ? device : dataHolder;
		dataHolder.add("DeviceData", data);
		// Set after it is placed: placing it in a running station gives it a new uuid.
		data.setUuid(uuid);
		return device;
	}

	private static Object lastPoll(String uuid) {
		return ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, uuid);
	}

	private static void waitForLastPoll(String uuid) throws InterruptedException {
		// Checks every 50 ms and gives up after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (lastPoll(uuid) == null) {
			assertTrue(System.currentTimeMillis() < end, "no poll recorded for " + uuid);
			Thread.sleep(50);
		}
	}

	@Test
	void polledDeviceRecordsItsLastSuccessfulPoll() throws InterruptedException {
		BEnvironetBacnetDevice device = device("ahu", null, "ahu-id");
		multiPoll.subscribe(new PollList(device));
		waitForLastPoll("ahu-id");
	}

	@Test
	void withoutItsOwnDeviceDataADeviceRecordsThePollForEachPointFolder() throws InterruptedException {
		BEnvironetBacnetDevice device = new BEnvironetBacnetDevice();
		network.add("crac", device);
		BBacnetPointFolder folder = new BBacnetPointFolder();
		((BComponent) device.get("points")).add("unit1", folder);
		BDeviceData data = new BDeviceData();
		folder.add("DeviceData", data);
		data.setUuid("unit1-id");
		multiPoll.subscribe(new PollList(device));
		waitForLastPoll("unit1-id");
	}

	@Test
	void failedPollRecordsNothing() throws InterruptedException {
		BEnvironetBacnetDevice device = device("chiller", null, "chiller-id");
		BNumericPoint point = new BNumericPoint();
		BBacnetNumericProxyExt proxy = new BBacnetNumericProxyExt();
		point.setProxyExt(proxy);
		((BComponent) device.get("points")).add("supplyTemp", point);
		PollList list = new PollList(device);
		list.add(proxy);
		multiPoll.subscribe(list);
		// Polled at once (the new list goes first), and again each normal rate.
		Thread.sleep(1000);
		assertNull(lastPoll("chiller-id"));
	}
}
