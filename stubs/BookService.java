// Stand-in for the book service that the app asks for a book's details and files: a small
// working server on 127.0.0.1 over a folder that holds one subfolder per book code, each with
// that book's files (an .epub, a .mobi, a cover image).
// Run: java stubs/BookService.java <port> <books folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BookService {

	public static void main(String[] args) throws IOException {

		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Book service: http://127.0.0.1:" + server.getAddress().getPort() + "/d/%s/?json");

	}

	/**
	 * Serves the books under the given folder on 127.0.0.1; port 0 takes a free port.
	 */
	public static HttpServer start(int port, Path books) throws IOException {

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/d/", exchange -> details(exchange, books));
		server.createContext("/files/", exchange -> file(exchange, books));
		server.start();
		return server;

	}

	// GET /d/<code>/?json: the links to the book's files, an error when it has no ebook, 404 for
	// an unknown code
	private static void details(HttpExchange exchange, Path books) throws IOException {

		String code = exchange.getRequestURI().getPath().substring(3).replace("/", "");
		File[] files = books.resolve(code).toFile().listFiles();
		if (code.isEmpty() || code.startsWith(".") || files == null) {
			send(exchange, 404, "text/plain", "Unknown code".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + code + "/";
		StringBuilder json = new StringBuilder();
		boolean ebook = false;
		for (File file : files) {
			String name = file.getName();
			String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			if (type.equals("epub") || type.equals("mobi")) {
				// The service escapes the ampersands of its links as HTML does
				json.append(String.format(",\"%s\":\"%s%s?code=%s&amp;format=%s\"", type, base, name, code, type));
				ebook = true;
			} else if (type.matches("png|jpe?g|gif")) {
				json.append(String.format(",\"cover\":\"%s%s\"", base, name));
			}
		}
		String body = ebook ? "{" + json.substring(1) + "}" : "{\"error\":\"There is no ebook for this code yet.\"}";
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));

	}

	// GET /files/<code>/<name>: the file as an attachment under its name
	private static void file(HttpExchange exchange, Path books) throws IOException {

		Path path = books.resolve(exchange.getRequestURI().getPath().substring(7)).normalize();
		if (!path.startsWith(books.normalize()) || !Files.isRegularFile(path)) {
			send(exchange, 404, "text/plain", "Unknown file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + path.getFileName() + "\"");
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(path));

	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}

	}
}
