/*
 * Integration tests that drive a running web app over HTTP to create reports and reportlets,
 * render them, and check the rendered bytes, archived runs, refusals and metadata. JSON calls go
 * through the shared EvoTestClient. Binary downloads go through the static BYTES client, which
 * keeps its own cookie session, so signInForFiles must run before any call to file(). Rendered
 * files are checked only by their leading bytes: "%PDF" for PDF, and "PK" for XLSX, which is a ZIP
 * container. scheduledRunsAreArchived also rewrites the station's admin configuration, which is
 * shared by every test that runs after it.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Reports with reportlets rendered to PDF and XLSX, reportlets, archived reports, data sets and metadata. */
class ReportFamiliesIT {

	/**
	 * Magic prefix of every PDF file, compared against the start of a rendered body.
	 */
	private static final byte[] PDF = "%PDF".getBytes(StandardCharsets.US_ASCII);
	/**
	 * XLSX files are ZIP archives, so a rendered workbook starts with these two bytes.
	 */
	private static final byte[] ZIP = { 'P', 'K' };

	/**
	 * Defaults to a local server when the environet.it.url system property is not set.
	 */
	private static final String BASE = System.getProperty("environet.it.url", "http://127.0.0.1:8080/rest");
	/**
	 * This client has its own cookie store, so the session made in signInForFiles lives only here
	 * and not in the shared client.
	 */
	private static final HttpClient BYTES = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.connectTimeout(EvoTestClient.TIMEOUT).build();

	private final EvoTestClient client = EvoTestClient.shared();

