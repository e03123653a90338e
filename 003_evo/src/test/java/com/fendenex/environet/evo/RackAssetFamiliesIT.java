/*
 * Covers racks, assets, control groups and rack feeds through the REST API. The main test builds
 * its records in order: a location, a rack custom field, two racks in that location, assets placed
 * in a rack, and control groups over racks and assets. Along the way it checks duplicate and
 * overlap refusals, then CSV export and import of each kind. At the end it deletes groups, then
 * assets, then racks. The helpers match those in the location tests, plus assertRefused for 409
 * answers.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Racks, assets, rack feeds and control groups through the web app. */
class RackAssetFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	static String filter(String expression) {
		return "?$filter=" + URLEncoder.encode(expression, StandardCharsets.UTF_8);
	}

	private JsonNode ok(int status, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		return EvoTestClient.json(response);
	}

	private String create(String path, String json) {
		return ok(201, client.post(path, json)).path("id").asText();
	}

	/**
	 * Checks that the 409 body contains the message, not that it equals it.
	 */
	private static void assertRefused(String message, HttpResponse<String> response) {
		assertEquals(409, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	@Test
	void racksAndAssetsWithCsvExportThenImportAndControlGroups() {
		// site is a JSON reference holding only the new location's id, reused as every rack's
		// location.
		String site = "{\"id\":\"" + create("/v1/locations", "{\"name\":\"Racks Hall\"}") + "\"}";
		create("/v1/custom-field-domains", "{\"name\":\"Racks Row\",\"domainType\":\"RACK\"}");
		// customFields is keyed by the custom field domain's name, so the domain must be created
		// first.
		String rackA = create("/v1/racks", "{\"name\":\"Racks A\",\"model\":\"42U\",\"location\":" + site + ",\"customFields\":{\"Racks Row\":\"7\"}}");
		String rackB = create("/v1/racks", "{\"name\":\"Racks B\",\"model\":\"42U\",\"location\":" + site + "}");
		assertRefused("Rack name already exists.", client.post("/v1/racks", "{\"name\":\"Racks B\",\"location\":" + site + "}"));
		ok(200, client.put("/v1/racks/" + rackB, "{\"id\":\"" + rackB + "\",\"name\":\"Racks B\",\"model\":\"48U\",\"location\":" + site + "}"));
		assertEquals("48U", ok(200, client.get("/v1/racks/" + rackB)).path("model").asText());
		// A new rack already has points.
		assertTrue(ok(200, client.get("/v1/racks/" + rackA + "/points")).path("totalCount").asInt() > 0);

		String inRackA = "\"rack\":{\"id\":\"" + rackA + "\"}";
		String server = create("/v1/assets", "{\"name\":\"Racks Server\",\"assetType\":\"SERVER\",\"uHeight\":2,\"position\":1," + inRackA + "}");
		create("/v1/assets", "{\"name\":\"Racks Switch\",\"uHeight\":1,\"position\":10," + inRackA + "}");
		// The 2U server at position 1 makes position 2 taken, so a 1U asset there is refused.
		assertRefused("Asset overlapping position.", client.post("/v1/assets", "{\"name\":\"Racks Patch\",\"uHeight\":1,\"position\":2," + inRackA + "}"));
		// Moving the server to position 3 changes its placement without changing its name.
		ok(200, client.put("/v1/assets/" + server, "{\"id\":\"" + server + "\",\"name\":\"Racks Server\",\"uHeight\":2,\"position\":3," + inRackA + "}"));
		String assets = filter("name eq 'Racks Server' or name eq 'Racks Switch'");
		assertEquals(2, ok(200, client.get("/v1/assets" + assets)).path("totalCount").asInt());

		// CSV export then import (the exports start with a byte order mark).
		String racks = filter("name eq 'Racks A' or name eq 'Racks B'");
		String rackCsv = client.getCsv("/v1/racks" + racks).body();
		// The custom field is exported as a column headed by its name with a leading #, holding
		// the rack's value.
		assertTrue(rackCsv.contains("\"#Racks Row\"") && rackCsv.contains("\"7\""), rackCsv);
		JsonNode rackImport = ok(200, client.postCsv("/v1/racks", rackCsv.replace("\"48U\"", "\"50U\"")));
		assertEquals(2, rackImport.path("numberProcessed").asInt(), rackImport.toString());
		assertEquals("50U", ok(200, client.get("/v1/racks/" + rackB)).path("model").asText());
		String assetCsv = client.getCsv("/v1/assets" + assets).body();
		// Renaming the switch row to Router imports it as a new asset, so the switch stays at
		// position 10. The row is also moved from 10 to 20 so it does not overlap the switch.
		JsonNode assetImport = ok(200, client.postCsv("/v1/assets", assetCsv.replace("\"Racks Switch\",", "\"Racks Router\",").replace("\"Racks A\",\"\",\"10\"", "\"Racks A\",\"\",\"20\"")));
		assertEquals(2, assetImport.path("numberProcessed").asInt(), assetImport.toString());
		assertEquals(1, ok(200, client.get("/v1/assets" + filter("name eq 'Racks Router'"))).path("totalCount").asInt());

		// Racks and assets are linked by id-only references.
		String group = create("/v1/control-groups", "{\"name\":\"Racks Group\",\"description\":\"cooling\",\"racks\":[{\"id\":\"" + rackA + "\"}],\"assets\":[{\"id\":\"" + server + "\"}]}");
		create("/v1/control-groups", "{\"name\":\"Racks Other\"}");
		assertRefused("Control group duplicate name: Racks Group", client.post("/v1/control-groups", "{\"name\":\"Racks Group\"}"));
		// The PUT answers 200 with the updated group, whose racks now number two.
		JsonNode updated = ok(200, client.put("/v1/control-groups/" + group, "{\"id\":\"" + group + "\",\"name\":\"Racks Group\",\"racks\":[{\"id\":\"" + rackA + "\"},{\"id\":\"" + rackB + "\"}],\"assets\":[{\"id\":\"" + server + "\"}]}"));
		assertEquals(2, updated.path("racks").size(), updated.toString());
		String groups = filter("name eq 'Racks Group' or name eq 'Racks Other'");
		String groupCsv = client.getCsv("/v1/control-groups" + groups).body();
		// The group CSV names an asset by its path: location, rack and asset joined by slashes.
		assertTrue(groupCsv.contains("\"Racks Hall/Racks A/Racks Server\""), groupCsv);
		// The unchanged export is imported back, and both groups count as processed.
		assertEquals(2, ok(200, client.postCsv("/v1/control-groups", groupCsv)).path("numberProcessed").asInt());
		assertEquals(2, ok(200, client.delete("/v1/control-groups" + groups)).path("numberProcessed").asInt());

		// Three assets match: server, switch and the router added by the import.
		assertEquals(3, ok(200, client.delete("/v1/assets" + filter("name eq 'Racks Server' or name eq 'Racks Switch' or name eq 'Racks Router'"))).path("numberProcessed").asInt());
		assertEquals(2, ok(200, client.delete("/v1/racks" + racks)).path("numberProcessed").asInt());
		assertEquals(0, ok(200, client.get("/v1/racks" + racks)).path("totalCount").asInt());
	}

	@Test
	void rackFeeds() {
		// Rack feeds answer a create with 200, not 201, so create() cannot be used here.
		String feedA = ok(200, client.post("/v1/rack-feeds", "{\"name\":\"Racks Feed A\"}")).path("id").asText();
		ok(200, client.post("/v1/rack-feeds", "{\"name\":\"Racks Feed B\"}"));
		assertRefused("Rack feed duplicate name.", client.post("/v1/rack-feeds", "{\"name\":\"Racks Feed B\"}"));
		// The rename frees the old name, so later filters look for Racks Feed A1.
		ok(200, client.put("/v1/rack-feeds/" + feedA, "{\"id\":\"" + feedA + "\",\"name\":\"Racks Feed A1\"}"));
		JsonNode feeds = ok(200, client.get("/v1/rack-feeds" + filter("name eq 'Racks Feed A1' or name eq 'Racks Feed B'")));
		assertEquals(2, feeds.path("totalCount").asInt(), feeds.toString());
		assertEquals(204, client.delete("/v1/rack-feeds/" + feedA).statusCode());
		assertEquals(0, ok(200, client.get("/v1/rack-feeds" + filter("name eq 'Racks Feed A1'"))).path("totalCount").asInt());
	}
}
