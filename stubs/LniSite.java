/*
 * Stand-in for the proceedings web site that LNIImportTool reads, not the real site: a static file
 * server on the JDK's HTTP server that serves a folder, and answers 404 for a missing file. It only
 * serves files. stubs/lni/ holds a small sample volume, number 42, in the site's markup.
 * Start: java stubs/LniSite.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LniSite {
	private final HttpServer server;

	public LniSite(int port, File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new LniSite(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Proceedings site stand-in serving " + args[1] + " on http://localhost:" + args[0] + "/");
	}
}
