/*
 * Starts a station through the launcher on a free port with a known admin password, logs in once,
 * and keeps the returned session id so every later request is sent as that user. send wraps an
 * HTTP method, path, locale, optional query parameters and payload in a NiagaraRequestDto. It
 * posts that as XML to the DataHelper's handleRequest action and unmarshals the NiagaraResponseDto
 * that comes back. read then checks the response's own status and unmarshals its payload. The HTTP
 * client and the JAXB helper are static and shared by all instances.
 */
package com.fendenex.environet.niagara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;

import environet.station.launcher.StationLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

/**
 * A station started by the launcher, and requests sent to its DataHelper through the web side the
 * way the web app's NiagaraClient sends them (as in StationWebSideTest).
 */
final class StationRequests {

	/**
	 * Only the connect timeout is set here; each request sets its own overall timeout.
	 */
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final JaxbXml jaxbXml = JaxbXml.getInstance();

	/**
	 * Package visible so tests can reach the running station's component space.
	 */
	final StationLauncher launcher;
	private final String url;
	private final String session;

	StationRequests(Path home) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("environet.station.home", home.toString());
		// In a Maven test run the module jar is not built yet: its classes are packed instead.
		settings.setProperty("environet.station.module", "target/classes");
		// Port 0 lets the launcher pick a free port; getPort gives the one actually bound, from
		// which url is built.
		settings.setProperty("environet.station.port", "0");
		settings.setProperty("environet.station.adminPassword", "test-password");
		launcher = StationLauncher.start(settings);
		url = "http://127.0.0.1:" + launcher.getPort();
		// Form login with the admin password set above; the body of the answer is the session id.
		HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(url + "/login"))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=test-password"))
				.build(), HttpResponse.BodyHandlers.ofString());
		// If the login is refused, construction fails here before any session is stored.
		assertEquals(200, login.statusCode());
		// Trimmed so a trailing newline or space does not end up in the Session-Id header.
		session = login.body().trim();
	}

	void stop() {
		launcher.stop();
	}

	/** Sends the request; the payload is marshalled unless it is a String. */
	NiagaraResponseDto send(String httpMethod, String path, Map<String, String> queryParameters, Object payload) throws Exception {
		NiagaraRequestDto request = new NiagaraRequestDto();
		request.setHttpMethod(httpMethod);
		request.setPath(path);
		request.setLocale("en-US");
		request.setQueryParameters(queryParameters);
		// With a null payload the request carries none; a String such as raw XML goes as it is,
		// and anything else is marshalled to XML.
		if (payload != null) {
			request.setPayload(payload instanceof String ? (String) payload : jaxbXml.marshalData(payload));
		}
		// The request reaches the station through the invoke endpoint, which names the DataHelper
		// slot and its handleRequest action.
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url + "/invoke?slot=/Services/DataHelper&action=handleRequest"))
				.timeout(Duration.ofSeconds(60))
				.header("Session-Id", session)
				.header("Content-Type", "application/xml; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(jaxbXml.marshalData(request), StandardCharsets.UTF_8))
				.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// A 200 here only means the transport worked; the resource's own status sits inside the
		// returned DTO and is checked by read or by the caller.
		assertEquals(200, response.statusCode());
		return jaxbXml.unmarshalData(response.body(), NiagaraResponseDto.class);
	}

	NiagaraResponseDto send(String httpMethod, String path) throws Exception {
		return send(httpMethod, path, null, null);
	}

	/** The payload of a 2xx answer, unmarshalled. */
	<T> T read(NiagaraResponseDto response, Class<T> type, Class<?>... more) throws Exception {
		// Integer division by 100 turns any status from 200 to 299 into 2, so every 2xx passes;
		// the message supplier builds status and payload text only on failure.
		assertEquals(2, response.getStatus() / 100, () -> "status " + response.getStatus() + ": " + response.getPayload());
		// more adds classes for the unmarshaller, such as the item type of a QueryResult.
		return jaxbXml.unmarshalData(response.getPayload(), type, more);
	}
}
