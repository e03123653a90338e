package com.fendenex.environet.snmp;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.discover.BEnvironetMibPointTypeEnum;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.baja.alarm.BAlarmService;
import javax.baja.control.BControlPoint;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

/** Builds the station trees of the SNMP driver tests. */
final class SnmpStations {

	private SnmpStations() {
	}

	/**
	 * Services with the alarm service, and Drivers with an SNMP network holding a device folder
	 * with one device for 127.0.0.1 at the port; returns the device.
	 */
	static BEnvironetSnmpDevice build(BStation station, Path home, int port) {
		// This system property is global to the JVM, so every build resets it to this test's home.
		System.setProperty("baja.stationHome", home.toString());
		BFolder services = new BFolder();
		station.add("Services", services);
		services.add("AlarmService", new BAlarmService());
		BFolder drivers = new BFolder();
		station.add("Drivers", drivers);
		BEnvironetSnmpNetwork network = new BEnvironetSnmpNetwork();
		drivers.add("EnvironetSnmpNetwork", network);
		BEnvironetSnmpDeviceFolder folder = new BEnvironetSnmpDeviceFolder();
		network.add("Rack1", folder);
		BEnvironetSnmpDevice device = device(port);
		folder.add("Pdu", device);
		return device;
	}

	/** A device for 127.0.0.1 at the port, with its device data, answering within a short timeout. */
	static BEnvironetSnmpDevice device(int port) {
		BEnvironetSnmpDevice device = new BEnvironetSnmpDevice();
		// The device creates its own id and communicator; these are configured in place, not
		// replaced.
		BEnvironetSnmpDeviceId id = (BEnvironetSnmpDeviceId) device.getDeviceId();
		id.setIpAddress("127.0.0.1");
		id.setPort(port);
		BEnvironetSnmpCommunicator comm = (BEnvironetSnmpCommunicator) device.getCommunicator();
		// With a 500 ms timeout and no retries, an unanswered request fails after about half a
		// second.
		comm.getReceiver().setResponseTimeout(BRelTime.make(500));
		comm.getTransmitter().setMaxRetryCount(0);
		BDeviceData data = new BDeviceData();
		// Port plus nanoTime gives each device a different uuid, even when devices share a port.
		data.setUuid("device-" + port + "-" + System.nanoTime());
		device.add("DeviceData", data);
		return device;
	}

	/** Gives the point an SNMP proxy extension reading the OID as the type. */
	static BEnvironetSnmpProxyExt proxy(BControlPoint point, String oid, BEnvironetMibPointTypeEnum type) {
		BEnvironetSnmpProxyExt ext = new BEnvironetSnmpProxyExt();
		BEnvironetSnmpReadParams params = (BEnvironetSnmpReadParams) ext.getReadParameters();
		params.setObjectIdentifier(oid);
		params.setDataType(type);
		point.setProxyExt(ext);
		return ext;
	}

	/** Waits up to 20 seconds for the condition. */
	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// The 20 s limit stays inside the 60 s @Timeout of the test classes.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** A loopback UDP port nothing answers on. */
	static int deadPort() throws Exception {
		// The socket is closed on return, leaving the port unbound.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
