/*
 * Exercises the administration endpoints of the web app over HTTP, one test per family: system
 * configuration, HTTPS, LDAP and its user prototypes, BACnet and its routing table, the station
 * admin's SNMP settings, and users. Most tests read a resource, change a field, write it back and
 * read it again to check the change. Each test then sends one invalid request and expects a 409
 * whose body holds the server's message. All tests act through the one shared client on the same
 * station, and the users and the remaining prototype they create are not deleted.
 */
package com.fendenex.environet.evo;

import static com.fendenex.environet.evo.EvoTestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Through the web app: admin and HTTPS config, system status, LDAP, BACnet, station admin, users. */
class AdminFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/**
	 * Invalid input is refused with 409 Conflict rather than 400. The body is passed as the
	 * failure message, so a wrong status shows what the server said. The message is matched by
	 * containment, so other text around it in the body is allowed.
	 */
	private static void assertConflict(HttpResponse<String> response, String message) {
		assertEquals(409, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	@Test
	void configurationIsUpdatedAndShownInSystemStatus() {
		// The whole configuration is read and sent back with one field changed, so the PUT carries
		// every other field as stored. The cast holds because the resource is a JSON object.
		ObjectNode configuration = (ObjectNode) json(client.get("/v1/admin"));
		configuration.put("systemName", "IT system");
		HttpResponse<String> updated = client.put("/v1/admin", configuration.toString());
		assertEquals(200, updated.statusCode(), updated.body());
		assertEquals("IT system", json(client.get("/v1/admin")).path("systemName").asText());
		// System status reports the same name, so a change made through the admin resource is seen
		// by both endpoints.
		assertEquals("IT system", json(client.get("/v1/system-status")).path("systemName").asText());

		// The audit log is switched on, checked, and then switched off again, so the station is
		// left with it disabled.
		assertEquals(200, client.put("/v1/admin/audit-log", "{\"serverAuditLogEnabled\":true}").statusCode());
		assertTrue(json(client.get("/v1/admin/audit-log")).path("serverAuditLogEnabled").asBoolean());
		assertEquals(200, client.put("/v1/admin/audit-log", "{\"serverAuditLogEnabled\":false}").statusCode());

		// more memory than this machine has
		assertConflict(client.put("/v1/admin/memoryConfiguration", "{\"tomcatMaxAllocatedMemory\":1000000000,\"niagaraMaxAllocatedMemory\":1000000000}"),
				"Max memory allocation too high: 85");
	}

	@Test
	void httpsConfigIsReadAndAKeyWithoutCertificateRefused() {
		JsonNode https = json(client.get("/v1/https-config"));
		// The station is expected to be using its provided certificate before the refused change
		// below.
		assertTrue(https.path("usingProvidedCert").asBoolean(), https.toString());
		// A private key sent without a certificate is refused. The key is carried as a Base64
		// string in the JSON body.
		assertConflict(client.put("/v1/https-config", "{\"httpsOn\":true,\"usingProvidedCert\":false,\"privateKeyFileBytes\":\"a2V5\"}"),
				"Https config missing cert.");
	}

	@Test
	void ldapConfigurationAndPrototypes() {
		ObjectNode ldap = (ObjectNode) json(client.get("/v1/ldap-config"));
		// Same read, modify and write pattern as the admin configuration, checked by reading the
		// URL back.
		ldap.put("connectionUrl", "ldap://127.0.0.1:10389");
		assertEquals(200, client.put("/v1/ldap-config", ldap.toString()).statusCode());
		assertEquals("ldap://127.0.0.1:10389", json(client.get("/v1/ldap-config")).path("connectionUrl").asText());

		// Two prototypes are created so that one can be deleted and the other looked up by name.
		// Each creation must answer 201.
		for (String name : new String[] {"operators", "engineers"}) {
			HttpResponse<String> created = client.post("/v1/ldap-user-prototypes", "{\"prototypeName\":\"" + name + "\",\"userPermission\":\"READ_WRITE\"}");
			assertEquals(201, created.statusCode(), created.body());
		}
		// Dividing by 100 accepts any 2xx status: 200 and 204 both give 2.
		assertEquals(2, client.delete("/v1/ldap-user-prototypes/operators").statusCode() / 100);
		// the station's default prototype and the one left
		assertEquals(2, json(client.get("/v1/ldap-user-prototypes")).path("totalCount").asInt());
		assertEquals("engineers", json(client.get("/v1/ldap-user-prototypes/engineers")).path("prototypeName").asText());

		// A prototype without a prototypeName is refused.
		assertConflict(client.post("/v1/ldap-user-prototypes", "{\"userPermission\":\"READ_WRITE\"}"), "Ldap user prototype missing prototype name.");
	}

	@Test
	void bacnetConfigIsUpdatedAndRoutesAreAddedAndRemoved() {
		// BACnet must already be enabled before the update.
		assertTrue(json(client.get("/v1/bacnet-config")).path("bacnetEnabled").asBoolean());
		// The body holds only two fields. The read back below checks that both were stored.
		HttpResponse<String> updated = client.put("/v1/bacnet-config", "{\"networkNumber\":7,\"pollFrequency\":20000}");
		assertEquals(200, updated.statusCode(), updated.body());
		JsonNode bacnet = json(client.get("/v1/bacnet-config"));
		assertEquals(7, bacnet.path("networkNumber").asInt(), bacnet.toString());
		assertEquals(20000, bacnet.path("pollFrequency").asLong());
		// Device discovery of the routing table is started with an empty body, and any 2xx status
		// is accepted.
		assertEquals(2, client.post("/v1/bacnet-config/routing-table/device-discovery", "").statusCode() / 100);

		// Routes to networks 5 and 6 are added through the same router address.
		for (int dnet : new int[] {5, 6}) {
			HttpResponse<String> added = client.post("/v1/bacnet-config/routing-table",
					"{\"dnet\":" + dnet + ",\"routerAddress\":{\"networkNumber\":0,\"addressType\":\"IP\",\"macAddress\":\"127.0.0.1:47808\"}}");
			assertEquals(2, added.statusCode() / 100, added.body());
		}
		// Deleting by dnet removes route 5 and leaves route 6 as the first result. The count of 1
		// assumes discovery added no route.
		assertEquals(2, client.delete("/v1/bacnet-config/routing-table/5").statusCode() / 100);
		JsonNode table = json(client.get("/v1/bacnet-config/routing-table"));
		assertEquals(1, table.path("totalCount").asInt(), table.toString());
		assertEquals(6, table.path("results").get(0).path("dnet").asInt());
	}

	@Test
	void trapSenderIsWrittenAndReadBackAndAnUnknownAuthProtocolRefused() {
		assertTrue(json(client.get("/v1/niagara-admin")).has("snmpEnabled"));
		// An unknown SNMP v3 authentication protocol is refused, and the message echoes the
		// rejected value.
		assertConflict(client.put("/v1/niagara-admin", "{\"trapsV3AuthProtocol\":\"MD9\"}"), "Snmp v3 invalid authentication: MD9");
		// The trap sender is read, given an address and port, written back and read again.
		ObjectNode trapSender = (ObjectNode) json(client.get("/v1/niagara-admin/trap-sender"));
		trapSender.put("ipAddress", "127.0.0.1");
		trapSender.put("port", 10162);
		assertEquals(200, client.put("/v1/niagara-admin/trap-sender", trapSender.toString()).statusCode());
		JsonNode read = json(client.get("/v1/niagara-admin/trap-sender"));
		assertEquals("127.0.0.1", read.path("ipAddress").asText());
		assertEquals(10162, read.path("port").asInt());
	}

	@Test
	void usersAreCreatedAndFound() {
		// The count is taken first so the check is relative. For example, 3 users before gives 5
		// expected after.
		int before = json(client.get("/v1/users")).path("totalCount").asInt();
		for (String name : new String[] {"alice", "bob"}) {
			HttpResponse<String> created = client.post("/v1/users", "{\"userName\":\"" + name + "\",\"password\":\"Secret-123\",\"userPermission\":\"READ_WRITE\"}");
			assertEquals(201, created.statusCode(), created.body());
		}
		assertEquals(before + 2, json(client.get("/v1/users")).path("totalCount").asInt());
		// A user is addressed by its userName in the path.
		assertEquals("bob", json(client.get("/v1/users/bob")).path("userName").asText());

		// A user without a userName is refused.
		assertConflict(client.post("/v1/users", "{\"password\":\"Secret-123\",\"userPermission\":\"READ_WRITE\"}"), "User missing username.");
	}
}
