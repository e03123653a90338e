// Stand-in for the Highcharts chart export server: written from the requests HighchartsClient (003_evo) sends, not the server's own code.
package environet.highcharts.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Plain stand-in for the chart export server at HighchartsClient's URL. A POST of
 * {"infile": chart options, "scale": n, "resources": {"css": ...}} is answered with a PNG of the chart
 * drawn plainly with java.awt from those options: the title, a frame, and each series' values as a
 * line. The image is chart.width x chart.height times the scale. The CSS is not applied. A body
 * that is not JSON or has no infile is answered with 400.
 * Setting: -Denvironet.highcharts.port (default 7801); it listens on the loopback address.
 */
public final class ChartExportServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int MARGIN = 30;

    private ChartExportServer() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.getInteger("environet.highcharts.port", 7801);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ChartExportServer::handle);
        server.start();
        System.out.println("Chart export stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Only POST is served".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (JsonProcessingException e) {
                send(exchange, 400, "text/plain", ("Bad JSON: " + e.getOriginalMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (request == null || !request.path("infile").isObject()) {
                send(exchange, 400, "text/plain", "No chart options (infile) given".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Any "type" in the request is ignored, so the answer is always a PNG. The Highcharts
            // export server can also return JPEG, PDF or SVG when the request asks for them.
            ImageIO.write(draw(request.path("infile"), request.path("scale").asDouble(1)), "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    static BufferedImage draw(JsonNode options, double scale) {
        JsonNode chart = options.path("chart");
        int width = chart.path("width").asInt(600), height = chart.path("height").asInt(400);
        BufferedImage image = new BufferedImage((int) Math.ceil(width * scale), (int) Math.ceil(height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.scale(scale, scale);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawString(options.path("title").path("text").asText(""), MARGIN, MARGIN / 2);
        g.drawRect(MARGIN, MARGIN, width - 2 * MARGIN, height - 2 * MARGIN);
        double max = 1;
        for (JsonNode s : options.path("series")) {
            for (JsonNode point : s.path("data")) {
                max = Math.max(max, Math.abs(y(point)));
            }
        }
        for (JsonNode s : options.path("series")) {
            JsonNode data = s.path("data");
            for (int i = 0; i + 1 < data.size(); i++) {
                g.drawLine(x(i, data.size(), width), y(data.get(i), max, height), x(i + 1, data.size(), width), y(data.get(i + 1), max, height));
            }
        }
        g.dispose();
        return image;
    }

    private static int x(int index, int count, int width) {
        return MARGIN + index * (width - 2 * MARGIN) / Math.max(1, count - 1);
    }

    private static int y(JsonNode point, double max, int height) {
        return (int) (height - MARGIN - Math.max(0, y(point)) / max * (height - 2 * MARGIN));
    }

    /** A point's y: the point itself when a number, else its "y"; 0 when it has none. */
    private static double y(JsonNode point) {
        return (point.isNumber() ? point : point.path("y")).asDouble(0);
    }
}
