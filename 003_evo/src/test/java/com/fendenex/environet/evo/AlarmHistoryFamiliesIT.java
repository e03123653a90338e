package com.fendenex.environet.evo;

import static com.fendenex.environet.evo.EvoTestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Issue 12 through the web app. No web app endpoint raises an alarm or appends a history record, so
 * alarms and histories are read as the station has them (none at its start).
 */
class AlarmHistoryFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	private static void assertConflict(HttpResponse<String> response, String message) {
		assertEquals(409, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	@Test
	void alarmClassesAreCreatedListedAndDeleted() {
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> created = client.post("/v1/alarm-classes", "{\"name\":\"" + (i == 0 ? "Critical" : "Minor") + "\"}");
			assertEquals(200, created.statusCode(), created.body());
			ids[i] = json(created).path("id").asText();
		}
		assertEquals("Critical", json(client.get("/v1/alarm-classes/" + ids[0])).path("name").asText());
		assertTrue(classIds().containsAll(List.of(ids)));
		assertEquals(2, client.delete("/v1/alarm-classes/" + ids[1]).statusCode() / 100);
		assertTrue(classIds().contains(ids[0]));
		assertFalse(classIds().contains(ids[1]));

		assertConflict(client.put("/v1/alarm-classes/" + ids[0], ""), "Alarm class null definition.");
	}

	private List<String> classIds() {
		List<String> ids = new ArrayList<>();
		json(client.get("/v1/alarm-classes")).path("results").forEach(c -> ids.add(c.path("id").asText()));
		return ids;
	}

	@Test
	void alarmsAndSummariesAreListedAndAnEmptyUpdateRefused() {
		JsonNode alarms = json(client.get("/v1/alarms"));
		assertEquals(alarms.path("results").size(), alarms.path("totalCount").asInt());
		JsonNode summaries = json(client.get("/v1/alarm-summaries"));
		assertEquals(summaries.path("results").size(), summaries.path("totalCount").asInt());

		assertConflict(client.put("/v1/alarms/some-alarm", ""), "Alarm null definition.");
	}

	@Test
	void historySummariesAreListedAndUnfilteredHistoriesRefused() {
		JsonNode summaries = json(client.get("/v1/history-summaries"));
		assertEquals(summaries.path("results").size(), summaries.path("totalCount").asInt());

		assertConflict(client.get("/v1/histories"), "Query null filter.");
	}
}
