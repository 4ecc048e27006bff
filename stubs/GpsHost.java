// Stand-in for the hosting server (gps-host.example), which can't be had here: one small program on the JDK's
// own HTTP server. Start: java stubs/GpsHost.java PORT NEWEST_VERSION
//   PUT /<mapId> "lat lon alt"  sets the map's position, as the map's owner would on the map web page
//   PUT /message "text"         sets a message to the users (an empty one takes it away)
//   GET /<mapId>?version=V      the position line, "UPDATE text" when V is older than NEWEST_VERSION,
//                               "MSG text" when a message is set, "CRITICAL text" for a map ID no one has set
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GpsHost {

	public static void main(String[] args) throws IOException {
		final String newestVersion = args[1];
		final Map<String, String> values = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String id = exchange.getRequestURI().getPath().substring(1);
			StringBuilder answer = new StringBuilder();
			if (exchange.getRequestMethod().equals("PUT")) {
				String value = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				if (value.isEmpty()) {
					values.remove(id);
				} else {
					values.put(id, value);
				}
			} else {
				String position = values.get(id);
				answer.append(position != null ? position : "CRITICAL Map ID " + id + " is unknown.").append('\n');
				String query = exchange.getRequestURI().getQuery();
				String version = query != null && query.startsWith("version=") ? query.substring(8) : "";
				if (isOlder(version, newestVersion)) {
					answer.append("UPDATE Version ").append(newestVersion).append(" is out.\n");
				}
				if (values.containsKey("message")) answer.append("MSG ").append(values.get("message")).append('\n');
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("GpsHost on port " + args[0] + ", newest version " + newestVersion);
	}

	/** Compares dotted version numbers part by part; a version that isn't one counts as older. */
	static boolean isOlder(String version, String newest) {
		String[] a = version.split("\\."), b = newest.split("\\.");
		for (int i = 0; i < b.length; i++) {
			int x;
			try {
				x = i < a.length ? Integer.parseInt(a[i]) : 0;
			} catch (NumberFormatException e) {
				return true;
			}
			int y = Integer.parseInt(b[i]);
			if (x != y) return x < y;
		}
		return false;
	}
}
