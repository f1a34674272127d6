/*
 * Stand-in host for the servers the app reaches that can't be had here: one HTTP server on
 * 127.0.0.1 (port from the system property mm.stub.port, default 80 so that the ad-config host,
 * mapped to 127.0.0.1 by the JVM's hosts file, is reached at the address AdManager names).
 * Each replacement registers its own handlers and points the app's settings at this server.
 * Started by the tests and by the start command.
 */
package com.mm.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {

	private static HttpServer server;

	private StubServer() {
	}

	/** Starts the server once and returns its base address, such as http://127.0.0.1:80. */
	public static synchronized String start() {
		if (server == null) {
			int port = Integer.parseInt(System.getProperty("mm.stub.port", "80"));
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (IOException e) {
				throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
			}
			server.setExecutor(Executors.newCachedThreadPool());
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AdConfigServer.register(server, base);
			YoutubeApiServer.register(server, base);
			MediaServer.register(server, base);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
