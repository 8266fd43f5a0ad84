/*
 * Stand-in for the remote ObreZo log endpoint (Constants.DEF_ENDPOINT), which can't be had here.
 * It is not part of the library. Run it as: java stubs/ObreZoEndpointStub.java PORT
 *
 * Serves /u/log on 127.0.0.1. A request carrying the query parameters apiKey, logGroupName and
 * logName has its group, log name and body (UTF-8) printed to standard output and gets 200. One
 * of them missing or empty gets 400, with the reason in the ObreZoErrorDescription header.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ObreZoEndpointStub {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/u/log", ObreZoEndpointStub::handle);
		server.start();
		System.out.println("ObreZo endpoint stand-in listening on http://127.0.0.1:" + args[0] + "/u/log");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		for (String name : new String[] {"apiKey", "logGroupName", "logName"}) {
			if (params.getOrDefault(name, "").isEmpty()) {
				exchange.getResponseHeaders().set("ObreZoErrorDescription", name + " not set.");
				status = 400;
				break;
			}
		}
		if (status == 200) {
			System.out.println("[" + params.get("logGroupName") + "/" + params.get("logName") + "]");
			System.out.print(body);
			System.out.flush();
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
