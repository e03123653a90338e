/*
 * Stand-in for an IP camera, which no registry serves; written from the web app's IpCameraProxy
 * and IpCameraFeed, which pass on the bytes of the camera's HTTP stream with its content type.
 * Any GET is answered with an MJPEG stream (multipart/x-mixed-replace) of 320x240 JPEG frames
 * drawn with java.awt, five a second until the client leaves: a clock face whose hands show the
 * time the frame was drawn. It serves on 127.0.0.1 at the port given as the first argument.
 */
package environet.standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class IpCamera {

	private static final String BOUNDARY = "frame";

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", IpCamera::stream);
		server.start();
		System.out.println("IP camera stand-in serving on " + server.getAddress());
	}

	private static void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				byte[] jpeg = frame(LocalTime.now());
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// the client left (or the camera stops)
		}
	}

	private static byte[] frame(LocalTime time) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillOval(60, 20, 200, 200);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(4));
		hand(g, time.getHour() % 12 / 12.0 + time.getMinute() / 720.0, 50);
		hand(g, time.getMinute() / 60.0, 80);
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(2));
		hand(g, (time.getSecond() + time.getNano() / 1e9) / 60.0, 90);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** A clock hand from the centre, at the given fraction of a turn, of the given length. */
	private static void hand(Graphics2D g, double turn, int length) {
		double angle = 2 * Math.PI * turn;
		g.drawLine(160, 120, 160 + (int) (length * Math.sin(angle)), 120 - (int) (length * Math.cos(angle)));
	}
}
