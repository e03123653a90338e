/*
 * Drives a real station, started by the launcher, through the same request envelope the web app
 * sends. startStation picks a free IMDG port, starts the station in a temporary home with an
 * OS-chosen HTTP port, starts an IMDG member and client in this JVM, waits for the client, starts
 * the SNMP peer and logs in for a session id. Each test builds DTOs and passes them to send(),
 * which wraps them in a NiagaraRequestDto and posts it to the DataHelper's handleRequest action.
 * The test then checks the status and payload of the returned NiagaraResponseDto. Results that
 * arrive later, such as polled values, statuses and history, are read from the IMDG maps through
 * waitFor(). Component ids differ per test, so the shared station never sees a duplicate.
 */
package com.fendenex.environet.niagara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.SnmpDataType;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.imdg.ImdgManager;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultListDto;
import com.fendenex.environet.evo.query.svc.PointDataQueryBuilder;
import com.fendenex.environet.snmp.SnmpPeer;

import environet.station.launcher.StationLauncher;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Integer32;

/**
 * Station side: a station started by the launcher gets the requests of the web
 * app's NiagaraComponentDao, NiagaraPointDao and NiagaraDataSetDao through its web side. An SNMP
 * device is polled from a loopback snmp4j peer; point values and statuses are read from the IMDG
 * maps as the web app reads them.
 */
class ComponentPointDataSetResourcesTest {

	/**
	 * The peer serves 21 at this OID, so the temp point reads "21.0".
	 */
	private static final String TEMP_OID = "1.3.6.1.4.1.99.1.0";
	/**
	 * Starts at 3 ("3.0"). The SNMP test changes it to 4 and forces a poll, so later tests must
	 * not rely on 3.
	 */
	private static final String LOAD_OID = "1.3.6.1.4.1.99.2.0";

	/**
	 * JUnit creates this directory before the static setup runs, and it becomes the station home.
	 */
	@TempDir
	static Path home;

	/**
	 * These four are set in startStation. stopStation null-checks the launcher and peer, because
	 * setup can fail before they are assigned.
	 */
	private static StationLauncher launcher;
	private static SnmpPeer peer;
	private static String url;
	private static String session;
	/**
	 * One client is reused for the login request and for every send().
	 */
	private static final HttpClient http = HttpClient.newHttpClient();
	private static final JaxbXml jaxbXml = JaxbXml.getInstance();

