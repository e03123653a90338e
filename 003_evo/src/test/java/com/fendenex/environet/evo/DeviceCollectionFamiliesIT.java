/*
 * Covers the device, point, device-template, control-group, collection and circuit endpoints
 * through the web app. Each test creates its own location and devices. Helpers build request JSON
 * by string concatenation: location returns a new location id, devices posts a batch array and
 * returns the created devices, point adds a numeric point, and template uploads a Base64-encoded
 * template file and looks up its id by name. Several tests export records as CSV, edit the text
 * and import it back, then check the change through JSON reads. Device, template and circuit names
 * start with "Devices " so that bulk deletes by filter reach these records.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

/**
 * Through the web app: devices, their points, device templates, collections and circuits.
 * The station is unlicensed and refuses enabled networked devices, so all devices here are disabled.
 */
class DeviceCollectionFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/**
	 * Builds a URL-encoded $filter query. For example, name eq 'X' becomes
	 * "?$filter=name+eq+%27X%27", because URLEncoder encodes a space as + and a quote as %27.
	 */
	private static String filter(String expression) {
		return "?$filter=" + URLEncoder.encode(expression, StandardCharsets.UTF_8);
	}

	/**
	 * Checks the expected status before parsing, so a refusal fails with the server's body as the
	 * message.
	 */
	private JsonNode ok(int status, HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		return EvoTestClient.json(response);
	}

	private static void assertRefused(String message, HttpResponse<String> response) {
		assertEquals(409, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	private String location(String name) {
		return ok(201, client.post("/v1/locations", "{\"name\":\"" + name + "\"}")).path("id").asText();
	}

	/** Creates disabled devices at the location (each with extra JSON fields) and returns them. */
	private List<JsonNode> devices(String location, String extra, String... names) {
		// A comma is added before each entry after the first; a builder longer than "[" means an
		// entry is already present. extra is spliced in right after the location object, so it
		// must be empty or start with a comma.
		StringBuilder body = new StringBuilder("[");
		for (String name : names) {
			body.append(body.length() > 1 ? "," : "").append("{\"name\":\"").append(name).append("\",\"enabled\":false,\"location\":{\"id\":\"")
					.append(location).append("\"}").append(extra).append('}');
		}
		// A batch creation answers 200, and numberProcessed must equal the number of names.
		// Callers take the results by index in the order the names were given.
		JsonNode created = ok(200, client.post("/v1/devices", body.append(']').toString()));
		assertEquals(names.length, created.path("numberProcessed").asInt(), created.toString());
		List<JsonNode> devices = new ArrayList<>();
		created.path("results").forEach(devices::add);
		return devices;
	}

	private String point(String collection, String name, String source, String formula) {
		return ok(201, client.post("/v1/points", "{\"name\":\"" + name + "\",\"collectionId\":\"" + collection + "\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\""
				+ source + "\",\"derivedFormula\":\"" + formula + "\"}}")).path("id").asText();
	}

	/**
	 * The template file holds the given network config and two output points: the one passed in
	 * and a constant STRING point Label. So each device made from it gets two points.
	 */
	private String template(String name, String protocol, String networkConfig, String point) {
		String file = "{\"name\":\"" + name + "\",\"networkConfig\":" + networkConfig + ",\"collection\":{\"outputPoints\":[" + point
				+ ",{\"name\":\"Label\",\"type\":\"STRING\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"\\\"PDU\\\"\"}}]}}";
		// The template is uploaded as Base64 of its UTF-8 bytes. Because the upload response is
		// only checked for 200, the id is then looked up by name and taken from the first result.
		ok(200, client.post("/v1/device-templates", "[{\"name\":\"" + name + "\",\"networkProtocol\":\"" + protocol + "\",\"templateVersion\":4,\"templateBytesAsBase64\":\""
				+ Base64.getEncoder().encodeToString(file.getBytes(StandardCharsets.UTF_8)) + "\"}]"));
		return ok(200, client.get("/v1/device-templates" + filter("name eq '" + name + "'"))).path("results").get(0).path("id").asText();
	}

	@Test
	void disabledDevicesAreCreatedReadUpdatedImportedAndDeleted() {
		String site = location("Devices Devices");
		List<JsonNode> created = devices(site, "", "Devices Meter A", "Devices Meter B");
		String meterA = created.get(0).path("id").asText();
		// A duplicate name in a batch still answers 200. The refusal is reported per item in
		// errorMessages.
		JsonNode refused = ok(200, client.post("/v1/devices", "[{\"name\":\"Devices Meter B\",\"enabled\":false,\"location\":{\"id\":\"" + site + "\"}}]"));
		assertEquals("Device already exists.", refused.path("errorMessages").get(0).path("message").asText(), refused.toString());

		ObjectNode device = (ObjectNode) ok(200, client.get("/v1/devices/" + meterA));
		device.put("description", "Main");
		assertEquals("Main", ok(200, client.put("/v1/devices/" + meterA, device.toString())).path("description").asText());
		String both = filter("name eq 'Devices Meter A' or name eq 'Devices Meter B'");
		assertEquals(2, ok(200, client.get("/v1/devices" + both)).path("totalCount").asInt());

		// CSV export, then import with "Apply Template" set so that the rows change the devices
		String csv = client.getCsv("/v1/devices" + both).body();
		JsonNode imported = ok(200, client.putCsv("/v1/devices",
				csv.replace("\"Devices Devices\",\"\",\"\"", "\"Devices Devices\",\"\",\"Panel\"").replace("\"false\",\"\",\"false\"", "\"false\",\"\",\"true\"")));
		assertEquals(2, imported.path("numberProcessed").asInt(), imported.toString());
		assertEquals(1, ok(200, client.get("/v1/devices" + filter("description eq 'Panel' and name eq 'Devices Meter B'"))).path("totalCount").asInt());

		// The bulk delete reports both devices, and the same filter then lists none.
		assertEquals(2, ok(200, client.delete("/v1/devices" + both)).path("numberProcessed").asInt());
		assertEquals(0, ok(200, client.get("/v1/devices" + both)).path("totalCount").asInt());
	}

	@Test
	void pointsOfADeviceAreCreatedUpdatedImportedAndDeleted() {
		JsonNode device = devices(location("Devices Points"), "", "Devices Panel").get(0);
		String collection = device.path("collectionId").asText();
		String volts = point(collection, "Volts", "CONSTANT", "230");
		point(collection, "Amps", "CONSTANT", "4");
		// Unlike a duplicate device in a batch, a duplicate point name in one collection is
		// refused with 409.
		assertRefused("Point collection name exists: Volts", client.post("/v1/points", "{\"name\":\"Volts\",\"collectionId\":\"" + collection
				+ "\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"1\"}}"));

		ObjectNode updated = (ObjectNode) ok(200, client.get("/v1/points/" + volts));
		updated.put("units", "VOLT");
		assertEquals("VOLT", ok(200, client.put("/v1/points/" + volts, updated.toString())).path("units").asText());
		// A device's points are also listed under the device's own path.
		String devicePoints = "/v1/devices/" + device.path("id").asText() + "/points";
		assertEquals(2, ok(200, client.get(devicePoints)).path("totalCount").asInt());

		String ofCollection = filter("collectionId eq '" + collection + "'");
		String csv = client.getCsv("/v1/points" + ofCollection).body();
		// After "NUMERIC", the regex keeps the next two quoted fields through $1 and $2 and sets
		// the empty field after them to "2". The point then reads back with precision 2. Both rows
		// match, so numberProcessed is 2.
		JsonNode imported = ok(200, client.putCsv("/v1/points", csv.replaceAll("\"NUMERIC\",\"([^\"]*)\",\"([^\"]*)\",\"\"", "\"NUMERIC\",\"$1\",\"$2\",\"2\"")));
		assertEquals(2, imported.path("numberProcessed").asInt(), imported.toString());
		assertEquals(2, ok(200, client.get("/v1/points/" + volts)).path("precision").asInt());

		// Deleting a single point answers 204 and leaves one point on the device.
		assertEquals(204, client.delete("/v1/points/" + volts).statusCode());
		assertEquals(1, ok(200, client.get(devicePoints)).path("totalCount").asInt());
		assertEquals(204, client.delete("/v1/devices/" + device.path("id").asText()).statusCode());
	}

	@Test
	void controlGroupOfEnumPointsGivenByIdComparesTheirRanges() {
		// An SNMP template is made first so that the disabled device can carry an SNMP network
		// config.
		String snmp = template("Devices Damper", "SNMP", "{\"networkProtocol\":\"SNMP\",\"snmpConfig\":{\"version\":\"V2C\"}}",
				"{\"name\":\"Load\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"SNMP\"},\"snmpConfig\":{\"oid\":\"1.3.6.1.2.1.1.3.0\"}}");
		JsonNode device = devices(location("Devices Dampers"), ",\"deviceTemplate\":{\"id\":\"" + snmp + "\"},\"networkConfig\":{\"networkProtocol\":\"SNMP\",\"ipAddress\":\"127.0.0.1\",\"snmpConfig\":{\"version\":\"V2C\"}}",
				"Devices Damper").get(0);
		String collection = device.path("collectionId").asText();
		// The first two ranges are equal and the third differs, so ids[0] with ids[1] is accepted
		// and ids[0] with ids[2] is refused.
		String[] ranges = {"0=Closed,1=Open", "0=Closed,1=Open", "0=Off,1=On"};
		String[] ids = new String[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			ids[i] = ok(201, client.post("/v1/points", "{\"name\":\"Damper " + i + "\",\"collectionId\":\"" + collection + "\",\"type\":\"ENUM\",\"writable\":true,\"enumValues\":\""
					+ ranges[i] + "\",\"proxyConfig\":{\"valueSource\":\"SNMP\"},\"snmpConfig\":{\"oid\":\"1.3.6.1.2.1.1.3.0\"}}")).path("id").asText();
		}
		// the points are given by id alone, so their type and range are those stored
		String same = ok(201, client.post("/v1/control-groups", "{\"name\":\"Devices Same\",\"points\":[{\"id\":\"" + ids[0] + "\"},{\"id\":\"" + ids[1] + "\"}]}")).path("id").asText();
		assertRefused("Point range different", client.post("/v1/control-groups", "{\"name\":\"Devices Mixed\",\"points\":[{\"id\":\"" + ids[0] + "\"},{\"id\":\"" + ids[2] + "\"}]}"));

		assertEquals(204, client.delete("/v1/control-groups/" + same).statusCode());
		assertEquals(204, client.delete("/v1/devices/" + device.path("id").asText()).statusCode());
	}

	@Test
	void templatesAreAppliedAndExportedAndNetworkedDevicesPingedPolledAndOptimized() {
		String site = location("Devices Templates");
		String snmp = template("Devices PDU", "SNMP", "{\"networkProtocol\":\"SNMP\",\"snmpConfig\":{\"version\":\"V2C\"}}",
				"{\"name\":\"Load\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"SNMP\"},\"snmpConfig\":{\"oid\":\"1.3.6.1.2.1.1.3.0\"}}");
		String modbus = template("Devices Meter", "MODBUS", "{\"networkProtocol\":\"MODBUS\",\"modbusConfig\":{\"deviceAddress\":1}}",
				"{\"name\":\"Rating\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"32\"}}");
		JsonNode pdu1 = devices(site, ",\"deviceTemplate\":{\"id\":\"" + snmp + "\"},\"networkConfig\":{\"networkProtocol\":\"SNMP\",\"ipAddress\":\"127.0.0.1\",\"snmpConfig\":{\"version\":\"V2C\"}}",
				"Devices PDU 1").get(0);
		String pdu = pdu1.path("id").asText();
		JsonNode meter = devices(site, ",\"deviceTemplate\":{\"id\":\"" + modbus + "\"},\"networkConfig\":{\"networkProtocol\":\"MODBUS\",\"ipAddress\":\"127.0.0.2\",\"modbusConfig\":{\"deviceAddress\":1}}",
				"Devices Meter 1").get(0);
		// The two points are the template's Load and Label.
		assertEquals(2, ok(200, client.get("/v1/devices/" + pdu + "/points")).path("totalCount").asInt());
		// the CSV import of its points keeps what the CSV does not hold, e.g. the SNMP point's OID
		String pduPoints = filter("collectionId eq '" + pdu1.path("collectionId").asText() + "'");
		// The exported CSV is imported back unchanged, and both rows are processed.
		assertEquals(2, ok(200, client.putCsv("/v1/points", client.getCsv("/v1/points" + pduPoints).body())).path("numberProcessed").asInt());
		// findValue returns the first "oid" field found anywhere in the response tree.
		assertEquals("1.3.6.1.2.1.1.3.0", ok(200, client.get("/v1/points" + pduPoints)).findValue("oid").asText());

		// the PDU exported as a (system) template and applied to two new devices
		JsonNode copies = ok(200, client.post("/v1/devices?sourceId=" + pdu, "[{\"name\":\"Devices PDU 2\",\"enabled\":false,\"location\":{\"id\":\"" + site
				+ "\"}},{\"name\":\"Devices PDU 3\",\"enabled\":false,\"location\":{\"id\":\"" + site + "\"}}]"));
		assertEquals(2, copies.path("numberProcessed").asInt(), copies.toString());
		// The second copy gets the same two points as its source, and its SNMP point keeps the
		// same OID.
		assertEquals(2, ok(200, client.get("/v1/devices/" + copies.path("results").get(1).path("id").asText() + "/points")).path("totalCount").asInt());
		assertEquals("1.3.6.1.2.1.1.3.0", ok(200, client.get("/v1/points" + filter("collectionId eq '"
				+ copies.path("results").get(1).path("collectionId").asText() + "'"))).findValue("oid").asText());
		// The system template takes the source device's name and is marked systemManaged.
		assertTrue(ok(200, client.get("/v1/device-templates" + filter("name eq 'Devices PDU 1'"))).path("results").get(0).path("systemManaged").asBoolean());

		// Ping and force-poll are GET requests that answer 204, even though the device is
		// disabled.
		assertEquals(204, client.get("/v1/devices/" + pdu + "/ping").statusCode());
		assertEquals(204, client.get("/v1/devices/" + pdu + "/force-poll").statusCode());
		// The optimize body targets the Modbus meter's collection with a Modbus poll action. The
		// same body sent for the SNMP device is refused.
		String optimize = "{\"collectionId\":\"" + meter.path("collectionId").asText()
				+ "\",\"networkConfig\":{\"networkProtocol\":\"MODBUS\",\"modbusConfig\":{\"pollConfigAction\":\"OPTIMIZE_POLL_REPLACE\"}}}";
		assertEquals(204, client.post("/v1/devices/" + meter.path("id").asText() + "/optimize-polling", optimize).statusCode());
		assertRefused("Component optimize only on modbus.", client.post("/v1/devices/" + pdu + "/optimize-polling", optimize));

		// startswith matches PDU 1, 2 and 3, and the or adds Meter 1, for 4 devices.
		assertEquals(4, ok(200, client.delete("/v1/devices" + filter("startswith(name,'Devices PDU') or name eq 'Devices Meter 1'"))).path("numberProcessed").asInt());
		// The 3 templates deleted are Devices PDU, Devices Meter and the system template Devices
		// PDU 1.
		assertEquals(3, ok(200, client.delete("/v1/device-templates" + filter("startswith(name,'Devices ')"))).path("numberProcessed").asInt());
	}

	@Test
	void collectionsCalculateTheirPointsThroughTheStation() {
		// The first device holds the points, and the second receives them as inputs.
		List<JsonNode> devices = devices(location("Devices Collections"), "", "Devices Source", "Devices Sum");
		String source = devices.get(0).path("collectionId").asText();
		String sum = devices.get(1).path("collectionId").asText();
		String volts = point(source, "Volts", "CONSTANT", "230");
		String amps = point(source, "Amps", "CONSTANT", "4");
		// A derived formula refers to points by id in braces, so Watts is 230 × 4.
		point(source, "Watts", "DERIVED", "{" + volts + "} * {" + amps + "}");
		assertEquals(3, ok(200, client.get("/v1/collections/" + source + "/points")).path("totalCount").asInt());
		String test = "/test-formula?type=NUMERIC&formula=";
		// The test-formula endpoint evaluates the given formula for the collection: 230 × 4 = 920,
		// shown as "920.00" with precision 2.
		assertEquals("920.00", ok(200, client.get("/v1/collections/" + source + test + URLEncoder.encode("{" + volts + "}*{" + amps + "}", StandardCharsets.UTF_8)
				+ "&precision=2")).path("result").asText());

		// input points are reached by name from the collection they are added to
		assertEquals(204, client.patch("/v1/collections/" + sum, "{\"id\":\"" + sum + "\",\"inputPoints\":[{\"id\":\"" + volts + "\"},{\"id\":\"" + amps + "\"}]}").statusCode());
		assertEquals(2, ok(200, client.get("/v1/collections/" + sum + "/input-points")).path("totalCount").asInt());
		// Input points are named in brackets. Without a precision, the result is "920.0".
		assertEquals("920.0", ok(200, client.get("/v1/collections/" + sum + test + URLEncoder.encode("[Volts] * [Amps]", StandardCharsets.UTF_8))).path("result").asText());
		// Removing Amps from the inputs leaves one input point.
		assertEquals(204, client.delete("/v1/collections/" + sum + "/input-points/" + amps).statusCode());
		assertEquals(1, ok(200, client.get("/v1/collections/" + sum + "/input-points")).path("totalCount").asInt());

		// %2B encodes +, so the formula is 1+1. It is refused only because the type is missing.
		assertRefused("Formula missing type.", client.get("/v1/collections/" + sum + "/test-formula?formula=1%2B1"));
		assertEquals(2, ok(200, client.delete("/v1/devices" + filter("name eq 'Devices Source' or name eq 'Devices Sum'"))).path("numberProcessed").asInt());
	}

	@Test
	void circuitsOfADeviceAreCreatedUpdatedImportedAndDeleted() {
		JsonNode device = devices(location("Devices Circuits"), "", "Devices Board").get(0);
		String board = device.path("id").asText();
		// The first circuit names its device by deviceId and carries a kw point. The second uses a
		// device object instead. Both forms are accepted.
		String c1 = ok(201, client.post("/v1/circuits", "{\"name\":\"Devices C1\",\"deviceId\":\"" + board + "\",\"position\":1,\"phase\":\"A\",\"circuitType\":\"LN\",\"isInput\":false,"
				+ "\"kw\":{\"name\":\"kW\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"5\"}}}")).path("id").asText();
		ok(201, client.post("/v1/circuits", "{\"name\":\"Devices C2\",\"device\":{\"id\":\"" + board + "\"},\"position\":2,\"phase\":\"B\",\"circuitType\":\"LN\",\"isInput\":false}"));
		// A second circuit named C2 on the same board is refused, even though its phase differs.
		assertRefused("Circuit name exists.", client.post("/v1/circuits", "{\"name\":\"Devices C2\",\"deviceId\":\"" + board + "\",\"phase\":\"C\",\"circuitType\":\"LN\",\"isInput\":false}"));

		// A circuit read back includes its kw point. isInput is toggled and written back.
		ObjectNode circuit = (ObjectNode) ok(200, client.get("/v1/circuits/" + c1));
		assertEquals("kW", circuit.path("kw").path("name").asText(), circuit.toString());
		circuit.put("isInput", true);
		assertTrue(ok(200, client.put("/v1/circuits/" + c1, circuit.toString())).path("isInput").asBoolean());

		String circuits = filter("startswith(name,'Devices C')");
		String csv = client.getCsv("/v1/circuits" + circuits).body();
		// One row for C3 is appended to the export, with its location, device, phase, type,
		// position 3 and Output. Posting it processes 3 rows: the two exported and the new one.
		JsonNode imported = ok(200, client.postCsv("/v1/circuits", csv + "\"Devices C3\",\"Devices Circuits\",\"Devices Board\",\"C\",\"LN\",\"3\",\"Output\",\"\",\"\",\"\",\"\"\n"));
		assertEquals(3, imported.path("numberProcessed").asInt(), imported.toString());
		assertEquals(3, ok(200, client.get("/v1/devices/" + board + "/circuits")).path("totalCount").asInt());

		// The startswith filter reaches all three circuits. The board is then deleted on its own.
		assertEquals(3, ok(200, client.delete("/v1/circuits" + circuits)).path("numberProcessed").asInt());
		assertEquals(204, client.delete("/v1/devices/" + board).statusCode());
	}
}
