/*
 * Creates, updates, filters, exports, imports and deletes contacts, locations, custom field
 * domains, tenants and device templates through the REST API. ok() asserts the expected status and
 * parses the JSON body. create() expects 201 and returns the new id. filter() builds the $filter
 * query that selects one test's records by name. CSV tests export a filtered set, change a quoted
 * field, post it back, and read the result back by id.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Contacts, locations, custom field domains, tenants and device templates through the web app. */
class LocationContactTenantFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/**
	 * URLEncoder turns spaces into + and quotes into %27, so name eq 'A' becomes
	 * $filter=name+eq+%27A%27.
	 */
	static String filter(String expression) {
		return "?$filter=" + URLEncoder.encode(expression, StandardCharsets.UTF_8);
	}

	/**
	 * The response body is the assertion message, so a wrong status shows the server's error text.
	 */
	private JsonNode ok(int status, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		return EvoTestClient.json(response);
	}

	/**
	 * Only for endpoints that answer 201 with an id in the body.
	 */
	private String create(String path, String json) {
		return ok(201, client.post(path, json)).path("id").asText();
	}

	/** A @Valid body past a declared limit is refused (409) with the limit in words, and nothing is written. */
	@Test
	void overLongLocationNameIsRefusedWithItsLimit() {
		// "Sites " plus 294 characters makes a name of 300 characters, over the 255 limit.
		HttpResponse<String> refused = client.post("/v1/locations", "{\"name\":\"Sites " + "x".repeat(294) + "\"}");
		assertEquals(409, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Name must be at most 255 characters."), refused.body());
		// No name starting with Sites xxx may exist, which shows the refused location was not
		// written.
		assertEquals(0, ok(200, client.get("/v1/locations" + filter("startswith(name,'Sites xxx')"))).path("totalCount").asInt());
		// 6 plus 249 is exactly 255 characters, and a name of that length is accepted.
		create("/v1/locations", "{\"name\":\"Sites " + "y".repeat(249) + "\"}");
	}

	@Test
	void contactsAndLocationsWithCsvExportThenImport() {
		String contact = create("/v1/contacts", "{\"name\":\"Sites Ann\",\"company\":\"Acme\"}");
		create("/v1/contacts", "{\"name\":\"Sites Bob\"}");
		// A PUT body holds only the fields given, so this contact's company is not sent.
		ok(200, client.put("/v1/contacts/" + contact, "{\"id\":\"" + contact + "\",\"name\":\"Sites Ann\",\"phone\":\"555\"}"));
		assertEquals("555", ok(200, client.get("/v1/contacts/" + contact)).path("phone").asText());
		assertEquals(2, ok(200, client.get("/v1/contacts" + filter("name eq 'Sites Ann' or name eq 'Sites Bob'"))).path("totalCount").asInt());

		String north = create("/v1/locations", "{\"name\":\"Sites North\",\"city\":\"Oslo\",\"contact\":{\"id\":\"" + contact + "\"}}");
		String south = create("/v1/locations", "{\"name\":\"Sites South\",\"city\":\"Rome\"}");
		ok(200, client.put("/v1/locations/" + south, "{\"id\":\"" + south + "\",\"name\":\"Sites South\",\"city\":\"Naples\"}"));
		HttpResponse<String> duplicate = client.post("/v1/locations", "{\"name\":\"Sites North\"}");
		assertEquals(409, duplicate.statusCode());
		assertTrue(duplicate.body().contains("Site duplicate name: Sites North"), duplicate.body());

		// The export starts with a byte order mark; importing it back updates rows and adds new ones.
		String csv = client.getCsv("/v1/locations" + filter("name eq 'Sites North' or name eq 'Sites South'")).body();
		// In the exported row, the city is the fourth quoted field and the contact's name is the
		// seventh.
		assertTrue(csv.contains("\"Sites North\",\"\",\"\",\"Oslo\",\"\",\"\",\"Sites Ann\""), csv);
		// The changed city updates an existing row. The appended row names an existing contact by
		// name and adds a new location, so three rows are processed.
		csv = csv.replace("\"Oslo\"", "\"Bergen\"") + "\"Sites West\",\"\",\"\",\"Lima\",\"\",\"\",\"Sites Bob\"\n";
		JsonNode imported = ok(200, client.postCsv("/v1/locations", csv));
		assertEquals(3, imported.path("numberProcessed").asInt(), imported.toString());
		assertEquals("Bergen", ok(200, client.get("/v1/locations/" + north)).path("city").asText());
		JsonNode west = ok(200, client.get("/v1/locations" + filter("name eq 'Sites West'"))).path("results").path(0);
		assertEquals("Sites Bob", west.path("contact").path("name").asText());
		// A bad row does not fail the import: the answer is 200, and the problem is listed under
		// errorMessages.
		JsonNode badRow = ok(200, client.postCsv("/v1/locations", "\"Name\",\"City\"\n\"\",\"Lima\"\n"));
		assertEquals("Site missing name.", badRow.path("errorMessages").path(0).path("message").asText(), badRow.toString());

		// A deleted contact leaves its location without a contact.
		assertEquals(204, client.delete("/v1/contacts/" + contact).statusCode());
		// After the contact is deleted, the location's contact field is JSON null.
		assertTrue(ok(200, client.get("/v1/locations/" + north)).path("contact").isNull());
		// Deleting by filter answers 200 with a count, unlike deleting by id, which answers 204.
		assertEquals(3, ok(200, client.delete("/v1/locations" + filter("name eq 'Sites North' or name eq 'Sites South' or name eq 'Sites West'"))).path("numberProcessed").asInt());
		assertEquals(404, client.get("/v1/locations/" + north).statusCode());
	}

	@Test
	void customFieldDomains() {
		String rackCode = create("/v1/custom-field-domains", "{\"name\":\"Sites Code\",\"domainType\":\"RACK\"}");
		create("/v1/custom-field-domains", "{\"name\":\"Sites Tag\",\"domainType\":\"TENANT\"}");
		ok(200, client.put("/v1/custom-field-domains/" + rackCode, "{\"id\":\"" + rackCode + "\",\"name\":\"Sites Rack code\",\"domainType\":\"RACK\"}"));
		JsonNode racks = ok(200, client.get("/v1/custom-field-domains" + filter("name eq 'Sites Rack code' or name eq 'Sites Tag'")));
		assertEquals(2, racks.path("totalCount").asInt(), racks.toString());
		HttpResponse<String> duplicate = client.post("/v1/custom-field-domains", "{\"name\":\"Sites Tag\",\"domainType\":\"TENANT\"}");
		assertEquals(409, duplicate.statusCode());
		assertTrue(duplicate.body().contains("Custom field domain name already exists: Sites Tag"), duplicate.body());
		assertEquals(204, client.delete("/v1/custom-field-domains/" + rackCode).statusCode());
		assertEquals(404, client.get("/v1/custom-field-domains/" + rackCode).statusCode());
	}

	@Test
	void tenantsWithCsvExportThenImport() {
		// A tenant is refused without allocations; each allocation is given as a proxyConfig with
		// a constant derived formula.
		String allocations = ",\"ampsAllocated\":{\"proxyConfig\":{\"derivedFormula\":\"10\"}},"
				+ "\"kvaAllocated\":{\"proxyConfig\":{\"derivedFormula\":\"2\"}},\"kwAllocated\":{\"proxyConfig\":{\"derivedFormula\":\"3\"}}";
		String first = create("/v1/tenants", "{\"tenantId\":\"Sites-1\",\"name\":\"Sites Tenant 1\"" + allocations + "}");
		create("/v1/tenants", "{\"tenantId\":\"Sites-2\",\"name\":\"Sites Tenant 2\"" + allocations + "}");
		// Without the allocations, the first check to fail is max amps.
		HttpResponse<String> missing = client.post("/v1/tenants", "{\"tenantId\":\"Sites-3\",\"name\":\"Sites Tenant 3\"}");
		assertEquals(409, missing.statusCode());
		assertTrue(missing.body().contains("Tenant missing max amps."), missing.body());

		ok(200, client.put("/v1/tenants/" + first, "{\"id\":\"" + first + "\",\"tenantId\":\"Sites-1\",\"name\":\"Sites Tenant 1\",\"addressLine1\":\"Dock 4\"}"));
		assertEquals("Dock 4", ok(200, client.get("/v1/tenants/" + first)).path("addressLine1").asText());

		String both = filter("name eq 'Sites Tenant 1' or name eq 'Sites Tenant 2'");
		String csv = client.getCsv("/v1/tenants" + both).body();
		// The export of both tenants is imported back with one address changed; numberProcessed
		// counts both rows.
		JsonNode imported = ok(200, client.postCsv("/v1/tenants", csv.replace("\"Dock 4\"", "\"Dock 5\"")));
		assertEquals(2, imported.path("numberProcessed").asInt(), imported.toString());
		assertEquals("Dock 5", ok(200, client.get("/v1/tenants/" + first)).path("addressLine1").asText());

		assertEquals(2, ok(200, client.delete("/v1/tenants" + both)).path("numberProcessed").asInt());
		assertEquals(0, ok(200, client.get("/v1/tenants" + both)).path("totalCount").asInt());
	}

	@Test
	void deviceTemplatesImportedUpdatedDeleted() {
		// The template file is JSON, sent Base64-encoded in templateBytesAsBase64.
		String file = Base64.getEncoder().encodeToString("{\"name\":\"meter\",\"networkConfig\":{\"networkProtocol\":\"SNMP\"}}".getBytes(StandardCharsets.UTF_8));
		JsonNode result = ok(200, client.post("/v1/device-templates", "[{\"name\":\"Sites Meter A\",\"templateVersion\":4,\"templateBytesAsBase64\":\"" + file
				+ "\"},{\"name\":\"Sites Meter B\",\"templateVersion\":4,\"templateBytesAsBase64\":\"" + file
				+ "\"},{\"name\":\"Sites Empty\",\"templateBytesAsBase64\":\"\"}]"));
		// The entry with an empty file is not processed; two succeed and the first error names the
		// missing file.
		assertEquals(2, result.path("numberProcessed").asInt(), result.toString());
		assertEquals("Device template missing base64 file.", result.path("errorMessages").path(0).path("message").asText(), result.toString());

		String both = filter("name eq 'Sites Meter A' or name eq 'Sites Meter B'");
		assertEquals(2, ok(200, client.get("/v1/device-templates" + both)).path("totalCount").asInt());
		String id = ok(200, client.get("/v1/device-templates" + filter("name eq 'Sites Meter A'"))).path("results").path(0).path("id").asText();
		// The update sends no template bytes and sets only the description.
		ok(200, client.put("/v1/device-templates/" + id, "{\"id\":\"" + id + "\",\"name\":\"Sites Meter A\",\"description\":\"three phase\"}"));
		assertEquals("three phase", ok(200, client.get("/v1/device-templates/" + id)).path("description").asText());

		assertEquals(2, ok(200, client.delete("/v1/device-templates" + both)).path("numberProcessed").asInt());
		assertEquals(404, client.get("/v1/device-templates/" + id).statusCode());
	}
}
