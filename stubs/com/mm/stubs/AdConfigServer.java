/*
 * Replacement for the ad-config server that AdManager.fetchAdSettings reads (the host
 * ads-config.example is mapped to 127.0.0.1 by stubs/hosts), and for the ad SDK's close-icon asset
 * (sdk-assets.example/x.png). The settings come from a JSON file of its own (system property
 * mm.ads.settings, default stubs/adsettings.json), one object of AdsSetting fields per package:
 * the answer is the object for the requested package, or 404 with an empty body.
 */
package com.mm.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AdConfigServer {
	private AdConfigServer() {
	}

	public static void register(HttpServer server, String base) {
		server.createContext("/s8/api/Services/App/json/admod", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String settings = settingsFor(packageOf(exchange.getRequestURI().getRawQuery()));
				if (settings == null) {
					send(exchange, 404, new byte[0], "application/json");
				} else {
					send(exchange, 200, settings.getBytes(StandardCharsets.UTF_8), "application/json");
				}
			}
		});
		server.createContext("/x.png", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, Files.readAllBytes(new File(stubsDir(), "close_icon.png").toPath()), "image/png");
			}
		});
	}

	private static String packageOf(String query) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			if (pair.startsWith("package=")) {
				return URLDecoder.decode(pair.substring("package=".length()), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String settingsFor(String packageName) throws IOException {
		File file = new File(System.getProperty("mm.ads.settings", new File(stubsDir(), "adsettings.json").getPath()));
		if (packageName == null || !file.isFile()) {
			return null;
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		JsonElement all = text.trim().isEmpty() ? null : JsonParser.parseString(text);
		if (all == null || !all.isJsonObject()) {
			return null;
		}
		JsonObject settings = all.getAsJsonObject();
		return settings.has(packageName) ? settings.get(packageName).toString() : null;
	}

	private static File stubsDir() {
		return new File(System.getProperty("mm.stubs.dir", "stubs"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
