/*
 * Renders a reportlet as an image by sending its chart configuration to a Highcharts export
 * server. getChart fetches the reportlet data and converts it to a Highcharts configuration. It
 * serializes that configuration as JSON with nulls left out, posts it, and decodes the response
 * bytes with ImageIO. Chart CSS is read once into static fields shared by all instances, and
 * whether it loaded decides if charts use styled mode.
 */
package com.fendenex.environet.evo.charts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.charts.dto.HighchartsDto;
import com.fendenex.environet.evo.charts.dto.HighchartsRequestDto;
import com.fendenex.environet.evo.charts.svc.HighchartsService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.svc.JndiService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class HighchartsClient {
    private final HighchartsService highchartsService;
    private final ReportletDataService reportletDataService;

    /**
     * The export server's URL: the setting environet.highcharts.url (a system property of the
     * container), by default this local port; there is no fallback address.
     */
    private static final String HIGHCHARTS_URI = System.getProperty("environet.highcharts.url", "http://localhost:7801");

    /**
     * CSS stays null until a load succeeds. CSS_AVAILABLE starts true and becomes false for good
     * when no location is configured or reading fails, which stops further load attempts.
     */
    private static String CSS;
    private static boolean CSS_AVAILABLE = true;

    /**
     * The method returns null when the response has no body or ImageIO finds no reader for the
     * bytes. It throws IOException for any status of 300 or above.
     */
    public BufferedImage getChart(ReportletDto reportlet, Integer width, Integer height) throws IOException {
        BufferedImage result = null;

        ReportletDataDto data = reportletDataService.getReportletData(reportlet);

        // Load css file for highcharts if its location is configured
        loadCss();

        // Request payload carries the chart configuration, the scale and the css resources
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {

            HighchartsDto chart = highchartsService.convertToHighchart(reportlet, data, width, height);
            // Styled mode is read after loadCss has run, so even the first call reflects whether
            // the CSS could be loaded.
            chart.getChart().setStyledMode(CSS_AVAILABLE);
            HighchartsRequestDto request = new HighchartsRequestDto();

            request.setInfile(chart);
            request.setScale(2);

            HighchartsRequestDto.HighchartsResourcesDto resources = new HighchartsRequestDto.HighchartsResourcesDto();
            // When no CSS was loaded this is null, and the NON_NULL inclusion set below drops it
            // from the JSON.
            resources.setCss(CSS);
            request.setResources(resources);

            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // The mix-in applies ChartTypeIgnore's Jackson annotations to every PointDto
            // serialized in the chart.
            mapper.addMixIn(PointDto.class, ChartTypeIgnore.class);

            String payload = mapper.writeValueAsString(request);

            HttpPost post = new HttpPost(HIGHCHARTS_URI);
            post.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
            post.setHeader("Content-Type", "application/json");

            try (CloseableHttpResponse response = httpClient.execute(post)) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    byte[] responseBytes = EntityUtils.toByteArray(responseEntity);

                    int status = response.getStatusLine().getStatusCode();
                    // A status from 300 to 499 reports the server's reason phrase, for example 400
                    // gives "rejected request: Bad Request". A status of 500 or above gives a
                    // generic message instead.
                    if(status >= HttpStatus.SC_MULTIPLE_CHOICES) {
                        if(status < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            String message = response.getStatusLine().getReasonPhrase();
                            throw new IOException("Highcharts export server rejected request: " + message);
                        } else {
                            throw new IOException("Unable to get a response from Highcharts export server, make sure service is operational");
                        }
                    }

                    result = ImageIO.read(new ByteArrayInputStream(responseBytes));
                }
            }
        }

        return result;
    }

    /**
     * Synchronized on this instance, and the guard makes the file read happen only until one
     * attempt succeeds or fails. An empty file still counts as loaded, because CSS becomes ""
     * rather than null.
     */
    private synchronized void loadCss() {
        if(CSS == null && CSS_AVAILABLE) {
            String cssFilePath = JndiService.CSS_LOCATION;
            if(cssFilePath == null) {
                // Chart css location is not configured, so ignore
                CSS_AVAILABLE = false;
            } else {
                try (Stream<String> stream = Files.lines(Paths.get(cssFilePath), StandardCharsets.UTF_8)) {
                    StringBuilder contentBuilder = new StringBuilder();
                    // Lines are joined without separators, and each has the literal text
                    // "vui-dial-chart" removed.
                    stream.forEach(s -> contentBuilder.append(s.replace("vui-dial-chart", "")));
                    CSS = contentBuilder.toString();
                } catch (IOException e) {
                    // A read failure is logged and not rethrown, so charts keep rendering without
                    // CSS and with styled mode off.
                    EvoLogger.severe("Unable to read css class for charts", e);
                    CSS_AVAILABLE = false;
                }
            }
        }
    }
}
