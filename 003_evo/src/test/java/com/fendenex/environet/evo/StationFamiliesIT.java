/*
 * Integration tests of station-level settings through the shared client. Each test reads or
 * changes one family (station, e-mail, logs, licences, certificates, MIB files, maintenance
 * events) and sends one request the server must refuse. assertConflict checks that a refusal is a
 * 409 whose body holds the expected message. Some checks depend on the station at hand: it is
 * named "station", it is unlicensed, and it may keep MIB files from earlier runs, so that count is
 * measured against the count taken before the imports.
 */
package com.fendenex.environet.evo;

import static com.fendenex.environet.evo.EvoTestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Through the web app: station, e-mail, logs, licences, certificates, MIB files, maintenance events. */
class StationFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	private static void assertConflict(HttpResponse<String> response, String message) {
		// The body is passed as the failure message, so a wrong status shows what the server
		// answered.
		assertEquals(409, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	@Test
	void stationIsDescribedAndAnUnknownActionRefused() {
		JsonNode stations = json(client.get("/v1/stations")).path("stations");
		// The first station listed must be named "station". Its id is then used for the lookup and
		// for the refused action.
		assertEquals("station", stations.get(0).path("stationName").asText(), stations.toString());
		String id = stations.get(0).path("stationId").asText();
		assertEquals("station", json(client.get("/v1/stations/" + id)).path("stationName").asText());

		// An action name the server does not know is refused and echoed back in the message.
		assertConflict(client.post("/v1/stations/perform-action", "{\"stationId\":\"" + id + "\",\"action\":\"dance\"}"), "Station invalid action: dance");
	}

	@Test
	void emailSettingsAreUpdatedAndTheirCountersReset() {
		ObjectNode email = (ObjectNode) json(client.get("/v1/email"));
		email.put("hostName", "127.0.0.1");
		email.put("port", 2525);
		HttpResponse<String> updated = client.put("/v1/email", email.toString());
		assertEquals(200, updated.statusCode(), updated.body());
		email = (ObjectNode) json(client.get("/v1/email"));
		assertEquals("127.0.0.1", email.path("hostName").asText(), email.toString());
		assertEquals(2525, email.path("port").asInt());
		// Dividing the status by 100 accepts any 2xx answer. For example, 200 and 204 both give 2.
		assertEquals(2, client.put("/v1/email/reset-number-sent", "").statusCode() / 100);
		// Resetting the sent counter must bring numberSent back to 0.
		assertEquals(0, json(client.get("/v1/email")).path("numberSent").asInt());
		assertEquals(2, client.put("/v1/email/clear-queue", "").statusCode() / 100);
	}

	@Test
	void logsAreListedAndAnUnboundedDeleteRefused() {
		JsonNode audit = json(client.get("/v1/logs/niagara/audit"));
		// totalCount equals the number of results returned, so the whole audit log comes back in
		// one answer.
		assertEquals(audit.path("results").size(), audit.path("totalCount").asInt());
		// at least the refused licence of the station's EnvironetService
		assertTrue(json(client.get("/v1/logs/niagara/console")).path("totalCount").asInt() >= 1);

		// A DELETE without a query is refused as a query with a null filter.
		assertConflict(client.delete("/v1/logs/niagara/console"), "Query null filter.");
	}

	@Test
	void importedLicencesLicenseNothing() {
		for (String vendor : new String[] {"Acme", "Globex"}) {
			// Licences are posted as XML. Each import answers 202, and its licenseId is the vendor
			// name.
			HttpResponse<String> imported = client.post("/v1/licenses", "application/xml", "<license vendor=\"" + vendor + "\" expiration=\"never\" version=\"1.0\"/>");
			assertEquals(202, imported.statusCode(), imported.body());
			assertEquals(vendor, json(imported).path("licenseId").asText());
		}
		// the station is unlicensed: its licence dashboard is never made
		assertConflict(client.get("/v1/licenses"), "Certificate license missing dashboard.");
		// The licence endpoint accepts only a license root element.
		assertConflict(client.post("/v1/licenses", "application/xml", "<certificate vendor=\"Acme\"/>"), "Xml incorrect root: certificate");
	}

	@Test
	void certificatesAreImportedAndListed() {
		for (String vendor : new String[] {"Acme", "Globex"}) {
			HttpResponse<String> imported = client.post("/v1/certificates", "application/xml", "<certificate vendor=\"" + vendor + "\" version=\"1\"/>");
			assertEquals(201, imported.statusCode(), imported.body());
		}
		// a shorter certificate of the same vendor replaces the whole file, which is still read
		assertEquals(201, client.post("/v1/certificates", "application/xml", "<certificate vendor=\"Acme\"/>").statusCode());
		assertEquals(2, json(client.get("/v1/certificates")).path("certificates").size());

		// A certificate without a vendor is refused.
		assertEquals(409, client.post("/v1/certificates", "application/xml", "<certificate version=\"1\"/>").statusCode());
	}

	@Test
	void mibFilesAreImportedAndListed() {
		int before = json(client.get("/v1/mib-files")).path("totalCount").asInt();
		// new names each run: the station home may keep the files of an earlier run
		long run = System.currentTimeMillis();
		for (String name : new String[] {"A" + run + "-MIB.mib", "B" + run + "-MIB.mib"}) {
			HttpResponse<String> imported = client.post("/v1/mib-files", "{\"fileName\":\"" + name + "\",\"rawFileData\":\"" + name + " DEFINITIONS ::= BEGIN END\"}");
			assertEquals(202, imported.statusCode(), imported.body());
		}
		// The count must grow by exactly the two files just imported.
		assertEquals(before + 2, json(client.get("/v1/mib-files")).path("totalCount").asInt());
	}

	@Test
	void maintenanceEventsAreScheduledReadAndDeleted() {
		String first = null;
		for (String title : new String[] {"Filter change", "Battery test"}) {
			// Starts one day from now in epoch millis (86,400,000 ms is 24 hours) and lasts one
			// hour (3,600,000 ms).
			HttpResponse<String> created = client.post("/v1/maintenance-events", "{\"title\":\"" + title + "\",\"state\":\"SCHEDULED\",\"schedule\":{\"recurrence\":\"ONCE\",\"startTime\":"
					+ (System.currentTimeMillis() + 86_400_000L) + ",\"duration\":3600000}}");
			assertEquals(201, created.statusCode(), created.body());
			// Only the first event's uuid is kept. The loop creates "Filter change" first, which
			// the read below checks.
			first = first == null ? json(created).path("uuid").asText() : first;
		}
		assertEquals("Filter change", json(client.get("/v1/maintenance-events/" + first)).path("title").asText());
		assertEquals(2, client.delete("/v1/maintenance-events/" + first).statusCode() / 100);

		// An empty body is refused as a null definition.
		assertConflict(client.post("/v1/maintenance-events", ""), "Maintenance null definition.");
	}
}
