/*
 * Runs the SNMP driver's device and point discovery jobs against an snmp4j peer on a loopback
 * port. The peer holds four values: sysDescr, sysObjectID, sysName and one outlet status. Each
 * test builds a station with a device aimed at the peer through SnmpStations and starts it. It
 * then submits a discovery job whose preferences bound a narrow range, waits until the job
 * completes, and reads the job's children as results. The peer lives for the whole class, while
 * the station is stopped after each test. Timeout(60) ends any test whose job never completes.
 */
package com.fendenex.environet.snmp;

import static com.fendenex.environet.snmp.SnmpStations.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.environet.snmp.discover.BEnvironetAutoDiscoveryJob;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpDeviceDiscoveryPreferences;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpPointDiscoveryLeaf;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpPointDiscoveryPreferences;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.tridium.ddf.BDdfCommNetwork;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.job.BJobState;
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
 * Device discovery of the SNMP network and point discovery of a device's points, run as the
 * driver's discovery jobs against an snmp4j peer on a loopback port.
 */
@Timeout(60)
class BEnvironetSnmpDiscoveryTest {

	/**
	 * Passed to SnmpStations.build for each test's station.
	 */
	@TempDir
	static Path home;

	/**
	 * One peer for all tests, started before them and closed after them.
	 */
	static SnmpPeer peer;

	/**
	 * A new station for each test, since JUnit creates a fresh test instance per method.
	 */
	private final BStation station = new BStation();

	@BeforeAll
	static void startPeer() throws Exception {
		peer = new SnmpPeer();
		// put returns the peer, so the calls chain; the second value is an OID written as text,
		// and the last is an integer under the outlet status OID.
		peer.put("1.3.6.1.2.1.1.1.0", new OctetString("Rack PDU")).put("1.3.6.1.2.1.1.2.0", new OctetString("1.3.6.1.4.1.21239"))
			.put("1.3.6.1.2.1.1.5.0", new OctetString("pdu-7")).put("1.3.6.1.4.1.21239.2.16.1.3.1", new Integer32(1));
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
	void deviceDiscoveryFindsThePeer() throws Exception {
		// build returns the device, and its network is reached through getNetwork.
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BEnvironetSnmpNetwork network = (BEnvironetSnmpNetwork) device.getNetwork();
		station.startStation();

		BEnvironetSnmpDeviceDiscoveryPreferences prefs = new BEnvironetSnmpDeviceDiscoveryPreferences();
		BEnvironetSnmpDeviceId address = new BEnvironetSnmpDeviceId("127.0.0.1");
		address.setPort(peer.getPort());
		// Min and max are the same address and port, so the discovery range holds only the peer.
		prefs.setMin(address);
		// A copy, so min and max are separate objects.
		prefs.setMax((BEnvironetSnmpDeviceId) address.newCopy());
		prefs.setTimeout(BRelTime.make(500));
		// Submitting adds the job as a child of the network, where the next line finds it.
		network.invoke(BDdfCommNetwork.submitDiscoveryJob, prefs, null);

		BEnvironetAutoDiscoveryJob job = network.getChildren(BEnvironetAutoDiscoveryJob.class)[0];
		// await polls until the job is complete; success is checked separately, since a failed job
		// is also complete.
		await(() -> job.getJobState().isComplete(), "discovery job");
		assertEquals(BJobState.success, job.getJobState());
		// Each answering address becomes a device id child of the job, holding the system values
		// the peer returned.
		BEnvironetSnmpDeviceId[] found = job.getChildren(BEnvironetSnmpDeviceId.class);
		assertEquals(1, found.length);
		assertEquals(peer.getPort(), found[0].getPort());
		assertEquals("Rack PDU", found[0].getSysDescr());
		assertEquals("pdu-7", found[0].getSysName());
	}

	@Test
	void pointDiscoveryFindsTheMibPointsThePeerHolds() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		station.startStation();

		// the first eleven points of the two MIBs: the nine of 1213 and ctrlOutletStatus.1 and .2
		BEnvironetSnmpPointDiscoveryPreferences prefs = new BEnvironetSnmpPointDiscoveryPreferences();
		// Steps from min with getNext ten times, so the range covers eleven points, min included.
		BIDdfDiscoverParams max = (BIDdfDiscoverParams) prefs.getMin();
		for (int i = 0; i < 10; i++) max = max.getNext();
		prefs.setMax((BEnvironetSnmpReadParams) max);
		prefs.setTimeout(BRelTime.make(300));
		// No retries, so each point the peer lacks times out once and is skipped.
		prefs.setRetryCount(0);
		device.getPoints().invoke(BDdfPointDeviceExt.submitDiscoveryJob, prefs, null);

		BDdfAutoDiscoveryJob job = device.getPoints().getChildren(BDdfAutoDiscoveryJob.class)[0];
		await(() -> job.getJobState().isComplete(), "discovery job");
		assertEquals(BJobState.success, job.getJobState());
		List<String> names = Arrays.stream(job.getChildren(BEnvironetSnmpPointDiscoveryLeaf.class))
			.map(BEnvironetSnmpPointDiscoveryLeaf::getDiscoveryName).collect(Collectors.toList());
		// Only points the peer holds come back, in range order: three system values and outlet 1,
		// while the other seven points in range yield nothing.
		assertEquals(List.of("sysDescr", "sysObjectID", "sysName", "ctrlOutletStatus.1"), names);
	}

