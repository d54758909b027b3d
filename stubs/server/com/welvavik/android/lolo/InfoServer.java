package com.welvavik.android.lolo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the file server behind Constants.INFO_URL, built with the tests and the start, not
 * into the app: serves one info file on loopback.
 */
public class InfoServer {

    private static HttpServer server;

    /**
     * Serves body as the info file, in place of what an earlier call served, and returns its URL.
     */
    public static String serve(final byte[] body) throws IOException {

        if (server != null) {

            server.stop(0);
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/info_android.json", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {

                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);

                try (OutputStream out = exchange.getResponseBody()) {

                    out.write(body);
                }
            }
        });
        server.start();

        return "http://127.0.0.1:" + server.getAddress().getPort() + "/info_android.json";
    }
}
