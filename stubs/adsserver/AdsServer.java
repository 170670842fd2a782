/*
 * Stand-in for the app's ads server (app-server.example), which can't be had here. It listens on
 * 127.0.0.1 port 80 and answers GET /api/mobile-ads?package=P with the ads kept for package P in
 * mobile-ads.json beside this file (404 for a package it doesn't know), and serves the ad images
 * under img/ beside it. stubs/hosts points the app's hosts at it in tests.
 */
package adsserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdsServer {
    private static final File DIR = new File("stubs/adsserver");

    /** Starts the server; stop it with stop(0). */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/api/mobile-ads", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonElement ads = readAds().get(queryParameter(exchange, "package"));
                send(exchange, "application/json",
                        ads == null ? null : ads.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File image = new File(DIR, exchange.getRequestURI().getPath());
                send(exchange, "image/png", image.isFile() ? Files.readAllBytes(image.toPath()) : null);
            }
        });
        server.start();
        return server;
    }

    private static JsonObject readAds() throws IOException {
        try (Reader reader = new InputStreamReader(
                Files.newInputStream(new File(DIR, "mobile-ads.json").toPath()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** Sends body with 200, or 404 when it is null. */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