	@BeforeAll
	static void startStation() throws Exception {
		// Port 0 gives a free port, which is released before the member binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ImdgManager.SERVER_PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
		System.setProperty(ImdgManager.SERVER_HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ImdgManager.GROUP_NAME_PROPERTY, "component-resources-test");
		Properties settings = new Properties();
		settings.setProperty("environet.station.home", home.toString());
		// In a Maven test run the module jar is not built yet: its classes are packed instead.
		settings.setProperty("environet.station.module", "target/classes");
		// Port 0 lets the launcher choose its HTTP port, which is read back through getPort() to
		// build the url.
		settings.setProperty("environet.station.port", "0");
		// Must match the password in the login form body sent below.
		settings.setProperty("environet.station.adminPassword", "test-password");
		launcher = StationLauncher.start(settings);
		url = "http://127.0.0.1:" + launcher.getPort();
		// The EnvironetService starts the member behind its licence check, which refuses here.
		ImdgServerManager.getInstance().startup();
		ImdgClientManager.getInstance().startup();
		// The client connects in the background; reads throw until it has reached the member.
		waitFor(() -> {
			try {
				// A point id with no value yields null once the client is connected. The offline
				// case shows only as a RuntimeException, which the catch turns into false.
				pointValue("none");
				return true;
			} catch (RuntimeException offline) {
				return false;
			}
		}, connected -> connected, "the IMDG client to connect");
		// Integer32 values are read by the INTEGER_TYPE points and stored as doubles, so 21
		// becomes "21.0".
		peer = new SnmpPeer().put(TEMP_OID, new Integer32(21)).put(LOAD_OID, new Integer32(3));

		HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(url + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=test-password"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, login.statusCode());
		// The login response body is the session id. send() sends it as the Session-Id header on
		// every request.
		session = login.body().trim();
	}

	@AfterAll
	static void stopStation() throws Exception {
		// Shutdown runs in this order: the client, then the station, then the IMDG member it
		// connected to, then the peer.
		ImdgClientManager.getInstance().shutdown();
		if (launcher != null) {
			launcher.stop();
		}
		ImdgServerManager.getInstance().shutdown();
		if (peer != null) {
			peer.close();
		}
	}

	@Test
	void snmpDeviceWithPointsIsCreatedPolledAndRolledUp() throws Exception {
		NiagaraComponentDto device = component("pdu-1", "PDU 1");
		NetworkConfigDto network = new NetworkConfigDto();
		network.setNetworkProtocol(NetworkProtocol.SNMP);
		network.setIpAddress("127.0.0.1");
		network.setPort(peer.getPort());
		network.setPollEnabled(true);
		// Polling every 1000 ms, with no retries and a 500 ms timeout, keeps each wait well inside
		// waitFor's 20 second limit.
		network.setPollFrequency(1000L);
		network.setRetryCount(0);
		network.setResponseTimeout(500L);
		SnmpNetworkConfigDto snmp = new SnmpNetworkConfigDto();
		snmp.setVersion(SnmpVersion.V2C);
		snmp.setTransport(SnmpTransport.UDP);
		snmp.setCommunityString("public");
		network.setSnmpConfig(snmp);
		device.setNetworkConfig(network);
		device.setOutputPoints(new ArrayList<>(List.of(snmpPoint("pdu-1", "pdu-1-temp", "Temp", TEMP_OID))));
		assertEquals(201, send("POST", "/components", device, null).getStatus());
		assertEquals(201, send("POST", "/points", snmpPoint("pdu-1", "pdu-1-load", "Load", LOAD_OID), null).getStatus());

		assertEquals("21.0", waitFor(() -> pointValue("pdu-1-temp"), "21.0"::equals, "polled temp"));
		assertEquals("3.0", waitFor(() -> pointValue("pdu-1-load"), "3.0"::equals, "polled load"));
		// Waits until the status service counts both points as normal. Only then is the overall
		// state checked.
		ComponentStatusDto status = waitFor(() -> ComponentStatusService.getInstance().getComponentStatus("pdu-1"),
				s -> s != null && s.getNormalCount() == 2, "two normal points");
		assertEquals(ComponentStatus.NORMAL, status.getOverall());

		// The new value of 4 can reach the point only through a poll after this change. The
		// force-poll request triggers one and answers 204.
		peer.put(LOAD_OID, new Integer32(4));
		assertEquals(204, send("GET", "/components/pdu-1/force-poll", null, null).getStatus());
		assertEquals("4.0", waitFor(() -> pointValue("pdu-1-load"), "4.0"::equals, "load after the forced poll"));
	}

	@Test
	void bacnetDeviceKeepsItsAddressWhenItsObjectIdChanges() throws Exception {
		NiagaraComponentDto device = component("ahu-1", "AHU 1");
		device.setDeviceName("AHU 1");
		NetworkConfigDto network = new NetworkConfigDto();
		network.setNetworkProtocol(NetworkProtocol.BACNET);
		network.setIpAddress("127.0.0.1");
		network.setPort(47808);
		BacnetNetworkConfigDto bacnet = new BacnetNetworkConfigDto();
		bacnet.setObjectId(101);
		bacnet.setNetworkNumber(1);
		network.setBacnetConfig(bacnet);
		device.setNetworkConfig(network);
		assertEquals(201, send("POST", "/components", device, null).getStatus());

		// The same DTO is sent again with only the object id changed from 101 to 102.
		bacnet.setObjectId(102);
		NiagaraResponseDto updated = send("PUT", "/components/ahu-1", device, null);
		// The payload is the failure message, so a refusal shows its reason.
		assertEquals(204, updated.getStatus(), updated.getPayload());
	}

	@Test
	void pointOfAnUnknownComponentIsRefused() throws Exception {
		// The collection id names no component, so the point is refused with 404 and a message
		// naming the id.
		NiagaraResponseDto response = send("POST", "/points", snmpPoint("no-such-device", "lost-point", "Lost", TEMP_OID), null);

		assertEquals(404, response.getStatus());
		assertEquals("Point component with ID 'no-such-device' was not found.", response.getPayload());
	}

	@Test
	void collectionCalculatesItsPointsAndTestsAFormula() throws Exception {
		NiagaraComponentDto collection = component("rack-1", "Rack 1");
		// Base evaluates "2 * 3" to 6.0. Next refers to base by its id in braces, so it becomes 6
		// + 1 = 7.0.
		collection.setOutputPoints(new ArrayList<>(List.of(
				calculatedPoint("rack-1", "rack-1-base", "Base", PointValueSource.CONSTANT, "2 * 3"),
				calculatedPoint("rack-1", "rack-1-next", "Next", PointValueSource.DERIVED, "{rack-1-base} + 1"))));
		assertEquals(201, send("POST", "/components", collection, null).getStatus());

		assertEquals("6.0", waitFor(() -> pointValue("rack-1-base"), "6.0"::equals, "constant point"));
		assertEquals("7.0", waitFor(() -> pointValue("rack-1-next"), "7.0"::equals, "derived point"));
		// 7 / 3 = 2.333…, and with precision 2 the result reads "2.33".
		FormulaTestResultDto result = formulaTest("rack-1", "{rack-1-next} / 3", "NUMERIC");
		assertEquals("2.33", result.getResult());
	}

	@Test
	void formulaOfAnUnknownTypeIsRefused() throws Exception {
		assertEquals(201, send("POST", "/components", component("rack-2", "Rack 2"), null).getStatus());

		// The request is the same as formulaTest's except for the DATE type, which the resource
		// refuses with 409.
		NiagaraResponseDto response = send("GET", "/components/rack-2/formula-test",
				null, Map.of("pointId", "", "testFormula", "1 + 1", "formulaType", "DATE", "precision", "2"));

		assertEquals(409, response.getStatus());
		assertEquals("Formula invalid type.", response.getPayload());
	}

	@Test
	void dataSetsAndPointDataOfTwoPoints() throws Exception {
		NiagaraComponentDto collection = component("rack-3", "Rack 3");
		PointDto first = calculatedPoint("rack-3", "rack-3-a", "A", PointValueSource.CONSTANT, "5");
		PointDto second = calculatedPoint("rack-3", "rack-3-b", "B", PointValueSource.CONSTANT, "8");
		for (PointDto point : List.of(first, second)) {
			PointDto.HistoryConfig history = new PointDto.HistoryConfig();
			history.setEnabled(true);
			// Both points record history. It is forced at least every 500 ms, which is what lets b
			// gather more than one value within the wait.
			history.setForceInterval(500L);
			point.setHistoryConfig(history);
		}
		collection.setOutputPoints(new ArrayList<>(List.of(first, second)));
		assertEquals(201, send("POST", "/components", collection, null).getStatus());
		// Waiting only for b is enough to start querying. a's value is checked later through the
		// NOW query.
		waitFor(() -> pointValue("rack-3-b"), "8.0"::equals, "point b");

		// Asks for the HISTORY_STATE entry, labelled "State", of points whose categoryId is either
		// rack point. toRequestParameters turns the query into the request's parameters.
		DataSetQuery query = new DataSetQuery();
		query.setCategory(DataSetQuery.Category.POINT);
		DataSetQuery.EntrySelector state = new DataSetQuery.EntrySelector();
		state.setEntryName("HISTORY_STATE");
		state.setEntryLabel("State");
		query.getEntrySelectors().add(state);
		query.setFilter(new Query.QueryInFilter("categoryId", new ArrayList<>(List.of("rack-3-a", "rack-3-b"))));
		NiagaraResponseDto response = send("GET", "/data-sets/POINT", null, DataSetQueryBuilder.toRequestParameters(query));
		assertEquals(200, response.getStatus());
		// The generic QueryResult is unmarshalled with DataSetDto as its element type.
		QueryResult<?> dataSets = jaxbXml.unmarshalData(response.getPayload(), QueryResult.class, DataSetDto.class);
		assertEquals(2, dataSets.getTotalCount());
		for (Object o : dataSets.getResults()) {
			DataSetDto dataSet = (DataSetDto) o;
			assertTrue(List.of("rack-3-a", "rack-3-b").contains(dataSet.getCategoryId()));
			assertEquals("State", dataSet.getEntries().get(0).getLabel());
			// History is enabled on both points, so each data set's first value is ENABLED.
			assertEquals("ENABLED", dataSet.getEntries().get(0).getValues().get(0).getValue());
		}

		// Three queries go in one request. The NOW queries give the current value, and the
		// LAST_24_HOURS query gives b's history. Results are matched back by query id.
		PointDataQueryDto nowA = pointDataQuery("rack-3-a", DataSetQuery.TimeFrame.NOW);
		PointDataQueryDto nowB = pointDataQuery("rack-3-b", DataSetQuery.TimeFrame.NOW);
		PointDataQueryDto historyB = pointDataQuery("rack-3-b", DataSetQuery.TimeFrame.LAST_24_HOURS);
		// b's history records its value on change and at least every half second.
		Map<String, PointDataQueryResultDto> results = waitFor(() -> pointData(List.of(nowA, nowB, historyB)),
				r -> r.size() == 3 && r.get(historyB.getQueryId()).getValues().size() > 1, "recorded values of b");
		assertEquals("5.0", results.get(nowA.getQueryId()).getValues().get(0).getValue());
		assertEquals("8.0", results.get(nowB.getQueryId()).getValues().get(0).getValue());
		List<DataSetDto.Entry.Value> recorded = results.get(historyB.getQueryId()).getValues();
		// At least one recorded value must equal 8.0 and carry a timestamp.
		assertTrue(recorded.stream().anyMatch(v -> Double.parseDouble(v.getValue()) == 8.0 && !v.getTimestamp().isEmpty()));
	}

	@Test
	void dataSetOfAnUnknownCategoryIsRefused() throws Exception {
		// No params, so send() sends an empty parameter map, and the unknown category is refused
		// with 409.
		NiagaraResponseDto response = send("GET", "/data-sets/NO_SUCH_CATEGORY", null, null);

		assertEquals(409, response.getStatus());
		assertEquals("Analytics invalid data set category.", response.getPayload());
	}

	/** A component as the web app's NiagaraComponentBuilder builds it, without points. */
	private static NiagaraComponentDto component(String id, String name) {
		NiagaraComponentDto component = new NiagaraComponentDto();
		component.setId(id);
		component.setName(name);
		component.setLocationName("Room A");
		component.setAlarmSourceName("Room A " + name);
		component.setEnabled(true);
		return component;
	}

	/**
	 * The point reads its OID as an integer. With the peer's Integer32 values, that gives "21.0"
	 * and "3.0".
	 */
	private static PointDto snmpPoint(String collectionId, String id, String name, String oid) {
		PointDto point = point(collectionId, id, name, PointValueSource.SNMP);
		SnmpPointConfigDto snmp = new SnmpPointConfigDto();
		snmp.setOid(oid);
		snmp.setDataType(SnmpDataType.INTEGER_TYPE);
		point.setSnmpConfig(snmp);
		return point;
	}

	/**
	 * point() always sets a proxy config, so getProxyConfig() is not null here.
	 */
	private static PointDto calculatedPoint(String collectionId, String id, String name, PointValueSource source, String formula) {
		PointDto point = point(collectionId, id, name, source);
		point.getProxyConfig().setDerivedFormula(formula);
		return point;
	}

	/**
	 * Every point the tests create comes from here: numeric, enabled, with a proxy config holding
	 * the value source.
	 */
	private static PointDto point(String collectionId, String id, String name, PointValueSource source) {
		PointDto point = new PointDto();
		point.setId(id);
		point.setCollectionId(collectionId);
		point.setName(name);
		point.setType(PointType.NUMERIC);
		point.setEnabled(true);
		PointDto.ProxyConfig proxy = new PointDto.ProxyConfig();
		proxy.setValueSource(source);
		point.setProxyConfig(proxy);
		return point;
	}

	private static PointDataQueryDto pointDataQuery(String pointId, DataSetQuery.TimeFrame timeFrame) {
		PointDataQueryDto query = new PointDataQueryDto();
		query.setPointId(pointId);
		query.setTimeframe(timeFrame);
		return query;
	}

	/** The results of the point data queries, sent as NiagaraDataSetDao sends them, by query id. */
	private static Map<String, PointDataQueryResultDto> pointData(List<PointDataQueryDto> queries) {
		try {
			NiagaraResponseDto response = send("GET", "/point-data", null, PointDataQueryBuilder.toRequestParameters(queries));
			assertEquals(200, response.getStatus(), response.getPayload());
			Map<String, PointDataQueryResultDto> results = new HashMap<>();
			for (PointDataQueryResultDto result : jaxbXml.unmarshalData(response.getPayload(), PointDataQueryResultListDto.class).getResults()) {
				results.put(result.getQueryId(), result);
			}
			return results;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fails unless the resource answers 200, and returns the unmarshalled result.
	 */
	private static FormulaTestResultDto formulaTest(String componentId, String formula, String type) throws Exception {
		NiagaraResponseDto response = send("GET", "/components/" + componentId + "/formula-test",
				null, Map.of("pointId", "", "testFormula", formula, "formulaType", type, "precision", "2"));
		assertEquals(200, response.getStatus(), response.getPayload());
		return jaxbXml.unmarshalData(response.getPayload(), FormulaTestResultDto.class);
	}

	/**
	 * Reads the IMDG's point-value map the way the web app does. Returns null when the point has
	 * no value, otherwise the stored value's text, such as "21.0".
	 */
	private static String pointValue(String pointId) {
		Object value = ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, pointId);
		return value == null ? null : value.toString();
	}

	/**
	 * Reads once, then repeats while done is false. Each round it first asserts the 20 second
	 * deadline has not passed, then sleeps 100 ms and reads again, so a slow case makes about 200
	 * reads. A first read that already satisfies done returns at once. On timeout, the message
	 * includes the last value read.
	 */
	private static <T> T waitFor(Supplier<T> read, Predicate<T> done, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		T value = read.get();
		while (!done.test(value)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + ", last: " + value);
			Thread.sleep(100);
			value = read.get();
		}
		return value;
	}

	/** Sends the request through the station's web side, as the web app's NiagaraClient does. */
	private static NiagaraResponseDto send(String httpMethod, String path, Object entity, Map<String, String> params) throws Exception {
		NiagaraRequestDto request = new NiagaraRequestDto();
		request.setHttpMethod(httpMethod);
		request.setPath(path);
		request.setLocale("en-US");
		// The parameters are copied into a new HashMap, so the request holds a map it can change
		// even when the caller passed Map.of.
		request.setQueryParameters(params == null ? new HashMap<>() : new HashMap<>(params));
		if (entity != null) {
			request.setPayload(jaxbXml.marshalData(entity));
		}
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url + "/invoke?slot=/Services/DataHelper&action=handleRequest"))
				.header("Session-Id", session)
				.header("Content-Type", "application/xml; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(jaxbXml.marshalData(request), StandardCharsets.UTF_8))
				.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode());
		return jaxbXml.unmarshalData(response.body(), NiagaraResponseDto.class);
	}
}
