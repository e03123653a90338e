/*
 * Stand-in for a hardware device's web interface, which no registry serves; written from its one
 * caller, the web app's HardwareHttpDao (IP scan). GET /discovery/{snmp|modbus|bacnet} answers, as
 * a device in JSON, what the device is: the machine it runs on (host name, system, the MAC address
 * of the interface asked) and its own web address. It serves on 127.0.0.1 at the port given as
 * the first argument (the web app's setting environet.hardware.httpPort).
 */
package environet.standin.hardware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;

public class HardwareDevice {

	private static final Set<String> PROTOCOLS = Set.of("SNMP", "MODBUS", "BACNET");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/discovery/", HardwareDevice::discovery);
		server.start();
		System.out.println("Hardware device stand-in serving on " + server.getAddress());
	}

	private static void discovery(HttpExchange exchange) throws IOException {
		String protocol = exchange.getRequestURI().getPath().substring("/discovery/".length()).toUpperCase();
		InetSocketAddress local = exchange.getLocalAddress();
		int status = 200;
		String body;
		if (!PROTOCOLS.contains(protocol)) {
			status = 404;
			body = "No discovery over " + protocol;
		} else {
			NetworkInterface nic = NetworkInterface.getByInetAddress(local.getAddress());
			byte[] mac = nic == null ? null : nic.getHardwareAddress();
			body = "{\"name\":" + quote(InetAddress.getLocalHost().getHostName())
					+ ",\"description\":" + quote(System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")")
					+ ",\"url\":" + quote("http://" + local.getAddress().getHostAddress() + ":" + local.getPort() + "/")
					+ ",\"networkConfig\":{\"networkProtocol\":\"" + protocol + "\",\"macAddress\":"
					+ quote(mac == null ? null : HexFormat.ofDelimiter(":").formatHex(mac)) + "}}";
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
