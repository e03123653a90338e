/*
 * Starts one snmp4j peer for the class but builds a fresh station for each test, which is stopped
 * after it. The peer serves a sysName, two entries under STATUS_TABLE and one value under a
 * sibling OID. Each test uses SnmpStations.build to put a device aimed at the peer into the
 * station. It adds get-tables and boolean proxies before startStation, then either calls poll()
 * directly or waits for the device's scheduled poll.
 */
package com.fendenex.environet.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.snmp.point.BEnvironetBooleanProxy;
import com.fendenex.environet.snmp.point.BSnmpGetTable;

import java.nio.file.Path;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * A get-table under a device's points walks its base OID on poll from an snmp4j peer on a loopback
 * port, and boolean proxies beside it take their value from what it found.
 */
@Timeout(60)
class BSnmpGetTableTest {

	/**
	 * The peer serves 1 at .1 and 2 at .2 under this base. A walk therefore finds two values,
	 * "1;2". The .6.1 OID lies outside the base and is not found.
	 */
	static final String STATUS_TABLE = "1.3.6.1.4.1.21239.2.16.1.3";

	@TempDir
	static Path home;

	static SnmpPeer peer;

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own station.
	 */
	private final BStation station = new BStation();

	@BeforeAll
	static void startPeer() throws Exception {
		peer = new SnmpPeer();
		peer.put("1.3.6.1.2.1.1.5.0", new OctetString("pdu-1"))
			.put(STATUS_TABLE + ".1", new Integer32(1)).put(STATUS_TABLE + ".2", new Integer32(2))
			.put("1.3.6.1.4.1.21239.2.16.1.6.1", new Integer32(42));
	}

	@AfterAll
	static void stopPeer() throws Exception {
		peer.close();
	}

	@AfterEach
	void stopStation() {
		station.stopStation();
	}

	static BEnvironetBooleanProxy flag(String baseOid, String flag) {
		BEnvironetBooleanProxy point = new BEnvironetBooleanProxy();
		point.setBaseOid(baseOid);
		point.setFlag(flag);
		return point;
	}

	@Test
	void pollWalksTheBaseOidAndBooleanProxiesReadTheSiblingTable() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BSnmpGetTable table = new BSnmpGetTable();
		table.setBaseOid(STATUS_TABLE);
		device.getPoints().add("statusTable", table);
		// The walk finds 1 and 2, so the proxy flagged "2" reads true and the one flagged "3"
		// reads false.
		BEnvironetBooleanProxy outletOff = flag(STATUS_TABLE, "2");
		BEnvironetBooleanProxy outletFault = flag(STATUS_TABLE, "3");
		device.getPoints().add("outletOff", outletOff);
		device.getPoints().add("outletFault", outletFault);
		station.startStation();

		// Taken before the poll, so a successful poll's time cannot be earlier.
		BAbsTime before = BAbsTime.now();
		table.poll();
		assertFalse(table.getLastPollOk().isBefore(before));
		assertEquals(2, table.getNumOidsFound());
		assertEquals("1;2", table.getValuesFound());
		assertTrue(outletOff.getOut().getValue());
		assertEquals(false, outletFault.getOut().getValue());
		// The proxies found the table already there, so no second table was added beside it.
		assertEquals(1, device.getPoints().getChildren(BSnmpGetTable.class).length);
	}

	@Test
	void aRemovedTableIsNoLongerPolled() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		// A 100 ms slow rate makes scheduled polls come soon enough for the await below.
		device.getPollScheduler().setSlowRate(BRelTime.make(100));
		BSnmpGetTable table = new BSnmpGetTable();
		table.setBaseOid(STATUS_TABLE);
		device.getPoints().add("statusTable", table);
		station.startStation();
		SnmpStations.await(() -> table.getNumOidsFound() == 2, "a scheduled poll");

		device.getPoints().remove(table);
		// The first sleep lets any poll already under way finish before the time is sampled. If
		// the 500 ms after it changes nothing, the removed table was not polled again.
		Thread.sleep(300);
		BAbsTime lastPoll = table.getLastPollOk();
		Thread.sleep(500);
		assertEquals(lastPoll, table.getLastPollOk());
	}

	@Test
	void aPollThatCannotReadTheTableRecordsTheFailure() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BSnmpGetTable noBase = new BSnmpGetTable();
		device.getPoints().add("noBase", noBase);
		// A port where nothing answers, so the walk times out. The silent device sits beside the
		// working one in the station.
		BEnvironetSnmpDevice silent = SnmpStations.device(SnmpStations.deadPort());
		BSnmpGetTable unanswered = new BSnmpGetTable();
		unanswered.setBaseOid(STATUS_TABLE);
		silent.getPoints().add("statusTable", unanswered);
		device.getParentComponent().add("Silent", silent);
		station.startStation();

		noBase.poll();
		assertEquals("baseOid property is not set.", noBase.getLastPollFailCause());
		unanswered.poll();
		assertTrue(unanswered.getLastPollFailCause().startsWith("Snmp walk timeout"), unanswered.getLastPollFailCause());
		// After a failed walk the table reports -1 found and an empty value string.
		assertEquals(-1, unanswered.getNumOidsFound());
		assertEquals("", unanswered.getValuesFound());
	}

	@Test
	void aBooleanProxyWithoutATableGetsOneBesideIt() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BEnvironetBooleanProxy outletOff = flag(STATUS_TABLE, "2");
		device.getPoints().add("outletOff", outletOff);
		station.startStation();

		// The table was created during station start from the proxy's base OID.
		BSnmpGetTable[] tables = device.getPoints().getChildren(BSnmpGetTable.class);
		assertEquals(1, tables.length);
		assertEquals(STATUS_TABLE, tables[0].getBaseOid());
		tables[0].poll();
		assertTrue(outletOff.getOut().getValue());
	}
}
