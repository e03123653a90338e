/*
 * Exercises groups, group items, groupable items, views, view images and dashboards through a
 * running web app, using the shared EvoTestClient. Request bodies are JSON built as strings, and
 * responses are read with EvoTestClient.json. Every assertion passes the body as its message, so a
 * refusal shows its reason. Data stays in the app between tests, so each test creates its own
 * entities with names starting "Views". The checks cover 201 for creation, 204 for changes and
 * deletes, 409 with a message for refusals and 404 after a delete.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Groups with their items and views, groupable items, view images and dashboards through the web app. */
class GroupViewDashboardFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/**
	 * Posts the group, fails unless it gets 201, and returns the new group's id.
	 */
	private String createGroup(String json) {
		HttpResponse<String> created = client.post("/v1/groups", json);
		assertEquals(201, created.statusCode(), created.body());
		return EvoTestClient.json(created).path("id").asText();
	}

	@Test
	void groupTreeWithItemsAndViews() {
		String root = createGroup("{\"name\":\"Views Board\",\"description\":\"board\"}");
		// A reference to the root group by id, used as both the root and parent of Hall A.
		String ref = "{\"id\":\"" + root + "\"}";
		String hall = createGroup("{\"name\":\"Hall A\",\"rootGroup\":" + ref + ",\"parentGroup\":" + ref + "}");
		String row = createGroup("{\"name\":\"Row 1\",\"rootGroup\":" + ref + ",\"parentGroup\":{\"id\":\"" + hall + "\"}}");

		JsonNode rowGroup = EvoTestClient.json(client.get("/v1/groups/" + row));
		// The path joins the group names from the root down: Views Board, Hall A, Row 1.
		assertEquals("Views Board/Hall A/Row 1", rowGroup.path("path").asText(), rowGroup.toString());

		// a tenant placed in the hall, beside the row
		HttpResponse<String> tenant = client.post("/v1/tenants", "{\"name\":\"Views Tenant\",\"ampsAllocated\":{\"name\":\"a\"},"
				+ "\"kvaAllocated\":{\"name\":\"kva\"},\"kwAllocated\":{\"name\":\"kw\"}}");
		assertEquals(201, tenant.statusCode(), tenant.body());
		String tenantId = EvoTestClient.json(tenant).path("id").asText();
		// Group items are posted as an array of id and type pairs.
		HttpResponse<String> added = client.post("/v1/groups/" + hall + "/group-items", "[{\"id\":\"" + tenantId + "\",\"type\":\"TENANT\"}]");
		assertEquals(204, added.statusCode(), added.body());
		HttpResponse<String> items = client.get("/v1/groups/" + hall + "/group-items");
		assertEquals(200, items.statusCode(), items.body());
		List<String> names = new ArrayList<>();
		// Each item is recorded as its type and name. containsAll leaves room for other items in
		// the hall.
		EvoTestClient.json(items).path("results").forEach(item -> names.add(item.path("type").asText() + " " + item.path("name").asText()));
		assertTrue(names.containsAll(List.of("GROUP Row 1", "TENANT Views Tenant")), names.toString());

		HttpResponse<String> groupable = client.get("/v1/groupable-items");
		assertEquals(200, groupable.statusCode(), groupable.body());
		boolean placed = false;
		for (JsonNode item : EvoTestClient.json(groupable).path("results")) {
			// Passes if any groupable item is the tenant with a parent path through the hall.
			placed |= tenantId.equals(item.path("id").asText())
					&& item.path("parentGroupPaths").toString().contains("Views Board/Hall A");
		}
		assertTrue(placed, groupable.body());
		// Adding a group as a group item is refused with 409.
		HttpResponse<String> asGroup = client.post("/v1/groups/" + hall + "/group-items", "[{\"id\":\"" + row + "\",\"type\":\"GROUP\"}]");
		assertEquals(409, asGroup.statusCode(), asGroup.body());
		assertTrue(asGroup.body().contains("Group item invalid type"), asGroup.body());
		assertEquals(204, client.delete("/v1/groups/" + hall + "/group-items/" + tenantId).statusCode());

		// a view set of two views on the board
		String tree = "\"viewComponentTree\":{\"componentType\":\"GROUP\",\"displayName\":\"Top\",\"groupMembers\":["
				+ "{\"componentType\":\"LABEL\",\"displayName\":\"Label\",\"labelText\":\"Inlet\"}]}";
		HttpResponse<String> first = client.post("/v1/groups/" + root + "/views", "{\"name\":\"Floor\",\"defaultView\":true," + tree + "}");
		assertEquals(201, first.statusCode(), first.body());
		HttpResponse<String> second = client.post("/v1/groups/" + root + "/views", "{\"name\":\"Cooling\"," + tree + "}");
		assertEquals(201, second.statusCode(), second.body());
		HttpResponse<String> views = client.get("/v1/groups/" + root + "/views");
		assertEquals(200, views.statusCode(), views.body());
		assertEquals(2, EvoTestClient.json(views).path("results").size(), views.body());
		String viewId = EvoTestClient.json(second).path("id").asText();
		HttpResponse<String> view = client.get("/v1/groups/" + root + "/views/" + viewId);
		assertEquals("Inlet", EvoTestClient.json(view).path("viewComponentTree").path("groupMembers").path(0).path("labelText").asText(), view.body());
		assertEquals(204, client.delete("/v1/groups/" + root + "/views/" + viewId).statusCode());
		// After one of the two views is deleted, exactly one is left.
		assertEquals(1, EvoTestClient.json(client.get("/v1/groups/" + root + "/views")).path("results").size());

		assertEquals(204, client.delete("/v1/groups/" + root).statusCode());
		// Deleting the root also removes Row 1, two levels below it.
		assertEquals(404, client.get("/v1/groups/" + row).statusCode());
	}

	@Test
	void aPointShowsItsGroupsCurrentName() {
		HttpResponse<String> group = client.post("/v1/groups", "{\"name\":\"Views Old Name\"}");
		assertEquals(201, group.statusCode(), group.body());
		// The point is created in the group's collection with a constant formula.
		HttpResponse<String> point = client.post("/v1/points", "{\"name\":\"Kpi\",\"collectionId\":\"" + EvoTestClient.json(group).path("collectionId").asText()
				+ "\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"1\"}}");
		assertEquals(201, point.statusCode(), point.body());
		String pointPath = "/v1/points/" + EvoTestClient.json(point).path("id").asText();
		assertEquals("Views Old Name", EvoTestClient.json(client.get(pointPath)).path("group").path("name").asText());

		String groupPath = "/v1/groups/" + EvoTestClient.json(group).path("id").asText();
		// The whole group is fetched, renamed and sent back with PUT.
		ObjectNode renamed = (ObjectNode) EvoTestClient.json(client.get(groupPath));
		renamed.put("name", "Views New Name");
		assertEquals(200, client.put(groupPath, renamed.toString()).statusCode());
		// The point shows the group's name as it is now, not as it was when the point was created.
		assertEquals("Views New Name", EvoTestClient.json(client.get(pointPath)).path("group").path("name").asText());
	}

	@Test
	void deletingADeviceLeavesNoGapInItsViewGroup() {
		HttpResponse<String> location = client.post("/v1/locations", "{\"name\":\"Views Gap Hall\"}");
		// Devices are posted as an array and answered with 200 and a results list.
		HttpResponse<String> device = client.post("/v1/devices", "[{\"name\":\"Views Gap Device\",\"enabled\":true,\"location\":{\"id\":\""
				+ EvoTestClient.json(location).path("id").asText() + "\"}}]");
		assertEquals(200, device.statusCode(), device.body());
		String deviceId = EvoTestClient.json(device).path("results").path(0).path("id").asText();
		// The placeholders are the display name, the label text and an extra JSON fragment. Only
		// label B gets one, binding it to the device.
		String label = "{\"componentType\":\"LABEL\",\"displayName\":\"%s\",\"labelText\":\"%s\"%s}";
		String tree = "{\"componentType\":\"GROUP\",\"displayName\":\"Top\",\"groupMembers\":[" + String.format(label, "A", "A", "") + ","
				+ String.format(label, "B", "B", ",\"dataCategory\":\"DEVICE\",\"dataCategoryId\":\"" + deviceId + "\"") + "," + String.format(label, "C", "C", "") + "]}";
		String group = createGroup("{\"name\":\"Views Gap Board\"}");
		HttpResponse<String> view = client.post("/v1/groups/" + group + "/views", "{\"name\":\"Gap\",\"viewComponentTree\":" + tree + "}");
		assertEquals(201, view.statusCode(), view.body());

		assertEquals(204, client.delete("/v1/devices/" + deviceId).statusCode());
		JsonNode members = EvoTestClient.json(client.get("/v1/groups/" + group + "/views/" + EvoTestClient.json(view).path("id").asText()))
				.path("viewComponentTree").path("groupMembers");
		// Deleting the device removes label B. A and C remain, with C moving into B's place at
		// index 1.
		assertEquals(2, members.size(), members.toString());
		assertEquals("C", members.path(1).path("labelText").asText(), members.toString());
	}

	@Test
	void groupMistakesAreRefused() {
		HttpResponse<String> noName = client.post("/v1/groups", "{\"description\":\"nameless\"}");
		assertEquals(409, noName.statusCode(), noName.body());
		assertTrue(noName.body().contains("Group missing name"), noName.body());

		// A view whose top component is a LABEL instead of a group is refused.
		HttpResponse<String> noTop = client.post("/v1/groups/" + createGroup("{\"name\":\"Views Viewless\"}") + "/views",
				"{\"name\":\"Bad\",\"viewComponentTree\":{\"componentType\":\"LABEL\",\"displayName\":\"Top\"}}");
		assertEquals(409, noTop.statusCode(), noTop.body());
		assertTrue(noTop.body().contains("View invalid top component type"), noTop.body());
	}

	@Test
	void viewImagesAreStoredAndServed() {
		// The same image bytes are encoded again for each upload.
		byte[] png = Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		List<String> paths = new ArrayList<>();
		for (String name : List.of("floor plan", "rack")) {
			HttpResponse<String> created = client.post("/v1/view-images", "{\"name\":\"" + name
					+ "\",\"fileExtension\":\"png\",\"fileBytes\":\"" + Base64.getEncoder().encodeToString(png) + "\"}");
			assertEquals(201, created.statusCode(), created.body());
			paths.add(EvoTestClient.json(created).path("relativeFilePath").asText());
		}
		for (String path : paths) {
			// Spaces are written as %20 because URI.create rejects a raw space.
			HttpResponse<String> image = client.get("/v1/view-images/" + path.replace(" ", "%20"));
			assertEquals(200, image.statusCode(), path);
		}

		// Empty file bytes are refused with 409.
		HttpResponse<String> empty = client.post("/v1/view-images", "{\"name\":\"none\",\"fileExtension\":\"png\",\"fileBytes\":\"\"}");
		assertEquals(409, empty.statusCode(), empty.body());
		assertTrue(empty.body().contains("View image empty file"), empty.body());
	}

	@Test
	void dashboardWithReportlets() {
		String group = createGroup("{\"name\":\"Views Dashboard Board\"}");
		// The placeholders are the container name, its x location, the reportlet title and the
		// user text. The second container sits at x 3, just right of the first, which is 3 wide.
		String container = "{\"name\":\"%s\",\"dashboardItemType\":\"REPORTLET\",\"xLocation\":%d,\"yLocation\":0,\"height\":2,\"width\":3,"
				+ "\"reportlet\":{\"title\":\"%s\",\"chartType\":\"USER_TEXT\",\"userData\":\"%s\"}}";
		HttpResponse<String> created = client.post("/v1/dashboards", "{\"groupId\":\"" + group + "\",\"dashboardItemContainers\":["
				+ String.format(container, "Notes", 0, "Notes", "Check filters") + ","
				+ String.format(container, "Contacts", 3, "Contacts", "Call the site") + "]}");
		assertEquals(201, created.statusCode(), created.body());
		String id = EvoTestClient.json(created).path("id").asText();

		JsonNode dashboard = EvoTestClient.json(client.get("/v1/dashboards/" + id));
		assertEquals(2, dashboard.path("dashboardItemContainers").size(), dashboard.toString());
		List<String> texts = new ArrayList<>();
		dashboard.path("dashboardItemContainers").forEach(c -> texts.add(c.path("reportlet").path("userData").asText()));
		assertTrue(texts.containsAll(List.of("Check filters", "Call the site")), dashboard.toString());

		// The group already has a dashboard, so a second one is refused.
		HttpResponse<String> second = client.post("/v1/dashboards", "{\"groupId\":\"" + group + "\"}");
		assertEquals(409, second.statusCode(), second.body());
		// with a tenant as well, the group's dashboard is still the one found
		HttpResponse<String> tenant = client.post("/v1/tenants", "{\"name\":\"Views Dashboard Tenant\",\"ampsAllocated\":{\"name\":\"a\"},"
				+ "\"kvaAllocated\":{\"name\":\"kva\"},\"kwAllocated\":{\"name\":\"kw\"}}");
		HttpResponse<String> withTenant = client.post("/v1/dashboards", "{\"groupId\":\"" + group + "\",\"tenantId\":\""
				+ EvoTestClient.json(tenant).path("id").asText() + "\"}");
		assertEquals(409, withTenant.statusCode(), withTenant.body());
		// A dashboard with neither a group nor a tenant is refused as missing its association.
		HttpResponse<String> unbound = client.post("/v1/dashboards", "{\"dashboardItemContainers\":[]}");
		assertEquals(409, unbound.statusCode(), unbound.body());
		assertTrue(unbound.body().contains("Dashboard missing association"), unbound.body());

		assertEquals(204, client.delete("/v1/dashboards/" + id).statusCode());
		assertEquals(404, client.get("/v1/dashboards/" + id).statusCode());
	}
}
