/*
 * Stand-in for the DOI registration API that DOIRegistry talks to: a small working replacement on
 * the JDK's HTTP server, not the real service, holding only what DOIRegistry calls, in memory.
 *   POST /metadata  stores the XML under the DOI of its <identifier identifierType="DOI">: 201, or 400
 *   POST /doi       form fields doi and url; records the URL when metadata for the DOI is stored: 201, or 412
 *   GET  /doi/{doi} the URL recorded for the DOI: 200, or 404
 * A request without the right Basic credentials gets 401. It prints one line per request.
 * Start: java stubs/DataCiteMds.java PORT USER PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataCiteMds {
	private static final Pattern DOI = Pattern.compile("<identifier identifierType=\"DOI\">([^<]+)</identifier>");

	/** stored metadata XML and registered URL, by DOI */
	public final Map<String, String> metadata = new ConcurrentHashMap<>();
	public final Map<String, String> urls = new ConcurrentHashMap<>();

	private final String authorization;
	private final HttpServer server;

	public DataCiteMds(int port, String user, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 404;
		String answer = "";
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (request.equals("POST /metadata")) {
			Matcher matcher = DOI.matcher(body);
			status = 400;
			if (matcher.find()) {
				String doi = matcher.group(1).trim();
				metadata.put(doi, body);
				status = 201;
				answer = "OK (" + doi + ")";
			}
		} else if (request.equals("POST /doi")) {
			Map<String, String> form = new HashMap<>();
			for (String field : body.split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			String doi = form.get("doi");
			status = 412;
			if (doi != null && metadata.containsKey(doi) && form.get("url") != null) {
				urls.put(doi, form.get("url"));
				status = 201;
				answer = "OK";
			}
		} else if (request.startsWith("GET /doi/")) {
			answer = urls.getOrDefault(request.substring("GET /doi/".length()), "");
			status = answer.isEmpty() ? 404 : 200;
		}
		System.out.println(request + " -> " + status);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new DataCiteMds(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("DOI registration stand-in listening on http://localhost:" + args[0] + "/");
	}
}
