/*
 * Runs job batches through the job manager and checks the evo servers list. Each test posts a
 * batch or an evo server, waits with completed() until the batch is COMPLETE, then checks the job
 * messages. Tests that run background jobs first call configureAdmin, which writes the test
 * admin's credentials into the admin configuration. The evo server tests need the second web app
 * whose URL is environet.it.peer.url. They store credentials, add that app by host and port, and
 * then remove it again.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Job batches run by the job manager, and the evo servers list, through the web app. */
class JobBatchFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/** Background jobs sign in as the station admin set in the admin configuration. */
	static void configureAdmin() {
		EvoTestClient client = EvoTestClient.shared();
		// The whole configuration is read, changed and PUT back, so fields this method does not
		// touch keep their current values.
		ObjectNode configuration = (ObjectNode) EvoTestClient.json(client.get("/v1/admin"));
		configuration.put("niagaraAdminUserName", EvoTestClient.adminUser());
		configuration.put("niagaraAdminPassword", EvoTestClient.adminPassword());
		// The configuration is saved with a system name; "Environet" is filled in only when the
		// field is JSON null.
		if (configuration.path("systemName").isNull()) {
			configuration.put("systemName", "Environet");
		}
		HttpResponse<String> configured = client.put("/v1/admin", configuration.toString());
		assertEquals(200, configured.statusCode(), configured.body());
	}

	@Test
	void validatePointsBatchRunsEachJob() throws InterruptedException {
		configureAdmin();
		// Both device ids are unknown, so every job must end FAILED and the batch still completes.
		HttpResponse<String> created = client.post("/v1/job-batch", "{\"batchType\":\"VALIDATE_POINTS\",\"batchName\":\"Jobs validate\",\"jobs\":["
				+ "{\"jobType\":\"VALIDATE_POINTS\",\"deviceId\":\"missing-device-1\"},{\"jobType\":\"VALIDATE_POINTS\",\"deviceId\":\"missing-device-2\"}]}");
		assertEquals(201, created.statusCode(), created.body());
		String id = EvoTestClient.json(created).path("id").asText();

		JsonNode batch = completed(id);
		// A set is used because the order of jobs in the batch response is not fixed by the test.
		Set<String> messages = new HashSet<>();
		for (JsonNode job : batch.path("jobs")) {
			assertEquals("FAILED", job.path("status").asText(), job.toString());
			messages.add(job.path("message").asText());
		}
		assertEquals(Set.of("Device id not found: missing-device-1", "Device id not found: missing-device-2"), messages);
		// The batch list is checked only for the id somewhere in its JSON text.
		assertTrue(EvoTestClient.json(client.get("/v1/job-batch")).toString().contains(id));
	}

	/** The job batch once it is COMPLETE (waiting at most 90 s). */
	static JsonNode completed(String id) throws InterruptedException {
		EvoTestClient client = EvoTestClient.shared();
		JsonNode batch = null;
		// Polls once a second for up to 90 s. The assertion after the loop turns a timeout into a
		// failure that shows the last batch.
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			batch = EvoTestClient.json(client.get("/v1/job-batch/" + id));
			if ("COMPLETE".equals(batch.path("status").asText())) {
				break;
			}
			Thread.sleep(1000);
		}
		assertEquals("COMPLETE", batch.path("status").asText(), batch.toString());
		return batch;
	}

	@Test
	void backupIsTaken() throws InterruptedException {
		configureAdmin();
		// The backup endpoint answers 200, not 201, and its id is that of a job batch, so
		// completed() can wait on it.
		HttpResponse<String> created = client.post("/v1/backup", "{\"jobType\":\"BACKUP\",\"includeHistories\":false}");
		assertEquals(200, created.statusCode(), created.body());
		JsonNode job = completed(EvoTestClient.json(created).path("id").asText()).path("jobs").path(0);
		assertEquals("The backup completed successfully.", job.path("message").asText(), job.toString());

		String name = job.path("backupName").asText();
		JsonNode backups = EvoTestClient.json(client.get("/v1/backup"));
		// findValuesAsText collects every filePath field at any depth, so the test does not depend
		// on how the list is nested.
		assertTrue(backups.findValuesAsText("filePath").stream().anyMatch(path -> path.endsWith(name)), backups.toString());
	}

	/** A second instance of this web app (environet.it.peer.url, started by the build) is the evo server added. */
	@Test
	void evoServerIsAddedCheckedAndRemoved() throws InterruptedException {
		String ip = URI.create(System.getProperty("environet.it.peer.url")).getAuthority();
		// The credentials body carries the password Base64-encoded, not in plain text.
		String password = Base64.getEncoder().encodeToString(EvoTestClient.adminPassword().getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> credentials = client.put("/v1/evo-servers/credentials",
				"{\"username\":\"" + EvoTestClient.adminUser() + "\",\"password\":\"" + password + "\"}");
		assertEquals(200, credentials.statusCode(), credentials.body());

		HttpResponse<String> added = client.post("/v1/evo-servers", "[{\"ip\":\"" + ip + "\",\"enabled\":true}]");
		assertEquals(200, added.statusCode(), added.body());
		// Adding a server answers with a jobBatchId; the initialize job's message names the ip
		// that was added.
		JsonNode job = completed(EvoTestClient.json(added).path("jobBatchId").asText()).path("jobs").path(0);
		assertEquals("Initialize evo server success: " + ip, job.path("message").asText(), job.toString());
		JsonNode server = null;
		// Keeps the last listed server whose ip matches; server stays null if none matches.
		for (JsonNode s : EvoTestClient.json(client.get("/v1/evo-servers")).path("results")) {
			server = ip.equals(s.path("ip").asText()) ? s : server;
		}
		assertEquals("SUCCESS", server.path("connectionStatus").asText(), String.valueOf(server));

		// An empty ip string is refused with the message for a null ip.
		HttpResponse<String> refused = client.post("/v1/evo-servers", "[{\"ip\":\"\"}]");
		assertEquals(409, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Evo server ip null."), refused.body());

		assertEquals(204, client.delete("/v1/evo-servers/" + server.path("id").asText()).statusCode());
		// After the delete, the ip must not appear anywhere in the raw list body.
		assertFalse(client.get("/v1/evo-servers").body().contains(ip));
	}

	/** The session of an added evo server is asked for by the server's id, as the path names it. */
	@Test
	void evoServerSessionIsGivenById() throws InterruptedException {
		String ip = URI.create(System.getProperty("environet.it.peer.url")).getAuthority();
		String password = Base64.getEncoder().encodeToString(EvoTestClient.adminPassword().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, client.put("/v1/evo-servers/credentials",
				"{\"username\":\"" + EvoTestClient.adminUser() + "\",\"password\":\"" + password + "\"}").statusCode());
		HttpResponse<String> added = client.post("/v1/evo-servers", "[{\"ip\":\"" + ip + "\",\"enabled\":true}]");
		assertEquals(200, added.statusCode(), added.body());
		// The session can be asked for only after the initialize batch completes, so this waits
		// without checking the job.
		completed(EvoTestClient.json(added).path("jobBatchId").asText());
		String id = null;
		for (JsonNode s : EvoTestClient.json(client.get("/v1/evo-servers")).path("results")) {
			id = ip.equals(s.path("ip").asText()) ? s.path("id").asText() : id;
		}

		// The path segment is the server's id from the list, not its ip.
		HttpResponse<String> session = client.get("/v1/evo-servers/" + id + "/jSessionId");
		assertEquals(200, session.statusCode(), session.body());
		assertFalse(session.body().isBlank(), session.body());

		assertEquals(204, client.delete("/v1/evo-servers/" + id).statusCode());
	}

	@Test
	void unknownBatchTypeIsRefused() {
		HttpResponse<String> refused = client.post("/v1/job-batch", "{\"batchType\":\"NOPE\",\"jobs\":[]}");
		assertEquals(409, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Job batch invalid type: NOPE"), refused.body());
	}

	@Test
	void evoServersListThisServer() {
		HttpResponse<String> servers = client.get("/v1/evo-servers");
		assertEquals(200, servers.statusCode(), servers.body());
		// The first listed evo server is the local one, whose id is localhost.
		assertEquals("localhost", EvoTestClient.json(servers).path("results").path(0).path("id").asText(), servers.body());
		assertEquals(200, client.get("/v1/evo-servers/overall-status").statusCode());
	}
}