	@BeforeAll
	static void signInForFiles() throws Exception {
		// URL-encodes the credentials so that characters such as & or = in a password do not split
		// the form fields.
		String form = "username=" + URLEncoder.encode(EvoTestClient.adminUser(), StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(EvoTestClient.adminPassword(), StandardCharsets.UTF_8);
		HttpResponse<Void> signIn = BYTES.send(HttpRequest.newBuilder(URI.create(BASE + "/v1/authentication"))
				.timeout(EvoTestClient.TIMEOUT).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
		// A status other than 204 fails the class setup, and then every test in the class fails.
		assertEquals(204, signIn.statusCode());
	}

	/** The bytes of a file the web app renders (GET, or POST of a JSON body when json is given). */
	private static byte[] file(String path, String json) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(EvoTestClient.TIMEOUT);
		// A null json sends a GET. Otherwise the request becomes a POST with a JSON body, as used
		// by the preview endpoints.
		if (json != null) {
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		}
		try {
			HttpResponse<byte[]> response = BYTES.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			// The failure message decodes the body as UTF-8, so a server error text shows up in
			// place of unreadable bytes.
			assertEquals(200, response.statusCode(), path + ": " + new String(response.body(), StandardCharsets.UTF_8));
			return response.body();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again before wrapping the exception, so code further up can
			// still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	private static void assertStartsWith(byte[] magic, byte[] bytes) {
		// Arrays.copyOf pads with zeros when the body is shorter than the prefix, so a short body
		// fails the assertion rather than throwing. For example, a body of just 'P' becomes [P,0],
		// which does not equal [P,K].
		assertArrayEquals(magic, Arrays.copyOf(bytes, magic.length));
	}

	private static String text(String title, String text) {
		// Inserts the title and text into the JSON as they are, so callers pass values without
		// quotes or backslashes.
		return "{\"title\":\"" + title + "\",\"chartType\":\"USER_TEXT\",\"userData\":\"" + text + "\"}";
	}

	@Test
	void reportWithReportletsRendersToPdfAndXlsx() {
		// The first reportlet is saved on its own. Its id is then used by reference in the report
		// below.
		HttpResponse<String> reportlet = client.post("/v1/reportlets", text("Intro", "Monthly site report"));
		assertEquals(201, reportlet.statusCode(), reportlet.body());
		String reportletId = EvoTestClient.json(reportlet).path("id").asText();
		// A USER_TEXT reportlet returns its text unchanged as stringData in its chart data.
		assertEquals("Monthly site report", EvoTestClient.json(client.get("/v1/reportlets/" + reportletId + "/chart-data"))
				.path("stringData").asText());

		// Two containers, each 2 high and 6 wide, stacked at y 0 and y 2. The first refers to the
		// saved reportlet by id. The second embeds a new reportlet inline.
		String report = "{\"title\":\"Reports Site Report\",\"paper\":\"A4\",\"reportletContainers\":["
				+ "{\"yLocation\":0,\"height\":2,\"width\":6,\"reportlet\":{\"id\":\"" + reportletId + "\"}},"
				+ "{\"yLocation\":2,\"height\":2,\"width\":6,\"reportlet\":" + text("Findings", "All racks within limits") + "}]}";
		HttpResponse<String> created = client.post("/v1/reports", report);
		assertEquals(201, created.statusCode(), created.body());
		String id = EvoTestClient.json(created).path("id").asText();
		assertEquals(2, EvoTestClient.json(client.get("/v1/reports/" + id)).path("reportletContainers").size());

		byte[] pdf = file("/v1/reports/" + id + "/pdf", null);
		assertStartsWith(PDF, pdf);
		// ISO-8859-1 maps each byte to exactly one char, so PDF keywords can be searched for in
		// binary content without decoding errors.
		String pdfText = new String(pdf, StandardCharsets.ISO_8859_1);
		// /Count in the PDF page tree holds the number of pages, so both containers must fit on
		// one page.
		assertTrue(pdfText.contains("/Count 1"), "one page");
		assertStartsWith(ZIP, file("/v1/reports/" + id + "/xls", null));
		// The preview posts the unsaved report JSON and renders it without storing a report.
		assertStartsWith(PDF, file("/v1/reports/preview/pdf", report));
		// the preview renders a saved reportlet named by its id, as the saved report does
		assertStartsWith(ZIP, file("/v1/reports/preview/xls", report));
		assertStartsWith(ZIP, file("/v1/reportlets/" + reportletId + "/xls", null));

		// a reportlet with a data entry is saved back as it was read
		String withEntry = EvoTestClient.json(client.post("/v1/reportlets", "{\"title\":\"Entries\",\"chartType\":\"BAR\","
				+ "\"dataDefinitions\":[{\"category\":\"POINT\",\"entries\":[{\"entryName\":\"value\"}]}]}")).path("id").asText();
		// A GET body sent back unchanged by PUT must be accepted, including its dataDefinitions
		// entries.
		assertEquals(200, client.put("/v1/reportlets/" + withEntry, client.get("/v1/reportlets/" + withEntry).body()).statusCode());

		Set<String> titles = new HashSet<>();
		EvoTestClient.json(client.get("/v1/reportlets")).path("results").forEach(r -> titles.add(r.path("title").asText()));
		// "Findings" appears in the list only because the report stored its inline reportlet as a
		// reportlet of its own.
		assertTrue(titles.containsAll(Set.of("Intro", "Findings")), titles.toString());
		assertEquals(204, client.delete("/v1/reports/" + id).statusCode());
		// After the delete, the report can no longer be read.
		assertEquals(404, client.get("/v1/reports/" + id).statusCode());
	}

	/** A chart reportlet is drawn by the chart export server (stand-in): as its image and in a report's PDF. */
	@Test
	void chartReportletRendersAsImageAndInPdf() throws IOException {
		HttpResponse<String> reportlet = client.post("/v1/reportlets", "{\"title\":\"Rack power\",\"chartType\":\"BAR\","
				+ "\"minRange\":0,\"maxRange\":10,\"warningLow\":7,\"warningHigh\":8.5,\"errorHigh\":8.5}");
		assertEquals(201, reportlet.statusCode(), reportlet.body());
		String reportletId = EvoTestClient.json(reportlet).path("id").asText();
		// ImageIO.read returns null when no installed reader recognises the bytes, which the next
		// check turns into a failure.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file("/v1/reportlets/" + reportletId + "/image", null)));
		assertTrue(image != null && image.getWidth() > 0, "an image");

		HttpResponse<String> report = client.post("/v1/reports", "{\"title\":\"Reports Chart Report\",\"paper\":\"A4\",\"reportletContainers\":["
				+ "{\"yLocation\":0,\"height\":4,\"width\":6,\"reportlet\":{\"id\":\"" + reportletId + "\"}}]}");
		assertEquals(201, report.statusCode(), report.body());
		byte[] pdf = file("/v1/reports/" + EvoTestClient.json(report).path("id").asText() + "/pdf", null);
		assertStartsWith(PDF, pdf);
		// "/Subtype /Image" marks an image object in the PDF, which is where the drawn chart is
		// expected.
		assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/Subtype /Image"), "the chart in the PDF");
	}

	@Test
	void reportAndReportletMistakesAreRefused() {
		// B5 is not among the paper sizes the server knows; metadataAndDataSetsAnswer expects only
		// US_LETTER and A4.
		HttpResponse<String> paper = client.post("/v1/reports", "{\"title\":\"Bad\",\"paper\":\"B5\"}");
		assertEquals(409, paper.statusCode(), paper.body());
		assertTrue(paper.body().contains("Report invalid paper size"), paper.body());
		// A WEEKLY schedule needs a week day, and this one gives only a time.
		HttpResponse<String> weekly = client.post("/v1/reports", "{\"title\":\"Bad\",\"sched\":[{\"scheduleType\":\"WEEKLY\",\"time\":\"8:00\"}]}");
		assertEquals(409, weekly.statusCode(), weekly.body());
		assertTrue(weekly.body().contains("Schedule missing week day"), weekly.body());
		// DONUT is a chart type the server does not know.
		HttpResponse<String> chart = client.post("/v1/reportlets", "{\"title\":\"Bad\",\"chartType\":\"DONUT\"}");
		assertEquals(409, chart.statusCode(), chart.body());
		assertTrue(chart.body().contains("Reportlet invalid type"), chart.body());
	}

	/**
	 * A report scheduled a minute ahead in PDF and XLSX is archived in both forms by the scheduler,
	 * which renders as the station admin set in the admin configuration.
	 */
	@Test
	void scheduledRunsAreArchived() throws Exception {
		// The whole configuration is read, changed in place and sent back, so fields this test
		// does not set keep their values.
		ObjectNode configuration = (ObjectNode) EvoTestClient.json(client.get("/v1/admin"));
		configuration.put("niagaraAdminUserName", EvoTestClient.adminUser());
		configuration.put("niagaraAdminPassword", EvoTestClient.adminPassword());
		// Jackson's isNull is true only for an explicit JSON null. A missing systemName gives a
		// missing node, and is then left unset.
		if (configuration.path("systemName").isNull()) {
			configuration.put("systemName", "Environet");
		}
		HttpResponse<String> configured = client.put("/v1/admin", configuration.toString());
		assertEquals(200, configured.statusCode(), configured.body());

		// Schedules the runs one minute ahead, or two when fewer than 10 seconds of the current
		// minute are left. For example, 10:15:20 gives 10:16 and 10:15:55 gives 10:17. After 23:59
		// the time wraps to the next day.
		LocalTime at = LocalTime.now().plusMinutes(LocalTime.now().getSecond() > 50 ? 2 : 1);
		// "H:mm" writes the hour without a leading zero, for example 9:05.
		String time = at.format(DateTimeFormatter.ofPattern("H:mm"));
		HttpResponse<String> created = client.post("/v1/reports", "{\"title\":\"Reports Daily\",\"sched\":["
				+ "{\"scheduleType\":\"DAILY\",\"time\":\"" + time + "\",\"fileFormat\":\"PDF\"},"
				+ "{\"scheduleType\":\"DAILY\",\"time\":\"" + time + "\",\"fileFormat\":\"XLSX\"}],"
				+ "\"reportletContainers\":[{\"reportlet\":" + text("Sum", "Daily sum") + "}]}");
		assertEquals(201, created.statusCode(), created.body());
		String reportId = EvoTestClient.json(created).path("id").asText();

		List<JsonNode> archived = new ArrayList<>();
		// Polls for up to 200 seconds, every 2 seconds. The list is rebuilt on each pass, so a
		// report is never counted twice.
		long end = System.currentTimeMillis() + 200_000;
		while (archived.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(2000);
			archived.clear();
			EvoTestClient.json(client.get("/v1/archived-reports")).path("results").forEach(report -> {
				if (reportId.equals(report.path("originalReportId").asText())) {
					archived.add(report);
				}
			});
		}
		assertEquals(2, archived.size(), archived.toString());
		Set<String> types = new HashSet<>();
		for (JsonNode report : archived) {
			types.add(report.path("fileType").asText());
			String id = report.path("id").asText();
			// Each archived file type has its own download path: pdf for PDF and xlsx for anything
			// else.
			if ("PDF".equals(report.path("fileType").asText())) {
				assertStartsWith(PDF, file("/v1/archived-reports/" + id + "/pdf", null));
			} else {
				assertStartsWith(ZIP, file("/v1/archived-reports/" + id + "/xlsx", null));
			}
		}
		assertEquals(Set.of("PDF", "XLSX"), types);
		// A PUT for an archive id that does not exist is refused with 409 and names the id.
		HttpResponse<String> unknown = client.put("/v1/archived-reports/none", "{\"id\":\"none\",\"title\":\"x\"}");
		assertEquals(409, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("Archived report not found: none"), unknown.body());
	}

	@Test
	void metadataAndDataSetsAnswer() {
		JsonNode reports = EvoTestClient.json(client.get("/v1/meta/reports"));
		Set<String> papers = new HashSet<>();
		reports.path("paperSizes").forEach(p -> papers.add(p.path("value").asText()));
		// The server must offer exactly these two paper sizes.
		assertEquals(Set.of("US_LETTER", "A4"), papers);
		assertTrue(EvoTestClient.json(client.get("/v1/meta/reportlets")).path("chartTypes").size() > 5);
		assertTrue(EvoTestClient.json(client.get("/v1/meta")).path("enabledFeatures").size() > 0);

		HttpResponse<String> points = client.get("/v1/data-sets/POINT");
		assertEquals(200, points.statusCode(), points.body());
		assertTrue(EvoTestClient.json(points).has("results"), points.body());
		// The data-set list without a category in the path answers 501.
		assertEquals(501, client.get("/v1/data-sets").statusCode());
	}
}
