/*
 * Exercises the station-side facility resources end to end against one launched station that all
 * tests share. Each test builds a request and sends it through StationRequests to the station's
 * DataHelper. It then checks either the unmarshalled payload or a 409 status with its message.
 * Setup creates the task history and appends two audit records before any test runs, which is why
 * the audit log counts exactly two. The licence, certificate and MIB tests write files into the
 * station's home the way the web app would, then read listings that depend on those files. State
 * written by one test, such as email settings, files or events, stays for the others.
 */
package com.fendenex.environet.niagara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.maintenanceScheduler.TaskHistory;
import com.fendenex.environet.util.HistoryUtils;

import com.tridium.history.audit.BAuditRecord;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;

import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.util.SystemFiles;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Station side: station, e-mail, logs, licences, certificates, MIB files, maintenance events. */
class StationFacilitiesResourcesTest {

	@TempDir
	static Path home;

	/**
	 * One station for every test in the class, set in startStation and stopped in stopStation.
	 */
	private static StationRequests station;

	@BeforeAll
	static void startStation() throws Exception {
		// Launch and login happen in this constructor; if it throws, station stays null, which is
		// why stopStation checks for null.
		station = new StationRequests(home);
		BComponentSpace space = station.launcher.getStation().getComponentSpace();
		// behind the licence check: the task history EnvironetService's start makes
		new TaskHistory((BComponent) space.findBySlotPath("/Services/EnvironetService"));

		// two changes in the station's audit history
		BIHistory audit = HistoryUtils.getAuditHistory();
		// The connection is closed by try-with-resources after both appends; both records go to
		// the audit history fetched above.
		try (HistorySpaceConnection connection = HistoryUtils.getHistoryDb().getConnection(Context.NULL)) {
			// One record per slot name, so the audit log later reports a total count of 2.
			for (String slot : new String[] {"enabled", "port"}) {
				BAuditRecord change = new BAuditRecord();
				change.setTimestamp(BAbsTime.now());
				change.setOperation("Changed");
				change.setTarget("/Services/EmailService");
				change.setSlotName(slot);
				change.setUserName("admin");
				connection.append(audit, change);
			}
		}
	}

	@AfterAll
	static void stopStation() {
		// Null when the launch in startStation failed, so stop is skipped instead of throwing a
		// NullPointerException.
		if (station != null) {
			station.stop();
		}
	}

	@Test
	void stationIsDescribedAndAnUnknownActionRefused() throws Exception {
		// read asserts a 2xx status before unmarshalling, so a failed GET shows up with its status
		// and payload.
		StationDto read = station.read(station.send("GET", "/station"), StationDto.class);
		assertEquals("station", read.getStationName());
		// Only non-emptiness is checked, since version and host id depend on the machine the
		// station runs on.
		assertFalse(read.getNiagaraVersion().isEmpty());
		assertFalse(read.getHostId().isEmpty());

		StationDto dance = new StationDto();
		dance.setAction("dance");
		// An action name the station does not know comes back as 409 with the name echoed in the
		// message.
		NiagaraResponseDto refused = station.send("POST", "/station/perform-action", null, dance);
		assertEquals(409, refused.getStatus());
		assertEquals("Station invalid action: dance", refused.getPayload());
	}

	@Test
	void emailSettingsAreWrittenAndReadBack() throws Exception {
		EmailDto email = station.read(station.send("GET", "/email"), EmailDto.class);
		// The settings read first are changed in place and sent back whole, so fields the test
		// does not touch keep their current values.
		email.setHostName("127.0.0.1");
		email.setPort(2525);
		email.setTransport("smtp");
		// The PUT answer is only checked for a 2xx status; the values are verified by a fresh GET
		// below.
		station.read(station.send("PUT", "/email", null, email), EmailDto.class);

		EmailDto read = station.read(station.send("GET", "/email"), EmailDto.class);
		assertEquals("127.0.0.1", read.getHostName());
		assertEquals(2525, read.getPort());
	}

	@Test
	void logsAreListedAndAnUnboundedDeleteRefused() throws Exception {
		QueryResult<?> audit = station.read(station.send("GET", "/logs/audit"), QueryResult.class, AuditLogDto.class);
		// Matches the two records appended in startStation.
		assertEquals(2, audit.getTotalCount());
		QueryResult<?> console = station.read(station.send("GET", "/logs/console"), QueryResult.class, ConsoleLogDto.class);
		// at least the refused licence of EnvironetService's start
		assertTrue(console.getTotalCount() >= 1);

		// No query parameters means no timestamp filter, and the station refuses to delete the
		// whole console log.
		NiagaraResponseDto unbounded = station.send("DELETE", "/logs/console");
		assertEquals(409, unbounded.getStatus());
		assertEquals("Query missing timestamp filter.", unbounded.getPayload());
	}

