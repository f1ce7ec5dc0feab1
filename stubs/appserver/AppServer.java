package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own server (R.string.baseurl), which can't be had here. GET returns the
 * data folder's file at the path, 404 where there is none. POST takes form fields and keeps what
 * it is sent in the data folder: mailing_list (mailing_list.txt), login (checked against
 * users.txt, one "email password" a line), logout, facebook/APP_ID (facebook.txt) and
 * register_device (devices.txt).
 * Start: java stubs/appserver/AppServer.java PORT DATA_FOLDER
 */
public class AppServer {

	private final File data;

	public AppServer(int port, File data) throws IOException {
		this.data = data;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new AppServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("AppServer on http://localhost:" + args[0] + "/ serving " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				String answer = post(path, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
			else {
				File file = new File(data, path);
				if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
					body = Files.readAllBytes(file.toPath());
				}
			}
			System.out.println("AppServer " + exchange.getRequestMethod() + " /" + path + (body == null ? " 404" : " 200"));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<>();
		for (String field : text.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** The answer to a POST, or null for a path that it doesn't serve */
	private synchronized String post(String path, Map<String, String> form) throws IOException {
		if (path.equals("mailing_list")) {
			append("mailing_list.txt", form.get("email"));
			return "{\"success\": true}";
		}
		if (path.equals("login")) {
			boolean success = lines("users.txt").contains(form.get("email") + " " + form.get("password"));
			return "{\"success\": " + success + "}";
		}
		if (path.equals("logout")) {
			return "{\"success\": true}";
		}
		if (path.startsWith("facebook/")) {
			String token = form.get("token");
			append("facebook.txt", token);
			int logins = Collections.frequency(lines("facebook.txt"), token);
			return "{\"user_profile\": {\"token\": " + quote(token) + ", \"logins\": " + logins + "}}";
		}
		if (path.equals("register_device")) {
			String device = form.get("device");
			for (String line : lines("devices.txt")) {
				if (line.startsWith(device + " ")) {
					return "{\"appsbuilderid\": " + quote(line.substring(device.length() + 1)) + "}";
				}
			}
			String id = UUID.randomUUID().toString();
			append("devices.txt", device + " " + id);
			return "{\"appsbuilderid\": " + quote(id) + "}";
		}
		return null;
	}

	private List<String> lines(String name) throws IOException {
		File file = new File(data, name);
		return file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
	}

	private void append(String name, String line) throws IOException {
		Files.write(new File(data, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String quote(String text) {
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