	@Test
	void discoveryOfAnAddressThatDoesNotAnswerFindsNothing() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		BEnvironetSnmpNetwork network = (BEnvironetSnmpNetwork) device.getNetwork();
		station.startStation();

		BEnvironetSnmpDeviceDiscoveryPreferences prefs = new BEnvironetSnmpDeviceDiscoveryPreferences();
		BEnvironetSnmpDeviceId address = new BEnvironetSnmpDeviceId("127.0.0.1");
		// A port where nothing answers, taken from SnmpStations.deadPort.
		address.setPort(SnmpStations.deadPort());
		prefs.setMin(address);
		prefs.setMax((BEnvironetSnmpDeviceId) address.newCopy());
		prefs.setTimeout(BRelTime.make(300));
		prefs.setRetryCount(0);
		network.invoke(BDdfCommNetwork.submitDiscoveryJob, prefs, null);

		BEnvironetAutoDiscoveryJob job = network.getChildren(BEnvironetAutoDiscoveryJob.class)[0];
		await(() -> job.getJobState().isComplete(), "discovery job");
		// Silence is not a job failure: the job still succeeds and has no device children.
		assertEquals(BJobState.success, job.getJobState());
		assertEquals(0, job.getChildren(BEnvironetSnmpDeviceId.class).length);
	}

	@Test
	void pointDiscoveryStepsOnlyThroughTheMibsItUses() throws Exception {
		BEnvironetSnmpDevice device = SnmpStations.build(station, home, peer.getPort());
		station.startStation();

		// MIB 21239 alone: its first two points, ctrlOutletStatus.1 and .2
		BEnvironetSnmpReadParams only21239 = new BEnvironetSnmpReadParams();
		// With the 1213 MIB turned off, getFirst starts in the remaining MIB.
		only21239.setUseMib1213(false);
		BEnvironetSnmpPointDiscoveryPreferences prefs = new BEnvironetSnmpPointDiscoveryPreferences();
		BEnvironetSnmpReadParams min = (BEnvironetSnmpReadParams) only21239.getFirst();
		prefs.setMin(min);
		// Max is the point right after min, so the range holds two points.
		prefs.setMax((BEnvironetSnmpReadParams) min.getNext());
		prefs.setTimeout(BRelTime.make(300));
		prefs.setRetryCount(0);
		device.getPoints().invoke(BDdfPointDeviceExt.submitDiscoveryJob, prefs, null);

		BDdfAutoDiscoveryJob job = device.getPoints().getChildren(BDdfAutoDiscoveryJob.class)[0];
		await(() -> job.getJobState().isComplete(), "discovery job");
		BEnvironetSnmpPointDiscoveryLeaf[] found = job.getChildren(BEnvironetSnmpPointDiscoveryLeaf.class);
		// Only outlet 1 exists on the peer, so one leaf comes back out of the two points.
		assertEquals(1, found.length);
		assertEquals("ctrlOutletStatus.1", found[0].getDiscoveryName());
		// The leaf keeps, in its read parameters, the OID it was read from.
		assertEquals("1.3.6.1.4.1.21239.2.16.1.3.1", ((BEnvironetSnmpReadParams) found[0].getReadParameters()).getObjectIdentifier());
	}
}
