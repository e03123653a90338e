/*
 * Drives alarm classes, alarms, alarm summaries, histories and history summaries through the web
 * app. The alarms and history records are produced by the station from calculated points. The
 * helpers chain: collection makes a location and a device and yields the collection id, point adds
 * a derived numeric point with an alarm limit and a history, and list polls a filtered query until
 * the station's own thread has produced the expected count. twoAlarms combines them into one
 * collection with one high-limit alarm and one low-limit alarm. Each test uses its own device name
 * and filters by its collection id, so it sees only the alarms and records it caused.
 */
package com.fendenex.environet.evo;

import static com.fendenex.environet.evo.EvoTestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Alarms and histories through the web app. Alarms and history records are made by the station itself: each
 * test adds a device (a collection) with calculated points whose values lie out of their alarm limits
 * and whose history extensions record them.
 */
class AlarmHistoryFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/**
	 * A refused request must answer 409, and its body must contain the given message.
	 */
	private static void assertConflict(HttpResponse<String> response, String message) {
		assertEquals(409, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	@Test
	void alarmClassesAreCreatedListedAndDeleted() {
		// The ids are kept in creation order, so ids[0] is Critical and ids[1] is Minor.
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> created = client.post("/v1/alarm-classes", "{\"name\":\"" + (i == 0 ? "Critical" : "Minor") + "\"}");
			// Creating an alarm class answers 200, not 201 as locations and points do here.
			assertEquals(200, created.statusCode(), created.body());
			ids[i] = json(created).path("id").asText();
		}
		assertEquals("Critical", json(client.get("/v1/alarm-classes/" + ids[0])).path("name").asText());
		// classIds reads the whole list, so containsAll tolerates classes left by other tests.
		assertTrue(classIds().containsAll(List.of(ids)));
		// Only Minor is deleted. The two checks that follow show that Critical stays and Minor is
		// gone.
		assertEquals(2, client.delete("/v1/alarm-classes/" + ids[1]).statusCode() / 100);
		assertTrue(classIds().contains(ids[0]));
		assertFalse(classIds().contains(ids[1]));

		// An empty body is refused as a null definition.
		assertConflict(client.put("/v1/alarm-classes/" + ids[0], ""), "Alarm class null definition.");
	}

	/**
	 * Collects the id of every listed class. If the response has no results array, path gives a
	 * missing node, forEach visits nothing and the list is empty.
	 */
	private List<String> classIds() {
		List<String> ids = new ArrayList<>();
		json(client.get("/v1/alarm-classes")).path("results").forEach(c -> ids.add(c.path("id").asText()));
		return ids;
	}

	/** A device (a collection, no network config, so no licence) at a new location; returns its collection id. */
	private String collection(String name) {
		// The location is named after the device plus " Hall". That name appears at the start of
		// each alarm's source text.
		HttpResponse<String> location = client.post("/v1/locations", "{\"name\":\"" + name + " Hall\"}");
		assertEquals(201, location.statusCode(), location.body());
		// The devices endpoint takes an array and answers 200 with a results array. The first
		// result's collectionId is returned.
		HttpResponse<String> device = client.post("/v1/devices", "[{\"name\":\"" + name + "\",\"enabled\":true,\"location\":{\"id\":\""
				+ json(location).path("id").asText() + "\"}}]");
		assertEquals(200, device.statusCode(), device.body());
		return json(device).path("results").path(0).path("collectionId").asText();
	}

	/** A calculated numeric point of the collection whose value is the formula, with the given alarm limit and history. */
	private String point(String collectionId, String name, String formula, String limit) {
		// The JSON is built by concatenation, so the name and formula must not contain quotes. The
		// limit fragment is spliced into alarmConfig after enabled.
		HttpResponse<String> created = client.post("/v1/points", "{\"name\":\"" + name + "\",\"collectionId\":\"" + collectionId
				+ "\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"DERIVED\",\"derivedFormula\":\"" + formula + "\"},"
				+ "\"alarmConfig\":{\"enabled\":true," + limit + "},\"historyConfig\":{\"enabled\":true,\"changeTolerance\":\"1\"}}");
		assertEquals(201, created.statusCode(), created.body());
		return json(created).path("id").asText();
	}

	/** The results of a filtered list, once it has the expected count (the station raises and records on its own thread). */
	private JsonNode list(String path, String filter, int count) throws InterruptedException {
		JsonNode results = null;
		// The loop reads at most 60 times, pausing 500 ms before every read after the first, so it
		// waits up to about 29.5 seconds. It stops as soon as the size matches. A count of 0 waits
		// until the list is empty. If the size never matches, the assert reports the last results.
		for (int i = 0; i < 60 && (results == null || results.size() != count); i++) {
			if (i > 0) {
				Thread.sleep(500);
			}
			// The filter is URL-encoded because it holds spaces and quotes.
			results = json(client.get(path + "?$filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8))).path("results");
		}
		assertEquals(count, results.size(), results.toString());
		return results;
	}

	/** Two points out of their alarm limits; returns the collection id once both alarms are raised. */
	private String twoAlarms(String name) throws InterruptedException {
		String collectionId = collection(name);
		// A constant 150 is above the high limit of 100, so this point raises an alarm.
		point(collectionId, "Supply Temp", "150", "\"highLimitEnabled\":true,\"highLimit\":\"100\"");
		// A constant 5 is below the low limit of 10, so this point raises the second alarm.
		point(collectionId, "Humidity", "5", "\"lowLimitEnabled\":true,\"lowLimit\":\"10\"");
		// This call only waits until both alarms exist. Its result is discarded, and callers list
		// the alarms again.
		list("/v1/alarms", "collectionId eq '" + collectionId + "'", 2);
		return collectionId;
	}

	@Test
	void alarmsRaisedByTwoPointsAreListedAcknowledgedNotedAndDeleted() throws InterruptedException {
		String collectionId = twoAlarms("Alarms Meter");
		JsonNode alarms = list("/v1/alarms", "collectionId eq '" + collectionId + "'", 2);
		String tempId = null;
		String humidityId = null;
		for (JsonNode alarm : alarms) {
			// The source is the location, device and point names joined by spaces, for example
			// "Alarms Meter Hall Alarms Meter Supply Temp".
			assertEquals("Alarms Meter Hall Alarms Meter " + alarm.path("point").asText(), alarm.path("source").asText());
			if ("Supply Temp".equals(alarm.path("point").asText())) {
				tempId = alarm.path("categoryId").asText();
				// The value is reported with one decimal place, so the formula 150 gives "150.0".
				assertEquals("150.0", alarm.path("value").asText());
			} else {
				humidityId = alarm.path("categoryId").asText();
			}
		}

		// One PUT both acknowledges the alarm and adds a note. The acknowledging user is expected
		// to be admin, the shared client's user.
		JsonNode acked = json(client.put("/v1/alarms/" + tempId, "{\"categoryId\":\"" + tempId + "\",\"acknowledged\":true,\"notes\":[{\"note\":\"Fan checked\"}]}"));
		assertEquals("OFF_NORMAL_ACKED", acked.path("alertState").asText());
		assertEquals("admin", acked.path("acknowledgedBy").asText());
		assertEquals("Fan checked", acked.path("notes").path(0).path("note").asText());
		// Once temperature is acknowledged, humidity is the only unacknowledged alarm left in the
		// collection.
		assertEquals(humidityId, list("/v1/alarms", "collectionId eq '" + collectionId + "' and acknowledged eq false", 1)
				.path(0).path("categoryId").asText());

		// The in() filter selects both alarms by categoryId. It is reused for the bulk PUT and the
		// bulk DELETE, each of which reports numberProcessed 2.
		String both = "?$filter=" + URLEncoder.encode("in(categoryId, '" + tempId + "', '" + humidityId + "')", StandardCharsets.UTF_8);
		assertEquals(2, json(client.put("/v1/alarms" + both, "{\"notes\":[{\"note\":\"Shift review\"}]}")).path("numberProcessed").asInt());
		assertEquals("Shift review", json(client.get("/v1/alarms/" + humidityId)).path("notes").path(0).path("note").asText());
		assertEquals(2, json(client.delete("/v1/alarms" + both)).path("numberProcessed").asInt());
		// Listing with a count of 0 waits until the deletion is visible.
		list("/v1/alarms", "collectionId eq '" + collectionId + "'", 0);

		assertConflict(client.put("/v1/alarms/" + tempId, ""), "Alarm null definition.");
	}

	@Test
	void alarmSummariesShowEachPointsAcknowledgement() throws InterruptedException {
		String collectionId = twoAlarms("Summaries Meter");
		String alarmId = list("/v1/alarms", "collectionId eq '" + collectionId + "' and point eq 'Humidity'", 1).path(0).path("categoryId").asText();
		// The response is not checked. The summaries below show whether the acknowledgement took
		// effect.
		client.put("/v1/alarms/" + alarmId, "{\"categoryId\":\"" + alarmId + "\",\"acknowledged\":true}");

		// There is one summary per point, so two. Only the humidity summary has ackedCount 1 and
		// state OFF_NORMAL_ACKED.
		JsonNode summaries = list("/v1/alarm-summaries", "collectionId eq '" + collectionId + "'", 2);
		for (JsonNode summary : summaries) {
			boolean humidity = "Humidity".equals(summary.path("point").path("name").asText());
			assertEquals(humidity ? 1 : 0, summary.path("ackedCount").asInt());
			assertEquals(humidity ? "OFF_NORMAL_ACKED" : "OFF_NORMAL_UNACKED", summary.path("alertState").asText());
		}
		String summaryId = summaries.path(0).path("categoryId").asText();
		assertEquals(summaries.path(0).path("source").asText(), json(client.get("/v1/alarm-summaries/" + summaryId)).path("source").asText());

		// An unknown summary id answers 404, and the message echoes the id.
		HttpResponse<String> unknown = client.get("/v1/alarm-summaries/no-such-source");
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("An alarm summary with the category id 'no-such-source' was not found."), unknown.body());
	}

	@Test
	void historiesOfTwoPointsAreListedAndReadAfterAValueChange() throws InterruptedException {
		String collectionId = collection("Histories Meter");
		// The values 20 and 40 lie inside their limits, so these points raise no alarms and
		// produce only history records.
		point(collectionId, "Supply Temp", "20", "\"highLimitEnabled\":true,\"highLimit\":\"100\"");
		String humidity = point(collectionId, "Humidity", "40", "\"lowLimitEnabled\":true,\"lowLimit\":\"10\"");
		// There is one history summary per point. The humidity summary is found by matching its
		// point id.
		JsonNode summaries = list("/v1/history-summaries", "collectionId eq '" + collectionId + "'", 2);
		String historyId = null;
		for (JsonNode summary : summaries) {
			if (humidity.equals(summary.path("point").path("id").asText())) {
				historyId = summary.path("categoryId").asText();
			}
		}

		JsonNode point = json(client.get("/v1/points/" + humidity));
		// The update sends back the version read just before it and changes the formula from 40 to
		// 55.
		HttpResponse<String> changed = client.put("/v1/points/" + humidity, "{\"id\":\"" + humidity + "\",\"collectionId\":\"" + collectionId
				+ "\",\"version\":" + point.path("version").asInt() + ",\"name\":\"Humidity\",\"type\":\"NUMERIC\","
				+ "\"proxyConfig\":{\"valueSource\":\"DERIVED\",\"derivedFormula\":\"55\"}}");
		assertEquals(200, changed.statusCode(), changed.body());
		JsonNode records = null;
		// The loop polls up to 60 times until the last record's value is "55.0". The first read
		// has no delay.
		for (int i = 0; i < 60 && (records == null || !"55.0".equals(records.path(records.size() - 1).path("value").asText())); i++) {
			Thread.sleep(i > 0 ? 500 : 0);
			records = json(client.get("/v1/histories?$filter=" + URLEncoder.encode("historySummaryCategoryId eq '" + historyId + "'", StandardCharsets.UTF_8))).path("results");
		}
		JsonNode last = records.path(records.size() - 1);
		assertEquals("55.0", last.path("value").asText(), records.toString());
		// The record before the last must still be "40.0", so the records are expected oldest
		// first, with the change adding one record.
		assertEquals("40.0", records.path(records.size() - 2).path("value").asText(), records.toString());
		// Reading a single record by its categoryId returns the same timestamp as the listed
		// record.
		assertEquals(last.path("timestamp").asLong(), json(client.get("/v1/histories/" + last.path("categoryId").asText())).path("timestamp").asLong());

		// Listing histories without a $filter is refused.
		assertConflict(client.get("/v1/histories"), "Query null filter.");
	}

	@Test
	void historySummariesOfTwoPointsAreListedAndOneDeleted() throws InterruptedException {
		String collectionId = collection("Deletes Meter");
		point(collectionId, "Supply Temp", "20", "\"highLimitEnabled\":true,\"highLimit\":\"100\"");
		point(collectionId, "Humidity", "40", "\"lowLimitEnabled\":true,\"lowLimit\":\"10\"");
		JsonNode summaries = list("/v1/history-summaries", "collectionId eq '" + collectionId + "'", 2);
		// The first summary must already hold records made from the initial value.
		assertTrue(summaries.path(0).path("currentRecords").asInt() > 0, summaries.toString());
		String historyId = summaries.path(0).path("categoryId").asText();
		assertEquals(historyId, json(client.get("/v1/history-summaries/" + historyId)).path("categoryId").asText());

		// Deleting a single summary answers 204 with no body.
		assertEquals(204, client.delete("/v1/history-summaries/" + historyId).statusCode());
		// The summary left must be the second one listed, which assumes the list order stays the
		// same.
		assertEquals(summaries.path(1).path("categoryId").asText(),
				list("/v1/history-summaries", "collectionId eq '" + collectionId + "'", 1).path(0).path("categoryId").asText());

		HttpResponse<String> unknown = client.get("/v1/history-summaries/no-such-history");
		assertEquals(404, unknown.statusCode());
		// Unlike the alarm summary message, this message shows the id with a leading slash.
		assertTrue(unknown.body().contains("A history summary with the category id '/no-such-history' was not found."), unknown.body());
	}
}
