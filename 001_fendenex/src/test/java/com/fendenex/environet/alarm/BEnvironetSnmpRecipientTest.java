/*
 * Builds one station with an alarm service and an SNMP network. After start, the first SNMP
 * recipient under the alarm service is taken and its trap target is pointed at a snmp4j listener
 * on a free loopback port. Each test routes alarm records of the default alarm class and then
 * reads, from the received queue, the PDUs that the listener adds from its own thread. The
 * listener answers an inform with a response. After each test, sending is switched off and the
 * queue is emptied, so no notification carries over into the next test.
 */
package com.fendenex.environet.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.parameters.BSnmpNotificationType;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP alarm recipient the SNMP network adds to the alarm service: an alarm routed by the
 * station reaches it through the default alarm class and leaves as a trap or an inform to a
 * snmp4j listener on loopback. One station for the class: the station module keeps the first
 * alarm service it finds.
 */
@Timeout(60)
class BEnvironetSnmpRecipientTest {

	/**
	 * The varbind whose value is the alarm class name; the tests read the alarm UUID from the
	 * varbind at ...1.3.1.2.
	 */
	static final String ALARM_CLASS_OID = "1.3.6.1.4.1.21239.1.3.1.7";

	@TempDir
	static Path home;

	private static final BStation station = new BStation();
	private static BAlarmService alarmService;
	private static BEnvironetSnmpRecipient recipient;
	private static Snmp listener;
	private static final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startStation() throws IOException {
		// Points the station home at the temporary directory before the station starts.
		System.setProperty("baja.stationHome", home.toString());
		BFolder services = new BFolder();
		station.add("Services", services);
		alarmService = new BAlarmService();
		services.add("AlarmService", alarmService);
		BFolder drivers = new BFolder();
		station.add("Drivers", drivers);
		drivers.add("EnvironetSnmpNetwork", new BEnvironetSnmpNetwork());
		station.startStation();
		recipient = alarmService.getChildren(BEnvironetSnmpRecipient.class)[0];

		int port;
		// Binding port 0 finds a free UDP port; the socket is closed at once so the listener can
		// bind that port.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		listener = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
		listener.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				receive(e);
			}
		});
		listener.listen();
		// Aims the recipient at the listener and selects version 2; TRAP and INFORM PDUs are
		// SNMPv2 notification types.
		recipient.getTrapRecipient().setIpAddress("127.0.0.1");
		recipient.getTrapRecipient().setPort(port);
		recipient.getTrapRecipient().setSnmpVersion(2);
	}

	@AfterAll
	static void stopStation() throws IOException {
		listener.close();
		station.stopStation();
	}

	/** Keeps each notification; answers an inform as a manager does. */
	private static void receive(CommandResponderEvent<?> e) {
		PDU pdu = e.getPDU();
		// The PDU is queued as a clone because the same object is turned into the response below.
		received.add((PDU) pdu.clone());
		if (pdu.getType() == PDU.INFORM) {
			// The inform's own PDU becomes the reply: it keeps its request id and varbinds, gets
			// type RESPONSE with no error, and goes back through the dispatcher, so the sender
			// sees the inform confirmed.
			pdu.setType(PDU.RESPONSE);
			pdu.setErrorStatus(0);
			pdu.setErrorIndex(0);
			try {
				e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
						e.getSecurityName(), e.getSecurityLevel(), pdu, e.getMaxSizeResponsePDU(),
						e.getStateReference(), new StatusInformation());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
		// Marks the event as handled, so snmp4j hands it to no further responder.
		e.setProcessed(true);
	}

	private static BAlarmRecord routeAlarm(boolean acknowledged) {
		BAlarmRecord r = new BAlarmRecord();
		r.setUuid(BUuid.make());
		r.setTimestamp(BAbsTime.make());
		r.setSourceState(BSourceState.offnormal);
		// The default alarm class is the route by which the alarm reaches the recipient.
		r.setAlarmClass("defaultAlarmClass");
		r.setSource(BOrdList.make(new BOrd[] { BOrd.make("station:|slot:/Drivers") }));
		if (acknowledged) {
			// Acknowledged before routing, so the record already carries the acknowledgement when
			// it reaches the recipient.
			r.ackAlarm("operator");
		}
		alarmService.routeAlarm(r);
		return r;
	}

	@Test
	void routedAlarmIsSentAsTrapAndAsInform() throws Exception {
		recipient.setSendTrap(true);
		recipient.setNotificationType(BSnmpNotificationType.trap);
		BAlarmRecord alarm = routeAlarm(false);

		// poll waits up to ten seconds for the listener thread to queue something; null means
		// nothing arrived.
		PDU trap = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(trap, "no trap received");
		assertEquals(PDU.TRAP, trap.getType());
		assertEquals(alarm.getUuid().encodeToString(), trap.getVariable(new OID("1.3.6.1.4.1.21239.1.3.1.2")).toString());
		assertEquals("defaultAlarmClass", trap.getVariable(new OID(ALARM_CLASS_OID)).toString());

		recipient.setNotificationType(BSnmpNotificationType.inform);
		alarm = routeAlarm(false);
		PDU inform = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(inform, "no inform received");
		assertEquals(PDU.INFORM, inform.getType());
		assertEquals(alarm.getUuid().encodeToString(), inform.getVariable(new OID("1.3.6.1.4.1.21239.1.3.1.2")).toString());
	}

	@AfterEach
	void stopSending() {
		// Runs after every test, so each test starts with sending off and an empty queue.
		recipient.setSendTrap(false);
		received.clear();
	}

	@Test
	void anAcknowledgedAlarmIsNotSent() throws Exception {
		recipient.setSendTrap(true);
		recipient.setNotificationType(BSnmpNotificationType.trap);
		routeAlarm(true);
		// The unacknowledged alarm is routed second, yet it is expected as the first PDU in the
		// queue.
		BAlarmRecord alarm = routeAlarm(false);

		PDU trap = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(trap, "no trap received");
		assertEquals(alarm.getUuid().encodeToString(), trap.getVariable(new OID("1.3.6.1.4.1.21239.1.3.1.2")).toString());
		// A further half-second finds nothing, so the acknowledged alarm was never sent, neither
		// before nor after the other one.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}
}
