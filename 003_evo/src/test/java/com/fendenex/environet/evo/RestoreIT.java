package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The restore of a backup taken through the web app. It drops every session and restarts the
 * station (through the service-control stand-in), so it runs after all other test classes.
 */
@Order(Integer.MAX_VALUE)
class RestoreIT {

	private final EvoTestClient client = EvoTestClient.shared();

	@Test
	void backupIsRestored() throws InterruptedException {
		JobBatchFamiliesIT.configureAdmin();
		HttpResponse<String> created = client.post("/v1/backup", "{\"jobType\":\"BACKUP\",\"includeHistories\":false}");
		assertEquals(200, created.statusCode(), created.body());
		// The backup file is found by its job's backupName, which the listed filePath ends with.
		String name = JobBatchFamiliesIT.completed(EvoTestClient.json(created).path("id").asText()).path("jobs").path(0).path("backupName").asText();
		String file = EvoTestClient.json(client.get("/v1/backup")).findValuesAsText("filePath").stream().filter(path -> path.endsWith(name)).findFirst().orElseThrow();
		// This location is made after the backup, so a restore of that backup should remove it
		// (404 below).
		String location = EvoTestClient.json(client.post("/v1/locations", "{\"name\":\"R1 After backup\"}")).path("id").asText();

		// a backup file that is not there: the restore ends at its check, answering 204 as it does for every failure
		assertEquals(204, client.post("/v1/restore", "{\"filePath\":\"" + file + ".missing\"}").statusCode());
		// A failed restore leaves the station's data as it was: the location made after the backup
		// is still there.
		assertEquals(200, client.get("/v1/locations/" + location).statusCode());

		HttpResponse<String> restored = client.post("/v1/restore", "{\"filePath\":\"" + file + "\"}");
		assertEquals(204, restored.statusCode(), restored.body());
		// every session was dropped; signing in again goes through the restarted station
		EvoTestClient again = new EvoTestClient();
		// 204 answers a sign-in that succeeded.
		assertEquals(204, again.signIn(EvoTestClient.adminUser(), EvoTestClient.adminPassword()).statusCode());
		assertEquals(404, again.get("/v1/locations/" + location).statusCode());
		assertEquals("station", EvoTestClient.json(again.get("/v1/stations/primary")).path("stationName").asText());
	}
}
