/*
 * An IMDG member is started by the test on a free local port, with host and group name given
 * through system properties, then a client that reads its maps. Each test gets a new device folder
 * holding a DeviceData with uuid "rack-id", two ok numeric points with StatExts, and an AlarmSum;
 * it is added to the running station before the test and removed after. Point values and statuses
 * are read from the IMDG maps by uuid, and the rack's summary from the component status service.
 * Every read is polled because the maps fill asynchronously.
 */
package com.fendenex.environet.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.imdg.ImdgManager;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.link.points.BAlarmSum;

import java.net.ServerSocket;
import java.util.function.Supplier;

import javax.baja.alarm.BAlarmService;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * StatExts on the points of a device and the device's AlarmSum in a started station: the point
 * values and statuses and the device's summed status go into the IMDG maps of the station's
 * Hazelcast member, where the web app's client reads them.
 */
class StatusRollUpTest {

	private static final BStation station = new BStation();
	private final BFolder device = new BFolder();
	private final BFolder points = new BFolder();
	private final BAlarmSum alarmSum = new BAlarmSum();

	@BeforeAll
	static void startStationAndImdg() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed before the member
		// binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ImdgManager.SERVER_PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
		System.setProperty(ImdgManager.SERVER_HOST_PROPERTY, "127.0.0.1");
		// The properties must be set before startup reads them.
		System.setProperty(ImdgManager.GROUP_NAME_PROPERTY, "rollup-test");
		BFolder services = new BFolder();
		station.add("Services", services);
		services.add("EnvironetService", new BEnvironetService());
		services.add("AlarmService", new BAlarmService());
		station.startStation();
		// The EnvironetService starts the member behind its licence check, which refuses here.
		ImdgServerManager.getInstance().startup();
		// The client starts after the member it connects to.
		ImdgClientManager.getInstance().startup();
	}

	@AfterAll
	static void stopStationAndImdg() {
		// Shutdown runs in the reverse order of startup.
		ImdgClientManager.getInstance().shutdown();
		station.stopStation();
		ImdgServerManager.getInstance().shutdown();
	}

	/** A device with two normal points added to the running station, as the web app adds one. */
	@BeforeEach
	void addDevice() {
		BDeviceData deviceData = new BDeviceData();
		device.add("DeviceData", deviceData);
		// Set after it is placed: placing it in a running station gives it a new uuid.
		deviceData.setUuid("rack-id");
		// Points and AlarmSum are placed before the device enters the station, so all enter
		// together.
		device.add("points", points);
		device.add("AlarmSum", alarmSum);
		// Both points are ok, so the rack starts with two normal points.
		point("temp", 21.5);
		point("load", 3);
		station.add("Rack", device);
		// Called once the device and its points are in the running station.
		alarmSum.refreshSubscriptions();
	}

	@AfterEach
	void removeDevice() {
		station.remove(device);
	}

	private BNumericPoint point(String name, double value) {
		BNumericPoint p = new BNumericPoint();
		p.setOut(new BStatusNumeric(value, BStatus.ok));
		BStatExt statExt = new BStatExt();
		p.add("StatExt", statExt);
		// Set after the StatExt is placed: placing it in a running station gives it a new uuid.
		statExt.setUuid(name + "-id");
		points.add(name, p);
		return p;
	}

	/**
	 * Reads once before the loop and returns the value that passed, so callers assert on it; polls
	 * every 50 ms for up to 10 seconds.
	 */
	private static <T> T waitFor(Supplier<T> read, java.util.function.Predicate<T> done, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		T value = read.get();
		while (!done.test(value)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + ", last: " + value);
			Thread.sleep(50);
			value = read.get();
		}
		return value;
	}

	private static PointStatusDto pointStatus(String uuid) {
		return ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_STATUS, uuid);
	}

	private static ComponentStatusDto rackStatus() {
		return ComponentStatusService.getInstance().getComponentStatus("rack-id");
	}

	@Test
	void pointValuesAndStatusesRollUpIntoTheMapsTheWebAppReads() throws InterruptedException {
		Object value = waitFor(() -> ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, "temp-id"),
				v -> v != null, "temp value");
		// The map holds the value as the string "21.5", not a number.
		assertEquals("21.5", value);
		assertEquals(ComponentStatus.NORMAL, waitFor(() -> pointStatus("load-id"), s -> s != null, "load status").getStatus());
		ComponentStatusDto rack = waitFor(StatusRollUpTest::rackStatus, s -> s != null && s.getNormalCount() == 2, "2 normal");
		assertEquals(ComponentStatus.NORMAL, rack.getOverall());

		((BNumericPoint) points.get("load")).setOut(new BStatusNumeric(3, BStatus.fault));
		// This predicate reads the status without a null check, relying on the earlier wait having
		// seen the entry.
		waitFor(() -> pointStatus("load-id"), s -> s.getStatus() == ComponentStatus.FAULT, "load fault");
		// One fault plus one normal; the overall status follows the fault.
		rack = waitFor(StatusRollUpTest::rackStatus, s -> s.getFaultCount() == 1, "1 fault");
		assertEquals(ComponentStatus.FAULT, rack.getOverall());
		assertEquals(1, rack.getNormalCount());
		assertEquals(BAlarmSummaryValue.fault, alarmSum.getOut());
	}

	@Test
	void overridesAndDownOutrankThePointStatuses() throws InterruptedException {
		((BNumericPoint) points.get("temp")).setOut(new BStatusNumeric(0, BStatus.make(BStatus.DOWN | BStatus.FAULT)));
		waitFor(() -> pointStatus("temp-id"), s -> s != null && s.getStatus() == ComponentStatus.DOWN, "temp down, not fault");

		alarmSum.setInMaintenance(true);
		BStatExt load = (BStatExt) ((BNumericPoint) points.get("load")).get("StatExt");
		// Checked at once: maintenance on the AlarmSum reaches the StatExt inside the setter call.
		assertEquals(BAlarmSummaryValue.maintenance, load.getStatus());
		ComponentStatusDto rack = waitFor(StatusRollUpTest::rackStatus, s -> s != null && s.getOverall() == ComponentStatus.MAINTENANCE, "maintenance");
		// An override reports the overall status only, without counts.
		assertEquals(0, rack.getNormalCount() + rack.getFaultCount());

		alarmSum.setInMaintenance(false);
		alarmSum.setEnabled(false);
		// With maintenance off and the AlarmSum disabled, both the StatExt and the AlarmSum report
		// disabled at once.
		assertEquals(BAlarmSummaryValue.disabled, load.getStatus());
		assertEquals(BAlarmSummaryValue.disabled, alarmSum.getOut());
		waitFor(() -> pointStatus("load-id"), s -> s.getStatus() == ComponentStatus.DISABLED, "load disabled");
	}
}
