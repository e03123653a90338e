/*
 * Runs an immediate IP scan of the loopback address and pulls one camera frame through the IP
 * camera proxy. The scan test posts a one-job batch, polls it by id until its status is COMPLETE,
 * then checks that job. A scan without an address must be refused. The camera test uses HTTP Basic
 * instead of the shared session and skips the stream's first part headers before decoding a JPEG.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The immediate job batch (IP scan of 127.0.0.1, where the hardware device stand-in answers) and
 * the IP camera proxy (a frame of the camera stand-in's stream), through the web app.
 */
class IpScanCameraFamiliesIT {

	private final EvoTestClient client = EvoTestClient.shared();

	/**
	 * networkConfig is spliced into the JSON unescaped, so the argument must already be a JSON
	 * object.
	 */
	private static String scanBatch(String networkConfig) {
		return "{\"batchType\":\"IP_SCAN_SNMP\",\"batchName\":\"scan\",\"jobs\":[{\"jobType\":\"IP_SCAN\",\"device\":{\"networkConfig\":"
				+ networkConfig + "}}]}";
	}

	@Test
	void ipScanOfLoopbackFindsTheDevice() throws Exception {
		HttpResponse<String> created = client.post("/v1/immediate-job-batch", scanBatch("{\"networkProtocol\":\"SNMP\",\"ipAddress\":\"127.0.0.1\"}"));
		assertEquals(201, created.statusCode(), created.body());
		String id = EvoTestClient.json(created).path("id").asText();

		JsonNode batch = null;
		// Polls every 500 ms for up to 60 s without asserting COMPLETE, so a batch that never
		// finishes fails the job status check below, with the last polled batch as the message.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			batch = EvoTestClient.json(client.get("/v1/immediate-job-batch/" + id));
			if ("COMPLETE".equals(batch.path("status").asText())) {
				break;
			}
			Thread.sleep(500);
		}
		JsonNode job = batch.path("jobs").path(0);
		assertEquals("SUCCESSFUL", job.path("status").asText(), batch.toString());
		assertEquals("The IP scan completed successfully.", job.path("message").asText());
		assertTrue(job.path("canAddHardware").asBoolean(), job.toString());
		assertEquals(InetAddress.getLocalHost().getHostName(), job.path("device").path("name").asText(), job.toString());
		assertEquals("127.0.0.1", job.path("device").path("networkConfig").path("ipAddress").asText());
	}

	@Test
	void ipScanWithoutAddressIsRefused() {
		HttpResponse<String> refused = client.post("/v1/immediate-job-batch", scanBatch("{\"networkProtocol\":\"SNMP\"}"));
		assertEquals(409, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Ip scan missing address."), refused.body());
	}

	@Test
	void cameraFrameThroughProxy() throws Exception {
		String feedUrl = "http://127.0.0.1:" + System.getProperty("environet.it.camera.port") + "/video";
		// Drops a trailing /rest because the proxy lives at the web root, not under the REST API.
		String web = System.getProperty("environet.it.url", "http://127.0.0.1:8080/rest").replaceFirst("/rest$", "");
		String credentials = EvoTestClient.adminUser() + ":" + EvoTestClient.adminPassword();
		// A fresh HttpClient with Basic credentials replaces the shared client's session cookie;
		// feedUrl goes into the query unencoded.
		HttpRequest request = HttpRequest.newBuilder(URI.create(web + "/ip-camera-proxy?feedUrl=" + feedUrl))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.timeout(EvoTestClient.TIMEOUT).build();
		// The body is read as a stream because a multipart/x-mixed-replace response keeps sending
		// parts.
		HttpResponse<InputStream> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
		try (InputStream stream = response.body()) {
			assertEquals(200, response.statusCode());
			assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("multipart/x-mixed-replace"));
			// the first part's headers end with an empty line; its JPEG frame follows
			for (int matched = 0; matched < 4; ) {
				int b = stream.read();
				assertTrue(b >= 0, "stream ended before a frame");
				// matched counts consecutive bytes of CR LF CR LF; a mismatched CR restarts at 1
				// because it may begin a new terminator, so CR LF CR CR LF CR LF counts 1, 2, 3,
				// 1, 2, 3, 4.
				matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
			}
			// ImageIO decodes from where the header scan stopped, just past the blank line.
			BufferedImage frame = ImageIO.read(stream);
			assertEquals(320, frame.getWidth());
			assertEquals(240, frame.getHeight());
		}
	}
}
