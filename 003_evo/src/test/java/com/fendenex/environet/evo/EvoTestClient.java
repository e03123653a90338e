package com.fendenex.environet.evo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * HTTP client of the web app that the integration tests run against (started once per Maven run by
 * 003_evo/pom.xml with MariaDB's test database and the station). Its REST API is at the system
 * property environet.it.url; the station's admin user is environet.it.adminUser /
 * environet.it.adminPassword. Each instance keeps its own session cookie; {@link #shared()} is the
 * one signed in as the admin user for all tests of a run. Every request is bounded by {@link #TIMEOUT}.
 */
public class EvoTestClient {

	/**
	 * Used both as the connect timeout and as each request's timeout.
	 */
	public static final Duration TIMEOUT = Duration.ofSeconds(60);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static EvoTestClient shared;

	/**
	 * Read per instance; without the property, a local default is used.
	 */
	private final String baseUrl = System.getProperty("environet.it.url", "http://127.0.0.1:8080/rest");

	/**
	 * The CookieManager keeps this instance's session cookie, so each instance signs in
	 * independently of the others.
	 */
	private final HttpClient http = HttpClient.newBuilder()
			.cookieHandler(new CookieManager())
			.connectTimeout(TIMEOUT)
			.build();

	/** The client signed in as the station's admin user, once for all tests. */
	public static synchronized EvoTestClient shared() {
		if (shared == null) {
			EvoTestClient client = new EvoTestClient();
			HttpResponse<String> response = client.signIn(adminUser(), adminPassword());
			if (response.statusCode() != 204) {
				throw new IllegalStateException("Sign-in as " + adminUser() + " refused: " + response.statusCode());
			}
			shared = client;
		}
		return shared;
	}

	public static String adminUser() {
		return System.getProperty("environet.it.adminUser", "admin");
	}

	public static String adminPassword() {
		return System.getProperty("environet.it.adminPassword", "");
	}

	/** POST /v1/authentication with the form fields username and password (204 signed in, 401 refused). */
	public HttpResponse<String> signIn(String userName, String password) {
		// Both fields are URL-encoded, so an & or = in the password cannot split the form.
		String form = "username=" + URLEncoder.encode(userName, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
		return send(request("/v1/authentication")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)));
	}

	/** DELETE /v1/authentication. */
	public HttpResponse<String> signOut() {
		return delete("/v1/authentication");
	}

	public HttpResponse<String> get(String path) {
		return send(request(path).header("Accept", "application/json").GET());
	}

	public HttpResponse<String> post(String path, String json) {
		return send(request(path).header("Content-Type", "application/json").header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	/** POST with a body of the given media type (e.g. application/xml). */
	public HttpResponse<String> post(String path, String contentType, String body) {
		return send(request(path).header("Content-Type", contentType).header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	public HttpResponse<String> put(String path, String json) {
		return send(request(path).header("Content-Type", "application/json").header("Accept", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json)));
	}

	public HttpResponse<String> patch(String path, String json) {
		return send(request(path).header("Content-Type", "application/json").header("Accept", "application/json")
				.method("PATCH", HttpRequest.BodyPublishers.ofString(json)));
	}

	/** GET of a resource's CSV export (Accept: text/csv). */
	public HttpResponse<String> getCsv(String path) {
		return send(request(path).header("Accept", "text/csv").GET());
	}

	/** POST of a CSV import (Content-Type: text/csv), answered in JSON. */
	public HttpResponse<String> postCsv(String path, String csv) {
		return send(request(path).header("Content-Type", "text/csv").header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(csv)));
	}

	/** PUT of a CSV import (Content-Type: text/csv), answered in JSON. */
	public HttpResponse<String> putCsv(String path, String csv) {
		return send(request(path).header("Content-Type", "text/csv").header("Accept", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(csv)));
	}

	public HttpResponse<String> delete(String path) {
		return send(request(path).header("Accept", "application/json").DELETE());
	}

	/** The JSON body of a response. */
	public static JsonNode json(HttpResponse<String> response) {
		try {
			return MAPPER.readTree(response.body());
		} catch (IOException e) {
			// Status and body go into the message, so a non-JSON answer shows what came back.
			throw new UncheckedIOException("Not JSON (" + response.statusCode() + "): " + response.body(), e);
		}
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(TIMEOUT);
	}

	private HttpResponse<String> send(HttpRequest.Builder builder) {
		try {
			// The body is always read fully as a string; a 4xx or 5xx status is returned, not
			// thrown.
			return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the checked exception in an unchecked
			// one.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
