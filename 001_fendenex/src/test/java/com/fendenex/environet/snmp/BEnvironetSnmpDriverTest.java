/*
 * Runs the SNMP driver inside a started station against an snmp4j peer on a loopback port. It
 * covers four behaviours: proxy points are polled, a write on a writable point reaches the peer,
 * pings set device health, and read errors or silence land on points and devices. Each test builds
 * a device aimed at the peer through SnmpStations and adds points whose proxy extensions name an
 * OID and a MIB point type. It then starts the station and uses await for the state the driver
 * sets asynchronously. The peer's values are set once for the class, and the write test changes
 * OUTLET_STATUS on that shared peer.
 */
package com.fendenex.environet.snmp;

import static com.fendenex.environet.snmp.SnmpStations.await;
import static com.fendenex.environet.snmp.SnmpStations.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.snmp.discover.BEnvironetMibPointTypeEnum;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;

import java.nio.file.Path;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * An SNMP network with a device folder and a device in a started station: the poll scheduler
 * reads the proxy points from an snmp4j peer on a loopback port, writes go out through the write
 * request, and a ping marks the device up or down.
 */
@Timeout(60)
class BEnvironetSnmpDriverTest {

	/**
	 * Standard MIB-II system group OIDs; the peer holds a value under each.
	 */
	static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
	static final String SYS_OBJECT_ID = "1.3.6.1.2.1.1.2.0";
	static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	/**
	 * Outlet OIDs under the same enterprise subtree; on the peer, amps holds 42 and status holds
	 * 1.
	 */
	static final String OUTLET_AMPS = "1.3.6.1.4.1.21239.2.16.1.6.1";
	static final String OUTLET_STATUS = "1.3.6.1.4.1.21239.2.16.1.3.1";

	@TempDir
	static Path home;

	static SnmpPeer peer;

	private final BStation station = new BStation();

	@BeforeAll
	static void startPeer() throws Exception {
		peer = new SnmpPeer();
		// sysName is padded with spaces so the trimmed read can be checked.
		peer.put(SYS_DESCR, new OctetString("PDU")).put(SYS_OBJECT_ID, new OctetString("1.3.6.1.4.1.21239"))
			.put(SYS_NAME, new OctetString(" pdu-1 ")).put(OUTLET_AMPS, new Integer32(42)).put(OUTLET_STATUS, new Integer32(1));
	}

	@AfterAll
	static void stopPeer() throws Exception {
		peer.close();
	}

	@AfterEach
	void stopStation() {
		station.stopStation();
	}

	@Test
	void pollsProxyPointsAndWritesThroughTheWriteRequest() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BStringPoint name = new BStringPoint();
		// proxy gives the point an SNMP proxy extension for the OID and type, and returns that
		// extension.
		proxy(name, SYS_NAME, BEnvironetMibPointTypeEnum.string_type);
		BNumericPoint amps = new BNumericPoint();
		proxy(amps, OUTLET_AMPS, BEnvironetMibPointTypeEnum.integer_type);
		BNumericWritable control = new BNumericWritable();
		BEnvironetSnmpProxyExt controlExt = proxy(control, OUTLET_STATUS, BEnvironetMibPointTypeEnum.integer_type);
		device.getPoints().add("sysName", name);
		device.getPoints().add("outletAmps", amps);
		device.getPoints().add("outletControl", control);
		// The station is started only after all points are in place.
		station.startStation();

		// the string is trimmed (trimStrings), the integer lands on the numeric point
		await(() -> "pdu-1".equals(name.getOut().getValue()) && name.getStatus().isOk(), "sysName read");
		await(() -> amps.getOut().getValue() == 42.0 && amps.getStatus().isOk(), "numeric read");

		// Setting the writable's value triggers a write; the test then waits until the peer's
		// stored value for the OID becomes 0.
		control.set(BDouble.make(0));
		// peer.values is read directly, keyed by OID.
		await(() -> new Integer32(0).equals(peer.values.get(new OID(OUTLET_STATUS))), "write");
		assertTrue(controlExt.getStatus().isOk());
	}

	@Test
	void pingMarksTheDeviceUpOrDown() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		// A second device on a port where nothing answers, added beside the first under the same
		// parent.
		BEnvironetSnmpDevice silent = SnmpStations.device(SnmpStations.deadPort());
		device.getParentComponent().add("Silent", silent);
		station.startStation();

		device.ping();
		silent.ping();
		// A last-ok time that is no longer null shows the ping got an answer.
		await(() -> !device.getHealth().getLastOkTime().isNull(), "ping answer");
		await(() -> silent.getHealth().getDown(), "failed ping");
		assertTrue(device.getStatus().isOk());
		assertFalse(device.getHealth().getDown());
		assertTrue(silent.getStatus().isDown());
		// The cause is passed as the assertion message, so a mismatch shows it.
		assertTrue(silent.getHealth().getLastFailCause().startsWith("No Response"), silent.getHealth().getLastFailCause());
	}

	@Test
	void readFaultsLandOnThePointsAndAnUnansweredReadTakesTheDeviceDown() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BNumericPoint missing = new BNumericPoint();
		// An OID the peer does not hold.
		BEnvironetSnmpProxyExt missingExt = proxy(missing, "1.3.6.1.4.1.21239.2.16.1.6.9", BEnvironetMibPointTypeEnum.integer_type);
		BNumericPoint notANumber = new BNumericPoint();
		// sysName holds text but is read here as an integer.
		BEnvironetSnmpProxyExt notANumberExt = proxy(notANumber, SYS_NAME, BEnvironetMibPointTypeEnum.integer_type);
		device.getPoints().add("missing", missing);
		device.getPoints().add("notANumber", notANumber);
		BEnvironetSnmpDevice silent = SnmpStations.device(SnmpStations.deadPort());
		BNumericPoint unanswered = new BNumericPoint();
		proxy(unanswered, OUTLET_AMPS, BEnvironetMibPointTypeEnum.integer_type);
		silent.getPoints().add("unanswered", unanswered);
		device.getParentComponent().add("Silent", silent);
		station.startStation();

		// the peer answered with an error: the point is in fault, its device stays up
		await(() -> missing.getStatus().isFault(), "fault of a missing OID");
		assertTrue(missingExt.getFaultCause().startsWith("Bad Result Count"), missingExt.getFaultCause());
		await(() -> notANumber.getStatus().isFault(), "fault of a text read as a number");
		assertTrue(notANumberExt.getFaultCause().startsWith("Not a Numeric Value"), notANumberExt.getFaultCause());
		// The failed numeric read leaves NaN on the point's output.
		assertTrue(Double.isNaN(notANumber.getOut().getValue()));
		// Point faults from answered errors do not take the device down.
		assertTrue(device.getStatus().isOk());

		// no answer: the device goes down, and its point with it
		await(() -> silent.getStatus().isDown(), "device down");
		await(() -> unanswered.getStatus().isDown(), "point down");
		// The cause names the point whose read got no answer.
		assertEquals("Read of 'unanswered' failed: No Response to Request Received", silent.getHealth().getLastFailCause());
	}
}