	@Test
	void importedLicenceFilesLicenseNothing() throws Exception {
		// Two licences with distinct vendors, so two files end up in the licence directory.
		for (String vendor : new String[] {"Acme", "Globex"}) {
			// The XML goes as a raw String, so send does not marshal it; the answer carries the
			// licence id, the target path and the file content in Base64.
			LicenseDto licence = station.read(station.send("POST", "/licenses", null, "<license vendor=\"" + vendor + "\" expiration=\"never\" version=\"1.0\"/>"), LicenseDto.class);
			assertEquals(vendor, licence.getLicenseId());
			// written where the station said, as the web app does
			Path file = Path.of(licence.getPath());
			// Parent directories may not exist yet in a fresh home, so they are created before
			// writing.
			Files.createDirectories(file.getParent());
			// The station returns the content instead of writing it; the test decodes the Base64
			// bytes and writes them itself.
			Files.write(file, Base64.getDecoder().decode(licence.getBytesAsBase64()));
		}
		// Counts the entries of the licence directory under the Niagara home, expecting exactly
		// the two files written above.
		assertEquals(2, Files.list(SystemFiles.getNiagaraHomeDirectory().toPath().resolve("security/licenses")).count());
		// The imported files do not grant this feature, so the licence manager still throws for
		// it.
		assertThrows(FeatureNotLicensedException.class, () -> Sys.getLicenseManager().getFeature("Geist", "environet"));

		// the station is unlicensed: EnvironetService stops before adding its licence dashboard
		NiagaraResponseDto listing = station.send("GET", "/licenses");
		assertEquals(409, listing.getStatus());
		assertEquals("Certificate license missing dashboard.", listing.getPayload());

		// A document whose root is not license is refused, with the root name echoed.
		NiagaraResponseDto notALicence = station.send("POST", "/licenses", null, "<certificate vendor=\"Acme\"/>");
		assertEquals(409, notALicence.getStatus());
		assertEquals("Xml incorrect root: certificate", notALicence.getPayload());
	}

	@Test
	void certificatesAreListed() throws Exception {
		// createDirectories returns the path and does nothing if the directory already exists.
		Path certificates = Files.createDirectories(SystemFiles.getNiagaraHomeDirectory().toPath().resolve("security/certificates"));
		Files.writeString(certificates.resolve("Acme.certificate"), "<certificate vendor=\"Acme\" version=\"1\"/>");
		Files.writeString(certificates.resolve("Globex.certificate"), "<certificate vendor=\"Globex\" version=\"2\"/>");

		CertificatesDto read = station.read(station.send("GET", "/certificates"), CertificatesDto.class);
		// The listing is built from the two files written just above.
		assertEquals(2, read.getCertificates().size());

		// A certificate without a vendor attribute is refused; only the status is checked here.
		NiagaraResponseDto vendorless = station.send("POST", "/certificates", null, "<certificate version=\"1\"/>");
		assertEquals(409, vendorless.getStatus());
	}

	@Test
	void mibFilesAreImportedAndListed() throws Exception {
		for (String name : new String[] {"A-MIB.mib", "B-MIB.mib"}) {
			StationFileDto mib = new StationFileDto();
			mib.setFileName(name);
			// Plain text content; the answer returns it as Base64 together with the path to write
			// it to.
			mib.setRawFileData(name + " DEFINITIONS ::= BEGIN END");
			StationFileDto imported = station.read(station.send("POST", "/mib-files", null, mib), StationFileDto.class);
			// written where the station said, as the web app does
			Files.write(Path.of(imported.getPath()), Base64.getDecoder().decode(imported.getBytesAsBase64()));
		}

		// QueryResult is unmarshalled with StationFileDto as an extra bound class, so its items
		// are typed.
		QueryResult<?> mibs = station.read(station.send("GET", "/mib-files"), QueryResult.class, StationFileDto.class);
		assertEquals(2, mibs.getTotalCount());
	}

	@Test
	void maintenanceEventsAreScheduledListedAndDeleted() throws Exception {
		// Holds the uuid of the first created event, which is the one fetched and deleted below.
		String first = null;
		for (String title : new String[] {"Filter change", "Battery test"}) {
			MaintenanceEventDto event = new MaintenanceEventDto();
			event.setTitle(title);
			event.setState("SCHEDULED");
			MaintenanceEventDto.Schedule schedule = new MaintenanceEventDto.Schedule();
			schedule.setRecurrence("ONCE");
			// Starts one day ahead (86,400,000 ms) so the event stays scheduled while the test
			// runs; the duration is one hour (3,600,000 ms).
			schedule.setStartTime(new Date(System.currentTimeMillis() + 86_400_000L));
			schedule.setDuration(3_600_000L);
			event.setSchedule(schedule);
			MaintenanceEventDto created = station.read(station.send("POST", "/maintenance-events", null, event), MaintenanceEventDto.class);
			// Set only on the first pass, so the second event's uuid is dropped.
			first = first == null ? created.getUuid() : first;
		}
		assertEquals(2, station.read(station.send("GET", "/maintenance-events"), QueryResult.class, MaintenanceEventDto.class).getTotalCount());
		assertEquals("Filter change", station.read(station.send("GET", "/maintenance-events/" + first), MaintenanceEventDto.class).getTitle());

		// The DELETE answer is not checked; the count of 1 below shows its effect.
		station.send("DELETE", "/maintenance-events/" + first);
		assertEquals(1, station.read(station.send("GET", "/maintenance-events"), QueryResult.class, MaintenanceEventDto.class).getTotalCount());

		// A POST with no payload at all is refused with a 409.
		NiagaraResponseDto nothing = station.send("POST", "/maintenance-events");
		assertEquals(409, nothing.getStatus());
		assertEquals("Maintenance null definition.", nothing.getPayload());
	}
}
