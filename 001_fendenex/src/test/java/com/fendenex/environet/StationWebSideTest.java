/*
 * Starts one station through the launcher for the whole class, in a temporary home with a fixed
 * admin password. send then talks to it in two steps: a form login that returns a session id, then
 * a post to the DataHelper service's handleRequest action carrying a marshalled NiagaraRequestDto,
 * whose reply is unmarshalled as a NiagaraResponseDto. One test reads the user list through this
 * path. The other sends a path no resource matches and gets the router's error back inside the
 * DTO.
 */
package com.fendenex.environet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import environet.station.launcher.StationLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A station started by the launcher answers a request for a station resource sent through
 * its web side the way the web app's NiagaraClient sends it.
 */
class StationWebSideTest {

	@TempDir
	static Path home;

	private static StationLauncher launcher;
	private static String url;
	private static final HttpClient http = HttpClient.newHttpClient();
	private static final JaxbXml jaxbXml = JaxbXml.getInstance();

	@BeforeAll
	static void startStation() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("environet.station.home", home.toString());
		// In a Maven test run the module jar is not built yet: its classes are packed instead.
		settings.setProperty("environet.station.module", "target/classes");
		// Port 0 lets the launcher choose a free port, which getPort then reports for building the
		// url.
		settings.setProperty("environet.station.port", "0");
		settings.setProperty("environet.station.adminPassword", "test-password");
		launcher = StationLauncher.start(settings);
		url = "http://127.0.0.1:" + launcher.getPort();
	}

	@AfterAll
	static void stopStation() {
		// launcher stays null when start threw, and then there is nothing to stop.
		if (launcher != null) {
			launcher.stop();
		}
	}

	@Test
	void stationResourceAnswersThroughTheWebSide() throws Exception {
		NiagaraResponseDto response = send("GET", "/users");

		assertEquals(200, response.getStatus());
		// The payload is XML text holding a QueryResult whose results are UserDto objects, so
		// UserDto is passed as the element class; a new station holds the admin user alone.
		QueryResult<?> users = jaxbXml.unmarshalData(response.getPayload(), QueryResult.class, UserDto.class);
		assertEquals(1, users.getTotalCount());
		UserDto admin = (UserDto) users.getResults().get(0);
		assertEquals("admin", admin.getUserName());
		assertEquals(UserPermission.READ_WRITE, admin.getUserPermission());
	}

	@Test
	void unknownPathComesBackAsTheRoutersError() throws Exception {
		NiagaraResponseDto response = send("GET", "/no-such-resource");

		// The HTTP exchange itself still returns 200, which send checks; the router's failure
		// travels only as the status and text inside the response DTO.
		assertEquals(500, response.getStatus());
		assertEquals("Error routing request. See Niagara logging for details.", response.getPayload());
	}

	private static NiagaraResponseDto send(String httpMethod, String path) throws Exception {
		// Each call logs in again; the trimmed login body is the session id that the invoke
		// request carries in its Session-Id header.
		HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(url + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=test-password"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, login.statusCode());

		NiagaraRequestDto request = new NiagaraRequestDto();
		request.setHttpMethod(httpMethod);
		request.setPath(path);
		request.setLocale("en-US");
		// The invoke URL names the DataHelper service slot and its handleRequest action, and the
		// DTO goes in the body as UTF-8 XML.
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url + "/invoke?slot=/Services/DataHelper&action=handleRequest"))
				.header("Session-Id", login.body().trim())
				.header("Content-Type", "application/xml; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(jaxbXml.marshalData(request), StandardCharsets.UTF_8))
				.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode());
		return jaxbXml.unmarshalData(response.body(), NiagaraResponseDto.class);
	}
}
