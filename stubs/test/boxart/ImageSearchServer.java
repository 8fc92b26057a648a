/*
 * Stand-in for Google's Custom Search JSON API image search (https://www.googleapis.com/customsearch/v1):
 * a server on 127.0.0.1 answering its GET with {"items":[{"link":"http://127.0.0.1:<port>/img/<name>.png"}]}
 * for the image it holds whose name is a word of q (any case), else {}, and serving the images.
 * While it runs, https requests to www.googleapis.com go to it, other https URLs to the JDK's handler.
 */
package boxart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;

public class ImageSearchServer implements Closeable {
	private static final String HOST = "www.googleapis.com", TARGET = "boxart.search.target";
	private final Map<String, byte[]> images;
	private final HttpServer server;

	/** images: PNG bytes by a one-word name. */
	public ImageSearchServer(Map<String, byte[]> images) throws IOException {
		this.images = images;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/customsearch/v1", this::search);
		server.createContext("/img/", exchange -> send(exchange,
				images.get(exchange.getRequestURI().getPath().replaceAll("^/img/|\\.png$", ""))));
		server.start();
		route();
		System.setProperty(TARGET, "127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void close() {
		System.clearProperty(TARGET);
		server.stop(0);
	}

	private void search(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery().replaceAll("^(.*&)?q=|&.*$", "");
		List<String> words = Arrays.asList(URLDecoder.decode(query, "UTF-8").toLowerCase().split("[^\\p{L}\\p{N}]+"));
		String body = "{}";
		for (String name : images.keySet()) {
			if (words.contains(name.toLowerCase())) {
				body = "{\"items\":[{\"link\":\"http://" + System.getProperty(TARGET) + "/img/" + name + ".png\"}]}";
			}
		}
		send(exchange, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body == null ? new byte[0] : body);
		}
	}

	/** The handler factory can be set once per JVM: a system property (seen by all class loaders) guards it. */
	private static synchronized void route() throws IOException {
		if (System.getProperty("boxart.search.routed") == null) {
			final URL standard = new URL("https://" + HOST + "/"); // has the JDK's handler
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					String target = System.getProperty(TARGET);
					return target != null && HOST.equalsIgnoreCase(url.getHost())
							? new URL("http://" + target + url.getFile()).openConnection()
							: new URL(standard, url.toExternalForm()).openConnection();
				}
			});
			System.setProperty("boxart.search.routed", "true");
		}
	}
}
