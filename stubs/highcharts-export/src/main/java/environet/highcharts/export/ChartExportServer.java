// Stand-in for the Highcharts chart export server: written from the requests HighchartsClient (003_evo) sends, not the server's own code.
package environet.highcharts.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Plain stand-in for the chart export server at HighchartsClient's URL. A POST of
 * {"infile": chart options, "scale": n, "resources": {"css": ...}} is answered with a PNG of the chart
 * drawn with java.awt from those options: the title, the axes with their titles, categories, range
 * and plot bands, the series as columns, bars, lines, areas, scatter points or pie slices, and a
 * legend. The image is chart.width x chart.height times the scale. The CSS is not applied. A body
 * that is not JSON or has no infile is answered with 400.
 * Setting: -Denvironet.highcharts.port (default 7801); it listens on the loopback address.
 */
public final class ChartExportServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Color[] COLORS = { new Color(0x2caffe), new Color(0x544fc5), new Color(0x00e272),
            new Color(0xfe6a35), new Color(0x6b8abc), new Color(0xd568fb), new Color(0x2ee0ca), new Color(0xfa4b42) };
    private static final int LEFT = 60, RIGHT = 20, TOP = 40, BOTTOM = 60;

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
        BufferedImage image = new BufferedImage((int) Math.ceil(width * scale), (int) Math.ceil(height * scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(scale, scale);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        String title = options.path("title").path("text").asText("");
        g.drawString(title, (width - g.getFontMetrics().stringWidth(title)) / 2f, 24);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));

        String type = chart.path("type").asText("line");
        JsonNode series = options.path("series");
        Rectangle2D plot = new Rectangle2D.Double(LEFT, TOP, Math.max(1, width - LEFT - RIGHT), Math.max(1, height - TOP - BOTTOM));
        if ("pie".equals(type)) {
            drawPie(g, series.path(0).path("data"), plot);
        } else {
            drawCartesian(g, options, type, series, plot);
        }
        for (int s = 0; s < series.size(); s++) {
            int x = LEFT + s * (width - LEFT) / Math.max(1, series.size());
            g.setColor(COLORS[s % COLORS.length]);
            g.fillRect(x, height - 16, 10, 10);
            g.setColor(Color.DARK_GRAY);
            g.drawString(series.get(s).path("name").asText(""), x + 14, height - 7);
        }
        g.dispose();
        return image;
    }

    private static void drawPie(Graphics2D g, JsonNode data, Rectangle2D plot) {
        double total = 0;
        for (JsonNode point : data) {
            total += Math.max(0, y(point));
        }
        double size = Math.min(plot.getWidth(), plot.getHeight()), start = 90;
        for (int i = 0; i < data.size() && total > 0; i++) {
            double extent = -360 * Math.max(0, y(data.get(i))) / total;
            g.setColor(COLORS[i % COLORS.length]);
            g.fill(new Arc2D.Double(plot.getCenterX() - size / 2, plot.getCenterY() - size / 2, size, size,
                    start, extent, Arc2D.PIE));
            start += extent;
        }
    }

    private static void drawCartesian(Graphics2D g, JsonNode options, String type, JsonNode series, Rectangle2D plot) {
        JsonNode xAxis = options.path("xAxis"), yAxis = options.path("yAxis");
        boolean columns = "column".equals(type) || "bar".equals(type), horizontal = "bar".equals(type);
        boolean datetime = "datetime".equals(xAxis.path("type").asText());
        int categories = xAxis.path("categories").size();
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = 0, y1 = 0;
        for (JsonNode s : series) {
            for (int i = 0; i < s.path("data").size(); i++) {
                JsonNode point = s.path("data").get(i);
                categories = Math.max(categories, i + 1);
                if (Double.isNaN(y(point))) {
                    continue;
                }
                x0 = Math.min(x0, x(point, i));
                x1 = Math.max(x1, x(point, i));
                y0 = Math.min(y0, y(point));
                y1 = Math.max(y1, y(point));
            }
        }
        if (columns || x0 > x1) {
            x0 = -0.5;
            x1 = Math.max(1, categories) - 0.5;
        } else if (x0 == x1) {
            x0 -= 1;
            x1 += 1;
        }
        y0 = yAxis.path("min").asDouble(y0);
        y1 = yAxis.path("max").asDouble(y1 == y0 ? y0 + 1 : y1);
        Scale at = new Scale(plot, x0, x1, y0, y1, horizontal);

        for (JsonNode band : yAxis.path("plotBands")) {
            g.setColor(Color.decode(band.path("color").asText("#EEEEEE")));
            g.fill(at.box(x0, band.path("from").asDouble(), x1, band.path("to").asDouble()));
        }
        g.setColor(Color.GRAY);
        g.draw(plot);
        for (int t = 0; t <= 4; t++) {
            double y = y0 + (y1 - y0) * t / 4;
            Point2D p = at.point(x0, y);
            String label = String.format("%.4g", y);
            g.drawString(label, horizontal ? (float) p.getX() - 10 : 4, horizontal ? (float) plot.getMaxY() + 14 : (float) p.getY() + 4);
        }
        for (int i = 0; i < xAxis.path("categories").size(); i++) {
            Point2D p = at.point(i, y0);
            g.drawString(xAxis.path("categories").get(i).asText(), horizontal ? 4 : (float) p.getX() - 10,
                    horizontal ? (float) p.getY() + 4 : (float) plot.getMaxY() + 14);
        }
        if (datetime && x0 < x1) {
            g.drawString(Instant.ofEpochMilli((long) x0).toString(), (float) plot.getX(), (float) plot.getMaxY() + 14);
        }
        g.drawString(xAxis.path("title").path("text").asText(""), (float) plot.getCenterX(), (float) plot.getMaxY() + 30);
        g.drawString(yAxis.path("title").path("text").asText(""), 4, TOP - 6);

        double base = Math.max(y0, Math.min(0, y1));
        for (int s = 0; s < series.size(); s++) {
            JsonNode data = series.get(s).path("data");
            g.setColor(COLORS[s % COLORS.length]);
            g.setStroke(new BasicStroke(2));
            List<Point2D> points = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                JsonNode point = data.get(i);
                if (Double.isNaN(y(point))) {
                    continue;
                }
                double x = x(point, i);
                if (columns) {
                    double w = 0.8 / series.size(), left = x - 0.4 + s * w;
                    g.fill(at.box(left, base, left + w, y(point)));
                } else {
                    points.add(at.point(x, y(point)));
                    Point2D p = points.get(points.size() - 1);
                    g.fill(new Ellipse2D.Double(p.getX() - 3, p.getY() - 3, 6, 6));
                }
            }
            if (!points.isEmpty() && !"scatter".equals(type)) {
                Path2D line = new Path2D.Double();
                points.forEach(p -> {
                    if (line.getCurrentPoint() == null) {
                        line.moveTo(p.getX(), p.getY());
                    } else {
                        line.lineTo(p.getX(), p.getY());
                    }
                });
                g.draw(line);
                if ("area".equals(type)) {
                    Point2D first = points.get(0), last = points.get(points.size() - 1), zero = at.point(0, base);
                    line.lineTo(last.getX(), zero.getY());
                    line.lineTo(first.getX(), zero.getY());
                    line.closePath();
                    Color c = COLORS[s % COLORS.length];
                    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 80));
                    g.fill(line);
                }
            }
        }
    }

    /** A point's x: its "x", else its index (a category). */
    private static double x(JsonNode point, int index) {
        return point.isObject() && point.path("x").isNumber() ? point.path("x").asDouble() : index;
    }

    /** A point's y: the point itself when a number, else its "y"; NaN when it has none. */
    private static double y(JsonNode point) {
        JsonNode y = point.isNumber() ? point : point.path("y");
        return y.isNumber() ? y.asDouble() : Double.NaN;
    }

    /** Maps chart values (x along the x axis, y along the value axis) to pixels of the plot area. */
    private static final class Scale {
        private final Rectangle2D plot;
        private final double x0, x1, y0, y1;
        private final boolean horizontal;

        Scale(Rectangle2D plot, double x0, double x1, double y0, double y1, boolean horizontal) {
            this.plot = plot;
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
            this.horizontal = horizontal;
        }

        Point2D point(double x, double y) {
            double fx = (x - x0) / (x1 - x0), fy = (Math.max(y0, Math.min(y1, y)) - y0) / (y1 - y0);
            return horizontal ? new Point2D.Double(plot.getX() + fy * plot.getWidth(), plot.getY() + fx * plot.getHeight())
                    : new Point2D.Double(plot.getX() + fx * plot.getWidth(), plot.getMaxY() - fy * plot.getHeight());
        }

        Rectangle2D box(double xa, double ya, double xb, double yb) {
            Rectangle2D box = new Rectangle2D.Double();
            box.setFrameFromDiagonal(point(xa, ya), point(xb, yb));
            return box;
        }
    }
}
